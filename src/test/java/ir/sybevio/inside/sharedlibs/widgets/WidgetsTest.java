/*
 * Robolectric tests for the shared widgets and resource readers: BBString markup rendered by
 * TextViewEx into spans, icon lookup through IconTypeFace, MediaButton driving MediaPlayer shadows
 * from a packed sound and from ready players with ranges, the play icon's drawing,
 * NoDefaultSpinner's prompt, TopCropImageView's matrix and ResourceText's directives. Several
 * tests call AppBase.init before building what they test. The media test steps the main looper a
 * fixed number of tasks through run, so each player state is checked at a known point. The helpers
 * only, shown and matrix pin down one span, lay out a spinner and read an image matrix.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import ir.sybevio.dolphinenglishdic.BBStringBuilder;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.resources.ResourceMedia;
import ir.sybevio.inside.sharedlibs.resources.ResourceText;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePacker;
import ir.sybevio.inside.sharedlibs.widgets.media.AudioRange;
import ir.sybevio.inside.sharedlibs.widgets.media.MediaButton;
import ir.sybevio.inside.sharedlibs.widgets.media.MediaButtonPlayDrawable;
import ir.sybevio.inside.sharedlibs.widgets.media.ReadyMediaPlayer;
import ir.sybevio.inside.sharedlibs.widgets.media.ResourceMediaPlayer;
import ir.sybevio.inside.sharedlibs.widgets.spans.CustomIconTypefaceSpan;
import ir.sybevio.inside.sharedlibs.widgets.spans.DroppableSpan;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {
    /**
     * Read when the test instance is built, which JUnit does once for each test method, so it is
     * that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asserts that exactly one span of the type overlaps start..end and that it covers exactly
     * that range, then returns it so the caller can check its properties.
     */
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

        // setContent turns the markup into spans: bold, colour and size L on Haus, italic on n.,
        // and no span on the space between the tags.
        view.setContent(new BBString(markup));

        Spanned text = (Spanned) view.getText();
        // Tags add no characters of their own, so the text is the word at 0..4, the space at 4 and
        // the abbreviation at 5..7.
        assertEquals("Haus n.", text.toString());
        assertEquals(Typeface.BOLD, only(text, 0, 4, StyleSpan.class).getStyle());
        assertEquals(Color.parseColor("#3F51B5"), only(text, 0, 4, ForegroundColorSpan.class).getForegroundColor());
        // Size L comes out as a RelativeSizeSpan of exactly 1.2.
        assertEquals(1.2f, only(text, 0, 4, RelativeSizeSpan.class).getSizeChange(), 0f);
        assertEquals(Typeface.ITALIC, only(text, 5, 7, StyleSpan.class).getStyle());
    }

    @Test
    public void iconMarkupResolvesThroughTheModulesAppBaseRegisters() {
        Application app = RuntimeEnvironment.getApplication();
        // AppBase.init runs before the view is built, and the entypo lookups below succeed after
        // it.
        AppBase.init(app, "ir.sybevio.germandic", null, null, null, false);
        TextViewEx view = new TextViewEx(app);

        // With icon="true" the tag's text is taken as an icon name, so each tag becomes a single
        // character carrying its own CustomIconTypefaceSpan.
        view.setContent(new BBString("[a icon=\"true\" color=\"#ff0000\"]fa-star[/a][b icon=\"true\"]entypo-heart[/b]"));

        Spanned text = (Spanned) view.getText();
        assertEquals(FontAwesomeIcons.fa_star.character(), text.charAt(0));
        // entypo-heart maps to U+2665, the heart character.
        assertEquals('\u2665', text.charAt(1));
        only(text, 0, 1, CustomIconTypefaceSpan.class);
        only(text, 1, 2, CustomIconTypefaceSpan.class);
        assertNotNull(IconTypeFace.getIconTypeface("entypo-heart"));
        // An unknown name gives a null typeface and character 0 instead of throwing.
        assertNull(IconTypeFace.getIconTypeface("no-such-icon"));
        assertEquals(0, IconTypeFace.getIconChar("no-such-icon"));
    }

    @Test
    public void emptyTagsAddNoTextAndHiddenTextShowsAgainInItsColour() {
        // [b][/b] is empty, and w starts hidden with a red colour.
        BBString markup = new BBString("a[b][/b][w color=\"#ff0000\" visibility=\"hidden\"]c[/w]");
        BBString word = markup.getByTag("w");
        // Hiding the tag and showing it again must still leave its colour span in place when it is
        // rendered.
        word.setVisibility(BBString.Visibility.NONE);
        word.setVisibility(BBString.Visibility.SHOW);
        TextViewEx view = new TextViewEx(app);

        view.setContent(markup);

        Spanned text = (Spanned) view.getText();
        // The empty b adds nothing and the shown w adds its c, so the text is two characters long
        // with red on the second.
        assertEquals("ac", text.toString());
        assertEquals(Color.RED, only(text, 1, 2, ForegroundColorSpan.class).getForegroundColor());
        // a drop slot with no targets takes the default width of nine reference characters
        Paint paint = new Paint();
        // getSize returns an int width, hence the cast of measureText.
        assertEquals((int) paint.measureText("OOOOOOOOO"), new DroppableSpan(new String[0]).getSize(paint, text, 0, 2, null));
    }

    /** Runs the next tasks of the main looper; animation frames come one a task, 15 ms apart. */
    private static void run(int tasks) {
        for (int i = 0; i < tasks; i++)
            shadowOf(getMainLooper()).runOneTask();
    }

    @Test
    public void mediaButtonPlaysAPackedSoundThenStops() throws Exception {
        AppBase.init(app, "ir.sybevio.germandic", null, null, null, false);
        // The pack is written and closed before any player reads it; first and second are stored
        // as a.aac and b.aac, in that order.
        FilePacker packer = new FilePacker(app.getFilesDir(), "sounds");
        packer.prepare();
        packer.next("first", "a.aac");
        packer.next("second", "b.aac");
        packer.close();
        // the host's part: the player knows the sound that starts at byte 5 of the pack, and the file x.aac
        DataSource.setFileDescriptorTransform((fd, offset) -> "sounds.pack@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("sounds.pack@5"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("x.aac"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each MediaPlayer made from here on, so players.get(0) and get(1)
        // are the first and second players the button builds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // a resource player loads on the first click, plays, and is released on stop
        MediaButton button = new MediaButton(app);
        button.with(new ResourceMediaPlayer(new ResourceMedia("", "sounds.pack/b.aac", app), null));
        // No player exists before the first click; the resource player is built when the button is
        // first pressed.
        assertTrue(players.isEmpty());
        button.performClick();
        run(30); // prepared, started, and the button has turned
        assertEquals(State.STARTED, players.get(0).getState());
        // A second click while playing stops and releases the player without running the looper,
        // so it is already in the END state.
        button.performClick();
        assertEquals(State.END, players.get(0).getState());
        // Idling drains the tasks left by the stopped player, so the third click builds a fresh
        // player, players.get(1), and starts it.
        shadowOf(getMainLooper()).idle();
        button.performClick();
        run(3);
        assertEquals(State.STARTED, players.get(1).getState());

        // a ready player on the same button plays its range at once and pauses where the range ends
        MediaPlayer ready = new MediaPlayer();
        ready.setDataSource("x.aac");
        // Handing the button a new source starts it without a click because autoplay is true; the
        // range makes it seek to 1000 ms and pause once the position reaches 3000.
        button.with(new ReadyMediaPlayer(ready, true, new AudioRange(1000, 3000)));
        run(4); // prepared, started, sought
        assertEquals(State.STARTED, shadowOf(ready).getState());
        // The position must be at the start of the range, with a margin of 100 ms.
        assertTrue(ready.getCurrentPosition() >= 1000 && ready.getCurrentPosition() < 1100);
        // Moving the position to the end of the range and running three tasks gives the button's
        // check time to see it and pause.
        shadowOf(ready).setCurrentPosition(3000);
        run(3);
        assertEquals(State.PAUSED, shadowOf(ready).getState());

        // a source with no range after it plays the whole track, not the old range
        MediaPlayer whole = new MediaPlayer();
        whole.setDataSource("x.aac");
        // The null range must replace the 1000..3000 range the button held before; otherwise
        // setting the position to 3000 below would pause this player.
        button.with(new MediaButton.MediaDataSource() {
            public AudioRange getAudioRange() { return null; }
            public boolean isAutoPlay() { return true; }
            public MediaPlayer getMediaPlayer() { return whole; }
            public boolean isDelayed() { return false; }
        });
        run(4);
        assertTrue(whole.getCurrentPosition() < 100);
        shadowOf(whole).setCurrentPosition(3000);
        run(3);
        assertEquals(State.STARTED, shadowOf(whole).getState());

        // a range that starts past the end of the track stops at once
        MediaPlayer late = new MediaPlayer();
        late.setDataSource("x.aac");
        // A start of 5000 lies past the 4000 ms duration registered for x.aac, and the null end
        // leaves the range open; six tasks are enough for the button to pause it.
        button.with(new ReadyMediaPlayer(late, true, new AudioRange(5000, null)));
        run(6);
        assertEquals(State.PAUSED, shadowOf(late).getState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playIconIsDrawnWhereTheCanvasWasMoved() {
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // The canvas is shifted 100 px right and clipped to a 100 by 100 square, so an icon drawn
        // through the canvas transform lands at x 150; x 50 stays 0, a fully transparent pixel in
        // ARGB_8888.
        canvas.translate(100, 0);
        canvas.clipRect(0, 0, 100, 100);
        new MediaButtonPlayDrawable(Color.RED, 1f).draw(canvas);
        assertEquals(Color.RED, image.getPixel(150, 50));
        assertEquals(0, image.getPixel(50, 50));
    }

    /**
     * Measures and lays the spinner out at 200 by 50 so it has a child view, then returns the text
     * of that view.
     */
    private static String shown(NoDefaultSpinner spinner) {
        spinner.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        spinner.layout(0, 0, 200, 50);
        return ((TextView) spinner.getChildAt(0)).getText().toString();
    }

    /**
     * Lays a TopCropImageView out at 100 by 100 around the bitmap and returns its image matrix as
     * the nine values getValues fills.
     */
    private static float[] matrix(Bitmap image) {
        TopCropImageView view = new TopCropImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(image);
        view.layout(0, 0, 100, 100);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void spinnerStartsOnItsPromptAndImagesAreCroppedFromTheTop() {
        NoDefaultSpinner spinner = new NoDefaultSpinner(app);
        spinner.setPrompt("Choose");
        spinner.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, new String[]{"a", "b"}));
        // NoDefaultSpinner reports -1, no selection, until one is set, and shows its prompt in
        // place of the first item.
        assertEquals(-1, spinner.getSelectedItemPosition());
        assertEquals("Choose", shown(spinner));
        spinner.setSelection(1);
        assertEquals("b", shown(spinner));

        // the image covers the view with one scale and no shift, so only its right or bottom is cut
        float[] wide = matrix(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888));
        assertEquals(5f, wide[Matrix.MSCALE_X], 0f);
        assertEquals(5f, wide[Matrix.MSCALE_Y], 0f);
        assertEquals(0f, wide[Matrix.MTRANS_X], 0f);
        // For 25 by 40, the scale is max(4, 2.5) = 4, giving 100 by 160; the extra 60 px is cut at
        // the bottom and the y shift stays 0.
        float[] tall = matrix(Bitmap.createBitmap(25, 40, Bitmap.Config.ARGB_8888));
        assertEquals(4f, tall[Matrix.MSCALE_X], 0f);
        assertEquals(0f, tall[Matrix.MTRANS_Y], 0f);
    }

    @Test
    public void resourceTextInsertsRangesSkipsFalseConditionsAndIsCached() throws Exception {
        AppBase.init(app, "ir.sybevio.germandic", null, null, null, true);
        File lesson = new File(app.getFilesDir(), "lesson");
        lesson.mkdirs();
        // Set gives v lang de; insert repeats item.txt with @i at 1, 2 and 3 for [1][2][3]; the if
        // block for fa is dropped and the ifnot block keeps DE, so the result is A[1][2][3]DE.
        Files.write(new File(lesson, "main.txt").toPath(),
                "{@set:v:@lang=de}A{@insert:item.txt:@i=1..3}{@if:v:@lang=fa}FA{@endif:v}{@ifnot:v:@lang=fa}DE{@endif:v}".getBytes());
        File item = new File(lesson, "item.txt");
        Files.write(item.toPath(), "[{@i}]".getBytes());
        assertEquals("A[1][2][3]DE", new ResourceText("lesson", "main.txt", null, app, true).getFileContent());

        // read again from the text cache, by file name
        Files.write(item.toPath(), "changed".getBytes());
        // item.txt now says changed on disk, yet the same text comes back.
        assertEquals("A[1][2][3]DE", new ResourceText("lesson", "main.txt", null, app, true).getFileContent());
    }

    @Test
    public void resourceTextInsertsAReversedRangeOnceAndKeepsLettersPastZAndNullVariables() throws Exception {
        AppBase.init(app, "ir.sybevio.germandic", null, null, null, false);
        File lesson = new File(app.getFilesDir(), "letters");
        lesson.mkdirs();
        // row.txt prints @i through convert_to_alphabet and then upper; note.txt prints @y.
        String[][] files = {{"row.txt", "[{@i>convert_to_alphabet,upper}]"}, {"note.txt", "<{@y}>"},
                {"reversed.txt", "{@insert:row.txt:@i=5..3}"}, {"past.txt", "{@insert:row.txt:@i=26..27}"},
                {"unset.txt", "{@set:v:@y=@none}{@insert:note.txt}"}};
        for (String[] file : files)
            Files.write(new File(lesson, file[0]).toPath(), file[1].getBytes());

        // 5..3 runs backwards and still gives a single insert, with @i = 5, which row.txt turns
        // into E.
        assertEquals("[E]", new ResourceText("letters", "reversed.txt", null, app, true).getFileContent());
        // 26 converts to Z, while 27, past the alphabet, stays a number.
        assertEquals("[Z][27]", new ResourceText("letters", "past.txt", null, app, true).getFileContent());
        // Setting @y to @none leaves the reference in note.txt as the literal text @y.
        assertEquals("<@y>", new ResourceText("letters", "unset.txt", null, app, true).getFileContent());
    }
}
