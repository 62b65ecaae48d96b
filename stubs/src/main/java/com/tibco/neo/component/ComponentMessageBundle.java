// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.component;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

/**
 * The messages of the XML parsers.
 */
public class ComponentMessageBundle extends MessageBundle
{
    public static final String BUNDLE_NAME = "com.tibco.neo.component.Resources";

    public static BundleMessage XML_PARSER_ERRORS;
    public static BundleMessage XML_PARSER_MISSING_ATTRIBUTE;
    public static BundleMessage XML_PARSER_INVALID_NUMBER;

    static
    {
        initializeMessages(ComponentMessageBundle.class);
    }
}
