/*
 * Feeds reply XML strings to ResponseXmlHandler and checks the response object built for each
 * packet type, the error codes raised for malformed roots and packets, and the ServiceError
 * predicates the screens act on. The parse helper runs one document and returns getResponse;
 * packet wraps a body in a root carrying the timestamp the handler requires, and failureCode turns
 * an ErrorCodeException into its code. One test calls the handler's callbacks directly, and one
 * checks WmlParser.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Server replies as the parser reads them (packet rules of the service map, reply XML format). */
public class ResponseXmlHandlerTest {

	private static Measurable parse(String xml) throws Exception {
		ResponseXmlHandler handler = new ResponseXmlHandler(null);
		handler.parse(xml);
		return handler.getResponse();
	}

	private static Measurable packet(String body) throws Exception {
		return parse("<shazamResponse timestamp=\"1300000000000\">" + body + "</shazamResponse>");
	}

	private static int failureCode(String xml) throws Exception {
		try {
			parse(xml);
		} catch (ErrorCodeException e) {
			return e.getCode();
		}
		// Reaching here means the document parsed, which fails the test; the return after fail
		// only satisfies the compiler, as fail throws.
		fail("parsed: " + xml);
		return 0;
	}

	@Test
	public void configPacketKeepsKeyValuesAndSkipsUnknownElements() throws Exception {
		ConfigResponse config = (ConfigResponse) packet("<request id=\"1\"/><RequestConfig1><elements>"
				+ "<config key=\"guid\" value=\"dev-1\"/><config key=\"service\" value=\" svc \"/></elements>"
				+ "<other><config key=\"hidden\" value=\"x\"/></other></RequestConfig1>");
		assertEquals("dev-1", config.getValue("guid"));
		// getNonEmpty gives the value trimmed: " svc " comes back as "svc".
		assertEquals("svc", config.getNonEmpty("service"));
		// A key that is absent or not a number gives the caller's default.
		config.put("count", "x");
		assertEquals(7, config.getInt("count", 7));
		assertEquals(7, config.getInt("absent", 7));
		// The config under <other> sits outside <elements> and is not kept.
		assertNull(config.getValue("hidden"));
		// A request echo with children is skipped whole, before the packet that chooses the reply.
		config = (ConfigResponse) packet("<request><config key=\"guid\" value=\"echo\"/></request>"
				+ "<RequestConfig1><elements><config key=\"guid\" value=\"dev-1\"/></elements></RequestConfig1>");
		assertEquals("dev-1", config.getValue("guid"));
	}

	@Test
	public void errorPacketAndThePredicatesTheScreensActOn() throws Exception {
		ServiceError error = (ServiceError) packet("<error code=\"16001\" message=\"re-register\" reference=\"r\">more</error>");
		assertEquals(16001, error.getErrorCode());
		assertEquals("re-register", error.getMessage());
		assertEquals("more", error.getExtra());
		assertTrue(error.isRetryable());
		assertTrue(new ServiceError(16002, null, null).isRetryable());
		// Of 16000, 16001 and 16002, only 16000 is not retryable.
		assertFalse(new ServiceError(16000, null, null).isRetryable());
		// BaseScreen.handleLoadError: severe, payment failed or pending reset the config.
		assertTrue(new ServiceError(16052, null, null).isSevere() && new ServiceError(16110, null, null).isSevere());
		assertTrue(new ServiceError(16050, null, null).isPaymentFailed() && new ServiceError(16051, null, null).isPaymentPending());
		assertTrue(new ServiceError(16060, null, null).isLimitReached());
		// isRecoverable is the "may try again" flag of the message box; isInformational means a code up to 99.
		assertTrue(new ServiceError(16000, null, null).isRecoverable());
		assertFalse(new ServiceError(1195, null, null).isRecoverable());
		assertTrue(new ServiceError(99, null, null).isInformational());
		assertFalse(new ServiceError(100, null, null).isInformational());
	}

	@Test
	public void textTakenFromTheChunkOffsetTheParserGives() throws Exception {
		ResponseXmlHandler handler = new ResponseXmlHandler(null);
		StringMap attributes = new StringMap();
		attributes.put("timestamp", "1");
		// Calls the callbacks by hand in the order a parser would: document start, root with its
		// timestamp, then the error element.
		handler.startDocument();
		handler.startElement("shazamResponse", attributes);
		attributes.clear();
		attributes.put("code", "16000");
		handler.startElement("error", attributes);
		// Offset 7 skips the seven characters of "<error>" and length 4 covers "more"; the extra
		// text must come from that slice, not from the whole array.
		handler.characters("<error>more</error>".toCharArray(), 7, 4);
		assertEquals("more", ((ServiceError) handler.getResponse()).getExtra());
	}

