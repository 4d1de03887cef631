package navigation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Navigation menu entries and a navigation stripe based on template strings.
 * 
 *          Six properties configure which tree levels, relative to the current page,
 *          are included in the menu (<b>TopLevel</b>, <b>BottomLevel</b>,
 *          <b>TopDisplayIfParentOnPath</b>, <b>BottomDisplayIfParentOnPath</b>,
 *          <b>TopDisplayAll</b> and <b>BottomDisplayAll</b>). Values are absolute
 *          levels, or relative to the current level when starting with "+" or "-".
 *          <p>
 *       <p>
 * 
 *          <b>TopLevel</b> is the upper level and <b>BottomLevel</b> the lower one,
 *          both inclusive, so setting both values to 0 relative to the current level
 *          means only the current level will appear on the menu.
 *          <p>
 *       <p>
 * 
 *          Between <b>TopDisplayIfParentOnPath</b> and
 *          <b>BottomDisplayIfParentOnPath</b>, a node is shown if its parent is on the
 *          path to the current page. Nodes on the path and descendants of the current
 *          page are shown as well.
 *          <p>
 *       <p>
 * 
 *          From the node on the path at <b>TopDisplayAll</b>, all nodes below it are
 *          shown, down to <b>BottomDisplayAll</b>.
 *          <p>
 *       <p>
 * 
 *          All boundaries are inclusive.
 *          <p>
 *       <p>
 * 
 *          <b>MenuEntry</b> is a template string which is created for each shown page
 *          tree node, with possible substitutions of these variables (case-insensitive):
 *          <ul>
 *          <li><b>##Link##</b>, relative path to the page file or directory index</li>
 *          <li><b>##Label##</b>, page name, or <b>LabelOfRoot</b> / <b>LabelOfParent</b>
 *          if given</li>
 *          <li><b>##Navname##</b>, name of the navigation group</li>
 *          <li><b>##AbsLevel##</b>, absolute level in tree, starting at 0</li>
 *          <li><b>##RelLevelFromTop##</b>, level relative to the deepest level
 *          shown so far</li>
 *          <li><b>##RelLevelFromThisPage##</b>, level relative to the current page
 *          ("0"), e.g. "-1", "+1", ...</li>
 *          <li><b>##Position##</b>, Above, Below or Level</li>
 *          <li><b>##PathStatus##</b>, OnPath or OffPath</li>
 *          <li><b>##ThisPageStatus##</b>, ThisPage or NotThisPage</li>
 *          </ul>
 *          <p>
 *       <p>
 * 
 *          Two further properties configure what to insert around nested levels:
 *          <b>IncreaseLevel</b> and <b>DecreaseLevel</b>. These can also contain
 *          level substitution variables. Often just newline characters, maybe some
 *          indent spaces or a &lt;ul&gt; or &lt;ol&gt; tag, corresponding to the
 *          defining &lt;li&gt;&lt;/li&gt; in the MenuEntry.
 *          <p>
 *       <p>
 * 
 *          Level strings are only written around children if at least one child entry
 *          was written.
 *          <p>
 *       <p>
 * 
 *          <b>StartNavigation</b> and <b>EndNavigation</b> (default "") are written
 *          around the whole menu.
 *          <p>
 *       <p>
 * 
 *          <b>LabelOfRoot</b> and <b>LabelOfParent</b>, labels to use for these
 *          particular pages.
 *          <p>
 *       <p>
 * 
 *          Finally, <b>WrapLevelStringsForTopEntries</b> determines whether level strings
 *          are used around the whole menu and around children of hidden entries.
 **/

public final class NavMenu {

  private TreeNode tree;

  private String navName;

  private Properties properties;

  private TreeNode topNode;

  private int currentLevel;

  private int topLevel;

  private int bottomLevel;

  private int topDisplayIfParentOnPath;

  private int bottomDisplayIfParentOnPath;

  private int topDisplayAll;

  private int bottomDisplayAll;

  private int maxLevel = 0;

