/*
 * Holds typed references to the eight child views of the drag layout: a content frame, block and
 * cover images, a seek bar, two tip texts, a flash view and a refresh container. inflate builds
 * the layout and passes the result to bind, while bind can also wrap a view that was inflated
 * elsewhere. bind checks each of the eight IDs in turn and throws on the first one missing, so a
 * constructed instance has no null fields. The root is exposed through getRoot as a LinearLayout.
 */
package com.lorbezo.lib.captcha.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.lib.captcha.R;

public final class DragViewBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final FrameLayout dragFlContent;

    public final ImageView dragIvBlock;

    public final ImageView dragIvCover;

    public final SeekBar dragSb;

    /**
     * Typed as AppCompatTextView, unlike dragTvTips2 which is a plain TextView, so the view found
     * for R.id.drag_tv_tips is expected to be of that class.
     */
    public final AppCompatTextView dragTvTips;

    public final TextView dragTvTips2;

    /**
     * Declared as a plain View, so the lookup for R.id.drag_v_flash accepts any view class.
     */
    public final View dragVFlash;

    public final LinearLayout llRefresh;

    private DragViewBinding(LinearLayout rootView, FrameLayout dragFlContent, ImageView dragIvBlock,
            ImageView dragIvCover, SeekBar dragSb, AppCompatTextView dragTvTips, TextView dragTvTips2, View dragVFlash,
            LinearLayout llRefresh) {
        this.rootView = rootView;
        this.dragFlContent = dragFlContent;
        this.dragIvBlock = dragIvBlock;
        this.dragIvCover = dragIvCover;
        this.dragSb = dragSb;
        this.dragTvTips = dragTvTips;
        this.dragTvTips2 = dragTvTips2;
        this.dragVFlash = dragVFlash;
        this.llRefresh = llRefresh;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DragViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is always inflated unattached so parent only provides layout parameters; when
     * attachToParent is true the view is added to parent afterwards, which means parent must be
     * non-null in that case.
     */
    public static DragViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.drag_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a LinearLayout, because the constructor call casts it after all eight
     * lookups succeed.
     */
    public static DragViewBinding bind(View rootView) {
        int id;
        // id is assigned just before each lookup, so when a check breaks out of this block it
        // holds the first missing ID in the order drag_fl_content, drag_iv_block, drag_iv_cover,
        // drag_sb, drag_tv_tips, drag_tv_tips2, drag_v_flash, ll_refresh; for example, a layout
        // lacking only drag_v_flash passes six checks and then reports drag_v_flash.
        missingId: {
            id = R.id.drag_fl_content;
            FrameLayout dragFlContent = ViewBindings.findChildViewById(rootView, id);
            if (dragFlContent == null) {
                break missingId;
            }
            id = R.id.drag_iv_block;
            ImageView dragIvBlock = ViewBindings.findChildViewById(rootView, id);
            if (dragIvBlock == null) {
                break missingId;
            }
            id = R.id.drag_iv_cover;
            ImageView dragIvCover = ViewBindings.findChildViewById(rootView, id);
            if (dragIvCover == null) {
                break missingId;
            }
            id = R.id.drag_sb;
            SeekBar dragSb = ViewBindings.findChildViewById(rootView, id);
            if (dragSb == null) {
                break missingId;
            }
            id = R.id.drag_tv_tips;
            AppCompatTextView dragTvTips = ViewBindings.findChildViewById(rootView, id);
            if (dragTvTips == null) {
                break missingId;
            }
            id = R.id.drag_tv_tips2;
            TextView dragTvTips2 = ViewBindings.findChildViewById(rootView, id);
            if (dragTvTips2 == null) {
                break missingId;
            }
            id = R.id.drag_v_flash;
            View dragVFlash = ViewBindings.findChildViewById(rootView, id);
            if (dragVFlash == null) {
                break missingId;
            }
            id = R.id.ll_refresh;
            LinearLayout llRefresh = ViewBindings.findChildViewById(rootView, id);
            if (llRefresh == null) {
                break missingId;
            }
            return new DragViewBinding((LinearLayout) rootView, dragFlContent, dragIvBlock, dragIvCover, dragSb,
                    dragTvTips, dragTvTips2, dragVFlash, llRefresh);
        }
        // Reached only through a break; the resource name of the missing ID is placed in the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
