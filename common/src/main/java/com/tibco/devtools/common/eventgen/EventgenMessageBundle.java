/*
 * Declares the message keys that the feature and manifest parsers use to report errors, as static
 * BundleMessage fields tied to the Resources bundle name. Nothing in this class assigns the
 * fields; the static initializer passes the class to the inherited initializeMessages once, when
 * the class is first loaded.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

public class EventgenMessageBundle extends MessageBundle
{
    // ---- constants
    public static final String BUNDLE_NAME = "com.tibco.devtools.common.eventgen.Resources";
    
    // ---- messages - feature parser errors
    public static BundleMessage FEATURE_PARSER_INVALID_COMPONENT_ID;
    /**
     * FeatureXMLParser reports this message with two arguments, the dependency id and the bad
     * version string; the other two feature messages take one argument each.
     */
    public static BundleMessage FEATURE_PARSER_INVALID_DEP_VERSION;
    public static BundleMessage FEATURE_PARSER_INVALID_VERSION;
    
    // ---- messages - manifest parser errors
    public static BundleMessage MANIFEST_PARSER_INVALID_COMPONENT_ID;
    public static BundleMessage MANIFEST_PARSER_INVALID_DEP_VERSION;
    public static BundleMessage MANIFEST_PARSER_INVALID_PACKAGE_DEP_VERSION;
    public static BundleMessage MANIFEST_PARSER_INVALID_PACKAGE_VERSION;
    public static BundleMessage MANIFEST_PARSER_INVALID_VERSION;
    public static BundleMessage MANIFEST_PARSER_INVALID_LINE_CONTINUATION;
    public static BundleMessage MANIFEST_PARSER_MALFORMED_MANIFEST_LINE;
    public static BundleMessage MANIFEST_PARSER_INVALID_USES;
    public static BundleMessage MANIFEST_PARSER_INVALID_VERSION2;
    public static BundleMessage MANIFEST_PARSER_MISSING_VERSION;
    public static BundleMessage MANIFEST_PARSER_MISSING_KEY;
    public static BundleMessage MANIFEST_PARSER_PARSE_ERROR_1;
    public static BundleMessage MANIFEST_PARSER_PARSE_ERROR_2;
    
    
// ---- initialization
static
{
    // This runs at class initialization, so the first read of any message field triggers it.
    initializeMessages(EventgenMessageBundle.class);
}

}
