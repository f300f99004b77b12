package com.cyvevia.unity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener,
        SensorEventListener, IBPHeadsetListener {

    /**
     * Bit i (0..5) of these masks stands for channel slot i+1 of the active group.
     */
    public byte allowedTransmitMask;      // Virtual channels this user is allowed to use
    public byte allowedReceiveMask;
    public byte priorityMask;
    public byte transmitMask;             // These are selected virtual channels.  Selected
    public byte receiveMask;              // and Priority can only be set from a group
    ArrayList<RemoteUser> returnedArray = new ArrayList<>();
    ArrayList<VirtualChannel> virtualChannelArray = new ArrayList<VirtualChannel>();
    ArrayList<Group> groupArray = new ArrayList<>();
    private boolean beingCalled = false;
    private boolean beingPrivateMessaged = false;
    private boolean usersShowing = false;
    ArrayList<PLVolumeInfo> currentVolumes = new ArrayList<>();
    private discoveryTypes discoveryType = discoveryTypes.discoveryBonjour;
    private Spinner groupSpinner;
    private String lastCaller;
    private RemoteUser thisUser;
    public String channel1Label;
    public String channel1Abbreviation;
    public String channel2Label;
    public String channel2Abbreviation;
    public String channel3Label;
    public String channel3Abbreviation;
    public String channel4Label;
    public String channel4Abbreviation;
    public String channel5Label;
    public String channel5Abbreviation;
    public String channel6Label;
    public String channel6Abbreviation;
    public boolean isBound = false;
    public Messenger unityService = null;
    public final Messenger mMessenger = new Messenger(new IncomingHandler());
    public int activeGroup = 0;
    public byte[] transmitMaskArray = new byte[64]; // 64 groups, one mask byte each
    public byte[] receiveMaskArray = new byte[64];
    public byte[] priorityMaskArray = new byte[64];
    public byte[] stickyTransmitArray = new byte[16]; // 128 virtual channels, 8 per byte
    public byte[] stickyReceiveArray = new byte[16];  // so need indexes up to 15
    public byte[] virtualTransmitMaskArray = new byte[16];
    public byte[] virtualReceiveMaskArray = new byte[16];
    public byte[] virtualPriorityMaskArray = new byte[16];
    public talkButtonStates talkButtonState = talkButtonStates.disabled;
    public talkButtonStates lastTalkButtonState = talkButtonStates.disabled;
    public int[] talkLabels = {R.id.talkLabel1, R.id.talkLabel2, R.id.talkLabel3, R.id.talkLabel4, R.id.talkLabel5, R.id.talkLabel6};
    public int[] listenLabels = {R.id.listenLabel1, R.id.listenLabel2, R.id.listenLabel3, R.id.listenLabel4, R.id.listenLabel5, R.id.listenLabel6};
    public int[] infoLabels = {R.id.infoChannel1, R.id.infoChannel2, R.id.infoChannel3, R.id.infoChannel4, R.id.infoChannel5, R.id.infoChannel6};
    public int[] infoAbbreviations = {R.id.infoIntro1, R.id.infoIntro2, R.id.infoIntro3, R.id.infoIntro4, R.id.infoIntro5, R.id.infoIntro6};
    /**
     * Indexed [group 0..63][slot 0..5]. Each entry is a virtual channel index 0..127, or -1 when
     * the slot is unmapped. It must be allocated at least 64 by 6 before any of the builders run.
     */
    private int[][] groupAndChannelToVirtual;
    ActivityResultLauncher<Intent> startUserActivityIntent;

    enum talkButtonStates {
        disabled,
        normal,
        talking,
        voxing,
        paging,
        solo,
        connectionLost,
        direct
    }

    /**
     * Builds the 128-bit virtual channel bitmaps (16 bytes, 8 channels per byte) from the
     * per-group 6-bit masks. The active group contributes every selected channel; every other
     * group contributes a channel only if that virtual channel's bit is set in the matching sticky
     * array. Example: virtual channel 19 lands in byte 19/8 = 2 at bit 19%8 = 3, mask 0x08.
     */
    void buildServerVirtualStrings() {

        int mask, virtualChannel;
        byte[] virtualTransmit = new byte[16];
        byte[] virtualReceive = new byte[16];
        byte[] virtualPriority = new byte[16];

        for (int group = 0; group < 64; group++) {
            for (int selChannel = 0; selChannel < 6; selChannel++) {
                virtualChannel = groupAndChannelToVirtual[group][selChannel];
                mask = 1 << selChannel;
                // Skip unmapped channels
                if (virtualChannel >= 0 && virtualChannel < 128) {
                    if (group == activeGroup) {
                        // In active group, so copy masks directly
                        if ((transmitMaskArray[group] & mask) > 0) {
                            virtualTransmit[virtualChannel / 8] |= 1 << (virtualChannel % 8);
                        }
                        if ((receiveMaskArray[group] & mask) > 0) {
                            virtualReceive[virtualChannel / 8] |= (byte) (1 << (virtualChannel % 8));
                            // Priority is only recorded for a channel that is also being received,
                            // so a priority bit without a receive bit never reaches the service.
                            if ((priorityMaskArray[group] & mask) > 0) {
                                virtualPriority[virtualChannel / 8] |= (byte) (1 << (virtualChannel % 8));
                            }
                        }
                    } else {

                        // Not the active group, so only keep channels that are sticky
                        if ((transmitMaskArray[group] & mask) > 0) {
                            // The sticky test uses the virtual channel's bit, not the group, so a
                            // sticky channel stays active whichever group maps it. The > 0 test
                            // still holds for bit 7, because the byte is sign-extended before the
                            // AND: 0x80 & 128 gives 128.
                            if ((stickyTransmitArray[virtualChannel / 8] & (1 << (virtualChannel % 8))) > 0) {
                                virtualTransmit[virtualChannel / 8] |= 1 << (virtualChannel % 8);
                            }
                        }
                        if ((receiveMaskArray[group] & mask) > 0) {
                            if ((stickyReceiveArray[virtualChannel / 8] & (1 << (virtualChannel % 8))) > 0) {
                                virtualReceive[virtualChannel / 8] |= (byte) (1 << (virtualChannel % 8));
                                if ((priorityMaskArray[group] & mask) > 0) {
                                    virtualPriority[virtualChannel / 8] |= (byte) (1 << (virtualChannel % 8));
                                }
                            }
                        }
                    }
                }
            }
        }
        // The locals start at zero and replace the fields only here, so channels no longer
        // selected are cleared. The fields are never left partly built.
        System.arraycopy(virtualTransmit, 0, virtualTransmitMaskArray, 0, 16);
        System.arraycopy(virtualReceive, 0, virtualReceiveMaskArray, 0, 16);
        System.arraycopy(virtualPriority, 0, virtualPriorityMaskArray, 0, 16);

    }

    void blankGroupToVirtualChannelMap(){
        for (int i=0; i<64; i++) {
            for (int j=0; j<6; j++) {
                groupAndChannelToVirtual[i][j] = -1;
            }
        }
    }

    /**
     * Rebuilds the [group][slot] map to virtual channel indexes. A slot gets a channel only when
     * the group is one of this user's groups, the slot's index names an existing VirtualChannel,
     * and the user may transmit or receive on that slot. Any missing or empty input blanks the
     * whole map.
     */
    void createGroupToVirtualChannelMaps(){
        int[] chans = new int[128];
        boolean[] groups = new boolean[64];

        // Check that have good information
        if (groupArray == null || groupArray.size() == 0 || virtualChannelArray == null || virtualChannelArray.size() == 0 ||
                thisUser == null || thisUser.userGroupArray == null || thisUser.userGroupArray.size() == 0) {

            blankGroupToVirtualChannelMap();
            return;
        }

        // information seems valid, so start building, init list of valid groups
        for (int i=0; i<64; i++) {
            groups[i] = false;
        }

        // Init channel list to invalid channels
        for (int i=0; i<128; i++) {
            // -1 marks an index with no VirtualChannel behind it, so a group slot pointing at a
            // channel that does not exist maps to -1 below.
            chans[i] = -1;
        }

        // Go through all channels and set the ones that exist
        for (VirtualChannel channel : virtualChannelArray) {
            if (channel.channelIndex >= 0 && channel.channelIndex < 128) {
                chans[channel.channelIndex] = channel.channelIndex;
            }
        }

        // Loop through users groups looking for matches in group array filling in user allowed info
        for (UserGroup userGroup : thisUser.userGroupArray) {

            for (Group group : groupArray) {

                // If a group number appears more than once in either list, the last match
                // processed wins.
                if (userGroup.groupNumber == group.groupNumber && group.groupNumber >= 0 && group.groupNumber < 64 ) {

                    groups[group.groupNumber] = true; // Flag it as valid for later
                    // Slot bits are 1, 2, 4, 8, 16, 32 for slots 1 to 6. Either permission is
                    // enough to map the slot.
                    if (group.channel1Index >= 0 && group.channel1Index < 128 && (((userGroup.allowedTransmit & 1) > 0) || ((userGroup.allowedReceive & 1) > 0))) {
                        groupAndChannelToVirtual[group.groupNumber][0] = chans[group.channel1Index];
                    } else {
                        groupAndChannelToVirtual[group.groupNumber][0] = -1;
                    }

                    if (group.channel2Index >= 0 && group.channel2Index < 128 && (((userGroup.allowedTransmit & 2) > 0) || ((userGroup.allowedReceive & 2) > 0))) {
                        groupAndChannelToVirtual[group.groupNumber][1] = chans[group.channel2Index];
                    } else {
                        groupAndChannelToVirtual[group.groupNumber][1] = -1;
                    }

                    if (group.channel3Index >= 0 && group.channel3Index < 128 && (((userGroup.allowedTransmit & 4) > 0) || ((userGroup.allowedReceive & 4) > 0))) {
                        groupAndChannelToVirtual[group.groupNumber][2] = chans[group.channel3Index];
                    } else {
                        groupAndChannelToVirtual[group.groupNumber][2] = -1;
                    }

                    if (group.channel4Index >= 0 && group.channel4Index < 128 && (((userGroup.allowedTransmit & 8) > 0) || ((userGroup.allowedReceive & 8) > 0))) {
                        groupAndChannelToVirtual[group.groupNumber][3] = chans[group.channel4Index];
                    } else {
                        groupAndChannelToVirtual[group.groupNumber][3] = -1;
                    }

                    if (group.channel5Index >= 0 && group.channel5Index < 128 && (((userGroup.allowedTransmit & 16) > 0) || ((userGroup.allowedReceive & 16) > 0))) {
                        groupAndChannelToVirtual[group.groupNumber][4] = chans[group.channel5Index];
                    } else {
                        groupAndChannelToVirtual[group.groupNumber][4] = -1;
                    }

                    if (group.channel6Index >= 0 && group.channel6Index < 128 && (((userGroup.allowedTransmit & 32) > 0) || ((userGroup.allowedReceive & 32) > 0))) {
                        groupAndChannelToVirtual[group.groupNumber][5] = chans[group.channel6Index];
                    } else {
                        groupAndChannelToVirtual[group.groupNumber][5] = -1;
                    }
                }
            }
        }

        // Blank out any group the user does not belong to
        for (int i=0; i<64; i++) {
            // Rows of groups the user no longer belongs to would otherwise keep values from an
            // earlier build.
            if (!groups[i]) {
                // This group is invalid, so blank out the data
                for (int j=0; j<6; j++) {
                    groupAndChannelToVirtual[i][j] = -1;
                }
            }
        }
    }

    /**
     * Rebuilds currentVolumes with one entry per distinct virtual channel mapped by any group, in
     * group then slot order. current[] stops a channel shared by several groups from being listed
     * twice.
     */
    void newMasks(){
        int index;
        boolean current[] = new boolean[128];
        for (int i=0; i<128; i++) {
            current[i] = false;
        }
        currentVolumes.clear();
        for (int i=0; i<64; i++) {
            for (int j=0; j<6; j++) {
                index = groupAndChannelToVirtual[i][j];
                if (index >= 0 && index <128 && !current[index]) {
                    index = groupAndChannelToVirtual[i][j];
                    current[index] = true;
                    // A mapped index with no matching VirtualChannel adds no entry.
                    for (VirtualChannel virtualChannel : virtualChannelArray) {
                        if (virtualChannel.channelIndex == groupAndChannelToVirtual[i][j]) {
                            PLVolumeInfo volumeInfo = new PLVolumeInfo(virtualChannel.channelLabel, virtualChannel.channelAbbreviation, virtualChannel.channelIndex);
                            currentVolumes.add(volumeInfo);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The order matters: the virtual bitmaps must be rebuilt before sendVirtualArraysToService so
     * the service gets masks for the new active group. The parameters hide the fields of the same
     * name, and these parameter values are what go out as allowedTransmit and allowedReceive.
     */
    private void setNewGroup(int transmitMask, int receiveMask){

        buildServerVirtualStrings();    // Set up virtual strings with new group info

        // The service needs the new masks, sent up in a bundle
        sendArraysToService();
        sendVirtualArraysToService();

        Bundle groupChangeBundle = new Bundle();
        groupChangeBundle.putSerializable("activeGroup",activeGroup);
        groupChangeBundle.putSerializable("allowedTransmit",transmitMask);
        groupChangeBundle.putSerializable("allowedReceive",receiveMask);
        // Message 53 tells the service about the group change. The int values are autoboxed to
        // Integer to go into the bundle as Serializable.
        sendServiceBundle(53,groupChangeBundle); // Tell service about the group change


    }

    public void selectTalkWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder((getWindow().getDecorView().
                findViewById(android.R.id.content)).getContext());

        // TextView so the text can be centered and sized
        TextView alarmText = new TextView(getWindow().getDecorView().
                findViewById(android.R.id.content).getContext());

        builder.setTitle(R.string.communications_error);
        alarmText.setTextSize(22);

        alarmText.setText(R.string.communications_error_content);
        alarmText.setGravity(Gravity.CENTER_HORIZONTAL);

        builder.setView(alarmText);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing, just let the alert go away.
            }
        });
        builder.show();
    }

    public void selectListenWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder((getWindow().getDecorView().
                findViewById(android.R.id.content)).getContext());

        // TextView so the text can be centered and sized
        TextView alarmText = new TextView(getWindow().getDecorView().
                findViewById(android.R.id.content).getContext());

        builder.setTitle(R.string.listen_warning);
        alarmText.setTextSize(22);

        alarmText.setText(R.string.listen_warning_content);
        alarmText.setGravity(Gravity.CENTER_HORIZONTAL);

        builder.setView(alarmText);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing, just let the alert go away.
            }
        });
        builder.show();
    }

    /**
     * When the service is not bound the message is dropped without notice. A RemoteException is
     * only logged, so the message is lost then too.
     */
    public void sendServiceMessage(int messageType, int data1, int data2) {
        if (isBound == false) return;
        Message msg = Message.obtain(null, messageType, data1, data2);
        // replyTo lets the service answer through mMessenger.
        msg.replyTo = mMessenger;
        try {
            unityService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendServiceStrings(int messageType, String name1, String message1,
                                   String name2, String message2) {
        Bundle messageBundle = new Bundle();
        // If name1 equals name2, the second value replaces the first.
        messageBundle.putString(name1,message1);
        messageBundle.putString(name2,message2);
        sendServiceBundle(messageType, messageBundle);
    }

    public void sendServiceBundle(int messageType, Bundle messageBundle) {
        if (isBound == false) return;
        Message msg = Message.obtain(null, messageType, 0, 0);
        msg.replyTo = mMessenger;
        msg.setData(messageBundle);

        try {
            unityService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor value is read but not used yet.
        float value = event.values[0];
    }

    /**
     * The position in userGroupArray is used as the spinner position, so the spinner must list
     * groups in that same order. If the active group is not in the list, the selection is left
     * unchanged.
     */
    private void setGroupLabelText() {
        if (thisUser != null && thisUser.userGroupArray != null && thisUser.userGroupArray.size() > 0) {
            int placeInList = 0;
            for (UserGroup userGroup : thisUser.userGroupArray) {
                if (activeGroup == userGroup.groupNumber) {
                    int passedIndex = placeInList;
                    // Posted to the UI thread so this method can be called from any thread.
                    runOnUiThread(() -> ((Spinner)MainActivity.this.findViewById(R.id.groupSpinner)).setSelection(passedIndex));
                    break;
                }
                placeInList += 1;
            }
        }
    }

    private void setChannelText() {

        TextView testTextView = findViewById(R.id.talkLabel1);
        float newTextSize = 0;
        // getWidth is 0 before layout, so any non-empty abbreviation then fails every test and the
        // size falls to 10.
        int newTextFit = testTextView.getWidth();
        String longestIndexedString = "";
        float maxLabelWidth = 0;
        String [] chosenChannelAbbreviation = new String[6];
        String [] chosenChannelLabel = new String[6];
        for (int i=0; i<6; i++) {
            chosenChannelAbbreviation[i] = "";
            chosenChannelLabel[i] = "";
        }
        for (Group group : groupArray) {
            if (group.groupNumber == activeGroup) {  // If checking one it may be wise to fill all with something if group not found
                for (VirtualChannel virtualChannel : virtualChannelArray) {

                    if (group.channel1Index == virtualChannel.channelIndex) {
                        // In cloud discovery the text comes from the channelN fields, but only
                        // when the slot's index also matches an existing virtual channel.
                        // Unmatched slots stay empty.
                        if (discoveryType == discoveryTypes.discoveryCloud) {
                            chosenChannelAbbreviation[0] = channel1Abbreviation;
                            chosenChannelLabel[0] = channel1Label;
                        } else {
                            chosenChannelAbbreviation[0] = virtualChannel.channelAbbreviation;
                            chosenChannelLabel[0]  = virtualChannel.channelLabel;
                        }
                    }

                    if (group.channel2Index == virtualChannel.channelIndex) {
                        if (discoveryType == discoveryTypes.discoveryCloud) {
                            chosenChannelAbbreviation[1] = channel2Abbreviation;
                            chosenChannelLabel[1] = channel2Label;
                        } else {
                            chosenChannelAbbreviation[1] = virtualChannel.channelAbbreviation;
                            chosenChannelLabel[1]  = virtualChannel.channelLabel;
                        }
                    }

                    if (group.channel3Index == virtualChannel.channelIndex) {
                        if (discoveryType == discoveryTypes.discoveryCloud) {
                            chosenChannelAbbreviation[2] = channel3Abbreviation;
                            chosenChannelLabel[2] = channel3Label;
                        } else {
                            chosenChannelAbbreviation[2] = virtualChannel.channelAbbreviation;
                            chosenChannelLabel[2]  = virtualChannel.channelLabel;
                        }
                    }

                    if (group.channel4Index == virtualChannel.channelIndex) {
                        if (discoveryType == discoveryTypes.discoveryCloud) {
                            chosenChannelAbbreviation[3] = channel4Abbreviation;
                            chosenChannelLabel[3] = channel4Label;
                        } else {
                            chosenChannelAbbreviation[3] = virtualChannel.channelAbbreviation;
                            chosenChannelLabel[3]  = virtualChannel.channelLabel;
                        }
                    }

                    if (group.channel5Index == virtualChannel.channelIndex) {
                        if (discoveryType == discoveryTypes.discoveryCloud) {
                            chosenChannelAbbreviation[4] = channel5Abbreviation;
                            chosenChannelLabel[4] = channel5Label;
                        } else {
                            chosenChannelAbbreviation[4] = virtualChannel.channelAbbreviation;
                            chosenChannelLabel[4]  = virtualChannel.channelLabel;
                        }
                    }

                    if (group.channel6Index == virtualChannel.channelIndex) {
                        if (discoveryType == discoveryTypes.discoveryCloud) {
                            chosenChannelAbbreviation[5] = channel6Abbreviation;
                            chosenChannelLabel[5] = channel6Label;
                        } else {
                            chosenChannelAbbreviation[5] = virtualChannel.channelAbbreviation;
                            chosenChannelLabel[5]  = virtualChannel.channelLabel;
                        }
                    }
                }
                break; // Done checking channels for this group, so exit group loop otherwise checking other groups as well
            }
        }

        // With the text set up, find the widest abbreviation
        for (int i=0; i<6; i++) {
            // Strictly greater, so on a tie the first slot's abbreviation is kept. If all
            // abbreviations are empty, every size fits and the search ends near 22.
            if ((testTextView.getPaint().measureText(chosenChannelAbbreviation[i]) > maxLabelWidth)) {
                maxLabelWidth = testTextView.getPaint().measureText(chosenChannelAbbreviation[i]);
                longestIndexedString = chosenChannelAbbreviation[i];
            }
        }
        float highTextSize = 22f;
        float lowTextSize = 10f;
        newTextSize = 10f;
        //  Perform a binary search to find the text size that best fits the label width

        while (highTextSize >= lowTextSize) {
            float test = (highTextSize + lowTextSize) / 2;
            testTextView.setTextSize(test);
            if (testTextView.getPaint().measureText(longestIndexedString) > newTextFit ) {
                highTextSize = test - 0.25f;
            } else {
                newTextSize = test;
                lowTextSize = test + 0.25f;
            }
        }

        // talkLabel1 was resized during the search; this loop sets it back to the chosen size
        // along with the other labels.
        for (int i=0; i<6; i++) {
            ((TextView) findViewById(talkLabels[i])).setTextSize(newTextSize);
            ((TextView) findViewById(listenLabels[i])).setTextSize(newTextSize);

            ((TextView) findViewById(talkLabels[i])).setText(chosenChannelAbbreviation[i]);
            ((TextView) findViewById(listenLabels[i])).setText(chosenChannelAbbreviation[i]);
            ((TextView) findViewById(infoAbbreviations[i])).setText(chosenChannelAbbreviation[i].concat(" -"));
            ((TextView) findViewById(infoLabels[i])).setText(chosenChannelLabel[i]);
        }
    }

    /**
     * Allowed slots are drawn white and the others dark grey.
     */
    private void setMasks() {

        sendWatchButtonState(false);
        int mask = 1;

        for (int i=0; i<6; i++) {
            if ((allowedTransmitMask & mask) > 0) {
                ((TextView) findViewById(talkLabels[i])).setTextColor(Color.argb(255, 255, 255, 255));
            } else ((TextView) findViewById(talkLabels[i])).setTextColor(Color.argb(255, 64, 64, 64));

            if ((allowedReceiveMask & mask) > 0) {
                ((TextView) findViewById(listenLabels[i])).setTextColor(Color.argb(255, 255, 255, 255));
            } else ((TextView) findViewById(listenLabels[i])).setTextColor(Color.argb(255, 64, 64, 64));
            mask = mask<<1;
        }

        // The images are chosen by the mask value itself. Example: slots 1 and 3 give mask 5. The
        // talk and listen wedges show only the slots that are both allowed and selected.
        if (priorityMask != 0) {
            ((ImageView) findViewById(R.id.radial_prioritylisten)).setImageResource(priorityListenImages[priorityMask]);
            ((ImageView) findViewById(R.id.radial_prioritylisten)).setVisibility(View.VISIBLE);
        } else ((ImageView) findViewById(R.id.radial_prioritylisten)).setVisibility(View.INVISIBLE);

        if (allowedTransmitMask != 0) {
            if ((allowedTransmitMask & transmitMask) != 0) {
                ((ImageView) findViewById(R.id.radial_talkwedges)).setImageResource(talkNormalImages[allowedTransmitMask&transmitMask]);
                ((ImageView) findViewById(R.id.radial_talkwedges)).setVisibility(View.VISIBLE);
            } else ((ImageView) findViewById(R.id.radial_talkwedges)).setVisibility(View.INVISIBLE);
        } else ((ImageView) findViewById(R.id.radial_talkwedges)).setVisibility(View.INVISIBLE);

        if (allowedReceiveMask != 0) {
            if ((allowedReceiveMask & receiveMask) !=0 ){
                ((ImageView) findViewById(R.id.radial_listenwedges)).setImageResource(listenNormalImages[allowedReceiveMask&receiveMask]);
                ((ImageView) findViewById(R.id.radial_listenwedges)).setVisibility(View.VISIBLE);
            } else ((ImageView) findViewById(R.id.radial_listenwedges)).setVisibility(View.INVISIBLE);
        } else ((ImageView) findViewById(R.id.radial_listenwedges)).setVisibility(View.INVISIBLE);
    }

    public void doLogout(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        TextView alarmText = new TextView(view.getContext());
        builder.setTitle(R.string.log_out_title);
        alarmText.setTextSize(22);
        alarmText.setText(R.string.log_out_content);
        alarmText.setGravity(Gravity.CENTER_HORIZONTAL);

        builder.setView(alarmText);

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User Cancelled whatever we are doing.
            }
        });

        builder.setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Message 41 is sent only when the user confirms. Cancel does nothing.
                sendServiceMessage(41,0,0);   // Tell the service that we are logging out.
            }
        });

        builder.show();
    }

    public void popUsers(View view) {

        // Any transmission in progress is stopped (message 32) before the user list opens. Both
        // states are reset to normal, so nothing restores the earlier mode afterwards.
        if ((talkButtonState == talkButtonStates.voxing) || (talkButtonState == talkButtonStates.talking) || (talkButtonState == talkButtonStates.solo)) {
            lastTalkButtonState = talkButtonStates.normal;
            talkButtonState = talkButtonStates.normal;
            setTalkButtonGraphic(talkButtonState, 0, "");
            sendServiceMessage(32, 0, 0);
            sendTalkButtonState();
        }

        turnOffLastCall();
        if (beingPrivateMessaged == true)  {
            beingPrivateMessaged = false;
            stopPrivateFlash();
        }
        if (beingCalled == true)  {
            beingCalled = false;
            stopCallFlash();
        }

        // Pass the last caller on to the user activity through a preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("lastCaller", lastCaller);
        // commit writes synchronously, so the value is stored before UserActivity is launched.
        prefEditor.commit();

        Intent userIntent = new Intent();
        userIntent.setClass(this, UserActivity.class);
        Bundle userBundle = new Bundle();
        userBundle.putSerializable("userArray", returnedArray);
        userIntent.putExtras(userBundle);
        // Set before launching, so the flag is already true when the result comes back.
        usersShowing = true;
        startUserActivityIntent.launch(userIntent);
        overridePendingTransition(R.animator.from_right_to_left_present, R.animator.fade_out);
    }
}
