package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads one image with an HTTP GET of an absolute URL. Posts 0 on start, 1 with the content
 * length, 2 once the body is read, then either 3 with a ByteBlock of the bytes (null for an empty
 * body) or 4 with the failure, and always 5 last.
 */
final class FetchThread extends Worker {

	private final String url;

	/**
	 * The flag argument is not used.
	 */
	FetchThread(TaskListener listener, String url, boolean flag) {
		super(listener);
		this.url = url;
	}

	protected final void doWork() {
		HttpConnection connection = null;
		try {
			post(0, null);
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("Connection", "close");
			int status = connection.getResponseCode();
			// Posted before the status check, so 1 arrives even for a failed status. getLength
			// gives -1 when the length is unknown.
			post(1, new Integer((int) connection.getLength()));
			if (status != HttpConnection.HTTP_OK) {
				// Returning still runs the finally block, so 5 follows.
				post(4, new ErrorCodeException(1305, String.valueOf(status)));
				return;
			}
			byte[] data = HttpUtil.readResponseBytes(this, connection);
			post(2, null);
			post(3, data == null ? null : new ByteBlock(url, HttpUtil.getMimeType(connection.getType()), data));
		} catch (Throwable t) {
			// Catching Throwable turns errors, too, into event 4.
			post(4, t);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable t) {
				}
			}
			// In finally, so 5 is posted on every path, after any 4.
			post(5, null);
		}
	}
}
