/*
 * Holds a package name, a version that defaults to 0.0.0, and a list of used package names that is
 * created on first use. Equality, hashing and ordering use only name and version, never the uses
 * list. Both string forms leave out the version when it equals 0.0.0, so a default version is
 * never printed.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.neo.model.types.VersionNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an exported package with name and optional version, along with
 * the packages it uses.
 */
public class ExportedPackage implements Comparable<ExportedPackage>
{
    // ---- constants
    private static final VersionNumber ZERO_VERSION = new VersionNumber(0, 0, 0, null);
    
    // ---- instance data
    private String name;
    /**
     * Starts at the shared zero constant because equals, compareTo and both string methods
     * dereference version without a null check, so version must stay non-null.
     */
    private VersionNumber version = ZERO_VERSION;
    
    private List<String> usesPackages;
    
// ---- accessors/mutators
public String getName()
{
    return name;
}
public void setName(String n)
{
    name = n;
}
public VersionNumber getVersion()
{
    return version;
}
public void setVersion(VersionNumber v)
{
    version = v;
}

public List<String> getUsesPackages()
{
    // The list is created on the first call and returned by reference, so callers add used
    // packages straight into it.
    if (usesPackages == null)
    {
        usesPackages = new ArrayList<String>();
    }
    return usesPackages;
}

// ---- overrides
public boolean equals(Object obj)
{
    if (obj == this)
    {
        return true;
    }
    if (!(obj instanceof ExportedPackage))
    {
        return false;
    }
    // This dereferences the other object's name, so name must be set on both objects; hashCode, by
    // contrast, accepts null fields.
    if (((ExportedPackage) obj).name.equals(name) &&
       ((ExportedPackage) obj).version.equals(version))
    {
        return true;
    }
    
    return false;
}

public int hashCode()
{
    return (name == null ? 0 : name.hashCode()) ^
           (version == null ? 0 : version.hashCode());
}

public int compareTo(ExportedPackage obj)
{
    // Sorts by name first and then by version, so a package named a.b sorts before a.c whatever
    // their versions.
    int res = name.compareTo(obj.name);
    if (res == 0)
    {
        return version.compareTo(obj.version);
    }
    else
    {
        return res;
    }
}
    
public String toString()
{
    StringBuffer result = new StringBuffer();
    result.append(name);
    if (!version.equals(ZERO_VERSION))
    {
        result.append(' ');
        result.append(version);
    }
    
    return result.toString();
}

public String toManifestForm()
{
    StringBuffer sb = new StringBuffer();
    sb.append(name);
    
    if (!version.equals(ZERO_VERSION))
    {
        // Writes the version as a quoted manifest attribute after a semicolon.
        sb.append(";version=\"");
        sb.append(version);
        sb.append('"');
    }
    
    return sb.toString();
}

}
