/*
 * Binds the record_bottom_popup_layout view tree to typed fields: twenty-four child views, among
 * them fourteen RadioButtons (nine of them voiceLevel1Rb to voiceLevel9Rb), two nested
 * ConstraintLayouts and a RecyclerView. Both inflate overloads build the tree from the resource
 * and hand its root to bind. bind looks up every child by ID in a fixed order and tracks the
 * current ID so the first missing view can be named in a NullPointerException. When all are found,
 * it passes them with the root, cast to ConstraintLayout, to the private constructor. Callers
 * place the tree through getRoot and work with the views through the public final fields.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class RecordBottomPopupLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as ConstraintLayout so callers need no
   * cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RadioButton bigRb;

  /**
   * A ConstraintLayout nested inside the root; findChildViewById searches the whole subtree below
   * the root, so views at any depth, not only direct children, can be bound.
   */
  @NonNull
  public final ConstraintLayout clFontLevel;

  @NonNull
  public final ConstraintLayout clSpeedLevel;

  /**
   * Only the RecyclerView itself is bound; this class sets no adapter or layout manager on it, so
   * the caller must supply both before it shows anything.
   */
  @NonNull
  public final RecyclerView filterRv;

  @NonNull
  public final LinearLayout fontLl;

  @NonNull
  public final View fontSelectBg;

  @NonNull
  public final RadioButton normal2Rb;

  @NonNull
  public final RadioButton normalRb;

  @NonNull
  public final RadioButton small2Rb;

  @NonNull
  public final RadioButton smallRb;

  @NonNull
  public final TextView spreadTv;

  @NonNull
  public final TextView tvFontSizeName;

  @NonNull
  public final TextView tvSpeedLevelName;

  /**
   * The nine voice-level buttons are separate fields and nothing in this class groups them, so
   * code that treats them as a set must collect them itself.
   */
  @NonNull
  public final RadioButton voiceLevel1Rb;

  @NonNull
  public final RadioButton voiceLevel2Rb;

  @NonNull
  public final RadioButton voiceLevel3Rb;

  @NonNull
  public final RadioButton voiceLevel4Rb;

  @NonNull
  public final RadioButton voiceLevel5Rb;

  @NonNull
  public final RadioButton voiceLevel6Rb;

  @NonNull
  public final RadioButton voiceLevel7Rb;

  @NonNull
  public final RadioButton voiceLevel8Rb;

  @NonNull
  public final RadioButton voiceLevel9Rb;

  @NonNull
  public final LinearLayout voiceLl;

  @NonNull
  public final View voiceSelectBg;

  /**
   * Arguments are matched by position to the call in bind; swapping two arguments of the same
   * type, such as two RadioButtons, would still compile but store the wrong view in each field.
   */
  private RecordBottomPopupLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioButton bigRb, @NonNull ConstraintLayout clFontLevel,
      @NonNull ConstraintLayout clSpeedLevel, @NonNull RecyclerView filterRv,
      @NonNull LinearLayout fontLl, @NonNull View fontSelectBg, @NonNull RadioButton normal2Rb,
      @NonNull RadioButton normalRb, @NonNull RadioButton small2Rb, @NonNull RadioButton smallRb,
      @NonNull TextView spreadTv, @NonNull TextView tvFontSizeName,
      @NonNull TextView tvSpeedLevelName, @NonNull RadioButton voiceLevel1Rb,
      @NonNull RadioButton voiceLevel2Rb, @NonNull RadioButton voiceLevel3Rb,
      @NonNull RadioButton voiceLevel4Rb, @NonNull RadioButton voiceLevel5Rb,
      @NonNull RadioButton voiceLevel6Rb, @NonNull RadioButton voiceLevel7Rb,
      @NonNull RadioButton voiceLevel8Rb, @NonNull RadioButton voiceLevel9Rb,
      @NonNull LinearLayout voiceLl, @NonNull View voiceSelectBg) {
    this.rootView = rootView;
    this.bigRb = bigRb;
    this.clFontLevel = clFontLevel;
    this.clSpeedLevel = clSpeedLevel;
    this.filterRv = filterRv;
    this.fontLl = fontLl;
    this.fontSelectBg = fontSelectBg;
    this.normal2Rb = normal2Rb;
    this.normalRb = normalRb;
    this.small2Rb = small2Rb;
    this.smallRb = smallRb;
    this.spreadTv = spreadTv;
    this.tvFontSizeName = tvFontSizeName;
    this.tvSpeedLevelName = tvSpeedLevelName;
    this.voiceLevel1Rb = voiceLevel1Rb;
    this.voiceLevel2Rb = voiceLevel2Rb;
    this.voiceLevel3Rb = voiceLevel3Rb;
    this.voiceLevel4Rb = voiceLevel4Rb;
    this.voiceLevel5Rb = voiceLevel5Rb;
    this.voiceLevel6Rb = voiceLevel6Rb;
    this.voiceLevel7Rb = voiceLevel7Rb;
    this.voiceLevel8Rb = voiceLevel8Rb;
    this.voiceLevel9Rb = voiceLevel9Rb;
    this.voiceLl = voiceLl;
    this.voiceSelectBg = voiceSelectBg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordBottomPopupLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is neither attached nor given container layout
    // params; the caller must add getRoot() to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordBottomPopupLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the parent only supplies layout params for the root; the
    // conditional addView below is the only place the root gets attached.
    View root = inflater.inflate(R.layout.record_bottom_popup_layout, parent, false);
    // With attachToParent true, addView is called on parent, so parent must be non-null in that
    // case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordBottomPopupLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup assigns its ID to id first, so a break leaves id pointing at the view that was
    // absent, and the code after this block reports that ID.
    missingId: {
      id = R.id.big_rb;
      RadioButton bigRb = ViewBindings.findChildViewById(rootView, id);
      if (bigRb == null) {
        break missingId;
      }

      id = R.id.cl_font_level;
      // The result goes into a typed local, so a view with this ID of a class other than
      // ConstraintLayout throws ClassCastException here instead of reaching the
      // NullPointerException path.
      ConstraintLayout clFontLevel = ViewBindings.findChildViewById(rootView, id);
      if (clFontLevel == null) {
        break missingId;
      }

      id = R.id.cl_speed_level;
      ConstraintLayout clSpeedLevel = ViewBindings.findChildViewById(rootView, id);
      if (clSpeedLevel == null) {
        break missingId;
      }

      id = R.id.filter_rv;
      RecyclerView filterRv = ViewBindings.findChildViewById(rootView, id);
      if (filterRv == null) {
        break missingId;
      }

      id = R.id.font_ll;
      LinearLayout fontLl = ViewBindings.findChildViewById(rootView, id);
      if (fontLl == null) {
        break missingId;
      }

      id = R.id.font_select_bg;
      View fontSelectBg = ViewBindings.findChildViewById(rootView, id);
      if (fontSelectBg == null) {
        break missingId;
      }

      id = R.id.normal2_rb;
      RadioButton normal2Rb = ViewBindings.findChildViewById(rootView, id);
      if (normal2Rb == null) {
        break missingId;
      }

      id = R.id.normal_rb;
      RadioButton normalRb = ViewBindings.findChildViewById(rootView, id);
      if (normalRb == null) {
        break missingId;
      }

      id = R.id.small2_rb;
      RadioButton small2Rb = ViewBindings.findChildViewById(rootView, id);
      if (small2Rb == null) {
        break missingId;
      }

      id = R.id.small_rb;
      RadioButton smallRb = ViewBindings.findChildViewById(rootView, id);
      if (smallRb == null) {
        break missingId;
      }

      id = R.id.spread_tv;
      TextView spreadTv = ViewBindings.findChildViewById(rootView, id);
      if (spreadTv == null) {
        break missingId;
      }

      id = R.id.tv_font_size_name;
      TextView tvFontSizeName = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeName == null) {
        break missingId;
      }

      id = R.id.tv_speed_level_name;
      TextView tvSpeedLevelName = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedLevelName == null) {
        break missingId;
      }

      // The voice-level lookups run in numeric order, so if both voice_level_3_rb and
      // voice_level_7_rb are missing, the exception names voice_level_3_rb and the later lookups
      // never run.
      id = R.id.voice_level_1_rb;
      RadioButton voiceLevel1Rb = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel1Rb == null) {
        break missingId;
      }

      id = R.id.voice_level_2_rb;
      RadioButton voiceLevel2Rb = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel2Rb == null) {
        break missingId;
      }

      id = R.id.voice_level_3_rb;
      RadioButton voiceLevel3Rb = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel3Rb == null) {
        break missingId;
      }

      id = R.id.voice_level_4_rb;
      RadioButton voiceLevel4Rb = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel4Rb == null) {
        break missingId;
      }

      id = R.id.voice_level_5_rb;
      RadioButton voiceLevel5Rb = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel5Rb == null) {
        break missingId;
      }

      id = R.id.voice_level_6_rb;
      RadioButton voiceLevel6Rb = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel6Rb == null) {
        break missingId;
      }

      id = R.id.voice_level_7_rb;
      RadioButton voiceLevel7Rb = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel7Rb == null) {
        break missingId;
      }

      id = R.id.voice_level_8_rb;
      RadioButton voiceLevel8Rb = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel8Rb == null) {
        break missingId;
      }

      id = R.id.voice_level_9_rb;
      RadioButton voiceLevel9Rb = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel9Rb == null) {
        break missingId;
      }

      id = R.id.voice_ll;
      LinearLayout voiceLl = ViewBindings.findChildViewById(rootView, id);
      if (voiceLl == null) {
        break missingId;
      }

      id = R.id.voice_select_bg;
      View voiceSelectBg = ViewBindings.findChildViewById(rootView, id);
      if (voiceSelectBg == null) {
        break missingId;
      }

      // The root cast needs the layout's top element to be a ConstraintLayout; any other type
      // throws ClassCastException even though all twenty-four lookups passed.
      return new RecordBottomPopupLayoutBinding((ConstraintLayout) rootView, bigRb, clFontLevel,
          clSpeedLevel, filterRv, fontLl, fontSelectBg, normal2Rb, normalRb, small2Rb, smallRb,
          spreadTv, tvFontSizeName, tvSpeedLevelName, voiceLevel1Rb, voiceLevel2Rb, voiceLevel3Rb,
          voiceLevel4Rb, voiceLevel5Rb, voiceLevel6Rb, voiceLevel7Rb, voiceLevel8Rb, voiceLevel9Rb,
          voiceLl, voiceSelectBg);
    }
    // Reached only through a break, so id always holds a looked-up resource ID; getResourceName
    // turns it into package:type/name form so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
