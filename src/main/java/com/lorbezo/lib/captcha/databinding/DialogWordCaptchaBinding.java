/*
 * Holds typed references to the five child views of the word-captcha dialog layout, including the
 * WordImageView that shows the captcha and a bottom title text. Callers get an instance through
 * inflate, which inflates the layout and passes it to bind, or by calling bind directly on an
 * existing view. bind searches for each child in a fixed order and stops at the first one it
 * cannot find, so a constructed instance never holds a null field.
 */
package com.lorbezo.lib.captcha.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.lib.captcha.R;
import com.lorbezo.lib.captcha.widget.WordImageView;

public final class DialogWordCaptchaBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView bottomTitle;

    public final ProgressBar rlPbWord;

    public final TextView tvDelete;

    /**
     * Despite its name this is an ImageView, matching the type bind expects for R.id.tv_refresh.
     */
    public final ImageView tvRefresh;

    public final WordImageView wordView;

    private DialogWordCaptchaBinding(LinearLayout rootView, TextView bottomTitle, ProgressBar rlPbWord,
            TextView tvDelete, ImageView tvRefresh, WordImageView wordView) {
        this.rootView = rootView;
        this.bottomTitle = bottomTitle;
        this.rlPbWord = rlPbWord;
        this.tvDelete = tvDelete;
        this.tvRefresh = tvRefresh;
        this.wordView = wordView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogWordCaptchaBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches directly; parent only lends its layout parameters, and the view is
     * added afterwards when attachToParent is true, so parent must not be null in that case.
     */
    public static DialogWordCaptchaBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_word_captcha, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up bottomTitle, rl_pb_word, tv_delete, tv_refresh and wordView in that order; rootView
     * must be a LinearLayout for the final cast to succeed.
     */
    public static DialogWordCaptchaBinding bind(View rootView) {
        int id;
        // Each failed lookup breaks out of this labeled block with id still holding the ID just
        // searched, so if bottomTitle and rl_pb_word are found but tv_delete is missing, the
        // exception reports tv_delete.
        missingId: {
            id = R.id.bottomTitle;
            TextView bottomTitle = ViewBindings.findChildViewById(rootView, id);
            if (bottomTitle == null) {
                break missingId;
            }
            id = R.id.rl_pb_word;
            ProgressBar rlPbWord = ViewBindings.findChildViewById(rootView, id);
            if (rlPbWord == null) {
                break missingId;
            }
            id = R.id.tv_delete;
            TextView tvDelete = ViewBindings.findChildViewById(rootView, id);
            if (tvDelete == null) {
                break missingId;
            }
            id = R.id.tv_refresh;
            ImageView tvRefresh = ViewBindings.findChildViewById(rootView, id);
            if (tvRefresh == null) {
                break missingId;
            }
            id = R.id.wordView;
            WordImageView wordView = ViewBindings.findChildViewById(rootView, id);
            if (wordView == null) {
                break missingId;
            }
            return new DialogWordCaptchaBinding((LinearLayout) rootView, bottomTitle, rlPbWord, tvDelete, tvRefresh,
                    wordView);
        }
        // getResourceName turns the numeric ID into its resource name so the message shows a
        // readable name rather than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
