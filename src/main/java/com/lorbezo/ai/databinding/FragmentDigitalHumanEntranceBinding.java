/*
 * Binds fragment_digital_human_entrance, a LinearLayout root that contains statusBarView and a
 * ComposeView. inflate creates the layout without attaching it and adds it to parent if asked.
 * bind then finds both children by ID and throws, naming the first one it cannot find.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.lorbezo.ai.R;

/**
 * Holds the views of fragment_digital_human_entrance. Instances come only from bind(), so no field is null.
 */
public final class FragmentDigitalHumanEntranceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View statusBarView;

  @NonNull
  public final ComposeView composeView;

  private FragmentDigitalHumanEntranceBinding(@NonNull LinearLayout rootView, @NonNull View statusBarView, @NonNull ComposeView composeView) {
    this.rootView = rootView;
    this.statusBarView = statusBarView;
    this.composeView = composeView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDigitalHumanEntranceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDigitalHumanEntranceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_digital_human_entrance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDigitalHumanEntranceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.statusBarView;
      // findChildViewById looks through the root's children and their subtrees, not the root
      // itself. It returns null when no view has this ID.
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.composeView;
      // This is declared as ComposeView, so a view with this ID of any other type fails with
      // ClassCastException instead of the missing-view error.
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      return new FragmentDigitalHumanEntranceBinding((LinearLayout) rootView, statusBarView, composeView);
    }
    // Example: if statusBarView is present but composeView is absent, id is R.id.composeView, and
    // the message ends in that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
