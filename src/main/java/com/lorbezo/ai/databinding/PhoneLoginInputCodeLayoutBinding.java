/*
 * Gives typed access to the six children of the phone_login_input_code_layout layout under a
 * ConstraintLayout root. These are text views, a button, a close image and an MNPasswordEditText
 * from the pswedittextlibrary package. Both inflate overloads inflate the layout and pass the root
 * to bind. bind resolves every child in a fixed order and calls the private constructor only when
 * all six exist. Otherwise it throws a NullPointerException that names the first id not found, so
 * an existing instance never holds a null field.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.maning.pswedittextlibrary.MNPasswordEditText;
import com.lorbezo.ai.R;

public final class PhoneLoginInputCodeLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final TextView countdownTv;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final ImageView loginCloseIv;

  @NonNull
  public final TextView loginTitleTv;

  /**
   * This field's type comes from an external library. The lookup for pwd_et therefore requires the
   * view under that id to be an MNPasswordEditText.
   */
  @NonNull
  public final MNPasswordEditText pwdEt;

  private PhoneLoginInputCodeLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView codeTv, @NonNull TextView countdownTv, @NonNull Button loginBtn,
      @NonNull ImageView loginCloseIv, @NonNull TextView loginTitleTv,
      @NonNull MNPasswordEditText pwdEt) {
    this.rootView = rootView;
    this.codeTv = codeTv;
    this.countdownTv = countdownTv;
    this.loginBtn = loginBtn;
    this.loginCloseIv = loginCloseIv;
    this.loginTitleTv = loginTitleTv;
    this.pwdEt = pwdEt;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneLoginInputCodeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhoneLoginInputCodeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving a parent while attachToRoot is false yields layout params suited to that parent
    // without adding the view. The addView below runs only for attachToParent and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.phone_login_input_code_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhoneLoginInputCodeLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.code_tv;
      // Each result is cast to its local's declared type on assignment. A view found under the id
      // with an incompatible class throws ClassCastException rather than taking the missing-id
      // path.
      TextView codeTv = ViewBindings.findChildViewById(rootView, id);
      if (codeTv == null) {
        break missingId;
      }

      id = R.id.countdown_tv;
      TextView countdownTv = ViewBindings.findChildViewById(rootView, id);
      if (countdownTv == null) {
        break missingId;
      }

      id = R.id.login_btn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.login_close_iv;
      ImageView loginCloseIv = ViewBindings.findChildViewById(rootView, id);
      if (loginCloseIv == null) {
        break missingId;
      }

      id = R.id.login_title_tv;
      TextView loginTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (loginTitleTv == null) {
        break missingId;
      }

      id = R.id.pwd_et;
      // This is checked last. If the layout lacks only pwd_et, the five earlier lookups all
      // succeed before the break, and id then equals R.id.pwd_et.
      MNPasswordEditText pwdEt = ViewBindings.findChildViewById(rootView, id);
      if (pwdEt == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout root element, else ClassCastException is thrown.
      return new PhoneLoginInputCodeLayoutBinding((ConstraintLayout) rootView, codeTv, countdownTv,
          loginBtn, loginCloseIv, loginTitleTv, pwdEt);
    }
    // The reported name covers only the first failure. If both code_tv and login_btn are missing,
    // only code_tv appears, because the search stops there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
