/*
 * Builds merged feature descriptors in a mergedru directory. The constructor reads
 * feature.xml.template and fills featureXMLs with the feature.xml of every source feature
 * directory that the template's imports name; each public method then parses those inputs again.
 * saveDownloadInfo lists each input feature and its plugins. mergeImportedFeature writes
 * feature.xml as the template with its import children replaced by the imports gathered from all
 * inputs. mergeIncludedPlugin reads that feature.xml, replaces its plugin children with those
 * gathered from all inputs and writes feature.xml.tmp, so it must run after mergeImportedFeature.
 */
package com.tibco.devtools.mergeru.impl;

import com.tibco.devtools.mergeru.model.InnerElement;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class GeneratingFeatureXML {
	private File sourceFeaturesDir;
	private File featurexml;
	private File featurexmlTmp;
	private File featurexmlTemplate;
	private File downloadInfo;

	/**
	 * Filled once by the constructor in listFiles order, which File.listFiles leaves unspecified,
	 * and read by all three public methods.
	 */
	private List<File> featureXMLs = new ArrayList<File>();

	public GeneratingFeatureXML(File mergedru, File sourceFeaturesDir,
			File downloadInfo) throws JDOMException, IOException {
		this.downloadInfo = downloadInfo;
		this.sourceFeaturesDir = sourceFeaturesDir;
		featurexml = new File(mergedru, "feature.xml");
		featurexmlTmp = new File(mergedru, "feature.xml.tmp");
		featurexmlTemplate = new File(mergedru, "feature.xml.template");
		getFeatureXMLs();
	}

	public void saveDownloadInfo() throws JDOMException, IOException {
		Document doc = new Document();
		Element root = new Element("Download-Info");
		doc.addContent(root);
		for (File aFeatureXML : featureXMLs) {
			Element newHeadNode = new Element("feature");
			Element oldRoot = new SAXBuilder().build(aFeatureXML)
					.getRootElement();
			// Feature id a.b with version 1.0 gives the name a.b_1.0.
			newHeadNode.setAttribute("name", String.format("%s_%s", oldRoot
					.getAttributeValue("id"), oldRoot
					.getAttributeValue("version")));
			@SuppressWarnings("unchecked")
			List<Element> plugins = oldRoot.getChildren("plugin");
			for (Element aPlugin : plugins) {
				Element plugin = new Element("plugin");
				// Plugin names take the enclosing feature's version, not the plugin element's own,
				// so plugin x in feature f version 2.0 is written as x_2.0.
				plugin.setAttribute("name", String.format("%s_%s", aPlugin
						.getAttributeValue("id"), oldRoot
						.getAttributeValue("version")));
				newHeadNode.addContent(plugin);
			}
			root.addContent(newHeadNode);
		}
		XMLOutputter outputer = new XMLOutputter();
		outputer.setFormat(Format.getPrettyFormat());
		FileWriter writer = new FileWriter(downloadInfo);
		try {
			outputer.output(doc, writer);
		} finally {
			writer.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void getFeatureXMLs() throws JDOMException, IOException {
		Element root = new SAXBuilder().build(featurexmlTemplate)
				.getRootElement();
		// A template without a requires element makes getChild return null, and the next line then
		// throws NullPointerException.
		Element requireNode = root.getChild("requires");
		final List<Element> importedFeatures = requireNode.getChildren("import");
		File[] featureDirs = sourceFeaturesDir.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        for (Element aImport : importedFeatures) {
          String name = String.format("%s_%s", aImport.getAttributeValue("feature"),
              aImport.getAttributeValue("version"));
          // The prefix match ignores case, so import Foo version 1.0 selects directories foo_1.0,
          // foo_1.0.3 and also foo_1.01; an import without a version attribute gives the prefix
          // Foo_null.
          if (pathname.getName().toLowerCase().startsWith(name.toLowerCase()))
            return true;
        }
        return false;
      }
    });
		for (File aDir : featureDirs) {
			featureXMLs.add(new File(aDir, "feature.xml"));
		}
	}

	@SuppressWarnings("unchecked")
	private List<Element> getAllImportedFeatures() throws JDOMException,
			IOException {
		SAXBuilder xmlBuilder = new SAXBuilder();
		List<Element> features = new ArrayList<Element>();
		for (File aXML : featureXMLs) {
			Element requiresNode = xmlBuilder.build(aXML).getRootElement()
					.getChild("requires");
			// some feature may not have import node
			if (requiresNode != null) {
				features.addAll(requiresNode.getChildren("import"));
			}
		}
		return features;
	}

	private List<Element> mergeImportedFeatures(List<Element> imports) {
		List<InnerElement> importedFeatures = new LinkedList<InnerElement>();
		List<Element> result = new LinkedList<Element>();
		for (Element aImport : imports) {
			// Imports that name a plugin are keyed on their plugin attribute and all others on
			// feature; the order that InnerElement.merge returns is kept.
			String nameFlag = (aImport.getAttributeValue("plugin") != null) ? "plugin"
					: "feature";
			importedFeatures.add(new InnerElement(aImport, nameFlag));
		}
		for (InnerElement each : InnerElement.merge(importedFeatures)) {
			result.add(each.element);
		}
		return result;
	}

	public void mergeImportedFeature() throws JDOMException, IOException {
		List<Element> oughtToImport = mergeImportedFeatures(getAllImportedFeatures());
		Element templateRequireNode = new SAXBuilder()
				.build(featurexmlTemplate).getRootElement().getChild("requires");
		// Only import children are dropped; any other content of the template's requires element
		// stays.
		templateRequireNode.removeChildren("import");
		for (Element each : oughtToImport) {
			// A fresh element is built because the gathered ones still belong to their parsed
			// documents, and JDOM refuses to attach an element to a second parent; only attributes
			// are carried over, not child content.
			Element copy = new Element("import");
			@SuppressWarnings("unchecked")
			List<Attribute> attributes = each.getAttributes();
			for (Attribute att : attributes) {
				copy.setAttribute(att.getName(), att.getValue());
			}
			templateRequireNode.addContent(copy);
		}
		XMLOutputter outputer = new XMLOutputter();
		outputer.setFormat(Format.getPrettyFormat());
		FileWriter writer = new FileWriter(featurexml);
		try {
			// Writes the whole template document to feature.xml, leaving feature.xml.template
			// itself unchanged.
			outputer.output(templateRequireNode.getDocument(), writer);
		} finally {
			writer.close();
		}
	}

	@SuppressWarnings("unchecked")
	private List<Element> getAllIncludedPlugin() throws JDOMException,
			IOException {
		SAXBuilder xmlBuilder = new SAXBuilder();
		List<Element> pluginNodes = new ArrayList<Element>();
		for (File aXML : featureXMLs) {
			Element root = xmlBuilder.build(aXML).getRootElement();
			// Only the direct plugin children of each root are gathered.
			pluginNodes.addAll(root.getChildren("plugin"));
		}
		return pluginNodes;
	}

	private List<Element> mergeIncludedPlugin(List<Element> plugins) {
		List<InnerElement> includedPlugins = new LinkedList<InnerElement>();
		List<Element> result = new LinkedList<Element>();
		for (Element aPlugin : plugins) {
			// Plugins are keyed on their id attribute alone.
			includedPlugins.add(new InnerElement(aPlugin, "id"));
		}
		for (InnerElement each : InnerElement.merge(includedPlugins)) {
			result.add(each.element);
		}
		return result;
	}

	public void mergeIncludedPlugin() throws JDOMException, IOException {
		List<Element> oughtToImport = mergeIncludedPlugin(getAllIncludedPlugin());
		// Starts from feature.xml so that the merged imports carry over into the tmp file.
		Element rootNode = new SAXBuilder().build(featurexml).getRootElement();
		rootNode.removeChildren("plugin");
		for (Element each : oughtToImport) {
			Element copy = new Element("plugin");
			@SuppressWarnings("unchecked")
			List<Attribute> attributes = each.getAttributes();
			// Attributes are copied the same way as in mergeImportedFeature, for the same JDOM
			// parent rule.
			for (Attribute att : attributes) {
				copy.setAttribute(att.getName(), att.getValue());
			}
			rootNode.addContent(copy);
		}
		XMLOutputter outputer = new XMLOutputter();
		outputer.setFormat(Format.getPrettyFormat());
		// Output goes to feature.xml.tmp, leaving feature.xml with the template's own plugin
		// entries; MergingFeatures reads the tmp file.
		FileWriter writer = new FileWriter(featurexmlTmp);
		try {
			outputer.output(rootNode.getDocument(), writer);
		} finally {
			writer.close();
		}
	}
}