  private String labelOfRoot;

  private String labelOfParent;

  private boolean wrapLevelStrings;

  public NavMenu(final TreeNode tree, final String navName, final Properties properties) {
    this.tree = tree;
    this.navName = navName;
    this.properties = properties;
  }

  /**
   * Resolves all level settings against the current page's depth on every call, then renders the
   * whole tree from its root.
   */
  public final String render() {
    // determine menu levels to display according to current level
    this.topNode = tree.root();
    // Depth of the current page, with the root at 0; values starting with "+" or "-" count from
    // here, so at depth 2 "+1" gives 3 and "-1" gives 1.
    this.currentLevel = tree.depth();
    this.topLevel = readLevel("TopLevel", "0", this.properties, this.currentLevel);
    this.bottomLevel = readLevel("BottomLevel", "+1", this.properties, this.currentLevel);
    this.topDisplayIfParentOnPath = readLevel("TopDisplayIfParentOnPath",
        "0", this.properties, this.currentLevel);
    this.bottomDisplayIfParentOnPath = readLevel("BottomDisplayIfParentOnPath",
        "999", this.properties, this.currentLevel);
    this.topDisplayAll = readLevel("TopDisplayAll", "999", this.properties, this.currentLevel);
    this.bottomDisplayAll = readLevel("BottomDisplayAll",
        "999", this.properties, this.currentLevel);
    this.labelOfRoot = this.properties.getProperty("LabelOfRoot");
    this.labelOfParent = this.properties.getProperty("LabelOfParent");
    // Only the text "true", in any case, turns wrapping on; any other value leaves it off.
    this.wrapLevelStrings = false;
    if (this.properties.getProperty("WrapLevelStringsForTopEntries", "false")
        .equalsIgnoreCase("true")) {
      this.wrapLevelStrings = true;
    }

    // format menu
    final StringBuffer buffer = new StringBuffer();
    // Rendering starts at the root so that the depth-0 call can wrap the finished menu.
    appendEntries(buffer, this.topNode, false);
    return buffer.toString();
  }

