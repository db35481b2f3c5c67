package ir.sybevio.dolphinenglishdic.database;

import android.app.Application;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;

import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicItem;
import ir.sybevio.database.DicModules;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.Dictionaries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseWrapperTest {
    private static final Dictionaries DE_FA = Dictionaries.GERMAN_TO_FARSI;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Realm.init(app);
    }

    private List<String> words(DicWrapper dic, String query, boolean contains) {
        List<String> words = new ArrayList<>();
        for (RealmModel item : dic.getSearched(query, contains, DE_FA)) {
            words.add(dic.getWordPart(item));
        }
        return words;
    }

    @Test
    public void searchByPrefixOrContainsIgnoresCaseAndSorts() {
        DicVersion.dbSalt = new byte[]{1, 2, 3};
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().name(DatabaseWrapper.DIC_DB)
                .modules(new DicModules()).schemaVersion(6).build());
        realm.beginTransaction();
        int id = 1;
        for (String word : new String[]{"abend", "Kabel", "Aber", "Zahl", "Abbau"}) {
            realm.createObject(DicItem.class, id++).setWord(word);
        }
        realm.commitTransaction();
        realm.close();

        DicWrapper dic = new DicWrapper(new DatabaseWrapper(app, DE_FA));
        assertEquals(Arrays.asList("Abbau", "abend", "Aber"), words(dic, "AB", false));
        assertEquals(Arrays.asList("Abbau", "abend", "Aber", "Kabel"), words(dic, "aB", true));
    }
}
