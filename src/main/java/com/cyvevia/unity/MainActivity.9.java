package com.cyvevia.unity;

import android.hardware.SensorEventListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener,
        SensorEventListener, IBPHeadsetListener {
    /**
     * Zero means the original radial view has not been measured yet. Once captured, these values
     * are kept for later calls. This is needed because radial_talklisten00 is itself resized
     * below, so reading it again would give the resized box rather than the original one.
     */
    public int initialWidth = 0;
    public int initialHeight = 0;
    public int initialTop = 0;
    public int initialLeft = 0;

    /**
     * Sizes and places every overlay relative to a square box derived from the original bounds of
     * radial_talklisten00. If that view has not been laid out yet, nothing is moved and a later
     * call tries again.
     */
    private void layoutScreen() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        if (initialWidth == 0 ||  initialHeight == 0) {
            // record the location of the original radial menu as our input parameters
            ImageView view = findViewById(R.id.radial_talklisten00);
            Log.i("Unity View", "Height is " + view.getHeight() + " width is " + view.getWidth());
            Log.i("Unity View", "Located at X=" + view.getLeft() + " Y=" + view.getTop());
            initialWidth = view.getWidth();
            initialHeight = view.getHeight();
            initialTop = view.getTop();
            initialLeft = view.getLeft();
            // An unmeasured view reports zero. Returning here leaves at least one of width or
            // height at zero, so the check above captures the bounds again on the next call
            // instead of scaling everything to nothing.
            if (initialWidth == 0 || initialHeight == 0) {
                return;
            }
        }

        // calculate the bounding box for the radial menu from the size of the original radial view;
        // everything else on the screen is scaled and placed relative to that box

        int radialMenuSize = Math.min((int)(initialHeight * 9 / 16f), initialWidth);
        // The square is the largest side that fits both 9/16 of the height and the full width. For
        // 1080x1920, 1920*9/16 = 1080, so the size is 1080 and the scale is 1080/640 = 1.6875. All
        // the literal sizes below are on a 640 baseline.
        float radialScale = radialMenuSize / 640.0f; // scale relative to a 640 pixel baseline
        // These offsets centre the square inside the original bounds. For 1080x1920 they are 420
        // vertically and 0 horizontally. They leave out initialLeft and initialTop, so the
        // positions below that add those values only line up with these when the original view
        // sits at its parent's origin.
        int verticalMenuOffset =  (int)((initialHeight - radialMenuSize) / 2.0f);
        int horizontalMenuOffset =  (int)((initialWidth - radialMenuSize) / 2.0f);

        // All six layers get the same box so they stack exactly over one another.
        centerImageView(R.id.radial_talklistenBlackout, radialMenuSize,
                horizontalMenuOffset, verticalMenuOffset);
        centerImageView(R.id.radial_talkwedges, radialMenuSize,
                horizontalMenuOffset, verticalMenuOffset);
        centerImageView(R.id.radial_listenwedges, radialMenuSize,
                horizontalMenuOffset, verticalMenuOffset);
        centerImageView(R.id.radial_wedgepressed, radialMenuSize,
                horizontalMenuOffset, verticalMenuOffset);
        centerImageView(R.id.radial_talklisten00, radialMenuSize,
                horizontalMenuOffset, verticalMenuOffset);
        centerImageView(R.id.radial_talkbutton, radialMenuSize,
                horizontalMenuOffset, verticalMenuOffset);

        // move and scale the priority listen image

        ImageView prioritylisten = findViewById(R.id.radial_prioritylisten);
        prioritylisten.getLayoutParams().width = (int)(371 * radialScale);
        prioritylisten.getLayoutParams().height = (int)(200 * radialScale);
        // The image is centred horizontally with its top edge at half the original height. At
        // scale 1.6875 it is 626 wide and X is about 227.
        prioritylisten.setX((initialWidth - 371 * radialScale) / 2.0f);
        prioritylisten.setY(initialHeight / 2);
        prioritylisten.requestLayout();

        RelativeLayout infoWindow = findViewById(R.id.infoWindow);
        infoWindow.getLayoutParams().width = radialMenuSize;
        infoWindow.getLayoutParams().height = radialMenuSize;
        infoWindow.setX(horizontalMenuOffset);
        infoWindow.setY(verticalMenuOffset);
        infoWindow.requestLayout();

        LinearLayout plChannelVolumes = findViewById(R.id.plChannelVolumes);
        plChannelVolumes.getLayoutParams().width = radialMenuSize;
        plChannelVolumes.getLayoutParams().height = radialMenuSize;
        plChannelVolumes.setX(horizontalMenuOffset);
        plChannelVolumes.setY(verticalMenuOffset);
        plChannelVolumes.requestLayout();

        LinearLayout talkButtonText = findViewById(R.id.talkButtonText);
        talkButtonText.getLayoutParams().width = radialMenuSize;
        // getHeight reflects the last layout pass, not the width just assigned. The new width only
        // applies after requestLayout, so this centring uses the previous height.
        int buttonHeight = talkButtonText.getHeight();
        talkButtonText.setX((initialWidth - radialMenuSize) / 2);
        talkButtonText.setY((initialHeight - buttonHeight) / 2);
        talkButtonText.requestLayout();

        // position and scale the other buttons on the screen

        int backButtonSize = (int)(100 * radialScale);
        float backButtonMargin = 40 * radialScale;
        ImageButton allPage = findViewById(R.id.allPage);
        allPage.getLayoutParams().width = backButtonSize;
        allPage.getLayoutParams().height = backButtonSize;
        allPage.setX(backButtonMargin);
        // The bottom edge sits one margin above the original height. For 1.6875 the size is 168
        // and the margin is 67.5, so Y is 1684.5. unlatch, timeLabel and the spinner calculation
        // share this row.
        allPage.setY(initialHeight - backButtonSize - backButtonMargin);
        allPage.requestLayout();

        ImageButton unlatch = findViewById(R.id.unlatch);
        unlatch.getLayoutParams().width = backButtonSize;
        unlatch.getLayoutParams().height = backButtonSize;
        // This mirrors allPage against the right edge, but also adds initialLeft, which allPage
        // does not.
        unlatch.setX(initialLeft + initialWidth - backButtonSize - backButtonMargin);
        unlatch.setY(initialHeight - backButtonSize - backButtonMargin);
        unlatch.requestLayout();

        Button buttonVolume = findViewById(R.id.buttonVolume);
        int height = buttonVolume.getHeight();
        int width = buttonVolume.getWidth();
        // The button is centred horizontally with its bottom edge on the original height, using
        // its size from the last layout pass.
        buttonVolume.setX((initialWidth - width) / 2);
        buttonVolume.setY(initialHeight - height);
        buttonVolume.requestLayout();

        TextView timeLabel = findViewById(R.id.timeLabel);
        timeLabel.getLayoutParams().width = initialWidth;
        timeLabel.getLayoutParams().height = backButtonSize;
        timeLabel.setX(0);
        timeLabel.setY(initialHeight - backButtonSize - backButtonMargin);
        timeLabel.requestLayout();

        // The talk button covers the whole radial box as a single touch target.
        Button buttonTalk = findViewById(R.id.buttonTalk);
        buttonTalk.getLayoutParams().width = radialMenuSize;
        buttonTalk.getLayoutParams().height = radialMenuSize;
        buttonTalk.setX(horizontalMenuOffset);
        buttonTalk.setY(verticalMenuOffset);
        buttonTalk.requestLayout();

        TextView infoTitle = findViewById(R.id.infoTitle);
        infoTitle.getLayoutParams().width = radialMenuSize;
        infoTitle.getLayoutParams().height = (int)(128 * radialScale);
        infoTitle.setX(0);
        infoTitle.setY(0);
        infoTitle.requestLayout();

        TextView infoIntro1 = findViewById(R.id.infoIntro1);
        infoIntro1.getLayoutParams().width = (int)(148 * radialScale);
        infoIntro1.getLayoutParams().height = (int)(58 * radialScale);
        infoIntro1.setX(backButtonMargin);
        // The info rows step by 64 on the 640 baseline and are 58 tall, leaving a 6 pixel gap. The
        // last row ends at 452 + 58 = 510, inside the box.
        infoIntro1.setY(132 * radialScale);
        infoIntro1.requestLayout();

        TextView infoIntro2 = findViewById(R.id.infoIntro2);
        infoIntro2.getLayoutParams().width = (int)(148 * radialScale);
        infoIntro2.getLayoutParams().height = (int)(58 * radialScale);
        infoIntro2.setX(backButtonMargin);
        infoIntro2.setY(196 * radialScale);
        infoIntro2.requestLayout();

        TextView infoIntro3 = findViewById(R.id.infoIntro3);
        infoIntro3.getLayoutParams().width = (int)(148 * radialScale);
        infoIntro3.getLayoutParams().height = (int)(58 * radialScale);
        infoIntro3.setX(backButtonMargin);
        infoIntro3.setY(260 * radialScale);
        infoIntro3.requestLayout();

        TextView infoIntro4 = findViewById(R.id.infoIntro4);
        infoIntro4.getLayoutParams().width = (int)(148 * radialScale);
        infoIntro4.getLayoutParams().height = (int)(58 * radialScale);
        infoIntro4.setX(backButtonMargin);
        infoIntro4.setY(324 * radialScale);
        infoIntro4.requestLayout();

        TextView infoIntro5 = findViewById(R.id.infoIntro5);
        infoIntro5.getLayoutParams().width = (int)(148 * radialScale);
        infoIntro5.getLayoutParams().height = (int)(58 * radialScale);
        infoIntro5.setX(backButtonMargin);
        infoIntro5.setY(388 * radialScale);
        infoIntro5.requestLayout();

        TextView infoIntro6 = findViewById(R.id.infoIntro6);
        infoIntro6.getLayoutParams().width = (int)(148 * radialScale);
        infoIntro6.getLayoutParams().height = (int)(58 * radialScale);
        infoIntro6.setX(backButtonMargin);
        infoIntro6.setY(452 * radialScale);
        infoIntro6.requestLayout();

        TextView infoChannel1 = findViewById(R.id.infoChannel1);
        infoChannel1.getLayoutParams().width = (int)(400 * radialScale);
        infoChannel1.getLayoutParams().height = (int)(58 * radialScale);
        // The channel column spans 200 to 600 on the baseline, to the right of the intro column,
        // which spans 40 to 188.
        infoChannel1.setX(200 * radialScale);
        infoChannel1.setY(132 * radialScale);
        infoChannel1.requestLayout();

        TextView infoChannel2 = findViewById(R.id.infoChannel2);
        infoChannel2.getLayoutParams().width = (int)(400 * radialScale);
        infoChannel2.getLayoutParams().height = (int)(58 * radialScale);
        infoChannel2.setX(200 * radialScale);
        infoChannel2.setY(196 * radialScale);
        infoChannel2.requestLayout();

        TextView infoChannel3 = findViewById(R.id.infoChannel3);
        infoChannel3.getLayoutParams().width = (int)(400 * radialScale);
        infoChannel3.getLayoutParams().height = (int)(58 * radialScale);
        infoChannel3.setX(200 * radialScale);
        infoChannel3.setY(260 * radialScale);
        infoChannel3.requestLayout();

        TextView infoChannel4 = findViewById(R.id.infoChannel4);
        infoChannel4.getLayoutParams().width = (int)(400 * radialScale);
        infoChannel4.getLayoutParams().height = (int)(58 * radialScale);
        infoChannel4.setX(200 * radialScale);
        infoChannel4.setY(324 * radialScale);
        infoChannel4.requestLayout();

        TextView infoChannel5 = findViewById(R.id.infoChannel5);
        infoChannel5.getLayoutParams().width = (int)(400 * radialScale);
        infoChannel5.getLayoutParams().height = (int)(58 * radialScale);
        infoChannel5.setX(200 * radialScale);
        infoChannel5.setY(388 * radialScale);
        infoChannel5.requestLayout();

        TextView infoChannel6 = findViewById(R.id.infoChannel6);
        infoChannel6.getLayoutParams().width = (int)(400 * radialScale);
        infoChannel6.getLayoutParams().height = (int)(58 * radialScale);
        infoChannel6.setX(200 * radialScale);
        infoChannel6.setY(452 * radialScale);
        infoChannel6.requestLayout();

        ImageView callWaiting = findViewById(R.id.callWaiting);
        callWaiting.getLayoutParams().width = (int)(240 * radialScale);
        callWaiting.getLayoutParams().height = (int)(150 * radialScale);
        // The image is pinned to the top-right corner of the original bounds, using the width just
        // assigned to its layout params.
        callWaiting.setX(initialLeft + initialWidth - callWaiting.getLayoutParams().width);
        callWaiting.setY(initialTop);
        callWaiting.requestLayout();

        Button buttonSettings = findViewById(R.id.buttonSettings);
        buttonSettings.getLayoutParams().width = (int)(180 * radialScale);
        buttonSettings.getLayoutParams().height = (int)(60 * radialScale);
        // The settings and users buttons share a row 20 scaled pixels below the original top, one
        // margin in from their respective sides.
        buttonSettings.setX(initialLeft + backButtonMargin);
        buttonSettings.setY(initialTop + 20 * radialScale);
        buttonSettings.requestLayout();

        Button buttonUsers = findViewById(R.id.buttonUsers);
        buttonUsers.getLayoutParams().width = (int)(150 * radialScale);
        buttonUsers.getLayoutParams().height = (int)(60 * radialScale);
        buttonUsers.setX(initialLeft + initialWidth - (int)(150 * radialScale) - backButtonMargin);
        buttonUsers.setY(initialTop + 20 * radialScale);
        buttonUsers.requestLayout();

        // the space above the top edge of the radial menu
        int callWaitingBottom = initialTop + initialHeight / 2 - radialMenuSize / 2;

        // set the label up top
        int userLabelHeight = (int) ((callWaitingBottom) / 2.0f);
        TextView userLabel = findViewById(R.id.userLabel);
        userLabel.getLayoutParams().width = initialWidth;
        // This is the measured height from the last pass. With the +20 scaled shift, the label's
        // bottom sits just below the midpoint of the space above the circle. For 1080x1920,
        // userLabelHeight is 420/2 = 210.
        int currentTextHeight = userLabel.getHeight();
        userLabel.setX(0);
        userLabel.setY(userLabelHeight - currentTextHeight + 20 * radialScale);
        userLabel.requestLayout();


        // Position the LastMessages box correctly
        TextView lastTalkers = findViewById(R.id.lastTalkers);
        lastTalkers.getLayoutParams().width = initialWidth / 2 - (int) backButtonMargin;
        lastTalkers.setX(initialWidth / 2);
        lastTalkers.setY(userLabelHeight + 20 * radialScale);
        // The box runs from just under the user label down to the vertical centre. For 1080x1920,
        // the height is 960 - (int)(210 + 33.75) = 717 and the width is 540 - 67 = 473.
        lastTalkers.getLayoutParams().height = initialHeight / 2 - (int) (userLabelHeight + 20 * radialScale);
        lastTalkers.requestLayout();

        // Position the Logout button correctly
        Button buttonLogout = findViewById(R.id.buttonLogout);
        buttonLogout.getLayoutParams().width = (int) (150 * radialScale);
        buttonLogout.getLayoutParams().height = (int) (60 * radialScale);
        // The logout button is centred horizontally and aligned with the top of lastTalkers.
        buttonLogout.setX(initialLeft + initialWidth / 2 - 150 * radialScale / 2.0f);
        buttonLogout.setY(userLabelHeight + 20 * radialScale);
        buttonLogout.requestLayout();

        // Position the dropdown in the blank space below the Talk/Listen cicle
        float menu_height = 90 * radialScale;
        int label_width = radialMenuSize * 8 / 10;
        float top_of_menu = initialHeight - backButtonSize - backButtonMargin;
        int bottom_of_wedges = verticalMenuOffset + radialMenuSize;
        // The spinner is centred in the gap between the bottom of the radial box and the top of
        // the allPage/unlatch row. For 1080x1920, (1684.5 - 1500 - 151.875) = 32.6 truncates to
        // 32, then 32/2 = 16, so Y is 1516. If the gap is smaller than menu_height, the offset
        // goes negative and the spinner moves up into the circle.
        int lower_of_menu = (int) (top_of_menu - bottom_of_wedges - menu_height) / 2 + bottom_of_wedges;
        Spinner groupSpinner = findViewById(R.id.groupSpinner);
        groupSpinner.getLayoutParams().width = label_width;
        groupSpinner.getLayoutParams().height = (int) menu_height;
        // The spinner is 80% of the box width and centred within the box.
        groupSpinner.setX(horizontalMenuOffset + (radialMenuSize - label_width) / 2);
        groupSpinner.setY(lower_of_menu);
        groupSpinner.requestLayout();


        // Position the letters that go on the Talk cicrle pushbuttons
        int talklabelradius = (int) (80 * radialScale);
        // The six talk labels sit symmetrically about the vertical axis, at offsets (±208,-134),
        // (±140,-204) and (±50,-242) from the centre of the original view. Each box is centred on
        // its point. Every Y uses talkLabel1's height, which only works while all labels share
        // talklabelradius.
        TextView talkLabel1 = findViewById(R.id.talkLabel1);
        talkLabel1.getLayoutParams().width = backButtonSize;
        talkLabel1.getLayoutParams().height = talklabelradius;
        talkLabel1.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) - 208 * radialScale);
        talkLabel1.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) - 134 * radialScale);
        talkLabel1.requestLayout();

        TextView talkLabel2 = findViewById(R.id.talkLabel2);
        talkLabel2.getLayoutParams().width = backButtonSize;
        talkLabel2.getLayoutParams().height = talklabelradius;
        talkLabel2.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) - 140 * radialScale);
        talkLabel2.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) - 204 * radialScale);
        talkLabel2.requestLayout();

        TextView talkLabel3 = findViewById(R.id.talkLabel3);
        talkLabel3.getLayoutParams().width = backButtonSize;
        talkLabel3.getLayoutParams().height = talklabelradius;
        talkLabel3.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) - 50 * radialScale);
        talkLabel3.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) - 242 * radialScale);
        talkLabel3.requestLayout();

        TextView talkLabel4 = findViewById(R.id.talkLabel4);
        talkLabel4.getLayoutParams().width = backButtonSize;
        talkLabel4.getLayoutParams().height = talklabelradius;
        talkLabel4.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) + 50 * radialScale);
        talkLabel4.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) - 242 * radialScale);
        talkLabel4.requestLayout();

        TextView talkLabel5 = findViewById(R.id.talkLabel5);
        talkLabel5.getLayoutParams().width = backButtonSize;
        talkLabel5.getLayoutParams().height = talklabelradius;
        talkLabel5.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) + 140 * radialScale);
        talkLabel5.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) - 204 * radialScale);
        talkLabel5.requestLayout();

        TextView talkLabel6 = findViewById(R.id.talkLabel6);
        talkLabel6.getLayoutParams().width = backButtonSize;
        talkLabel6.getLayoutParams().height = talklabelradius;
        talkLabel6.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) + 208 * radialScale);
        talkLabel6.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) - 134 * radialScale);
        talkLabel6.requestLayout();


        // Position the letters that go on the Listen cicrle pushbuttons
        TextView listenLabel1 = findViewById(R.id.listenLabel1);
        // The listen labels use the same X offsets as the talk labels, with the Y offsets flipped
        // below the centre.
        listenLabel1.getLayoutParams().width = backButtonSize;
        listenLabel1.getLayoutParams().height = talklabelradius;
        listenLabel1.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) - 208 * radialScale);
        listenLabel1.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) + 134 * radialScale);
        listenLabel1.requestLayout();

        TextView listenLabel2 = findViewById(R.id.listenLabel2);
        listenLabel2.getLayoutParams().width = backButtonSize;
        listenLabel2.getLayoutParams().height = talklabelradius;
        listenLabel2.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) - 140 * radialScale);
        listenLabel2.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) + 204 * radialScale);
        listenLabel2.requestLayout();

        TextView listenLabel3 = findViewById(R.id.listenLabel3);
        listenLabel3.getLayoutParams().width = backButtonSize;
        listenLabel3.getLayoutParams().height = talklabelradius;
        listenLabel3.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) - 50 * radialScale);
        listenLabel3.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) + 242 * radialScale);
        listenLabel3.requestLayout();

        TextView listenLabel4 = findViewById(R.id.listenLabel4);
        listenLabel4.getLayoutParams().width = backButtonSize;
        listenLabel4.getLayoutParams().height = talklabelradius;
        listenLabel4.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) + 50 * radialScale);
        listenLabel4.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) + 242 * radialScale);
        listenLabel4.requestLayout();

        TextView listenLabel5 = findViewById(R.id.listenLabel5);
        listenLabel5.getLayoutParams().width = backButtonSize;
        listenLabel5.getLayoutParams().height = talklabelradius;
        listenLabel5.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) + 140 * radialScale);
        listenLabel5.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) + 204 * radialScale);
        listenLabel5.requestLayout();

        TextView listenLabel6 = findViewById(R.id.listenLabel6);
        listenLabel6.getLayoutParams().width = backButtonSize;
        listenLabel6.getLayoutParams().height = talklabelradius;
        listenLabel6.setX(initialLeft + initialWidth / 2 - (int) (backButtonSize / 2.0f) + 208 * radialScale);
        listenLabel6.setY(initialTop + initialHeight / 2 - (int) (talkLabel1.getLayoutParams().height / 2.0f) + 134 * radialScale);
        listenLabel6.requestLayout();


        // Position the talk "gate" images and the listen "activity" images
        int gateSize = (int) (102 * radialScale);
        // The six gates use offsets (±228,-146), (±154,-212) and (±54,-235), each centred on its
        // point. Centring uses gate1's size, so every gate must keep gateSize.
        ImageView gate1 = findViewById(R.id.gate1);
        gate1.getLayoutParams().width = gateSize;
        gate1.getLayoutParams().height = gateSize;
        gate1.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) - 228 * radialScale);
        gate1.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) - 146 * radialScale);
        gate1.requestLayout();

        ImageView gate2 = findViewById(R.id.gate2);
        gate2.getLayoutParams().width = gateSize;
        gate2.getLayoutParams().height = gateSize;
        gate2.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) - 154 * radialScale);
        gate2.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) - 212 * radialScale);
        gate2.requestLayout();

        ImageView gate3 = findViewById(R.id.gate3);
        gate3.getLayoutParams().width = gateSize;
        gate3.getLayoutParams().height = gateSize;
        gate3.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) - 54 * radialScale);
        gate3.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) - 235 * radialScale);
        gate3.requestLayout();

        ImageView gate4 = findViewById(R.id.gate4);
        gate4.getLayoutParams().width = gateSize;
        gate4.getLayoutParams().height = gateSize;
        gate4.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) + 54 * radialScale);
        gate4.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) - 235 * radialScale);
        gate4.requestLayout();

        ImageView gate5 = findViewById(R.id.gate5);
        gate5.getLayoutParams().width = gateSize;
        gate5.getLayoutParams().height = gateSize;
        gate5.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) + 154 * radialScale);
        gate5.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) - 212 * radialScale);
        gate5.requestLayout();

        ImageView gate6 = findViewById(R.id.gate6);
        gate6.getLayoutParams().width = gateSize;
        gate6.getLayoutParams().height = gateSize;
        gate6.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) + 228 * radialScale);
        gate6.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) - 146 * radialScale);
        gate6.requestLayout();

        // The activity images reuse the gate X offsets below the centre, with Y offsets of 146,
        // 212 and 234.
        ImageView activity1 = findViewById(R.id.activity1);
        activity1.getLayoutParams().width = gateSize;
        activity1.getLayoutParams().height = gateSize;
        activity1.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) - 228 * radialScale);
        activity1.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) + 146 * radialScale);
        activity1.requestLayout();

        ImageView activity2 = findViewById(R.id.activity2);
        activity2.getLayoutParams().width = gateSize;
        activity2.getLayoutParams().height = gateSize;
        activity2.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) - 154 * radialScale);
        activity2.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) + 212 * radialScale);
        activity2.requestLayout();

        ImageView activity3 = findViewById(R.id.activity3);
        activity3.getLayoutParams().width = gateSize;
        activity3.getLayoutParams().height = gateSize;
        activity3.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) - 54 * radialScale);
        activity3.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) + 234 * radialScale);
        activity3.requestLayout();

        ImageView activity4 = findViewById(R.id.activity4);
        activity4.getLayoutParams().width = gateSize;
        activity4.getLayoutParams().height = gateSize;
        activity4.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) + 54 * radialScale);
        activity4.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) + 234 * radialScale);
        activity4.requestLayout();

        ImageView activity5 = findViewById(R.id.activity5);
        activity5.getLayoutParams().width = gateSize;
        activity5.getLayoutParams().height = gateSize;
        activity5.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) + 154 * radialScale);
        activity5.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) + 212 * radialScale);
        activity5.requestLayout();

        ImageView activity6 = findViewById(R.id.activity6);
        activity6.getLayoutParams().width = gateSize;
        activity6.getLayoutParams().height = gateSize;
        activity6.setX(initialLeft + initialWidth / 2 - (int) (gate1.getLayoutParams().width / 2.0f) + 228 * radialScale);
        activity6.setY(initialTop + initialHeight / 2 - (int) (gate1.getLayoutParams().height / 2.0f) + 146 * radialScale);
        activity6.requestLayout();

        ImageView activityOth = findViewById(R.id.otheractivity);
        // This image's top edge is at the vertical centre, so it covers the lower half. othergate
        // below is mirrored, with its bottom edge at the centre.
        activityOth.getLayoutParams().width = (int) (526 * radialScale);
        activityOth.getLayoutParams().height = (int) (220 * radialScale);
        activityOth.setX(initialLeft + initialWidth / 2 - (int) (activityOth.getLayoutParams().width / 2.0f));
        activityOth.setY(initialTop + initialHeight / 2);
        activityOth.requestLayout();

        ImageView gateOth = findViewById(R.id.othergate);
        gateOth.getLayoutParams().width = (int) (526 * radialScale);
        gateOth.getLayoutParams().height = (int) (220 * radialScale);
        gateOth.setX(initialLeft + initialWidth / 2 - (int) (gateOth.getLayoutParams().width / 2.0f));
        gateOth.setY(initialTop + initialHeight / 2 - gateOth.getLayoutParams().height);
        gateOth.requestLayout();

        //Place the info "i" button near the bottom of the circle, centred under the allPage button
        float gap = 100 * radialScale - 70 * radialScale;
        ImageButton infoButton = findViewById(R.id.infoButton);
        // gap is the 30 baseline pixels between the 100 back-button size and this 70 button.
        // Adding half of it centres this button over the allPage column.
        infoButton.getLayoutParams().width = (int) (70 * radialScale);
        infoButton.getLayoutParams().height = (int) (70 * radialScale);
        infoButton.setX(backButtonMargin + gap / 2.0f);
        // The bottom edge sits 20 pixels above the bottom of the radial box. The 20 is not scaled,
        // unlike every other offset here. For 1080x1920 this gives 960 + 540 - 118.125 - 20 =
        // 1361.875.
        infoButton.setY(initialHeight / 2 + (int) (radialMenuSize / 2.0f) - 70 * radialScale - 20);
        // Brought forward so it draws over, and receives touches ahead of, the full-size radial
        // images that overlap the same area.
        infoButton.bringToFront();
        infoButton.requestLayout();

        // Place the volume button level with the info button, centred over the unlatch button
        ImageButton plVolumeButton = findViewById(R.id.plVolumeButton);
        plVolumeButton.getLayoutParams().width = (int) (70 * radialScale);
        plVolumeButton.getLayoutParams().height = (int) (70 * radialScale);
        // gap is truncated before halving, so this is in whole pixels. With gap 50.625 it adds 25
        // here, while infoButton adds 25.3.
        plVolumeButton.setX(initialLeft + initialWidth - backButtonSize - backButtonMargin + (int) gap / 2);
        plVolumeButton.setY(initialHeight / 2 + (int) (radialMenuSize / 2.0f) - 70 * radialScale - 20);
        plVolumeButton.bringToFront();
        plVolumeButton.requestLayout();

        // Place the encryption button at the top of the circle, in line with the info button
        ImageButton encryptionButton = findViewById(R.id.encryptionButton);
        encryptionButton.getLayoutParams().width = (int) (70 * radialScale);
        encryptionButton.getLayoutParams().height = (int) (70 * radialScale);
        encryptionButton.setX(backButtonMargin + gap / 2.0f);
        // The top edge is aligned with the top of the radial box, using the same vertical-centre
        // reference as the info button.
        encryptionButton.setY(initialHeight / 2 - (int) (radialMenuSize / 2.0f));
        encryptionButton.bringToFront();
        encryptionButton.requestLayout();

        // make sure "pop-up" info windows come to the top
        infoWindow.bringToFront();
        infoWindow.requestLayout();
        // These run last so the two pop-ups end up above the buttons brought forward earlier.
        // plChannelVolumes goes after infoWindow, so it is the topmost of the two.
        plChannelVolumes.bringToFront();
        plChannelVolumes.requestLayout();

    }
}
