/*
 * Inflates the ticiqi_layout views straight into a parent the caller supplies, then binds seven
 * views found under that parent: two ConstraintLayouts, three TextViews and two
 * AppCompatImageViews. The parent itself becomes the binding's root, so this class has no
 * parent-free inflate overload and no attach flag. bind throws naming the first missing child.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class TiciqiLayoutBinding implements ViewBinding {
  /**
   * Typed as plain View because it is whatever view bind received, usually the parent passed to
   * inflate, and it is never cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ConstraintLayout contentCl;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final AppCompatImageView tcqCloseIv;

  @NonNull
  public final TextView tcqEditTv;

  @NonNull
  public final AppCompatImageView tcqMoveIv;

  @NonNull
  public final ConstraintLayout tcqSettingCl;

  @NonNull
  public final TextView tcqSettingTv;

  private TiciqiLayoutBinding(@NonNull View rootView, @NonNull ConstraintLayout contentCl,
      @NonNull TextView contentTv, @NonNull AppCompatImageView tcqCloseIv,
      @NonNull TextView tcqEditTv, @NonNull AppCompatImageView tcqMoveIv,
      @NonNull ConstraintLayout tcqSettingCl, @NonNull TextView tcqSettingTv) {
    this.rootView = rootView;
    this.contentCl = contentCl;
    this.contentTv = contentTv;
    this.tcqCloseIv = tcqCloseIv;
    this.tcqEditTv = tcqEditTv;
    this.tcqMoveIv = tcqMoveIv;
    this.tcqSettingCl = tcqSettingCl;
    this.tcqSettingTv = tcqSettingTv;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TiciqiLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not checked at run time; this makes a null parent fail right away with the
    // message parent instead of inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, and the lookups then search
    // under parent. getRoot therefore returns parent, not a view from this layout.
    inflater.inflate(R.layout.ticiqi_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static TiciqiLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its ID first, so a break leaves id naming the failed child. For example,
    // a tree with content_cl but no content_tv reports content_tv.
    missingId: {
      id = R.id.content_cl;
      ConstraintLayout contentCl = ViewBindings.findChildViewById(rootView, id);
      if (contentCl == null) {
        break missingId;
      }

      id = R.id.content_tv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
        break missingId;
      }

      id = R.id.tcq_close_iv;
      AppCompatImageView tcqCloseIv = ViewBindings.findChildViewById(rootView, id);
      if (tcqCloseIv == null) {
        break missingId;
      }

      id = R.id.tcq_edit_tv;
      TextView tcqEditTv = ViewBindings.findChildViewById(rootView, id);
      if (tcqEditTv == null) {
        break missingId;
      }

      id = R.id.tcq_move_iv;
      AppCompatImageView tcqMoveIv = ViewBindings.findChildViewById(rootView, id);
      if (tcqMoveIv == null) {
        break missingId;
      }

      id = R.id.tcq_setting_cl;
      ConstraintLayout tcqSettingCl = ViewBindings.findChildViewById(rootView, id);
      if (tcqSettingCl == null) {
        break missingId;
      }

      id = R.id.tcq_setting_tv;
      TextView tcqSettingTv = ViewBindings.findChildViewById(rootView, id);
      if (tcqSettingTv == null) {
        break missingId;
      }

      // rootView is stored uncast, so any View type works as the root once the seven children are
      // found.
      return new TiciqiLayoutBinding(rootView, contentCl, contentTv, tcqCloseIv, tcqEditTv,
          tcqMoveIv, tcqSettingCl, tcqSettingTv);
    }
    // Turns the failed ID into its resource name; an ID unknown to these resources makes
    // getResourceName throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
