/*
 * Shows a portrait splash screen while AppBase.initTask runs in an AsyncTask, then starts the
 * launcher activity through AppBase.launch and finishes the splash. The task is kept in a static
 * field, so a recreated splash activity reattaches to the running task instead of starting a
 * second one. The task holds the activity only weakly and finishes whichever activity is attached
 * when it completes or is cancelled.
 */
package ir.sybevio.inside.sharedlibs;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Cleared by launchApp only when an activity was attached. A task that finished with no
     * activity attached stays here, so the next onCreate takes the finished branch and launches
     * directly.
     */
    private static SplashTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_splash_acitivty);
        if (task != null) {
            task.attach(this);
            // If the task was cancelled or finished while no activity was attached, launch straight
            // from here.
            if (task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED) {
                task = null;
                AppBase.launch();
                finish();
            }
        } else {
            task = new SplashTask(this);
            task.execute();
        }
    }

    private static class SplashTask  extends AsyncTask<String, String, String> {

        /**
         * Weak, so a destroyed splash activity can still be garbage-collected while the background
         * work runs.
         */
        private WeakReference<AppCompatActivity> activity;

        SplashTask(AppCompatActivity activity) {
            attach(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.v(TAG, "start preparing");
            AppBase.initTask();
            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            Log.v(TAG, "end preparing");
            // launchApp reads the activity reference, so detach has to come after it; reversing
            // the order would leave the splash screen open.
            launchApp();
            detach();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(String res) {
            super.onCancelled(res);
            launchApp();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            launchApp();
        }

        void attach(AppCompatActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        void detach() {
            this.activity = null;
        }

        private AppCompatActivity getActivity() {
            return activity != null ? activity.get() : null;
        }

        /**
         * The launcher is started even when no activity is attached; the static task is cleared
         * and the activity finished only when one is still reachable.
         */
        private void launchApp() {
            AppBase.launch();
            AppCompatActivity activity = getActivity();
            if (activity != null) {
                task = null;
                activity.finish();
            }
        }
    }


}
