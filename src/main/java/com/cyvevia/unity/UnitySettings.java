/*
 * Holds user, channel-label, mask and volume settings and serializes them in a hand-written field
 * order instead of default serialization. Transmit, receive and priority masks for each group are
 * kept in arrays indexed by activeGroup. The scalar masks are the working copy for the active
 * group: getMasksForActiveGroup loads them, and writeObject copies them back before writing.
 * readObject first resets every field to its default, then reads in exactly the order writeObject
 * writes. From noiseGateThreshold on, each read is guarded so that a stream ending early leaves
 * the remaining defaults in place, which means new fields must be appended at the end of both
 * methods.
 */
package com.cyvevia.unity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.GregorianCalendar;

/**
 * UnitySettings is a Serializable object that holds the current user settings
 */

public class UnitySettings implements Serializable {
    /**
     * A fixed UID keeps stored streams loadable as the class changes, because the custom
     * readObject handles the layout itself.
     */
    private static final long serialVersionUID = 0L;

    static public byte INITIAL_MIC_VOLUME = 32; // microphone volume
    /**
     * Has no initializer, so it is 0 until something assigns it.
     */
    static public int INITIAL_NOISE_GATE_THRESHOLD;

    public int[] plVolumeArray; //volume offset in dB for each partyline/program
    public byte[] stickyTransmitArray; //bit setting set for partylines/programs that are sticky, 1 if sticky
    public byte[] stickyReceiveArray; //bit setting set for partylines/programs that are sticky, 1 if sticky
    public byte[] transmitMaskArray;
    public byte[] receiveMaskArray;
    public byte[] priorityMaskArray;
    public int activeGroup;
    public byte transmitMask;
    public byte receiveMask;
    public byte priorityMask;
    public byte allowedTransmitMask;
    public byte allowedReceiveMask;
    public byte programVolume;
    /**
     * Still written and read so that later fields keep their positions in the stream; micVolumedB
     * holds the level in use.
     */
    public byte micVolumeUnused;
    public int micVolumedB; // dB (0 for unity gain)
    public boolean isAdmin;
    public int noiseGateThreshold; // in dB
    public int cloudPort;
    public String cloudIPAddress;
    public String userName;
    public String password;
    public String userLabel;
    public String channel1Label;
    public String channel2Label;
    public String channel3Label;
    public String channel4Label;
    public String channel5Label;
    public String channel6Label;
    public String channel1Abbreviation;
    public String channel2Abbreviation;
    public String channel3Abbreviation;
    public String channel4Abbreviation;
    public String channel5Abbreviation;
    public String channel6Abbreviation;
    public GregorianCalendar lastLogin;
    public int connectionLostVolume;

    public UnitySettings() {
        initializeSelf();
    }

    /**
     * Shared by the constructor and readObject. Deserialization does not run this class's
     * constructor, so without this call the arrays would be null when readObject reads into them.
     */
    private void initializeSelf() {
        transmitMaskArray = new byte[UnityService.MAX_GROUPS]; // 64 multicast MCN groups
        receiveMaskArray = new byte[UnityService.MAX_GROUPS];
        priorityMaskArray = new byte[UnityService.MAX_GROUPS];
        stickyTransmitArray = new byte[16]; // 16 partylines and programs supported
        stickyReceiveArray = new byte[16];
        plVolumeArray = new int[128];
        cloudPort = UnityService.DEFAULT_PORT;
        cloudIPAddress = "";
        transmitMask = 0x00;
        receiveMask = 0x00;
        priorityMask = 0x00;
        allowedTransmitMask = 0x00;
        allowedReceiveMask = 0x00;
        programVolume = 0x00;
        micVolumeUnused = INITIAL_MIC_VOLUME;
        connectionLostVolume = 0x20;
        isAdmin = false;
        userName = "";
        password = "";
        userLabel = "";
        channel1Label = "";
        channel2Label = "";
        channel3Label = "";
        channel4Label = "";
        channel5Label = "";
        channel6Label = "";
        channel1Abbreviation = "1";
        channel2Abbreviation = "2";
        channel3Abbreviation = "3";
        channel4Abbreviation = "4";
        channel5Abbreviation = "5";
        channel6Abbreviation = "6";
        // Month 0 is January in GregorianCalendar; this epoch date is the "not logged in" value,
        // also set by invalidateLogin.
        lastLogin = new GregorianCalendar(1970, 0, 1);
        noiseGateThreshold = INITIAL_NOISE_GATE_THRESHOLD;
        activeGroup = 0;
    }

