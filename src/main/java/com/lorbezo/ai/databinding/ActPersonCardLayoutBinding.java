/*
 * Keeps typed references to the views of the act_person_card_layout resource, so callers can reach
 * them without repeated lookups. Both inflate overloads build the view tree and hand its root to
 * bind. bind finds each required child by ID in a fixed order, wraps the title_layout child in its
 * own LayoutTitleBinding, and passes the results to the private constructor. A returned instance
 * has every field set, because bind throws instead of returning when any lookup fails. getRoot
 * returns the same root view that bind was given.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;
import com.lorbezo.ai.util.view.CustomerHonorLayout;

/**
 * Instances come only from bind, since the constructor is private, and every field is final, so
 * the references never change after binding.
 */
public final class ActPersonCardLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView addHonorTv;

  @NonNull
  public final LinearLayout honorLl;

  @NonNull
  public final TextView honorShowTv;

  @NonNull
  public final CustomerHonorLayout nameHl;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final TextView posTv;

  @NonNull
  public final CustomerHonorLayout positinHl;

  @NonNull
  public final NestedScrollView scrollContent;

  @NonNull
  public final CheckBox switchCard;

  /**
   * A nested binding for the included title layout rather than a raw view, so that layout's
   * children are reached through this object.
   */
  @NonNull
  public final LayoutTitleBinding titleLayout;

  @NonNull
  public final TextView tv1;

  private ActPersonCardLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView addHonorTv, @NonNull LinearLayout honorLl, @NonNull TextView honorShowTv,
      @NonNull CustomerHonorLayout nameHl, @NonNull TextView nameTv, @NonNull TextView posTv,
      @NonNull CustomerHonorLayout positinHl, @NonNull NestedScrollView scrollContent,
      @NonNull CheckBox switchCard, @NonNull LayoutTitleBinding titleLayout,
      @NonNull TextView tv1) {
    this.rootView = rootView;
    this.addHonorTv = addHonorTv;
    this.honorLl = honorLl;
    this.honorShowTv = honorShowTv;
    this.nameHl = nameHl;
    this.nameTv = nameTv;
    this.posTv = posTv;
    this.positinHl = positinHl;
    this.scrollContent = scrollContent;
    this.switchCard = switchCard;
    this.titleLayout = titleLayout;
    this.tv1 = tv1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActPersonCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root is left detached for the caller
    // to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActPersonCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here so the parent only supplies layout parameters; the attach is done
    // by hand below. When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.act_person_card_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActPersonCardLayoutBinding bind(@NonNull View rootView) {
    // id keeps the last ID tried, so after a break it names the missing view; for example, if
    // honor_ll is absent, id equals R.id.honor_ll when the block is left.
    int id;
    // A null lookup breaks out of this block, skipping the return and falling through to the
    // throw; checks run in field order, so only the first missing view is reported.
    missingId: {
      id = R.id.add_honor_tv;
      TextView addHonorTv = ViewBindings.findChildViewById(rootView, id);
      if (addHonorTv == null) {
        break missingId;
      }

      id = R.id.honor_ll;
      LinearLayout honorLl = ViewBindings.findChildViewById(rootView, id);
      if (honorLl == null) {
        break missingId;
      }

      id = R.id.honor_show_tv;
      TextView honorShowTv = ViewBindings.findChildViewById(rootView, id);
      if (honorShowTv == null) {
        break missingId;
      }

      id = R.id.name_hl;
      CustomerHonorLayout nameHl = ViewBindings.findChildViewById(rootView, id);
      if (nameHl == null) {
        break missingId;
      }

      id = R.id.name_tv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.pos_tv;
      TextView posTv = ViewBindings.findChildViewById(rootView, id);
      if (posTv == null) {
        break missingId;
      }

      id = R.id.positin_hl;
      CustomerHonorLayout positinHl = ViewBindings.findChildViewById(rootView, id);
      if (positinHl == null) {
        break missingId;
      }

      id = R.id.scroll_content;
      NestedScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.switch_card;
      CheckBox switchCard = ViewBindings.findChildViewById(rootView, id);
      if (switchCard == null) {
        break missingId;
      }

      id = R.id.title_layout;
      View titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }
      // Also binds the included layout's own children; a child missing there throws from that
      // bind, not from this block.
      LayoutTitleBinding binding_titleLayout = LayoutTitleBinding.bind(titleLayout);

      id = R.id.tv1;
      TextView tv1 = ViewBindings.findChildViewById(rootView, id);
      if (tv1 == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a ConstraintLayout; any other root type fails here
      // with ClassCastException.
      return new ActPersonCardLayoutBinding((ConstraintLayout) rootView, addHonorTv, honorLl,
          honorShowTv, nameHl, nameTv, posTv, positinHl, scrollContent, switchCard,
          binding_titleLayout, tv1);
    }
    // Reached only through a break; turns the numeric ID into its resource name for a readable
    // error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
