/*
 * Drives WebBuild's static build steps one at a time, calling each by name through reflection with
 * access checks turned off. The steps share state through WebBuild's static fields (license,
 * licenseFile, siteProperties, navigationFiles), so each field is set before the steps that read
 * it. One test builds a small site and checks the pages, resolved links, copied assets, cleaning
 * of the build folder and the warning log. The other checks how the content check treats page file
 * modification times under an evaluation licence.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs main's steps that follow the licence check, in main's order, on a small site. The licence
 * fields hold an unsigned ConcatenatedProperties, as if the check had been passed.
 */
public class SiteBuildTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File root;

  @Before
  public void putLicence() {
    // The Signature value is a fixed string; licensorAfterContentCheck takes its hash code, so the
    // value must be present.
    ConcatenatedProperties license = new ConcatenatedProperties();
    license.setProperty("Licensor", "Test Site");
    license.setProperty("LicenseType", "Full");
    license.setProperty("Expires", "2999-12-31");
    license.setProperty("Signature", "302c0214");
    // Both fields refer to the same object, so Licensor changes made through licenseFile also show
    // through license.
    WebBuild.license = license;
    WebBuild.licenseFile = license;
    root = folder.getRoot();
  }

  /**
   * The parameter types must match the declared method exactly, and the target is null because the
   * steps are static.
   */
  private static Object step(String name, Class[] types, Object[] args) throws Exception {
    Method method = WebBuild.class.getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(null, args);
  }

  private static Object step(String name, File file) throws Exception {
    return step(name, new Class[] { File.class }, new Object[] { file });
  }

  private static File subfolder(File parent, String name) throws Exception {
    return (File) step("requireSubfolder", new Class[] { File.class, String.class },
        new Object[] { parent, name });
  }

  /**
   * Parent folders are created first so that deep paths such as content/pages/02.Docs can be
   * written directly.
   */
  private File write(String path, String text) throws Exception {
    File file = new File(root, path);
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return file;
  }

  private String read(String path) throws Exception {
    return new String(java.nio.file.Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
  }

  @Test
  public void buildsTheSiteIntoBuildFolder() throws Exception {
    // Placeholders in the template: the assertions below show ##Root## becoming "" on top-level
    // pages and "../" one folder down, and image and document names coming out lowered.
    write("design/sitetemplate.html", "<title>##PageName##</title>"
        + "<link href=\"##Root##design/site.css\">\n<nav>##Nav:Main##</nav>\n"
        + "<img src=\"##Image:Logo.PNG##\"><a href=\"##Doc:Manual.pdf##\">m</a>"
        + "<a href=\"##Link:Guide##\">g</a>\n##Content##");
    // NavigationProperties names the Main menu read from design/Main.properties, and
    // BuildProtectedPaths keeps /keep.txt through cleaning.
    write("design/site.properties", "NavigationProperties=Main\nBuildProtectedPaths=/keep.txt\n");
    write("design/Main.properties", "MenuEntry=<a href=\"##Link##\">##Label##</a>\nLabelOfRoot=Home\n");
    // The inner design folder is the one copied to build/design.
    write("design/design/site.css", "body {}");
    write("content/pages/default.wfc", "= Welcome\n");
    write("content/pages/01.Intro.wfc", "Intro **text** and [[Guide|the guide]].\n");
    write("content/pages/02.Docs/default.wfc", "Docs home\n");
    write("content/pages/02.Docs/Guide.wfc", "Guide text\n");
    // A name with three dot-separated parts before the extension should produce a warning, not a
    // page.
    write("content/pages/Bad.Name.Page.wfc", "not a page\n");
    write("content/images/Logo.PNG", "png");
    write("content/documents/Manual.pdf", "pdf");
    // stale.html must be removed by cleaning, while keep.txt is protected.
    write("build/stale.html", "old");
    write("build/keep.txt", "kept");

    step("captureToday", new Class[0], new Object[0]);
    File designRoot = (File) step("prepareDesignFolder", root);
    WebBuild.siteProperties = (Properties) step("loadSiteProperties", designRoot);
    step("openLogs", root);
    WebBuild.navigationFiles = (Map) step("loadNavigation", designRoot);
    File buildRoot = subfolder(root, "build");
    File contentRoot = subfolder(root, "content");
    File pagesRoot = subfolder(contentRoot, "pages");
    TreeNode siteRoot = new TreeNode(new Page("", false));
    step("checkContentStats", new Class[] { File.class, TreeNode.class },
        new Object[] { pagesRoot, siteRoot });
    // Site properties are loaded again after the content check, as in main's order.
    WebBuild.siteProperties = (Properties) step("loadSiteProperties", designRoot);
    step("cleanBuildFolder", buildRoot);
    // Design files are copied with their names kept, while images and documents have their names
    // mapped, so Logo.PNG becomes logo.png.
    new DirectoryCopier(new File(designRoot, "design")).copyTo(new File(buildRoot, "design"));
    new DirectoryCopier(new File(contentRoot, "images")).copyTree(new File(buildRoot, "images"),
        new StringEscaper());
    new DirectoryCopier(new File(contentRoot, "documents")).copyTree(
        new File(buildRoot, "documents"), new StringEscaper());
    step("writeSite", new Class[] { File.class, File.class, File.class, TreeNode.class },
        new Object[] { designRoot, buildRoot, pagesRoot, siteRoot });
    step("closeLogs", new Class[0], new Object[0]);

    String home = read("build/index.html");
    assertTrue(home, home.contains("<title>Home</title><link href=\"design/site.css\">"));
    // The home page menu lists Home, Intro and Docs but not Guide, whose parent Docs is not on the
    // path to the home page.
    assertTrue(home, home.contains("<nav><a href=\"index.html\">Home</a>"
        + "<a href=\"intro.html\">Intro</a><a href=\"docs/index.html\">Docs</a></nav>"));
    assertTrue(home, home.contains("<img src=\"images/logo.png\"><a href=\"documents/manual.pdf\">m</a>"
        + "<a href=\"docs/guide.html\">g</a>"));
    assertTrue(home, home.contains("<h1>Welcome</h1>"));

    String intro = read("build/intro.html");
    assertTrue(intro, intro.contains("<title>Intro</title>"));
    // Inline wiki markup and the [[Guide|the guide]] link are resolved into the page, with the
    // link relative to the root.
    assertTrue(intro, intro.contains("<p>Intro <b>text</b> and <a href=\"docs/guide.html\">the guide</a>.</p>"));

    String docs = read("build/docs/index.html");
    // docs/index.html lies one folder down, so its root prefix is "../".
    assertTrue(docs, docs.contains("<title>Docs</title><link href=\"../design/site.css\">"));
    assertTrue(docs, docs.contains("<a href=\"../docs/guide.html\">Guide</a></nav>"));

    String guide = read("build/docs/guide.html");
    assertTrue(guide, guide.contains("<title>Guide</title><link href=\"../design/site.css\">"));
    assertTrue(guide, guide.contains("<nav><a href=\"../index.html\">Home</a>"));
    assertTrue(guide, guide.contains("<img src=\"../images/logo.png\"><a href=\"../documents/manual.pdf\">m</a>"
        + "<a href=\"../docs/guide.html\">g</a>"));
    assertTrue(guide, guide.contains("<p>Guide text</p>"));

    assertEquals("png", read("build/images/logo.png"));
    assertEquals("pdf", read("build/documents/manual.pdf"));
    assertEquals("body {}", read("build/design/site.css"));
    assertFalse(new File(buildRoot, "stale.html").exists());
    assertEquals("kept", read("build/keep.txt"));
    // Warnings are written to BuildWarnings.txt in the site root.
    assertTrue(read("BuildWarnings.txt").contains("Bad.Name.Page.wfc\" ignored - too many parts to file name."));
  }

  /**
   * Makes a folder of empty page files whose modification times differ only in the seconds, runs
   * the content check on it and returns the Licensor afterwards. The bucket is the Signature's
   * hash code modulo 60 made non-negative: a hash code of -7 gives -7 % 60 = -7, then (-7 + 60) %
   * 60 = 53.
   */
  private String licensorAfterContentCheck(int foreign, int own) throws Exception {
    // Licensor is reset first because an earlier call may have changed it.
    WebBuild.licenseFile.setProperty("Licensor", "Test Site");
    int ownBucket = (WebBuild.licenseFile.getProperty("Signature").hashCode() % 60 + 60) % 60;
    File pages = folder.newFolder();
    for (int i = 0; i < foreign + own; i++) {
      File page = new File(pages, "P" + i + ".wfc");
      page.createNewFile();
      // The first `foreign` files get a seconds value 7 away from the bucket, and the rest fall
      // into the bucket.
      int second = (i < foreign) ? (ownBucket + 7) % 60 : ownBucket;
      page.setLastModified(new GregorianCalendar(2026, 0, 1, 10, 0, second).getTimeInMillis());
    }
    step("checkContentStats", new Class[] { File.class, TreeNode.class },
        new Object[] { pages, new TreeNode(new Page("", false)) });
    return WebBuild.licenseFile.getProperty("Licensor");
  }

  @Test
  public void evaluationContentCheckFlagsPagesStampedUnderAnotherLicence() throws Exception {
    // Empty site properties give the content check no settings of its own.
    WebBuild.siteProperties = new Properties();
    WebBuild.licenseFile.setProperty("LicenseType", "Evaluation");
    // Six foreign-stamped files out of six replace the Licensor with a different name.
    assertEquals("Acme Software ", licensorAfterContentCheck(6, 0));
    // more than 5 are needed, and more than 40 % of all page files
    assertEquals("Test Site", licensorAfterContentCheck(5, 0));
    assertEquals("Test Site", licensorAfterContentCheck(8, 12));
    // files stamped under the licence's own signature never count
    assertEquals("Test Site", licensorAfterContentCheck(0, 9));
    WebBuild.licenseFile.setProperty("LicenseType", "Full");
    // Under a Full licence the same six files leave the Licensor unchanged.
    assertEquals("Test Site", licensorAfterContentCheck(6, 0));
  }
}
