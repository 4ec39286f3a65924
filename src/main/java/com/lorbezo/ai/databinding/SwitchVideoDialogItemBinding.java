/*
 * Wraps a switch_video_dialog_item layout whose root is itself a TextView. With no child views to
 * look up, bind only checks the root and casts it.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorbezo.ai.R;

public final class SwitchVideoDialogItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private SwitchVideoDialogItemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SwitchVideoDialogItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwitchVideoDialogItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.switch_video_dialog_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwitchVideoDialogItemBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, so this check turns a null argument into a
    // NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView fails here with ClassCastException.
    return new SwitchVideoDialogItemBinding((TextView) rootView);
  }
}
