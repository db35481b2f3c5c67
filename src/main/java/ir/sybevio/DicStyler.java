/*
 * Turns one dictionary entry into BB-style tagged markup for display: a header line with the
 * headword, and a body chosen by the dictionary the styler was built for. A German entry (item) or
 * a Persian entry (itemFa) is held, and header() and style() branch on which of the two is
 * non-null. For German-to-German the body is a stored compressed definition; for Farsi-to-German
 * it is a numbered list of German translations; any other dictionary gets numbered meanings with
 * their examples, then phrases, then related words. notFound() builds the same header style for a
 * word that has no entry.
 */
package ir.sybevio;

import io.realm.RealmList;
import io.realm.RealmModel;

import ir.sybevio.database.DicExample;
import ir.sybevio.database.DicFaToDe;
import ir.sybevio.database.DicItem;
import ir.sybevio.database.DicMeaningItem;
import ir.sybevio.database.DicPhrases;
import ir.sybevio.dolphinenglishdic.BBStringBuilder;
import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.database.AbstractDicStyler;
import ir.sybevio.dolphinenglishdic.database.models.DicString;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.CompressText;
import ir.sybevio.inside.sharedlibs.widgets.BBString;

import java.io.IOException;

public class DicStyler extends AbstractDicStyler {
    /**
     * The constructors set at most one of item and itemFa; when neither is set, header() and
     * style() return null.
     */
    private DicItem item;
    private DicFaToDe itemFa;

    /**
     * Picks the body layout in style(); the one-argument constructors leave it null, which sends
     * style() down the numbered-meanings path.
     */
    private Dictionaries dictionary;


    @Deprecated
    public DicStyler(DicItem dicItem)
    {
        item = dicItem;
    }


    public DicStyler(DicItem dicItem, Dictionaries dictionary)
    {
        item = dicItem;
        this.dictionary = dictionary;

    }

    public DicStyler(DicFaToDe item)
    {
        itemFa = item;
    }
    public DicStyler(DicFaToDe item, Dictionaries dictionary)
    {
        itemFa = item;
        this.dictionary = dictionary;
    }


    /**
     * A model of any other type leaves both entries null.
     */
    public DicStyler(RealmModel realmModel, Dictionaries dictionary)
    {
        this.dictionary = dictionary;

        if (realmModel instanceof DicItem)
            item = (DicItem) realmModel;
        else if (realmModel instanceof DicFaToDe)
            itemFa = (DicFaToDe) realmModel;
    }

    /**
     * A Persian entry takes precedence; for a German entry the word is written bold, large and in
     * WORD_COLOR, and the metas follow after a space in an italic meta tag only when they are
     * non-empty.
     */
    @Override
    public String header() {
        if (itemFa != null)
            return headerFa();

        if (item == null)
            return null;

        String word = item.getWord();
        String metas = item.getMetas();

        BBStringBuilder builder = BBStringBuilder.builder()
                .tag("word").addProperty("bold", "true").addProperty("size", "L").addProperty("color", WORD_COLOR)
                .text(word).endTag();

        if (metas != null && metas.length() > 0)
            builder.text(" ").tag("meta").addProperty("italic", "true").text(metas).endTag();


        return builder.toString();
    }

    private String headerFa()
    {
        String word = itemFa.getPersian();

        return BBStringBuilder.builder()
                        .tag("word").addProperty("bold", "true").addProperty("size", "L").addProperty("color", WORD_COLOR)
                        .text(word).endTag().toString();
    }

