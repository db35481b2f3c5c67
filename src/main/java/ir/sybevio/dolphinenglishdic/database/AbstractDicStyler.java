/*
 * Holds the colour constants and the abstract style and header hooks that dictionary stylers
 * share, and builds the markup shown when a word has no entry.
 */
package ir.sybevio.dolphinenglishdic.database;

import ir.sybevio.dolphinenglishdic.BBStringBuilder;
import ir.sybevio.dolphinenglishdic.R;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.widgets.BBString;

public abstract class AbstractDicStyler {
    public static final String WORD_COLOR        = "#3F51B5";
    public static final String MEANING_COLOR     = "#B71C1C";
    public static final String NUMBER_COLOR      = "#88aa11";
    public static final String EXAMPLES_COLOR    = "#444444";
    public static final String META_COLOR        = "#666666";
    public static final String TEXT_PHRASES      = "عبارات و اصطلاحات :";

    public abstract String style();
    public abstract String header();

    /**
     * Builds a large, bold word tag in WORD_COLOR, then two line breaks and the localized
     * not-found message, and wraps the builder's text in a BBString. AppBase's app context must
     * already be available.
     */
    public static BBString notFound(String word){
        BBStringBuilder b = BBStringBuilder.builder().tag("word").addProperty("bold","true")
                .addProperty("size","L").addProperty("color",WORD_COLOR).text(word).endTag();
        b.newLine().newLine().text(AppBase.getAppContext().getString(R.string.word_not_found));
        return new BBString(b.toString());
    }
}
