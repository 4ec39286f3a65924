/*
 * Binds a script_list_layout tree whose root is a PageStateView, exposing that root plus a
 * RecyclerView and a SmartRefreshLayout found inside it. inflate creates the tree and hands it to
 * bind, which requires both children and throws if either is absent.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;
import com.lorbezo.ai.util.view.PageStateView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class ScriptListLayoutBinding implements ViewBinding {
  @NonNull
  private final PageStateView rootView;

  /**
   * Same object as rootView: bind casts the root once and passes it for both constructor
   * parameters.
   */
  @NonNull
  public final PageStateView pageStateView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SmartRefreshLayout smartRl;

  private ScriptListLayoutBinding(@NonNull PageStateView rootView,
      @NonNull PageStateView pageStateView, @NonNull RecyclerView recyclerView,
      @NonNull SmartRefreshLayout smartRl) {
    this.rootView = rootView;
    this.pageStateView = pageStateView;
    this.recyclerView = recyclerView;
    this.smartRl = smartRl;
  }

  @Override
  @NonNull
  public PageStateView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScriptListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScriptListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so that bind receives the layout's root rather than the parent, then
    // attaches by hand; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.script_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScriptListLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is used as-is rather than found by ID, so a root of another type throws
      // ClassCastException here, before any child lookup.
      PageStateView pageStateView = (PageStateView) rootView;

      // id is set before each search so the exception can name the one that failed; recyclerView
      // is checked first and is the one reported when both are missing.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.smart_rl;
      SmartRefreshLayout smartRl = ViewBindings.findChildViewById(rootView, id);
      if (smartRl == null) {
        break missingId;
      }

      return new ScriptListLayoutBinding((PageStateView) rootView, pageStateView, recyclerView,
          smartRl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
