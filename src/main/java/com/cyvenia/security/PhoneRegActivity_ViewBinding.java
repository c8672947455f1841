/*
 * Connects PhoneRegActivity's annotated fields and clear handlers to its views. The constructor
 * looks up each required view, casts it to the field's type and, for the three clear icons,
 * attaches a debounced click listener that calls the matching method. The three clickable views
 * are kept in fields so unbind can detach their listeners and null every target field.
 */
package com.cyvenia.security;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PhoneRegActivity_ViewBinding<T extends PhoneRegActivity> implements Unbinder {
  protected T target;

  private View yzmClearView;

  private View phoneClearView;

  private View pwdClearView;

  /**
   * Must run on the UI thread with the inflated activity view as source. The three clear icons are
   * bound first, and then the input fields and the resend button are bound.
   */
  @UiThread
  public PhoneRegActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with a message naming the field and method when the id is missing
    // from source, so a layout mismatch shows up at bind time rather than as a null later.
    view = Utils.findRequiredView(source, R.id.yzm_clear, "field 'mYzmClear' and method 'onYzmClear'");
    target.mYzmClear = Utils.castView(view, R.id.yzm_clear, "field 'mYzmClear'", ImageView.class);
    yzmClearView = view;
    // DebouncingOnClickListener ignores a repeat click that arrives in the same frame, so one tap
    // clears the field once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYzmClear();
      }
    });
    view = Utils.findRequiredView(source, R.id.phone_clear, "field 'mPhoneClear' and method 'onPhoneClear'");
    target.mPhoneClear = Utils.castView(view, R.id.phone_clear, "field 'mPhoneClear'", ImageView.class);
    phoneClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPhoneClear();
      }
    });
    view = Utils.findRequiredView(source, R.id.pwd_clear, "field 'mPwdClear' and method 'onPwdClear'");
    target.mPwdClear = Utils.castView(view, R.id.pwd_clear, "field 'mPwdClear'", ImageView.class);
    pwdClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPwdClear();
      }
    });
    target.mPhone = Utils.findRequiredViewAsType(source, R.id.reg_phone, "field 'mPhone'", EditText.class);
    target.mYzm = Utils.findRequiredViewAsType(source, R.id.reg_yzm, "field 'mYzm'", EditText.class);
    target.mPwd = Utils.findRequiredViewAsType(source, R.id.pwd_input, "field 'mPwd'", EditText.class);
    target.mReSendBtn = Utils.findRequiredViewAsType(source, R.id.sendyzm, "field 'mReSendBtn'", TextView.class);
  }

  /**
   * May be called only once; a second call finds target null and throws IllegalStateException. It
   * clears the activity's fields first, then detaches the listeners it attached.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mYzmClear = null;
    target.mPhoneClear = null;
    target.mPwdClear = null;
    target.mPhone = null;
    target.mYzm = null;
    target.mPwd = null;
    target.mReSendBtn = null;

    yzmClearView.setOnClickListener(null);
    yzmClearView = null;
    phoneClearView.setOnClickListener(null);
    phoneClearView = null;
    pwdClearView.setOnClickListener(null);
    pwdClearView = null;

    this.target = null;
  }
}
