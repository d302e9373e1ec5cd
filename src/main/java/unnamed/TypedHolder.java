/*
 * Holds one Item reference, set and read as is, and always reports a size of 12.
 */
package unnamed;

public final class TypedHolder extends Measurable {

	private Item item;

	public TypedHolder() {
	}

	public final int size() {
		return 3 * 4;
	}

	public final void setItem(Item item) {
		this.item = item;
	}

	public final Item getItem() {
		return this.item;
	}


}
