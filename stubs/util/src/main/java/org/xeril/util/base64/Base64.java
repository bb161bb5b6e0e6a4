/*
 * Stand-in for the org.xeril Base64 utility, which no registry serves. Written from its callers;
 * it hands on to java.util.Base64 and Java serialization.
 */
package org.xeril.util.base64;

import com.linkedin.exceptions.InternalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Base64
{
  private Base64()
  {
  }

  /**
   * Serializes the object and encodes it on one line; the options are accepted for the callers'
   * sake, since the encoding never breaks lines.
   */
  public static String encodeObject(Serializable value, int options)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(value);
      out.close();
      return encodeBytes(bytes.toByteArray());
    }
    catch (IOException e)
    {
      throw new InternalException("Cannot encode " + value, e);
    }
  }

  public static Object decodeToObject(String encoded)
  {
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(encoded)));
      try
      {
        return in.readObject();
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException | ClassNotFoundException | IllegalArgumentException e)
    {
      throw new InternalException("Cannot decode an object from " + encoded, e);
    }
  }

  public static String encodeBytes(byte[] bytes)
  {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
