/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio while it is measured. The
 * constructor reads the mode bits, an optional ancestor id and two ratios once from the layout
 * attributes. onMeasure subtracts padding from the offered sizes and may cap them by the
 * referenced ancestor's size times the ratios. It then passes exact specs derived from the
 * drawable to ImageView's own measurement. With no drawable, no enabled mode, or a non-positive
 * intrinsic dimension, the incoming specs go through unchanged.
 */
package com.elvenix.TamerAshour;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthAspectEnabled;
    private final boolean heightAspectEnabled;
    private final int referenceViewId;
    /**
     * Multipliers for the reference ancestor's width and height. Both default to 1, and while both
     * are 1 the ancestor is not looked up at all.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must stay open until the last read and then be recycled, as done below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMode is a bit mask: bit 1 makes height follow width, bit 2 makes width follow
        // height, and 3 fits both limits.
        this.widthAspectEnabled = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        this.heightAspectEnabled = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // View.NO_ID means no reference ancestor, and the ancestor search is skipped.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size minus padding, so it can be negative when the
        // padding exceeds the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // Limit the available size to the referenced ancestor's size scaled by the ratios.
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1f || this.heightRatio != 1f)) {

            double referenceMaxWidth;
            double referenceMaxHeight;

            ViewParent parent = getParent();

            // Walks up the parents to the first View ancestor with the matching id. It stops at a
            // non-View parent such as the view root and leaves the limits unchanged.
            while(parent instanceof View) {
                View view = (View)parent;
                if (view.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        // A fixed layout size is used first, otherwise the last measured size,
                        // which can be 0 before that ancestor is measured. Example: params.width
                        // 400, widthRatio 0.5 and paddingH 20 give a cap of 180.
                        referenceMaxWidth = (params.width > 0 ? params.width : view.getMeasuredWidth()) * this.widthRatio - paddingH;
                        referenceMaxHeight = (params.height > 0 ? params.height : view.getMeasuredHeight()) * this.heightRatio - paddingV;
                        // Only a positive cap that is tighter than the spec narrows the limit, so
                        // a zero or negative reference leaves it as it was.
                        if (referenceMaxWidth > 0 && maxWidth > referenceMaxWidth) {
                            maxWidth = referenceMaxWidth;
                        }
                        if (referenceMaxHeight > 0 && maxHeight > referenceMaxHeight) {
                            maxHeight = referenceMaxHeight;
                        }
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (this.widthAspectEnabled && this.heightAspectEnabled) {
                // Scale the drawable to fit both limits while keeping its aspect ratio.
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double wr = maxWidth / intrinsicWidth;
                    double hr = maxHeight / intrinsicHeight;
                    // The smaller scale keeps both sides within their limits, and Math.abs keeps
                    // it non-negative when a limit went below zero. Example: a 200x100 drawable
                    // with limits 300x120 gives wr 1.5 and hr 1.2, so ratio 1.2 and a 240x120
                    // content size; adding 0.5 before the cast rounds to the nearest pixel.
                    double ratio = Math.min(Math.abs(wr), Math.abs(hr));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(paddingH + (int) (intrinsicWidth * ratio + 0.5), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(paddingV + (int) (intrinsicHeight * ratio + 0.5), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.widthAspectEnabled) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec passes through and the height is derived from the width
                    // limit. For example, maxWidth 300 with a 200x100 drawable gives an exact
                    // height of 150 plus vertical padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(paddingV + (int) (maxWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else  if (this.heightAspectEnabled) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirrors the width case: maxHeight 120 with a 200x100 drawable gives an exact
                    // width of 240 plus horizontal padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(paddingH + (int) (maxHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5), MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
