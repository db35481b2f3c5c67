package ir.sybevio;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.DictionaryProvider;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.Loge;
import ir.sybevio.inside.sharedlibs.connect.EncImp;

/**
 * Provides translations of an encrypted word from the German dictionaries.
 */
public class GermanDicProvider extends DictionaryProvider
{

	// ID's for content provider.
	public static final String PROVIDER_NAME_GERMAN = "ir.sybevio.germandic.provider";

	private static final UriMatcher URI_MATCHER;

	/// ID's.

	// Uri ID for dictionary
	private static final int DICTIONARY_URI_ID = 100;
	// Uri ID for audio
	private static final int DICTIONARY_AUDIO_ID = 200;

	static {
		// Init uri matcher.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The "*" matches a single path segment, so the encrypted word must not contain an
		// unescaped slash.
		URI_MATCHER.addURI(PROVIDER_NAME_GERMAN, "dic/*", DICTIONARY_URI_ID);
		// Audio uris match here, but query returns null for them.
		URI_MATCHER.addURI(PROVIDER_NAME_GERMAN, "aud/*", DICTIONARY_AUDIO_ID);
	}

	@NonNull
	@Override
	protected UriMatcher getUriMatcher()
	{
		return URI_MATCHER;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder)
	{
		Loge.v(this, uri.toString());
		// A fresh process has no salt yet: it comes from the bought product's key.
		if (DicVersion.dbSalt == null)
			MainActivity.setSalt();
		if (this.getUriMatcher().match(uri) == DICTIONARY_URI_ID) {
			// The word is the encrypted last path segment of the uri.
			String word = uri.getLastPathSegment();
			word = EncImp.decrypt(word, EncImp.getKeyFromSalt(this.key));
			// A word that decrypts to null or empty is treated like an unmatched uri.
			if ($.empty(word)) {
				return null;
			}
			Loge.v(this, word);
			MatrixCursor cursor = new MatrixCursor(new String[]{"word", "header", "definition", "language"});
			// Both dictionaries append to the same cursor, German-Farsi rows first.
			this.query(word, Dictionaries.GERMAN_TO_FARSI, cursor);
			this.query(word, Dictionaries.GERMAN_TO_GERMAN, cursor);
			// An empty result is swapped for the not-found cursor instead of being returned empty.
			return cursor.getCount() <= 0 ? this.getNotFoundCursor(cursor) : cursor;
		}
		return null;
	}

	@Override
	protected boolean checkDatabase(@NonNull DatabaseWrapper databaseWrapper)
	{
		return databaseWrapper.isDatabaseFileExist();
	}
}
