/*
 * Vehicle list screen: the list fragment comes from the layout, and the filter field passes its
 * text to the fragment on each change. Tapping a row ends in showDetails, which opens
 * vehiclelist_details for that position. The fragment's dataset callback and both local broadcasts
 * end in the same notifyDataset call. Up goes to the monit screen.
 */
package pl.com.altefen.atechmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.altefen.atechmobile.Classes.AppStatics;

/**
 * The vehicle list: a filter field over vehiclelist_fragment_list, whose rows are refreshed on
 * every positions and address broadcast.
 */
public class vehiclelist extends AppCompatActivity implements vehiclelist_fragment_list.Callbacks {

    /**
     * Set in onCreate before the receiver is registered; the watcher, the receiver and the
     * callbacks all dereference it.
     */
    vehiclelist_fragment_list listFragment;

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listFragment.notifyDataset();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehiclelist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Wykaz pojazdów");
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Looked up after setContentView, which has to have created the fragment.
        listFragment = (vehiclelist_fragment_list) getSupportFragmentManager().findFragmentById(R.id.vehicle_list);

        ((EditText) findViewById(R.id.filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Gets the whole current text, so typing ab calls SetFilter with a, then with ab.
                listFragment.SetFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppStatics.ACTION_REFRESH_POSITIONS);
        intentFilter.addAction(AppStatics.ACTION_REFRESH_NOMINATIM);
        // Registered here and removed in onDestroy, so refreshes reach the list also while the
        // screen is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void showDetails(int position) {
        Intent intent = new Intent(this, vehiclelist_details.class);
        // The details screen gets only the position, under the key position.
        intent.putExtra("position", position);
        startActivity(intent);
        // Zero resources turn off the switch animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDatasetChange() {
        listFragment.notifyDataset();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes up to monit by name, whichever screen started this one.
            NavUtils.navigateUpTo(this, new Intent(this, monit.class));
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
