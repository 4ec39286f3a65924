/*
 * Binds the act_mine_logout layout: a confirm text view, a CheckBox, two text views and a nested
 * title binding under a ConstraintLayout root. inflate builds the tree and calls bind, which finds
 * each child by ID and passes them to a private constructor. A missing ID aborts with a
 * NullPointerException that names it.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class ActMineLogoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnConfirm;

  /**
   * The only CheckBox among these fields; the view under cb_logout must be a CheckBox or subclass,
   * or bind throws ClassCastException.
   */
  @NonNull
  public final CheckBox cbLogout;

  @NonNull
  public final LayoutTitleBinding layoutTitle;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvNoti;

  private ActMineLogoutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnConfirm,
      @NonNull CheckBox cbLogout, @NonNull LayoutTitleBinding layoutTitle,
      @NonNull TextView tvInfo, @NonNull TextView tvNoti) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.cbLogout = cbLogout;
    this.layoutTitle = layoutTitle;
    this.tvInfo = tvInfo;
    this.tvNoti = tvNoti;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMineLogoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMineLogoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns this layout's root. attachToParent true
    // then adds it by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.act_mine_logout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMineLogoutBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported in the exception below.
    int id;
    // id is updated before every lookup, so a break leaves it at the first missing ID. Example:
    // tv_info missing leaves id equal to R.id.tv_info.
    missingId: {
      id = R.id.btn_confirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.cb_logout;
      CheckBox cbLogout = ViewBindings.findChildViewById(rootView, id);
      if (cbLogout == null) {
        break missingId;
      }

      id = R.id.layout_title;
      View layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }
      // The included title view is wrapped in LayoutTitleBinding before being stored.
      LayoutTitleBinding binding_layoutTitle = LayoutTitleBinding.bind(layoutTitle);

      id = R.id.tv_info;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tv_noti;
      TextView tvNoti = ViewBindings.findChildViewById(rootView, id);
      if (tvNoti == null) {
        break missingId;
      }

      // Requires a ConstraintLayout root, or this cast throws ClassCastException.
      return new ActMineLogoutBinding((ConstraintLayout) rootView, btnConfirm, cbLogout,
          binding_layoutTitle, tvInfo, tvNoti);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
