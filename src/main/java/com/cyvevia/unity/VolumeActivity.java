/*
 * Implements the audio-settings screen, with sliders for program feed level and position, ducking
 * amounts, sidetone, incoming boost, mic level, mic noise gate and connection-lost volume, plus a
 * program-feed spinner and a split-feed checkbox. onCreate finds the views, sets the slider ranges
 * and fills most controls from the default SharedPreferences through loadPreferences, then binds
 * to UnityService. Once connected, the screen registers its Messenger and asks for MSG_SENDALL,
 * and the reply fills the program, mic, gate and connection-lost controls. Later slider moves
 * either write a preference and send MSG_NEW_PREFERENCES, or send the new value straight to the
 * service. A downward swipe, the back key or closeVolume ends the activity with a slide-down
 * animation.
 */
package com.cyvevia.unity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

public class VolumeActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * The `what` codes IncomingHandler handles; MSG_SENDALL is also the request sent to the
	 * service on connect, so the reply comes back with the same code.
	 */
	private static final int MSG_GATE=50;
	private static final int MSG_RETURNPFLIST=42;
	private static final int MSG_SENDALL=14;
	public static final String VOLUMETAG="Unity Volume";
	private CheckBox splitPFSwitch;
	private SeekBar pfPositionSlider,programVolumeSlider,priorityDuckSlider,privateDuckSlider,pfDuckSlider,sidetoneSlider,boostSlider,micGateSlider,micVolumeSlider,connectionLostVolumeSlider;
	private TextView priorityDuckValue,privateDuckValue,pfDuckValue,pfPositionValue,programVolumeValue,sidetoneValue,boostValue,micGateValue,micVolumeValue,connectionLostVolumeValue;
	private ImageView noiseGateIndicator;
	private boolean splitPF=false,isBound=false,showOther=false,isTalking=false,echoCancel=false;
	/**
	 * A linear gain multiplier where 32 is 0 dB; the slider tops out at +10 dB, which
	 * dBToMultiplier turns into 101, so the value still fits in a signed byte.
	 */
	private byte programVolume=0;
	private int pfNumber=0,pfOption=0,audioBoost=0,pfPosition=14,pfDuck=10,privateDuck=10,priorityDuck=10,noiseGateThreshold=0;
	/**
	 * The dB fields mirror slider positions, while connectionLostVolume is a multiplier on the
	 * same 32 = 0 dB scale, so its default of 32 means unity gain.
	 */
	private int programVolumedB=0,micVolumedB=0,sidetoneLeveldB=-20,audioBoostdB=0,connectionLostVolumedB=0, noiseGateThresholdIndex=0,connectionLostVolume=32;
	/**
	 * Maps a ducking slider position (0..10) to a gain multiplier; duckValueToLabel shows it in
	 * dB, e.g. index 7 gives 11, and round(20·log10(11/32)) is -9 dB.
	 */
	private int[] duckMap={0,1,2,3,4,6,8,11,16,23,32};
	/**
	 * Holds 22 thresholds, one per micGateSlider position 0..21; index 0 is treated as gate off
	 * rather than as its table value.
	 */
	private int[] gateThresholdValues={31,40,50,63,79,100,127,161,203,255,320,403,511,648,818,1023,1272,1599,2047,2640,3341,4095};
	/**
	 * The comma-separated feed numbers from the "pfList" preference, which onCreate turns into
	 * spinner labels.
	 */
	private String pfList="";
	private String[] stringPFList;
	private Spinner pfSpinner;
	private List<String> textPFLabels;
	private Messenger unityService = null;
	/**
	 * Passed as replyTo on every outgoing message, so the service answers through IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Starts as the list passed in the launch intent and is replaced wholesale when
	 * MSG_RETURNPFLIST arrives; onCreate indexes it with 1-based feed numbers.
	 */
	ArrayList<PFLabel> pfArray=new ArrayList<>();
	/**
	 * Decodes the service's replies, each chosen by msg.what; unknown codes go to the base
	 * Handler.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SENDALL:
					// The bundle carries the program volume as a multiplier byte and the mic level
					// already in dB, so only the multipliers need converting below.
					programVolume=msg.getData().getByte("programVolume");
					micVolumedB=msg.getData().getInt("micVolumedB");
					noiseGateThreshold = msg.getData().getInt("noiseGateThreshold");
					isTalking=msg.getData().getBoolean("isTalking");
					connectionLostVolume=msg.getData().getInt("connectionLostVolume");
					// A zero multiplier becomes -30 dB, the slider floor, which the label helpers
					// then show as Off; e.g. 32 maps to 0 dB and progress 30.
					programVolumedB=multiplierTodB(programVolume,-30);
					connectionLostVolumedB=multiplierTodB(connectionLostVolume,-30);
					noiseGateThresholdIndex = gateThresholdToSlider();
					// Progress is offset by 30 because these sliders start at -30 dB; on the first
					// reply the listener is attached only after setProgress, so the received
					// values are not sent back to the service.
					programVolumeSlider.setProgress(programVolumedB+30);
					programVolumeSlider.setOnSeekBarChangeListener(seekBarChangeListener);
					micVolumeSlider.setProgress(micVolumedB+30);
					micVolumeSlider.setOnSeekBarChangeListener(seekBarChangeListener);
					micGateSlider.setProgress(noiseGateThresholdIndex);
					micGateSlider.setOnSeekBarChangeListener(seekBarChangeListener);
					connectionLostVolumeSlider.setProgress(connectionLostVolumedB+30);
					connectionLostVolumeSlider.setOnSeekBarChangeListener(seekBarChangeListener);
					// The gate LED and gate slider are live only while talking is on; otherwise
					// the LED shows closed and both are disabled.
					boolean noiseGateOpen= msg.getData().getBoolean("noiseGate");
					if (isTalking) {
						if (noiseGateOpen) {
							noiseGateIndicator.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gate_led_open));
						} else {
							noiseGateIndicator.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gate_led_closed));
						}
						noiseGateIndicator.setEnabled(true);
						micGateSlider.setEnabled(true);
					} else {
						noiseGateIndicator.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gate_led_closed));
						noiseGateIndicator.setEnabled(false);
						micGateSlider.setEnabled(false);
					}
					setProgramVolumeValue();
					setMicVolumeValue();
					setNoiseGateValue();
					setConnectionLostVolumeValue();
					break;
				case MSG_GATE:
					// arg1 carries the gate state, copied into a final local for the Runnable; any
					// positive value shows the open LED.
					final int gateFlags=msg.arg1;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (gateFlags > 0) {
								((ImageView) findViewById(R.id.gateIndicator)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gate_led_open));
							} else {
								((ImageView) findViewById(R.id.gateIndicator)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gate_led_closed));
							}
						}
					});
					break;
				case MSG_RETURNPFLIST:
					// Replaces the feed list but does not rebuild the spinner, which was filled
					// from the list held at onCreate time.
					pfArray=(ArrayList<PFLabel>)msg.getData().getSerializable("pfArray");
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Connects the bound service's Messenger to this screen; isBound gates every later send
	 * through sendServiceMessage.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			unityService = new Messenger(service);
			isBound = true;
			Log.i(VOLUMETAG, "Service connected");
			try {
				// Register this client with the service
				Message msg = Message.obtain(null, UnityService.MSG_REGISTER_VOLUME_CLIENT);
				msg.replyTo = mMessenger;
				unityService.send(msg);
			} catch (RemoteException e) {
			}
			try {
				// Registration goes first, then a separate MSG_SENDALL request whose reply fills
				// the volume sliders; send failures are dropped silently.
				Message msg = Message.obtain(null, MSG_SENDALL);
				msg.replyTo = mMessenger;
				unityService.send(msg);
			} catch (RemoteException e) {
			}

		}
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disrupted -- that is, its process crashed.
			unityService = null;
			isBound=false;
			Log.i(VOLUMETAG,"Service disconnected");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView; the support action bar is
		// hidden as well.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getSupportActionBar().hide();
		setContentView(R.layout.activity_volume);
		Bundle extras = getIntent().getExtras();
		// The feed list must come in the launch intent's extras, because the spinner setup below
		// reads its size and labels.
		pfArray = (ArrayList<PFLabel>)extras.getSerializable("pfArray");
		((TextView)findViewById(R.id.priority_ducking).findViewById(R.id.title)).setText(R.string.PriorityChannelDucking);
		((TextView)findViewById(R.id.direct_ducking).findViewById(R.id.title)).setText(R.string.DirectTalkDucking);
		((TextView)findViewById(R.id.pf_ducking).findViewById(R.id.title)).setText(R.string.ProgramFeedDucking);
		((TextView)findViewById(R.id.pf_position).findViewById(R.id.title)).setText(R.string.StereoPositionOfFeed);
		((TextView)findViewById(R.id.pf_level).findViewById(R.id.title)).setText(R.string.ProgramFeedLevel);
		((TextView)findViewById(R.id.sidetone_level).findViewById(R.id.title)).setText(R.string.SidetoneLevel);
		((TextView)findViewById(R.id.audio_boost).findViewById(R.id.title)).setText(R.string.IncomingAudioBoost);
		((TextView)findViewById(R.id.noise_gate).findViewById(R.id.title)).setText(R.string.MicNoiseGate);
		((TextView)findViewById(R.id.mic_level).findViewById(R.id.title)).setText(R.string.MicLevel);
		((TextView)findViewById(R.id.connection_lost_volume).findViewById(R.id.title)).setText(R.string.ConnectionLostVolume);
		// Each setting row reuses the same child ids (title, right_label, seekbar), so every
		// lookup goes through the row container to get that row's own view.
		splitPFSwitch=findViewById(R.id.split_pf_switch);
		priorityDuckValue=findViewById(R.id.priority_ducking).findViewById(R.id.right_label);
		privateDuckValue=findViewById(R.id.direct_ducking).findViewById(R.id.right_label);
		pfDuckValue=findViewById(R.id.pf_ducking).findViewById(R.id.right_label);
		pfPositionValue=findViewById(R.id.pf_position).findViewById(R.id.right_label);
		programVolumeValue=findViewById(R.id.pf_level).findViewById(R.id.right_label);
		sidetoneValue=findViewById(R.id.sidetone_level).findViewById(R.id.right_label);
		boostValue=findViewById(R.id.audio_boost).findViewById(R.id.right_label);
		micGateValue=findViewById(R.id.noise_gate).findViewById(R.id.right_label);
		micVolumeValue=findViewById(R.id.mic_level).findViewById(R.id.right_label);
		connectionLostVolumeValue=findViewById(R.id.connection_lost_volume).findViewById(R.id.right_label);
		priorityDuckSlider=findViewById(R.id.priority_ducking).findViewById(R.id.seekbar);
		privateDuckSlider=findViewById(R.id.direct_ducking).findViewById(R.id.seekbar);
		pfDuckSlider=findViewById(R.id.pf_ducking).findViewById(R.id.seekbar);
		pfPositionSlider=findViewById(R.id.pf_position).findViewById(R.id.seekbar);
		programVolumeSlider=findViewById(R.id.pf_level).findViewById(R.id.seekbar);
		sidetoneSlider=findViewById(R.id.sidetone_level).findViewById(R.id.seekbar);
		boostSlider=findViewById(R.id.audio_boost).findViewById(R.id.seekbar);
		micGateSlider=findViewById(R.id.noise_gate).findViewById(R.id.seekbar);
		micVolumeSlider=findViewById(R.id.mic_level).findViewById(R.id.seekbar);
		connectionLostVolumeSlider=findViewById(R.id.connection_lost_volume).findViewById(R.id.seekbar);
		noiseGateIndicator=findViewById(R.id.noise_gate).findViewById(R.id.gateIndicator);
		pfPositionSlider.setProgressDrawable(ResourcesCompat.getDrawable(this.getApplicationContext().getResources(),R.drawable.position_bar,null));
		// Slider ranges are fixed before loadPreferences sets progress: position 0..14, ducking
		// 0..10, program -30..+10 dB, sidetone -20..+10 dB, boost 0..20 dB, gate index 0..21, mic
		// -30..+20 dB, connection lost -30..+3 dB.
		pfPositionSlider.setMax(14);
		priorityDuckSlider.setMax(10);
		privateDuckSlider.setMax(10);
		pfDuckSlider.setMax(10);
		programVolumeSlider.setMax(40);
		sidetoneSlider.setMax(30);
		boostSlider.setMax(20);
		micGateSlider.setMax(21);
		micVolumeSlider.setMax(50);
		connectionLostVolumeSlider.setMax(33);
		// Called after all view fields are bound, because it sets progress, labels and listeners
		// on them directly.
		loadPreferences();
		textPFLabels=new ArrayList<>();
		int listIndex=0;
		// With no stored list the spinner holds a single Off entry; otherwise listIndex stays -1
		// until the current pfNumber turns up in the list.
		if (pfList!=null && pfList.length()>0) {
			int myPFNumber;
			int index=0;
			listIndex=-1;
			stringPFList=pfList.split(",");
			for (String pf : stringPFList) {
				myPFNumber=UnityService.parseIntWithDefault(pf, -1);
				// Entries that do not parse (-1) or fall outside 1..pfArray.size() are skipped, so
				// index counts only labels actually added; e.g. "2,9" with three feeds yields one
				// label, at index 0.
				if (myPFNumber>=1 && myPFNumber<=pfArray.size()) {
					textPFLabels.add(pfArray.get(myPFNumber-1).pfLabel);
					if (myPFNumber==pfNumber) {
						listIndex=index;
					}
					index++;
				}
			}
		} else {
			textPFLabels.add(getResources().getString(R.string.Off));
			listIndex=0;
		}
		pfSpinner=findViewById(R.id.pf_spinner);
		ArrayAdapter<String> textAdapter = new ArrayAdapter<>(this,
				R.layout.my_simple_spinner_item, textPFLabels);
		textAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pfSpinner.setAdapter(textAdapter);
		// When the current feed is not among the listed ones, no selection is forced and the
		// spinner keeps its default first item.
		if (listIndex>=0) {
			pfSpinner.setSelection(listIndex);
		}
		pfSpinner.setOnItemSelectedListener(this);
		doBindService();
		findViewById(R.id.volume_view).setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()));
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Matches the chosen text against pfArray labels and stops at the first match, so the feed
		// with duplicate labels that comes first wins.
		String selectedLabel=textPFLabels.get(pos);
		for (PFLabel label : pfArray) {
			if (selectedLabel.equals(label.pfLabel)) {
				// Preferences are written and the service asked to reload only when the feed
				// number actually changes.
				if (pfNumber!=label.pfIndex) {
					pfNumber=label.pfIndex;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor peditor = prefs.edit();
					peditor.putString("pfNumber",String.valueOf(pfNumber));
					peditor.commit();
					// Ask the service to reload preferences
					sendServiceMessage(UnityService.MSG_NEW_PREFERENCES,0,0);
				}
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	private void layoutScreen() {
		LinearLayout pf_level=findViewById(R.id.pf_level);
		int[] spinnerPosition=new int[2];
		int[] pf_levelPosition=new int[2];
		pfSpinner.getLocationOnScreen(spinnerPosition);
		pf_level.getLocationOnScreen(pf_levelPosition);
		pfSpinner.getLayoutParams().height=pf_levelPosition[1]-spinnerPosition[1];
		pfSpinner.requestLayout();
	}
	
	/**
	 * Turns a gain multiplier (32 = 0 dB) into whole dB; 0 returns the caller's floor value, and
	 * 1..6 use fixed values in place of the formula.
	 */
	private int multiplierTodB(int multiplier,int ifZero) {
		if (multiplier==0) {
			return ifZero;
		}else if (multiplier==1) {
			return -28;
		}else if (multiplier==2) {
			return -24;
		}else if (multiplier==3) {
			return -22;
		}else if (multiplier==4) {
			return -20;
		}else if (multiplier==5) {
			return -18;
		}else if (multiplier==6) {
			return -16;
		}
		// Rounded to the nearest dB, e.g. 16 gives round(-6.02) = -6 and 128 gives round(12.04) =
		// 12.
		return (int)Math.round((20.0*Math.log10(multiplier/32.0)));
	}
	
	/**
	 * Inverse of multiplierTodB on the same 32 = 0 dB scale, with the same six fixed low values;
	 * every other dB is converted by formula.
	 */
	private int dBToMultiplier(int dB) {
		if (dB==-28) {
			return 1;	
		}else if (dB==-24) {
			return 2;
		}else if (dB==-22) {
			return 3;
		}else if (dB==-20) {
			return 4;
		}else if (dB==-18) {
			return 5;
		}else if (dB==-16) {
			return 6;
		}
		// The cast truncates toward zero, e.g. -6 dB gives 0.501·32 = 16.04, so 16, and +6 dB
		// gives 63.8, so 63.
		return (int)(Math.pow(10.0,(dB/20.0))*32.0);
	}
	
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Every default here applies when the key is missing; ducking and position are stored as
		// raw slider positions, not as gains.
		echoCancel = prefs.getBoolean("echoCancel",true);
		showOther = prefs.getBoolean("showOther",false);
		pfOption = UnityService.parseIntWithDefault(prefs.getString("pfOption","0"),0);
		pfList = prefs.getString("pfList","");
		pfNumber = UnityService.parseIntWithDefault(prefs.getString("pfNumber","0"),0);
		pfDuck = prefs.getInt("programFeedDucking",10);
		pfPosition = prefs.getInt("programFeedPosition",14);
		privateDuck = prefs.getInt("directTalkDucking",10);
		splitPF = prefs.getBoolean("splitProgramFeed",false);
		audioBoost = prefs.getInt("audioBoost",32);
		sidetoneLeveldB = prefs.getInt("sidetoneLeveldB",UnityService.SIDETONE_OFF_DB);
		priorityDuck = prefs.getInt("priorityDucking",10);
		// A stored boost below 32 is rescaled: 0..4 map linearly onto 32..128 (e.g. 1 gives 56, 4
		// gives 128), and 5..31 reset to 32, i.e. 0 dB.
		if (audioBoost<32) {
			if (audioBoost<=4) {
				audioBoost=(96*audioBoost/4)+32;
			} else{
				audioBoost=32;
			}
		}
		// The boost slider's progress is the dB value itself, e.g. 128 gives 12 dB and progress
		// 12.
		audioBoostdB=multiplierTodB(audioBoost,0);
		pfPositionSlider.setProgress(pfPosition);
		priorityDuckSlider.setProgress(priorityDuck);
		privateDuckSlider.setProgress(privateDuck);
		pfDuckSlider.setProgress(pfDuck);
		boostSlider.setProgress(audioBoostdB);
		// With echo cancel on, the slider sits at 0 and is disabled below; otherwise progress is
		// the level offset by 20, as the slider starts at -20 dB.
		sidetoneSlider.setProgress(echoCancel ? 0 : sidetoneLeveldB+20);
		splitPFSwitch.setChecked(splitPF);
		priorityDuckValue.setText(duckValueToLabel(priorityDuck));
		privateDuckValue.setText(duckValueToLabel(privateDuck));
		pfDuckValue.setText(duckValueToLabel(pfDuck));
		setPFPositionLabel();
		setBoostValue();
		setSidetoneValue();
		// Listeners are attached only after the initial setProgress calls, so loading neither
		// writes preferences back nor messages the service.
		priorityDuckSlider.setOnSeekBarChangeListener(seekBarChangeListener);
		privateDuckSlider.setOnSeekBarChangeListener(seekBarChangeListener);
		pfDuckSlider.setOnSeekBarChangeListener(seekBarChangeListener);
		pfPositionSlider.setOnSeekBarChangeListener(seekBarChangeListener);
		boostSlider.setOnSeekBarChangeListener(seekBarChangeListener);
		sidetoneSlider.setOnSeekBarChangeListener(seekBarChangeListener);
		splitPFSwitch.setOnClickListener(checkBoxClickListener);
		// Split feed can be toggled only when pfOption is nonzero, and the position slider is
		// enabled only when split is also on.
		splitPFSwitch.setEnabled(pfOption==0  ? false : true);
		pfPositionSlider.setEnabled((splitPF && pfOption!=0) ? true : false);
		sidetoneSlider.setEnabled(echoCancel ? false : true);
		showProperTopWindow();
	}

	/**
	 * Also used by the swipe handler with a null view; finish runs first, then the slide-down exit
	 * animation is applied.
	 */
	public void closeVolume(View view) {
		finish();
		overridePendingTransition(R.animator.fade_in, R.animator.from_top_to_bottom_dismiss);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// echoCancel is reread from preferences on each key press. With it on, the keys adjust
			// the voice-call stream, otherwise the music stream.
			boolean echoCancel=prefs.getBoolean("echoCancel",true);
			((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(echoCancel? AudioManager.STREAM_VOICE_CALL: AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean echoCancel=prefs.getBoolean("echoCancel",true);
			((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(echoCancel? AudioManager.STREAM_VOICE_CALL: AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen with the same exit animation as closeVolume.
			finish();
			overridePendingTransition(R.animator.fade_in, R.animator.from_top_to_bottom_dismiss);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void doBindService() {
		bindService(new Intent(this, UnityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Sends the unregister message while the Messenger is still usable, then unbinds; does nothing
	 * if never bound.
	 */
	public void doUnbindService() {
		if (isBound) {
			if (unityService != null) {
				try {
					// Unregister this client from the service
					Message msg = Message.obtain(null, UnityService.MSG_UNREGISTER_VOLUME_CLIENT);
					msg.replyTo = mMessenger;
					unityService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
				}
			}
			// isBound is cleared afterwards, so a second call, or later sendServiceMessage calls,
			// do nothing.
			unbindService(serviceConnection);
			isBound = false;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any throwable from unbinding is logged and swallowed so destruction goes on.
		try {
			doUnbindService();
		} catch (Throwable t) {
			Log.e(VOLUMETAG, "Failed to unbind from the Unity Service");
		}
	}

	/**
	 * Picks the highest table index whose threshold is at or below noiseGateThreshold; e.g. 120
	 * gives index 5 (100), and anything under 31, including 0, gives 0.
	 */
	private int gateThresholdToSlider() {
		int index=0;
		for (int i=0;i<gateThresholdValues.length;++i) {
			if (noiseGateThreshold>=gateThresholdValues[i]) {
				index=i;
			}
		}
		return index;
	}
	
	/**
	 * Position 0 shows negative infinity; otherwise the mapped multiplier in dB, e.g. position 10
	 * gives 32 and 0 dB.
	 */
	private String duckValueToLabel(int value) {
		if (value>0) {
			return multiplierTodB(duckMap[value],0)+" "+getResources().getString(R.string.dB);
		}
		return getResources().getString(R.string.negativeInfinitydB);
	}
	
	/**
	 * -30 dB is the slider floor and is shown as Off, matching the zero multiplier sent for it.
	 */
	private void setProgramVolumeValue() {
		if (programVolumedB==-30) {
			programVolumeValue.setText(R.string.Off);
		} else{
			programVolumeValue.setText(programVolumedB + " "+getResources().getString(R.string.dB));
		}
	}
	
	private void setMicVolumeValue() {
		if (micVolumedB>0) {
			micVolumeValue.setText("+" + micVolumedB + " "+getResources().getString(R.string.dB));
		} else{
			micVolumeValue.setText(micVolumedB + " "+getResources().getString(R.string.dB));
		}
	}
	
	private void setNoiseGateValue() {
		if (noiseGateThresholdIndex>0) {
			// The label is the gate index minus 72 dB, e.g. index 5 reads -67 dB; index 0 reads
			// Off.
			micGateValue.setText(noiseGateThresholdIndex-72+" "+getResources().getString(R.string.dB));
		} else{
			micGateValue.setText(R.string.Off);
		}
	}

	/**
	 * Like the program label, -30 reads Off, and positive levels get an explicit plus sign.
	 */
	private void setConnectionLostVolumeValue() {
		if (connectionLostVolumedB==-30) {
			connectionLostVolumeValue.setText(R.string.Off);
		} else if (connectionLostVolumedB>0) {
			connectionLostVolumeValue.setText("+" + connectionLostVolumedB + " "+getResources().getString(R.string.dB));
		} else{
			connectionLostVolumeValue.setText(connectionLostVolumedB + " "+getResources().getString(R.string.dB));
		}
	}

	private void setBoostValue() {
		if (audioBoostdB>0) {
			boostValue.setText("+" + audioBoostdB + " "+getResources().getString(R.string.dB));
		} else{
			boostValue.setText(audioBoostdB + " "+getResources().getString(R.string.dB));
		}
	}
	
	private void setSidetoneValue() {
		// Shows Off either while echo cancel is on or when the level equals the service's off
		// value.
		if (echoCancel || sidetoneLeveldB==UnityService.SIDETONE_OFF_DB) {
			sidetoneValue.setText(R.string.Off);
		} else if (sidetoneLeveldB>0) {
			sidetoneValue.setText("+" + sidetoneLeveldB + " "+getResources().getString(R.string.dB));
		} else{
			sidetoneValue.setText(sidetoneLeveldB + " "+getResources().getString(R.string.dB));
		}
	}
	
	private void setPFPositionLabel() {
		// Position 7 and any value outside 0..14 fall to the default and read as centre.
		switch (pfPosition) {
			case 0: pfPositionValue.setText(R.string.L);break;
			case 1: pfPositionValue.setText(R.string.L93);break;
			case 2: pfPositionValue.setText(R.string.L86);break;
			case 3: pfPositionValue.setText(R.string.L79);break;
			case 4: pfPositionValue.setText(R.string.L71);break;
			case 5: pfPositionValue.setText(R.string.L64);break;
			case 6: pfPositionValue.setText(R.string.L57);break;
			case 8: pfPositionValue.setText(R.string.R57);break;
			case 9: pfPositionValue.setText(R.string.R64);break;
			case 10: pfPositionValue.setText(R.string.R71);break;
			case 11: pfPositionValue.setText(R.string.R79);break;
			case 12: pfPositionValue.setText(R.string.R86);break;
			case 13: pfPositionValue.setText(R.string.R93);break;
			case 14: pfPositionValue.setText(R.string.R);break;
			default:pfPositionValue.setText(R.string.C);break;
		}
	}
	
	View.OnClickListener checkBoxClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the new state from the checkbox itself, then applies the same enable rule as
			// loadPreferences before saving and notifying the service.
			splitPF=splitPFSwitch.isChecked();
			pfPositionSlider.setEnabled((splitPF && pfOption!=0) ? true : false);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor peditor = prefs.edit();
			peditor.putBoolean("splitProgramFeed",splitPF);
			peditor.commit();
			sendServiceMessage(UnityService.MSG_NEW_PREFERENCES,0,0);
		}
		
	};
	
	SeekBar.OnSeekBarChangeListener seekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			// Program volume is not stored in preferences; it goes straight to the service with
			// the current mic dB, as arg1 and arg2 of MSG_NEW_VOLUMES.
			if (seekBar==programVolumeSlider) {
				int dB=progress-30;
				if (illegaldBValue(dB)) return;
				programVolumedB=dB;
				// -30 is forced to multiplier 0 because dBToMultiplier(-30) would give 1, not
				// silence.
				if (programVolumedB==-30) {
					programVolume=0;
				} else{
					programVolume=(byte)dBToMultiplier(programVolumedB);
				}
				setProgramVolumeValue();
				// Send program and mic volumes to the service
				sendServiceMessage(UnityService.MSG_NEW_VOLUMES,programVolume,micVolumedB);
				Log.i(VOLUMETAG,"VOl is "+programVolumedB+" mult is "+programVolume);
			} else if (seekBar==sidetoneSlider) {
				// Progress 0..30 maps to -20..+10 dB; the value is saved and the service is asked
				// to reload preferences.
				sidetoneLeveldB=progress-20;
				setSidetoneValue();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor peditor = prefs.edit();
				peditor.putInt("sidetoneLeveldB",sidetoneLeveldB);
				peditor.commit();
				sendServiceMessage(UnityService.MSG_NEW_PREFERENCES,0,0);
				Log.i(VOLUMETAG,"Sidetone level is "+sidetoneLeveldB);
			} else if (seekBar==micVolumeSlider) {
				// Mic level is kept only in the service; the message carries the current program
				// multiplier too, so both travel together.
				micVolumedB=progress-30;
				setMicVolumeValue();
				sendServiceMessage(UnityService.MSG_NEW_VOLUMES,programVolume,micVolumedB);
				Log.i(VOLUMETAG,"MIC is "+micVolumedB);
			} else if (seekBar==connectionLostVolumeSlider) {
				// Stored as a multiplier, with -30 forced to 0, and sent as arg1 of
				// MSG_NEW_VOLUMES_2 as well as saved.
				connectionLostVolumedB=progress-30;
				if (connectionLostVolumedB==-30) {
					connectionLostVolume=0;
				} else{
					connectionLostVolume=dBToMultiplier(connectionLostVolumedB);
				}
				setConnectionLostVolumeValue();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor peditor = prefs.edit();
				peditor.putInt("connectionLostVolume",connectionLostVolume);
				peditor.commit();
				sendServiceMessage(UnityService.MSG_NEW_VOLUMES_2,connectionLostVolume,0);
				Log.i(VOLUMETAG,"Connection Lost is "+connectionLostVolumedB+" mult is "+connectionLostVolume);
			} else if (seekBar==boostSlider) {
				// Progress is the boost in dB; e.g. 6 saves multiplier 63, which loadPreferences
				// later turns back into 6 dB.
				audioBoostdB=progress;
				audioBoost=dBToMultiplier(audioBoostdB);
				setBoostValue();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor peditor = prefs.edit();
				peditor.putInt("audioBoost",audioBoost);
				peditor.commit();
				sendServiceMessage(UnityService.MSG_NEW_PREFERENCES,0,0);
				Log.i(VOLUMETAG,"Boost is "+audioBoostdB+" mult is "+audioBoost);
			} else if (seekBar==micGateSlider) {
				// Index 0 sends threshold 0 (gate off) instead of the table's first entry; e.g.
				// index 5 sends 100.
				noiseGateThresholdIndex=progress;
				if (noiseGateThresholdIndex>0) {
					noiseGateThreshold = gateThresholdValues[noiseGateThresholdIndex];
				} else{
					noiseGateThreshold=0;
				}
				setNoiseGateValue();
				sendServiceMessage(UnityService.MSG_NEW_GATE_THRESHOLD,noiseGateThreshold,0);
				Log.i(VOLUMETAG,"Gate is "+noiseGateThresholdIndex+" mult is "+noiseGateThreshold);
			} else if (seekBar==priorityDuckSlider) {
				// The three ducking sliders save their raw 0..10 position, which duckMap turns
				// into a gain for the label.
				priorityDuck=progress;
				priorityDuckValue.setText(duckValueToLabel(priorityDuck));
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor peditor = prefs.edit();
				peditor.putInt("priorityDucking",priorityDuck);
				peditor.commit();
				sendServiceMessage(UnityService.MSG_NEW_PREFERENCES,0,0);
			} else if (seekBar==privateDuckSlider) {
				privateDuck=progress;
				privateDuckValue.setText(duckValueToLabel(privateDuck));
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor peditor = prefs.edit();
				peditor.putInt("directTalkDucking",privateDuck);
				peditor.commit();
				sendServiceMessage(UnityService.MSG_NEW_PREFERENCES,0,0);
			} else if (seekBar==pfDuckSlider) {
				pfDuck=progress;
				pfDuckValue.setText(duckValueToLabel(pfDuck));
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor peditor = prefs.edit();
				peditor.putInt("programFeedDucking",pfDuck);
				peditor.commit();
				sendServiceMessage(UnityService.MSG_NEW_PREFERENCES,0,0);
			} else if (seekBar==pfPositionSlider) {
				// Position 0..14 is saved as is; 7 is centre, lower values lean left, higher ones
				// right.
				pfPosition=progress;
				setPFPositionLabel();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor peditor = prefs.edit();
				peditor.putInt("programFeedPosition",pfPosition);
				peditor.commit();
				sendServiceMessage(UnityService.MSG_NEW_PREFERENCES,0,0);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
	};
	
	/**
	 * Silently drops the message when not bound; both values go in arg1 and arg2, and a failed
	 * send is only printed.
	 */
	public void sendServiceMessage(int messageCode,int value1,int value2) {
		if (!isBound) {
			return;
		}
		Message msg = Message.obtain(null, messageCode,value1,value2);
		msg.replyTo = mMessenger;
		try {
			unityService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Exactly one of the two panels is visible at a time; the other is set INVISIBLE, which in
	 * Android keeps its layout space.
	 */
	public void showProperTopWindow() {
		if (showOther) {
			findViewById(R.id.audio_ducking).setVisibility(View.INVISIBLE);
			findViewById(R.id.other_audio).setVisibility(View.VISIBLE);
		} else{
			findViewById(R.id.other_audio).setVisibility(View.INVISIBLE);
			findViewById(R.id.audio_ducking).setVisibility(View.VISIBLE);
		}
	}	
	
	/**
	 * Saves the choice so loadPreferences opens the same panel next time; switchToDucking below
	 * does the reverse.
	 */
	public void switchToOther(View view) {
		showOther = true;
		showProperTopWindow();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor peditor = prefs.edit();
		peditor.putBoolean("showOther",showOther);
		peditor.commit();
	}
	
	public void switchToDucking(View view) {
		showOther = false;
		showProperTopWindow();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor peditor = prefs.edit();
		peditor.putBoolean("showOther",showOther);
		peditor.commit();
	}	
	
	/**
	 * When this returns true, the program-volume handler returns early, so the label, the
	 * multiplier and the service keep the last accepted level.
	 */
	private boolean illegaldBValue(int dBValue) {
		//These are gaps in the dB values that we cannot represent, -29 to -15 dB
		return (dBValue==-29 || dBValue==-27 || dBValue==-26 || dBValue==-25 || dBValue==-23 || dBValue==-22 || dBValue==-21 || dBValue==-19 || dBValue==-17 || dBValue==-15);
	}

	/****************************************************
	 * Swipe listener
	 */
	public class OnSwipeTouchListener implements View.OnTouchListener {

		/**
		 * Feeds every touch on the volume view to a detector whose listener only acts on a
		 * downward fling.
		 */
		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener (Context context) {
			gestureDetector = new GestureDetector(context, new GestureListener());
		}

		public void onSwipeDown() {
			closeVolume(null);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The detector's result is returned as the touch result; onDown always returns true,
			// so the gesture stream keeps coming to this view.
			return gestureDetector.onTouchEvent(event);
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			/**
			 * Both limits are in pixels (distance) and pixels per second (velocity), so a swipe
			 * must pass both before the screen closes.
			 */
			private static final int SWIPE_DISTANCE_THRESHOLD = 300;
			private static final int SWIPE_VELOCITY_THRESHOLD = 300;
			private MotionEvent mLastDown=null;

			@Override
			public boolean onDown(MotionEvent e) {
				// Keeps the last down event so onFling can still measure the swipe when its first
				// event is null.
				if (e!=null && e.getAction()==MotionEvent.ACTION_DOWN) {
					mLastDown=e;
				} else{
					mLastDown=null;
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e2!=null) {
					float diffX=0;
					float diffY=0;
					// With no start event and no saved down event, there is nothing to measure, so
					// the fling is ignored.
					if (e1==null) {
						if (mLastDown!=null) {
							diffX=e2.getX()-mLastDown.getX();
							diffY=e2.getY()-mLastDown.getY();
						} else{
							super.onFling(e1, e2, velocityX, velocityY);
							return false;
						}
					} else{
						diffX=e2.getX()-e1.getX();
						diffY=e2.getY()-e1.getY();
					}
					// Needs a mainly vertical, downward move longer than 300 px at over 300 px/s;
					// e.g. diffY 400, diffX 50, velocityY 1200 closes the screen.
					if (Math.abs(diffY) > Math.abs(diffX)
							&& Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD
							&& diffY > 0) {
						onSwipeDown();
						return true;
					}
				}
				super.onFling(e1, e2, velocityX, velocityY);
				return false;
			}
		}
	}

	
}