    @Override
    public String style() {

        // The German definition is stored as compressed bytes: null or zero-length bytes yield a
        // fixed German not-found message, and an IOException while decompressing prints the trace
        // and falls through to a fixed Persian error message.
        if (dictionary == Dictionaries.GERMAN_TO_GERMAN)
        {
            if (item == null)
                return null;

            byte[] deMeaning = item.getDeMeaning();

            if (deMeaning == null)
                return "Der gesuchte Begriff ist nicht im deutschen Wörterbuch.";
            if (deMeaning.length == 0)
                return "Der gesuchte Begriff ist nicht im deutschen Wörterbuch.";

            try {
                return CompressText.decompress(deMeaning);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "خطا در بازگشایی دیتابیس";
        }
        else if (dictionary == Dictionaries.FARSI_TO_GERMAN)
        {
            return stylePersian();
        }


        // Every other dictionary, including a null one, renders the structured fields of the
        // German entry.
        int i;

        if (item == null)
            return null;

        RealmList<DicMeaningItem> meanings;
        RealmList<DicExample> examples;

        BBStringBuilder builder = BBStringBuilder.builder();

        i = 1;

        meanings = item.getMeanings();
        // Each meaning gets tags named after its position, counting from 1: the third meaning
        // produces tags "3", "number3" and "meaningtitle3" and shows "3. " before its text.
        if (!meanings.isEmpty())
        {
            builder. tag("meanings").addProperty("lead", "15");

            for (DicMeaningItem meaningItem : meanings)
            {
                String istr = String.valueOf(i);

                builder
                        .tag(istr)
                            .tag("number" + istr).addProperty("bold", "true").addProperty("color", NUMBER_COLOR).text(istr + ". ").endTag()
                            .tag("meaningtitle" + istr).addProperty("color", MEANING_COLOR).text(meaningItem.getMeaning()).endTag()
                        .endTag()
                        .newLine();

                // Examples
                examples = meaningItem.getExamples();
                // Examples of a meaning sit in a smaller italic, indented block tagged "examples"
                // plus the meaning number; j restarts at 1 for each meaning, so the second example
                // of meaning 3 is tagged "3-example2".
                if (examples.size() > 0)
                {
                    int j = 1;
                    builder.tag("examples" + istr).addProperty("italic", "true").addProperty("lead", "40").addProperty("size", "s").addProperty("color", EXAMPLES_COLOR);
                    for (DicExample dicExample : examples)
                    {

                        builder.tag(istr + "-example" + j);

                        final String german = dicExample.getExample();
                        final String persian = dicExample.getExample_fa();

                        // An empty German side writes only the Persian text and an empty Persian
                        // side only the German; only when both are non-empty does the German line
                        // come first with the Persian on the next line.
                        if ($.empty(german))
                            builder.text(persian);
                        else if ($.empty(persian))
                            builder.text(german);
                        else {
                            builder
                                .text(german)
                                    .newLine()
                                .text(persian);
                        }

                        // Two line breaks separate consecutive examples.
                        builder.newLine().newLine();

                        builder.endTag(); // example #

                        j++;
                    }

                    builder.endTag(); // examples tag

                    builder.newLine();
                }

                i++;
            }

            builder.endTag();
        }
        else {
            // An entry with no meanings gets a single message picked by the dictionary instead of
            // the meanings block.
            builder.text(dictionary == Dictionaries.GERMAN_TO_FARSI ? "معنی فارسی برای این کلمه وجود ندارد." : dictionary == Dictionaries.GERMAN_TO_GERMAN ? "Der gesuchte Begriff ist nicht im deutschen Wörterbuch." : "معنی برای این کلمه وجود ندارد.");
        }

        // Phrases
        RealmList<DicPhrases> phrases = item.getPhrases();
        // Phrases use a title line with an asterisk instead of a number, and a body styled like
        // the examples block, with items tagged "phrase-1", "phrase-2" and so on.
        if (!phrases.isEmpty())
        {
            builder.tag("phrases").addProperty("lead", "15");

            builder.tag("ptitleline")
                    .tag("asterisk").addProperty("bold", "true").addProperty("color", NUMBER_COLOR).text("*. ").endTag()
                    .tag("ptitle").addProperty("color", MEANING_COLOR).text(TEXT_PHRASES).endTag()
                    .endTag().newLine();

            builder.tag("pbody").addProperty("italic", "true").addProperty("lead", "40").addProperty("size", "s").addProperty("color", EXAMPLES_COLOR);
            int j = 1;

            for (DicPhrases phrase : phrases)
            {
                builder.tag("phrase-" + j);


                final String german = phrase.getGerman();
                final String persian = phrase.getPersian();

                if ($.empty(german))
                    builder.text(persian);
                else if ($.empty(persian))
                    builder.text(german);
                else {
                    builder
                            .text(german)
                            .newLine()
                            .text(persian);
                }
                builder.newLine().newLine();

                builder.endTag(); // phrase #

                j++;
            }

            builder.endTag(); // pbody tag

            // This line break falls inside the phrases tag, after the body tag is closed.
            builder.newLine();

            builder.endTag();
        }

        // Related
        if (item.getRelated().size() > 0)
        {
            builder
                    .newLine()
                    .tag("related")
                    .text("کلمات مرتبط :")
                    .newLine();

            // i is reused as a position counter: the first related value is written without a
            // separator and each later one is prefixed with " , ", so values a, b, c come out as
            // "a , b , c".
            i = 1;
            for (DicString ds : item.getRelated())
            {
                String value = ds.getValue();
                builder.text(i == 1 ? "" : " , ").text(value);
                i++;
            }

            builder.endTag();
        }


        return builder.toString();
    }

    /**
     * Lists each German translation of the Persian entry, numbered and tagged as the meanings are
     * in style(), with no examples or phrases; an empty list yields a fixed Persian no-meaning
     * message.
     */
    private String stylePersian() {
        int i;

        if (itemFa == null)
        {
            return null;
        }

        RealmList<DicString> germans;

        BBStringBuilder builder = BBStringBuilder.builder();

        i = 1;

        germans = itemFa.getGermans();
        if (!germans.isEmpty())
        {
            builder. tag("meanings").addProperty("lead", "15");

            for (DicString german : germans)
            {
                String istr = String.valueOf(i);

                builder
                        .tag(istr)
                        .tag("number" + istr).addProperty("bold", "true").addProperty("color", NUMBER_COLOR).text(istr + ". ").endTag()
                        .tag("meaningtitle" + istr).addProperty("color", MEANING_COLOR).text(german.getValue()).endTag()
                        .endTag()
                        .newLine();

                i++;
            }

            builder.endTag();
        }
        else {
            builder.text("معنی برای این کلمه وجود ندارد.");
        }


        return builder.toString();
    }

    /**
     * Needs no entry: writes the word in the same header style as header(), without metas, then
     * two line breaks and the localized word_not_found string from the application context.
     */
    public static BBString notFound(String word)
    {
        return new BBString(BBStringBuilder.builder()
                .tag("word").addProperty("bold", "true").addProperty("size", "L").addProperty("color", WORD_COLOR)
                .text(word).endTag()
                .newLine().newLine()
                .text(AppBase.getAppContext().getString(R.string.word_not_found)).toString());
    }
}
