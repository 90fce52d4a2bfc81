package com.veldevik.veldevik.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.veldevik.veldevik.R;

/**
 * Shows a dialog while no network is active, and closes the last one it built once a later call
 * finds the connection back.
 */
public class InternetConnectionChecker {
    Context context;

    public InternetConnectionChecker(Context context) {
        this.context = context;
    }

    FancyAlertDialog.a_2 dialog;

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active. A connection still being
        // set up counts as connected.
        return (connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    public void showNoInternetDialog() {
        if (!isConnected()) {
            dialog = new FancyAlertDialog.a_2(context)
                    .c(R.color.colorActiveSmall)
                    .d(R.drawable.internetconnection)
                    .b("No Internet")
                    .c("Data connection needed!")
                    .e(R.string.noconnection)
                    .a("Connect").
                            b(R.color.colorPrimaryDark)
                    .a(new FancyAlertDialog.c_2() {
                        @Override
                        public void a(View view, Dialog dialog) {
                            // Rechecks on press: dismiss if the network has returned, otherwise
                            // open system Settings. NEW_TASK is needed because the context may not
                            // be an Activity.
                            if (isConnected()) {
                                dialog.dismiss();
                            } else {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    })
                    .c(FancyAlertDialog.e_2.CENTER)
                    .a(FancyAlertDialog.e_2.CENTER)
                    .b(FancyAlertDialog.e_2.CENTER)
                    .b(false)
                    .C();
            dialog.a(true);
            dialog.D();
        } else {
            // dialog is only set by an earlier no-connection call, so null means there is nothing
            // to close.
            if (dialog != null) {
                dialog.a(1000);
            }
        }
    }
}
