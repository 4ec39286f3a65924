/*
 * Binds activity_web_layout. inflate builds the layout and passes the root to bind, which finds
 * four required children by ID and throws on the first one that is absent. The title area is found
 * as a plain view and then wrapped in its own LayoutTitleBinding, so layoutTitle holds that nested
 * binding rather than a View.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.lorbezo.ai.R;
import com.lorbezo.ai.jsbridge.ZZJSBridgeWebView;

/**
 * Holds the views of activity_web_layout. Instances come only from bind(), so no field is null.
 */
public final class ActivityWebLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final LayoutTitleBinding layoutTitle;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ZZJSBridgeWebView web;

  private ActivityWebLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout titleContainer, @NonNull LayoutTitleBinding layoutTitle, @NonNull ProgressBar progressBar, @NonNull ZZJSBridgeWebView web) {
    this.rootView = rootView;
    this.titleContainer = titleContainer;
    this.layoutTitle = layoutTitle;
    this.progressBar = progressBar;
    this.web = web;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_web_layout, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the ID that was just tried.
    // The block ends in a return, so the code after it runs only after a break.
    missingId: {
      id = R.id.title_container;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.layout_title;
      View layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }
      // This runs only after layout_title was found. Any exception thrown by
      // LayoutTitleBinding.bind passes straight out of this method.
      LayoutTitleBinding binding_layoutTitle = LayoutTitleBinding.bind(layoutTitle);

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.web;
      ZZJSBridgeWebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      return new ActivityWebLayoutBinding((ConstraintLayout) rootView, titleContainer, binding_layoutTitle, progressBar, web);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if the progress bar is absent, id holds R.id.progressBar, and the message ends
    // with its full resource name, of the form package:id/progressBar.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
