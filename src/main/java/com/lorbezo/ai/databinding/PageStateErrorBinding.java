/*
 * Keeps typed references to the page_state_error layout: a LinearLayout root, an error message and
 * a retry control typed as TextView. Either inflate overload inflates the tree and delegates to
 * bind. bind requires both children to exist beneath the root before it calls the private
 * constructor.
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

public final class PageStateErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView retryButton;

  private PageStateErrorBinding(@NonNull LinearLayout rootView, @NonNull TextView errorText,
      @NonNull TextView retryButton) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.retryButton = retryButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageStateErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageStateErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a non-null parent with attachToRoot false gives the view the parent's layout params
    // without attaching it. Attaching is left to the branch below, where a null parent would throw
    // NullPointerException.
    View root = inflater.inflate(R.layout.page_state_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageStateErrorBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.retry_button;
      // Assignment casts the found view to TextView. A differently typed view with this id throws
      // ClassCastException instead of taking the missing-id path.
      TextView retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new PageStateErrorBinding((LinearLayout) rootView, errorText, retryButton);
    }
    // Only reached by a break. For example, a missing error_text stops the search at once, so the
    // message names error_text even if retry_button is also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
