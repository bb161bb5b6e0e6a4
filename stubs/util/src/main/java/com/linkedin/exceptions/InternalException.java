/*
 * Stand-in for the container util library's unchecked exception, which no registry serves.
 */
package com.linkedin.exceptions;

public class InternalException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public InternalException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
