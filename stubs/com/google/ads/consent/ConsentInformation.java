package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the ad-consent SDK's consent information; b() tells whether the user is tagged as
 * under the age of consent, which nobody is here.
 */
public class ConsentInformation {

    private static ConsentInformation instance;

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    /**
     * Always false here, whereas the SDK answers from the age tag the app has set.
     */
    public boolean b() {
        return false;
    }
}
