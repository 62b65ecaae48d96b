/*
 * Reads a plugin.xml stream through SAX callbacks into a Bundle. startElement dispatches on the
 * state at the top of stateStack, and each handler pushes exactly one new state. endElement pops
 * one, so the stack mirrors element nesting and unknown elements are skipped with all their
 * children. The plugin element gives the bundle's ID, version, name and vendor, the
 * requires/import elements give dependencies, and the runtime/library elements give class path
 * entries. When a resolver is given, name and provider-name values of the form %key are looked up
 * in its plugin properties.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.neo.component.GenericXMLParser;
import com.tibco.neo.component.ResourceResolver;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/** A parser for the information in a {@code plugin.xml}
    resource. */
public class PluginXMLParser extends GenericXMLParser {
    /**
     * Parser states: each one names the element the parser is inside, and IN_IGNORED covers an
     * unknown element and everything nested in it.
     */
    private static final int INITIAL = 1;
    private static final int IN_PLUGIN = 2;
    private static final int IN_REQUIRES = 3;
    private static final int IN_IMPORT = 4;
    private static final int IN_RUNTIME = 5;
    private static final int IN_LIBRARY = 6;
    private static final int IN_IGNORED = 7;

    /**
     * Base name handed to the resolver; with a JarResourceResolver this loads the jar entry
     * "plugin.properties".
     */
    private static final String PLUGIN_PROPERTIES_FILE = "plugin";

    private static final String PLUGIN_ELEMENT = "plugin";
    private static final String REQUIRES_ELEMENT = "requires";
    private static final String RUNTIME_ELEMENT = "runtime";
    private static final String IMPORT_ELEMENT = "import";
    private static final String LIBRARY_ELEMENT = "library";

    private static final String ID_ATTR = "id";
    private static final String VERSION_ATTR = "version";
    private static final String MATCH_ATTR = "match";
    private static final String NAME_ATTR = "name";
    private static final String PROVIDER_NAME_ATTR = "provider-name";
    private static final String PLUGIN_ATTR = "plugin";

    /**
     * Values of an import's match attribute, each choosing how far above the given version the
     * dependency range reaches.
     */
    private static final String MATCH_TYPE_PERFECT = "perfect";
    private static final String MATCH_TYPE_EQUIVALENT = "equivalent";
    private static final String MATCH_TYPE_COMPATIBLE = "compatible";
    private static final String MATCH_TYPE_GE_OR_EQ = "greaterOrEqual";

    private static final String PLUGIN_XML_TYPE = "plugin.xml";

    public PluginXMLParser() {
    }

    /**
     * Each call starts from a fresh Bundle and an empty stack, so one parser can be reused for
     * several documents. The resolver loads its properties before parsing begins, so translations
     * are ready by the time the plugin element's attributes arrive.
     */
    public void parse(InputStream is, ResourceResolver resourceResolver) throws ContainingException {
	bundle = new Bundle();
	if (resourceResolver != null) {
	    resourceResolver.loadResources(PLUGIN_PROPERTIES_FILE);
	}
	this.resourceResolver = resourceResolver;
        this.bundle = new Bundle();
        stateStack.clear();
        // INITIAL stays at the bottom for the whole parse; only states pushed by startElement are
        // popped.
        stateStack.push(new Integer(INITIAL));
        super.parse(is, PLUGIN_XML_TYPE);
	// Covers a document whose root is not plugin, or whose plugin element lacks a valid id, so
	// getBundle returns null.
	if (bundle != null && bundle.getComponentID() == null) {
	    // never found a valid plugin element
	    bundle = null;
	}
    }

    /** Returns the bundle parsed by this parser. */
    public Bundle getBundle() {
	return bundle;
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs)
    {
        // Each handler below pushes exactly one state for the element that has opened, which keeps
        // the pops in endElement balanced.
        switch (stateStack.peek().intValue()) {
	case INITIAL:
	    inInitialState(localName, attrs);
	    break;

	case IN_PLUGIN:
	    inPluginState(localName, attrs);
	    break;

	case IN_REQUIRES:
	    inRequiresState(localName, attrs);
	    break;

	case IN_IMPORT:
	    inImportState(localName);
	    break;

	case IN_RUNTIME:
	    inRuntimeState(localName, attrs);
	    break;

	case IN_LIBRARY:
	    inLibraryState(localName);
	    break;

	case IN_IGNORED:
	    inIgnoredElementState();
	    break;

	default:
	    throw new IllegalStateException();
	}
    }

