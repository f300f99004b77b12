package com.cyvevia.unity;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;

public class MainActivity extends AppCompatActivity implements
        DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener,
        SensorEventListener, IBPHeadsetListener
{
    public String userLabel;

  private boolean inConnectionLost = false;
  private boolean beingPrivateMessaged = false;
  private boolean singleTalkMode = false;
  private boolean constantTalkMode = false;
  private boolean usersShowing = false;

  private int pttDefinition = 0;

  public boolean isBound = false;
  public Messenger unityService = null;
  public final Messenger mMessenger = new Messenger(new IncomingHandler());

  /**
   * These are bitmasks with one bit per channel, and the single-talk trimming uses bits 0 to 5.
   */
  public byte transmitMask = 0;
  public byte receiveMask = 0;

  public talkButtonStates talkButtonState = talkButtonStates.disabled;
  public talkButtonStates lastTalkButtonState = talkButtonStates.disabled;

  private int[][] groupAndChannelToVirtual = new int[64][6];

  ActivityResultLauncher<Intent> startUserActivityIntent = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          new ActivityResultCallback<ActivityResult>() {
              @Override
              public void onActivityResult(ActivityResult result) {
                  // The user screen has closed, so the flag is cleared before preferences are
                  // reloaded.
                  usersShowing = false;

                    loadPreferences();

                  // While being private messaged, the label is left as it is rather than reset to
                  // the white user label.
                  if (!beingPrivateMessaged){
                      runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                                  TextView userView = findViewById(R.id.userLabel);
                                  userView.setTextColor(Color.WHITE);
                                  userView.setText(userLabel);
                          }
                      });
                  }
                  turnOffLastCall();
              }
          });


    ActivityResultLauncher<Intent> startSettingsActivityIntent = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    sendServiceMessage(38,0,0);
                    // The mode is captured before loadPreferences so a change to constantTalkMode
                    // made in settings can be detected.
                    boolean lastMode = constantTalkMode;
                    loadPreferences();
                    enableDisableBluetoothPTT();
                    if (lastMode != constantTalkMode) {
                        setTalkButtonGraphic(talkButtonState,0,"");
                        // Turning constant talk on or off sends the same 30 and 32 messages that a
                        // press and a release send.
                        if (constantTalkMode) {
                            sendServiceMessage(30,0, 0);
                        } else {
                            sendServiceMessage(32,0, 0);
                        }
                    }
                    // in single talk mode keep only the lowest selected transmit channel
                    if (singleTalkMode)
                    {
                        // Walks bits 0 to 5 only, since the loop stops once 1 << i reaches 64. If
                        // no transmit bit is set, nothing changes and nothing is sent.
                        for (int i=0; (1 << i)<64; i++) {
                            if ((transmitMask & (1<<i)) > 0)
                            {
                                byte temp = transmitMask;
                                // Keeps only the lowest set bit. For example, a mask of 10 (binary
                                // 001010) becomes 2 (binary 000010).
                                transmitMask = (byte) (transmitMask & (1<<i));

                                    // The wedges are redrawn and the service and watch are
                                    // notified only when trimming actually dropped a channel.
                                    if (temp != transmitMask) {
                                        ((ImageView) findViewById(R.id.radial_talkwedges)).setImageResource(talkNormalImages[transmitMask]);
                                        ((ImageView) findViewById(R.id.radial_talkwedges)).setVisibility(View.VISIBLE);
                                        ((ImageView) findViewById(R.id.radial_listenwedges)).setImageResource(listenNormalImages[receiveMask]);
                                        ((ImageView) findViewById(R.id.radial_listenwedges)).setVisibility(View.VISIBLE);

                                        sendServiceMessage(29,transmitMask, receiveMask);
                                        sendWatchButtonState(false);
                                    }
                                // Stopping at the first set bit is what leaves only the lowest
                                // channel selected.
                                break; // get out of loop since channels are selected
                            }
                        }
                    }

                }
            });

        ActivityResultLauncher<Intent> startLoginActivityIntent = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled login sends the task to the background instead of showing this
                    // screen.
                    if (result.getResultCode() == Activity.RESULT_CANCELED) {
                        moveTaskToBack(true);
                    }
                }
            });

    ActivityResultLauncher<Intent> startVolumeActivityIntent = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                }
            });


    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // isBound becomes true before either message is sent, so it stays true even if both
            // sends fail.
            unityService = new Messenger(service);
            isBound = true;
            try {
                Message msg = Message.obtain(null, 1);
                // replyTo lets the service answer through IncomingHandler. Messages 1 and 14 are
                // each sent with it.
                msg.replyTo = mMessenger;
                unityService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
            try {
                Message msg = Message.obtain(null, 14);
                msg.replyTo = mMessenger;
                unityService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            unityService = null;
            isBound = false;
        }
    };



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

  private final BroadcastReceiver prymeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            String action = intent.getAction();
            if(action != null) {

              Bundle b = intent.getExtras();
              if (b != null) {
                // Only vendor-specific "+XEVENT" headset commands are handled. args[1] equal to 1
                // or 0 is re-broadcast as the app's own PTT_DOWN or PTT_UP, and any other value is
                // dropped.
                String cmd = b.getString("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_CMD");

                if (cmd != null && cmd.compareTo("+XEVENT") == 0) {
                  Object[] args = (Object[]) b.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");

                  if (args != null) {
                    if (args.length >= 2) {
                      // Checking the exact class before the cast keeps non-Integer arguments from
                      // throwing.
                      if (args[1].getClass() == Integer.class) {
                        Intent newEventIntent = new Intent();
                        if (((Integer) args[1]).intValue() == 1) {
                          newEventIntent.setAction("com.cyvevia.unity.PTT_DOWN");
                          context.sendBroadcast(newEventIntent);
                        } else if (((Integer) args[1]).intValue() == 0) {
                          newEventIntent.setAction("com.cyvevia.unity.PTT_UP");
                          context.sendBroadcast(newEventIntent);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        });
    }
  };



  private final BroadcastReceiver sideButtonReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String eventActionName = intent.getAction();

                // Every side button event is ignored while the state is disabled. That is also the
                // initial state.
                if(talkButtonState != talkButtonStates.disabled) {
                    // ALT acts as a plain talk button only when pttDefinition is 0. The order of
                    // these branches matters, because the later ALT branches rely on this one
                    // having taken that case.
                    if (eventActionName.equals("com.cyvevia.unity.PTT_DOWN") ||
                            (eventActionName.equals("com.cyvevia.unity.ALT_DOWN") && pttDefinition == 0)) {
                        // While the connection is lost, a press sends 60 instead of starting talk.
                        // The matching release is ignored by the !inConnectionLost checks below.
                        if (inConnectionLost) {
                            sendServiceMessage(60, 0, 0);
                        } else {
                            if (talkButtonState == talkButtonStates.normal ||
                                    talkButtonState == talkButtonStates.voxing) {
                                // Only a press from normal sends 30. From voxing, the state
                                // switches to talking with no message.
                                if (talkButtonState == talkButtonStates.normal) {
                                    talkButtonState = talkButtonStates.talking;
                                    sendServiceMessage(30, 0, 0);
                                } else {
                                    talkButtonState = talkButtonStates.talking;
                                }

                                talkButtonState = talkButtonStates.talking;
                                setTalkButtonGraphic(talkButtonState, 0, "");
                                sendTalkButtonState();
                            }
                        }
                    } else if ((eventActionName.equals("com.cyvevia.unity.PTT_UP") ||
                            (eventActionName.equals("com.cyvevia.unity.ALT_UP") && pttDefinition == 0)) && !inConnectionLost) {
                        // A release always returns to normal and sends 32, even if the press
                        // started from voxing.
                        talkButtonState = talkButtonStates.normal;
                        setTalkButtonGraphic(talkButtonState, 0, "");
                        sendServiceMessage(32, 0, 0);
                        sendTalkButtonState();
                    } else if (eventActionName.equals("com.cyvevia.unity.ALT_DOWN")) {
                        if (inConnectionLost) {
                            sendServiceMessage(60, 0, 0);
                        } else {
                            if (talkButtonState != talkButtonStates.disabled) {
                                if (talkButtonState == talkButtonStates.normal ||
                                        talkButtonState == talkButtonStates.voxing ||
                                        talkButtonState == talkButtonStates.solo) {
                                    // Repeated ALT_DOWN while already solo must not overwrite the
                                    // saved state. Otherwise RestoreLastTalkState would return to
                                    // solo instead of normal or voxing.
                                    if (talkButtonState != talkButtonStates.solo)
                                        lastTalkButtonState = talkButtonState;
                                    talkButtonState = talkButtonStates.solo;

                                    // This branch runs only when pttDefinition is not 0, because
                                    // ALT_DOWN with pttDefinition 0 is taken by the first branch.
                                    // pttDefinition 3 gives a third argument of 1 << 2 = 4.
                                    sendServiceMessage(30, 0, 1 << (pttDefinition - 1));
                                    sendTalkButtonState();
                                    setTalkButtonGraphic(talkButtonState, pttDefinition - 1, "");

                                }
                            }
                        }
                    } else if (eventActionName.equals("com.cyvevia.unity.ALT_UP") && !inConnectionLost) {
                        if (talkButtonState == talkButtonStates.solo) {

                            RestoreLastTalkState();
                        }
                    }

                }



            }
        });
    }
  };

  public Animator.AnimatorListener flashListener = new Animator.AnimatorListener() {
    @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {

      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
  };

}
