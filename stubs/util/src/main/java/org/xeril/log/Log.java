/*
 * Stand-in for the org.xeril logging library, which no registry serves. Written from its callers;
 * it hands every call on to log4j 1.2.
 */
package org.xeril.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log
{
  private final Logger _logger;

  private Log(Logger logger)
  {
    _logger = logger;
  }

  public static Log getLog(String name)
  {
    return new Log(Logger.getLogger(name));
  }

  public void debug(String message)
  {
    _logger.debug(message);
  }

  public void info(String message)
  {
    _logger.info(message);
  }

  public void warn(String message)
  {
    _logger.warn(message);
  }

  public void warn(String message, Throwable throwable)
  {
    _logger.warn(message, throwable);
  }

  public void error(String message)
  {
    _logger.error(message);
  }

  public void error(String message, Throwable throwable)
  {
    _logger.error(message, throwable);
  }

  public boolean isWarnEnabled()
  {
    return _logger.isEnabledFor(Level.WARN);
  }
}
