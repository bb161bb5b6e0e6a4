/*
 * A servlet filter that starts or resumes a trace for each request and, after the chain, emits an
 * HTTP service-call event on the event bus. doFilter wraps the response when a factory exists.
 * beforeChain resumes the trace from an encoded header or starts a new one, adds context values,
 * and stores the trace data and a Chronos timer as request attributes. afterChain reads those
 * attributes back to build and send the event, then calls endTrace in a finally block. Config
 * builds a default factory when it receives service info.
 */
package com.linkedin.container.service.trace.servlet;

import com.linkedin.container.eventbus.api.EventBus;
import com.linkedin.container.eventbus.api.EventBusAware;
import com.linkedin.container.service.trace.TraceData;
import com.linkedin.container.service.trace.TraceDataHandler;
import com.linkedin.container.service.trace.TraceDataHandlerAware;
import com.linkedin.util.ServiceInfo;
import com.linkedin.util.ServiceInfoAware;
import com.linkedin.util.servlet.filter.AbstractFilter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xeril.log.Log;
import org.xeril.util.base64.Base64;
import org.xeril.util.clock.Chronos;
import org.xeril.util.clock.Clock;
import org.xeril.util.clock.SystemClock;
import org.xeril.util.config.ConfigHelper;

public class ServiceCallTraceServletFilter extends AbstractFilter<HttpServletRequest, HttpServletResponse>
{
  /**
   * When an upstream caller sends this URL-encoded header, the trace is resumed rather than
   * started anew.
   */
  public static final String TRACE_DATA_HEADER = "X-LinkedIn-serviceCallTraceData";
  /**
   * Any header starting with this prefix becomes a context entry;
   * "X-LinkedIn-traceDataContext-page" gives the key "page". The match is case-sensitive.
   */
  public static final String TRACE_DATA_CONTEXT_HEADER_PREFIX = "X-LinkedIn-traceDataContext-";
  public static final String HEADER_ENCODING = "UTF-8";
  /**
   * Sent only for new traces, as the Base64 form of the trace's tree id.
   */
  public static final String UUID_HEADER = "X-LI-UUID";

  /**
   * Namespaced with the class name; these attributes carry state from beforeChain to afterChain on
   * the same request.
   */
  private static final String TRACE_DATA_REQUEST_ATTR = ServiceCallTraceServletFilter.class.getName() + ".traceData";
  private static final String CHRONOS_REQUEST_ATTR = ServiceCallTraceServletFilter.class.getName() + ".chronos";

  private static final Log LOG = Log.getLog(ServiceCallTraceExtension.class.getName());

  private final TraceDataHandler _traceDataHandler;
  private final ServiceCallTraceExtension _traceDataExtension;
  private final EventBus _eventBus;
  private final Clock _clock;
  private final HttpServiceCallEventFactory _serviceCallEventFactory;
  /**
   * A synchronized set, so concurrent requests can record exception classes without corrupting it.
   */
  private final Set<Class> _reportedExceptions = Collections.synchronizedSet(new HashSet<Class>());

  public ServiceCallTraceServletFilter(Config config)
  {
    this(config.getTraceDataHandler(), config.getTraceDataExtension(), config.getEventBus(), config.getClock(),
      config.getHttpServiceCallEventFactory());
  }
  
  /**
   * The extension and the factory may be null: a null extension skips addTraceData, and a null
   * factory disables both wrapping and events.
   */
  public ServiceCallTraceServletFilter(TraceDataHandler traceDataHandler, ServiceCallTraceExtension traceDataExtension,
                                       EventBus eventBus, Clock clock, HttpServiceCallEventFactory httpServiceCallEventFactory)
  {
    _traceDataHandler = traceDataHandler;
    _traceDataExtension = traceDataExtension;
    _eventBus = eventBus;
    _clock = clock;
    _serviceCallEventFactory = httpServiceCallEventFactory;
  }

  @Override
  public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException,
    ServletException
  {
    if (_serviceCallEventFactory != null)
    {
      // The chain then writes through the capturing wrapper, which createServiceCallEvent needs in
      // order to read the status and headers.
      super.doFilter(request, _serviceCallEventFactory.wrapHttpServletResponse(response), chain);
    }
    else
    {
      super.doFilter(request, response, chain);
    }
  }

