/*
 * Gives every audio screen the same setup. onCreate lets the subclass set its layout, then either
 * installs R.id.toolbar as the action bar or hides it, and onPostCreate reports the toolbar's
 * colour back to the subclass. onStart posts a single delayed call to onDelayedAdLoad on a
 * handler, which onDestroy removes again. The shared menu helper tints inflated icons, and Up
 * starts the first parent named by getParentClassNamesArray with clear-top flags before finishing
 * this screen.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's layout through the setContentView() hook
 * and makes the layout's R.id.toolbar the action bar, with Up to the parent that
 * getParentClassNamesArray names when isParentReachable. The theme has no action bar of its own.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The ad waits this long after the first start, so it does not hold up the screen.
     */
    private static final long AD_LOAD_DELAY = 1000L;

    /**
     * Created while the activity is constructed, normally on the main thread, so the delayed ad
     * load runs on that thread too.
     */
    private final Handler handler = new Handler();
    /**
     * Set on the first onStart and never reset, so a later start of the same instance posts
     * nothing; a recreated activity is a new instance and posts again.
     */
    private boolean adLoadPosted = false;
    private final Runnable adLoader = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached: the first class that the screen's
     * getParentClassNamesArray names must be an activity of this app. The key names the parent
     * style the screen asks for; this app has one style, so the key does not change the answer.
     */
    public static class ParentHelper {
        public boolean isReachable(MivorioActivity activity, String key) {
            String[] parents = activity.getParentClassNamesArray();
            // Resolving the intent through the package manager checks that the class is a
            // registered activity without starting it; a null or empty array means no parent.
            return parents != null && parents.length > 0 &&
                    new Intent().setClassName(activity, parents[0])
                            .resolveActivity(activity.getPackageManager()) != null;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout. The layout holds R.id.toolbar when isToolbarEnabled.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen is created, with the toolbar's colour as the swatch, or -1 when there
     * is none. A title colour of -1 means the toolbar theme's own.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // Up is shown only when the subclass reports a reachable parent, the same check
                // onOptionsItemSelected makes before navigating.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With GONE the hidden toolbar also gives up its space in the layout.
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
    }

    /**
     * The swatch is handed over after the screen's own onCreate, when its views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays -1 for a disabled toolbar, a layout without R.id.toolbar, or a background that is
        // not a plain colour, such as a gradient or an image.
        int swatch = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            swatch = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(swatch, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.postDelayed(adLoader, AD_LOAD_DELAY);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps onDelayedAdLoad from running on a screen that closes
        // within the first second.
        handler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    /**
     * Runs once, a moment after the screen first starts. The screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once the screen has inflated its menu. The menu icons
     * are black, so they take the toolbar theme's title colour unless keepIconColors.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        // A toolbar_theme attribute that resolves to 0 means no toolbar theme, so the icons keep
        // their own colours.
        if (!keepIconColors && toolbarTheme != 0) {
            int color = ThemeUtils.getTitleColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so the filter does not tint
                    // other uses of the same drawable.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the parent, or brings it back to the top, and closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and removes the
            // screens above it, instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This screen ends even when the parent was not on the back stack and a new one had to
            // be started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
