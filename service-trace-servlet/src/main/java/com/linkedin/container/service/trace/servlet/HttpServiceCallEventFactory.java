/*
 * Builds a ServiceCallEvent for one HTTP call from a servlet request and response, capturing only
 * the listed parameters, headers and cookies. CapturingHttpServletResponse records the status
 * code, status message, content length and headers as they are set, and createServiceCallEvent
 * reads them back only if it is handed that same wrapper. So callers must get the wrapper from
 * wrapHttpServletResponse before the response is written and pass it back afterwards. Each
 * captured section is held to a running character budget, and each value list is cut to three
 * entries. Config supplies the service info and the configured name lists, which the constructor
 * merges after fixed system defaults.
 */
package com.linkedin.container.service.trace.servlet;

import com.linkedin.container.service.trace.TraceData;
import com.linkedin.container.service.trace.TraceDataHandler;
import com.linkedin.container.service.trace.TraceDataHandlerAware;
import com.linkedin.container.service.trace.event.ServiceCallEvent;
import com.linkedin.util.ServiceInfo;
import com.linkedin.util.ServiceInfoAware;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xeril.util.config.ConfigHelper;

/**
 * Every field is fixed at construction, and the lists are unmodifiable, so per-response state
 * lives only in the CapturingHttpServletResponse instances.
 */
public class HttpServiceCallEventFactory
{
  // NOTE: dates are formatted in GMT
  public static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

  /**
   * A one-element array, so a masked parameter appears as a single value however many values it
   * really had.
   */
  private static final String[] MASKED_PARAMETER_VALUES = {"********"};
  /**
   * Caps each value list at three entries; when there are more, the third slot holds a count
   * marker instead, so five values become two values plus "...5 total".
   */
  private static final int MAX_VALUE_ARRAY_SIZE = 3;

  /**
   * These system lists are put ahead of the configured lists in the constructor, so their names
   * are looked up for every event whatever the configuration says.
   */
  private static final List<String> SYSTEM_REQUEST_HEADERS;
  private static final List<String> SYSTEM_COOKIES;
  private static final List<String> SYSTEM_RESPONSE_HEADERS;

  static
  {
    List<String> systemRequestHeaders = new ArrayList<String>();
    List<String> systemCookies = new ArrayList<String>();
    List<String> systemResponseHeaders = new ArrayList<String>();

    // headers and cookies captured for every event
    systemRequestHeaders.add("Referer");
    systemRequestHeaders.add("User-Agent");
    systemRequestHeaders.add("Accept-Language");
    systemRequestHeaders.add("X-Forwarded-For");
    systemCookies.add("bcookie");

    SYSTEM_REQUEST_HEADERS = Collections.unmodifiableList(systemRequestHeaders);
    SYSTEM_COOKIES = Collections.unmodifiableList(systemCookies);
    // The response list starts empty, so response headers are captured only when they are
    // configured.
    SYSTEM_RESPONSE_HEADERS = Collections.unmodifiableList(systemResponseHeaders);
  }

  private final ServiceInfo _serviceInfo;

  /**
   * The parameter list is the only one with no system defaults merged in.
   */
  private final List<String> _parameters;
  private final List<String> _requestHeaders;
  private final List<String> _cookies;
  private final List<String> _responseHeaders;

  public HttpServiceCallEventFactory(Config config)
  {
    this(config.getServiceInfo(), config.getParameters(), config.getRequestHeaders(), config.getCookies(),
      config.getResponseHeaders());
  }

  /**
   * Copies the system values first and then the local ones into a new list; duplicates are not
   * removed.
   */
  private static List<String> merge(List<String> systemValues, List<String> localValues)
  {
    List<String> merge = new ArrayList<String>(systemValues);
    merge.addAll(localValues);
    return Collections.unmodifiableList(merge);
  }

  public HttpServiceCallEventFactory(ServiceInfo serviceInfo, List<String> parameters, List<String> requestHeaders,
                                     List<String> cookies, List<String> responseHeaders)
  {
    _serviceInfo = serviceInfo;

    // Collections.unmodifiableList is a read-only view of the caller's list, so later changes to
    // that list still show through, while the three merged lists are independent copies.
    _parameters = Collections.unmodifiableList(parameters);
    _requestHeaders = merge(SYSTEM_REQUEST_HEADERS, requestHeaders);
    _cookies = merge(SYSTEM_COOKIES, cookies);
    _responseHeaders = merge(SYSTEM_RESPONSE_HEADERS, responseHeaders);
  }