    public void endElement(String uri, String localName, String qName)
    {
	// The top can only be INITIAL here if there are more end events than start events, which is
	// treated as an internal error.
	switch (stateStack.peek().intValue()) {
	case IN_PLUGIN:
	case IN_REQUIRES:
	case IN_IMPORT:
	case IN_RUNTIME:
	case IN_LIBRARY:
	case IN_IGNORED:
	    stateStack.pop();
	    break;

	default:
	    throw new IllegalStateException();
	}
    }

    // ------------------------------------------------------------------------------------------
    // state handling methods
    // ------------------------------------------------------------------------------------------

    private void inInitialState(String localName, Attributes attrs) {
	if (localName.equals(PLUGIN_ELEMENT)) {
	    pluginElement(attrs);
	} else {
	    unknownElement(localName);
	}
    }

    private void inPluginState(String localName, Attributes attrs) {
	if (localName.equals(REQUIRES_ELEMENT)) {
	    stateStack.push(new Integer(IN_REQUIRES));
	} else if (localName.equals(RUNTIME_ELEMENT)) {
	    stateStack.push(new Integer(IN_RUNTIME));
	} else {
	    unknownElement(localName);
	}
    }

    private void inRequiresState(String localName, Attributes attrs) {
	if (localName.equals(IMPORT_ELEMENT)) {
	    importElement(attrs);
	} else {
	    unknownElement(localName);
	}
    }

    private void inRuntimeState(String localName, Attributes attrs) {
	if (localName.equals(LIBRARY_ELEMENT)) {
	    libraryElement(attrs);
	} else {
	    unknownElement(localName);
	}
    }

    private void inImportState(String localName) {
	// no nested elements under import
	unknownElement(localName);
    }

    private void inLibraryState(String localName) {
	// no nested elements under library
	unknownElement(localName);
    }

    /**
     * Children of an ignored element are skipped quietly: no error is reported, since their parent
     * was already reported.
     */
    private void inIgnoredElementState() {
	stateStack.push(new Integer(IN_IGNORED));
    }

    // ------------------------------------------------------------------------------------------
    // element handling methods
    // ------------------------------------------------------------------------------------------

    // handles UNKNOWN_ELEMENT
    private void unknownElement(String localName) {
	// The state is pushed before the error is reported, so the stack stays balanced whatever the
	// error handler does.
	stateStack.push(new Integer(IN_IGNORED));
        unknownElementError(localName);
    }

