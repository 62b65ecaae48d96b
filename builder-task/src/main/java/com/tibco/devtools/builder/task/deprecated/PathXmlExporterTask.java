package com.tibco.devtools.builder.task.deprecated;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.util.FileNameMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An ANT task that exports the content of a path as an XML of the form below.
 * 
 * <pre>
 *  &lt;plugins&gt;
 *      &lt;plugin name='...' /&gt;
 *      &lt;plugin name='...' /&gt;
 *      &lt;plugin name='...' /&gt;
 *      ...
 *  &lt;/plugins&gt;
 * </pre>
 * 
 * <p>
 * 
 * <pre>
 * This task must be specified in the project definition like in the example below.
 * 
 *  &lt;taskdef name=&quot;pathXmlExporter&quot; classname=&quot;com.tibco.devtools.builder.task.deprecated.PathXmlExporterTask&quot;&gt;
 *      &lt;classpath&gt;
 *          &lt;pathelement location=&quot;lib/builders-deprecated.jar&quot; /&gt;
 *      &lt;/classpath&gt;
 *  &lt;/taskdef&gt;
 * </pre>
 * 
 * </p>
 * <p>
 * The example below export the content of a path as an XML:
 * 
 * <pre>
 * 
 *  &lt;pathXmlExporter pathid=&quot;pathName&quot; out=&quot;outputFileName&quot;&gt; 
 *  	&lt;mapper type=&quot;flatten&quot;/&gt;
 *  &lt;pathXmlExporter/&gt;
 * 
 * </pre>
 * 
 * </p>
 */
public class PathXmlExporterTask extends Task {

	private Path path;
	private File out;
	private FileNameMapper fileNameMapper;

	/**
	 * The reference is resolved when the attribute is set, so the path must already be defined by
	 * then. An unknown id yields null and is rejected.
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
	 * The output file is created at configuration time. If the file already exists, createNewFile
	 * returns false and configuration fails. An IOException is wrapped unchecked because the
	 * setter cannot declare it.
	 */
	public void setOut(final String fileName) {
		this.out = new File(fileName);

		try {
			if (!this.out.createNewFile()) {
				throw new IllegalArgumentException(
						"Cannot create file named: " + fileName);
			}
		} catch (IOException exception) {
			throw new RuntimeException(exception);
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

		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			final DocumentBuilder builder = factory.newDocumentBuilder();

			final Document document = builder.newDocument();
			final Element rootElement = document.createElement("plugins");
			document.appendChild(rootElement);

			// One plugin element is appended under the plugins root for each path entry, in path
			// order.
			final String[] fileList = path.list();
			for (int i = 0; i < fileList.length; i++) {
				final Element element = document.createElement("plugin");
				if (fileNameMapper == null) {
					// Without a mapper, the full entry string from the path is written as the
					// name.
					element.setAttribute("name", fileList[i]);
				} else {
					// Unlike PathCopyTask, the mapper receives the full entry, so a flatten mapper
					// turns "/x/y/a.jar" into "a.jar".
					final String[] mapped = fileNameMapper
							.mapFileName(fileList[i]);
					// A null or empty result keeps the full entry, and more than one target aborts
					// the export.
					if (mapped == null || mapped.length == 0) {
						// Do nothing keep filename unchanged
						element.setAttribute("name", fileList[i]);
					} else if (mapped.length == 1) {
						element.setAttribute("name", mapped[0]);
					} else {
						// Unsuported case cannot map to
						// several destinations.
						throw new BuildException(
								"Invalid mapping for file name:" + fileList[i]);
					}
				}
				rootElement.appendChild(element);
			}

			final TransformerFactory tFactory = TransformerFactory.newInstance();
			// A transformer with no stylesheet is the identity transform, so it serializes the
			// document unchanged.
			final Transformer transformer = tFactory.newTransformer();
			final FileOutputStream fileOutputStream = new FileOutputStream(
					this.out);
			final DOMSource source = new DOMSource(document);
			final StreamResult result = new StreamResult(fileOutputStream);

			try {
				transformer.transform(source, result);
			} finally {
				fileOutputStream.close();
			}
		} catch (Exception exception) {
			throw new BuildException(exception);
		}
	}
}
