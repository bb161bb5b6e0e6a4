package com.linkedin.container.rpc.trace;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;

import org.xeril.log.Log;
import org.xeril.util.clock.Clock;
import org.xeril.util.clock.SystemClock;

import static org.xeril.util.config.ConfigHelper.getRequired;

/**
 * A generator for RPC trace tokens. This generates a string based on the <li>server name</li> <li>application name</li>
 * <li>optional parameters</li> <li>current timestamp</li> <br><br> A trace token looks like:
 * <pre><code> ( &lt;machine&gt;,&lt;app.name&gt;,&lt;optional data 1&gt;,... &lt;optional data N&gt;,&lt;timestamp&gt; )
 * </code></pre> The details portions will look like:
 * <pre><code>[&lt;machine&gt;,&lt;app.name&gt;,&lt;optional data 1&gt;,... &lt;optional data N&gt;] </code></pre>
 */
public class RpcTraceTokenGeneratorImpl implements RpcTraceTokenGenerator
{
   public static final String MODULE = RpcTraceTokenGeneratorImpl.class.getName();

   public static final Log log = Log.getLog(MODULE);

   /**
    * The default maximum context length.
    */
   public static final int DEFAULT_MAX_CONTEXT_LENGTH = 100;

   private static final char SEPARATOR = ',';

   private final SimpleDateFormat _format;
   private final String _machineName;
   private final String _appName;
   private final Clock _clock;
   private final int _maxContextLength;

   /**
    * Create an RpcTraceTokenGenerator using a {@link Config} object.
    *
    * @param config configuration for the generator
    *
    * @throws UnknownHostException thrown if there's an error looking up the local host
    */
   @SuppressWarnings("unused")
   public RpcTraceTokenGeneratorImpl(Config config) throws UnknownHostException
   {
      // SimpleDateFormat is not thread-safe, so getTimestamp formats while holding a lock on it.
      _format = new SimpleDateFormat(config.getDateFormat());
      _machineName = getMachineName();
      _appName = config.getAppName();
      _clock = config.getClock();
      _maxContextLength = config.getMaxContextLength();
   }

   private String getMachineName() throws UnknownHostException
   {
      // The host name is resolved once at construction and reused for every token.
      String localhost = InetAddress.getLocalHost().getHostName();

      // Keep only the host part, dropping the domain
      int dotIndex = localhost.indexOf('.');
      // A name that starts with a dot keeps its full form, since index 0 is excluded.
      if (dotIndex > 0)
      {
         localhost = localhost.substring(0, dotIndex);
      }
      return localhost;
   }

   @Override
   public String getTraceToken(String... context)
   {
      StringBuilder sb = new StringBuilder();
      sb.append('(');
      sb.append(_machineName).append(SEPARATOR);
      sb.append(_appName);

      // The NO_CONTEXT_MESSAGE marker is what RpcTraceHandlerImpl.startNewTrace looks for to decide
      // whether a token may be replaced.
      if (context == null || context.length == 0)
      {
         sb.append(SEPARATOR).append(RpcTraceHandler.NO_CONTEXT_MESSAGE);
      }
      else
      {
         appendContext(sb, context);
      }

      sb.append(SEPARATOR).append(getTimestamp());
      sb.append(')');
      return sb.toString();
   }

   private String getTimestamp()
   {
      String s;
      synchronized (_format)
      {
         s = _format.format(_clock.currentDate());
      }
      return s;
   }

   @Override
   public String getCallDetails(String... context)
   {
      StringBuilder sb = new StringBuilder();

      sb.append('[');
      sb.append(_machineName).append(SEPARATOR);
      sb.append(_appName);

      // A null context gives just machine and app name; an empty array gives the same.
      if (context != null)
      {
         appendContext(sb, context);
      }
      sb.append(']');
      return sb.toString();
   }

