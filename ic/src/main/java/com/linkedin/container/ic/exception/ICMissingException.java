package com.linkedin.container.ic.exception;

/**
 * RuntimeException indicating that an IC was not set on the current thread yet
 * is expected.
 *
 */
public class ICMissingException extends RuntimeException
{
  /*
   * Default Serial UID. 
   */
  static final long serialVersionUID = 1L; // To prevent warning message

  /**
   * The default exception message for IC 1.0.
   *
   * @see #ICMissingException()
   */
  public static final String IC1_EXCEPTION_MESSAGE =
      "IC1: InvocationContext should have been set before remote invocation";

  /**
   * The default exception message for IC 2.0.
   *
   * @see #ICMissingException()
   */
  public static final String IC2_EXCEPTION_MESSAGE =
      "IC2: InvocationContext should have been set before remote invocation";

  /**
   * The default exception message.
   *
   * @see #ICMissingException()
   */
  public static final String DEFAULT_EXCEPTION_MESSAGE =
      "InvocationContext should have been set before remote invocation";

  /**
   * Default ICMissingException constructor.
   */
  public ICMissingException()
  {
    // Only DEFAULT_EXCEPTION_MESSAGE is used here. The IC1 and IC2 messages reach an exception
    // only when they are passed to the message constructor.
    this(DEFAULT_EXCEPTION_MESSAGE);
  }

  /**
   * Constructor allowing a custom message for the exception.
   *
   * @param message for the exception
   */
  public ICMissingException(String message)
  {
    super(message);
  }

  /**
   * Constructor allowing a custom message and an inner exception for the exception.
   *
   * @param message for the exception
   * @param cause of the exception
   */
  public ICMissingException(String message, Throwable cause)
  {
    // Unchecked like the other IC exceptions. The cause is kept so the original failure shows in
    // the trace.
    super(message, cause);
  }
}
