/*
 * Checks that DirectoryCopier.copyTree rebuilds a folder tree under a new root, passing each file
 * and folder name through a StringEscaper while keeping file contents.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryCopierTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void copyTreeMapsNamesInNestedFolders() throws Exception {
    File source = folder.newFolder("source");
    // Both nested folder names hold spaces, upper case or a hyphen, so the test fails unless
    // folder names are mapped as well as file names.
    File nested = new File(source, "My Pics/Sub-Dir");
    nested.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(nested, "Photo 1.JPG"));
    out.write("jpeg".getBytes());
    out.close();
    new File(source, "Top Notes.TXT").createNewFile();

    File target = new File(folder.getRoot(), "target");
    new DirectoryCopier(source).copyTree(target, new StringEscaper());

    String[] names = target.list();
    Arrays.sort(names);
    // Sorting makes the order fixed; "Top Notes.TXT" arrives as "topnotes.txt", with the space
    // dropped and letters lowered.
    assertEquals("[mypics, topnotes.txt]", Arrays.asList(names).toString());
    File photo = new File(target, "mypics/subdir/photo1.jpg");
    assertTrue(photo.isFile());
    // Four bytes, the length of "jpeg", show the content was copied and not just an empty file
    // created.
    assertEquals(4, photo.length());
  }
}
