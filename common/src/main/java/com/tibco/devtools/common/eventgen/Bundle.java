package com.tibco.devtools.common.eventgen;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collections are created on first access, so every getter returns a live, non-null collection
 * that callers fill directly.
 */
public class Bundle extends EnhancedComponentInfo {

	/**
	 * Extended subclass of component info that holds
	 * the bundle information: fragment host, exported,
	 * imported and dynamically imported packages, bundle
	 * dependencies and class path
	 * 
	 */

	/**
	 * Returns the bundle dependency describing the
	 * fragment hosting, null if this is not a fragment.
	 * 
	 * @return
	 *           returns the bundle dependency describing the
	 *           fragment hosting, null if this is not a fragment.
	 */
	public BundleDependency getFragmentHost() {
		return fragmentHost;
	}

	
	/**
	 * Sets the component as a fragment and specifies
	 * the component's host(s)
	 * 
	 * @param fragmentHost
	 *           a bundle dependency describing the fragment hosting.
	 */
	public void setFragmentHost(BundleDependency fragmentHost) {
		this.fragmentHost = fragmentHost;
	}
	
	
	/**
	 * Returns the list of bundle dependencies on this
	 * component
	 * 
	 * @return
	 *           returns the list of bundle dependencies  
	 */
	public List<OwnedData<BundleDependency>> getDependencies() {
		if (dependencies == null)
			dependencies = new ArrayList<OwnedData<BundleDependency>>();
		return dependencies;
	}
	
	
	/**
	 * Adds an exported package to this bundle
	 * 
	 * @param pkg
	 *           the package being added
	 */
	public void addExportedPackage(OwnedData<ExportedPackage> pkg) {
		maybeCreateExportedPackageMap();
		// Keyed by package name, so adding a second package with the same name replaces the first.
		exportedPackages.put(pkg.getData().getName(), pkg);
	}

	
	/**
	 * Returns the exported package with the given name
	 * 
	 * @param name
	 *           the name of the exported package to retrieve
	 * @return
	 *           returns the package descriptor with the given
	 *           name, or null if the the name does not exist.
	 */
	public OwnedData<ExportedPackage> getExportedPackage(String name) {
		maybeCreateExportedPackageMap();
		return exportedPackages.get(name);
	}

	
	/**
	 * Returns the exported packages associated with this component
	 * 
	 * @return
	 *           returns the exported packages associated with this
	 * 			 component
	 */
	public Collection<OwnedData<ExportedPackage>> getExportedPackages() {
		maybeCreateExportedPackageMap();
		// This is the map's live values view in HashMap order, so Export-Package entries are
		// written in no fixed order.
		return exportedPackages.values();
	}

	
	/**
	 * Returns the list of imported packages in this bundle
	 * 
	 * @return
	 *           returns the list of imported packages in this bundle
	 */
	public List<OwnedData<ImportedPackage>> getImportedPackages() {
		if (importedPackages == null)
			importedPackages = new ArrayList<OwnedData<ImportedPackage>>();
		return importedPackages;
	}

	
	/**
	 * Returns a list of dynamic imports for this bundle.
	 * 
	 * @return
	 *           Returns a list of dynamic imports for this bundle.
	 */
	public List<OwnedData<ImportedPackage>> getDynamicImports() {
		if (dynamicImports == null)
			dynamicImports = new ArrayList<OwnedData<ImportedPackage>>();
		return dynamicImports;
	}

	
	/**
	 * Returns the allowed paths on which class files
	 * may  be found in the bundle for this component.
	 * 
	 * @return
	 *           Returns the allowed paths on which class files
	 *           may  be found in the bundle for this component.
	 *              
	 */
	public List<OwnedData<String>> getClassPath() {
		if (classPath == null)
			classPath = new ArrayList<OwnedData<String>>();
		return classPath;
	}
	
	
	/**
	 * Writes OSgi manifest to the given writer
	 * 
	 * @param manifestWriter
	 *           the writer to write the manifest to
	 */
	public void writeManifest(Writer manifestWriter) throws IOException {
		// Closing this BufferedWriter in the finally block also closes the caller's writer.
		BufferedWriter w = new BufferedWriter(manifestWriter);
		try {
			w.write("Manifest-Version: 1.0");
			w.newLine();
			w.write("Bundle-ManifestVersion: 2");
			w.newLine();
			w.write("Bundle-SymbolicName: ");
			// Component ID and version must be set, since calling toString on a null one throws
			// NullPointerException.
			w.write(getComponentID().toString());
			w.newLine();
			w.write("Bundle-Version: ");
			w.write(getVersion().toString());
			w.newLine();
			w.write("Bundle-Localization: plugin");
			w.newLine();
			if (getName() != null) {
				w.write("Bundle-Name: ");
				w.write(getName());
				w.newLine();
			}
			if (getDescriptionText() != null) {
				w.write("Bundle-Description: ");
				w.write(getDescriptionText());
				w.newLine();
			}
			if (getVendor() != null) {
				w.write("Bundle-Vendor: ");
				w.write(getVendor());
				w.newLine();
			}
			if (getFragmentHost() != null) {
				w.write("Fragment-Host: ");
				w.write(getFragmentHost().toManifestForm());
				w.newLine();
			}
			if (getExportedPackages().size() > 0) {
				Iterator<OwnedData<ExportedPackage>> i = getExportedPackages().iterator();
				// In multi-entry headers, each entry but the last ends with a comma, and each
				// continuation line starts with a single space, as the manifest format requires.
				// For example: "Export-Package: a," followed by " b".
				w.write("Export-Package: ");
				w.write(i.next().getData().toManifestForm());
				while (i.hasNext()) {
					w.write(',');
					w.newLine();
					w.write(' ');
					w.write(i.next().getData().toManifestForm());
				}
				w.newLine();
			}
			if (getImportedPackages().size() > 0) {
				Iterator<OwnedData<ImportedPackage>> i = getImportedPackages().iterator();
				w.write("Import-Package: ");
				w.write(i.next().getData().toManifestForm());
				while (i.hasNext()) {
					w.write(',');
					w.newLine();
					w.write(' ');
					w.write(i.next().getData().toManifestForm());
				}
				w.newLine();
			}
			if (getDynamicImports().size() > 0) {
				Iterator<OwnedData<ImportedPackage>> i = getDynamicImports().iterator();
				w.write("DynamicImport-Package: ");
				w.write(i.next().getData().toManifestForm());
				while (i.hasNext()) {
					w.write(',');
					w.newLine();
					w.write(' ');
					w.write(i.next().getData().toManifestForm());
				}
				w.newLine();
			}
			if (getDependencies().size() > 0) {
				Iterator<OwnedData<BundleDependency>> i = getDependencies().iterator();
				w.write("Require-Bundle: ");
				w.write(i.next().getData().toManifestForm());
				while (i.hasNext()) {
					w.write(',');
					w.newLine();
					w.write(' ');
					w.write(i.next().getData().toManifestForm());
				}
				w.newLine();
			}
			// Closed here, so an error while flushing buffered output on close is reported.
			w.close();
		}
		finally {
			try {
				w.close();
			}
			catch (IOException ex) {
				// after a failed write, that write's exception is the one reported
			}
		}
	}
	
	
	/**
	 * Merges a fragment into this bundle
	 * 
	 * @param fragmentInfo
	 *           the fragment to merge
	 */
	public void mergeFragment(Bundle fragmentInfo) {
		// Lists are appended as is, so entries present in both bundles appear twice. The fragment
		// host is not copied.
		getImportedPackages().addAll(fragmentInfo.getImportedPackages());
		getDynamicImports().addAll(fragmentInfo.getDynamicImports());
		getDependencies().addAll(fragmentInfo.getDependencies());
		maybeCreateExportedPackageMap();
		// Both maps must exist first, because putAll with a null map throws NullPointerException.
		// Fragment exports replace this bundle's entries of the same name.
		fragmentInfo.maybeCreateExportedPackageMap();
		exportedPackages.putAll(fragmentInfo.exportedPackages);
		getClassPath().addAll(fragmentInfo.getClassPath());
	}

	
	private void maybeCreateExportedPackageMap() {
		if (exportedPackages == null)
			exportedPackages = new HashMap<String, OwnedData<ExportedPackage>>(); 
	}

	
	/**
	 * instance variables
	 */
	private BundleDependency fragmentHost;						// for fragments, specifies the host(s)
	private Map<String, OwnedData<ExportedPackage>> exportedPackages;
																// the exported packages in this component
	private List<OwnedData<ImportedPackage>> importedPackages;	// the imported packages in this component
	private List<OwnedData<ImportedPackage>> dynamicImports;		// the optionally-imported packages in this component
	private List<OwnedData<BundleDependency>> dependencies;		// the bundle dependencies of this component
	private List<OwnedData<String>> classPath;					// the allowable paths on which class files may be found
																// in the bundle for this component 
}
