/*
 * Checks LastLoginHelper's saved login list. Entries go newest first, and a description that
 * differs only in case is not added again. Deletions persist into a new helper built on the same
 * context, and an entry saved with missing fields is completed when loaded. Every helper reads and
 * writes the default shared preferences of the Robolectric application.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LastLoginHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Adds a direct-login entry that differs from the others only by its description; the fixed
     * direct port 20200 is what the order check reads back.
     */
    private void add(LastLoginHelper helper, String description) {
        helper.NewPossibleServerEntry(description, "user", "pass", "", "10.0.0.1", "", 20200, 20201,
                discoveryTypes.discoveryDirect, new UnitySettings(), 0);
    }

    @Test
    public void newestFirstUniqueIgnoringCaseAndStored() {
        LastLoginHelper helper = new LastLoginHelper(context);
        add(helper, "Studio A");
        add(helper, "Studio B");
        // Repeats the first description in other case: the count stays two, "Studio B" stays first
        // and position 1 keeps the original case, so the repeat was dropped.
        add(helper, "studio a");
        assertEquals(2, helper.NumberOfPreviousLogins());
        assertEquals("Studio B", helper.GetItemAtPosition(0).serverDescription);
        assertEquals(20200, helper.GetItemAtPosition(1).directPort);

        // A fresh helper reads what was saved; a position past the end gives null.
        LastLoginHelper reloaded = new LastLoginHelper(context);
        assertEquals("Studio A", reloaded.GetItemAtPosition(1).serverDescription);
        assertEquals(null, reloaded.GetItemAtPosition(2));
    }

    @Test
    public void deleteByRowIsSaved() {
        LastLoginHelper helper = new LastLoginHelper(context);
        add(helper, "One");
        add(helper, "Two");
        // Row 5 is past both entries and must change nothing; row 0 is then the newest, "Two", so
        // only "One" remains, in a reloaded helper and in the raw stored string.
        helper.DeleteItemAtRow(5);
        helper.DeleteItemAtRow(0);
        assertEquals("One", new LastLoginHelper(context).GetItemAtPosition(0).serverDescription);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("lastLoginArray", "").contains("One"));
    }

    @Test
    public void oldEntriesAreRepairedOnLoad() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("lastLoginArray", "[{\"serverDescription\":\"Old\",\"cloudPort\":0}]").commit();
        // Loading completes the old entry: the zero cloud port becomes 20101, the missing address
        // becomes empty, and the mask and volume arrays get 64 and 128 slots.
        LastLogin old = new LastLoginHelper(context).GetItemAtPosition(0);
        assertEquals(20101, old.cloudPort);
        assertEquals("", old.cloudIPAddress);
        assertEquals(64, old.transmitMaskArray.length);
        assertEquals(128, old.plVolumeArray.length);
    }
}
