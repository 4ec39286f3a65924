/*
 * Holds typed references to the four child views of the block-puzzle dialog layout so callers can
 * reach them without repeated ID lookups. An instance comes either from inflate, which builds the
 * layout and then hands the new view to bind, or from bind on a view that was already inflated.
 * bind checks each required child before calling the private constructor, so each public field is
 * non-null once an instance exists.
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
import com.lorbezo.lib.captcha.widget.DragImageView;

public final class DialogBlockPuzzleBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final DragImageView dragView;

    public final ProgressBar rlPb;

    public final TextView tvDelete;

    /**
     * Named like a text view but typed as an ImageView, which is the class bind looks up for
     * R.id.tv_refresh.
     */
    public final ImageView tvRefresh;

    private DialogBlockPuzzleBinding(LinearLayout rootView, DragImageView dragView, ProgressBar rlPb,
            TextView tvDelete, ImageView tvRefresh) {
        this.rootView = rootView;
        this.dragView = dragView;
        this.rlPb = rlPb;
        this.tvDelete = tvDelete;
        this.tvRefresh = tvRefresh;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogBlockPuzzleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated with attach set to false so the parent only supplies layout
     * parameters; the view is then added by hand when attachToParent is true, which requires
     * parent to be non-null.
     */
    public static DialogBlockPuzzleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_block_puzzle, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a LinearLayout or the cast in the final constructor call fails after all
     * lookups succeed.
     */
    public static DialogBlockPuzzleBinding bind(View rootView) {
        int id;
        // id is set before each lookup, so a break leaves it holding the first absent ID in check
        // order; for example, if dragView is found but rl_pb is not, the exception message names
        // rl_pb and the later IDs are never searched.
        missingId: {
            id = R.id.dragView;
            DragImageView dragView = ViewBindings.findChildViewById(rootView, id);
            if (dragView == null) {
                break missingId;
            }
            id = R.id.rl_pb;
            ProgressBar rlPb = ViewBindings.findChildViewById(rootView, id);
            if (rlPb == null) {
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
            return new DialogBlockPuzzleBinding((LinearLayout) rootView, dragView, rlPb, tvDelete, tvRefresh);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
