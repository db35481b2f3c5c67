/*
 * An activity whose floating action button starts a background task that runs SpecialCreator.start
 * with this activity, logging when the task starts and finishes. onCreate sets the database salt
 * through MainActivity when DicVersion.dbSalt is still null.
 */
package ir.sybevio;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import ir.sybevio.database.DicVersion;
import ir.sybevio.germandic.R;

public class Creator extends AppCompatActivity {
    private Tasker tasker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creator);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTask();
            }
        });
        // Runs during onCreate, before any click can start a task, so the salt is already present
        // when SpecialCreator runs.
        if (DicVersion.dbSalt == null)
            MainActivity.setSalt();
    }

    private void startTask() {
        // A new Tasker is created for each click because an AsyncTask instance can be executed
        // only once. The field keeps only the most recent one.
        tasker = new Tasker();
        // The empty-string argument is ignored, because doInBackground never reads params.
        tasker.execute("");
    }

    private class Tasker extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread, with the enclosing activity passed as the context, and the
            // result is always null.
            SpecialCreator.start(Creator.this);
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d("Creator", "Task started");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d("Creator", "Task finished!");
            super.onPostExecute(s);
        }
    }
}
