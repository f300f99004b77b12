/*
 * Holds one channel's full description, abbreviation and channel index, all stored as given
 * without any checks.
 */
package com.cyvevia.unity;

public class PLVolumeInfo {
    public String fullDescription;
    public String abbreviation;
    public int channelIndex;

    public PLVolumeInfo(String fullDescription, String abbreviation, int channelIndex) {
        this.fullDescription = fullDescription;
        this.abbreviation = abbreviation;
        this.channelIndex = channelIndex;
    }
}
