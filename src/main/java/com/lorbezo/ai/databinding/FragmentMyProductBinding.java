/*
 * Binds the eight required children of the fragment_my_product layout, under a LinearLayout root,
 * to final typed fields. The inflate overloads build the tree from R.layout.fragment_my_product
 * and pass its root to bind. bind looks up each id in turn and throws on the first one absent. If
 * all are present, it hands the root and the children to the private constructor.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;
import com.lorbezo.ai.util.view.PageStateView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class FragmentMyProductBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton djjCb;

  @NonNull
  public final RadioButton doneCb;

  /**
   * Declared as RadioGroup although the name ends in Ll; bind casts the view under edit_ll to this
   * type, so the layout must keep a RadioGroup there.
   */
  @NonNull
  public final RadioGroup editLl;

  /**
   * Typed as plain View, like fengeView below, so the lookups for fenge2_view and fenge_view
   * accept any view class.
   */
  @NonNull
  public final View fenge2View;

  @NonNull
  public final View fengeView;

  @NonNull
  public final PageStateView pageStateView;

  @NonNull
  public final RecyclerView productRv;

  @NonNull
  public final SmartRefreshLayout smartRl;

  /**
   * Only bind calls this, after every lookup has succeeded; djjCb and doneCb share a type, so
   * swapping those two arguments would compile and bind each field to the other button.
   */
  private FragmentMyProductBinding(@NonNull LinearLayout rootView, @NonNull RadioButton djjCb,
      @NonNull RadioButton doneCb, @NonNull RadioGroup editLl, @NonNull View fenge2View,
      @NonNull View fengeView, @NonNull PageStateView pageStateView,
      @NonNull RecyclerView productRv, @NonNull SmartRefreshLayout smartRl) {
    this.rootView = rootView;
    this.djjCb = djjCb;
    this.doneCb = doneCb;
    this.editLl = editLl;
    this.fenge2View = fenge2View;
    this.fengeView = fengeView;
    this.pageStateView = pageStateView;
    this.productRv = productRv;
    this.smartRl = smartRl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attach false lets the inflater build layout parameters fitting
    // that container; addView below then does the attaching, so the new root, not parent, reaches
    // bind.
    View root = inflater.inflate(R.layout.fragment_my_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMyProductBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with its id for the error below.
    int id;
    // The first absent id ends the search: with edit_ll missing, djj_cb and done_cb are found, id
    // is R.id.edit_ll at the break, and the last five ids are never looked up.
    missingId: {
      id = R.id.djj_cb;
      RadioButton djjCb = ViewBindings.findChildViewById(rootView, id);
      if (djjCb == null) {
        break missingId;
      }

      id = R.id.done_cb;
      RadioButton doneCb = ViewBindings.findChildViewById(rootView, id);
      if (doneCb == null) {
        break missingId;
      }

      id = R.id.edit_ll;
      RadioGroup editLl = ViewBindings.findChildViewById(rootView, id);
      if (editLl == null) {
        break missingId;
      }

      id = R.id.fenge2_view;
      View fenge2View = ViewBindings.findChildViewById(rootView, id);
      if (fenge2View == null) {
        break missingId;
      }

      id = R.id.fenge_view;
      View fengeView = ViewBindings.findChildViewById(rootView, id);
      if (fengeView == null) {
        break missingId;
      }

      id = R.id.page_state_view;
      // The assignment casts to PageStateView, so a view of another class under page_state_view
      // throws ClassCastException rather than being reported as missing.
      PageStateView pageStateView = ViewBindings.findChildViewById(rootView, id);
      if (pageStateView == null) {
        break missingId;
      }

      id = R.id.product_rv;
      RecyclerView productRv = ViewBindings.findChildViewById(rootView, id);
      if (productRv == null) {
        break missingId;
      }

      id = R.id.smart_rl;
      SmartRefreshLayout smartRl = ViewBindings.findChildViewById(rootView, id);
      if (smartRl == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only here, after every lookup, so a root of another class
      // passes all checks and then fails with ClassCastException.
      return new FragmentMyProductBinding((LinearLayout) rootView, djjCb, doneCb, editLl,
          fenge2View, fengeView, pageStateView, productRv, smartRl);
    }
    // Converts the failing id into its resource name for the message; throwing keeps bind's result
    // non-null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
