package com.linkedin.container.ic.api;

import com.linkedin.exceptions.InternalException;
import com.linkedin.util.Refresher;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.xeril.log.Log;
import org.xeril.util.base64.Base64;
import org.xeril.util.clock.Clock;
import org.xeril.util.clock.Timespan;

public abstract class InvocationContextHelper
{
	/**
	 * Parts are at most 2000 characters, so a 4500-character encoding becomes name.0 and name.1 of
	 * 2000 each and name.2 of 500.
	 */
	private static final int MAX_HEADER_SIZE = 2000;
	private static final int WARNING_ENCODED_LENGTH = 8192;
	private static final char TTL_SEPARATOR_CHAR = ':';
	
	private static final Log log = Log.getLog(InvocationContextHelper.class.getName());
	
	/**
	 * Error logging is gated on refresh() with a 15-minute timespan, and the encode and decode
	 * failures share _badPayloadRateLimiter.
	 */
	private static final Refresher _badPayloadRateLimiter = new Refresher(Timespan.parse("15m"));
	private static final Refresher _noPayloadRateLimiter = new Refresher(Timespan.parse("15m"));
	
	//map for tracking keys that have generated TTL-related errors to ensure that
	//error is only logged a single time per encoded value
	private static final ConcurrentMap<String, String> _ttlErrorKeys = new ConcurrentHashMap<String, String> ();
	
	//tracks number of times to log an encoded-length warning for an ic value
	//to ensure encoded length issue is caught while limiting the number of warnings
	//that could appear in the logs. Once the counter is exhausted only the infrequent
	//_badPayloadRateLimiter warnings for overall encode problems will occur in the logs
	private static final AtomicInteger _encodedLengthWarningCount = new AtomicInteger(500);

	/**
	 * Restores a object serialized into a sequence of strings using indexes as common suffix.
	 *
	 * @param ic invocation context to retrieve the object from
	 * @param name base name of the property
	 * @return object restored from the strings
	 */
	public static Object restoreFromContext(final InvocationContext ic, final String name)
	{
		int i = 0;
		StringBuilder sb = new StringBuilder();
		String value;
		// Parts are read from index 0 up to the first missing index, so a gap ends the read and
		// any later parts are ignored.
		while (null != (value = ic.getOneWayValue(name + "." + i++)))
		{
			sb.append(value);
		}
		try
		{
			// An empty result means there was no name.0 part, and this is logged (rate limited)
			// instead of decoded.
			if (sb.length() > 0)
			{
				return Base64.decodeToObject(sb.toString());
			}
			else if (_noPayloadRateLimiter.refresh())
			{
				log.error("Empty payload is passed on IC instead of a subject");
			}
		}
		catch(InternalException e)
		{
			if (_badPayloadRateLimiter.refresh())
			{
				log.error("Failure to restore " + name + " from '" + sb + "' passed on IC", e);
			}

		}
		// Null is returned both when no parts exist and when decoding fails.
		return null;
	}

	/**
	 * Stores object by encoding it, splitting the encoded form and assigning the parts to the given IC key.
	 *
	 * @param ic invocation context to store the object in the key
	 * @param name base name of the property
	 * @param value object to associate with the base name as key
	 */
	public static void storeInContext(final InvocationContext ic, final String name, final Serializable value)
	{
		try
		{
			StringBuilder sb = new StringBuilder(Base64.encodeObject(value, 8));
			
			// Checking get() first stops the counter from being decremented once it reaches zero.
			// Starting at 500, at most about 499 warnings are logged.
			if (sb.length() > WARNING_ENCODED_LENGTH && _encodedLengthWarningCount.get() > 0 && 
					_encodedLengthWarningCount.decrementAndGet() > 0)
			{
				log.warn(new StringBuilder("Encoded length of IC value ").append(name)
						.append(" exceeds ").append(WARNING_ENCODED_LENGTH)
						.append(". length=").append(sb.length())
						.append(" class=").append(value.getClass().getName())
						.toString());				
			}
			
			// parts left from a longer earlier value under this name would be joined on restore
			cleanContext(ic, name);
			// The part index is i / MAX_HEADER_SIZE, so i = 0 writes name.0 and i = 2000 writes
			// name.1.
			for (int i = 0 ; i < sb.length() ; i += MAX_HEADER_SIZE)
			{
				ic.setOneWayValue(name + "." + (i/MAX_HEADER_SIZE),
						sb.substring(i, Math.min(sb.length(), i + MAX_HEADER_SIZE)));
			}
		}
		catch(InternalException e)
		{
			if (_badPayloadRateLimiter.refresh())
			{
				log.error("Failed to encode object for passing over IC. key=" + name , e);
			}
		}
	}
	
