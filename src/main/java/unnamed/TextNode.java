package unnamed;

/**
 * Holds a text string and reports a fixed size of 13.
 */
public final class TextNode extends Measurable {

	private String text;
	
	public final int size() {
		return 13;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}
	
}
