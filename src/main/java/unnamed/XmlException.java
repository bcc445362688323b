package unnamed;

/**
 * XmlException - carries the parser position and an optional nested exception
 *
 */
public final class XmlException extends Exception {
  /** nested exception or null if none */
  public Throwable cause;

  /**
   * Constructs an XmlException.
   * @param msg the exception message
   * @param parser the XmlParser in use, or null if there was none
   * @param cause the nested exception, or null if none
   */
  public XmlException(String msg, XmlParser parser, Throwable cause) {
    super(
      (msg == null? "": msg + " ") +
      (parser == null? "": "(position:" + parser.getPosition() + ") ") +
      (cause == null? "": "caused by: " + cause)
    );
    this.cause = cause;
  }

  /**
   * Prints the stack trace, or, if there is a nested exception, this message and the nested exception's stack trace to System.err.
   */
  public final void printStackTrace() {
    if (cause == null)
      super.printStackTrace();
    else
      synchronized (System.err) {
        System.err.println(super.getMessage() + "; nested exception is:");
        cause.printStackTrace();
      }
  }
}
