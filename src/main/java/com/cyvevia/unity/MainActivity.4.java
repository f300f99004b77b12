package com.cyvevia.unity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;

/**
 * Activity that holds per-group channel mask state, pushes it to a service as bundles, and walks
 * the runtime permission chain before binding that service.
 */
public class MainActivity extends AppCompatActivity
        implements DataClient.OnDataChangedListener,
            MessageClient.OnMessageReceivedListener,
            CapabilityClient.OnCapabilityChangedListener,
            SensorEventListener,
            IBPHeadsetListener
{

    /**
     * Masks for the active group only. Bit i refers to slot i of
     * groupAndChannelToVirtual[activeGroup], and only slots 0 to 5 are read.
     */
    public byte allowedTransmitMask;
    public byte priorityMask;
    public byte receiveMask;
    public byte transmitMask;

    /**
     * Must stay within 0..63. Outside that range the getters below return their default and the
     * setters do nothing.
     */
    public int activeGroup = 0;

    /**
     * Indexed by virtual channel, 0..127.
     */
    public int[] plVolumeArray = new int[128];
    /**
     * One byte per group, 64 groups. Bit j is slot j of that group's row in
     * groupAndChannelToVirtual, so only bits 0 to 5 are written here.
     */
    public byte[] transmitMaskArray = new byte [64];
    public byte[] receiveMaskArray = new byte [64];
    public byte[] priorityMaskArray = new byte [64];
    /**
     * One bit per virtual channel: 16 bytes give 128 bits. Channel c lives in byte c/8 at bit c%8,
     * so channel 21 is byte 2, mask 0x20.
     */
    public byte[] stickyTransmitArray = new byte[16];
    public byte[] stickyReceiveArray = new byte[16];

    /**
     * Sent together with groupAndChannelToVirtual under service code 64.
     */
    public byte[] virtualTransmitMaskArray = new byte[16];
    public byte[] virtualReceiveMaskArray = new byte[16];
    public byte[] virtualPriorityMaskArray = new byte[16];
    /**
     * Maps [group][slot] to a virtual channel. It must be non-null with 64 rows of at least 6
     * entries before either sticky setter runs. Entries in other groups outside 0..127 never match
     * and are left alone.
     */
    private int[][] groupAndChannelToVirtual;

    ListView plListView;

    private void setupPLListView() {
        plListView = (ListView) findViewById(R.id.plVolumeListView);
        plListView.setAdapter(new ListAdapter(this) );
        plListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        plListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

        });

    }



    /**
     * Returns false, not an error, when the channel or activeGroup is out of range. The sticky bit
     * is shared by all groups, so activeGroup only gates the read.
     */
    boolean getStickyTransmit(int channel){
        boolean ret = false;
        if ( (activeGroup >=0 ) && (activeGroup < 64) && (channel >=0) && (channel < 128)) {
            byte b = stickyTransmitArray[channel/8];
            int val = 1;
            val = (val << channel % 8);
            // When bit 7 is set the byte is negative and sign-extends, but b & 128 is still 128,
            // so the > 0 test works for all eight bits.
            if ( (b & val) > 0)
                ret = true;
        }
        return ret;
    }

    boolean getStickyReceive(int channel){
        boolean ret = false;
        if ( (activeGroup >=0 ) && (activeGroup < 64) && (channel >=0) && (channel < 128)) {
            byte b = stickyReceiveArray[channel/8];
            int val = 1;
            val = (val << channel % 8);
            if ( (b & val) > 0)
                ret = true;
        }
        return ret;
    }


    int getPLVolumeLevel(int channel){
        // -100000 is the out-of-range result, and callers must tell it apart from a real level.
        int ret = -100000;
        if ( (activeGroup >=0 ) && (activeGroup < 64) && (channel >=0) && (channel < 128)) {
            ret = plVolumeArray[channel];
        }
        return ret;
    }

    /**
     * Setting the sticky bit copies the active group's transmit state for this channel into every
     * other group that maps the same channel, but only if the slot is in allowedTransmitMask.
     * Clearing it only drops the sticky bit, and other groups keep whatever was copied earlier.
     * Either way the strings are rebuilt and both array sets are sent to the service.
     */
    void setStickyTransmitForVirtualChannel(int channel, boolean value){

        if ( (activeGroup >=0 ) && (activeGroup < 64) && (channel >=0) && (channel < 128)) {
            int tmp = 0;
            int tmp2 = 1;
            int channelIndex = -1;
            // For channel%8 == 7 this is (byte)-128. Both |= and &= ~ widen it the same way, so
            // they still touch only bit 7.
            byte stickyChannelBits = (byte)(tmp2 << channel%8);
            // if the sticky bit is now true for this channel
            if (value) {
                // need to determine if this channel is transmit capable

                // find channel index
                for (int i = 0; i < 6; i++) {
                    // Only the first slot in the active group that maps to the channel counts. If
                    // none does, channelIndex stays -1: the sticky bit is still set, but nothing
                    // is copied to other groups.
                    if (groupAndChannelToVirtual[activeGroup][i] == channel) {
                        channelIndex = i;
                        if ((transmitMask & (1 << channelIndex)) > 0) {
                            tmp = 1;
                        }
                        break;
                    }
                }
                // mark the channel as sticky
                stickyTransmitArray[channel / 8] |= stickyChannelBits;

                // if the active group can transmit on this channel then 'lock' these states to all other groups
                if ((channelIndex >= 0) && (((1 << channelIndex) & allowedTransmitMask) > 0)) {

                    // The active group's own entry is skipped. Every slot of every other group
                    // that maps to this channel is updated, not just the first one. Example:
                    // active group 3 has slot 2 on channel 40 with transmitMask bit 2 set, and
                    // group 10 has slot 4 on channel 40, so transmitMaskArray[10] gains 0x10.
                    for (int i = 0; i < 64; i++) {
                        if (i != activeGroup) {
                            for (int j = 0; j < 6; j++) {
                                int virtualChannel = groupAndChannelToVirtual[i][j];
                                if ((virtualChannel >= 0) && (virtualChannel < 128) && ((virtualChannel == channel))) {
                                    if (tmp == 1)
                                        transmitMaskArray[i] |= (1 << j);
                                    else
                                        transmitMaskArray[i] &= ~(1 << j);
                                }
                            }
                        }
                    }
                }
            } else {
                // mark this channel as NOT sticky
                stickyTransmitArray[channel/8] &= ~stickyChannelBits;
            }
            // Runs on both set and clear, so the service always receives the updated sticky
            // arrays.
            buildServerVirtualStrings();
            sendArraysToService();
            sendVirtualArraysToService();
        }
    }

    /**
     * Same rules as setStickyTransmitForVirtualChannel, but both the receive and priority bits are
     * copied, each from its own mask. Copying is still gated on allowedTransmitMask.
     */
    void setStickyReceiveForVirtualChannel(int channel, boolean value){

        if ( (activeGroup >=0 ) && (activeGroup < 64) && (channel >=0) && (channel < 128)) {
            int tmp = 0;
            int receiveTmp = 0;
            int priorityTmp = 0;
            int tmp2 = 1;
            int channelIndex = -1;
            byte stickyChannelBits = (byte)(tmp2 << channel%8);

            // if the sticky bit is now true for this channel
            if (value) {
                // need to determine the receive and priority state of this channel

                // find channel index
                for (int i = 0; i < 6; i++) {
                    if (groupAndChannelToVirtual[activeGroup][i] == channel) {
                        channelIndex = i;
                        if ((receiveMask & (1 << channelIndex)) > 0) {
                            receiveTmp = 1;
                        }
                        if ((priorityMask & (1 << channelIndex)) > 0) {
                            priorityTmp = 1;
                        }
                        break;
                    }
                }
                // mark this channel as sticky
                stickyReceiveArray[channel/8] |= stickyChannelBits;

                // if the active group can transmit on this channel then 'lock' these states to all other groups
                if ((channelIndex >= 0) && (((1 << channelIndex) & allowedTransmitMask) > 0)) {
                    for (int i = 0; i < 64; i++) {
                        if (i != activeGroup) {
                            for (int j = 0; j < 6; j++) {

                                int virtualChannel = groupAndChannelToVirtual[i][j];
                                if ((virtualChannel >= 0) && (virtualChannel < 128) && ((virtualChannel == channel))) {
                                    // Both flags are overwritten, set or cleared, so the target
                                    // slot ends up matching the active group exactly for receive
                                    // and priority.
                                    if (receiveTmp == 1)
                                        receiveMaskArray[i] |= (1<<j);
                                    else
                                        receiveMaskArray[i] &= ~(1<<j);
                                    if (priorityTmp == 1)
                                        priorityMaskArray[i] |= (1<<j);
                                    else
                                        priorityMaskArray[i] &= ~(1<<j);
                                }
                            }
                        }
                    }
                }
            } else {
                // mark this channel as NOT sticky
                stickyReceiveArray[channel/8] &= ~stickyChannelBits;
            }
            buildServerVirtualStrings();
            sendArraysToService();
            sendVirtualArraysToService();
        }
    }
    /**
     * The value is stored without range checks, and the whole 128-entry array is sent on every
     * change.
     */
    void setPLVolumeForVirtualChannel(int channel, int value){

        if ( (activeGroup >=0 ) && (activeGroup < 64) && (channel >=0) && (channel < 128)) {

            plVolumeArray[channel] = value;
            sendPLVolumeToService();
        }
    }

    /**
     * Code 64 carries the virtual masks and the group-to-channel map. An int[][] is Serializable,
     * so it can go through putSerializable.
     */
    void sendVirtualArraysToService(){
        Bundle bundle = new Bundle();
        bundle.putByteArray("virtualTransmitMaskArray", virtualTransmitMaskArray);
        bundle.putByteArray("virtualReceiveMaskArray", virtualReceiveMaskArray);
        bundle.putByteArray("virtualPriorityMaskArray", virtualPriorityMaskArray);

        bundle.putSerializable("groupAndChannelToVirtual", groupAndChannelToVirtual);
        sendServiceBundle(64, bundle);
    }
    /**
     * Code 65 carries the per-group masks and both sticky arrays in one bundle.
     */
    void sendArraysToService(){
        Bundle bundle = new Bundle();
        bundle.putByteArray("transmitMaskArray", transmitMaskArray);
        bundle.putByteArray("stickyTransmitArray", stickyTransmitArray);
        bundle.putByteArray("receiveMaskArray", receiveMaskArray);
        bundle.putByteArray("stickyReceiveArray", stickyReceiveArray);
        bundle.putByteArray("priorityMaskArray", priorityMaskArray);
        sendServiceBundle(65, bundle);
    }
    /**
     * Code 66 carries the full volume array.
     */
    void sendPLVolumeToService(){
        Bundle bundle = new Bundle();
        bundle.putIntArray("plVolumeArray", plVolumeArray);
        sendServiceBundle(66, bundle);
    }

    // Permissions

    // Walks through the permission stages in order; each granted stage moves on to the next one.
    private void CheckPermissions(int stage)
    {
        // Stage order: 0 microphone, 1 camera, 2 Bluetooth connect or coarse location, 3 Bluetooth
        // scan or fine location, 4 notifications, 99 finish. A granted stage calls the next one
        // directly. A missing one is requested, and onRequestPermissionsResult picks the chain up
        // again.
        switch(stage) {
            case 99: {
                // All done permissions are set.
                enableDisableBluetoothPTT();
                // Reached only at the end of the chain, so the service is bound after every stage
                // has been checked or requested.
                doBindService();
            } break;

            case 4: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // shouldShowRequestPermissionRationale is false before the first request and
                    // after the user chose not to be asked again, so the explanatory dialog
                    // appears in those cases. Otherwise the system prompt is requested directly.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                        TextView title = new TextView(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());

                        builder.setTitle(R.string.unity_needs_notifications_title);

                        title.setTextSize(22);
                        title.setText(R.string.unity_needs_notifications_text);
                        title.setGravity(Gravity.CENTER_HORIZONTAL);

                        builder.setView(title);
                        // Not cancelable, so OK is the only way out and it always leads to the
                        // permission request.
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 118);
                            }
                        });
                        builder.show();

                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 118);
                    }
                } else {
                    CheckPermissions(99);
                }
            } break;

            case 3: {
                // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from Android 12 (API 31). Older
                // releases need location permission for Bluetooth scanning instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                            TextView title = new TextView(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());

                            builder.setTitle(R.string.unity_needs_bluetooth_scan_title);

                            title.setTextSize(22);
                            title.setText(R.string.unity_needs_bluetooth_scan_text);
                            title.setGravity(Gravity.CENTER_HORIZONTAL);

                            builder.setView(title);
                            builder.setCancelable(false);

                            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 117);
                                }
                            });
                            builder.show();

                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 117);
                        }
                    } else {
                        CheckPermissions(4);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                            TextView title = new TextView(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());

                            builder.setTitle(R.string.unity_needs_fine_location_title);

                            title.setTextSize(22);
                            title.setText(R.string.unity_needs_fine_location_text);
                            title.setGravity(Gravity.CENTER_HORIZONTAL);

                            builder.setView(title);
                            builder.setCancelable(false);

                            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 115);
                                }
                            });
                            builder.show();

                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 115);
                        }
                    } else {
                        CheckPermissions(4);
                    }
                }
            } break;

            case 2: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                            TextView title = new TextView(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());

                            builder.setTitle(R.string.unity_needs_bluetooth_connect_title);

                            title.setTextSize(22);
                            title.setText(R.string.unity_needs_bluetooth_connect_text);
                            title.setGravity(Gravity.CENTER_HORIZONTAL);

                            builder.setView(title);
                            builder.setCancelable(false);

                            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 116);
                                }
                            });
                            builder.show();

                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 116);
                        }
                    } else {
                        CheckPermissions(3);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                            TextView title = new TextView(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());

                            builder.setTitle(R.string.unity_needs_location_title);

                            title.setTextSize(22);
                            title.setText(R.string.unity_needs_location_text);
                            title.setGravity(Gravity.CENTER_HORIZONTAL);

                            builder.setView(title);
                            builder.setCancelable(false);

                            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 114);
                                }
                            });
                            builder.show();

                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 114);
                        }
                    } else {
                        CheckPermissions(3);
                    }
                }
            } break;

            case 1: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                        TextView title = new TextView(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());

                        builder.setTitle(R.string.unity_needs_camera_title);

                        title.setTextSize(22);
                        title.setText(R.string.unity_needs_camera_text);
                        title.setGravity(Gravity.CENTER_HORIZONTAL);

                        builder.setView(title);
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 113);
                            }
                        });
                        builder.show();

                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 113);
                    }
                } else {
                    CheckPermissions(2);
                }
            } break;

            case 0: {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                        TextView title = new TextView(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content).getContext());

                        builder.setTitle(R.string.unity_needs_microphone_title);

                        title.setTextSize(22);
                        title.setText(R.string.unity_needs_microphone_text);
                        title.setGravity(Gravity.CENTER_HORIZONTAL);

                        builder.setView(title);
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 112);
                            }
                        });
                        builder.show();
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 112);
                    }
                } else {

                    CheckPermissions(1);
                }
            } break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code resumes the chain at a fixed next stage whatever the grant result, so
        // a denial does not stall startup: 112 to 1, 113 to 2, 114 and 116 to 3, 117 to 4, 115 and
        // 118 to 99.
        switch (requestCode) {
            default: break;

            case 112: {
                int grantResult = 0;
                if (grantResults.length > 0) {
                    grantResult = grantResults[0];
                }

                CheckPermissions(1);

            } break;


            case 113: {
                int grantResult = 0;
                if (grantResults.length > 0) {
                    grantResult = grantResults[0];
                }

                CheckPermissions(2);

            } break;


            case 114: {
                int grantResult = 0;
                if (grantResults.length > 0) {
                    grantResult = grantResults[0];
                }

                CheckPermissions(3);

            } break;

            // A fine-location result resumes at stage 99, not stage 4, so the notification stage
            // is not run on this path.
            case 115: {
                int grantResult = 0;
                if (grantResults.length > 0) {
                    grantResult = grantResults[0];
                }

                CheckPermissions(99);

            } break;

            // The Bluetooth connect result resumes at stage 3, the same as the coarse-location
            // result.
            case 116: {
                int grantResult = 0;
                if (grantResults.length > 0) {
                    grantResult = grantResults[0];
                }

                CheckPermissions(3);

            } break;

            case 117: {
                int grantResult = 0;
                if (grantResults.length > 0) {
                    grantResult = grantResults[0];
                }

                CheckPermissions(4);

            } break;

            case 118: {
                int grantResult = 0;
                if (grantResults.length > 0) {
                    grantResult = grantResults[0];
                }

                CheckPermissions(99);

            } break;
        }
    }

}
