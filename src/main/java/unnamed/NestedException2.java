package unnamed;

/**
 * This wraps a NestedException that was thrown during parsing, so callers only have to catch one
 * checked type.
 */
public final class NestedException2 extends Exception
{
  public NestedException2() { }

  /**
   * Constructs an Exception with the given message.
   *
   * @param message the message to associate with this Exception
   *
   * @see #getMessage()
   */
  public NestedException2(String message)
  {
    super(message);
  }

  /**
   * Constructs an Exception wrapping the given nested Exception.
   *
   * @param cause the Exception that caused this Exception to be thrown
   */
  public NestedException2(Exception cause)
  {
    // The message stays null here; the cause is kept only so toString can report it.
    this();
    this.cause = cause;
  }

  /**
   * The cause's class and message are appended, so for example "NestedException2 (Nested
   * java.io.IOException: closed)".
   */
  public final String toString()
  {
    if (cause == null) {
      return super.toString();
    }
    StringBuffer s = new StringBuffer(super.toString());
    s.append(" (Nested ");
    s.append(cause.getClass().getName());
    s.append(": ");
    s.append(cause.getMessage());
    s.append(")");
    return s.toString();
  }

  private Exception cause;
}
