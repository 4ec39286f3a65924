/*
 * Binds fragment_material_list, whose FrameLayout root contains a SmartRefreshLayout and a
 * RecyclerView. inflate builds the layout and hands the root to bind. bind finds both views by ID
 * and throws a NullPointerException naming the first one that is absent.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.lorbezo.ai.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Holds the views of fragment_material_list. Instances come only from bind(), so no field is null.
 */
public final class FragmentMaterialListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SmartRefreshLayout swipeRefresh;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentMaterialListBinding(@NonNull FrameLayout rootView, @NonNull SmartRefreshLayout swipeRefresh, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.swipeRefresh = swipeRefresh;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMaterialListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMaterialListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent and false keeps parent's layout params on the root, and it returns the
    // root itself for bind.
    View root = inflater.inflate(R.layout.fragment_material_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMaterialListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.swipeRefresh;
      // The search covers the subtrees of the root's children, so the refresh layout can sit at
      // any depth below the root. A null result means nothing matched.
      SmartRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // If the RecyclerView sits inside swipeRefresh, it is still found, because the search looks
      // through each child's whole subtree.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout and throws ClassCastException if it is not.
      return new FragmentMaterialListBinding((FrameLayout) rootView, swipeRefresh, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
