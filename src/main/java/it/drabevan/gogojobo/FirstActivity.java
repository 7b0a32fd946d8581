/*
 * Picks the first screen of the app. onCreate either calls start at once or shows the splash
 * layout and calls start after a one-second wait on a worker thread. start opens MainActivity and
 * finishes this activity, or puts LoginFragment in the placeholder. Back presses go to the
 * fragment in the placeholder when it implements FragmentBackListener, and to the default handling
 * otherwise.
 */
package it.drabevan.gogojobo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.first.LoginFragment;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

/**
 * Launcher: a short splash (skipped with the extra "bypassSplash"), then the job list for a valid
 * session, else the login choice.
 */
public class FirstActivity extends FragmentActivity {

    /**
     * Splash wait in milliseconds, passed to SystemClock.sleep on the worker thread.
     */
    private static final long SPLASH_TIME = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // A recreated activity keeps its restored fragments
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) == null) {
            if (getIntent().getBooleanExtra("bypassSplash", false)) {
                start();
            } else {
                // activity_fragment is set again in onPostExecute before start, because start puts
                // a fragment into that layout's placeholder.
                setContentView(R.layout.splash_fragment);
                // The wait runs on a worker thread; meanwhile App restores the session.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        SystemClock.sleep(SPLASH_TIME);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // If the activity was finished during the one-second wait, nothing is
                        // started.
                        if (!isFinishing()) {
                            setContentView(R.layout.activity_fragment);
                            start();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void start() {
        // A valid session skips the login, and finish removes this activity, so back from
        // MainActivity does not return here.
        if (SessionHelper.isSessionValid()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            FragmentHelpers.changeFragment(getSupportFragmentManager(), new LoginFragment(), null);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        // Such a fragment fully replaces the default back handling, so it must pop or finish by
        // itself when needed.
        if (frg instanceof AppConfig.FragmentBackListener)
            ((AppConfig.FragmentBackListener) frg).onBack();
        else
            super.onBackPressed();
    }
}