  @Override
  protected boolean beforeChain(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    try
    {
      TraceData traceData;
      String traceDataHeader = request.getHeader(TRACE_DATA_HEADER);
      if (traceDataHeader != null)
      {
        // The header is URL-decoded as UTF-8 before it reaches resumeTrace; a failed resume sends
        // a 500 error and returns false.
        String encodedTraceData = URLDecoder.decode(traceDataHeader, HEADER_ENCODING);
        try
        {
          traceData = _traceDataHandler.resumeTrace(encodedTraceData);
        }
        catch (Exception exc)
        {
          String message = "Error trying to resume ServiceCallTraceData from request header: " + encodedTraceData;
          LOG.error(message, exc);
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
          return false;
        }
        // startServiceCall is called only on the resume path; a new trace uses startTrace alone.
        _traceDataHandler.startServiceCall();
      }
      else
      {
        traceData = _traceDataHandler.startTrace();
        byte[] uuid = traceData.getTreeId();
        response.setHeader(UUID_HEADER, Base64.encodeBytes(uuid));
      }

      if (_traceDataExtension != null)
      {
        _traceDataExtension.addTraceData(request, traceData);
      }

      // Runs after the extension, so a context header with the key "servletPath" overrides the
      // default extension's value.
      addTraceDataContextHeaderValues(request, traceData);

      // The attributes are set only when tracing is enabled and a factory exists; otherwise
      // afterChain sends nothing but still ends the trace.
      if (traceData.isTraceEnabled())
      {
        if (_serviceCallEventFactory != null)
        {
          request.setAttribute(TRACE_DATA_REQUEST_ATTR, traceData);
          // Its getTotalTime, read in afterChain, supplies the event's duration.
          request.setAttribute(CHRONOS_REQUEST_ATTR, new Chronos(_clock));
        }
      }

      return true;
    }
    catch (Exception exc)
    {
      // Any other failure, such as a bad header encoding, also gives a 500 error whose message
      // includes the exception text.
      LOG.error("Error occurred while processing beforeFilter()", exc);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        "Error occurred while processing beforeFilter(): " + exc.getMessage());
      return false;
    }
  }

  /**
   * Only the header values are URL-decoded; the keys are used as they appear after the prefix.
   */
  private void addTraceDataContextHeaderValues(HttpServletRequest request,
                                               TraceData traceData) throws UnsupportedEncodingException
  {
    Enumeration<String> headerNames = request.getHeaderNames();
    int prefixLength = TRACE_DATA_CONTEXT_HEADER_PREFIX.length();

    while (headerNames.hasMoreElements())
    {
      String headerName = headerNames.nextElement();
      if (headerName.startsWith(TRACE_DATA_CONTEXT_HEADER_PREFIX))
      {
        String key = headerName.substring(prefixLength);
        traceData.setContext(key, URLDecoder.decode(request.getHeader(headerName), HEADER_ENCODING));
      }
    }
  }

  @Override
  protected void afterChain(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // Exceptions are logged, not rethrown, so the filter's failure to report never fails the
    // request.
    try
    {
      TraceData traceData = (TraceData) request.getAttribute(TRACE_DATA_REQUEST_ATTR);
      if (traceData != null)
      {
        if (_serviceCallEventFactory != null)
        {
          Chronos chronos = (Chronos) request.getAttribute(CHRONOS_REQUEST_ATTR);
          // Builds the event from the response passed to this method, so status and headers are
          // captured only if it is the wrapper made in doFilter.
          _eventBus.sendEvent(_serviceCallEventFactory.createServiceCallEvent(request, response, traceData,
            chronos.getTotalTime()));
        }
      }
    }
    catch (Exception exception)
    {
      log(exception);
    }
    finally
    {
      // In finally, so endTrace runs even when building or sending the event throws.
      _traceDataHandler.endTrace();  // NOTE: endTrace() _must_ be called
    }
  }

  // logs only the first exception of each class
  private void log(Exception exception)
  {
    // add returns true only the first time a class is seen, so repeats are silent; subclasses
    // count as distinct classes.
    if (_reportedExceptions.add(exception.getClass()))
    {
      LOG.warn("Exception occurred while processing filter", exception);
    }
  }

  /**
   * Records the servlet path under the context key "servletPath".
   */
  public static class DefaultServiceCallTraceExtension implements ServiceCallTraceExtension
  {
    public void addTraceData(HttpServletRequest request, TraceData traceData)
    {
      traceData.setContext("servletPath", request.getServletPath());
    }
  }

  public static interface ServiceCallTraceExtension
  {
    void addTraceData(HttpServletRequest request, TraceData traceData);
  }

  /**
   * The extension defaults to DefaultServiceCallTraceExtension and the clock to
   * SystemClock.INSTANCE; the factory stays null until setServiceInfo or
   * setHttpServiceCallEventFactory is called.
   */
  public static class Config implements TraceDataHandlerAware, EventBusAware, ServiceInfoAware
  {
    private TraceDataHandler _traceDataHandler;
    private ServiceCallTraceExtension _traceDataExtension = new DefaultServiceCallTraceExtension();

    private EventBus _eventBus;
    private Clock _clock = SystemClock.INSTANCE;
    private HttpServiceCallEventFactory _httpServiceCallEventFactory;

    public TraceDataHandler getTraceDataHandler()
    {
      return ConfigHelper.getRequired(_traceDataHandler);
    }

    public void setTraceDataHandler(TraceDataHandler traceDataHandler)
    {
      _traceDataHandler = traceDataHandler;
    }

    public ServiceCallTraceExtension getTraceDataExtension()
    {
      return _traceDataExtension;
    }

    public void setTraceDataExtension(ServiceCallTraceExtension traceDataExtension)
    {
      _traceDataExtension = traceDataExtension;
    }

    public EventBus getEventBus()
    {
      return ConfigHelper.getRequired(_eventBus);
    }

    public void setEventBus(EventBus eventBus)
    {
      _eventBus = eventBus;
    }

    public Clock getClock()
    {
      return ConfigHelper.getRequired(_clock);
    }

    public void setClock(Clock clock)
    {
      _clock = clock;
    }

    public ServiceInfo getServiceInfo()
    {
      // Service info is not kept here; setServiceInfo hands it straight to a factory config.
      return null;
    }

    /**
     * Builds a factory with no configured lists only if none is set yet, so a factory set earlier
     * wins, while one set later replaces the built one.
     */
    public void setServiceInfo(ServiceInfo serviceInfo)
    {
      if (_httpServiceCallEventFactory == null)
      {
        HttpServiceCallEventFactory.Config config = new HttpServiceCallEventFactory.Config();
        config.setServiceInfo(serviceInfo);
        _httpServiceCallEventFactory = new HttpServiceCallEventFactory(config);
      }
    }

    public HttpServiceCallEventFactory getHttpServiceCallEventFactory()
    {
      return _httpServiceCallEventFactory;
    }

    public void setHttpServiceCallEventFactory(HttpServiceCallEventFactory httpServiceCallEventFactory)
    {
      _httpServiceCallEventFactory = httpServiceCallEventFactory;
    }
  }
}
