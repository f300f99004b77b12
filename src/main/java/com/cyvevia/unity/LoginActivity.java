/*
 * A login screen that collects credentials for one of three connection types (0 auto, 1 direct, 2
 * cloud), checks them, and hands them to UnityService over a Messenger. onCreate fills the form
 * from intent extras and binds to the service; once connected, the screen registers itself so the
 * service knows where to send replies. attemptLogin sends MSG_TRY_LOGIN with the field values.
 * IncomingHandler then either shows an error dialog chosen by the result code or sets result 1 and
 * finishes, and onDestroy unregisters and unbinds. A list of saved logins lets a tap refill the
 * form and log in with that entry's stored settings, and a left drag on a row shows its Delete
 * button.
 */
package com.cyvevia.unity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A login screen that offers login via user name/password.
 *
 */
public class LoginActivity extends AppCompatActivity {
    public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";
    /**
     * Log tag for the service connect and disconnect messages and for unbind failures.
     */
    public static final String LOGINTAG    = "Unity View";
    /**
     * Alias of this, so anonymous Runnables and listeners can reach the window context and
     * runOnUiThread.
     */
    final Activity activity = this;

    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private UserLoginTask mAuthTask = null;

    // UI references.
    private EditText       mUserNameView;
    /**
     * Each page has its own user name and password pair; attemptLogin and onRadioButtonClicked
     * read the pair for mConnectionType, while FillInInfo writes the same values into all three
     * pairs.
     */
    private EditText       mUserNameViewDirect;
    private EditText       mUserNameViewCloud;
    private EditText       mCompanyNameView;
    private EditText       mPasswordView;
    private EditText       mPasswordViewDirect;
    private EditText       mPasswordViewCloud;
    /**
     * Direct address and port, plus a local pair, live on the settings page; ports are shown as
     * text and parsed back in attemptLogin.
     */
    private EditText       mDirectIPAddressView;
    private EditText       mDirectPortView;
    private EditText       mDirectIPAddressLocalView;
    private EditText       mDirectPortLocalView;
    private TextView       mLoginStatusMessageView;
    private View           mLoginFormView;
    private View           mLoginStatusView;
    private View           mAutoView;
    private View           mSettingsView;
    private View           mDirectView;
    private View           mCloudView;
    private ImageButton    mPreviousLoginButton;
    /**
     * Overlay holding the list of saved logins; touching the previous-login button shows it, and
     * the cancel button or a tap on a row hides it.
     */
    private View           mLastLoginView;
    private Button         mCancelButton;
    private ListView       mLoginList;
    private LastLoginHelper mLastLoginHelper;
    /**
     * List position of the row whose label last received a touch, or -1; textListener sets it
     * before passing the event to the gesture detector, so onScroll and onSingleTapUp know which
     * row is meant.
     */
    private int            mLastLoginRowPressed = -1;
    /**
     * Position whose Delete button is showing, or -1 for none; onScroll keeps at most one shown,
     * and getView uses it to restore visibility on recycled rows.
     */
    private int            mDeleteButtonVisible = -1;

    /**
     * Values of the current or last login attempt: they start from intent extras and are
     * overwritten by attemptLogin and onSingleTapUp before being sent to the service.
     */
    private String mUserName;
    private String mPassword;
    private String mCompanyName;
    private String mDirectIPAddress;
    private int    mDirectPort;
    private String mDirectIPAddressLocal;
    private int    mDirectPortLocal;
    /**
     * 1 means direct, 2 cloud, and 0 or any other value auto; it picks the checked radio button,
     * the visible page and the field set that is read.
     */
    private int    mConnectionType;
    /**
     * 0 means no error; showBadLogin maps codes 4 through 9 to specific messages and any other
     * nonzero code to a generic one.
     */
    public  int    loginResult = 0;
    /**
     * Sent to the service as arg1 of the unregister message, 1 for true and 0 for false.
     */
    public  boolean parmChanged = false;
    /**
     * Receives the touch events that textListener forwards from row labels; MyGestureListener
     * turns them into swipes and taps.
     */
    private GestureDetector gestureDetector;
    
    /** Messenger for communicating with the service. */
    public boolean isBound = false;
    /**
     * Null until onServiceConnected and again after a disconnect; isBound tracks the same window
     * and guards every send.
     */
    public Messenger unityService = null;

    /** Used to receive messages from the Service. */
    public final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, and the support action bar is
        // hidden as well, so the screen shows no title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        setupActionBar();


