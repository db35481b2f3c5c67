/*
 * Indents a range of text by a pixel margin through the platform leading-margin span.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.LeadingMarginSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanLead extends Span {
    private int lead;

    public SpanLead(int start, int end, int lead) {
        super(Type.LEAD, start, end);
        this.lead = lead;
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        // The single-value Standard constructor applies the same margin to the first and the
        // following lines of each paragraph.
        spannable.setSpan(new LeadingMarginSpan.Standard(lead),
                getStart(),
                getEnd(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
