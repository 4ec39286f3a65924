/*
 * Stand-in for zhpan ViewPagerIndicator's IndicatorView (not served by any registry here): a View
 * that draws one slider per page of a ViewPager2, the checked one wider and in the checked colour,
 * following the pager's scroll. Slide modes: 0 normal (jumps on selection), 2 smooth, 3 worm,
 * 4 scale (width and colour blend between the two pages); styles: 0 circle, 2 dash, 4 round rect.
 */
package com.zhpan.indicator;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class IndicatorView extends View {
    private static final int SLIDE_NORMAL = 0, SLIDE_SMOOTH = 2, SLIDE_WORM = 3, SLIDE_SCALE = 4;
    private static final int STYLE_CIRCLE = 0, STYLE_DASH = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final ArgbEvaluator argb = new ArgbEvaluator();
    private int orientation = RecyclerView.HORIZONTAL;
    private int normalColor = 0x99FFFFFF, checkedColor = 0xFFFFFFFF;
    private float normalWidth, checkedWidth, sliderHeight, sliderGap;
    private int slideMode = SLIDE_NORMAL, style = STYLE_CIRCLE;
    private int pageSize, currentPosition;
    private float offset;
    private ViewPager2 viewPager;
    private final ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            IndicatorView.this.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            IndicatorView.this.onPageSelected(position);
        }
    };

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attrs are ignored in this stub, so sizes come only from the 8dp defaults and the
        // setters. The library reads its styled attributes from the layout.
        super(context, attrs, defStyleAttr);
        float dp8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        normalWidth = checkedWidth = sliderHeight = sliderGap = dp8;
    }

    public IndicatorView setOrientation(int orientation) {
        this.orientation = orientation;
        requestLayout();
        return this;
    }

    public IndicatorView setSliderColor(int normalColor, int checkedColor) {
        this.normalColor = normalColor;
        this.checkedColor = checkedColor;
        invalidate();
        return this;
    }

    public IndicatorView setSliderWidth(float normalWidth, float checkedWidth) {
        this.normalWidth = normalWidth;
        this.checkedWidth = checkedWidth;
        requestLayout();
        return this;
    }

    public IndicatorView setSliderHeight(float sliderHeight) {
        this.sliderHeight = sliderHeight;
        requestLayout();
        return this;
    }

    public IndicatorView setSliderGap(float sliderGap) {
        this.sliderGap = sliderGap;
        requestLayout();
        return this;
    }

    public IndicatorView setSlideMode(int slideMode) {
        this.slideMode = slideMode;
        invalidate();
        return this;
    }

    public IndicatorView setIndicatorStyle(int style) {
        this.style = style;
        invalidate();
        return this;
    }

    public IndicatorView setPageSize(int pageSize) {
        this.pageSize = pageSize;
        requestLayout();
        invalidate();
        return this;
    }

    /** Follows the pager from now on and takes its page count from the pager's adapter. */
    public void setupWithViewPager(ViewPager2 pager) {
        if (viewPager != null) viewPager.unregisterOnPageChangeCallback(callback);
        viewPager = pager;
        pager.registerOnPageChangeCallback(callback);
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        pageSize = adapter == null ? 0 : adapter.getItemCount();
        currentPosition = pageSize == 0 ? 0 : Math.min(pager.getCurrentItem(), pageSize - 1);
        offset = 0f;
        requestLayout();
        invalidate();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (slideMode == SLIDE_NORMAL || pageSize == 0) return;
        currentPosition = position % pageSize;
        offset = positionOffset;
        invalidate();
    }

    public void onPageSelected(int position) {
        if (pageSize == 0) return;
        if (slideMode == SLIDE_NORMAL) {
            currentPosition = position % pageSize;
            offset = 0f;
            invalidate();
        }
    }

    private float length() {
        if (pageSize == 0) return 0f;
        return (pageSize - 1) * (normalWidth + sliderGap) + checkedWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int along = (int) Math.ceil(length()) + (orientation == RecyclerView.HORIZONTAL
                ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
        int across = (int) Math.ceil(sliderHeight) + (orientation == RecyclerView.HORIZONTAL
                ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight());
        if (orientation == RecyclerView.HORIZONTAL) {
            setMeasuredDimension(resolveSize(along, widthMeasureSpec), resolveSize(across, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(across, widthMeasureSpec), resolveSize(along, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageSize <= 1) return;
        if (orientation != RecyclerView.HORIZONTAL) {
            canvas.save();
            canvas.rotate(90f, getWidth() / 2f, getWidth() / 2f);
        }
        int next = (currentPosition + 1) % pageSize;
        float start = getPaddingLeft();
        for (int i = 0; i < pageSize; i++) {
            // fraction of "checked" this slider carries at the current scroll
            float checked = i == currentPosition ? 1f - offset : (i == next && offset > 0f ? offset : 0f);
            float width;
            int color;
            if (slideMode == SLIDE_SCALE) {
                width = normalWidth + (checkedWidth - normalWidth) * checked;
                color = (int) argb.evaluate(checked, normalColor, checkedColor);
            } else {
                width = normalWidth;
                color = normalColor;
            }
            drawSlider(canvas, start, width, color);
            start += width + sliderGap;
        }
        if (slideMode != SLIDE_SCALE) {
            // the checked slider drawn on top, moving with the scroll (the worm stretches first)
            float step = normalWidth + sliderGap;
            float left = getPaddingLeft() + currentPosition * step;
            float width = checkedWidth;
            if (slideMode == SLIDE_SMOOTH) {
                left += step * offset;
            } else if (slideMode == SLIDE_WORM && next != 0) {
                width += step * Math.min(1f, offset * 2f);
                left += step * Math.max(0f, offset * 2f - 1f);
                width -= step * Math.max(0f, offset * 2f - 1f);
            }
            drawSlider(canvas, left, width, checkedColor);
        }
        if (orientation != RecyclerView.HORIZONTAL) canvas.restore();
    }

    private void drawSlider(Canvas canvas, float left, float width, int color) {
        paint.setColor(color);
        float top = getPaddingTop();
        rect.set(left, top, left + width, top + sliderHeight);
        if (style == STYLE_DASH) {
            canvas.drawRect(rect, paint);
        } else if (style == STYLE_CIRCLE && width == sliderHeight) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), sliderHeight / 2f, paint);
        } else {
            canvas.drawRoundRect(rect, sliderHeight / 2f, sliderHeight / 2f, paint);
        }
    }
}
