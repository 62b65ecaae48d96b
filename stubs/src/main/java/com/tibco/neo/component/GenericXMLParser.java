// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.component;

import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.model.types.ComponentID;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX readers of a component's XML documents. Subclasses take the elements in
 * startElement/endElement (namespace-aware: by local name) and report errors; the errors are
 * gathered and thrown together when the document has been read.
 */
public class GenericXMLParser extends DefaultHandler
{
    public GenericXMLParser()
    {
    }

    /**
     * Reads the document with this object as the handler.
     *
     * @param docType names the document in the error report, e.g. "plugin.xml"
     * @throws ContainingException holding every error found
     */
    protected void parse(InputStream is, String docType) throws ContainingException
    {
        m_errors.clear();
        m_documentID = null;
        m_locator = null;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(is, this);
        }
        catch (SAXException e)
        {
            m_errors.add(e);
        }
        catch (IOException e)
        {
            m_errors.add(e);
        }
        catch (ParserConfigurationException e)
        {
            m_errors.add(e);
        }

        if (!m_errors.isEmpty())
        {
            ContainingException errors = new ContainingException(
                ComponentMessageBundle.XML_PARSER_ERRORS,
                new Object[]{ docType, m_documentID == null ? "" : m_documentID });
            errors.addChildren(m_errors);
            throw errors;
        }
    }

    /**
     * Names the document (by the id of its component) in the error report.
     */
    public void setDocumentID(ComponentID documentID)
    {
        m_documentID = documentID;
    }

    public void setDocumentLocator(Locator locator)
    {
        m_locator = locator;
    }

    public Locator getDocumentLocator()
    {
        return m_locator;
    }

    /**
     * Records an error; reading goes on.
     */
    public void error(SAXParseException e)
    {
        m_errors.add(e);
    }

    /**
     * Records an error found by a subclass; reading goes on.
     */
    protected void generalError(BaseException e)
    {
        m_errors.add(e);
    }

    /**
     * An element the reader doesn't know. Documents carry more than a reader takes from them
     * (extensions, install handlers...), so it is passed over.
     */
    protected void unknownElementError(String localName)
    {
    }

    /**
     * An attribute the reader doesn't know: passed over, as unknown elements are.
     */
    protected void unknownAttrError(String attrName)
    {
    }

    /**
     * A required attribute is missing: an error.
     */
    protected void missingAttrError(String attrName)
    {
        error(new SAXParseException(ComponentMessageBundle.XML_PARSER_MISSING_ATTRIBUTE.format(attrName),
                                    m_locator));
    }

    private final List<Throwable> m_errors = new ArrayList<Throwable>();
    private ComponentID m_documentID;
    private Locator m_locator;
}
