/*
 * Reads an XML stream with the kXML pull parser and replays it as handler callbacks: the document
 * start, each start tag with its attributes, text, end tags, and the document end. Parser errors
 * are wrapped in NestedException2, and the reader is closed however parsing ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParser
{
  protected XmlParser()
  {
  }

  public static void parse(InputStream in,
                           ParserHandler handler)
    throws IOException, NestedException2
  {
    InputStreamReader reader = null;
    try {
      try {
        // The input is decoded as UTF-8, falling back to the platform default when that encoding
        // is unavailable.
        reader = new InputStreamReader(in, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        reader = new InputStreamReader(in);
      }
      KXmlParser parser = new KXmlParser();
      parser.setInput(reader);
      // Navigate; event 1 ends the document
      StringMap attributes = new StringMap();
      int type = parser.getEventType();
      // The numbers are the XmlPullParser event constants; next() reports only start tag, end tag,
      // text and end document, so the switch covers them all.
      while (type != 1) {
        switch (type) {
          case 0: // start of document
            handler.startDocument();
            break;

          case 2: // start tag
            String elementName = parser.getName();

            // Set up attributes
            attributes.clear();
            for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
              attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            handler.startElement(elementName, attributes);
            break;

          case 4: // text
            String value = parser.getText();
            handler.characters(value.toCharArray(), 0, value.length());
            break;

          case 3: // end tag
            String tag = parser.getName();
            handler.endElement(tag);
            break;
        }
        type = parser.next();
      }
      handler.endDocument();
    } catch (XmlPullParserException e) {
      throw new NestedException2(e);
    } finally {
      // Closing the reader also closes the input stream; errors from close are ignored so they
      // cannot hide a parse result or exception.
      if (reader != null) {
        try {
          reader.close();
        } catch (Throwable t) {
          // ignore
        }
      }
    }
  }
}
