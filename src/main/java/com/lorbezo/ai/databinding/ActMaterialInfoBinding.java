/*
 * Wraps the act_material_info screen in one object whose sixteen public final fields reach its
 * views: fifteen plain views plus one nested title binding, all under a ConstraintLayout root.
 * Instances come only from inflate or bind. Both inflate overloads inflate the layout and then
 * pass its root to bind. bind looks up every child by ID in a fixed order and gives them all to
 * the private constructor. A layout that lacks any required ID fails inside bind with an
 * exception, so a caller never receives a partly filled binding.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class ActMaterialInfoBinding implements ViewBinding {
  /**
   * Private so callers reach the root through getRoot, which returns it already typed as
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomLl;

  @NonNull
  public final TextView btnChange;

  @NonNull
  public final TextView btnDigitalHumanRecord;

  @NonNull
  public final TextView btnGoTakePic;

  /**
   * Declared as ImageView despite the cb prefix, so the view under cb_add_plan must be an
   * ImageView or its subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ImageView cbAddPlan;

  @NonNull
  public final View fengeView;

  @NonNull
  public final ImageView ivBannerPhoto;

  /**
   * Not a view itself: bind finds the view under layout_title and wraps it with
   * LayoutTitleBinding.bind.
   */
  @NonNull
  public final LayoutTitleBinding layoutTitle;

  @NonNull
  public final LinearLayout llMaterial;

  @NonNull
  public final LinearLayout llTagContainer;

  @NonNull
  public final RelativeLayout rlRecommend;

  @NonNull
  public final TextView tvLeftIcon;

  @NonNull
  public final TextView tvMaterialInfo;

  @NonNull
  public final TextView tvMaterialTitle;

  @NonNull
  public final TextView tvOriginalTitle;

  @NonNull
  public final TextView tvTab;

  /**
   * Private, so each instance is built by bind, and only after all sixteen lookups have returned
   * non-null values.
   */
  private ActMaterialInfoBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout bottomLl,
      @NonNull TextView btnChange, @NonNull TextView btnDigitalHumanRecord,
      @NonNull TextView btnGoTakePic, @NonNull ImageView cbAddPlan, @NonNull View fengeView,
      @NonNull ImageView ivBannerPhoto, @NonNull LayoutTitleBinding layoutTitle,
      @NonNull LinearLayout llMaterial, @NonNull LinearLayout llTagContainer,
      @NonNull RelativeLayout rlRecommend, @NonNull TextView tvLeftIcon,
      @NonNull TextView tvMaterialInfo, @NonNull TextView tvMaterialTitle,
      @NonNull TextView tvOriginalTitle, @NonNull TextView tvTab) {
    this.rootView = rootView;
    this.bottomLl = bottomLl;
    this.btnChange = btnChange;
    this.btnDigitalHumanRecord = btnDigitalHumanRecord;
    this.btnGoTakePic = btnGoTakePic;
    this.cbAddPlan = cbAddPlan;
    this.fengeView = fengeView;
    this.ivBannerPhoto = ivBannerPhoto;
    this.layoutTitle = layoutTitle;
    this.llMaterial = llMaterial;
    this.llTagContainer = llTagContainer;
    this.rlRecommend = rlRecommend;
    this.tvLeftIcon = tvLeftIcon;
    this.tvMaterialInfo = tvMaterialInfo;
    this.tvMaterialTitle = tvMaterialTitle;
    this.tvOriginalTitle = tvOriginalTitle;
    this.tvTab = tvTab;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent with no attaching, so the root gets no layout params from a container
   * until someone adds it to one.
   */
  @NonNull
  public static ActMaterialInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMaterialInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent. A non-null parent still lets the inflater build fitting layout params, and
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.act_material_info, parent, false);
    // Precondition: attachToParent true needs a non-null parent, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a tree inflated elsewhere, but rootView must be the layout's root
   * ConstraintLayout and must contain all sixteen IDs looked up below.
   */
  @NonNull
  public static ActMaterialInfoBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported in the exception below.
    int id;
    // Any failed lookup breaks out of this labelled block straight to the error code after it. id
    // is assigned before each lookup, so after a break it still holds the failing ID. Example: if
    // bottom_ll is found but btn_change is not, id is left at R.id.btn_change.
    missingId: {
      id = R.id.bottom_ll;
      LinearLayout bottomLl = ViewBindings.findChildViewById(rootView, id);
      if (bottomLl == null) {
        break missingId;
      }

      id = R.id.btn_change;
      TextView btnChange = ViewBindings.findChildViewById(rootView, id);
      if (btnChange == null) {
        break missingId;
      }

      id = R.id.btn_digital_human_record;
      TextView btnDigitalHumanRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnDigitalHumanRecord == null) {
        break missingId;
      }

      id = R.id.btn_go_take_pic;
      TextView btnGoTakePic = ViewBindings.findChildViewById(rootView, id);
      if (btnGoTakePic == null) {
        break missingId;
      }

      id = R.id.cb_add_plan;
      ImageView cbAddPlan = ViewBindings.findChildViewById(rootView, id);
      if (cbAddPlan == null) {
        break missingId;
      }

      id = R.id.fenge_view;
      View fengeView = ViewBindings.findChildViewById(rootView, id);
      if (fengeView == null) {
        break missingId;
      }

      id = R.id.iv_banner_photo;
      ImageView ivBannerPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivBannerPhoto == null) {
        break missingId;
      }

      id = R.id.layout_title;
      View layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }
      // The title block is found as a plain View and then wrapped, so layoutTitle exposes it
      // through its own binding type.
      LayoutTitleBinding binding_layoutTitle = LayoutTitleBinding.bind(layoutTitle);

      id = R.id.ll_material;
      LinearLayout llMaterial = ViewBindings.findChildViewById(rootView, id);
      if (llMaterial == null) {
        break missingId;
      }

      id = R.id.ll_tag_container;
      LinearLayout llTagContainer = ViewBindings.findChildViewById(rootView, id);
      if (llTagContainer == null) {
        break missingId;
      }

      id = R.id.rl_recommend;
      RelativeLayout rlRecommend = ViewBindings.findChildViewById(rootView, id);
      if (rlRecommend == null) {
        break missingId;
      }

      id = R.id.tv_left_icon;
      TextView tvLeftIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvLeftIcon == null) {
        break missingId;
      }

      id = R.id.tv_material_info;
      TextView tvMaterialInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvMaterialInfo == null) {
        break missingId;
      }

      id = R.id.tv_material_title;
      TextView tvMaterialTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMaterialTitle == null) {
        break missingId;
      }

      id = R.id.tv_original_title;
      TextView tvOriginalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOriginalTitle == null) {
        break missingId;
      }

      id = R.id.tv_tab;
      TextView tvTab = ViewBindings.findChildViewById(rootView, id);
      if (tvTab == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if rootView
      // is not a ConstraintLayout, for example when bind is handed a child instead of the layout
      // root.
      return new ActMaterialInfoBinding((ConstraintLayout) rootView, bottomLl, btnChange,
          btnDigitalHumanRecord, btnGoTakePic, cbAddPlan, fengeView, ivBannerPhoto,
          binding_layoutTitle, llMaterial, llTagContainer, rlRecommend, tvLeftIcon, tvMaterialInfo,
          tvMaterialTitle, tvOriginalTitle, tvTab);
    }
    // getResourceName turns the numeric ID into a readable package:type/entry name, such as one
    // ending in id/btn_change for the case traced above. This name becomes the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
