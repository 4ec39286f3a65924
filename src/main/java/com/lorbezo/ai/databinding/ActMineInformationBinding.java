/*
 * Binds the act_mine_information layout: eight child views and a nested title binding, all under a
 * ConstraintLayout root. Both inflate overloads create the tree and then delegate to bind. bind
 * resolves each ID in turn and hands the results to a private constructor, which stores them in
 * public final fields. A missing ID stops binding with a NullPointerException naming that ID, so
 * no instance ever holds a null field.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ActMineInformationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final EditText etInputNickname;

  /**
   * Typed as CircleImageView, so the view under iv_photo must be that class or a subclass, or bind
   * throws ClassCastException.
   */
  @NonNull
  public final CircleImageView ivPhoto;

  @NonNull
  public final LayoutTitleBinding layoutTitle;

  /**
   * A RelativeLayout despite the ll prefix; bind casts to the declared type, not the name.
   */
  @NonNull
  public final RelativeLayout llInputNickname;

  @NonNull
  public final TextView tvAdd;

  @NonNull
  public final TextView tvLimit;

  @NonNull
  public final TextView tvNickname;

  /**
   * Only bind calls this, after every lookup succeeded, so each field is assigned exactly once and
   * is never null.
   */
  private ActMineInformationBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnConfirm, @NonNull EditText etInputNickname,
      @NonNull CircleImageView ivPhoto, @NonNull LayoutTitleBinding layoutTitle,
      @NonNull RelativeLayout llInputNickname, @NonNull TextView tvAdd, @NonNull TextView tvLimit,
      @NonNull TextView tvNickname) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.etInputNickname = etInputNickname;
    this.ivPhoto = ivPhoto;
    this.layoutTitle = layoutTitle;
    this.llInputNickname = llInputNickname;
    this.tvAdd = tvAdd;
    this.tvLimit = tvLimit;
    this.tvNickname = tvNickname;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMineInformationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMineInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false, so the returned view is the layout root even when a parent
    // is given. With attachToParent true, parent must be non-null, because the root is added to it
    // by hand.
    View root = inflater.inflate(R.layout.act_mine_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMineInformationBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported in the exception below.
    int id;
    // Lookups run in ID-name order, and the first miss breaks out with id still set to that ID. If
    // both tv_add and tv_limit are missing, only tv_add is reported.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.et_input_nickname;
      EditText etInputNickname = ViewBindings.findChildViewById(rootView, id);
      if (etInputNickname == null) {
        break missingId;
      }

      id = R.id.iv_photo;
      CircleImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.layout_title;
      View layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }
      // Wraps the included title view so layoutTitle offers typed access to it instead of a bare
      // View.
      LayoutTitleBinding binding_layoutTitle = LayoutTitleBinding.bind(layoutTitle);

      id = R.id.ll_input_nickname;
      RelativeLayout llInputNickname = ViewBindings.findChildViewById(rootView, id);
      if (llInputNickname == null) {
        break missingId;
      }

      id = R.id.tv_add;
      TextView tvAdd = ViewBindings.findChildViewById(rootView, id);
      if (tvAdd == null) {
        break missingId;
      }

      id = R.id.tv_limit;
      TextView tvLimit = ViewBindings.findChildViewById(rootView, id);
      if (tvLimit == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActMineInformationBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
          etInputNickname, ivPhoto, binding_layoutTitle, llInputNickname, tvAdd, tvLimit,
          tvNickname);
    }
    // Converts the failing numeric ID into its package:type/entry name so the exception message
    // names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
