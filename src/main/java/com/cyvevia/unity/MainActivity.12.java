package com.cyvevia.unity;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity implements
		DataClient.OnDataChangedListener,
		MessageClient.OnMessageReceivedListener,
		CapabilityClient.OnCapabilityChangedListener,
		SensorEventListener,
		IBPHeadsetListener
{

	/**
	 * Adapter for the the rows of the PL Volume list.
	 *
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ListAdapter( Context context ) {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return currentVolumes.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		private String dBToString( int value ) {
			// Positive levels get an explicit "+". Zero shows as "0 dB", and negatives already
			// carry their "-".
			if ( value > 0 ) {
				return String.format( "+%d dB", value);
			} else {
				return String.format( "%d dB", value);
			}
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Listeners are attached only when a row is first inflated. Recycled rows keep them,
			// and the listeners find their row at event time, so no per-row state needs rebinding.
			if ( null == view ) {
				view = inflater.inflate(R.layout.pl_detail, null);

				final Button persistentTalkButton = (Button)(view.findViewById(R.id.persistentTalk));
				persistentTalkButton.setOnTouchListener( persistentTalkButtonListener );

				final Button persistentListenButton = (Button)(view.findViewById(R.id.persistentListen));
				persistentListenButton.setOnTouchListener( persistentListenButtonListener );

				SeekBar theSeekBar = (SeekBar)view.findViewById( R.id.seekbar );
				theSeekBar.setOnSeekBarChangeListener( plSeekBarChangeListener );
			}

			TextView textViewPLAbbrev 	= (TextView)view.findViewById( R.id.channelAbbreviation );
			TextView textViewSeekBarValue = (TextView)view.findViewById( R.id.dbValue );
			SeekBar theSeekBar 			= (SeekBar)view.findViewById( R.id.seekbar);
			CheckBox stickyTalk 		= (CheckBox)view.findViewById( R.id.persistentTalk );
			CheckBox stickyListen 		= (CheckBox)view.findViewById( R.id.persistentListen );

			if ( i >= 0 && i <= currentVolumes.size() ) {
				PLVolumeInfo currentInfo = currentVolumes.get(i);
				textViewPLAbbrev.setText( currentInfo.abbreviation );

				stickyTalk.setChecked( getStickyTransmit(currentInfo.channelIndex) );
                stickyListen.setChecked( getStickyReceive(currentInfo.channelIndex) );

				int currentValue = getPLVolumeLevel( currentInfo.channelIndex );
                // The seek bar runs from zero while levels are signed dB, so progress is the level
                // plus 32. For example, -32 dB maps to 0 and +8 dB maps to 40. The 32 must match
                // the one subtracted in the seek bar listener.
                theSeekBar.setProgress( currentValue + 32, true );
                textViewSeekBarValue.setText( dBToString(currentValue) );
			}

			return view;
		}

		View.OnTouchListener persistentTalkButtonListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The UI is set up to have the parent of the button be a horizontal LinearLayout,
				// whose parent is a vertical LinerLayout, which should be one of the cells in the
				// topmost ListView.
				ViewParent horizontalLayout = view.getParent();
				LinearLayout verticalLayout = (LinearLayout)horizontalLayout.getParent();
				ListView listView = (ListView)(verticalLayout.getParent());
				// Rows are recycled for different positions, so the row is looked up by its view
				// each time a touch arrives rather than stored when the listener is attached.
				int thisIndex = listView.getPositionForView( verticalLayout );
				if ( thisIndex >= 0 && thisIndex <= currentVolumes.size() ) {
					PLVolumeInfo currentInfo = currentVolumes.get(thisIndex);
					if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
						// On ACTION_DOWN the CheckBox has not toggled yet, so the new latch is the
						// inverse of its current state.
						boolean currentLatch = ((CheckBox)view).isChecked();
						setStickyTransmitForVirtualChannel(currentInfo.channelIndex,!currentLatch);
					} else if (  motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    } else {
                    }
					// Returning false lets the CheckBox still handle the touch and toggle its own
					// checked state.
					return false;
				}
				return false;
			}
		};

		View.OnTouchListener persistentListenButtonListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The UI is set up to have the parent of the button be a horizontal LinearLayout,
				// whose parent is a vertical LinerLayout, which should be one of the cells in the
				// topmost ListView.
				ViewParent horizontalLayout = view.getParent();
				LinearLayout verticalLayout = (LinearLayout)horizontalLayout.getParent();
				ListView listView = (ListView)(verticalLayout.getParent());
				int thisIndex = listView.getPositionForView( verticalLayout );
				if ( thisIndex >= 0 && thisIndex <= currentVolumes.size() ) {
					PLVolumeInfo currentInfo = currentVolumes.get(thisIndex);
					if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
						// On ACTION_DOWN the CheckBox has not toggled yet, so the new latch is the
						// inverse of its current state.
						boolean currentLatch = ((CheckBox)view).isChecked();
						setStickyReceiveForVirtualChannel(currentInfo.channelIndex,!currentLatch);
					} else if (  motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    } else {
                    }
					// Returning false lets the CheckBox still handle the touch and toggle its own
					// checked state.
					return false;
				}
				return false;
			}
		};

		SeekBar.OnSeekBarChangeListener plSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
				// Only user drags are forwarded. The setProgress call in getView also fires this
				// callback with fromUser false, and that must not send the volume back to the
				// service.
				if ( fromUser ) {
					// The UI is set up to have the parent of the seek bar be a LinearLayout,
					// which should be one of the cells in the topmost ListView.
					LinearLayout horizontalLayout = (LinearLayout) (seekBar.getParent());
					ListView listView = (ListView) (horizontalLayout.getParent());
					int thisIndex = listView.getPositionForView(horizontalLayout);
					if (thisIndex >= 0 && thisIndex <= currentVolumes.size()) {
						PLVolumeInfo currentInfo = currentVolumes.get(thisIndex);
						TextView vc = (TextView) horizontalLayout.findViewById(R.id.dbValue);
						// Undo the +32 offset from getView. For example, progress 40 becomes +8
						// dB.
						vc.setText(dBToString(i - 32));

						setPLVolumeForVirtualChannel(currentInfo.channelIndex, (i - 32));
						sendPLVolumeToService();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		};
	}


	/**
	 * Worker class used to send messages to other connected devices.
	 *
	 */
	private class StartSendMessageTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... args) {
			// Expects exactly a message path and a parameter. Any other argument count sends
			// nothing.
			if ( args.length == 2 ) {
				String messagePath = args[0];		// Which message to send?
				String messageParam = args[1];		// Parameter for the message

				Collection<String> nodes = getNodes();
				// The same message goes to every node returned, and an empty collection sends
				// nothing.
				for (String node : nodes) {
					sendMessageWorkerThread(node, messagePath, messageParam);
				}
			}
			return null;
		}
	}

	/**
	 * Simple class to help sort users.  Sort users into the following order:
	 *	1)	All logged-in users first.
	 *	2)	All un-logged-in users second.
	 *	3)	Alphabetically sort each group of users.
	 *
	 */
	private class RemoteUserComparator implements Comparator<RemoteUser> {
		@Override
		public int compare(RemoteUser remoteUser, RemoteUser t1) {
			// An online value of 0 counts as not logged in. Users with equal status are ordered by
			// name, ignoring case.
			if ( remoteUser.online == t1.online ) {
				// Both users match online or offline status, sort alphabetically.
				try {
					return remoteUser.userName.compareToIgnoreCase(t1.userName);
				} catch ( Exception e ) {

				}
			} else if ( 0 == remoteUser.online ) {
				// Sort logged-in users first.  This one is not logged in, so
				// it goes after the other one.
				return 1;
			} else {
				// The other one is not logged in, so it comes after this one.
				return -1;
			}

			// If the name comparison throws, the two users are treated as equal.
			return 0;
		}
	}

	enum lastTalkerTypes {
		talkerTypeRegularPL,
		talkerTypeAudioIO,
		talkerTypePrivateTalk
	};

	/**
	 * Backs the PL volume list. The position of an entry is its row position in the ListView.
	 */
	ArrayList<PLVolumeInfo> currentVolumes = new ArrayList<PLVolumeInfo>();
}
