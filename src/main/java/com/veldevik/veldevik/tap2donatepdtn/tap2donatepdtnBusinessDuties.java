/*
 * Presents the two actions offered for one donee picked from the campaign list: viewing the user's
 * own donations to it, or starting a new donation. onCreate copies the donee's details from the
 * launching Intent into fields. It shows the donee title in a custom action-bar view and in two
 * HTML-formatted captions, and reads the user's stored token. Each button then launches its target
 * activity with the same five extras under the same keys, so the next screen receives the donee's
 * details as well.
 */
package com.veldevik.veldevik.tap2donatepdtn;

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

public class tap2donatepdtnBusinessDuties extends AppCompatActivity {

    // views
    private TextView myPaymentText, sendPaymentText;
    private CardView cardSelectMerchant;
    private ImageButton makePaymentButton, viewPaymentsButton;

    Bundle extras;

    /**
     * These fields are filled only from the launching Intent's extras. A missing extra leaves its
     * field null, and string concatenation then shows the text null in the title and captions.
     */
    String collectionKey, createdBy, callbackHost, doneeTitle, isSemiProduction;

    String userId;
    /**
     * The store is opened with the login name as its encryption password, so values are read back
     * under the current user's password.
     */
    EncryptedPreferences tokenStore;
    private String token;
    ApiClient apiService;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_merchants_duties);
        // Slidr lets the user close the screen with a swipe, alongside the up button handled in
        // onOptionsItemSelected.
        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // get Intent Extras from the starting activity
        extras = getIntent().getExtras();
        // getExtras returns null when the Intent carries no extras; the fields then keep their
        // null defaults.
        if (extras != null) {
            collectionKey = (String) extras.get("collection_key");
            createdBy = (String) extras.get("created_by");
            callbackHost = (String) extras.get("callback_host");

            doneeTitle = (String) extras.get("donee_title");
            isSemiProduction = (String) extras.get("is_semi_production");

        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        // The TextView is looked up after setCustomView because it belongs to the title layout
        // inflated into the action bar.
        TextView tv = (TextView) findViewById(R.id.action_bar_title);
        tv.setText("Donation Services for; \n" + doneeTitle);
        actionBar.show();
        // Initialize
        userId = UserPrefs.getLoginName(this);
        tokenStore = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(userId)
                .build();

        // An empty string comes back when nothing is stored under PP_TOKEN for this user.
        token = tokenStore.getString("PP_TOKEN", "");
        apiService = new ApiClient(this);

        //clickable layout items
        cardSelectMerchant = (CardView) findViewById(R.id.card_view_select_merchant);

        //clickable imagebuttons
        viewPaymentsButton = (ImageButton) findViewById(R.id.view_payments_pdtn);
        makePaymentButton = (ImageButton) findViewById(R.id.make_payment_pdtn);

        myPaymentText = (TextView) findViewById(R.id.textViewmyPayment);
        sendPaymentText = (TextView) findViewById(R.id.textViewSendPayment);

        // binding the values to the display
        String send_payment_to = "Tap to make a Donation to <br><b>" + doneeTitle + "</b> ";
        // Html.fromHtml turns br into a line break and b into bold, so the donee title appears
        // bold on its own line under the caption.
        sendPaymentText.setText(Html.fromHtml(send_payment_to));
        String payment_to_merchant_string = "View my current donations to <br><b>" + doneeTitle + "</b> ";
        myPaymentText.setText(Html.fromHtml(payment_to_merchant_string));



        // Opens the list of donations to this donee. The extras reuse the keys this screen reads,
        // so the list can pass them on again.
        viewPaymentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(tap2donatepdtnBusinessDuties.this, tap2donatepdtnListActivityPayments.class);
                intent.putExtra("collection_key", collectionKey);
                intent.putExtra("created_by", createdBy);
                intent.putExtra("callback_host", callbackHost);
                intent.putExtra("donee_title", doneeTitle);
                intent.putExtra("is_semi_production", isSemiProduction);
                startActivity(intent);
            }
        });
// make a donation
        makePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the donation flow with exactly the same five extras as the list button.
                Intent intent = new Intent(tap2donatepdtnBusinessDuties.this, tap2donatepdtnActivity.class);
                intent.putExtra("collection_key", collectionKey);
                intent.putExtra("created_by", createdBy);
                intent.putExtra("callback_host", callbackHost);
                intent.putExtra("donee_title", doneeTitle);
                intent.putExtra("is_semi_production", isSemiProduction);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow enabled in onCreate arrives as android.R.id.home. Finishing closes this
            // screen and returns to the one below it in the back stack. Any other item falls
            // through to the superclass.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
