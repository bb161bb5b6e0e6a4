package com.linkedin.container.ic.exception;

/**
 * RuntimeException indicating that an IC was missing and was repaired.
 *
 */
public class ICRepairedException extends RuntimeException
{
  /*
   * Default Serial UID. 
   */
  static final long serialVersionUID = 1L; // To prevent warning message

  /**
   * The default exception message.
   *
   * @see #ICRepairedException()
   */
  public static final String DEFAULT_EXCEPTION_MESSAGE =
      "The IC was missing and was repaired";

  /**
   * The exception message used when the IC repaired locally.
   *
   * @see #ICRepairedException()
   */
  public static final String DROPPED_DATA_EXCEPTION_MESSAGE =
      "The current IC was repaired locally so received updates will be lost";

  /**
   * Default ICRepairedException constructor.
   */
  public ICRepairedException()
  {
    // Uses the generic repair message. Pass DROPPED_DATA_EXCEPTION_MESSAGE explicitly when the
    // repair was local and received updates are discarded.
    this(DEFAULT_EXCEPTION_MESSAGE);
  }

  /**
   * Constructor allowing a custom message for the exception.
   *
   * @param message for the exception
   */
  public ICRepairedException(String message)
  {
    super(message);
  }

  /**
   * Constructor allowing a custom message and an inner exception for the exception.
   *
   * @param message for the exception
   * @param cause of the exception
   */
  public ICRepairedException(String message, Throwable cause)
  {
    // The cause is preserved for diagnosis.
    super(message, cause);
  }
}
