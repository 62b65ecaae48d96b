/*
 * Declares writing a bnd file for one plugin name.
 */
package com.tibco.devtools.mergeru.impl;

import java.io.IOException;

public interface GenerateBndFile {
  void generateBnd(String pluginName) throws IOException;
}
