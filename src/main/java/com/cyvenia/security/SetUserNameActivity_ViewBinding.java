/*
 * Binds SetUserNameActivity's edit box and clear icon from the given view into the activity's
 * fields, failing if either view is missing or of another type. unbind sets both fields back to
 * null.
 */
package com.cyvenia.security;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvenia.ui.GatoEditText;

public class SetUserNameActivity_ViewBinding<T extends SetUserNameActivity> implements Unbinder {
  protected T target;

  @UiThread
  public SetUserNameActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.username = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'username'", GatoEditText.class);
    target.mNickClear = Utils.findRequiredViewAsType(source, R.id.nick_clear, "field 'mNickClear'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.username = null;
    target.mNickClear = null;

    this.target = null;
  }
}
