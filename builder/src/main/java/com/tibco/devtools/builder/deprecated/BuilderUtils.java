/*
 * Builds OSGi bundle classpaths from the Bundle-ClassPath header of each bundle's
 * META-INF/MANIFEST.MF and from the bundle's resolved dependencies. It also has helpers that cut a
 * version down to major.minor.micro and that escape XML attribute values. The bundle reader maps
 * each manifest entry onto the bundle folder when the bundle is binary, or onto a name_version
 * folder under resultsDir otherwise. It then appends, recursively, the classpaths of the bundles
 * that supply its resolved imports, followed by those of its fragments. getClasspathClosure walks
 * required bundles and the exporters of imports breadth-first with a visited set. It prefers
 * locations from the caller's map, and falls back to the manifest reader or the bare jar path.
 */
package com.tibco.devtools.builder.deprecated;

import com.tibco.devtools.builder.UnsatisfiedDependencyException;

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
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.service.resolver.BaseDescription;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.pde.internal.build.Utils;
import org.osgi.framework.Version;

@SuppressWarnings("nls")
public class BuilderUtils
{
	/**
	 * The pattern keeps only major, minor and micro, as plain digits, so the qualifier is dropped. For
	 * example, 1.2.3.v20 becomes "1.2.3".
	 */
	private static final String VERSION_FORMAT = "{0,number,#}" +
			".{1,number,#}.{2,number,#}";
	
	/**
	 * @param maxVersion
	 * @return the format used "{major}.{minor}.{micro}"
	 */
	public static String getMajorsOnly(final Version maxVersion)
	{
		// The "#" pattern prints plain digits with no grouping separator, so major 1000 gives
		// "1000", not "1,000".
		return MessageFormat.format(VERSION_FORMAT, maxVersion.getMajor(),
				maxVersion.getMinor(), maxVersion.getMicro());
	}

	/**
	 * @param versionText 
	 * @return the format used "{major}.{minor}.{micro}"
	 * @throws IllegalArgumentException if the <code>versionText</code> is not well formed
	 */
	public static String getMajorsOnly(final String versionText)
	{		
		// parseVersion throws IllegalArgumentException on text it cannot parse, so a bad qualifier
		// fails here before any formatting happens.
		final Version textVer = Version.parseVersion(versionText);
		
		return MessageFormat.format(VERSION_FORMAT, textVer.getMajor(),
				textVer.getMinor(), textVer.getMicro());
	}
	
	/**
	 * Reads the MANIFEST.MF of the given plugin and returns the classpath as
	 * specified by the Bundle-ClassPath.
	 */
	public static List<String> getClasspathFromBundleDescription(
			final BundleDescription bundleDescription,
			final IPath resultsDir,
			final boolean verbose)
	throws IOException, FileNotFoundException
	{
		// Starts with an empty importer set, so no bundle counts as part of an import cycle yet.
		return getClasspathFromBundleDescription(bundleDescription, resultsDir, verbose,
				new HashSet<BundleDescription>());
	}
	
