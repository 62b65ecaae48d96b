/*
 * Builds a Bundle from OSGi manifest headers delivered as found* callbacks by the parent parser.
 * preParse creates an empty Bundle, each callback parses its values into it, and postParse
 * discards the Bundle if no symbolic name was set. A value that fails to parse is recorded with
 * addException and its field is left unset, so parsing goes on and collects every bad value.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.neo.exception.BaseException;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.util.List;

public class ManifestMFParser extends GenericManifestMFParser {
	
    /**
     * Returns null when postParse found no component ID, or before any parse has run.
     */
    public Bundle getBundle() {
	return bundle;
    }

    /**
     * Every found* callback writes into this Bundle, so this must run before any of them or they
     * fail with a NullPointerException.
     */
    protected void preParse() {
        bundle = new Bundle();
    }

    /** Checks to see whether there actually <i>is</i> a bundle that
	was parsed. */
    protected void postParse() {
        // An invalid Bundle-SymbolicName also ends here, since foundBundleSymbolicName then leaves
        // the ID unset and the whole bundle is dropped.
        if (bundle.getComponentID() == null) {
            bundle = null;
        }
    }

    /**
     * A value rejected by ComponentID is recorded as an error and not stored.
     */
    protected void foundBundleSymbolicName(String value) {
        try {
            bundle.setComponentID(new ComponentID(value));
        } catch (IllegalArgumentException ex) {
            addException(new BaseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_COMPONENT_ID, new Object[] { value }));
        }
    }

    protected void foundBundleName(String value) {
	bundle.setName(value);
    }

    protected void foundBundleDescription(String value) {
        bundle.setDescriptionText(value);
    }

    protected void foundBundleVendor(String value) {
        bundle.setVendor(value);
    }

    protected void foundExportPackageElement(String name, String version, List<String> usesPackages) {
        // Each exported package is wrapped in OwnedData with this bundle as owner, marking it as
        // declared directly by this bundle.
        bundle.addExportedPackage(new OwnedData<ExportedPackage>(bundle, makeExportedPackage(name, version, usesPackages)));
    }

    protected void foundImportPackageElement(String symbolicName, String rangeLow, boolean lowInclusive, String rangeHigh, boolean highInclusive, String resolution) {
	bundle.getImportedPackages().add(new OwnedData<ImportedPackage>(bundle, makeImportedPackage(symbolicName, rangeLow, lowInclusive, rangeHigh, highInclusive, resolution)));
    }

    protected void foundDynamicImportPackageElement(String symbolicName, String rangeLow, boolean lowInclusive, String rangeHigh, boolean highInclusive) {
	// Dynamic imports carry no resolution directive, so null is passed through to the package.
	bundle.getDynamicImports().add(new OwnedData<ImportedPackage>(bundle, makeImportedPackage(symbolicName, rangeLow, lowInclusive, rangeHigh, highInclusive, null)));
    }

    /**
     * Class path entries are appended in the order given, each owned by this bundle.
     */
    protected void foundBundleClassPath(List<String> classPath) {
	for (String name : classPath) {
	    bundle.getClassPath().add(new OwnedData<String>(bundle, name));
	}
    }

    protected void foundBundleVersion(String value) {
        try {
            bundle.setVersion(new VersionNumber(value));
        } catch (IllegalArgumentException ex) {
            addException(new BaseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_VERSION, new Object[] { value }));
        }
    }

    /**
     * Unlike Require-Bundle entries, the fragment host is stored directly rather than wrapped in
     * OwnedData.
     */
    protected void foundFragmentHost(String symbolicName, String resolution, String visibility, String rangeLow, boolean lowInclusive, String rangeHigh, boolean highInclusive) {
	bundle.setFragmentHost(makeDependency(symbolicName, resolution, visibility, rangeLow, lowInclusive, rangeHigh, highInclusive));
    }

    protected void foundBundleRequiresElement(String symbolicName, String resolution, String visibility, String rangeLow, boolean lowInclusive, String rangeHigh, boolean highInclusive) {
	bundle.getDependencies().add(new OwnedData<BundleDependency>(bundle, makeDependency(symbolicName, resolution, visibility, rangeLow, lowInclusive, rangeHigh, highInclusive)));
    }

    /**
     * Builds a required-bundle entry from parsed values. Each failed ID or version parse records
     * its own error but still returns the dependency with that field unset, so one entry can
     * produce up to three errors.
     */
    private BundleDependency makeDependency(String symbolicName, String resolution, String visibility, String rangeLow, boolean lowInclusive, String rangeHigh, boolean highInclusive) {
	BundleDependency dependency = new BundleDependency();

	try {
	    dependency.setComponentID(new ComponentID(symbolicName));
	} catch (IllegalArgumentException ex) {
	    addException(new BaseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_COMPONENT_ID, new Object[] { symbolicName }));
	}

	try {
	    dependency.setRangeLow(new VersionNumber(rangeLow));
	} catch (IllegalArgumentException ex) {
	    addException(new BaseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_DEP_VERSION, new Object[] { symbolicName, rangeLow }));
	}

	// A null upper bound means the range is open above, so it is only parsed when present;
	// rangeLow is always parsed.
	if (rangeHigh != null) {
	    try {
		dependency.setRangeHigh(new VersionNumber(rangeHigh));
	    } catch (IllegalArgumentException ex) {
		addException(new BaseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_DEP_VERSION, new Object[] { symbolicName, rangeHigh }));
	    }
	}

        dependency.setResolution(resolution);
        dependency.setVisibility(visibility);
	dependency.setLowInclusive(lowInclusive);
	dependency.setHighInclusive(highInclusive);

	return dependency;
    }

    /**
     * Same parsing as makeDependency, but errors use the package message, which names the package
     * and the bad version string.
     */
    private ImportedPackage makeImportedPackage(String symbolicName, String rangeLow, boolean lowInclusive, String rangeHigh, boolean highInclusive, String resolution) {
	ImportedPackage ip = new ImportedPackage();
	ip.setName(symbolicName);
	ip.setResolution(resolution);
	try {
	    ip.setRangeLow(new VersionNumber(rangeLow));
	} catch (IllegalArgumentException ex) {
	    addException(new BaseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_PACKAGE_DEP_VERSION, new Object[] { symbolicName, rangeLow }));
	}
	ip.setLowInclusive(lowInclusive);
	if (rangeHigh != null) {
	    try {
		ip.setRangeHigh(new VersionNumber(rangeHigh));
	    } catch (IllegalArgumentException ex) {
		addException(new BaseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_PACKAGE_DEP_VERSION, new Object[] { symbolicName, rangeHigh }));
	    }
	}
	ip.setHighInclusive(highInclusive);
	return ip;
    }

    /**
     * A bad version is reported and left unset, and the name and uses list are still filled in.
     */
    private ExportedPackage makeExportedPackage(String name, String version, List<String> usesPackages) {
	ExportedPackage ep = new ExportedPackage();
	ep.setName(name);
	try {
	    ep.setVersion(new VersionNumber(version));
	} catch (IllegalArgumentException ex) {
	    addException(new BaseException(EventgenMessageBundle.MANIFEST_PARSER_INVALID_PACKAGE_VERSION, new Object[] { name, version }));
	}
	// A null uses list simply leaves the package with no uses entries.
	if (usesPackages != null) {
	    for (String up : usesPackages) {
		ep.getUsesPackages().add(up);
	    }
	}
	return ep;
    }

    /**
     * Replaced by preParse and possibly set to null by postParse, so callers must check getBundle
     * for null.
     */
    private Bundle bundle;
}
