/*
 * Runs the service-trace ServiceCallTraceServletFilter in front of a servlet in FilterServer and
 * checks the ServiceCallEvent it sends through a stub EventBus. startServer builds a fresh
 * TraceDataHandlerImpl with the given sampling rate. It also sets up an event factory that records
 * only the user, password, a and b parameters and the X-Answer response header. Each test calls
 * startServer before sending requests, and tearDown stops the server. The tests cover event
 * contents and masking, error codes, the parameter size cap, resuming an encoded trace, and
 * sampling.
 */
package com.linkedin.container.service.trace.servlet;

import com.linkedin.container.eventbus.api.Event;
import com.linkedin.container.eventbus.api.EventBus;
import com.linkedin.container.service.trace.TraceData;
import com.linkedin.container.service.trace.TraceDataHandler;
import com.linkedin.container.service.trace.TraceDataHandlerImpl;
import com.linkedin.container.service.trace.event.ServiceCallEvent;
import com.linkedin.util.ServiceInfo;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;
import org.xeril.util.base64.Base64;
import org.xeril.util.version.VersionNumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServiceCallTraceServletFilterTest
{
  private static final ServiceInfo SERVICE_INFO =
      new ServiceInfo("test", "container", "service", new VersionNumber("1.0"), "host", "1");
  /**
   * 300 x characters: new char[300] holds NUL characters, and each one is replaced by x.
   */
  private static final String LONG_VALUE = new String(new char[300]).replace('\0', 'x');

  private final List<Event> _events = new CopyOnWriteArrayList<Event>();
  private FilterServer _server;

  @After
  public void tearDown() throws Exception
  {
    _server.stop();
  }

  private TraceDataHandler startServer(double samplingRate) throws Exception
  {
    TraceDataHandlerImpl traceDataHandler = new TraceDataHandlerImpl(SERVICE_INFO, samplingRate);
    HttpServiceCallEventFactory.Config factoryConfig = new HttpServiceCallEventFactory.Config();
    factoryConfig.setServiceInfo(SERVICE_INFO);
    // Only these parameter names are recorded, and password is recorded masked, as the first test
    // shows.
    factoryConfig.setParameters(Arrays.asList("user", "password", "a", "b"));
    factoryConfig.setResponseHeaders(Arrays.asList("X-Answer"));
    ServiceCallTraceServletFilter.Config config = new ServiceCallTraceServletFilter.Config();
    config.setTraceDataHandler(traceDataHandler);
    config.setHttpServiceCallEventFactory(new HttpServiceCallEventFactory(factoryConfig));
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
    _server = new FilterServer(new ServiceCallTraceServletFilter(config), new HttpServlet()
    {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
      {
        // getParameter returns an empty string, not null, for a parameter with no value, so
        // /page?down reaches this branch.
        if (request.getParameter("down") != null)
        {
          response.sendError(503, "Down");
          return;
        }
        response.setHeader("X-Answer", "42");
        // A date header at epoch 0, used to check that the response carries exactly one X-Date.
        response.addDateHeader("X-Date", 0L);
        response.setStatus(201);
      }
    });
    return traceDataHandler;
  }

  @Test
  public void newTraceSendsAServiceCallEventWithMaskedParametersHeadersAndStatus() throws Exception
  {
    startServer(1.0);
    // A header with the trace data context prefix becomes an event context entry, here page =
    // home, and the Cookie header is reported as parsed cookies.
    String response = _server.get("/page?user=bob&password=pw", "User-Agent: agent", "Cookie: bcookie=crumb",
                                  ServiceCallTraceServletFilter.TRACE_DATA_CONTEXT_HEADER_PREFIX + "page: home");

    assertTrue(response, response.startsWith("HTTP/1.1 201"));
    assertTrue(response, response.contains(ServiceCallTraceServletFilter.UUID_HEADER + ": "));
    assertTrue(response, response.contains("X-Date: Thu, 01 Jan 1970 00:00:00 GMT"));
    // The first and last X-Date positions match, so the header appears only once.
    assertEquals(response, response.indexOf("X-Date: Thu, 01 Jan 1970 00:00:00 GMT"),
                 response.lastIndexOf("X-Date: "));
    assertEquals(1, _events.size());
    ServiceCallEvent event = (ServiceCallEvent) _events.get(0);
    assertEquals("/page", event.getRequestTarget());
    assertEquals("GET", event.getRequestOperation());
    assertEquals("/page", event.getContext().get("servletPath"));
    assertEquals("home", event.getContext().get("page"));
    // The password value is replaced by eight asterisks, while user keeps its value.
    assertEquals("{\"password\":[\"********\"],\"user\":[\"bob\"]}", event.getRequestData().get("params"));
    // Only User-Agent appears among the request headers; the Cookie and context headers are not in
    // this entry.
    assertEquals("{\"User-Agent\":[\"agent\"]}", event.getRequestData().get("headers"));
    assertEquals("{\"bcookie\":\"crumb\"}", event.getRequestData().get("cookies"));
    assertEquals(201, event.getResponseCode());
    assertEquals("{\"X-Answer\":[\"42\"]}", event.getResponseData().get("headers"));
    assertEquals("service", event.getEventHeader().getServiceName());
  }

  @Test
  public void anErrorSentByTheServletIsTheEventsResponseCode() throws Exception
  {
    startServer(1.0);
    String response = _server.get("/page?down");

    assertTrue(response, response.startsWith("HTTP/1.1 503"));
    // The event reports the code passed to sendError.
    assertEquals(503, ((ServiceCallEvent) _events.get(0)).getResponseCode());
  }

  @Test
  public void parametersBeyondTheSizeCapAreLeftOut() throws Exception
  {
    startServer(1.0);
    // Two 300-character values. The recorded text begins with a's value and ends with a value cut
    // and marked with three dots, so the cap truncates the params entry rather than dropping it.
    _server.get("/page?a=" + LONG_VALUE + "&b=" + LONG_VALUE);

    String params = ((ServiceCallEvent) _events.get(0)).getRequestData().get("params");
    assertTrue(params, params.startsWith("{\"a\":[\"xxx"));
    assertTrue(params, params.endsWith("x...\"]}"));
  }

  @Test
  public void encodedTraceIsResumedAndUndecodableTraceGets500() throws Exception
  {
    TraceDataHandler traceDataHandler = startServer(1.0);
    // A trace is started and ended here only to get trace data. The data is serialized with
    // Base64.encodeObject and URL-encoded into the header form the filter reads.
    TraceData traceData = traceDataHandler.startTrace();
    String encoded = URLEncoder.encode(Base64.encodeObject((Serializable) traceData, 8), "UTF-8");
    traceDataHandler.endTrace();

    String response = _server.get("/page", ServiceCallTraceServletFilter.TRACE_DATA_HEADER + ": " + encoded);
    assertTrue(response, response.startsWith("HTTP/1.1 201"));
    // The event carries the sent trace's tree id, so the filter resumed that trace rather than
    // starting another.
    assertArrayEquals(traceData.getTreeId(), ((ServiceCallEvent) _events.get(0)).getTreeId());

    // A value that cannot be decoded gets a 500 response and no event, leaving the count at one.
    response = _server.get("/page", ServiceCallTraceServletFilter.TRACE_DATA_HEADER + ": garbage");
    assertTrue(response, response.startsWith("HTTP/1.1 500"));
    assertEquals(1, _events.size());
  }

  @Test
  public void unsampledTraceSendsNoEvent() throws Exception
  {
    // With sampling rate 0.0 the request still succeeds, but no event is sent.
    startServer(0.0);
    String response = _server.get("/page");

    assertTrue(response, response.startsWith("HTTP/1.1 201"));
    assertTrue(_events.isEmpty());
  }
}
