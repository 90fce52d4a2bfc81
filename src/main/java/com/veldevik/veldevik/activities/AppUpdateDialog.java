/*
 * Shows an update prompt whose title, message and close button are chosen by the caller, and whose
 * update button sends the user to this app's store listing. The constructor only stores the
 * values; onCreate, run by the dialog framework when the dialog is first shown, inflates the
 * layout and applies them.
 */
package com.veldevik.veldevik.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevik.veldevik.R;

/**
 * The caller picks the text and whether the user may dismiss the dialog, for example by passing
 * closeable false when the update must be taken.
 */
public class AppUpdateDialog extends Dialog {

    private TextView titleView;
    private Context context;
    private TextView messageView;
    private TextView updateButton;
    ImageView closeButton;
    String title;
    String message;
    private boolean closeable;

    /**
     * Only stores the arguments, because the views do not exist until onCreate inflates the
     * layout.
     */
    public AppUpdateDialog(Context context, String title, final String message, boolean closeable) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = message;
        this.closeable = closeable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_app_update);
        titleView = findViewById(R.id.tvTitle);
        messageView = findViewById(R.id.tvMessage);
        updateButton = findViewById(R.id.tvUpdateNow);
        closeButton = findViewById(R.id.ivClose);
        // With closeable false the close icon is GONE, so the click listener below can never fire
        // and the dialog offers no close control of its own.
        if (closeable) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // TextUtils.isEmpty is true for null as well as "", so a missing title hides the view
        // instead of leaving a blank line.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the dialog's own context package name, so the listing opened is always this
                // app's. The dialog stays open after the store is launched.
                final String appPackageName = context.getPackageName();
                try {
                    // The market scheme is handled by an installed store app; if none is present,
                    // startActivity throws ActivityNotFoundException and the catch opens the same
                    // listing on the store website.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    // No store app installed, fall back to the browser
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }
}
