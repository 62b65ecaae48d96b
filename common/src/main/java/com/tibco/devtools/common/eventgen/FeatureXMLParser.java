/*
 * Builds a ReleaseUnit from a feature.xml by supplying the callbacks that the inherited
 * GenericFeatureXMLParser calls while parsing. preParse replaces the feature field with a new
 * ReleaseUnit, and each found callback then copies attributes onto it or adds an entry to its
 * includes, bundles, dependencies or discovery lists. FeatureProcessor calls parse and then reads
 * the result through getFeature. A bad id or version is reported through generalError with an
 * EventgenMessageBundle message, and the value is left unset, except for a dependency version,
 * which falls back to 0.0.0.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.neo.component.GenericFeatureXMLParser;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

public class FeatureXMLParser extends GenericFeatureXMLParser
{
    // ---- instance data
    private ReleaseUnit feature;
    
// ---- accessors/mutators
public ReleaseUnit getFeature()
{
    return feature;
}

// ---- overrides of GenericFeatureXMLParser
protected void preParse()
{
    // override preParse so that we can create the desired object.
    feature = new ReleaseUnit();
}

protected void foundFeatureInfo(
    String id,
    String version,
    String name,
    String providerName,
    String brandingPlugin,
    String image,
    String ws,
    String os,
    String nl,
    String arch,
    String colocationAffinity,
    boolean primary,
    String application,
    boolean exclusive)
{
    // Id and version go through the shared helper, so a bad value is reported with the same
    // messages as for included features and plugins.
    initBasicComponentInfo(feature, id, version);
    
    if (brandingPlugin != null)
    {
        try
        {
            // The branding plugin is only checked and stored as a component id; no version is
            // recorded for it.
            feature.setBrandingPlugin(new ComponentID(brandingPlugin));
        }
        catch (IllegalArgumentException invalid)
        {
            generalError(new BaseException(
                EventgenMessageBundle.FEATURE_PARSER_INVALID_COMPONENT_ID,
                new Object[]{ brandingPlugin }));
        }
    }
    
    feature.setName(name);
    feature.setVendor(providerName);
}

protected void foundDescriptionText(String descriptionText)
{
    feature.setDescriptionText(descriptionText);
}

protected void foundDescriptionURL(String descriptionURL)
{
    feature.setDescriptionURL(descriptionURL);
}

protected void foundLicenseText(String licenseText)
{
    feature.setLicenseText(licenseText);
}

protected void foundCopyrightText(String copyrightText)
{
    feature.setCopyrightText(copyrightText);
}

protected void foundLicenseURL(String licenseURL)
{
    feature.setLicenseURL(licenseURL);
}

protected void foundCopyrightURL(String copyrightURL)
{
    feature.setCopyrightURL(copyrightURL);
}

protected void foundUpdateSite(String url, String label)
{
    // Only the URL is kept and the label is dropped; a second update site would replace the first.
    feature.setUpdateURL(url);
}

protected void foundDiscoverySite(String type, String url, String label)
{
    // Discovery URLs build up in the order found; type and label are dropped.
    feature.getDiscoveryURLs().add(url);
}

protected void foundIncludesMember(
    String id,
    String version,
    String name,
    String searchLocationType,
    boolean optional,
    String ws,
    String os,
    String nl,
    String arch)
{
    // An included feature keeps only its id and version; name, optional flag and platform filters
    // are not stored.
    BasicComponentInfo member = new BasicComponentInfo();
    initBasicComponentInfo(member, id, version);
    
    feature.getIncludes().add(member);
}

protected void foundDependency(
    String id,
    boolean isFeature,
    String ver,
    String match,
    boolean patch)
{
    ReleaseUnitDependency dep = new ReleaseUnitDependency();
    dep.setFeatureDependency(isFeature);
    
    if (id != null)
    {
        try
        {
            dep.setComponentID(new ComponentID(id));
        }
        catch (IllegalArgumentException invalid)
        {
            generalError(new BaseException(
                EventgenMessageBundle.FEATURE_PARSER_INVALID_COMPONENT_ID,
                new Object[]{ id }));
        }
    }
    
    if (ver != null)
    {
        try
        {
            // The version string becomes the range's low bound.
            dep.setRangeLow(new VersionNumber(ver));
        }
        catch (IllegalArgumentException invalid)
        {
            // fall back to version 0.0.0, as PluginXMLParser does
            dep.setRangeLow(new VersionNumber(0, 0, 0, null));
            generalError(new BaseException(
                EventgenMessageBundle.FEATURE_PARSER_INVALID_DEP_VERSION,
                new Object[]{ id, ver }));
        }
        
        // A null match counts as compatible: for low 2.3.1 the high bound becomes 3.0.0,
        // exclusive. A match value other than the four handled here leaves the high bound unset,
        // as greaterOrEqual does.
        if (match == null || match.equals("compatible"))
        {
            // compatible means that major must be the same.
            dep.setRangeHigh(new VersionNumber((dep.getRangeLow().getMajor() + 1), 0, 0, null));
            dep.setHighInclusive(false);
        }
        else if (match.equals("perfect"))
        {
            // perfect means the exact version is required
            dep.setRangeHigh(dep.getRangeLow());
            // Under perfect, the high bound is the low version itself and is inclusive, so for
            // 2.3.1 both bounds are 2.3.1.
            dep.setHighInclusive(true);
        }
        else if (match.equals("equivalent"))
        {
            // equivalent means patch can change, but not minor
            dep.setRangeHigh(new VersionNumber(
                                    dep.getRangeLow().getMajor(),
                                    (dep.getRangeLow().getMinor() + 1),
                                    0,
                                    null));
            // Under equivalent, low 2.3.1 gives an exclusive high bound of 2.4.0.
            dep.setHighInclusive(false);
        }
        else if (match.equals("greaterOrEqual"))
        {
            // Newer versions will work all right. Do nothing about the high limit.
        }
    }
    else
    {
        // With no version, the low bound is 0.0.0 and no high bound is set, whatever match holds.
        dep.setRangeLow(new VersionNumber(0, 0, 0, null));
    }
    
    // The dependency is added even when its id failed to parse, in which case its component id
    // stays unset.
    feature.getDependencies().add(dep);
}

protected void foundMemberPlugin(
    String id,
    String version,
    long downloadSize,
    long installSize,
    String ws,
    String os,
    String nl,
    String arch,
    boolean unpack,
    boolean fragment)
{
    // A plugin keeps only its id and version; sizes, platform filters, unpack and fragment flags
    // are dropped.
    BasicComponentInfo member = new BasicComponentInfo();
    initBasicComponentInfo(member, id, version);
    
    feature.getBundles().add(member);
}

// ---- private methods
private void initBasicComponentInfo(BasicComponentInfo ci, String id, String version)
{
    // A null id or version is skipped without any report; only a value that is present but cannot
    // be parsed raises an error.
    if (id != null)
    {
        try
        {
            ci.setComponentID(new ComponentID(id));
        }
        catch (IllegalArgumentException invalid)
        {
            generalError(new BaseException(
                EventgenMessageBundle.FEATURE_PARSER_INVALID_COMPONENT_ID,
                new Object[]{ id }));
        }
    }
    
    if (version != null)
    {
        try
        {
            ci.setVersion(new VersionNumber(version));
        }
        catch (IllegalArgumentException invalid)
        {
            generalError(new BaseException(
                EventgenMessageBundle.FEATURE_PARSER_INVALID_VERSION,
                new Object[]{ version }));
        }
    }
}

}
