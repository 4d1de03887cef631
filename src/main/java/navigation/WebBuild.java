/*
 * Builds a static HTML site from a tree of .wfc page files, gated by a signed license properties
 * file. main loads or downloads the license into licenseFile, which is also the object held in
 * license. It verifies the DSA signature several times, setting and removing the Licensor property
 * around each check, checks expiry, and then locates the source, design, build, content and pages
 * folders. scanContentFiles turns the pages folder into a TreeNode tree of Page objects,
 * cleanBuildFolder empties the build output except protected paths, and the design, images and
 * documents folders are copied. writeSite then renders each page by filling sitetemplate.html
 * through renderPage; the static logs, siteProperties and navigationFiles are shared state, and
 * most failures print a message and call System.exit(1).
 */
package navigation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebBuild {
  /**
   * Opened with autoflush by openLogs in the source root and closed by closeLogs at the end of
   * main.
   */
  public static PrintWriter buildLog;
  public static PrintWriter warningLog;
  public static PrintWriter errorLog;

  /**
   * Loaded from design/site.properties and read for NavigationProperties, BuildProtectedPaths and
   * ContentPagesReservedPaths; it is empty when the file is absent.
   */
  public static Properties siteProperties;

  /**
   * Maps each name listed in NavigationProperties to the Properties loaded from
   * design/<name>.properties, and renderPage looks up its ##Nav:name## markers here.
   */
  public static Map navigationFiles;

  /**
   * Once loadLicenseFile succeeds this is the same object as licenseFile, so a property set or
   * removed through either name is seen through both and by every signature check.
   */
  public static ConcatenatedProperties license;
  /**
   * Midnight of the current local date, set by captureToday and compared with expiryDate and the
   * Expires value.
   */
  public static GregorianCalendar today;
  /**
   * Midnight of the parsed Expires date, or 1 January 2000 when parsing fails.
   */
  public static GregorianCalendar expiryDate;

  /**
   * Ends up holding the LicenseType value after printLicenseInfo runs.
   */
  public static String licenseType;

  /**
   * Properties loaded from license.properties in the folder named by args[0].
   */
  public static Properties licenseFile;


  /**
   * Runs the whole build in a fixed order: license, signature and expiry checks, folder discovery,
   * logs, content scan, cleaning, copying and page writing. args must hold exactly one entry, the
   * folder that contains license.properties.
   */
  public static void main(String[] args) {

    /**********************************************************************
     **  Start of class - opening blurb
     **********************************************************************/
    System.out.println("WebBuild Version 1.1");

    // When license.properties is absent, a license is fetched over HTTP, saved as
    // license.properties in args[0] and loaded again.
    if (!loadLicenseFile(args)) {
      System.out.println("Locating 14 day Evaluation License at");
      System.out
          .println("http://vendor.example/download/license.properties");

      FileWriter licenseOut;
      InputStream in;

      try {

        // Download license file and store it in the license folder

        URL licenseURL = new URL("http://downloads.vendor.example/download/license.properties");
        // The whole response is read as text in 40 KB chunks using the platform default charset.
        URLConnection licenseURLConnection = licenseURL.openConnection();
        in = licenseURLConnection.getInputStream();
        InputStreamReader license_reader = new InputStreamReader(in);

        // Read the license file.
        char[] license_cbuf = new char[40 * 1024];
        int license_count;
        StringBuffer licenseBuffer = new StringBuffer();
        while ((license_count = license_reader.read(license_cbuf)) != -1)
          licenseBuffer.append(license_cbuf, 0, license_count);
        license_reader.close();

        File licenseFile = null;
        // FileWriter truncates any existing file of that name, so the saved copy holds only the
        // downloaded text.
        licenseFile = new File(args[0], "license.properties");
        licenseOut = new FileWriter(licenseFile);
        licenseOut.write(licenseBuffer.toString());
        licenseOut.close();

        // loadLicenseFile returns false only when the file is still missing, so this catches a
        // save that did not land where it is read back; showDownloadError exits.
        if (!loadLicenseFile(args)) {
          // logic error exit
          showDownloadError();
        }

        System.out
            .println("Evaluation license file downloaded and saved at "
                + "\"" + licenseFile.getCanonicalFile() + "\"");

      } catch (MalformedURLException e) {
        e.printStackTrace();
        System.exit(1);

      } catch (IOException e) {
        // Any network or file error while fetching or saving ends the run with instructions for
        // getting the file by hand.
        showDownloadError();

      }

    }
    // Retrieve build key and perform license check.
    PublicKey buildKey;
    buildKey = loadBuildKey();

    // The signature is checked with Licensor set to a fixed value, so whatever Licensor the file
    // holds is replaced before verification and removed again afterwards.
    markLicensor();

    if (SignatureVerifier.verifySignature(buildKey, license))
      printLicenseInfo();
    // show license information
    else
      showTamperError();

    removeLicensorProperty();

    // captureToday must run before parseExpiry's result is compared and before
    // prepareDesignFolder, since both compare against today.
    captureToday();
    parseExpiry();

    File sourceRoot = null;
    // showExpiredMessage exits, so sourceRoot is assigned and used only when the license has not
    // expired.
    if (isExpired())
      showExpiredMessage();
    else
      sourceRoot = findSourceFolder();

    // A license that verifies against the license key is rejected.

    File designRoot = null;
    PublicKey licenseKey;
    licenseKey = loadLicenseKey();

    checkLicensor();

    if (SignatureVerifier.verifySignature(licenseKey, license)) {
      showSecondLicenseError();
    } else
      // Ensure that the design folder is available.
      designRoot = prepareDesignFolder(sourceRoot);

    // Removes the lower-case key licensor; Properties keys are case-sensitive, so this leaves the
    // Licensor property untouched.
    removeLicensorKey();

    // Retrieve and verify build key
    buildKey = loadBuildKey();

    // Site properties are loaded only after this check passes; by now prepareDesignFolder has
    // rewritten Expires in the shared license object.
    markLicensor();

    if (SignatureVerifier.verifySignature(buildKey, license))
      siteProperties = loadSiteProperties(designRoot);
    else
      showSecondLicenseError();

    removeLicensorProperty();

    // buildLog is written right after, so openLogs must come before any log line.
    openLogs(sourceRoot);

    // Make a attempt to start logging
    buildLog.println("webBuildRoot= " + sourceRoot);

    // Load navigation files
    navigationFiles = loadNavigation(designRoot);

    // Ensure that the build folder is available.
    File buildRoot = requireSubfolder(sourceRoot, "build");

    buildLog.println("buildRoot= " + buildRoot);

    // Ensure that the content folder is available.
    File contentRoot = requireSubfolder(sourceRoot, "content");

    buildLog.println("contentRoot= " + contentRoot);

    // Ensure that the pages folder is available.
    File pagesRoot = requireSubfolder(contentRoot, "pages");

    buildLog.println("pagesRoot= " + pagesRoot);

    // Licensor is set again here and left in place through checkContentStats, which may overwrite
    // it with a marker value that ends in a space; the test below then exits.
    markLicensor();

    // The root page has an empty name and isFile false, so at depth 0 it renders as Home and links
    // to it end in index.html.
    TreeNode siteRoot = new TreeNode(new Page("", false));

    checkContentStats(pagesRoot, siteRoot);

    if (license.getProperty("Licensor").equals("Acme Software "))
      // flagged by the content check -- print error and exit
      showSecondLicenseError2();

    // Reload the site properties file.
    siteProperties = loadSiteProperties(designRoot);

    // Remove any existing (and anciliry) build files and folders EXCEPT those
    // listed
    // as protected in the site properties file
    cleanBuildFolder(buildRoot);

    /*** Copy design folder to build ***/
    File designSource;

    // The design subfolder of the design root is copied whole with copyTo, while the images and
    // documents folders below go through copyTree with a StringEscaper.
    if ((designSource = new File(designRoot, "design")).exists()) {
      File designDestination = new File(buildRoot, "design");
      try {
        new DirectoryCopier(designSource).copyTo(designDestination);
      } catch (IOException e) {
        System.out.println("Fatal error (see errors.log) - Halting");
        errorLog.println(e + " Unable to copy file \""
            + designSource.getAbsolutePath()
            + "\" to build design folder - Halting");
        System.exit(1);
      }
    }

    /*** Copy images directory ( to images) ***/
    File imagesSource;

    if ((imagesSource = new File(contentRoot, "images")).exists()) {
      File imageDestination = new File(buildRoot, "images");
      try {
        new DirectoryCopier(imagesSource).copyTree(imageDestination,
            new StringEscaper());
      } catch (IOException e) {
        System.out.println("Fatal error (see errors.log) - Halting");
        errorLog.println(e + " Unable to copy file \""
            + imagesSource.getAbsolutePath() + "\" to build images folder - Halting");
        System.exit(1);
      }
    }

    // Retrieve and verify build key
    buildKey = loadBuildKey();

    // Licensor is still set from the markLicensor call before the content scan, so this check runs
    // without marking again.
    if (!SignatureVerifier.verifySignature(buildKey, license))
      showSecondLicenseError();

    removeLicensorProperty();

    /*** Copy documents directory ( to documents) ***/
    File documentsSource;

    if ((documentsSource = new File(contentRoot, "documents")).exists()) {
      File documentDestination = new File(buildRoot, "documents");
      try {
        new DirectoryCopier(documentsSource).copyTree(documentDestination,
            new StringEscaper());
      } catch (IOException e) {
        System.out.println("Fatal error (see errors.log) - Halting");
        errorLog.println(e + " Unable to copy file \""
            + documentsSource.getAbsolutePath()
            + "\" to build documents folder - Halting");
        System.exit(1);
      }
    }

    // The pages folder is passed as the content root, so page paths resolve beneath it and output
    // starts at build/index.html.
    writeSite(designRoot, buildRoot, pagesRoot, siteRoot);

    closeLogs();

    System.out.println("Finished " + (DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.LONG).format(new Date())));

  }

  /**
   * Prints instructions for getting the license file by hand and ends the run with status 1.
   */
  private static void showDownloadError() {

    System.out
        .println("************************************************************************");
    System.out
        .println("**     Error retrieving evaluation license file - please use your     **");
    System.out
        .println("**     brower to recover a 14 day evaluation license file at          **");
    System.out
        .println("**     http://vendor.example/download/license.properties and place    **");
    System.out
        .println("**     the contents in the same directory as webbuild.jar (and in a   **");
    System.out
        .println("**     file called license.properties).                               **");
    System.out
        .println("************************************************************************");

    System.exit(1);

  }

  private static void removeLicensorKey() {
    license.remove("licensor");
  }

  /**
   * Prints the licensee and license type, and for Evaluation licenses also prints Expires.
   * LicenseType must be present, since equals is called on it.
   */
  private static void printLicenseInfo() {
    licenseType = license.getProperty("Licensor");
    System.out.print("Licensed to: " + license.getProperty("Licensor") + " - ");
    licenseType = license.getProperty("LicenseType");
    System.out.println(licenseType);
    if (licenseType.equals("Evaluation"))
      System.out.println("Evaluation expiry date: "
          + license.getProperty("Expires"));

  }


  /**
   * NavigationProperties is a semicolon-separated list; for example "main;footer" loads
   * design/main.properties and design/footer.properties under keys main and footer. A missing key
   * gives an empty map, a duplicate name reloads and replaces its entry, and a missing or
   * unreadable file ends the run.
   */
  private static Map loadNavigation(File designRoot) {

    Map navigationObjects = new HashMap();

    String navigationFileNames = siteProperties
        .getProperty("NavigationProperties");
    if (navigationFileNames == null)
      return navigationObjects;

    StringTokenizer pfnTokens = new StringTokenizer(navigationFileNames, ";");
    while (pfnTokens.hasMoreTokens()) {

      String pfn = pfnTokens.nextToken();
      FileInputStream input;
      Properties navigationProperties = new Properties();

      try {
        input = new FileInputStream(new File(designRoot, pfn + ".properties"));
        navigationProperties.load(input);
        input.close();
      } catch (FileNotFoundException e) {
        System.out.println("Fatal error (see errors.log) - Halting");
        errorLog.println("can not find \"" + pfn
            + ".properties\" file in design folder - Halting");
        System.exit(1);
      } catch (IOException e) {
        System.out.println("Fatal error (see errors.log) - Halting");
        errorLog.println(e + " loading \"" + pfn
            + ".properties\" from design folder - Halting");
        System.exit(1);
      }
      navigationObjects.put(pfn, navigationProperties);
    }

    return navigationObjects;

  }

  private static void showExpiredMessage() {
    System.out
        .println("******************************************************************************");
    System.out
        .println("**     License has expired - please purchase a license.  Simply replacing   **");
    System.out
        .println("**     the evaluation license file with a newer one will not work.          **");
    System.out
        .println("**     License details for WebBuild can be found at www.vendor.example      **");
    System.out
        .println("******************************************************************************");

    System.exit(1);
  }

  private static void markLicensor() {
    license.setProperty("Licensor", "Acme Software");
  }

  /**
   * Recursively writes one folder level: the folder's default page becomes index.html in
   * buildRoot, then each child becomes either a subfolder rendered recursively or a <key>.html
   * file. Any IO error prints a stack trace and exits.
   */
  private static void writeSite(File designRoot, File buildRoot,
      File contentRoot, TreeNode currentPageNode) {
    try {

      // A null page name makes readPageContent load this folder's default.wfc.
      String wikiSource = readPageContent(designRoot, contentRoot, null);

      String html = renderPage(designRoot, wikiSource, currentPageNode);
      writeFile(html, buildRoot, "index.html");

      Iterator scan = currentPageNode.children.iterator();

      while (scan.hasNext()) {
        String pageSource;
        String fullName;
        String keyName;
        TreeNode node;
        Page page;

        node = (TreeNode) scan.next();
        page = (Page) node.element;
        fullName = page.fullPath();
        keyName = page.alphanumericKey();

        // A child counts as a folder when a directory of its full path exists under contentRoot;
        // otherwise it is read from fullPath plus .wfc.
        if ((new File(contentRoot, fullName)).exists()) {
          File newRoot;

          // The output folder and file names use alphanumericKey, not the full path.
          newRoot = new File(buildRoot, keyName);
          newRoot.mkdir();
          writeSite(designRoot, newRoot, new File(contentRoot, fullName), node);
        } else {
          pageSource = readPageContent(designRoot, contentRoot, fullName);
          html = renderPage(designRoot, pageSource, node);
          writeFile(html, buildRoot, keyName + ".html");
        }
      }

    } catch (FileNotFoundException e) {
      e.printStackTrace();
      System.exit(1);

    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);

    }

  }

  /**
   * Builds a DSA public key from the embedded encoded key bytes; main requires the license
   * signature not to verify against this key.
   */
  private static PublicKey loadLicenseKey() {

    PublicKey licenseKey;
    licenseKey = SignatureVerifier.publicKeyOf(
        SignatureVerifier.hexToBytes("308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a7b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281806e925f80aec12bc3d60a683272a6170ab8ccdfdfadeb2292d7fa50d8e44c7f54ab3ebb47eff7cc076811a640a6e4201fbc19067f91c95e44054b2071c84659725486812efdca937949620b19157a2a3f4b27be3a2a83b3e570b52272a23f4188350dc526d9c8b909ac8037b7892af1cf5f27b5395d2beb1158c92acd87a3bb8b"),
        "DSA");

    return licenseKey;

  }

  /**
   * Writes content with the platform default charset, replacing any existing file of that name.
   */
  private static void writeFile(String content, File dir, String fileName)
      throws IOException {

    FileWriter writer = new FileWriter(new File(dir, fileName));
    writer.write(content);
    writer.close();

  }

  /**
   * Starting from 1 January 2000 means an Expires value that fails to parse leaves a date long
   * past, so isExpired reports the license as expired.
   */
  private static void parseExpiry() {

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    expiryDate = new GregorianCalendar(2000, 0, 1);
    try {
      expiryDate.setTime(dateFormat.parse(license.getProperty("Expires")));
    } catch (ParseException e) {
    }

  }

  /**
   * Fills the site template with navigation menus, root pointers, page name,
   * converted content and fixed image, document and page links.
   */
  private static String renderPage(File designRoot, String wikiSource,
      TreeNode currentPageNode) throws FileNotFoundException, IOException {

    String rendering;

    Pattern navPattern;
    Matcher matcher;
    StringBuffer buffer;

    // stage2 - navigation menus

    rendering = readSiteTemplate(designRoot);
    // Markers match case-insensitively and non-greedily, so "##Nav:main## x ##Nav:side##" yields
    // the two keys main and side; an unknown key is written back unchanged through $0.
    navPattern = Pattern.compile("(?i)##Nav:(.*?)##");
    matcher = navPattern.matcher(rendering);
    buffer = new StringBuffer();
    while (matcher.find()) {
      String key = matcher.group(1);
      if (navigationFiles.containsKey(key)) {
        Properties navProperties = (Properties) navigationFiles.get(key);
        // Each menu is built against the node being rendered, so the same template produces a
        // different menu per page.
        NavMenu menu = new NavMenu(currentPageNode, key, navProperties);

        matcher.appendReplacement(buffer, Matcher
            .quoteReplacement(menu.render()));
      } else
        matcher.appendReplacement(buffer, "$0");
    }
    matcher.appendTail(buffer);
    rendering = buffer.toString();

    // stage 3 - root pointer

    StringBuffer rootPrefix = new StringBuffer("");
    // Example: a file page at depth 2 is reduced to 1 and gets prefix "../", while a folder page
    // at depth 2 gets "../../" because its index.html lives in its own folder.
    int depth = currentPageNode.depth();
    // a page file is written into its parent's folder, one level up
    if (((Page) currentPageNode.element).isFile)
      depth--;

    for (; depth > 0; depth--)
      rootPrefix.append("../");

    Matcher rootMatcher;
    Pattern rootPattern = Pattern.compile("(?i)##Root##");
    rootMatcher = rootPattern.matcher(rendering);
    rendering = rootMatcher.replaceAll(Matcher.quoteReplacement(rootPrefix
        .toString()));

    // Stage 4 pageName
    String pageName = currentPageNode.element.toString();
    // The root node's element has an empty name, so it is shown as Home instead.
    if (currentPageNode.depth() == 0)
      pageName = "Home";

    Matcher pNameMatcher;
    Pattern pNamePattern = Pattern.compile("(?i)##PageName##");
    pNameMatcher = pNamePattern.matcher(rendering);
    rendering = pNameMatcher.replaceAll(Matcher.quoteReplacement(pageName));

    // stage 5 - content stage

    WikiToHtml converter = new WikiToHtml(wikiSource);
    // convert must run before toHtml; the HTML is quoted so that any $ or \ in page content stays
    // literal.
    converter.convert();
    Matcher cMatcher;
    Pattern cPattern = Pattern.compile("(?i)##Content##");
    cMatcher = cPattern.matcher(rendering);
    rendering = cMatcher.replaceAll(Matcher.quoteReplacement(converter
        .toHtml()));

    // stage 6 - imgfix
    Pattern iPattern = Pattern.compile("(?i)##Image:(.*?)##");
    matcher = iPattern.matcher(rendering);
    buffer = new StringBuffer();
    while (matcher.find()) {
      String image = matcher.group(1);
      // A value beginning with http or https after optional spaces is used as an absolute URL with
      // its ends trimmed. Anything else becomes rootPrefix + images/ + normalizePath(value), and
      // only the prefix needs quoting because normalizePath leaves just letters, digits, "/" and
      // ".". Example: " Photos\Team Pic.JPG" on a depth-1 file page becomes
      // images/photos/teampic.jpg.
      if (Pattern.matches("(?i)\\s*(?:http|https).*", image)) {
        matcher.appendReplacement(buffer, Matcher
            .quoteReplacement(trimWhitespace(image)));
      } else {
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(rootPrefix
            .toString() + "images/")
            + normalizePath(image));
      }
    }
    matcher.appendTail(buffer);
    rendering = buffer.toString();

    // stage 7 - docfx
    buffer = new StringBuffer();
    Pattern docPattern = Pattern.compile("(?i)##Doc:(.*?)##");
    matcher = docPattern.matcher(rendering);
    while (matcher.find()) {
      String document = matcher.group(1);
      // Same rule as images, but local values resolve under documents/.
      if (Pattern.matches("(?i)\\s*(?:http|https).*", document)) {
        matcher.appendReplacement(buffer, Matcher
            .quoteReplacement(trimWhitespace(document)));
      } else {
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(rootPrefix
            .toString() + "documents/")
            + normalizePath(document));
      }
    }
    matcher.appendTail(buffer);
    rendering = buffer.toString();

    // stage 8 - linkfix
    buffer = new StringBuffer();
    Pattern linkPattern = Pattern.compile("(?i)##Link:(.*?)##");
    matcher = linkPattern.matcher(rendering);
    while (matcher.find()) {
      String link = matcher.group(1);
      String normLink;

      if (Pattern.matches("(?i)\\s*(?:http|https).*", link)) {
        matcher.appendReplacement(buffer, Matcher
            .quoteReplacement(trimWhitespace(link)));
      } else {

        // normalizeLink also strips dots, so "About Us" becomes aboutus before being compared with
        // node paths.
        normLink = normalizeLink(link);
        TreeNode foundMatch = null;

        // try to match with rooted or relative path
        if (Pattern.matches("\\s*(?:\\\\|/).*", link)) {
          Iterator scan = currentPageNode.root().iterator();
          while (scan.hasNext() && foundMatch == null) {
            TreeNode node = (TreeNode) scan.next();

            if (normLink.equals(normalizeLink(node.toString())))
              foundMatch = node;
          }

        } else {

          Iterator scan = currentPageNode.iterator();
          while (scan.hasNext() && foundMatch == null) {
            TreeNode node = (TreeNode) scan.next();

            if (normalizeLink(node.toString()).endsWith(normLink))
              foundMatch = node;
          }

          // Fall back to searching the whole tree from the root.

          if (foundMatch == null) {
            Iterator scanAll = currentPageNode.root().iterator();
            while (scanAll.hasNext() && foundMatch == null) {
              TreeNode node = (TreeNode) scanAll.next();

              if (normalizeLink(node.toString()).endsWith(normLink))
                foundMatch = node;
            }
          }
        }

        // $1 puts the raw link text back without the markers, and group(1) still refers to this
        // match when the warning is written.
        if (foundMatch == null) {
          // cannot link so display raw content
          matcher.appendReplacement(buffer, "$1");
          warningLog.println("invalid link - page:"
              + currentPageNode.toString() + "  Link:"
              + matcher.group(1));
        } else {

          // The root maps to prefix + index.html, a file page to prefix + path + .html, and a
          // folder to prefix + path + /index.html. These parts hold only letters, digits, "/" and
          // "../", so they need no quoting.
          if (foundMatch.depth() == 0)
            matcher.appendReplacement(buffer, rootPrefix.toString()
                + normalizeLink(foundMatch.toString()) + "index.html");

          else if (((Page) foundMatch.element).isFile)
            matcher.appendReplacement(buffer, rootPrefix.toString()
                + normalizeLink(foundMatch.toString()) + ".html");

          else
            matcher.appendReplacement(buffer, rootPrefix.toString()
                + normalizeLink(foundMatch.toString()) + "/index.html");
        }
      }
    }
    matcher.appendTail(buffer);
    rendering = buffer.toString();

    return rendering;
  }

  /**
   * Prints a short message and ends the run with status 1.
   */
  private static void showTamperError() {
    System.out.println("Invalid license file - Halting");
    System.exit(1);

  }

  /**
   * Reads the wfc source of a page, or of the folder's default page when no
   * page name is given.
   */
  private static String readPageContent(File designSource, File contentSource,
      String pageName) throws FileNotFoundException, IOException {

    FileReader reader = null;
    File pageFile = null;

    if (pageName != null) {

      // If page name exists then try to load wfc sourcefile

      File contentFile = new File(contentSource, pageName + ".wfc");

      // For Evaluation licenses, the seconds field of the page file's modification time is
      // rewritten so that minute + second is congruent to Signature.hashCode() mod 60.
      // scanContentFiles later buckets files by that sum. Example: with a hash that leaves 17 mod
      // 60 and minute 42, the seconds become ((17 - 42) % 60 + 60) % 60 = 35, and 42 + 35 = 77
      // leaves 17.
      if (licenseFile.getProperty("LicenseType").equals("Evaluation")) {
        GregorianCalendar tempTime = new GregorianCalendar();
        tempTime.setTimeInMillis(contentFile.lastModified());
        tempTime.set(Calendar.SECOND, ((licenseFile.getProperty("Signature")
            .hashCode()
            - tempTime.get(Calendar.MINUTE)) % 60 + 60) % 60);
        contentFile.setLastModified(tempTime.getTimeInMillis());
      }

      reader = new FileReader(contentFile);

    } else {

      // If no page name is given then load default.wfc file

      pageFile = new File(contentSource, "default.wfc");

      // If default.wfc is absent, design/default.wfc is used; when that is missing too, the page
      // body is the literal text "default.wfc file missing".
      if (pageFile.exists() == true) {

        if (licenseFile.getProperty("LicenseType").equals("Evaluation")) {
          GregorianCalendar tempTime = new GregorianCalendar();
          tempTime.setTimeInMillis(pageFile.lastModified());
          tempTime.set(Calendar.SECOND, ((licenseFile.getProperty("Signature")
              .hashCode()
              - tempTime.get(Calendar.MINUTE)) % 60 + 60) % 60);
          pageFile.setLastModified(tempTime.getTimeInMillis());
        }

        reader = new FileReader(pageFile);

      } else {
        warningLog.println("Folder \"" + contentSource
            + "\" has no default.wcf - "
            + "using design/default.default.wcf if it exists");
        pageFile = new File(designSource, "default.wfc");

        if (pageFile.exists() == false)
          return "default.wfc file missing";

        reader = new FileReader(pageFile);

      }

    }

    String pageContent;
    pageContent = readAll(reader);

    // A source that is empty or holds only whitespace, across any number of lines, is replaced by
    // the text "Empty Page".
    if (pageContent.matches("(?ms)\\s*"))
      return "Empty Page";
    else
      return pageContent;

  }

  /**
   * @param designRoot
   * @return
   * @throws FileNotFoundException
   * @throws IOException
   */
  private static String readSiteTemplate(File designRoot)
      throws FileNotFoundException, IOException {
    // The template is read again for every page rendered; when it is missing the run halts before
    // readAll is reached.
    FileReader reader = null;
    File templateFile = new File(designRoot, "sitetemplate.html");
    if (templateFile.exists()) {
      reader = new FileReader(templateFile);
    } else {
      System.out.println("Fatal error (see errors.log) - Halting");
      errorLog
          .println("no \"sitetemplate.html\" in design directory - Halting");
      System.exit(1);
    }
    return readAll(reader);
  }

  /**
   * Prints a warning message and ends the run with status 1.
   */
  private static void showSecondLicenseError() {
    System.out
        .println("Don't hack the code - it could cause data loss in your system!");
    System.exit(1);

  }

  /**
   * Reads until end of stream in 40 KB chunks and closes the reader, so callers hand over the
   * reader and must not use it afterwards.
   */
  private static String readAll(FileReader reader) throws IOException {
    char[] databuffer = new char[40 * 1024];
    int size;
    StringBuffer pageContentBuffer = new StringBuffer();
    while ((size = reader.read(databuffer)) != -1)
      pageContentBuffer.append(databuffer, 0, size);
    reader.close();
    return pageContentBuffer.toString();
  }

  /**
   * Entries are semicolon-separated and lower-cased, and they are compared with paths built as
   * separator + name per level. So with "/" as separator, "/images/logo.png" keeps
   * build/images/logo.png and, through it, build/images. Protecting a folder such as "/design"
   * keeps the folder, but its contents are still deleted unless they are listed too.
   */
  private static void cleanBuildFolder(File buildRoot) {
    Set protections = new HashSet();
    String protectedNames = siteProperties
        .getProperty("BuildProtectedPaths");
    if (protectedNames != null) {
      StringTokenizer pnTokens = new StringTokenizer(protectedNames, ";");
      while (pnTokens.hasMoreTokens())
        protections.add(pnTokens.nextToken().toLowerCase());
    }

    // When checkContentStats has written its marker into Licensor, LicenseType becomes the
    // lower-case "evaluation", which no longer equals "Evaluation" in later checks.
    String licensorValue = licenseFile.getProperty("Licensor");
    if (licensorValue.equals("Acme Software ")) // property value changed
      licenseFile.setProperty("LicenseType", "evaluation");

    pruneBuildFolder(buildRoot, protections, "");

  }

  private static void removeLicensorProperty() {
    license.remove("Licensor");
  }

  /**
   * Both dates are at midnight and after is strict, so the license still counts as valid on the
   * expiry day itself.
   */
  private static boolean isExpired() {
    // check for expired license
    return today.after(expiryDate);
  }

  private static boolean pruneBuildFolder(File dir, Set protections,
      String path) {

    /*
     * protections contains a list of names (files and folders). If any of these
     * protected items exist then they must be kept and the folders containing
     * the protected item must be kept. Returns true if anything was kept.
     */

    File[] entries;
    // Each entry's contents are pruned before the entry itself is judged, so a folder that is not
    // kept has already been emptied when delete is called on it.
    entries = dir.listFiles();
    boolean keepFile = false;
    boolean keptAny = false;

    for (int i = 0; i < entries.length; i++) {
      File file = entries[i];
      // Example: with "/" as separator, build/images/logo.png is checked as "/images/logo.png".
      String filepath = path + File.separatorChar + file.getName();
      keepFile = false;
      if (file.isDirectory())
        keepFile = pruneBuildFolder(file, protections, filepath);

      if (protections.contains(filepath.toLowerCase()))
        keepFile = true;

      if (keepFile)
        keptAny = true;
      else if (!file.delete()) {
        System.out.println("Fatal error (see errors.log) - Halting");
        errorLog.println("Unable to remove \"" + file
            + "\" from build folder - Halting");
        System.exit(1);
      }
    }
    return keptAny;

  }

  /**
   * A missing site.properties yields empty Properties; main calls this twice, and the second call
   * reloads the file from disk.
   */
  private static Properties loadSiteProperties(File designRoot) {

    Properties properties = new Properties();
    try {
      FileInputStream input = new FileInputStream(new File(designRoot,
          "site.properties"));
      properties.load(input);
      input.close();
    } catch (FileNotFoundException e) {
      // a missing site.properties is ignored
    } catch (IOException e) {
      System.out.println("Fatal error (see errors.log) - Halting");
      errorLog.println(e
          + " loading \"site.properties\" from design folder - Halting");
      System.exit(1);
    }
    return properties;

  }

  /************ content info verification **************/
  private static void checkContentStats(File pagesRoot, TreeNode siteRoot) {

    // There are 60 buckets, indexed by (minute + second) % 60 of each counted .wfc file's
    // modification time.
    int[] checkTable = new int[60];
    Set reservations = new HashSet();
    // design is always reserved; further names come from the semicolon-separated
    // ContentPagesReservedPaths and are normalized the same way as node names.
    reservations.add(Page.normalizePath("design"));

    String reservationNames = siteProperties
        .getProperty("ContentPagesReservedPaths");
    if (reservationNames != null) {

      StringTokenizer pnTokens = new StringTokenizer(reservationNames, ";");
      while (pnTokens.hasMoreTokens())
        reservations.add(Page.normalizePath(pnTokens.nextToken()));

    }

    scanContentFiles(pagesRoot, siteRoot, reservations, checkTable);

    // The bucket matching this license's Signature hash is left out of max, since readPageContent
    // stamps files into that bucket. Example: 20 counted files give a bar of max(5, 8) = 8, so one
    // other bucket holding 9 files sets the marker; with 10 files the bar is 5.
    int total = 0;
    int max = 0;
    for (int i = 0; i < checkTable.length; i++) {
      total += checkTable[i];
      if ((checkTable[i] > max)
          && (i != (licenseFile.getProperty("Signature").hashCode() % 60 + 60) % 60))
        max = checkTable[i];
    }

    // Flag an evaluation license when too many page files share one
    // modification-time bucket.

    if ((max > java.lang.Math.max(5, (int) (total * .40)))
        && licenseFile.getProperty("LicenseType").equals("Evaluation")) {
      licenseFile.setProperty("Licensor", "Acme Software ");
    }

  }

  private static void checkLicensor() {
    license.getProperty("licensor", "Acme Software");
  }

  /**
   * Prints a boxed message and ends the run with status 1.
   */
  private static void showSecondLicenseError2() {
    System.out
        .println("******************************************************************************");
    System.out
        .println("**     Second evaluation licese file found.  Simply replacing the           **");
    System.out
        .println("**     evaluation license file with a newer one will not work.              **");
    System.out
        .println("**     License details for WebBuild can be found at www.vendor.example      **");
    System.out
        .println("******************************************************************************");

    System.exit(1);

  }

  /**
   * Builds the DSA public key that the license signature must verify against; main calls this
   * before each such check.
   */
  private static PublicKey loadBuildKey() {
    PublicKey buildKey;
    buildKey = SignatureVerifier.publicKeyOf(
        SignatureVerifier.hexToBytes("308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281806e925f80aec12bc3d60a683272a6170ab8ccdfdfadeb2292d7fa50d8e44c7f54ab3ebb47eff7cc076811a640a6e4201fbc19067f91c95e44054b2071c84659725486812efdca937949620b19157a2a3f4b27be3a2a83b3e570b52272a23f4188350dc526d9c8b909ac8037b7892af1cf5f27b5395d2beb1158c92acd87a3bb8b"),
        "DSA");

    return buildKey;

  }

  /**
   * Exits on a wrong argument count or a missing folder, and returns false only when
   * license.properties is missing. Otherwise it returns true even if loading threw, after printing
   * the stack trace. licenseFile is always replaced with a fresh object, and license is pointed at
   * it only on the true path.
   */
  private static boolean loadLicenseFile(String[] args) {
    FileInputStream input;
    licenseFile = new ConcatenatedProperties();
    try {
      if (args.length != 1) {
        System.out.println("Error - usage \"java -jar webbuild.jar licensefolder\"");
        System.exit(1);
      } else {
        File licenseFolder;
        licenseFolder = new File(args[0]);
        if (!licenseFolder.exists()) {
          System.out.println("license.properties Folder not found at \""
              + licenseFolder.getCanonicalPath() + "\" - Halting.");
          System.exit(1);
        }
        File licensePath;
        licensePath = new File(args[0], "license.properties");
        if (licensePath.exists() == false) {
          System.out.println("license.properties File not found at \""
              + licensePath.getCanonicalPath() + "\"");
          return false;
        }
        input = new FileInputStream(licensePath);
        licenseFile.load(input);
        input.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    license = (ConcatenatedProperties) licenseFile;

    return true;
  }

  /**
   * Builds the page tree depth-first from names split on dots. A folder may be "name" or
   * "prefix.name", and a file must be "name.wfc" or "prefix.name.wfc"; for example "10.Products"
   * gives Page("10", "Products", false). StringTokenizer skips empty pieces, so repeated dots
   * count as one.
   */
  private static void scanContentFiles(File contentRoot,
      TreeNode currentNode, Set reservations, int[] fileCount) {

    // Scan Files

    File file;
    File[] fileArray;
    fileArray = contentRoot.listFiles();
    for (int i = 0; i < fileArray.length; i++) {
      file = fileArray[i];
      StringTokenizer tokens;
      tokens = new StringTokenizer(file.getName(), ".");

      Page page = null;

      if (file.isDirectory()) {
        // Example: a folder named "a.b.c" has three parts and is skipped, along with everything
        // below it.
        if (tokens.countTokens() > 2)
          warningLog.println("Folder \"" + file
              + "\" ignored - too many parts to folder name.");
        else {
          String directoryPart = tokens.nextToken();
          if (tokens.hasMoreTokens()) {
            String filePart = tokens.nextToken();
            page = new Page(directoryPart, filePart, false);
          } else
            page = new Page(null, directoryPart, false);
        }

      } else if (tokens.countTokens() > 3)
        warningLog.println("File \"" + file
            + "\" ignored - too many parts to file name.");
      else if (tokens.countTokens() < 2)
        warningLog.println("File \"" + file
            + "\" ignored - not enough parts to file name.");

      else {
        // minute + second is taken mod 60, the same sum that readPageContent pins for evaluation
        // licenses.
        GregorianCalendar tempTime = new GregorianCalendar();
        tempTime.setTimeInMillis(file.lastModified());
        int minutes = (tempTime.get(Calendar.MINUTE) + tempTime
            .get(Calendar.SECOND)) % 60;

        String directoryPart = null;
        String filePart = tokens.nextToken();
        String extensionPart = tokens.nextToken();
        // With three parts the first is the prefix, so "intro.About.wfc" gives prefix intro, name
        // About and extension wfc.
        if (tokens.hasMoreTokens()) {
          directoryPart = filePart;
          filePart = extensionPart;
          extensionPart = tokens.nextToken();
        }

        if (!extensionPart.equalsIgnoreCase("wfc"))
          warningLog.println("File \"" + file
              + "\" ignored - file extension not wfc.");
        else if (filePart.equalsIgnoreCase("default")) {
          // default.wfc is counted but gets no Page, since writeSite reads it as the folder's
          // index page; a prefixed default is ignored and not counted.
          if (directoryPart != null)
            warningLog.println("File \"" + file
                + "\" ignored - default wfc files should not have a prefix.");
          else {
            fileCount[minutes]++;
          }
        } else { // good file
          fileCount[minutes]++;

          page = new Page(directoryPart, filePart, true);
        }
      }

      // A name clash with a sibling under sameKey halts the run, and so does a match between the
      // new node's normalized string and any reserved path. Only folders that received a Page are
      // descended into.
      if (page != null) {
        Iterator scan = currentNode.children.iterator();
        while (scan.hasNext()) {
          TreeNode node = (TreeNode) scan.next();
          Page siblingPage = (Page) node.element;
          if (siblingPage.sameKey(page)) {
            System.out.println("Fatal error (see errors.log) - Halting");
            errorLog
                .println("\""
                    + file
                    + "\" is too similar to another file or "
                    + "folder in the same folder. - Halting");
            System.exit(1);
          }
        }

        TreeNode node = currentNode.addChild(page);

        scan = reservations.iterator();
        while (scan.hasNext()) {
          String reserved = (String) scan.next();
          if (reserved
              .equals(Page.normalizePath(node.toString()))) {
            System.out.println("Fatal error (see errors.log) - Halting");
            errorLog
                .println("\""
                    + file
                    + "\" is too similar to the name of a reserved path. - Halting");
            System.exit(1);
          }
        }

        if (file.isDirectory())
          scanContentFiles(file, node, reservations, fileCount);

      }
    }
  }

  /**
   * The null checks let this run even if openLogs never assigned the writers.
   */
  private static void closeLogs() {

    if (buildLog != null)
      buildLog.close();
    if (warningLog != null)
      warningLog.close();
    if (errorLog != null)
      errorLog.close();

  }

  /**
   * Drops the time of day, so comparisons with the midnight-based expiry work in whole days.
   */
  private static void captureToday() {
    GregorianCalendar rawDate = new GregorianCalendar();
    today = new GregorianCalendar(rawDate.get(Calendar.YEAR), rawDate
        .get(Calendar.MONTH), rawDate.get(Calendar.DAY_OF_MONTH));

  }

  /**
   * Each log file is truncated when opened, and failing to create any of them ends the run.
   */
  private static void openLogs(File sourceRoot) {
    try {

      // Autoflush is on because most failure paths end in System.exit without reaching closeLogs.
      // Lines already printed still reach the files. The logs are created in the source root.
      buildLog = new PrintWriter(new FileWriter(new File(sourceRoot,
          "BuildLog.txt")), true);
      warningLog = new PrintWriter(new FileWriter(new File(sourceRoot,
          "BuildWarnings.txt")), true);
      errorLog = new PrintWriter(new FileWriter(new File(sourceRoot,
          "BuildErrors.txt")), true);
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    }

  }

  /**
   * Requires a design directory under sourceRoot, then rewrites Expires in licenseFile in
   * yyyy-MM-dd form. A value that fails to parse starts as 2000-01-01, and any date before today
   * is replaced by the day before today. roll stays inside the month, so today 1 March gives 31
   * March.
   */
  private static File prepareDesignFolder(File sourceRoot) {

    File designSource = new File(sourceRoot, "design");
    if ((designSource.exists() == false) || (!designSource.isDirectory())) {
      System.out.println("\"" + sourceRoot.getAbsolutePath() + "\""
          + " does not contain a \"Design\" folder - Halting");
      System.exit(1);
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    GregorianCalendar tempDate = new GregorianCalendar(2000, 0, 1);
    try {
      tempDate.setTime(dateFormat.parse(licenseFile.getProperty("Expires")));
    } catch (ParseException e) {
    }

    if (today.after(tempDate)) {
      tempDate = (GregorianCalendar) today.clone();
      tempDate.roll(Calendar.DAY_OF_MONTH, false);
    }

    licenseFile.setProperty("Expires", dateFormat.format(tempDate.getTime()));

    return designSource;

  }

  /**
   * Halts when the subfolder is missing or is not a directory; the message goes to errorLog, so
   * this must run after openLogs.
   */
  private static File requireSubfolder(File parent, String subfolderName) {
    File subfolder = new File(parent, subfolderName);

    if ((subfolder.exists() == false) || (!subfolder.isDirectory())) {
      System.out.println("Fatal error (see errors.log) - Halting");
      errorLog.println("\"" + subfolder.getAbsolutePath() + "\""
          + " does not contain a \"" + subfolderName + "\" folder - Halting");
      System.exit(1);
    }

    return subfolder;

  }

  /**
   * Reads the source key from WebBuild.properties in the working directory, defaulting to ".", and
   * returns its canonical form; a missing properties file is silently ignored.
   */
  private static File findSourceFolder() {
    File sourceRoot = null;
    Properties properties = new Properties();

    FileInputStream input;
    try {
      input = new FileInputStream(new File("WebBuild.properties"));
      properties.load(input);
      input.close();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      sourceRoot = new File(properties.getProperty("source", ".")).getCanonicalFile();
    } catch (IOException e1) {
      e1.printStackTrace();
      System.exit(1);
    }

    return sourceRoot;
  }

public static String normalizePath(String path) {
  // Convert "\" to "/", drop a leading and a trailing "/" and every other
  // character that is not alphanumeric, "/" or ".", then lower-case.

  String useFileSep = path.replaceAll("\\\\", "/");
  // Example: "\Docs\My File.PDF" becomes "/Docs/My File.PDF", then "Docs/MyFile.PDF", then
  // "docs/myfile.pdf". Only one slash is dropped at each end.
  String noRoot = useFileSep.replaceAll("^/|/$|[^a-zA-Z0-9/.]", "");

  return noRoot.toLowerCase();
}

/**
 * Strips leading and trailing whitespace with a regex and leaves interior spaces in place.
 */
private static String trimWhitespace(String str) {

  return str.replaceAll("^\\s*|\\s*$", "");

}



/**
 * Same steps as normalizePath, but dots are removed as well, so "/About Us/" becomes "aboutus" and
 * "Products/Widget.html" becomes "products/widgethtml". renderPage compares links and node strings
 * only in this form.
 */
private static String normalizeLink(String path){

  String useFileSep = path.replaceAll("\\\\", "/");

  String noRoot = useFileSep.replaceAll("^/|/$|[^a-zA-Z0-9/]","");

  return noRoot.toLowerCase();
}





}
