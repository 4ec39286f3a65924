/*
 * Binds the activity_fullscreen_player resource, whose root is a RelativeLayout holding a single
 * SampleVideo child. inflate builds the tree and hands its root to bind. bind uses the root itself
 * as activityPlay and finds the player by ID, throwing if it is absent.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;
import com.lorbezo.ai.ui.player.SampleVideo;

/**
 * Both rootView and activityPlay refer to the same root object; only videoPlayer is looked up.
 */
public final class ActivityFullscreenPlayerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout activityPlay;

  @NonNull
  public final SampleVideo videoPlayer;

  private ActivityFullscreenPlayerBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityPlay, @NonNull SampleVideo videoPlayer) {
    this.rootView = rootView;
    this.activityPlay = activityPlay;
    this.videoPlayer = videoPlayer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately, and only when asked; a null parent with attachToParent true
    // fails at addView.
    View root = inflater.inflate(R.layout.activity_fullscreen_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenPlayerBinding bind(@NonNull View rootView) {
    // The root itself is the activityPlay view, so this cast runs before any lookup, and a root
    // that is not a RelativeLayout fails here with ClassCastException.
    RelativeLayout activityPlay = (RelativeLayout) rootView;

    int id;
    missingId: {
      id = R.id.video_player;
      // The single required child; if it is absent, the block is left and the exception names
      // video_player.
      SampleVideo videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      return new ActivityFullscreenPlayerBinding((RelativeLayout) rootView, activityPlay,
          videoPlayer);
    }
    // Reached only when video_player is missing, since it is the only ID this method looks up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
