/*
 * Binds EditDeviceActivity's name input and clear icon from a source view by id, and unbind nulls
 * both fields; findRequiredViewAsType fails when a view is missing or of another type.
 */
package com.cyvenia.security;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvenia.ui.GatoEditText;

public class EditDeviceActivity_ViewBinding<T extends EditDeviceActivity> implements Unbinder {
  protected T target;

  @UiThread
  public EditDeviceActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mNameInput = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mNameInput'", GatoEditText.class);
    target.mNameClear = Utils.findRequiredViewAsType(source, R.id.name_clear, "field 'mNameClear'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mNameInput = null;
    target.mNameClear = null;

    this.target = null;
  }
}
