/*
 * Binds the four annotated views of ChannelEditActivity to its fields on construction, and clears
 * them again on unbind.
 */
package com.cyvenia.security;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvenia.ui.GatoEditText;

public class ChannelEditActivity_ViewBinding<T extends ChannelEditActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ChannelEditActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view is missing or of another type, naming the quoted
    // field in the error.
    target.mDefenseName = Utils.findRequiredViewAsType(source, R.id.defense_nameedit, "field 'mDefenseName'", GatoEditText.class);
    target.mDefenseContractor = Utils.findRequiredViewAsType(source, R.id.defense_contractoredit, "field 'mDefenseContractor'", GatoEditText.class);
    target.mConClear = Utils.findRequiredViewAsType(source, R.id.contractor_clear, "field 'mConClear'", ImageView.class);
    target.mNameClear = Utils.findRequiredViewAsType(source, R.id.name_clear, "field 'mNameClear'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mDefenseName = null;
    target.mDefenseContractor = null;
    target.mConClear = null;
    target.mNameClear = null;

    this.target = null;
  }
}
