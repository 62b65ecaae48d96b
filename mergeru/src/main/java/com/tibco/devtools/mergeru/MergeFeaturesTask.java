/*
 * Ant task that reads mergedru/feature.xml.tmp and copies each plugin it lists from
 * sourcePluginsDir into the plugins subdirectory of destPluginsDir. Plugins marked unpack="true"
 * are unpacked when toUnpack is set. It then puts the merged feature.xml into the first entry of
 * destPluginsDir's features subdirectory.
 */
package com.tibco.devtools.mergeru;

import com.tibco.devtools.mergeru.impl.MergingFeatures;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.JDOMException;

public class MergeFeaturesTask extends Task {
  private File mergedru;
  private File sourcePluginsDir;
  private File destPluginsDir;
  private boolean toUnpack;

  public void setMergedru(File mergedru) {
    this.mergedru = mergedru;
  }

  public void setSourcePluginsDir(File sourcePluginsDir) {
    this.sourcePluginsDir = sourcePluginsDir;
  }

  public void setDestPluginsDir(File destPluginsDir) {
    this.destPluginsDir = destPluginsDir;
  }

  public void setToUnpack(boolean toUnpack) {
    this.toUnpack = toUnpack;
  }

  @Override
  public void execute() throws BuildException {
    try {
      MergingFeatures merger = new MergingFeatures(mergedru, sourcePluginsDir,
          destPluginsDir, toUnpack);
      merger.movePlugin();
      // Does not depend on what movePlugin did; it needs only feature.xml.tmp and at least one
      // entry under features.
      merger.adjustFeatureXML();
    } catch (JDOMException e) {
      throw new BuildException(e.getMessage());
    } catch (IOException e) {
      throw new BuildException(e.getMessage());
    }
  }
}
