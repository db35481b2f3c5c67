/*
 * Turns a word's list of definitions into the two faces of a flash card, written as
 * BBStringBuilder markup. The front holds the word and, when present, its phonetics on a new line.
 * The back wraps all definitions in one meanings tag and then adds an optional note. Both faces
 * return null when no definition list was given.
 */
package ir.sybevio.dolphinenglishdic;

import ir.sybevio.database.DicExample;
import ir.sybevio.database.DicMeaningItem;
import ir.sybevio.dolphinenglishdic.database.AbstractDicStyler;
import ir.sybevio.inside.sharedlibs.$;

import java.util.ArrayList;
import java.util.List;

public class DicLeitnerStyler {
    /**
     * An entry is either raw text, used as is, or a meaning with examples; rawText wins when both
     * are set.
     */
    public static class LeitnerDefinitions {
        public DicMeaningItem meaning = null;
        public List<DicExample> examples = new ArrayList<>();
        public String rawText = null;
    }

    private List<LeitnerDefinitions> listOfDef = null;

    private static final String diamond = "◆";
    private static final String diamondSpace = "◆ ";
    private static final String bullet = "•";
    private static final String bulletSpace = "• ";

    public DicLeitnerStyler(List<LeitnerDefinitions> listOfDef) {
        this.listOfDef = listOfDef;
    }

    public String styleFrontCard(String word, String phonetics) {
        if (listOfDef == null)
            return null;

        BBStringBuilder strBuilder = BBStringBuilder.builder();
        strBuilder
                .tag("word")
                .addProperty("bold", "true")
                .addProperty("size", "L")
                .addProperty("color", AbstractDicStyler.WORD_COLOR)
                .text(word)
                .endTag();
        if (phonetics != null && phonetics.length() > 0) {
            strBuilder.newLine()
                    .tag("meta")
                    .addProperty("italic", "true")
                    .addProperty("color", AbstractDicStyler.META_COLOR)
                    .text(phonetics)
                    .endTag();
        }
        return strBuilder.toString();
    }

    public String styleBackCard(String note) {
        if (listOfDef == null)
            return null;

        BBStringBuilder strBuilder = BBStringBuilder.builder();
        strBuilder.tag("meanings");

        // Tag names carry the entry's 1-based position, so the second entry gives meaningtitle2,
        // examples2, 2-example1, 2-example2. The counter also advances for rawText entries, which
        // keeps the numbers tied to the position in the list.
        int index = 1;
        for (LeitnerDefinitions meaningItem : listOfDef) {
            String indexText = String.valueOf(index);
            if (meaningItem.rawText != null) {
                strBuilder.text(meaningItem.rawText);
            } else {
                if (meaningItem.meaning != null) {
                    strBuilder
                            .tag("meaningtitle" + indexText)
                            .addProperty("color", AbstractDicStyler.MEANING_COLOR)
                            .text(diamondSpace + meaningItem.meaning.getMeaning())
                            .endTag();

                    strBuilder.newLine();
                }

                // Assumes examples is non-null; the field starts as an empty list.
                if (meaningItem.examples.size() > 0) {
                    strBuilder
                            .tag("examples" + indexText)
                            .addProperty("italic", "true")
                            .addProperty("lead", "40")
                            .addProperty("size", "s")
                            .addProperty("color", AbstractDicStyler.EXAMPLES_COLOR);

                    int exIndex = 1;
                    for (DicExample exampleItem : meaningItem.examples) {
                        strBuilder.tag(indexText + "-example" + exIndex);
                        String example = exampleItem.getExample();
                        String example_fa = exampleItem.getExample_fa();
                        // When only one of the two texts is filled, that one gets the bullet. When
                        // both are filled, the bulleted example is followed by the example_fa
                        // line, which has no bullet of its own.
                        if ($.empty(example)) {
                            strBuilder.text(bulletSpace + example_fa);
                        } else if ($.empty(example_fa)) {
                            strBuilder.text(bulletSpace + example);
                        } else {
                            strBuilder
                                    .text(bulletSpace + example)
                                    .newLine()
                                    .text(example_fa);
                        }
                        strBuilder.newLine();
                        strBuilder.endTag();
                        exIndex++;
                    }

                    strBuilder.endTag();
                    strBuilder.newLine();
                }
            }

            index++;
        }

        // Closes meanings before the note is added, so the note sits outside that tag.
        strBuilder.endTag();

        if ($.notEmpty(note)) {
            strBuilder.newLine().text(note);
        }

        return strBuilder.toString();
    }
}
