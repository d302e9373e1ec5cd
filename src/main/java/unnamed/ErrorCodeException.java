package unnamed;

/**
 * The code lists overlap. Several codes, such as 1165 and 1304, are both retryable and fatal, so
 * isRetryableCode and isRecoverableCode can disagree.
 */
public final class ErrorCodeException extends Exception
{
  /**
   * Error codes for which isRetryableCode() returns true.
   */
  private final static int[] retryCodes = new int[]
  {
    1161, 1162, 1163, 1164, 1165, 1169, 1170, 1171, 1304, 1197, 1174, 1168,
    1199, 1195, 1194, 1193
  };

  /**
   * Error codes for which isRecoverableCode() returns false.
   */
  private final static int[] fatalCodes = new int[]
  {
    2, 1202, 1204, 1219, 1174, 1165, 1169, 1170, 1171, 1168, 1192, 1193,
    1199, 1195, 1194, 1304, 1197, 1196
  };

  /**
   * Error codes indicating network failures.
   */
  private final static int[] networkCodes = new int[]
  {
    1200, 1202, 1203, 1204, 1219, 16022, 16030, 16031, 16032
  };

  /**
   * Returns whether the given error code indicates an operation which can
   * be retried.
   *
   * @param errorCode the error code
   *
   * @return whether the error indicates a retryable condition
   */
  public static boolean isRetryableCode(int errorCode)
  {
    for (int i = 0; i < retryCodes.length; i++) {
      if (errorCode == retryCodes[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whether the given error code indicates an operation which can
   * be attempted again.
   *
   * @param errorCode the error code
   *
   * @return whether the error indicates a recoverable condition
   */
  public static boolean isRecoverableCode(int errorCode)
  {
    for (int i = 0; i < fatalCodes.length; i++) {
      if (errorCode == fatalCodes[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns whether the given error code indicates an informative condition.
   *
   * @param errorCode the error code
   *
   * @return whether the code is at most 99
   */
  public static boolean isInformationalCode(int errorCode)
  {
    return (errorCode <= 99);
  }

  /**
   * Returns whether the given error code represents a network failure.
   *
   * @param errorCode the error code
   *
   * @return whether the error indicates a network failure
   */
  public static boolean isNetworkCode(int errorCode)
  {
    for (int i = 0; i < networkCodes.length; i++) {
      if (errorCode == networkCodes[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whether the given error code indicates an authorization error.
   *
   * @param errorCode the error code
   *
   * @return whether the error code is 2
   */
  public static boolean isAuthError(int errorCode)
  {
    return (errorCode == 2);
  }

  /**
   * Constructs an exception with the given code.
   *
   * @param errorCode the error code
   */
  public ErrorCodeException(int errorCode)
  {
    this.code = errorCode;
  }

  /**
   * Constructs an exception with the given code and message.
   *
   * @param errorCode the error code
   * @param message the error message
   */
  public ErrorCodeException(int errorCode,
                         String message)
  {
    super(message);
    this.code = errorCode;
  }

  /**
   * Constructs an exception with the given code and nested exception.
   *
   * @param errorCode the error code
   * @param cause the cause of this exception
   */
  public ErrorCodeException(int errorCode,
                         Throwable cause)
  {
    this.code = errorCode;
    this.cause = cause;
  }

  /**
   * Returns the error code associated with the exception.
   *
   * @return the error code
   */
  public final int getCode()
  {
    return code;
  }

  /**
   * Returns whether this is a recoverable failure.
   *
   * @return whether this exception represents a recoverable failure
   */
  public final boolean isRecoverable()
  {
    return isRecoverableCode(code);
  }

  /**
   * Returns whether this is a retryable failure.
   *
   * @return whether this exception represents a retryable failure
   */
  public final boolean canRetry()
  {
    // Code 1164 is excluded explicitly. canRetry otherwise follows fatalCodes rather than
    // retryCodes.
    if (code == 1164) {
      return false;
    }
    return isRecoverableCode(code);
  }

  /**
   * Returns the error message associated with this exception.
   *
   * @return the message
   */
  public final String getMessage()
  {
    // An explicit message wins. Without one, the cause is described, and the code is used only
    // when there is neither.
    if (super.getMessage() == null) {
      if (cause == null) {
        return "Soundly Error " + code;
      }
      return "Nested " + cause;
    }
    return super.getMessage();
  }

  /**
   * Prints this exception's stack trace.
   */
  public final void printStackTrace()
  {
    super.printStackTrace();
    if (cause != null) {
      cause.printStackTrace();
    }
  }

  /**
   * Returns a string representation of this exception, akin to the message.
   *
   * @return a string of the form "#{error code}: {message}"
   */
  public final String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append("#");
    s.append(code);
    s.append(": ");
    s.append(getMessage());
    return s.toString();
  }

  /**
   * This cause is separate from any cause kept by Throwable, so only this class's getMessage and
   * printStackTrace report it.
   */
  private int code = 0;
  private Throwable cause = null;
}
