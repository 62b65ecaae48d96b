// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.component;

import com.tibco.neo.exception.ContainingException;

import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * Reads a feature.xml and hands what it finds to the found... methods, which subclasses override.
 * Labels, provider names and the description, license and copyright texts are translated
 * ("%key") through the resolver, from feature.properties. Values are handed on as written; a
 * missing attribute gives null.
 */
public class GenericFeatureXMLParser extends GenericXMLParser
{
    private static final String FEATURE_PROPERTIES_FILE = "feature";
    private static final String FEATURE_XML_TYPE = "feature.xml";

    public GenericFeatureXMLParser()
    {
    }

    /**
     * @param resourceResolver may be null: no translation
     * @throws ContainingException holding every error found
     */
    public void parse(InputStream is, ResourceResolver resourceResolver) throws ContainingException
    {
        m_resourceResolver = resourceResolver;
        if (resourceResolver != null)
            resourceResolver.loadResources(FEATURE_PROPERTIES_FILE);
        m_elements.clear();
        preParse();
        parse(is, FEATURE_XML_TYPE);
    }

    // ---- the hooks, called in document order
    protected void preParse()
    {
    }

    protected void foundFeatureInfo(String id, String version, String label, String providerName,
                                    String brandingPlugin, String image, String ws, String os,
                                    String nl, String arch, String colocationAffinity,
                                    boolean primary, String application, boolean exclusive)
    {
    }

    protected void foundDescriptionText(String descriptionText)
    {
    }

    protected void foundDescriptionURL(String descriptionURL)
    {
    }

    protected void foundLicenseText(String licenseText)
    {
    }

    protected void foundLicenseURL(String licenseURL)
    {
    }

    protected void foundCopyrightText(String copyrightText)
    {
    }

    protected void foundCopyrightURL(String copyrightURL)
    {
    }

    protected void foundUpdateSite(String url, String label)
    {
    }

    protected void foundDiscoverySite(String type, String url, String label)
    {
    }

    protected void foundIncludesMember(String id, String version, String name,
                                       String searchLocationType, boolean optional, String ws,
                                       String os, String nl, String arch)
    {
    }

    /**
     * @param match null when not given
     */
    protected void foundDependency(String id, boolean isFeature, String version, String match,
                                   boolean patch)
    {
    }

    protected void foundMemberPlugin(String id, String version, long downloadSize, long installSize,
                                     String ws, String os, String nl, String arch, boolean unpack,
                                     boolean fragment)
    {
    }

    // ---- SAX handling
    public void startElement(String uri, String localName, String qName, Attributes attrs)
    {
        String parent = m_elements.isEmpty() ? "" : m_elements.peek();
        m_elements.push(localName);
        m_text.setLength(0);

        if (parent.equals("") && localName.equals("feature"))
        {
            foundFeatureInfo(attr(attrs, "id"), attr(attrs, "version"),
                             translate(attr(attrs, "label")), translate(attr(attrs, "provider-name")),
                             attr(attrs, "plugin"), attr(attrs, "image"), attr(attrs, "ws"),
                             attr(attrs, "os"), attr(attrs, "nl"), attr(attrs, "arch"),
                             attr(attrs, "colocation-affinity"), flag(attrs, "primary", false),
                             attr(attrs, "application"), flag(attrs, "exclusive", false));
        }
        else if (parent.equals("feature") && localName.equals("description"))
        {
            if (attr(attrs, "url") != null)
                foundDescriptionURL(attr(attrs, "url"));
        }
        else if (parent.equals("feature") && localName.equals("license"))
        {
            if (attr(attrs, "url") != null)
                foundLicenseURL(attr(attrs, "url"));
        }
        else if (parent.equals("feature") && localName.equals("copyright"))
        {
            if (attr(attrs, "url") != null)
                foundCopyrightURL(attr(attrs, "url"));
        }
        else if (parent.equals("feature") && localName.equals("includes"))
        {
            foundIncludesMember(attr(attrs, "id"), attr(attrs, "version"), attr(attrs, "name"),
                                attr(attrs, "search-location"), flag(attrs, "optional", false),
                                attr(attrs, "ws"), attr(attrs, "os"), attr(attrs, "nl"),
                                attr(attrs, "arch"));
        }
        else if (parent.equals("feature") && localName.equals("plugin"))
        {
            foundMemberPlugin(attr(attrs, "id"), attr(attrs, "version"),
                              size(attrs, "download-size"), size(attrs, "install-size"),
                              attr(attrs, "ws"), attr(attrs, "os"), attr(attrs, "nl"),
                              attr(attrs, "arch"), flag(attrs, "unpack", true),
                              flag(attrs, "fragment", false));
        }
        else if (parent.equals("url") && localName.equals("update"))
        {
            foundUpdateSite(attr(attrs, "url"), translate(attr(attrs, "label")));
        }
        else if (parent.equals("url") && localName.equals("discovery"))
        {
            foundDiscoverySite(attr(attrs, "type"), attr(attrs, "url"),
                               translate(attr(attrs, "label")));
        }
        else if (parent.equals("requires") && localName.equals("import"))
        {
            // <import plugin="..."/> or <import feature="..."/>
            String plugin = attr(attrs, "plugin");
            foundDependency(plugin != null ? plugin : attr(attrs, "feature"), plugin == null,
                            attr(attrs, "version"), attr(attrs, "match"),
                            flag(attrs, "patch", false));
        }
        else if (!(parent.equals("feature") && (localName.equals("url") || localName.equals("requires"))))
        {
            unknownElementError(localName);
        }
    }

    public void characters(char[] ch, int start, int length)
    {
        m_text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName)
    {
        m_elements.pop();
        if (m_elements.size() != 1 || !m_elements.peek().equals("feature"))
            return;

        String text = m_text.toString().trim();
        if (text.length() == 0)
            return;
        if (localName.equals("description"))
            foundDescriptionText(translate(text));
        else if (localName.equals("license"))
            foundLicenseText(translate(text));
        else if (localName.equals("copyright"))
            foundCopyrightText(translate(text));
    }

    // ---- private methods
    private static String attr(Attributes attrs, String name)
    {
        String value = attrs.getValue("", name);
        return value == null ? null : value.trim();
    }

    private static boolean flag(Attributes attrs, String name, boolean defaultValue)
    {
        String value = attr(attrs, name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * A size in kilobytes; 0 when missing. An invalid number is an error, and counts as 0.
     */
    private long size(Attributes attrs, String name)
    {
        String value = attr(attrs, name);
        try
        {
            return value == null ? 0 : Long.parseLong(value);
        }
        catch (NumberFormatException invalid)
        {
            error(new SAXParseException(
                ComponentMessageBundle.XML_PARSER_INVALID_NUMBER.format(value, name),
                getDocumentLocator()));
            return 0;
        }
    }

    private String translate(String text)
    {
        return text == null || m_resourceResolver == null
            ? text
            : m_resourceResolver.translate(FEATURE_PROPERTIES_FILE, text);
    }

    private ResourceResolver m_resourceResolver;
    private final Stack<String> m_elements = new Stack<String>();
    private final StringBuilder m_text = new StringBuilder();
}
