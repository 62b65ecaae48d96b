package com.tibco.devtools.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.service.resolver.BaseDescription;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.pde.internal.build.Utils;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * Contains some utility methods.
 */
public class BuilderUtils
{
    /**
     * Each part is formatted as plain digits and the qualifier is never read, so 1.2.3.qualifier
     * gives "1.2.3".
     */
    private static final String VERSION_FORMAT = "{0,number,#}.{1,number,#}.{2,number,#}"; //$NON-NLS-1$
    /**
     * Does NOT test version qualifiers and allways gives three digits.
     * <p>
     * Example: 1.2.3.whatever makes '1.2.3'<br>
     * Example: 1.2.3 makes '1.2.3'<br>
     * Example: 1.2 makes '1.2.0'<br>
     * Example: 1 makes '1.0.0'
     * 
     * @param maxVersion
     *            A version.
     * 
     * @return A new String with only the three lower bits of the given version.
     */
    public static String getMajorsOnly(Version maxVersion)
    {
        return MessageFormat.format(VERSION_FORMAT, new Object []
            {
                maxVersion.getMajor(),
                maxVersion.getMinor(),
                maxVersion.getMicro()
            });
    }
    
    /**
     * Does NOT test version qualifiers and allways gives three digits.
     * <p>
     * Example: 1.2.3.whatever makes '1.2.3'<br>
     * Example: 1.2.3 makes '1.2.3'<br>
     * Example: 1.2 makes '1.2.0'<br>
     * Example: 1 makes '1.0.0'
     * 
     * @param version
     *            A version.
     * 
     * @return A new String with only the three lower bits of the given version.
     */
    public static String getMajorsOnly(String version)
    {
        // A malformed version string makes parseVersion throw IllegalArgumentException before any
        // formatting happens.
        Version parsed = Version.parseVersion(version);
        return MessageFormat.format(VERSION_FORMAT, new Object []
            {
                parsed.getMajor(),
                parsed.getMinor(),
                parsed.getMicro()
            });
    }
    
    /**
     * Reads the Bundle-ClassPath attributes from the a given bundle
     * description.
     * 
     * @param bundleDescription
     *            A bundle description to extract the classpath from.
     * @param resultsDir
     *            The directory where all the bundles are placed without
     *            versions. The location attribute of the bundle description is
     *            preferred (allways for binary bundles, unless the definition
     *            of a bundle contains the version with an underscore).
     * @param verbose
     *            Prints additional information to stdout if {@code true}.
     * 
     * @return A non-null list of absolute paths.
     */
    public static List<String> getClasspathFromBundleDescription(BundleDescription bundleDescription, IPath resultsDir, boolean verbose) throws IOException, FileNotFoundException
    {
        return getClasspathFromBundleDescription(bundleDescription, resultsDir, verbose, new HashSet<BundleDescription>());
    }
    
