/*
 * Adapts the shared word screen to the German and Persian dictionary. It splits an entry's voice
 * field into audio items and sends word taps in Persian-to-German mode to a German-to-Persian
 * lookup through the host MainActivity. It also adds the entry's phrases to the Leitner selection
 * list: a header row tagged with a PhrasesHeader marker, followed by one checkable row per phrase
 * tagged with its DicPhrases. getLeitnerItem turns PhrasesHeader and DicPhrases objects into
 * LeitnerDefinitions, with the phrases carried as examples. The activity reference is valid only
 * between onAttach and onDetach.
 */
package ir.sybevio;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import io.realm.RealmList;

import ir.sybevio.database.DicExample;
import ir.sybevio.database.DicItem;
import ir.sybevio.database.DicMeaningItem;
import ir.sybevio.database.DicPhrases;
import ir.sybevio.dolphinenglishdic.AbstractWordFragment;
import ir.sybevio.dolphinenglishdic.DicLeitnerStyler;
import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.database.AbstractDicStyler;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.CompressText;
import ir.sybevio.models.AudioItem;

import java.util.ArrayList;
import java.util.List;

public class WordFragment extends AbstractWordFragment {

    /**
     * Empty marker type whose instances serve as view tags, so instanceof checks can tell the
     * phrases header apart from phrase rows and other tagged rows.
     */
    public static class PhrasesHeader {

    }

    /**
     * The word and the dictionary type go into the fragment's arguments under the keys "word" and
     * "language", so they survive when the framework re-creates the fragment.
     */
    public static WordFragment newInstance(String word, String type) {
        Log.v(WordFragment.class.getSimpleName(), "word is " + word + " , lang : " + type);
        WordFragment wordFragment = new WordFragment();
        Bundle b = new Bundle();
        b.putString("word", word);
        b.putString("language", type);
        wordFragment.setArguments(b);
        return wordFragment;
    }

    @Override
    protected void decorateAudioButton(ViewGroup audioitem, AudioItem entry) {
        super.decorateAudioButton(audioitem, entry);
    }

    @Override
    protected ArrayList<AudioItem> getAudios(DicItem word) {
        final ArrayList<AudioItem> audios = new ArrayList<>();
        final String voice = word.getVoice();
        if ($.notEmpty(voice)) {
            // The pipe is escaped because split takes a regex, where a bare '|' means alternation.
            // "a|b" gives two AudioItems, "a" and "b". Trailing separators are dropped ("a|b|"
            // still gives two), but "a||b" yields an empty middle name. If the check on voice
            // fails, the list stays empty.
            final String[] split = voice.split("\\|");
            if ($.notEmpty(split))
                for (final String voiceName : split) {
                    audios.add(new AudioItem(voiceName));
                }
        }
        return audios;
    }

    @Override
    protected void onWordClicked(String item) {
        if (getLanguage() == Dictionaries.FARSI_TO_GERMAN) {
            main.showWord(item, true, false, Dictionaries.GERMAN_TO_FARSI);
        } else {
            super.onWordClicked(item);
        }
    }

    @Override
    protected DicLeitnerStyler.LeitnerDefinitions getLeitnerItem(Object obj, DicLeitnerStyler.LeitnerDefinitions leitnerDefinitions, List<DicLeitnerStyler.LeitnerDefinitions> leitnerStylers) {
        if (obj instanceof PhrasesHeader) {
            leitnerDefinitions = new DicLeitnerStyler.LeitnerDefinitions();
            leitnerStylers.add(leitnerDefinitions);
            final DicMeaningItem header = new DicMeaningItem();
            header.setMeaning(AbstractDicStyler.TEXT_PHRASES);
            leitnerDefinitions.meaning = header;
        } else if (obj instanceof DicPhrases) {
            // A phrase that arrives with no current entry gets a fresh one of its own, so it is
            // never dropped.
            if (leitnerDefinitions == null) {
                leitnerDefinitions = new DicLeitnerStyler.LeitnerDefinitions();
                leitnerStylers.add(leitnerDefinitions);
            }
            final DicPhrases item = (DicPhrases) obj;
            final DicExample example = new DicExample();
            example.setExample(item.getGerman());
            example.setExample_fa(item.getPersian());
            leitnerDefinitions.examples.add(example);
            return leitnerDefinitions;
        }
        return super.getLeitnerItem(obj, leitnerDefinitions, leitnerStylers);
    }

