/*
 * Stand-in for the container util library's call handle, which no registry serves. Only the first
 * end of a call counts.
 */
package com.linkedin.util;

public interface CallCompletion
{
  void endCall();

  void endCallWithError();
}
