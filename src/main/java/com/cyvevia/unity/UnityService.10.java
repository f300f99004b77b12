package com.cyvevia.unity;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnityService extends Service {
	/**
	 * Static, so one logout request is shared by every service instance. It is only set here.
	 */
	static AtomicBoolean doLogout = new AtomicBoolean();

	/**
	 * Written on the handler thread; volatile so the write is visible to other threads without
	 * locking.
	 */
	volatile boolean privateAudio;
	byte[] privateUser;
	int loginResult;
	InetAddress	activeIPAddress;
	Messenger activityMessenger = null;
	Messenger loginMessenger = null;
	Messenger userMessenger = null;
	Messenger volumeMessenger = null;
	HandleNetwork networkHandler = null;
	netStates netState = netStates.STATE_AUTO_MANUAL_LOGIN;
	
	volatile requestStates requestState;
	
	int tempTransmitMask = 0;

	int pfNumber = 0;
	byte[] virtualTransmitMaskArray = new byte[16];
	byte[] virtualReceiveMaskArray = new byte[16];
	byte[] virtualPriorityMaskArray = new byte[16];
	
	private int[][] groupAndChannelToVirtual;

	final Messenger serviceMessenger ;
	byte userChange;
	boolean forceNoiseGate;
	boolean forceConnectionLostTest;
	boolean lockChannels;
	boolean noiseGateOpenFast;
	boolean noiseGateOpen;
	boolean needsActivityStatus;
	boolean interrupted;
	boolean needNewPreferences;
	boolean forcePrivateMessagedResend;
	boolean isLatched;
	boolean activeDucking;
	boolean requestingUnlatch;
	boolean forceKeepalive;

	boolean inConnectionLost;
	boolean connectionLostMute;
	boolean forceToLoginDueToConnectionLost;
	discoveryTypes discoveryType;
	long lastUnlatchTime;
	long lastForceConnectionLostTest;
	long lastMaskChange;
	int activePort;
	int directPort;
	int directPortLocal;
	String directIPAddress;
	String directIPAddressLocal;
	String companyName;
	UnitySettings unitySettings;
	Object privateAudioLock;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// activity registers and starts the network thread
			case 1:
				activityMessenger = msg.replyTo;
				// Only one network thread is ever started. Later registrations only replace
				// activityMessenger.
				if (networkHandler == null) {
					networkHandler = new HandleNetwork();
					Thread thread = new Thread(networkHandler);
					thread.start();
				}
				else {
					Log.d("Unity Svc","NOT Creating network handler");
				}
				break;
				
			case 2:
				activityMessenger = null;
				break;
				
			case 14:
				needsActivityStatus = true;
				break;
				
			case 38:
				needNewPreferences = true;
				break;
				
			// login request: credentials and connection settings
			case 27:
				boolean save = false;
				boolean saveSubset = false;
				String uname = msg.getData().getString("userName");
				if (uname != null && unitySettings.userName.equals(uname) == false) {
					unitySettings.userName = msg.getData().getString("userName");
					save = true;
				}
				String uPass = msg.getData().getString("userPassword");
				if (uPass != null && unitySettings.password.equals(uPass) == false) {
					unitySettings.password = msg.getData().getString("userPassword");
					save = true;
				}
				String comp = msg.getData().getString("companyName");
				if (comp != null && companyName.equals(comp) == false) {
					companyName = comp;
					saveSubset = true;
				}
				String pDirectIPAddress = msg.getData().getString("directIPAddress");
				if (pDirectIPAddress != null && directIPAddress.equals(pDirectIPAddress) == false) {
					directIPAddress = pDirectIPAddress;
					saveSubset = true;
				}
				int pDirectPort = msg.getData().getInt("directPort");
				// getInt returns 0 for a missing key, so the > 0 check treats 0 and negative ports
				// as not supplied.
				if (pDirectPort > 0 && pDirectPort != directPort) {
					directPort = pDirectPort;
					saveSubset = true;
				}
				String pDirectIPAddressLocal = msg.getData().getString("directIPAddressLocal");
				if (pDirectIPAddressLocal != null && directIPAddressLocal.equals(pDirectIPAddressLocal) == false) {
					directIPAddressLocal = pDirectIPAddressLocal;
					saveSubset = true;
				}
				int pDirectPortLocal = msg.getData().getInt("directPortLocal");
				if (pDirectPortLocal > 0 && pDirectPortLocal != directPortLocal) {
					directPortLocal = pDirectPortLocal;
					saveSubset = true;
				}
				
				// A missing "connectionType" reads as 0 and selects Bonjour. Values other than 0,
				// 1 or 2 match no branch and leave discoveryType unchanged. The condition is true
				// only when the value maps to a different type, so repeating the current type does
				// not trigger a save.
				int pDiscoveryType = msg.getData().getInt("connectionType");
				if ((pDiscoveryType == 0 && discoveryType != discoveryTypes.discoveryBonjour) ||
					(pDiscoveryType == 1 && discoveryType != discoveryTypes.discoveryDirect) ||
					(pDiscoveryType == 2 && discoveryType != discoveryTypes.discoveryCloud)) {
					if (pDiscoveryType == 0)
						discoveryType = discoveryTypes.discoveryBonjour;
					else if (pDiscoveryType == 1)
						discoveryType = discoveryTypes.discoveryDirect;
					else
						discoveryType = discoveryTypes.discoveryCloud;
					
					saveSubset = true;
				}
				boolean previousLogin = msg.getData().getBoolean("fromPreviousLogin");
				// A previous login restores every mask and volume unconditionally, and absent byte
				// or int keys read as 0. Arrays copy only up to the shorter length. A short array
				// overwrites just its prefix and leaves the rest of the stored array as it was.
				if (previousLogin) {
					unitySettings.allowedTransmitMask = msg.getData().getByte("allowedTransmitMask");
					unitySettings.allowedReceiveMask = msg.getData().getByte("allowedReceiveMask");
					unitySettings.transmitMask = msg.getData().getByte("transmitMask");
					unitySettings.receiveMask = msg.getData().getByte("receiveMask");
					unitySettings.priorityMask = msg.getData().getByte("priorityMask");
					unitySettings.programVolume = msg.getData().getByte("programVolume");
					pfNumber = msg.getData().getInt("pfNumber");
					unitySettings.activeGroup = msg.getData().getInt("activeGroup");
					unitySettings.cloudPort = msg.getData().getInt("cloudPort");
					unitySettings.cloudIPAddress = msg.getData().getString("cloudIPAddress");
					
					byte[] tmp = msg.getData().getByteArray("transmitMaskArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.transmitMaskArray, 0, Math.min(tmp.length, unitySettings.transmitMaskArray.length));
						}
                    }
					tmp = msg.getData().getByteArray("stickyTransmitArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.stickyTransmitArray, 0, Math.min(tmp.length, unitySettings.stickyTransmitArray.length));
						}
                    }
					tmp = msg.getData().getByteArray("receiveMaskArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.receiveMaskArray, 0, Math.min(tmp.length, unitySettings.receiveMaskArray.length));
						}
					}
					tmp = msg.getData().getByteArray("stickyReceiveArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.stickyReceiveArray, 0, Math.min(tmp.length, unitySettings.stickyReceiveArray.length));
						}
					}
					tmp = msg.getData().getByteArray("priorityMaskArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.priorityMaskArray, 0, Math.min(tmp.length, unitySettings.priorityMaskArray.length));
						}
					}
					int[] tmp2 = msg.getData().getIntArray("plVolumeArray");
					if (tmp2 != null) {
						if (tmp2.length > 0) {
							System.arraycopy( tmp2, 0, unitySettings.plVolumeArray, 0, Math.min(tmp2.length, unitySettings.plVolumeArray.length));
						}
					}
					
					save = true;
					saveSubset = true;
				}
				
				if (save) {
					saveSystemSettings();
				}
				if (saveSubset) {
					saveSubsetOfPreferences();
				}
				// The reply messenger and reset results are set before netState moves to
				// STATE_INIT, after any settings are saved.
				loginMessenger = msg.replyTo;
				loginResult = 0;
				userChange = 0;
				netState = netStates.STATE_INIT;
				break;
				
			case 41:
				UnityService.doLogout.set(true);
				break;
				
			// start talking; 31 is the latched variant
			case 30:
			case 31:
				String recUser;
				Bundle dataBundle = msg.getData();
				recUser = dataBundle.getString("privateUser");
				try {
					if (recUser != null && recUser.length() > 0) {
						privateAudio = true;
						// privateUser is only replaced while holding privateAudioLock.
						// privateAudio is set just before, outside the lock. An empty or missing
						// name stores a zero-length array, never null. Every Java platform
						// supports UTF-8, so the empty catch does not run in practice.
						synchronized (privateAudioLock) {
							privateUser = recUser.getBytes("UTF-8");
						}
					}
					else {
						privateAudio = false;
						synchronized (privateAudioLock) {
							privateUser = "".getBytes("UTF-8");
						}
					}
				} catch (UnsupportedEncodingException e) {}	
				noiseGateOpenFast = false;
				noiseGateOpen = false;
				tempTransmitMask = msg.arg2;
				activeDucking = msg.arg1 == 0 ? false : true;
				// Outside STATE_RUNNING only the private user, transmit mask and ducking flag are
				// recorded. While the connection is lost, 30 toggles the lost-connection mute and
				// 31 forces a return to login instead of talking.
				if (netState == netStates.STATE_RUNNING){
					if (inConnectionLost == true) {
						if (msg.what == 30)
							connectionLostMute = connectionLostMute == true ? false : true;
						else
							forceToLoginDueToConnectionLost = true;
					}
					else {
						isLatched = msg.what == 31 ? true : false;
						requestState = requestStates.startTalking;
					}
				}

				break;
			case 32:
				tempTransmitMask = 0;
				if (netState == netStates.STATE_RUNNING)
					requestState = requestStates.stopTalking;
				break;
				
			case 35:
				lastUnlatchTime = SystemClock.elapsedRealtime();
				requestingUnlatch = true;
				break;
				
			case 29:
				boolean astr = false;
				// The masks are truncated to a byte, so arg1 0x1FF stores (byte)0xFF. The noise
				// gate is forced even when nothing changed, but saving happens only on a change.
				if (unitySettings.transmitMask != (byte)msg.arg1 ||
					unitySettings.receiveMask != (byte)msg.arg2)
					astr = true;
				unitySettings.transmitMask = (byte)msg.arg1;
				unitySettings.receiveMask = (byte)msg.arg2;
                forceNoiseGate = true;
				if (astr)
					saveSystemSettings();
				break;
				
			case 34:
				// Saves when either volume changed and skips the save only when both are
				// unchanged. forceKeepalive is raised only for a program volume change.
				boolean vu = false;
				if (unitySettings.programVolume != (byte)msg.arg1)
					forceKeepalive = true;
				else if (unitySettings.micVolumedB == msg.arg2)
					vu = true;
				unitySettings.programVolume = (byte)msg.arg1;
				unitySettings.micVolumedB = msg.arg2;
				if (vu != true)
					saveSystemSettings();
				break;
				
			case 58:
				if (unitySettings.connectionLostVolume != msg.arg1 ) {
					unitySettings.connectionLostVolume = msg.arg1;
					long ctime = SystemClock.elapsedRealtime();
					// The connection-lost test is raised at most once per 410 ms of elapsed
					// realtime. The new volume is still saved on every change.
					if ((ctime - lastForceConnectionLostTest) > 410) {
						lastForceConnectionLostTest = ctime;
						forceConnectionLostTest = true;
					}
					saveSystemSettings();
				}
				break;
				
			case 49:
				if (unitySettings.noiseGateThreshold != msg.arg1) {
					unitySettings.noiseGateThreshold = msg.arg1;
					saveSystemSettings();
				}
				break;
				
			case 60:
				// The mute toggles only while the connection is lost; otherwise it is always
				// cleared.
				if (inConnectionLost) {
					if (connectionLostMute == true)
						connectionLostMute = false;
					else
						connectionLostMute = true;
				}
				else
					connectionLostMute = false;
				break;
				
			case 61:
				forceToLoginDueToConnectionLost = true;
				break;
				
			case 40:
				interrupted = false;
				break;
				
			case 55:
				volumeMessenger = msg.replyTo;
				break;
			case 56:
				volumeMessenger = null;
				break;
			// forward UI volume data to the registered volume and user screens
			case 42:
				if (volumeMessenger != null || userMessenger != null)
					{
					// One copy of the incoming data is shared by both outgoing messages. A
					// RemoteException from one receiver is logged and does not stop delivery to
					// the other.
					Bundle data = new Bundle(msg.getData());
					if (volumeMessenger != null) {
						Message msg2 = Message.obtain(null, 42, 0, 0);
						msg2.replyTo = serviceMessenger;
						msg2.setData(data);
						try {
							volumeMessenger.send(msg2);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					if (userMessenger != null) {
						Message msg2 = Message.obtain(null, 42, 0, 0);
						msg2.replyTo = serviceMessenger;
						msg2.setData(data);
						try {
							userMessenger.send(msg2);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					}
				break;
				
			case 44:
				userMessenger = msg.replyTo;
				forcePrivateMessagedResend = true;
				break;
			case 45:
				userMessenger = null;
				forcePrivateMessagedResend = true;
				break;
				
			case 54:
				if (unitySettings.priorityMask != (byte)msg.arg1) {
					unitySettings.priorityMask = (byte)msg.arg1;
					saveSystemSettings();
				}
				break;
				
			case 57:
				lockChannels = msg.arg1 > 0;
				// Locking resets the masks to the allowed masks. Unlocking leaves the masks as
				// they are.
				if (lockChannels) {
					unitySettings.transmitMask = unitySettings.allowedTransmitMask;
					unitySettings.receiveMask = unitySettings.allowedReceiveMask;
				}
				break;
				
			// active group changed
			case 53:
				int ag = msg.getData().getInt("activeGroup");
				int cat = msg.getData().getInt("allowedTransmit");
				int car = msg.getData().getInt("allowedReceive");
				// Nothing happens unless the group actually changes, even if the allowed masks in
				// the message differ. The allowed masks are assigned after getMasksForActiveGroup,
				// so the message values are the ones kept. The AND then drops bits outside them,
				// e.g. transmitMask 0x0F with allowed 0x05 becomes 0x05.
				if (unitySettings.activeGroup != ag) {
					lastMaskChange = 0;
					unitySettings.activeGroup = ag;
					unitySettings.getMasksForActiveGroup();
					unitySettings.allowedReceiveMask = (byte)car;
					unitySettings.allowedTransmitMask = (byte)cat;
					unitySettings.transmitMask &= unitySettings.allowedTransmitMask;
					unitySettings.receiveMask &= unitySettings.allowedReceiveMask;

					forceNoiseGate = true;
					sendActivityStatus();
					saveSystemSettings();
				}
				break;
				
			case 46:
				String toUser = msg.getData().getString("toUser");
				notifyRemoteUser(activeIPAddress, activePort, toUser, unitySettings.userName,companyName);
				break;
				
			// virtual group tables
			case 64:
				{
				Bundle data = new Bundle(msg.getData());
				byte[] otherSettings = data.getByteArray("virtualTransmitMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, virtualTransmitMaskArray, 0, Math.min(otherSettings.length, virtualTransmitMaskArray.length));
				otherSettings = data.getByteArray("virtualReceiveMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, virtualReceiveMaskArray, 0, Math.min(otherSettings.length, virtualReceiveMaskArray.length));
				otherSettings = data.getByteArray("virtualPriorityMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, virtualPriorityMaskArray, 0, Math.min(otherSettings.length, virtualPriorityMaskArray.length));
					
				Object gnObj = data.getSerializable("groupAndChannelToVirtual");
				if (gnObj instanceof int[][]) {
					int[][] gn = (int[][])gnObj;
					// Copies at most 64 groups by 6 channels, limited further by both arrays'
					// lengths. Null rows on either side are skipped. A value that is not an
					// int[][] is ignored, but settings are still saved.
					for (int g = 0; g < 64 && g < gn.length && g < groupAndChannelToVirtual.length; g++){
						if (gn[g] == null || groupAndChannelToVirtual[g] == null)
							continue;
						for (int c = 0; c < 6 && c < gn[g].length && c < groupAndChannelToVirtual[g].length; c ++){
							groupAndChannelToVirtual[g][c] = gn[g][c];
						}
					}
				}
				saveSystemSettings();
				if (netState == netStates.STATE_RUNNING)
					SaveLastLoginInfo();
				}
				break;
			case 65:
				{
				Bundle data = new Bundle(msg.getData());
				byte[] otherSettings = data.getByteArray("transmitMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.transmitMaskArray, 0, Math.min(otherSettings.length, unitySettings.transmitMaskArray.length));
				otherSettings = data.getByteArray("stickyTransmitArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.stickyTransmitArray, 0, Math.min(otherSettings.length, unitySettings.stickyTransmitArray.length));
				otherSettings = data.getByteArray("receiveMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.receiveMaskArray, 0, Math.min(otherSettings.length, unitySettings.receiveMaskArray.length));
				otherSettings = data.getByteArray("stickyReceiveArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.stickyReceiveArray, 0, Math.min(otherSettings.length, unitySettings.stickyReceiveArray.length));
				otherSettings = data.getByteArray("priorityMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.priorityMaskArray, 0, Math.min(otherSettings.length, unitySettings.priorityMaskArray.length));
				
				saveSystemSettings();
				if (netState == netStates.STATE_RUNNING)
					SaveLastLoginInfo();
				}
				break;
			case 66:
				{
				Bundle data = new Bundle(msg.getData());
				int[] otherSettings = data.getIntArray("plVolumeArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.plVolumeArray, 0, Math.min(otherSettings.length, unitySettings.plVolumeArray.length));
				
				saveSystemSettings();
				if (netState == netStates.STATE_RUNNING)
					SaveLastLoginInfo();
				}
				break;
				
			case 25:
				loginMessenger = msg.replyTo;
				break;
			case 26:
				loginMessenger = null;
				// Nonzero arg1 requests new preferences. Zero returns to auto/manual login only
				// from STATE_LOGIN_UI_WAIT.
				if (msg.arg1 != 0)
					needNewPreferences = true;
				else {
					if (netState == netStates.STATE_LOGIN_UI_WAIT) {
						// Sleeping here blocks this handler's thread for one second before
						// returning to the auto/manual login state.
						SystemClock.sleep(1000);
						netState = netStates.STATE_AUTO_MANUAL_LOGIN;
					}
				}
				break;
			case 47:
				if (netState == netStates.STATE_LOGIN_UI_WAIT)
					netState = netStates.STATE_AUTO_MANUAL_LOGIN;
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	


}
