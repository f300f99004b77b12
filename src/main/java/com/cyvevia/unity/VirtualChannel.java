/*
 * Plain holder pairing a channel index with its display label and abbreviation.
 */
package com.cyvevia.unity;

public class VirtualChannel {
    public String channelLabel;
    public String channelAbbreviation;
    int channelIndex;

    public VirtualChannel(int channelIndex, String channelLabel, String channelAbbreviation) {
        this.channelIndex = channelIndex;
        this.channelLabel = channelLabel;
        this.channelAbbreviation = channelAbbreviation;
    }
}
