/*
 * Holds one catalog product's fields, plus predicates that MainScreen uses to choose between
 * opening a URL and sending a request.
 */
package unnamed;

public final class ProductInfo {
	private String url;
	private String title;
	private String description;
	private String terms;
	private String paymentUrl;

	private String acceptUrl;
	private String kind;

	public final String getKind() {
		return kind;
	}

	public final void setKind(String kind) {
		this.kind = kind;
	}
	
	/**
	 * Only a kind of "SUB", in any letter case, counts; null gives false.
	 */
	public final boolean isSubscription() {
		if (this.kind != null && this.kind.equalsIgnoreCase("SUB"))
			return true;
		return false;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final String getDescription() {
		return description;
	}
	
	public final void setDescription(String description) {
		this.description = description;
	}
	
	public final boolean hasPaymentUrl() {
		return paymentUrl != null;
	}
	
	/**
	 * True when either a payment URL or a terms text is present, so a payment URL alone is enough.
	 */
	public final boolean hasTerms() {
		return paymentUrl != null || terms != null;
	}
	
	public final void setTerms(String terms) {
		this.terms = terms;
	}
	
	public final String getPaymentUrl() {
		return paymentUrl;
	}
	
	public final void setPaymentUrl(String url) {
		this.paymentUrl = url;
	}
	
	public final boolean hasAcceptUrl() {
		return acceptUrl != null;
	}
	
	/**
	 * Any URL containing "://" counts as absolute, wherever the sequence occurs.
	 */
	public final boolean hasAbsoluteUrl() {
		return url != null && url.indexOf("://") > -1;
	}

	/**
	 * False only for a non-null URL without "://" that equals "null" ignoring case. For example,
	 * "NULL" gives false, while null and "abc" give true.
	 */
	public final boolean isUrlSet() {
		if(hasAbsoluteUrl()) return true;
		if (url == null) return true;
		if(!url.equalsIgnoreCase("null")) return true;
		return false;
	}
	
	public final String getAcceptUrl() {
		return acceptUrl;
	}
	
	public final void setAcceptUrl(String url) {
		this.acceptUrl = url;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final void setUrl(String url) {
		this.url = url;
	}
}