    public void invalidateLogin() {
        lastLogin = new GregorianCalendar(1970, 0, 1);
    }

    @Override
    public String toString() {
        // The password is replaced by asterisks so that it never appears in the output.
        return "UnitySettings{" +
                "transmitMask=" + transmitMask +
                ",receiveMask=" + receiveMask +
                ",allowedTransmitMask=" + allowedTransmitMask +
                "allowedReceiveMask=" + allowedReceiveMask +
                "programVolume=" + programVolume +
                "micVolume=" + micVolumedB +
                "isAdmin=" + isAdmin +
                "userName=" + userName +
                "password=***" +
                "userLabel=" + userLabel +
                "channel1Label=" + channel1Label +
                "channel2Label=" + channel2Label +
                "channel3Label=" + channel3Label +
                "channel4Label=" + channel4Label +
                "channel5Label=" + channel5Label +
                "channel6Label=" + channel6Label +
                "lastLogin=" + lastLogin +
                "connectionLostVolume=" + connectionLostVolume +
                "}";
    }

    public void getMasksForActiveGroup() {
        // An out-of-range group leaves the current masks untouched instead of throwing.
        if (activeGroup < 0 || activeGroup >= UnityService.MAX_GROUPS)
            return;
        transmitMask = transmitMaskArray[activeGroup];
        receiveMask = receiveMaskArray[activeGroup];
        priorityMask = priorityMaskArray[activeGroup];
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Writing changes the object itself: edits to the scalar masks are folded into the active
        // group's slot so that the arrays written below include them.
        if (activeGroup >= 0 && activeGroup < UnityService.MAX_GROUPS) {
            transmitMaskArray[activeGroup] = transmitMask;
            receiveMaskArray[activeGroup] = receiveMask;
            priorityMaskArray[activeGroup] = priorityMask;
        }
        // The order of these writes is the stream format, and readObject must mirror it step by
        // step.
        out.writeByte(transmitMask);
        out.writeByte(receiveMask);
        out.writeByte(allowedTransmitMask);
        out.writeByte(allowedReceiveMask);
        out.writeByte(programVolume);
        out.writeByte(micVolumeUnused);
        out.writeBoolean(isAdmin);
        out.writeUTF(userName);
        out.writeUTF(password);
        out.writeUTF(userLabel);
        out.writeUTF(channel1Label);
        out.writeUTF(channel2Label);
        out.writeUTF(channel3Label);
        out.writeUTF(channel4Label);
        out.writeUTF(channel5Label);
        out.writeUTF(channel6Label);
        out.writeObject(lastLogin);
        out.writeInt(noiseGateThreshold);
        out.writeInt(activeGroup);
        out.writeByte(priorityMask);
        out.writeInt(connectionLostVolume);
        // Raw bytes are written with no length, so the reader must know MAX_GROUPS to read each
        // array back.
        out.write(transmitMaskArray);
        out.write(receiveMaskArray);
        out.write(priorityMaskArray);
        out.writeUTF(channel1Abbreviation);
        out.writeUTF(channel2Abbreviation);
        out.writeUTF(channel3Abbreviation);
        out.writeUTF(channel4Abbreviation);
        out.writeUTF(channel5Abbreviation);
        out.writeUTF(channel6Abbreviation);
        out.writeInt(micVolumedB);
        out.writeInt(cloudPort);
        out.writeUTF(cloudIPAddress);
        // Written as objects so that their lengths travel with them; readObject copies only as
        // many entries as fit.
        out.writeObject(stickyTransmitArray);
        out.writeObject(stickyReceiveArray);
        out.writeObject(plVolumeArray);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException, OptionalDataException {
        initializeSelf();
        // readUnsignedByte gives 0..255 and the cast restores the signed byte, so 0xFF is read as
        // 255 and stored as -1, the same bits that were written.
        transmitMask = (byte) in.readUnsignedByte();
        receiveMask = (byte) in.readUnsignedByte();
        allowedTransmitMask = (byte) in.readUnsignedByte();
        allowedReceiveMask = (byte) in.readUnsignedByte(); // byte
        programVolume = (byte) in.readUnsignedByte(); // byte
        micVolumeUnused = (byte) in.readUnsignedByte(); // byte
        isAdmin = in.readBoolean();
        userName = in.readUTF();
        password = in.readUTF();
        userLabel = in.readUTF();
        channel1Label = in.readUTF();
        channel2Label = in.readUTF();
        channel3Label = in.readUTF();
        channel4Label = in.readUTF();
        channel5Label = in.readUTF();
        channel6Label = in.readUTF();
        lastLogin = (GregorianCalendar) in.readObject(); // GregorianCalendar
        // Fields below were appended over time; older streams may end before them
        try {
            // An EOFException is an IOException, so a stream that stops here falls into the catch
            // and the field takes its default. Each later read then fails the same way.
            noiseGateThreshold = in.readInt(); // int
        } catch (IOException e) {
            noiseGateThreshold = INITIAL_NOISE_GATE_THRESHOLD;
        }
        try {
            activeGroup = in.readInt();
        } catch (IOException e) {
            activeGroup = 0;
        }
        try {
            priorityMask = (byte) in.readUnsignedByte();
        } catch (IOException e) {
            priorityMask = 0;
        }
        try {
            connectionLostVolume = in.readInt();
        } catch (IOException e) {
            connectionLostVolume = 0x20;
        }
        try {
            // If the stream has ended, the array keeps the zeros from initializeSelf.
            in.read(transmitMaskArray, 0, UnityService.MAX_GROUPS);
        } catch (IOException e) {
        }
        try {
            in.read(receiveMaskArray, 0, UnityService.MAX_GROUPS);
        } catch (IOException e) {
        }
        try {
            in.read(priorityMaskArray, 0, UnityService.MAX_GROUPS);
        } catch (IOException e) {
        }
        try {
            // Abbreviations read before the stream ends are kept, and the rest keep their "1" to
            // "6" defaults.
            channel1Abbreviation = in.readUTF();
            channel2Abbreviation = in.readUTF();
            channel3Abbreviation = in.readUTF();
            channel4Abbreviation = in.readUTF();
            channel5Abbreviation = in.readUTF();
            channel6Abbreviation = in.readUTF();
        } catch (IOException e) {
        }
        try {
            micVolumedB = in.readInt();
        } catch (IOException e) {
            micVolumedB = 0;
        }
        try {
            // These five reads share one guard. If the stream ends after the port, the port read
            // is discarded and reset to DEFAULT_PORT, while the sticky and volume arrays keep
            // whatever was copied into them before the failure.
            cloudPort = in.readInt();
            cloudIPAddress = in.readUTF();
            byte[] tmpSticky = (byte[]) in.readObject();
            // Copying min(length) handles stored arrays of a different size: a stored 8-entry
            // array fills the first 8 of 16 slots, and the rest stay 0.
            System.arraycopy(tmpSticky, 0, stickyTransmitArray, 0, Math.min(stickyTransmitArray.length, tmpSticky.length));
            tmpSticky = (byte[]) in.readObject();
            System.arraycopy(tmpSticky, 0, stickyReceiveArray, 0, Math.min(stickyReceiveArray.length, tmpSticky.length));
            int[] tmpVolume = (int[]) in.readObject();
            System.arraycopy(tmpVolume, 0, plVolumeArray, 0, Math.min(plVolumeArray.length, tmpVolume.length));
        } catch (IOException e) {
            cloudPort = UnityService.DEFAULT_PORT;
            cloudIPAddress = "";
        }
    }

}
