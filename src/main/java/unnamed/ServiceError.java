/*
 * Carries a numeric service error code and message, with predicates that classify the code.
 * isInformational and isRecoverable defer to ErrorCodeException's static checks.
 */
package unnamed;

public final class ServiceError extends Measurable {
	
	private int errorCode;
	private String detail;
	private String extra;
	
	
	public ServiceError(int code, String message, String data) {
		errorCode = code;
		detail = message;
	}
	
	public final int size() {
		return 2;
	}

	public final void setExtra(String message) {
		extra = message;
	}
	
	/**
	 * MainScreen reacts to either of these two codes by reloading the configuration instead of
	 * showing an error.
	 */
	public final boolean isRetryable() {
		return errorCode == 16001 || errorCode == 16002;
	}
	
	public final boolean isPaymentFailed() {
		return errorCode == 16050;
	}

	public final boolean isPaymentPending() {
		return errorCode == 16051;
	}

	public final boolean isLimitReached() {
		return errorCode == 16060;
	}

	/**
	 * Two distinct codes count as severe.
	 */
	public final boolean isSevere() {
		return errorCode == 16110 || errorCode == 16052;
	}
	
	public final boolean isGeneral() {
		return errorCode == 16000;
	}

	public final boolean isInformational() {
		return ErrorCodeException.isInformationalCode(errorCode);
	}
	
	public final boolean isRecoverable() {
		return ErrorCodeException.isRecoverableCode(errorCode);
	}
	
	public final int getErrorCode() {
		return errorCode;
	}
	
	public final String getMessage() {
		return detail;
	}
	
	public final String getExtra() {
		return extra;
	}
}
