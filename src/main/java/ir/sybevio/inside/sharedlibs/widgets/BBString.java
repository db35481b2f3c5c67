/*
 * Parses a bracket-tag markup string into a tree of BBString nodes; each tagged node's key="value"
 * attributes are consumed by filterProperties into style, visibility, icon and input fields.
 * evaluate walks the tree depth-first, appending each node's rendered text to one shared
 * StringBuilder and recording the node's start and end offsets in it. getSpans then turns those
 * offsets and fields into Span objects, so it must run after evaluate on the same tree; before
 * that, every node has start and end 0 and yields no spans. Other recursive walks find nodes by
 * tag or collect the editable, droppable and auto-highlight nodes.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import android.graphics.Color;
import android.graphics.Typeface;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.widgets.spans.Span;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanAlign;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanBackground;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanFixedWidth;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanForeground;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanIconTypeface;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanLead;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanRelativeSize;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanStrike;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanTypefaceStyle;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanUnderline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BBString
{
	/**
	 * Editable nodes render as this character repeated, defaultEditableWidth times unless width is
	 * positive.
	 */
	private static final char defaultEditableChar = ' ';
	private static final int defaultEditableWidth = 10;
	
	public enum Align
	{
		NORMAL, 
		CENTER, 
		OPPOSITE
	}
	
	public enum Visibility 
	{
		SHOW, HIDDEN, NONE,
		DISGUISE
	}
	
	/**
	 * Parsing pattern for BB string.
	 */
	private static final Pattern PATTERN_BBSTRING = Pattern.compile("(?<!\\\\)\\[([^ \\]]*)\\s*([^\\]]*)?\\](.*?)\\[\\/\\1\\]|((?:[^\\[]|(?<=\\\\)\\[)+)", Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Parsing pattern for properties.
	 */
	private static final Pattern PATTERN_PROPERTY = Pattern.compile("(\\w*)\\s*=\\s*\"([^\"]*)\"");
	
	private Visibility visibility = Visibility.SHOW; 
	
	// this is used for Visibility.DISGUISE.
	private String  disguiseText = null;
	
	private boolean underline  = false;
	private boolean bold       = false;
	private boolean italic     = false;
	private boolean droppable  = false;
	private boolean editable   = false;
	private boolean icon       = false;
	
	private Align align            = null;
	private Integer lead           = null;
	private String hint            = null;
	private String droppableText   = null;
	private Integer foreground     = null;
    private Integer background     = null;
	/**
	 * Holds the foreground color saved on entering HIDDEN; leaving HIDDEN restores it into
	 * foreground and sets this back to null.
	 */
	private Integer lastColor      = null;
	private Integer width          = null;
	private Integer autoFrom       = null;
	private Integer autoTo         = null;
	private Float relativeSize   = null;
	
	// the text will be used as index
	private String iconKey         = null;
	/**
	 * Stays '\0' until evaluate first resolves it from the icon key; evaluate treats that value as
	 * unresolved.
	 */
	private char iconChar;
	private String iconCharString;
	
	private String editableText;
	private boolean strike         = false;
	/**
	 * Offsets of this node's text in the StringBuilder passed to evaluate; end minus start is the
	 * rendered length.
	 */
	private int start;
	private int end;
	/**
	 * Attributes not yet consumed; filterProperties removes each key it recognises, so only
	 * unrecognised keys remain here.
	 */
	private PropertiesList properties;
	/**
	 * Text of a plain-text leaf; stays null for nodes built from a tag, which keep their text in
	 * children instead.
	 */
	private String content;
	private ArrayList<BBString> children;
    /**
     * Null for the root built from a whole string and for plain-text leaves.
     */
    private String tag;
	
	public Visibility getVisibility()
	{
		return visibility;
	}
	
	public void setUnderline(boolean underline)
	{
		this.underline = underline;
	}
	public boolean isUnderline()
	{
		return this.underline;
	}
	
	private BBString()
	{
		super();
	}
	
    public BBString(String text)
    {
    	this(text, false);
    }
    
    /**
     * With plainText true, the text is stored verbatim as content and never parsed, so brackets
     * and backslashes stay exactly as given.
     */
    public BBString(String text, boolean plainText) 
    {
    	this();
    	
    	this.content    = null;
    	this.children   = null;
        this.tag        = null;
        this.properties = new PropertiesList();
        this.filterProperties();
        
        if(plainText)
        {
        	// is plain text
        	this.content    = text;
        }
        else if(!this.parse(text))
        {
        	// failed to parse, assume text only
        	this.content = ("PARSE ERROR!");
        }
	}
    
    /**
     * properties may be null. filterProperties runs before parse, so this node's style fields are
     * set before its children are built from text.
     */
    public BBString(String text, String tag, PropertiesList properties)
    {
    	this();
    	
    	this.tag        = tag;
        this.properties = properties;
        this.filterProperties();
        
    	this.content    = null;
    	this.children   = null;
        
        if(!this.parse(text))
        {
        	// failed to parse, assume text only
        	this.content = ("PARSE ERROR!");
        }
    }
    
	private boolean parse(String bbString)
	{
		if($.empty(bbString))
		{
			return true;
		}
		
        // Each match is either a tag, or a run of plain text in group 4. For a tag, the opening
        // tag must not follow a backslash, group 1 is the tag name and group 2 is the attribute
        // text. Group 3 is the inner text up to the first matching [/name]. For example, a[b
        // color="#f00"]x[/b] yields plain "a", then tag b with inner text "x". A nested tag with
        // the same name closes at the first [/b]. Plain runs may contain an escaped \[ but no bare
        // [.
        Matcher matcher = PATTERN_BBSTRING.matcher(bbString);
        
        children = new ArrayList<>();
        
        while (matcher.find())
        {
        	String plainText = matcher.group(4);
        	BBString child;
			if (plainText != null)
			{
				plainText = this.removeEscape(plainText);
				child     = new BBString(plainText, true);
			}
			else
			{
				String bbChildContent = matcher.group(3);
				if (bbChildContent == null)
				{
					bbChildContent = "";
				}
				
				String bbChildTag = matcher.group(1);
				// A ? tag is replaced by a random integer string, so each such node gets its own
				// tag, and a search for ? never finds it. Its closing tag must still be written
				// [/?].
				if ("?".equals(bbChildTag))
				{
					bbChildTag = createRandomID();
				}
				
				String bbChildProperties = matcher.group(2);
				PropertiesList properties = null;
				
				if ($.notEmpty(bbChildProperties))
				{
					properties = new PropertiesList();
					
					// Example: color="#ff0000" bold="true" gives two entries. A value cannot
					// contain a double quote, and text that doesn't fit key="value" is ignored.
					Matcher propertyMatcher = PATTERN_PROPERTY
							.matcher(bbChildProperties);
					
					while (propertyMatcher.find())
					{
						properties.put(propertyMatcher.group(1),
								propertyMatcher.group(2));
					}
				}
				
				child = new BBString(bbChildContent, bbChildTag, properties);
			}
			
			// Children for which both content and tag fail $.notEmpty are skipped. This also drops
			// a node with an empty tag name, such as the one from [ ]x[/], together with its
			// children.
			if (!$.notEmpty(child.content) && !$.notEmpty(child.tag))
			{
				continue;
			}

            children.add(child);
        }
        
		return true;
	}

    /**
	 * Remove escape of \[ and \]
	 * @param plainText
     */
	private String removeEscape(String plainText)
	{
		return plainText != null? plainText.replace("\\[", "[").replace("\\]", "]") : null;
	}

    private String getProperty(String key)
	{
        return this.properties != null ? this.properties.get(key) : null;
	}

    private void setProperty(String key, String value)
	{
        if(this.properties == null)
            this.properties = new PropertiesList();
        this.properties.put(key, value);
        this.filterProperties();
	}

    public boolean hasChild()
    {
        return this.children != null && this.children.size() > 0;
    }

    public boolean isPlainText()
    {
        return !this.hasChild() && this.content != null;
    }

    public void evaluate(StringBuilder parentText) 
    {
    	if (parentText == null)
    	{
    		return;
    	}
    	// start is taken before anything is appended, so a node that appends nothing, such as one
    	// with visibility NONE, ends with end equal to start.
    	this.start = parentText.length();
    	
    	// The branch order sets precedence. Disguise applies only to plain-text leaves. An
    	// editable node replaces its whole subtree with blank space, and an icon replaces it with
    	// one glyph. Only after these checks are children or content written.
    	if(this.isPlainText() && this.visibility == Visibility.DISGUISE)
    	{
    		this.createDisguiseText();
    		parentText.append(this.disguiseText);
    	}
    	else if(this.editable)
    	{
    		parentText.append(this.createEditableText());
    	}
    	else if(this.icon)
    	{
    		// The glyph is looked up once from the trimmed subtree text and cached; later
    		// evaluations reuse iconChar as it is.
    		if(this.iconChar == '\0')
    		{
    			this.setIconKey();
    			this.iconChar = IconTypeFace.getIconChar(this.iconKey);
    			this.iconCharString = String.valueOf(this.iconChar);
    		}
    		parentText.append(this.iconChar);
    	}
    	else if(this.visibility != Visibility.NONE)
    	{
	        if (this.hasChild())
	        {
	        	for (BBString child : this.children)  
	        	{
	        		child.evaluate(parentText);
	            }
	        }
	        else if (this.content != null)
	        {
	        	parentText.append(this.content);
	        }
    	}
    	
        this.end = parentText.length();
	}

    /**
     * Depth-first search that checks this node's tag, then each child's; a null argument never
     * matches.
     */
    public boolean containsTag(String tag)
    {
        if ($.notEmpty(this.tag))
        {
            if(this.tag.equals(tag))
                return true;
        }

        if(this.hasChild())
        {
            for (BBString child : this.children)
            {
                if(child.containsTag(tag))
                    return true;
            }
        }

        return false;
    }

    /**
     * Matches by object identity, not by equal text, searching this node and all its descendants.
     */
    public boolean contains(BBString bbString)
    {
    	if(this == bbString)
    		return true;

        if(this.hasChild())
        {
            for (BBString child : this.children)
            {
                if(child.contains(bbString))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the first node in pre-order whose tag equals the argument, or null if none does.
     */
    public BBString getByTag(String tag)
    {
        if ($.notEmpty(this.tag))
        {
            if(this.tag.equals(tag))
                return this;
        }

        if(this.hasChild())
        {
            for (BBString child : this.children)
            {
                BBString find = child.getByTag(tag);
                if(find != null)
                    return find;
            }
        }

        return null;
    }

    public Integer getAutoHighlightFrom()
    {
    	return this.autoFrom;
    }
    public Integer getAutoHighlightTo()
    {
    	return this.autoTo;
    }
    /**
     * Appends, in pre-order, each node that has both auto-from and auto-to set; a node with only
     * one of them is skipped, but its children are still visited.
     */
    public void addAutoHighlights(ArrayList<BBString> bbStrings)
    {
    	if (this.autoFrom != null && this.autoTo != null)
    	{
    		bbStrings.add(this);
    	}
    	
    	if (this.hasChild())
    	{
        	for (BBString child : this.children)
        	{
        		child.addAutoHighlights(bbStrings);
        	}
    	}
    }
    public void getDroppables(List<BBString> bbStrings)
    {
    	if (this.isDroppable())
    	{
    		bbStrings.add(this);
    	}

    	if (this.hasChild())
    	{
        	for (BBString child : this.children)  
        	{  
        		child.getDroppables(bbStrings);
        	}
    	}
    }
    /**
     * Children of an editable node are still visited and collected, although evaluate renders none
     * of their text.
     */
    public void getEditables(List<BBString> bbStrings)
    {
    	if (this.isEditable())
    	{
    		bbStrings.add(this);
    	}

    	if(this.hasChild())
    	{
        	for (BBString child : this.children)  
        	{  
        		child.getEditables(bbStrings);
        	}
    	}
    }

    public String getTag()
    {
        return this.tag;
    }
    
    public int getStart()
    {
    	return this.start;
    }
    public int getEnd()
    {
    	return this.end;
    }

    /**
     * This node's spans are added before its descendants' spans, so ancestor spans come earlier in
     * the list.
     */
    public void getSpans(ArrayList<Span> spans)
    {
        this.createSpans(spans);
        
        if(this.hasChild())
        {
        	for (BBString child : this.children)
        	{
        		child.getSpans(spans);
            }
        }
    }

    private void createSpans(ArrayList<Span> spans)
    {
    	// A node with no rendered text (not yet evaluated, NONE, or empty) contributes no spans.
    	if (this.end <= this.start)
    	{
    		return;
    	}
    	
    	boolean hasFixed = false;
    	
    	if (this.isFixedWidth())
    	{
    		hasFixed = true;
    		// The fixed-width span is passed with hasFixed false, so its alternate() form is
    		// stored. The remaining spans are stored in their own form only when this node has a
    		// fixed width, and in their alternate() form otherwise.
    		addSpan(spans, this.createFixedWidthSpan(), false);
		}

        this.addSpan(spans, this.createLeadingMarginSpan(), hasFixed);
        this.addSpan(spans, this.createAlignSpan(), hasFixed);
        this.addSpan(spans, this.createBackgroundSpan(), hasFixed);
        this.addSpan(spans, this.createForegroundSpan(), hasFixed);
        this.addSpan(spans, this.createUnderlineSpan(), hasFixed);
        this.addSpan(spans, this.createStrikeSpan(), hasFixed);
        this.addSpan(spans, this.createStyleSpan(), hasFixed);
        this.addSpan(spans, this.createSizeSpan(), hasFixed);
        this.addSpan(spans, this.createIconSpan(), hasFixed);
        
    }

	private void addSpan(ArrayList<Span> list, Span span, boolean hasFixed)
	{
		if (span != null)
		{
			list.add(hasFixed? span : span.alternate());
		}
	}

	private Span createBackgroundSpan()
	{
		return this.background != null? new SpanBackground(start, end, this.background) : null;
	}

	private Span createForegroundSpan()
	{
		// Icons get no plain foreground span, because createIconSpan passes the foreground color
		// to SpanIconTypeface instead.
		return this.foreground != null && this.icon == false? new SpanForeground(start, end, this.foreground) : null;
	}

	private Span createUnderlineSpan()
	{
		return this.underline? new SpanUnderline(start, end) : null;
	}

    private Span createStrikeSpan()
    {
        return this.strike ? new SpanStrike(start, end) : null;
    }

	private Span createSizeSpan()
	{
		if(this.relativeSize != null)
		{
			return new SpanRelativeSize(start, end, this.relativeSize);
		}
		return null;
	}

	private Span createFixedWidthSpan()
	{
		return (!this.isFixedWidth()) ? null : new SpanFixedWidth(start, end, width);
	}


	private Span createAlignSpan() 
	{
		Span span;
		
		if(this.align == null)
		{
			span = null;
		}
		else if(this.align == Align.CENTER)
		{
			span = new SpanAlign(Span.Type.CENTER_ALIGN, start, end);
		}
		else if(this.align == Align.NORMAL)
		{
			span = new SpanAlign(Span.Type.NORMAL_ALIGN, start, end);
		}
		else if(this.align == Align.OPPOSITE)
		{
			span = new SpanAlign(Span.Type.OPPOSITE_ALIGN, start, end);
		}
		else
		{
			span = null;
		}
		
		return span;
	}

	private Span createLeadingMarginSpan()
	{
		// Null lead, or a lead below 1, produces no span.
		if(this.lead == null || this.lead < 1)
		{
			return null;
		}
		return new SpanLead(start, end, this.lead);
	}

	private Span createStyleSpan()
	{
		Span span;
		
		if(!this.bold && !this.italic)
		{
			span = null;
		}
		else if(this.bold && this.italic)
		{
			span = new SpanTypefaceStyle(Span.Type.BOLD_ITALIC, start, end);
		}
		else if(this.bold)
		{
			span = new SpanTypefaceStyle(Span.Type.BOLD, start, end);
		}
		else
		{
			span = new SpanTypefaceStyle(Span.Type.ITALIC, start, end);
		}
		
		return span;
	}

	public void replaceContent(String string)
	{
		// A node with neither children nor content ignores the call.
		if(string == null)
		{
			string = "";
		}
		
		if(this.isPlainText())
		{
			this.content = string;
		}
		else if(this.hasChild())
		{
			// A single child, such as the text inside [b]x[/b], is replaced in place, so this
			// node's own styling is kept. With several children, the string is parsed again as
			// markup and replaces all of them.
			if(this.children.size() == 1)
			{
				this.children.get(0).replaceContent(string);
			}
			else
			{
				this.children = null;
				this.parse(string);
			}
		}
	}

	private Span createIconSpan()
	{
		if(!this.icon)
		{
			return null;
		}
		
		// Returns null when the trimmed subtree text is empty, or when IconTypeFace has no
		// typeface for that key.
		this.setIconKey();
		if($.empty(this.iconKey))
		{
			return null;
		}
	
		Typeface typeface = IconTypeFace.getIconTypeface(this.iconKey);
        if(typeface != null)
		{
			return new SpanIconTypeface(start, end, this.iconCharString, typeface, this.foreground);
		}
		
		return null;
	}
	
	private void setIconKey()
	{
		// The key is the raw subtree text, trimmed and computed once; for example, content " home
		// " gives the key "home".
		if(this.iconKey == null)
		{
			String text = getEvaluatedText();
			if(text == null)
			{
				return;
			}
			this.iconKey = text.trim();
		}
	}

	public String getContent()
	{
		return this.content;
	}

    public String getEvaluatedText()
    {
        StringBuilder builder = new StringBuilder();
        getEvaluatedText(builder);
        return builder.toString();
    }

    /**
     * Unlike evaluate, this ignores the visibility, editable and icon settings and joins raw
     * content only, so a DISGUISE or NONE subtree still yields its real text.
     */
    private void getEvaluatedText(StringBuilder parentText)
    {
        if (parentText == null)
        {
            return;
        }

        if(this.hasChild())
        {
            for (BBString child : this.children)
            {
                child.getEvaluatedText(parentText);
            }
        }
        else if (this.content != null)
        {
            parentText.append(this.content);
        }
    }

	public void setVisibility(Visibility visibility)
	{
		Visibility old = this.visibility;
		this.visibility = visibility;

		// The guard on old stops a repeated HIDDEN from overwriting the saved color with the
		// transparent one. Leaving HIDDEN for any other visibility puts the saved color back.
		if (visibility == Visibility.HIDDEN && old != Visibility.HIDDEN)
		{
			// foreground is saved first because setColor rewrites foreground by way of setProperty
			// and filterProperties.
			this.lastColor = this.foreground;
			this.setColor("#00000000");
		}
		else if(visibility != Visibility.HIDDEN && old == Visibility.HIDDEN)
		{
			this.foreground = this.lastColor;
			this.lastColor = null;
		}
	}

	public void setVisibility(String string)
	{
		if($.empty(string))
		{
			return;
		}
		
		// Strings that match none of the four constants leave visibility unchanged.
		if(BundleData.bb_value_visibility_show.equals(string)) 
		{
			this.setVisibility(Visibility.SHOW);
		}
		else if(BundleData.bb_value_visibility_hidden.equals(string))
		{
			this.setVisibility(Visibility.HIDDEN);
		}
		else if(BundleData.bb_value_visibility_disguise.equals(string))
		{
			this.setVisibility(Visibility.DISGUISE);
		}
		else if(BundleData.bb_value_visibility_none.equals(string))
		{
			this.setVisibility(Visibility.NONE);
		}
	}
    
    /**
     * The string goes through the property map, so filterProperties parses it like a tag
     * attribute; a color that cannot be parsed leaves foreground unchanged.
     */
    public void setColor(String color)
    {
    	this.setProperty(BundleData.bb_property_color, color);
    }
    
    /**
     * Sets foreground directly and leaves lastColor alone, so a later exit from HIDDEN restores
     * the color saved on entry.
     */
    public void setColor(Integer color)
    {
    	this.foreground = color;
    }
    
    public void setBold(boolean bold)
    {
    	this.bold = bold;
    }
    
    public void setItalic(boolean italic)
    {
    	this.italic = italic;
    }

	private void filterProperties()
	{
		if(this.properties == null || this.properties.size() == 0)
		{
			return;
		}
		
		// Each fetch removes its key and falls back to the current value when the key is absent or
		// its value can't be parsed, so running this again after setProperty changes only the new
		// key. Color is read before visibility, so a tag that sets both a color and HIDDEN saves
		// that color into lastColor.
		this.underline    = this.fetchAndRemovePropertyBoolean(BundleData.bb_property_underline, this.underline);
		this.background   = this.fetchAndRemovePropertyColor(BundleData.bb_property_background, this.background);
		this.foreground   = this.fetchAndRemovePropertyColor(BundleData.bb_property_color, this.foreground);
		this.strike       = this.fetchAndRemovePropertyBoolean(BundleData.bb_property_strike, this.strike);
		this.bold         = this.fetchAndRemovePropertyBoolean(BundleData.bb_property_bold, this.bold);
		this.italic       = this.fetchAndRemovePropertyBoolean(BundleData.bb_property_italic, this.italic);
		this.editable     = this.fetchAndRemovePropertyBoolean(BundleData.bb_property_editable, this.editable);
		this.droppable    = this.fetchAndRemovePropertyBoolean(BundleData.bb_property_droppable, this.droppable);
		this.hint         = this.fetchAndRemoveProperty(BundleData.bb_property_hint, this.hint);
		this.width        = this.fetchAndRemovePropertyInteger(BundleData.bb_property_width, this.width);
		this.lead         = this.fetchAndRemovePropertyInteger(BundleData.bb_property_lead, this.lead);
		this.setVisibility(this.fetchAndRemoveProperty(BundleData.bb_property_visibility));
		this.setAlign(this.fetchAndRemoveProperty(BundleData.bb_property_align));
		this.autoFrom     = this.fetchAndRemovePropertyInteger(BundleData.bb_property_auto_from, this.autoFrom);
		this.autoTo       = this.fetchAndRemovePropertyInteger(BundleData.bb_property_auto_to, this.autoTo);
		this.setSize(this.fetchAndRemoveProperty(BundleData.bb_property_size));
		
		this.icon = this.fetchAndRemovePropertyBoolean(BundleData.bb_property_icon, this.icon);
	}

	/**
	 * Sets the relative size of this string.
	 * @param size as String.
	 */
	private void setSize(String size)
	{
		if($.empty(size))
		{
		 	return;
		 }

		// After upper-casing, the value is matched against the names in bb_property_sizes, and the
		// position found selects the factor in bb_property_sizes_value. Otherwise it is parsed as
		// a float, so "1.5" gives 1.5f, and invalid text leaves relativeSize unchanged.
		size = size.toUpperCase();
        int index = 0;

        for (String sizeName : BundleData.bb_property_sizes)
        {
            if (sizeName.equals(size))
            {
                this.relativeSize = BundleData.bb_property_sizes_value[index];
                return;
            }
            index++;
        }

		try
		{
			this.relativeSize = Float.parseFloat(size);
		} 
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
	}

	private void setAlign(String align)
	{
		if($.empty(align))
		{
			return;
		}
		// Values that match none of the three constants leave align unchanged.
		if(BundleData.bb_value_align_opposite.equals(align))
		{
			this.align = Align.OPPOSITE;
		}
		else if(BundleData.bb_value_align_normal.equals(align))
		{
			this.align = Align.NORMAL;
		}
		else if(BundleData.bb_value_align_center.equals(align))
		{
			this.align = Align.CENTER;
		}
	}

	/**
	 * Creates a disguise text based on the content
	 */
	private void createDisguiseText()
	{
		if(this.content != null)
		{
			// Rebuilt only when the content length changes. It uses one '-' per content character,
			// so "abc" renders as "---" and offsets keep the real text length.
			if(this.disguiseText == null || this.disguiseText.length() != this.content.length())
			{
				char[] disguiseChars = new char[this.content.length()];
				Arrays.fill(disguiseChars, '-');
				this.disguiseText = new String(disguiseChars);
			}
		}
		else
		{
			this.disguiseText = "";
		}
	}

	/**
	 * Creates a droppable text based on the content
	 */
	private void createDroppableText()
	{
		if(this.content != null)
		{
			if(this.droppableText == null || this.droppableText.length() != this.content.length())
			{
				char[] droppableChars = new char[this.content.length()];
				Arrays.fill(droppableChars, '_');
				this.droppableText = new String(droppableChars);
			}
		}
		else
		{
			this.droppableText = "";
		}
	}

	/**
	 * Creates a string that gives enough space to enter text to an editable text field.
	 */
	private String createEditableText()
	{
		// Example: width 4 gives four spaces; a null, zero or negative width falls back to
		// defaultEditableWidth, which is 10.
		int letters = this.width != null && this.width > 0 ? this.width : defaultEditableWidth;
		
		if(this.editableText == null || this.editableText.length() != letters)
		{
			char[] editableChars = new char[letters];
			Arrays.fill(editableChars, defaultEditableChar);
			this.editableText = new String(editableChars);
		}
		
		return this.editableText;
	}

    /**
     * gets a key of the property table and also removes that property
     * @param key key of the property table element
     * @return the value of the property
     */
    protected String fetchAndRemoveProperty(String key)
    {
    	// Requires properties to be non-null, because remove is called on it directly;
    	// filterProperties checks this before any fetch.
    	String s = this.getProperty(key);
    	this.properties.remove(key);
    	return s;
    }
    protected String fetchAndRemoveProperty(String key, String current)
    {
    	String string = this.fetchAndRemoveProperty(key);
    	return string == null? current : string;
    }

	/**
	 * gets a key of the property table as integer and also removes that property
	 * @param key key of the property table element
	 * @return the value of the property
	 */
	protected Integer fetchAndRemovePropertyInteger(String key)
	{
		// Empty or non-numeric values give null; for example, "12px" makes parseInt throw, so the
		// result is null.
		String s = this.fetchAndRemoveProperty(key);
		if($.empty(s))
		{
			return null;
		}

		Integer value = null;
		
		try
		{
			value = Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			// ignored
		}
		return value;
	}
	protected Integer fetchAndRemovePropertyInteger(String key, Integer current)
	{
		// Returns current when the value is missing or not an integer; the key is removed in both
		// cases.
		String s = this.fetchAndRemoveProperty(key);
		if($.empty(s))
		{
			return current;
		}

		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return current;
		}
	}
	protected Integer fetchAndRemovePropertyColor(String key)
	{
		String s = this.fetchAndRemoveProperty(key);
		if($.empty(s))
		{
			return null;
		}

		Integer value = null;
		
		try
		{
			// Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of color names, and throws for
			// anything else; the exception is swallowed and null is returned.
			value = Color.parseColor(s);
		}
        catch (Exception e)
		{
			// ignored
		}
		return value;
	}
	protected Integer fetchAndRemovePropertyColor(String key, Integer current)
	{
		String s = this.fetchAndRemoveProperty(key);
		if($.empty(s))
		{
			return current;
		}

		try
		{
			return Color.parseColor(s);
		}
		catch (Exception e)
		{
			return current;
		}
	}

	/**
	 * gets a key of the property table as boolean and also removes that property
	 * @param key key of the property table element
	 * @return the value of the property
	 */
	protected boolean fetchAndRemovePropertyBoolean(String key, boolean current)
	{
		// Only exact matches of the true and false constants change the flag; any other value,
		// including one that differs only in letter case, keeps current.
		String s = this.fetchAndRemoveProperty(key);
		
		if(BundleData.bb_value_true.equals(s))
		{
			return true;
		}
		else if(BundleData.bb_value_false.equals(s))
		{
			return false;
		}
		
		return current;
	}

	public boolean isFixedWidth()
	{
		// Only a positive width counts, which is the same rule createEditableText uses for its
		// blank width.
		return this.width != null && this.width > 0;
	}

	public boolean isDroppable()
	{
		return this.droppable;
	}

	public boolean isEditable()
	{
		return this.editable;
	}

	public Integer getWidth()
	{
		return this.width;
	}

	public String getHint()
	{
		return this.hint;
	}

    public Integer getTextColor()
    {
        return this.foreground;
    }

    protected String createRandomID ()
    {
        // A new Random is created on each call; the result can be negative, such as "-42", and two
        // calls can return the same value.
        Random rand = new Random();
        return String.valueOf(rand.nextInt());
    }
}
