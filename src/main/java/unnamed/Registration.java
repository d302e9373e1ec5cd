package unnamed;

/**
 * The messages the server sends with a configuration response. Kept in memory only; every field
 * stays null until the server sends it.
 */
final class Registration {

	/** Param "messageok". */
	String regMessageText;

	/** Param "messageko". */
	String messageKo;

	/** Param "upgrade". */
	String upgradeMessage;

	/** Param "messageurly". */
	String messageUrlY;

	/** Param "messageurln". */
	String messageUrlN;

	/** Param "messageurl". */
	String messageUrl;

	/** Param "regurl". */
	String regUrl;
}
