/*
 * Binds a subtitle_edit_popup_layout tree rooted in a ConstraintLayout to seven typed children:
 * three ImageViews, two TextViews, an EditText and a nested ConstraintLayout. The inflate
 * overloads create the tree and hand its root to bind. bind finds each child by ID and throws
 * naming the first one missing, so a returned binding always has every field set.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class SubtitleEditPopupLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backIv;

  @NonNull
  public final TextView charCountTv;

  @NonNull
  public final ImageView completeIv;

  @NonNull
  public final EditText contentEt;

  @NonNull
  public final ImageView recoverIv;

  /**
   * A ConstraintLayout nested inside the root and found by its own ID; it is a different view from
   * rootView although both share a type.
   */
  @NonNull
  public final ConstraintLayout titleBar;

  @NonNull
  public final TextView titleTv;

  private SubtitleEditPopupLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backIv, @NonNull TextView charCountTv, @NonNull ImageView completeIv,
      @NonNull EditText contentEt, @NonNull ImageView recoverIv,
      @NonNull ConstraintLayout titleBar, @NonNull TextView titleTv) {
    this.rootView = rootView;
    this.backIv = backIv;
    this.charCountTv = charCountTv;
    this.completeIv = completeIv;
    this.contentEt = contentEt;
    this.recoverIv = recoverIv;
    this.titleBar = titleBar;
    this.titleTv = titleTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubtitleEditPopupLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubtitleEditPopupLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return the popup's own root for bind; when
    // attachToParent is true it is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.subtitle_edit_popup_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubtitleEditPopupLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so when a lookup fails the break leaves id pointing
    // at it. For example, a tree lacking content_et but holding the three views checked before it
    // reports content_et.
    missingId: {
      id = R.id.back_iv;
      ImageView backIv = ViewBindings.findChildViewById(rootView, id);
      if (backIv == null) {
        break missingId;
      }

      id = R.id.char_count_tv;
      TextView charCountTv = ViewBindings.findChildViewById(rootView, id);
      if (charCountTv == null) {
        break missingId;
      }

      id = R.id.complete_iv;
      ImageView completeIv = ViewBindings.findChildViewById(rootView, id);
      if (completeIv == null) {
        break missingId;
      }

      id = R.id.content_et;
      EditText contentEt = ViewBindings.findChildViewById(rootView, id);
      if (contentEt == null) {
        break missingId;
      }

      id = R.id.recover_iv;
      ImageView recoverIv = ViewBindings.findChildViewById(rootView, id);
      if (recoverIv == null) {
        break missingId;
      }

      id = R.id.title_bar;
      ConstraintLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.title_tv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the root must be a ConstraintLayout or the
      // cast throws.
      return new SubtitleEditPopupLayoutBinding((ConstraintLayout) rootView, backIv, charCountTv,
          completeIv, contentEt, recoverIv, titleBar, titleTv);
    }
    // Resolves the failed ID to its resource name for the message; this throws
    // Resources.NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
