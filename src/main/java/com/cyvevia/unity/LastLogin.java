/*
 * Holds one remembered server login: connection details, credentials, and a snapshot of the
 * channel and volume settings taken from a UnitySettings at construction. The constructor clones
 * the settings arrays, so the snapshot stays the same when the live settings change. writeObject
 * and readObject define a custom Java serialization layout with a fixed field order. readObject
 * accepts streams that end after the basic connection fields, and it keeps the array lengths fixed
 * whatever length was stored.
 */
package com.cyvevia.unity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class LastLogin implements Serializable {
    public String serverDescription;
    public String userName;
    public String password;
    public String companyName;
    public String directIPAddress;
    public String directWifiIPAddress;
    public int directPort;
    public int directWifiPort;
    /**
     * Written to the stream as its ordinal; readObject turns any ordinal other than
     * discoveryDirect or discoveryCloud back into discoveryBonjour.
     */
    public discoveryTypes loginType;

    public byte allowedTransmitMask;
    public byte allowedReceiveMask;
    public byte transmitMask;
    public byte receiveMask;
    public byte programVolume;

    public int activeGroup;

    public int cloudPort;
    public String cloudIPAddress;

    /**
     * The lengths set here (MAX_GROUPS, 16 and 128) are the lengths readObject copies stored
     * arrays into; the constructor instead replaces these arrays with clones of the settings'
     * arrays, keeping their lengths.
     */
    public byte[] transmitMaskArray = new byte[UnityService.MAX_GROUPS];
    public byte[] receiveMaskArray = new byte[UnityService.MAX_GROUPS];
    public byte[] priorityMaskArray = new byte[UnityService.MAX_GROUPS];
    public byte[] stickyTransmitArray = new byte[16];
    public byte[] stickyReceiveArray = new byte[16];
    public int[] plVolumeArray = new int[128];

    public byte priorityMask;
    public int pfNumber;

    /**
     * loginSettings must not be null, since its fields are read unconditionally. A null
     * description becomes "Unknown" and other null strings become empty, because writeObject
     * passes them to writeUTF, which cannot write null.
     */
    public LastLogin(String description, String userName, String password, String companyName, String directIPAddress, String directWifiIPAddress, int directPort, int directWifiPort,
              discoveryTypes loginType, UnitySettings loginSettings, int pfNumber) {

        if (description == null) description = "Unknown";
        if (userName == null) userName = "";
        if (password == null) password = "";
        if (companyName == null) companyName = "";
        if (directIPAddress == null) directIPAddress = "";
        if (directWifiIPAddress == null) directWifiIPAddress = "";

        serverDescription = description;
        this.userName = userName;
        this.password = password;
        this.companyName = companyName;
        this.directIPAddress = directIPAddress;
        this.directWifiIPAddress = directWifiIPAddress;
        // The caller's ports are kept only for discoveryDirect. For any other login type both
        // ports are stored as UnityService.DEFAULT_PORT, so a Bonjour login passed port 5000
        // stores DEFAULT_PORT.
        this.directPort = loginType == discoveryTypes.discoveryDirect ? directPort : UnityService.DEFAULT_PORT;
        this.directWifiPort = loginType == discoveryTypes.discoveryDirect ? directWifiPort : UnityService.DEFAULT_PORT;
        this.loginType = loginType;

        allowedTransmitMask = loginSettings.allowedTransmitMask;
        allowedReceiveMask = loginSettings.allowedReceiveMask;
        transmitMask = loginSettings.transmitMask;
        receiveMask = loginSettings.receiveMask;
        programVolume = loginSettings.programVolume;
        activeGroup = loginSettings.activeGroup;
        cloudPort = loginSettings.cloudPort;
        cloudIPAddress = loginSettings.cloudIPAddress;
        priorityMask = loginSettings.priorityMask;
        // Cloning gives this entry its own arrays, so later edits to the live settings arrays do
        // not alter the remembered login.
        transmitMaskArray = loginSettings.transmitMaskArray.clone();
        receiveMaskArray = loginSettings.receiveMaskArray.clone();
        priorityMaskArray = loginSettings.priorityMaskArray.clone();
        stickyTransmitArray = loginSettings.stickyTransmitArray.clone();
        stickyReceiveArray = loginSettings.stickyReceiveArray.clone();
        plVolumeArray = loginSettings.plVolumeArray.clone();

        this.pfNumber = pfNumber;
    }

    /**
     * Writes the fields in a fixed order that readObject reads back one for one. Adding, removing
     * or reordering a write here without the same change in readObject misreads every later field.
     * Gson, which LastLoginHelper uses, does not call this method.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(serverDescription);
        out.writeUTF(userName);
        out.writeUTF(password);
        out.writeUTF(companyName);
        out.writeUTF(directIPAddress);
        out.writeUTF(directWifiIPAddress);
        out.writeInt(directPort);
        out.writeInt(directWifiPort);
        out.writeInt(loginType.ordinal());

        out.writeByte(allowedTransmitMask);
        out.writeByte(allowedReceiveMask);
        out.writeByte(transmitMask);
        out.writeByte(receiveMask);
        // priorityMask is written between receiveMask and programVolume, not in declaration order,
        // and readObject expects it there.
        out.writeByte(priorityMask);
        out.writeByte(programVolume);

        out.writeInt(pfNumber);
        out.writeInt(activeGroup);

        out.writeInt(cloudPort);
        out.writeUTF(cloudIPAddress);

        // Arrays are written as objects, so their stored length travels with them and readObject
        // can accept a length different from the current one.
        out.writeObject(transmitMaskArray);
        out.writeObject(receiveMaskArray);
        out.writeObject(priorityMaskArray);
        out.writeObject(stickyTransmitArray);
        out.writeObject(stickyReceiveArray);
        out.writeObject(plVolumeArray);
    }

    /**
     * Reads in exactly writeObject's order. The fields up to and including the login type must be
     * present, or the exception propagates. A failure after that is caught below.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, OptionalDataException
    {
        serverDescription = in.readUTF();
        userName = in.readUTF();
        password = in.readUTF();
        companyName = in.readUTF();
        directIPAddress = in.readUTF();
        directWifiIPAddress = in.readUTF();
        directPort = in.readInt();
        directWifiPort = in.readInt();

        int loginTypeOrdinal = in.readInt();
        // Comparing against each ordinal, instead of indexing values(), turns an ordinal that
        // matches neither case into discoveryBonjour instead of throwing.
        if (loginTypeOrdinal == discoveryTypes.discoveryDirect.ordinal()) { loginType = discoveryTypes.discoveryDirect; }
        else if (loginTypeOrdinal == discoveryTypes.discoveryCloud.ordinal())  { loginType = discoveryTypes.discoveryCloud; }
        else { loginType = discoveryTypes.discoveryBonjour; }

        // Field initializers do not run during deserialization.
        if (transmitMaskArray == null) transmitMaskArray = new byte[UnityService.MAX_GROUPS];
        if (receiveMaskArray == null) receiveMaskArray = new byte[UnityService.MAX_GROUPS];
        if (priorityMaskArray == null) priorityMaskArray = new byte[UnityService.MAX_GROUPS];
        if (stickyTransmitArray == null) stickyTransmitArray = new byte[16];
        if (stickyReceiveArray == null) stickyReceiveArray = new byte[16];
        if (plVolumeArray == null) plVolumeArray = new int[128];

        // An IOException anywhere in this block keeps the values read before it. Fields not yet
        // read keep their Java default of zero, and arrays not yet read stay as the zeroed arrays
        // allocated above.
        try {

            allowedTransmitMask = in.readByte();
            allowedReceiveMask = in.readByte();
            transmitMask = in.readByte();
            receiveMask = in.readByte();
            priorityMask = in.readByte();
            programVolume = in.readByte();

            pfNumber = in.readInt();
            activeGroup = in.readInt();

            cloudPort = in.readInt();
            cloudIPAddress = in.readUTF();

            byte[] tmpTransmitMaskArray = (byte[])in.readObject();
            // Copies at most the current length. With stickyTransmitArray at 16, a stored array of
            // 10 fills entries 0 to 9 and leaves 10 to 15 zero, and a stored array of 20
            // contributes only its first 16 entries.
            System.arraycopy(tmpTransmitMaskArray, 0, transmitMaskArray, 0, Math.min(transmitMaskArray.length, tmpTransmitMaskArray.length));
            byte[] tmpReceiveMaskArray = (byte[])in.readObject();
            System.arraycopy(tmpReceiveMaskArray, 0, receiveMaskArray, 0, Math.min(receiveMaskArray.length, tmpReceiveMaskArray.length));
            byte[] tmpPriorityMaskArray = (byte[])in.readObject();
            System.arraycopy(tmpPriorityMaskArray, 0, priorityMaskArray, 0, Math.min(priorityMaskArray.length, tmpPriorityMaskArray.length));
            byte[] tmpStickyTransmitArray = (byte[])in.readObject();
            System.arraycopy(tmpStickyTransmitArray, 0, stickyTransmitArray, 0, Math.min(stickyTransmitArray.length, tmpStickyTransmitArray.length));
            byte[] tmpStickyReceiveArray = (byte[])in.readObject();
            System.arraycopy(tmpStickyReceiveArray, 0, stickyReceiveArray, 0, Math.min(stickyReceiveArray.length, tmpStickyReceiveArray.length));
            int[] tmpPLVolumeArray = (int[])in.readObject();
            System.arraycopy(tmpPLVolumeArray, 0, plVolumeArray, 0, Math.min(plVolumeArray.length, tmpPLVolumeArray.length));

        } catch (IOException ex)
        {
            /// Older stored data lacks the remaining fields; fall back to the cloud defaults.
            cloudIPAddress = "";
            // The port falls back to DEFAULT_PORT rather than zero, the same value LastLoginHelper
            // substitutes for a zero port.
            cloudPort = UnityService.DEFAULT_PORT;
        }
    }
};
