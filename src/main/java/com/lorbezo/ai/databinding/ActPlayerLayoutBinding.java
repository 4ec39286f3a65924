/*
 * Binds the act_player_layout resource to typed fields, including a SurfaceView, a PAGView and the
 * image and text views around them. A call to inflate creates the view tree and forwards its root
 * to bind. bind resolves the ten children one by one and throws on the first one that is absent,
 * so a returned binding is always complete. The private constructor only stores what bind found,
 * and getRoot hands back the root that bind received.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

import org.libpag.PAGView;

/**
 * The constructor is private, so bind is the only way to obtain an instance, and each field is
 * assigned once.
 */
public final class ActPlayerLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomLl;

  @NonNull
  public final TextView goHomeBtn;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final AppCompatImageView ivPlayCb;

  @NonNull
  public final PAGView pagView;

  @NonNull
  public final LinearLayout playCl;

  @NonNull
  public final SurfaceView playerView;

  @NonNull
  public final TextView saveAlbumBtn;

  @NonNull
  public final TextView tvTitle;

  private ActPlayerLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomLl, @NonNull TextView goHomeBtn, @NonNull ImageView ivBack,
      @NonNull ImageView ivDelete, @NonNull AppCompatImageView ivPlayCb, @NonNull PAGView pagView,
      @NonNull LinearLayout playCl, @NonNull SurfaceView playerView,
      @NonNull TextView saveAlbumBtn, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomLl = bottomLl;
    this.goHomeBtn = goHomeBtn;
    this.ivBack = ivBack;
    this.ivDelete = ivDelete;
    this.ivPlayCb = ivPlayCb;
    this.pagView = pagView;
    this.playCl = playCl;
    this.playerView = playerView;
    this.saveAlbumBtn = saveAlbumBtn;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActPlayerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActPlayerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters; attaching is handled by the next statement,
    // and it needs a non-null parent.
    View root = inflater.inflate(R.layout.act_player_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActPlayerLayoutBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so the error path can name the exact view that was not found.
    int id;
    // Each null result leaves this labeled block early; lookups run from bottom_ll to tv_title, so
    // the first missing ID in that order decides the message.
    missingId: {
      id = R.id.bottom_ll;
      LinearLayout bottomLl = ViewBindings.findChildViewById(rootView, id);
      if (bottomLl == null) {
        break missingId;
      }

      id = R.id.go_home_btn;
      TextView goHomeBtn = ViewBindings.findChildViewById(rootView, id);
      if (goHomeBtn == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.iv_play_cb;
      // Typed as AppCompatImageView rather than ImageView, so the layout must hold a view
      // assignable to that type.
      AppCompatImageView ivPlayCb = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayCb == null) {
        break missingId;
      }

      id = R.id.pag_view;
      PAGView pagView = ViewBindings.findChildViewById(rootView, id);
      if (pagView == null) {
        break missingId;
      }

      id = R.id.play_cl;
      LinearLayout playCl = ViewBindings.findChildViewById(rootView, id);
      if (playCl == null) {
        break missingId;
      }

      id = R.id.player_view;
      SurfaceView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.save_album_btn;
      TextView saveAlbumBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveAlbumBtn == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Casting the root to ConstraintLayout means a layout whose top element is another type
      // fails with ClassCastException.
      return new ActPlayerLayoutBinding((ConstraintLayout) rootView, bottomLl, goHomeBtn, ivBack,
          ivDelete, ivPlayCb, pagView, playCl, playerView, saveAlbumBtn, tvTitle);
    }
    // The lookup by resource name runs only after a failed find; the exception carries that name,
    // for example the one for iv_delete if that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
