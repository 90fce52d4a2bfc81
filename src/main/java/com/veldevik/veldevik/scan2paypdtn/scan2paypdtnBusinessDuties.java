/*
 * Shows a two-button menu for business QR payments: one button opens the list of the user's QR
 * payments and the other opens the scanner screen to make a payment. onCreate reads the launching
 * intent's extras, sets a fixed action-bar title, loads the API token from encrypted storage keyed
 * by the login name, and wires the buttons. Each button only starts another activity and passes no
 * data.
 */
package com.veldevik.veldevik.scan2paypdtn;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;

public class scan2paypdtnBusinessDuties extends AppCompatActivity {
    String ownerId;
    private TextView myPaymentText;
    private TextView sendPaymentText;
    private String apiToken;
    ApiClient apiClient;
    private ImageButton makePaymentButton;
    private ImageButton viewPaymentsButton;

    private CardView selectMerchantCard;
    EncryptedPreferences secureStorage;
    String callbackHost;
    String createdBy;
    String businessName;
    String businessLocation;
    Bundle extras;
    String isSemiProduction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_merchants_duties);

        // Slidr.attach lets a swipe gesture dismiss this activity.
        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The extras are optional; without them these fields stay null.
        extras = getIntent().getExtras();
        if (extras != null) {
            createdBy = (String) extras.get("created_by");
            callbackHost = (String) extras.get("callback_host");
            businessName = (String) extras.get("business_name");
            businessLocation = (String) extras.get("business_location");
            isSemiProduction = (String) extras.get("is_semi_production");
        }

        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView actionBarTitle = findViewById(R.id.action_bar_title);
        actionBarTitle.setText("Payment Services for; \nBusiness QR Codes");


        actionBar.show();

        ownerId = UserPrefs.getLoginName(this);
        // Same store and key as the other scan screens: the login name is the encryption password
        // and PP_TOKEN names the token.
        secureStorage = new EncryptedPreferences.Builder(this).withEncryptionPassword(ownerId).build();

        apiToken = secureStorage.getString("PP_TOKEN", ""); // get the API token
        apiClient = new ApiClient(this);

        selectMerchantCard = findViewById(R.id.card_view_select_merchant);

        viewPaymentsButton = findViewById(R.id.view_payments_pdtn);
        makePaymentButton = findViewById(R.id.make_payment_pdtn);
        myPaymentText = findViewById(R.id.textViewmyPayment);
        sendPaymentText = findViewById(R.id.textViewSendPayment);

        // Html.fromHtml turns each <br> into a line break, so each label shows on two lines.
        sendPaymentText.setText(Html.fromHtml("Scan QR Code to <br> send a mobile payment"));
        myPaymentText.setText(Html.fromHtml("View my current <br> QR Code payments"));


        viewPaymentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The payments list loads its own data, so nothing is passed.
                Intent i = new Intent(scan2paypdtnBusinessDuties.this, scan2paypdtnListActivity.class);
                startActivity(i);

            }
        });


        makePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The scanner screen is opened without extras.
                Intent i = new Intent(scan2paypdtnBusinessDuties.this, DecoderActivitypdtn.class);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow closes this menu.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