  /**
   * Only calls made through the returned wrapper are recorded, so it has to be the object passed
   * down the chain and later into createServiceCallEvent.
   */
  public HttpServletResponse wrapHttpServletResponse(HttpServletResponse response)
  {
    return new CapturingHttpServletResponse(response);
  }

  /**
   * Request and response data are assembled as JSON objects, and their nested sections are stored
   * as serialized strings; duration and traceData pass through unchanged. traceData and
   * request.getMethod() must be non-null, because both are dereferenced below.
   */
  public ServiceCallEvent createServiceCallEvent(HttpServletRequest request, HttpServletResponse response,
                                                 TraceData traceData, long duration) throws JSONException
  {

    JSONObject requestData = new JSONObject();

    setIfNotNull(requestData, "protocol", request.getProtocol());
    setIfNotNull(requestData, "remoteHost", request.getRemoteHost());
    setIfNotNull(requestData, "remoteAddr", request.getRemoteAddr());

    insertRequestParameters(request, requestData);
    insertRequestHeaders(request, requestData);
    insertRequestCookies(request, requestData);

    JSONObject responseData = new JSONObject();
    setIfNotNull(responseData, "contentType", response.getContentType());
    setIfNotNull(responseData, "characterEncoding", response.getCharacterEncoding());

    Locale locale = response.getLocale();
    setIfNotNull(responseData, "locale", (locale != null) ? locale.toString() : null);

    // These defaults, -1 and null, are what the event carries when the response was not wrapped.
    int responseCode = -1;
    String status = null;
    if (response instanceof CapturingHttpServletResponse)
    {
      CapturingHttpServletResponse capturingResponse = (CapturingHttpServletResponse) response;
      responseCode = capturingResponse.getResponseCode();
      status = capturingResponse.getStatus();
      // Stored as a string; it stays "-1" unless setContentLength ran before the response was
      // committed.
      responseData.put("contentLength", String.valueOf(capturingResponse.getContentLength()));

      insertResponseHeaders(capturingResponse, responseData);
    }
    else
    {
      // Keeps the "headers" key present as "{}", so an unwrapped response gives data of the same
      // shape.
      responseData.put("headers", new JSONObject().toString());
    }

    // The method is upper-cased, so "get" and "GET" are reported alike.
    return new ServiceCallEvent(traceData, _serviceInfo, traceData.getRequestId(), ServiceCallEvent.Protocol.HTTP,
      request.getRequestURI(), request.getMethod().toUpperCase(), requestData, responseCode, responseData, duration,
      status);
  }

  /**
   * A parameter is added only while the running total plus its estimated size stays strictly below
   * MAXIMUM_JSON_VALUE_LENGTH. One that does not fit is skipped without stopping the loop. With a
   * limit of 100 and 90 characters used, a 15-character parameter is dropped, but a later
   * 5-character one is still added.
   */
  private void insertRequestParameters(HttpServletRequest request, JSONObject requestData) throws JSONException
  {
    JSONObject params = new JSONObject();
    String parameterName;
    int totalChars = 0;
    for (Iterator<String> iterator = _parameters.iterator(); iterator.hasNext(); )
    {
      parameterName = iterator.next();
      String[] parameterValues = request.getParameterValues(parameterName);

      // Parameters absent from the request are left out entirely rather than written as empty
      // arrays.
      if (parameterValues == null)
      {
        continue;
      }

      // censor values that might be passwords
      String maskName = parameterName.toLowerCase();
      // A case-insensitive substring test, so "userPassword" and "clientSecretKey" are both
      // masked; the mask is applied before truncation, so the real values never reach the JSON.
      if ((maskName.indexOf("password") >= 0) || (maskName.indexOf("secret") >= 0))
      {
        parameterValues = MASKED_PARAMETER_VALUES;
      }

      JSONArray jsonParam = new JSONArray(truncateValues(parameterValues));
      int paramLength = getCharacterCount(jsonParam);
      if ((totalChars + paramLength) < ServiceCallEvent.MAXIMUM_JSON_VALUE_LENGTH)
      {
        params.put(parameterName, jsonParam);
        totalChars += paramLength;
      }
    }
    requestData.put("params", params.toString());
  }

