/*
 * Shows one dictionary entry chosen by word or by ID, keeps a user note for that entry in a
 * separate notes Realm, and can export chosen meanings and examples as a card to an external
 * Leitner app. onCreateView reads the arguments, finds the entry and all entries that share its
 * word through DicWrapper, and showItem fills the header, content, audio rows and saved note. The
 * first press of the add-to-Leitner button switches to a select mode that swaps the content for
 * checkable rows. A second press asks LeitnerDeckFetcher for decks, and the deck picked in the
 * dialog drives addSelectedToLeitnerCallbacked, which groups the checked rows, builds front and
 * back text and inserts them through LeitnerConnection. The note object, its change listener and
 * the notes Realm are held in fields and released in onDestroy.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmResults;

import ir.sybevio.DicStyler;
import ir.sybevio.WordFragment;
import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicExample;
import ir.sybevio.database.DicItem;
import ir.sybevio.database.DicMeaningItem;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.dolphinenglishdic.database.models.NoteItem;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.helpers.TextViewPosition;
import ir.sybevio.inside.sharedlibs.helpers.WordPicker;
import ir.sybevio.inside.sharedlibs.widgets.BBString;
import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;
import ir.sybevio.models.AudioItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

/**
 * Abstract base for the word screen: subclasses supply the entry's audio through getAudios. It
 * also answers the host's fragment queries and receives the results of the Leitner deck query.
 */
public abstract class AbstractWordFragment extends Fragment implements OurFragments, LeitnerDeckFetcher.onLeitnerDeckQuery {


    /**
     * Argument keys shared by both newInstance factories and read back in onCreateView.
     */
    protected static final String ARG_LANG = "language";
    protected static final String ARG_WORD = "word";
    protected static final String ARG_WORD_ID = "id";
    private static final String TAG_MEANING = "meaning";
    private static final String TAG_EXAMPLE = "example";
    /**
     * Cached note for currentID; it is dropped and looked up again once Realm reports it as no
     * longer valid.
     */
    private NoteItem noteItem;
    /**
     * ID of the shown entry, set in showItem; notes are looked up only when it is above zero.
     */
    private int currentID;
    private String word;
    private ViewGroup buttonsContainer;
    private LinearLayout someContainer;
    private ViewGroup notesContainer;
    protected TextViewEx wordContentTextView;
    private TextViewEx wordHeaderTextView;
    private TextView noteTextView;
    private EditText noteEditText;
    private ViewGroup audioContainer;
    Button saveButton;
    Button addToLeitner;

    private CheckBox addNoteToLeitner;
    protected ViewGroup leitnerSelectContainer;
    private boolean leitnerSelectMode = false;
    private AudioItem audioSelectedForLeitner = null;
    private DicWrapper wrapper;
    /**
     * Text last loaded into or written to the note, so saveNote can skip writing the same text
     * again.
     */
    private String lastSaved;
    /**
     * Set only once a note object exists, so saveNote writes only when there is a note and
     * onDestroy closes the notes Realm only then.
     */
    private Realm noteRealm;
    /**
     * IDs of all entries matching the current word, in the order of the query results.
     */
    private int[] itemsIDS;
    /**
     * 1-based position of the shown entry in itemsIDS, or -1 when nothing matched.
     */
    private int currentIndex = -1;
    private int styleID;
    private MainActivityBase main;
    private Dictionaries language = null;
    private Dictionaries newLanguage = null;
    protected RealmModel item;
    private RealmResults<? extends RealmModel> items;

    /**
     * Character offset under the last touch, written by touchListener and read by clickListener.
     */
    private int lastTouchPosition;
    private ScrollView scrollView;

    /**
     * One selection indicator per audio row, in row order; null when the entry has no audio or is
     * not a DicItem.
     */
    private List<TextView> audioSelectedTextViews;
    /**
     * Created on the first export request and reused for later ones.
     */
    private LeitnerDeckFetcher deckFetcher = null;