	/**
	 * As above. importers holds the bundles whose imports are being followed, so an import back to
	 * one of them (a cycle) is not followed again.
	 */
	private static List<String> getClasspathFromBundleDescription(
			final BundleDescription bundleDescription,
			final IPath resultsDir,
			final boolean verbose,
			final HashSet<BundleDescription> importers)
	throws IOException, FileNotFoundException
	{
		final List<String> effectiveClasspath = new ArrayList<String>();
		
		// A jar-packed bundle is returned as its single absolute path. Its manifest is not read
		// and its imports and fragments are not followed.
		final File bundleLocation = new File(bundleDescription.getLocation());
		// if this is NOT a directory, just add the zip
		if( !bundleLocation.isDirectory() )
		{
			effectiveClasspath.add(bundleLocation.getAbsolutePath());
			return effectiveClasspath;
		}
		
		final IPath baseLocationMeta = new Path(
				bundleDescription.getLocation()).makeAbsolute();
		
		final IPath baseLocationOutput;
		// A binary bundle's entries resolve inside its own folder. A source bundle's entries
		// resolve under resultsDir/name_version, for example resultsDir/com.x_1.0.0/bin for entry
		// "bin".
		if (Utils.isBinary(bundleDescription))
		{
			baseLocationOutput = baseLocationMeta;
		}
		else
		{
			baseLocationOutput = resultsDir.append(bundleDescription.getName()+'_'+
					bundleDescription.getVersion());
		}
		
		final File manifestFile = new File(baseLocationMeta.append("META-INF/MANIFEST.MF").toOSString());
		if( !manifestFile.exists() )
		{
			if( verbose )
			{
				System.out.println(bundleDescription+" has no "+"META-INF/MANIFEST.MF");
			}
			// An immutable empty list that also skips imports and fragments. Callers only addAll
			// it, so immutability is not a problem.
			return Collections.emptyList();
		}
		
		final FileInputStream manifestStream = new FileInputStream(manifestFile);
		final Manifest manifest;
		try
		{
			manifest = new Manifest(manifestStream);
		}
		finally
		{
			manifestStream.close();
		}
		final String classpath = manifest.getMainAttributes().getValue(
				"Bundle-ClassPath");
		if (classpath != null)
		{
			if( verbose )
			{
				System.out.println(bundleDescription+" has this classpath: "+classpath);
			}
			// Splits on any run of commas and whitespace, so "lib/a.jar, ." gives "lib/a.jar" and
			// ".". Each piece is appended to the output base.
			for( String relative: classpath.split( "[, \\s]+" ) )
			{
				effectiveClasspath.add(baseLocationOutput.append(relative).toOSString());
			}
		}
		else
		{
			// A ".source" bundle with no Bundle-ClassPath contributes nothing, and its imports and
			// fragments are not followed either.
			if( bundleDescription.getSymbolicName().endsWith(".source") )
			{
				return Collections.emptyList();
			}
			
			System.out.println(
					"The manifest for "+bundleDescription+" at '"+manifestFile+"' has no "+"Bundle-ClassPath");
			
			// With no Bundle-ClassPath, the output root itself becomes the only own entry.
			effectiveClasspath.add(baseLocationOutput.toOSString());
		}
		
		// Each resolved import pulls in the full classpath of the exporting bundle, recursively.
		// An exporter reached through several imports is added once per import; one whose imports
		// are being followed (an import cycle) is skipped.
		importers.add(bundleDescription);
		// The bundle stays in importers only while its own imports are walked. This cuts cycles on
		// the current path but lets other branches expand the bundle again.
		for( ImportPackageSpecification imprt: bundleDescription.getImportPackages() )
		{
			if( !imprt.isResolved() )
			{
				if( verbose )
				{
					System.out.println("Unresolved "+imprt+" of "+bundleDescription);
				}
				
				// An unresolved "*" import is skipped. Any other unresolved import aborts with
				// UnsatisfiedDependencyException.
				if( "*".equals(imprt.getName()) )
				{
					continue;
				}
				
				throw new UnsatisfiedDependencyException("Import "+imprt+" of "+bundleDescription+" is not resolved!?");
			}
			
			final BaseDescription supplier = imprt.getSupplier();
			
			// The supplier's owning bundle is what gets compared and recursed into, not the
			// package description.
			if( importers.contains(supplier.getSupplier()) )
			{
				continue;
			}
			
			effectiveClasspath.addAll(
					getClasspathFromBundleDescription(supplier.getSupplier(), resultsDir, verbose, importers)
					);
		}
		importers.remove(bundleDescription);
		// Fragments use the fragment reader, which resolves entries against the fragment's own
		// location and follows no imports.
		for( BundleDescription fragment: bundleDescription.getFragments() )
		{
			effectiveClasspath.addAll(getFragmentClasspathFromBundleDescription(fragment, verbose));
		}
		
		return effectiveClasspath;
	}
	