  /**
   * Appends menu representation for a tree node and its children.
   * 
   * @param buffer
   *          to append to
   * @param node
   *          Page in tree structure to start with
   * @param forceShow
   *          an ancestor on path met TopDisplayAll, override the other settings
   * @return true if an entry for this node was appended
   */
  private boolean appendEntries(final StringBuffer buffer, final TreeNode node,
      boolean forceShow) {
    final int depth = node.depth();
    // True when this node is the current page or one of its ancestors.
    final boolean isOnPath = node.isAncestorOrSelf(this.tree);

    boolean found = false;

    // node itself?
    if (isOnPath && depth == this.topDisplayAll) {
      forceShow = true; // go down all tree items below
    }
    boolean show = false;
    // Only nodes strictly below the current page and inside its subtree count; the current page
    // itself is covered by the path check.
    if (depth > this.currentLevel && this.tree.isAncestorOrSelf(node)) {
      show = true; // descendants of the current page
    }
    if (isOnPath) {
      show = true;
    }
    // The root has no parent, so the depth == 0 test must come first and short-circuit before
    // node.parent is used.
    if (depth >= this.topDisplayIfParentOnPath
        && depth <= this.bottomDisplayIfParentOnPath && (depth == 0
    // root, or parent on path
            || node.parent.isAncestorOrSelf(this.tree))) {
      show = true;
    }
    // Order matters: TopLevel/BottomLevel override the rules above, and forceShow below overrides
    // them again.
    if (depth < this.topLevel || depth > this.bottomLevel) {
      // boundaries overlap: top and bottom levels are included
      show = false;
    }
    if (forceShow) {
      show = true; // cancels general menu bounds
    }
    // Checked after show, so the node at BottomDisplayAll is still shown, but its children are no
    // longer forced.
    if (depth >= this.bottomDisplayAll) {
      forceShow = false; // stop forcing below BottomDisplayAll
    }

    // children?
    boolean showChildren = false;
    // children of nodes on path
    if (isOnPath) {
      showChildren = true;
    }
    // children of descendants of the current page
    if (depth > this.currentLevel && this.tree.isAncestorOrSelf(node)) {
      showChildren = true;
    }
    // Nothing below BottomLevel is opened unless forceShow applies.
    if (depth >= this.bottomLevel) {
      showChildren = false;
    }
    if (forceShow) {
      showChildren = true;
    }
    // no children, so no level strings either
    if (node.children.isEmpty()) {
      showChildren = false;
    }

    // FORMAT THE ENTRY
    if (show) {
      if (this.maxLevel < depth) {
        this.maxLevel = depth;
      }
      // Keys are lower case because substitute looks names up lower-cased.
      final HashMap map = new HashMap();
      putNavName(map);
      putLevelVariables(map, depth);
      putPageVariables(map, node, depth, isOnPath);
      buffer.append(substitute(this.properties.getProperty("MenuEntry", ""), map));
      found = true;
    }

    // APPEND THE CHILDREN
    if (showChildren) {
      // Level strings around children describe the child level, depth + 1.
      final HashMap childrenMap = new HashMap();
      putLevelVariables(childrenMap, depth + 1);
      boolean found1Child = false;
      // Children go into a separate buffer first, so level strings are written only once it is
      // known that at least one child produced an entry.
      final StringBuffer childBuffer = new StringBuffer();
      final Iterator iterator = node.children.iterator();
      while (iterator.hasNext()) {
        final boolean appended = appendEntries(childBuffer,
            (TreeNode) iterator.next(), forceShow);
        if (appended) {
          found1Child = true;
        }
      }
      // Children of a hidden node are written unwrapped unless WrapLevelStringsForTopEntries is
      // set.
      if (found1Child && (this.wrapLevelStrings || show)) {
        buffer.append(substitute(
            this.properties.getProperty("IncreaseLevel", ""), childrenMap));
      }
      buffer.append(childBuffer);
      if (found1Child && (this.wrapLevelStrings || show)) {
        buffer.append(substitute(
            this.properties.getProperty("DecreaseLevel", ""), childrenMap));
      }
    }

    // INSERT TOP / BOTTOM LEVEL STRINGS
    if (depth == 0) {
      // Only the root call gets here, and by now the buffer holds the whole menu.
      final HashMap map = new HashMap();
      putNavName(map);
      if (this.wrapLevelStrings) {
        if (show) {
          putLevelVariables(map, depth);
          // The level-0 strings are inserted before StartNavigation is inserted at position 0, so
          // they end up inside Start/EndNavigation.
          buffer.insert(0,
              substitute(this.properties.getProperty("IncreaseLevel", ""),
                  map));
          buffer.append(substitute(
              this.properties.getProperty("DecreaseLevel", ""), map));
        }
      }
      // An empty menu stays empty: no StartNavigation or EndNavigation is written.
      if (buffer.length() > 0) {
        buffer.insert(0, substitute(
            this.properties.getProperty("StartNavigation", ""), map));
        buffer.append(substitute(
            this.properties.getProperty("EndNavigation", ""), map));
      }
    }
    return found; // appended something or not
  }