        // Set up the login form.

        mUserName = getIntent().getStringExtra("userName");
        // Missing string extras give null, which the fields show as empty text; the ports fall
        // back to DEFAULT_PORT, and the connection type and result fall back to 0.
        mPassword = getIntent().getStringExtra("userPassword");
        mCompanyName = getIntent().getStringExtra("companyName");
        mDirectIPAddress = getIntent().getStringExtra("directIPAddress");
        mDirectPort = getIntent().getIntExtra("directPort", UnityService.DEFAULT_PORT);
        mDirectIPAddressLocal = getIntent().getStringExtra("directIPAddressLocal");
        mDirectPortLocal = getIntent().getIntExtra("directPortLocal", UnityService.DEFAULT_PORT);
        mConnectionType = getIntent().getIntExtra("connectionType", 0);
        // A nonzero code passed in by the caller makes the screen open with its error dialog
        // already up (see the check at the end of onCreate).
        loginResult = getIntent().getIntExtra("loginResult", 0);

        // One page per connection type plus the settings page; setCenterContents shows only one of
        // the first three.
        mAutoView = findViewById(R.id.auto_form);
        mDirectView = findViewById(R.id.direct_form);
        mCloudView = findViewById(R.id.cloud_form);
        mSettingsView = findViewById(R.id.settings_form);

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLastLoginView = findViewById(R.id.last_logins);
        mUserNameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        mUserNameViewDirect = findViewById(R.id.username_direct);
        mPasswordViewDirect = findViewById(R.id.password_direct);
        mUserNameViewCloud = findViewById(R.id.username_cloud);
        mPasswordViewCloud = findViewById(R.id.password_cloud);
        mCompanyNameView = findViewById(R.id.companyname_cloud);
        mDirectIPAddressView = findViewById(R.id.address_settings);
        mDirectPortView = findViewById(R.id.port_settings);
        mDirectIPAddressLocalView = findViewById(R.id.address_settings_local);
        mDirectPortLocalView = findViewById(R.id.port_settings_local);
        mPreviousLoginButton  = findViewById(R.id.last_talker_button);
        mCancelButton = findViewById(R.id.button_cancel);
        mLoginList    = findViewById(R.id.last_login_list);

        // Must follow the findViewById calls, because it writes straight into those views.
        FillInInfo();

