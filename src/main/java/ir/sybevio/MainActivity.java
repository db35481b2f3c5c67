/*
 * Acts as the dictionary's main screen and drives the startup hooks of MainActivityBase. Before
 * opening data it checks, through a Products3 store, that the "DEDIC" product exists and that its
 * files pass the hash and file checks. When the user is not logged in, the files fail or the
 * hashes need rebuilding, it swaps a login, fetching or hashing fragment into the shared container
 * instead. Once the files pass, it loads the product key into the database salt, opens the
 * databases and builds the lookup and sound wrappers over them. It also compares the stored latest
 * version with the build and offers app or database update dialogs, keeping "do not notify"
 * choices in shared preferences.
 */
package ir.sybevio;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import io.realm.RealmList;

import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.BuildConfig;
import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.DownloadReceiver;
import ir.sybevio.dolphinenglishdic.MainActivityBase;
import ir.sybevio.dolphinenglishdic.MainListFragment;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.Loge;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;
import ir.sybevio.models.AudioItem;
import ir.sybevio.products.ProductFile3;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends MainActivityBase implements FetchingFragment.OnFragmentInteractionListener {
    /**
     * Upper bound on the side counter items that createMenuID hides. With itemsCount 3, the items
     * at positions 3, 4 and 5 are hidden.
     */
    private static final int MAX_SIDE_MENUS = 6;
    /** Hide for each version*/
    public final static String SHARED_DO_NOT_NOTIFY_UPDATE = "do_not_notify_me";
    /** Hide database update notices*/
    public final static String SHARED_DO_NOT_NOTIFY_UPDATE_DB = "do_not_notify_me_db";

    /**
     * Stays null when DicSound cannot be built, so getSoundFile and playSoundFile check it before
     * use.
     */
    private DicSound soundPlayer;
    /**
     * Filled from checkDatabaseFiles, not from a sound-specific test. It hides the download menu
     * item and decides between playing a sound and offering the download.
     */
    private boolean soundExist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createToasts() {
    }

    @Override
    protected void unsetIfFileNotExist() {

    }

    /**
     * Opens a store only when the base login check passes. Returns true when there is any general
     * update or one for "DEDIC", releasing the store first. A RealmError or a failed login gives
     * false.
     */
    @Override
    protected boolean checkDatabaseUpdate() {
        // Calls super.forceLog so that a failed check does not swap in the pre-login fragment,
        // which this class's own forceLog would do.
        if (super.forceLog()){
            try {
                Products3 products = new Products3();
                boolean hasUpdate = products.isThereAnyUpdate() || products.isThereProductUpdate("DEDIC");
                products.release();
                return hasUpdate;
            } catch (Products3.RealmError realmError) {
                realmError.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true only when login passes, the store opens, "DEDIC" exists after migration, and
     * both the hash check and the file check pass. On a hash failure it shows HasherFragment first
     * and then throws NeedHash, so every caller has to catch it.
     */
    @Override
    protected boolean checkDatabaseFiles() throws NeedHash {
        if (super.forceLog()){
            Products3 products = getProducts();
            if (products != null) {
                products.migrate();
                if (products.getProductByPID("DEDIC") == null){
                    products.release();
                    return false;
                }
                if (products.checkFilesHashes()){
                    if (products.checkFiles()) {
                        products.release();
                        return true;
                    }
                    products.release();
                } else {
                    products.release();
                    // The hasher screen is already in place when a caller catches NeedHash.
                    createHasherFragment();
                    throw new NeedHash();
                }
            }
        }
        return false;
    }

    @Nullable
    private Products3 getProducts() {
        Products3 products = null;
        try {
            products = new Products3();
        } catch (Products3.RealmError error) {
            error.printStackTrace();
        }
        return products;
    }

    /**
     * The file must exist. When fileSize is above zero the length must match exactly, otherwise
     * any non-empty file passes. For example, fileSize 20 with a 10-byte file gives false, and
     * fileSize 0 with the same file gives true.
     */
    private boolean checkFile(String filePath, int fileSize) {
        File file = AppBase.getExistingFile(filePath);
        if (file == null) return false;
        if (fileSize > 0) {
            return file.length() == fileSize;
        } else {
            return file.length() > 0;
        }
    }

    @Override
    protected void onFilesNotExist() {
        if (forceLog()){
            createPrepareFetchFragment();
        }
    }

    @Override
    protected boolean createDatabases(SparseArray<DatabaseWrapper> wrapperSparseArray) {
        setSalt();
        DatabaseWrapper database = new DatabaseWrapper(this, Dictionaries.GERMAN_TO_FARSI);
        Loge.v("MainActivity", "file exist : " + database.isDatabaseFileExist());
        if (database.getDatabaseRealm() == null) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle("خطا")
                    .setMessage("خطا در باز کردن فایل دیتابیس")
                    .setPositiveButton("خروج", null)
                    .show();
            return false;
        }
        wrapperSparseArray.put(Dictionaries.GERMAN_TO_FARSI.getIndex(), database);
        wrapperSparseArray.put(Dictionaries.GERMAN_TO_GERMAN.getIndex(), database);
        wrapperSparseArray.put(Dictionaries.FARSI_TO_GERMAN.getIndex(), new DatabaseWrapper(this, Dictionaries.FARSI_TO_GERMAN));
        return true;
    }

    /**
     * Splits the "DEDIC" product key on the letter "a" and narrows each piece to a byte. For
     * example, "12a300a-5" gives the bytes 12, 44 (300 minus 256) and -5. An empty key leaves
     * dbSalt unchanged, and a missing store or product returns early.
     */
    static void setSalt() {
        Products3 products;
        try {
            products = new Products3();
        } catch (Products3.RealmError error) {
            error.printStackTrace();
            return;
        }
        ProductModel3 dictionary = products.getProductByPID("DEDIC");
        if (dictionary == null) {
            products.release();
            return;
        }
        String key = dictionary.getKey();
        if ($.notEmpty(key)) {
            String[] splittedKeys = key.split("a");
            if (splittedKeys.length == 0)
                return;

            // The array is sized to the number of pieces. A piece that fails to parse leaves 0 at
            // its position.
            DicVersion.dbSalt = new byte[splittedKeys.length];
            for (int i = 0; i < splittedKeys.length; i++) {
                try {
                    DicVersion.dbSalt[i] = (byte) (int) Integer.valueOf(splittedKeys[i]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        products.release();
    }

    @Override
    protected void createWrappers(SparseArray<DicWrapper> wrapperSparseArray) {
        wrapperSparseArray.put(Dictionaries.GERMAN_TO_GERMAN.getIndex(), new DicWrapper(getDatabase()));
        wrapperSparseArray.put(Dictionaries.GERMAN_TO_FARSI.getIndex(), new DicWrapper(getDatabase()));
        wrapperSparseArray.put(Dictionaries.FARSI_TO_GERMAN.getIndex(), new DicWrapper(getDatabase()));
    }

    @Override
    protected void createSoundWrappers(Bundle savedInstanceState) {
        DicWrapper wrapper = getDicWrapper(Dictionaries.GERMAN_TO_FARSI);
        // Check if sound is already downloaded?
        try {
            soundExist = checkDatabaseFiles();
        } catch (NeedHash needHash) {
            needHash.printStackTrace();
        }

        soundPlayer = null;
        try {
            soundPlayer = new DicSound(wrapper);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            soundExist = false;
        }

        onlineAudio = false;
    }

    public DatabaseWrapper getGermanToPersianDatabase() {
        return getDatabase(Dictionaries.GERMAN_TO_FARSI);
    }

    /**
     * Returns the German-to-German entry, which is the same object as the German-to-Farsi one.
     */
    public DatabaseWrapper getDatabase() {
        return getDatabase(Dictionaries.GERMAN_TO_GERMAN);
    }

    public DicWrapper getPersianDicWrapper() {
        return getDicWrapper(Dictionaries.PERSIAN_F);
    }

    public DicWrapper getEnglishDicWrapper() {
        return getDicWrapper(Dictionaries.ENGLISH_OXFORD);
    }

    @Override
    public void createMainList() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.support.design.R.id.container, MainListFragment.newInstance())
                .commit();
    }

    @Override
    protected void checkForUpdate() {
        String lastVersion = SettingsRealm.getOption(this, Current.SETTINGS_LATEST_VERSION, null, false);
        Loge.v(this, "Current version : " + BuildConfig.VERSION_NAME);
        Loge.v(this, "Latest : " + lastVersion);
        if (lastVersion != null && !BuildConfig.VERSION_NAME.equals(lastVersion)) {
            // Not updated!
            showUpdateMessage(lastVersion);
        } else if (databaseUpdateAvailable) {
            showDatabaseUpdateMessage();
        }
    }

    /**
     * Any difference counts as an update, an older stored version included: stored "2.0" against
     * build "2.1" gives true.
     */
    private boolean isThereAppUpdate() {
        String lastVersion = SettingsRealm.getOption(this, Current.SETTINGS_LATEST_VERSION, null, false);
        return lastVersion != null && !BuildConfig.VERSION_NAME.equals(lastVersion);
    }

    private void showUpdateMessage(final String serverVersion) {
        showUpdateMessage(serverVersion, false);
    }

    /**
     * Unless forced, it returns silently when serverVersion equals the version saved by the
     * neutral button. Because that value is saved per version, a newer server version shows the
     * dialog again. The positive button downloads the APK for that version.
     */
    private void showUpdateMessage(final String serverVersion, boolean force) {
        SharedPreferences settings = getSettingsShared();
        if (!force && settings != null) {
            String skippedVersion = settings.getString(SHARED_DO_NOT_NOTIFY_UPDATE, null);
            if ($.notEmpty(skippedVersion) && $.notEmpty(serverVersion)) {
                // User asked not to be notified about this version
                if (serverVersion.equals(skippedVersion))
                    return;
            }
        }
        new MaterialDialog.Builder(this)
                .title(R.string.update_message_title)
                .content(R.string.update_message, BuildConfig.VERSION_NAME, serverVersion)
                .positiveText(R.string.update_action)
                .negativeText(R.string.update_action_cancel)
                .neutralText(R.string.update_action_no_notify)
                .icon(new IconDrawable(this, FontAwesomeIcons.fa_cloud_upload).actionBarSize())
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // download from server
                        updateBy(BuildConfig.DE_DIC_APK_URL, serverVersion);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        SharedPreferences.Editor preferences = getSettingsSharedEditor();
                        if (preferences != null) {
                            preferences.putString(SHARED_DO_NOT_NOTIFY_UPDATE, serverVersion);
                            preferences.apply();
                        }
                    }
                })
                .build().show();
    }

    @Override
    protected void doUpdate() {
        String lastVersion = SettingsRealm.getOption(this, Current.SETTINGS_LATEST_VERSION, null, false);
        showUpdateMessage(lastVersion, true);
    }

    private void showDatabaseUpdateMessage() {
        // The database flag is a single boolean, not per version, so once it is set all later
        // database notices stay hidden.
        SharedPreferences settingsShared = getSettingsShared();
        if (settingsShared != null && settingsShared.getBoolean(SHARED_DO_NOT_NOTIFY_UPDATE_DB, false))
            return;

        // Delete suspecious files with getting new hashes first
        new MaterialDialog.Builder(this)
                .title(R.string.update_db_message_title)
                .content(R.string.update_db_message)
                .positiveText(R.string.update_db_action)
                .negativeText(R.string.update_db_action_cancel)
                .neutralText(R.string.update_db_action_no_notify)
                .icon(new IconDrawable(this, FontAwesomeIcons.fa_cloud_upload).actionBarSize())
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteDatabaseAndUpdate();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        SharedPreferences.Editor preferences = getSettingsSharedEditor();
                        if (preferences != null) {
                            preferences.putBoolean(SHARED_DO_NOT_NOTIFY_UPDATE_DB, true);
                            preferences.apply();
                        }
                    }
                })
                .build().show();
    }

    /**
     * Reads the semicolon-joined "files_names" and "hashes" lists, paired by index. An existing
     * file is deleted only if its modified time still equals the time recorded when it was hashed
     * and its recorded hash differs from the server hash, compared case-insensitively. For
     * example, a file with recorded time 1000, current time 1000, local hash "ab" and server hash
     * "cd" is deleted, while local "ab" against server "AB" is kept.
     */
    private void deleteDatabaseAndUpdate() {
        SharedPreferences settingsShared = getSettingsShared();
        if (settingsShared == null)
            return;

        String namesString = settingsShared.getString("files_names", null);
        String hashesString = settingsShared.getString("hashes", null);
        ArrayList<String> names = getStringAsArray(namesString);
        ArrayList<String> serverHashes = getStringAsArray(hashesString);
        if ($.empty(names))
            return;

        for (int i = 0; i < names.size(); i++) {
            String fileName = names.get(i);
            String serverHash = serverHashes.get(i);
            File file = AppBase.getExistingFile(fileName);
            if (file != null) {
                long lastModified = file.lastModified();
                String hashFile = settingsShared.getString("hashes_file_" + fileName, null);
                long lastModifiedHashed = settingsShared.getLong("hash_last_modified_" + fileName, -1);

                if (lastModifiedHashed == lastModified) {
                    // No change, but hash is different
                    if (hashFile != null && !hashFile.equalsIgnoreCase(serverHash)) {
                        //delete the file
                        file.delete();
                    }
                }
            }
        }
        // The fetching screen opens even when nothing was deleted. It is skipped only when no
        // names are stored.
        createPrepareFetchFragment();
    }

    /**
     * Begins to download latest app update from Web Site.
     *
     * @param url     Download url; "latest" in it is replaced by the version when one is given
     * @param version Exact version of the app
     */
    public void updateBy(String url, String version) {
        // String.replace changes every occurrence, so a path ending in latest.apk with version 2.2
        // becomes 2.2.apk.
        if (version != null) {
            url = url.replace("latest", version);
        }

        DownloadReceiver.downloadAnotherApp(url, this);
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected int createMenuID(final ActionMenuView actionMenuView, StringBuilder currentTitle) {
        int menuID;
        switch (getCurrentFragmentType()) {
            case NONE:
                menuID = R.menu.main;
                break;
            case LIST:
                menuID = R.menu.main_2;
                break;
            case WORD:
                menuID = R.menu.word;
                final WordFragment fragment = getCurrentWordFragment();
                if (fragment != null && actionMenuView != null) {
                    if (fragment.isLeitnerSelectMode()) {
                        menuID = R.menu.add_leitner;
                        currentTitle.append(getString(R.string.leitner_mode_title));
                    } else {
                        Integer itemsCount = fragment.getItemsCount();
                        if (itemsCount != null && itemsCount > 1) {
                            getMenuInflater().inflate(R.menu.side_counters, actionMenuView.getMenu());

                            // The cast to MenuBuilder needs the RestrictedApi suppression.
                            // setCallback sends side-counter selections to this activity.
                            MenuBuilder menu = (MenuBuilder) actionMenuView.getMenu();
                            menu.setCallback(this);

                            Menu sideMenu = actionMenuView.getMenu();
                            // With six or more items the loop does not run and nothing is hidden.
                            for (int index = itemsCount; index < MAX_SIDE_MENUS; index++) {
                                sideMenu.getItem(index).setVisible(false);
                            }

                            int currentIndex = fragment.getCurrentItemIndex();
                            if (currentIndex != -1) {
                                sideMenu.getItem(currentIndex - 1).setEnabled(false);
                            }
                        }
                    }
                }
                break;
            case ACTIVATION:
            case DOWNLOAD:
                menuID = R.menu.activation_menu;
                break;
            default:
                menuID = R.menu.main;
        }
        return menuID;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_switch) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.support.design.R.id.container);
            if (fragment != null && fragment instanceof MainListFragment) {
                hardSwitchLanguage();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switch between German to Persian and Persian to German only.
     */
    private void hardSwitchLanguage() {
        // German-to-German counts as the German side and switches to Farsi-to-German, but
        // switching back always lands on German-to-Farsi. Any other language does nothing.
        // Invalidating the menu lets onPostCreateMenu refresh the switch icon.
        Dictionaries currentLanguage = getCurrentLanguage();
        if (currentLanguage == Dictionaries.GERMAN_TO_FARSI || currentLanguage == Dictionaries.GERMAN_TO_GERMAN) {
            switchLanguage(Dictionaries.FARSI_TO_GERMAN);
            supportInvalidateOptionsMenu();
        } else if (currentLanguage == Dictionaries.FARSI_TO_GERMAN) {
            switchLanguage(Dictionaries.GERMAN_TO_FARSI);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onPostCreateMenu(Menu menu) {
        MenuItem downloadItem = menu.findItem(R.id.action_download);
        if (downloadItem != null && soundExist)
            downloadItem.setVisible(false);

        MenuItem itemUpdate = menu.findItem(R.id.action_update_app);
        if (itemUpdate != null) {
            itemUpdate.setVisible(isThereAppUpdate());
        }

        MenuItem switchItem = menu.findItem(R.id.action_switch);

        Dictionaries currentLanguage = getCurrentLanguage();

        switch (getCurrentFragmentType()) {
            case ACTIVATION:
                break;
            case DOWNLOAD:
                break;
            case LIST:
                if (switchItem != null) {
                    if (currentLanguage == Dictionaries.GERMAN_TO_FARSI
                            || currentLanguage == Dictionaries.GERMAN_TO_GERMAN) {
                        switchItem.setIcon(R.drawable.ic_farsi_white_48dp);
                    } else if (currentLanguage == Dictionaries.FARSI_TO_GERMAN) {
                        switchItem.setIcon(R.drawable.ic_deutsch_white_48dp);
                    }
                }
                break;
            case WORD:
                if (switchItem != null) {
                    if (currentLanguage == Dictionaries.FARSI_TO_GERMAN) {
                        switchItem.setVisible(false);
                    } else {
                        switchItem.setVisible(true);
                    }
                    switchItem.setIcon(R.drawable.ic_farsi_de_switch_white_48dp);
                }
                break;
            case NONE:
                break;
        }
    }

    @Override
    public InputStream getSoundFile(AudioItem audio) {
        if (soundPlayer != null)
            return soundPlayer.getSoundFile(audio.name);
        return null;
    }

    @Override
    public void playSoundFile(AudioItem audio) {
        if (soundPlayer == null || !(soundExist || onlineAudio)) {
            showAudioDownload();
        } else {
            soundPlayer.playSound(audio);
        }
    }

    private void showAudioDownload() {
        // Aligns the title, content and items to the end. "Yes" opens the choose fragment through
        // createChooseFragment.
        new MaterialDialog.Builder(this)
                .itemsGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .titleGravity(GravityEnum.END)
                .content(R.string.dialogs_ask_to_download_audio)
                .positiveText(R.string.dialogs_yes)
                .negativeText(R.string.dialogs_no)
                .icon(new IconDrawable(this, FontAwesomeIcons.fa_download).actionBarSize())
                .title(R.string.dialogs_ask_to_download_audio_header)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        createChooseFragment();
                    }
                })
                .build()
                .show();
    }

    @Override
    @Nullable
    protected WordFragment getCurrentWordFragment() {
        // Returns null when the container holds any other fragment type.
        Fragment f = getSupportFragmentManager().findFragmentById(android.support.design.R.id.container);
        if (f != null && f instanceof WordFragment) {
            return (WordFragment) f;
        }
        return null;
    }

    /**
     * Copies the "DEDIC" product's latest files into four lists (names, hashes, sizes and
     * versions) in the same order, then hands them to the base startDownload. Each failure shows
     * the error_107 toast and returns false. An empty file list also opens the fetching screen.
     */
    public boolean startDownload() {
        SharedPreferences shared = getSettingsShared();
        if (shared == null) {
            return showError(R.string.error_107);
        }

        Products3 products = getProducts();
        if (products == null) {
            return showError(R.string.error_107);
        }

        ProductModel3 dictionary = products.getProductByPID("DEDIC");
        if (dictionary == null) {
            products.release();
            return showError(R.string.error_107);
        }
        RealmList<ProductFile3> latest = dictionary.getLatest();
        int size = latest.size();
        if (size == 0){
            products.release();
            createPrepareFetchFragment();
            return showError(R.string.error_107);
        }

        ArrayList<String> names = new ArrayList<>(size);
        ArrayList<String> hashes = new ArrayList<>(size);
        ArrayList<Long> sizes = new ArrayList<>(size);
        ArrayList<Integer> versions = new ArrayList<>(size);

        for (ProductFile3 file : latest) {
            names.add(file.getFilename());
            hashes.add(file.getHash());
            sizes.add(file.getSize());
            versions.add(file.getVersion());
        }
        // The store is released once the values are copied out, before the download begins.
        products.release();

        startDownload(names, hashes, sizes, versions);
        return true;
    }

    /**
     * Splits on ";" into a list that can be changed. Null or empty input gives an empty list. For
     * example, "a.db;b.db" gives [a.db, b.db].
     */
    private ArrayList<String> getStringAsArray(String joined) {
        ArrayList<String> array;
        if ($.empty(joined)) {
            array = new ArrayList<>();
        } else {
            array = new ArrayList<>(Arrays.asList(joined.split(";")));
        }
        return array;
    }

    @Override
    public void onLoginUnsuccessful() {
        // Need activation now!
        if (forceLog()) {
            createPrepareFetchFragment();
        }
    }

    protected void createPreLoginFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.support.design.R.id.container, PreLogFragment.newInstance())
                .commit();
    }

    /**
     * Fallback screen whenever files are missing, fail their checks or have been deleted for an
     * update.
     */
    protected void createPrepareFetchFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.support.design.R.id.container, FetchingFragment.newInstance())
                .commit();
    }

    protected void createHasherFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.support.design.R.id.container, HasherFragment.newInstance())
                .commit();
    }



    @Override
    protected boolean forceLog() {
        if (super.forceLog()) {
            return true;
        } else {
            createPreLoginFragment();
            return false;
        }
    }

    @Override
    public void onLoginSuccessful() {
        try {
            if (checkDatabaseFiles()) {
                createPrepareFetchFragment();
            } else {
                createPrepareFetchFragment();
            }
        } catch (NeedHash needHash) {
            needHash.printStackTrace();
        }
    }

    /**
     * Check files shared preference to see if we need to create hashes or not.
     *
     * @return True in case we need to create hashes. For example if files date were changed.
     */
    private boolean doesNeedHash() {
        // Returns true at the first existing file whose recorded hash is empty, or whose recorded
        // time is missing (-1) or differs from the file's current modified time. Files not found
        // are skipped. For example, a recorded time of 1000 against a current time of 1200 gives
        // true.
        SharedPreferences settingsShared = getSettingsShared();
        if (settingsShared != null) {
            final String namesString = settingsShared.getString("files_names", null);
            final String hashesString = settingsShared.getString("hashes", null);
            final ArrayList<String> names = getStringAsArray(namesString);
            final ArrayList<String> serverHashes = getStringAsArray(hashesString);

            if ($.empty(names))
                return false;


            for (int i = 0; i < names.size(); i++) {
                String fileName = names.get(i);
                String serverHash = serverHashes.get(i);
                File file = AppBase.getExistingFile(fileName);
                if (file != null) {
                    long lastModified = file.lastModified();
                    String hashFile = settingsShared.getString("hashes_file_" + fileName, null);
                    long lastModifiedHashed = settingsShared.getLong("hash_last_modified_" + fileName, -1);

                    if ($.empty(hashFile) || lastModifiedHashed == -1 || lastModifiedHashed != lastModified) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Repeats the file checks after hashing. A pass restarts the activity so startup runs again
     * over valid files. A failure, or another NeedHash, replaces the screen with the fetching
     * fragment.
     */
    public void onHasherFinished() {
        try {
            if (checkDatabaseFiles()) {
                restartActivity();
            } else {
                createPrepareFetchFragment();
            }
        } catch (NeedHash needHash) {
            needHash.printStackTrace();
            createPrepareFetchFragment();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Always returns false, so callers can return its result directly.
     */
    private boolean showError(@StringRes int txt) {
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
        return false;
    }
}
