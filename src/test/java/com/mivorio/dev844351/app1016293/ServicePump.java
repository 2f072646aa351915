/*
 * Stands in for Android's service handling under Robolectric. The constructor registers the
 * binders of one AudioService and one AudioCacheService, so the screens' bindService calls connect
 * to them. Tests then call run() or await() to deliver the services the app started and to drain
 * the main looper. await() repeats run() until a condition holds. stop() destroys every service
 * the pump created, and close() in ScreenHelpers calls it at the end of each test.
 */
package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android does for the app and Robolectric leaves out: the screens' bind requests reach one
 * live AudioService and one AudioCacheService, and the services the app starts are run (those two
 * get the command; any other is created for its intent, as Android starts an IntentService).
 */
class ServicePump {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each service is created once, when the pump is constructed, and stays alive until stop(), so
     * binds and commands all reach the same instance.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    private final List<ServiceController<?>> others = new ArrayList<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /** The actions of the intents run, in order. */
    final List<String> actions = new ArrayList<>();

    ServicePump() {
        // The AudioService bind intent carries an action, so only intents with that same action
        // count as binds to it in isBind.
        bind(new Intent("com.mivorio.dev844351.app1016293.audio.action.START", null, app, AudioService.class), audio.get());
        bind(new Intent(app, AudioCacheService.class), cache.get());
    }

    private void bind(Intent intent, Service service) {
        bindIntents.add(intent);
        // The binder from onBind is registered for this intent, so a screen's bindService with an
        // equal intent connects to these instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Runs the services started so far (Robolectric lists a bind among them: a bind starts
     * nothing), then the main thread's due work.
     */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        // Started services are taken from the shadow's queue one at a time until it is empty. A
        // start made during a command is therefore run in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (isBind(intent)) {
                continue;
            }
            actions.add(intent.getAction());
            if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(intent, 0, 1);
            } else {
                // An unknown service is built with its intent, created and started once, and then
                // kept so that stop() can destroy it.
                others.add(Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().startCommand(0, 1));
            }
        }
        // Idling afterwards delivers whatever the commands posted to the main thread, such as
        // broadcasts and UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            // filterEquals compares action, data, type, class and categories but not extras, so a
            // bind intent with extras still matches.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the app until done holds, for up to 10 s.
     */
    void await(String what, Callable<Boolean> done) throws Exception {
        // The loop runs at most 1000 rounds with a 10 ms sleep each, about 10 s plus the time
        // spent in run(). The condition is checked before each round, so a condition that already
        // holds costs no round.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            run();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails with the message
        // given in what.
        assertTrue(what, done.call());
    }

    void stop() {
        for (ServiceController<?> service : others) {
            service.destroy();
        }
        audio.destroy();
        cache.destroy();
    }
}
