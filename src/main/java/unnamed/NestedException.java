/*
 * Exception whose message joins an optional text, the XML parser position and the nested cause,
 * and whose printStackTrace prints that message before the cause's own trace while holding the
 * System.err lock.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public final class NestedException extends Exception {
	private Throwable cause;
	public NestedException(String message) {
		super(message);
	}
	public NestedException(String s, XmlPullParser p, Throwable nested) {
		super((s == null ? "" : (s + " ")) + (p == null ? "" : ("(position:" + p.getPositionDescription() 
				+ ") ")) +  ((nested == null) ? "" : ("caused by: " + String.valueOf(nested)))
						);
		this.cause = nested;
	}
	public final void printStackTrace() {
		if (cause == null) {
			super.printStackTrace();
		} else {
			synchronized (System.err) {
				System.err.println(super.getMessage() + "; nested exception is:");
				cause.printStackTrace();
			}
		}
	}

}
