package com.cyvevia.unity;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's Google Play services, as a phone that runs this app has them: their
 * availability check answers SUCCESS. Registered for all runs in robolectric.properties.
 */
@Implements(GooglePlayServicesUtil.class)
public class ShadowPlayServicesUtil {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
