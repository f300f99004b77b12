package com.cyvevia.unity;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user, group, channel and feed lists parsed from userJSON, plus the talk button state.
 * It listens for wearable data, messages and capabilities, for sensor events and for headset
 * events.
 */
public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
                                                                         MessageClient.OnMessageReceivedListener,
                                                                         CapabilityClient.OnCapabilityChangedListener,
                                                                         SensorEventListener,
                                                                         IBPHeadsetListener
{
    /**
     * Other users who share at least one receive channel with this user, online first and then by
     * name. It is filled only when this user's entry is found.
     */
    ArrayList<RemoteUser>returnedArray = new ArrayList<>();
    ArrayList<VirtualChannel>virtualChannelArray = new ArrayList<>();
    ArrayList<Group>groupArray = new ArrayList<>();
    ArrayList<PFLabel>pfArray = new ArrayList<>();
    ArrayList<AVMLastTalker>lastTalkerArray = new ArrayList<>();

    enum lastTalkerTypes {talkerTypeRegularPL, talkerTypeAudioIO, talkerTypePrivateTalk}

    //append text
    private void FillLastTalkers()
    {
        // Builds and sets the TextView on the UI thread. Each entry's offset and length are
        // rewritten here for the span pass below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                TextView lastTalkersTextView = findViewById(R.id.lastTalkers);
                StringBuilder stringBuilder = new StringBuilder("");
                int offset = 0;
                AVMLastTalker lastTalker;
                for (int i=0; i<lastTalkerArray.size(); i++)
                {
                    lastTalker = lastTalkerArray.get(i);

                    // Names are joined by "\n", so every later offset skips one character.
                    // Example: "Ann" and "Bob" give offsets 0 and 4, length 3 each, and a text
                    // length of 7.
                    if (i == 0)
                    {
                        lastTalker.offset = offset;
                        stringBuilder.append(lastTalker.lastTalkerDisplayName);
                        lastTalker.length = lastTalker.lastTalkerDisplayName.length();
                        offset = offset + lastTalker.length;
                    }
                    else
                    {
                        lastTalker.offset = offset + 1;
                        stringBuilder.append("\n" +lastTalker.lastTalkerDisplayName);
                        lastTalker.length = lastTalker.lastTalkerDisplayName.length();
                        offset = offset + lastTalker.length + 1;
                    }

                }
                SpannableString textToSpan = new SpannableString(stringBuilder.toString());

                for (int i=0; i<lastTalkerArray.size(); i++)
                {
                    lastTalker = lastTalkerArray.get(i);

                    // The first entry is drawn 1.4 times larger.
                    if (i==0)
                    {
                        textToSpan.setSpan(new RelativeSizeSpan(1.4f), lastTalker.offset, lastTalker.offset + lastTalker.length, 0);
                    }

                    // Private talk is cyan, even for the first entry. Otherwise the first entry is
                    // white and the rest use RGB 153,102,51.
                    if (lastTalker.lastTalkerType == lastTalkerTypes.talkerTypePrivateTalk)
                    {
                        textToSpan.setSpan(new ForegroundColorSpan(Color.CYAN), lastTalker.offset, lastTalker.offset + lastTalker.length, 0);

                    }
                    else if (i==0)
                    {
                        textToSpan.setSpan(new ForegroundColorSpan(Color.WHITE), lastTalker.offset, lastTalker.offset + lastTalker.length, 0);
                    }
                    else
                    {
                        textToSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 153, 102, 51)), lastTalker.offset, lastTalker.offset + lastTalker.length, 0);
                    }
                }

                Log.i("Unity View", "Length is " + stringBuilder.length());
                lastTalkersTextView.setText(textToSpan, TextView.BufferType.SPANNABLE);
            }
        });

    }

    /**
     * Voxing and talking both send message 31. Normal sends 30 in constant talk mode and 32
     * otherwise. Other states set no graphic and send nothing here, but sendTalkButtonState still
     * reports the state.
     */
    private void RestoreLastTalkState()
    {
        talkButtonState = lastTalkButtonState;
        if (talkButtonState == talkButtonStates.voxing)
        {
            setTalkButtonGraphic(talkButtonState, 0, "");

            sendServiceMessage(31, 0, 0);

        }
        else if (talkButtonState == talkButtonStates.talking)
        {
            setTalkButtonGraphic(talkButtonState, 0, "");
            sendServiceMessage(31, 0, 0);
        }
        else if (talkButtonState == talkButtonStates.normal)
        {
            setTalkButtonGraphic(talkButtonState, 0, "");
            if (constantTalkMode)
            {
                sendServiceMessage(30, 0, 0);
            }
            else
            {
                sendServiceMessage(32, 0, 0);
            }

        }

        sendTalkButtonState();

    }



    private void parseUserJSON()
    {
        int i;
        int j;
        boolean groupFound;
        boolean addDefaultGroup;

        ArrayList<RemoteUser>allUsersBesidesMeArray = new ArrayList<>();
        // Every parse rebuilds these lists from scratch. thisUser stays null until an entry
        // matches userName, ignoring case.
        returnedArray.clear();
        virtualChannelArray.clear();
        groupArray.clear();
        pfArray.clear();
        textGroupLabels.clear();
        thisUser = null;

        try {
            JSONObject jsonObject = new JSONObject(userJSON);
            try {
                // A missing or empty channels list gives six channels numbered 0..5, with
                // abbreviations "1".."6" and empty labels. A missing key jumps to the catch, which
                // adds the same six.
                JSONArray channelsArray = jsonObject.getJSONArray("channels");
                if ((channelsArray != null) && (channelsArray.length() > 0))
                {
                    for (i = 0; i < channelsArray.length(); i++) {

                        JSONObject channelObject = channelsArray.getJSONObject(i);

                        String channelNumberString = channelObject.getString("channel");
                        String labelString = channelObject.getString("label");
                        String abbrevString = channelObject.getString("abbreviation");

                        if ((channelNumberString != null) && (labelString != null) && (abbrevString != null)) {
                            try {
                                // A channel whose number isn't an integer is skipped.
                                int channelNumber = Integer.parseInt(channelNumberString);
                                VirtualChannel virtualChannel = new VirtualChannel(channelNumber, labelString, abbrevString);
                                virtualChannelArray.add(virtualChannel);
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }
                else
                {
                    for (i = 0; i < 6; i++) {
                        VirtualChannel virtualChannel = new VirtualChannel(i, "", String.valueOf(i+1));
                        virtualChannelArray.add(virtualChannel);
                    }
                }
            }
            catch(JSONException e)
                {
                    for (i = 0; i < 6; i++) {
                        VirtualChannel virtualChannel = new VirtualChannel(i, "", String.valueOf(i+1));
                        virtualChannelArray.add(virtualChannel);
                    }
                }

            // The lowest parsed group number becomes the group for users who have no group list.
            // It stays 64 if no group number parses, which is outside the 0..63 range the channel
            // table uses.
            int lowestGroupNumber = 64;
            try {
                boolean bMakeAGroup = false;
                lowestGroupNumber = 64;
                // A missing or empty groups list gives one default group 0 on channels 0..5 and
                // sets lowestGroupNumber to 0. A group whose number or any channel isn't an
                // integer is not added.
                JSONArray groupsArray = jsonObject.getJSONArray("groups");
                if ((groupsArray != null) && (groupsArray.length() > 0))
                {
                    for (j = 0; j < groupsArray.length(); j++)
                    {
                        JSONObject groupObject = groupsArray.getJSONObject(j);
                        String groupNumberString = groupObject.getString("groupno");
                        String groupNameString = groupObject.getString("groupname");
                        String ch1String = groupObject.getString("channel 1");
                        String ch2String = groupObject.getString("channel 2");
                        String ch3String = groupObject.getString("channel 3");
                        String ch4String = groupObject.getString("channel 4");
                        String ch5String = groupObject.getString("channel 5");
                        String ch6String = groupObject.getString("channel 6");

                        if ((groupNumberString != null) && (groupNameString != null) && (ch1String != null) && (ch2String != null) && (ch3String != null) && (ch4String != null) && (ch5String != null) && (ch6String != null)) {
                            try {
                                int groupno = Integer.parseInt(groupNumberString);
                                if (groupno < lowestGroupNumber)
                                {
                                    lowestGroupNumber = groupno;
                                }
                                Group currentGroup = new Group(groupno, groupNameString, Integer.parseInt(ch1String), Integer.parseInt(ch2String), Integer.parseInt(ch3String), Integer.parseInt(ch4String), Integer.parseInt(ch5String), Integer.parseInt(ch6String));
                                groupArray.add(currentGroup);
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }
                else
                {
                    bMakeAGroup = true;
                }

                if (bMakeAGroup == true)
                {
                    Group currentGroup = new Group(0, getResources().getString(R.string.Default), 0, 1, 2, 3, 4, 5);
                    groupArray.add(currentGroup);
                    lowestGroupNumber = 0;
                }
            }
            catch(JSONException e)
            {
                {
                    Group currentGroup = new Group(0, getResources().getString(R.string.Default), 0, 1, 2, 3, 4, 5);
                    groupArray.add(currentGroup);

                    lowestGroupNumber = 0;
                }
            }



            try {
                // A missing or empty feeds list gives 64 labels numbered 1..64. Each label is the
                // Audio string followed by its number.
                JSONArray feedsArray = jsonObject.getJSONArray("feeds");
                if ((feedsArray != null) && (feedsArray.length() > 0))
                {
                    for (j = 0; j < feedsArray.length(); j++) {

                        JSONObject feedObject = feedsArray.getJSONObject(j);

                        String numberString = feedObject.getString("number");
                        String nameString = feedObject.getString("name");

                        if ((numberString != null) && (nameString != null)) {
                            try {
                                int currentFeedNumber = Integer.parseInt(numberString);

                                //  Create a new PFLabel
                                PFLabel pfLabel = new PFLabel(currentFeedNumber, nameString);
                                pfArray.add(pfLabel);


                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }
                else
                {
                    for (j = 1; j <= 64; j++) {
                        PFLabel pfLabel = new PFLabel(j, getResources().getString(R.string.Audio) + " " + String.valueOf(j) );

                            pfArray.add(pfLabel);
                        
                    }
                }
            }
            catch(JSONException e)
            {
                for (j = 1; j <= 64; j++) {
                    PFLabel pfLabel = new PFLabel(j, getResources().getString(R.string.Audio) + " " + String.valueOf(j) );
                    pfArray.add(pfLabel);
                }
            }

            // There is no catch here: a missing users array ends in the outer catch. An empty
            // array leaves thisUser null.
            JSONArray usersArray = jsonObject.getJSONArray("users");

            if ((usersArray != null) && (usersArray.length() > 0)) {

                for (i = 0; i < usersArray.length(); i++)
                {
                    JSONObject userObject = usersArray.getJSONObject(i);

                    // username, title, allowedrcv and online are required. getString throws when
                    // one is missing, and the parse ends in the outer catch. userid, company,
                    // notify, locksettings and lockchannels each have their own catch below. They
                    // default to -1, null, false, null and null.
                    String userNameString = userObject.getString("username");
                    String titleString = userObject.getString("title");
                    String allowedReceive = userObject.getString("allowedrcv");
                    String userIsOnline = userObject.getString("online");
                    int userID = -1;

                    try {
                        String userIDString = userObject.getString("userid");

                        try {
                            userID = Integer.parseInt(userIDString);
                        } catch (NumberFormatException e) {
                        }
                    }
                    catch(JSONException e)
                    {

                    }


                    String companyString = null;
                    try
                    {
                        companyString = userObject.getString("company");
                    }
                    catch(JSONException e)
                    {

                    }

                    boolean notify = false;

                    try {
                        String notifyString = userObject.getString("notify");

                        // notify is true only for "yes" in any case. locksettings and lockchannels
                        // below need exactly "yes".
                        if ((notifyString.length() > 0) && (notifyString.equalsIgnoreCase("yes")))
                        {
                            notify = true;
                        }
                    }
                    catch(JSONException e)
                    {
                        notify = false;
                    }

                    String lockSettingsString = null;
                    try
                    {
                        lockSettingsString = userObject.getString("locksettings");
                    }
                    catch(JSONException e)
                    {

                    }

                    String lockChannelString = null;
                    try
                    {
                        lockChannelString = userObject.getString("lockchannels");
                    }
                    catch(JSONException e)
                    {

                    }


                    groupFound = false;
                    addDefaultGroup = false;

                    //  Check to see if I have to exclude because of the company.
                    if ((userName != null) && (userName.length() > 0)) {
                        // Reached only when the field userName is non-empty. The entry also needs
                        // title, online and allowedrcv.
                        if ((titleString != null) && (userIsOnline != null) && (allowedReceive != null)) {
                            // A user without a company key is kept. A user with one must match
                            // userCompany, ignoring case.
                            if ((companyString == null) || ((companyString != null) && (companyString.equalsIgnoreCase(userCompany)))) {

                                boolean isThisUser = userName.equalsIgnoreCase(userNameString);

                                int isOnline = 0;

                                try {
                                    isOnline = Integer.parseInt(userIsOnline);
                                } catch (NumberFormatException e) {
                                }

                                int receiveMask = 0;

                                try {
                                    receiveMask = Integer.parseInt(allowedReceive);
                                } catch (NumberFormatException e) {
                                }

                                // The receive mask is narrowed to a byte, so only the low 8 bits
                                // survive: 200 becomes -56. Non-numeric online or allowedrcv
                                // values count as 0.
                                RemoteUser user = new RemoteUser(userNameString, titleString, (byte) receiveMask, isOnline, 0, notify, userID);

                                if ((lockChannelString != null) && (lockChannelString.equals("yes")))
                                {
                                    user.lockChannels = true;
                                }

                                if ((lockSettingsString != null) && (lockSettingsString.equals("yes")))
                                {
                                    user.lockSettings = true;
                                }

                                //  Now I'm going to loop through this user's group array.
                                try
                                {
                                    JSONArray groupsArray = userObject.getJSONArray("groups");

                                    if ((groupsArray != null) && (groupsArray.length() > 0))
                                    {
                                        for (j=0; j<groupsArray.length(); j++)
                                        {
                                            JSONObject groupObject = groupsArray.getJSONObject(j);

                                            String groupNumberString = groupObject.getString("groupNumber");
                                            String allowedTransmitString = groupObject.getString("transmit");
                                            String allowedReceiveString = groupObject.getString("receive");

                                            if ((groupNumberString != null) && (allowedTransmitString != null) && (allowedReceiveString != null))
                                            {
                                                try
                                                {
                                                    UserGroup userGroup = new UserGroup(Integer.parseInt(groupNumberString), Integer.parseInt(allowedTransmitString), Integer.parseInt(allowedReceiveString));

                                                    // groupFound is only used for my own entry, where it
                                                    // records that activeGroup is still one of my
                                                    // groups.
                                                    if ((isThisUser) && (Integer.parseInt(groupNumberString) == activeGroup))
                                                    {
                                                        groupFound = true;
                                                    }

                                                    user.userGroupArray.add(userGroup);

                                                }
                                                catch(NumberFormatException e)
                                                {

                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        addDefaultGroup = true;
                                    }

                                }
                                catch(JSONException e)
                                {
                                    addDefaultGroup = true;
                                }

                                // A user without a groups list gets one group: lowestGroupNumber,
                                // no transmit, and the user's overall receive mask. Here
                                // receiveMask is the local int parsed above, not the field of the
                                // same name.
                                if (addDefaultGroup)
                                {
                                    //  Add a dummy default group
                                    if (activeGroup == lowestGroupNumber)
                                    {
                                        groupFound = true;
                                    }
                                    UserGroup userGroup = new UserGroup(lowestGroupNumber, 0, receiveMask);
                                    user.userGroupArray.add(userGroup);
                                }

                                if (isThisUser) {
                                    thisUser = user;
                                    //  I have to set the group names
                                    nextUserGroup:
                                    for (UserGroup userGroup : thisUser.userGroupArray)
                                    {
                                        // Each of my groups takes its name from groupArray. A
                                        // group not listed there gets "Group" plus its number plus
                                        // one, so group 2 shows as "Group 3". The labelled
                                        // continue moves on after the first match.
                                        for (Group group : groupArray)
                                        {
                                            if (userGroup.groupNumber == group.groupNumber)
                                            {
                                                userGroup.groupName = group.groupName;
                                                continue nextUserGroup;
                                            }
                                        }
                                        //  Not in the group list, so use a generic name.
                                        userGroup.groupName = String.format("Group %d", userGroup.groupNumber + 1);
                                    }

                                    // If my active group isn't among my groups, switch to my first
                                    // group and apply its masks. With no groups at all, fall back
                                    // to group 0 with empty masks.
                                    if (groupFound == false)
                                    {
                                        if (thisUser.userGroupArray.size() > 0)
                                        {
                                            UserGroup userGroup = thisUser.userGroupArray.get(0);
                                            activeGroup = userGroup.groupNumber;
                                            setNewGroup(userGroup.allowedTransmit, userGroup.allowedReceive);
                                        }
                                        else
                                        {
                                            activeGroup = 0;
                                            setNewGroup(0,0);
                                        }

                                    }
                                } else {
                                    allUsersBesidesMeArray.add(user);
                                }
                            }
                        }
                    }
                }

                try {
                    // Other users are ordered online first, then by name ignoring case. An
                    // exception during the sort is swallowed so parsing goes on.
                    Collections.sort(allUsersBesidesMeArray, new MainActivity.RemoteUserComparator());
                } catch (Exception e) {
                }

                if (thisUser != null) {
                    //  Set the groups array for my group spinner
                    int groupChannels[][] = new int[64][6];

                    // Tells the service whether channels are locked, as 1 or 0. It is sent as 0
                    // when no entry matches me, and not sent at all when the users array is empty.
                    sendServiceMessage(57, thisUser.lockChannels == true ? 1 : 0, 0);

                    // Locked channels force the live masks back to the allowed masks. setMasks
                    // runs on the UI thread.
                    if (thisUser.lockChannels == true)
                    {
                        transmitMask = allowedTransmitMask;
                        receiveMask = allowedReceiveMask;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                setMasks();
                            }
                        });
                    }



                    // The labels follow the order of thisUser.userGroupArray.
                    for (UserGroup userGroup : thisUser.userGroupArray) {
                        textGroupLabels.add(userGroup.groupName);
                    }
                    groupSpinner.setAdapter(groupDataAdapter);

                    // -1 marks an empty slot, so the comparison below never pairs two unset slots.
                    for (int b = 0; b < 64; b++) {
                        for (int m = 0; m < 6; m++)
                        {
                            groupChannels[b][m] = -1;
                        }
                    }

                    // Only group numbers 0..63 and channel indices 0..127 are copied. Anything
                    // outside those ranges leaves the slot at -1.
                    for (Group group : groupArray)
                    {
                        if ( (group.groupNumber >= 0) && (group.groupNumber < 64))
                        {
                            if ((group.channel1Index >= 0) && (group.channel1Index < 128))
                            {
                                groupChannels[group.groupNumber][0] = group.channel1Index;
                            }

                            if ((group.channel2Index >= 0) && (group.channel2Index < 128))
                            {
                                groupChannels[group.groupNumber][1] = group.channel2Index;
                            }

                            if ((group.channel3Index >= 0) && (group.channel3Index < 128))
                            {
                                groupChannels[group.groupNumber][2] = group.channel3Index;
                            }

                            if ((group.channel4Index >= 0) && (group.channel4Index < 128))
                            {
                                groupChannels[group.groupNumber][3] = group.channel4Index;
                            }

                            if ((group.channel5Index >= 0) && (group.channel5Index < 128))
                            {
                                groupChannels[group.groupNumber][4] = group.channel5Index;
                            }

                            if ((group.channel6Index >= 0) && (group.channel6Index < 128))
                            {
                                groupChannels[group.groupNumber][5] = group.channel6Index;
                            }
                        }

                    }

                    boolean userInSameGroup;
                    int myTransmitGroupBit;
                    int userReceiveBit;

                    // Only users who share a channel with me through some pair of groups numbered
                    // 0..63 go into returnedArray. Other users are left out.
                    for (RemoteUser user : allUsersBesidesMeArray)
                    {
                        if (user.userName.equalsIgnoreCase("JARED"))
                        {

                        }
                        userInSameGroup = false;
                        for (UserGroup userGroup : user.userGroupArray)
                        {
                            if ( (userGroup.groupNumber >= 0) && (userGroup.groupNumber < 64))
                            {
                                for (UserGroup myUserGroup : thisUser.userGroupArray)
                                {
                                    if ( (myUserGroup.groupNumber >= 0) && (myUserGroup.groupNumber < 64))
                                    {
                                       //  For each possible receive channel

                                        myTransmitGroupBit = 1;
                                        int m;

                                        // Bit m of myUserGroup.allowedReceive selects slot m of my
                                        // group's six channels. The loop stops once any pair
                                        // matches.
                                        for (m=0; m<6; m++)
                                        {
                                            if (userInSameGroup == true)
                                            {
                                                break;
                                            }

                                            if ((myUserGroup.allowedReceive & myTransmitGroupBit) != 0)
                                            {
                                                userReceiveBit = 1;
                                                for (j=0; j<6; j++)
                                                {
                                                    // A user matches when my slot m and their slot j
                                                    // hold the same channel and both slots are enabled
                                                    // in the receive masks. Example: my allowedReceive
                                                    // 0b101 enables slots 0 and 2. If my group's slot 2
                                                    // is channel 7, and their slot 0 is channel 7 with
                                                    // their bit 0 set, the user is kept.
                                                    if (((userGroup.allowedReceive & userReceiveBit) != 0) && (groupChannels[myUserGroup.groupNumber][m] != -1) && (groupChannels[userGroup.groupNumber][j] != -1))
                                                    {
                                                        if (groupChannels[myUserGroup.groupNumber][m] == groupChannels[userGroup.groupNumber][j])
                                                        {
                                                            userInSameGroup = true;
                                                            break;
                                                        }
                                                    }

                                                    userReceiveBit <<= 1;
                                                }
                                            }

                                            myTransmitGroupBit <<= 1;
                                        }

                                    }
                                    if (userInSameGroup == true)
                                    {
                                        break;
                                    }
                                }
                            }

                            if (userInSameGroup == true)
                            {
                                break;
                            }
                        }

                        if (userInSameGroup == true)
                        {
                            returnedArray.add(user);
                        }
                    }
                }
                else
                {
                    sendServiceMessage(57, 0, 0);
                }
            }

        } catch (JSONException e) {
            // Reached when userJSON or the users array can't be read. The labels added here are
            // numbered 0..63 and named 1..64. Lists filled before the failure are kept.
            for (j=0; j<64; j++)
            {
                PFLabel pfLabel = new PFLabel(j, getResources().getString(R.string.Audio) + " " + String.valueOf(j+1) );
                    pfArray.add(pfLabel);

            }
            Log.i("Unity View", "Error parsing JSON " + e.toString());
        }


        Button button = findViewById(R.id.buttonSettings);
        // Settings stay enabled unless my entry exists and has locksettings set to "yes".
        if ((thisUser == null) || ((thisUser != null) && (!thisUser.lockSettings)))
        {
            button.setEnabled(true);
        }
        else
        {
            button.setEnabled(false);
        }
    }

    /**
     * Online users sort before users whose online is 0; otherwise users sort by userName ignoring
     * case. A name comparison that throws counts as equal.
     */
    private class RemoteUserComparator implements Comparator<RemoteUser>
    {

        @Override
        public int compare(RemoteUser remoteUser1, RemoteUser remoteUser2) {
            int result = 0;
            if (remoteUser1.online == remoteUser2.online)
            {
                try
                {
                    result = remoteUser1.userName.compareToIgnoreCase(remoteUser2.userName);
                }
                catch (Exception e)
                {
                    result = 0;
                }
            }
            else if (remoteUser1.online == 0)
            {
                result = 1;
            }
            else
            {
                result = -1;
            }
            return result;
        }
    };

    public String userJSON = "";

    private RemoteUser thisUser;
    private boolean constantTalkMode = false;

    /**
     * lastTalkButtonState is what RestoreLastTalkState copies back into talkButtonState.
     */
    enum talkButtonStates {disabled, normal, talking, voxing, paging, solo, connectionLost, direct}
    public talkButtonStates talkButtonState = talkButtonStates.disabled;
    public talkButtonStates lastTalkButtonState = talkButtonStates.disabled;

    /**
     * parseUserJSON refills this with my group names, in order.
     */
    private List<String> textGroupLabels;
    /**
     * parseUserJSON may reset this when my groups no longer include it.
     */
    public int activeGroup = 0;          //  The currently active group.

    private ArrayAdapter<String> groupDataAdapter;

    private Spinner groupSpinner;

    public String userName;
    public String userCompany;
    public byte transmitMask;
    public byte receiveMask;
    public byte allowedReceiveMask;
    public byte allowedTransmitMask;
}
