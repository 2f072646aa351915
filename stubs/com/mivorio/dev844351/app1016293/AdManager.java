// Stands in for the ad network: it loads no ad, and the container stays empty.
package com.mivorio.dev844351.app1016293;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /**
     * The banner would go into container, which may be null.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * The ads would be fetched again.
     */
    public static void refresh() {
    }
}
