/*
 * Shows the two payment services for one business: sending a payment and viewing payments already
 * made. onCreate reads the creator, name, location and mode flag from the launching intent. It
 * shows the name in the custom action bar title and in two HTML captions. Each button forwards
 * created_by, business_name and is_semi_production to its target screen, and the Up arrow finishes
 * the activity.
 */
package com.veldevik.veldevik.tap2paypdtn;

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

public class tap2paypdtnBusinessDuties extends AppCompatActivity {
    private ImageButton viewPaymentsButton;
    private ImageButton makePaymentButton;
    ApiClient apiClient;
    String userId,createdBy,businessName,businessLocation,isSemiProduction;
    EncryptedPreferences preferences;
    Bundle extras;
    private CardView cardView;
    private String token;
    private TextView sendPaymentText;
    private TextView myPaymentText;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_merchants_duties);
        Slidr.attach(this);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }

         // Extras are optional; without them these strings stay null, and string concatenation
         // shows them as the word null in the title and captions.
         extras = getIntent().getExtras();
        if (extras != null) {
            createdBy =  (String) extras.get("created_by");
            businessName =  (String) extras.get("business_name");
            businessLocation = (String) extras.get("business_location");
            isSemiProduction=(String) extras.get("is_semi_production");

        }
        actionBar.setDisplayShowCustomEnabled(true);// enable displaying custom view in action toolbar
        actionBar.setCustomView(R.layout.action_bar_title_layout); // set your custom view
        TextView tvActionName = findViewById(R.id.action_bar_title);
        tvActionName.setText("Payment Services by: \n"+businessName );
        actionBar.show();  // to show your customized action bar

        // The login name serves as the encryption password for the preference store, and the saved
        // token is read from it with an empty-string default.
        userId = (UserPrefs.getLoginName(this));
        preferences=  new EncryptedPreferences.Builder(this).withEncryptionPassword(userId).build();
        //retrieve saved token
        token= preferences.getString("PP_TOKEN","" ) ;
        apiClient = new ApiClient(this);

        cardView= findViewById(R.id.card_view_select_merchant);

        viewPaymentsButton=findViewById(R.id.view_payments_pdtn);
        makePaymentButton=findViewById(R.id.make_payment_pdtn);
       myPaymentText=findViewById(R.id.textViewmyPayment);
        sendPaymentText=findViewById(R.id.textViewSendPayment);
        // Html.fromHtml turns the <br> into a line break and the <b> tags into bold around the
        // business name; businessLocation is appended without markup.
        String html="Tap to Send a mobile payment to <br><b>"+businessName+"</b> at "+businessLocation;;
        sendPaymentText.setText(Html.fromHtml(html));

        String html1="View my current payments to <br><b>"+businessName+"</b> ";;
        myPaymentText.setText(Html.fromHtml(html1));

        // Both buttons send the same three extras, read when the button is tapped;
        // businessLocation is not forwarded.
        viewPaymentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(tap2paypdtnBusinessDuties.this,tap2paypdtnListActivityPayments.class);
                intent.putExtra("created_by", createdBy);
                intent.putExtra("business_name", businessName);
                intent.putExtra("is_semi_production", isSemiProduction);
                startActivity(intent);
            }
        });

        makePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Payments are made on tap2paypdtnActivity; the school variant of this screen
                // differs only in the activity it starts here.
                Intent intent = new Intent(tap2paypdtnBusinessDuties.this,tap2paypdtnActivity.class);
                intent.putExtra("created_by", createdBy);
                intent.putExtra("business_name", businessName);
                intent.putExtra("is_semi_production", isSemiProduction);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handles the Up arrow enabled in onCreate by closing this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
