package com.linkedin.container.rpc.trace.servlet;

import com.linkedin.container.rpc.trace.RpcTraceHandler;
import com.linkedin.container.rpc.trace.RpcTraceHandlerAware;
import com.linkedin.container.service.trace.TraceDataHandler;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xeril.log.Log;
import org.xeril.log.MDC;
import org.xeril.util.config.ConfigHelper;

/**
 * This servlet extension extends ServiceCallTraceServletFilter and Service Call Trace feature.
 * It implements the RPC trace protocol to record the call trace of
 * a remote procedure call(RPC).  The RPC caller includes a unique identifier
 * (trace ID) in the custom HTTP header field and the RPC server adds
 * the trace ID to the call trace and subsequent downstream
 * services.  The trace ID is put into the logging MDC while the request is processed.
 */
public class ServiceCallTraceServletFilter extends com.linkedin.container.service.trace.servlet.ServiceCallTraceServletFilter
{

  public static final String TRACE_DATA_HEADER = "X-LinkedIn-serviceCallTraceData";
  public static final String TRACE_DATA_CONTEXT_HEADER_PREFIX = "X-LinkedIn-traceDataContext-";
  public static final String RPC_TRACE_HEADER = "X-LinkedIn-rpcTraceToken";
  public static final String HEADER_ENCODING = "UTF-8";
  public static final String MDC_KEY = "rpcTrace";
  
  /**
   * The logger is named after the extension interface, not this filter.
   */
  private static final Log LOG = Log.getLog(ServiceCallTraceExtension.class.getName());
  
  private final RpcTraceHandler _rpcTraceHandler;
  
  private final ServiceCallTraceExtension _traceDataExtension;
  
  public ServiceCallTraceServletFilter(Config config)
  {
    super(config);
    _rpcTraceHandler = config.getRpcTraceHandler();
    _traceDataExtension = config.getTraceDataExtension();
  }
  
  public ServiceCallTraceServletFilter( TraceDataHandler traceDataHandler,
          RpcTraceHandler rpcTraceHandler,
          ServiceCallTraceExtension traceDataExtension)
  { 
    // The extension is passed to the parent as well, so one object serves both the monitoring and
    // RPC trace contexts.
    super(traceDataHandler,traceDataExtension,null,null,null);
    _rpcTraceHandler = rpcTraceHandler;
    _traceDataExtension = traceDataExtension;
  }
  
  @Override
  protected boolean beforeChain(HttpServletRequest request,
          HttpServletResponse response) throws Exception
  {
    // RPC tracing is set up only after the parent has prepared monitoring trace data and agreed to
    // continue; otherwise the chain stops with no RPC trace and no MDC entry.
    boolean shouldContinue = super.beforeChain(request, response);
    if (shouldContinue) {
      try {
        //after setting up the TraceData for monitoring, we will take action on RPC trace
        String rpcTraceToken = request.getHeader(RPC_TRACE_HEADER);
        String[] traceContext;
        // A null extension falls back to the servlet path, which matches what
        // DefaultServiceCallTraceExtension returns.
        if (_traceDataExtension != null) {
          traceContext = _traceDataExtension.getRpcTraceContext(request);
        } else {
          traceContext = new String[] { request.getServletPath() };
        }
        
        // Sets trace token to an incoming RPC token and adds current call to trace,
        // or starts a new trace if no token has been passed.
        if (rpcTraceToken != null) {
          // The header value is URL-decoded as UTF-8 before use; a malformed escape throws and is
          // reported as a 500 by the catch below.
          _rpcTraceHandler.setTraceToken(
              URLDecoder.decode(rpcTraceToken, HEADER_ENCODING));
          _rpcTraceHandler.addCallDetails(traceContext);
        } else {
          _rpcTraceHandler.startNewTrace(traceContext);
        }
        // Stored only after the token is set or a new trace started, so the MDC holds the token
        // this request will carry downstream.
        MDC.put(MDC_KEY, _rpcTraceHandler.getTraceToken());
        
        return true;
        
      } catch (Exception exc) {
        LOG.error("Error occurred while processing beforeFilter()", exc);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while processing beforeFilter(): " + exc.getMessage());
        return false;
      }
    }
    else
      return false;
  }
  
  @Override
  protected void afterChain(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // The parent's after-chain work runs first, while the RPC trace is still active.
    super.afterChain(request, response);
    
    // Stops RPC call trace and remove MDC.
    _rpcTraceHandler.stopTrace();
    // Removed after the trace stops so the token does not stay in the MDC once the request is
    // done.
    MDC.remove(MDC_KEY);
  }
  
  public interface ServiceCallTraceExtension extends com.linkedin.container.service.trace.servlet.ServiceCallTraceServletFilter.ServiceCallTraceExtension
  {
    /**
     * This method returns the rpc trace context to be added to rpc trace
     * @param request
     * @return rpc trace context to be added to rpc trace
     */
    String[] getRpcTraceContext(HttpServletRequest request);
  }
  
  public static class DefaultServiceCallTraceExtension extends com.linkedin.container.service.trace.servlet.ServiceCallTraceServletFilter.DefaultServiceCallTraceExtension implements ServiceCallTraceExtension
  {
    @Override
    public String[] getRpcTraceContext(HttpServletRequest request)
    {
      return new String[] { request.getServletPath() };
    }
  }
  
  public static class Config extends com.linkedin.container.service.trace.servlet.ServiceCallTraceServletFilter.Config implements RpcTraceHandlerAware
  {
    private RpcTraceHandler _rpcTraceHandler;
    /**
     * Defaults to the servlet-path extension; setting null makes the filter use the same fallback.
     */
    private ServiceCallTraceExtension _traceDataExtension = new DefaultServiceCallTraceExtension();
    
    @Override
    public RpcTraceHandler getRpcTraceHandler()
    {
      // The RPC trace handler is required, so a missing one is caught when the filter is built
      // rather than on the first request.
      return ConfigHelper.getRequired(_rpcTraceHandler);
    }
    
    @Override
    public void setRpcTraceHandler(RpcTraceHandler rpcTraceHandler)
    {
      _rpcTraceHandler = rpcTraceHandler;
    }
    
    @Override
    public ServiceCallTraceExtension getTraceDataExtension()
    {
      return _traceDataExtension;
    }
    
    public void setTraceDataExtension(ServiceCallTraceExtension traceDataExtension)
    {
      _traceDataExtension = traceDataExtension;
    }
  }

}
