/*
 * Wraps one inflated meiyan_item_layout tree, holding its ConstraintLayout root plus the
 * filter_name text, ivImage picture and selectedBorder view. Callers get an instance by inflating
 * the layout, optionally into a parent, or by calling bind on a tree they already have. bind looks
 * the three ids up in a fixed order, and the first absent id ends the search with an exception
 * naming it.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class MeiyanItemLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView filterName;

  @NonNull
  public final ImageView ivImage;

  @NonNull
  public final View selectedBorder;

  private MeiyanItemLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView filterName, @NonNull ImageView ivImage, @NonNull View selectedBorder) {
    this.rootView = rootView;
    this.filterName = filterName;
    this.ivImage = ivImage;
    this.selectedBorder = selectedBorder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeiyanItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeiyanItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that this method itself decides about attaching, while a non-null
    // parent still lets the inflater create matching layout params. attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.meiyan_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeiyanItemLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.filter_name;
      TextView filterName = ViewBindings.findChildViewById(rootView, id);
      if (filterName == null) {
        break missingId;
      }

      id = R.id.ivImage;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.selectedBorder;
      // Because this field is typed as plain View, any view class carrying this id is accepted.
      // The two earlier lookups instead require a TextView and an ImageView.
      View selectedBorder = ViewBindings.findChildViewById(rootView, id);
      if (selectedBorder == null) {
        break missingId;
      }

      // The root cast assumes a ConstraintLayout root, and a different root class throws
      // ClassCastException here.
      return new MeiyanItemLayoutBinding((ConstraintLayout) rootView, filterName, ivImage,
          selectedBorder);
    }
    // For example, if filter_name and ivImage exist but selectedBorder does not, id is still
    // R.id.selectedBorder, and that name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
