package com.cyvevia.unity;

/**
 * One channel's index, full label and short abbreviation.
 */
public class VirtualChannel {
    public String channelLabel;
    public String channelAbbreviation;
    int channelIndex;

    public VirtualChannel(int _index, String cl, String ca) {
        channelIndex = _index;
        channelLabel = cl;
        channelAbbreviation = ca;
    }
}