  /**
   * Same budget scheme as the parameters, but a header fits when the total reaches the limit
   * exactly. Servlet containers return null from getHeaders when they do not allow header access,
   * which the first check covers.
   */
  private void insertRequestHeaders(HttpServletRequest request, JSONObject requestData) throws JSONException
  {
    JSONObject headers = new JSONObject();
    int totalChars = 0;
    for (Iterator<String> iterator = _requestHeaders.iterator(); iterator.hasNext(); )
    {
      String header = iterator.next();
      Enumeration<String> headerEnum = request.getHeaders(header);
      if (headerEnum == null)
      {
        continue;
      }

      String[] headerValues = truncateValues(request.getHeaders(header));

      // An empty enumeration means the request lacks this header, so no key is written for it.
      if (headerValues.length == 0)
      {
        continue;
      }

      // remove the query string from the referrer header
      if (header.equals("Referer"))
      {
        // Runs on the values after truncation, so "/page?x=1" becomes "/page"; a count marker
        // contains no '?' and is left as it is.
        for (int x = 0; x < headerValues.length; x++)
        {
          String referer = headerValues[x];
          int queryString = referer.indexOf('?');
          if (queryString >= 0)
          {
            headerValues[x] = referer.substring(0, queryString);
          }
        }
      }
      JSONArray jsonHeaderValues = new JSONArray(headerValues);
      int headerLength = getCharacterCount(jsonHeaderValues);
      if ((totalChars + headerLength) <= ServiceCallEvent.MAXIMUM_JSON_VALUE_LENGTH)
      {
        headers.put(header, jsonHeaderValues);
        totalChars += headerLength;
      }
    }
    requestData.put("headers", headers.toString());
  }

