package unnamed;

/**
 * SAX-style callbacks that XmlParser drives while it reads a document.
 */
public abstract class ParserHandler {

	public abstract void startDocument();

	public abstract void endDocument();

	/**
	 * Only the element and character callbacks may throw NestedException2. The document callbacks
	 * may not.
	 */
	public abstract void startElement(String name, StringMap attributes) throws NestedException2;

	/**
	 * The text is ch[start] up to, but not including, ch[start + length].
	 */
	public abstract void characters(char[] ch, int start, int length) throws NestedException2;

	public abstract void endElement(String name) throws NestedException2;
}
