/*
 * Keeps the list of remembered logins in memory and persists it as one Gson JSON string under the
 * key "lastLoginArray" in the default SharedPreferences. The constructor loads the list at once.
 * Adding or deleting a row rewrites the whole stored string. New entries go to the front, and one
 * is added only when no stored entry has the same description, ignoring case.
 */
package com.cyvevia.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LastLoginHelper {
    ArrayList<LastLogin> lastLoginArray = new ArrayList<>();
    Context context;

    public LastLoginHelper(Context context) {
        this.context = context;
        LoadStoredInformation();
    }

    /**
     * An empty stored string means nothing has been saved; otherwise the parsed JSON replaces the
     * whole list. Gson sets fields directly and does not go through LastLogin's constructor or
     * readObject, so the defaults are applied in the loop below.
     */
    private void LoadStoredInformation() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String prefs = sharedPref.getString("lastLoginArray", "");

        if (prefs.length() > 0) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<LastLogin>>() {
            }.getType();
            lastLoginArray = gson.fromJson(prefs, type);
        } else {
            lastLoginArray.clear();
        }
        // Entries saved before some fields existed come back with those fields null or zero. They
        // get the same defaults readObject uses, so callers can index the arrays without null
        // checks.
        for (LastLogin tmpLogin: lastLoginArray) {
            if (tmpLogin.cloudIPAddress == null) tmpLogin.cloudIPAddress = "";
            if (tmpLogin.cloudPort == 0) tmpLogin.cloudPort = UnityService.DEFAULT_PORT;
            if (tmpLogin.transmitMaskArray == null) tmpLogin.transmitMaskArray = new byte[UnityService.MAX_GROUPS];
            if (tmpLogin.receiveMaskArray == null) tmpLogin.receiveMaskArray = new byte[UnityService.MAX_GROUPS];
            if (tmpLogin.priorityMaskArray == null) tmpLogin.priorityMaskArray = new byte[UnityService.MAX_GROUPS];
            if (tmpLogin.stickyTransmitArray == null) tmpLogin.stickyTransmitArray = new byte[16];
            if (tmpLogin.stickyReceiveArray == null) tmpLogin.stickyReceiveArray = new byte[16];
            if (tmpLogin.plVolumeArray == null) tmpLogin.plVolumeArray = new int[128];
        }
    }

    public int NumberOfPreviousLogins() {
        return lastLoginArray.size();
    }

    /**
     * Returns null for any position outside the list instead of throwing.
     */
    public LastLogin GetItemAtPosition(int position) {
        if (position >= 0 && position < lastLoginArray.size()) {
            return lastLoginArray.get(position);
        } else {
            return null;
        }
    }

    public void DeleteItemAtRow(int row) {
        if (row >= 0 && row < lastLoginArray.size()) {
            lastLoginArray.remove(row);
            SaveLoginArray();
        }
    }

    public void NewPossibleServerEntry(String description, String userName, String password, String companyName, String directIPAddress, String directWifiIPAddress, int directPort,
                                       int directWifiPort, discoveryTypes loginType, UnitySettings loginSettings, int pfNumber) {

        boolean match = false;
        for (LastLogin tmpLogin: lastLoginArray) {
            // Matching uses the raw argument, so a null description never matches and always adds
            // an entry, which the constructor stores as "Unknown". A matching entry is left as it
            // is and is not updated with the new details.
            if (tmpLogin.serverDescription.equalsIgnoreCase(description)) {
                match = true;
                break;
            }
        }
        if (match == false) {
            LastLogin tmpLogin = new LastLogin(description, userName, password, companyName, directIPAddress, directWifiIPAddress, directPort, directWifiPort, loginType,
                    loginSettings, pfNumber);
            // Inserted at index 0, so the newest server appears first.
            lastLoginArray.add(0, tmpLogin);
            SaveLoginArray();
        }
    }

    private void SaveLoginArray() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(lastLoginArray);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lastLoginArray", json);
        // commit writes synchronously and returns once the value is stored.
        editor.commit();
    }

    /**
     * Returns the live list, not a copy. Changes made through it are saved only when a later add
     * or delete rewrites the stored JSON.
     */
    public ArrayList<LastLogin> GetLastLoginList() {
        return lastLoginArray;
    }
}
