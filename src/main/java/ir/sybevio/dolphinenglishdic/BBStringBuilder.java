/*
 * Builds bracket markup such as [tag key="v"]text[/tag] and keeps the open tags on a stack. The
 * opening bracket of the newest tag is written late, on the next tag, text or endTag call, so
 * addProperty can still add attributes. For example,
 * tag("b").addProperty("size","L").text("hi").endTag() gives [b size="L"]hi[/b].
 */
package ir.sybevio.dolphinenglishdic;

import java.util.Stack;

public class BBStringBuilder {

    public static BBStringBuilder builder() {
        return new BBStringBuilder();
    }

    private Stack<String> tags = new Stack<>();
    private StringBuilder properties;
    private StringBuilder full = new StringBuilder();
    private boolean tagStarted = false;

    private void finishTagStart() {
        // tagStarted means the top tag's opening is already written; it stays true after endTag so
        // that a parent tag brought back to the top is not opened a second time.
        if (!tagStarted && !tags.empty()) {
            full.append("[").append(tags.peek());
            if (properties != null && properties.length() > 0) {
                full.append(" ").append(properties);
            }
            full.append("]");
            tagStarted = true;
            properties = null;
        }
    }

    public BBStringBuilder addProperty(String prop, String val) {
        // Properties added after the opening bracket has been written are dropped.
        if (tagStarted)
            return this;
        if (properties == null) {
            properties = new StringBuilder();
        }
        if (properties.length() > 0) {
            properties.append(" ");
        }
        properties.append(prop).append("=\"").append(val).append("\"");
        return this;
    }

    public BBStringBuilder tag(String tag) {
        finishTagStart();
        tags.push(tag);
        tagStarted = false;
        properties = null;
        return this;
    }

    public BBStringBuilder text(String txt) {
        finishTagStart();
        full.append(txt == null ? "" : txt);
        return this;
    }

    private final String newLine = "\n";

    public BBStringBuilder newLine() {
        return text(newLine);
    }

    public BBStringBuilder endTag() {
        finishTagStart();
        // When no tag is open, endTag writes nothing.
        if (!tags.empty()) {
            full.append("[/").append(tags.pop()).append("]");
        }
        return this;
    }

    @Override
    public String toString() {
        return full.toString();
    }
}
