/*
 * Binds the act_mine_setting layout, which unlike the other screens here has a LinearLayout root.
 * It exposes eighteen public final fields: seventeen views and one nested title binding. The views
 * come as six RelativeLayout rows, six ImageViews, and the confirm and info text views. Both
 * inflate overloads inflate the layout and call bind. bind resolves all IDs in alphabetical order
 * of their names and passes them to the private constructor. If any ID is missing, bind throws a
 * NullPointerException naming it instead of returning, so every returned instance has all fields
 * set.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class ActMineSettingBinding implements ViewBinding {
  /**
   * A LinearLayout here, so getRoot and the cast in bind both use that type; a layout whose root
   * is changed to another type breaks bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final ImageView ivFeedback;

  @NonNull
  public final ImageView ivFontsLicense;

  @NonNull
  public final ImageView ivLogout;

  @NonNull
  public final ImageView ivPrivacyAgreement;

  @NonNull
  public final ImageView ivSettingUserAgreement;

  @NonNull
  public final ImageView ivUpdate;

  /**
   * Holds a LayoutTitleBinding built from the view under layout_title, not the view itself.
   */
  @NonNull
  public final LayoutTitleBinding layoutTitle;

  @NonNull
  public final RelativeLayout rlFeedback;

  @NonNull
  public final RelativeLayout rlFontsLicense;

  @NonNull
  public final RelativeLayout rlLogout;

  @NonNull
  public final RelativeLayout rlPrivacyAgreement;

  @NonNull
  public final RelativeLayout rlSettingUserAgreement;

  @NonNull
  public final RelativeLayout rlUpdate;

  @NonNull
  public final TextView tvIcp;

  @NonNull
  public final TextView tvService;

  @NonNull
  public final TextView tvUpdate;

  @NonNull
  public final TextView tvUpdateInfo;

  /**
   * Private; bind is the sole caller and only reaches it once all eighteen lookups have succeeded.
   */
  private ActMineSettingBinding(@NonNull LinearLayout rootView, @NonNull TextView btnConfirm,
      @NonNull ImageView ivFeedback, @NonNull ImageView ivFontsLicense, @NonNull ImageView ivLogout,
      @NonNull ImageView ivPrivacyAgreement, @NonNull ImageView ivSettingUserAgreement,
      @NonNull ImageView ivUpdate, @NonNull LayoutTitleBinding layoutTitle,
      @NonNull RelativeLayout rlFeedback, @NonNull RelativeLayout rlFontsLicense,
      @NonNull RelativeLayout rlLogout, @NonNull RelativeLayout rlPrivacyAgreement,
      @NonNull RelativeLayout rlSettingUserAgreement, @NonNull RelativeLayout rlUpdate,
      @NonNull TextView tvIcp, @NonNull TextView tvService, @NonNull TextView tvUpdate,
      @NonNull TextView tvUpdateInfo) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.ivFeedback = ivFeedback;
    this.ivFontsLicense = ivFontsLicense;
    this.ivLogout = ivLogout;
    this.ivPrivacyAgreement = ivPrivacyAgreement;
    this.ivSettingUserAgreement = ivSettingUserAgreement;
    this.ivUpdate = ivUpdate;
    this.layoutTitle = layoutTitle;
    this.rlFeedback = rlFeedback;
    this.rlFontsLicense = rlFontsLicense;
    this.rlLogout = rlLogout;
    this.rlPrivacyAgreement = rlPrivacyAgreement;
    this.rlSettingUserAgreement = rlSettingUserAgreement;
    this.rlUpdate = rlUpdate;
    this.tvIcp = tvIcp;
    this.tvService = tvService;
    this.tvUpdate = tvUpdate;
    this.tvUpdateInfo = tvUpdateInfo;
  }

  /**
   * Returns the same root instance on every call; nothing is inflated or looked up again.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root's layout params are not derived from any container.
   */
  @NonNull
  public static ActMineSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMineSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns the layout root. A non-null parent only
    // shapes its layout params here.
    View root = inflater.inflate(R.layout.act_mine_setting, parent, false);
    // Attaching is done by hand; attachToParent true with a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the inflated LinearLayout root of act_mine_setting, and every ID below must
   * exist somewhere beneath it.
   */
  @NonNull
  public static ActMineSettingBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported in the exception below.
    int id;
    // A failed lookup breaks out of this block with id still set, so the code after the block
    // reports exactly that ID. Checks go in name order, so only the earliest miss is named. If
    // both iv_logout and tv_icp are absent, the message names iv_logout.
    missingId: {
      id = R.id.btn_confirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.iv_feedback;
      ImageView ivFeedback = ViewBindings.findChildViewById(rootView, id);
      if (ivFeedback == null) {
        break missingId;
      }

      id = R.id.iv_fonts_license;
      ImageView ivFontsLicense = ViewBindings.findChildViewById(rootView, id);
      if (ivFontsLicense == null) {
        break missingId;
      }

      id = R.id.iv_logout;
      ImageView ivLogout = ViewBindings.findChildViewById(rootView, id);
      if (ivLogout == null) {
        break missingId;
      }

      id = R.id.iv_privacy_agreement;
      ImageView ivPrivacyAgreement = ViewBindings.findChildViewById(rootView, id);
      if (ivPrivacyAgreement == null) {
        break missingId;
      }

      id = R.id.iv_setting_user_agreement;
      ImageView ivSettingUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (ivSettingUserAgreement == null) {
        break missingId;
      }

      id = R.id.iv_update;
      ImageView ivUpdate = ViewBindings.findChildViewById(rootView, id);
      if (ivUpdate == null) {
        break missingId;
      }

      id = R.id.layout_title;
      View layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }
      // Wraps the included title view so the nested layout is reached through LayoutTitleBinding.
      LayoutTitleBinding binding_layoutTitle = LayoutTitleBinding.bind(layoutTitle);

      id = R.id.rl_feedback;
      RelativeLayout rlFeedback = ViewBindings.findChildViewById(rootView, id);
      if (rlFeedback == null) {
        break missingId;
      }

      id = R.id.rl_fonts_license;
      RelativeLayout rlFontsLicense = ViewBindings.findChildViewById(rootView, id);
      if (rlFontsLicense == null) {
        break missingId;
      }

      id = R.id.rl_logout;
      RelativeLayout rlLogout = ViewBindings.findChildViewById(rootView, id);
      if (rlLogout == null) {
        break missingId;
      }

      id = R.id.rl_privacy_agreement;
      RelativeLayout rlPrivacyAgreement = ViewBindings.findChildViewById(rootView, id);
      if (rlPrivacyAgreement == null) {
        break missingId;
      }

      id = R.id.rl_setting_user_agreement;
      RelativeLayout rlSettingUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (rlSettingUserAgreement == null) {
        break missingId;
      }

      id = R.id.rl_update;
      RelativeLayout rlUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rlUpdate == null) {
        break missingId;
      }

      id = R.id.tv_icp;
      TextView tvIcp = ViewBindings.findChildViewById(rootView, id);
      if (tvIcp == null) {
        break missingId;
      }

      id = R.id.tv_service;
      TextView tvService = ViewBindings.findChildViewById(rootView, id);
      if (tvService == null) {
        break missingId;
      }

      id = R.id.tv_update;
      TextView tvUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdate == null) {
        break missingId;
      }

      id = R.id.tv_update_info;
      TextView tvUpdateInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateInfo == null) {
        break missingId;
      }

      // Reached only when no lookup broke out. The cast throws ClassCastException if rootView is
      // not a LinearLayout.
      return new ActMineSettingBinding((LinearLayout) rootView, btnConfirm, ivFeedback,
          ivFontsLicense, ivLogout, ivPrivacyAgreement, ivSettingUserAgreement, ivUpdate,
          binding_layoutTitle, rlFeedback, rlFontsLicense, rlLogout, rlPrivacyAgreement,
          rlSettingUserAgreement, rlUpdate, tvIcp, tvService, tvUpdate, tvUpdateInfo);
    }
    // getResourceName maps the int ID to a package:type/entry string, which is appended to the
    // exception message. An ID unknown to these resources would instead make getResourceName throw
    // Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
