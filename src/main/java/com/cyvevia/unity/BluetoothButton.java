/*
 * Finds a bonded Bluetooth LE push-to-talk button, connects to it over GATT, subscribes to its
 * state characteristic and turns each notification into an application-wide broadcast for button
 * down or up. Control runs from enablePTTButton, or from intentResult after the enable-Bluetooth
 * request, to startScan on the UI thread, then connectGatt, onConnectionStateChange, service
 * discovery, onServicesDiscovered, hasService and setNotification; after that
 * onCharacteristicChanged fires per press. Failures and disconnects call reScan, which retries
 * startScan every 3 seconds while currentlyEnabled is true. hasPermission is refreshed on each
 * enablePTTButton call and checked before GATT calls in the callbacks and setNotification.
 */
package com.cyvevia.unity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothButton {
    private MainActivity thisActivity;
    /**
     * STATE_CONNECTED has the value 2, the same as BluetoothProfile.STATE_CONNECTED, which
     * onConnectionStateChange compares gattConnectionState against.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;

    /**
     * buttonType is set in startScan from the bonded device's name and read by hasService to
     * choose which service and characteristic UUIDs to look up.
     */
    private static final int BUTTON_TYPE_KLEIN = 1;
    private static final int BUTTON_TYPE_PRYME = 2;

    protected int gattConnectionState;
    private Handler mTimerHandler;

    /**
     * Service and state-characteristic UUIDs per button type; buttonType 2 has two alternatives
     * for each, tried in order by hasService. The last one is the notification descriptor that
     * setNotification writes.
     */
    public final static UUID KLEIN_UUID_SERVICE_BUTTON = UUID.fromString("89A8591D-BB19-485B-9F59-58492BC33E24"),
            KLEIN_UUID_SERVICE_BUTTON_CHARACTERISTIC_STATE = UUID.fromString("894C8042-E841-461C-A5C9-5A73D25DB08E"),
            PRYME_UUID_SERVICE_BUTTON = UUID.fromString("8925D23D-03E4-4447-826C-418DADC7F483"),
            PRYME_UUID_SERVICE_BUTTON2 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
            PRYME_UUID_SERVICE_BUTTON_CHARACTERISTIC_STATE = UUID.fromString("14C56166-6888-4089-B0CE-269D098FE528"),
            PRYME_UUID_SERVICE_BUTTON_CHARACTERISTIC_STATE2 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            UUID_SERVICE_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * hasPermission is recomputed at every enablePTTButton call; currentlyEnabled stops reScan
     * retries once false; intentInProgress blocks a second enable request while the system
     * enable-Bluetooth dialog is open.
     */
    private boolean hasPermission = false;
    private boolean currentlyEnabled = false;
    private boolean intentInProgress = false;

    private int buttonType = 0;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so construction must happen on
     * a thread that has one. Missing BLE support only shows a toast; construction still completes.
     */
    BluetoothButton(MainActivity thisActivity) {
        this.thisActivity = thisActivity;
        BluetoothManager mBluetoothManager = (BluetoothManager) thisActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mTimerHandler = new Handler();
        gattConnectionState = STATE_DISCONNECTED;

        // Check whether BLE is supported on the device.
        if (!this.thisActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(thisActivity, "Bluetooth LE Not Found", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Permissions are checked first: from Android 12 both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are
     * required, earlier both location permissions. Only a change of state acts; asking for the
     * current state again does nothing.
     */
    public void enablePTTButton(boolean inStatus) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(thisActivity.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(thisActivity.getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                //Permission is granted
                hasPermission  = true;
            } else {
                hasPermission  = false;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(thisActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(thisActivity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                hasPermission  = true;
            } else {
                hasPermission  = false;
            }
        }

        // currentlyEnabled is cleared before closing, so a reScan runnable still pending finds it
        // false and does not reconnect. Without permission, disconnect and close are skipped but
        // the handle is still dropped.
        if ((currentlyEnabled) && (!inStatus)) {
            currentlyEnabled = false;
            if (hasPermission) {
                //Stop bluetooth button
                if (mBluetoothGatt != null && gattConnectionState == STATE_CONNECTED) {
                    mBluetoothGatt.disconnect();
                }
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
            }
            mBluetoothGatt = null;
        }
        else
        if ((!currentlyEnabled) && (inStatus) && (hasPermission) && (!intentInProgress)) {
            //Start Bluetooth connection
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                currentlyEnabled = true;
                startScan();
            } else {
                // With Bluetooth off, the system enable dialog is started with request code 4;
                // currentlyEnabled stays false, and scanning starts only through intentResult.
                intentInProgress = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                thisActivity.startActivityForResult(enableBtIntent, 4);
            }
        }


    }

    /**
     * Clears the in-progress flag and starts scanning if the adapter is now on; if it is still
     * off, the button stays disabled and a later enablePTTButton(true) asks again.
     */
    public void intentResult() {
        intentInProgress = false;
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            currentlyEnabled = true;
            startScan();
        }
    }

    // Looks for a bonded PTT button and connects to it, otherwise tries again later.
    private void startScan() {
        // Adapter missing or off: reScan schedules another attempt in 3 s, but only when
        // currentlyEnabled is already true.
        if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
            Log.w("BTT LE", "BLUETOOTH IS OFF");
            reScan(3000);
            return;
        }

        // Only already-bonded devices are searched; no radio discovery is run. The first bonded
        // device with one of the three accepted names wins and the runnable returns without
        // scheduling a retry; with no match or no permission it retries in 3 s.
        thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasPermission) {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    int numberOfBondedDevices = 0;
                    if (pairedDevices != null)
                        numberOfBondedDevices = pairedDevices.size();

                    if (numberOfBondedDevices > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            String deviceName = device.getName();

                            //see if not empty and name is one of the known buttons
                            if ((deviceName != null) && ((deviceName.equals("Blu-PTT")) || (deviceName.equals("PTT-U")) || (deviceName.equals("PTT-Z")))) {
                                // One of the accepted names selects buttonType 1, the other two
                                // select buttonType 2.
                                if (deviceName.equals("Blu-PTT")) {
                                    buttonType = BUTTON_TYPE_KLEIN;
                                } else {
                                    buttonType = BUTTON_TYPE_PRYME;
                                }
                                // autoConnect false asks for a direct connection; the outcome
                                // arrives in mGattCallback.onConnectionStateChange.
                                mBluetoothGatt = device.connectGatt(thisActivity.getApplicationContext(), false, mGattCallback);
                                return;
                            }
                        }
                    }
                }
                reScan(3000);
            }
        });
    }

    /**
     * Posts a delayed startScan. currentlyEnabled is checked both when posting and when the delay
     * ends, so disabling in between drops the retry without removing the posted runnable.
     */
    private void reScan(int inMilliseconds) {
        if (!currentlyEnabled)
            return;
        mTimerHandler.postDelayed(
                new Runnable() { // Reset search every 3s if did not find or if lost connection
                    @Override
                    public void run() {
                        if (currentlyEnabled) {
                            startScan();
                        }
                    }
                }, inMilliseconds);
    }

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                    if (!hasPermission) {
                        return;
                    }

                    Log.d("BTT LE", "Status:" + status + " new state:" + newState);

                    // Any non-success status releases the handle: disconnect is also called when
                    // the last known state was connected and the new state is not disconnected,
                    // otherwise close alone. The handle is then cleared and a new search scheduled
                    // 3 s later.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        if ((gattConnectionState == BluetoothProfile.STATE_CONNECTED) && (newState != BluetoothProfile.STATE_DISCONNECTED)) {
                            gatt.disconnect();
                            gatt.close();
                        } else {
                            gatt.close();
                        }
                        mBluetoothGatt = null;

                        reScan(3000);

                        return;
                    }

                    // Services must be discovered before any characteristic can be looked up; the
                    // result arrives in onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gattConnectionState = STATE_CONNECTED;
                        Log.d("BTT LE", "Connected to GATT server, discover services.");
                        // Discover services
                        gatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A normal disconnect closes and forgets the handle and restarts the
                        // search, so the button is looked for every 3 s while enabled.
                        gattConnectionState = STATE_DISCONNECTED;
                        Log.d("BTT LE", "Disconnected from GATT server, discover services.");
                        gatt.close();
                        mBluetoothGatt = null;
                        reScan(3000);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.d("BTT LE", "OnServicesDiscovered:" + status);
                    // On success hasService subscribes to notifications; a failed status or a
                    // missing service only logs, and no retry is scheduled from here.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("BTT LE", "OnServicesDiscovered succesfully, request characteristic.");
                        if (hasService(gatt)){
                            Log.d("BTT LE", "OnServicesDiscovered succesfully: subscribed characteristic.");
                        } else {
                            Log.e("BTT LE", "OnServicesDiscovered unsuccesfully: NOT subscribed characteristic.");
                        }

                    }
                }

                // device notify data
                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                    try {
                        int value = 0;
                        // With the broadcast property the value is read as an unsigned 16-bit
                        // little-endian int, otherwise as an unsigned 8-bit one, both from offset
                        // 0. Example: bytes [01] as UINT8 give 1, and bytes [01 00] as UINT16 also
                        // give 1.
                        if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST)!=0){
                            value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                        }
                        else {
                            value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        }


                        // Only exactly 1 is sent as button down; 0 and any other number go out as
                        // button up. A value too short to read makes getIntValue return null,
                        // whose unboxing throws and is caught, so nothing is broadcast.
                        if (value == 1) {
                            Log.w("BTT LE", "Button Down");
                            Intent intent = new Intent();
                            intent.setAction("com.cyvevia.unity.ALT_DOWN");
                            thisActivity.getApplicationContext().sendBroadcast(intent);
                        } else {
                            Log.w("BTT LE", "Button Up");
                            Intent intent = new Intent();
                            intent.setAction("com.cyvevia.unity.ALT_UP");
                            thisActivity.getApplicationContext().sendBroadcast(intent);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The raw bytes are read as a signed big-endian number through BigInteger, e.g.
                // [00] gives 0 and the "pressed" toast, [01] gives 1 and "released"; any other
                // number toasts the status.
                @Override
                public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                    Log.d("BTT LE", "OnCharacteristicRead: status=>" + status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("BTT LE", "Characteristic value:" + Arrays.toString(characteristic.getValue()));
						thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
								int keyPressed = (new BigInteger(characteristic.getValue()).intValue());
								if (keyPressed == 0) {
									Toast.makeText(thisActivity, "BLE pressed", Toast.LENGTH_LONG).show();
								} else {
									if (keyPressed == 1) {
										Toast.makeText(thisActivity, "BLE released", Toast.LENGTH_LONG).show();
									} else {
										Log.d("BTT LE", "OnCharacteristicWrite: unknown value =>" + keyPressed);
										Toast.makeText(thisActivity, "onCharacteristicRead " + status, Toast.LENGTH_LONG).show();
									}
								}
                            }
                        });
                    }
                }


                // Acts only for writes to the buttonType 1 state characteristic, decoding the
                // written bytes the same way as onCharacteristicRead but only logging unknown
                // values.
                @Override
                public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                    if (characteristic.getUuid().equals(KLEIN_UUID_SERVICE_BUTTON_CHARACTERISTIC_STATE)) {
						thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
								int keyPressed = (new BigInteger(characteristic.getValue()).intValue());
								if (keyPressed == 0) {
									Toast.makeText(thisActivity, "BLE pressed", Toast.LENGTH_LONG).show();
								} else {
									if (keyPressed == 1) {
										Toast.makeText(thisActivity, "BLE released", Toast.LENGTH_LONG).show();
									} else {
										Log.d("BTT LE", "OnCharacteristicWrite: unknown value =>" + keyPressed);
									}
								}
                            }
                        });
                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.d("BTT LE", "OnDescriptorRead: status=>" + status + " descriptor:" + descriptor.getUuid());
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Only logs; a failed descriptor write shows up here as a non-success status
                    // and nothing is retried.
                    Log.d("BTT LE", "OnDescriptorWrite: status=>" + status + " descriptor:" + descriptor.getUuid());
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    Log.d("BTT LE", "OnReadRemoteRssi: status=>" + status + " rssi:" + rssi);
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    Log.d("BTT LE", "OnReliableWriteCompleted: status=>" + status);
                }

            };


    // return true if characteristic found and subscribed
    public boolean hasService(BluetoothGatt gatt) {
        try {
            BluetoothGattService buttonService = null;
            // For buttonType 1 there is a single service and characteristic UUID to try; otherwise
            // the primary UUID is tried first and then the alternative, for the service and the
            // characteristic independently. True is returned only when the subscription and the
            // descriptor write were both accepted.
            if (buttonType == BUTTON_TYPE_KLEIN) {
                buttonService = gatt.getService(KLEIN_UUID_SERVICE_BUTTON);
            } else {
                buttonService = gatt.getService(PRYME_UUID_SERVICE_BUTTON);
                if (buttonService == null) {
                    buttonService = gatt.getService(PRYME_UUID_SERVICE_BUTTON2);
                }
            }

            if (buttonService != null) {
                BluetoothGattCharacteristic stateCharacteristic = null;
                if (buttonType == BUTTON_TYPE_KLEIN) {
                    stateCharacteristic = buttonService.getCharacteristic(KLEIN_UUID_SERVICE_BUTTON_CHARACTERISTIC_STATE);
                } else {
                    stateCharacteristic = buttonService.getCharacteristic(PRYME_UUID_SERVICE_BUTTON_CHARACTERISTIC_STATE);
                    if (stateCharacteristic == null) {
                        stateCharacteristic = buttonService.getCharacteristic(PRYME_UUID_SERVICE_BUTTON_CHARACTERISTIC_STATE2);
                    }
                }
                if (stateCharacteristic != null) {
                    // subscribe to the characteristic's notifications
                    if (setNotification(gatt, stateCharacteristic, true))
                        return true;
                }
            }
        } catch (Exception ex) {
            // Any exception during lookup or subscription ends in false, as does a missing service
            // or characteristic.
            ex.printStackTrace();
        }
        return false;
    }

    //enables or disables notifications of the characteristic, so onCharacteristicChanged receives the button events
    private boolean setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {

        // Both steps are needed: setCharacteristicNotification only enables local delivery to
        // onCharacteristicChanged, while writing the descriptor tells the button itself to send
        // notifications.
        if (!hasPermission) {
            return false;
        }

        try {
            boolean setOK = gatt.setCharacteristicNotification(characteristic, enable);
            if (setOK) {
                //using fixed descriptor uuid 0x2902 for all notification CCC
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_SERVICE_NOTIFICATION_DESCRIPTOR);
                if (descriptor != null) {
                    if (enable) {
                        Log.d("BTT LE", "Descriptor  found and write enable notification");
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);// this will not call characteristic.setValue

                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);// this will not call characteristic.setValue
                    }
                    // writeDescriptor returns false when the write cannot be queued, for example
                    // while another GATT operation is pending; then the method falls through to
                    // false.
                    if (gatt.writeDescriptor(descriptor)) {
                        Log.d("BTT LE", "Write ENABLE_NOTIFICATION_VALUE on descriptor " + descriptor.getUuid().toString());
                        return true;
                    }
                } else {
                    Log.d("BTT LE", "Descriptor not found");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d("BTT LE", "Descriptor not written!");
        return false;
    }
}
