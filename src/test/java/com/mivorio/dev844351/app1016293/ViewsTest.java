/*
 * Tests three app classes in isolation: AspectRatioImageView's measuring under its ratio flags,
 * DetachingRecyclerView dropping its adapter once it is removed from a window, and Glide finding
 * GlideConfiguration through the manifest. The views are built inside a bare activity that
 * Robolectric sets up, and each check measures or attaches them by hand.
 */
package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static void measure(View view, int width, int height) {
        // EXACTLY specs offer the view a fixed box, so any size that differs from it comes from
        // the view's own measuring.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    private static AspectRatioImageView imageView(Activity activity, String flags) {
        // Only ratioFlags varies between the two views; both ratio attributes are 1.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioFlags, flags)
                .addAttribute(R.attr.heightRatio, "1")
                .addAttribute(R.attr.widthRatio, "1")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The 200×100 bitmap gives the view a 2:1 image to size against.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfByItsFlags() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView byWidth = imageView(activity, "1");
        // With flag 1, the width of 300 is kept and the height follows the 2:1 image: 300 / 2 =
        // 150, even though 900 was offered.
        measure(byWidth, 300, 900);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView fitBoth = imageView(activity, "3");
        // With flags 3, the 2:1 image has to fit inside 300×100: the height of 100 limits it, so
        // the width becomes 200.
        measure(fitBoth, 300, 100);
        assertEquals(200, fitBoth.getMeasuredWidth());
        assertEquals(100, fitBoth.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        // Adding the list to a root that is shown attaches it to a window; removing it then
        // detaches it, and the adapter is expected to be gone.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        boolean found = false;
        // ManifestParser builds the Glide modules named in the application's manifest meta-data,
        // so the test passes only if GlideConfiguration is declared there.
        for (GlideModule module : new ManifestParser(Robolectric.buildActivity(Activity.class).get()).parse())
            found |= module instanceof GlideConfiguration;
        assertTrue(found);
    }
}
