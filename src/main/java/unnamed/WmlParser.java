package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Finds the forward URL in a WML document: the href of a go element inside an onevent of type
 * onenterforward. parseDocument feeds the document to XmlParser with this handler as callback. It
 * wraps handler errors in ErrorCodeException 1163 and any other failure in 1194. Each callback
 * first checks the optional cancel token and throws to stop the parse. After the first such go,
 * later elements are ignored; getUrl returns its href, or null if there was none.
 */
public final class WmlParser extends ParserHandler {
	
	private int depth; //xml depth
	
	private ServiceRequest cancelToken;
	
	private String url; //parsed path of OnEnter Forward href
	
	private boolean onEnterForward;
	
	private boolean goFound;
	
	public WmlParser() {
		this(null);
	}
	
	public WmlParser(ServiceRequest cancelToken) {
		super();
		this.cancelToken = cancelToken;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final boolean parseDocument(String doc) throws ErrorCodeException {
		ComponentFactory.create();
		try {
			ComponentFactory.createParser();
			
			// getBytes uses the platform default charset.
			ByteArrayInputStream in = new ByteArrayInputStream(doc.getBytes());
			try {
				XmlParser.parse(in, this);
			} finally {	
				try {
					in.close();
				} catch (Throwable t) {
				}
			}
		} catch (NestedException2 e) {
			throw new ErrorCodeException(1163, e);
		} catch (Throwable t) {
			throw new ErrorCodeException(1194, t);
		}
		return true;
	}

	public final void endDocument() {
		++depth;
	}

	public final void startDocument() {
		--depth;
	}

	public final void startElement(String name, StringMap attrs) throws NestedException2 {
		String attr;
		
		if (cancelToken != null && cancelToken.isCancelled()) throw new NestedException2("Cancelled 1");
		
		try {
			
			if (!goFound){
				//onevent
				if (name.equalsIgnoreCase("onevent")) {
					// An onevent with no attributes aborts the whole parse.
					if (attrs.size() == 0) {
						throw new NestedException2("WML/onevent has no attributes");
					}
					
					if ((attr = attrs.get("type")) != null) {
						if (attr.equalsIgnoreCase("onenterforward")) {
							onEnterForward = true;
						}
					}
				} else if (name.equalsIgnoreCase("go") && onEnterForward) {
					//go
					if (attrs.size() == 0) {
						throw new NestedException2("WML/go has no attributes");
					}
					
					if ((attr = attrs.get("href")) != null) {
						url = attr;
					}
					
					// Set even when go has no href, so url can stay null while later elements are
					// ignored.
					goFound = true;
				}
			}
		} finally {
			// Depth is counted in finally, so it rises even when this element throws.
			++depth;
		}
		
	}
	
	public final void characters(char[] chars, int start, int length) throws NestedException2 {
		if (cancelToken != null && cancelToken.isCancelled()) throw new NestedException2("Cancelled 3");
	}

	public final void endElement(String name) throws NestedException2 {
		if (cancelToken != null && cancelToken.isCancelled()) throw new NestedException2("Cancelled 2");
		
		--depth;
		// A go after its onevent has ended is not the forward URL.
		if (name.equalsIgnoreCase("onevent")) onEnterForward = false;
	}
}
