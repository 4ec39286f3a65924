/*
 * Holds typed references to the three child views of the word layout: a content frame, a cover
 * image and a flash view. inflate creates the layout and passes it to bind, and bind can also wrap
 * a view inflated elsewhere. bind checks each child in order and throws on the first missing one,
 * so a constructed instance has no null fields.
 */
package com.lorbezo.lib.captcha.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.lib.captcha.R;

public final class WordViewBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final FrameLayout wordFlContent;

    public final ImageView wordIvCover;

    /**
     * Declared as a plain View, so any view class under R.id.word_v_flash is accepted.
     */
    public final View wordVFlash;

    private WordViewBinding(LinearLayout rootView, FrameLayout wordFlContent, ImageView wordIvCover, View wordVFlash) {
        this.rootView = rootView;
        this.wordFlContent = wordFlContent;
        this.wordIvCover = wordIvCover;
        this.wordVFlash = wordVFlash;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static WordViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates unattached so parent only supplies layout parameters, then adds the view
     * itself when attachToParent is true; parent must be non-null then.
     */
    public static WordViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.word_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a LinearLayout for the cast in the constructor call to succeed.
     */
    public static WordViewBinding bind(View rootView) {
        int id;
        // id is set before each lookup, so a break leaves the first missing ID in it; if only
        // word_iv_cover is absent, the message names word_iv_cover.
        missingId: {
            id = R.id.word_fl_content;
            FrameLayout wordFlContent = ViewBindings.findChildViewById(rootView, id);
            if (wordFlContent == null) {
                break missingId;
            }
            id = R.id.word_iv_cover;
            ImageView wordIvCover = ViewBindings.findChildViewById(rootView, id);
            if (wordIvCover == null) {
                break missingId;
            }
            id = R.id.word_v_flash;
            View wordVFlash = ViewBindings.findChildViewById(rootView, id);
            if (wordVFlash == null) {
                break missingId;
            }
            return new WordViewBinding((LinearLayout) rootView, wordFlContent, wordIvCover, wordVFlash);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
