/*
 * Provides final, typed handles to the myproduct_menu layout: a LinearLayout root, a divider view
 * and three text items. inflate creates the tree, optionally adds it to a parent, and then always
 * passes the root to bind. bind searches beneath the root for four ids in declaration order and
 * builds the holder only if all are present. Otherwise it throws a NullPointerException naming the
 * first id it could not find.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class MyproductMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View addItemDividerView;

  @NonNull
  public final TextView addItemTv;

  @NonNull
  public final TextView cancelItemTv;

  @NonNull
  public final TextView removeItemTv;

  /**
   * rootLl is the root itself and not a separate child. It is the same object that getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout rootLl;

  private MyproductMenuBinding(@NonNull LinearLayout rootView, @NonNull View addItemDividerView,
      @NonNull TextView addItemTv, @NonNull TextView cancelItemTv, @NonNull TextView removeItemTv,
      @NonNull LinearLayout rootLl) {
    this.rootView = rootView;
    this.addItemDividerView = addItemDividerView;
    this.addItemTv = addItemTv;
    this.cancelItemTv = cancelItemTv;
    this.removeItemTv = removeItemTv;
    this.rootLl = rootLl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyproductMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyproductMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent while attachToRoot is false produces correct layout params without
    // inserting the view. Insertion follows only when attachToParent is set, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.myproduct_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyproductMenuBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.add_item_divider_view;
      View addItemDividerView = ViewBindings.findChildViewById(rootView, id);
      if (addItemDividerView == null) {
        break missingId;
      }

      id = R.id.add_item_tv;
      // Each lookup is cast to its local's type at assignment. A view with this id that is not a
      // TextView throws ClassCastException instead of being treated as missing.
      TextView addItemTv = ViewBindings.findChildViewById(rootView, id);
      if (addItemTv == null) {
        break missingId;
      }

      id = R.id.cancel_item_tv;
      TextView cancelItemTv = ViewBindings.findChildViewById(rootView, id);
      if (cancelItemTv == null) {
        break missingId;
      }

      id = R.id.remove_item_tv;
      TextView removeItemTv = ViewBindings.findChildViewById(rootView, id);
      if (removeItemTv == null) {
        break missingId;
      }

      // This cast, and the one passed as the first constructor argument, require the layout root
      // to be a LinearLayout, or ClassCastException is thrown. Both values end up as the same
      // reference.
      LinearLayout rootLl = (LinearLayout) rootView;

      return new MyproductMenuBinding((LinearLayout) rootView, addItemDividerView, addItemTv,
          cancelItemTv, removeItemTv, rootLl);
    }
    // id holds whichever lookup broke out. If only cancel_item_tv is absent, the message names
    // cancel_item_tv, and remove_item_tv is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