	@Test
	public void wmlPageGivesOnlyTheGoOfItsEnterForwardEvent() throws Exception {
		WmlParser parser = new WmlParser();
		parser.parseDocument("<wml><card><onevent type=\"onenterforward\"><noop/></onevent>"
				+ "<p><anchor><go href=\"http://other/\"/></anchor></p></card></wml>");
		// The only go sits inside an anchor, while the onenterforward event holds a noop, so no
		// URL is taken.
		assertNull(parser.getUrl());
	}

	@Test
	public void rootAndPacketFailures() throws Exception {
		// A root with a version but no timestamp fails with 1163, as does a root with no
		// attributes.
		assertEquals(1163, failureCode("<shazamResponse version=\"2\"><error code=\"1\"/></shazamResponse>"));
		assertEquals(1163, failureCode("<shazamResponse><error code=\"1\"/></shazamResponse>"));
		// An unknown packet name also gives 1163.
		assertEquals(1163, failureCode("<shazamResponse timestamp=\"1\"><Unknown1/></shazamResponse>"));
		// A non-numeric error code or track id gives 1195 instead.
		assertEquals(1195, failureCode("<shazamResponse timestamp=\"1\"><error code=\"x\"/></shazamResponse>"));
		assertEquals(1195, failureCode("<shazamResponse timestamp=\"1\"><RequestResults1><track id=\"T1\"/></RequestResults1></shazamResponse>"));
		// A field the track does not know, such as an add-on's <plain> outside an add-on.
		assertEquals(1163, failureCode("<shazamResponse timestamp=\"1\"><RequestResults1><track id=\"1\"><plain>x</plain></track></RequestResults1></shazamResponse>"));
		// A root of another name gives no response and no exception.
		assertNull(parse("<otherResponse timestamp=\"1\"><error code=\"1\"/></otherResponse>"));
	}

	@Test
	public void resultsPacketReadsEveryTrackField() throws Exception {
		ResultsResponse results = (ResultsResponse) packet("<RequestResults1><request requestId=\"5\"/><tracks>"
				+ "<track id=\"42\" cd=\"2\" smoid=\"track:42\"><ttitle>Title</ttitle><tsubtitle>Artist line</tsubtitle>"
				+ "<tartists><tartist id=\"7\" art=\"a\">Name</tartist></tartists><tproduct id=\"3\">Album</tproduct>"
				+ "<tlabel id=\"4\">Label</tlabel><tgenre><tparentgenre id=\"1\">Rock</tparentgenre><tsubgenre id=\"2\">Indie</tsubgenre></tgenre>"
				+ "<message>credit</message><subject>notes</subject><twitter>share text</twitter></track>"
				+ "<track id=\"43\" smoid=\"\"><tartists><tartist id=\"8\">One</tartist><tartist id=\"9\">Two</tartist></tartists></track>"
				+ "</tracks></RequestResults1>");
		Track first = results.getTrack(0);
		assertEquals(42, first.getTrackId());
		assertEquals("Title", first.getDisplayName());
		assertEquals("Artist line", first.getArtistText());
		assertEquals("Album", first.getProductName());
		assertEquals("Label", first.getLabelName());
		assertEquals("Indie", first.getGenreName());
		assertEquals("credit", first.getShareMessage());
		assertEquals("notes", first.getShareSubject());
		assertEquals("share text", first.getTweet());
		assertEquals("track:42", first.getSmoid());
		// The cd attribute is kept as the string "2".
		assertEquals("2", first.getDiscNumber());
		Track second = results.getTrack(1);
		assertEquals(43, second.getTrackId());
		// An empty smoid attribute is read as null.
		assertNull(second.getSmoid());
		// With no tsubtitle, several artists are joined with " / ".
		assertEquals("One / Two", second.getArtistText());
	}

	@Test
	public void smoidPacketHoldsItsOneTopLevelItem() throws Exception {
		Object product = ((MediaEvent) packet("<RequestSmoid1><product id=\"6\"><ptitle>Album</ptitle>"
				+ "<tracks><track id=\"1\"><ttitle>Song</ttitle></track></tracks></product></RequestSmoid1>")).getPayload();
		// A top-level product becomes a LyricsInfo whose tracks hold the nested track list.
		assertEquals("Album", ((LyricsInfo) product).getTitle());
		assertEquals("Song", ((LyricsInfo) product).getTracks()[0].getDisplayName());

		Object artist = ((MediaEvent) packet("<RequestSmoid1><artist id=\"5\"><name>Band</name>"
				+ "<products><product id=\"6\"><ptitle>Album</ptitle></product></products></artist></RequestSmoid1>")).getPayload();
		assertEquals("Band", ((Artist) artist).getName());
		// An artist's products become its albums.
		assertEquals("Album", ((Artist) artist).getAlbums()[0].getTitle());

		Object lyrics = ((MediaEvent) packet("<RequestSmoid1><lyrics id=\"9\"><content>la la</content></lyrics></RequestSmoid1>")).getPayload();
		assertEquals("la la", ((TitledValue) lyrics).getValue());
		// A packet with no item gives a null payload.
		assertNull(((MediaEvent) packet("<RequestSmoid1/>")).getPayload());
	}
}
