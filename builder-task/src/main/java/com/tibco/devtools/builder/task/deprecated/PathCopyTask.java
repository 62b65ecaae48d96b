package com.tibco.devtools.builder.task.deprecated;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.util.FileNameMapper;

/**
 * An ANT task that copy the files from a path to a directory which can be
 * filtered by a mapper .
 * <p>
 * 
 * <pre>
 * This task must be specified in the project definition like in the example below.
 * 
 *  &lt;taskdef name=&quot;pathCopy&quot; classname=&quot;com.tibco.devtools.builder.task.deprecated.PathCopyTask&quot;&gt;
 *      &lt;classpath&gt;
 *          &lt;pathelement location=&quot;lib/builders-deprecated.jar&quot; /&gt;
 *      &lt;/classpath&gt;
 *  &lt;/taskdef&gt;
 * </pre>
 * 
 * </p>
 * <p>
 * The example below copy the files in a path to a given directory after being
 * flattened by a mapper taking only the basename of file to be copied :
 * 
 * <pre>
 * 
 *  &lt;pathCopy pathid=&quot;pathName&quot; dir=&quot;outputDirectory&quot; &gt; 
 *  	&lt;mapper type=&quot;flatten&quot;/&gt;
 *  &lt;pathCopy/&gt;
 * 
 * </pre>
 * 
 * </p>
 */
public class PathCopyTask extends Task {

	private Path path;
	private File dir;
	private FileNameMapper fileNameMapper;

	/**
	 * The reference is resolved when the attribute is set, so the path must already be defined by
	 * then. An unknown id yields null and is rejected by the instanceof check.
	 */
	public void setPathid(final String pathid) {
		final Object object = getProject().getReference(pathid);
		if (!(object instanceof Path)) {
			throw new IllegalArgumentException(
					"pathid should be a reference to a Path");
		}

		this.path = (Path) object;
	}

	/**
	 * The directory is checked when the attribute is set: it must exist, be a directory and be
	 * writable.
	 */
	public void setDir(final String dir) {
		this.dir = new File(dir);
		if (!this.dir.exists()) {
			throw new IllegalArgumentException(
					"The directory must exists : " + dir);
		}
		if (!this.dir.isDirectory()) {
			throw new IllegalArgumentException(
					"The location must represent a directory location: " + dir);
		}
		if (!this.dir.canWrite()) {
			throw new IllegalArgumentException(
					"The location must represent a writtable directory location: "
							+ dir);
		}

	}

	/**
	 * Only one nested mapper is accepted; a second one throws.
	 */
	public void addConfiguredMapper(final Mapper mapper) {
		if (fileNameMapper != null) {
			throw new IllegalStateException("A mapper is already configured.");
		}
		fileNameMapper = mapper.getImplementation();
	}

	@Override
	public void execute() throws BuildException {
		// This requires setPathid to have run, since path is used without a null check.
		final String[] fileList = path.list();
		for (int i = 0; i < fileList.length; i++) {
			try {
				final File sourceFile = new File(fileList[i]);
				final FileChannel input = new FileInputStream(sourceFile)
						.getChannel();
				try {
					// The mapper receives only the base name, for example "b.jar" for "/x/a/b.jar",
					// never the full path.
					String fileName = sourceFile.getName();
					if (fileNameMapper != null) {
						final String[] mapped = fileNameMapper
								.mapFileName(fileName);
						// A null or empty result keeps the base name, one result renames the file, and
						// more than one target is rejected.
						if (mapped == null || mapped.length == 0) {
							// Do nothing keep filename unchanged
						} else if (mapped.length == 1) {
							fileName = mapped[0];
						} else {
							// Unsuported case cannot map to
							// several destinations.
							throw new BuildException(
									"Invalid mapping for file name:" + fileName);
						}
					}
					final File newFile = new File(dir, fileName);
					// If the file already exists, createNewFile leaves it in place and the output
					// stream below truncates it, so existing files are overwritten.
					newFile.createNewFile();

					final FileChannel output = new FileOutputStream(newFile)
							.getChannel();

					try {
						// One transfer may move fewer bytes than asked (at most 2 GB), so repeat.
						for (long done = 0; done < input.size(); ) {
							done += input.transferTo(done, input.size() - done, output);
						}
					} finally {
						output.close();
					}
				} finally {
					// The input is closed whatever fails after it is opened, the transfer included.
					input.close();
				}
			} catch (IOException exception) {
				throw new BuildException(exception);
			}

		}
	}
}
