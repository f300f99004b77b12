package com.cyvevia.unity;
import android.app.Service;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.cyvevia.lowlatency.LOWLATENCY;
import com.un4seen.bass.BASS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class UnityService extends Service {
    String registrationId;

    Messenger activityMessenger = null;

    Messenger userMessenger = null;

    String companyName;
    UnitySettings unitySettings;
    int tempTransmitMask = 0;
    int pfNumber = 0;
    int pfOption = 0;
    int audioBoost = 32;
    int pfPosition = 14;
    int pfDuck = 10;
    int privateDuck = 10;
    int priorityDuck = 10;
    /**
     * Bit masks over 128 virtual channels, eight channels per byte.
     */
    byte[] virtualTransmitMaskArray = new byte[16];
    byte[] virtualReceiveMaskArray = new byte[16];
    byte[] virtualPriorityMaskArray = new byte[16];
    byte[] tempTransmitMaskArray = new byte[16];
    /**
     * Indexed as [group 0..63][channel 0..5]; a negative entry means that channel has no virtual
     * number.
     */
    private int[][] groupAndChannelToVirtual;
    int activePort;
    InetAddress activeIPAddress;
    discoveryTypes discoveryType;
    boolean hasUnityProtect;
    boolean serverConnectionIsEncrypted;
    byte[] clientPublicKey;
    byte[] clientTransmitKey;
    boolean splitPF;
    boolean privateBeep;
    boolean beingPrivateMessaged;
    /**
     * Volatile, so a change made on the network thread is seen by other threads without locking.
     */
    volatile boolean receivingPrivateAudio;
    String receivingPrivateUser;
    boolean activeDucking;
    boolean requestingUnlatch;
    boolean isTalking;
    long lastPLAudioTime;
    long lastPrivateAudioTime;

    byte[] additionalAuthenticatedData;
    long userListUDPSegmentExpected;
    long lastUserListUDPData;

    class HandleNetwork implements Runnable {
        DatagramSocket so;

        int bytesRead;
        long thisTime, lastTime, lastAudioTime, lastSendTime;
        boolean firstData;
        int savedPacketID;
        int lastTimeStamp;
        int audioBufferSize;
        byte[] receiveBuffer, loginBuffer, keepaliveBuffer, encryptedBuffer, encryptedAudioBuffer, userRequestBuffer;
        ByteArrayOutputStream userListUDPData;
        boolean muteHeadset = false, socketError;
        DatagramPacket sendPacket, sendAudioPacket;

        private void processAudioData() {
            int privateOffset;
            int lostPackets = 0;
            int timeStamp = byteArrayToInt(receiveBuffer, 4);
            testServerMasks(true);

            thisTime = SystemClock.elapsedRealtime();

            // Bytes 2 and 3 hold the sequence ID, high byte first.
            int ID = BASS.Utils.MAKEWORD(receiveBuffer[3], receiveBuffer[2]);
            // A repeat of the last ID refreshes the timing fields and is dropped before decoding.
            // lastAudioTime is left alone, so duplicates alone do not hold off the 700 ms reset.
            if (savedPacketID == ID) {
                // duplicate packet
                lastTime = thisTime;
                lastTimeStamp = timeStamp;
                return;
            }
            // On the first packet, or after 700 ms of silence, the incoming ID is adopted without
            // counting loss, so a restarted stream is not reported as a burst of lost packets.
            if (firstData || (thisTime - lastAudioTime >= 700)) { // if there's a long gap in the stream, re-initialize
                LOWLATENCY.ResetDecoders();
                savedPacketID = BASS.Utils.MAKEWORD(receiveBuffer[3], receiveBuffer[2]);
                firstData = false;
                if (thisTime - lastAudioTime >= 700) {
                    LOWLATENCY.ResetAllValues();
                }
            } else {
                savedPacketID++;
                // Sequence numbers are 16 bits and wrap, so the expected ID after 65535 is 0.
                savedPacketID &= 0xffff;
                if (savedPacketID != ID) {
                    lostPackets = ID - savedPacketID;
                    // Distance forward modulo 65536: if 65535 was expected and 2 arrived, -65533 +
                    // 65536 gives 3 lost.
                    if (lostPackets < 0) lostPackets += 65536;
                    Log.d("Unity Svc", "Packet loss, got " + ID + ", expected " + savedPacketID + ", last was " + ((savedPacketID - 1) & 0xffff) + ", lost " + lostPackets + ", time " + (thisTime - lastTime));
                    // A packet just behind the expected one lands near 65536 (expected 100, got 99
                    // gives 65535). So anything over 64000 counts as late: the tracker moves to
                    // its ID and the packet is not decoded.
                    if (lostPackets > 64000) { // out of order packet from the past
                        savedPacketID = ID;
                        return;
                    }
                    savedPacketID = ID;
                }
            }
            switch (receiveBuffer[13]) {
                case 5: // special PL audio with peer name
                    // Read as a signed byte, so lengths above 127 come out negative and take the
                    // no-name path.
                    int nameLength = receiveBuffer[21];
                    if (nameLength <= 0) { // no private sender: clear private state and drop the packet
                        receivingPrivateAudio = false;
                        if (beingPrivateMessaged) {
                            beingPrivateMessaged = false;
                            sendActivityStringsToActivity(activityMessenger, 43, 0, 0, "", "", "", "", "", "");
                            sendActivityStringsToActivity(userMessenger, 43, 0, 0, "", "", "", "", "", "");
                        }
                        return;
                    }
                    // The name starts at byte 22, after its length byte at 21, and must fit within
                    // the bytes actually received.
                    if (22 + nameLength > bytesRead) { // name runs past the end of the packet
                        return;
                    }
                    String privateUser = new String(receiveBuffer, 22, nameLength);
                    boolean newPrivateUser = false;
                    // receivingPrivateUser must not be null here.
                    if (!receivingPrivateUser.equals(privateUser)) {
                        receivingPrivateUser = privateUser;
                        newPrivateUser = true;
                    }
                    // The decoder skips the length byte plus the name.
                    privateOffset = nameLength + 1;
                    // The private beep plays only when no private audio arrived for 5 seconds.
                    if (thisTime - lastPrivateAudioTime >= 5000 && privateBeep)
                        LOWLATENCY.StartPrivate();
                    lastPrivateAudioTime = thisTime;
                    receivingPrivateAudio = true;
                    // update private message display
                    if (!beingPrivateMessaged || newPrivateUser) {
                        if (!beingPrivateMessaged && !newPrivateUser) {
                            beingPrivateMessaged = true;
                        }
                        sendActivityStringsToActivity(activityMessenger, 43, 1, 0, "user", receivingPrivateUser, "", "", "", "");
                        sendActivityStringsToActivity(userMessenger, 43, 1, 0, "user", receivingPrivateUser, "", "", "", "");
                    }
                    break;
                case 9: // audio carrying an offset byte at position 21
                    int offsetByte = receiveBuffer[21];
                    // Same bounds rule as the name in type 5: a negative byte, or one reaching
                    // past bytesRead, drops the packet.
                    if (offsetByte < 0 || 22 + offsetByte > bytesRead) { // offset runs past the end of the packet
                        return;
                    }
                    privateOffset = offsetByte + 1;
                    if (receivingPrivateAudio)
                        receivingPrivateUser = "";
                    if (beingPrivateMessaged) { // send message to close live private messaging
                        beingPrivateMessaged = false;
                        sendActivityStringsToActivity(activityMessenger, 43, 0, 0, "", "", "", "", "", "");
                        sendActivityStringsToActivity(userMessenger, 43, 0, 0, "", "", "", "", "", "");
                    }
                    receivingPrivateAudio = false;
                    break;
                default:
                    privateOffset = 0;
                    if (receivingPrivateAudio)
                        receivingPrivateUser = "";
                    if (beingPrivateMessaged) { // send message to close live private messaging
                        beingPrivateMessaged = false;
                        sendActivityStringsToActivity(activityMessenger, 43, 0, 0, "", "", "", "", "", "");
                        sendActivityStringsToActivity(userMessenger, 43, 0, 0, "", "", "", "", "", "");
                    }
                    receivingPrivateAudio = false;
                    break;
            }
            // Split PF is passed only while a PF option is active.
            LOWLATENCY.ProcessAudio(receiveBuffer, bytesRead, lostPackets, privateOffset, isTalking, muteHeadset, (pfOption > 0) && splitPF, pfPosition, audioBoost, pfDuck, privateDuck, unitySettings.programVolume, beingPrivateMessaged);
            lastAudioTime = thisTime;
            lastPLAudioTime = thisTime;

            lastTimeStamp = timeStamp;
            lastTime = thisTime;
        }

        /**
         * Fills the 21-byte header (bytes 0 to 20) shared by every outgoing packet; any payload
         * starts at byte 21. Bytes 15 to 20 are zeroed here, and callers that carry a length
         * overwrite 19 and 20.
         */
        public void buildRTPHeader(int sequence, long txTime, long rxTime, int deviceType, int audioCount, byte[] sendBuffer) {
            int timeStamp;

            // RTP version 2 in the top two bits.
            sendBuffer[0] = (byte) 0x80;
            sendBuffer[1] = (byte) 0x69;
            sendBuffer[2] = (byte) BASS.Utils.HIBYTE(sequence);
            sendBuffer[3] = (byte) BASS.Utils.LOBYTE(sequence);
            // Only the low 32 bits of txTime are sent, high byte first in bytes 4 to 7.
            timeStamp = (int) txTime;
            sendBuffer[4] = (byte) BASS.Utils.HIBYTE(BASS.Utils.HIWORD(timeStamp));
            sendBuffer[5] = (byte) BASS.Utils.LOBYTE(BASS.Utils.HIWORD(timeStamp));
            sendBuffer[6] = (byte) BASS.Utils.HIBYTE(BASS.Utils.LOWORD(timeStamp));
            sendBuffer[7] = (byte) BASS.Utils.LOBYTE(BASS.Utils.LOWORD(timeStamp));
            // Truncated to one byte, so sizes above 255 wrap.
            sendBuffer[8] = (byte) audioBufferSize;  // tell the server the audio buffer size
            sendBuffer[12] = 9;
            sendBuffer[13] = (byte) deviceType;
            sendBuffer[14] = (byte) audioCount;
            sendBuffer[15] = 0;
            sendBuffer[16] = 0;
            sendBuffer[17] = 0;
            sendBuffer[18] = 0;
            sendBuffer[19] = 0;
            sendBuffer[20] = 0;
            // Byte 9 carries the PF number minus one, or 64 when none is chosen, with bit 7 for
            // split; pfNumber 3 with split gives 0x82.
            if (pfOption == 0) { // PL stream number
                sendBuffer[10] = 0;
                sendBuffer[9] = 0;
            } else {
                // Duck levels share a byte with flag 0x10, so they must stay within 0 to 15; the
                // default 10 goes out as 0x1A.
                sendBuffer[10] = (byte) (pfDuck | 0x10); // flag PF duck
                if (pfNumber <= 0) {
                    sendBuffer[9] = 64;
                } else {
                    sendBuffer[9] = (byte) (pfNumber - 1);
                }
                if (splitPF)
                    sendBuffer[9] |= 0x80;
            }
            sendBuffer[11] = (byte) (0x10 | privateDuck); // private duck level with flag
        }

        /**
         * Returns the 32-character upper-case hex MD5 of the string's bytes in the platform
         * default charset, or "" if MD5 is unavailable.
         */
        public String md5(String string) {

            try {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                md.update(string.getBytes());

                byte[] byteData = md.digest();

                //convert the byte to hex format method
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < byteData.length; i++) {
                    String hex = Integer.toHexString(0xff & byteData[i]);
                    while (hex.length() < 2) hex = "0" + hex;
                    sb.append(hex);
                }
                return sb.toString().toUpperCase();
            } catch (java.security.NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Without UnityProtect the keepalive is 32 bytes. With it, byte 32 holds the mask length
         * 16. Bytes 33-48 carry the transmit mask, 49-64 the receive mask and 65-80 the priority
         * mask. 128 volume bytes follow from 81, for 209 bytes in all, so keepaliveBuffer must
         * hold that many.
         */
        public void sendKeepalive() {
            int keepaliveSize = 32;
            int deviceType = hasUnityProtect ? 8 : 3;
            buildRTPHeader(0, 0, 0, deviceType, 0, keepaliveBuffer);
            keepaliveBuffer[15] = unitySettings.programVolume;
            keepaliveBuffer[17] = unitySettings.receiveMask;
            // A temporary transmit mask overrides the saved one while it is non-zero.
            keepaliveBuffer[18] = (tempTransmitMask > 0) ? (byte) tempTransmitMask : unitySettings.transmitMask;
            keepaliveBuffer[21] = (byte) unitySettings.activeGroup;
            keepaliveBuffer[22] = ' ';
            keepaliveBuffer[23] = ' ';
            keepaliveBuffer[24] = ' ';
            keepaliveBuffer[25] = ' ';
            keepaliveBuffer[26] = ' ';
            keepaliveBuffer[27] = ' ';
            keepaliveBuffer[28] = ' ';
            keepaliveBuffer[29] = ' ';
            keepaliveBuffer[30] = (byte) priorityDuck;
            keepaliveBuffer[31] = unitySettings.priorityMask;


            if (hasUnityProtect) {
                keepaliveBuffer[32] = 16;
                if (tempTransmitMask != 0) { //convert temp transmit mask to virtual
                    for (int x = 0; x < tempTransmitMaskArray.length; x++)
                        tempTransmitMaskArray[x] = 0;

                    // Only the six channel bits of the active group are examined; a group outside
                    // 0..63 leaves the mask empty.
                    for (int ch = 0, msk = 1; ch < 6; ch++, msk = msk << 1) {
                        if (unitySettings.activeGroup < 0 || unitySettings.activeGroup >= 64)
                            continue;
                        if ((tempTransmitMask & msk) > 0) {
                            if (groupAndChannelToVirtual[unitySettings.activeGroup][ch] >= 0) {
                                // Virtual channel v sets bit v % 8 of byte v / 8, so channel 13
                                // sets 0x20 in byte 1. A negative mapping sets nothing.
                                byte tmp = (byte) (1 << groupAndChannelToVirtual[unitySettings.activeGroup][ch] % 8);
                                tempTransmitMaskArray[groupAndChannelToVirtual[unitySettings.activeGroup][ch] / 8] = tmp;
                            }
                            break; // only the first selected channel is used
                        }
                    }
                    System.arraycopy(tempTransmitMaskArray, 0, keepaliveBuffer, 33, tempTransmitMaskArray.length);
                } else {
                    System.arraycopy(virtualTransmitMaskArray, 0, keepaliveBuffer, 33, tempTransmitMaskArray.length);
                }
                System.arraycopy(virtualReceiveMaskArray, 0, keepaliveBuffer, 49, virtualReceiveMaskArray.length);
                System.arraycopy(virtualPriorityMaskArray, 0, keepaliveBuffer, 65, virtualPriorityMaskArray.length);
                int tmpIndex = 49 + 32;
                for (int i = 0; i < 128; i++) {
                    // Each volume is offset by 32 before being narrowed to a byte.
                    keepaliveBuffer[tmpIndex++] = (byte) (unitySettings.plVolumeArray[i] + 32);
                }
                keepaliveSize = tmpIndex;
            }
            // Flag bits are ORed into byte 16 after buildRTPHeader has zeroed it, so the header
            // must be built first.
            if (activeDucking) {
                keepaliveBuffer[16] |= 0x10; // duck flag
                keepaliveBuffer[16] |= 0x40;
            }
            if (requestingUnlatch)
                keepaliveBuffer[16] |= 0x20; // unlatch flag
            SendDataToServer(keepaliveBuffer, keepaliveSize);
        }

        public void sendUserListRequest() {
            buildRTPHeader(0, 0, 0, 6, 0, userRequestBuffer);
            // Resets the user-list reassembly state and expects segment 1 before the request goes
            // out.
            userListUDPData.reset();
            lastUserListUDPData = SystemClock.elapsedRealtime();
            userListUDPSegmentExpected = 1;
            // Header only, device type 6, no payload.
            SendDataToServer(userRequestBuffer, 21);
        }

        /**
         * Formats up to len bytes as space-separated two-digit hex and never reads past the array.
         */
        private String HexString(byte[] b, int len) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < Math.min(b.length, len); i++) {
                byte b1 = b[i];
                if (i > 0) {
                    builder.append(String.format(" %02x", b1 & 0xFF));
                } else {
                    builder.append(String.format("%02x", b1 & 0xFF));
                }
            }
            return builder.toString();
        }

        public void sendLoginMessage() {
            String loginString = "";
            String localeName = Locale.getDefault().toString();
            if (localeName == null || localeName.length() == 0)
                localeName = "en_US";
            loginString += "<?xml version=\"1.0\" encoding=\"UTF-8\"?><userinfo ";
            // Name, password and company are sent only as MD5 of the upper-cased text, so they
            // match regardless of case.
            loginString += String.format("name=\"%s\"", md5(unitySettings.userName.toUpperCase()));
            loginString += String.format(" password=\"%s\"", md5(unitySettings.password.toUpperCase()));
            // Company is sent only for cloud discovery.
            if (discoveryType == discoveryTypes.discoveryCloud) {
                loginString += String.format(" company=\"%s\"", md5(companyName.toUpperCase()));
            }
            loginString += " devicetype=\"2\"";
            loginString += String.format(" devicetoken=\"%s\"", registrationId);
            loginString += String.format(" locale=\"%s\"", localeName);
            loginString += "/>";

            byte[] data;
            try {
                data = loginString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Nothing is sent if the text cannot be encoded.
                return;
            }
            buildRTPHeader(0, 0, 0, 1, 0, loginBuffer);
            System.arraycopy(data, 0, loginBuffer, 21, data.length);
            // The payload length is written low byte first, unlike the big-endian header fields,
            // and lengths over 65535 lose their high bits. loginBuffer must hold 21 plus the
            // encoded length.
            loginBuffer[19] = (byte) BASS.Utils.LOBYTE(data.length);
            loginBuffer[20] = (byte) BASS.Utils.HIBYTE(data.length);
            SendDataToServer(loginBuffer, 21 + data.length);
        }

        /**
         * Used for all control packets; loginSize is the plaintext length whatever the packet.
         */
        private void SendDataToServer(byte[] buffer, int loginSize) {
            if (serverConnectionIsEncrypted) {
                encryptedBuffer[0] = (byte) 0x83; // encrypted packet marker
                // marker + 12 byte IV + ciphertext with 16 byte auth tag
                SecretKeySpec keySpec = new SecretKeySpec(clientTransmitKey, 0, 32, "AES");
                try {
                    // Each init without parameters has the provider pick a fresh IV, which is read
                    // back and sent so the receiver can decrypt.
                    Cipher GCMcipher = Cipher.getInstance("AES_256/GCM/NoPadding");
                    GCMcipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    GCMcipher.updateAAD(additionalAuthenticatedData);
                    byte[] iv = GCMcipher.getIV().clone();
                    // Ciphertext plus the 16-byte tag goes from byte 13, so encryptedBuffer needs
                    // 13 + size + 16 bytes.
                    int len = GCMcipher.doFinal(buffer, 0, loginSize, encryptedBuffer, 13);
                    System.arraycopy(iv, 0, encryptedBuffer, 1, 12);
                    sendPacket.setData(encryptedBuffer, 0, len + 13);
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException ignored) {
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (ShortBufferException e) {
                    e.printStackTrace();
                }
            } else {
                sendPacket.setData(buffer, 0, loginSize);
            }
            sendPacket.setAddress(activeIPAddress);
            sendPacket.setPort(activePort);
            try {
                so.send(sendPacket);
            } catch (IOException ex) {
                socketError = true;
            } catch (Exception e) {
                socketError = true;
            }
            lastSendTime = SystemClock.elapsedRealtime();
        }

        /**
         * Same framing as SendDataToServer, but with its own packet and buffer, so audio and
         * control sends never share a DatagramPacket or encryption buffer.
         */
        private void SendAudioDataToServer(byte[] buffer, int size) {
            if (serverConnectionIsEncrypted) {
                encryptedAudioBuffer[0] = (byte) 0x83; // encrypted packet marker
                // marker + 12 byte IV + ciphertext with 16 byte auth tag
                SecretKeySpec keySpec = new SecretKeySpec(clientTransmitKey, 0, 32, "AES");
                try {
                    Cipher GCMcipher = Cipher.getInstance("AES_256/GCM/NoPadding");
                    GCMcipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    GCMcipher.updateAAD(additionalAuthenticatedData);
                    byte[] iv = GCMcipher.getIV().clone();
                    int len = GCMcipher.doFinal(buffer, 0, size, encryptedAudioBuffer, 13);
                    System.arraycopy(iv, 0, encryptedAudioBuffer, 1, 12);
                    sendAudioPacket.setData(encryptedAudioBuffer, 0, len + 13);
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException ignored) {
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (ShortBufferException e) {
                    e.printStackTrace();
                }
            } else {
                sendAudioPacket.setData(buffer, 0, size);
            }
            sendAudioPacket.setAddress(activeIPAddress);
            sendAudioPacket.setPort(activePort);
            try {
                so.send(sendAudioPacket);
            } catch (IOException ex) {
                socketError = true;
            } catch (Exception e) {
                socketError = true;
            }
            lastSendTime = SystemClock.elapsedRealtime();
        }

        /**
         * Always sent in plain text, whatever serverConnectionIsEncrypted says.
         */
        public void sendHello() {
            byte buf[] = "hello".getBytes(StandardCharsets.UTF_8);

            sendPacket.setData(buf, 0, buf.length);
            sendPacket.setAddress(activeIPAddress);
            sendPacket.setPort(activePort);
            try {
                so.send(sendPacket);
            } catch (IOException ex) {
                socketError = true;
            } catch (Exception e) {
                socketError = true;
                Log.d("Unity Svc", "Can't send hello packet code " + e.toString());
            }
            lastSendTime = SystemClock.elapsedRealtime();
        }

        /**
         * Always plain: marker 0x81, a key length of 32 high byte first, then the first 32 bytes
         * of clientPublicKey, which must hold at least that many.
         */
        public void sendPublicKey() {
            byte[] buffer = new byte[35];

            buffer[0] = (byte) 0x81; // public key packet marker
            buffer[1] = 0; // key length, first byte
            buffer[2] = 32; // key length, second byte
            System.arraycopy(clientPublicKey, 0, buffer, 3, 32);
            sendPacket.setData(buffer, 0, 35);
            sendPacket.setAddress(activeIPAddress);
            sendPacket.setPort(activePort);
            try {
                so.send(sendPacket);
            } catch (IOException ex) {
                socketError = true;
            } catch (Exception e) {
                socketError = true;
                Log.d("Unity Svc", "Can't send public key code " + e.toString());
            }
            lastSendTime = SystemClock.elapsedRealtime();
        }

        /**
         * An interrupt or a negative delay just ends the nap early; the interrupt status is not
         * restored.
         */
        public void nap(long delay) {
            try {
                Thread.sleep(delay);
            } catch (IllegalArgumentException | InterruptedException ignored_) {
            }
        }
    }

}
