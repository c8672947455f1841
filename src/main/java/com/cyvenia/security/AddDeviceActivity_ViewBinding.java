/*
 * Binds the annotated view fields of AddDeviceActivity. The constructor looks up each required
 * view in source by id and casts it to the field's type; ButterKnife's findRequiredViewAsType
 * throws if a view is absent or of another type. unbind nulls those fields and the target
 * reference.
 */
package com.cyvenia.security;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvenia.ui.GatoEditText;

public class AddDeviceActivity_ViewBinding<T extends AddDeviceActivity> implements Unbinder {
  protected T target;

  @UiThread
  public AddDeviceActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mDeviceIdInput = Utils.findRequiredViewAsType(source, R.id.add_id, "field 'mDeviceIdInput'", GatoEditText.class);
    target.mDeviceUsrPwd = Utils.findRequiredViewAsType(source, R.id.device_userpwd, "field 'mDeviceUsrPwd'", GatoEditText.class);
    target.mUserRole = Utils.findRequiredViewAsType(source, R.id.userrole, "field 'mUserRole'", TextView.class);
    target.mIdClear = Utils.findRequiredViewAsType(source, R.id.id_clear, "field 'mIdClear'", ImageView.class);
    target.mPwdClear = Utils.findRequiredViewAsType(source, R.id.pwd_clear, "field 'mPwdClear'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call finds target already null and throws, so each binding may be released
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mDeviceIdInput = null;
    target.mDeviceUsrPwd = null;
    target.mUserRole = null;
    target.mIdClear = null;
    target.mPwdClear = null;

    this.target = null;
  }
}
