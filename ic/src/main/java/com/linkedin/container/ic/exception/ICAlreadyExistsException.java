package com.linkedin.container.ic.exception;

/**
 * RuntimeException indicating that an IC was already set on the current thread yet
 * an attempt was made to set another.
 *
 */
public class ICAlreadyExistsException extends RuntimeException
{
  /*
   * Default Serial UID. 
   */
  static final long serialVersionUID = 1L; // To prevent warning message

  /**
   * The default exception message.
   *
   * @see #ICAlreadyExistsException()
   */
  public static final String DEFAULT_EXCEPTION_MESSAGE =
      "An IC is already associated with the current thread";

  /**
   * The default exception message for IC 1.0.
   *
   * @see #ICAlreadyExistsException()
   */
  public static final String IC1_EXCEPTION_MESSAGE =
      "IC1: An IC is already associated with the current thread";

  /**
   * The default exception message for IC 2.0.
   *
   * @see #ICAlreadyExistsException()
   */
  public static final String IC2_EXCEPTION_MESSAGE =
      "IC2: An IC is already associated with the current thread";

  /**
   * Default ICAlreadyExistsException constructor.
   */
  public ICAlreadyExistsException()
  {
    // Always uses the generic message. Callers that know which IC version failed must pass
    // IC1_EXCEPTION_MESSAGE or IC2_EXCEPTION_MESSAGE to the message constructor themselves.
    this(DEFAULT_EXCEPTION_MESSAGE);
  }

  /**
   * Constructor allowing a custom message for the exception.
   *
   * @param message for the exception
   */
  public ICAlreadyExistsException(String message)
  {
    super(message);
  }

  /**
   * Constructor allowing a custom message and an inner exception for the exception.
   *
   * @param message for the exception
   * @param cause of the exception
   */
  public ICAlreadyExistsException(String message, Throwable cause)
  {
    // Unchecked, so callers need not declare it. The cause is kept for stack traces.
    super(message, cause);
  }
}
