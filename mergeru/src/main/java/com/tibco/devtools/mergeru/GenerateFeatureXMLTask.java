/*
 * Ant task that builds the merged feature descriptors in mergedru from the source features that
 * feature.xml.template imports. The three calls run in a fixed order: saveDownloadInfo writes the
 * download-info file, and mergeImportedFeature writes feature.xml. mergeIncludedPlugin then reads
 * that feature.xml back to write feature.xml.tmp.
 */
package com.tibco.devtools.mergeru;

import com.tibco.devtools.mergeru.impl.GeneratingFeatureXML;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.JDOMException;

public class GenerateFeatureXMLTask extends Task {
  private File mergedru;
  private File sourceFeaturesDir;
  private File downloadInfo;

  public void setDownloadInfo(File downloadInfo) {
    this.downloadInfo = downloadInfo;
  }

  public void setMergedru(File mergedru) {
    this.mergedru = mergedru;
  }

  public void setSourceFeaturesDir(File sourceFeaturesDir) {
    this.sourceFeaturesDir = sourceFeaturesDir;
  }

  @Override
  public void execute() throws BuildException {
    try {
      GeneratingFeatureXML merger = new GeneratingFeatureXML(mergedru,
          sourceFeaturesDir, downloadInfo);
      merger.saveDownloadInfo();
      merger.mergeImportedFeature();
      merger.mergeIncludedPlugin();
    } catch (JDOMException e) {
      // JDOM and I/O failures both end the build with only the exception's message.
      throw new BuildException(e.getMessage());
    } catch (IOException e) {
      throw new BuildException(e.getMessage());
    }
  }
}
