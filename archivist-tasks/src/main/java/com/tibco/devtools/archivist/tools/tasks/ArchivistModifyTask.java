package com.tibco.devtools.archivist.tools.tasks;

import com.tibco.devtools.common.tasks.GenericTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * The utility to generate the changes to the file
 *         matching with the pattern
 */
public class ArchivistModifyTask extends GenericTask {

  private File orgFile;

  private File generateFile;

  public void setOrgFile(File orgFile) {
    this.orgFile = orgFile;
  }

  public void setGenerateFile(File generateFile) {
    this.generateFile = generateFile;
  }

  /**
   * Execute the utility by writing to the specified file the changes.
   *
   * @throws BuildException attribute error
   */
  public void execute() throws BuildException {
    // Lines are grouped into blocks that end at a short line. Each line is rewritten by
    // defaultModify, and a block is copied to generateFile only if a rewritten line holds a dotted
    // name or the block had one line.
    if (orgFile == null) {
      throw new BuildException("The orgFile attribute must be present.",
          getLocation());
    }
    if (!orgFile.exists()) {
      throw new BuildException("orgFile " + orgFile.toString()
          + " does not exist.", getLocation());
    }
    if (generateFile == null)
      throw new BuildException("The generateFile attribute must be present.",
          getLocation());
    // Equal files only log a warning and execution goes on: orgFile is read whole before the output
    // stream opened below empties it.
    if (orgFile.equals(generateFile)) {
      log("Warning: src == dest", Project.MSG_WARN);
    }
    String line = null;
    PrintWriter pw = null;
    try {
      final BufferedReader br = new BufferedReader(new InputStreamReader(
          new ByteArrayInputStream(Files.readAllBytes(orgFile.toPath()))));
      ArrayList<String> bList = new ArrayList<String>();
      ArrayList<String> rList = new ArrayList<String>();
      boolean spaceFlag;

      // Escaped dots, so this needs three real dotted word runs such as a.b.c. It decides whether
      // a block is kept.
      final String regxPackagedName = "\\w+\\.\\w+\\.\\w+";
      String modified;
      boolean isPackageName;

      // Autoflush is on, so each println reaches the file as it is written.
      pw = new PrintWriter(new OutputStreamWriter(
          new FileOutputStream(generateFile)), true);
      while ((line = br.readLine()) != null || !bList.isEmpty()) {
        spaceFlag = false;
        // A line longer than one character after trimming belongs to the current block. Anything
        // shorter ends the block, and so does the end of the input.
        if (line != null && line.trim().length() > 1) {
          bList.add(line);
        } else {
          // A whitespace-only line of two or more characters joins the block and then ends it, but
          // adds no blank line. Only an empty or one-character line does.
          if (line != null && line.length() > 1) {
            bList.add(line);
          } else {
            spaceFlag = line != null;

          }
          for (String b : bList) {
            modified = defaultModify(b);
            // Null marks an org.eclipse line, which is dropped from the block.
            if (null != modified) {
              rList.add(modified);
            }
          }
          isPackageName = false;
          for (String r : rList) {
            isPackageName = Pattern.compile(regxPackagedName).matcher(r)
                .find();
            if (isPackageName) {
              break;
            }
          }
          // A one-line block is written whatever it holds. Longer blocks need a dotted name in at
          // least one rewritten line, or they are discarded whole.
          if (isPackageName || bList.size() == 1) {
            for (String r : rList) {
              pw.println(r);

            }

          }

          // Repeats the blank separator from the input after the block.
          if (spaceFlag) {
            pw.println("");
          }

          bList.clear();
          rList.clear();
        }

      }
      // A fixed marker line always closes the output.
      pw.println("Done");

    } catch (IOException ioe) {
      throw new BuildException("Error for writing file ", ioe);
    } finally {
      if (pw != null) {
        pw.close();
      }
    }
  }

