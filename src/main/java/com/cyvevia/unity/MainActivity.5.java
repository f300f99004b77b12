package com.cyvevia.unity;
import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennotia.blueparrottsdk.BPHeadset;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
		MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener,
		SensorEventListener, IBPHeadsetListener {

	/**
	 * The masks travel to and from the watch as two decimal digits each.
	 */
	public byte transmitMask, receiveMask, allowedTransmitMask, allowedReceiveMask;
	private String lastCaller;
	private BluetoothButton pttButton;
	public boolean isBound = false;
	public Messenger unityService = null;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private Bitmap talkNormalBitmap, talkOnBitmap, talkPageBitmap,
			talkDisabledBitmap, talkBlueBitmap, talkOrangeBitmap;
	private BPHeadset parrotHeadset;
	public final Messenger mMessenger = new Messenger(new IncomingHandler());
	private CameraManager cameraManager = null;
	private boolean parrotHeadsetIsConnected = false;
	private boolean privateMessageVibrate = false;
	private boolean screenStaysOn = false;
	private boolean bluetoothPTT = false;
	private boolean hasTorch = false;
	private boolean beingPrivateMessaged = false;
	private boolean singleTalkMode = false;
	private boolean constantTalkMode = false;
	private boolean torchIsOn = false;
	private String cameraID = "";
	private int pttDefinition = 0;
	private int encryptionStatus = 0;
	public int[] talkLabels = {R.id.talkLabel1, R.id.talkLabel2, R.id.talkLabel3, R.id.talkLabel4, R.id.talkLabel5,
			R.id.talkLabel6};

	enum talkButtonStates {
		disabled,
		normal,
		talking,
		voxing,
		paging,
		solo,
		connectionLost,
		direct,
	}

	/**
	 * This starts disabled, so watch talk-state requests are ignored until this side enables the
	 * button.
	 */
	public talkButtonStates talkButtonState = talkButtonStates.disabled;

	/**
	 * threeLines is read only in the direct state and channel only in the solo state; other states
	 * ignore them.
	 */
	private void setTalkButtonGraphic(talkButtonStates thisState, int channel, String threeLines) {
		String shortText = "";
		int color = Color.argb(255, 0, 0, 0);
		int textLabel = 0;
		String s1 = "";
		String s2 = "";
		String s3 = "";

		TextView textView1 = (TextView) findViewById(R.id.talkButtonTop);
		TextView textView2 = (TextView) findViewById(R.id.talkButtonMiddle);
		TextView textView3 = (TextView) findViewById(R.id.talkButtonBottom);

		switch (thisState) {
			case paging:
				shortText = "";
				color = Color.argb(255, 255, 255, 255);
				ImageView myImage = (ImageView) findViewById(R.id.radial_talkbutton);
				myImage.setImageBitmap(talkPageBitmap);
				s1 = shortText;
				s2 = "";
				s3 = "";
				break;
			case normal:
				if (constantTalkMode) {
					shortText = getResources().getString(R.string.Continuous);
					color = Color.argb(255, 255, 255, 255);
					s1 = shortText;
					s2 = getResources().getString(R.string.TALK);
					s3 = getResources().getString(R.string.Mode);
					ImageView myImage2 = (ImageView) findViewById(R.id.radial_talkbutton);
					myImage2.setImageBitmap(talkOnBitmap);
				} else {
					shortText = getResources().getString(R.string.PressTo);
					color = Color.argb(255, 0, 0, 0);
					s1 = shortText;
					ImageView myImage2 = (ImageView) findViewById(R.id.radial_talkbutton);
					myImage2.setImageBitmap(talkNormalBitmap);
					s2 = getResources().getString(R.string.TALK);
					s3 = getResources().getString(R.string.doubletapforVOX);
				}
				break;
			case direct:
				shortText = getResources().getString(R.string.TalkTo);
				color = Color.argb(255, 255, 255, 255);
				ImageView myImage2 = (ImageView) findViewById(R.id.radial_talkbutton);
				myImage2.setImageBitmap(talkBlueBitmap);
				s1 = shortText;
				// the middle line is the caller text passed in
				s2 = threeLines;
				s3 = getResources().getString(R.string.Privately);
				break;
			case talking:
				shortText = getResources().getString(R.string.PressTo);
				color = Color.argb(255, 255, 255, 255);
				s1 = shortText;
				ImageView myImage3 = (ImageView) findViewById(R.id.radial_talkbutton);
				myImage3.setImageBitmap(talkOnBitmap);
				s2 = getResources().getString(R.string.TALK);
				s3 = getResources().getString(R.string.doubletapforVOX);
				break;
			case connectionLost:
				shortText = getResources().getString(R.string.Connection);
				color = Color.argb(255, 0, 0, 0);
				s1 = shortText;
				ImageView myImage4 = (ImageView) findViewById(R.id.radial_talkbutton);
				myImage4.setImageBitmap(talkOrangeBitmap);
				s2 = getResources().getString(R.string.LOST);
				s3 = getResources().getString(R.string.TapToMute);
				break;
			case voxing:
				shortText = "";
				color = Color.argb(255, 255, 255, 255);
				s1 = shortText;
				ImageView myImage5 = (ImageView) findViewById(R.id.radial_talkbutton);
				myImage5.setImageBitmap(talkOnBitmap);
				s2 = getResources().getString(R.string.VOX);
				s3 = getResources().getString(R.string.taptorelease);
				break;
			case solo:
				shortText = getResources().getString(R.string.Solo);
				color = Color.argb(255, 255, 255, 255);
				s1 = shortText;
				// Only the solo state reads channel, and it must be 0..5 to index talkLabels.
				textLabel = talkLabels[channel];
				s2 = ((TextView) this.findViewById(textLabel)).getText().toString();
				s3 = getResources().getString(R.string.Channel);
				ImageView myImage6 = (ImageView) findViewById(R.id.radial_talkbutton);
				myImage6.setImageBitmap(talkOnBitmap);
				break;
			default:
			case disabled:
				shortText = getResources().getString(R.string.Waitingto);
				color = Color.argb(255, 0, 0, 0);
				s1 = shortText;
				ImageView myImage7 = (ImageView) findViewById(R.id.radial_talkbutton);
				myImage7.setImageBitmap(talkDisabledBitmap);
				s2 = getResources().getString(R.string.Connect);
				s3 = "";
				break;
		}


		// The disabled prompt uses one size for all three lines. Every other state shrinks the top
		// and bottom lines so the middle line dominates.
		if (thisState == talkButtonState.disabled) {
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
			textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

		} else {
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
			textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		}
		textView1.setTextColor(color);
		textView2.setTextColor(color);
		textView3.setTextColor(color);

		textView1.setText(s1);
		textView2.setText(s2);
		textView3.setText(s3);
	}

	/**
	 * Numbers 0..4 are the wire values shared with the watch and must stay in step with
	 * getTalkButtonStateNumber. Unknown numbers become disabled.
	 */
	private talkButtonStates getTalkButtonStateEnum(int stateNumber) {
		switch (stateNumber) {
			case 1:
				return talkButtonStates.normal;
			case 2:
				return talkButtonStates.talking;
			case 3:
				return talkButtonStates.voxing;
			case 4:
				return talkButtonStates.paging;
			default:
				return talkButtonStates.disabled;
		}
	}

	/**
	 * solo, connectionLost and direct have no wire value and are sent as 0, so the watch sees them
	 * as disabled.
	 */
	private int getTalkButtonStateNumber() {
		switch (talkButtonState) {
			default:
			case disabled:
				return 0;
			case normal:
				return 1;
			case talking:
				return 2;
			case voxing:
				return 3;
			case paging:
				return 4;
		}
	}

	private void sendTalkButtonState() {
		sendWatchMessage("/talk_button_state", String.format("%02d", getTalkButtonStateNumber()));
	}

	/**
	 * Each field is written as at least two decimal digits, so a mask stays two characters wide
	 * only while it is 0..99. For example, masks 3, 12, 15, 15 with state normal give
	 * "0312151501". The four-mask form matches the length that the /button_state handler expects.
	 */
	private void sendWatchButtonState(boolean talkStateToo) {
		if (talkStateToo) {
			sendWatchMessage("/button_state", String.format("%02d%02d%02d%02d%02d",
					transmitMask, receiveMask, allowedTransmitMask, allowedReceiveMask, getTalkButtonStateNumber()));
		} else
			sendWatchMessage("/button_state", String.format("%02d%02d%02d%02d",
					transmitMask, receiveMask, allowedTransmitMask, allowedReceiveMask));
	}


	private void sendWatchMessage(String PATH, String Message) {
		new StartSendMessageTask().execute(PATH, Message);
	}

	/**
	 * Tasks.await blocks, and Play services rejects it on the main thread, so sending runs here.
	 * Anything other than exactly (path, message) sends nothing.
	 */
	private class StartSendMessageTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			if (params.length == 2) {
				String path = params[0];
				String message = params[1];
				// Retrieve the connected devices
				Collection<String> nodes = getNodes();
				for (String node : nodes) {
					// Send a message to each device.
					sendMessageWorkerThread(node, path, message);
				}
			}
			return null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * commit writes synchronously, so lastCaller is stored before the activity stops.
	 * loadPreferences reads it back with "" as default.
	 */
	@Override
	protected void onStop() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastCaller", lastCaller);
		editor.commit();
		super.onStop();
	}

	private Collection<String> getNodes() {
		// The HashSet drops duplicate node IDs. On failure or interrupt the result is empty, so
		// the message simply goes nowhere.
		HashSet<String> results = new HashSet<String>();
		Task<List<Node>> nodeListTask = Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
		try {
			// Block on a task and get the result synchronously (because this is on a background
			// thread).
			List<Node> nodes = Tasks.await(nodeListTask);
			for (Node node : nodes) {
				results.add(node.getId());
			}
		} catch (ExecutionException e) {
			Log.e("Unity View", "Task failed: " + e);
		} catch (InterruptedException e) {
			Log.e("Unity View", "Interrupt occurred: " + e);
		}
		return results;
	}

	private void sendMessageWorkerThread(String node, String path, String message) {

		Task<Integer> sendMessageTask =
				Wearable.getMessageClient(this)
						.sendMessage(node, path, message.getBytes());

		try {
			// Block on a task and get the result synchronously (because this is on a background
			// thread).
			Integer result = Tasks.await(sendMessageTask);

		} catch (ExecutionException exception) {

		} catch (InterruptedException exception) {

		}

	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {

		for (DataEvent event : dataEvents) {
			if (event.getType() == DataEvent.TYPE_DELETED) {
			} else if (event.getType() == DataEvent.TYPE_CHANGED) {
			}
		}


	}


	@Override
	public void onMessageReceived(final MessageEvent messageEvent) {

		// The view updates and talk-state fields below are touched only on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Payload "1" means talking and "2" means normal. Other payloads are ignored, and
				// unlike /talk_button_state no service message is sent.
				if (messageEvent.getPath().equalsIgnoreCase("/message")) {
					String theMessage = new String(messageEvent.getData());
					if (theMessage.equals("1")) {
						talkButtonState = talkButtonStates.talking;
						setTalkButtonGraphic(talkButtonState, 0, "");

					} else if (theMessage.equals("2")) {
						talkButtonState = talkButtonStates.normal;
						setTalkButtonGraphic(talkButtonState, 0, "");

					}
				} else if (messageEvent.getPath().equalsIgnoreCase("/button_state")) {
					String theMessage = new String(messageEvent.getData());
					// The payload must be exactly four decimal digits, two per mask; for example
					// "0312" gives transmitMask 3 and receiveMask 12. Any other length is ignored.
					if (theMessage.length() == 4) {
						transmitMask = (byte) Integer.parseInt(theMessage.substring(0, 2));
						receiveMask = (byte) Integer.parseInt(theMessage.substring(2, 4));
						// The new masks go to the service before the local display is refreshed.
						sendServiceMessage(29, transmitMask, receiveMask);
						setMasks();
					}

				} else if (messageEvent.getPath().equalsIgnoreCase("/start_activity")) {
					// The watch has just opened, so it gets the masks and the talk state together.
					sendWatchButtonState(true);
				} else if (messageEvent.getPath().equalsIgnoreCase("/talk_button_state")) {
					String theMessage = new String(messageEvent.getData());
					int id = Integer.parseInt(theMessage);

					talkButtonStates thisState = getTalkButtonStateEnum(id);
					// Watch requests are applied only while this side is not disabled, so the
					// watch cannot start talking before a connection exists. Codes 30, 31 and 32
					// go to the service for talking, voxing and normal; paging and any other state
					// only change the graphic.
					if (thisState != talkButtonState && talkButtonState != talkButtonStates.disabled) {
						//wear side should be trusted, but confirm it is enabled at this end
						talkButtonState = thisState;
						if (talkButtonState == talkButtonStates.talking) {
							sendServiceMessage(30, 0, 0);
						} else if (talkButtonState == talkButtonStates.voxing) {
							sendServiceMessage(31, 0, 0);
						} else if (talkButtonState == talkButtonStates.normal) {
							sendServiceMessage(32, 0, 0);
						}
						setTalkButtonGraphic(talkButtonState, 0, "");
					}
				}
			}
		});
	}


	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 * registration ID.
	 */
	@SuppressWarnings("unused")
	private String getRegistrationId(Context context) {
		// This returns "" when no ID is stored or when it was stored under another version code.
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i("Unity View", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("Unity View", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Failing to find this app's own package is turned into an unchecked exception instead
			// of a fallback value.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the registration ID and app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId   registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back only moves the task behind others. The activity is not finished, so onDestroy does
		// not unbind and stop the service.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			moveTaskToBack(true);
			return true;
		}

		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {

			// With echoCancel on (the default) the volume keys adjust the voice call stream,
			// otherwise the music stream. The key event is consumed either way.
			boolean isEchoCancelling = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getBoolean("echoCancel", true);

			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				audio.adjustStreamVolume(isEchoCancelling ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			else {
				audio.adjustStreamVolume(isEchoCancelling ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
			return true;

		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it does not, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// This returns false both when a recovery dialog is shown and when the activity is
		// finishing.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						1001).show();
			} else {
				Log.i("Unity View", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	public void enableDisableBluetoothPTT() {

		boolean permissionNeeded;
		// From API 31 Bluetooth needs BLUETOOTH_CONNECT and BLUETOOTH_SCAN; older versions need
		// both location permissions. If any is missing, the preference is not applied and
		// bluetoothPTT keeps its old value, so a later call tries again.
		if (Build.VERSION.SDK_INT >= 31) {
			permissionNeeded = (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
					&& (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED));

		} else {
			permissionNeeded = (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
		}

		if (permissionNeeded) {
			boolean newSetting = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bluetoothPTT", false);
			// This returns early when the setting is unchanged, so the headset is not connected or
			// disconnected twice.
			if (bluetoothPTT == newSetting) return; //pttbutton has not changed
			bluetoothPTT = newSetting;
			pttButton.enablePTTButton(bluetoothPTT);
			//parrott headset worker, turn on
			if (bluetoothPTT) {
				if (!parrotHeadsetIsConnected) {
					int APIKey = 0;
					parrotHeadset.connect(APIKey);
				}
			} else {
				if (parrotHeadsetIsConnected) {
					parrotHeadset.disconnect();
				}
			}
		}
	}


	@Override
	protected void onResume() {


		super.onResume();

		// Posting to the content view runs layoutScreen after the pending layout pass rather than
		// during onResume.
		findViewById(android.R.id.content).post(new Runnable() {
			@Override
			public void run() {
				layoutScreen();
			}
		});

		checkPlayServices();

		// This is registered on every resume but unregistered only in onDestroy.
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

		sendServiceMessage(40, 0, 0);

	}

	@Override
	protected void onDestroy() {

		Log.i("Unity View", "Main Activity onDestroy");

		//turn off flashlight if we were using it

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			if (cameraManager != null) {
				if (hasTorch) {
					if (torchIsOn) {
						if (cameraID.length() > 0) {
							try {
								cameraManager.setTorchMode(cameraID, false);
								torchIsOn = false;
							} catch (CameraAccessException e) {
							}
						}
					}
				}
			}
		}


		// The exit notice is sent from a background task, so it may still be running after the
		// listeners below are removed.
		sendWatchMessage("/watch_exit", "");
		Wearable.getDataClient(this).removeListener(this);
		Wearable.getMessageClient(this).removeListener(this);
		Wearable.getCapabilityClient(this).removeListener(this);

		mSensorManager.unregisterListener(this);

		//turn off side button listener
		try {
			// unregisterReceiver throws if the receiver was never registered; that failure is
			// ignored so teardown continues.
			unregisterReceiver(sideButtonReceiver);
		} catch (Exception e) {
		}


		try {
			doUnbindService();
		} catch (Throwable t) {
			Log.e("Unity View", "Failed to unbind from the Unity Service");
		}

		if (pttButton != null) pttButton.enablePTTButton(false);


		super.onDestroy();
	}

	public ServiceConnection serviceConnection;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent();
			intent.setClass(this, SetPreferenceActivity.class);
			startSettingsActivityIntent.launch(intent);
			return true;
		} else if (item.getItemId() == R.id.action_quit) {

			// This ends the whole process without running the remaining activity callbacks, so
			// onDestroy's cleanup is skipped.
			System.exit(0);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void turnOffLastCall() {
		if (!beingPrivateMessaged) {
			((ImageView) this.findViewById(R.id.callWaiting)).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code of the Play services error dialog; cancelling it closes the
		// activity. Code 4 goes back to the PTT button so it can read the user's choice.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == 4) {
			//pass this back to the BluetoothButton class to see if user turned on or off
			pttButton.intentResult();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean localScreenStaysOn = prefs.getBoolean("screenStaysOn", false);
		String localLastCaller = prefs.getString("lastCaller", "");
		boolean localSingleTalkMode = prefs.getBoolean("singleTalkMode", false);
		// A missing or unparsable pttDefinition falls back to 0.
		int localPTTDefinition = PrefsFragment.parseWithDefault(prefs.getString("pttDefinition", "0"), 0);
		boolean localConstantTalkMode = prefs.getBoolean("constantTalkMode", false);
		boolean localPrivateMessageVibrate = prefs.getBoolean("privateMessageVibrate", false);

		screenStaysOn = localScreenStaysOn;
		lastCaller = localLastCaller;
		singleTalkMode = localSingleTalkMode;
		pttDefinition = localPTTDefinition;
		constantTalkMode = localConstantTalkMode;
		privateMessageVibrate = localPrivateMessageVibrate;

		// The flag is cleared as well as added, so turning the preference off takes effect without
		// a restart.
		if (screenStaysOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void doBindService() {
		bindService(new Intent(MainActivity.this, UnityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private final BroadcastReceiver sideButtonReceiver;

	/**
	 * Status 1 shows a green button and 2 a red one. Any other value hides and disables it.
	 */
	private void SetEncryptionButton() {
		switch (encryptionStatus) {
			case 1: //encrypted and alive
				((ImageButton) findViewById(R.id.encryptionButton)).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.encryptionButton)).setEnabled(true);
				((ImageButton) findViewById(R.id.encryptionButton)).setBackground(getResources().getDrawable(R.drawable.encryptionselectorgreen));
				break;
			case 2: //encrypted non-active
				((ImageButton) findViewById(R.id.encryptionButton)).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.encryptionButton)).setEnabled(true);
				((ImageButton) findViewById(R.id.encryptionButton)).setBackground(getResources().getDrawable(R.drawable.encryptionselectorred));
				break;
			case 0:
			default://not encrypted
				((ImageButton) findViewById(R.id.encryptionButton)).setVisibility(View.INVISIBLE);
				((ImageButton) findViewById(R.id.encryptionButton)).setEnabled(false);
				((ImageButton) findViewById(R.id.encryptionButton)).setBackground(getResources().getDrawable(R.drawable.encryptionselectorgreen));
				break;

		}
	}

	ActivityResultLauncher<Intent> startSettingsActivityIntent;

	/**
	 * Message 2 carries mMessenger as replyTo so the service can tell which client is leaving.
	 * Clearing isBound at the end makes a second call do nothing.
	 */
	public void doUnbindService() {
		if (isBound) {

			if (unityService != null) {
				try {

					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;

					unityService.send(msg);

				} catch (RemoteException e) {
					// There is nothing special we need to do if the service
					// has crashed.
				}
			}

			// This blocks the calling thread for 1.1 s, which is the UI thread when called from
			// onDestroy. It gives the service time to handle message 2 before stopService runs.
			SystemClock.sleep(1100L);
			stopService(new Intent(MainActivity.this, UnityService.class));

			// Detach our existing connection.
			unbindService(serviceConnection);
			isBound = false;

		}
	}

}
