/*
 * Ant task that recursively deletes rootDir and everything beneath it, except any entry, at any
 * depth, whose name equals excludeDir.
 */
package com.tibco.devtools.mergeru;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DeleteOthersDirTask extends Task {
  private File rootDir;
  private String excludeDir;

  public void setRootDir(File rootDir) {
    this.rootDir = rootDir;
  }

  public void setExcludeDir(String excludeDir) {
    this.excludeDir = excludeDir;
  }

  @Override
  public void execute() throws BuildException {
    delete(rootDir);
  }

  private void delete(File root) {
    if (root.getName().equals(excludeDir)) {
      return;
    }
    if (root.isDirectory()) {
      for (File child : root.listFiles()) {
        delete(child);
      }
    }
    // Runs after the children are gone, since File.delete removes only empty directories; the
    // ancestors of a kept entry therefore stay.
    root.delete();
  }
}
