/*
 * Builds BBCode-style markup by appending to one buffer while a stack tracks open tags. A tag's
 * opening "[name props]" is written lazily, at the first text, nested tag or endTag after it, so
 * addProperty works only until then. For example,
 * tag("b").addProperty("c","red").text("hi").endTag() gives [b c="red"]hi[/b].
 */
package ir.sybevio.inside.sharedlibs;

import java.util.Stack;

public class BBStringBuilder {

    public static BBStringBuilder builder()
    {
        return new BBStringBuilder();
    }

    private Stack<String> tags;
    private StringBuilder properties;
    private StringBuilder full;
    /**
     * True once the opening of the tag on top of the stack has been written; after endTag it stays
     * true, because the parent's opening was already written.
     */
    private boolean tagStarted = false;

    public BBStringBuilder()
    {
        this.tags = new Stack<String>();
        this.full = new StringBuilder();
    }

    public BBStringBuilder tag(String name)
    {
        finishTagStart();
        tags.push(name);
        tagStarted = false;
        properties = null;
        return this;
    }

    private void finishTagStart()
    {
        // Returns early when the opening is already written or no tag is open; text written with
        // no open tag goes straight into the buffer.
        if(tagStarted)
            return;
        if(tags.empty())
            return;
        full.append("[").append(tags.peek());
        if(properties != null && properties.length() > 0) {
            full.append(" ").append(properties);
        }
        full.append("]");
        properties = null;
        tagStarted = true;
    }

    public BBStringBuilder text(String text)
    {
        finishTagStart();
        if(text == null)
            text = "";
        full.append(text);
        return this;
    }

    private static final String newLine = "\n";

    public BBStringBuilder newLine()
    {
        return text(newLine);
    }

    public BBStringBuilder endTag()
    {
        finishTagStart();
        // An endTag with no open tag adds nothing.
        if(tags.empty())
            return this;

        full.append("[/").append(tags.pop()).append("]");
        return this;
    }

    public BBStringBuilder addProperty(String name, String value)
    {
        // Properties added after the opening has been written are dropped silently. A property
        // value is inserted without escaping.
        if(tagStarted)
            return this;
        if(properties == null)
            properties = new StringBuilder();
        if(properties.length() > 0)
            properties.append(" ");
        properties.append(name)
                .append("=\"").append(value).append("\"");

        return this;
    }

    @Override
    public String toString() {
        return full.toString();
    }
}
