package com.cyvevia.unity;

//A named group with the indices of its six channels
public class Group {
    /**
     * The group number as given by the caller.
     */
    int groupNumber;
    //The index of each channel in the channel array
    int channel1Index;
    int channel2Index;
    int channel3Index;
    int channel4Index;
    int channel5Index;
    int channel6Index;
    public String groupName;


    /**
     * The six channel arguments are stored as given. No range check is made against the channel
     * array.
     */
    public Group (int number, String groupName, int channel1, int channel2,
                  int channel3, int channel4, int channel5, int channel6) {
        this.groupNumber = number;
        this.groupName = groupName;
        channel1Index = channel1;
        channel2Index = channel2;
        channel3Index = channel3;
        channel4Index = channel4;
        channel5Index = channel5;
        channel6Index = channel6;
    }

}
