/*
 * Holds typed references to the views of the phone_login_layout resource so callers can reach them
 * without repeated lookups. Either inflate overload builds the view tree and passes its root to
 * bind. bind finds each required child by ID and throws a NullPointerException naming the first ID
 * it cannot find; otherwise it builds an instance through the private constructor. The included
 * section under dialog_useragree_layout is wrapped in its own LoginPrivacyDialogLayoutBinding, so
 * its children are checked in the same bind call.
 */
package com.lorbezo.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbezo.ai.R;

public final class PhoneLoginLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView codeTv;

  /**
   * Binding for the included section found under R.id.dialog_useragree_layout; that section's
   * inner views are reached through this object rather than through fields on this class.
   */
  @NonNull
  public final LoginPrivacyDialogLayoutBinding dialogUseragreeLayout;

  @NonNull
  public final View fengeView;

  @NonNull
  public final TextView loginAgreementNoticeTv;

  @NonNull
  public final TextView loginAgreementTv;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final CheckBox loginCb;

  @NonNull
  public final ImageView loginCloseIv;

  @NonNull
  public final TextView loginTitleTv;

  @NonNull
  public final EditText phoneEt;

  /**
   * Only bind calls this constructor, so every field is set once from a view that bind has already
   * found to be non-null.
   */
  private PhoneLoginLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView codeTv,
      @NonNull LoginPrivacyDialogLayoutBinding dialogUseragreeLayout, @NonNull View fengeView,
      @NonNull TextView loginAgreementNoticeTv, @NonNull TextView loginAgreementTv,
      @NonNull Button loginBtn, @NonNull CheckBox loginCb, @NonNull ImageView loginCloseIv,
      @NonNull TextView loginTitleTv, @NonNull EditText phoneEt) {
    this.rootView = rootView;
    this.codeTv = codeTv;
    this.dialogUseragreeLayout = dialogUseragreeLayout;
    this.fengeView = fengeView;
    this.loginAgreementNoticeTv = loginAgreementNoticeTv;
    this.loginAgreementTv = loginAgreementTv;
    this.loginBtn = loginBtn;
    this.loginCb = loginCb;
    this.loginCloseIv = loginCloseIv;
    this.loginTitleTv = loginTitleTv;
    this.phoneEt = phoneEt;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneLoginLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root gets no layout params from a container and is not added
    // anywhere, so the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhoneLoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout params for the root
    // and the addView below does any attaching; attachToParent true therefore requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.phone_login_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhoneLoginLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its ID to id before searching, so a break leaves id naming the missing
    // view; e.g. if login_btn is absent, the checks stop there and the message ends in
    // "<package>:id/login_btn".
    missingId: {
      id = R.id.code_tv;
      TextView codeTv = ViewBindings.findChildViewById(rootView, id);
      if (codeTv == null) {
        break missingId;
      }

      id = R.id.dialog_useragree_layout;
      View dialogUseragreeLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogUseragreeLayout == null) {
        break missingId;
      }
      // Binding the included layout runs its own required-view checks; if one of its children is
      // missing, that bind throws and the lookups after this line do not run.
      LoginPrivacyDialogLayoutBinding binding_dialogUseragreeLayout = LoginPrivacyDialogLayoutBinding.bind(dialogUseragreeLayout);

      id = R.id.fenge_view;
      View fengeView = ViewBindings.findChildViewById(rootView, id);
      if (fengeView == null) {
        break missingId;
      }

      id = R.id.login_agreement_notice_tv;
      TextView loginAgreementNoticeTv = ViewBindings.findChildViewById(rootView, id);
      if (loginAgreementNoticeTv == null) {
        break missingId;
      }

      id = R.id.login_agreement_tv;
      TextView loginAgreementTv = ViewBindings.findChildViewById(rootView, id);
      if (loginAgreementTv == null) {
        break missingId;
      }

      id = R.id.login_btn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.login_cb;
      CheckBox loginCb = ViewBindings.findChildViewById(rootView, id);
      if (loginCb == null) {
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

      id = R.id.phone_et;
      EditText phoneEt = ViewBindings.findChildViewById(rootView, id);
      if (phoneEt == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ConstraintLayout; any other root type throws
      // ClassCastException here even after every lookup succeeded.
      return new PhoneLoginLayoutBinding((ConstraintLayout) rootView, codeTv,
          binding_dialogUseragreeLayout, fengeView, loginAgreementNoticeTv, loginAgreementTv,
          loginBtn, loginCb, loginCloseIv, loginTitleTv, phoneEt);
    }
    // Reached only through a break, so id always holds the failed lookup; getResourceName turns
    // the integer into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
