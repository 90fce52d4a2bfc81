// Stand-in for L-Dialogs' BaseDialog (uk.me.lewisdeane.ldialogs, not served here), with the names
// its caller (pinmgt.CustomPinActivity) uses: a dialog base whose Alignment places a title or the buttons.
package uk.me.lewisdeane.ldialogs;

import android.content.Context;
import android.view.Gravity;

public abstract class BaseDialog extends android.app.Dialog {

    /** Alignment of the title or of the buttons. */
    public enum Alignment {
        /**
         * Only CENTER exists here; L-Dialogs also has LEFT and RIGHT.
         */
        CENTER(Gravity.CENTER_HORIZONTAL);

        final int gravity;

        Alignment(int gravity) {
            this.gravity = gravity;
        }
    }

    protected BaseDialog(Context context) {
        super(context);
    }
}
