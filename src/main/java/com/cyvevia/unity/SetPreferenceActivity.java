/*
 * Shows the settings fragment as the whole screen and closes it on a right-to-left swipe, the back
 * key or closeSettings, using the same fade and slide transition each time. Every touch goes
 * through a GestureDetector before normal dispatch, so swipe detection works on top of the
 * fragment's own views. The volume keys change the voice-call stream when the "echoCancel"
 * preference is on (its default) and the music stream when it is off, and both keys are consumed.
 */
package com.cyvevia.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class SetPreferenceActivity extends FragmentActivity {
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing android.R.id.content makes the fragment the whole content view without a
        // layout file.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();

        // dispatchTouchEvent uses this detector, so it must be created here before any touch
        // arrives.
        gestureDetector = new GestureDetector(this, gestureListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Feed every touch to the gesture detector before normal dispatch
        gestureDetector.onTouchEvent(e);
        // The detector's result is ignored, so the fragment still receives every touch, including
        // the one that triggers a closing fling.
        return super.dispatchTouchEvent(e);
    }

    GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        // Stores the last down event as a fallback start point for onFling when the detector
        // passes a null first event.
        private MotionEvent mLastDown = null;
        private static final int SWIPE_DISTANCE_THRESHOLD = 300;
        private static final int SWIPE_VELOCITY_THRESHOLD = 300;

        @Override
        public boolean onDown(MotionEvent e) {
                if (e != null && e.getAction() == MotionEvent.ACTION_DOWN) {
                    mLastDown = e;
                } else {
                    mLastDown = null;
                }
                // Returning true from onDown lets the detector keep tracking the gesture, so it
                // can report a fling.
                return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // With no end event no direction can be measured, so the fling is not handled.
            if (e2 == null) {
                super.onFling(e1, e2, velocityX, velocityY);
                return false;
            }
            float distanceX;
            float distanceY;
            if (e1 == null) {
                if (mLastDown == null) {
                    super.onFling(e1, e2, velocityX, velocityY);
                    return false;
                }
                distanceX = e2.getX() - mLastDown.getX();
                distanceY = e2.getY() - mLastDown.getY();
            }
            else {
                distanceX = e2.getX() - e1.getX();
                distanceY = e2.getY() - e1.getY();
            }

            // All four conditions must hold. Starting at x=800 and ending at x=400 gives distanceX
            // -400, which beats a vertical move of 50, passes the 300-pixel distance test and is
            // leftward, so a velocityX of -1200 pixels per second closes the screen. A 200-pixel
            // swipe fails the distance test.
            if (Math.abs(distanceX) > Math.abs(distanceY) &&
                    Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD &&
                    Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD &&
                    distanceX < 0) {
                //We swiped right to left
                closeSettings(null);
                return true;
            }
            super.onFling(e1, e2, velocityX, velocityY);
            return false;
        }
    };

    /**
     * The View argument is not used; the fling path passes null.
     */
    public void closeSettings(View v) {
        finish();
        // Called right after finish, so the exit uses these animations instead of the default
        // window transition.
        overridePendingTransition(R.animator.fade_in, R.animator.from_right_to_left_dismiss);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int stream;
            // The preference defaults to true, so the voice-call stream is used unless echoCancel
            // has been switched off.
            boolean echoCancel = mPrefs.getBoolean("echoCancel", true);
            if (echoCancel)
                stream = AudioManager.STREAM_VOICE_CALL;
            else
                stream = AudioManager.STREAM_MUSIC;
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); //Get reference to audio manager
            am.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            // Returning true consumes the key, so the system does not also change its own default
            // stream.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int stream;
            boolean echoCancel = mPrefs.getBoolean("echoCancel", true);
            if (echoCancel)
                stream = AudioManager.STREAM_VOICE_CALL;
            else
                stream = AudioManager.STREAM_MUSIC;
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); //Get reference to audio manager
            am.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Repeats closeSettings so that the back key gets the same exit animation.
                finish();
                overridePendingTransition(R.animator.fade_in, R.animator.from_right_to_left_dismiss);
            return true;
        }
        return super.onKeyDown(keyCode, evt);
    }
}
