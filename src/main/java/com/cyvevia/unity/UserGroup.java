package com.cyvevia.unity;

import java.io.Serializable;

/**
 * Serializable so it can travel in a Bundle or Intent extra.
 */
public class UserGroup implements Serializable {
    int groupNumber;
    int allowedTransmit;
    int allowedReceive;
    public String groupName;

    public UserGroup(int _gn, int _at, int _ar) {
        groupNumber = _gn;
        allowedTransmit = _at;
        allowedReceive = _ar;
    }
}
