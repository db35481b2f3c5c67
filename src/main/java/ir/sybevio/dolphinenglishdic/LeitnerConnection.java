package ir.sybevio.dolphinenglishdic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import ir.sybevio.inside.sharedlibs.connect.EncImp;
import ir.sybevio.inside.sharedlibs.resources.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LeitnerConnection {

    private static final String INSERT_INPUT_FRONT = "front";
    private static final String INSERT_INPUT_BACK = "back";
    private static final String INSERT_INPUT_DECK_ID = "deckid";
    private static final String INSERT_INPUT_KEYCODE = "keycode";

    public static final String PROVIDER_NAME = "ir.sybevio.leitner";
    public static final String URL = "content://" + PROVIDER_NAME + "/";
    public static final String PATH_CARD = "card";
    public static final String PATH_DECKS_QUERY = "decks/list";
    public static final String PATH_CARD_INSERT = "new";

    public static final Uri NEW_CARD_URI = Uri.parse(URL + PATH_CARD_INSERT);

    /**
     * Returns false for a null resolver, a null result URI, or a non-numeric last segment. In
     * those cases the audio stream is not closed here. Once an id has been parsed, audio is always
     * closed in the finally block.
     */
    public static boolean insert(ContentResolver resolver, String deckId, String front, String back, InputStream audio) {
        ContentValues values = new ContentValues();

        if (resolver == null)
            return false;

        values.put(INSERT_INPUT_FRONT, front);
        values.put(INSERT_INPUT_BACK, back);
        values.put(INSERT_INPUT_DECK_ID, deckId);

        final int KEY_LENGTH = 50;
        // The key is derived from the token bytes with length 50 and sent with each insert.
        values.put(INSERT_INPUT_KEYCODE, EncImp.getKeyFromSalt((EncImp.getToken().getBytes()), KEY_LENGTH));

        Uri uri = resolver.insert(NEW_CARD_URI, values);

        if (uri != null) {
            long newId = -1;
            try {
                // For a URI ending in ".../42", newId is 42.
                newId = Long.parseLong(uri.getLastPathSegment());
            } catch (NumberFormatException ignore) {
                return false;
            }

            if (audio != null) {
                OutputStream out = null;
                try {
                    // Writes the audio through the same row URI, so the provider must support
                    // opening an output stream for inserted cards.
                    out = resolver.openOutputStream(uri);
                    Log.d(LeitnerConnection.class.getSimpleName(), "stream copied");
                    FileUtils.copyStreams(audio, out, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed copy returns false even though the card row was already inserted.
                    return false;
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        audio.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A provider answer of 0 or a negative id counts as failure.
            return newId > 0;
        }

        return false;
    }

}
