package com.google.ads.consent;

import android.content.DialogInterface;

/**
 * Stand-in for the ad-consent SDK's listener that the consent dialog calls when it shows; it does
 * nothing more.
 */
public class ConsentForm$3 implements DialogInterface.OnShowListener {

    final ConsentForm form;

    public ConsentForm$3(ConsentForm form) {
        this.form = form;
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
