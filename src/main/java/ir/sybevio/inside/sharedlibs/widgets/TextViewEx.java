/*
 * Text view that shows a BBString: setContent stores it and renders it, evaluating the content
 * into plain text, setting that as spannable text and then letting each Span from the content
 * style it. An evaluated flag makes later update(false) calls skip rendering until new content
 * arrives or update(true) is called. The view keeps its own touch forwarder installed and stores
 * any listener set from outside, and the two- and three-argument constructors also read a font
 * name from the ex_font attribute.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rafakob.drawme.util.FontCache;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.R;
import ir.sybevio.inside.sharedlibs.widgets.spans.Span;

import java.util.ArrayList;

public class TextViewEx extends AppCompatTextView {

    private View.OnTouchListener mOnTouchListener;
    private BBString content;
    private boolean evaluated;
    protected String font;

    /**
     * Forwards to the listener stored by setOnTouchListener and reports false when none is set.
     */
    View.OnTouchListener onTouch = new OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent ev) {
            return mOnTouchListener != null && mOnTouchListener.onTouch(v, ev);
        }
    };

    public TextViewEx(Context ctx) {
        super(ctx);

        init();
    }

    public TextViewEx(Context ctx, AttributeSet aset) {
        super(ctx, aset);

        init();
        obtainAttrs(ctx, aset, 0);
    }

    public TextViewEx(Context ctx, AttributeSet aset, int defStyle) {
        super(ctx, aset, defStyle);

        init();
        obtainAttrs(ctx, aset, defStyle);
    }

    private void obtainAttrs(Context ctx, AttributeSet aset, int defStyle) {
        if (ctx == null || aset == null)
            return;

        // recycle in the finally block runs even when reading or applying the font throws.
        TypedArray tattr = ctx.obtainStyledAttributes(aset, R.styleable.TextViewEx, defStyle, 0);

        try {
            font = tattr.getString(R.styleable.TextViewEx_ex_font);
            if ($.notEmpty(font))
                applyFont();
        } finally {
            tattr.recycle();
        }
    }

    private void init() {
        // Calls the superclass directly, because this class's own setOnTouchListener would only
        // store the listener.
        super.setOnTouchListener(onTouch);
        evaluated = false;
    }

    public void setContent(BBString text) {
        content = text;
        evaluated = false;
        update(false);
    }

    private void applyFont() {
        if ($.notEmpty(font))
            setTypeface(FontCache.get(getContext(), font));
    }

    @Override public void setOnTouchListener(View.OnTouchListener l) {
        // Ignores the view's own forwarder, which would otherwise be stored and then call itself.
        if (l == onTouch)
            return;

        mOnTouchListener = l;
    }

    public void update(final boolean evaluate) {
        // With null content nothing changes and the old text stays; update(false) does nothing
        // after a render, while update(true) always renders again.
        if (content == null || (evaluate == false && evaluated))
            return;

        StringBuilder text = new StringBuilder();
        content.evaluate(text);
        // BufferType.SPANNABLE is needed so that getText can be cast to Spannable on the next
        // line.
        super.setText(text.toString(), BufferType.SPANNABLE);
        Spannable spannable = (Spannable) getText();

        ArrayList<Span> spans = new ArrayList<>();
        content.getSpans(spans);
        // Each span applies itself to the text and is given this view as well.
        for (Span s : spans) {
            s.setSpan(spannable, this);
        }

        evaluated = true;
    }

}