   private void appendContext(StringBuilder sb, String... context)
   {
      // Save the starting length so we can reset back to here if needed
      int startLength = sb.length();

      for (String contextData : context)
      {
         // Each element is escaped first, so delimiters in the data cannot break the token's own
         // brackets and commas.
         sb.append(SEPARATOR).append(escapeDelimiters(contextData));
      }

      // The -1 excludes the leading separator from the context length.
      if (sb.length() - startLength - 1 > _maxContextLength)
      {
         // We know we have the separator, so that +1 is for that.
         sb.setLength(startLength + (_maxContextLength - 3) + 1);
         sb.append("...");

         if (log.isWarnEnabled())
         {
            log.warn("Truncated RpcTrace context to " + _maxContextLength + " characters: " +
                     sb.substring(startLength + 1));
         }
      }
   }

   /**
    * This escapes "dangerous" characters that might appear in the trace so it can be parsed safely.
    */
   private static String escapeDelimiters(String s)
   {
      int len = s.length();

      for (int x = 0; x < len; x++)
      {
         int c = s.charAt(x);

         if (isDelimiter(c))
         {
            // The scan stops at the first delimiter and the slower copying path starts there;
            // strings without delimiters are returned as they are.
            return escapeDelimiters(s, x);
         }
      }
      return s;
   }

   private static boolean isDelimiter(int c)
   {
      return (c == '[' || c == ']' || c == '(' || c == ')' || c == '{' || c == '}' || c == SEPARATOR);
   }

   private static String escapeDelimiters(String s, int x)
   {
      int len = s.length();

      // The builder is sized for growth, since each escaped character becomes three.
      StringBuilder sb = new StringBuilder(len * 2);

      sb.append(s.substring(0, x));

      do
      {
         int c = s.charAt(x);

         if (isDelimiter(c))
         {
            sb.append("%");

            // Padding keeps each escape at two hex digits; all current delimiters are above 16, so
            // this branch is never taken for them.
            if (c < 16)
            {
               sb.append('0');
            }

            // As an example, ',' becomes "%2C" and '(' becomes "%28".
            sb.append(Integer.toHexString(c).toUpperCase());
         }
         else
         {
            sb.append(s.charAt(x));
         }
      }
      while (++x < len);

      return sb.toString();
   }

   @Override
   public String getCallDetails(Method method)
   {
      return getMethodCallDetails(method.getDeclaringClass().getName(), method.getName());
   }

   @Override
   public String getMethodCallDetails(String className, String methodName)
   {
      // The method name is passed as a single context element, so its dot is kept while delimiters
      // are escaped.
      return getCallDetails(shortenClassName(className) + "." + methodName);
   }

   private String shortenClassName(String className)
   {
      // Nested class names keep their '$' part, since only the last dot is used.
      int dotIndex = className.lastIndexOf('.');
      if (dotIndex >= 0)
      {
         return className.substring(dotIndex + 1);
      }
      else
      {
         return className;
      }
   }

   /**
    * Configuration parameters for the RpcTraceTokenGeneratorImpl. This allows for setting the application name and
    * which clock to use.
    */
   public static class Config
   {

      private String _appName;
      private Clock _clock = new SystemClock();
      private String _dateFormat = "yyyy/MM/dd HH:mm:ss.SSS";
      private Integer  _maxContextLength = DEFAULT_MAX_CONTEXT_LENGTH;

      public Config()
      {
         // Use the "com.linkedin.app.name" property if it is defined
         String appName = System.getProperty("com.linkedin.app.name");

         // Figure out if we're running under Tomcat
         if (appName == null && System.getProperty("catalina.home") != null)
         {
            appName = "tomcat";
         }

         _appName = appName;
      }

      public String getAppName()
      {
         return getRequired(_appName);
      }

      public void setAppName(String appName)
      {
         _appName = appName;
      }

      public Clock getClock()
      {
         return getRequired(_clock);
      }

      public void setClock(Clock clock)
      {
         _clock = clock;
      }

      public String getDateFormat()
      {
         return getRequired(_dateFormat);
      }

      public void setDateFormat(String dateFormat)
      {
         _dateFormat = dateFormat;
      }

      public Integer getMaxContextLength()
      {
         return getRequired(_maxContextLength);
      }

      public void setMaxContextLength(Integer maxContextLength)
      {
         _maxContextLength = maxContextLength;
      }
   }
}
