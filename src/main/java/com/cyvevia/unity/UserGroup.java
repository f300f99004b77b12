/*
 * Serializable record of a group's number, transmit and receive values, and name. The name is set
 * apart from the constructor.
 */
package com.cyvevia.unity;

import java.io.Serializable;

public class UserGroup implements Serializable {
    int groupNumber;
    int allowedTransmit;
    int allowedReceive;
    public String groupName;

    public UserGroup(int groupNumber, int allowedTransmit, int allowedReceive) {
        this.groupNumber = groupNumber;
        this.allowedTransmit = allowedTransmit;
        this.allowedReceive = allowedReceive;
    }
}