	/**
	 * Stores a simple string object in the given IC key, and automatically associates the value
	 * with a time-to-live (TTL) after which it is expected to expire and the value will not be
	 * retrievable. Note that the TTL value is only encoded into a prefix of the value and does not
	 * affect any other IC entries or operations.<p/>
	 * 
	 * This method should be used in conjunction with {@link #restoreWithTTL(InvocationContext, String, Clock)},
	 * so that the TTL value is parsed correctly.
	 * 
	 * @param ic target IC to associate the value with
	 * @param key unique key in the IC
	 * @param value string value
	 * @param clock clock instance from which the current time would be requested
	 * @param ttl duration after which the value is expected to expire
	 */
	public static void storeWithTTL(final InvocationContext ic, final String key, final String value, final Clock clock, final Timespan ttl)
	{
		StringBuilder sb = new StringBuilder();
		// The stored form is "<expiry millis>:<value>", so with an expiry of 5000 and value v it
		// is "5000:v". The value may contain ':' because restore splits only at the first one.
		sb.append(ttl.futureTimeMillis(clock)).append(TTL_SEPARATOR_CHAR).append(value);
		
		ic.setValue(key, sb.toString());
	}
	
	/**
	 * Restores a simple string object from the given IC key. The key is expected to contain a TTL-encoded
	 * value, meaning the value should be stored via {@link #storeWithTTL(InvocationContext, String, String, Clock, Timespan)}.
	 * If the TTL has expired then the value is cleared and null is returned.
	 * 
	 * @param ic target IC to read the value from
	 * @param key unique key in the IC
	 * @param clock clock instance from which the current time would be requested
	 * 
	 * @return IC value string; null if TTL parsing error occurs or the TTL has expired
	 */
	public static String restoreWithTTL(final InvocationContext ic, final String key, final Clock clock)
	{
		final String icVal = ic.getValue(key);
		if(icVal != null)
		{
			try
			{
				final int sep = icVal.indexOf(TTL_SEPARATOR_CHAR);
				// sep <= 0 rejects both a missing separator and an empty expiry before the ':'.
				if(sep <= 0)
				{
					throw new IllegalStateException("Illegal IC value format - TTL separator not found: " + icVal);
				}
				
				final String ttlStr = icVal.substring(0, sep);
				final long ttlVal = Long.parseLong(ttlStr);
				// The expiry must be strictly later than now, so an expiry equal to the current
				// time already counts as expired.
				if(ttlVal > clock.currentTimeMillis())
				{
					return icVal.substring(sep + 1);
				}
			}
			catch(Exception e)
			{
				// putIfAbsent makes the error log once per key for as long as the class is loaded.
				if(_ttlErrorKeys.putIfAbsent(key, key) == null) //ensures that once we log something we do not log again for a given key, no matter the endpoint 
				{
					log.error("Attempt to call restoreWithTTL on an IC value not formatted with a TTL. key=" + key, e);
				}

				//note: the IC is left unchanged here; just return null
				return null;
			}
		}
		
		// Reached when the value is missing or expired; an expired value is cleared here.
		ic.clearValue(key);
		return null;
	}

	/**
	 * Removes strings in an invocation context that belong to an object.
	 *
	 * @param ic invocation context to clean
	 * @param name base name of the property
	 */
	public static void cleanContext(final InvocationContext ic, final String name)
	{
		// Clearing stops at the first missing index, the same rule restoreFromContext uses to read
		// parts.
		int i = 0;
		for (String key = name + "." + i++; ;key = name + "." + i++)
		{
			if (null != ic.getOneWayValue(key))
			{
				ic.clearOneWayValue(key);
			}
			else
			{
				break;
			}
		}
	}
}
