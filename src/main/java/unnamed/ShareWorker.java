package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the Twitter API with HTTP Basic authentication. Mode 0 checks the user name and
 * password; mode 1 posts the text as a status of that user. The API base URL is string resource
 * 2050. Posts 65520 on start, 65522 before connecting, 65523 once the request is sent and 65528
 * once the reply has come, then one of 65527 (done), 65525 (rejected: HTTP 401) or 65526 (any
 * other failure).
 */
final class ShareWorker extends Worker {

	private final String text;

	private final int mode;

	private final String user;

	private final String password;

	ShareWorker(TaskListener listener, String text, int mode, String user, String password) {
		super(listener);
		this.text = text;
		this.mode = mode;
		this.user = user;
		this.password = password;
	}

	protected final void doWork() {
		HttpConnection connection = null;
		// Failure is the default, so any status other than 200 or 401 also ends as 65526, 403 and
		// 500 included.
		int result = 65526;
		try {
			post(65520, null);
			String baseUrl = AppConfig.getResources().getString((short) 2050);
			// Example: user "a" and password "b" encode "a:b" to "YTpi".
			String credentials = new String(Base64.encode((user + ":" + password).getBytes("UTF-8")));
			post(65522, null);
			if (mode == 0) {
				connection = (HttpConnection) Connector.open(baseUrl + "account/verify_credentials.xml");
				connection.setRequestMethod(HttpConnection.GET);
				connection.setRequestProperty("Authorization", "Basic " + credentials);
			} else {
				// Content-Length counts the UTF-8 bytes of the encoded body, not its characters.
				byte[] body = ("status=" + StringUtil.urlEncode(text)).getBytes("UTF-8");
				connection = (HttpConnection) Connector.open(baseUrl + "statuses/update.xml");
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Authorization", "Basic " + credentials);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream out = connection.openOutputStream();
				try {
					out.write(body);
				} finally {
					// The stream is closed before getResponseCode reads the reply.
					out.close();
				}
			}
			post(65523, null);
			int status = connection.getResponseCode();
			post(65528, null);
			if (status == HttpConnection.HTTP_OK) {
				result = 65527;
			} else if (status == HttpConnection.HTTP_UNAUTHORIZED) {
				result = 65525;
			}
		} catch (Throwable t) {
			result = 65526;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable t) {
				}
			}
		}
		// The result is posted exactly once, after the connection is closed.
		post(result, null);
	}
}
