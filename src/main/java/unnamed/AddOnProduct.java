package unnamed;

/**
 * An add-on product with its price, as sent in an add-on price response.
 */
public final class AddOnProduct {

	/**
	 * No getters. An instance only holds the values it was built with.
	 */
	private long id;

	private String amount;

	public AddOnProduct(long id, String amount) {
		this.id = id;
		this.amount = amount;
	}
}
