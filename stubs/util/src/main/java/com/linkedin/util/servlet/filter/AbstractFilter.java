/*
 * Stand-in for the container util library's servlet filter base, which no registry serves. Written
 * from its callers: doFilter runs beforeChain, the chain only if beforeChain returned true, and
 * afterChain in a finally.
 */
package com.linkedin.util.servlet.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public abstract class AbstractFilter<REQ, RESP> implements Filter
{
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public void destroy()
  {
  }

  @SuppressWarnings("unchecked")
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    doFilter((REQ) request, (RESP) response, chain);
  }

  public void doFilter(REQ request, RESP response, FilterChain chain) throws IOException, ServletException
  {
    try
    {
      try
      {
        if (beforeChain(request, response))
        {
          chain.doFilter((ServletRequest) request, (ServletResponse) response);
        }
      }
      finally
      {
        afterChain(request, response);
      }
    }
    catch (IOException | ServletException | RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }

  /**
   * Runs before the chain; the chain runs only if this returns true.
   */
  protected abstract boolean beforeChain(REQ request, RESP response) throws Exception;

  /**
   * Runs after the chain, and also when beforeChain stopped it or threw.
   */
  protected abstract void afterChain(REQ request, RESP response) throws Exception;
}