  /**
   * Cookies are first indexed by name, so if several share a name the last one in the array wins.
   * Values are stored as plain strings, not arrays, and are budgeted by their raw length.
   */
  private void insertRequestCookies(HttpServletRequest request, JSONObject requestData) throws JSONException
  {
    Cookie[] cookies = request.getCookies();
    Map<String, Cookie> cookieMap = new HashMap<String, Cookie>();
    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        cookieMap.put(cookie.getName(), cookie);
      }
    }

    JSONObject jsonCookies = new JSONObject();
    int totalChars = 0;
    for (String cookieName : _cookies)
    {
      Cookie cookie = cookieMap.get(cookieName);
      if (cookie != null)
      {
        String value = ServiceCallEvent.truncateValue(cookie.getValue(), ServiceCallEvent.MAXIMUM_DATA_VALUE_LENGTH);
        int valueLength = value.length();
        if ((totalChars + valueLength) <= ServiceCallEvent.MAXIMUM_JSON_VALUE_LENGTH)
        {
          jsonCookies.put(cookieName, value);
          totalChars += valueLength;
        }
      }
    }
    requestData.put("cookies", jsonCookies.toString());
  }

  /**
   * Reads only what the wrapper recorded. Lookup is an exact-case HashMap get, so a configured
   * "content-type" does not match a header set as "Content-Type".
   */
  private void insertResponseHeaders(CapturingHttpServletResponse resp, JSONObject responseData) throws JSONException
  {
    JSONObject headers = new JSONObject();
    int totalChars = 0;
    for (String responseHeader : _responseHeaders)
    {
      List<String> values = resp.getHeaderValues(responseHeader);
      if (values != null && !values.isEmpty())
      {
        String[] headerValues = truncateValues(values);
        JSONArray jsonHeaderValues = new JSONArray(headerValues);
        int headerLength = getCharacterCount(jsonHeaderValues);
        if ((totalChars + headerLength) <= ServiceCallEvent.MAXIMUM_JSON_VALUE_LENGTH)
        {
          headers.put(responseHeader, jsonHeaderValues);
          totalChars += headerLength;
        }
      }
    }
    responseData.put("headers", headers.toString());
  }

  /**
   * A null leaves the key absent instead of writing a JSON null.
   */
  private static void setIfNotNull(JSONObject json, String key, String value) throws JSONException
  {
    if (value != null)
    {
      json.put(key, value);
    }
  }

  /**
   * Empty input gives an empty array. Each kept value is shortened with
   * ServiceCallEvent.truncateValue. With four inputs, slots 0 and 1 hold values and slot 2 becomes
   * "...4 total"; with exactly three, all three are kept, since valueLength is not less than the
   * length.
   */
  private String[] truncateValues(String[] values)
  {
    int valueLength = Math.min(values.length, MAX_VALUE_ARRAY_SIZE);
    String[] truncatedValues = new String[valueLength];
    for (int x = 0; x < valueLength; x++)
    {
      if (x == MAX_VALUE_ARRAY_SIZE - 1 && valueLength < values.length)
      {
        truncatedValues[x] = "..." + values.length + " total";
        break;
      }

      truncatedValues[x] = ServiceCallEvent.truncateValue(values[x], ServiceCallEvent.MAXIMUM_DATA_VALUE_LENGTH);
    }

    return truncatedValues;
  }

  /**
   * x advances only when a value is stored, and the loop breaks after writing the marker, so it
   * never indexes past valueLength.
   */
  private String[] truncateValues(List<String> values)
  {
    int valueLength = Math.min(values.size(), MAX_VALUE_ARRAY_SIZE);
    String[] truncatedValues = new String[valueLength];

    int x = 0;
    for (String value : values)
    {
      // Same count marker as the array form.
      if (x == MAX_VALUE_ARRAY_SIZE - 1 && valueLength < values.size())
      {
        truncatedValues[x] = "..." + values.size() + " total";
        break;
      }

      truncatedValues[x++] = ServiceCallEvent.truncateValue(value, ServiceCallEvent.MAXIMUM_DATA_VALUE_LENGTH);
    }

    return truncatedValues;
  }

  /**
   * Drains the enumeration into a list, which leaves it exhausted for any other reader.
   */
  private String[] truncateValues(Enumeration<String> values)
  {
    List<String> valueList = new ArrayList<String>();
    while (values.hasMoreElements())
    {
      valueList.add(values.nextElement());
    }

    return truncateValues(valueList);
  }

  /**
   * Attempts to estimate the number of characters in the serialized string of this JSON datatype. An estimate
   * is used because there may be rounding, decimal precision differences for decimals and doubles.
   *
   * @param value the JSON value, which should be a JSONObject, JSONArray or one of the primitive wrapper classes for
   *              the JSON primitive types.
   */
  private static int getCharacterCount(Object value) throws JSONException
  {
    // For ["ab","cde"], the array adds 2+1=3, then (2+2)+(3+2)=9, giving 12, which matches the
    // serialized length of ["ab","cde"]. Object keys add the key length plus 5 for quotes, colon
    // and separator.
    int characterCount = 0;
    if (value instanceof JSONObject)
    {
      JSONObject json = (JSONObject) value;

      Iterator<String> keys = json.keys();
      while (keys.hasNext())
      {
        String key = keys.next();
        // newlines, tabs and spaces in the wire format are ignored, so we use an estimate
        // of 5 characters of formatting for every key/value pair
        characterCount += key.length() + 3 + getCharacterCount(json.get(key)) + 2;
      }
    }
    else if (value instanceof JSONArray)
    {
      JSONArray array = (JSONArray) value;
      characterCount += array.length() + 1;
      for (int x = 0; x < array.length(); x++)
      {
        characterCount += getCharacterCount(array.get(x)) + 2;
      }
    }
    else
    {
      // Strings and primitives count their toString length; escape characters added in
      // serialization are not counted.
      characterCount = value.toString().length();
    }

    return characterCount;
  }

  /**
   * Starts at 200 with a null status and a content length of -1. Every setter forwards to the
   * wrapped response first and records only if the response is still uncommitted, so the values
   * match what the client could still receive.
   */
  private static class CapturingHttpServletResponse extends HttpServletResponseWrapper
  {
    private int _responseCode = HttpServletResponse.SC_OK;
    private String _status;
    private int _contentLength = -1;
    /**
     * Keyed by the exact header name; a set replaces the list and an add appends to it.
     */
    private Map<String, List<String>> _headers = new HashMap<String, List<String>>();
    /**
     * Created lazily on the first date header. SimpleDateFormat is not thread-safe, and this one
     * belongs to a single response object.
     */
    private DateFormat _dateFormat;

    public CapturingHttpServletResponse(HttpServletResponse response)
    {
      super(response);
    }

    public int getResponseCode()
    {
      return _responseCode;
    }

    public String getStatus()
    {
      return _status;
    }

    public int getContentLength()
    {
      return _contentLength;
    }

    private List<String> getHeaderValues(String header)
    {
      return _headers.get(header);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException
    {
      // sendError commits the response, so the code and message are recorded only if it was not
      // committed before the call; a committed response no longer honors them.
      boolean committed = isCommitted();
      super.sendError(sc, msg);
      if (!committed)
      {
        _responseCode = sc;
        _status = msg;
      }
    }

    @Override
    public void sendError(int sc) throws IOException
    {
      // Commitment is checked before the super call because sendError itself commits the response,
      // so checking afterwards would always read true.
      boolean committed = isCommitted();
      super.sendError(sc);
      if (!committed)
      {
        _responseCode = sc;
      }
    }

    /**
     * Replaces any earlier recorded values for this name with a one-element list.
     */
    @Override
    public void setHeader(String name, String value)
    {
      super.setHeader(name, value);
      if (!isCommitted())
      {
        List<String> headers = new ArrayList<String>();
        headers.add(value);
        _headers.put(name, headers);
      }
    }

    @Override
    public void addHeader(String name, String value)
    {
      // Appends to the recorded list, creating it on the first add for this name.
      super.addHeader(name, value);
      if (!isCommitted())
      {
        List<String> headers = _headers.get(name);
        if (headers == null)
        {
          headers = new ArrayList<String>();
          _headers.put(name, headers);
        }

        headers.add(value);
      }
    }

    @Override
    public void setDateHeader(String name, long date)
    {
      super.setDateHeader(name, date);
      // setHeader also forwards the formatted string to the wrapped response, so the string form
      // replaces the value just set there, and the capture holds the GMT text from
      // HTTP_DATE_FORMAT.
      setHeader(name, formatDate(date));
    }

    @Override
    public void addDateHeader(String name, long date)
    {
      // addHeader hands the formatted value on to the wrapped response, so it is added once.
      addHeader(name, formatDate(date));
    }

    private String formatDate(long date)
    {
      // Uses a US locale and GMT so that day and month names and the zone have the same form
      // whatever the server's defaults.
      if (_dateFormat == null)
      {
        _dateFormat = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        _dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      }

      return _dateFormat.format(new Date(date));
    }

    @Override
    public void setIntHeader(String name, int value)
    {
      super.setIntHeader(name, value);
      // Like setDateHeader, the value is recorded and re-sent in its decimal string form.
      setHeader(name, String.valueOf(value));
    }

    @Override
    public void addIntHeader(String name, int value)
    {
      addHeader(name, String.valueOf(value));
    }

    @Override
    public void setStatus(int sc)
    {
      // The one-argument form leaves any status message recorded earlier as it was.
      super.setStatus(sc);
      if (!isCommitted())
      {
        _responseCode = sc;
      }
    }

    @Override
    public void setStatus(int sc, String sm)
    {
      super.setStatus(sc, sm);
      if (!isCommitted())
      {
        _responseCode = sc;
        _status = sm;
      }
    }

    @Override
    public void setContentLength(int len)
    {
      super.setContentLength(len);
      if (!isCommitted())
      {
        _contentLength = len;
      }
    }
  }

  /**
   * The lists default to empty, so an unset list captures only the system defaults. The factory's
   * constructor reads the service info and the four lists, not the trace data handler.
   */
  public static class Config implements TraceDataHandlerAware, ServiceInfoAware
  {
    private TraceDataHandler _traceDataHandler;
    private ServiceInfo _serviceInfo;

    private List<String> _parameters = new ArrayList<String>();
    private List<String> _requestHeaders = new ArrayList<String>();
    private List<String> _cookies = new ArrayList<String>();
    private List<String> _responseHeaders = new ArrayList<String>();

    public TraceDataHandler getTraceDataHandler()
    {
      return ConfigHelper.getRequired(_traceDataHandler);
    }

    public void setTraceDataHandler(TraceDataHandler traceDataHandler)
    {
      _traceDataHandler = traceDataHandler;
    }

    public ServiceInfo getServiceInfo()
    {
      return ConfigHelper.getRequired(_serviceInfo);
    }

    public void setServiceInfo(ServiceInfo serviceInfo)
    {
      _serviceInfo = serviceInfo;
    }

    public List<String> getParameters()
    {
      return ConfigHelper.getRequired(_parameters);
    }

    public void setParameters(List<String> parameters)
    {
      _parameters = parameters;
    }

    public List<String> getRequestHeaders()
    {
      return ConfigHelper.getRequired(_requestHeaders);
    }

    public void setRequestHeaders(List<String> requestHeaders)
    {
      _requestHeaders = requestHeaders;
    }

    public List<String> getCookies()
    {
      return ConfigHelper.getRequired(_cookies);
    }

    public void setCookies(List<String> cookies)
    {
      _cookies = cookies;
    }

    public List<String> getResponseHeaders()
    {
      return ConfigHelper.getRequired(_responseHeaders);
    }

    public void setResponseHeaders(List<String> responseHeaders)
    {
      _responseHeaders = responseHeaders;
    }
  }
}
