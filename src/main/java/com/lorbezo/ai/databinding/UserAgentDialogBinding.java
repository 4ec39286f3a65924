/*
 * Wraps the user_agent_dialog view tree, whose root is a LinearLayout, with typed references to a
 * content text and two button texts. inflate() builds the views under an optional parent and
 * passes the root to bind(). bind() finds each child by id in the order content, negative,
 * positive. It either returns the holder or throws a NullPointerException naming the first id not
 * found. A view that is found but has the wrong type fails with a ClassCastException at its
 * assignment instead.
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

/**
 * Holds the views of user_agent_dialog. Instances come only from bind(), so no field is null.
 */
public final class UserAgentDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView btnNegative;

  @NonNull
  public final TextView btnPositive;

  private UserAgentDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvContent, @NonNull TextView btnNegative, @NonNull TextView btnPositive) {
    this.rootView = rootView;
    this.tvContent = tvContent;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserAgentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserAgentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false even when attachToParent is true: parent only supplies layout
    // params here, and adding happens on the next line. The root passed to bind() is the inflated
    // view itself, never the parent.
    View root = inflater.inflate(R.layout.user_agent_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserAgentDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.btn_negative;
      TextView btnNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnNegative == null) {
        break missingId;
      }

      id = R.id.btn_positive;
      TextView btnPositive = ViewBindings.findChildViewById(rootView, id);
      if (btnPositive == null) {
        break missingId;
      }

      return new UserAgentDialogBinding((LinearLayout) rootView, tvContent, btnNegative, btnPositive);
    }
    // getResourceName turns the numeric id left from the failed lookup into a package:type/entry
    // name for the message. It throws Resources.NotFoundException if the id is not in the
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
