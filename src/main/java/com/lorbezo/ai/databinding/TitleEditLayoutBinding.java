/*
 * Binds a title_edit_layout tree whose ConstraintLayout root is also exposed as editTitleRoot. The
 * binding adds six typed children: a TextView, two ImageViews, two EditTexts and a ToggleButton.
 * The inflate overloads create the tree and hand its root to bind. bind casts the root first, then
 * finds each child by ID and throws on the first one that is missing.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class TitleEditLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; bind takes it from the root cast, not from an ID lookup.
   */
  @NonNull
  public final ConstraintLayout editTitleRoot;

  @NonNull
  public final TextView editTitleTv;

  @NonNull
  public final ImageView ivEditTitleClose;

  @NonNull
  public final ImageView ivEditTitleOk;

  @NonNull
  public final EditText titleEt;

  @NonNull
  public final EditText titleEt2;

  @NonNull
  public final ToggleButton toggleShowTitle;

  private TitleEditLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout editTitleRoot, @NonNull TextView editTitleTv,
      @NonNull ImageView ivEditTitleClose, @NonNull ImageView ivEditTitleOk,
      @NonNull EditText titleEt, @NonNull EditText titleEt2,
      @NonNull ToggleButton toggleShowTitle) {
    this.rootView = rootView;
    this.editTitleRoot = editTitleRoot;
    this.editTitleTv = editTitleTv;
    this.ivEditTitleClose = ivEditTitleClose;
    this.ivEditTitleOk = ivEditTitleOk;
    this.titleEt = titleEt;
    this.titleEt2 = titleEt2;
    this.toggleShowTitle = toggleShowTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitleEditLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TitleEditLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the call returns the layout root for bind; the parent only supplies
    // layout parameters and must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.title_edit_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitleEditLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root cast runs before any lookup, so a root of the wrong type fails here, ahead of any
      // missing-child check.
      ConstraintLayout editTitleRoot = (ConstraintLayout) rootView;

      // id is set before every search so a break can report which one failed; edit_title_tv is
      // checked first and is named when it and later views are all absent.
      id = R.id.edit_title_tv;
      TextView editTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (editTitleTv == null) {
        break missingId;
      }

      id = R.id.iv_edit_title_close;
      ImageView ivEditTitleClose = ViewBindings.findChildViewById(rootView, id);
      if (ivEditTitleClose == null) {
        break missingId;
      }

      id = R.id.iv_edit_title_ok;
      ImageView ivEditTitleOk = ViewBindings.findChildViewById(rootView, id);
      if (ivEditTitleOk == null) {
        break missingId;
      }

      id = R.id.title_et;
      EditText titleEt = ViewBindings.findChildViewById(rootView, id);
      if (titleEt == null) {
        break missingId;
      }

      id = R.id.title_et2;
      EditText titleEt2 = ViewBindings.findChildViewById(rootView, id);
      if (titleEt2 == null) {
        break missingId;
      }

      id = R.id.toggle_show_title;
      ToggleButton toggleShowTitle = ViewBindings.findChildViewById(rootView, id);
      if (toggleShowTitle == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as editTitleRoot, so both fields point to the
      // same view.
      return new TitleEditLayoutBinding((ConstraintLayout) rootView, editTitleRoot, editTitleTv,
          ivEditTitleClose, ivEditTitleOk, titleEt, titleEt2, toggleShowTitle);
    }
    // Resolves the failed numeric ID to its resource name for the exception message; an ID unknown
    // to these resources makes this call throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
