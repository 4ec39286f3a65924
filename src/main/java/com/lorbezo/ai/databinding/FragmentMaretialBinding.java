/*
 * Binds fragment_maretial, a LinearLayout root containing statusBarView, a search EditText, a
 * TabLayout, a sub-category RecyclerView and a ViewPager2. inflate produces the root, and bind
 * finds the five children by ID in order, throwing at the first one that is absent.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.lorbezo.ai.R;

/**
 * Holds the views of fragment_maretial. Instances come only from bind(), so no field is null.
 */
public final class FragmentMaretialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View statusBarView;

  @NonNull
  public final EditText searchEditText;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final RecyclerView subCategoryRecyclerView;

  @NonNull
  public final ViewPager2 viewPager;

  private FragmentMaretialBinding(@NonNull LinearLayout rootView, @NonNull View statusBarView, @NonNull EditText searchEditText, @NonNull TabLayout tabLayout, @NonNull RecyclerView subCategoryRecyclerView, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.statusBarView = statusBarView;
    this.searchEditText = searchEditText;
    this.tabLayout = tabLayout;
    this.subCategoryRecyclerView = subCategoryRecyclerView;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMaretialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMaretialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here. The root is attached below by addView, and only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_maretial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMaretialBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup. When a lookup returns null and breaks out, the
    // exception code after the block reports exactly that ID.
    missingId: {
      id = R.id.statusBarView;
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.searchEditText;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      // TabLayout comes from the Material Components library. A view with this ID of another type
      // fails with ClassCastException.
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.subCategoryRecyclerView;
      RecyclerView subCategoryRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (subCategoryRecyclerView == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // This is reached only when all five views were found. The root cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new FragmentMaretialBinding((LinearLayout) rootView, statusBarView, searchEditText, tabLayout, subCategoryRecyclerView, viewPager);
    }
    // For example, if tabLayout is missing, id is R.id.tabLayout, and the message ends with that
    // name, package:id/tabLayout. subCategoryRecyclerView and viewPager are not searched for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
