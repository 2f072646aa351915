/*
 * Checks the launcher wiring. The package's launch intent opens Activity000, which is also first
 * in activity_000_classes. Its list's first entry reads "Tones and a stream", and clicking that
 * entry starts Audio578921.
 */
package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsTheScreensAndOpensThePickedOne() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());
        // The screens' Up leads to the launcher.
        assertEquals(Activity000.class.getName(), RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_classes)[0]);

        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        // The list is taken as the first child of the content view, so the cast depends on the
        // layout's top view being a ListView.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Tones and a stream", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        // The shadow records the started intent; no second activity is actually run.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mivorio.dev844351.app1016293.Audio578921", started.getComponent().getClassName());
    }
}
