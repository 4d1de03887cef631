package navigation;

/**
 * An interface to map Strings to Strings.
 */

public interface NameMapper
{
  /**
   * Returns the name to use for a copied file or directory.
   */
  String map (String str);
}
