/*
 * Shows the remote users as a push-to-talk list and passes press gestures to a bound service as
 * Messenger messages. onCreate takes the first user list from the intent extras into a holding
 * list, binds the service, and copies the holding list into the live list that the adapter draws.
 * On a row button, a hold past 100 ms starts a private talk and the release stops it. Two releases
 * within 200 ms latch the talk on, and a release on an offline user offers to page them. Service
 * replies reach IncomingHandler, and list changes that arrive while a button is held wait in
 * needsReload until release.
 */
package com.cyvevia.unity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UserActivity extends AppCompatActivity {
 public static final String USERTAG = "Unity View";

 /**
  * Live list that the adapter reads by position. Only copyHoldingToLive refills it.
  */
 ArrayList<RemoteUser> remoteUsers = new ArrayList<RemoteUser>();
 /**
  * Newest list received, from the intent or from MSG_USERINFO. It waits here until it can be
  * copied into remoteUsers.
  */
 ArrayList<RemoteUser> remoteHoldingUserArray = new ArrayList<>();
 /**
  * True after this view asked the service for a private talk. onDestroy uses it to send a stop.
  */
 boolean isTalking = false;
 /**
  * Set on a button down and cleared on up or cancel. The timer task and IncomingHandler read it to
  * decide whether to act now or wait.
  */
 boolean buttonIsDown = false;
 /**
  * Set by IncomingHandler when a redraw or new list arrives during a press. The release path then
  * reloads and redraws.
  */
 boolean needsReload = false;
 /**
  * elapsedRealtime of the previous button release, used to spot a second release within 200 ms.
  */
 long lastButtonUpTime = 0L;
 private RemoteUser userPressed;
 /**
  * Name of the first user seen starting to send to us. Its row shows the call-waiting icon until
  * that user's button is released.
  */
 private String lastCaller;
 public boolean isBound = false;
 public Messenger unityService = null;
 /**
  * Set as replyTo on every outgoing message so the service answers into IncomingHandler.
  */
 public final Messenger mMessenger = new Messenger(new IncomingHandler());
 ListView listView;
 /**
  * Saved on button down so the delayed timer task can recolor the pressed button and row.
  */
 private View buttonPressedView;
 private LinearLayout buttonPressedParent;
 /**
  * One Timer shared by all presses. Each down schedules a new one-shot task on it.
  */
 private Timer clickTimer = new Timer();
 private GestureDetector gestureDetector;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
  getSupportActionBar().hide();
  setContentView(R.layout.activity_users);
  Bundle bundle = getIntent().getExtras();
  // Assumes the launching intent has extras with a serializable "userArray". Without extras,
  // getExtras returns null and this line throws.
  remoteHoldingUserArray = (ArrayList<RemoteUser>) bundle.getSerializable("userArray");
  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  lastCaller = prefs.getString("lastCaller", "");

  // Binding completes later, so isBound is still false in copyHoldingToLive below. Any stop it
  // tries to send is dropped, and with remoteUsers empty it only copies.
  doBindService();
  copyHoldingToLive();

  setUpListViews();
  gestureDetector = new GestureDetector(this,gestureListener);
 }

 @Override
 public boolean dispatchTouchEvent(MotionEvent event) {
  // The detector's result is ignored, so every touch also reaches the list and its buttons.
  gestureDetector.onTouchEvent(event);
  return super.dispatchTouchEvent(event);
 }

 @Override
 public void onPause()
 {
  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  SharedPreferences.Editor edit = prefs.edit();
  edit.putString("lastCaller", lastCaller);
  // commit writes synchronously, so the call-waiting name is stored before the pause goes on.
  edit.commit();
  super.onPause();
 }

 GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

  private MotionEvent mLastDown = null;
  private static final int SWIPE_DISTANCE_THRESHOLD = 300;
  private static final int SWIPE_VELOCITY_THRESHOLD = 300;

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
   return super.onScroll(e1, e2, distanceX, distanceY);
  }

  // Keeps the down event so onFling can still measure the swipe when the framework passes a null
  // start event.
  @Override
  public boolean onDown(MotionEvent e) {
   if (e != null && e.getAction() == MotionEvent.ACTION_DOWN) {
   mLastDown = e;
   } else {
    mLastDown = null; // clear this reference
   }
   return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
   float distanceX, distanceY;

   if (e2 == null) {
    super.onFling(e1, e2, velocityX, velocityY);
    return false; // no finger length movement so nothing to do
   } else if (e1 == null) {
    if (mLastDown == null) {
     super.onFling(e1, e2, velocityX, velocityY);
     return false; // no finger length movement so nothing to do
    } else {
     distanceX = e2.getX() - mLastDown.getX();
     distanceY = e2.getY() - mLastDown.getY();
    }
   } else {
    distanceX = e2.getX() - e1.getX();
    distanceY = e2.getY() - e1.getY();
   }

   // only a horizontal left-to-right swipe closes the view
   if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD && distanceX > 0) {
    closeUsers(null);
    return true;
   }
   super.onFling(e1, e2, velocityX, velocityY);
   return false;
  }
 };


 /**
  * Finishes with a fade-in and slide-to-right exit. The view argument is not used, so the swipe
  * passes null.
  */
 public void closeUsers(View view)
 {
  finish();
  overridePendingTransition(R.animator.fade_in, R.animator.from_left_to_right_dismiss);
 }

 /**
  * Volume keys adjust the voice-call stream, or the music stream when the "echoCancel" preference
  * is false. Returning true stops the default key handling, and Back closes with the same
  * animation as closeUsers.
  */
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
  if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
  {
   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
   boolean echoCancellation = prefs.getBoolean("echoCancel", true);
   AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
   int streamType = AudioManager.STREAM_VOICE_CALL;
   if (echoCancellation == false) {
    streamType = AudioManager.STREAM_MUSIC;
   }
   audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
   return true;
  }
  else  if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
  {
   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
   boolean echoCancellation = prefs.getBoolean("echoCancel", true);
   AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
   int streamType = AudioManager.STREAM_VOICE_CALL;
   if (echoCancellation == false) {
    streamType = AudioManager.STREAM_MUSIC;
   }
   audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
   return true;
  }
  else if (keyCode == KeyEvent.KEYCODE_BACK)
  {
   finish();
   overridePendingTransition(R.animator.fade_in, R.animator.from_left_to_right_dismiss);
   return true;
  }
  return super.onKeyDown(keyCode, event);
 }

 /**
  * Adapter over remoteUsers by index. getItem and getItemId both return the position itself.
  */
 private class ListAdapter extends BaseAdapter {

  private LayoutInflater inflater;

  public ListAdapter(Context context) {
   // The inflater comes from the activity, not from the context argument.
   inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
   return remoteUsers.size();
  }

  @Override
  public Object getItem(int position) {
   return position;
  }

  @Override
  public long getItemId(int position) {
   return position;
  }

  /**
   * Shared by every row's button. It finds the row as the button's parent and the list as the
   * row's parent, so the button must sit directly in the row layout.
   */
  View.OnTouchListener buttonListener = new View.OnTouchListener() {
  @Override
   public boolean onTouch(View v, MotionEvent e) {
   LinearLayout parent = (LinearLayout) v.getParent();
   ListView list = (ListView) parent.getParent();
   // Recycled rows have no fixed index, so the data index is looked up from the row each time.
   int position = list.getPositionForView(parent);
   if (position >= 0 && position <= remoteUsers.size()) {
    final RemoteUser ru = remoteUsers.get(position);
    if (e.getAction() == MotionEvent.ACTION_DOWN) {
     // Keeps the list from taking over the gesture as a scroll while the button is held.
     listView.requestDisallowInterceptTouchEvent(true);
     buttonIsDown = true;
     userPressed = ru;
     buttonPressedView = v;
     buttonPressedParent = parent;
     // TimerTask runs off the UI thread, hence runOnUiThread. Trace: down at 0 ms and up at 60 ms
     // means buttonIsDown is false when the task runs and nothing happens. A hold past 100 ms
     // starts the talk.
     clickTimer.schedule(new TimerTask() {
      @Override
      public void run() {
       // button still held after the delay: start a private talk
       if (buttonIsDown) {
        try {
         UserActivity.this.runOnUiThread(new Runnable() {
          public void run() {
           // An offline user is only recolored. The page prompt comes on release.
           if (userPressed.online > 0) {
            clearAllUsersTalking(buttonPressedParent);
            ((Button)buttonPressedView).setTextColor(Color.argb(128,252,255,141));
            buttonPressedParent.setBackgroundColor(Color.RED);
            isTalking = true;
            userPressed.talking = true;
            sendServiceStrings(UnityService.MSG_START_TALK, "privateUser", userPressed.userName, "", "");
           } else {
            ((Button)buttonPressedView).setTextColor(Color.argb(128,253,134,138));
           }
          }
         });
        } catch (Exception e) {
        }
       }
      }
     }, 100L);
    } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
     long time = SystemClock.elapsedRealtime();
     buttonIsDown = false;
     listView.requestDisallowInterceptTouchEvent(false);
     boolean needsReDraw = false;
     if (ru.online > 0) {
      // Trace: a held talk released at 1000 ms, where the previous release was long before, stops.
      // A quick tap released at 1150 ms gives 150 < 200, so the talk starts and stays latched
      // until a later slow release.
      if (time - lastButtonUpTime < 200) {
       clearAllUsersTalking(parent);
       ((Button) v).setTextColor(Color.argb(255, 252, 255, 141));
       parent.setBackgroundColor(Color.RED);
       ru.talking = true;
       isTalking = true;
       sendServiceStrings(UnityService.MSG_START_TALK, "privateUser", ru.userName, "", "");
      } else {
       // Stopping returns the row to blue if that user is sending to us, otherwise black.
       ru.talking = false;
       ((Button) v).setTextColor(Color.argb(255, 252, 255, 141));
       if (ru.sending > 0) {
        parent.setBackgroundColor(Color.BLUE);
       } else {
        parent.setBackgroundColor(Color.BLACK);
       }
       sendServiceStrings(UnityService.MSG_STOP_TALK_VOX, "", "", "", "");
       isTalking = false;
      }
      // Recorded in both branches so the next release measures from this one.
      lastButtonUpTime = time;
     } else {
      lastButtonUpTime = time;
      ((Button)v).setTextColor(Color.argb(255, 253, 134, 138));
      promptForPage(ru);
     }
     // Releasing the last caller's button clears the call-waiting icon.
     if (ru.userName.equalsIgnoreCase(lastCaller)) {
      lastCaller = ""; // stop showing the call waiting flag
      needsReDraw = true;
     }

     // A list that arrived during the press is applied only now, so the row under the finger is
     // not rebuilt mid-gesture.
     if (needsReload) {
      needsReload = false;
      copyHoldingToLive();
      listView.invalidateViews();
     } else if (needsReDraw) {
      listView.invalidateViews();
     }
    }
   }
   // Returns false so the button still gets its own touch handling.
   return false;
  }
 };

 /**
  * Turns off talking for every user. The list child at the same index is recolored blue if that
  * user is sending, otherwise black.
  */
 private void clearAllUsersTalking(LinearLayout row) {
  ListView list = (ListView) row.getParent();
  for (int i=0;i<remoteUsers.size();i++) {
   RemoteUser ru = remoteUsers.get(i);
   if (ru != null) {
    if (ru.talking) {
     ru.talking = false;
     if (list != null) {
      LinearLayout parent = (LinearLayout)list.getChildAt(i);
      if (parent != null) {
       if (ru.sending > 0) {
        parent.setBackgroundColor(Color.BLUE);
       } else {
        parent.setBackgroundColor(Color.BLACK);
       }
      }
     }
    }
   }
  }
 }

 /**
  * Asks whether to page an offline user. Page sends MSG_SEND_PUSH_NOTIFICATION with "toUser", and
  * Cancel only closes the dialog.
  */
 private void promptForPage(RemoteUser ru) {
  final String userName = ru.userName;
  AlertDialog.Builder builder = new AlertDialog.Builder(getWindow().getDecorView().findViewById(android.R.id.content).getContext());
  TextView message = new TextView(getWindow().getDecorView().findViewById(android.R.id.content).getContext());
  String alertTitle = getResources().getString(R.string.offline_page);
  builder.setTitle(alertTitle);
  message.setTextSize(22);
  String alertText = getResources().getString(R.string.offline_page_content);
  // The resource string is a format with one placeholder, which takes the user name.
  message.setText(String.format(alertText, userName));
  message.setGravity(Gravity.CENTER_HORIZONTAL);

  builder.setView(message);

  String cancelText = getResources().getString(R.string.Cancel);
  builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
  {
   public void onClick(DialogInterface alertDialog, int id)
   {
   }
  });
  String pageText = getResources().getString(R.string.Page);
  builder.setPositiveButton(pageText, new DialogInterface.OnClickListener()
  {
   public void onClick(DialogInterface alertDialog, int id)
   {
    sendServiceStrings(UnityService.MSG_SEND_PUSH_NOTIFICATION, "toUser", userName, "", "");
   }
  });
  builder.show();
 }

 /**
  * The touch listener is attached only when a row is first inflated, and recycled rows keep it.
  * Background priority is talking (red) over sending (blue) over neither (black).
  */
 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
  if (convertView == null) {
   convertView = inflater.inflate(R.layout.user_detail, null);
   Button b = convertView.findViewById(R.id.buttonTalkPage);
   b.setOnTouchListener(buttonListener);
  }
  TextView user_name_label = convertView.findViewById(R.id.user_name_label);
  TextView user_description_label = convertView.findViewById(R.id.user_description_label);
  Button b = convertView.findViewById(R.id.buttonTalkPage);
  ImageView userCallWaiting = convertView.findViewById(R.id.userCallWaiting);
  if (position >= 0 && position <= remoteUsers.size()) {
   RemoteUser ru = remoteUsers.get(position);
   user_name_label.setText(ru.userName);
   {
    if (ru.talking) {
     convertView.setBackgroundColor(Color.RED);
    } else if (ru.sending > 0) {
     convertView.setBackgroundColor(Color.BLUE);
    } else {
     convertView.setBackgroundColor(Color.BLACK);
    }

    if (ru.userName.equalsIgnoreCase(lastCaller)) {
     userCallWaiting.setVisibility(View.VISIBLE);
    } else {
     userCallWaiting.setVisibility(View.INVISIBLE);
    }
   }

   if (ru.online > 0) {
    user_description_label.setText(ru.userTitle);
    b.setText(R.string.TALK);
    user_name_label.setTextColor(Color.WHITE);
    user_description_label.setTextColor(Color.rgb(172, 255, 179));
    b.setTextColor(Color.rgb(252, 255, 141));
    b.setEnabled(true);
   } else {
    // The space goes in only when a title exists, so an empty title shows just the offline text.
    if (ru.userTitle.length() > 0) {
     user_description_label.setText(ru.userTitle + " " + getResources().getString(R.string.offline));
    } else {
     user_description_label.setText(ru.userTitle + getResources().getString(R.string.offline));
    }
    // An offline user who can't be paged gets a disabled button.
    if (ru.canBePaged) {
     b.setText(R.string.PAGE);
     b.setTextColor(Color.argb(255, 253, 134, 138));
     b.setEnabled(true);
    } else {
     b.setText(R.string.NA);
     b.setTextColor(Color.GRAY);
     b.setEnabled(false);
    }
    user_name_label.setTextColor(Color.argb(128, 253, 134, 138));
    user_description_label.setTextColor(Color.argb(128, 253, 134, 138));
   }
  }
  return convertView;
 }
 }

 class IncomingHandler extends Handler {
 // Handler of incoming messages from clients.
  @Override
  public void handleMessage(Message msg) {
   switch (msg.what) {
    // Returns result code 1 to the caller and closes this view.
    case UnityService.MSG_PERFORM_LOGIN: { // service asks the view to close
     setResult(1, new Intent());
     finish();
    }
    break;

    // arg1 > 0: "user" holds a comma-separated list of names now sending. Listed users get sending
    // = 1 and all others 0, with names matched ignoring case.
    case UnityService.MSG_BEING_PRIVATE_MESSAGED: { // talking state of remote users changed
     boolean needsRedraw = false;
     if (msg.arg1 > 0) {//talking.
      String sendingNames = msg.getData().getString("user");
      if (sendingNames != null && sendingNames.length() > 0) {
       List<String> userList = Arrays.asList(sendingNames.split(","));
       boolean lastUserFound = false;
       for (RemoteUser ru : remoteUsers)
       {
        boolean affectedUserFound = false;
        for (String user : userList) {
         if (ru.userName.equalsIgnoreCase(user))
         {
          affectedUserFound = true;
          if (ru.sending == 0) {
           ru.sending = 1;
           needsRedraw = true;

           // Only the first user newly marked in live-list order becomes lastCaller. Example: live
           // A, B, C with B sending and "user" = "c,a" makes "a" the caller, sets A and C sending,
           // and clears B.
           if (lastUserFound == false) {
            lastCaller = user;
            lastUserFound = true;
           } // end of if caller found
          }
          break;
         } // end of if we found this user in list
        } // end of for loop through users in JSON list

        if (affectedUserFound == false) {
         if (ru.sending > 0) {
          ru.sending = 0;
          needsRedraw = true;
         }
        }
       }
      }
     } else { // remote stopped talking so sending = 0 for others in list
      for (RemoteUser ru : remoteUsers)
      {
       if (ru.sending != 0) {
         ru.sending = 0;
         needsRedraw = true;
        }
      }
     }

     // Redraw now, or leave it to the release while a button is held.
     if (needsRedraw) {
      if (!buttonIsDown) {
       listView.invalidateViews();
      } else {
       needsReload = true;
      }
     }
    }
    break;

    // The service ended the local talk, so every talking flag is cleared.
    case UnityService.MSG_UNLATCH: { // local talking stopped
     boolean needsRedraw = false;
     for (RemoteUser ru : remoteUsers) {
      if (ru.talking) {
       ru.talking = false;
       needsRedraw = true;
      }
     }
     if (needsRedraw) {
      listView.invalidateViews();
     }
    }
    break;

    // A new user list is applied at once, or stored and applied on the next button release.
    case UnityService.MSG_USERINFO: { // new user list from the service
     if (!buttonIsDown) {
      remoteHoldingUserArray = (ArrayList<RemoteUser>) msg.getData().getSerializable("userArray");
      copyHoldingToLive();
      listView.invalidateViews();
     } else {
      remoteHoldingUserArray = (ArrayList<RemoteUser>) msg.getData().getSerializable("userArray");
      needsReload = true;
     }
    }
    break;

    default: {
     super.handleMessage(msg);
    }
   }
  }
 }

 public void doBindService() {
  Intent intent = new Intent(this, UnityService.class);
  // BIND_AUTO_CREATE starts the service if needed. The connection arrives later in
  // onServiceConnected.
  bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
 }

 public void doUnbindService() {
  // Unregisters our messenger before unbinding so the service stops addressing it.
  if (isBound) {
   // If we have received the service, and hence registered with it, then now is the time to unregister.
   if (unityService != null) {
    try {
     Message msg = Message.obtain(null, UnityService.MSG_UNREGISTER_USER_CLIENT);
     msg.replyTo = mMessenger;
     unityService.send(msg);
    } catch (RemoteException e) {
     // There is nothing special we need to do if the service has crashed.
    }
   }
   // Detach our existing connection.
   unbindService(serviceConnection);
   isBound = false;
  }
 }

 @Override
 protected void onDestroy() {
  // Stops the talk first, since sendServiceStrings sends nothing once unbinding clears isBound.
  if (isTalking) {
   sendServiceStrings(UnityService.MSG_STOP_TALK_VOX, "", "", "", "");
  }
  super.onDestroy();
  try {
   doUnbindService();
  } catch (Throwable t) {
   Log.e(USERTAG, "Failed to unbind from the Unity Service");
  }
 }

 /**
  * Sends messageVal with two keyed strings in its data bundle and our messenger as replyTo. Before
  * the service connects, or after it disconnects, it sends nothing.
  */
 public void sendServiceStrings(int messageVal, String bundleKey1, String bundleString1, String bundleKey2, String bundleString2) {
  if (!isBound)
   return;
  Message msg = Message.obtain(null, messageVal, 0, 0);
  msg.replyTo = mMessenger;
  Bundle bundle = new Bundle();
  bundle.putString(bundleKey1, bundleString1);
  bundle.putString(bundleKey2, bundleString2);
  msg.setData(bundle);
  try {
   unityService.send(msg);
  } catch (RemoteException e) {
   e.printStackTrace();
  }
 }

 public ServiceConnection serviceConnection = new ServiceConnection() {
  // Wraps the binder in a Messenger and registers ours, so the service can send the MSG_ codes
  // that IncomingHandler handles.
  public void onServiceConnected(ComponentName className, IBinder service) {
   // This is called when the connection with the service has been established.
   unityService = new Messenger(service);
   isBound = true;
   Log.i(USERTAG, "Service connected");
   // We want to monitor the service for as long as we are connected to it.
   try {
    Message msg = Message.obtain(null, UnityService.MSG_REGISTER_USER_CLIENT);
    msg.replyTo = mMessenger;
    unityService.send(msg);
   } catch (RemoteException e) {
   }
  }

  public void onServiceDisconnected(ComponentName className) {
   // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
   unityService = null;
   isBound = false;
   Log.i(USERTAG, "Service disconnected");
  }
 };

 /**
  * Matches holding users to live users by exact, case-sensitive name. Online users keep their live
  * sending and talking state. If a user we were talking to is now offline, a stop is sent. The
  * live list then holds the same objects as the holding list.
  */
 private void copyHoldingToLive() {
  for (RemoteUser ru : remoteHoldingUserArray) {
   for (RemoteUser ruLive : remoteUsers) {
    if (ruLive.userName.equals(ru.userName)) {
     if (ru.online > 0) {
      ru.sending = ruLive.sending;
      ru.talking = ruLive.talking;
     } else if (ruLive.talking) {
      sendServiceStrings(UnityService.MSG_STOP_TALK_VOX, "", "", "", "");
      isTalking = false;
     }
     break;
    }
   }
  }
  // so now copy array to the list
  remoteUsers.clear();
  for (RemoteUser ru: remoteHoldingUserArray) {
   remoteUsers.add(ru);
  }
 }

 /**
  * Single choice mode with an empty click listener, so tapping a row outside its button has no
  * effect.
  */
 private void setUpListViews()
 {
  listView = findViewById(R.id.userListView);
  listView.setAdapter(new ListAdapter(this));
  listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   @Override
   public void onItemClick(AdapterView<?> a, View v, int position, long id) {
   }
  });
 }

}
