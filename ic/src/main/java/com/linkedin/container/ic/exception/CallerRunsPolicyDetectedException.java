package com.linkedin.container.ic.exception;

/**
 * RuntimeException indicating that the use of the {@link java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy} was detected.
 * Its use should be avoided.
 *
 */
public class CallerRunsPolicyDetectedException extends RuntimeException
{
  /**
   * Kept at 1 so serialized instances stay compatible. Change it only if the serialized form
   * changes incompatibly.
   */
  static final long serialVersionUID = 1L; // To prevent warning message

  public static final String DEFAULT_EXCEPTION_MESSAGE =
      "Use of the ThreadPoolExecutor.CallerRunsPolicy was detected but should be avoided. See https://wiki.example/cf/x/zFCPBQ";

  /**
   * Default CallerRunsPolicyDetectedException constructor.
   */
  public CallerRunsPolicyDetectedException()
  {
    // Delegates to the message constructor, so every instance built without arguments carries
    // DEFAULT_EXCEPTION_MESSAGE.
    this(DEFAULT_EXCEPTION_MESSAGE);
  }

  /**
   * Constructor allowing a custom message for the exception.
   *
   * @param message for the exception
   */
  public CallerRunsPolicyDetectedException(String message)
  {
    super(message);
  }

  /**
   * Constructor allowing a custom message and an inner exception for the exception.
   *
   * @param message for the exception
   * @param cause of the exception
   */
  public CallerRunsPolicyDetectedException(String message, Throwable cause)
  {
    // Keeps the underlying failure as the cause so it appears in stack traces.
    super(message, cause);
  }
}