    /**
     * As above. {@code importers} holds the bundles whose imports are being followed, so an import
     * back to one of them (a cycle) is not followed again.
     */
    private static List<String> getClasspathFromBundleDescription(BundleDescription bundleDescription, IPath resultsDir, boolean verbose, Set<BundleDescription> importers) throws IOException, FileNotFoundException
    {
        List<String> effectiveClasspath = new ArrayList<String>();
        // A location that is not a directory (for example a jar) becomes the whole classpath. No
        // manifest is read, and no imports or fragments are followed.
        File bundleLocation = new File(bundleDescription.getLocation());
        if (!bundleLocation.isDirectory())
        {
            // If the binary is given as Jar file in the Eclipse
            // definition instead of directory, use it.
            effectiveClasspath.add(bundleLocation.getAbsolutePath());
            return effectiveClasspath;
        }
        
        IPath baseLocationMeta = new Path(bundleDescription.getLocation()).makeAbsolute();
        IPath baseLocationOutput;
        // Binary bundles resolve classpath entries against their own location. Source bundles
        // resolve them under resultsDir/name_version, e.g. name com.x and version 1.0.0 give
        // resultsDir/com.x_1.0.0.
        if(Utils.isBinary(bundleDescription))
        {
            baseLocationOutput = baseLocationMeta;
        }
        else
        {
            baseLocationOutput = resultsDir.append(bundleDescription.getName() + '_' + bundleDescription.getVersion());
        }
        
        // The manifest is always read from the bundle's own location, even when the entries
        // resolve under resultsDir.
        File manifestFile = new File(baseLocationMeta.append(JarFile.MANIFEST_NAME).toOSString());
        if (!manifestFile.exists())
        {
            // If there is no manifest file, the bundle is already inside the
            // results directory. So there is nothing to do here. Or the
            // bundle is broken (missing MANIFEST.MF?)
            if (verbose)
                System.out.println(bundleDescription + " has no " + JarFile.MANIFEST_NAME);
            // This empty list is immutable, unlike the list returned on the other paths. Imports
            // and fragments are not followed here.
            return Collections.emptyList();
        }
        
        FileInputStream manifestStream = new FileInputStream(manifestFile);
        Manifest manifest;
        try
        {
            manifest = new Manifest(manifestStream);
        }
        finally
        {
            manifestStream.close();
        }
        String classpath = manifest.getMainAttributes().getValue(Constants.BUNDLE_CLASSPATH);
        if(classpath != null)
        {
            if(verbose)
                System.out.println(bundleDescription + " has this classpath: " + classpath);
            // Commas and whitespace both separate entries, and runs of them count as one. For
            // example, "lib/a.jar, ." gives the entries lib/a.jar and "." (the output base
            // itself).
            String[] paths = classpath.split("[, \\s]+"); //$NON-NLS-1$
            for (String p : paths)
                effectiveClasspath.add(baseLocationOutput.append(p).toOSString());
        }
        else
        {
            // A ".source" bundle without Bundle-ClassPath returns before its imports and fragments
            // are visited.
            if (bundleDescription.getSymbolicName().endsWith(".source")) //$NON-NLS-1$
                // No need to warn about the lack of a Bundle-Classpath in ".source" bundles
                return Collections.emptyList();
            // Still bundles without Bundle-ClassPath?
            System.out.println("The manifest for " + bundleDescription + " at '" + manifestFile + "' has no " + Constants.BUNDLE_CLASSPATH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            // Without Bundle-ClassPath, the output base is the single own entry. Imports are still
            // followed below.
            effectiveClasspath.add(baseLocationOutput.toOSString());
        }

        // Supplier entries are appended after the bundle's own entries, in import order.
        // Duplicates are kept, but a supplier whose imports are being followed is skipped.
        ImportPackageSpecification[] imprts = bundleDescription.getImportPackages();
        importers.add(bundleDescription);
        for (ImportPackageSpecification imprt : imprts)
        {
            if(!imprt.isResolved())
            {
                if(verbose)
                    System.out.println("Unresolved " + imprt + " of " + bundleDescription); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // Only an unresolved import named "*" is tolerated. Any other unresolved import
                // aborts with UnsatisfiedDependencyException.
                if(!"*".equals(imprt.getName())) //$NON-NLS-1$
                    throw new UnsatisfiedDependencyException("Import " + imprt + " of " + bundleDescription + " is not resolved!?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            else if (!importers.contains(imprt.getSupplier().getSupplier()))
            {
                BaseDescription supplier = imprt.getSupplier();
                // Its possible, that supplier.getSupplier() delivers its
                // dependencies, too. I'm not sure that they are in the right
                // order but at least they are there.
                effectiveClasspath.addAll(getClasspathFromBundleDescription(supplier.getSupplier(), resultsDir, verbose, importers));
            }
        }
        importers.remove(bundleDescription);
        
        BundleDescription[] fragments = bundleDescription.getFragments();
        for (BundleDescription fragment : fragments)
        {
            // Fragments come last and are read without following their imports.
            effectiveClasspath.addAll(getFragmentClasspathFromBundleDescription(fragment, verbose));
        }
        return effectiveClasspath;
    }
    
    /**
     * Determines the closure of the classpath of the given bundle description
     * and all its required and requirees versioned bundle(s)
     * VariableHelper.PROP_RESULTS_DIR. This involves determining the classpath
     * - directly and indirectly - from those bundles and also from those
     * bundles that provide the requested package(s)
     * 
     * @param locationsForCompiledBundleDescNames
     *            Locations (full path) for each bundles that were previously
     *            compiled. Its a map from bundle symbolic name (plug-in ID) to
     *            the locations.
     * 
     * @param bundleDescription
     *            Bundle description to inspect.
     * 
     * @param resultsDir
     *            The directory where all the bundles are placed without
     *            versions.
     * 
     * @param verbose
     *            Prints additional information to stdout if {@code true}.
     * 
     * @return A non-null list of absolute paths which are resolved from all the
     *         direct bundle dependencies.
     */
    public static List<String> getClasspathClosure(Map<String, List<String>> locationsForCompiledBundleDescNames, BundleDescription bundleDescription, IPath resultsDir, boolean verbose) throws IOException, FileNotFoundException
    {
        // This is a breadth-first walk over required bundles and exporters of resolved imports.
        // The starting bundle itself contributes no entries.
        List<String> allLocations = new ArrayList<String>();
        Set<BundleDescription> visited = new HashSet<BundleDescription>();
        Queue<BundleDescription> scheduled = new LinkedList<BundleDescription>();
        // Only the starting bundle's imported packages are scheduled. For reached bundles, only
        // their required bundles are scheduled below.
        for (BundleDescription reqdBundle : bundleDescription.getResolvedRequires())
        {
            scheduled.add(reqdBundle);
        }
        for (ExportPackageDescription exportPackage : bundleDescription.getResolvedImports())
        {
            scheduled.add(exportPackage.getExporter());
        }

        BundleDescription reslvdReqBundleDesc;

        while ((reslvdReqBundleDesc = scheduled.poll()) != null)
        {
            // A bundle already seen makes add return false, so its locations are added only once.
            if (visited.add(reslvdReqBundleDesc))
            {
                // Bundles compiled earlier are looked up by name, and their recorded locations are
                // used as given.
                List<String> locations = locationsForCompiledBundleDescNames.get(reslvdReqBundleDesc.getName());
                if (locations == null)
                {
                    // The assertion is checked only when assertions are enabled. Otherwise any
                    // unknown bundle is treated as binary.
                    assert (Utils.isBinary(reslvdReqBundleDesc));
                    File reslvdLocation = new File(reslvdReqBundleDesc.getLocation());
                    // For a directory bundle, the manifest is read, which also walks its imports
                    // recursively. A jar contributes just its own path.
                    if (reslvdLocation.isDirectory())
                    {
                        locations = getClasspathFromBundleDescription(reslvdReqBundleDesc, resultsDir, verbose);
                    }
                    else
                    {
                        locations = new ArrayList<String>(1);
                        locations.add(reslvdLocation.getAbsolutePath());
                    }
                }
                allLocations.addAll(locations);
                for (BundleDescription req : reslvdReqBundleDesc.getResolvedRequires())
                {
                    scheduled.add(req);
                }
            }
            
            // Fragment entries are outside the visited check, so they are appended each time a
            // bundle is polled, including repeats.
            BundleDescription[] fragments = reslvdReqBundleDesc.getFragments();
            for (BundleDescription fragment : fragments)
            {
                allLocations.addAll(getFragmentClasspathFromBundleDescription(fragment, verbose));
            }
        }
        return allLocations;
    }
    
    /**
     * Reads the Bundle-ClassPath attributes from the a given
     * {@link BundleDescription} representing a fragment bundle.
     * 
     * <p>
     * This method does NO resolution of the other Eclipse bundles.
     * 
     * @param bundleDescription
     *            A bundle description to extract the classpath from.
     *            <p>
     *            Must be a bundle fragment, representing a binary (not source
     *            code!).
     * @param verbose
     *            Prints additional information to stdout if {@code true}.
     * 
     * @return A list of paths.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static List<String> getFragmentClasspathFromBundleDescription(BundleDescription bundleDescription, boolean verbose) throws IOException, FileNotFoundException
    {
        List<String> effectiveClasspath = new ArrayList<String>();
        IPath baseLocation = new Path(bundleDescription.getLocation()).makeAbsolute();
        
        // This tests isFile, so a location that does not exist falls through to the manifest check
        // and yields an empty list.
        if(new File(bundleDescription.getLocation()).isFile())
        {
            effectiveClasspath.add(baseLocation.toOSString());
            return effectiveClasspath;
        }
        
        File manifestFile = new File(baseLocation.append(JarFile.MANIFEST_NAME).toOSString());
        if (!manifestFile.exists())
        {
            // If there is no manifest file, the bundle is already inside the
            // results directory. So there is nothing to do here. Or the
            // bundle is broken (missing MANIFEST.MF?)
            if (verbose)
                System.out.println(bundleDescription + " has no " + JarFile.MANIFEST_NAME); //$NON-NLS-1$
            return Collections.emptyList();
        }
        
        FileInputStream manifestStream = new FileInputStream(manifestFile);
        Manifest manifest;
        try
        {
            manifest = new Manifest(manifestStream);
        }
        finally
        {
            manifestStream.close();
        }
        String classpath = manifest.getMainAttributes().getValue(Constants.BUNDLE_CLASSPATH);
        if(classpath != null)
        {
            
            if(verbose)
                System.out.println(bundleDescription + " has this classpath: " + classpath); //$NON-NLS-1$
            String[] paths = classpath.split("[, \\s]+"); //$NON-NLS-1$
            for (String p : paths)
                effectiveClasspath.add(baseLocation.append(p).toOSString());
            // Returning here skips the missing Bundle-ClassPath warning below.
            return effectiveClasspath;
        }
        else if(bundleDescription.getSymbolicName().endsWith(".source")) //$NON-NLS-1$
            // No need to warn about the lack of a Bundle-Classpath in ".source" bundles
            return Collections.emptyList();
        
         // Still bundles without Bundle-ClassPath?
        System.out.println("The manifest for " + bundleDescription + " at '" + manifestFile + "' has no " + Constants.BUNDLE_CLASSPATH); //$NON-NLS-1$
        // Without Bundle-ClassPath, the fragment root is its only entry.
        effectiveClasspath.add(baseLocation.toOSString());
        return effectiveClasspath;
    }
    
    /**
     * Escapes a string, so that it can be used as attribute value in an XML
     * file.
     * 
     * @param value
     *            The value you want to use as XML attribute.
     * 
     * @return The escaped attribute.
     * 
     * @throws NullPointerException
     *             If {@code value} is {@code null}.
     */
    public static String escapeAttributeXML(String value)
    {
        // Characters are handled one at a time, so the order of the checks does not matter. For
        // example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '&')
                sb.append("&amp;"); //$NON-NLS-1$
            else if (c == '\n')
                sb.append("&#10;"); //$NON-NLS-1$
            else if (c == '\r')
                sb.append("&#13;"); //$NON-NLS-1$
            else if (c == '\t')
                sb.append("&#9;"); //$NON-NLS-1$
            else if (c == '"')
                sb.append("&quot;"); //$NON-NLS-1$
            else if (c == '<')
                sb.append("&lt;"); //$NON-NLS-1$
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
