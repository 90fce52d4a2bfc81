// Stand-in for L-Dialogs' CustomDialog (uk.me.lewisdeane.ldialogs, not served here), under the names
// its caller (pinmgt.CustomPinActivity) uses. A dialog with a title, a message and a positive and a
// negative button, built by b_2.a_2 (title and positive text in the constructor; a(String) message,
// b(String) negative text, b(boolean) dark theme, a(Typeface), a(int)/b(int) positive/negative
// colour, c(boolean) right to left, a/b(a_3) title/button alignment, a(boolean) stacked buttons,
// c/d/e/f(int) title/message/positive/negative text sizes in px, a() build). a(b_3) sets the
// listener: b_3.a() on the positive button, b_3.b() on the negative one; either closes the dialog.
package g.a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b_2 extends g.a.a.a.a_2 {

    /** Click listener of the two buttons. */
    public interface b_3 {
        void a();

        void b();
    }

    private final a_2 options;
    private b_3 listener;

    private b_2(a_2 options) {
        super(options.context);
        this.options = options;
    }

    public void a(b_3 listener) {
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
                    listener.b();
                }
            }
        });
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.a();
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
    public static class a_2 {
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
        g.a.a.a.a_2.a_3 titleAlignment = g.a.a.a.a_2.a_3.CENTER;
        g.a.a.a.a_2.a_3 buttonAlignment = g.a.a.a.a_2.a_3.CENTER;
        boolean buttonStacking;
        int titleSize, contentSize, positiveSize, negativeSize;

        public a_2(Context context, String title, String positive) {
            this.context = context;
            this.title = title;
            this.positive = positive;
        }

        public a_2 a(String content) {
            this.content = content;
            return this;
        }

        public a_2 b(String negative) {
            this.negative = negative;
            return this;
        }

        public a_2 b(boolean darkTheme) {
            this.darkTheme = darkTheme;
            return this;
        }

        public a_2 a(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public a_2 a(int positiveColor) {
            this.positiveColor = positiveColor;
            return this;
        }

        public a_2 b(int negativeColor) {
            this.negativeColor = negativeColor;
            return this;
        }

        public a_2 c(boolean rightToLeft) {
            this.rightToLeft = rightToLeft;
            return this;
        }

        public a_2 a(g.a.a.a.a_2.a_3 titleAlignment) {
            this.titleAlignment = titleAlignment;
            return this;
        }

        public a_2 b(g.a.a.a.a_2.a_3 buttonAlignment) {
            this.buttonAlignment = buttonAlignment;
            return this;
        }

        public a_2 a(boolean buttonStacking) {
            this.buttonStacking = buttonStacking;
            return this;
        }

        public a_2 c(int titleSize) {
            this.titleSize = titleSize;
            return this;
        }

        public a_2 d(int contentSize) {
            this.contentSize = contentSize;
            return this;
        }

        public a_2 e(int positiveSize) {
            this.positiveSize = positiveSize;
            return this;
        }

        public a_2 f(int negativeSize) {
            this.negativeSize = negativeSize;
            return this;
        }

        public b_2 a() {
            return new b_2(this);
        }
    }
}
