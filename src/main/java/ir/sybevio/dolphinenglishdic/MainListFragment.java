/*
 * Shows the current language's dictionary entries in a RealmRecyclerView and switches between an
 * adapter over all entries and a new adapter over search results each time the search text
 * changes. The host activity, cast to MainActivityBase in onAttach, supplies the database, the
 * language, the font preference context and word display, so onAttach must run before
 * onCreateView. The live search text is kept in searchQuery. When a word click is accepted by
 * main.showWord, the query and scroll position are stashed so that reviveSearchView can restore
 * them the next time the options menu is built. Both values also survive in the instance-state
 * bundle.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView;

import io.realm.RealmModel;
import io.realm.RealmResults;

import ir.sybevio.ViewAdapter;
import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.models.AudioItem;

public class MainListFragment extends Fragment implements OurFragments {
	private static final String BUNDLE_SEARCH_QUERY = "search", BUNDLE_SEARCH_QUERY_BEFORE = "search_before";
	private RealmRecyclerView recycler;
	private ViewAdapter<? extends RealmModel> adapterSearch, adapter;
	private ViewAdapter<RealmModel> lastAdapter;
	private RealmResults<? extends RealmModel> searchResults;
	/**
	 * Stays null until the first onCreateView and is then reused, so recreating the view does not
	 * query the database again.
	 */
	private RealmResults<? extends RealmModel> allResults = null;
	private SearchView searchView;
	/**
	 * A pending snapshot taken on a word click; null means nothing is waiting to be restored.
	 */
	private CharSequence searchQueryBeforeClick = null;
	private int searchQueryPositionBeforeClick;
	private String searchQuery = null;
    private MainActivityBase main;
    private Dictionaries language;

    public MainListFragment() {
	}

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search view is never wired.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem item;
        if((item = menu.findItem(R.id.action_search))!=null){
            searchView = (SearchView)MenuItemCompat.getActionView(item); // SearchView
            if(searchView!=null) {
                searchView.setOnQueryTextListener(queryTextListener);
            }

            // Runs on every menu rebuild, which is how a query stashed by onWordClick comes back
            // after returning to this list.
            reviveSearchView();
        }

    }

    /**
     * Consumes a pending snapshot once by copying it to searchQuery, scrolling to the saved
     * position and clearing it. This needs recycler to exist whenever a snapshot is pending.
     */
    private void reviveSearchView() {
        if(searchQueryBeforeClick!=null) {
            searchQuery = searchQueryBeforeClick.toString();
            recycler.getRecycleView().getLayoutManager().scrollToPosition(searchQueryPositionBeforeClick);
            searchQueryBeforeClick = null;
            searchQueryPositionBeforeClick = 0;
        }
        // Expands a collapsed search view only when its text differs from searchQuery. The false
        // argument sets the text without submitting it, and clearFocus leaves the field without
        // input focus.
        if(searchView!=null && searchView.isIconified() && $.notEmpty(searchQuery) && !searchQuery.contentEquals(searchView.getQuery())){
            searchView.setQuery(searchQuery, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty values are not written, and a missing key reads back as null in onCreateView.
        if($.notEmpty(searchQuery))
            outState.putString(BUNDLE_SEARCH_QUERY, searchQuery);
        if($.notEmpty(searchQueryBeforeClick))
            outState.putString(BUNDLE_SEARCH_QUERY_BEFORE, searchQueryBeforeClick.toString());

    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The font-size preference style is applied to the activity theme before inflation so the
        // inflated views pick up the sizes, and it is kept for getStyleID.
        styleID = new PreferencesFont(main, PreferencesFont.Type.DIC).getFontStyle().getResId();
        main.getTheme().applyStyle(styleID, true);
        language = main.getCurrentLanguage();
		View v = inflater.inflate(R.layout.main_list, container, false);
        if(allResults==null) {
            allResults = new DicWrapper(getDatabase()).getAll(language);
            Log.v("MainListFragment", "list all from lang: " + (main!=null?main.getCurrentLanguage():"no main"));
        }
        adapter = new ViewAdapter<>(getContext(), this, allResults, false, false, null);
		recycler = (RealmRecyclerView) v.findViewById(R.id.recycler);

        // This local variable shadows the field, and the field is only overwritten when a
        // non-empty query was restored.
        String searchQuery = null;
        if (savedInstanceState!=null){
            // search query
            searchQuery  = savedInstanceState.getString(BUNDLE_SEARCH_QUERY);
            final String searchQueryBeforeClick = savedInstanceState.getString(BUNDLE_SEARCH_QUERY_BEFORE);
            // The live query wins. For example, if only "search_before" was saved as "cat", the
            // list is filtered by "cat".
            if($.empty(searchQuery) && $.notEmpty(searchQueryBeforeClick)){
                searchQuery = searchQueryBeforeClick;
            }
        }
        // A null or empty query selects the all-entries adapter.
        filter(searchQuery);
        if($.notEmpty(searchQuery)) {
            this.searchQuery = searchQuery;
            reviveSearchView();
        }
		return v;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each keystroke re-runs filter, and returning false keeps SearchView's default handling.
     * Submitting adds nothing.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            searchQuery = newText;
            filter(newText);
            return false;
        }
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    @Override
    public void onAttach(final Activity activity) {
        // The older callback casts unconditionally, so a host that is not a MainActivityBase
        // throws here, while the Context overload checks first.
        main = (MainActivityBase) activity;
        super.onAttach(activity);
    }

    @Override
    public void onAttach(final Context context) {
        if (context instanceof MainActivityBase)
            main = (MainActivityBase) context;
        super.onAttach(context);
    }

    private DatabaseWrapper getDatabase() {
        return main.getCurrentDatabase();
    }

    /**
     * Non-empty text builds a fresh result set, using the inline preference and the current
     * language, wrapped in a new adapter. Empty or null text falls back to the full list.
     */
    private void filter(String text) {
        if($.notEmpty(text)) {
            final DicWrapper databaseWrapper = new DicWrapper(getDatabase());
            searchResults = databaseWrapper.getSearched(text, isInline(), language);
            adapterSearch = new ViewAdapter<>(getContext(), this, searchResults, false, false, null);
            setAdapter(adapterSearch);
        }else setAdapter(adapter);
    }

    private <T extends RealmModel>void setAdapter(ViewAdapter<T> adapter) {
        if (lastAdapter !=adapter) recycler.setAdapter(adapter);
    }
    public static MainListFragment newInstance() {
        return new MainListFragment();
    }

    @Override
    public MainActivityBase.AttachedFragment whichFragment() {
        return MainActivityBase.AttachedFragment.LIST;
    }

    @Override
    public Dictionaries getLanguage() {
        return language;
    }

    /**
     * Reads the "inline_search" preference, which defaults to false, and passes it to getSearched
     * as the search mode.
     */
    private boolean isInline(){
        return PreferenceManager.getDefaultSharedPreferences(main).getBoolean("inline_search", false);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
    private void showInputMethod(View view) {
        final InputMethodManager imm = (InputMethodManager) main.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }
    private int styleID;
    @Override
    public int getStyleID() {
        return styleID;
    }

    /**
     * A tag that is not an Integer is caught and leaves position null, so the click is ignored.
     * searchView must already exist because the menu has been created.
     */
    public void onWordClick(final TextView view) {
        Integer position = null;
        try {
            position = (Integer) view.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final CharSequence query = searchView.getQuery();
        // This assumes a LinearLayoutManager. RecyclerView returns -1 when no item is fully
        // visible.
        final int scrollPosition = ((LinearLayoutManager) recycler.getRecycleView().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        if(position != null) {
            // The snapshot is stored only when showWord reports success, so a refused click leaves
            // any earlier snapshot untouched.
            if(main.showWord(position)){
                searchQueryBeforeClick = query;
                searchQueryPositionBeforeClick = scrollPosition;
            }
        }
    }

    /**
     * Calls are dropped while detached from the activity, and a null audioItem is passed through
     * unchanged.
     */
    public void playSound(@Nullable AudioItem audioItem){
        if(main!=null) main.playSoundFile(audioItem);
    }
    public void speak(String text){
        if(main!=null) main.speak(text);
    }
}
