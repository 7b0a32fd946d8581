package it.drabevan.gogojobo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.GenericAlertFragment;
import it.drabevan.gogojobo.fragments.JobListFragment;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;
import it.drabevan.gogojobo.helpers.generic.LocationHelper;

/**
 * Hosts the job list and every screen reached from it. Location updates run while it is in front;
 * with location off an alert covers the screens until it is switched on.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        if (!SessionHelper.isSessionValid()) {
            startActivity(new Intent(this, FirstActivity.class));
            finish();
            return;
        }

        // Root without a back-stack entry: swapCurrentFragment pops down to it
        if (savedInstanceState == null)
            FragmentHelpers.changeFragment(getSupportFragmentManager(), new JobListFragment(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationHelper.stopLocationRequests(this);
    }

    private void checkLocation() {
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (LocationHelper.areProvidersEnabled(this)) {
            LocationHelper.startLocationRequests(this);
            // Location is back: the alert gives way to the screen beneath it
            if (frg instanceof GenericAlertFragment)
                getSupportFragmentManager().popBackStack();
        } else if (!(frg instanceof GenericAlertFragment)) {
            FragmentHelpers.changeFragmentWithBack(getSupportFragmentManager(),
                    GenericAlertFragment.createInstance(R.string.frame_location_off, R.string.frame_location_settings, "gps_settings"), null);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (frg instanceof AppConfig.FragmentBackListener)
            ((AppConfig.FragmentBackListener) frg).onBack();
        else
            super.onBackPressed();
    }
}
