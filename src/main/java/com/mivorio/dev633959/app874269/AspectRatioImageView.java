/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor copies the
 * XML attributes into final fields, and onMeasure uses them on each pass. It takes the offered
 * size less padding and may shrink it to a fraction of a chosen ancestor's size. It then rewrites
 * one or both measure specs as EXACTLY sizes from the drawable's proportions before calling
 * ImageView. With no drawable, no fit flag, or no positive intrinsic size, the incoming specs go
 * to ImageView unchanged.
 */
package com.mivorio.dev633959.app874269;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.AspectRatioImageView,
                defStyleAttr,
                0
        );

        // fitDimension is read as bit flags: 0x1 sets fitWidth and 0x2 sets fitHeight, so 3
        // selects fit-inside scaling and the default 0 leaves measuring to ImageView.
        int fitDimens = a.getInt(R.styleable.AspectRatioImageView_fitDimension, 0);
        fitWidth = (fitDimens & 0x1) == 1;
        fitHeight = (fitDimens & 0x2) == 2;
        // -1 means no ancestor. The ratios default to 1.0, and onMeasure skips the ancestor search
        // when both stay at 1.0, even if an id is given.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horPadding = getPaddingLeft() + getPaddingRight();
        int verPadding = getPaddingTop() + getPaddingBottom();
        // These sizes exclude padding; each branch below adds padding back to the sizes it
        // computes.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verPadding;

        // Limit the available size by a ratio of the size of the ancestor with the given id
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so they fall back to the ancestor's
                        // last measured width, and the height works the same way.
                        int parentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
                        double newWidth = parentWidth * widthRatio - horPadding;
                        double newHeight = parent.getMeasuredHeight() * heightRatio - verPadding;
                        if (lp.height > 0) newHeight = lp.height * heightRatio - verPadding;
                        // The ancestor can only shrink the available size, and only to a positive
                        // value: an offered width of 500, ancestor width 400, ratio 0.5 and
                        // padding 20 give 180, which replaces 500.
                        if (newWidth > 0 && width > newWidth) {
                            width = newWidth;
                        }
                        if (newHeight > 0 && height > newHeight) {
                            height = newHeight;
                        }
                    }
                    // The search ends at the first ancestor with the id, even when its layout
                    // params are null.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (fitWidth && fitHeight) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they get the plain ImageView
                // measure.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double kWidth = Math.abs(width / drawableWidth);
                    double kHeight = Math.abs(height / drawableHeight);

                    // The smaller factor keeps the image inside both limits: with 300x400
                    // available and a 100x50 drawable, kWidth is 3 and kHeight 8, giving 300x150
                    // plus padding. Adding 0.5 before the int cast rounds to nearest.
                    double multiplier = Math.min(kWidth, kHeight);

                    int newWidth = (int) (0.5 + multiplier * drawableWidth);
                    int newHeight = (int) (0.5 + multiplier * drawableHeight);

                    newWidth += horPadding;
                    newHeight += verPadding;

                    final int widthSpec = View.MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    final int heightSpec = View.MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);

                    super.onMeasure(widthSpec, heightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {
                if (fitWidth) {
                    double drawableWidth = d.getIntrinsicWidth();
                    if (drawableWidth > 0) {
                        double newWidth = width;
                        // Height follows width at the drawable's proportions: width 200 with a
                        // 400x300 drawable gives 150 plus vertical padding, while the width spec
                        // goes on as received.
                        double newHeight = (newWidth * d.getIntrinsicHeight()) / drawableWidth;

                        int finalHeight = (int) (0.5 + newHeight);

                        finalHeight += verPadding;

                        final int heightSpec = View.MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);

                        super.onMeasure(widthMeasureSpec, heightSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (fitHeight) {
                    double drawableHeight = d.getIntrinsicHeight();
                    if (drawableHeight > 0) {
                        double newHeight = height;
                        // Width follows height the same way: height 300 with a 400x300 drawable
                        // gives 400 plus horizontal padding, and the height spec is passed
                        // through.
                        double newWidth = (newHeight * d.getIntrinsicWidth()) / drawableHeight;

                        int finalWidth = (int) (0.5 + newWidth);

                        finalWidth += horPadding;

                        final int widthSpec = View.MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);

                        super.onMeasure(widthSpec, heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
