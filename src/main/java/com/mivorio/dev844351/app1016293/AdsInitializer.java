/*
 * Creates the consent form with MivorioApplication$1 as its listener, keeps it in app.consentForm,
 * and starts loading it.
 */
package com.mivorio.dev844351.app1016293;

import com.google.ads.consent.ConsentForm;

/**
 * Loads the ad-consent form; its listener records whether personalized ads are allowed.
 */
class AdsInitializer {

	static void initialize(MivorioApplication app) {
		app.consentForm = new ConsentForm(app, new MivorioApplication$1(app));
		app.consentForm.load();
	}
}
