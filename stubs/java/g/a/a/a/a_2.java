// Stand-in for L-Dialogs' BaseDialog (uk.me.lewisdeane.ldialogs, not served here), under the names
// its caller (pinmgt.CustomPinActivity) uses: a dialog base whose a_3 places a title or the buttons.
package g.a.a.a;

import android.content.Context;
import android.view.Gravity;

public abstract class a_2 extends android.app.Dialog {

    /** Alignment of the title or of the buttons. */
    public enum a_3 {
        CENTER(Gravity.CENTER_HORIZONTAL);

        final int gravity;

        a_3(int gravity) {
            this.gravity = gravity;
        }
    }

    protected a_2(Context context) {
        super(context);
    }
}
