/*
 * Binds the views of the record_finish_layout resource to typed fields, so callers reach each
 * child without doing their own lookups. Either inflate method inflates that layout and hands its
 * root to bind. bind finds every required child by id under that root, builds a nested
 * TitleEditLayoutBinding for the included title editor, and passes everything to the private
 * constructor. The fields are final and set once, so a binding keeps the views found at bind time,
 * and a different root needs a new bind call. A missing child ends binding with an exception, so
 * no partly filled object is returned.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;
import com.lorbezo.ai.ui.record.StyleViewPager;
import com.lorbezo.ai.ui.record.SuttitleEditLayout;
import com.lorbezo.ai.util.view.CircularProgressView;

import org.libpag.PAGView;

public final class RecordFinishLayoutBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot. bind casts the root it is given to
   * ConstraintLayout, so the layout's top element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomLl;

  @NonNull
  public final TextView btnFinish;

  @NonNull
  public final AppCompatImageView coverOverlayIv;

  @NonNull
  public final LinearLayout editCardLl;

  @NonNull
  public final LinearLayout editContentLl;

  @NonNull
  public final LinearLayout editCoverLl;

  @NonNull
  public final LinearLayout editDownloadLl;

  @NonNull
  public final LinearLayout editLl;

  @NonNull
  public final LinearLayout editMoreLl;

  @NonNull
  public final LinearLayout editMusicLl;

  @NonNull
  public final LinearLayout editPipLl;

  @NonNull
  public final LinearLayout editStyleLl;

  @NonNull
  public final LinearLayout editTitleLl;

  @NonNull
  public final TextView goHomeBtn;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final AppCompatImageView ivDelete;

  @NonNull
  public final AppCompatImageView ivPlayCb;

  @NonNull
  public final SuttitleEditLayout layoutEditSubtitle;

  /**
   * Holds a nested binding, not a view. bind looks up the view with id layout_edit_title and wraps
   * it with TitleEditLayoutBinding.bind, so the title editor's children are reached through that
   * object's own fields.
   */
  @NonNull
  public final TitleEditLayoutBinding layoutEditTitle;

  @NonNull
  public final ComposeView musicManagerComposeView;

  /**
   * pagView and pagViewWatermark are two separate PAGView instances found under different ids.
   * This class only stores them and sets nothing up on them.
   */
  @NonNull
  public final PAGView pagView;

  @NonNull
  public final PAGView pagViewWatermark;

  @NonNull
  public final ComposeView pipManagerComposeView;

  @NonNull
  public final LinearLayout playCl;

  @NonNull
  public final LinearLayout playLl;

  /**
   * Only found and stored here, like every other field. Nothing in this class attaches a surface
   * or listener to the TextureView.
   */
  @NonNull
  public final TextureView playerView;

  @NonNull
  public final LinearLayout progressLl;

  @NonNull
  public final CircularProgressView progressView;

  @NonNull
  public final RelativeLayout rlToolbar;

  @NonNull
  public final TextView saveAlbumBtn;

  @NonNull
  public final StyleViewPager styleViewPager;

  @NonNull
  public final ComposeView subtitleManagerComposeView;

  @NonNull
  public final TextView tvClickPreview;

  @NonNull
  public final TextView tvPreviewTip;

  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final View viewMask;

  /**
   * Only bind calls this, after every lookup has succeeded, so each argument is non-null. The
   * parameter order must match the argument order at the single call in bind.
   */
  private RecordFinishLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomLl, @NonNull TextView btnFinish,
      @NonNull AppCompatImageView coverOverlayIv, @NonNull LinearLayout editCardLl,
      @NonNull LinearLayout editContentLl, @NonNull LinearLayout editCoverLl,
      @NonNull LinearLayout editDownloadLl, @NonNull LinearLayout editLl,
      @NonNull LinearLayout editMoreLl, @NonNull LinearLayout editMusicLl,
      @NonNull LinearLayout editPipLl, @NonNull LinearLayout editStyleLl,
      @NonNull LinearLayout editTitleLl, @NonNull TextView goHomeBtn,
      @NonNull AppCompatImageView ivBack, @NonNull AppCompatImageView ivDelete,
      @NonNull AppCompatImageView ivPlayCb, @NonNull SuttitleEditLayout layoutEditSubtitle,
      @NonNull TitleEditLayoutBinding layoutEditTitle,
      @NonNull ComposeView musicManagerComposeView, @NonNull PAGView pagView,
      @NonNull PAGView pagViewWatermark, @NonNull ComposeView pipManagerComposeView,
      @NonNull LinearLayout playCl, @NonNull LinearLayout playLl, @NonNull TextureView playerView,
      @NonNull LinearLayout progressLl, @NonNull CircularProgressView progressView,
      @NonNull RelativeLayout rlToolbar, @NonNull TextView saveAlbumBtn,
      @NonNull StyleViewPager styleViewPager, @NonNull ComposeView subtitleManagerComposeView,
      @NonNull TextView tvClickPreview, @NonNull TextView tvPreviewTip,
      @NonNull AppCompatTextView tvTitle, @NonNull View viewMask) {
    this.rootView = rootView;
    this.bottomLl = bottomLl;
    this.btnFinish = btnFinish;
    this.coverOverlayIv = coverOverlayIv;
    this.editCardLl = editCardLl;
    this.editContentLl = editContentLl;
    this.editCoverLl = editCoverLl;
    this.editDownloadLl = editDownloadLl;
    this.editLl = editLl;
    this.editMoreLl = editMoreLl;
    this.editMusicLl = editMusicLl;
    this.editPipLl = editPipLl;
    this.editStyleLl = editStyleLl;
    this.editTitleLl = editTitleLl;
    this.goHomeBtn = goHomeBtn;
    this.ivBack = ivBack;
    this.ivDelete = ivDelete;
    this.ivPlayCb = ivPlayCb;
    this.layoutEditSubtitle = layoutEditSubtitle;
    this.layoutEditTitle = layoutEditTitle;
    this.musicManagerComposeView = musicManagerComposeView;
    this.pagView = pagView;
    this.pagViewWatermark = pagViewWatermark;
    this.pipManagerComposeView = pipManagerComposeView;
    this.playCl = playCl;
    this.playLl = playLl;
    this.playerView = playerView;
    this.progressLl = progressLl;
    this.progressView = progressView;
    this.rlToolbar = rlToolbar;
    this.saveAlbumBtn = saveAlbumBtn;
    this.styleViewPager = styleViewPager;
    this.subtitleManagerComposeView = subtitleManagerComposeView;
    this.tvClickPreview = tvClickPreview;
    this.tvPreviewTip = tvPreviewTip;
    this.tvTitle = tvTitle;
    this.viewMask = viewMask;
  }

  /**
   * Returns the same ConstraintLayout that was passed to bind. On the inflate paths this is the
   * root of the freshly inflated layout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays detached
   * for the caller to add.
   */
  @NonNull
  public static RecordFinishLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With true and a null parent, the addView
   * call below throws NullPointerException.
   */
  @NonNull
  public static RecordFinishLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build the root's layout params
    // from the parent's type. Attaching is left to the explicit addView below, so the returned
    // view is the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.record_finish_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a child is missing the exception comes after the root
    // has already been added to parent.
    return bind(root);
  }

  /**
   * Expects rootView to be the root of record_finish_layout or an equal tree. Each
   * ViewBindings.findChildViewById call searches the views under rootView for one id and yields
   * null when none matches; this method turns that null into the error at the end.
   */
  @NonNull
  public static RecordFinishLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Lookups run in a fixed order and stop at the first missing id, so only that id is reported
    // even when several are absent. For example, if btn_finish is missing, bottom_ll has already
    // passed, id holds R.id.btn_finish at the break, and no later id is tried.
    missingId: {
      id = R.id.bottom_ll;
      LinearLayout bottomLl = ViewBindings.findChildViewById(rootView, id);
      if (bottomLl == null) {
        break missingId;
      }

      id = R.id.btn_finish;
      TextView btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.cover_overlay_iv;
      AppCompatImageView coverOverlayIv = ViewBindings.findChildViewById(rootView, id);
      if (coverOverlayIv == null) {
        break missingId;
      }

      id = R.id.edit_card_ll;
      LinearLayout editCardLl = ViewBindings.findChildViewById(rootView, id);
      if (editCardLl == null) {
        break missingId;
      }

      id = R.id.edit_content_ll;
      LinearLayout editContentLl = ViewBindings.findChildViewById(rootView, id);
      if (editContentLl == null) {
        break missingId;
      }

      id = R.id.edit_cover_ll;
      LinearLayout editCoverLl = ViewBindings.findChildViewById(rootView, id);
      if (editCoverLl == null) {
        break missingId;
      }

      id = R.id.edit_download_ll;
      LinearLayout editDownloadLl = ViewBindings.findChildViewById(rootView, id);
      if (editDownloadLl == null) {
        break missingId;
      }

      id = R.id.edit_ll;
      LinearLayout editLl = ViewBindings.findChildViewById(rootView, id);
      if (editLl == null) {
        break missingId;
      }

      id = R.id.edit_more_ll;
      LinearLayout editMoreLl = ViewBindings.findChildViewById(rootView, id);
      if (editMoreLl == null) {
        break missingId;
      }

      id = R.id.edit_music_ll;
      LinearLayout editMusicLl = ViewBindings.findChildViewById(rootView, id);
      if (editMusicLl == null) {
        break missingId;
      }

      id = R.id.edit_pip_ll;
      LinearLayout editPipLl = ViewBindings.findChildViewById(rootView, id);
      if (editPipLl == null) {
        break missingId;
      }

      id = R.id.edit_style_ll;
      LinearLayout editStyleLl = ViewBindings.findChildViewById(rootView, id);
      if (editStyleLl == null) {
        break missingId;
      }

      id = R.id.edit_title_ll;
      LinearLayout editTitleLl = ViewBindings.findChildViewById(rootView, id);
      if (editTitleLl == null) {
        break missingId;
      }

      id = R.id.go_home_btn;
      TextView goHomeBtn = ViewBindings.findChildViewById(rootView, id);
      if (goHomeBtn == null) {
        break missingId;
      }

      id = R.id.iv_back;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_delete;
      AppCompatImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.iv_play_cb;
      AppCompatImageView ivPlayCb = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayCb == null) {
        break missingId;
      }

      id = R.id.layout_edit_subtitle;
      SuttitleEditLayout layoutEditSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditSubtitle == null) {
        break missingId;
      }

      id = R.id.layout_edit_title;
      // Looked up as a plain View because it is handed to another binding rather than stored
      // directly.
      View layoutEditTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditTitle == null) {
        break missingId;
      }
      // The nested bind runs on the found view, so the title editor's children are searched under
      // it. Only the included view itself is checked for null here.
      TitleEditLayoutBinding binding_layoutEditTitle = TitleEditLayoutBinding.bind(layoutEditTitle);

      id = R.id.music_manager_compose_view;
      ComposeView musicManagerComposeView = ViewBindings.findChildViewById(rootView, id);
      if (musicManagerComposeView == null) {
        break missingId;
      }

      id = R.id.pag_view;
      PAGView pagView = ViewBindings.findChildViewById(rootView, id);
      if (pagView == null) {
        break missingId;
      }

      id = R.id.pag_view_watermark;
      PAGView pagViewWatermark = ViewBindings.findChildViewById(rootView, id);
      if (pagViewWatermark == null) {
        break missingId;
      }

      id = R.id.pip_manager_compose_view;
      ComposeView pipManagerComposeView = ViewBindings.findChildViewById(rootView, id);
      if (pipManagerComposeView == null) {
        break missingId;
      }

      id = R.id.play_cl;
      LinearLayout playCl = ViewBindings.findChildViewById(rootView, id);
      if (playCl == null) {
        break missingId;
      }

      id = R.id.play_ll;
      LinearLayout playLl = ViewBindings.findChildViewById(rootView, id);
      if (playLl == null) {
        break missingId;
      }

      id = R.id.player_view;
      TextureView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progress_ll;
      LinearLayout progressLl = ViewBindings.findChildViewById(rootView, id);
      if (progressLl == null) {
        break missingId;
      }

      id = R.id.progress_view;
      CircularProgressView progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.rl_toolbar;
      RelativeLayout rlToolbar = ViewBindings.findChildViewById(rootView, id);
      if (rlToolbar == null) {
        break missingId;
      }

      id = R.id.save_album_btn;
      TextView saveAlbumBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveAlbumBtn == null) {
        break missingId;
      }

      id = R.id.style_view_pager;
      StyleViewPager styleViewPager = ViewBindings.findChildViewById(rootView, id);
      if (styleViewPager == null) {
        break missingId;
      }

      id = R.id.subtitle_manager_compose_view;
      ComposeView subtitleManagerComposeView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleManagerComposeView == null) {
        break missingId;
      }

      id = R.id.tv_click_preview;
      TextView tvClickPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvClickPreview == null) {
        break missingId;
      }

      id = R.id.tv_preview_tip;
      TextView tvPreviewTip = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewTip == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.view_mask;
      View viewMask = ViewBindings.findChildViewById(rootView, id);
      if (viewMask == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast assumes the root is a ConstraintLayout
      // and throws ClassCastException otherwise, even though every child was already found.
      return new RecordFinishLayoutBinding((ConstraintLayout) rootView, bottomLl, btnFinish,
          coverOverlayIv, editCardLl, editContentLl, editCoverLl, editDownloadLl, editLl,
          editMoreLl, editMusicLl, editPipLl, editStyleLl, editTitleLl, goHomeBtn, ivBack, ivDelete,
          ivPlayCb, layoutEditSubtitle, binding_layoutEditTitle, musicManagerComposeView, pagView,
          pagViewWatermark, pipManagerComposeView, playCl, playLl, playerView, progressLl,
          progressView, rlToolbar, saveAlbumBtn, styleViewPager, subtitleManagerComposeView,
          tvClickPreview, tvPreviewTip, tvTitle, viewMask);
    }
    // getResourceName turns the kept numeric id back into its full package:type/entry name. The
    // message then reads like Missing required view with ID: <package>:id/btn_finish instead of a
    // bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Binding fails here as a NullPointerException, so a caller never receives a binding with a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
