// Stand-in for L-Dialogs' CustomDialog (uk.me.lewisdeane.ldialogs, not served here), with the names
// its caller (pinmgt.CustomPinActivity) uses. A dialog with a title, a message and a positive and a
// negative button, built by CustomDialog.Builder (title and positive text in the constructor;
// content, negativeText, darkTheme, typeface, positiveColor/negativeColor, rightToLeft,
// titleAlignment/buttonAlignment, setButtonStacking, titleTextSize/contentTextSize/
// positiveButtonTextSize/negativeButtonTextSize in px, build()). setClickListener sets the
// listener: onConfirmClick() on the positive button, onCancelClick() on the negative one; either
// closes the dialog.
package uk.me.lewisdeane.ldialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends BaseDialog {

    /** Click listener of the two buttons. */
    public interface ClickListener {
        void onConfirmClick();

        void onCancelClick();
    }

    private final Builder options;
    private ClickListener listener;

    private CustomDialog(Builder options) {
        super(options.context);
        this.options = options;
    }

    public void setClickListener(ClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(options.darkTheme ? Color.rgb(48, 48, 48) : Color.WHITE);
        root.setLayoutDirection(options.rightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        int textColor = options.darkTheme ? Color.WHITE : Color.BLACK;

        TextView title = text(context, options.title, options.titleSize, textColor);
        title.setGravity(options.titleAlignment.gravity);
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView content = text(context, options.content, options.contentSize, textColor);
        content.setPadding(0, padding, 0, padding);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(options.buttonStacking ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        buttons.setGravity(options.buttonAlignment.gravity);
        TextView negative = text(context, options.negative, options.negativeSize, options.negativeColor);
        TextView positive = text(context, options.positive, options.positiveSize, options.positiveColor);
        negative.setPadding(padding, padding / 2, padding, padding / 2);
        positive.setPadding(padding, padding / 2, padding, padding / 2);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancelClick();
                }
            }
        });
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConfirmClick();
                }
            }
        });
        if (options.negative != null) {
            buttons.addView(negative);
        }
        buttons.addView(positive);
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private TextView text(Context context, String value, int sizePx, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        if (options.typeface != null) {
            view.setTypeface(options.typeface);
        }
        if (sizePx > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
        return view;
    }

    /** Builder of the dialog. */
    public static class Builder {
        final Context context;
        final String title;
        final String positive;
        String content;
        String negative;
        boolean darkTheme;
        Typeface typeface;
        int positiveColor = Color.BLACK;
        int negativeColor = Color.BLACK;
        boolean rightToLeft;
        Alignment titleAlignment = Alignment.CENTER;
        Alignment buttonAlignment = Alignment.CENTER;
        boolean buttonStacking;
        int titleSize, contentSize, positiveSize, negativeSize;

        public Builder(Context context, String title, String positive) {
            this.context = context;
            this.title = title;
            this.positive = positive;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder negativeText(String negative) {
            this.negative = negative;
            return this;
        }

        public Builder darkTheme(boolean darkTheme) {
            this.darkTheme = darkTheme;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder positiveColor(int positiveColor) {
            this.positiveColor = positiveColor;
            return this;
        }

        public Builder negativeColor(int negativeColor) {
            this.negativeColor = negativeColor;
            return this;
        }

        public Builder rightToLeft(boolean rightToLeft) {
            this.rightToLeft = rightToLeft;
            return this;
        }

        public Builder titleAlignment(Alignment titleAlignment) {
            this.titleAlignment = titleAlignment;
            return this;
        }

        public Builder buttonAlignment(Alignment buttonAlignment) {
            this.buttonAlignment = buttonAlignment;
            return this;
        }

        public Builder setButtonStacking(boolean buttonStacking) {
            this.buttonStacking = buttonStacking;
            return this;
        }

        public Builder titleTextSize(int titleSize) {
            this.titleSize = titleSize;
            return this;
        }

        public Builder contentTextSize(int contentSize) {
            this.contentSize = contentSize;
            return this;
        }

        public Builder positiveButtonTextSize(int positiveSize) {
            this.positiveSize = positiveSize;
            return this;
        }

        public Builder negativeButtonTextSize(int negativeSize) {
            this.negativeSize = negativeSize;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }
}
