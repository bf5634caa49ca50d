/*
 * Fills ConfirmDialog's three TextView fields from the source view by resource id.
 * Utils.findRequiredViewAsType fails if a view is missing or has another type.
 */
package com.velvitra.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.camera.snapfliter.R;

public class ConfirmDialog_ViewBinding implements Unbinder {
  private ConfirmDialog target;

  public ConfirmDialog_ViewBinding(ConfirmDialog target, View source) {
    this.target = target;

    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", TextView.class);
    target.confirmBtn = Utils.findRequiredViewAsType(source, R.id.confirm_btn, "field 'confirmBtn'", TextView.class);
    target.titleTxt = Utils.findRequiredViewAsType(source, R.id.delete_title, "field 'titleTxt'", TextView.class);
  }

  @Override
  public void unbind() {
    // Drops only this binder's reference; the dialog's fields keep their views.
    this.target = null;
  }

}
