/*
 * Consent-form listener that records the user's consent choice in the application's
 * personalizedAds flag. a() shows the application's consent form as a full-screen dialog with a
 * transparent background. It calls the form listener's b() instead when the form is not LOADED,
 * when ConsentInformation.a(context).b() returns true, or when the dialog does not end up showing.
 * a(ConsentStatus) sets personalizedAds only for PERSONALIZED, and b() clears it.
 */
package com.mivorio.dev844351.app1016293;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class MivorioApplication$1 extends ConsentFormListener {
    final MivorioApplication application;

    MivorioApplication$1(MivorioApplication mivorioApplication) {
        this.application = mivorioApplication;
    }

    @Override
    public final void a() {
        ConsentForm consentForm = this.application.consentForm;
        if (consentForm.loadState != ConsentForm.LoadState.LOADED) {
            consentForm.listener.b();
        } else if (ConsentInformation.a(consentForm.context).b()) {
            consentForm.listener.b();
        } else {
            consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
            consentForm.dialog.show();
            // show() can return without the dialog showing; that case goes to the form listener's
            // b(), as in the two branches above.
            if (!consentForm.dialog.isShowing()) {
                consentForm.listener.b();
            }
        }
    }

    @Override
    public final void a(ConsentStatus consentStatus) {
        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            this.application.personalizedAds = true;
        } else {
            this.application.personalizedAds = false;
        }
    }

    @Override
    public final void b() {
        this.application.personalizedAds = false;
    }
}
