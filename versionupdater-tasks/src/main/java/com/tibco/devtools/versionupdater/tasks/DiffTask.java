package com.tibco.devtools.versionupdater.tasks;

import com.tibco.devtools.versionupdater.Diff;
import com.tibco.devtools.versionupdater.DiffListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.PatternSet;

public class DiffTask extends Task {
	/**
	 * @see org.apache.tools.ant.Task#execute()
	 */
	@Override
	public void execute() throws BuildException {
		// A missing or empty outputTypes reports both kinds. Otherwise only the listed kinds are
		// reported: names are comma separated, trimmed and case-insensitive, and unknown names are
		// skipped. For example, "Orphan, x" reports orphans only.
		if(null == outputTypes || "".equals(outputTypes)) {
			showDifference = true;
			showOrphan = true;
		} else {
			showDifference = false;
			showOrphan = false;
			String[] types = outputTypes.split(",");
			for(int i=0;i<types.length;i++) {
				if("different".equalsIgnoreCase(types[i].trim())) {
					showDifference = true;
				} else if("orphan".equalsIgnoreCase(types[i].trim())) {
					showOrphan = true;
				}
			}
		}

		StringWriter sw = new StringWriter();
		// Two plain files are compared directly. The property gets the source file name if they
		// differ, or an empty string if not. An IOException fails the build and the property is not
		// set.
		if(source.isFile() && dest.isFile()) {
			try {
				if(Diff.isDifferent(source, dest)) {
					sw.write(source.getName());
				}
				getProject().setProperty(outputProperty, sw.toString());
			} catch (IOException e) {
				throw new BuildException(e);
			}
			return;
		}
		final BufferedWriter bw = new BufferedWriter(sw);
		final DirectoryScanner ds = new DirectoryScanner();
		PatternSet ps = new PatternSet();
		ps.setIncludes(includes);
		ps.setExcludes(excludes);

		// Both trees are scanned with the same case-sensitive patterns, so their relative paths
		// can be matched.
		ds.setIncludes(ps.getIncludePatterns(getProject()));
		ds.setExcludes(ps.getExcludePatterns(getProject()));
		ds.setCaseSensitive(true);
		ds.setBasedir(source);
		ds.scan();
		final String[] filesInSource = ds.getIncludedFiles();
		// The scanner is rebased and scanned again. The source list was already taken, so it is
		// not affected.
		ds.setBasedir(dest);
		ds.scan();
		final String[] filesInDest = ds.getIncludedFiles();
		try {
			Diff.compare(source, filesInSource, dest, filesInDest, new DiffListener() {
				public void foundOrphan(File baseDir, String file) {	
					if (showOrphan) {
						try {
							if (onlyFilePath) {
								bw.write(new File(baseDir, file).getPath());
							} else {
								bw.write("orphan: " + new File(baseDir, file).getPath());
							}
							bw.newLine();
						} catch (IOException e) {
							// Listener methods cannot throw checked exceptions, so the error is
							// wrapped. The catch below turns it into a BuildException.
							throw new RuntimeException(e);					
						}					
					}					
				}			
				public void foundDifference(String file) {
					if (showDifference) {
						try {
							if (onlyFilePath) {
								bw.write(file);
							} else {
								bw.write("different: " + file);
							}
							bw.newLine();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}				
				}		
			});
		} catch (Exception e1) {
			throw new BuildException(e1);
		} finally {
			try {
				// Closing flushes the buffered lines into sw, which must happen before sw is read
				// below.
				bw.close();
			} catch (IOException e) {
				//ignore
			}
		}
		// The property holds one reported entry per line. It is empty if nothing was reported.
		getProject().setProperty(outputProperty, sw.toString());
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(File source) {
		this.source = source;
	}

	/**
	 * @param dest the dest to set
	 */
	public void setDest(File dest) {
		this.dest = dest;
	}

	/**
	 * @param outputProperty the outputProperty to set
	 */
	public void setOutputProperty(String outputProperty) {
		this.outputProperty = outputProperty;
	}

	/**
	 * @param excludes the excludes to set
	 */
	public void setExcludes(String excludes) {
		this.excludes = excludes;
	}

	/**
	 * @param includes the includes to set
	 */
	public void setIncludes(String includes) {
		this.includes = includes;
	}

	/**
	 * @param outputTypes the outputTypes to set
	 */
	public void setOutputTypes(String outputTypes) {
		this.outputTypes = outputTypes;
	}

	/**
	 * @param onlyFilePath if set, output is only the file path
	 */
	public void setOnlyFilePath(boolean onlyFilePath) {
		this.onlyFilePath = onlyFilePath;
	}

	private File source;
	private File dest;
	private String includes;
	private String excludes;
	private String outputProperty;
	private String outputTypes;
	private boolean showDifference;
	private boolean showOrphan;
	private boolean onlyFilePath;
}
