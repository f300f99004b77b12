/*
 * Describes another user as seen by this client: their name and title, allowed receive mask,
 * online and sending states, whether they can be paged, their ID and their group list.
 */
package com.cyvevia.unity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RemoteUser implements Serializable {
    public String userName;
    public String userTitle;

    byte allowedReceiveMask;

    int online;
    int sending;
    boolean talking;
    boolean canBePaged;
    boolean lockSettings;
    boolean lockChannels;
    List<UserGroup> userGroupArray = new ArrayList<>();
    int userID;

    public RemoteUser(String userName, String userTitle, byte allowedReceiveMask, int online, int sending, boolean canBePaged, int userID) {

        // A null or empty name becomes "Unknown" and a null or empty title becomes empty, so
        // neither is null after construction. talking and both lock flags start false, and
        // userGroupArray starts empty.
        if (userName != null && userName.length() > 0)
        {
            this.userName = userName;
        } else {
            this.userName = "Unknown";
        }

        if (userTitle != null && userTitle.length() > 0) {
            this.userTitle = userTitle;
        } else {
            this.userTitle = "";
        }

        this.allowedReceiveMask = allowedReceiveMask;
        this.online = online;
        this.sending = sending;
        this.canBePaged = canBePaged;

        this.talking = false;
        this.lockSettings = false;
        this.lockChannels = false;
        this.userID = userID;
    }
}
