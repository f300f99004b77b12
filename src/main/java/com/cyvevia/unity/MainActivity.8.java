package com.cyvevia.unity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener, SensorEventListener, IBPHeadsetListener {
    private Bitmap talkNormalBitmap;
    private Bitmap talkOnBitmap;
    private Bitmap talkDisabledBitmap;
    private Bitmap talkPageBitmap;
    private Bitmap noiseGateIndicatorOnBitmap;
    private Bitmap noiseGateIndicatorOffBitmap;
    private Bitmap talkOrangeBitmap;
    private Bitmap talkBlueBitmap;

    ArrayList<PFLabel> pfArray = new ArrayList<PFLabel>();
    private RemoteUser thisUser;
    private boolean hasUnityProtect = false;
    private boolean beingCalled = false;
    private boolean beingPrivateMessaged = false;
    private boolean isAnimating = false;
    private boolean infoShowing = false;
    private boolean plVolumeShowing = false;
    private int encryptionStatus = 0;

    ActivityResultLauncher<Intent> startSettingsActivityIntent;
    ActivityResultLauncher<Intent> startVolumeActivityIntent;

    enum talkButtonStates {
        disabled, normal, talking, voxing, paging, solo, connectionLost, direct
    }
    /**
     * The talk button starts disabled until something sets another state.
     */
    public talkButtonStates talkButtonState = talkButtonStates.disabled;
    public talkButtonStates lastTalkButtonState = talkButtonStates.disabled;
    /**
     * Holds a group number from userGroupArray, not an index into it.
     */
    public int activeGroup = 0;

    /**
     * Opens the volume screen with the current PF labels.
     */
    public void popVolume(View v) {
        Intent i = new Intent();
        i.setClass(this, VolumeActivity.class);
        Bundle extras = new Bundle();
        // Putting the list as Serializable means every PFLabel in it must be serializable too, or
        // the launch fails at runtime.
        extras.putSerializable("pfArray", pfArray);
        i.putExtras(extras);
        startVolumeActivityIntent.launch(i);
        // Called right after launch so the slide-up replaces the default transition.
        overridePendingTransition(R.animator.from_bottom_to_top_present, R.animator.fade_out);
    }

    /**
     * Opening settings counts as seeing pending calls and private messages, so both flashes stop
     * first.
     */
    public void popSettings(View v) {
        Log.i("Unity View", "Starting settings");
        if (beingPrivateMessaged) {
            beingPrivateMessaged = false;
            stopPrivateFlash();
        }
        if (beingCalled) {
            beingCalled = false;
            stopCallFlash();
        }
        Intent i = new Intent();
        i.setClass(this, SetPreferenceActivity.class);
        startSettingsActivityIntent.launch(i);
        overridePendingTransition(R.animator.from_left_to_right_present, R.animator.fade_out);
    }

    /**
     * Posts to the UI thread, so this can be called from any thread; the icon blinks from opaque
     * to clear every 600 ms until stopPrivateFlash runs.
     */
    public void startPrivateFlash() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView privateMsg = findViewById(R.id.privateMessage);
                    privateMsg.setAlpha(1.0f);
                    AlphaAnimation anim = new AlphaAnimation( 1.0f, 0.0f);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setDuration(600);
                    privateMsg.startAnimation(anim);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Leaves the icon fully transparent, not just still.
     */
    public void stopPrivateFlash() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView privateMsg = findViewById(R.id.privateMessage);
                    privateMsg.setAlpha(0.0f);
                    privateMsg.setAnimation(null);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Same blink as startPrivateFlash, for the incoming call icon.
     */
    public void startCallFlash() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView call = findViewById(R.id.call);
                    call.setAlpha(1.0f);
                    AlphaAnimation anim = new AlphaAnimation( 1.0f, 0.0f);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setDuration(600);
                    call.startAnimation(anim);
                }
            });
        } catch (Exception e) {
        }
    }

    public void stopCallFlash() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView call = findViewById(R.id.call);
                    call.setAlpha(0.0f);
                    call.setAnimation(null);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Taps during a running fade are dropped rather than queued.
     */
    public void toggleInfo(View v) {
        if (!isAnimating) {
            showInfo(400);
        }
    }

    public void togglePLVolume(View v) {
        if (!isAnimating) {
            showPLVolume(400);
        }
    }

    /**
     * Only 1 and 2 give a toast; 0, the starting value, and any other value show nothing.
     */
    public void showEncryptionStatus(View v) {
        if (!isAnimating) {
            if (encryptionStatus == 1) {
                Toast.makeText(this, R.string.encryption_is_on, Toast.LENGTH_LONG).show();
            } else if (encryptionStatus == 2) {
                Toast.makeText(this, R.string.encryption_is_off, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Toggles the info panel with a fade of the given length, hiding the PL volume button while
     * the panel is up.
     */
    public void showInfo(int milliseconds) {
        // Cleared only in onAnimationEnd; until then the toggle, PL volume and encryption buttons
        // ignore taps.
        isAnimating = true;
        RelativeLayout infoWindow = (RelativeLayout) findViewById(R.id.infoWindow);

        if (!infoShowing) {
            infoWindow.setVisibility(View.VISIBLE);
            ImageButton plVolumeButton = (ImageButton) findViewById(R.id.plVolumeButton);
            plVolumeButton.setVisibility(View.INVISIBLE);
        }

        // Fades out when showing, fades in otherwise.
        ObjectAnimator infoFade = ObjectAnimator.ofFloat(infoWindow, "alpha", infoShowing ? 0 : 1);
        infoFade.setDuration(milliseconds);
        infoFade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag flips only once the fade has finished, so during the fade it still
                // holds the old state.
                infoShowing = !infoShowing;
                if (!infoShowing) {
                    RelativeLayout infoWindow = (RelativeLayout) findViewById(R.id.infoWindow);
                    infoWindow.setVisibility(View.INVISIBLE);
                    ImageButton plVolumeButton = (ImageButton) findViewById(R.id.plVolumeButton);
                    // The PL volume button comes back only for users with Unity Protect; otherwise
                    // it stays hidden.
                    plVolumeButton.setVisibility(hasUnityProtect ? View.VISIBLE : View.INVISIBLE);
                }
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        infoFade.start();
    }

    /**
     * Mirrors showInfo for the PL channel volume panel, hiding the info button while the panel is
     * up.
     */
    public void showPLVolume(int milliseconds) {
        isAnimating = true;
        LinearLayout plVolume = (LinearLayout) findViewById(R.id.plChannelVolumes);

        if (!plVolumeShowing) {
            plVolume.setVisibility(View.VISIBLE);
            ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
            infoButton.setVisibility(View.INVISIBLE);
        }

        // Fades out when showing, fades in otherwise.
        ObjectAnimator plVolumeFade = ObjectAnimator.ofFloat(plVolume, "alpha", plVolumeShowing ? 0 : 1);
        plVolumeFade.setDuration(milliseconds);
        plVolumeFade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                plVolumeShowing = !plVolumeShowing;
                if (!plVolumeShowing) {
                    LinearLayout plVolume = (LinearLayout) findViewById(R.id.plChannelVolumes);
                    plVolume.setVisibility(View.INVISIBLE);
                    ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
                    // Unlike the PL volume button in showInfo, the info button is always restored
                    // here.
                    infoButton.setVisibility(View.VISIBLE);
                }
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        plVolumeFade.start();
    }
    /**
     * Moves to the next group in userGroupArray order, wrapping from the last to the first; for
     * groups 3, 5, 9 an activeGroup of 5 becomes 9 and 9 becomes 3.
     */
    public void groupUp(View v) {
        // With one group or none there is nowhere to move, so the button does nothing.
        if (thisUser != null && thisUser.userGroupArray != null && thisUser.userGroupArray.size() > 1) {
            // A live transmission is dropped to normal before switching, so the user never carries
            // an open talk state into the new group.
            if (talkButtonState == talkButtonStates.voxing || talkButtonState == talkButtonStates.talking || talkButtonState == talkButtonStates.solo) {
                lastTalkButtonState = talkButtonStates.normal;
                talkButtonState = talkButtonStates.normal;
                setTalkButtonGraphic(talkButtonState, 0, "");
                sendServiceMessage(32, 0, 0);
                sendTalkButtonState();
            }

            int wantNext = 1;
            int readTo = 0;
            int firstGroupNum = 0;
            int firstTransmit = 0;
            int firstReceive = 0;

            // Find the group after the one we're in; if none follows it, our current group
            // is last, so wrap around to the first one.
            for (UserGroup podGroup : thisUser.userGroupArray) {
                // Remembers the first group once, as the wrap-around target when no later group is
                // found.
                if (wantNext == 1) {
                    firstGroupNum = podGroup.groupNumber;
                    firstTransmit = podGroup.allowedTransmit;
                    firstReceive = podGroup.allowedReceive;
                    wantNext = 0;
                }

                // This check runs before the match test below, so the matching group itself is
                // never picked; only the one after it is.
                if (readTo == 1) {
                    activeGroup = podGroup.groupNumber;
                    int transmit = podGroup.allowedTransmit;
                    int receive = podGroup.allowedReceive;
                    setNewGroup(transmit, receive);
                    setGroupLabelText();
                    setChannelText();
                    return;
                }

                int groupNumber = podGroup.groupNumber;
                if (groupNumber == activeGroup) {
                    readTo = 1;
                }
            }

            // Reached when activeGroup is the last group or is not in the list at all; for groups
            // 3, 5, 9 an activeGroup of 7 also lands on 3.
            activeGroup = firstGroupNum;
            int transmit = firstTransmit;
            int receive = firstReceive;
            setNewGroup(transmit, receive);
            setGroupLabelText();
            setChannelText();
        }
    }
    /**
     * Moves to the previous group in list order, wrapping from the first to the last; for groups
     * 3, 5, 9 an activeGroup of 9 becomes 5 and 3 becomes 9.
     */
    public void groupDown(View v) {
        if (thisUser != null && thisUser.userGroupArray != null && thisUser.userGroupArray.size() > 1) {
            if (talkButtonState == talkButtonStates.voxing || talkButtonState == talkButtonStates.talking || talkButtonState == talkButtonStates.solo) {
                lastTalkButtonState = talkButtonStates.normal;
                talkButtonState = talkButtonStates.normal;
                setTalkButtonGraphic(talkButtonState, 0, "");
                sendServiceMessage(32, 0, 0);
                sendTalkButtonState();
            }

            // Similar to group up, but find the group before the current one, wrapping
            // around to the last one.
            int groupNum = 0;
            int transmit = 0;
            int receive = 0;
            // Seeds the previous-group values with the last group, so a match on the first element
            // wraps to the end.
            for (UserGroup podGroup : thisUser.userGroupArray) {
                groupNum = podGroup.groupNumber;
                transmit = podGroup.allowedTransmit;
                receive = podGroup.allowedReceive;
            }

            for (UserGroup podGroup : thisUser.userGroupArray) {
                int podGroupNumber = podGroup.groupNumber;

                if (podGroupNumber == activeGroup) {
                    // We have found the group we are currently in, so set it to the one before it.
                    activeGroup = groupNum;
                    setNewGroup(transmit, receive);
                    setGroupLabelText();
                    setChannelText();
                    return;
                }

                // These trail one element behind, so on a match they still hold the group before
                // it.
                transmit = podGroup.allowedTransmit;
                receive = podGroup.allowedReceive;
                groupNum = podGroupNumber;
            }
            // Reached only when activeGroup is not in the list, where the trailing values hold the
            // last group; for groups 3, 5, 9 an activeGroup of 7 lands on 9.
            activeGroup = groupNum;
            setNewGroup(transmit, receive);
            setGroupLabelText();
            setChannelText();
        }
    }

    /**
     * Asks for confirmation first; only OK sends service message 35, and Cancel sends nothing.
     */
    public void unlatch(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        final TextView textView = new TextView(v.getContext());
        builder.setTitle(R.string.unlatch_all_title);
        textView.setTextSize(22);
        textView.setText(R.string.unlatch_all_content);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(textView);

        // Set up the buttons
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int  which) {
            }
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendServiceMessage(35, 0, 0);
            }
        });

        builder.show();
    }

    /**
     * Both fonts are loaded from assets, so the named files must ship with the app.
     */
    private void setTypefaces() {
        Typeface myriadRegular = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro-Regular.otf");
        ((TextView) findViewById(R.id.userLabel)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.lastTalkers)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.timeLabel)).setTypeface(myriadRegular);

        ((TextView) findViewById(R.id.infoTitle)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoIntro1)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoIntro2)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoIntro3)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoIntro4)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoIntro5)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoIntro6)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoChannel1)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoChannel2)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoChannel3)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoChannel4)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoChannel5)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.infoChannel6)).setTypeface(myriadRegular);

        ((TextView) findViewById(R.id.talkButtonTop)).setTypeface(myriadRegular);
        ((TextView) findViewById(R.id.talkButtonBottom)).setTypeface(myriadRegular);
        // Change to semibold OTF.
        Typeface myriadBold = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro-Semibold.otf");
        ((TextView) findViewById(R.id.talkButtonMiddle)).setTypeface(myriadBold);
    }

    /**
     * Decoded once so that later talk button changes swap cached bitmaps instead of decoding
     * again.
     */
    private void loadBitmaps() {
        talkNormalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unity_radial_talkbutton);
        talkOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unity_radial_talkbutton_on);
        talkDisabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unity_radial_talkbutton_disable);
        talkPageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unity_radial_talkbutton_page);
        noiseGateIndicatorOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gate_led_open);
        noiseGateIndicatorOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gate_led_closed);
        talkOrangeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unity_radial_talkbutton_orange);
        talkBlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unity_radial_talkbutton_private);

        ImageView talkButton = (ImageView) findViewById(R.id.radial_talkbutton);
        // Starts the button as disabled, matching the starting talkButtonState.
        talkButton.setImageBitmap(talkDisabledBitmap);
    }

    /**
     * Sizes the view to a square of the given width and places it at x and y; nothing here
     * subtracts half the width, so the caller passes the top-left corner.
     */
    private void centerImageView(int viewId, int width, int x, int y) {
        ImageView imageView = (ImageView) findViewById(viewId);
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = width;
        imageView.setX(x);
        imageView.setY(y);
        // Needed so the changed layout size takes effect; setX and setY alone do not trigger a new
        // layout.
        imageView.requestLayout();
    }

}
