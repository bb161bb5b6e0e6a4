/*
 * Test handler that keeps no per-thread state: every call reads or writes the one shared Data
 * instance, so a test can check whether a trace was started or stopped and what token was built.
 * The method-detail hooks return null, and the HTTP hooks do nothing or return false.
 */
package com.linkedin.container.rpc.trace;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethod;

/**
 *  Simple in-memory {@link RpcTraceHandler} for tests; records calls in {@link Data}.
 */
public class MockRpcTraceHandler implements RpcTraceHandler {
  public static class Data {
    public boolean _started = false;
    public boolean _stopped = false;
    public String _traceToken;
  }

  public final Data _data = new Data();

  /**
   * Resets the token, then joins the values with commas: ("svc", "op") gives "svc,op", and no
   * arguments give the empty string.
   */
  public String startNewTrace(String... context) {
    _data._started = true;
    _data._traceToken = "";
    for (int x = 0; x < context.length; x++)
    {
      _data._traceToken += ((x == 0) ? "" : ",") + context[x];
    }

    return _data._traceToken;
  }

  /**
   * Appends each value after a comma to the current token, so after the trace above, ("x") gives
   * "svc,op,x".
   */
  public String addCallDetails(String... context) {
    for (String token : context) {
      _data._traceToken += ',' + token;
    }

    return _data._traceToken;
  }


  public String addCallDetails(Method method) {
    return null;
  }

  public String addMethodCallDetails(String serviceName, String method) {
    return null;
  }

  public void stopTrace() {
    _data._stopped = true;
  }

  public String getTraceToken() {
    return _data._traceToken;
  }

  public void setTraceToken(final String traceToken) {
    _data._traceToken = traceToken;
  }

  public boolean processServletRequest(HttpServletRequest req) {
    return false;
  }

  public void processHttpMethod(HttpMethod m) {
  }

}
