/*
 * Binds LoginActivity's two text fields and two clear icons by id, and sends clicks on the icons
 * to onPhoneClear and onPwdClear. The constructor throws through Utils if a view is missing or has
 * the wrong type. unbind reverses every assignment and listener.
 */
package com.cyvenia.security;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  protected T target;

  /**
   * The clear views are kept so unbind can remove their listeners.
   */
  private View regClearView;

  private View pwdClearView;

  @UiThread
  public LoginActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // One view serves as both the mRegClear field and the click source; the debouncing listener
    // forwards clicks to onPhoneClear.
    view = Utils.findRequiredView(source, R.id.reg_clear, "field 'mRegClear' and method 'onPhoneClear'");
    target.mRegClear = Utils.castView(view, R.id.reg_clear, "field 'mRegClear'", ImageView.class);
    regClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPhoneClear();
      }
    });
    view = Utils.findRequiredView(source, R.id.yzm_clear, "field 'mPwdClear' and method 'onPwdClear'");
    target.mPwdClear = Utils.castView(view, R.id.yzm_clear, "field 'mPwdClear'", ImageView.class);
    pwdClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPwdClear();
      }
    });
    target.mPhone = Utils.findRequiredViewAsType(source, R.id.reg_phone, "field 'mPhone'", EditText.class);
    target.mPwd = Utils.findRequiredViewAsType(source, R.id.login_pwd, "field 'mPwd'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind has already run, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRegClear = null;
    target.mPwdClear = null;
    target.mPhone = null;
    target.mPwd = null;

    // Removing the listeners drops the anonymous classes that hold the target.
    regClearView.setOnClickListener(null);
    regClearView = null;
    pwdClearView.setOnClickListener(null);
    pwdClearView = null;

    this.target = null;
  }
}
