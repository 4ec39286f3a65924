/*
 * Binds the activity_fragment_host resource: a FragmentContainerView, an included title layout, a
 * plain spacer View and a title container. inflate creates the views and passes the root to bind.
 * bind finds each child in a fixed order, wraps layout_title in a LayoutTitleBinding and builds
 * the instance. A missing child ends binding with a NullPointerException that names its resource.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

/**
 * Has a private constructor, so bind is the only way to create it, and its references are final.
 */
public final class ActivityFragmentHostBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  /**
   * Held as a nested binding, so the title's inner views are reached through layoutTitle rather
   * than looked up again.
   */
  @NonNull
  public final LayoutTitleBinding layoutTitle;

  @NonNull
  public final View statusBarSpacer;

  @NonNull
  public final LinearLayout titleContainer;

  private ActivityFragmentHostBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView fragmentContainer, @NonNull LayoutTitleBinding layoutTitle,
      @NonNull View statusBarSpacer, @NonNull LinearLayout titleContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.layoutTitle = layoutTitle;
    this.statusBarSpacer = statusBarSpacer;
    this.titleContainer = titleContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFragmentHostBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFragmentHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; when attachToParent is true, parent must be non-null for the
    // addView that follows.
    View root = inflater.inflate(R.layout.activity_fragment_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFragmentHostBinding bind(@NonNull View rootView) {
    // Keeps the most recent ID tried, so the throw reports the view that actually failed.
    int id;
    missingId: {
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.layout_title;
      View layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }
      // Binds the included title's own children; if one of them is missing, that bind throws
      // before status_bar_spacer is even checked.
      LayoutTitleBinding binding_layoutTitle = LayoutTitleBinding.bind(layoutTitle);

      id = R.id.status_bar_spacer;
      View statusBarSpacer = ViewBindings.findChildViewById(rootView, id);
      if (statusBarSpacer == null) {
        break missingId;
      }

      id = R.id.title_container;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      // Assumes a ConstraintLayout root; a different root type fails with ClassCastException.
      return new ActivityFragmentHostBinding((ConstraintLayout) rootView, fragmentContainer,
          binding_layoutTitle, statusBarSpacer, titleContainer);
    }
    // Only a break reaches this point; the resource name makes the error message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
