/*
 * Builds an encrypted Realm dictionary from an SQLite database shipped in the app's assets. start
 * copies "db.db" to external storage, opens it read-write, and opens "german.realm" with a derived
 * key. Inside one transaction kept open throughout, it runs the import steps in a fixed order:
 * premium words, words2 entries, dede entries, voice filenames, then the Persian-to-German reverse
 * index. Entries are matched by their "word" text, so later steps update entries that earlier
 * steps created. AUTO_ID supplies the integer primary keys. Each step commits and reopens the
 * transaction periodically, and each helper expects a transaction to be open when it is called.
 */
package ir.sybevio;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.sybevio.database.DicExample;
import ir.sybevio.database.DicFaToDe;
import ir.sybevio.database.DicItem;
import ir.sybevio.database.DicMeaningItem;
import ir.sybevio.database.DicModules;
import ir.sybevio.database.DicPhrases;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.database.SecClass;
import ir.sybevio.dolphinenglishdic.database.models.DicString;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.CompressText;
import ir.sybevio.inside.sharedlibs.resources.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SpecialCreator {
	private final static String TAG = "SpecialCreator";
	private final static String TABLE_FILENAMES = "filenames";
	private final static String TABLE_WORDS = "words";
	private final static String TABLE_WORDS2 = "words2";
	private final static String TABLE_DEDE = "dede";
	private final static String TABLE_EXAMPLES = "example";
	private final static String TABLE_MEANINGS = "meaning";
	private final static String TABLE_PHRASES = "phrases";
	/**
	 * Shared counter for primary keys. start resets it to 1 for DicItem ids, and createPersian
	 * resets it again so DicFaToDe ids also start at 1.
	 */
	public static AtomicInteger AUTO_ID;

	public static void start(Context context) {
		AssetManager assets = context.getAssets();
		final File destDirectory = context.getExternalFilesDir(null);
		try {
			// A failed copy is only printed, and the database is still opened from whatever file
			// is at the destination.
			FileUtils.copyAssetFile(assets, "database", "db.db", destDirectory, true);
		} catch (IOException | FileUtils.NoFreeSpace e) {
			e.printStackTrace();
		}
		File dbFile = new File(destDirectory, "db.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		// deleteRealmIfMigrationNeeded discards an existing Realm whose schema differs from
		// version 6 rather than migrating it.
		RealmConfiguration config = new RealmConfiguration.Builder()
				.name("german.realm")
				.encryptionKey(SecClass.getKey(DicVersion.dbSalt, DicVersion.KEY_LEN, DicVersion.KEY_ADD))
				.modules(new DicModules())
				.schemaVersion(6L)
				.deleteRealmIfMigrationNeeded()
				.build();
		Realm realm = Realm.getInstance(config);
		AUTO_ID = new AtomicInteger(1);

		// This transaction is committed and restarted inside the helpers, and the one left open at
		// the end is committed at 238.
		realm.beginTransaction();

		// The order matters. setFilenames only updates entries that already exist, and
		// createPersian reads the meanings attached by the earlier steps.
		addPremiumWords(db, realm);
		addLoghatnameWords(db, realm);
		addLangenscheitWords(db, realm);
		setFilenames(db, realm);
		createPersian(realm);

		realm.commitTransaction();
		realm.close();
		db.close();
	}

	/**
	 * Reads every row of "words" and reuses an existing entry with the same word or creates one.
	 * It overwrites the premium flag and meta, then attaches meanings and phrases looked up by the
	 * SQLite row id. An empty table logs an error and imports nothing.
	 */
	private static void addPremiumWords(SQLiteDatabase db, Realm realm) {
		Cursor cursor = db.query(TABLE_WORDS, null, null, null, null, null, null);
		if(!cursor.moveToFirst()) {
			Log.e(TAG, "can't open word table");
			cursor.close();
			return;
		}
		int idColumn = cursor.getColumnIndex("id");
		int wordColumn = cursor.getColumnIndex("word");
		int metaColumn = cursor.getColumnIndex("meta");
		int premiumColumn = cursor.getColumnIndex("premium");
		int i = 1;
		do {
			int id = cursor.getInt(idColumn);
			String text = cursor.getString(wordColumn);
			String meta = cursor.getString(metaColumn);
			boolean isPremium = (cursor.getInt(premiumColumn) == 1);
			DicItem existingItem = realm.where(DicItem.class).equalTo("word", text).findFirst();
			DicItem item;
			if(existingItem != null)
				item = existingItem;
			else {
				item = realm.createObject(DicItem.class, AUTO_ID.getAndIncrement());
				item.setWord(text);
			}
			item.setPremium(isPremium);
			item.setMeta(meta);
			addMeaning(item, db, id, realm);
			addPhrases(item, db, id, realm);

			// The log shows the next id to be handed out, not the row count.
			Log.v(TAG, "[P/" + AUTO_ID.get() + "]: " + text);
			i++;
			// i starts at 1, so the first commit comes after 99 rows (i reaches 100) and then
			// after every further 100 rows.
			if (i % 100 == 0) {
				realm.commitTransaction();
				realm.beginTransaction();
			}
		}
		while (cursor.moveToNext());
		cursor.close();
	}

	/**
	 * Attaches the meanings whose word_id matches. A meaning whose text is already on the entry is
	 * skipped together with its examples. Each new meaning gets its examples fetched by its own
	 * meaning id.
	 */
	private static void addMeaning(DicItem item, SQLiteDatabase db, int id, Realm realm) {
		Cursor cursor = db.query(TABLE_MEANINGS, null, "word_id = ?", new String[]{String.valueOf(id)}, null, null, null, null);
		if (cursor.moveToFirst()) {
			int meaningColumn = cursor.getColumnIndex("meaning");
			int idColumn = cursor.getColumnIndex("id");
			do {
				String text = cursor.getString(meaningColumn);
				int meanId = cursor.getInt(idColumn);
				boolean currentExists = false;
				for (DicMeaningItem dbItem : item.getMeanings()) {
					if (dbItem.getMeaning().equals(text)) {
						currentExists = true;
						break;
					}
				}
				if (!currentExists) {
					DicMeaningItem meaningItem = realm.createObject(DicMeaningItem.class);
					meaningItem.setMeaning(text);
					item.getMeanings().add(meaningItem);
					addExamples(db, realm, item, meaningItem, meanId);
				}
			}
			while (cursor.moveToNext());
		}
		try {
			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends every example row of the meaning, German and Persian, with no duplicate check.
	 */
	private static void addExamples(SQLiteDatabase db, Realm realm, DicItem item, DicMeaningItem meaningItem, int meaningId) {
		Cursor cursor = db.query(TABLE_EXAMPLES, null, "meaning_id = ?", new String[]{String.valueOf(meaningId)}, null, null, null, null);
		if (cursor.moveToFirst()) {
			int exampleColumn = cursor.getColumnIndex("example_de");
			int exampleFaColumn = cursor.getColumnIndex("example_fa");
			do {
				String example = cursor.getString(exampleColumn);
				String example_fa = cursor.getString(exampleFaColumn);
				final DicExample dicExample = realm.createObject(DicExample.class);
				dicExample.setExample(example);
				dicExample.setExample_fa(example_fa);
				meaningItem.getExamples().add(dicExample);
			}
			while (cursor.moveToNext());
		}
		try {
			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends every phrase row of the word with no duplicate check, so a word that is processed
	 * twice gets its phrases twice.
	 */
	private static void addPhrases(DicItem item, SQLiteDatabase db, int wordId, Realm realm) {
		Cursor cursor = db.query(TABLE_PHRASES, null, "word_id = ?", new String[]{String.valueOf(wordId)}, null, null, null, null);
		if (cursor.moveToFirst()) {
			int deColumn = cursor.getColumnIndex("text_de");
			int faColumn = cursor.getColumnIndex("text_fa");
			do {
				String text_de = cursor.getString(deColumn);
				String text_fa = cursor.getString(faColumn);
				final DicPhrases dicPhrases = realm.createObject(DicPhrases.class);
				dicPhrases.setPersian(text_fa);
				dicPhrases.setGerman(text_de);
				item.getPhrases().add(dicPhrases);
			}
			while (cursor.moveToNext());
		}
		try {
			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Imports "words2" rows only as new entries. A word already present, for example from the
	 * premium table, is left as it is and its translation is not added. A new entry is non-premium
	 * and holds the translation as its single meaning.
	 */
	private static void addLoghatnameWords(SQLiteDatabase db, Realm realm) {

		Cursor cursor = db.query(TABLE_WORDS2, null, null, null, null, null, null);
		if(!cursor.moveToFirst()) {
			Log.e(TAG, "can't open word table");
			cursor.close();
			return;
		}
		int wordColumn = cursor.getColumnIndex("word");
		int translateColumn = cursor.getColumnIndex("translate");
		int i = 1;
		do {
			String name = cursor.getString(wordColumn);
			String meaning = cursor.getString(translateColumn);
			DicItem existingItem = realm.where(DicItem.class).equalTo("word", name).findFirst();
			final DicItem item;
			if (existingItem == null) {
				item = realm.createObject(DicItem.class, AUTO_ID.getAndIncrement());
				item.setWord(name);
				item.setPremium(false);
				boolean currentExists = false;
				for (DicMeaningItem meanItem : item.getMeanings()) {
					if(meaning.equals(meanItem.getMeaning())) {
						currentExists = true;
						break;
					}
				}
				if (!currentExists) {
					DicMeaningItem meanItem = realm.createObject(DicMeaningItem.class);
					meanItem.setMeaning(meaning);
					item.getMeanings().add(meanItem);
				}
			}
			// Here the log counts rows rather than ids.
			Log.v(TAG, "[L/" + i + "]: " + name);
			i++;
			if (i % 100 == 0) {
				realm.commitTransaction();
				realm.beginTransaction();
			}
		}
		while (cursor.moveToNext());
		cursor.close();
	}

	/**
	 * For each "dede" row, stores the compressed content as the entry's German meaning,
	 * overwriting any earlier value, and creates the entry if the word is new.
	 */
	private static void addLangenscheitWords(SQLiteDatabase db, Realm realm) {
		Cursor cursor = db.query(TABLE_DEDE, null, null, null, null, null, null);
		if(!cursor.moveToFirst()) {
			Log.e(TAG, "can't open word table");
			cursor.close();
			return;
		}
		int wordColumn = cursor.getColumnIndex("word");
		int contentColumn = cursor.getColumnIndex("content");
		int metaColumn = cursor.getColumnIndex("meta");
		int i = 1;
		do {
			String name = cursor.getString(wordColumn);
			String content = cursor.getString(contentColumn);
			String meta = cursor.getString(metaColumn);
			byte[] contentCompressed = null;
			// If compression fails, contentCompressed stays null and null is stored as the German
			// meaning.
			try {
				contentCompressed = CompressText.compress(content);
			} catch (IOException ignored) {}
			DicItem existingItem = realm.where(DicItem.class).equalTo("word", name).findFirst();
			final DicItem item;
			if(existingItem != null)
				item = existingItem;
			else {
				item = realm.createObject(DicItem.class, AUTO_ID.getAndIncrement());
				item.setWord(name);
			}
			item.setDeMeaning(contentCompressed);
			// Meta from this table only fills an empty meta, so meta set from the premium table is
			// kept.
			if($.empty(item.getMeta()))
				item.setMeta(meta);
			Log.v(TAG, "[LNG/" + i + "]: " + name);
			i++;
			if (i % 100 == 0) {
				realm.commitTransaction();
				realm.beginTransaction();
			}
		}
		while (cursor.moveToNext());
		cursor.close();
	}

	/**
	 * Sets the voice filename on entries whose word already exists. Rows for unknown words are
	 * skipped.
	 */
	private static void setFilenames(SQLiteDatabase db, Realm realm) {
		Cursor cursor = db.query(TABLE_FILENAMES, null, null, null, null, null, null);
		if(!cursor.moveToFirst()) {
			Log.e(TAG, "can't open word table");
			cursor.close();
			return;
		}
		int wordColumn = cursor.getColumnIndex("word");
		int filenameColumn = cursor.getColumnIndex("filename");
		int j = 1;
		do {
			String wordText = cursor.getString(wordColumn);
			String filenameText = cursor.getString(filenameColumn);
			final DicItem item = realm.where(DicItem.class).equalTo("word", wordText).findFirst();
			if(item != null) {
				item.setVoice(filenameText);
				// j grows only on matched rows, but the commit check runs on every row. Once j
				// reaches 100, each following unmatched row commits again until the next match
				// moves j to 101.
				j++;
			}
			Log.v(TAG, "[F/" + AUTO_ID.get() + "]: " + filenameText);
			if (j % 100 == 0) {
				realm.commitTransaction();
				realm.beginTransaction();
			}
		}
		while (cursor.moveToNext());
		cursor.close();
	}

	/**
	 * Builds the reverse index. For each meaning of every DicItem, it finds or creates the
	 * DicFaToDe keyed by that Persian text and adds the German word once. The caller must have a
	 * transaction open.
	 */
	public static void createPersian(Realm realm) {
		AUTO_ID = new AtomicInteger(1);
		int i = 0;
		for (DicItem deItem : realm.where(DicItem.class).findAll()) {
			for(DicMeaningItem meaningItem : deItem.getMeanings()) {
				String meaning = meaningItem.getMeaning();
				DicFaToDe faItem = realm.where(DicFaToDe.class).equalTo("persian", meaning).findFirst();
				if (faItem == null) {
					faItem = realm.createObject(DicFaToDe.class, AUTO_ID.getAndIncrement());
					faItem.setPersian(meaning);
				}
				String deWord = deItem.getWord();
				boolean germanExists = false;
				for ( DicString string : faItem.getGermans() ) {
					if(deWord.equals(string.getValue())) {
						germanExists = true;
						break;
					}
				}
				if (!germanExists) {
					DicString str = realm.createObject(DicString.class);
					str.setValue(deItem.getWord());
					faItem.getGermans().add(str);
				}
				Log.v(TAG, "[FA/" + i + "]: " + meaning + "\n" + deItem.getWord());
			}
			// i counts German entries rather than meanings and starts at 0, so a commit follows
			// every 100 entries.
			i++;
			if (i % 100 == 0) {
				realm.commitTransaction();
				realm.beginTransaction();
			}
		}
	}
}