	/**
	 * Collects locations for everything the bundle depends on. The bundle's own locations are not
	 * included. The queue is seeded with the bundle's resolved requires and the exporters of its
	 * resolved imports.
	 */
	public static List<String> getClasspathClosure(
			final Map<String, List<String>> locationsForCompiledBundleDescNames,
			final BundleDescription bundleDescription,
			final IPath resultsDir,
			final boolean verbose)
	throws IOException, FileNotFoundException
	{
		final List<String> allLocations = new ArrayList<String>();
		
		final HashSet<BundleDescription> visited = new HashSet<BundleDescription>();
		final Queue<BundleDescription> scheduled = new LinkedList<BundleDescription>();
		
		for( BundleDescription reqdBundle: bundleDescription.getResolvedRequires() )
		{
			scheduled.add(reqdBundle);
		}
		
		for( ExportPackageDescription exportPackage: bundleDescription.getResolvedImports() )
		{
			scheduled.add(exportPackage.getExporter());
		}
		
		BundleDescription reslvdReqBundleDesc;
		while((reslvdReqBundleDesc = scheduled.poll())!=null)
		{
			// add returns false for a bundle already seen, so each bundle's locations and requires
			// are added once.
			if( visited.add(reslvdReqBundleDesc) )
			{
				List<String> locations = 
						locationsForCompiledBundleDescNames.get(reslvdReqBundleDesc.getName());
				// A bundle with no precomputed entry is expected to be binary. The assert only
				// runs when assertions are enabled.
				if( locations==null )
				{
					assert(Utils.isBinary(reslvdReqBundleDesc));
					
					final File reslvdLocation = new File( reslvdReqBundleDesc.getLocation());
					// A folder bundle goes through the manifest reader, which also pulls in its
					// import exporters recursively. A jar contributes its own path.
					if( reslvdLocation.isDirectory() )
					{
						locations = getClasspathFromBundleDescription(reslvdReqBundleDesc,
								resultsDir, verbose);
					}
					else
					{
						locations = new ArrayList<String>(1);
						locations.add(reslvdLocation.getAbsolutePath());
					}
				}
				
				allLocations.addAll(
						locations
				);
				
				// Only the requires of bundles reached here are queued. Their imports are reached
				// only through the manifest reader in the fallback branch.
				for( BundleDescription req: reslvdReqBundleDesc.getResolvedRequires() )
				{
					scheduled.add(req);
				}
			}
			
			// This runs outside the visited check, so a bundle polled more than once adds its
			// fragments' paths each time.
			for( BundleDescription fragment: reslvdReqBundleDesc.getFragments() )
			{
				allLocations.addAll(getFragmentClasspathFromBundleDescription(fragment, verbose));
			}
		}
		
		return allLocations;
	}
	
	/**
	 * Reads the MANIFEST.MF of the given fragment and returns the classpath as
	 * specified by the Bundle-ClassPath.
	 */
	public static List<String> getFragmentClasspathFromBundleDescription(
			final BundleDescription bundleDescription,
			final boolean verbose) throws IOException, FileNotFoundException
	{
		final List<String> effectiveClasspath = new ArrayList<String>();
		
		final IPath baseLocation = new Path(
				bundleDescription.getLocation()).makeAbsolute();
		// if this is NOT a directory, just add the zip
		if( new File(bundleDescription.getLocation()).isFile())
		{
			effectiveClasspath.add(baseLocation.toOSString());
			return effectiveClasspath;
		}
		
		final File manifestFile = new File(baseLocation.append("META-INF/MANIFEST.MF").toOSString());
		if( !manifestFile.exists() )
		{
			if( verbose )
			{
				System.out.println(bundleDescription+" has no "+"META-INF/MANIFEST.MF");
			}
			return Collections.emptyList();
		}
		
		final FileInputStream manifestStream = new FileInputStream(manifestFile);
		final Manifest manifest;
		try
		{
			manifest = new Manifest(manifestStream);
		}
		finally
		{
			manifestStream.close();
		}
		final String classpath = manifest.getMainAttributes().getValue(
				"Bundle-ClassPath");
		if (classpath != null)
		{
			if( verbose )
			{
				System.out.println(bundleDescription+" has this classpath: "+classpath);
			}
			for( String relative: classpath.split( "[, \\s]+" ) )
			{
				// Entries resolve against the fragment location itself. resultsDir is never used
				// for fragments.
				effectiveClasspath.add(baseLocation.append(relative).toOSString());
			}
		}
		else
		{
			if( bundleDescription.getSymbolicName().endsWith(".source") )
			{
				return Collections.emptyList();
			}
			
			System.out.println(
					"The manifest for "+bundleDescription+" at '"+manifestFile+"' has no "+"Bundle-ClassPath");
			
			effectiveClasspath.add(baseLocation.toOSString());
		}
		
		return effectiveClasspath;
	}
	
	// escapes a value for use inside a double-quoted XML attribute
    public static String escapeAttributeXML( final String value )
    {
        final StringBuilder sb= new StringBuilder();

        // Only &, <, " and CR, LF and TAB are replaced; > and ' pass through unchanged. For
        // example, a"b followed by a newline becomes a&quot;b&#10;. The whitespace becomes
        // character references so that XML attribute-value normalization does not turn it into
        // spaces. A null value throws NullPointerException at value.length().
        for( int i= 0; i<value.length(); i++ )
        {
            final char c= value.charAt(i);

            if( c=='&' )
            {
                sb.append("&amp;");
            }
            else if( c=='\n' )
            {
                sb.append("&#10;");
            }
            else if( c=='\r' )
            {
                sb.append("&#13;");
            }
            else if( c=='\t' )
            {
                sb.append("&#9;");
            }
            else if( c=='"' )
            {
                sb.append("&quot;");
            }
            else if( c=='<' )
            {
                sb.append("&lt;");
            }
            else
            {
                sb.append(c);
            }
        }

        return sb.toString();
    }    
}