  /**
   * This method will filter out the input string meet all regex pattern. All
   * internal BW packagename classed incomprehensible version number will be
   * filter.
   *
   * @param str incoming string
   * @return the string that will be re-formed to the meaningful string.
   */
  private String defaultModify(String str) {
    // Each literal below is compiled as a regex, so the dot in org.eclipse matches any character.
    // All flags are taken from the line as it came in, before any rewrite.
    final String regExFeatures = "features/";
    final String regExPlugins = "plugins/";
    final String regExAnalyzing = "    Analyzing ";
    final String regExWarning = "WARNING: ";
    final String regExManifest = " manifest";
    final String regExVerifying = "Verifying ";
    final String regExbundle = " bundle";
    final String regExProcessing = "Processing";
    final String regExFeature = "Feature";
    final String regExBundle = "Bundle";
    final String regOrgEclipse = "org.eclipse";

    final String regExVersionIntegration = "\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}-\\w*-\\d{4}-\\d{2}-\\d{2}";
    final String regExVersionDev = "\\d{1,3}.\\d{1,3}.\\d{1,3}.\\w*-\\d{4}-\\d{2}-\\d{2}";

    boolean isFeatures, isPlugins, isAnalyzing, isWarning, isManifest, isVerifying, isbundle, isProcessing, isFeature, isBundle, isOrgEclipse, isIntegration, isDEV;

    isFeatures = Pattern.compile(regExFeatures).matcher(str).find();
    isPlugins = Pattern.compile(regExPlugins).matcher(str).find();
    // Detection uses the trimmed word. The untrimmed value, with its four leading spaces, is the
    // prefix written out.
    isAnalyzing = Pattern.compile(regExAnalyzing.trim()).matcher(str).find();
    isWarning = Pattern.compile(regExWarning).matcher(str).find();
    isManifest = Pattern.compile(regExManifest).matcher(str).find();
    isVerifying = Pattern.compile(regExVerifying).matcher(str).find();
    isbundle = Pattern.compile(regExbundle).matcher(str).find();
    isProcessing = Pattern.compile(regExProcessing).matcher(str).find();
    isFeature = Pattern.compile(regExFeature).matcher(str).find();
    isBundle = Pattern.compile(regExBundle).matcher(str).find();
    isOrgEclipse = Pattern.compile(regOrgEclipse).matcher(str).find();

    // if line contains "Analyzing" and "features/",
    // the scanner will filter all string before "features/"
    if (isAnalyzing && isFeatures) {
      str = str.substring(str.indexOf(regExFeatures));
      str = regExAnalyzing + handleUnderscore(str) + "...";
    }
    // if line contains "Analyzing" and "plugins/",
    // the scanner will filter all string before "plugins/"
    if (isAnalyzing && isPlugins) {
      str = str.substring(str.indexOf(regExPlugins));
      str = regExAnalyzing + handleUnderscore(str) + "...";
    }
    // if line contains "WARNING: " and " manifest";
    if (isWarning && isManifest) {
      // Keeps only the text after the last slash. The manifest suffix must still lie in that text.
      str = str.substring(str.lastIndexOf('/') + 1);
      str = "    " + regExWarning + handleUnderscore(str)
          + str.substring(str.indexOf(regExManifest));
    }
    if (isVerifying && isbundle) {
      str = handleUnderscore(str) + str.substring(str.indexOf(regExbundle));
    }
    // A Processing line carrying a dated version is cut at its first colon, if it has one.
    if (isProcessing) {

      isIntegration = Pattern.compile(regExVersionIntegration).matcher(str)
          .find();
      isDEV = Pattern.compile(regExVersionDev).matcher(str).find();
      if ((isIntegration || isDEV) && str.indexOf(":") >= 0) {
        str = str.substring(0, str.indexOf(":"));
      }

    }
    if (isFeature) {
      // drop the version token together with the space before it
      str = str
          .replace(" " + handleSpace(str), "");

    }
    if (isBundle) {

      str = str
          .replace(" " + handleSpace(str), "");
    }
    // Checked again on the rewritten line. The first token still holding a dated version is
    // removed with the space before it.
    isIntegration = Pattern.compile(regExVersionIntegration).matcher(str)
        .find();
    isDEV = Pattern.compile(regExVersionDev).matcher(str).find();
    if (isIntegration || isDEV) {
      str = str.replaceFirst(" ?\\S*(" + regExVersionIntegration + "|"
          + regExVersionDev + ")\\S*", "");
    }
    // Set last, so every earlier rewrite is thrown away for such lines and execute drops them.
    if (isOrgEclipse) {
      str = null;
    }
    return str;

  }

  /**
   * check if the file contain the underscore tag ('_').
   *
   * if it contain the underscore, the scanner will search the revision number
   * before the underscore the str example:
   * core_6.0.0.00_20080110.1828_WIN32_x86_setup.jar This function will
   * filter out all string from the revision number on.
   *
   * @param str the incoming string
   * @return the string that will be re-formed
   */
  private String handleUnderscore(String str) {
    // Unescaped dots match any character, so a run of five digits such as 12345 also counts as a
    // version.
    final String regx = "\\d{1,3}.\\d{1,3}.\\d{1,3}";

    String[] strs = str.split("_");
    String result = "";

    for (String s : strs) {
      boolean isfound = Pattern.compile(regx).matcher(s).find();
      if (isfound) {
        return result.isEmpty() ? result : result.substring(1);

      }
      result = result + "_" + s;
    }

    return str;
  }

  /**
   * Find the revision number in a space separated string. For example: for
   * the string "core 6.0.0.00" the token "6.0.0.00" is returned.
   *
   * @param str the incoming string
   * @return the first space separated token that matches the revision
   *         number, or null if there is none
   */
  private String handleSpace(String str) {
    // Same loose pattern as handleUnderscore. The first matching token wins.
    final String regx = "\\d{1,3}.\\d{1,3}.\\d{1,3}";

    String[] strs = str.split(" ");

    for (String s : strs) {
      boolean isFound = Pattern.compile(regx).matcher(s).find();
      if (isFound) {
        return s;
      }
    }
    return null;
  }

}
