package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the consent form of Google's ad-consent SDK, which is not served here. It holds the
 * members the app reads. The real form loads its page from the network; there is none here, so
 * loading never reaches LOADED and the listener hears the error.
 */
public class ConsentForm {

    public enum LoadState { NOT_READY, LOADING, LOADED }

    public LoadState loadState = LoadState.NOT_READY;
    public final ConsentFormListener listener;
    public final Context context;
    public Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Fails at once, calling b() before load() returns, whereas the SDK's form loads its page
     * asynchronously.
     */
    public void load() {
        loadState = LoadState.LOADING;
        // No consent page can be reached: the load fails.
        loadState = LoadState.NOT_READY;
        listener.b();
    }
}
