/*
 * Binds the act_search_layout resource, with its back button, search field, refresh container,
 * result list and empty-state view, to final typed fields. inflate builds the tree, then bind
 * locates the seven required children in a fixed sequence. bind either returns a fully populated
 * binding or throws, naming the first missing ID. getRoot exposes the root ConstraintLayout that
 * the other fields live under.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Created only by bind through the private constructor; callers read the public fields directly.
 */
public final class ActSearchLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backIv;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final RecyclerView searchResultRv;

  @NonNull
  public final TextView searchTv;

  @NonNull
  public final EditText searchView;

  @NonNull
  public final SmartRefreshLayout swipeRefresh;

  @NonNull
  public final RelativeLayout topSearchLl;

  private ActSearchLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backIv,
      @NonNull LinearLayout emptyView, @NonNull RecyclerView searchResultRv,
      @NonNull TextView searchTv, @NonNull EditText searchView,
      @NonNull SmartRefreshLayout swipeRefresh, @NonNull RelativeLayout topSearchLl) {
    this.rootView = rootView;
    this.backIv = backIv;
    this.emptyView = emptyView;
    this.searchResultRv = searchResultRv;
    this.searchTv = searchTv;
    this.searchView = searchView;
    this.swipeRefresh = swipeRefresh;
    this.topSearchLl = topSearchLl;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActSearchLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container supplies layout parameters and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActSearchLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always deferred here and done only when requested, via addView, which requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.act_search_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActSearchLayoutBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so on failure it still holds the ID that was not found.
    int id;
    // Breaking out skips the constructor call and falls to the throw below; views are checked in
    // the order listed, from back_iv to top_search_ll.
    missingId: {
      id = R.id.back_iv;
      ImageView backIv = ViewBindings.findChildViewById(rootView, id);
      if (backIv == null) {
        break missingId;
      }

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.search_result_rv;
      RecyclerView searchResultRv = ViewBindings.findChildViewById(rootView, id);
      if (searchResultRv == null) {
        break missingId;
      }

      id = R.id.search_tv;
      TextView searchTv = ViewBindings.findChildViewById(rootView, id);
      if (searchTv == null) {
        break missingId;
      }

      // These two IDs use camel case unlike the others, and the lookup must match the resource
      // names exactly as written.
      id = R.id.searchView;
      EditText searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SmartRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.top_search_ll;
      RelativeLayout topSearchLl = ViewBindings.findChildViewById(rootView, id);
      if (topSearchLl == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout at the top of the layout; any other type throws
      // ClassCastException.
      return new ActSearchLayoutBinding((ConstraintLayout) rootView, backIv, emptyView,
          searchResultRv, searchTv, searchView, swipeRefresh, topSearchLl);
    }
    // Runs only after a break, and reports the resource name of the missing view rather than its
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
