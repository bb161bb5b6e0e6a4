package com.linkedin.container.service.trace.servlet;

import java.util.EnumSet;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Test helper: runs a filter, if given, in front of a servlet at /page in Jetty 7, and answers raw HTTP
 * requests through an in-memory connector.
 */
public class FilterServer
{
  private final Server _server = new Server();
  private final LocalConnector _connector = new LocalConnector();

  public FilterServer(Filter filter, HttpServlet servlet) throws Exception
  {
    ServletContextHandler context = new ServletContextHandler();
    if (filter != null)
    {
      // REQUEST only, so forwards, includes and error dispatches skip the filter, and it runs once
      // per client request.
      context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
    }
    context.addServlet(new ServletHolder(servlet), "/page");
    _server.addConnector(_connector);
    _server.setHandler(context);
    _server.start();
  }

  /**
   * Sends a GET with the given "Name: value" headers and returns the whole response.
   */
  public String get(String pathAndQuery, String... headers) throws Exception
  {
    // HTTP/1.1 requires a Host header, so one is always sent.
    StringBuilder request = new StringBuilder("GET ").append(pathAndQuery).append(" HTTP/1.1\r\nHost: test\r\n");
    for (String header : headers)
    {
      request.append(header).append("\r\n");
    }
    // "Connection: close" makes Jetty finish the exchange, so getResponses returns the complete
    // response text.
    return _connector.getResponses(request.append("Connection: close\r\n\r\n").toString());
  }

  public void stop() throws Exception
  {
    _server.stop();
  }
}
