/*
 * Binds the views of the fragment_mine layout to typed final fields, so callers can reach each
 * widget without their own lookups. Either inflate overload builds the tree from
 * R.layout.fragment_mine and hands its root to bind. bind looks up thirty-four required children
 * by id, in a fixed order, and stops at the first one that is absent. If none is absent, it passes
 * the root and every child to the private constructor. The fields keep the references found at
 * bind time, and getRoot returns the top view for the caller to display or attach.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Every public field is final and non-null once an instance exists, because the only constructor
 * is private and bind calls it only after every lookup has succeeded; code that reads the fields
 * therefore needs no null checks.
 */
public final class FragmentMineBinding implements ViewBinding {
  /**
   * The very view handed to bind, narrowed to LinearLayout; it is kept private and reached only
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardContentLl;

  @NonNull
  public final ImageView ivCourse;

  @NonNull
  public final ImageView ivFeedback;

  @NonNull
  public final ImageView ivHelp;

  @NonNull
  public final ImageView ivInterest;

  @NonNull
  public final ImageView ivJsbridgeDebugIcon;

  @NonNull
  public final ImageView ivMyWorks;

  /**
   * The only field typed as CircleImageView; bind casts the view found under iv_profile_photo to
   * this class, so if the layout declares another class there, bind throws ClassCastException
   * instead of reporting a missing view.
   */
  @NonNull
  public final CircleImageView ivProfilePhoto;

  @NonNull
  public final ImageView ivSetting;

  @NonNull
  public final ImageView ivShootingPlan;

  @NonNull
  public final ImageView ivVideoSetting;

  @NonNull
  public final ImageView ivVip;

  @NonNull
  public final ImageView ivVipExchange;

  @NonNull
  public final AppCompatImageView ivVipIcon;

  @NonNull
  public final LinearLayout llMyPoints;

  /**
   * Declared as RelativeLayout although the name begins with ll; bind casts to the declared type,
   * so a change to this view's class in the layout must be matched here.
   */
  @NonNull
  public final RelativeLayout llPersonal;

  @NonNull
  public final LinearLayout llVipBannerTop;

  @NonNull
  public final RelativeLayout rlCourse;

  @NonNull
  public final RelativeLayout rlFeedback;

  @NonNull
  public final RelativeLayout rlHelp;

  @NonNull
  public final RelativeLayout rlInterest;

  @NonNull
  public final RelativeLayout rlJsbridgeDebug;

  @NonNull
  public final RelativeLayout rlMyWorks;

  @NonNull
  public final RelativeLayout rlSetting;

  @NonNull
  public final RelativeLayout rlShootingPlan;

  @NonNull
  public final RelativeLayout rlVideoSetting;

  /**
   * Declared as LinearLayout although the name begins with rl; as with llPersonal, the declared
   * type must follow the layout, not the prefix.
   */
  @NonNull
  public final LinearLayout rlVipBanner;

  @NonNull
  public final RelativeLayout rlVipExchange;

  /**
   * Typed as plain View, so any view class carrying the status_bar_view id satisfies the lookup.
   */
  @NonNull
  public final View statusBarView;

  @NonNull
  public final TextView tvExpirationTime;

  @NonNull
  public final AppCompatTextView tvMyPoints;

  @NonNull
  public final TextView tvUserNickname;

  @NonNull
  public final TextView tvVipIntro;

  @NonNull
  public final TextView tvVipOpen;

