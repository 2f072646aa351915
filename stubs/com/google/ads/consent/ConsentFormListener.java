package com.google.ads.consent;

/**
 * Stand-in for the ad-consent SDK's form listener: a() when the form has loaded, a(status) when it
 * was closed with a status, b() on an error.
 */
public abstract class ConsentFormListener {

    public void a() {
    }

    public void a(ConsentStatus consentStatus) {
    }

    public void b() {
    }
}
