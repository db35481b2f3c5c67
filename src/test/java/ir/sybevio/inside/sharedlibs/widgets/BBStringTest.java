package ir.sybevio.inside.sharedlibs.widgets;

import android.app.Application;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ir.sybevio.dolphinenglishdic.BBStringBuilder;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.widgets.spans.CustomIconTypefaceSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BBStringTest {

    private static <T> T only(Spanned text, int start, int end, Class<T> type) {
        T[] spans = text.getSpans(start, end, type);
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
        return spans[0];
    }

    @Test
    public void wordHeaderMarkupGivesStyleColourAndSizeSpans() {
        // the word page header as DicStyler builds it
        String markup = BBStringBuilder.builder()
                .tag("word").addProperty("bold", "true").addProperty("size", "L").addProperty("color", "#3F51B5")
                .text("Haus").endTag()
                .text(" ").tag("meta").addProperty("italic", "true").text("n.").endTag().toString();
        TextViewEx view = new TextViewEx(RuntimeEnvironment.getApplication());

        view.setContent(new BBString(markup));

        Spanned text = (Spanned) view.getText();
        assertEquals("Haus n.", text.toString());
        assertEquals(Typeface.BOLD, only(text, 0, 4, StyleSpan.class).getStyle());
        assertEquals(Color.parseColor("#3F51B5"), only(text, 0, 4, ForegroundColorSpan.class).getForegroundColor());
        assertEquals(1.2f, only(text, 0, 4, RelativeSizeSpan.class).getSizeChange(), 0f);
        assertEquals(Typeface.ITALIC, only(text, 5, 7, StyleSpan.class).getStyle());
    }

    @Test
    public void iconMarkupResolvesThroughTheModulesAppBaseRegisters() {
        Application app = RuntimeEnvironment.getApplication();
        AppBase.init(app, "ir.sybevio.germandic", null, null, null, false);
        TextViewEx view = new TextViewEx(app);

        view.setContent(new BBString("[a icon=\"true\" color=\"#ff0000\"]fa-star[/a][b icon=\"true\"]entypo-heart[/b]"));

        Spanned text = (Spanned) view.getText();
        assertEquals(FontAwesomeIcons.fa_star.character(), text.charAt(0));
        assertEquals('\u2665', text.charAt(1));
        only(text, 0, 1, CustomIconTypefaceSpan.class);
        only(text, 1, 2, CustomIconTypefaceSpan.class);
        assertNotNull(IconTypeFace.getIconTypeface("entypo-heart"));
    }
}
