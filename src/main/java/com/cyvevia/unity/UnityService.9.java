package com.cyvevia.unity;
import android.app.Service;
import android.net.Uri;
import android.os.Handler;
import android.os.Messenger;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.cyvevia.lowlatency.LOWLATENCY;
import com.un4seen.bass.BASS;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnityService extends Service {
    /**
     * These flags are static, so every instance and thread shares them.
     */
    static AtomicBoolean captureThreadEnabled = new AtomicBoolean();
    static AtomicBoolean audioInitialized = new AtomicBoolean();
    static AtomicBoolean doAudioReset = new AtomicBoolean();

    Messenger activityMessenger = null;
    Messenger userMessenger = null;
    UnitySettings unitySettings;
    netStates netState = netStates.STATE_AUTO_MANUAL_LOGIN;

    /**
     * Rows are groups 0 to 63 and columns are channels 0 to 5. A negative entry means no virtual
     * channel.
     */
    private int[][] groupAndChannelToVirtual;
    /**
     * 16 bytes give 128 virtual channel bits.
     */
    byte[] virtualTransmitMaskArray = new byte[16];
    byte[] tempTransmitMaskArray = new byte[16];
    int tempTransmitMask = 0;
    int receivingTally = 0;
    int nhtimes = 0;

    volatile boolean privateAudio;
    byte[] privateUser;
    Object privateAudioLock;

    volatile requestStates requestState;

    boolean hasUnityProtect;
    boolean forceNoiseGate;
    boolean noiseGateOpenFast;
    boolean noiseGateOpen;
    boolean beingCalled;
    boolean beingPrivateMessaged;
    boolean isLatched;
    boolean activeDucking;
    boolean requestingUnlatch;
    boolean forceKeepalive;
    boolean headsetOn;
    boolean bluetoothHeadsetOn;
    boolean isTalking;

    long lastUnlatchTime;
    long lastTallyTime;
    long lastCalledTime;
    long beepTime;

    class IncomingHandler extends Handler {
        public void notifyRemoteUser(InetAddress inetAddr, final int port, final String tellUser,
                                     final String fromUser, final String toCompany) {
            // InetAddress.toString() starts with "/" when no host name is set, which completes the
            // "http:/" prefix below.
            final String serverAddress = inetAddr.toString();

            // The HTTP request runs on its own thread, so it never blocks the handler's thread.
            Thread thr = new Thread() {
                @Override
                public void run() {
                    Thread.currentThread().setName("Svc Background Thread");
                    Log.d("UBT", "Background thread id is " + Thread.currentThread().getId() +
                            " - " + Thread.currentThread());

                    try {
                        URL notifyUrl;
                        if (toCompany != null && toCompany.length() > 0) {
                            notifyUrl = new URL(String.format("http:/%s:%d/notify?user=%s&from=%s&company=%s",
                                    serverAddress, port, tellUser, fromUser, Uri.encode(toCompany)));
                        } else {
                            notifyUrl = new URL(String.format("http:/%s:%d/notify?user=%s&from=%s",
                                    serverAddress, port, tellUser, fromUser));
                        }
                        // Each of the connect and read waits is capped at 10 s. Failures are
                        // ignored.
                        HttpURLConnection conn = (HttpURLConnection) notifyUrl.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        // Only the request matters; the response is not read
                        conn.getResponseCode();
                    } catch (IOException e) {
                    }
                }
            };
            thr.start();
        }
    }

    class HandleNetwork implements Runnable {
        long lastSendTime, lastAudioTime, lastNonSilence;
        boolean muteHeadset, beepWhileTalking, constantTalkMode, firstTransmitData;

        boolean serverFound, socketError, socketOpen;
        int outputSequence, encodeSampleOffset;

        int ringHead, ringTail, ringBufferSize[];
        byte[][] ringBuffer;

        byte [] sendBuffer;
        byte datagramBuffer [] = new byte [4000];

        DatagramPacket packet;
        DatagramSocket so;

        class MicRunnable implements Runnable {
            public volatile boolean running = true;

            @Override
            public void run() {
                long tid = Thread.currentThread().getId();
                Thread.currentThread().setName("SMT-" + tid + "-"+ nhtimes);
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                Log.d("UBT", "Started mic thread successfully");

                long threadIdCheck = -1;

                // The id seen on the first pass is kept; a pass on any other thread only naps and
                // retries.
                while (running) {
                    long newTid = Thread.currentThread().getId();

                    if (threadIdCheck == -1) {
                        Log.e("UBT", "Setting Mic thread to " + newTid +
                                " - " + Thread.currentThread());
                        threadIdCheck = newTid;
                    } else if (threadIdCheck != newTid) {
                        Log.e("UBT", "Mic thread ID is " + threadIdCheck +
                                " but we got thread ID " + newTid + " - " + Thread.currentThread());
                        nap(10);
                        continue;
                    }

                    long now = SystemClock.elapsedRealtime();

                    // Audio state: disabled stops audio, never started starts it, native audio
                    // lost restarts it, and a reset request stops it and reports 35.
                    if (captureThreadEnabled.get() == false) {
                        if (audioInitialized.get() || LOWLATENCY.IsAudioInitialized()) {
                            stopAudio();
                        }
                    } else if (audioInitialized.get() == false) {
                        startAudio();
                    } else if (LOWLATENCY.IsAudioInitialized() == false) {
                        stopAudio();
                        startAudio();
                    } else if (doAudioReset.get()) {
                        stopAudio();

                        sendActivityMessage(false, 35, 0, 0);
                        doAudioReset.set(false);
                        nap(10);
                        continue;
                    }

                    // In constant talk mode a stop request leaves isTalking set and only ends
                    // private audio; stopTalkingRemote is not handled here.
                    if (constantTalkMode == true) {
                        // A start request is consumed only when not already talking; otherwise it
                        // stays pending.
                        if (requestState == requestStates.startTalking ||
                                requestState == requestStates.startTalkingRemote) {
                            if (isTalking == false) {
                                requestState = requestStates.noRequest;
                                encodeSampleOffset = 0;
                                beepTime = 0;
                                lastNonSilence = now;
                                firstTransmitData = true;
                                isTalking = true;
                            }
                        } else if (requestState == requestStates.stopTalking) {
                            requestState = requestStates.noRequest;
                            // privateAudio is cleared before the user is reset, and the empty
                            // array gives later readers a length of 0.
                            if (privateAudio == true) {
                                privateAudio = false;
                                synchronized (privateAudioLock) {
                                    try {
                                        privateUser = "".getBytes("UTF-8");
                                    } catch (UnsupportedEncodingException uee) {
                                    }
                                }
                            }
                        }
                    } else {
                        if (requestState == requestStates.startTalking ||
                                requestState == requestStates.startTalkingRemote) {
                            if (isTalking == false) {
                                requestState = requestStates.noRequest;
                                encodeSampleOffset = 0;
                                beepTime = 0;
                                lastNonSilence = now;
                                firstTransmitData = true;
                                isTalking = true;
                            }
                        } else if (requestState == requestStates.stopTalking
                                || requestState == requestStates.stopTalkingRemote) {
                            if (isTalking == true) {
                                requestState = requestStates.noRequest;
                                if (beepWhileTalking == true &&
                                        (headsetOn == true || bluetoothHeadsetOn == true)) {
                                    LOWLATENCY.StartBoop();
                                }
                                activeDucking = false;
                                isTalking = false;
                                lastNonSilence = 0;
                            }
                        }
                    }

                    // A keepalive goes out at most once a second while running. A forced keepalive
                    // goes out once. An unlatch request sends one on every pass until a second
                    // after lastUnlatchTime.
                    if ((so != null && now - lastSendTime >= 1000 &&
                            netState == netStates.STATE_RUNNING) ||
                            forceKeepalive || requestingUnlatch) {
                        forceKeepalive = false;
                        sendKeepalive();
                    }

                    if (requestingUnlatch) {
                        if (now - lastUnlatchTime >= 1000) {
                            requestingUnlatch = false;
                        }
                    }

                    // The tally is dropped after 2 s without an update, and 0 is reported.
                    if (receivingTally > 0) {
                        if (now - lastTallyTime >= 2000) {
                            receivingTally = 0;
                            sendActivityMessage(true, 36,
                                    receivingTally, 0);
                        }
                    }

                    // The called and private-message indications each expire after 500 ms without
                    // renewal.
                    if (beingCalled) {
                        if (now - lastCalledTime >= 500) {
                            beingCalled = false;
                            sendActivityMessage(true, 37, 0, 0);
                        }
                    }

                    if (beingPrivateMessaged) {
                        if (now - lastAudioTime >= 500) {
                            beingPrivateMessaged = false;
                            sendActivityStringsToActivity(activityMessenger,
                                    43, 0, 0,
                                    "", "", "", "", "", "");
                            sendActivityStringsToActivity(userMessenger,
                                    43, 0, 0,
                                    "", "", "", "", "", "");
                        }
                    }

                    LOWLATENCY.SetStateFlags(isLatched, isTalking, muteHeadset, serverFound,
                        constantTalkMode, unitySettings.noiseGateThreshold);

                    // Nothing below runs until both the Java flag and the native side report audio
                    // as up.
                    if (audioInitialized.get() == false || LOWLATENCY.IsAudioInitialized() == false) {
                        nap(50);
                        continue;
                    }

                    if (isTalking) {
                        // The reminder beep repeats every 15 s while talking, and only into a
                        // headset.
                        if (now - beepTime > 15000) {
                            beepTime = now;
                            if (beepWhileTalking == true &&
                                    (headsetOn == true || bluetoothHeadsetOn == true)) {
                                LOWLATENCY.StartBeep();
                            }
                        }
                    } else {
                        // The 1 ms nap keeps the idle loop from spinning.
                        nap(1);
                    }

                    boolean fastGate, slowGate;
                    // Bit 0x01 is the fast gate and bit 0x02 is the slow gate.
                    int gates = LOWLATENCY.GetNoiseGates();
                    fastGate = (gates & 0x01) > 0?true:false;
                    slowGate = (gates & 0x02) > 0?true:false;

                    if (noiseGateOpenFast != fastGate) {
                        noiseGateOpenFast = fastGate;

                        if (noiseGateOpenFast == true) {
                            // A nonzero temporary mask replaces the configured transmit mask.
                            int entireTxMask = tempTransmitMask > 0 ? tempTransmitMask : unitySettings.transmitMask;
                            sendVolumeActivityMessage(50, entireTxMask, 0);
                        } else {
                            sendVolumeActivityMessage(50, 0, 0);
                        }
                    }

                    // forceNoiseGate resends the slow-gate state even when it has not changed.
                    if ((noiseGateOpen != slowGate) || (forceNoiseGate)) {
                        forceNoiseGate = false;
                        noiseGateOpen = slowGate;

                        if (noiseGateOpen == true) {
                            // Private audio reports an open gate with an empty mask.
                            if (privateAudio) {
                                sendActivityMessage(true, 51, 0x00, 0);
                            } else if (tempTransmitMask > 0) {
                                sendActivityMessage(true, 51, tempTransmitMask, 0);
                            } else {
                                int entireTxMask = unitySettings.transmitMask;
                                // The range check keeps activeGroup inside the 64 rows of
                                // groupAndChannelToVirtual.
                                if (unitySettings.activeGroup >= 0 && unitySettings.activeGroup < 64) {
                                    byte []complementArray = new byte[16];
                                    System.arraycopy(virtualTransmitMaskArray, 0, complementArray, 0, 16);

                                    // Clears the active group's own channels from a copy, so that
                                    // what remains is the virtual channels selected outside that
                                    // group.
                                    for (int ch = 0; ch < 6; ch++) {
                                        int virt = groupAndChannelToVirtual[unitySettings.activeGroup][ch];
                                        if (virt >= 0) {
                                            // Each byte of the 16-byte mask holds eight virtual
                                            // channels. For example, virt 13 is byte 1, bit 0x20.
                                            byte posByte = (byte) (1 << (virt % 8));
                                            complementArray[virt / 8] &= (byte) ~posByte;
                                        }
                                    }

                                    // 0x40 is added to the mask reported to the activity when a
                                    // byte of that remainder is still above zero.
                                    for (int i = 0; i < 16; i++) {
                                        if (complementArray[i] > 0) {
                                            entireTxMask |= 0x40;
                                            break;
                                        }
                                    }
                                }
                                sendActivityMessage(true, 51, entireTxMask, 0);
                            }
                        } else {
                            sendActivityMessage(true, 51, 0, 0);
                        }
                    }

                    // The extension after the 21-byte header is a length byte plus the name for
                    // private audio (name length + 1), or 0x10 plus 16 mask bytes for protect
                    // (17). It is 0 otherwise.
                    int rtpOffset = 21, rtpPCount = 0;
                    if (privateAudio == true) {
                        synchronized (privateAudioLock) {
                            rtpPCount = privateUser.length + 1;
                        }
                    } else if (hasUnityProtect == true) {
                        rtpPCount = 17;
                    }

                    int sent = LOWLATENCY.GetAndCompressMicAudio(sendBuffer, firstTransmitData, rtpPCount);

                    if (sent > 0) {
                        int payloadType = 2;

                        if (privateAudio == true) {
                            payloadType = 5;
                        } else if (hasUnityProtect == true) {
                            payloadType = 9;
                        }

                        buildRTPHeader(outputSequence, SystemClock.elapsedRealtime(), 0, payloadType, 0, sendBuffer);
                        // These fields are written after buildRTPHeader, so they hold their final
                        // values.
                        sendBuffer[15] = unitySettings.programVolume;
                        sendBuffer[18] = (byte)(tempTransmitMask > 0?tempTransmitMask: unitySettings.transmitMask);
                        sendBuffer[17] = unitySettings.receiveMask;

                        // The 0x80 flag marks only the first packet of a talk burst.
                        if (firstTransmitData == true) {
                            sendBuffer[16] |= (byte) 0x80;
                            firstTransmitData = false;
                        }

                        if (activeDucking == true) {
                            sendBuffer[16] |= (byte) 0x10;
                            sendBuffer[16] |= (byte) 0x40;
                        }

                        if (requestingUnlatch == true) {
                            sendBuffer[16] |= (byte) 0x20;
                        }

                        // Both reads of privateUser hold the lock so that another thread cannot
                        // swap the array in the middle of a copy.
                        if (privateAudio == true) {
                            synchronized (privateAudioLock) {
                                sendBuffer[21] = (byte) privateUser.length;
                                System.arraycopy(privateUser, 0, sendBuffer, 22, privateUser.length);
                            }
                        } else if (hasUnityProtect == true) {
                            sendBuffer[21] = 0x10;

                            if (tempTransmitMask != 0) {
                                // Unity protect is active on this user and we're only transmitting to one panel
                                // Translate the bit mask to the virtual channel number instead of transmit all

                                // Clear the previous virtual mask
                                for (int i = 0; i < tempTransmitMaskArray.length; i++)
                                    tempTransmitMaskArray[i] = 0;

                                int checkBit = 0x01;
                                // checkBit walks bits 0x01 to 0x20 for channels 0 to 5. Only the
                                // lowest set bit is translated; the loop stops there even when
                                // that channel has no virtual mapping.
                                for (int ch = 0; ch < 6; ch++, checkBit <<= 1) {
                                    if (unitySettings.activeGroup < 0 || unitySettings.activeGroup >= 64)
                                        break;

                                    if ((tempTransmitMask & checkBit) == 0)
                                        continue;

                                    int virt = groupAndChannelToVirtual[unitySettings.activeGroup][ch];
                                    if (virt >= 0) {
                                        byte posByte = (byte) (1 << (virt % 8));
                                        // Plain assignment is enough because the array was just
                                        // cleared and only one bit is ever set.
                                        tempTransmitMaskArray[virt / 8] = posByte;
                                    }
                                    break;
                                }

                                System.arraycopy(tempTransmitMaskArray, 0, sendBuffer, 22,
                                        tempTransmitMaskArray.length);
                            } else {
                                System.arraycopy(virtualTransmitMaskArray, 0, sendBuffer, 22,
                                        virtualTransmitMaskArray.length);
                            }
                        }

                        // Payload length goes out low byte first. For example, sent = 300 (0x012C)
                        // gives 0x2C at 19 and 0x01 at 20.
                        sendBuffer[19] = (byte) BASS.Utils.LOBYTE(BASS.Utils.LOWORD(sent));
                        sendBuffer[20] = (byte) BASS.Utils.HIBYTE(BASS.Utils.LOWORD(sent));

                        // Total datagram size is header, extension and compressed audio. For
                        // example, 21 + 17 + 300 = 338.
                        SendAudioDataToServer(sendBuffer, sent + rtpOffset + rtpPCount);

                        // The sequence is kept to 16 bits, so 65535 is followed by 0.
                        if (++outputSequence > 0xffff) {
                            outputSequence = 0;
                        }
                    }
                }

                // Audio is released whenever the loop ends because running was cleared.
                stopAudio();
                Log.d("UBT", "Exiting mic thread");
            }
        };

        class SocketRunnable implements Runnable {
            boolean gotData;
            int thisRead;
            public volatile boolean running = true;

            @Override
            public void run() {
                long tid = Thread.currentThread().getId();
                Thread.currentThread().setName("SST-" + tid + "-"+ nhtimes);
                Log.d("UBT", "Socket thread id is " + tid +
                        " - " + Thread.currentThread());
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                while (running) {
                    if (socketOpen == true) {
                        try {
                            gotData = true;
                            // A receive timeout only means no packet this round. Every other
                            // failure also sets socketError.
                            so.receive(packet);
                            thisRead = packet.getLength();
                        } catch (SocketTimeoutException ste) {
                            gotData = false;
                        } catch (PortUnreachableException pue) {
                            socketError = true;
                            gotData = false;
                        } catch (IOException ioe) {
                            socketError = true;
                            gotData = false;
                        } catch (Exception e) {
                            socketError = true;
                            gotData = false;
                        }

                        if (gotData == true && thisRead > 0) {
                            int localHead = ringHead;
                            int localTail = ringTail;
                            // One slot always stays empty so that head equal to tail means empty;
                            // with 200 slots at most 199 packets wait. Only this thread moves the
                            // head, so a full ring drops the newest packet.
                            int newHead = (localHead + 1) % 200;

                            if (newHead != localTail) {
                                // The slot is filled and its size stored before the head advances,
                                // so the reader never sees a slot that is only half written.
                                System.arraycopy(
                                        datagramBuffer,
                                        0,
                                        ringBuffer[localHead],
                                        0,
                                        thisRead);

                                ringBufferSize[localHead] = thisRead;
                                ringHead = newHead;
                            } else {
                                Log.d("Unity Svc", "Ran out of room in ring buffer!");
                            }
                        } else {
                            nap(1);
                        }
                    } else {
                        // While the socket is closed the loop naps instead of spinning.
                        nap(5);
                    }
                }

                Log.d("UBT", "Exiting socket thread");
            }
        };

    }
}
