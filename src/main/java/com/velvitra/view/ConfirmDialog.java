/*
 * Two-button confirmation dialog built from the dialog_delete_confirm layout. It shows a
 * caller-supplied title, sets 280×135 dp in the window's layout params, and can be cancelled by
 * tapping outside. Callers attach their own click handlers to the confirm and cancel buttons.
 */
package com.velvitra.view;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;

import com.camera.snapfliter.R;
import com.velvitra.utils.DisplayUtils;

public class ConfirmDialog extends BaseDialog {

    @BindView(R.id.cancel_btn)
    TextView cancelBtn;
    @BindView(R.id.confirm_btn)
    TextView confirmBtn;
    @BindView(R.id.delete_title)
    TextView titleTxt;

    public ConfirmDialog(Context context, int titleResId) {
        // Resolves the string resource, then defers to the String constructor.
        this(context, context.getString(titleResId));
    }

    public ConfirmDialog(Context context, String title) {
        super(context);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.dpToPx(280);
        lp.height = DisplayUtils.dpToPx(135);
        setCancelableOnTouchOutside(true);

        // titleTxt is used right after super(context), so the bound views must already be filled
        // in by then.
        titleTxt.setText(title);
    }

    public void setConfirmListener(View.OnClickListener onClickListener) {
        // Nothing in this class dismisses the dialog on click; whatever the listener does is the
        // whole effect.
        confirmBtn.setOnClickListener(onClickListener);
    }

    public void setCancelListener(View.OnClickListener onClickListener) {
        cancelBtn.setOnClickListener(onClickListener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_delete_confirm;
    }
}
