/*
 * Pairs an integer code with a message, replacing a null message with "?".
 */
package unnamed;

public final class CodeMessage {

	public int code;
	public String message;
	
	public CodeMessage(String message, int code) {
		this.message = message == null ? "?" : message;
		this.code = code;
	}
}
