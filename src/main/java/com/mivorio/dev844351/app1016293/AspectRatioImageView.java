/*
 * Keeps an ImageView's drawable in proportion by turning its intrinsic aspect ratio into exact
 * measure specs. The constructor reads the style attributes once into final fields. onMeasure
 * first works out the space left inside padding. It may then lower that space to a fraction of an
 * ancestor view found by id. Finally it derives one or both dimensions from the drawable and hands
 * EXACTLY specs to ImageView's own measuring. With no drawable, no ratio flag, or a non-positive
 * intrinsic size, it measures as a plain ImageView.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * Id of an ancestor whose size caps the measured size; View.NO_ID turns the cap off.
     */
    private final int anchorId;
    /**
     * Fractions of the anchor's width and height; when both stay at the default 1, the anchor cap
     * is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        // The TypedArray is only valid until recycle(), so every attribute is read into a field
        // before the call below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // ratioFlags is a bit flag: 1 derives height from width, 2 derives width from height, 3
        // fits both.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 2) == 2;
        anchorId = a.getResourceId(R.styleable.AspectRatioImageView_anchor, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // Content space is the spec size minus padding, and it can go negative when the padding
        // exceeds the spec.
        double maxWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // An anchor with both ratios at 1 is ignored, so a ratio must differ from 1 for the cap to
        // apply.
        if (anchorId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View anchor = null;
            // Walks up the parents to the first one carrying the anchor id; a parent that is not a
            // View (the view root) ends the search with no anchor.
            View current = getParent() instanceof View ? (View)getParent() : null;
            while (current != null) {
                if (current.getId() == anchorId) {
                    anchor = current;
                    break;
                }
                current = current.getParent() instanceof View ? (View)current.getParent() : null;
            }
            if (anchor != null) {
                ViewGroup.LayoutParams lp = anchor.getLayoutParams();
                if (lp != null) {
                    double anchorWidth;
                    // A fixed layout width is used first; MATCH_PARENT, WRAP_CONTENT or 0 fall
                    // back to the anchor's last measured width. Example: lp.width 400, widthRatio
                    // 0.5, padding 20 gives 180.
                    if (lp.width > 0)
                        anchorWidth = (lp.width * widthRatio) - paddingHorizontal;
                    else
                        anchorWidth = (anchor.getMeasuredWidth() * widthRatio) - paddingHorizontal;
                    double anchorHeight;
                    if (lp.height > 0)
                        anchorHeight = (lp.height * heightRatio) - paddingVertical;
                    else
                        anchorHeight = (anchor.getMeasuredHeight() * heightRatio) - paddingVertical;

                    // The anchor can only lower the limit, and a non-positive anchor result is
                    // ignored.
                    if (anchorWidth > 0 && maxWidthSize > anchorWidth)
                        maxWidthSize = anchorWidth;
                    if (anchorHeight > 0 && maxHeightSize > anchorHeight)
                        maxHeightSize = anchorHeight;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Uses the smaller scale so the image fits both limits. Example: limits
                    // 300x300, drawable 600x400 gives min(0.5, 0.75) = 0.5, so 300x200 plus
                    // padding, rounded by adding 0.5.
                    double scale = Math.min(Math.abs(maxWidthSize / intrinsicWidth), Math.abs(maxHeightSize / intrinsicHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (useWidthRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // The incoming width spec passes through unchanged, so an anchor cap affects
                    // only the derived height. Example: width 300, drawable 600x400 gives height
                    // 200 plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxWidthSize * intrinsicHeight / intrinsicWidth + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else if (useHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // The mirror case: the height spec is kept, and the width is derived from
                    // maxHeightSize and the drawable's width-to-height ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeightSize * intrinsicWidth / intrinsicHeight + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached when there is no drawable or when neither ratio flag is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
