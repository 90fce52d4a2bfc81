/*
 * Builds the home screen by labelling the tiles in the language LanguageHelper has stored, setting
 * up a toolbar and navigation drawer, and opening encrypted preferences keyed by the login name to
 * read the saved token. It then starts UserDetailTask, which fetches "user/detail" with that token
 * on a worker thread and passes the reply to handleUserDetail on the main thread. If UserPrefs
 * reports no login, the screen hands over to LoginActivity and finishes. Otherwise it finds the
 * tile layouts and fills the top slider with local drawable slides. Logging out from either the
 * drawer or the options menu clears the default shared preferences and returns to LoginActivity.
 */
package com.veldevik.veldevik.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.google.android.material.navigation.NavigationView;
import com.veldevik.veldevik.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivitybkp extends AppCompatActivity implements  com.daimajia.slider.library.Tricks.ViewPagerEx.OnPageChangeListener {
    /**
     * Hold the "id" and "image" of the last element parsed by handleUserDetail, so after a reply
     * they describe only the final array entry.
     */
    String lastId;
    String lastImage;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    /**
     * Non-null only while a detail request is in flight; deliverResult and onCancelled set it back
     * to null.
     */
    private UserDetailTask userDetailTask = null;
    com.veldevik.veldevik.api.ApiClient api;
    private String token;
    private TextView navUserName;
    private ImageView navAvatar;
    private String userName;
    RelativeLayout bidsLayout;
    RelativeLayout asksLayout;
    RelativeLayout bidsPublicLayout;
    RelativeLayout asksPublicLayout;
    RelativeLayout matchedBidsLayout;
    RelativeLayout matchedAsksLayout;
    RelativeLayout marketInfoLayout;
    /**
     * Encrypted store whose password is the login name, built in onCreate and read once for the
     * token.
     */
    com.pddstudio.preferences.encrypted.EncryptedPreferences storage;
    String userId;
    private String language;
    private SliderLayout slider;
    private SliderLayout secondSlider;
    private PagerIndicator customIndicator;
    HashMap<String,Integer> slideImages;
    String langCode;
    Context context;
    Resources resources;
    TextView myBuyingRequestsText, mySellingOffersText, buyingRequestsText, sellingOffersText, matchedBidsText, matchedAsksText, marketInfoText;
    private Boolean loggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_main);

        loggedIn= false;
        //Get View Object
        myBuyingRequestsText =findViewById(R.id.textViewmyBuyingRequests);
        mySellingOffersText =findViewById(R.id.textViewmySellingOffers);
        buyingRequestsText =findViewById(R.id.textViewBuyingRequests);
        sellingOffersText  =findViewById(R.id.textViewSellingOffers);
        marketInfoText =findViewById(R.id.textViewMarketInfor);
        matchedBidsText =findViewById(R.id.textViewMatchedBids);
        matchedAsksText =findViewById(R.id.textViewMatchedAsks);

        //Set Language Translations
        langCode= LanguageHelper.getLanguage(this);
        // Only the "lg" code sets language, so for every other code it stays null and the
        // confirmation toast below is skipped.
        if (langCode.equalsIgnoreCase("lg")){
            language="Luganda";
        }
        // The labels are read through the context returned for langCode rather than the activity's
        // own resources, so they follow the chosen language; the market label is a fixed literal
        // and does not change with it.
        context= LanguageHelper.setLocale(this,langCode);
        resources= context.getResources();
        myBuyingRequestsText.setText(resources.getString(R.string.my_buying_requests));
        mySellingOffersText.setText(resources.getString(R.string.my_selling_offers));
        buyingRequestsText.setText(resources.getString(R.string.buying_requests));
        sellingOffersText.setText(resources.getString(R.string.selling_offers));
        matchedBidsText.setText(resources.getString(R.string.matched_bids));
        matchedAsksText.setText(resources.getString(R.string.matched_asks));
        marketInfoText.setText("Market Prices");

        if (language != null){
            Toast.makeText(getApplicationContext(),language+" Set",Toast.LENGTH_LONG).show();
        }


        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        toolbar = findViewById(R.id.nav_action);
        setSupportActionBar(toolbar);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState runs after the listener is attached so the drawer icon matches the drawer's
        // current open or closed state.
        drawerToggle.syncState();
        drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.white));
        // getSupportActionBar only returns the toolbar after setSupportActionBar above, so these
        // two steps must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Get Username
        userName=com.veldevik.veldevik.api.UserPrefs.getLoginName(this);

        NavigationView navigationView = findViewById(R.id.nav_view);
        View headView = navigationView.getHeaderView(0);

        //Get the nav username view
        navUserName = headView.findViewById(R.id.nav_text);
        navAvatar =  headView.findViewById(R.id.imageView5);
        navUserName.setText(userName);

        //Initialise the preferences storage
        userId=com.veldevik.veldevik.api.UserPrefs.getLoginName(this);
        // The login name is the encryption password, so reading PP_TOKEN depends on UserPrefs
        // returning the same name as when the token was written; when nothing is found the
        // supplied default is returned.
        storage= new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(userId).build();

        //Get user token
        token = storage.getString("PP_TOKEN", "");

        //Initialise Api Class
        api=new com.veldevik.veldevik.api.ApiClient(this);

        //Download User Details From Api
        userDetailTask = new MainActivitybkp.UserDetailTask();
        // The request starts here, before the login check below, and its reply arrives later
        // through onPostExecute on the main thread.
        userDetailTask.execute((Void) null);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Each matched item returns true on its own path; logout finishes the activity
                // instead of closing the drawer, and unmatched ids fall through to the
                // closeDrawers call after the switch.
                switch (menuItem.getItemId()) {
                    case R.id.nav_change_lang:
                        Intent newIntent = new Intent(MainActivitybkp.this, language_translator.class);
                        startActivity(newIntent);
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.nav_postBid:
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.nav_settings:
                        Toast.makeText(getApplicationContext(), "Settings", Toast.LENGTH_SHORT).show();
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.nav_logout:
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivitybkp.this).edit();
                        editor.clear();
                        // commit writes synchronously, so the cleared preferences are on disk
                        // before LoginActivity starts.
                        editor.commit();

                        Intent intent = new Intent(MainActivitybkp.this, LoginActivity.class);
                        startActivity(intent);
                        finish();

                        return true;
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });


        // Without a login the activity finishes here, so the tile layouts and sliders in the else
        // branch are never looked up.
        if (!com.veldevik.veldevik.api.UserPrefs.isLoggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {

            //Get View Object
            bidsLayout=findViewById(R.id.rlBids);
            asksLayout=findViewById(R.id.rlAsks);
            bidsPublicLayout=findViewById(R.id.rlBidsPublic);
            asksPublicLayout=findViewById(R.id.rlAsksPublic);
            matchedAsksLayout=findViewById(R.id.rlMatchedAsks);
            matchedBidsLayout=findViewById(R.id.rlMatchedBids);
            marketInfoLayout=findViewById(R.id.rlMarketInfor);

            bidsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            asksLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            bidsPublicLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            asksPublicLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            matchedBidsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            matchedAsksLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            marketInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            //Slider views
            slider =  findViewById(R.id.slider);
            customIndicator =  findViewById(R.id.custom_indicator);

            secondSlider =  findViewById(R.id.slider_);

            HashMap<String,String> file_maps = new HashMap<String, String>();
            file_maps.put("Hannibal","http://static2.hypable.com/wp-content/uploads/2013/12/hannibal-season-2-release-date.jpg");
            file_maps.put("Big Bang Theory","http://tvfiles.alphacoders.com/100/hdclearart-10.png");
            file_maps.put("House of Cards","http://cdn3.nflximg.net/images/3093/2043093.jpg");
            file_maps.put("Game of Thrones", "http://images.boomsbeat.com/data/images/full/19640/game-of-thrones-season-4-jpg.jpg");

            //Static slide images
            slideImages =new HashMap<String,Integer>();
            slideImages.put("Contact Buyer and Seller",R.drawable.farm1);
            slideImages.put("Put your Produce on Sale",R.drawable.farm4);
            slideImages.put("Buy Produce Anywhere",R.drawable.farm3);

            //Loop through Static images and add them
            for(String name : slideImages.keySet()){
                com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(MainActivitybkp.this);
                // set up the slide view
                textSliderView
                        .description(name)
                        .image(slideImages.get(name))
                        .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit);

                //add your extra information
                textSliderView.bundle(new Bundle());
                // The slide's caption is copied into its bundle under "extra" so a listener
                // receiving the slide can tell which one it is.
                textSliderView.getBundle().putString("extra",name);

                slider.addSlider(textSliderView);


            }

            //Only one slide: stop the slider
            if (this.slideImages.size() <= 1){
                slider.stopAutoCycle();
            }

            slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            slider.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom);
            slider.setCustomAnimation(new com.daimajia.slider.library.Animations.DescriptionAnimation());
            // The delay is in milliseconds, so each slide stays on screen for 10 seconds.
            slider.setDuration(10000);
            slider.startAutoCycle();
            // The activity itself receives page changes through the three callbacks at the end of
            // the class.
            slider.addOnPageChangeListener(this);





    }
    }



    /**
     * Declared as an inner, non-static class so that it can read the activity's api and token
     * fields and call handleUserDetail directly.
     */
    public class UserDetailTask extends AsyncTask<Void, Void, String>{

        protected String fetchUserDetail(Void... params) {
            // Runs on the worker thread; the returned string is handed unchanged to onPostExecute.
            return api.get("user/detail",token);
        }

        protected void deliverResult(String result) {
            // The field is cleared before parsing, so it already reads null while handleUserDetail
            // runs.
            userDetailTask=null;
            handleUserDetail(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchUserDetail(voids);
        }

        @Override
        protected void onPostExecute(String res) {
            deliverResult(res);

        }

        @Override
        protected void onCancelled() {

            // A cancelled task only clears the field; its reply is never parsed.
            userDetailTask =null;
        }
    }



    //Parse the user detail response
    public void handleUserDetail(String res){
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        try {


            // Expects a JSON array of objects, each with "id" and "image"; a missing key makes
            // getString throw JSONException, which abandons the loop at that element and skips the
            // toast, and any other failure is caught by the second handler.
            JSONArray jsonArray = new JSONArray(res);
            ArrayList<HashMap<String, String>> contacList = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> contact = new HashMap<String, String>();
                JSONObject obj = jsonArray.getJSONObject(i);

                lastId = obj.getString("id");

                lastImage =obj.getString("image");
                contact.put("image", lastImage);
                contact.put("id", lastId);
                contacList.add(contact);
            }
            // Shows the image of the final element; on an empty array the loop never runs and the
            // toast shows whatever lastImage held before, which is null on the first reply.
            Toast.makeText(getApplicationContext(),"ID:"+lastImage,Toast.LENGTH_SHORT).show();



        } catch (final JSONException e) {
            e.printStackTrace();


        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the click, so the home icon opens or closes
        // the drawer before the menu ids are checked.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {

            case R.id.nav_settings:
                Toast.makeText(getApplicationContext(),"Settings", Toast.LENGTH_SHORT).show();
                return true;
            // Mirrors the drawer's logout: clear default preferences, commit synchronously, open
            // LoginActivity and finish.
            case R.id.nav_logout:
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.clear();
                editor.commit();

                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Both sliders stop auto-cycling before the base class handles the stop.
        slider.stopAutoCycle();
        secondSlider.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