  /**
   * Put substitute mapping variables for page path position into map.
   * 
   * @param map
   *          to add to
   * @param treeNode
   *          current tree node with page
   * @param depth
   *          level of the tree node
   * @param isOnPath
   *          is this page on the path to the current page
   */
  private void putPageVariables(final Map map, final TreeNode treeNode,
      final int depth, final boolean isOnPath) {
    map.put("thispagestatus", "NotThisPage");
    if (isOnPath) {
      map.put("pathstatus", "OnPath");
      if (depth == this.currentLevel) {
        map.put("thispagestatus", "ThisPage");
      }
    } else {
      map.put("pathstatus", "OffPath");
    }
    StringBuffer parentPath = new StringBuffer("");
    // The "../" prefix depends on the current page, not on the listed node: a directory page at
    // depth 2 gives "../../" and a file page at depth 2 gives "../".
    final boolean isFile = ((Page) this.tree.element).isFile;
    int level = this.currentLevel;
    // a file page lies in its parent's directory, one level up less
    if (isFile) {
      level--;
    }
    for (; level > 0; --level) {
      parentPath.append("../");
    }
    if (depth == 0) {
      map.put("link", parentPath + Page.normalizePath(treeNode.toString()) + "index.html");
    } else {
      // Non-root file pages link to "<path>.html" and directories to "<path>/index.html"; for
      // example, tree path "site/Docs/" normalizes to "site/docs".
      if (((Page) treeNode.element).isFile) {
        map.put("link", parentPath + Page.normalizePath(treeNode.toString()) + ".html");
      } else {
        map.put("link", parentPath + Page.normalizePath(treeNode.toString()) + "/index.html");
      }
    }
    // label is the page name unless overridden for root or parent
    map.put("label", ((Page) treeNode.element).name);
    if (this.labelOfRoot != null && depth == 0) {
      map.put("label", this.labelOfRoot);
    }
    // This is applied after the root override, so LabelOfParent wins when the current page's
    // parent is the root.
    if (this.labelOfParent != null && treeNode == this.tree.parent)
      map.put("label", this.labelOfParent);
  }

  /**
   * Put substitute mapping variables for level numbers into map.
   * 
   * @param map
   *          to add to
   * @param level
   *          absolute level to write
   */
  private void putLevelVariables(final Map map, final int level) {
    map.put("abslevel", String.valueOf(level));
    map.put("rellevelfromtop", String.valueOf(level - this.maxLevel));
    // Negative values already carry "-", so only positive values get an explicit "+"; with the
    // current level 2, level 1 gives "-1" and level 3 gives "+1".
    if (level < this.currentLevel) {
      map.put("rellevelfromthispage", String.valueOf(level
          - this.currentLevel));
      map.put("position", "Above");
    } else if (level > this.currentLevel) {
      map.put("rellevelfromthispage", "+"
          + String.valueOf(level - this.currentLevel));
      map.put("position", "Below");
    } else {
      map.put("rellevelfromthispage", "0");
      map.put("position", "Level");
    }
  }

  private void putNavName(final Map map) {
    map.put("navname", this.navName);
  }

  private static StringBuffer substitute(final String template, final Map map) {
    // The lazy match ends each name at the next "##"; unknown names are put back unchanged through
    // "$0".
    final Pattern pattern = Pattern.compile("(?i)##(.*?)##");
    final Matcher matcher = pattern.matcher(template);
    final StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      final String varName = matcher.group(1);
      if (map.containsKey(varName.toLowerCase())) {
        // Values are quoted so that "$" or "\" in a label or link is copied literally.
        matcher.appendReplacement(result, Matcher.quoteReplacement((String) map
            .get(varName.toLowerCase())));
      } else
        // leave untouched (search for another hit)
        matcher.appendReplacement(result, "$0");
    }
    matcher.appendTail(result);
    return result;
  }

  private static int readLevel(final String property, final String defaultStr, final Properties properties, final int currentLevel) {
    String number = properties.getProperty(property, defaultStr).trim();
    if (number == "") number = defaultStr;
    // A value that will not parse falls back to the default, which must itself parse.
    try {
      return parseLevel(number, currentLevel);
    } catch (final NumberFormatException e) {
      return parseLevel(defaultStr, currentLevel);
    }
  }

  /**
   * "+2" at current level 3 gives 5, "-1" gives 2, and a bare number is absolute; results are not
   * clamped, so they can be negative or deeper than the tree.
   */
  private static int parseLevel(final String word, final int currentLevel) {
    if (word.startsWith("+")) {
      return currentLevel + Integer.valueOf(word.substring(1)).intValue();
    } else if (word.startsWith("-")) {
      return currentLevel - Integer.valueOf(word.substring(1)).intValue();
    }
    return Integer.valueOf(word).intValue();
  }

}
