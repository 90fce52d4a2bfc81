// Stand-in for FancyDialog's FancyAlertDialog (com.geniusforapp.fancydialog), which no registry here serves:
// a plain dialog with an image, title, subtitle, body and one positive button, built with the Builder
// members the app calls.
package com.geniusforapp.fancydialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyAlertDialog extends Dialog {

    public enum TextGravity { LEFT, RIGHT, CENTER }

    public interface OnPositiveClicked {
        void OnClick(View view, Dialog dialog);
    }

    public FancyAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private int backgroundColor, imageResource, body, positiveColor;
        private String title, subtitle, positiveText;
        private TextGravity titleGravity = TextGravity.LEFT, subtitleGravity = TextGravity.LEFT, bodyGravity = TextGravity.LEFT;
        private OnPositiveClicked onPositiveClicked;
        private boolean cancelable = true, autoHide;
        private int timeToHide = 10000;
        private FancyAlertDialog dialog;

        public Builder(Context context) { this.context = context; }
        public Builder setBackgroundColor(int colorRes) { backgroundColor = colorRes; return this; }
        public Builder setimageResource(int drawableRes) { imageResource = drawableRes; return this; }
        public Builder setTextTitle(String text) { title = text; return this; }
        public Builder setTextSubTitle(String text) { subtitle = text; return this; }
        public Builder setBody(int stringRes) { body = stringRes; return this; }
        public Builder setPositiveButtonText(String text) { positiveText = text; return this; }
        public Builder setPositiveColor(int colorRes) { positiveColor = colorRes; return this; }
        public Builder setOnPositiveClicked(OnPositiveClicked listener) { onPositiveClicked = listener; return this; }
        public Builder setTitleGravity(TextGravity gravity) { titleGravity = gravity; return this; }
        public Builder setSubtitleGravity(TextGravity gravity) { subtitleGravity = gravity; return this; }
        public Builder setBodyGravity(TextGravity gravity) { bodyGravity = gravity; return this; }
        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }
        public void setAutoHide(boolean autoHide) { this.autoHide = autoHide; }
        public void setTimeToHide(int millis) { timeToHide = millis; }

        public Builder build() {
            dialog = new FancyAlertDialog(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(40, 40, 40, 40);
            if (backgroundColor != 0) root.setBackgroundColor(context.getResources().getColor(backgroundColor));
            if (imageResource != 0) {
                ImageView image = new ImageView(context);
                image.setImageResource(imageResource);
                root.addView(image);
            }
            root.addView(text(title, titleGravity, 20));
            root.addView(text(subtitle, subtitleGravity, 16));
            root.addView(text(body == 0 ? null : context.getString(body), bodyGravity, 14));
            final Button positive = new Button(context);
            positive.setText(positiveText);
            if (positiveColor != 0) positive.setBackgroundColor(context.getResources().getColor(positiveColor));
            positive.setTextColor(0xFFFFFFFF);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onPositiveClicked != null) onPositiveClicked.OnClick(view, dialog);
                    else dialog.dismiss();
                }
            });
            root.addView(positive);
            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            return this;
        }

        public void show() {
            dialog.show();
            if (autoHide) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) dialog.dismiss();
                    }
                }, timeToHide);
            }
        }

        private TextView text(String value, TextGravity gravity, int sizeSp) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextSize(sizeSp);
            view.setVisibility(value == null ? View.GONE : View.VISIBLE);
            view.setGravity(gravity == TextGravity.CENTER ? Gravity.CENTER : gravity == TextGravity.RIGHT ? Gravity.END : Gravity.START);
            return view;
        }
    }
}
