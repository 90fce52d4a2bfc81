/*
 * Lets the user pick an app language from either a list or a spinner. Each choice is turned into a
 * locale code, passed to LanguageHelper.setLocale, and the sample text is shown with the resources
 * of the returned context. Some choices then start MainActivity and finish this screen, while
 * others stay put. attachBaseContext routes the activity's context through LanguageHelper before
 * any resources are loaded.
 */
package com.veldevik.veldevik.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veldevik.veldevik.R;

public class language_translator extends AppCompatActivity {
    Spinner languageSpinner;
    ArrayAdapter<String> languageAdapter;
    ListView languageList;
    TextView textView;


    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so every resource this activity reads comes from the context
        // LanguageHelper.onAttach returns.
        super.attachBaseContext(LanguageHelper.onAttach(base));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_translator);

        languageSpinner = findViewById(R.id.spLanguage);
        languageList = findViewById(R.id.lvlanguages);
        textView = findViewById(R.id.textView);
        // Language list elements

        languageAdapter = new ArrayAdapter<String>(language_translator.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.language_option));
        // attaching data adapter to the language list
        languageList.setAdapter(languageAdapter);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only used for the toast text, for example "English Set" if the tapped row reads
                // "English".
                String language = (String) languageList.getItemAtPosition(position);
                Resources resources;
                Intent intent;

                // List positions map to codes in array order: 0 en, 1 fr, 2 rn, 3 lg. Only 0 and 3
                // leave the screen, and only 0 shows a confirmation toast.
                switch (position) {
                    case 0:
                        // Reading the string from the returned context's resources shows it in the
                        // new locale at once, without recreating this activity.
                        resources = LanguageHelper.setLocale(language_translator.this, "en").getResources();
                        textView.setText(resources.getString(R.string.text_translation));
                        Toast.makeText(getApplicationContext(), language + " Set", Toast.LENGTH_SHORT).show();
                        intent = new Intent(language_translator.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so Back from
                        // MainActivity does not return to the picker.
                        finish();
                        break;
                    case 1:
                        resources = LanguageHelper.setLocale(language_translator.this, "fr").getResources();
                        // The locale is still switched even though the toast says the language is
                        // not ready.
                        Toast.makeText(getApplicationContext(), "Language not ready", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        resources = LanguageHelper.setLocale(language_translator.this, "rn").getResources();
                        Toast.makeText(getApplicationContext(), "Language not ready", Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        resources = LanguageHelper.setLocale(language_translator.this, "lg").getResources();
                        textView.setText(resources.getString(R.string.text_translation));
                        intent = new Intent(language_translator.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
        // The position comes from the list adapter's array; Spinner calls onItemSelected for its
        // initial selection, which is why position 0 below does nothing.
        languageSpinner.setSelection(languageAdapter.getPosition("Select Language"));
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Resources resources;
                Intent intent;

                // Spinner positions are one higher than the list's: 1 en, 2 fr, 3 rn, 4 lg.
                // Position 0 is a no-op, so the automatic first selection event never changes the
                // language or navigates.
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        resources = LanguageHelper.setLocale(language_translator.this, "en").getResources();
                        textView.setText(resources.getString(R.string.text_translation));
                        intent = new Intent(language_translator.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    // The fr and rn choices update the sample text but keep the user on this
                    // screen.
                    case 2:
                        resources = LanguageHelper.setLocale(language_translator.this, "fr").getResources();
                        textView.setText(resources.getString(R.string.text_translation));
                        break;
                    case 3:
                        resources = LanguageHelper.setLocale(language_translator.this, "rn").getResources();
                        textView.setText(resources.getString(R.string.text_translation));
                        break;
                    case 4:
                        resources = LanguageHelper.setLocale(language_translator.this, "lg").getResources();
                        textView.setText(resources.getString(R.string.text_translation));
                        intent = new Intent(language_translator.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        break;
                }
            }

            // Required by the listener interface; clearing the selection needs no action.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
}
