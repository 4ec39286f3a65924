/*
 * Gives typed access to the twelve child views of the product_script_item layout, among them a
 * CircularProgressIndicator from the Material library, plus the ConstraintLayout at its top.
 * inflate builds the tree from the layout resource and hands the root to bind. bind looks up every
 * child by ID in a fixed order and stops at the first missing one with a NullPointerException that
 * names it. When all lookups succeed, bind passes the views to the private constructor and getRoot
 * returns the root.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.lorbezo.ai.R;

public final class ProductScriptItemBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as ConstraintLayout so
   * callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout coverContainerFl;

  @NonNull
  public final ImageView deleteIv;

  @NonNull
  public final LinearLayout failedContentLl;

  @NonNull
  public final View failedMaskV;

  @NonNull
  public final TextView generateErrorMessageTv;

  @NonNull
  public final ImageView pictureShowIv;

  @NonNull
  public final TextView retryGenerateTv;

  @NonNull
  public final LinearLayout runningContainerLl;

  /**
   * bind requires the view with ID running_progress_cpi to be a CircularProgressIndicator, not
   * just any progress view.
   */
  @NonNull
  public final CircularProgressIndicator runningProgressCpi;

  @NonNull
  public final TextView runningProgressTv;

  @NonNull
  public final TextView runningStatusTv;

  @NonNull
  public final TextView titleTv;

  /**
   * Only bind calls this constructor, so each field holds a view that bind has already confirmed
   * to be non-null.
   */
  private ProductScriptItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout coverContainerFl, @NonNull ImageView deleteIv,
      @NonNull LinearLayout failedContentLl, @NonNull View failedMaskV,
      @NonNull TextView generateErrorMessageTv, @NonNull ImageView pictureShowIv,
      @NonNull TextView retryGenerateTv, @NonNull LinearLayout runningContainerLl,
      @NonNull CircularProgressIndicator runningProgressCpi, @NonNull TextView runningProgressTv,
      @NonNull TextView runningStatusTv, @NonNull TextView titleTv) {
    this.rootView = rootView;
    this.coverContainerFl = coverContainerFl;
    this.deleteIv = deleteIv;
    this.failedContentLl = failedContentLl;
    this.failedMaskV = failedMaskV;
    this.generateErrorMessageTv = generateErrorMessageTv;
    this.pictureShowIv = pictureShowIv;
    this.retryGenerateTv = retryGenerateTv;
    this.runningContainerLl = runningContainerLl;
    this.runningProgressCpi = runningProgressCpi;
    this.runningProgressTv = runningProgressTv;
    this.runningStatusTv = runningStatusTv;
    this.titleTv = titleTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductScriptItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached and without container layout params
    // until the caller adds getRoot() somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProductScriptItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only shapes the root's layout params; attaching
    // happens separately below.
    View root = inflater.inflate(R.layout.product_script_item, parent, false);
    if (attachToParent) {
      // attachToParent true calls addView on parent, so the parent must be non-null in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductScriptItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is written before each lookup, so after a break it names the view that was missing; e.g.
    // if every view but title_tv exists, eleven lookups pass and the twelfth breaks with id equal
    // to R.id.title_tv.
    missingId: {
      id = R.id.cover_container_fl;
      // Each result is assigned to a typed local, so a view found under this ID but of another
      // class throws ClassCastException here rather than the NullPointerException at the end.
      FrameLayout coverContainerFl = ViewBindings.findChildViewById(rootView, id);
      if (coverContainerFl == null) {
        break missingId;
      }

      id = R.id.delete_iv;
      ImageView deleteIv = ViewBindings.findChildViewById(rootView, id);
      if (deleteIv == null) {
        break missingId;
      }

      id = R.id.failed_content_ll;
      LinearLayout failedContentLl = ViewBindings.findChildViewById(rootView, id);
      if (failedContentLl == null) {
        break missingId;
      }

      id = R.id.failed_mask_v;
      View failedMaskV = ViewBindings.findChildViewById(rootView, id);
      if (failedMaskV == null) {
        break missingId;
      }

      id = R.id.generate_error_message_tv;
      TextView generateErrorMessageTv = ViewBindings.findChildViewById(rootView, id);
      if (generateErrorMessageTv == null) {
        break missingId;
      }

      id = R.id.picture_show_iv;
      ImageView pictureShowIv = ViewBindings.findChildViewById(rootView, id);
      if (pictureShowIv == null) {
        break missingId;
      }

      id = R.id.retry_generate_tv;
      TextView retryGenerateTv = ViewBindings.findChildViewById(rootView, id);
      if (retryGenerateTv == null) {
        break missingId;
      }

      id = R.id.running_container_ll;
      LinearLayout runningContainerLl = ViewBindings.findChildViewById(rootView, id);
      if (runningContainerLl == null) {
        break missingId;
      }

      id = R.id.running_progress_cpi;
      CircularProgressIndicator runningProgressCpi = ViewBindings.findChildViewById(rootView, id);
      if (runningProgressCpi == null) {
        break missingId;
      }

      id = R.id.running_progress_tv;
      TextView runningProgressTv = ViewBindings.findChildViewById(rootView, id);
      if (runningProgressTv == null) {
        break missingId;
      }

      id = R.id.running_status_tv;
      TextView runningStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (runningStatusTv == null) {
        break missingId;
      }

      id = R.id.title_tv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a ConstraintLayout; other root types throw
      // ClassCastException after all lookups pass.
      return new ProductScriptItemBinding((ConstraintLayout) rootView, coverContainerFl, deleteIv,
          failedContentLl, failedMaskV, generateErrorMessageTv, pictureShowIv, retryGenerateTv,
          runningContainerLl, runningProgressCpi, runningProgressTv, runningStatusTv, titleTv);
    }
    // Reached only by a break, so id always refers to the failed lookup; getResourceName turns the
    // integer into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
