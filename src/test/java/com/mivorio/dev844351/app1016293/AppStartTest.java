/*
 * Checks the application's start-up state and how AudioService reacts when the app's last screen
 * stops, both under Robolectric with the real MivorioApplication.
 */
package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.ads.consent.ConsentForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithItsInitializersAndNoPersonalizedAds() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, MivorioApplication.getAppContext());
        // The consent form's listener is the application's own MivorioApplication$1, and no form
        // has been loaded yet.
        assertTrue(app.consentForm.listener instanceof MivorioApplication$1);
        assertEquals(ConsentForm.LoadState.NOT_READY, app.consentForm.loadState);
        assertFalse(app.personalizedAds);
        assertNotNull(MivorioApplication.foregroundListener);
    }

    @Test
    public void inTheBackgroundAnIdlePlayerStopsAndAPlayingOneGoesForeground() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        ActivityController<Activity000> screen = Robolectric.buildActivity(Activity000.class).setup();
        // One started screen counts as 1; stopping it while nothing plays stops AudioService.
        assertEquals(1, app.activityCount);
        screen.stop();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AudioService.class.getName(), stopped.getComponent().getClassName());

        AudioService service = controller.get();
        // Lets ShadowMediaPlayer prepare this path: 60000 ms long and prepared without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        service.setPlaylist(new Playlist.PlaylistBuilder(Activity000.class.getName(), "Tracks").addTracks(
                new String[] {"/music/a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {""}).build());
        // The play action arrives as a start command, and idling runs the preparation so that the
        // service is playing.
        controller.withIntent(new Intent(service.getPlayAction())).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        screen.restart();
        // This second trip to the background happens while playing. The service is not stopped but
        // goes foreground, with the track title "A" as text. Its content intent opens Activity000,
        // the activity the playlist was built for.
        screen.stop();
        ShadowService shadow = shadowOf(service);
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals("A", shadowOf(shadow.getLastForegroundNotification()).getContentText());
        assertEquals(Activity000.class.getName(), shadowOf(shadow.getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        screen.restart();
        // Coming back to the foreground removes the foreground notification.
        assertNull(shadow.getLastForegroundNotification());
        controller.destroy();
    }
}
