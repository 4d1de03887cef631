package navigation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copy directory with files. Optionally map their names.
 */

public final class DirectoryCopier 
{  
  private File source;

  // source directory
  
  public DirectoryCopier (final File source) 
  {
    this.source = source;
  }
    
  /**
   * Copy a directory with contained files into another directory.
   */
  public final void copyTo (final File directory)
  throws IOException
  {
    // same as copyTree() without changing names:
    final NameMapper noChangeAtAll = new NameMapper()
    {
      public final String map (final String name)
      {
        return name;
      }
    };
    copyTree(directory, noChangeAtAll);
  }
  
  /**
   * Copy a directory with contained files into another directory,
   * mapping names as they are encountered.
   */
  public final void copyTree (final File directory, final NameMapper mapper)
  throws IOException
  {
    // A target that already exists is reused; the mkdir result is not checked.
    directory.mkdir();
    // listFiles gives null when the source is not a readable directory, and the loop then throws.
    final File[] files = this.source.listFiles();
    for (int i = 0; i < files.length; i++) 
    {
      final File file = files[i];
      if (file.isDirectory()) 
      {
        final File otherDirectory = 
          new File(directory, mapper.map(file.getName()));
        // The recursive call repeats this mkdir, which is then a no-op.
        otherDirectory.mkdir(); 
        new DirectoryCopier(file).copyTree
        (
          otherDirectory, 
          mapper
        );
      } else
        copyFile(file, directory, mapper);
    }
  }
  
  private static void copyFile 
  (
    final File file, final File directory, final NameMapper mapper
  )
  throws IOException
  {
    final FileInputStream is = new FileInputStream(file);
    try
    {
      // An existing target file with the mapped name is overwritten.
      final FileOutputStream os = new FileOutputStream(new File(directory, mapper.map(file.getName())));
      try
      {
        byte buffer[] = new byte[40960];
        int length;
        while ((length = is.read(buffer)) != -1) os.write(buffer, 0, length);
      } finally
      {
        os.close();
      }
    } finally
    {
      is.close();
    }
  }
}