    // NOTE: the plugin element requires the id and version attributes
    private void pluginElement(Attributes attrs) {
        // Null attributes are treated as an empty list, which then leads to the missing-attribute
        // checks below.
        int len = attrs != null ? attrs.getLength() : 0;
        boolean invalidVersion = false;
        boolean invalidComponentID = false;

        for (int i = 0; i < len; i++) {
            String attrName = attrs.getLocalName(i);
            // Values are trimmed, so " 1.0.0 " parses as "1.0.0".
            String attrValue = attrs.getValue(i).trim();
            if (attrName.equals(ID_ATTR)) {
                try {
                    ComponentID cid = new ComponentID(attrValue);
                    bundle.setComponentID(cid);
                    // The ID also becomes the document ID, so later errors can name the plugin
                    // they belong to.
                    this.setDocumentID(cid);
                } catch (IllegalArgumentException ex) {
		    error(new SAXParseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_COMPONENT_ID.format(attrValue), getDocumentLocator()));
                    invalidComponentID = true;
                }
            } else if (attrName.equals(VERSION_ATTR)) {
                try {
                    bundle.setVersion(new VersionNumber(attrValue));
                } catch (IllegalArgumentException ex) {
		    error(new SAXParseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_VERSION.format(attrValue), getDocumentLocator()));
                    invalidVersion = true;
                }
            } else if (attrName.equals(NAME_ATTR)) {
		// With a resolver, "%pluginName" becomes that key's text in plugin.properties; without
		// one, the raw value is kept.
		bundle.setName(resourceResolver == null ? attrValue : resourceResolver.translate(PLUGIN_PROPERTIES_FILE, attrValue));
            } else if (attrName.equals(PROVIDER_NAME_ATTR)) {
		bundle.setVendor(resourceResolver == null ? attrValue : resourceResolver.translate(PLUGIN_PROPERTIES_FILE, attrValue));
	    } else {
                // An unknown attribute is reported but does not stop the remaining attributes from
                // being read.
                unknownAttrError(attrName);
            }
        }

        // Missing id with a version present: the id is reported missing and the bundle is kept
        // until parse discards it. Invalid id, or neither attribute present: the bundle is dropped
        // at once. A missing version is reported only if no invalid version was already reported.
        if (bundle.getComponentID() == null) {
            if (!invalidComponentID && bundle.getVersion() != null) {
                missingAttrError(ID_ATTR);
            } else {
                // With bundle null, the import and library handlers add nothing for the rest of
                // the document.
                bundle = null;
            }
        } else if (!invalidVersion && bundle.getVersion() == null) {
            missingAttrError(VERSION_ATTR);
        }

        stateStack.push(new Integer(IN_PLUGIN));
    }

    private void importElement(Attributes attrs) {
        String depId;
        // An import without a plugin attribute, or in a dropped bundle, adds nothing but still
        // enters IN_IMPORT.
        if (bundle != null && (depId = attrs.getValue("", PLUGIN_ATTR)) != null) {
            String version = attrs.getValue("", VERSION_ATTR);
	    String match = attrs.getValue("", MATCH_ATTR);

	    BundleDependency depDesc = new BundleDependency();
	    
	    try {
		// A bad plugin id is reported, yet the dependency is still added below without a component
		// ID.
		depDesc.setComponentID(new ComponentID(depId));
	    } catch (IllegalArgumentException ex) {
		error(new SAXParseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_COMPONENT_ID.format(depId), getDocumentLocator()));
	    }

	    if (version != null) {
		VersionNumber vn = null;
		try {
		    vn = new VersionNumber(version);
		} catch (IllegalArgumentException ex) {
		    // fall back to version 0.0.0
		    vn = new VersionNumber(0, 0, 0, null);
		    // Parsing goes on from 0.0.0, so a bad version with the default match gives the range
		    // [0.0.0, 1.0.0).
		    error(new SAXParseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_DEP_VERSION.format(depId, version), getDocumentLocator()));
		}
		
		// range-low is always inclusive
		depDesc.setRangeLow(vn);
		depDesc.setLowInclusive(true);

		// the match rule determines range-high; a missing rule means 'compatible'
		if (match == null || match.equals(MATCH_TYPE_COMPATIBLE)) {
		    // Example: version 2.3.1 with compatible match gives [2.3.1, 3.0.0).
		    depDesc.setRangeHigh(new VersionNumber(vn.getMajor()+1, 0, 0, null));
		    depDesc.setHighInclusive(false);
		} else if (match.equals(MATCH_TYPE_PERFECT)) {
		    // Example: version 2.3.1 with perfect match gives exactly [2.3.1, 2.3.1].
		    depDesc.setRangeHigh(vn);
		    depDesc.setHighInclusive(true);
		} else if (match.equals(MATCH_TYPE_EQUIVALENT)) {
		    // Example: version 2.3.1 with equivalent match gives [2.3.1, 2.4.0).
		    depDesc.setRangeHigh(new VersionNumber(vn.getMajor(), vn.getMinor()+1, 0, null));
		    depDesc.setHighInclusive(false);
		} else if (match.equals(MATCH_TYPE_GE_OR_EQ)) {
		    // no range-high; leave it alone!
		}
	    } else {
		// Without a version, only the lower bound 0.0.0 is set and no upper bound is given.
		depDesc.setRangeLow(new VersionNumber(0, 0, 0, null));
	    }

	    bundle.getDependencies().add(new OwnedData<BundleDependency>(bundle, depDesc));
        }

        stateStack.push(new Integer(IN_IMPORT));
    }

    private void libraryElement(Attributes attrs) {
        String libName;
        // The name attribute is looked up with an empty namespace URI; a library without a name
        // adds nothing but still enters IN_LIBRARY.
        if (bundle != null && (libName = attrs.getValue("", NAME_ATTR)) != null) {
	    bundle.getClassPath().add(new OwnedData<String>(bundle, libName));
        }

        stateStack.push(new Integer(IN_LIBRARY));
    }

    // A Stack object containing before-states of corresponding active elements
    private Stack<Integer> stateStack = new Stack<Integer>();

    /**
     * Set to null during parsing when the plugin element is unusable, and at the end when no
     * component ID was found.
     */
    private Bundle bundle;

    /**
     * May be null, in which case name and provider-name are stored exactly as written.
     */
    private ResourceResolver resourceResolver;
}
