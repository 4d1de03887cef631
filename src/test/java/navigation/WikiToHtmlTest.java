/*
 * Runs wiki markup through WikiToHtml, calling convert and then toHtml, and compares the HTML for
 * blocks, inline markup, links, escapes and tables. html() turns CRLF line ends into LF, so the
 * expected strings can use \n; each block is indented one space and the output ends with an extra
 * blank line.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WikiToHtmlTest {

  private static String html(String wiki) {
    WikiToHtml converter = new WikiToHtml(wiki);
    converter.convert();
    return converter.toHtml().replaceAll("\r\n", "\n");
  }

  @Test
  public void convertsHeadingsParagraphsListsAndImages() {
    // Trailing equals signs on a heading are dropped but the space before them is kept, and lines
    // of one paragraph are joined with a space.
    assertEquals(" <h1>Title</h1>\n <h3>Part </h3>\n <p>One line and the next</p>\n <p>Second</p>\n\n",
        html("= Title\n=== Part ===\n\nOne line\nand the next\n\nSecond\n"));
    // "*" gives an unordered list, "#" an ordered list, and "-" an unordered list with no bullets;
    // a blank line closes each list.
    assertEquals(" <ul>\n  <li> one</li>\n  <li> two</li>\n </ul>\n"
        + " <ol>\n  <li> first</li>\n </ol>\n"
        + " <ul style=\"list-style-type:none\">\n  <li> in</li>\n </ul>\n\n",
        html("* one\n* two\n\n# first\n\n- in\n"));
    // Image references stay as ##Image:## placeholders for the build to resolve, and the image is
    // wrapped in a link to itself.
    assertEquals(" <div><a href=\"##Image:Logo.PNG##\"><img class=\"singletonimg\" src=\"##Image:Logo.PNG##\" "
        + "alt=\"[##Image:Logo.PNG##]\" /></a></div>\n\n", html("[[img:Logo.PNG]]\n"));
  }

  @Test
  public void convertsInlineMarkupLinksAndEscapes() {
    // Triple brackets pass their text through without markup, and "&", "<", ">" and the double
    // quote are escaped. Page and document links become ##Link:## and ##Doc:## placeholders, and a
    // mail link gets a "Mailto:" prefix.
    String page = html("**b** //i// __u__ ''m'' & <x> \"q\" [[Guide|the guide]] "
        + "[[doc:Manual.pdf]] [[mailto:a@b.c]] [[[**raw** //text//]]]\n");
    assertEquals(" <p><b>b</b> <i>i</i> <span style=\"text-decoration:underline\">u</span> <tt>m</tt>"
        + " &amp; &lt;x&gt; &quot;q&quot; <a href=\"##Link:Guide##\">the guide</a>"
        + " <a href=\"##Doc:Manual.pdf##\">Manual.pdf</a> <a href=\"Mailto:a@b.c\">a@b.c</a>"
        + " **raw** //text//</p>\n\n", page);
  }

  @Test
  public void convertsTablesWithHeaderAlignmentAndColspan() {
    // "*" marks a bold centred header cell, "<>" centres, ">" right-aligns, and a leading digit
    // sets the colspan.
    String table = html("||* Head ||<> Mid ||2 Wide ||\n|| a ||> b || c ||\n");
    assertTrue(table, table.contains("<tr style=\"\"><td style=\" text-align:center; font-weight:bold;\">Head </td>"
        + "<td style=\" text-align:center;\">Mid </td><td style=\"\" colspan=\"2\">Wide </td></tr>"));
    assertTrue(table, table.contains("<tr style=\"\"><td style=\"\">a </td>"
        + "<td style=\" text-align:right;\">b </td><td style=\"\">c </td></tr>"));
    assertTrue(table, table.startsWith(" <table><tbody>\n") && table.endsWith(" </tbody></table>\n\n"));
    // Digits at the end of a word or in a class name are text, not a colspan.
    assertTrue(table = html("||Item2 text||{{col2}} x||\n"), table.contains(
        "<td style=\"\">Item2 text</td><td class=\"col2\" style=\"\">x</td>"));
  }
}
