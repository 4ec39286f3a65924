/*
 * Binds dialog_update, a LinearLayout root that holds a close icon, a description text and a
 * confirm button. inflate builds the layout and passes its root to bind. bind finds the three
 * children by ID in that order and throws, naming the first one that is absent.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.lorbezo.ai.R;

/**
 * Holds the views of dialog_update. Instances come only from bind(), so no field is null.
 */
public final class DialogUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvUpdateDesc;

  @NonNull
  public final TextView btnConfirm;

  private DialogUpdateBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivClose, @NonNull TextView tvUpdateDesc, @NonNull TextView btnConfirm) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.tvUpdateDesc = tvUpdateDesc;
    this.btnConfirm = btnConfirm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block leaves id set to the lookup that failed. Only when all three views
    // are found does the code reach the return.
    missingId: {
      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tv_update_desc;
      TextView tvUpdateDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateDesc == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      // btnConfirm is typed as TextView, so the view with this ID must be a TextView or a subclass
      // of it. Any other type fails with ClassCastException at this assignment.
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      return new DialogUpdateBinding((LinearLayout) rootView, ivClose, tvUpdateDesc, btnConfirm);
    }
    // If iv_close is missing, id still holds R.id.iv_close, and the NullPointerException reports
    // its name, for example package:id/iv_close.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
