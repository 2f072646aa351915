/*
 * Drives the app by hand under Robolectric. start builds the launcher, clicks its first list entry
 * and starts the screen from the intent that click produced. It then waits for the screen's
 * playlist to fill and calls show for each screen. show settles the main looper, prints the
 * visible texts through the recursive print walk and saves a PNG of the window. The ServicePump
 * lives for the whole run: its await waits, under a label, until the adapter reports rows, and
 * stop ends it.
 */
package com.mivorio.dev844351.app1016293;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README.md), not a test: surefire's default includes skip it. It runs
 * the app under Robolectric from its launcher, opens the first screen the launcher lists, prints
 * what each shows (title, texts, buttons) and writes their pictures to target/app-start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ServicePump services = new ServicePump();
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        show(launcher, "launcher");

        // The launcher's content view holds the list as its first child. Clicking entry 0 only
        // records an intent, which getNextStartedActivity returns so that the screen is built with
        // the launcher's extras.
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(screens).performItemClick(0);
        Activity screen = Robolectric.buildActivity(Audio578921.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        services.await("the playlist", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        show(screen, screen.getClass().getSimpleName());
        services.stop();
    }

    private static void show(Activity activity, String name) throws IOException {
        // Runs posted main-thread work so that the view tree is up to date before it is printed
        // and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root, "  ");
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory; mkdirs creates target/app-start for the
        // first screen.
        File file = new File("target/app-start", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getAbsolutePath());
    }

    /**
     * The texts shown, and the buttons by their descriptions, in layout order.
     */
    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && text.length() > 0) {
            System.out.println(indent + text);
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
