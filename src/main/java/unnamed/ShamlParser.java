/*
 * Turns a small XML-like markup into a layout: a Vector of lines, each line a Vector of items such
 * as text pieces, links, buttons, text fields, toggles, images and rounded boxes. buildLayout
 * returns the previous result when the markup, the style objects and the width are unchanged.
 * Otherwise it resets the static state and runs a kXML pull parser over the markup. Start tags
 * push their names onto openTags, and text events read that list to pick a font and an item type.
 * End tags pop the names and close block items, while addText wraps text into the width left on
 * the current line. Links to anchors defined further on wait in pendingLinks until the anchor
 * appears, and are then rewritten to "#<line index>".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.kxml2.io.KXmlParser;

public final class ShamlParser {


	/**
	 * Anchors indexed by name
	 */
	private static Hashtable anchors;

	/**
	 * Anchor links indexed by anchor name
	 */
	private static Hashtable pendingLinks;
	
	/**
	 * Created for each parse and dropped once the document has been read.
	 */
	private static KXmlParser parser;
	
	//target
	private static Vector lines;
	/**
	 * Names of the tags now open, in document order; a name may appear more than once.
	 */
	private static Vector openTags;
	/**
	 * Index in lines of the line being filled; each step that adds a line keeps it pointing at the
	 * last line.
	 */
	private static int lineIndex;
	/**
	 * Pixel width still free on the current line; equal to currentWidth means the line is empty.
	 */
	private static int lineSpace;
	
	/**
	 * Set when a wrapped fragment filled the line, so the next addText call starts a new line.
	 */
	private static boolean breakPending;
	
	//current content
	private static int lineWidth;
	/**
	 * Width used inside a rounddiv.
	 */
	private static int nestedWidth;
	
	private static String attrName;
	private static String attrValue;
	private static String buttonValue;
	
	/**
	 * Width in effect: lineWidth outside a rounddiv, nestedWidth inside one.
	 */
	private static int currentWidth;
	
	//fonts
	private static Font defaultFont;
	private static int lineHeight;
	private static Font linkFont;
	private static TextMetrics bodyStyle;
	private static TextMetrics linkStyle;
	private static TextMetrics headerStyle;
	private static TextMetrics inputStyle;
	private static TextMetrics layoutStyle;
	
	/**
	 * -1 until the resource flag is first read, then 1 or 0; kept across calls.
	 */
	private static int boldSupported = -1;

	/**
	 * Last text event, also used as the initial content of a text field when its tag closes.
	 */
	private static String text = "";
	
	/**
	 * Set by selected="true" and reset after each radio, so it applies only to the next toggle.
	 */
	private static boolean checked = false;
	
	private static Resources resources;
	public static void setResourceLoader(Resources loader) {
		resources = loader;
	}
			
    /**
     * Markup of the last layout built, compared by value; the styles are compared by reference.
     */
    private static String cachedKey;
	
    /**
     * Forgets the cached markup so the next buildLayout call rebuilds even with identical inputs.
     */
    public static void clearCache(String markup) {
    	cachedKey = null;
    }

	/**
	 * On a cache hit the same Vector instance is returned, so every caller shares one layout.
	 * layout must be non-null, because its left inset is read for every build.
	 */
	public static Vector buildLayout(String markup, int availWidth, TextMetrics body, TextMetrics link, TextMetrics header, 
			TextMetrics input, TextMetrics layout) {

        if (lines != null && 
                cachedKey != null && 
                cachedKey.equals(markup) && 
                bodyStyle == body &&
                linkStyle == link &&
                headerStyle == header &&
                inputStyle == input &&
                layoutStyle == layout &&
                lineWidth == availWidth) {
            
            return lines;
        }
        
        cachedKey = markup;
        bodyStyle = body;
        linkStyle = link;
        headerStyle = header;        
        inputStyle = input;
        layoutStyle = layout;
                
		lineWidth = availWidth;
		currentWidth = availWidth;
		// Toggles are numbered from zero in each new layout.
		radioIndex = 0;
		
		//set default font
		lineSpace = currentWidth;
		if (body != null) {
			defaultFont = body.getFont();
			lineHeight = body.getTextColor(); 
		} else {
			defaultFont = Font.getDefaultFont();
		}
		
		//default link color
		if (link != null) {
			linkFont = link.getFont();
			// These colors are static on SelectableLabel, so they apply to every label, not only
			// this layout.
			SelectableLabel.textColor = link.getTextColor();
		} else {
			linkFont = defaultFont;
		}
		
		//default selection colors
		if (header != null) {
			SelectableLabel.selectedTextColor = header.getTextColor();
			SelectableLabel.selectionColor = header.getFillColor();
		}
		
		inputStyle = input;
		layoutStyle = layout;
		// Four times the left inset is removed, e.g. width 240 and inset 5 give 240 - 20 = 220.
		nestedWidth = currentWidth - (layout.getLeft() << 2);
		
		lines = new Vector();
		// Layout starts with one empty line, which lineIndex 0 points at.
		lines.addElement(new Vector());
		lineIndex = 0;
		breakPending = false;
		
		anchors = new Hashtable();
		pendingLinks = new Hashtable();
		openTags = new Vector();
		
		parseMarkup(markup);

		// A trailing empty line is dropped; markup with no visible items yields an empty Vector.
		if (((Vector) lines.elementAt(lines.size() - 1)).size() == 0)
			lines.removeElementAt(lines.size() - 1);
		
		// Only lines is kept as the cache; the per-parse maps and fonts are released.
		anchors = null;
		pendingLinks = null;
		openTags = null;
		
		defaultFont = null;
		linkFont = null;
		
		return lines;
		
	}
	
	private static void parseMarkup(String markup) {
		try {
			parser = new KXmlParser();
			ByteArrayInputStream in = new ByteArrayInputStream(markup.getBytes("UTF-8"));
			parser.setInput(in, "UTF-8");
			// Relaxed mode lets kXML read markup that is not well-formed XML instead of failing on
			// it.
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);			
			while (true) {
				int event = parser.next();
				
				if (event == 1 || event == 0) { //end or start of document
					//ignore
				} else if (event == 2) { //start tag
					
					handleTag();
					
				} else if (event == 3) { //end tag
					
					String name = parser.getName();
					
					if ("h1".equals(name)) {
                        lines.addElement(new Vector());
                        lineSpace = currentWidth;
                        ++lineIndex;
					} else if ("rounddiv".equals(name)) {
						RoundedBox box = new RoundedBox(layoutStyle, lineWidth - 2 * layoutStyle.getLeft(), layoutStyle.getTop());
						if (lineSpace == currentWidth) {
							((Vector) lines.elementAt(lineIndex)).addElement(box);
							++lineIndex;
						} else {
							Vector line = new Vector();
							line.addElement(box);
							lines.addElement(line);
							lineIndex += 2;
						}
						// Closing the box ends the narrower nested width.
						currentWidth = lineWidth;
						lines.addElement(new Vector());
						lineSpace = currentWidth;

					} else if ("textarea".equals(name) || "textareapass".equals(name)) {
						// The field is created when the tag closes, so text gathered inside the
						// tag becomes its content.
						PasswordField element = new PasswordField(text, linkFont, attrName, attrValue, 
						            inputStyle, "textareapass".equals(name), currentWidth);
						
						if (lineSpace == currentWidth) {
							((Vector) lines.elementAt(lineIndex)).addElement(element);
							++lineIndex;
						} else {
							Vector line = new Vector();
							line.addElement(element);
							lines.addElement(line);
							lineIndex += 2;
						}
						lines.addElement(new Vector());				
						lineSpace = currentWidth;						
					} else if ("radio".equals(name)) {
					    // radioIndex numbers toggles in document order across the whole layout.
					    ToggleItem button = new ToggleItem(buttonValue, defaultFont, attrName, attrValue, bodyStyle, checked, radioIndex);
					    ++radioIndex;
					    checked = false; //reset
					    
                        if (lineSpace == currentWidth) {
                            ((Vector) lines.elementAt(lineIndex)).addElement(button);
                            ++lineIndex;
                        } else {
                            Vector line = new Vector();
                            line.addElement(button);
                            lines.addElement(line);
                            lineIndex += 2;
                        }
                        lines.addElement(new Vector());             
                        lineSpace = currentWidth;
					}
					// removeElement drops the first matching name; closing a tag that was never
					// pushed changes nothing.
					openTags.removeElement(parser.getName());					
				} else if (event == 4) { //text
					
					// Each flag is true if the tag is open at any depth around this text.
					boolean isLink = openTags.contains("a");
					boolean isButton = openTags.contains("button");
					
					boolean isHeader = openTags.contains("h1");
					boolean isBold = openTags.contains("b") || isHeader;
					boolean isItalic = openTags.contains("i");
					boolean isUnderlined = openTags.contains("u");
					
					boolean isTextArea = openTags.contains("textarea");
					boolean isTextAreaPass = openTags.contains("textareapass");
					
					
					text = parser.getText();
					
					// Whitespace-only text, such as indentation between tags, adds no item.
					if (text.trim().length() == 0)
						continue;
					
					int face, size, style;
					
					// attrName holds the last href, name, smoid or search attribute of the most
					// recent a, button, textarea or radio tag, or "" when it has none.
					if (isLink && !attrName.equals("name") && !isButton) {
						face = linkFont.getFace();
						size = linkFont.getSize();
						style = linkFont.getStyle();
					} else {
						face = defaultFont.getFace();
						size = defaultFont.getSize();
						style = defaultFont.getStyle();
					}
					
					// Headers step up one size: small to medium and medium to large; large stays
					// large.
					if (isHeader) {
						if (size == Font.SIZE_SMALL) size = Font.SIZE_MEDIUM;
						else if (size == Font.SIZE_MEDIUM) size = Font.SIZE_LARGE;
					}
					if (boldSupported == -1){
						boldSupported = resources.getBoolean((short) 1794) ? 1 : 0;
					}
					
					if (isBold && boldSupported == 0) {
						style = style | Font.STYLE_BOLD;
					}
					if (isUnderlined) {
						style = style | Font.STYLE_UNDERLINED;
					}
					
					if (isItalic) {
						style = style | Font.STYLE_ITALIC;
					}
					// Button text is not wrapped: each text event inside a button becomes one
					// whole button on its own line.
					if (isButton) {
						
						Button element = new Button(text, Font.getFont(face, style, size), attrName, attrValue, inputStyle);
						if (lineSpace == currentWidth) {
							((Vector) lines.elementAt(lineIndex)).addElement(element);
							++lineIndex;
						} else {
							Vector line = new Vector();
							line.addElement(element);
							lines.addElement(line);
							lineIndex += 2;
						}
						lines.addElement(new Vector());				
						lineSpace = currentWidth;
					} else {
						if (!isTextArea && !isTextAreaPass)
							addText(text, Font.getFont(face, style, size), isLink);
					}					
				}
				
				// The document end is checked after handling, so the loop stops only when the
				// parser reports it.
				if (event == 1) { //end of document
					break;
				}
			}
			parser = null;
		} catch (Throwable t) {
			// Exceptions pass out unwrapped, including checked ones such as NestedException.
			throw rethrow(t);
		}
	}

	//rethrows any exception, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static short radioIndex = 0;
	
	/**
	 * Records the tag in openTags and, for block tags, places the item or line break it opens.
	 */
	private static void handleTag() throws NestedException {
		String name = parser.getName();
		
		if ("a".equals(name) || "button".equals(name) || "textarea".equals(name) || "textareapass".equals(name)
				|| "radio".equals(name)) {
			// Reset for each action tag, so attributes of an earlier tag do not carry over.
			text = "";
			// A tag without href, name, smoid or search has no action of its own.
			attrName = "";
			attrValue = "";
			
			// Only a tag nested in one of the same name is rejected; an a inside a button passes.
			if (openTags.contains(name))
				throw new NestedException("Incorrect SHAML syntax: <a> or <button> tags nested");
			
			int count;
			if ((count = parser.getAttributeCount()) > 0) {
				for (int i = 0; i < count; i++) {
					String attribute = parser.getAttributeName(i);
					// Only href, name, smoid and search set attrName and attrValue; when several
					// appear, the last one wins.
					if (!(attribute.equals("href") || attribute.equals("name") || attribute.equals("smoid") || attribute.equals("search"))) {
						// value gives the toggle label; selected decides whether the next toggle
						// starts checked.
						if (attribute.equals("value")) {
							buttonValue = parser.getAttributeValue(i);
						} else {
							if (attribute.equals("selected")) {
								checked = parser.getAttributeValue(i).equals("true");
							}
						}
						continue;
					}
					attrName = attribute;
					attrValue = parser.getAttributeValue(i);
				}
			}
			openTags.addElement(name);
		} else if ("br".equals(name)) {
			lines.addElement(new Vector());
			lineSpace = currentWidth;
			++lineIndex;
			breakPending = false;
			openTags.addElement(name);
		} else if ("h1".equals(name)) {
			
			// A header starts a new line only if the current one already holds content.
			if (lineSpace != currentWidth) {
				
				lines.addElement(new Vector());
				lineSpace = currentWidth;
				++lineIndex;
				breakPending = false;
			}
		
			openTags.addElement(name);
			
		} else if ("b".equals(name)) {
            openTags.addElement(name);
        } else if ("i".equals(name)) {
            openTags.addElement(name);
        } else if ("u".equals(name)) {
            openTags.addElement(name);
        } else if ("img".equals(name) && resources != null) {
			int count;
			if ((count = parser.getAttributeCount()) > 0) {
				if (parser.getAttributeName(0).equals("src")){
					String url = parser.getAttributeValue(0);
					
					if (url.startsWith("res://") && url.length() > 6) {
						
						String resId = url.substring(6);
						
						try {
							short id = Short.parseShort(resId);
							
							DataEntry wrapper = resources.getResource(id);
							ImageSprite element = new ImageSprite(wrapper.createImage());
							
							if (lineSpace == currentWidth) {
								((Vector) lines.elementAt(lineIndex)).addElement(element);
								++lineIndex;
								breakPending = false;
							} else {
								Vector line = new Vector();
								line.addElement(element);
								lines.addElement(line);
								lineIndex += 2;
							}
							lines.addElement(new Vector());				
							lineSpace = currentWidth;
							
						} catch (Throwable t) {
						}
					}
				}
			}
			openTags.addElement(name);
			
		} else if ("rounddiv".equals(name)) {
			// Nesting check comes before anything is placed, so a rejected box adds nothing to the
			// layout.
			if (openTags.contains(name))
				throw new NestedException("Incorrect SHAML syntax: rounddiv tags nested");
			
			RoundedBox box = new RoundedBox(layoutStyle, lineWidth - 2 * layoutStyle.getLeft(), layoutStyle.getTop());
			
			if (lineSpace == currentWidth) {
				((Vector) lines.elementAt(lineIndex)).addElement(box);
				++lineIndex;
				breakPending = false;
			} else {
				Vector line = new Vector();
				line.addElement(box);
				lines.addElement(line);
				lineIndex += 2;
			}
			
			// Content after the opening box is laid out at the nested width until the tag closes.
			currentWidth = nestedWidth;
			
			lines.addElement(new Vector());
			lineSpace = currentWidth;
			
			openTags.addElement(name);
		}
	}
		
	/**
	 * Appends text to the current line when it fits; otherwise it wraps the text with TextWrapper
	 * across as many new lines as needed.
	 */
	private static void addText(String str, Font f, boolean anchor) {
		
		int w = f.stringWidth(str);
		
		boolean doBreak = breakPending;
		breakPending = false;
		
		// No free space forces the wrap branch, which puts this text on a new line.
		if (doBreak)
			lineSpace = 0;
		
		// Text exactly as wide as the free space also goes to the wrap branch.
		if (w < lineSpace) { //does not exceed current line, just append
			
			// One leading space is dropped at the start of a line, e.g. " more" becomes "more".
			if (lineSpace == currentWidth && str.startsWith(" ")) { //beginning/end of line
				str = str.substring(1);
			}
			
			TextItem element = createItem(str, f, anchor);
			lineSpace -= w;
			((Vector) lines.elementAt(lineIndex)).addElement(element);

		} else { //split
			
			Vector fragments = TextWrapper.wrap(str, f, lineSpace, currentWidth);
			// Text the wrapper cannot split is not added.
			if (fragments == null)
				return;
									
			TextItem elem = null;

			if (fragments.elementAt(0) != null) { //there is something
				String s = (String) fragments.elementAt(0);
				
				int w0 = f.stringWidth(s);
				// A first fragment wider than the free space starts its own line.
				if (w0 > lineSpace) { //first fragment does not fit at all
					//add a whole new line
					if (s.startsWith(" ")) { //beginning/end of line
						s = s.substring(1);
					}
					Vector vec = new Vector();
					elem = createItem(s, f, anchor);
					vec.addElement(elem);
					lines.addElement(vec);
					++lineIndex;
				} else {
					elem = createItem(s, f, anchor);
					((Vector) lines.elementAt(lineIndex)).addElement(elem);
					//line is full, break before the next text
					
					breakPending = true;
				}
				
				// The next text is measured against the full width minus this piece; if the line
				// is already full, breakPending moves that text to a new line.
				lineSpace = currentWidth - elem.getWidth();
						
			}

			int n;
			if ((n = fragments.size()) > 1) {
				//add without extra spaces
				breakPending = false;
				if (((String) fragments.elementAt(1)).startsWith(" ")) { //beginning/end of line
					fragments.setElementAt(((String) fragments.elementAt(1)).substring(1), 1);
				}
				
				for (int i = 1; i < n; i++) {
					String s = (String) fragments.elementAt(i);
					Vector vec = new Vector();
					elem = createItem(s, f, anchor);
					vec.addElement(elem);
					lines.addElement(vec);
					++lineIndex;

	                lineSpace = currentWidth - elem.getWidth();
				}
			}
		}
		
	}

	/**
	 * anchor is true for text inside an a or button tag; other text becomes a plain TextItem.
	 */
	private static TextItem createItem(String str, Font f, boolean anchor) {
		
		if (anchor) {
			TextItem element = null;
			
			if (attrName.equals("name")) { //anchor
				//update back-refs
				Vector backRefs;
				if ((backRefs = (Vector) pendingLinks.get(attrValue)) != null) {
					for (int i = 0; i < backRefs.size(); i++) {
						SelectableLabel ref = (SelectableLabel) backRefs.elementAt(i);
						ref.setAttributeValue("#" + lineIndex);
					}
					pendingLinks.remove(attrValue);
				}
				anchors.put(attrValue, new Integer(lineIndex));
				element = new TextItem(str, f, lineHeight);
			} else if (attrName.equals("href") && attrValue.startsWith("#")) {
				String anchorName = attrValue.substring(1);
				Integer lineIndex;
				if ((lineIndex = (Integer) anchors.get(anchorName)) != null) { //anchor already defined
					element = new SelectableLabel(str, f, attrName, "#" + lineIndex);
				} else { //anchor not defined yet, resolved when it appears
					element = new SelectableLabel(str, f, attrName, attrValue);
					Vector backRefs;
					if ((backRefs = (Vector) pendingLinks.get(anchorName)) == null) {
						backRefs = new Vector();
						pendingLinks.put(anchorName, backRefs);
					}
					backRefs.addElement(element);
				}
			} else if (attrName.equals("textarea") && attrValue.startsWith("#")) {
				String anchorName = attrValue.substring(1);
				Integer lineIndex;
				if ((lineIndex = (Integer) anchors.get(anchorName)) != null) { //anchor already defined
					element = new SelectableLabel(str, f, attrName, "#" + lineIndex);
				} else { //anchor not defined yet, resolved when it appears
					element = new SelectableLabel(str, f, attrName, attrValue);
					Vector backRefs;
					if ((backRefs = (Vector) pendingLinks.get(anchorName)) == null) {
						backRefs = new Vector();
						pendingLinks.put(anchorName, backRefs);
					}
					backRefs.addElement(element);
				}								
			} else {
				// Other attributes keep their raw name and value, e.g. an href to a full URL.
				element = new SelectableLabel(str, f, attrName, attrValue);
			}
			return element;
		} else {
			return new TextItem(str, f, lineHeight);
		}
		
	}
}
