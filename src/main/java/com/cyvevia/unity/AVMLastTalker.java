/*
 * Holds the most recent talker's type, name and display name, set by the constructor, plus length
 * and offset, which the constructor leaves at zero.
 */
package com.cyvevia.unity;

public class AVMLastTalker {
    MainActivity.lastTalkerTypes lastTalkerType;
    String lastTalkerName;
    String lastTalkerDisplayName;
    int length;
    int offset;

    public AVMLastTalker(MainActivity.lastTalkerTypes inLastTalkerType, String talkerName, String newTalkerDisplayName) {
        lastTalkerType = inLastTalkerType;
        lastTalkerName = talkerName;
        lastTalkerDisplayName = newTalkerDisplayName;
    }
}
