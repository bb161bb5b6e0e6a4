/*
 * Tests RpcTraceHandlerImpl built from its Config: starting a trace, extending it and stopping it,
 * and the restart notification modes. The tests also cover carrying the token in through a servlet
 * request and out on an HTTP method, and the formats RpcTraceTokenGeneratorImpl produces. The
 * create helper fixes a mock token generator and lets each test choose the restart mode string and
 * the token finder.
 */
package com.linkedin.container.rpc.trace;

import com.linkedin.container.ic.impl.ThreadLocalICFinder;
import com.linkedin.container.service.trace.servlet.FilterServer;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RpcTraceHandlerImplTest
{
  private static RpcTraceHandler create(String restartNotification, RpcTraceTokenFinder tokenFinder)
  {
    RpcTraceHandlerImpl.Config config = new RpcTraceHandlerImpl.Config();
    config.setTokenFinder(tokenFinder);
    config.setTokenGenerator(new MockTokenGenerator());
    config.setRestartNotification(restartNotification);
    return new RpcTraceHandlerImpl(config);
  }

  @Test
  public void traceStartsGathersCallDetailsAndStops() throws Exception
  {
    RpcTraceHandler handler = create("none", new ICRpcTraceTokenFinder(new ThreadLocalICFinder()));
    // Several contexts, duplicates kept, become one token Token0(a,b,a). In mode none, a second
    // start returns the running token instead of making a new one.
    assertEquals("Token0(a,b,a)", handler.startNewTrace("a", "b", "a"));
    assertEquals("Token0(a,b,a)", handler.startNewTrace("c"));
    handler.addCallDetails("x");
    // A Method is rendered as its simple class name, a dot and the method name.
    handler.addCallDetails(Object.class.getMethod("toString"));
    // Call details are appended to the token in order, and addMethodCallDetails returns the token
    // with the last detail added.
    assertEquals("Token0(a,b,a)MethodCall(x)MethodCall(Object.toString)ClassMethodCall(Service.run)",
                 handler.addMethodCallDetails("Service", "run"));
    handler.stopTrace();
    assertNull(handler.getTraceToken());
  }

  @Test
  public void exceptionModeRefusesARestartAndATokenWithoutContextIsReplaced()
  {
    RpcTraceHandler strict = create("EXCEPTION", new ThreadLocalTraceTokenFinder());
    // In EXCEPTION mode a second start while a trace runs throws, and the first token stays
    // current.
    strict.startNewTrace("a");
    try
    {
      strict.startNewTrace("b");
      fail("a running trace may not restart");
    }
    catch (RuntimeException expected)
    {
    }
    assertEquals("Token0(a)", strict.getTraceToken());

    RpcTraceHandler lenient = create("warning", new ThreadLocalTraceTokenFinder());
    // With no contexts the token holds No Context Set. In warning mode a second start replaces the
    // running token with Token1(c).
    assertEquals("Token0(No Context Set)", lenient.startNewTrace());
    assertEquals("Token1(c)", lenient.startNewTrace("c"));
  }

  @Test
  public void servletRequestTakesTheTraceHeaderOrStartsATraceAndOutgoingMethodsCarryIt() throws Exception
  {
    final RpcTraceHandler handler = create("none", new ThreadLocalTraceTokenFinder());
    HttpMethod untraced = new GetMethod();
    // With no current trace, processHttpMethod adds no trace header.
    handler.processHttpMethod(untraced);
    assertNull(untraced.getRequestHeader(RpcTraceHandler.DEFAULT_TRACE_HEADER));
    // No filter is used, only a servlet that reports what processServletRequest returned and which
    // header it put on an outgoing method.
    FilterServer server = new FilterServer(null, new HttpServlet()
    {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
      {
        boolean started = handler.processServletRequest(request);
        HttpMethod method = new GetMethod();
        handler.processHttpMethod(method);
        // Stopping inside the request keeps the token from staying on the server thread, so the
        // second request starts without one.
        handler.stopTrace();
        response.getWriter().print(started + " " + method.getRequestHeader(RpcTraceHandler.DEFAULT_TRACE_HEADER).getValue());
      }
    });
    try
    {
      // An incoming header is taken over as is and processServletRequest returns true. Without
      // one, a new trace starts and it returns false.
      String response = server.get("/page", RpcTraceHandler.DEFAULT_TRACE_HEADER + ": Token9(upstream)");
      assertTrue(response, response.endsWith("true Token9(upstream)"));
      response = server.get("/page");
      assertTrue(response, response.endsWith("false Token0(No Context Set)"));
    }
    finally
    {
      server.stop();
    }
  }

  @Test
  public void generatedTokenEscapesDelimitersAndCutsLongContext() throws Exception
  {
    RpcTraceTokenGeneratorImpl.Config config = new RpcTraceTokenGeneratorImpl.Config();
    config.setAppName("app");
    // With a 12-character cap, 0123456789abc (13 characters) is cut to its first 9 characters plus
    // three dots, 12 in all.
    config.setMaxContextLength(12);
    RpcTraceTokenGenerator generator = new RpcTraceTokenGeneratorImpl(config);

    // Commas and parentheses in a context are percent-encoded, so a,(b) becomes a%2C%28b%29.
    String details = generator.getCallDetails("a,(b)");
    assertTrue(details, details.endsWith(",app,a%2C%28b%29]"));
    details = generator.getCallDetails("0123456789abc");
    assertTrue(details, details.endsWith(",app,012345678...]"));
    // A fresh token starts with an open parenthesis and holds the app name and No Context Set
    // between commas.
    String token = generator.getTraceToken();
    assertTrue(token, token.startsWith("(") && token.contains(",app,No Context Set,"));
  }
}
