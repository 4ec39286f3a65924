/*
 * Holds the activity_splash layout, whose ConstraintLayout root is its only view. inflate builds
 * the layout and hands the root to bind, which reuses that same root as clSplash. No child is
 * looked up, so bind cannot fail with a missing-view error.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.lorbezo.ai.R;

/**
 * Holds the views of activity_splash. Instances come only from bind(), so no field is null.
 */
public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clSplash;

  private ActivitySplashBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout clSplash) {
    this.rootView = rootView;
    this.clSplash = clSplash;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attachToParent false still gives the root layout params from
    // parent. It also returns the new root rather than parent, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    ConstraintLayout clSplash = (ConstraintLayout) rootView;
    return new ActivitySplashBinding((ConstraintLayout) rootView, clSplash);
  }
}
