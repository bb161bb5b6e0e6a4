/*
 * Wires the trace pieces by hand into an embedded Jetty server. A ServiceInfo describes this
 * process, and an RpcTraceHandlerImpl gets a token finder and a generator. The handler goes with a
 * TraceDataHandlerImpl and a stdout event bus into a ServiceCallTraceServletFilter. The filter
 * covers every path, and the /hello servlet prints the handler's trace token during that request.
 * main blocks until the server stops.
 */
package local.servicecontainer.example;

import com.linkedin.container.ic.impl.StaticICFinder;
import com.linkedin.container.rpc.trace.ICRpcTraceTokenFinder;
import com.linkedin.container.rpc.trace.RpcTraceHandler;
import com.linkedin.container.rpc.trace.RpcTraceHandlerImpl;
import com.linkedin.container.rpc.trace.RpcTraceTokenGeneratorImpl;
import com.linkedin.container.rpc.trace.servlet.ServiceCallTraceServletFilter;
import com.linkedin.container.service.trace.TraceDataHandlerImpl;
import com.linkedin.util.ServiceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import local.servicecontainer.stubs.StdoutEventBus;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.xeril.util.version.VersionNumber;

/**
 * Serves /hello on 127.0.0.1 through the RPC trace filter, the way a servlet container loads it.
 * The port comes from the system property example.port (default 8080).
 */
public class TracedServer
{
  public static void main(String[] args) throws Exception
  {
    // The host name comes from the local address lookup, and the instance id is fixed at 1.
    ServiceInfo serviceInfo = new ServiceInfo("dev", "example-container", "example-service",
                                              new VersionNumber("1.0"), InetAddress.getLocalHost().getHostName(), "1");

    TraceDataHandlerImpl.Config traceDataConfig = new TraceDataHandlerImpl.Config();
    traceDataConfig.setServiceInfo(serviceInfo);

    RpcTraceTokenGeneratorImpl.Config generatorConfig = new RpcTraceTokenGeneratorImpl.Config();
    generatorConfig.setAppName("example");

    RpcTraceHandlerImpl.Config handlerConfig = new RpcTraceHandlerImpl.Config();
    // StaticICFinder instances share one context per thread, so this finder sees the same context
    // as any other StaticICFinder on that thread.
    handlerConfig.setTokenFinder(new ICRpcTraceTokenFinder(new StaticICFinder()));
    handlerConfig.setTokenGenerator(new RpcTraceTokenGeneratorImpl(generatorConfig));
    handlerConfig.setRestartNotification("WARNING");
    // Final, so the anonymous servlet below can capture it.
    final RpcTraceHandler rpcTraceHandler = new RpcTraceHandlerImpl(handlerConfig);

    ServiceCallTraceServletFilter.Config filterConfig = new ServiceCallTraceServletFilter.Config();
    filterConfig.setTraceDataHandler(new TraceDataHandlerImpl(traceDataConfig));
    filterConfig.setRpcTraceHandler(rpcTraceHandler);
    filterConfig.setServiceInfo(serviceInfo);
    filterConfig.setEventBus(new StdoutEventBus());

    ServletContextHandler context = new ServletContextHandler();
    // Mapped for REQUEST only, so forwards and includes inside the server do not pass through the
    // filter again.
    context.addFilter(new FilterHolder(new ServiceCallTraceServletFilter(filterConfig)), "/*",
                      EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new HttpServlet()
    {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
      {
        response.setContentType("text/plain");
        response.getWriter().println(rpcTraceHandler.getTraceToken());
      }
    }), "/hello");

    // Listens on the loopback address only. Integer.getInteger falls back to 8080 when the
    // property is absent or not a number.
    Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("example.port", 8080)));
    server.setHandler(context);
    server.start();
    // join blocks the main thread until the server stops.
    server.join();
  }
}
