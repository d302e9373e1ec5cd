/*
 * Reads one XML response string into a single response object. parse hands the string's bytes and
 * this handler to XmlParser, whose events reach startDocument, startElement, characters and
 * endElement here. The first element under the root picks the response class, and later events
 * switch on response.size() as a packet code to decide how each element is read. Objects being
 * built, such as tracks, artists, products, add-ons, configs and subscriptions, sit in fields from
 * their start tag to their end tag, where endElement attaches them to their parent or to the
 * response. characters stores text for the element named in currentField, and depth with skipDepth
 * lets whole subtrees be ignored. No field is reset by parse, so an instance reads a single
 * document.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseXmlHandler extends ParserHandler
{
	/**
	 * Element names are compared without regard to case; chapiKey and stringsKey are matched in
	 * trackElement and endElement, while the other names fill lookupKeys and select the
	 * ConfigRecord setter in characters.
	 */
	private static String chapiKey			= "chapi";
	private static String stringsKey		= "strings";
	private static String nameKey			= "name";
	private static String idKey				= "id";
	private static String installUrlKey		= "installUrl";
	private static String urlKey			= "url";
	private static String typeKey			= "type";
	private static String actionKey			= "action";
	private static String userKey			= "user";
	private static String passwordKey		= "password";
	private static String responseRequiredKey	= "responseRequired";
	private static String paramKey			= "param";

	// Lower-cased names of the elements read inside a "chapi" block; only the keys are used.
	private static final Hashtable lookupKeys;

	static {
		// Keys are stored lower-cased because trackElement lower-cases the element name before its
		// lookup, e.g. installUrl is stored as installurl.
		lookupKeys = new Hashtable(10);
		lookupKeys.put(nameKey.toLowerCase(), lookupKeys);
		lookupKeys.put(idKey.toLowerCase(), lookupKeys);
		lookupKeys.put(installUrlKey.toLowerCase(), lookupKeys);
		lookupKeys.put(urlKey.toLowerCase(), lookupKeys);
		lookupKeys.put(typeKey.toLowerCase(), lookupKeys);
		lookupKeys.put(actionKey.toLowerCase(), lookupKeys);
		lookupKeys.put(userKey.toLowerCase(), lookupKeys);
		lookupKeys.put(passwordKey.toLowerCase(), lookupKeys);
		lookupKeys.put(responseRequiredKey.toLowerCase(), lookupKeys);
		lookupKeys.put(paramKey.toLowerCase(), lookupKeys);
	}

	/**
	 * True until the first element arrives; that element is treated as the root whatever its name.
	 */
	private boolean expectingRoot;
	/**
	 * Numeric timestamp attribute required on the root element.
	 */
	private long timestamp;
	/**
	 * Set only when the root has the expected name; if it stays false after the root, every child
	 * of the root is skipped and response stays null.
	 */
	private boolean sawShazamResponse;
	/**
	 * Set by an extended element inside a track; while set, shareId elements are accepted instead
	 * of skipped.
	 */
	private boolean extendedFlag;
	/**
	 * startDocument makes this 1, startElement adds one after handling an element and endElement
	 * subtracts one before handling it, so an element's start and end tags see the same value.
	 */
	private int depth;
	/**
	 * Depth of the element whose subtree is being ignored, or 0 when nothing is skipped; 0 can
	 * mark the idle state because startDocument raises depth to 1 before the first element.
	 */
	private int skipDepth;
	/**
	 * Name of the element whose text the next characters call stores; the branches that store text
	 * set it back to null, so only the first text chunk after a start tag is kept.
	 */
	private String currentField;
	/**
	 * Id read from the last tartist element or from the id attribute of a generic text element, -1
	 * when that element had none; characters passes it to the artist, label, genre and product
	 * setters of the track.
	 */
	private long trackArtistId;
	/**
	 * The art attribute of the last tartist element, passed to addArtist with its text.
	 */
	private String trackArtistName;
	/**
	 * Encoding attribute of the latest cover or thumbnail art element of a track, artist or
	 * product; all six share it, so characters reads it for the art element that set it.
	 */
	private String encoding;
	/**
	 * Encoding and type attributes of the last taudiosample element.
	 */
	private String audioEncoding;
	private String audioType;
	/**
	 * Chosen by the packet element and returned by getResponse; every switch below casts it to the
	 * class the packet element created, so that class's size() must return the code of its case.
	 */
	private Measurable response;
	/**
	 * Name of the packet element, used only to build error messages.
	 */
	private String currentElement;
	/**
	 * Objects under construction: each is created at its start tag, filled by characters and
	 * attached to its parent or the response in endElement, then set back to null.
	 */
	private Track track;
	private TrackInfo addOn;
	private ConfigRecord config;
	/**
	 * Texts of the param elements of the open chapi block, in document order; null until the first
	 * one.
	 */
	private Vector configValues;
	private AddOnProduct addOnProduct;
	private Artist artist;
	private LyricsInfo product;
	private TitledValue lyrics;
	/**
	 * SourceCatalog vector that receives finished subscription and credit entries; chosen by the
	 * most recent list container element.
	 */
	private Vector subscriptions;
	private ProductInfo subscription;
	private ChartEntry credit;
	/**
	 * Credit that serviceProduct elements are added to while a redeemAgainst element is open.
	 */
	private ChartEntry redeemTarget;
	private NamedValue serviceProduct;
	/**
	 * True between the start and end of a status element of a SourceCatalog packet; then only
	 * caption and description are read.
	 */
	private boolean inStatus;
	private Item advert;
	private Folder folder;
	/**
	 * Set when a registered packet starts and cleared by the first text chunk, which becomes the
	 * TextNode text.
	 */
	private boolean awaitingRegisteredText;

	/**
	 * Polled at each start tag, end tag and text chunk; may be null, in which case parsing cannot
	 * be cancelled.
	 */
	private ServiceRequest cancelListener;

	/**
	 * Elements whose text is captured by the generic branch at the end of trackElement, which also
	 * reads an optional numeric id; when an add-on is open, characters stores the text of plain
	 * and focus as its icon URLs, because it tries the add-on before the track.
	 */
	private static final String[] textElementNames = {
		"ttitle",
		"tsubtitle",
		"tlabel",
		"tparentgenre",
		"tsubgenre",
		"tproduct",
		"subject",
		"twitter",
		"message",
		"plain",
		"focus",
	};

	public ResponseXmlHandler(ServiceRequest cancelListener)
	{
		super();

		// Starts in the before-root state, with nothing skipped and no field pending.
		this.cancelListener = cancelListener;

		expectingRoot = true;
		sawShazamResponse = false;
		extendedFlag = false;
		depth = 0;
		skipDepth = 0;
		currentField = null;
	}

	public final Measurable getResponse()
	{
		// Null when no packet element was read, for example when the root had another name.
		return response;
	}

	public final boolean parse(String response) throws ErrorCodeException, UTFDataFormatException
	{
		// Turns the string into bytes with the platform default charset and parses them with this
		// handler, returning true on success. A NestedException2 from the handler, including
		// cancellation, becomes ErrorCodeException 1163, UTFDataFormatException passes through,
		// and any other throwable from parsing becomes ErrorCodeException 1195.
		try {
			// This call sits outside the inner try, so a throwable from it skips the conversions
			// below and is rethrown unchanged by the outer catch.
			ComponentFactory.create();
			try {
				ComponentFactory.createParser();

				ByteArrayInputStream in = new ByteArrayInputStream(response.getBytes());
				try {
					XmlParser.parse(in, this);
				} finally {
					try {
						// Close failures are ignored so they cannot replace the parser's own
						// exception or success.
						in.close();
					} catch (Throwable ee) {
					}
				}
				return true;
			} catch (NestedException2 ex) {
				throw new ErrorCodeException(1163, ex);
			} catch (UTFDataFormatException ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new ErrorCodeException(1195, ex);
			}
		} catch (Throwable ex) {
			// Everything reaching here, including the ErrorCodeExceptions built above, is rethrown
			// as the same object; sneakyThrow lets a Throwable leave a method that declares only
			// two checked types.
			throw sneakyThrow(ex);
		}
	}

	// Ignores everything nested below the current depth until that element ends.
	private void skipElement()
	{
		// The guard keeps an existing mark, so the outermost skipped element decides where
		// skipping ends.
		if (skipDepth == 0) {
			skipDepth = depth;
		}
	}

	private static long parseLong(String value)
	{
		// Returns -1 for null or non-numeric input instead of throwing, e.g. "12" gives 12 and "x"
		// gives -1.
		long v = -1L;
		if (value != null) {
			try {
				v = Long.parseLong(value);
			} catch (NumberFormatException ex) {
				v = -1L;
			}
		}
		return v;
	}

	public final void endDocument()
	{
		// Undoes the increment from startDocument.
		--depth;
	}

	public final void startDocument()
	{
		// Counts the document itself as a level, so the root element starts at depth 1.
		++depth;
	}

	public final void startElement(String elementName, StringMap attributes)
			throws NestedException2
	{
		// Checked before the try, so a cancelled start tag does not raise depth.
		if (cancelListener != null && cancelListener.isCancelled())
			throw new NestedException2("Cancelled 1");

		try {
			// Inside a skipped subtree nothing is read; the finally still raises depth so the
			// matching end tags balance.
			if (skipDepth != 0)
				return;

			// The root had another name, so each child of the root is skipped in turn and response
			// stays null.
			if (!expectingRoot && !sawShazamResponse) {
				skipElement();
				return;
			}

			if (expectingRoot) {
				// The root must carry attributes and a numeric timestamp; a missing timestamp
				// reaches Long.parseLong as null and is reported as invalid.
				if ("shazamResponse".equalsIgnoreCase(elementName)) {
					if (attributes.size() == 0) {
						throw new NestedException2("shazamResponse/HEADER has no attributes");
					}
					sawShazamResponse = true;
					String t = attributes.get("timestamp");
					try {
						timestamp = Long.parseLong(t);
					} catch (NumberFormatException ex) {
						throw new NestedException2("missing or invalid timestamp ["+t+"]");
					}
				}
				// Any first element ends root handling, even one with another name.
				expectingRoot = false;
			} else if (response == null) {
				// Request elements ahead of the packet element are skipped with their contents.
				if (elementName != null && elementName.equalsIgnoreCase("request")) {
					skipElement();
				} else {
					currentElement = elementName;
					if ("error".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2("error has no attributes");
						}
						String code = attributes.get("code");
						String message = attributes.get("message");
						String reference = attributes.get("reference");
						// Integer.parseInt throws NumberFormatException for a missing or
						// non-numeric code; that is not a NestedException2, so parse reports it as
						// ErrorCodeException 1195.
						response = new ServiceError(Integer.parseInt(code), message, reference);
					} else if ("RequestConfig1".equalsIgnoreCase(elementName)) {
						response = new ConfigResponse();
					} else if ("DoRecognition1".equalsIgnoreCase(elementName)) {
						response = new Bookmark();
					} else if ("RequestResults1".equalsIgnoreCase(elementName)) {
						response = new ResultsResponse();
					} else if ("RequestList1".equalsIgnoreCase(elementName)) {
						response = new ResultBatch();
					} else if ("RequestUserDetails1".equalsIgnoreCase(elementName)) {
						response = new SourceCatalog();
					} else if ("SubscribeUser1".equalsIgnoreCase(elementName)) {
						response = new RestartEvent();
					} else if ("UnsubscribeUser1".equalsIgnoreCase(elementName)) {
						response = new ResumeEvent();
					} else if ("RequestAddOns1".equalsIgnoreCase(elementName)) {
						response = new EntryList();
					} else if ("RequestAddOnPrices1".equalsIgnoreCase(elementName)) {
						response = new Section();
					} else if ("OrderAddOn1".equalsIgnoreCase(elementName)) {
						response = new FallbackError();
					} else if ("RequestAdvert1".equalsIgnoreCase(elementName)) {
						response = new TypedHolder();
					} else if ("RequestSmoid1".equalsIgnoreCase(elementName)) {
						response = new MediaEvent();
					} else if ("registered".equalsIgnoreCase(elementName)) {
						// Case 13 skips every child element, so the text is taken by characters
						// through awaitingRegisteredText, which is checked before the skip test
						// there.
						response = new TextNode();
						awaitingRegisteredText = true;
					} else {
						// Any other packet name stops parsing.
						throw new NestedException2("Invalid packet '"+elementName+"'");
					}
				}
			} else {
				// The body is read according to the packet type of the response.
				switch (response.size()) {
				case 1:
					// The elements element is only a container; each config element adds one key
					// and value pair.
					if ("elements".equalsIgnoreCase(elementName)) {
					} else if ("config".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"config"+" has no attributes");
						}
						String key = attributes.get("key");
						String value = attributes.get("value");
						ConfigResponse configResponse = (ConfigResponse)response;
						configResponse.put(key, value);
					} else {
						skipElement();
					}
					break;
				case 3:
					// The id attribute becomes the time offset, -1 when missing or non-numeric; a
					// type of grace, in any case, marks the bookmark done.
					if ("requestId".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"requestId"+" has no attributes");
						}
						Bookmark self = (Bookmark)response;
						self.setTimeOffset(parseLong(attributes.get("id")));
						String type = attributes.get("type");
						if (type != null) {
							if (type.equalsIgnoreCase("grace")) {
								self.markDone(true);
							}
						}
					} else {
						skipElement();
					}
					break;
				case 4:
					// Tracks and their children are read by trackElement; anything it rejects is
					// skipped with its subtree.
					if ("request".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"request"+" has no attributes");
						}
						parseLong(attributes.get("requestId"));
					} else if (!trackElement(elementName, attributes)) {
						skipElement();
					}
					break;
				case 5:
					// The four list containers are entered without action. Other names try
					// trackElement, then artistElement, then productElement; artistElement passes
					// unknown names to productElement only while an artist is open, and
					// productElement passes them to trackElement only while a product is open.
					if (!"list".equalsIgnoreCase(elementName)) {
						if (!"tracks".equalsIgnoreCase(elementName)) {
							if (!"artists".equalsIgnoreCase(elementName)) {
								if (!"products".equalsIgnoreCase(elementName)) {
									if (!trackElement(elementName, attributes)) {
										if (!artistElement(elementName, attributes)) {
											if (!productElement(elementName, attributes)) {
												skipElement();
											}
										}
									}
								}
							}
						}
					}
					break;
				case 6:
					{
						SourceCatalog self = (SourceCatalog)response;

						// Inside status only caption and description are read; this break leaves
						// the whole switch.
						if (inStatus) {
							if ("caption".equalsIgnoreCase(elementName)) {
								currentField = elementName;
							} else if ("description".equalsIgnoreCase(elementName)) {
								currentField = elementName;
							} else {
								skipElement();
							}
							break;
						}

						// Each list container selects the SourceCatalog vector that receives the
						// following entries and drops any subscription not yet closed.
						if ("availableSubscriptions".equalsIgnoreCase(elementName)) {
							subscription = null;
							subscriptions = self.getPrimaryItems();
						} else if ("activeSubscriptions".equalsIgnoreCase(elementName)) {
							subscription = null;
							subscriptions = self.getSecondaryItems();
						} else if ("subscriptions".equalsIgnoreCase(elementName)) {
							subscription = null;
							subscriptions = self.getExtraItems();
						} else if ("credits".equalsIgnoreCase(elementName)) {
							subscription = null;
							subscriptions = self.getEntries();
						} else if ("subscription".equalsIgnoreCase(elementName)) {
							if (attributes.size() == 0) {
								throw new NestedException2(currentElement+"/"+"subscription"+" has no attributes");
							}
							// The type attribute becomes the kind, typeId the title, url the
							// accept URL and unsub the URL, both URLs trimmed; endElement adds the
							// subscription to the selected vector.
							subscription = new ProductInfo();
							String amount = attributes.get("amount");
							String id = attributes.get("id");
							String renewalDate = attributes.get("renewalDate");
							DateUtil.parseTimestamp(renewalDate);
							String stateCode = attributes.get("stateCode");
							String stateDate = attributes.get("stateDate");
							DateUtil.parseTimestamp(stateDate);
							String state = attributes.get("state");
							String type = attributes.get("type");
							subscription.setKind(type);
							String typeId = attributes.get("typeId");
							subscription.setTitle(typeId);
							String typeName = attributes.get("typeName");
							subscription.setAcceptUrl(trimOrNull(attributes.get("url")));
							subscription.setUrl(trimOrNull(attributes.get("unsub")));
						} else if ("credit".equalsIgnoreCase(elementName)) {
							if (attributes.size() == 0) {
								throw new NestedException2(currentElement+"/"+"credit"+" has no attributes");
							}
							String id = attributes.get("id");
							String totalUnits = attributes.get("totalUnits");
							String availableUnits = attributes.get("availableUnits");
							String subscriptionId = attributes.get("subscriptionId");
							String expiryDate = attributes.get("expiryDate");
							// The credit is built whole from its attributes, with expiryDate
							// parsed by DateUtil, and is added to the selected vector when it
							// ends.
							credit = new ChartEntry(id, totalUnits, availableUnits, subscriptionId, DateUtil.parseTimestamp(expiryDate));
						} else if ("redeemAgainst".equalsIgnoreCase(elementName)) {
							// Service products inside redeemAgainst attach to the credit still
							// open; endElement clears the target when redeemAgainst ends.
							redeemTarget = credit;
						} else if ("serviceProduct".equalsIgnoreCase(elementName)) {
							if (attributes.size() == 0) {
								throw new NestedException2(currentElement+"/"+"serviceProduct"+" has no attributes");
							}
							String typeId = attributes.get("typeId");
							String typeName = attributes.get("typeName");
							// endElement adds this pair to the redeemAgainst credit when
							// serviceProduct closes.
							serviceProduct = new NamedValue(typeId, typeName);
							currentField = "serviceProduct";
						} else if ("description".equalsIgnoreCase(elementName)) {
							// Description and terms text is stored only on an open subscription;
							// outside one the element is skipped.
							if (subscription != null) {
								currentField = elementName;
							} else {
								skipElement();
							}
						} else if ("terms".equalsIgnoreCase(elementName)) {
							if (subscription != null) {
								// Terms may carry a url attribute, stored trimmed as the payment
								// URL.
								if (attributes.size() > 0) {
									subscription.setPaymentUrl(trimOrNull(attributes.get("url")));
								}
								currentField = elementName;
							} else {
								skipElement();
							}
						} else if ("status".equalsIgnoreCase(elementName)) {
							inStatus = true;
						} else {
							skipElement();
						}
					}
					break;
				case 7:
					// The element must carry attributes; every other child of this packet is
					// skipped.
					if ("subscribedTo".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"subscribedTo"+" has no attributes");
						}
						String subscriptionId = attributes.get("subscriptionId");
					} else
						skipElement();
					break;
				case 8:
					// The element must carry attributes; every other child of this packet is
					// skipped.
					if ("unsubscribedFrom".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"unsubscribedFrom"+" has no attributes");
						}
						String subscriptionId = attributes.get("subscriptionId");
					} else
						skipElement();
					break;
				case 9:
					// Each smoid starts a Folder whose id goes through parseLong, -1 when invalid;
					// addOns and addOn are read only inside a Folder, and content only inside an
					// add-on.
					if ("smoids".equalsIgnoreCase(elementName)) {
						folder = null;
					} else if ("smoid".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"smoid"+" has no attributes");
						}
						String smoid = attributes.get("id");
						long smoidValue = parseLong(smoid);
						String smoidType = attributes.get("type");
						folder = new Folder(smoidValue, smoidType);
						// Clearing the add-on makes content skip until an addOn of this smoid
						// starts.
						addOn = null;
					} else if ("addOns".equalsIgnoreCase(elementName)) {
						if (folder == null) {
							skipElement();
						}
					} else if ("addOn".equalsIgnoreCase(elementName)) {
						if (folder == null) {
							skipElement();
						} else {
							readAddOn(attributes);
						}
					} else if ("content".equalsIgnoreCase(elementName)) {
						if (addOn == null) {
							skipElement();
						} else {
							String mimeType = attributes.get("type");
							addOn.setMimeType(mimeType);
							currentField = elementName;
						}
					} else {
						skipElement();
					}
					break;
				case 10:
					// Each addOn becomes an AddOnProduct, added to the Section at its end tag;
					// terms text is consumed by characters without being stored.
					if ("addOns".equalsIgnoreCase(elementName)) {
						addOnProduct = null;
					} else if ("addOn".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"addOn"+" has no attributes");
						}
						long addOnId = parseLong(attributes.get("addOnId"));
						String amount = attributes.get("amount");
						addOnProduct = new AddOnProduct(addOnId, amount);
					} else if ("terms".equalsIgnoreCase(elementName)) {
						currentField = "terms";
					} else
						skipElement();
					break;
				case 11:
					// Order and fulfilment must carry attributes; fulfilment text is consumed by
					// characters without being stored.
					if ("order".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"order"+" has no attributes");
						}
						String codeValue = attributes.get("code");
					} else if ("fulfilment".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"fulfilment"+" has no attributes");
						}
						String mode = attributes.get("mode");
						String url = attributes.get("url");
						currentField = "fulfilment";
					} else
						skipElement();
					break;
				case 12:
					// Advert starts the Item; the image encoding attribute and the text of image
					// and location are stored on it, and endElement sets it on the TypedHolder.
					if ("advert".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"advert"+" has no attributes");
						}
						String id = attributes.get("id");
						advert = new Item(id);
					} else if ("image".equalsIgnoreCase(elementName)) {
						if (attributes.size() == 0) {
							throw new NestedException2(currentElement+"/"+"image"+" has no attributes");
						}
						String encoding = attributes.get("encoding");
						advert.setEncoding(encoding);
						currentField = elementName;
					} else if ("location".equalsIgnoreCase(elementName)) {
						currentField = elementName;
					} else if ("text".equalsIgnoreCase(elementName)) {
						currentField = elementName;
					} else
						skipElement();
					break;
				case 13:
						// Every child of a registered packet is skipped; its text arrives through
						// awaitingRegisteredText.
						skipElement();
					break;
				case 14:
					// Tracks, artists and products are tried first; lyrics starts a TitledValue
					// with empty text, and a content child of an open lyrics supplies the text.
					if (trackElement(elementName, attributes)) {
					} else if (artistElement(elementName, attributes)) {
					} else if (productElement(elementName, attributes)) {
					} else {
						boolean found = false;
						if ("lyrics".equalsIgnoreCase(elementName)) {
							if (attributes.size() == 0) {
								throw new NestedException2(currentElement+"/"+"track"+" has no attributes");
							}
							String id = attributes.get("id");
							lyrics = new TitledValue(id, "");
							found = true;
						} else if (lyrics != null) {
							if ("content".equalsIgnoreCase(elementName)) {
								currentField = elementName;
								found = true;
							}
						}
						if (!found) {
							skipElement();
						}
					}
					break;
				// Codes without a case here, such as the error packet, read none of their child
				// elements yet do not skip them.
				default:
					break;
				}
			}
		} finally {
			++depth;
		}
	}

	public final void characters(char[] ch, int start, int length) throws NestedException2
	{
		// Stores a text chunk on the object that currentField and the open holders point to; the
		// branch is chosen by response.size(), and the default branch serves the track, artist,
		// product, add-on, config and lyrics forms.
		if (cancelListener != null && cancelListener.isCancelled())
			throw new NestedException2("Cancelled 3");

		// Text before the packet element is ignored.
		if (response == null)
			return;

		// Taken ahead of the skip test because case 13 skips every child of the packet; only the
		// first chunk is kept.
		if (response.size() == 13 && awaitingRegisteredText) {
			awaitingRegisteredText = false;
			String text = new String(ch, start, length);
			((TextNode)response).setText(text);
		} else {
			// Text inside a skipped subtree is ignored.
			if (skipDepth != 0)
				return;

			String text = new String(ch, start, length);

			String trimmed;

			switch (response.size()) {
			case 2:
				{
					// Only the first text chunk seen while getExtra() is still null becomes the
					// extra text.
					ServiceError self = (ServiceError)response;

					String extra = self.getExtra();
					if (extra == null)
						self.setExtra(text);
				}
				break;
			case 6:
				if (inStatus) {
					// Whitespace-only chunks leave the field pending, so layout whitespace before
					// the caption or description text does not use it up.
					if (StringUtil.hasText(trimmed = text.trim())) {
						SourceCatalog self = (SourceCatalog)response;
						if ("caption".equalsIgnoreCase(currentField)) {
							self.setTitle(trimmed);
							currentField = null;
						} else if ("description".equalsIgnoreCase(currentField)) {
							// The status "description" text is stored through setSubtitle.
							self.setSubtitle(trimmed);
							currentField = null;
						}
					}
				} else {
					// Unlike the status branch, blank text still clears the field; trimOrNull
					// stores the text trimmed.
					if ("description".equalsIgnoreCase(currentField)) {
						if (subscription != null) {
							subscription.setDescription(trimOrNull(text));
						}
						currentField = null;
					} else if ("terms".equalsIgnoreCase(currentField)) {
						if (subscription != null) {
							subscription.setTerms(trimOrNull(text));
						}
						currentField = null;
					}
				}
				break;
			case 10:
				// Only clears the field; the terms text is not stored.
				if ("terms".equalsIgnoreCase(currentField)) {
					currentField = null;
				}
				break;
			case 11:
				// Only clears the field; the fulfilment text is not stored.
				if ("fulfilment".equalsIgnoreCase(currentField)) {
					currentField = null;
				}
				break;
			case 12:
				// Image text becomes the advert's image URL and location text its location; the
				// text element's text is not stored.
				if ("image".equalsIgnoreCase(currentField)) {
					if (advert != null) {
						advert.setImageUrl(text);
					}
					currentField = null;
				} else if ("location".equalsIgnoreCase(currentField)) {
					if (advert != null) {
						advert.setLocation(text);
					}
					currentField = null;
				} else if ("text".equalsIgnoreCase(currentField)) {
					currentField = null;
				}
				break;
			default:
				// Text goes to the first open holder in this order: config, add-on, track,
				// product, artist, lyrics. For the track, product, artist and lyrics holders a
				// field name they do not handle throws NestedException2, and their finally clears
				// the field either way.
				if (config != null) {
					if (currentField != null) {
						// Only names in lookupKeys select a setter, but the field is cleared
						// whatever the name.
						if (lookupKeys.containsKey(currentField)) {
							if (nameKey.equalsIgnoreCase(currentField)) {
								config.setName(text);
							} else if (idKey.equalsIgnoreCase(currentField)) {
								config.setId(text);
							} else if (installUrlKey.equalsIgnoreCase(currentField)) {
								config.setInstallUrl(text);
							} else if (urlKey.equalsIgnoreCase(currentField)) {
								config.setUrl(text);
							} else if (typeKey.equalsIgnoreCase(currentField)) {
								config.setType(text);
							} else if (actionKey.equalsIgnoreCase(currentField)) {
								config.setAction(text);
							} else if (userKey.equalsIgnoreCase(currentField)) {
								config.setUser(text);
							} else if (passwordKey.equalsIgnoreCase(currentField)) {
								config.setPassword(text);
							} else if (responseRequiredKey.equalsIgnoreCase(currentField)) {
								// Only the text true, in any case, gives true; untrimmed text such
								// as " true" gives false.
								config.setResponseRequired(text.equalsIgnoreCase("true"));
							} else if (paramKey.equalsIgnoreCase(currentField)) {
								// Each "param" adds one value, in document order. endElement turns
								// them into the config's parameter array when "chapi" closes.
								if (configValues == null) {
									configValues = new Vector(5);
								}
								configValues.addElement(text);
							}
						}
						currentField = null;
					}
				} else if (addOn != null) {
					// In the add-on branch a field other than these three stays set, unlike the
					// branches below.
					if ("content".equalsIgnoreCase(currentField)) {
						addOn.setContent(text);
						currentField = null;
					} else if ("plain".equalsIgnoreCase(currentField)) {
						addOn.setIconUrl(text);
						currentField = null;
					} else if ("focus".equalsIgnoreCase(currentField)) {
						addOn.setFocusIconUrl(text);
						currentField = null;
					}
				} else if (track != null && currentField != null) {
					try {
						if ("ttitle".equalsIgnoreCase(currentField)) {
							track.setTitle(text);
						} else if ("tsubtitle".equalsIgnoreCase(currentField)) {
							track.setArtist(text);
						} else if ("tlabel".equalsIgnoreCase(currentField)) {
							// Here trackArtistId is the id attribute of this same element, read by
							// trackElement's generic branch, or -1 without one; the genre and
							// product branches use it the same way.
							track.setLabelRef(trackArtistId, text);
						} else if ("tparentgenre".equalsIgnoreCase(currentField)) {
							track.setParentGenreRef(trackArtistId, text);
						} else if ("tsubgenre".equalsIgnoreCase(currentField)) {
							track.setSubGenreRef(trackArtistId, text);
						} else if ("message".equalsIgnoreCase(currentField)) {
							track.setShareMessage(text);
						} else if ("subject".equalsIgnoreCase(currentField)) {
							track.setShareSubject(text);
						} else if ("twitter".equalsIgnoreCase(currentField)) {
							track.setTweet(text);
						} else if ("tsnippet".equalsIgnoreCase(currentField)) {
							track.setSnippet(text);
						} else if ("tartist".equalsIgnoreCase(currentField)) {
							// Uses the id and art attributes read when this tartist element
							// started.
							track.addArtist(trackArtistId, text, trackArtistName);
						} else if ("tproduct".equalsIgnoreCase(currentField)) {
							track.setProductRef(trackArtistId, text);
						} else if ("taudiosample".equalsIgnoreCase(currentField)) {
							// The audio sample is stored only when its encoding attribute is url.
							if ("url".equalsIgnoreCase(audioEncoding)) {
								track.setAudioSample(audioType, text);
							}
						} else if ("tcoverart".equalsIgnoreCase(currentField)) {
							// Base64 art is stored only when at least 10 bytes decode, and decode
							// errors are ignored; url art keeps the text as it is, and any other
							// encoding stores nothing.
							if ("base64".equalsIgnoreCase(encoding)) {
								try {
									byte[] bytes = Base64.decode(text.getBytes());
									if (bytes.length >= 10) {
										track.setArtwork(bytes);
									}
								} catch (Throwable ee) {
								}
							} else if ("url".equalsIgnoreCase(encoding)) {
								track.setCoverArtUrl(text);
							}
						} else if ("tthumbart".equalsIgnoreCase(currentField)) {
							if ("base64".equalsIgnoreCase(encoding)) {
								try {
									byte[] bytes = Base64.decode(text.getBytes());
									if (bytes.length >= 10) {
										track.setThumbnail(bytes);
									}
								} catch (Throwable ee) {
								}
							} else if ("url".equalsIgnoreCase(encoding)) {
								track.setThumbArtUrl(text);
							}
						} else
							throw new NestedException2("What to do with ["+currentField+"] ("+text+")?");
					} finally {
						currentField = null;
					}
				} else if (product != null && currentField != null) {
					try {
						// Product fields; decoded product art is kept when at least one byte
						// results.
						if ("ptitle".equalsIgnoreCase(currentField)) {
							product.setTitle(text);
						} else if ("partist".equalsIgnoreCase(currentField)) {
							product.setArtist(text);
						} else if ("pparentgenre".equalsIgnoreCase(currentField)) {
							product.setGenre(text);
						} else if ("psubgenre".equalsIgnoreCase(currentField)) {
							product.setSubGenre(text);
						} else if ("pyear".equalsIgnoreCase(currentField)) {
							product.setYear(text);
						} else if ("plabel".equalsIgnoreCase(currentField)) {
							product.setLabel(text);
						} else if ("pcoverart".equalsIgnoreCase(currentField)) {
							if ("base64".equalsIgnoreCase(encoding)) {
								try {
									byte[] bytes = Base64.decode(text.getBytes());
									if (bytes.length > 0) {
										product.setArtwork(bytes);
									}
								} catch (Throwable ee) {
								}
							} else if ("url".equalsIgnoreCase(encoding)) {
								product.setCoverArtUrl(text);
							}
						} else if ("pthumbart".equalsIgnoreCase(currentField)) {
							if ("base64".equalsIgnoreCase(encoding)) {
								try {
									byte[] bytes = Base64.decode(text.getBytes());
									if (bytes.length > 0) {
										product.setThumbnail(bytes);
									}
								} catch (Throwable ee) {
								}
							} else if ("url".equalsIgnoreCase(encoding)) {
								product.setThumbArtUrl(text);
							}
						} else {
							throw new NestedException2("What to do with ["+currentField+"] ("+text+")?");
						}
					} finally {
						currentField = null;
					}
				} else if (artist != null && currentField != null) {
					try {
						// Both tartist and name set the artist's name.
						if ("tartist".equalsIgnoreCase(currentField)) {
							artist.setName(text);
						} else if ("name".equalsIgnoreCase(currentField)) {
							artist.setName(text);
						} else if ("acoverart".equalsIgnoreCase(currentField)) {
							if ("base64".equalsIgnoreCase(encoding)) {
								try {
									byte[] bytes = Base64.decode(text.getBytes());
									if (bytes.length > 0) {
										artist.setCoverArt(bytes);
									}
								} catch (Throwable ee) {
								}
							} else if ("url".equalsIgnoreCase(encoding)) {
								artist.setCoverArtUrl(text);
							}
						} else if ("athumbart".equalsIgnoreCase(currentField)) {
							if ("base64".equalsIgnoreCase(encoding)) {
								try {
									byte[] bytes = Base64.decode(text.getBytes());
									if (bytes.length > 0) {
										artist.setThumbArt(bytes);
									}
								} catch (Throwable ee) {
								}
							} else if ("url".equalsIgnoreCase(encoding)) {
								artist.setThumbArtUrl(text);
							}
						} else {
							throw new NestedException2("What to do with ["+currentField+"] ("+text+")?");
						}
					} finally {
						currentField = null;
					}
				} else if (lyrics != null && currentField != null) {
					try {
						// Only the content child of lyrics carries text for the lyrics holder.
						if ("content".equalsIgnoreCase(currentField)) {
							lyrics.setValue(text);
						} else {
							throw new NestedException2("What to do with ["+currentField+"] ("+text+")?");
						}
					} finally {
						currentField = null;
					}
				}
				break;
			}
		}
	}

	public final void endElement(String elementName) throws NestedException2
	{
		// Closes the element: lowers depth, ends a skip when depth returns to the mark, then
		// attaches whatever this end tag finishes; there is no skip test after that, so end tags
		// inside a skipped subtree also reach the switch.
		if (cancelListener != null && cancelListener.isCancelled())
			throw new NestedException2("Cancelled 2");

		--depth;
		// Example: an element skipped at depth 2 raises depth to 3 for its children; its own end
		// tag brings depth back to 2 here and skipping stops.
		if (skipDepth != 0 && skipDepth == depth) {
			skipDepth = 0;
		}

		if (response != null) {
			switch (response.size()) {
			case 6:
				// Inside status only the closing status tag matters. Otherwise finished
				// subscriptions and credits go to the vector chosen by the last list container,
				// and a serviceProduct goes to the credit of the open redeemAgainst.
				if (inStatus) {
					if ("status".equalsIgnoreCase(elementName)) {
						inStatus = false;
					}
				} else {
					if ("subscription".equalsIgnoreCase(elementName)) {
						if (subscriptions != null && subscription != null) {
							subscriptions.addElement(subscription);
							subscription = null;
						}
					} else if ("credit".equalsIgnoreCase(elementName)) {
						if (subscriptions != null && credit != null) {
							subscriptions.addElement(credit);
							credit = null;
						}
					} else if ("redeemAgainst".equalsIgnoreCase(elementName)) {
						redeemTarget = null;
					} else if ("serviceProduct".equalsIgnoreCase(elementName)) {
						if (redeemTarget != null && serviceProduct != null) {
							redeemTarget.addItem(serviceProduct);
							serviceProduct = null;
						}
					}
				}
				break;
			case 9:
				// A smoid's Folder joins the EntryList at its end tag, and an add-on joins the
				// open Folder; the add-on's config state is cleared with it.
				if ("smoid".equalsIgnoreCase(elementName)) {
					if (folder != null) {
						((EntryList)response).addEntry(folder);
						folder = null;
					}
				} else if ("addOn".equalsIgnoreCase(elementName)) {
					if (addOn != null) {
						if (folder != null) {
							folder.addChild(addOn);
						}
						addOn = null;
						config = null;
						configValues = null;
					}
				}
				break;
			case 10:
				if ("addOn".equalsIgnoreCase(elementName)) {
					// Each finished AddOnProduct is added to the Section in document order.
					if (addOnProduct != null) {
						((Section)response).addItem(addOnProduct);
						addOnProduct = null;
					}
				}
				break;
			case 12:
				// The advert becomes the TypedHolder's item when its element closes.
				if ("advert".equalsIgnoreCase(elementName)) {
					if (advert != null) {
						((TypedHolder)response).setItem(advert);
						advert = null;
					}
				}
				break;
			default:
				// Serves forms 4, 5 and 14, where an artist, track, product and lyrics can be open
				// at once; each holder is finished only by its own end tag.
				if (artist != null) {
					if ("artist".equalsIgnoreCase(elementName)) {
						// Artists are kept only in forms 5 and 14; in any other form the artist is
						// dropped.
						switch (response.size()) {
						case 5:
							((ResultBatch)response).addItem(artist);
							break;
						case 14:
							((MediaEvent)response).addArtist(artist);
							break;
						default:
							break;
						}
						artist = null;
					}
				}

				if (track != null) {
					if ("track".equalsIgnoreCase(elementName)) {
						// In form 14 a track inside an open product belongs to that product; forms
						// other than 4, 5 and 14 have nowhere to put a track and throw.
						switch (response.size()) {
						case 4:
							((ResultsResponse)response).addTrack(track);
							break;
						case 5:
							{
								ResultBatch self = (ResultBatch)response;
								self.addItem(track);
							}
							break;
						case 14:
							if (product != null) {
								product.addTrack(track);
							} else {
								((MediaEvent)response).addTrack(track);
							}
							break;
						default:
							throw new NestedException2("Have track for unknown "+response.size()+"?");
						}
						if (elementName.equalsIgnoreCase("extended")) {
							extendedFlag = false;
						}
						// Closing a track also ends any add-on it held.
						track = null;
						addOn = null;
					} else if ("addOn".equalsIgnoreCase(elementName)) {
						// The add-on is attached to the track only when isValid() approves it, and
						// is dropped either way.
						if (addOn != null) {
							if (track != null && addOn.isValid()) {
								track.addAddOn(addOn);
							}
							addOn = null;
						}
					} else if (chapiKey.equalsIgnoreCase(elementName)) {
						// Closing chapi copies the param texts, in order, into the config's params
						// and attaches the config to the open add-on; without an add-on the config
						// is discarded.
						if (config != null) {
							if (addOn != null) {
								if (configValues != null) {
									String[] values = new String[configValues.size()];
									configValues.copyInto(values);
									config.setParams(values);
								}
								addOn.setExtras(config);
							}
							config = null;
							configValues = null;
						}
					}
				}

				if (product != null) {
					if ("product".equalsIgnoreCase(elementName)) {
						switch (response.size()) {
						case 5:
							((ResultBatch)response).addItem(product);
							break;
						case 14:
							// In form 14 a product inside an open artist becomes one of the
							// artist's albums and takes the artist's name; otherwise it joins the
							// MediaEvent.
							if (artist != null) {
								product.setArtistOverride(artist.getName());
								artist.addAlbum(product);
							} else
								((MediaEvent)response).addProduct(product);
							break;
						default:
							break;
						}
						product = null;
					}
				}

				if (lyrics != null) {
					// Lyrics are kept only in form 14.
					if ("lyrics".equalsIgnoreCase(elementName)) {
						switch (response.size()) {
						case 14:
							((MediaEvent)response).addLyrics(lyrics);
							break;
						default:
							break;
						}
						lyrics = null;
					}
				}

				break;
			}
		}
	}

	private boolean trackElement(String elementName, StringMap attributes) throws NestedException2
	{
		// Reads the elements of a track and its add-ons, returning true when the element was
		// handled or deliberately skipped. Apart from tracks and track, nothing is accepted while
		// no track is open; inside a chapi block every element is claimed, key names setting
		// currentField and others being skipped.
		boolean found = false;

		if ("tracks".equalsIgnoreCase(elementName)) {
			found = true;
		} else if ("track".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"track"+" has no attributes");
			}
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric id, which
			// parse reports as ErrorCodeException 1195.
			int trackid = Integer.parseInt(attributes.get("id"));
			track = new Track(trackid);
			// A new track drops any add-on or config state left from the previous one.
			addOn = null;
			config = null;
			configValues = null;

			String discNumber = attributes.get("cd");
			track.setDiscNumber(discNumber);

			String smoid = attributes.get("smoid");
			// An empty smoid attribute is stored as null, the same as a missing one.
			if (smoid == null || "".equals(smoid)) {
				smoid = null;
			}
			track.setSmoid(smoid);
			found = true;
		} else if (track == null) {
		} else if (config != null) {

			if (stringsKey.equalsIgnoreCase(elementName)) {
				found = true;
			} else {
				// Lower-casing matches the lower-cased lookupKeys, so ResponseRequired and
				// responserequired select the same setter in characters.
				String s = elementName.toLowerCase();
				if (lookupKeys.containsKey(s)) {
					currentField = s;
					found = true;
				} else {
					// Unknown elements in a chapi block are skipped yet reported as handled, so no
					// other handler sees them.
					skipElement();
					found = true;
				}
			}
		} else if ("tgenre".equalsIgnoreCase(elementName)) {
			found = true;
		} else if ("tartists".equalsIgnoreCase(elementName)) {
			found = true;
		} else if ("addOns".equalsIgnoreCase(elementName)) {
			found = true;
		} else if (chapiKey.equalsIgnoreCase(elementName)) {
			config = new ConfigRecord();
			found = true;
		} else if ("icon".equalsIgnoreCase(elementName)) {
			// An icon outside an add-on is skipped; inside one it must carry attributes, and its
			// version attribute is read as a number.
			if (addOn == null) {
				skipElement();
				found = true;
			} else {

				if (attributes.size() == 0) {
					throw new NestedException2(currentElement+"/"+"icon"+" has no attributes");
				}
				String version = attributes.get("version");
				int iconVersion = 0;
				if (version != null) {
					try {
						// A missing or non-numeric version gives version 0.
						iconVersion = Integer.parseInt(version);
					} catch (NumberFormatException ex) {
					}
				}
				addOn.setIconVersion(iconVersion);
				found = true;
			}
		} else if ("extended".equalsIgnoreCase(elementName)) {
			extendedFlag = true;
			found = true;
		} else if ("shareId".equalsIgnoreCase(elementName)) {
			// shareId is accepted only after an extended element has been seen; otherwise it is
			// skipped.
			if (extendedFlag) {
				found = true;
			} else {
				skipElement();
				found = true;
			}
		} else if ("tartist".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"tartist"+" has no attributes");
			}
			// The id must be numeric: Long.parseLong throws for a missing or non-numeric value.
			trackArtistId = Long.parseLong(attributes.get("id"));
			trackArtistName = attributes.get("art");
			currentField = elementName;
			found = true;
		} else if ("tsnippet".equalsIgnoreCase(elementName)) {
			currentField = elementName;
			found = true;
		} else if ("tcoverart".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"tcoverart"+" has no attributes");
			}
			// Records the encoding that characters uses to decode this art element's text.
			encoding = attributes.get("encoding");
			currentField = elementName;
			found = true;
		} else if ("tthumbart".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"tthumbart"+" has no attributes");
			}
			encoding = attributes.get("encoding");
			currentField = elementName;
			found = true;
		} else if ("taudiosample".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"taudiosample"+" has no attributes");
			}
			audioEncoding = attributes.get("encoding");
			audioType = attributes.get("type");
			currentField = elementName;
			found = true;
		} else if ("addOn".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"addOn"+" has no attributes");
			}
			readAddOn(attributes);
			found = true;
		} else if (addOn != null && "content".equalsIgnoreCase(elementName)) {
			String mimeType = attributes.get("type");
			addOn.setMimeType(mimeType);
			currentField = elementName;
			found = true;
		} else {
			// Generic text elements: a name from textElementNames becomes the pending field.
			for (int i = 0; i < textElementNames.length; ++i) {
				if (textElementNames[i].equalsIgnoreCase(elementName)) {
					currentField = elementName;
					break;
				}
			}
			if (currentField != null) {
				trackArtistId = -1L;
				// The optional id attribute feeds trackArtistId for the setters in characters;
				// without it the value is -1, and a non-numeric id throws NumberFormatException.
				if (attributes.size() > 0) {
					String id = attributes.get("id");
					if (id != null) {
						trackArtistId = Long.parseLong(id);
					}
				}
				found = true;
			}
		}

		return found;
	}

	private boolean artistElement(String elementName, StringMap attributes) throws NestedException2
	{
		// Reads an artist element and its children; the other names are recognised only while an
		// artist is open, and names it does not handle go on to productElement.
		boolean found = false;

		if ("artists".equalsIgnoreCase(elementName)) {
			found = true;
		} else if ("artist".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"track"+" has no attributes");
			}
			// Integer.parseInt throws for a missing or non-numeric id; the artist starts with
			// empty strings and its name comes from a later name or tartist element.
			int artistid = Integer.parseInt(attributes.get("id"));
			artist = new Artist(artistid, "", "");
			found = true;
		} else if (artist == null) {
		} else if ("name".equalsIgnoreCase(elementName)) {
			currentField = elementName;
			found = true;
		} else if ("acoverart".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"acoverart"+" has no attributes");
			}
			encoding = attributes.get("encoding");
			currentField = elementName;
			found = true;
		} else if ("athumbart".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"athumbart"+" has no attributes");
			}
			encoding = attributes.get("encoding");
			currentField = elementName;
			found = true;
		} else {
			found = productElement(elementName, attributes);
		}

		return found;
	}

	private boolean productElement(String elementName, StringMap attributes) throws NestedException2
	{
		// Reads a product element and its children; the other names are recognised only while a
		// product is open, and names it does not handle go on to trackElement.
		boolean found = false;

		if ("products".equalsIgnoreCase(elementName)) {
			found = true;
		} else if ("product".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"track"+" has no attributes");
			}
			int productid = Integer.parseInt(attributes.get("id"));
			product = new LyricsInfo(productid, "", "");
			found = true;
		} else if (product == null) {
		} else if ("ptitle".equalsIgnoreCase(elementName)) {
			currentField = elementName;
			found = true;
		} else if ("partists".equalsIgnoreCase(elementName)) {
			found = true;
		} else if ("partist".equalsIgnoreCase(elementName)) {
			currentField = elementName;
			found = true;
		} else if ("pyear".equalsIgnoreCase(elementName)) {
			currentField = elementName;
			found = true;
		} else if ("pgenre".equalsIgnoreCase(elementName)) {
			// pgenre is only a container for the two genre elements.
			found = true;
		} else if ("pparentgenre".equalsIgnoreCase(elementName)) {
			currentField = elementName;
			found = true;
		} else if ("psubgenre".equalsIgnoreCase(elementName)) {
			found = true;
			currentField = elementName;
		} else if ("plabel".equalsIgnoreCase(elementName)) {
			currentField = elementName;
			found = true;
		} else if ("pcoverart".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"pcoverart"+" has no attributes");
			}
			encoding = attributes.get("encoding");
			currentField = elementName;
			found = true;
		} else if ("pthumbart".equalsIgnoreCase(elementName)) {
			if (attributes.size() == 0) {
				throw new NestedException2(currentElement+"/"+"pthumbart"+" has no attributes");
			}
			encoding = attributes.get("encoding");
			currentField = elementName;
			found = true;
		} else {
			found = trackElement(elementName, attributes);
		}

		return found;
	}

	private void readAddOn(StringMap attributes)
	{
		// Builds the TrackInfo for an addOn from its attributes; addOnId and typeId go through
		// Long.parseLong, so a missing or non-numeric value throws NumberFormatException.
		String addOnId = attributes.get("addOnId");
		String typeId = attributes.get("typeId");
		String typeName = attributes.get("typeName");
		String providerName = attributes.get("providerName");
		String checknokiajms = attributes.get("checknokiajms");
		addOn = new TrackInfo(Long.parseLong(addOnId), providerName, Long.parseLong(typeId), typeName, checknokiajms);
		// Drops any config left from an earlier chapi block so it cannot attach to this add-on.
		config = null;
	}
	private static String trimOrNull(String s)
	{
		// Trims the text, passing null through unchanged.
		return s == null ? s : s.trim();
	}

	// Rethrows any throwable without it having to be declared.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
		// RuntimeException return type is never produced and only lets callers write throw
		// sneakyThrow(ex).
		throw (T) thrown;
	}
}
