/*
 * Runs the rpc ServiceCallTraceServletFilter in an in-memory server, wrapped by an outer filter
 * that reads the MDC once the trace filter returns. The servlet behind it echoes the MDC trace
 * value into its response. A stub EventBus collects the events the filter sends into a list. The
 * test checks that an incoming header is decoded and extended with the request path, that a
 * request without one starts a new trace, that the MDC value lasts only for the request, and that
 * the two requests give two events.
 */
package com.linkedin.container.rpc.trace.servlet;

import com.linkedin.container.eventbus.api.Event;
import com.linkedin.container.eventbus.api.EventBus;
import com.linkedin.container.rpc.trace.MockTokenGenerator;
import com.linkedin.container.rpc.trace.RpcTraceHandlerImpl;
import com.linkedin.container.rpc.trace.ThreadLocalTraceTokenFinder;
import com.linkedin.container.service.trace.TraceDataHandlerImpl;
import com.linkedin.container.service.trace.servlet.FilterServer;
import com.linkedin.util.ServiceInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xeril.util.version.VersionNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServiceCallTraceServletFilterTest
{
  /**
   * Copy-on-write because server threads add to the list while the test thread reads it.
   */
  private final List<Event> _events = new CopyOnWriteArrayList<Event>();
  /**
   * Starts as a non-null marker, so assertNull passes only once the outer filter has recorded the
   * MDC. It is volatile because a server thread writes it and the test thread reads it.
   */
  private volatile Object _mdcAfterRequest = "unset";
  private FilterServer _server;

  @Before
  public void setUp() throws Exception
  {
    RpcTraceHandlerImpl.Config handlerConfig = new RpcTraceHandlerImpl.Config();
    handlerConfig.setTokenFinder(new ThreadLocalTraceTokenFinder());
    handlerConfig.setTokenGenerator(new MockTokenGenerator());
    handlerConfig.setRestartNotification("none");
    ServiceInfo serviceInfo = new ServiceInfo("test", "container", "service", new VersionNumber("1.0"), "host", "1");
    ServiceCallTraceServletFilter.Config config = new ServiceCallTraceServletFilter.Config();
    config.setRpcTraceHandler(new RpcTraceHandlerImpl(handlerConfig));
    config.setTraceDataHandler(new TraceDataHandlerImpl(serviceInfo, 1.0));
    config.setServiceInfo(serviceInfo);
    config.setEventBus(new EventBus()
    {
      public void sendEvent(Event event)
      {
        _events.add(event);
      }

      public void sendEvents(List<Event> events)
      {
        _events.addAll(events);
      }
    });
    final Filter filter = new ServiceCallTraceServletFilter(config);
    // The MDC is per thread, so it has to be read on the request thread right after the filter
    // under test returns.
    Filter container = new Filter()
    {
      public void init(FilterConfig filterConfig)
      {
      }

      public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
      {
        filter.doFilter(request, response, chain);
        _mdcAfterRequest = MDC.get(ServiceCallTraceServletFilter.MDC_KEY);
      }

      public void destroy()
      {
      }
    };
    _server = new FilterServer(container, new HttpServlet()
    {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
      {
        response.getWriter().print("mdc=" + MDC.get(ServiceCallTraceServletFilter.MDC_KEY));
      }
    });
  }

  @After
  public void tearDown() throws Exception
  {
    _server.stop();
  }

  @Test
  public void incomingTokenIsContinuedAndANewOneStartedOtherwiseWhileInTheMdc() throws Exception
  {
    // The header value is URL-encoded, with %28 and %29 for the parentheses. The filter decodes it
    // and appends MethodCall(/page).
    String response = _server.get("/page", ServiceCallTraceServletFilter.RPC_TRACE_HEADER + ": Token7%28upstream%29");
    assertTrue(response, response.endsWith("mdc=Token7(upstream)MethodCall(/page)"));
    // Null once the filter has returned, so the filter removes its MDC entry.
    assertNull(_mdcAfterRequest);

    response = _server.get("/page");
    // Without a header, the new trace uses the request path as its context.
    assertTrue(response, response.endsWith("mdc=Token0(/page)"));
    assertNull(_mdcAfterRequest);
    assertEquals(2, _events.size());
  }
}
