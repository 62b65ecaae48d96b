/*
 * Ant task that builds one combined plugin by unzipping every plugin jar that properFeatureXML
 * lists into destDir. It then writes artifacts/bnd.bnd as a copy of bndFile, followed by
 * Bundle-SymbolicName and Bundle-Version headers taken from pluginName.
 */
package com.tibco.devtools.mergeru;

import com.tibco.devtools.mergeru.impl.MergingPlugins;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.JDOMException;

public class MergePluginsTask extends Task {
  private File sourceDir;
  private File destDir;
  private File properFeatureXML;
  private File bndFile;

  private File artifacts;
  private String pluginName;

  /**
   * Expected as "<id>_<version>", e.g. "foo_1.2.0"; generateBnd splits it at the underscore before
   * the version into bundle name and version.
   */
  public void setPluginName(String pluginName) {
    this.pluginName = pluginName;
  }

  public void setArtifacts(File artifacts) {
    this.artifacts = artifacts;
  }

  public void setSourceDir(File sourceDir) {
    this.sourceDir = sourceDir;
  }

  public void setDestDir(File destDir) {
    this.destDir = destDir;
  }

  public void setProperFeatureXML(File properFeatureXML) {
    this.properFeatureXML = properFeatureXML;
  }

  public void setBndFile(File bndFile) {
    this.bndFile = bndFile;
  }

  @Override
  public void execute() throws BuildException {
    try {
      // mkdir makes only the last path level and its result is ignored, so an existing destDir is
      // reused as it is.
      destDir.mkdir();
      MergingPlugins merger = new MergingPlugins(sourceDir, destDir,
          properFeatureXML, bndFile, artifacts);
      merger.merge();
      // Runs after merge but reads only bndFile and pluginName, not what merge put into destDir.
      merger.generateBnd(pluginName);
    } catch (IOException e) {
      throw new BuildException(e.getMessage());
    } catch (JDOMException e) {
      throw new BuildException(e.getMessage());
    }
  }

}
