/*
 * Renders NavMenu output for one page tree, with a MenuEntry template that puts each label in
 * brackets. The tests check which entries each level setting keeps, the strings written around
 * levels and around the whole menu, and the variables filled in for each entry. The tree is
 * rebuilt before every test, so a test that changes a node cannot affect another.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class NavMenuTest {

  private TreeNode root;
  private TreeNode intro;
  private TreeNode docs;
  private TreeNode guide;

  @Before
  public void buildTree() {
    // Home, Intro, Docs (Api (Ref), Guide), Zeta, as scanContentFiles orders them
    root = new TreeNode(new Page("", false));
    intro = root.addChild(new Page("01", "Intro", true));
    docs = root.addChild(new Page("02", "Docs", false));
    // Ref is added to the node returned for Api, so it sits one level below Api, on a branch off
    // the path to Guide.
    docs.addChild(new Page(null, "Api", false)).addChild(new Page(null, "Ref", true));
    guide = docs.addChild(new Page(null, "Guide", true));
    root.addChild(new Page("03", "Zeta", true));
  }

  /**
   * The settings lines come after the default MenuEntry line, and Properties keeps the last value
   * for a key, so a test can replace the template; "Main" is the name written by ##NavName##.
   */
  private static String menu(TreeNode current, String settings) throws Exception {
    Properties properties = new Properties();
    properties.load(new StringReader("MenuEntry=[##Label##]\n" + settings));
    return new NavMenu(current, "Main", properties).render();
  }

  @Test
  public void showsTheLevelsAndRangesItIsSetTo() throws Exception {
    // With no settings, the root's empty label gives "[]", and Ref, a child of the off-path Api,
    // is left out.
    assertEquals("[][Intro][Docs][Api][Guide][Zeta]", menu(guide, ""));
    // The missing "[]" shows that TopLevel=-1 with BottomLevel=+0 drops the root entry.
    assertEquals("[Intro][Docs][Api][Guide][Zeta]", menu(guide, "TopLevel=-1\nBottomLevel=+0\n"));
    assertEquals("[][Intro][Docs][Guide][Zeta]", menu(guide, "BottomDisplayIfParentOnPath=1\n"));
    // Only the Docs branch is shown, and BottomDisplayAll=3 brings in Ref, which the other
    // settings hide.
    assertEquals("[Docs][Api][Ref][Guide]",
        menu(guide, "TopLevel=2\nTopDisplayAll=1\nBottomDisplayAll=3\n"));
    assertEquals("[][Intro][Docs][Api][Guide][Zeta]",
        menu(guide, "TopDisplayAll=1\nBottomDisplayAll=2\n"));
  }

  /**
   * Docs, the parent of the current page Guide, is labelled by LabelOfParent, and each deeper
   * level is wrapped in IncreaseLevel/DecreaseLevel strings carrying its absolute level.
   */
  @Test
  public void writesLevelStringsLabelsAndNavigationAround() throws Exception {
    String settings = "IncreaseLevel=<##AbsLevel##>\nDecreaseLevel=</##AbsLevel##>\n"
        + "StartNavigation=<nav ##NavName##>\nEndNavigation=</nav>\n"
        + "LabelOfRoot=Home\nLabelOfParent=Up\n";
    assertEquals("<nav Main>[Home]<1>[Intro][Up]<2>[Api][Guide]</2>[Zeta]</1></nav>",
        menu(guide, settings));
    // When the menu starts at level 2, the level strings of that top level are written only if
    // WrapLevelStringsForTopEntries is set, and the second assertion shows "TRUE" is accepted
    // without regard to case.
    assertEquals("<nav Main>[Api][Guide]</nav>", menu(guide, settings + "TopLevel=2\n"));
    assertEquals("<nav Main><2>[Api][Guide]</2></nav>",
        menu(guide, settings + "TopLevel=2\nWrapLevelStringsForTopEntries=TRUE\n"));
    assertEquals("<nav Main><0>[Home]<1>[Intro][Up]<2>[Api][Guide]</2>[Zeta]</1></0></nav>",
        menu(guide, settings + "WrapLevelStringsForTopEntries=true\n"));
    // From the leaf page Intro, TopLevel=+1 leaves nothing to show, and then not even the
    // navigation start and end strings are written.
    assertEquals("", menu(intro, settings + "TopLevel=+1\n"));
  }

  /**
   * Example for Zeta: Guide at level 2 is the deepest level shown before it, so RelLevelFromTop is
   * 1 - 2 = -1. RelLevelFromThisPage is AbsLevel minus Guide's level 2, which gives -2 for the
   * root. Every link starts with ../ because Guide's page lies inside the docs folder.
   */
  @Test
  public void fillsTheEntryVariables() throws Exception {
    // RelLevelFromTop counts from the deepest level shown so far.
    assertEquals("=0,0,-2,Above,OnPath,NotThisPage,../index.html;"
        + "Intro=1,0,-1,Above,OffPath,NotThisPage,../intro.html;"
        + "Docs=1,0,-1,Above,OnPath,NotThisPage,../docs/index.html;"
        + "Api=2,0,0,Level,OffPath,NotThisPage,../docs/api/index.html;"
        + "Guide=2,0,0,Level,OnPath,ThisPage,../docs/guide.html;"
        + "Zeta=1,-1,-1,Above,OffPath,NotThisPage,../zeta.html;",
        menu(guide, "MenuEntry=##Label##=##AbsLevel##,##RelLevelFromTop##,##RelLevelFromThisPage##,"
            + "##Position##,##PathStatus##,##ThisPageStatus##,##Link##;\n"));
  }

  @Test
  public void pagesMatchWithoutCaseAndAnElementOfAnotherTypeFailsOnlyItsOwnAdd() {
    // Two Pages whose labels differ only in case count as one set element, so Page equality and
    // hash code ignore case.
    HashSet pages = new HashSet();
    pages.add(new Page("02", "Docs", false));
    pages.add(new Page("02", "DOCS", false));
    assertEquals(1, pages.size());
    // Adding a String to a node throws ClassCastException.
    try {
      docs.addChild("Loose text");
      fail();
    } catch (ClassCastException expected) {
    }
    // Docs still holds exactly Api and Guide, so the failed add left nothing behind.
    assertEquals(2, docs.children.size());
  }
}
