package navigation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A properties implementation that allows to concatenate all values in one big
 * string, sorted by their keys in alphanumerical order, leaving out the signature
 */

public final class ConcatenatedProperties extends Properties 
{
  /**
   * Keys come from propertyNames, so defaults are included. Keys are trimmed, sorted in
   * case-sensitive String order, and their trimmed values are joined with no separator, so the key
   * order fixes the signed text.
   */
  public final String concatValues 
  (
  )
  {
    final StringBuffer buffer = new StringBuffer();

    // create sorted vector and sort it
    final Vector keyVector = new Vector();
    final Enumeration propertyKeys = propertyNames();
    for (; propertyKeys.hasMoreElements();)
    {
      final Object key = propertyKeys.nextElement();
      if (key instanceof String)
      {
        final String keyStr = ((String) key).trim();
        // The signature value itself is left out, in any case.
        if ("signature".equals(keyStr.toLowerCase())) continue;
        keyVector.add(keyStr);
      }
    }
    Collections.sort(keyVector);

    // concatenate values
    for (int i          = 0; i < keyVector.size(); i++)
    {
      final Object value = getProperty((String) keyVector.elementAt(i));
      if (value instanceof String) buffer.append(((String)value).trim());
    }
    return buffer.toString();
  }
}
