/*
 * Wraps the watermark_select_dialog view tree with typed references to two option rows, each with
 * its own check image, plus an agreement text and cancel and save texts. inflate() creates the
 * views and passes the root to bind(), which resolves the seven children by id one after another.
 * The first child that is absent stops the search and is named in a NullPointerException.
 * Otherwise the holder is built around the root cast to LinearLayout. Callers get either a fully
 * filled holder or an exception, never a partial one.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.lorbezo.ai.R;

/**
 * Holds the views of watermark_select_dialog. Instances come only from bind(), so no field is null.
 */
public final class WatermarkSelectDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llNone;

  @NonNull
  public final ImageView ivNoneCheck;

  @NonNull
  public final LinearLayout llAi;

  @NonNull
  public final ImageView ivAiCheck;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvSave;

  private WatermarkSelectDialogBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llNone, @NonNull ImageView ivNoneCheck, @NonNull LinearLayout llAi, @NonNull ImageView ivAiCheck, @NonNull TextView tvAgreement, @NonNull TextView tvCancel, @NonNull TextView tvSave) {
    this.rootView = rootView;
    this.llNone = llNone;
    this.ivNoneCheck = ivNoneCheck;
    this.llAi = llAi;
    this.ivAiCheck = ivAiCheck;
    this.tvAgreement = tvAgreement;
    this.tvCancel = tvCancel;
    this.tvSave = tvSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WatermarkSelectDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WatermarkSelectDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, since addView is called on it; with false,
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.watermark_select_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WatermarkSelectDialogBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block is left by break as soon as a lookup returns null, and id then holds that
    // lookup's id. For example, if ll_ai is absent, iv_ai_check and the later ids are never looked
    // up, and the message names ll_ai even if later views are missing too.
    missingId: {
      id = R.id.ll_none;
      LinearLayout llNone = ViewBindings.findChildViewById(rootView, id);
      if (llNone == null) {
        break missingId;
      }

      id = R.id.iv_none_check;
      ImageView ivNoneCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivNoneCheck == null) {
        break missingId;
      }

      id = R.id.ll_ai;
      LinearLayout llAi = ViewBindings.findChildViewById(rootView, id);
      if (llAi == null) {
        break missingId;
      }

      id = R.id.iv_ai_check;
      ImageView ivAiCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivAiCheck == null) {
        break missingId;
      }

      id = R.id.tv_agreement;
      TextView tvAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_save;
      TextView tvSave = ViewBindings.findChildViewById(rootView, id);
      if (tvSave == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout, even though
      // all seven children were already found.
      return new WatermarkSelectDialogBinding((LinearLayout) rootView, llNone, ivNoneCheck, llAi, ivAiCheck, tvAgreement, tvCancel, tvSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
