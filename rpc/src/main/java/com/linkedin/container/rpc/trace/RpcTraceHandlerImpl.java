/*
 * Coordinates RPC tracing by pairing a token finder, which holds the current token in some scope,
 * with a token generator, which formats new tokens and call details. startNewTrace creates and
 * stores a token, the addCallDetails variants append generated detail text to the stored token,
 * and stopTrace removes it. processHttpMethod copies the token into an outgoing request header,
 * while processServletRequest adopts a token from an incoming header or starts a new trace. All
 * trace state lives in the finder; this object holds only configuration.
 */
package com.linkedin.container.rpc.trace;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethod;
import org.xeril.log.Log;

import static org.xeril.util.config.ConfigHelper.getRequired;

/**
 * Basic implementation of the RpcTraceHandler.
 */
public class RpcTraceHandlerImpl implements RpcTraceHandler
{
   private static final Log LOG = Log.getLog(RpcTraceHandlerImpl.class.getName());

   private final String _traceHeaderName;
   private final RpcTraceTokenFinder _tokenFinder;
   private final RpcTraceTokenGenerator _tokenGenerator;
   /**
    * Decides how startNewTrace reacts when a token already exists: WARNING logs, EXCEPTION throws,
    * and any other constant does neither.
    */
   private final RestartNotification _restartNotification;

   public RpcTraceHandlerImpl(Config config)
   {
      // The configured string is upper-cased before valueOf, so "warning" and "Warning" both map
      // to WARNING; an unknown name makes valueOf throw IllegalArgumentException.
      this(config.getTraceHeaderName(), config.getTokenFinder(), config.getTokenGenerator(),
           RestartNotification.valueOf(config.getRestartNotification().toUpperCase()));
   }

   public RpcTraceHandlerImpl(String traceHeaderName, RpcTraceTokenFinder tokenFinder, RpcTraceTokenGenerator tokenGenerator,
                          RestartNotification restartNotification)
   {
      _traceHeaderName = traceHeaderName;
      _tokenFinder = tokenFinder;
      _tokenGenerator = tokenGenerator;
      _restartNotification = restartNotification;
   }

   @Override
   public String startNewTrace(String... context)
   {
      String existingToken = _tokenFinder.getTraceToken();
      if (existingToken != null)
      {
         if (_restartNotification == RestartNotification.WARNING)
         {
            // Logging together with an exception records the stack of the caller that restarted
            // the trace, and execution then continues to the token check.
            LOG.warn("Attempt to call startNewTrace() when a previous trace was running",
                     new RuntimeException("Attempt to call startNewTrace() when a previous trace was running. "
                                          + "Current trace: " + existingToken));
         }
         else if (_restartNotification == RestartNotification.EXCEPTION)
         {
            // Throwing here ends the call before the token check, so in EXCEPTION mode even a
            // token without context is never replaced.
            throw new RuntimeException("Attempt to call startNewTrace() when a previous trace was running. "
                                       + "Current trace: " + existingToken);
         }
         // A token carrying NO_CONTEXT_MESSAGE is treated as a placeholder and replaced by a new
         // one; any other token is returned as is, so calling startNewTrace again inside a traced
         // request keeps the details already gathered.
         if (existingToken.contains(NO_CONTEXT_MESSAGE)) {
            // Continue if context hasn't been set
         } else {
            // Keep the existing trace
            return getTraceToken();
         }
      }
      // The shown generators embed NO_CONTEXT_MESSAGE when context is empty, which lets a later
      // startNewTrace with context replace this token.
      String token = _tokenGenerator.getTraceToken(context);
      _tokenFinder.setTraceToken(token);
      return token;
   }

   @Override
   public String addCallDetails(String... context)
   {
      String callDetails = _tokenGenerator.getCallDetails(context);
      return appendCallDetails(callDetails);
   }

   @Override
   public String addCallDetails(Method method)
   {
      String callDetails = _tokenGenerator.getCallDetails(method);
      return appendCallDetails(callDetails);
   }
   
   private String appendCallDetails(String callDetails)
   {
      // With no trace running, a fresh context-less token is made as the base and stored below, so
      // a later startNewTrace can still replace it.
      String currentToken = getTraceToken();
      if (currentToken == null)
      {
         currentToken = _tokenGenerator.getTraceToken();
      }
      // Details are joined with no separator, so each call lengthens the stored token; for example
      // "(host,app,...)" followed by "[host,app,Foo.bar]".
      String updatedToken = currentToken + callDetails;
      
      _tokenFinder.setTraceToken(updatedToken);
      return updatedToken;
   }

   @Override
   public String addMethodCallDetails(String className, String method)
   {
      String callDetails = _tokenGenerator.getMethodCallDetails(className, method);
      return appendCallDetails(callDetails);
   }

   @Override
   public void stopTrace()
   {
      // Only the finder's scope is cleared; nothing else is reset.
      _tokenFinder.removeTraceToken();
   }

   @Override
   public String getTraceToken()
   {
      return _tokenFinder.getTraceToken();
   }

   @Override
   public void setTraceToken(String traceToken)
   {
      _tokenFinder.setTraceToken(traceToken);
   }

   @Override
   public void processHttpMethod(HttpMethod httpMethod)
   {
      // With no trace running no header is sent, so the receiver starts its own trace.
      String token = _tokenFinder.getTraceToken();
      if (token != null)
      {
         // The token goes out under the configured header name, which is the same name
         // processServletRequest reads on the receiving side.
         httpMethod.addRequestHeader(_traceHeaderName, token);
      }
   }

   @Override
   public boolean processServletRequest(HttpServletRequest request)
   {
      // An incoming header takes over the trace and true tells the caller a trace context was
      // found; with no header a new trace is started here.
      String traceHeader = request.getHeader(_traceHeaderName);
      if (traceHeader != null)
      {
         // The header value is stored verbatim, replacing any token the finder held for this
         // scope.
         _tokenFinder.setTraceToken(traceHeader);
         return true;
      }
      else
      {
         // The token started here has no context, so a later startNewTrace with context replaces
         // it instead of keeping it.
         startNewTrace();
         return false;
      }
   }

   public static class Config
   {
      /**
       * Defaults to the interface constant, so only the finder, generator and restart mode must be
       * configured.
       */
      private String _traceHeaderName = DEFAULT_TRACE_HEADER;
      private RpcTraceTokenFinder _tokenFinder;
      private RpcTraceTokenGenerator _tokenGenerator;
      /**
       * Kept as a string; the outer constructor turns it into a RestartNotification.
       */
      private String _restartNotification;

      public String getTraceHeaderName()
      {
         return getRequired(_traceHeaderName);
      }

      public void setTraceHeaderName(String traceHeaderName)
      {
         _traceHeaderName = traceHeaderName;
      }

      public RpcTraceTokenFinder getTokenFinder()
      {
         return getRequired(_tokenFinder);
      }

      public void setTokenFinder(RpcTraceTokenFinder tokenFinder)
      {
         _tokenFinder = tokenFinder;
      }

      public RpcTraceTokenGenerator getTokenGenerator()
      {
         return getRequired(_tokenGenerator);
      }

      public void setTokenGenerator(RpcTraceTokenGenerator tokenGenerator)
      {
         _tokenGenerator = tokenGenerator;
      }

      public String getRestartNotification()
      {
         return getRequired(_restartNotification);
      }

      public void setRestartNotification(String restartNotification)
      {
         _restartNotification = restartNotification;
      }
   }
}
