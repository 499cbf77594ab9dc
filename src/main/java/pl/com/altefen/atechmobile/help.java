/*
 * Help screen: shows its layout under a toolbar with an up arrow and fills the version text from
 * BuildConfig.VERSION_NAME.
 */
package pl.com.altefen.atechmobile;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * A short description of each screen and the app's version.
 */
public class help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Read only after setSupportActionBar, so it returns the toolbar just installed.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Pomoc");
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.version)).setText("Wersja " + BuildConfig.VERSION_NAME);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Uses finish instead of parent navigation, so up returns to whichever screen opened help.
        finish();
        return true;
    }
}