    // Toggling the phrases header toggles every phrase item that follows it
    protected View.OnClickListener customCheckedTextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on anything other than a CheckedTextView are ignored.
            if (!(v instanceof CheckedTextView)) return;
            final CheckedTextView view = (CheckedTextView) v;
            final Object tag = v.getTag();
            // CheckedTextView does not toggle itself on click, so the header flips its own state
            // here. Every other row goes to the base checkedTextViewListener.
            if (tag != null && tag instanceof PhrasesHeader) {
                view.setChecked(!view.isChecked());
                // If the header is not a direct child of the container, only its own state
                // changes.
                int start = leitnerSelectContainer.indexOfChild(v);
                if (start == -1) return;
                final int size = leitnerSelectContainer.getChildCount();
                // Walks the siblings after the header. Null, untagged and non-checkable views are
                // skipped. The first tagged row that is not a phrase ends the walk. With header,
                // p1, p2 and then a row with another tag, only p1 and p2 follow the header's
                // state.
                for (int i = start + 1; i < size; i++) {
                    final View child = leitnerSelectContainer.getChildAt(i);
                    if (child == null || !(child instanceof CheckedTextView)) continue;
                    final Object childTag = child.getTag();
                    if (childTag != null) {
                        if (childTag instanceof DicPhrases)
                            ((CheckedTextView) child).setChecked(view.isChecked());
                        else return;
                    }
                }
            } else checkedTextViewListener.onClick(v);
        }
    };

    /**
     * Host activity, cast in onAttach and cleared in onDetach.
     */
    private MainActivity main;

    @Override
    protected void inflateLeitner() {
        // German-to-German gets one hidden row, chosen, whose tag is the decompressed German
        // meaning. The content text view shows instead. If decompression fails, the row keeps no
        // tag.
        if (getLanguage() == Dictionaries.GERMAN_TO_GERMAN) {
            final DicItem item = (DicItem) this.item;
            final CheckedTextView checkedTextView = (CheckedTextView) getLayoutInflater().inflate(R.layout.word_add_leitner_checkbox_meaning, leitnerSelectContainer, false);
            leitnerSelectContainer.addView(checkedTextView);
            checkedTextView.setText("معنی آلمانی");
            try {
                String meaning = CompressText.decompress(item.getDeMeaning());
                checkedTextView.setTag(meaning);
            } catch (Exception e) {
            }
            checkedTextView.setChecked(true);
            checkedTextView.setVisibility(View.GONE);
            wordContentTextView.setVisibility(View.VISIBLE);
        } else {
            // Base rows are added first, then the phrases header and its rows at the end. This
            // keeps the header's forward walk within the phrase block.
            super.inflateLeitner();
            final DicItem item = (DicItem) this.item;
            final RealmList<DicPhrases> phrases = item.getPhrases();
            // With no phrases, no header row is added either.
            if (!phrases.isEmpty()) {
                final LayoutInflater inflater = getLayoutInflater();

                final CheckedTextView checkedTextView = (CheckedTextView) inflater.inflate(R.layout.word_add_leitner_checkbox_meaning, leitnerSelectContainer, false);
                leitnerSelectContainer.addView(checkedTextView);
                checkedTextView.setText(AbstractDicStyler.TEXT_PHRASES);
                checkedTextView.setTag(new PhrasesHeader());
                checkedTextView.setOnClickListener(customCheckedTextViewListener);

                for (final DicPhrases phrase : phrases) {
                    String value = phrase.getGerman();
                    final String persian = phrase.getPersian();
                    // The row text is the German text, or the Persian text alone when the German
                    // check fails, or German then CRLF then Persian. For example, "Guten Tag" with
                    // a Persian text shows as two lines.
                    if ($.empty(value)) value = persian;
                    else if (!$.empty(persian)) value += "\r\n" + persian;
                    final CheckedTextView textView = (CheckedTextView) inflater.inflate(R.layout.word_add_leitner_checkbox_example, leitnerSelectContainer, false);
                    leitnerSelectContainer.addView(textView);
                    textView.setText(value);
                    textView.setTag(phrase);
                    // Phrase rows use the base listener one by one; only the header uses the
                    // custom listener.
                    textView.setOnClickListener(checkedTextViewListener);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the host is not a MainActivity. It runs before the
        // base onAttach.
        main = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Drops the activity reference so the detached fragment no longer holds the activity.
        main = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