    /**
     * Passes only a word, so onCreateView reads the ID as -1 and looks the entry up by word.
     */
    public static WordFragment newInstance(String word, String language) {
        Log.v(WordFragment.class.getSimpleName(), "word is " + word + " , lang : " + language);
        WordFragment fragment = new WordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WORD, word);
        args.putString(ARG_LANG, language);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes only an ID, so the word argument is absent and onCreateView takes the word from the
     * entry found by that ID.
     */
    public static Fragment newInstance(Integer id, String language) {
        WordFragment fragment = new WordFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_WORD_ID, id);
        args.putString(ARG_LANG, language);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Enables this fragment's options menu; entering and leaving select mode call
        // supportInvalidateOptionsMenu so the host can redraw it.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onDecksQueryReceived(final List<LeitnerDeckFetcher.LeitnerDeckItem> decks) {
        // Lists the decks as a single-choice list with nothing preselected (-1). With three decks,
        // picking the second gives index 1 and sends decks.get(1) on. If the user presses OK
        // without picking, the index is negative, nothing is added and select mode stays on.
        new MaterialDialog.Builder(main)
                .cancelable(true)
                .itemsGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .titleGravity(GravityEnum.END)
                .title(R.string.dialogs_title_add_to_leitner)
                .content(R.string.dialogs_content_add_to_leitner)
                .positiveText(R.string.dialogs_ok)
                .negativeText(R.string.dialogs_cancel)
                .cancelable(true)
                .icon(new IconDrawable(main, FontAwesomeIcons.fa_inbox).actionBarSize())
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int selectedIndex = dialog.getSelectedIndex();
                        if(selectedIndex >= 0) {
                            final LeitnerDeckFetcher.LeitnerDeckItem selectedItem = decks.get(selectedIndex);
                            addSelectedToLeitnerCallbacked(selectedItem);
                        }

                    }
                })
                .items(decks)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Returning true accepts the tapped choice, so getSelectedIndex reports it
                        // when OK is pressed.
                        return true;
                    }
                })
                .build().show();

    }

    @Override
    public void onLeitnerAppNotFound() {
        // Forwards to the activity only while the fragment is attached.
        if(main != null) {
            main.onLeitnerAppNotFound();
        }
    }

    @Override
    public void onNoDecksFound() {
        // Offers to open the Leitner app when it has no decks; the positive button starts the
        // app's package.
        new MaterialDialog.Builder(main)
                .title("لایتنر")
                .content("هیچ جعبه ای در نرم افزار لایتنر ساخته نشده است. آیا میخواهید نرم افزار را اجرا کنید و جعبه بسازید؟")
                .positiveText(R.string.dialogs_yes)
                .negativeText(R.string.dialogs_no)
                .contentGravity(GravityEnum.END)
                .titleGravity(GravityEnum.END)
                .buttonsGravity(GravityEnum.END)
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AppBase.startNewActivity(main, LeitnerDeckFetcher.PACKAGE);
                    }
                })
                .build().show();
    }

    /**
     * Walks the rows top to bottom. For rows meaning M1 (checked), example E1 (checked), meaning
     * M2 (unchecked), example E2 (checked): M1 starts a group, E1 joins it, M2 resets defs, and E2
     * starts a second group with no meaning. The early returns leave select mode on. Past them,
     * select mode is cancelled at the end whether or not anything was added.
     */
    public void addSelectedToLeitnerCallbacked(LeitnerDeckFetcher.LeitnerDeckItem selectedItem) {
        // collect selected items and group them by meaning
        if (!leitnerSelectMode || leitnerSelectContainer == null) {
            return;
        }
        int count = leitnerSelectContainer.getChildCount();
        if (count == 0) {
            return;
        }
        List<DicLeitnerStyler.LeitnerDefinitions> list = new ArrayList<>();
        DicLeitnerStyler.LeitnerDefinitions defs = null;
        for (int i = 0; i < count; i++) {
            View child = leitnerSelectContainer.getChildAt(i);
            if (!(child instanceof CheckedTextView)) {
                continue;
            }
            CheckedTextView tv = (CheckedTextView) child;
            if (!tv.isChecked()) {
                // An unchecked meaning or phrases header ends the group, so the checked rows under
                // it do not join the group before it.
                if (child.getTag() instanceof DicMeaningItem || child.getTag() instanceof WordFragment.PhrasesHeader)
                    defs = null;
                continue;
            }
            Object tag = child.getTag();
            // Checked rows with no tag add nothing.
            if(tag == null) {
                continue;
            }
            // defs carries the current group from one child to the next, so a checked example
            // joins its own meaning when that is checked.
            defs = getLeitnerItem(tag, defs, list);
        }
        // Nothing is sent when no checked row produced a group.
        if (list.size() > 0) {
            DicLeitnerStyler dicLeitnerStyler = new DicLeitnerStyler(list);
            ContentResolver contentResolver = main.getContentResolver();

            // The add button is hidden in onCreateView unless item is a DicItem, so the cast
            // matches the entry that built these rows.
            DicItem item = (DicItem) this.item;
            String front = dicLeitnerStyler.styleFrontCard(item.getWord(), item.getMeta());
            NoteItem note;
            String noteContent;
            // The note goes on the back only when its checkbox is checked and a note already
            // exists; getCurrentNoteItem never creates one.
            if (addNoteToLeitner.isChecked() && (note = getCurrentNoteItem()) != null) {
                noteContent = note.getContent();
            } else {
                noteContent = null;
            }
            String back = dicLeitnerStyler.styleBackCard(noteContent);
            // With no audio chosen, the stream stays null and the card is inserted without sound.
            InputStream stream = null;
            if (audioSelectedForLeitner != null) {
                stream = main.getSoundFile(audioSelectedForLeitner);
            }
            // Shows a success or error toast depending on whether the insert reports success.
            if (LeitnerConnection.insert(contentResolver, selectedItem.id, front, back, stream)) {
                PrettyToast.showSuccess(main, "لغت به جعبه افزوده شد");
            } else {
                PrettyToast.showError(main, "لغت به جعبه افزوده نشد");
            }
        }
        cancelLeitnerSelectMode();
    }

    /**
     * Get LeitnerDefinitionItem, should be in logical group (there should be a single meaning)
     *
     * @param o           a meaning or example
     * @param defs        returns last LeitnerDefinitionItem, could be null at first
     * @param defsList list that new definitions are added to, to be used by styler
     * @return definition, which could be given to the next call (as last)
     */
    protected DicLeitnerStyler.LeitnerDefinitions getLeitnerItem(Object o, DicLeitnerStyler
            .LeitnerDefinitions defs, List<DicLeitnerStyler.LeitnerDefinitions> defsList) {
        // A meaning always starts a new group. An example joins the current group, or starts one
        // with no meaning when none is open. A String starts a group holding only raw text. Any
        // other type adds nothing and returns defs unchanged.
        if (o instanceof DicMeaningItem) {
            defs = new DicLeitnerStyler.LeitnerDefinitions();
            defsList.add(defs);
            defs.meaning = (DicMeaningItem) o;

        } else if (o instanceof DicExample) {
            if (defs == null) {
                defs = new DicLeitnerStyler.LeitnerDefinitions();
                defsList.add(defs);
            }
            defs.examples.add((DicExample) o);
        }else if( o instanceof String){
            defs = new DicLeitnerStyler.LeitnerDefinitions();
            defsList.add(defs);
            defs.rawText = (String) o;
        }
        return defs;
    }

    /**
     * 1-based index into getItemsIDS, or -1 when no entry matched.
     */
    public int getCurrentItemIndex() {
        return currentIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The user's word font style is applied to the activity theme before inflating, so the new
        // views use it; its resource ID is kept for getStyleID.
        PreferencesFont pref = new PreferencesFont(main, PreferencesFont.Type.WORD);
        styleID = pref.getFontStyle().getResId();
        main.getTheme().applyStyle(styleID, true);

        // The language argument is used only when setLanguage has not already set one.
        if(language == null){
            language = Dictionaries.fromString(getArguments().getString(ARG_LANG));
        }

        final View v = inflater.inflate(R.layout.word, container, false);
        scrollView = (ScrollView) v.findViewById(R.id.root_scroll);

        saveButton = (Button) v.findViewById(R.id.save_button);
        addToLeitner = (Button) v.findViewById(R.id.add_to_leitner_button);
        wordContentTextView = (TextViewEx) v.findViewById(R.id.words_content);
        wordHeaderTextView = (TextViewEx) v.findViewById(R.id.words_header);
        noteEditText = (EditText) v.findViewById(R.id.note_edit);
        noteTextView = (TextView) v.findViewById(R.id.note_text);
        audioContainer = (ViewGroup) v.findViewById(R.id.words_audio_container);
        leitnerSelectContainer = (ViewGroup) v.findViewById(R.id.checkboxContainer);
        buttonsContainer = (ViewGroup) v.findViewById(R.id.buttons_container);
        notesContainer = (ViewGroup) v.findViewById(R.id.notes_container);
        someContainer = (LinearLayout) v.findViewById(R.id.some_container);

        addNoteToLeitner = (CheckBox) v.findViewById(R.id.add_note_to_leitner);


        saveButton.setOnClickListener(saveButtonClick);
        addToLeitner.setOnClickListener(addToLeitnerClick);
        noteEditText.setBackgroundDrawable(null);

        // Resets the lookup state so a recreated view does not keep the entry found the last time.
        item = null;
        itemsIDS = null;
        currentIndex = -1;
        word = getArguments().getString(ARG_WORD);
        // -1 marks that no ID argument was given.
        int id = getArguments().getInt(ARG_WORD_ID, -1);


        // With neither a word nor an ID, item stays null and showItem shows the not-found header.
        if ($.notEmpty(word) || id != -1) {
            // The wrapper is also kept in a field, because showItem uses it to read the entry ID.
            DicWrapper wrapper = this.wrapper = new DicWrapper(getDatabase(language));

            // When found by ID, the word is replaced by the entry's own word, so the list below
            // holds that entry's siblings.
            if (id >= 0) {
                item = wrapper.getByID(id, language);
                if (item != null) {
                    word = wrapper.getWordPart(item);
                }

            }
            items = wrapper.getListByWord(word, language);
            if (items != null) {

                // For results with IDs 10, 12 and 15 and id 12, the match happens at i = 1 and i
                // has already moved to 2, so currentIndex becomes 2. An ID that is missing from
                // the list leaves currentIndex at -1.
                if (items.size() > 0) {
                    itemsIDS = new int[items.size()];
                    int i = 0;
                    for (RealmModel s : items) {
                        itemsIDS[i] = wrapper.getIDPart(s);
                        // currentIndex is 1-based
                        if (id == itemsIDS[i++]) {
                            currentIndex = i;
                        }
                    }
                    // With no ID lookup, the first match is shown, at position 1.
                    if (item == null) {
                        item = items.first();
                        currentIndex = 1;
                    }
                }
            }
        }


        showItem(item, inflater, language);

        if (!(item instanceof DicItem)) {
            addToLeitner.setVisibility(View.GONE);
        }


        // Scrolls to the top after the first complete layout, then unregisters so later layouts do
        // not reset the user's scroll.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // At this point the layout is complete.
                scrollView.smoothScrollTo(0, 0);
                // Unregister listener after call.
                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });


        return v;
    }

    /**
     * Returns null rather than 0 when there are no matches.
     */
    public Integer getItemsCount() {
        if (itemsIDS == null || itemsIDS.length == 0) {
            return null;
        }
        return itemsIDS.length;
    }

    private void showItem(RealmModel item, LayoutInflater inflater, Dictionaries language) {
        // A missing entry shows only the not-found header and hides the note and button areas.
        if (item == null) {
            wordHeaderTextView.setContent(DicStyler.notFound(word));
            notesContainer.setVisibility(View.GONE);
            buttonsContainer.setVisibility(View.GONE);
            return;
        }
        notesContainer.setVisibility(View.VISIBLE);
        buttonsContainer.setVisibility(View.VISIBLE);
        DicStyler dicStyler = new DicStyler(item, language);
        BBString header = new BBString(dicStyler.header());

        BBString content = new BBString(dicStyler.style());
        wordHeaderTextView.setContent(header);
        wordContentTextView.setContent(content);


        // Each text view gets both listeners. The touch listener records the offset and returns
        // false, so the click listener still runs and reads that offset.
        wordContentTextView.setOnTouchListener(touchListener);
        wordContentTextView.setOnClickListener(clickListener);
        wordHeaderTextView.setOnTouchListener(touchListener);
        wordHeaderTextView.setOnClickListener(clickListener);

        noteEditText.setOnFocusChangeListener(onFocusChangeListener);
        noteEditText.addTextChangedListener(noteTextWatcher);
        // Cleared first, so an entry without audio leaves no indicators from a previous entry.
        this.audioSelectedTextViews = null;

        if (item instanceof DicItem) {
            ArrayList<AudioItem> audios = getAudios((DicItem) item);
            // Old audio rows are removed before new ones are added for this entry.
            audioContainer.removeAllViews();

            if ($.notEmpty(audios)) {
                this.audioSelectedTextViews = new ArrayList<>();
                for (AudioItem a : audios) {
                    decorateAudioButton((ViewGroup) inflater.inflate(R.layout.audio, audioContainer, false), a);
                }
            }
        }

        // currentID must be set before the note lookup, which keys on it.
        currentID = wrapper.getIDPart(item);
        NoteItem note = getCurrentNoteItem();
        if (note != null) {
            String noteContent = note.getContent();
            if (noteContent != null) {
                // Storing the loaded text means leaving the field without edits does not write it
                // back.
                lastSaved = noteContent;
                noteEditText.setText(noteContent);
            }
        }
    }

    /**
     * Tags the button with its audio for both click handlers and appends the row's indicator in
     * row order. It requires audioSelectedTextViews to be non-null, which showItem sets before
     * calling it.
     */
    protected void decorateAudioButton(ViewGroup audioRow, AudioItem a) {
        Button audioButton = (Button) audioRow.findViewById(R.id.talk);
        TextView audioSelectedTextView = (TextView) audioRow.findViewById(R.id.audio_selected);
        audioContainer.addView(audioRow);
        audioButton.setTag(a);
        audioSelectedTextViews.add(audioSelectedTextView);
        audioButton.setOnClickListener(audioButtonClick);
        audioButton.setOnLongClickListener(audioButtonLongClick);
    }

    protected abstract ArrayList<AudioItem> getAudios(DicItem item);

    View.OnClickListener audioButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            // Only buttons tagged with an AudioItem play anything.
            if (tag == null || !(tag instanceof AudioItem)) {
                return;
            }
            AudioItem a = (AudioItem) tag;
            main.playSoundFile(a);

        }
    };

    View.OnLongClickListener audioButtonLongClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Outside select mode, returning false leaves the long press unhandled.
            if (!leitnerSelectMode) {
                return false;
            }
            View parent = (View) v.getParent();
            TextView selectedTextView = (TextView) parent.findViewById(R.id.audio_selected);
            AudioItem tag = (AudioItem) v.getTag();

            // All indicators are hidden first. Long-pressing the chosen audio again clears the
            // choice, and long-pressing another one moves the choice to it and shows only its
            // indicator.
            for (TextView indicator : audioSelectedTextViews) {
                indicator.setVisibility(View.GONE);
            }
            if (audioSelectedForLeitner == tag) {
                audioSelectedForLeitner = null;
            } else {
                audioSelectedForLeitner = tag;
            }
            if (audioSelectedForLeitner != null) {
                selectedTextView.setVisibility(View.VISIBLE);
                selectedTextView.bringToFront();
            }
            return true;
        }
    };

    /**
     * Looks up the note without creating it.
     */
    private NoteItem getCurrentNoteItem() {
        return getOrCreateNoteItem(false);
    }

    /**
     * Looks up the note and creates it if it is missing.
     */
    private NoteItem getOrCreateNoteItem() {
        return getOrCreateNoteItem(true);
    }

    private NoteItem getOrCreateNoteItem(boolean canCreate) {
        // A cached note is returned as is while it is valid. Otherwise the note whose ID equals
        // currentID is read from the notes Realm and, when canCreate is set, created with that ID
        // in its own transaction. A found or created note is cached, the Realm is kept for later
        // writes, and a change listener is attached. The method returns null when the Realm is
        // missing or closed.
        Realm db = getNoteRealm();
        // checking if has already a note item, set before

        if (noteItem != null && !noteItem.isValid()) {
            noteItem = null;
        }

        if (this.noteItem == null && currentID > 0 && language != null) {
            if (db != null && !db.isClosed()) {
                NoteItem res = db.where(NoteItem.class).equalTo("ID", currentID).findFirst();
                if (res == null && canCreate) {
                    db.beginTransaction();
                    res = db.createObject(NoteItem.class, currentID);
                    db.commitTransaction();
                }
                noteItem = res;
                if (res != null) {
                    noteRealm = db;
                    res.addChangeListener(changed);
                }
            } else {
                return null;
            }
        }

        return noteItem;
    }

    /**
     * Copies note changes reported by Realm into the edit field; any exception is printed and
     * ignored.
     */
    RealmChangeListener<NoteItem> changed = new RealmChangeListener<NoteItem>() {
        @Override
        public void onChange(NoteItem newNoteItem) {
            try {
                noteEditText.setText(newNoteItem.getContent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns null when detached or when the activity has no database for the language.
     */
    @Nullable
    private Realm getNoteRealm() {
        DatabaseWrapper wrapper;
        if ((wrapper = getDatabase(language)) != null) {
            return wrapper.getNotesRealm();
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        // The host must be a MainActivityBase; any other activity makes the cast throw
        // ClassCastException.
        main = (MainActivityBase) context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Clearing main is why several callbacks check it for null before use.
        main = null;
        super.onDetach();
    }

    private void setTitle(String title) {
        getActionBar().setTitle(title);
    }

    private ActionBar getActionBar() {
        // Requires the host to be an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Returns null while detached.
     */
    private DatabaseWrapper getDatabase(Dictionaries language) {
        return main != null ? main.getDatabase(language) : null;
    }


    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Converts the touch point into a character offset in the touched text.
            lastTouchPosition =
                    new TextViewPosition((TextView) view)
                            .getOffsetForPosition(motionEvent.getX(), motionEvent.getY());
            return false;
        }
    };

    /**
     * Asks the activity to show the picked word; subclasses may override it.
     */
    protected void onWordClicked(String word) {
        this.main.showWord(word);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any tap on the entry text also closes the keyboard and saves the note.
            hideKeyboardAndSave(noteEditText);
            // Offset 0 is treated as no touch. Word picking is off in select mode, and picking the
            // current word or no word does not navigate.
            if (lastTouchPosition > 0 && !leitnerSelectMode) {
                WordPicker picker = new WordPicker(lastTouchPosition, (TextView) view);

                {
                    String pickedWord = picker.getWord();
                    Log.v(WordFragment.class.getSimpleName(), "word picked : " + (pickedWord != null ? pickedWord : "null"));

                    if (pickedWord != null && AbstractWordFragment.this.word != null && !AbstractWordFragment.this.word.equals(pickedWord)) {
                        onWordClicked(picker.getWord());
                    }
                }
            }
        }

    };

    @Override
    public MainActivityBase.AttachedFragment whichFragment() {
        // Identifies this fragment to the host as the word screen.
        return MainActivityBase.AttachedFragment.WORD;
    }

    @Override
    public boolean onBackPressed() {
        if (leitnerSelectMode) {
            cancelLeitnerSelectMode();
            return true;
        }
        return false;
    }

    @Override
    public int getStyleID() {
        return styleID;
    }

    @Override
    public Dictionaries getLanguage() {
        return language;
    }

    public String getWord() {
        return word;
    }

    /**
     * Mirrors every edit of the note field into noteTextView as it is typed.
     */
    TextWatcher noteTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            noteTextView.setText(charSequence);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The save button is shown only while the note field has focus; losing focus hides it and
     * saves.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Log.v("WordFragment", "focus for is " + hasFocus);
            if (hasFocus) {
                AbstractWordFragment.this.saveButton.setVisibility(View.VISIBLE);
                noteEditText.setCursorVisible(true);

            } else {
                AbstractWordFragment.this.saveButton.setVisibility(View.GONE);
                noteEditText.setCursorVisible(false);
                hideKeyboardAndSave((EditText) view);
            }
        }
    };

    public void hideKeyboardAndSave(EditText view) {
        // Clearing focus can fire the focus listener, which calls this method again; the lastSaved
        // check in saveNote then turns the repeated save into a no-op. Focus is moved to
        // someContainer so it does not jump back into the note field.
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) main.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (someContainer != null) {
            someContainer.requestFocus();
            someContainer.performClick();
        }
        saveNote();
    }

    /**
     * Saves explicitly and hides the button again.
     */
    private View.OnClickListener saveButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideKeyboardAndSave(noteEditText);
            saveButton.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener addToLeitnerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The first press enters select mode; a press while in select mode starts the deck
            // query.
            if (leitnerSelectMode) {
                addSelectedToLeitner();

            } else if (item != null) {
                proceedToLeitnerSelectMode();

            }
        }
    };

    /**
     * Stops before changing any state when the Leitner app is not installed. Otherwise it swaps
     * the content for checkable rows, checks the include-note box by default and preselects the
     * first audio row with its indicator shown.
     */
    private void proceedToLeitnerSelectMode() {

        if (main != null && !LeitnerDeckFetcher.isLeitnerInstalled(main.getPackageManager())) {
            onLeitnerAppNotFound();
            return;
        }

        leitnerSelectMode = true;
        audioSelectedForLeitner = null;
        wordContentTextView.setVisibility(View.GONE);
        leitnerSelectContainer.setVisibility(View.VISIBLE);
        addNoteToLeitner.setVisibility(View.VISIBLE);
        addNoteToLeitner.setChecked(true);
        inflateLeitner();
        if (audioContainer.getChildCount() > 0) {
            showLearnSelectAudio();
            View childAt = audioContainer.getChildAt(0);
            TextView selectedTextView = (TextView) childAt.findViewById(R.id.audio_selected);
            selectedTextView.setVisibility(View.VISIBLE);
            audioSelectedForLeitner = (AudioItem) childAt.findViewById(R.id.talk).getTag();

        }
        main.supportInvalidateOptionsMenu();
    }

    /**
     * Adds one row per meaning, followed directly by rows for its examples.
     * addSelectedToLeitnerCallbacked and checkedTextViewListener both rely on this order to tie
     * examples to their meaning.
     */
    protected void inflateLeitner() {
        LayoutInflater inflater = getLayoutInflater();
        for (DicMeaningItem m : ((DicItem) item).getMeanings()) {
            CheckedTextView meaning =
                    (CheckedTextView) inflater.inflate(R.layout.word_add_leitner_checkbox_meaning, leitnerSelectContainer, false);
            leitnerSelectContainer.addView(meaning);
            meaning.setText(m.getMeaning());
            meaning.setTag(m);
            meaning.setOnClickListener(checkedTextViewListener);
            List<DicExample> examples = m.getExamples();
            for (DicExample e : examples) {
                String example = e.getExample();
                String exampleFa = e.getExample_fa();
                // An example uses the example text alone, the other example field alone when the
                // example is empty, or both joined by a CRLF line break.
                if ($.empty(example)) {
                    example = exampleFa;
                } else if (!$.empty(exampleFa)) {
                    example += "\r\n" + exampleFa;
                }

                CheckedTextView exampleView =
                        (CheckedTextView) inflater.inflate(R.layout.word_add_leitner_checkbox_example, leitnerSelectContainer, false);
                leitnerSelectContainer.addView(exampleView);
                exampleView.setText(example);
                exampleView.setTag(e);
                exampleView.setOnClickListener(checkedTextViewListener);
            }
        }
    }

    private void showLearnSelectAudio() {
        // The hint is shown only when there are at least two audio rows, and it points at the
        // second row, since the first is already preselected.
        if (audioContainer.getChildCount() > 1) {
// by now we know that we have an audioSelectedForLeitner
            new MaterialIntroView.Builder(main)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.MINIMUM)
                    .setDelayMillis(50)
                    .enableFadeAnimation(true)
                    .performClick(false)
                    .setInfoText("برای انتخاب لهجه تلفظ، برای چند ثانیه روی آیکون نگه دارید.")
                    .setTarget(audioContainer.getChildAt(1))
                    .setUsageId("leitner.audio.selection.help") //THIS SHOULD BE UNIQUE ID
                    .show();
        }
    }

    /**
     * Toggles the tapped row. For a meaning row, the following example rows take the meaning's new
     * state until the next tagged row that is not an example. Checking a meaning with three
     * examples checks all three and stops at the next meaning.
     */
    protected View.OnClickListener checkedTextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // selecting one by one
            if (view instanceof CheckedTextView) {
                CheckedTextView tv = (CheckedTextView) view;
                tv.setChecked(!tv.isChecked());
                // a meaning also toggles the examples that follow it
                Object tag = view.getTag();
                if (tag == null || !(tag instanceof DicMeaningItem)) {
                    return;
                }
                // A view that is not in the container (-1) stops the loop; otherwise scanning
                // starts at the row after the meaning.
                int pos = leitnerSelectContainer.indexOfChild(view);
                if (pos != -1) {
                    pos++;
                } else {
                    return;
                }

                int total = leitnerSelectContainer.getChildCount();
                for (; pos < total; pos++) {
                    View child = leitnerSelectContainer.getChildAt(pos);
                    if (child == null || !(child instanceof CheckedTextView)) {
                        continue;
                    }
                    Object childTag = child.getTag();
                    if (childTag == null) {
                        continue;
                    }
                    if (childTag instanceof DicExample) {
                        ((CheckedTextView) child).setChecked(tv.isChecked());
                    } else {
                        break;
                    }
                }

            }
        }
    };

    /**
     * The first call creates the fetcher with this fragment as its listener, and later calls
     * reload it with load(true). Results come back through onDecksQueryReceived, onNoDecksFound or
     * onLeitnerAppNotFound.
     */
    public void addSelectedToLeitner() {
        if (!leitnerSelectMode || leitnerSelectContainer == null) {
            return;
        }

        if (deckFetcher == null) {
            deckFetcher = new LeitnerDeckFetcher(main, this);
        } else {
            deckFetcher.load(true);
        }

    }

    @Override
    public void onDestroy() {
        // Select mode is left while main is still set, since onDestroy runs before onDetach.
        if (leitnerSelectMode) {
            cancelLeitnerSelectMode();
        }
        super.onDestroy();
        // Detaches the note listener, ignoring any exception, and closes the notes Realm through
        // the wrapper only if this fragment used it.
        if (noteItem != null) {
            try {
                noteItem.removeChangeListener(changed);
            } catch (Exception e) {
            }
            noteItem = null;
        }
        if (noteRealm != null) {
            DatabaseWrapper db = getDatabase(language);
            if (db != null) {
                db.closeNotesRealm();
            }
            noteRealm = null;
        }


    }

    /**
     * Reverses proceedToLeitnerSelectMode. It removes the rows so the next export rebuilds them,
     * and it clears the audio choice and all indicators.
     */
    private void cancelLeitnerSelectMode() {
        if (leitnerSelectMode) {
            main.supportInvalidateOptionsMenu();
            leitnerSelectMode = false;
            wordContentTextView.setVisibility(View.VISIBLE);
            addNoteToLeitner.setVisibility(View.GONE);
            leitnerSelectContainer.setVisibility(View.GONE);
            leitnerSelectContainer.removeAllViews();
            audioSelectedForLeitner = null;
            if (audioSelectedTextViews != null) {
                for (TextView indicator : audioSelectedTextViews) {
                    indicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Stored and returned only; nothing in this class reads it.
     */
    public Dictionaries getNewLanguage() {
        return newLanguage;
    }

    public void setNewLanguage(Dictionaries newLanguage) {
        this.newLanguage = newLanguage;
    }

    /**
     * Takes effect only when called before onCreateView, which otherwise reads the language from
     * the arguments.
     */
    public void setLanguage(Dictionaries dictionaries) {
        this.language = dictionaries;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Writes the field text to the note unless it equals lastSaved. The first save creates the
     * note, even with empty text when nothing was loaded. The write happens only when both the
     * note and noteRealm are available.
     */
    private void saveNote() {
        String txt = noteEditText.getText().toString();

        if (lastSaved != null && lastSaved.equals(txt)) {
            Log.v("WordFragment", "saved before, so skip " + txt);
            return;
        }

        Log.v("WordFragment", "to save " + txt);

        NoteItem item = getOrCreateNoteItem();

        if (item != null && noteRealm != null) {
            noteRealm.beginTransaction();
            item.setContent(txt);
            noteRealm.commitTransaction();
            lastSaved = txt;
        }

    }

    /**
     * True between proceedToLeitnerSelectMode and cancelLeitnerSelectMode.
     */
    public boolean isLeitnerSelectMode() {
        return leitnerSelectMode;
    }

    /**
     * Callback for hosts that are told when the Leitner app is missing.
     */
    public interface FragmentInteraction {
        void onLeitnerAppNotFound();

    }

    /**
     * Returns the field array itself, or null when no entry matched.
     */
    public int[] getItemsIDS() {
        return itemsIDS;
    }
}
