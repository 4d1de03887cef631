package navigation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page of content, identified by its parent path and name.
 */

public final class Page implements Comparable, Cloneable 
{
  public String   name;
  private String  parentPath;
  public boolean  isFile;

  /**
   * A named page of content.
   * 
   * @param parentPath
   *          parent path or null
   * @param filename
   *          name or null
   * @param isFile
   *          page is a file rather than a directory
   */
  public Page (final String parentPath, final String filename, final boolean isFile)
  {
    // record parentPath
    this.parentPath = (parentPath == null)? "": parentPath;
    // A null name is kept as "", so compare and hashCode never see null.
    this.name = (filename == null)? "": filename;
    this.isFile = isFile;
  }

  /**
   * A named page of content.
   * 
   * @param filename
   *          name or null
   * @param isFile
   *          page is a file rather than a directory
   */
  public Page (final String filename, final boolean isFile)
  {
    this(null,filename,isFile);
  }

  /**
   * Full name, parent path and name joined by a period.
   */
  public final String fullPath ()
  {
    if (this.parentPath.length() == 0)
    {
      return this.name;
    } else
      return this.parentPath + "." + this.name;
  }

  public final String toString ()
  {
    return this.name;
  }
  
  /**
   * Lower-case key of the letters and digits of the name.
   */
  public final String alphanumericKey ()
  {
    final Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
    final Matcher matcher = pattern.matcher(this.name);
    // For example, "My Page-2" gives "mypage2".
    return matcher.replaceAll("").toLowerCase();
  }

  //  REQUIRED IMPLEMENTATIONS
  //
  public final Object clone ()
  throws CloneNotSupportedException
  {
     return new Page(this.parentPath, this.name, this.isFile);
  }

  public final int hashCode () 
  {
    return this.parentPath.toLowerCase().hashCode() + 37 * this.name.toLowerCase().hashCode();
  }

  /**
   * Sorts by parent path, then by name, ignoring case, so equals treats "About" and "about" as the
   * same page.
   */
  public final int compareTo (final Object o) 
  {
    final Page other = (Page) o;

    // Sort by paths if not the same
    if (!this.parentPath.equalsIgnoreCase(other.parentPath)) 
    {
      return this.parentPath.compareToIgnoreCase(other.parentPath);
    }
    // sort by name otherwise
    return this.name.compareToIgnoreCase(other.name); 
  }
  
  public final boolean equals (final Object o) {
    if (o instanceof Page && compareTo(o) == 0) return true;
    return false;
  }

  public final boolean sameKey (final Object o) 
  {
    final Page other = (Page) o;
    return this.alphanumericKey().equals(other.alphanumericKey());
  }
  
  /**
   * Normalize a path: forward slashes, no leading or trailing slash, only
   * letters, digits and slashes, lower case.
   */
  public static String normalizePath (final String path)
  {
  	final Pattern backslashPattern = Pattern.compile("\\\\");
    final Matcher backslashMatcher = backslashPattern.matcher(path);

    // Backslashes become "/" first so that they count for stripping; only one leading and one
    // trailing slash are removed. For example, "\Docs\My Page\" gives "docs/mypage".
    final Pattern pattern = Pattern.compile("^/|/$|[^a-zA-Z0-9/]");
    final Matcher matcher = pattern.matcher(backslashMatcher.replaceAll("/"));
    return matcher.replaceAll("").toLowerCase();
  }
}
