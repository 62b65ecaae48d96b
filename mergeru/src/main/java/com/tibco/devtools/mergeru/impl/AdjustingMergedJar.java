package com.tibco.devtools.mergeru.impl;

import com.tibco.devtools.mergeru.helper.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Puts the merged jar into destDir under the plugin file name and, when requested, replaces it
 * with an unpacked dir.
 */
public class AdjustingMergedJar {
  private String pluginName;
  private File sourceJar;
  private File destDir;
  private boolean toUnpack;
  private boolean isUnpacked;

  public AdjustingMergedJar(File sourceJar, File destDir, String pluginName,
      File featureXML, boolean toUnpack) throws FileNotFoundException,
      IOException, JDOMException {
    this.sourceJar = sourceJar;
    this.destDir = destDir;
    this.pluginName = pluginName;
    // Read in the constructor, so a missing or malformed feature.xml fails before destDir is
    // touched.
    this.isUnpacked = isUnpack(featureXML);
    this.toUnpack = toUnpack;
  }

  public void adjust() throws IOException {
    FileHelper.clean(destDir);
    FileHelper.copy(sourceJar, new File(destDir, pluginName));
    if (toUnpack && isUnpacked) {
      // unpack the jar into a dir named after the plugin, without ".jar"
      File unpackedJar = new File(destDir, pluginName.substring(0, pluginName
          .length() - 4));
      FileHelper.unzip(new File(destDir, pluginName), unpackedJar);
      new File(destDir, pluginName).delete();
    }
  }

  /**
   * Only the first plugin child counts, and "TRUE" matches too; without any plugin child
   * pluginNode is null and this throws.
   */
  private boolean isUnpack(File featurexml) throws JDOMException, IOException {
    Element pluginNode = new SAXBuilder().build(featurexml).getRootElement()
        .getChild("plugin");
    return "true".equalsIgnoreCase(pluginNode.getAttributeValue("unpack"));
  }
}
