/*
 * Gives typed access to the views of the login_privacy_dialog_layout layout, so callers reach them
 * without their own id lookups. Both inflate overloads build the view tree and pass its root to
 * bind. bind finds each required child, casts the root and hands everything to the private
 * constructor, which is the only place fields are set. A missing child makes bind throw instead of
 * returning a partly filled object, so every public field is non-null on any instance.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class LoginPrivacyDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomCl;

  @NonNull
  public final Button dialogAgreeBtn;

  @NonNull
  public final TextView dialogTitleTv;

  @NonNull
  public final TextView dialogUseragreeTv;

  /**
   * This is not a child: bind assigns the cast root to both this field and rootView, so the two
   * always refer to the same object.
   */
  @NonNull
  public final ConstraintLayout loginDialogCl;

  private LoginPrivacyDialogLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomCl, @NonNull Button dialogAgreeBtn,
      @NonNull TextView dialogTitleTv, @NonNull TextView dialogUseragreeTv,
      @NonNull ConstraintLayout loginDialogCl) {
    this.rootView = rootView;
    this.bottomCl = bottomCl;
    this.dialogAgreeBtn = dialogAgreeBtn;
    this.dialogTitleTv = dialogTitleTv;
    this.dialogUseragreeTv = dialogUseragreeTv;
    this.loginDialogCl = loginDialogCl;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginPrivacyDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginPrivacyDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater use the parent's layout params
    // without adding the view, and the add happens below only on request. If attachToParent is
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.login_privacy_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginPrivacyDialogLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.bottom_cl;
      ConstraintLayout bottomCl = ViewBindings.findChildViewById(rootView, id);
      if (bottomCl == null) {
        break missingId;
      }

      id = R.id.dialog_agree_btn;
      Button dialogAgreeBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogAgreeBtn == null) {
        break missingId;
      }

      id = R.id.dialog_title_tv;
      TextView dialogTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitleTv == null) {
        break missingId;
      }

      id = R.id.dialog_useragree_tv;
      TextView dialogUseragreeTv = ViewBindings.findChildViewById(rootView, id);
      if (dialogUseragreeTv == null) {
        break missingId;
      }

      ConstraintLayout loginDialogCl = (ConstraintLayout) rootView;

      return new LoginPrivacyDialogLayoutBinding((ConstraintLayout) rootView, bottomCl,
          dialogAgreeBtn, dialogTitleTv, dialogUseragreeTv, loginDialogCl);
    }
    // This is reached only through a break, and id still holds the lookup that failed. If
    // bottom_cl is found but dialog_agree_btn is not, the message names dialog_agree_btn in
    // package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
