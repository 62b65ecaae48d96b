/*
 * Ant task that copies the first .jar found in sourceJarDir into destDir under pluginName plus
 * ".jar", handing the work to AdjustingMergedJar. That class calls FileHelper.clean on destDir
 * first. When toUnpack is set and the first plugin in mergedru/feature.xml has unpack="true", it
 * unzips the copy into a directory and deletes the jar.
 */
package com.tibco.devtools.mergeru;

import com.tibco.devtools.mergeru.impl.AdjustingMergedJar;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.JDOMException;

public class AdjustGeneratedJarTask extends Task {
  private File sourceJarDir;
  private File destDir;
  private String pluginName;
  private File mergedru;
  private boolean toUnpack;

  public void setDestDir(File destDir) {
    this.destDir = destDir;
  }

  public void setToUnpack(boolean toUnpack) {
    this.toUnpack = toUnpack;
  }

  public void setMergedru(File mergedru) {
    this.mergedru = mergedru;
  }

  public void setSourceJarDir(File sourceJarDir) {
    this.sourceJarDir = sourceJarDir;
  }

  public void setPluginName(String pluginName) {
    // Stores the name with ".jar" appended, so "foo_1.0" becomes "foo_1.0.jar"; the unpack
    // directory name is made by dropping those last four characters again.
    this.pluginName = pluginName + ".jar";
  }

  @Override
  public void execute() throws BuildException {
    try {
      File createdJar = getCreatedJar();
      File featureXML = new File(mergedru, "feature.xml");
      AdjustingMergedJar adjustor = new AdjustingMergedJar(createdJar,
          destDir, pluginName, featureXML, toUnpack);
      adjustor.adjust();
    } catch (FileNotFoundException e) {
      // Each checked exception becomes a BuildException that carries only its message.
      throw new BuildException(e.getMessage());
    } catch (IOException e) {
      throw new BuildException(e.getMessage());
    } catch (JDOMException e) {
      throw new BuildException(e.getMessage());
    }
  }

  private File getCreatedJar() {
    // take the first jar found in the source dir, whatever its name
    File[] sourceJar = sourceJarDir.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        if (pathname.getName().endsWith(".jar"))
          return true;
        return false;
      }
    });
    return sourceJar[0];
  }
}
