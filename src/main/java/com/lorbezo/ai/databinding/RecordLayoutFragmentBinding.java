/*
 * Binds the views of record_layout_fragment to typed fields, including the finish screen as a
 * nested RecordFinishLayoutBinding, so one bind call covers both layouts. inflate inflates the
 * layout and passes its root to bind. bind finds each required child by id under the root in a
 * fixed order, builds the nested binding from the view with id layout_finish, and hands everything
 * to the private constructor. The nested bind checks its own children and throws its own error, so
 * a missing child in either layout stops binding and no partial object is returned.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;
import com.lorbezo.ai.util.view.TCQCustomerLayout;
import com.evnenex.gpupixel.GPUPixelView;

public final class RecordLayoutFragmentBinding implements ViewBinding {
  /**
   * Private and reached through getRoot. bind casts its argument to ConstraintLayout, so the
   * layout's top element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backIv;

  @NonNull
  public final GPUPixelView cameraRecordView;

  @NonNull
  public final LinearLayout countdownLl;

  @NonNull
  public final TextView countdownTv;

  @NonNull
  public final TextView finishTv;

  @NonNull
  public final AppCompatImageView headIv;

  @NonNull
  public final ImageView ivSwitchCamera;

  /**
   * Holds a nested binding rather than a view. Its fields give the finish screen's children, and
   * its getRoot gives the ConstraintLayout found under layout_finish.
   */
  @NonNull
  public final RecordFinishLayoutBinding layoutFinish;

  @NonNull
  public final TextView meiyanTv;

  @NonNull
  public final TextView noticeTv;

  @NonNull
  public final TextView perfPanelTv;

  @NonNull
  public final TextView recordAgainTv;

  @NonNull
  public final ImageView recordIcon;

  @NonNull
  public final FrameLayout recordRb;

  @NonNull
  public final FrameLayout recordRbContainer;

  @NonNull
  public final TextView recordTv;

  @NonNull
  public final TCQCustomerLayout tcqLayout;

  @NonNull
  public final TextView ticiqiTv;

  @NonNull
  public final TextView timeNoticeTv;

  /**
   * Only bind calls this, once all lookups and the nested bind have succeeded, so every argument
   * is non-null. The parameter order must match the single call in bind.
   */
  private RecordLayoutFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backIv, @NonNull GPUPixelView cameraRecordView,
      @NonNull LinearLayout countdownLl, @NonNull TextView countdownTv, @NonNull TextView finishTv,
      @NonNull AppCompatImageView headIv, @NonNull ImageView ivSwitchCamera,
      @NonNull RecordFinishLayoutBinding layoutFinish, @NonNull TextView meiyanTv,
      @NonNull TextView noticeTv, @NonNull TextView perfPanelTv, @NonNull TextView recordAgainTv,
      @NonNull ImageView recordIcon, @NonNull FrameLayout recordRb,
      @NonNull FrameLayout recordRbContainer, @NonNull TextView recordTv,
      @NonNull TCQCustomerLayout tcqLayout, @NonNull TextView ticiqiTv,
      @NonNull TextView timeNoticeTv) {
    this.rootView = rootView;
    this.backIv = backIv;
    this.cameraRecordView = cameraRecordView;
    this.countdownLl = countdownLl;
    this.countdownTv = countdownTv;
    this.finishTv = finishTv;
    this.headIv = headIv;
    this.ivSwitchCamera = ivSwitchCamera;
    this.layoutFinish = layoutFinish;
    this.meiyanTv = meiyanTv;
    this.noticeTv = noticeTv;
    this.perfPanelTv = perfPanelTv;
    this.recordAgainTv = recordAgainTv;
    this.recordIcon = recordIcon;
    this.recordRb = recordRb;
    this.recordRbContainer = recordRbContainer;
    this.recordTv = recordTv;
    this.tcqLayout = tcqLayout;
    this.ticiqiTv = ticiqiTv;
    this.timeNoticeTv = timeNoticeTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching, so the returned root is detached and has no
   * container layout params.
   */
  @NonNull
  public static RecordLayoutFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or addView throws NullPointerException.
   */
  @NonNull
  public static RecordLayoutFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens below, so the binding still
    // wraps the inflated root and not the parent.
    View root = inflater.inflate(R.layout.record_layout_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each findChildViewById call searches under rootView for one id and gives null when none
   * matches. The first null breaks out with id still set to that lookup's id, so only the first
   * missing view is reported.
   */
  @NonNull
  public static RecordLayoutFragmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.back_iv;
      ImageView backIv = ViewBindings.findChildViewById(rootView, id);
      if (backIv == null) {
        break missingId;
      }

      id = R.id.camera_record_view;
      GPUPixelView cameraRecordView = ViewBindings.findChildViewById(rootView, id);
      if (cameraRecordView == null) {
        break missingId;
      }

      id = R.id.countdown_ll;
      LinearLayout countdownLl = ViewBindings.findChildViewById(rootView, id);
      if (countdownLl == null) {
        break missingId;
      }

      id = R.id.countdown_tv;
      TextView countdownTv = ViewBindings.findChildViewById(rootView, id);
      if (countdownTv == null) {
        break missingId;
      }

      id = R.id.finish_tv;
      TextView finishTv = ViewBindings.findChildViewById(rootView, id);
      if (finishTv == null) {
        break missingId;
      }

      id = R.id.head_iv;
      AppCompatImageView headIv = ViewBindings.findChildViewById(rootView, id);
      if (headIv == null) {
        break missingId;
      }

      id = R.id.iv_switch_camera;
      ImageView ivSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (ivSwitchCamera == null) {
        break missingId;
      }

      id = R.id.layout_finish;
      // Kept as a plain View because it is only the input to the nested bind.
      View layoutFinish = ViewBindings.findChildViewById(rootView, id);
      if (layoutFinish == null) {
        break missingId;
      }
      // RecordFinishLayoutBinding.bind searches only under this view and casts it to
      // ConstraintLayout. If one of its children is missing, it throws its own
      // NullPointerException naming that child's id. The break below is then never reached, and
      // the lookups from meiyan_tv on are not tried.
      RecordFinishLayoutBinding binding_layoutFinish = RecordFinishLayoutBinding.bind(layoutFinish);

      id = R.id.meiyan_tv;
      TextView meiyanTv = ViewBindings.findChildViewById(rootView, id);
      if (meiyanTv == null) {
        break missingId;
      }

      id = R.id.notice_tv;
      TextView noticeTv = ViewBindings.findChildViewById(rootView, id);
      if (noticeTv == null) {
        break missingId;
      }

      id = R.id.perf_panel_tv;
      TextView perfPanelTv = ViewBindings.findChildViewById(rootView, id);
      if (perfPanelTv == null) {
        break missingId;
      }

      id = R.id.record_again_tv;
      TextView recordAgainTv = ViewBindings.findChildViewById(rootView, id);
      if (recordAgainTv == null) {
        break missingId;
      }

      id = R.id.record_icon;
      ImageView recordIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordIcon == null) {
        break missingId;
      }

      id = R.id.record_rb;
      FrameLayout recordRb = ViewBindings.findChildViewById(rootView, id);
      if (recordRb == null) {
        break missingId;
      }

      id = R.id.record_rb_container;
      FrameLayout recordRbContainer = ViewBindings.findChildViewById(rootView, id);
      if (recordRbContainer == null) {
        break missingId;
      }

      id = R.id.record_tv;
      TextView recordTv = ViewBindings.findChildViewById(rootView, id);
      if (recordTv == null) {
        break missingId;
      }

      id = R.id.tcq_layout;
      TCQCustomerLayout tcqLayout = ViewBindings.findChildViewById(rootView, id);
      if (tcqLayout == null) {
        break missingId;
      }

      id = R.id.ticiqi_tv;
      TextView ticiqiTv = ViewBindings.findChildViewById(rootView, id);
      if (ticiqiTv == null) {
        break missingId;
      }

      id = R.id.time_notice_tv;
      TextView timeNoticeTv = ViewBindings.findChildViewById(rootView, id);
      if (timeNoticeTv == null) {
        break missingId;
      }

      // Reached only when every lookup passed. The cast to ConstraintLayout throws
      // ClassCastException if the root is another type.
      return new RecordLayoutFragmentBinding((ConstraintLayout) rootView, backIv, cameraRecordView,
          countdownLl, countdownTv, finishTv, headIv, ivSwitchCamera, binding_layoutFinish, meiyanTv,
          noticeTv, perfPanelTv, recordAgainTv, recordIcon, recordRb, recordRbContainer, recordTv,
          tcqLayout, ticiqiTv, timeNoticeTv);
    }
    // getResourceName maps the numeric id to its package:type/entry name for the message. For
    // example, a missing countdown_tv yields Missing required view with ID:
    // <package>:id/countdown_tv, with back_iv through countdown_ll already found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
