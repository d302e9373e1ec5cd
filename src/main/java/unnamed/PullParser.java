package unnamed;

import org.kxml2.io.KXmlParser;

/**
 * The XmlPull parser of the kXML2 library, with the position text under the name the code uses.
 */
public final class PullParser extends KXmlParser {

	public final String getPosition() {
		return getPositionDescription();
	}
}
