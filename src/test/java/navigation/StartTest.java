/*
 * Starts WebBuild's main class in a child JVM that uses this JVM's class path and runs in a
 * temporary working folder. It gathers everything the child prints and records its exit code. Each
 * assertion feeds the program one kind of missing or bad licence input and expects exit code 1,
 * before any licensee is reported.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program as the jar's manifest does, in a child JVM, and reads what it prints before
 * it stops.
 */
public class StartTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Set by each run call and read by the assertions that follow it.
   */
  private int exitCode;

  /**
   * The command is this JVM's java binary, -cp with the current class path, the main class, and
   * then the given arguments.
   */
  private String run(String[] args) throws Exception {
    String[] command = new String[4 + args.length];
    command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = "sandbox.webbuild.WebBuild";
    System.arraycopy(args, 0, command, 4, args.length);
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.directory(folder.getRoot());
    // Standard error is merged into standard output, so messages from either stream can be
    // matched.
    builder.redirectErrorStream(true);
    Process process = builder.start();
    InputStream in = process.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    // The output is read to its end before waitFor, so the child cannot stall writing to a full
    // pipe while the test waits.
    while ((count = in.read(buffer)) != -1)
      out.write(buffer, 0, count);
    exitCode = process.waitFor();
    return out.toString();
  }

  @Test
  public void refusesToStartWithoutAValidLicence() throws Exception {
    String output = run(new String[0]);
    assertTrue(output, output.contains("Error - usage \"java -jar webbuild.jar licensefolder\""));
    assertEquals(1, exitCode);

    // "missing" resolves against the working folder, where no such folder exists.
    output = run(new String[] { "missing" });
    assertTrue(output, output.contains("license.properties Folder not found at"));
    assertEquals(1, exitCode);

    File empty = folder.newFolder("empty");
    output = run(new String[] { empty.getPath() });
    assertTrue(output, output.contains("license.properties File not found at"));
    assertTrue(output, output.contains("Error retrieving evaluation license file"));
    assertEquals(1, exitCode);
    // The folder is still empty, so a failed evaluation licence retrieval leaves no file behind.
    assertEquals(0, empty.list().length);

    File unsigned = folder.newFolder("unsigned");
    FileWriter writer = new FileWriter(new File(unsigned, "license.properties"));
    // The Signature value is not a valid signature for these fields, so the program halts before
    // printing "Licensed to".
    writer.write("Licensor=Someone\nLicenseType=Full\nExpires=2999-01-01\nSignature=302c0214\n");
    writer.close();
    output = run(new String[] { unsigned.getPath() });
    assertTrue(output, output.contains("Invalid license file - Halting"));
    assertEquals(1, exitCode);
    assertTrue(!output.contains("Licensed to"));
  }
}