        // Each user name field moves focus to its own password field; each password field can
        // start the login from the keyboard.
        mUserNameView.setOnEditorActionListener(usernameEditListener);
        mUserNameViewDirect.setOnEditorActionListener(usernameEditListener);
        mUserNameViewCloud.setOnEditorActionListener(usernameEditListener);
        mPasswordView.setOnEditorActionListener(passwordEditListener);
        mPasswordViewDirect.setOnEditorActionListener(passwordEditListener);
        mPasswordViewCloud.setOnEditorActionListener(passwordEditListener);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);
        findViewById(R.id.sign_in_button).setOnClickListener(signInListener);
        findViewById(R.id.sign_in_button_direct).setOnClickListener(signInListener);
        findViewById(R.id.sign_in_button_cloud).setOnClickListener(signInListener);

        // Binding is asynchronous: isBound stays false until onServiceConnected, so a sign-in
        // before then passes the checks but sends nothing.
        doBindService();

        setCenterContents();

        // Created before the list adapter, whose row labels forward their touches to it.
        gestureDetector = new GestureDetector(this, new MyGestureListener());

        mLastLoginHelper = new LastLoginHelper(activity.getWindow().getDecorView().getRootView().getContext());

        // The previous-login button and list are set up only when there are at least two saved
        // logins; with zero or one, the button is gone and the list gets no adapter.
        if(mLastLoginHelper.NumberOfPreviousLogins()<2){
            mPreviousLoginButton.setVisibility(View.GONE);
        } else {
            mPreviousLoginButton.setVisibility(View.VISIBLE);
            mLoginList.setAdapter(new LastLoginListAdapter(this));
            mLoginList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Both touch listeners act on ACTION_DOWN and return true to consume the whole
            // gesture, so the overlay toggles on the first touch.
            mPreviousLoginButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mLastLoginView.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
            });

            mCancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mLastLoginView.setVisibility(View.GONE);
                    }

                    return true;
                }
            });

        }

        // Same check as the service reply path, so a code passed in at launch shows the same
        // dialog.
        if(loginResult!=0) {
            showBadLogin();
        }


    }

    /**
     * Copies the held values into the views; the same user name and password go into all three
     * pages, so switching pages shows them, and the radio button matching mConnectionType is
     * checked.
     */
    private void FillInInfo(){
        mCompanyNameView.setText(mCompanyName);
        mDirectIPAddressView.setText(mDirectIPAddress);
        // Ports are ints, so they are turned into text; with no extra this shows DEFAULT_PORT.
        mDirectPortView.setText(Integer.toString(mDirectPort));
        mDirectIPAddressLocalView.setText(mDirectIPAddressLocal);
        mDirectPortLocalView.setText(Integer.toString(mDirectPortLocal));
        mUserNameView.setText(mUserName);
        mUserNameViewDirect.setText(mUserName);
        mUserNameViewCloud.setText(mUserName);
        mPasswordView.setText(mPassword);
        mPasswordViewDirect.setText(mPassword);
        mPasswordViewCloud.setText(mPassword);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);
        RadioButton radioButton;

        // Same mapping as setCenterContents: 1 direct, 2 cloud, and anything else auto.
        switch(mConnectionType){
            case 1: {
                radioButton = findViewById(R.id.radio_direct);
                radioButton.setChecked(true);
                break;
            }
            case 2: {
                radioButton = findViewById(R.id.radio_cloud);
                radioButton.setChecked(true);
                break;
            }
            default: {
                radioButton = findViewById(R.id.radio_auto);
                radioButton.setChecked(true);
                break;
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the outcome arrives later in
     * serviceConnection.
     */
    public void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because there is no reason to be able to let other
        // applications replace our component.
        bindService(new Intent(this, UnityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only acts while bound: it first sends MSG_UNREGISTER_LOGIN_CLIENT, whose replyTo identifies
     * this client, then unbinds and clears isBound, so a second call does nothing.
     */
    public void doUnbindService() {
        if (isBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (unityService != null) {
                try {
                    Message msg = Message.obtain(null, UnityService.MSG_UNREGISTER_LOGIN_CLIENT);
                    // Tells the service whether parameters changed: 1 when parmChanged is true,
                    // otherwise 0.
                    msg.arg1 = parmChanged ? 1 : 0;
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
        super.onDestroy();
        // Unbind from the service
        try {
            // Any Throwable from unregistering or unbinding is only logged, so destruction always
            // completes.
            doUnbindService();
        } catch (Throwable t) {
            Log.e(LOGINTAG, "Failed to unbind from the Unity Service");
        }
    }

    /**
     * Posted to the UI thread because it is called from onCreate and from the handler. The dialog
     * body is a centered TextView chosen by loginResult; for example 6 gives login_timeout and 3
     * gives the generic login_error. The OK button only dismisses it, and any exception while
     * building it is swallowed.
     */
    public void showBadLogin() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity.getWindow().getDecorView().getRootView().getContext());
                    TextView title = new TextView(activity.getWindow().getDecorView().getRootView().getContext());
                    title.setTextSize(22); // set text size
                    if (loginResult == 4) {
                        title.setText(getResources().getString(R.string.login_already));
                    } else if (loginResult == 5) {
                        title.setText(getResources().getString(R.string.login_not_enabled));
                    } else if (loginResult == 6) {
                        title.setText(getResources().getString(R.string.login_timeout));
                    } else if (loginResult == 7) {
                        title.setText(getResources().getString(R.string.login_cant_resolve));
                    } else if (loginResult == 8) {
                        title.setText(getResources().getString(R.string.login_no_network));
                    } else if (loginResult == 9) {
                        title.setText(getResources().getString(R.string.login_no_encryption));
                    } else {
                        title.setText(getResources().getString(R.string.login_error));
                    }
                    title.setGravity(Gravity.CENTER_HORIZONTAL);

                    // Use the text view as the dialog's content.
                    builder.setView(title);

                    builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing
                        }
                    });
                    builder.show();
                }
            });

        }catch (Exception ignored){}
    }


    /**
     * Does nothing when not bound; otherwise it sends the given 'what' with arg1 and arg2 of 0 and
     * a bundle holding two string pairs. If both keys are the same, the second value replaces the
     * first. replyTo lets the service answer this screen.
     */
    public void sendServiceStrings(int message, String key1, String val1, String key2, String val2) {
        if (!isBound) return;
        // Create and send a message to the service, using a supported 'what' value
        Message msg = Message.obtain(null, message, 0, 0);
        msg.replyTo = mMessenger;
        Bundle bundle = new Bundle();
        bundle.putString(key1, val1);
        bundle.putString(key2, val2);
        msg.setData(bundle);
        try {
            unityService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On connect it wraps the binder, marks the screen bound and registers with
     * MSG_REGISTER_LOGIN_CLIENT, whose replyTo is where the service sends login replies; a
     * RemoteException there is ignored.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established; wrap the binder in a Messenger to talk to the service.
            unityService = new Messenger(service);
            isBound = true;
            Log.i(LOGINTAG, "Service connected");
            // Register this client with the service.
            try {
                Message msg = Message.obtain(null, UnityService.MSG_REGISTER_LOGIN_CLIENT);
                msg.replyTo = mMessenger;
                unityService.send(msg);

            } catch (RemoteException e) {
                // In this case the service has crashed before we could even
                // do anything with it; there is no need to do anything here.
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been lost.
            unityService = null;
            // After a lost connection, attemptLogin and sendServiceStrings send nothing and
            // doUnbindService skips unbinding until the next onServiceConnected.
            isBound = false;
            Log.i(LOGINTAG, "Service disconnected");
        }
    };

    /**
     * Created during field setup with no Looper argument, so it handles replies on the thread that
     * built the activity. It acts on MSG_PERFORM_LOGIN and MSG_LOGIN_SUCCESSFUL and passes every
     * other message to Handler.
     */
    class  IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UnityService.MSG_PERFORM_LOGIN: {
                    // Login response from the service.
                    showProgress(false);
                    // arg1 carries the result code; 0 only hides the progress view and leaves the
                    // form ready, while a nonzero code also shows the dialog.
                    loginResult = msg.arg1;
                    if(loginResult!=0){
                        showBadLogin();
                    }
                    break;
                }

                // Reports result code 1 to the parent activity if there is one, otherwise on this
                // one; finish then leads to onDestroy, which unregisters and unbinds.
                case UnityService.MSG_LOGIN_SUCCESSFUL: {
                    // Service is ready; close the login screen.
                    showProgress(false);
                    Intent mainIntent = new Intent();
                    if (getParent() == null) {
                        setResult(1, mainIntent);
                    } else {
                        getParent().setResult(1, mainIntent);
                    }
                    finish();
                    break;

                }

                default: {
                    super.handleMessage(msg);

                }
            }
        }

    }

    /**
     * The View argument is not read; these two methods swap the direct page and the settings page.
     */
    public void showSettings(View view) {
        mDirectView.setVisibility(View.GONE);
        mSettingsView.setVisibility(View.VISIBLE);
    }

    public void hideSettings(View view) {
        mSettingsView.setVisibility(View.GONE);
        mDirectView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows exactly one of the three connection pages; callers must update mConnectionType first.
     */
    public void setCenterContents() {
        // Show only the page for the current connection type.
        if (mConnectionType == 1) {
            mCloudView.setVisibility(View.GONE);
            mAutoView.setVisibility(View.GONE);
            mDirectView.setVisibility(View.VISIBLE);
        } else if (mConnectionType == 2) {
            mDirectView.setVisibility(View.GONE);
            mAutoView.setVisibility(View.GONE);
            mCloudView.setVisibility(View.VISIBLE);
        } else {
            // Select "Auto" by default.
            mCloudView.setVisibility(View.GONE);
            mDirectView.setVisibility(View.GONE);
            mAutoView.setVisibility(View.VISIBLE);
        }
    }

    // Handle when user selects one of our connection types.
    public void onRadioButtonClicked(View view) {
        // mConnectionType still holds the old type here, so the text is read from the page being
        // left and copied to the page being entered. For example, on direct with "ab"/"pass1",
        // clicking cloud puts those values in the cloud fields and sets the type to 2.
        String userName;
        String password;

        // Get the values for the username and password from the various text boxes.
        if (mConnectionType == 1) {
            userName = mUserNameViewDirect.getText().toString();
            password = mPasswordViewDirect.getText().toString();
        } else if (mConnectionType == 2) {
            userName = mUserNameViewCloud.getText().toString();
            password = mPasswordViewCloud.getText().toString();
        } else {
            userName = mUserNameView.getText().toString();
            password = mPasswordView.getText().toString();
        }
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        if (view.getId() == R.id.radio_auto) {
            if (checked) {
                mUserNameView.setText(userName);
                mPasswordView.setText(password);
                mConnectionType = 0;
            }
        } else if (view.getId() == R.id.radio_direct) {
            if (checked) {
                mUserNameViewDirect.setText(userName);
                mPasswordViewDirect.setText(password);
                mConnectionType = 1;
            }
        } else if (view.getId() == R.id.radio_cloud) {
            if (checked) {
                mUserNameViewCloud.setText(userName);
                mPasswordViewCloud.setText(password);
                mConnectionType = 2;
            }
        }

        // Hiding settings means a switch always lands on the new type's main page, even after
        // switching from direct while settings were open.
        mSettingsView.setVisibility(View.GONE);
        setCenterContents();
    }

    /**
     * Inflates the login menu and returns true so it is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    private void setupActionBar() {

    }

    /**
     * Any editor action on a user name field moves focus to the matching password field; a field
     * that is neither auto nor direct is treated as cloud. Returning true consumes the action.
     */
    TextView.OnEditorActionListener usernameEditListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (textView == mUserNameView) {
                mPasswordView.requestFocus();
            }else if (textView == mUserNameViewDirect) {
                mPasswordViewDirect.requestFocus();
            }else {
                mPasswordViewCloud.requestFocus();
            }
            return true;
        }
    };

    /**
     * Logs in only for the custom R.id.login action or IME_NULL, which a hardware Enter key sends;
     * other actions return false so the default handling runs.
     */
    TextView.OnEditorActionListener passwordEditListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                attemptLogin(null);
                return true;
            }
            return false;
        }
    };

    /**
     * Shared by the three sign-in buttons; null marks the attempt as not coming from a saved
     * login.
     */
    View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            attemptLogin(null);
        }
    };

    /**
     * Reads the form, checks it, and, when the screen is bound, sends MSG_TRY_LOGIN with every
     * value. It returns at once while mAuthTask is set.
     */
    public void attemptLogin(final LastLogin lastLogin) {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mUserNameView.setError(null);
        // Errors are cleared on all six fields, so a mark left on a page the user switched away
        // from does not stay.
        mPasswordView.setError(null);
        mUserNameViewDirect.setError(null);
        mPasswordViewDirect.setError(null);
        mUserNameViewCloud.setError(null);
        mPasswordViewCloud.setError(null);


        // Only the credentials depend on the page; company and both addresses are read whatever
        // the type.
        if (mConnectionType == 1) {
            mUserName = mUserNameViewDirect.getText().toString();
            mPassword = mPasswordViewDirect.getText().toString();
        } else if (mConnectionType == 2) {
            mUserName = mUserNameViewCloud.getText().toString();
            mPassword = mPasswordViewCloud.getText().toString();
        } else {
            mUserName = mUserNameView.getText().toString();
            mPassword = mPasswordView.getText().toString();
        }

        mCompanyName = mCompanyNameView.getText().toString();
        mDirectIPAddress = mDirectIPAddressView.getText().toString();
        mDirectIPAddressLocal = mDirectIPAddressLocalView.getText().toString();
        // Empty or non-numeric text, or 0, becomes DEFAULT_PORT: "" gives the default, "8080"
        // gives 8080, and other numbers pass through unchanged.
        try {
            mDirectPort = Integer.parseInt(mDirectPortView.getText().toString());
            if (mDirectPort == 0)
                mDirectPort = UnityService.DEFAULT_PORT;
        } catch (NumberFormatException nfe) {
            mDirectPort = UnityService.DEFAULT_PORT;
        }
        try {
            mDirectPortLocal = Integer.parseInt(mDirectPortLocalView.getText().toString());
            if (mDirectPortLocal == 0)
                mDirectPortLocal = UnityService.DEFAULT_PORT;
        } catch (NumberFormatException nfe) {
            mDirectPortLocal = UnityService.DEFAULT_PORT;
        }

        // Checks run in order: password, user name, company, address. Each failing check
        // overwrites focusView, so the last failing field gets focus, while every failing field
        // keeps its error mark.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(mPassword)) {
            // Empty gives "required" and one to three characters give "invalid": "abc" fails and
            // "abcd" passes.
            if (mConnectionType == 0) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
            } else if (mConnectionType == 1) {
                mPasswordViewDirect.setError(getString(R.string.error_field_required));
                focusView = mPasswordViewDirect;
            } else {
                mPasswordViewCloud.setError(getString(R.string.error_field_required));
                focusView = mPasswordViewCloud;
            }
            cancel = true;
        } else if (mPassword.length() < 4) {
            if (mConnectionType == 0) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
            } else if (mConnectionType == 1) {
                mPasswordViewDirect.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordViewDirect;
            } else {
                mPasswordViewCloud.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordViewCloud;
            }
            cancel = true;
        }

        // A user name needs at least two characters: "a" fails and "ab" passes.
        if (TextUtils.isEmpty(mUserName)) {
            if (mConnectionType == 0) {
                mUserNameView.setError(getString(R.string.error_field_required));
                focusView = mUserNameView;
            } else if (mConnectionType == 1) {
                mUserNameViewDirect.setError(getString(R.string.error_field_required));
                focusView = mUserNameViewDirect;
            } else {
                mUserNameViewCloud.setError(getString(R.string.error_field_required));
                focusView = mUserNameViewCloud;
            }
            cancel = true;
        } else if (mUserName.length() < 2) {
            if (mConnectionType == 0) {
                mUserNameView.setError(getString(R.string.error_invalid_username));
                focusView = mUserNameView;
            } else if (mConnectionType == 1) {
                mUserNameViewDirect.setError(getString(R.string.error_invalid_username));
                focusView = mUserNameViewDirect;
            } else {
                mUserNameViewCloud.setError(getString(R.string.error_invalid_username));
                focusView = mUserNameViewCloud;
            }
            cancel = true;
        }
        // Company is only required for cloud, with at least two characters.
        if (mConnectionType == 2) {
            if (TextUtils.isEmpty(mCompanyName)) {
                mCompanyNameView.setError(getString(R.string.error_field_required));
                focusView = mCompanyNameView;
                cancel = true;
            } else if (mCompanyName.length() < 2) {
                mCompanyNameView.setError(getString(R.string.error_invalid_company_name));
                focusView = mCompanyNameView;
                cancel = true;
            }
        }
        if (mConnectionType == 1) {
            if (TextUtils.isEmpty(mDirectIPAddress)) {
                mDirectIPAddressView.setError(getString(R.string.error_field_required));
                focusView = mDirectIPAddressView;
                cancel = true;
            } else if (mDirectIPAddress.length() < 7) {
                mDirectIPAddressView.setError(getString(R.string.error_invalid_direct_address));
                focusView = mDirectIPAddressView;
                cancel = true;
            }
        }

        // When the input is valid but the screen is not bound, nothing happens: there is no
        // message and no progress view.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else if (isBound) {
            // Send message to service to start the login process.
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            // The form stays hidden until the handler receives MSG_PERFORM_LOGIN or
            // MSG_LOGIN_SUCCESSFUL, both of which call showProgress(false).
            showProgress(true);
            // The bundle keys match the intent extra names read in onCreate.
            Message msg = Message.obtain(null, UnityService.MSG_TRY_LOGIN, 0, 0);
            msg.replyTo = mMessenger;
            Bundle bundle = new Bundle();
            bundle.putString("userName", mUserName);
            bundle.putString("userPassword", mPassword);
            bundle.putString("companyName", mCompanyName);
            bundle.putString("directIPAddress", mDirectIPAddress);
            bundle.putInt("directPort", mDirectPort);
            bundle.putString("directIPAddressLocal", mDirectIPAddressLocal);
            bundle.putInt("directPortLocal", mDirectPortLocal);
            bundle.putInt("connectionType", mConnectionType);
            // When true, the saved login's masks, volumes, group and cloud endpoint are attached
            // below, so the service can use that login's stored settings.
            bundle.putBoolean("fromPreviousLogin", lastLogin != null);
            if(lastLogin!=null){
                bundle.putByte("allowedTransmitMask", lastLogin.allowedTransmitMask);
                bundle.putByte("allowedReceiveMask", lastLogin.allowedReceiveMask);
                bundle.putByte("transmitMask", lastLogin.transmitMask);
                bundle.putByte("receiveMask", lastLogin.receiveMask);
                bundle.putByte("priorityMask", lastLogin.priorityMask);
                bundle.putByte("programVolume", lastLogin.programVolume);
                bundle.putInt("pfNumber", lastLogin.pfNumber);
                bundle.putInt("activeGroup", lastLogin.activeGroup);
                bundle.putInt("cloudPort", lastLogin.cloudPort);
                bundle.putString("cloudIPAddress", lastLogin.cloudIPAddress);
                bundle.putByteArray("transmitMaskArray", lastLogin.transmitMaskArray);
                bundle.putByteArray("stickyTransmitArray", lastLogin.stickyTransmitArray);
                bundle.putByteArray("receiveMaskArray", lastLogin.receiveMaskArray);
                bundle.putByteArray("stickyReceiveArray", lastLogin.stickyReceiveArray);
                bundle.putByteArray("priorityMaskArray", lastLogin.priorityMaskArray);
                bundle.putIntArray("plVolumeArray", lastLogin.plVolumeArray);
            }

            msg.setData(bundle);
            try {
                unityService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Shows or hides the progress UI, fading the login form the other way.
     */
    private void showProgress(final boolean show) {
        // Both views are made visible first so each fade can be seen; the status view goes to
        // alpha 1 and the form to 0, or the reverse, and when each animation ends the faded view
        // is set to GONE. The duration is the system's short animation time.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        {
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    /**
     * Runs a check off the main thread and reports back in onPostExecute on the main thread.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Waits 2000 ms; an interrupt ends the check with false.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return false;
            }

            // Each entry is "user:password"; the first entry whose user matches decides by
            // comparing the password, and when no user matches the result is true.
            for (String credential : DUMMY_CREDENTIALS) {
                String[] pieces = credential.split(":");
                if (pieces[0].equals(mUserName)) {
                    // Account exists, return true if the password matches.
                    return pieces[1].equals(mPassword);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing mAuthTask lets attemptLogin's guard allow another attempt.
            mAuthTask = null;
            showProgress(false);

            if (success) {


                Intent mainIntent = new Intent();
                if (getParent() == null) {
                    // Same result code and finish as the handler's success path.
                    setResult(1, mainIntent);
                } else {
                    getParent().setResult(1, mainIntent);
                }
                finish();
            } else {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }

    }

    /**
     * Turns touches on a saved-login row label into actions: a horizontal drag shows or hides that
     * row's Delete button, and a tap logs in with that row.
     */
    public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Horizontal drag threshold in pixels; a drag must exceed it in either direction before
         * the Delete button changes.
         */
        private static final float DELTA_X = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // textListener returns this value for ACTION_DOWN, and returning true keeps the label
            // receiving the rest of the gesture so onScroll and onSingleTapUp can fire.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX,
                                float distanceY) {
            // Total movement since the down event, not the per-step distanceX; with a down at
            // x=300, a move to 180 gives -120 and shows Delete, while a move to 250 gives -50 and
            // changes nothing.
            float deltaX = currentEvent.getX() - downEvent.getX();
            if (mLastLoginRowPressed >= 0) {
                // Show/hide the Delete button for a previous login.
                RelativeLayout layout = (RelativeLayout)mLoginList.getChildAt(mLastLoginRowPressed - mLoginList.getFirstVisiblePosition());
                // ListView children are only the visible rows, so the child index is the position
                // minus the first visible position; position 5 with first visible 3 is child 2.
                Button del = layout.findViewById(R.id.button_delete_server);
                if (deltaX < -DELTA_X) {
                    // The user dragged the item to the left, so show that row's "Delete" button.
                    if (mDeleteButtonVisible >= 0 && mDeleteButtonVisible != mLastLoginRowPressed) {
                        // It was displayed for another list item, so we need to hide that one.
                        // A row scrolled out of view has no child; getView hides its button when it returns.
                        RelativeLayout deleteLayout = (RelativeLayout)mLoginList.getChildAt(mDeleteButtonVisible - mLoginList.getFirstVisiblePosition());
                        if (deleteLayout != null) {
                            Button hideit = deleteLayout.findViewById(R.id.button_delete_server);
                            hideit.setVisibility(View.GONE);
                        }
                    }
                    // Recorded so that getView and later swipes know which row has its button
                    // shown.
                    mDeleteButtonVisible = mLastLoginRowPressed;
                    del.setVisibility(View.VISIBLE);
                } else if (deltaX >= DELTA_X) {
                    // The user dragged the item to the right, so hide that row's "Delete" button.
                    if (mDeleteButtonVisible == mLastLoginRowPressed) {
                        // Cleared only when the hidden button was the tracked one.
                        mDeleteButtonVisible = -1;
                    }
                    del.setVisibility(View.GONE);
                }
            }
            // The base class returns false, so the scroll is not reported as handled.
            return super.onScroll(downEvent, currentEvent, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // No fling handling; swipes are handled in onScroll.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // The enum's ordinal is used directly as mConnectionType, so its constant order must
            // line up with 0 auto, 1 direct and 2 cloud.
            if(mLastLoginRowPressed>=0){
                LastLogin lastLogin = mLastLoginHelper.GetItemAtPosition(mLastLoginRowPressed);
                if(lastLogin!=null){
                    // Set the appropriate info for this login and make it active.
                    mConnectionType = lastLogin.loginType.ordinal();
                    mUserName = lastLogin.userName;
                    mPassword = lastLogin.password;
                    mCompanyName = lastLogin.companyName;
                    mDirectIPAddress = lastLogin.directIPAddress;
                    mDirectIPAddressLocal = lastLogin.directWifiIPAddress;
                    mDirectPort = lastLogin.directPort;
                    mDirectPortLocal = lastLogin.directWifiPort;

                    // attemptLogin reads the views, not the fields, so the views have to be
                    // refilled first; without it the old text would replace the tapped login's
                    // values.
                    FillInInfo();
                    setCenterContents();
                    mLastLoginView.setVisibility(View.GONE);
                    attemptLogin(lastLogin);
                }
            }
            // Login has already started; the base class result does not change that.
            return super.onSingleTapUp(e);
        }
    }

    /**
     * Row count comes from LastLoginHelper; the item and ID are just the position, and each row's
     * label and Delete button work through the listeners below.
     */
    private class LastLoginListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public LastLoginListAdapter(Context context) {
            // The inflater comes from the enclosing activity's getSystemService.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Read again on every call, so after a delete and invalidateViews the list shows one
            // row less.
            return mLastLoginHelper.NumberOfPreviousLogins();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, boxed; rows fetch their data from mLastLoginHelper.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Listeners are attached only when a row is inflated, and recycled rows keep them; the
            // label text and the Delete button's visibility are set again on every call.
            if (convertView == null) {
                // Inflate the row layout for a previous login.
                view = inflater.inflate(R.layout.last_login_detail, null);
                // Use separate ontouch listeners for the button and text label.
                view.findViewById(R.id.button_delete_server).setOnTouchListener(buttonListener);
                view.findViewById(R.id.server_name_label).setOnTouchListener(textListener);
            }
            TextView tv = view.findViewById(R.id.server_name_label);
            // Applied on every call, so a recycled row does not keep another row's Delete button
            // showing.
            view.findViewById(R.id.button_delete_server).setVisibility(position == mDeleteButtonVisible ? View.VISIBLE : View.GONE);
            if (position >= 0 && position <= mLastLoginHelper.NumberOfPreviousLogins()) {
                LastLogin lastLogin = mLastLoginHelper.GetItemAtPosition(position);
                // The row shows the saved login's server description.
                tv.setText(lastLogin.serverDescription);
            }
            return view;
        }

        // Touch listener for a row's Delete button.
        View.OnTouchListener buttonListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The row is the position of the button's parent layout in the ListView; deletion
                // happens on ACTION_DOWN, only for an in-range row, and invalidateViews rebuilds
                // the visible rows. Every event is consumed.
                RelativeLayout layout = (RelativeLayout) v.getParent();
                int row = ((ListView) layout.getParent()).getPositionForView(layout);
                if (row >= 0 && row < mLastLoginHelper.NumberOfPreviousLogins()) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        mLastLoginHelper.DeleteItemAtRow(row);
                        mLoginList.invalidateViews();
                    }

                }
                return true;
            }
        };

        // Text listener for the text portion of a row.
        View.OnTouchListener textListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records the touched row, or -1 when its position is out of range, before the
                // detector sees the event, because the gesture callbacks read
                // mLastLoginRowPressed.
                RelativeLayout layout = (RelativeLayout)v.getParent();
                int row = ((ListView) layout.getParent()).getPositionForView(layout);
                if (row >= 0 && row < mLastLoginHelper.NumberOfPreviousLogins()) {
                    mLastLoginRowPressed = row;
                } else {
                    mLastLoginRowPressed = -1;
                }
                return gestureDetector.onTouchEvent(event);
            }
        };

    }

    /**
     * A dummy authentication store containing known user names and passwords.
     */
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };
}
