/*
 * Binds ten required children of the fragment_record_layout layout, under a ConstraintLayout root,
 * to final typed fields. Inflation goes through R.layout.fragment_record_layout and then bind.
 * bind resolves each id in order and throws an exception naming the first absent one. Otherwise it
 * builds the object with the private constructor. bannerPager and viewPager are both ViewPager2
 * and are told apart only by their ids, so the two constants in bind must stay matched to the
 * right fields.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.lorbezo.ai.R;
import com.lorbezo.ai.ui.material.SmartViewPagerContainer;
import com.zhpan.indicator.IndicatorView;

public final class FragmentRecordLayoutBinding implements ViewBinding {
  /**
   * Unlike a LinearLayout root, this one is a ConstraintLayout, and getRoot returns that type, so
   * callers get ConstraintLayout methods without a cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout addLl;

  @NonNull
  public final ViewPager2 bannerPager;

  @NonNull
  public final RadioButton dpsCb;

  /**
   * bind casts the view under the indicator id to IndicatorView, so the layout entry must be that
   * class or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final IndicatorView indicator;

  @NonNull
  public final LinearLayout llLogin;

  @NonNull
  public final RelativeLayout topRl;

  @NonNull
  public final TextView tvLogin;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * bind casts the view found under viewPagerContainer to SmartViewPagerContainer, so the layout
   * entry must be that class or a subclass.
   */
  @NonNull
  public final SmartViewPagerContainer viewPagerContainer;

  @NonNull
  public final RadioButton wdzpCb;

  /**
   * Called only from bind once all ten lookups succeed; bannerPager and viewPager share a type, as
   * do dpsCb and wdzpCb, so swapping either pair would compile and cross-wire the fields.
   */
  private FragmentRecordLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout addLl, @NonNull ViewPager2 bannerPager, @NonNull RadioButton dpsCb,
      @NonNull IndicatorView indicator, @NonNull LinearLayout llLogin,
      @NonNull RelativeLayout topRl, @NonNull TextView tvLogin, @NonNull ViewPager2 viewPager,
      @NonNull SmartViewPagerContainer viewPagerContainer, @NonNull RadioButton wdzpCb) {
    this.rootView = rootView;
    this.addLl = addLl;
    this.bannerPager = bannerPager;
    this.dpsCb = dpsCb;
    this.indicator = indicator;
    this.llLogin = llLogin;
    this.topRl = topRl;
    this.tvLogin = tvLogin;
    this.viewPager = viewPager;
    this.viewPagerContainer = viewPagerContainer;
    this.wdzpCb = wdzpCb;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecordLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the new root, not parent, is returned; parent still lets the
    // inflater build fitting layout parameters, and addView below attaches when asked.
    View root = inflater.inflate(R.layout.fragment_record_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordLayoutBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with its id for the error below.
    int id;
    // With tv_login missing, the six lookups before it succeed, id is R.id.tv_login at the break,
    // and viewPager, viewPagerContainer and wdzp_cb are never checked, so the message names only
    // tv_login.
    missingId: {
      id = R.id.add_ll;
      LinearLayout addLl = ViewBindings.findChildViewById(rootView, id);
      if (addLl == null) {
        break missingId;
      }

      // Some ids here are camelCase (bannerPager, viewPager, viewPagerContainer) and others
      // snake_case; each R.id constant must match the layout's id exactly, so renaming an id in
      // the layout means changing the constant here as well.
      id = R.id.bannerPager;
      ViewPager2 bannerPager = ViewBindings.findChildViewById(rootView, id);
      if (bannerPager == null) {
        break missingId;
      }

      id = R.id.dps_cb;
      RadioButton dpsCb = ViewBindings.findChildViewById(rootView, id);
      if (dpsCb == null) {
        break missingId;
      }

      id = R.id.indicator;
      IndicatorView indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.ll_login;
      LinearLayout llLogin = ViewBindings.findChildViewById(rootView, id);
      if (llLogin == null) {
        break missingId;
      }

      id = R.id.top_rl;
      RelativeLayout topRl = ViewBindings.findChildViewById(rootView, id);
      if (topRl == null) {
        break missingId;
      }

      id = R.id.tv_login;
      TextView tvLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvLogin == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.viewPagerContainer;
      SmartViewPagerContainer viewPagerContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerContainer == null) {
        break missingId;
      }

      id = R.id.wdzp_cb;
      RadioButton wdzpCb = ViewBindings.findChildViewById(rootView, id);
      if (wdzpCb == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after every lookup has passed, so a root of
      // another class throws ClassCastException here, not earlier.
      return new FragmentRecordLayoutBinding((ConstraintLayout) rootView, addLl, bannerPager,
          dpsCb, indicator, llLogin, topRl, tvLogin, viewPager, viewPagerContainer, wdzpCb);
    }
    // The id left by the failed lookup becomes a resource name for the message, and the throw
    // keeps bind and both inflate overloads from returning null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
