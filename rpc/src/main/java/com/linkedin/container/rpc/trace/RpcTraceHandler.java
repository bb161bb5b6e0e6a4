package com.linkedin.container.rpc.trace;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Rpc handler for tracing calls.
 * <p>
 * Trace context should be supplied when a client connects to the system, and will then be passed and
 * logged in the server calls.
 *
 *
 */
public interface RpcTraceHandler
{
  /**
   * Rpc Trace header for http calls.
   */
  public static final String DEFAULT_TRACE_HEADER = "X-LinkedIn-RpcTrace";
  /**
   * Message text available to implementations when no trace context is set.
   */
  public static final String NO_CONTEXT_MESSAGE = "No Context Set";

  /**
   * Method name override.
   */
  public static final String OVERRIDE_METHOD_NAME_KEY = "overrideMethodName";

  /**
   * How a restarted trace is reported: not at all, through a warning, or through an exception.
   */
  enum RestartNotification {NONE, WARNING, EXCEPTION}

  /**
   * Start a new call trace.
   *
   * @param context the context to be applied.
   */
  public String startNewTrace(String... context);

  /**
   * Add context to the a call trace.
   *
   * @param context the context to be applied.
   */
  public String addCallDetails(String... context);

  /**
   * Add method details to a call trace
   * @param method the method invoked
   */
  public String addCallDetails(Method method);

  /**
   * Adds a service name and method name to the current trace.
   */
  public String addMethodCallDetails(String serviceName, String methodName);

  /**
   * Remove the current trace context.
   */
  public void stopTrace();

  /**
   * Get the current trace token.
   */
  public String getTraceToken();

  /**
   * Set the trace token for the current thread.
   * @param traceToken the trace token
   */
  public void setTraceToken(String traceToken);

  /**
   * Process an incoming http request.
   *
   * @param request request to process.
   *
   * @return true if a trace context was found.
   */
  public boolean processServletRequest(HttpServletRequest request);

  /**
   * Processes an outgoing http method.
   */
  void processHttpMethod(HttpMethod m);

}