  /**
   * Called only from bind, with views it has already checked for null; many neighbouring
   * parameters share a type, so a swap in argument order would still compile and silently bind the
   * wrong widget to a field.
   */
  private FragmentMineBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardContentLl,
      @NonNull ImageView ivCourse, @NonNull ImageView ivFeedback, @NonNull ImageView ivHelp,
      @NonNull ImageView ivInterest, @NonNull ImageView ivJsbridgeDebugIcon,
      @NonNull ImageView ivMyWorks, @NonNull CircleImageView ivProfilePhoto,
      @NonNull ImageView ivSetting, @NonNull ImageView ivShootingPlan,
      @NonNull ImageView ivVideoSetting, @NonNull ImageView ivVip, @NonNull ImageView ivVipExchange,
      @NonNull AppCompatImageView ivVipIcon, @NonNull LinearLayout llMyPoints,
      @NonNull RelativeLayout llPersonal, @NonNull LinearLayout llVipBannerTop,
      @NonNull RelativeLayout rlCourse, @NonNull RelativeLayout rlFeedback,
      @NonNull RelativeLayout rlHelp, @NonNull RelativeLayout rlInterest,
      @NonNull RelativeLayout rlJsbridgeDebug, @NonNull RelativeLayout rlMyWorks,
      @NonNull RelativeLayout rlSetting, @NonNull RelativeLayout rlShootingPlan,
      @NonNull RelativeLayout rlVideoSetting, @NonNull LinearLayout rlVipBanner,
      @NonNull RelativeLayout rlVipExchange, @NonNull View statusBarView,
      @NonNull TextView tvExpirationTime, @NonNull AppCompatTextView tvMyPoints,
      @NonNull TextView tvUserNickname, @NonNull TextView tvVipIntro, @NonNull TextView tvVipOpen) {
    this.rootView = rootView;
    this.cardContentLl = cardContentLl;
    this.ivCourse = ivCourse;
    this.ivFeedback = ivFeedback;
    this.ivHelp = ivHelp;
    this.ivInterest = ivInterest;
    this.ivJsbridgeDebugIcon = ivJsbridgeDebugIcon;
    this.ivMyWorks = ivMyWorks;
    this.ivProfilePhoto = ivProfilePhoto;
    this.ivSetting = ivSetting;
    this.ivShootingPlan = ivShootingPlan;
    this.ivVideoSetting = ivVideoSetting;
    this.ivVip = ivVip;
    this.ivVipExchange = ivVipExchange;
    this.ivVipIcon = ivVipIcon;
    this.llMyPoints = llMyPoints;
    this.llPersonal = llPersonal;
    this.llVipBannerTop = llVipBannerTop;
    this.rlCourse = rlCourse;
    this.rlFeedback = rlFeedback;
    this.rlHelp = rlHelp;
    this.rlInterest = rlInterest;
    this.rlJsbridgeDebug = rlJsbridgeDebug;
    this.rlMyWorks = rlMyWorks;
    this.rlSetting = rlSetting;
    this.rlShootingPlan = rlShootingPlan;
    this.rlVideoSetting = rlVideoSetting;
    this.rlVipBanner = rlVipBanner;
    this.rlVipExchange = rlVipExchange;
    this.statusBarView = statusBarView;
    this.tvExpirationTime = tvExpirationTime;
    this.tvMyPoints = tvMyPoints;
    this.tvUserNickname = tvUserNickname;
    this.tvVipIntro = tvVipIntro;
    this.tvVipOpen = tvVipOpen;
  }

  /**
   * Returns the same root that bind received, so the fields keep addressing widgets inside
   * whatever container that root is later added to.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the inflater has no container from which to
   * build layout parameters for the root; the caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here even when attachToParent is true: passing parent still lets the
    // inflater build layout parameters fitting that container, while inflate returns the new root
    // rather than parent, which is what bind needs.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    if (attachToParent) {
      // Runs before bind, so the root is already inside parent when the lookups happen; if a
      // lookup then fails, the inflated tree stays attached when the exception leaves this method.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds the ids below; rootView must itself be a LinearLayout, or
   * the cast in the constructor call throws ClassCastException even after all lookups succeed.
   */
  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with its id for the error below.
    int id;
    // Only the first absent view in this order is reported: if iv_help and rl_help are both
    // missing, iv_course and the two views before it are found, id holds R.id.iv_help at the
    // break, and rl_help is never looked up.
    missingId: {
      id = R.id.card_content_ll;
      // findChildViewById returns a generic type, so each assignment casts the found view to the
      // declared class; a view with a matching id but the wrong class throws ClassCastException
      // here instead of taking the null branch.
      LinearLayout cardContentLl = ViewBindings.findChildViewById(rootView, id);
      if (cardContentLl == null) {
        break missingId;
      }

      id = R.id.iv_course;
      ImageView ivCourse = ViewBindings.findChildViewById(rootView, id);
      if (ivCourse == null) {
        break missingId;
      }

      id = R.id.iv_feedback;
      ImageView ivFeedback = ViewBindings.findChildViewById(rootView, id);
      if (ivFeedback == null) {
        break missingId;
      }

      id = R.id.iv_help;
      ImageView ivHelp = ViewBindings.findChildViewById(rootView, id);
      if (ivHelp == null) {
        break missingId;
      }

      id = R.id.iv_interest;
      ImageView ivInterest = ViewBindings.findChildViewById(rootView, id);
      if (ivInterest == null) {
        break missingId;
      }

      id = R.id.iv_jsbridge_debug_icon;
      ImageView ivJsbridgeDebugIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivJsbridgeDebugIcon == null) {
        break missingId;
      }

      id = R.id.iv_my_works;
      ImageView ivMyWorks = ViewBindings.findChildViewById(rootView, id);
      if (ivMyWorks == null) {
        break missingId;
      }

      id = R.id.iv_profile_photo;
      CircleImageView ivProfilePhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivProfilePhoto == null) {
        break missingId;
      }

      id = R.id.iv_setting;
      ImageView ivSetting = ViewBindings.findChildViewById(rootView, id);
      if (ivSetting == null) {
        break missingId;
      }

      id = R.id.iv_shooting_plan;
      ImageView ivShootingPlan = ViewBindings.findChildViewById(rootView, id);
      if (ivShootingPlan == null) {
        break missingId;
      }

      id = R.id.iv_video_setting;
      ImageView ivVideoSetting = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoSetting == null) {
        break missingId;
      }

      id = R.id.iv_vip;
      ImageView ivVip = ViewBindings.findChildViewById(rootView, id);
      if (ivVip == null) {
        break missingId;
      }

      id = R.id.iv_vip_exchange;
      ImageView ivVipExchange = ViewBindings.findChildViewById(rootView, id);
      if (ivVipExchange == null) {
        break missingId;
      }

      id = R.id.iv_vip_icon;
      AppCompatImageView ivVipIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivVipIcon == null) {
        break missingId;
      }

      id = R.id.ll_my_points;
      LinearLayout llMyPoints = ViewBindings.findChildViewById(rootView, id);
      if (llMyPoints == null) {
        break missingId;
      }

      id = R.id.ll_personal;
      RelativeLayout llPersonal = ViewBindings.findChildViewById(rootView, id);
      if (llPersonal == null) {
        break missingId;
      }

      id = R.id.ll_vip_banner_top;
      LinearLayout llVipBannerTop = ViewBindings.findChildViewById(rootView, id);
      if (llVipBannerTop == null) {
        break missingId;
      }

      id = R.id.rl_course;
      RelativeLayout rlCourse = ViewBindings.findChildViewById(rootView, id);
      if (rlCourse == null) {
        break missingId;
      }

      id = R.id.rl_feedback;
      RelativeLayout rlFeedback = ViewBindings.findChildViewById(rootView, id);
      if (rlFeedback == null) {
        break missingId;
      }

      id = R.id.rl_help;
      RelativeLayout rlHelp = ViewBindings.findChildViewById(rootView, id);
      if (rlHelp == null) {
        break missingId;
      }

      id = R.id.rl_interest;
      RelativeLayout rlInterest = ViewBindings.findChildViewById(rootView, id);
      if (rlInterest == null) {
        break missingId;
      }

      id = R.id.rl_jsbridge_debug;
      RelativeLayout rlJsbridgeDebug = ViewBindings.findChildViewById(rootView, id);
      if (rlJsbridgeDebug == null) {
        break missingId;
      }

      id = R.id.rl_my_works;
      RelativeLayout rlMyWorks = ViewBindings.findChildViewById(rootView, id);
      if (rlMyWorks == null) {
        break missingId;
      }

      id = R.id.rl_setting;
      RelativeLayout rlSetting = ViewBindings.findChildViewById(rootView, id);
      if (rlSetting == null) {
        break missingId;
      }

      id = R.id.rl_shooting_plan;
      RelativeLayout rlShootingPlan = ViewBindings.findChildViewById(rootView, id);
      if (rlShootingPlan == null) {
        break missingId;
      }

      id = R.id.rl_video_setting;
      RelativeLayout rlVideoSetting = ViewBindings.findChildViewById(rootView, id);
      if (rlVideoSetting == null) {
        break missingId;
      }

      id = R.id.rl_vip_banner;
      LinearLayout rlVipBanner = ViewBindings.findChildViewById(rootView, id);
      if (rlVipBanner == null) {
        break missingId;
      }

      id = R.id.rl_vip_exchange;
      RelativeLayout rlVipExchange = ViewBindings.findChildViewById(rootView, id);
      if (rlVipExchange == null) {
        break missingId;
      }

      id = R.id.status_bar_view;
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.tv_expiration_time;
      TextView tvExpirationTime = ViewBindings.findChildViewById(rootView, id);
      if (tvExpirationTime == null) {
        break missingId;
      }

      id = R.id.tv_my_points;
      AppCompatTextView tvMyPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvMyPoints == null) {
        break missingId;
      }

      id = R.id.tv_user_nickname;
      TextView tvUserNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvUserNickname == null) {
        break missingId;
      }

      id = R.id.tv_vip_intro;
      TextView tvVipIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvVipIntro == null) {
        break missingId;
      }

      id = R.id.tv_vip_open;
      TextView tvVipOpen = ViewBindings.findChildViewById(rootView, id);
      if (tvVipOpen == null) {
        break missingId;
      }

      // Reached only when all thirty-four lookups returned views; the cast of rootView happens
      // here, so a root of another class fails at this point, after the lookups.
      return new FragmentMineBinding((LinearLayout) rootView, cardContentLl, ivCourse, ivFeedback,
          ivHelp, ivInterest, ivJsbridgeDebugIcon, ivMyWorks, ivProfilePhoto, ivSetting,
          ivShootingPlan, ivVideoSetting, ivVip, ivVipExchange, ivVipIcon, llMyPoints, llPersonal,
          llVipBannerTop, rlCourse, rlFeedback, rlHelp, rlInterest, rlJsbridgeDebug, rlMyWorks,
          rlSetting, rlShootingPlan, rlVideoSetting, rlVipBanner, rlVipExchange, statusBarView,
          tvExpirationTime, tvMyPoints, tvUserNickname, tvVipIntro, tvVipOpen);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry, for example
    // one ending in id/iv_help, so the message names the layout entry; it throws
    // Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null keeps the @NonNull promise of bind and of both inflate
    // overloads; a layout missing any required view fails here the first time it is bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
