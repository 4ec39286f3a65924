/*
 * Binds customer_card_honor_layout, whose LinearLayout root contains the contentLl container, a
 * text field, a count label for it, a delete icon and an error label. inflate creates the layout
 * and passes its root to bind. bind requires all five children and checks them in the order
 * content_ll, et_position, tv_position_count, del_iv, tv_notice_error.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.lorbezo.ai.R;

/**
 * Holds the views of customer_card_honor_layout. Instances come only from bind(), so no field is null.
 */
public final class CustomerCardHonorLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLl;

  @NonNull
  public final EditText etPosition;

  @NonNull
  public final TextView tvPositionCount;

  @NonNull
  public final ImageView delIv;

  @NonNull
  public final TextView tvNoticeError;

  private CustomerCardHonorLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contentLl, @NonNull EditText etPosition, @NonNull TextView tvPositionCount, @NonNull ImageView delIv, @NonNull TextView tvNoticeError) {
    this.rootView = rootView;
    this.contentLl = contentLl;
    this.etPosition = etPosition;
    this.tvPositionCount = tvPositionCount;
    this.delIv = delIv;
    this.tvNoticeError = tvNoticeError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomerCardHonorLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomerCardHonorLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with parent but not attached, so the root gets layout params from
    // parent while the returned view is the new root.
    View root = inflater.inflate(R.layout.customer_card_honor_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomerCardHonorLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last ID tried. The exception therefore names the first missing view, and
    // the IDs after it are not looked up.
    missingId: {
      id = R.id.content_ll;
      // findChildViewById searches the subtrees of rootView's children, not rootView itself, and
      // returns the first match or null.
      LinearLayout contentLl = ViewBindings.findChildViewById(rootView, id);
      if (contentLl == null) {
        break missingId;
      }

      id = R.id.et_position;
      EditText etPosition = ViewBindings.findChildViewById(rootView, id);
      if (etPosition == null) {
        break missingId;
      }

      id = R.id.tv_position_count;
      TextView tvPositionCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPositionCount == null) {
        break missingId;
      }

      id = R.id.del_iv;
      ImageView delIv = ViewBindings.findChildViewById(rootView, id);
      if (delIv == null) {
        break missingId;
      }

      id = R.id.tv_notice_error;
      TextView tvNoticeError = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeError == null) {
        break missingId;
      }

      // This is reached only when all five lookups succeeded. The cast throws ClassCastException
      // if the root is not a LinearLayout.
      return new CustomerCardHonorLayoutBinding((LinearLayout) rootView, contentLl, etPosition, tvPositionCount, delIv, tvNoticeError);
    }
    // Example: if content_ll is present but et_position is missing, id is R.id.et_position here,
    // and the message ends in its name, package:id/et_position.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
