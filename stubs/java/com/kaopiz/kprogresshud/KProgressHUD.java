// Stand-in for KProgressHUD (com.kaopiz:kprogresshud, not served here): a dialog with a spinner
// and a label over the screen, dimmed behind, that the caller shows and dismisses.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE }

    private final Context context;
    private Style style = Style.SPIN_INDETERMINATE;
    private String label;
    private boolean cancellable = true;
    /** Kept as asked; the platform spinner turns at its own speed. */
    private int animationSpeed = 1;
    private float dimAmount;
    private Dialog dialog;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    public KProgressHUD setAnimationSpeed(int speed) {
        this.animationSpeed = speed;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public KProgressHUD show() {
        // The dialog, with its label, dim and cancellable setting, is built on the first show
        // only. Setters called after that change nothing here. KProgressHUD's setters, by
        // contrast, update the dialog it already holds.
        if (dialog == null) {
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setPadding(48, 48, 48, 48);
            box.setBackgroundColor(0xCC000000);
            box.addView(new ProgressBar(context));
            if (label != null) {
                TextView text = new TextView(context);
                text.setText(label);
                text.setTextColor(Color.WHITE);
                text.setGravity(Gravity.CENTER);
                box.addView(text);
            }
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(box);
            dialog.setCancelable(cancellable);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(dimAmount);
            }
        }
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
