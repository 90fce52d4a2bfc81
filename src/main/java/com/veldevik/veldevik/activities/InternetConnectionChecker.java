/*
 * Checks the device's network state and, when there is no connection, shows a non-cancelable
 * library dialog that takes the user to system settings. The caller is expected to call
 * showNoInternetDialog again when the state may have changed: a later call that finds a connection
 * passes 1000 to setTimeToHide on the last dialog it built. The checker keeps that dialog in a
 * field so later calls can reach it.
 */
package com.veldevik.veldevik.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.veldevik.veldevik.R;

public class InternetConnectionChecker {
    Context context;

    public InternetConnectionChecker(Context context) {
        this.context = context;
    }

    /**
     * Holds only the most recently built dialog; each call made while offline replaces it with a
     * new one.
     */
    FancyAlertDialog.Builder dialog;

    /**
     * True only when an active network exists and reports connected or connecting. A null active
     * network, as in airplane mode, counts as offline.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    public void showNoInternetDialog() {
        if (!isConnected()) {
            dialog = new FancyAlertDialog.Builder(context)
                    .setBackgroundColor(R.color.colorActiveSmall)
                    .setimageResource(R.drawable.internetconnection)
                    .setTextTitle("No Internet")
                    .setTextSubTitle("Data connection needed!")
                    .setBody(R.string.noconnection)
                    .setPositiveButtonText("Connect").
                            setPositiveColor(R.color.colorPrimaryDark)
                    .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                        @Override
                        public void OnClick(View view, Dialog dialog) {
                            // The state is checked again at click time, so the button closes the
                            // dialog once the user has reconnected and otherwise opens settings.
                            if (isConnected()) {
                                dialog.dismiss();
                            } else {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                // Required because the stored context may not be an Activity, and
                                // starting an activity from a non-Activity context needs a new
                                // task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    })
                    .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                    .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                    .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                    .setCancelable(false)
                    .build();
            dialog.setAutoHide(true);
            dialog.show();
        } else {
            // The guard covers the case where the device was online on every earlier call, so no
            // dialog was ever built.
            if (dialog != null) {
                dialog.setTimeToHide(1000);
            }
        }
    }
}
