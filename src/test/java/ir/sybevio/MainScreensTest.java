package ir.sybevio;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicItem;
import ir.sybevio.database.DicMeaningItem;
import ir.sybevio.database.DicModules;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.DownloadFragmentBase;
import ir.sybevio.dolphinenglishdic.MainListFragment;
import ir.sybevio.dolphinenglishdic.MyUtils;
import ir.sybevio.dolphinenglishdic.database.SecClass;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.products.ProductFile3;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View show(MainActivity main, Fragment fragment) {
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        return fragment.getView();
    }

    /** A logged-in user, the DEDIC product with its key and checked file, and data.db holding one entry. */
    private static void installDictionary(String word, String meaning) {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        new User(RuntimeEnvironment.getApplication()).logBySession("ali@example.com", "s1");
        DicVersion.dbSalt = new byte[]{7, 8, 9};
        Realm dic = Realm.getInstance(new RealmConfiguration.Builder().name(DatabaseWrapper.DIC_DB)
                .encryptionKey(SecClass.getKey(DicVersion.dbSalt, DicVersion.KEY_LEN, DicVersion.KEY_ADD))
                .modules(new DicModules()).schemaVersion(6).build());
        dic.beginTransaction();
        DicItem item = dic.createObject(DicItem.class, 1);
        item.setWord(word);
        DicMeaningItem meaningItem = dic.createObject(DicMeaningItem.class);
        meaningItem.setMeaning(meaning);
        item.getMeanings().add(meaningItem);
        dic.commitTransaction();
        dic.close();

        File db = new File(filesDir, DatabaseWrapper.DIC_DB);
        Realm products = Products3Realm.getRealm();
        products.beginTransaction();
        ProductModel3 dedic = products.createObject(ProductModel3.class, "DEDIC");
        dedic.setKey("7a8a9");
        for (int i = 0; i < 2; i++) {
            ProductFile3 file = products.createObject(ProductFile3.class);
            file.setFilename(db.getName());
            file.setHash("0a1b");
            file.setModified(db.lastModified());
            (i == 0 ? dedic.getCurrent() : dedic.getDownloaded()).add(file);
        }
        products.commitTransaction();
        products.close();
    }

    @Test
    public void pagesBeforeTheDictionaryShowTheirViews() {
        MainActivity main = start();
        assertNotNull(main.getSupportActionBar());
        assertNotNull(main.findViewById(R.id.side_menu));
        assertNotNull(page(main).getView().findViewById(R.id.pre_log_button));

        new User(main).logBySession("ali@example.com", "s1");
        Realm products = Products3Realm.getRealm();
        products.beginTransaction();
        products.createObject(ProductModel3.class, "DEDIC");
        products.commitTransaction();
        products.close();
        View fetch = show(main, FetchingFragment.newInstance());
        assertTrue(fetch.findViewById(R.id.button2) instanceof Button);
        assertTrue(fetch.findViewById(R.id.progressBar) instanceof ProgressBar);
        assertTrue(fetch.findViewById(R.id.textView) instanceof TextView);

        main.getSharedPreferences("settings", 0).edit().putLong("total_size", 5 << 20).commit();
        assertNotNull(show(main, DownloadFragment.newInstance(DownloadFragmentBase.PAGE_START)).findViewById(R.id.action_button));
        CheckBox data = show(main, DownloadFragment.newInstance(DownloadFragmentBase.PAGE_CHOOSE)).findViewById(R.id.choose_data);
        assertTrue(data.isChecked());
        assertEquals(main.getString(R.string.choose_data_item, "۵.۰"), data.getText().toString());

        DownloadFragment downloading = DownloadFragment.newInstance(DownloadFragmentBase.PAGE_DOWNLOADING);
        View progress = show(main, downloading);
        downloading.onDownloadProgress("data.db", 1 << 20, 4 << 20);
        assertEquals(25, ((ProgressBar) progress.findViewById(R.id.downloading_progress)).getProgress());
        assertEquals(main.getString(R.string.products_info_percent, "25"),
                ((TextView) progress.findViewById(R.id.downloading_percent)).getText().toString());
        assertEquals(main.getString(R.string.products_info_download_size, MyUtils.getSizeInMB(1 << 20), MyUtils.getSizeInMB(4 << 20)),
                ((TextView) progress.findViewById(R.id.downloading_size)).getText().toString());

        // The hasher page shows hasher_text through BBString, without its tags.
        String hasher = ((TextView) show(main, HasherFragment.newInstance()).findViewById(R.id.textView)).getText().toString();
        assertTrue(hasher, hasher.startsWith("بررسی فایل‌ها\n\n"));
    }

    @Test
    public void listRowOpensTheWordPageWithStyledHeaderAndMeanings() {
        installDictionary("abend", "عصر");
        MainActivity main = start();
        assertTrue(page(main) instanceof MainListFragment);
        RealmRecyclerView recycler = page(main).getView().findViewById(R.id.recycler);
        View row = recycler.getRecycleView().getChildAt(0);
        assertEquals("abend", ((TextView) row.findViewById(R.id.item)).getText().toString());

        row.findViewById(R.id.button).performClick();
        shadowOf(getMainLooper()).idle();
        View word = page(main).getView();
        assertTrue(page(main) instanceof WordFragment);
        assertEquals("abend", ((TextView) word.findViewById(R.id.words_header)).getText().toString());
        String content = ((TextView) word.findViewById(R.id.words_content)).getText().toString();
        assertTrue(content, content.startsWith("1. عصر"));
    }
}
