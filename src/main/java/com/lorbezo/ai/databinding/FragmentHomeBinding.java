/*
 * Binds fragment_home, which holds a search row, a banner ViewPager2 with an IndicatorView, three
 * RecyclerViews and the TextView tvRefreshRecommend. inflate creates the layout and passes its
 * root to bind. bind looks up all eleven children by ID in the order they are declared and throws
 * at the first one missing, naming it. Every field is final and is set once, in the private
 * constructor.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import com.lorbezo.ai.R;
import com.zhpan.indicator.IndicatorView;

/**
 * Holds the views of fragment_home. Instances come only from bind(), so no field is null.
 */
public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View statusBarView;

  @NonNull
  public final LinearLayout llSearch;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final TextView searchTv;

  @NonNull
  public final ViewPager2 bannerPager;

  @NonNull
  public final IndicatorView indicator;

  @NonNull
  public final RecyclerView rvHot;

  @NonNull
  public final RecyclerView rvLatest;

  @NonNull
  public final TextView tvRefreshRecommend;

  @NonNull
  public final RecyclerView rvRecommend;

  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull View statusBarView, @NonNull LinearLayout llSearch, @NonNull ImageView ivSearch, @NonNull EditText etSearch, @NonNull TextView searchTv, @NonNull ViewPager2 bannerPager, @NonNull IndicatorView indicator, @NonNull RecyclerView rvHot, @NonNull RecyclerView rvLatest, @NonNull TextView tvRefreshRecommend, @NonNull RecyclerView rvRecommend) {
    this.rootView = rootView;
    this.statusBarView = statusBarView;
    this.llSearch = llSearch;
    this.ivSearch = ivSearch;
    this.etSearch = etSearch;
    this.searchTv = searchTv;
    this.bannerPager = bannerPager;
    this.indicator = indicator;
    this.rvHot = rvHot;
    this.rvLatest = rvLatest;
    this.tvRefreshRecommend = tvRefreshRecommend;
    this.rvRecommend = rvRecommend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent without being attached. The root takes layout params
    // from parent, and the returned view is the root itself, which is what bind expects.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // parent must not be null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, and a failed lookup breaks out here. The code after
    // the block therefore sees the ID that was missing, so eleven lookups share one error path.
    missingId: {
      id = R.id.statusBarView;
      // findChildViewById searches under the root's children, not the root itself, and returns
      // null if no view has the ID.
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.iv_search;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.search_tv;
      TextView searchTv = ViewBindings.findChildViewById(rootView, id);
      if (searchTv == null) {
        break missingId;
      }

      id = R.id.bannerPager;
      ViewPager2 bannerPager = ViewBindings.findChildViewById(rootView, id);
      if (bannerPager == null) {
        break missingId;
      }

      id = R.id.indicator;
      // The view found must be an IndicatorView. A view of another type with this ID fails here
      // with ClassCastException, not with the missing-view error.
      IndicatorView indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.rvHot;
      RecyclerView rvHot = ViewBindings.findChildViewById(rootView, id);
      if (rvHot == null) {
        break missingId;
      }

      id = R.id.rvLatest;
      RecyclerView rvLatest = ViewBindings.findChildViewById(rootView, id);
      if (rvLatest == null) {
        break missingId;
      }

      id = R.id.tvRefreshRecommend;
      TextView tvRefreshRecommend = ViewBindings.findChildViewById(rootView, id);
      if (tvRefreshRecommend == null) {
        break missingId;
      }

      id = R.id.rvRecommend;
      RecyclerView rvRecommend = ViewBindings.findChildViewById(rootView, id);
      if (rvRecommend == null) {
        break missingId;
      }

      // This is reached only when all eleven views were found. The root cast throws
      // ClassCastException if the root is not a LinearLayout.
      return new FragmentHomeBinding((LinearLayout) rootView, statusBarView, llSearch, ivSearch, etSearch, searchTv, bannerPager, indicator, rvHot, rvLatest, tvRefreshRecommend, rvRecommend);
    }
    // For example, if rvLatest is missing, the lookups up to rvHot succeeded, id equals
    // R.id.rvLatest, and the message ends with its resource name, such as package:id/rvLatest.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
