// Stand-in for the Leitner app's content provider (authority ir.sybevio.leitner), written for this
// project; not the real app. It lists its own decks at decks/list (columns id, title), takes cards
// inserted at new (front, back, deckid, keycode) and the audio written to the returned
// content://ir.sybevio.leitner/new/<id>, and keeps both so tests can read them. Tests register it
// (LeitnerStandIn in src/test).
package ir.sybevio.leitner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LeitnerProvider extends ContentProvider {
    private final List<String[]> decks = new ArrayList<>();
    private final List<ContentValues> cards = new ArrayList<>();

    /** Adds a deck and returns its id. */
    public synchronized String addDeck(String title) {
        String id = String.valueOf(decks.size() + 1);
        decks.add(new String[]{id, title});
        return id;
    }

    /** The cards as inserted, in order; card n has id n. */
    public synchronized List<ContentValues> getCards() {
        return new ArrayList<>(cards);
    }

    /** The audio written for card id, null if none was. */
    public byte[] getAudio(long id) throws IOException {
        File file = audioFile(id);
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"decks/list".equals(path(uri)))
            return null;
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "title"});
        for (String[] deck : decks)
            cursor.addRow(deck);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!"new".equals(path(uri)))
            return null;
        cards.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(cards.size()));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id;
        try {
            id = Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(audioFile(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private File audioFile(long id) {
        return new File(getContext().getCacheDir(), "leitner-card-" + id);
    }

    private static String path(Uri uri) {
        String path = uri.getPath();
        return path == null ? null : path.replaceAll("^/+", "");
    }
}
