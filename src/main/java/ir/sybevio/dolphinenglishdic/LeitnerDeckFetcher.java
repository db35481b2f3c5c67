/*
 * Queries the installed Leitner app's deck list through a support-library CursorLoader and reports
 * the result to an onLeitnerDeckQuery listener. The constructor starts a load at once with
 * restartLoader; later calls to load(false) reuse an existing loader through initLoader. The
 * loadNeeded flag is set by each load() and cleared by the first delivered cursor, so a cursor
 * redelivered later without a new load() is ignored. If the package is missing, the listener gets
 * onLeitnerAppNotFound and no loader starts.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;

import java.util.ArrayList;
import java.util.List;

/**
 * this class receives the Leitner decks list by querying the Leitner app's content provider
 */

public class LeitnerDeckFetcher implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String PACKAGE = "ir.sybevio.leitner";
    public static final String LEITNER_ACTIVITY = "MainActivity";
    private static final String TAG = "LeitDecksQuery";
    public static final String URL = "content://" + PACKAGE + "/decks/list";
    /**
     * Loader id; it must not clash with other loaders in the same activity's LoaderManager.
     */
    public static final int LEITNER_DECKS = 100;

    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ID = "id";

    private boolean loadNeeded;

    private onLeitnerDeckQuery listener;
    private Context context;

    /**
     * The context must be an AppCompatActivity, because load() casts it to get the support
     * LoaderManager.
     */
    public LeitnerDeckFetcher(AppCompatActivity context, onLeitnerDeckQuery listener) {
        this.context = context;
        this.listener = listener;
        loadNeeded = false;
        load(true);
    }

    /**
     * restart=true discards any previous loader and its cursor; false keeps an existing loader and
     * its cached result.
     */
    public void load(boolean restart) {
        if (isLeitnerInstalled(context.getPackageManager())) {
            loadNeeded = true;
            LoaderManager loaderManager = ((AppCompatActivity) context).getSupportLoaderManager();
            if (restart)
                loaderManager.restartLoader(LEITNER_DECKS, null, this);
            else
                loaderManager.initLoader(LEITNER_DECKS, null, this);
        } else if (listener != null) {
            Log.v(TAG, "leitner app not found");
            listener.onLeitnerAppNotFound();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri uri = Uri.parse(URL);
        // No projection, selection or sort order, so all columns and rows of the deck list are
        // requested.
        return new CursorLoader(context, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With no listener, the result is dropped and loadNeeded stays set, so a later delivery is
        // still handled.
        if (listener == null)
            return;

        if (!loadNeeded)
            return;

        loadNeeded = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<LeitnerDeckItem> decks = new ArrayList<>();
                do {
                    String id = null, title = null;
                    try {
                        id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                        title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                    } catch (Exception e) {
                        // a row with unreadable columns is treated as an invalid deck below
                    }

                    // A row with an empty or unreadable id or title triggers onNoDecksFound for
                    // that row, but valid rows are still collected. For example, rows (1,"A") and
                    // (2,"") give one onNoDecksFound, then onDecksQueryReceived with [A].
                    if ($.notEmpty(title) && $.notEmpty(id)) {
                        LeitnerDeckItem item = new LeitnerDeckItem();
                        item.id = id;
                        item.title = title;
                        decks.add(item);
                    } else if (listener != null)
                        listener.onNoDecksFound();
                } while (cursor.moveToNext());

                // An empty cursor, a null cursor, or all-invalid rows end with onNoDecksFound.
                if (decks.size() > 0)
                    listener.onDecksQueryReceived(decks);
                else
                    listener.onNoDecksFound();
            } else
                listener.onNoDecksFound();
        } else {
            listener.onNoDecksFound();
            Log.d(TAG, "cursor is null!");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public static boolean isLeitnerInstalled(PackageManager manager) {
        return AppBase.isPackageInstalled(LeitnerDeckFetcher.PACKAGE, manager);
    }

    /**
     * toString returns the title, so list adapters that display toString() show the deck name.
     */
    public static class LeitnerDeckItem {
        public String id;
        public String title;

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Exactly one of these is reported for a missing app, and a successful query ends with either
     * the deck list or onNoDecksFound.
     */
    public interface onLeitnerDeckQuery {
        void onLeitnerAppNotFound();

        void onDecksQueryReceived(List<LeitnerDeckItem> decks);

        void onNoDecksFound();

    }
}
