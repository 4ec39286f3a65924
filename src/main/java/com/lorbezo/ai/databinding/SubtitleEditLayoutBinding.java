/*
 * Binds a subtitle_edit_layout tree rooted in a ConstraintLayout to typed fields for a TextView,
 * two ImageViews and a RecyclerView found inside it. Either inflate overload creates the tree and
 * passes its root to bind, which throws if any of the four children is missing. bind also accepts
 * a tree inflated elsewhere.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class SubtitleEditLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView editTitleTv;

  @NonNull
  public final ImageView ivEditClose;

  @NonNull
  public final ImageView ivEditOk;

  @NonNull
  public final RecyclerView subtitleRv;

  private SubtitleEditLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView editTitleTv, @NonNull ImageView ivEditClose, @NonNull ImageView ivEditOk,
      @NonNull RecyclerView subtitleRv) {
    this.rootView = rootView;
    this.editTitleTv = editTitleTv;
    this.ivEditClose = ivEditClose;
    this.ivEditOk = ivEditOk;
    this.subtitleRv = subtitleRv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubtitleEditLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubtitleEditLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the call returns the layout root that bind expects, with the parent
    // only supplying layout parameters; a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.subtitle_edit_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubtitleEditLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the return and leaves id holding the ID whose
    // lookup came back null.
    missingId: {
      id = R.id.edit_title_tv;
      TextView editTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (editTitleTv == null) {
        break missingId;
      }

      id = R.id.iv_edit_close;
      ImageView ivEditClose = ViewBindings.findChildViewById(rootView, id);
      if (ivEditClose == null) {
        break missingId;
      }

      id = R.id.iv_edit_ok;
      ImageView ivEditOk = ViewBindings.findChildViewById(rootView, id);
      if (ivEditOk == null) {
        break missingId;
      }

      id = R.id.subtitle_rv;
      RecyclerView subtitleRv = ViewBindings.findChildViewById(rootView, id);
      if (subtitleRv == null) {
        break missingId;
      }

      // The root cast runs only after all lookups succeed and throws ClassCastException for a root
      // that is not a ConstraintLayout.
      return new SubtitleEditLayoutBinding((ConstraintLayout) rootView, editTitleTv, ivEditClose,
          ivEditOk, subtitleRv);
    }
    // The numeric ID becomes a readable resource name here; an ID unknown to these resources makes
    // getResourceName throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
