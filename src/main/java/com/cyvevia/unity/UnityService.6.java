package com.cyvevia.unity;
import android.app.Service;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.cyvevia.lowlatency.LOWLATENCY;
import com.cyvevia.sodium.SODIUM;
import com.un4seen.bass.BASS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UnityService extends Service {

    static AtomicBoolean captureThreadEnabled = new AtomicBoolean();
    static AtomicBoolean doAudioReset = new AtomicBoolean();

    netStates netState = netStates.STATE_AUTO_MANUAL_LOGIN;

    int systemSampleRate = 48000;

    int loginResult;
    boolean userDisabled;
    String serverName;
    int lastTalkerID = -1;
    long lastUserListUDPData;
    long userListUDPSegmentExpected;
    boolean hasLoggedInThisSession;
    String pfList;
    int pfNumber = 0;
    int pfOption = 0;

    class HandleNetwork implements Runnable {

        int bytesRead;
        long lastReceiveTime;
        ByteArrayOutputStream userListUDPData;

        byte[][] ringBuffer;
        int[] ringBufferSize;
        byte[] receiveBuffer;

        int ringHead;
        int ringTail;

        private boolean getDataFromServer() {
            if (ringTail == ringHead) return false;
            final int length = bytesRead = ringBufferSize[ringTail];
            System.arraycopy(ringBuffer[ringTail], 0, receiveBuffer, 0, length);
            ringTail = (ringTail + 1) % 200;
            lastReceiveTime = SystemClock.elapsedRealtime();

            if ((receiveBuffer[0] & 0xff) == 128 && receiveBuffer[1] == 105) {
                ProcessPacket();
            } else if (netState == netStates.STATE_WAIT_FOR_HELLO || netState == netStates.STATE_WAIT_FOR_HELLO_2) {

                if (receiveBuffer[0] == '{') {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(receiveBuffer, 0, bytesRead, StandardCharsets.UTF_8));
                        String peerPublicKey = jsonObject.getString("pk");
                        if (peerPublicKey != null) {
                            if (peerPublicKey.length() > 0) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // encrypted connections need API 26
                                    loginResult = 9;
                                    netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                                } else {
                                    serverConnectionIsEncrypted = true;
                                    sendActivityMessage(true, 63, 1, 0);
                                    byte[] peerPublicKeyBytes = Base64.decode(peerPublicKey, Base64.DEFAULT);
                                    System.arraycopy(peerPublicKeyBytes, 0, serverPublicKey, 0, Math.min(peerPublicKeyBytes.length, serverPublicKey.length));
                                    SODIUM.CryptoKxClientSessionKeys(clientReceiveKey, clientTransmitKey, clientPublicKey, clientSecretKey, serverPublicKey);
                                    netState = netStates.STATE_SEND_PUBLIC_KEY;
                                }
                            } else {
                                serverConnectionIsEncrypted = false;
                                if (discoveryType == discoveryTypes.discoveryCloud)
                                    sendActivityMessage(true, 63, 0, 0);
                                else
                                    sendActivityMessage(true, 63, 2, 0);
                                netState = netStates.STATE_SEND_LOGIN;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (receiveBuffer[0] == 'U') {
                    serverConnectionIsEncrypted = false;
                    if (discoveryType == discoveryTypes.discoveryCloud)
                        sendActivityMessage(true, 63, 0, 0);
                    else
                        sendActivityMessage(true, 63, 2, 0);
                    if (netState == netStates.STATE_WAIT_FOR_HELLO || netState == netStates.STATE_WAIT_FOR_HELLO_2)
                        netState = netStates.STATE_SEND_LOGIN;
                }
            } else if ((receiveBuffer[0] & 0xff) == 131) {

                SecretKeySpec key = new SecretKeySpec(clientReceiveKey, 0, 32, "AES");
                try {

                    byte[] nonce = Arrays.copyOfRange(receiveBuffer, 1, 13);
                    Cipher c = Cipher.getInstance("AES_256/GCM/NoPadding");
                    final GCMParameterSpec spec = new GCMParameterSpec(additionalAuthenticatedData.length * 8, nonce);
                    c.init(Cipher.DECRYPT_MODE, key, spec);
                    c.updateAAD(additionalAuthenticatedData);
                    final byte[] decrypted = c.doFinal(receiveBuffer, 13, bytesRead - 13);
                    System.arraycopy(decrypted, 0, receiveBuffer, 0, decrypted.length);
                    bytesRead = decrypted.length;
                    ProcessPacket();

                } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException ignored) {
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }

            } else if ((receiveBuffer[0] & 0xff) == 130 && (netState == netStates.STATE_SEND_LOGIN || netState == netStates.STATE_LOGIN_WAIT || netState == netStates.STATE_RUNNING)) {
                netState = netStates.STATE_SEND_PUBLIC_KEY;
            }

            return true;
        }

        private void ProcessPacket() {

            if (receiveBuffer[13] != 7) { // not a user list segment
                if (receiveBuffer[15] == 0) {
                    if (systemSampleRate != 44100) {
                        systemSampleRate = 44100;
                        doAudioReset.set(true);
                    }
                } else if (receiveBuffer[15] == 1) {
                    if (systemSampleRate != 48000) {
                        systemSampleRate = 48000;
                        doAudioReset.set(true);
                    }
                }
            }

            switch (receiveBuffer[13]) {

                case 7:
                    final int fragmentSize = ((receiveBuffer[20] & 0xff) << 8)
                            + (receiveBuffer[19] & 0xff);

                    final int segmentIndex = ((receiveBuffer[15] & 0xff) << 8)
                            + (receiveBuffer[14] & 0xff);

                    final int destinationSize = ((receiveBuffer[17] & 0xff) << 8)
                            + (receiveBuffer[16] & 0xff);

                    if (userListUDPSegmentExpected == -1) { // no user list is expected
                        break;
                    }

                    if (segmentIndex != userListUDPSegmentExpected) {
                        if (userListUDPSegmentExpected != -1) {
                            Log.d("Unity Svc", "Lost a segment of our UDP user list, will need to retry");
                            userListUDPSegmentExpected = -1; // bail if we miss something
                        }
                    } else {

                        if (21 + fragmentSize > bytesRead) {
                            Log.d("Unity Svc", "UDP user list data size is too large!");
                            userListUDPSegmentExpected = -1;
                            break;
                        }

                        userListUDPData.write(receiveBuffer, 21, fragmentSize);

                        if (segmentIndex == destinationSize) {

                            Log.d("Unity Svc", "Got a complete UDP user list");
                            userResult(true, new String(userListUDPData.toByteArray(), StandardCharsets.UTF_8));
                            userListUDPSegmentExpected = -1;
                            lastUserListUDPData = 0;

                        } else {
                            lastUserListUDPData = SystemClock.elapsedRealtime();
                            userListUDPSegmentExpected += 1;
                        }
                    }

                    break;

                case 1:

                    checkUserChange();

                    loginResult = (int) receiveBuffer[14];

                    if (loginResult == 0) { // successful login

                        unitySettings.lastLogin = new GregorianCalendar();
                        saveSystemSettings();

                        final int listLength = BASS.Utils.MAKEWORD(receiveBuffer[19], receiveBuffer[20]);
                        if (listLength >= 0 && 21 + listLength <= bytesRead && 21 + listLength <= receiveBuffer.length) {
                            final byte[] listBytes = new byte[listLength];
                            System.arraycopy(receiveBuffer, 21, listBytes, 0, listLength);
                            try {
                                parseXMLResponse(new String(listBytes, "UTF-8"));
                            } catch (UnsupportedEncodingException ignored) {
                            }
                        } else {
                            Log.d("Unity Svc", "Login response data size is too large!");
                        }
                        if (netState == netStates.STATE_LOGIN_WAIT) {

                            Log.d("Unity Svc", "Login SUCCESSFUL at " + activeIPAddress.toString());
                            SaveLastLoginInfo();
                            hasLoggedInThisSession = true;
                            sendActivityMessage(false, 28, 0, 0);
                            testServerMasks(false);
                            netState = netStates.STATE_RUNNING;
                            captureThreadEnabled.set(true);
                            Log.d("Unity Svc", "CThread ENABLED, value is " + captureThreadEnabled.get());

                            sendActivityMessage(true, 9, 0, 0);

                        }
                    } else { // hard login failure
                        Log.d("Unity Svc", "Login FAILED at " + activeIPAddress.toString());
                        netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                    }

                    break;

                case 3:
                case 5:
                case 2:
                case 9:

                    if (receiveBuffer[13] == 2 || receiveBuffer[13] == 5 || receiveBuffer[13] == 9) {

                        if (LOWLATENCY.IsAudioInitialized()) {
                            checkUserChange();
                            processAudioData();
                        }
                        break;
                    }

                    checkUserChange();
                    testServerMasks(true);

                    if (bytesRead >= 23) {
                        int talkerID = BASS.Utils.MAKEWORD(receiveBuffer[21], receiveBuffer[22]);
                        if (talkerID == 65535) talkerID = -1; // no one is talking

                        if (talkerID != lastTalkerID) {
                            lastTalkerID = talkerID;
                            sendActivityMessage(true, 62, lastTalkerID, 0);
                        }
                    } else if (lastTalkerID != -1) {
                        lastTalkerID = -1;
                        sendActivityMessage(true, 62, lastTalkerID, 0);
                    }

                    if (receiveBuffer[23] != 0x0) {
                        break;
                    }
                    break;

                case 4:
                    userDisabled = true;
                    break;

            }
        }

        private void parseXMLResponse(String xmlString) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xmlString));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        // do nothing
                    } else if (eventType == XmlPullParser.START_TAG) {

                        if (xpp.getName().equals("userinfo")) {

                            serverName = xpp.getAttributeValue(null, "servername");
                            if (serverName == null) serverName = "";

                            String features = xpp.getAttributeValue(null, "features");
                            if (features != null && parseIntWithDefault(features, 0) != 0)
                                hasUnityProtect = true;
                            else
                                hasUnityProtect = false;

                            boolean assetsUpdate = false;

                            if (!unitySettings.userLabel.equals(xpp.getAttributeValue(null, "label"))) {
                                unitySettings.userLabel = xpp.getAttributeValue(null, "label");
                                if (unitySettings.userLabel == null)
                                    unitySettings.userLabel = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel1Label.equals(xpp.getAttributeValue(null, "channel1"))) {
                                unitySettings.channel1Label = xpp.getAttributeValue(null, "channel1");
                                if (unitySettings.channel1Label == null)
                                    unitySettings.channel1Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel2Label.equals(xpp.getAttributeValue(null, "channel2"))) {
                                unitySettings.channel2Label = xpp.getAttributeValue(null, "channel2");
                                if (unitySettings.channel2Label == null)
                                    unitySettings.channel2Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel3Label.equals(xpp.getAttributeValue(null, "channel3"))) {
                                unitySettings.channel3Label = xpp.getAttributeValue(null, "channel3");
                                if (unitySettings.channel3Label == null)
                                    unitySettings.channel3Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel4Label.equals(xpp.getAttributeValue(null, "channel4"))) {
                                unitySettings.channel4Label = xpp.getAttributeValue(null, "channel4");
                                if (unitySettings.channel4Label == null)
                                    unitySettings.channel4Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel5Label.equals(xpp.getAttributeValue(null, "channel5"))) {
                                unitySettings.channel5Label = xpp.getAttributeValue(null, "channel5");
                                if (unitySettings.channel5Label == null)
                                    unitySettings.channel5Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel6Label.equals(xpp.getAttributeValue(null, "channel6"))) {
                                unitySettings.channel6Label = xpp.getAttributeValue(null, "channel6");
                                if (unitySettings.channel6Label == null)
                                    unitySettings.channel6Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel1Abbreviation.equals(xpp.getAttributeValue(null, "abbrev1"))) {
                                unitySettings.channel1Abbreviation = xpp.getAttributeValue(null, "abbrev1");
                                if (unitySettings.channel1Abbreviation == null)
                                    unitySettings.channel1Abbreviation = "1";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel2Abbreviation.equals(xpp.getAttributeValue(null, "abbrev2"))) {
                                unitySettings.channel2Abbreviation = xpp.getAttributeValue(null, "abbrev2");
                                if (unitySettings.channel2Abbreviation == null)
                                    unitySettings.channel2Abbreviation = "2";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel3Abbreviation.equals(xpp.getAttributeValue(null, "abbrev3"))) {
                                unitySettings.channel3Abbreviation = xpp.getAttributeValue(null, "abbrev3");
                                if (unitySettings.channel3Abbreviation == null)
                                    unitySettings.channel3Abbreviation = "3";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel4Abbreviation.equals(xpp.getAttributeValue(null, "abbrev4"))) {
                                unitySettings.channel4Abbreviation = xpp.getAttributeValue(null, "abbrev4");
                                if (unitySettings.channel4Abbreviation == null)
                                    unitySettings.channel4Abbreviation = "4";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel5Abbreviation.equals(xpp.getAttributeValue(null, "abbrev5"))) {
                                unitySettings.channel5Abbreviation = xpp.getAttributeValue(null, "abbrev5");
                                if (unitySettings.channel5Abbreviation == null)
                                    unitySettings.channel5Abbreviation = "5";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel6Abbreviation.equals(xpp.getAttributeValue(null, "abbrev6"))) {
                                unitySettings.channel6Abbreviation = xpp.getAttributeValue(null, "abbrev6");
                                if (unitySettings.channel6Abbreviation == null)
                                    unitySettings.channel6Abbreviation = "6";
                                assetsUpdate = true;
                            }

                            String tempOption = xpp.getAttributeValue(null, "pfOption");
                            String tempList = xpp.getAttributeValue(null, "pfList");

                            boolean pfUpdate = false;

                            if (tempOption != null) {
                                pfOption = parseIntWithDefault(tempOption, 0);
                                pfUpdate = true;
                            } else if (pfOption != 0) {
                                pfOption = 0;
                                pfUpdate = true;
                            }

                            if (tempList != null) {
                                String[] tempArray = tempList.split(",");
                                if (tempArray != null && tempArray.length > 0) {
                                    if (pfNumber != 0) {
                                        // keep the current number if it is still offered
                                        boolean foundIt = false;
                                        for (String samplePF : tempArray) {
                                            if (pfNumber == parseIntWithDefault(samplePF, 0)) {
                                                foundIt = true;
                                                break;
                                            }
                                        }
                                        if (!foundIt) {
                                            pfNumber = parseIntWithDefault(tempArray[0], 0);
                                            pfUpdate = true;
                                        }
                                    } else {
                                        pfNumber = parseIntWithDefault(tempArray[0], 0);
                                        pfUpdate = true;
                                    }
                                } else if (pfNumber > 0) {
                                    pfNumber = 0;
                                    pfUpdate = true;
                                }
                                if (!tempList.equals(pfList)) {
                                    pfList = tempList;
                                    saveSubsetOfPreferences();
                                } else if (pfUpdate) {
                                    saveSubsetOfPreferences();
                                }
                            } else if (pfList.length() > 0) {
                                pfNumber = 0;
                                pfList = "";
                                saveSubsetOfPreferences();
                            } else if (pfUpdate) {
                                saveSubsetOfPreferences();
                            }

                            if (assetsUpdate) {
                                sendActivityStatus();
                                saveSystemSettings();
                            }
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (final XmlPullParserException e) {
                Log.d("PULLParser", "XML Pull Parser Exception", e);
            } catch (final IOException e) {
                Log.d("PULLParser", "IO Exception", e);
            }
        }

    }

    InetAddress activeIPAddress;

    byte[] serverPublicKey;
    byte[] clientPublicKey;
    byte[] clientSecretKey;

    byte[] clientTransmitKey;
    byte[] clientReceiveKey;

    byte[] additionalAuthenticatedData;

    discoveryTypes discoveryType;
    boolean serverConnectionIsEncrypted;
    boolean hasUnityProtect;

    UnitySettings unitySettings;

}
