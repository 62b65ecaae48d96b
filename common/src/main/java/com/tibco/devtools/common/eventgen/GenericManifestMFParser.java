/*
 * Reads the main headers of an OSGi-style manifest from a UTF-8 stream, a java.util.jar.Manifest
 * or a name/value map, keeps the recognised header values in fields, then decodes them and reports
 * each element to protected hooks that subclasses override. Every public parse runs the same
 * order: clearProperties, preParse, one parseManifest overload to fill the fields,
 * processManifest, then postParse. Problems that are not fatal are collected under one
 * ContainingException root through addException, and processManifest throws that root at the end,
 * so postParse is skipped whenever anything was recorded. All state lives in instance fields, so
 * an instance handles one parse at a time.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.neo.component.ResourceResolver;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Parser for manifest.mf files (and other files in the same format)
 * This parser implements the parsing perform only.  Detected elements
 * are returned to the server via protected "found" methods in this
 * class.
 */
abstract public class GenericManifestMFParser
{
	/**
	 * Header names, compared ignoring case in analyzeManifestEntry.
	 */
	private static final String BUNDLE_DESCRIPTION = "Bundle-Description";
	private static final String BUNDLE_LOCALIZATION = "Bundle-Localization";
	private static final String BUNDLE_NAME = "Bundle-Name";
	private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
	private static final String BUNDLE_VENDOR = "Bundle-Vendor";
	private static final String BUNDLE_VERSION = "Bundle-Version";
	/**
	 * Attribute and directive names inside a clause, matched as case-insensitive prefixes with
	 * regionMatches.
	 */
	private static final String VERSION = "version";
	private static final String USES = "uses";
	private static final String VISIBILITY = "Visibility";
	private static final String RESOLUTION = "Resolution";
	private static final String DYNAMIC_IMPORT_PACKAGE = "DynamicImport-Package";
	private static final String EXPORT_PACKAGE = "Export-Package";
	private static final String FRAGMENT_HOST = "Fragment-Host";
	private static final String IMPORT_PACKAGE = "Import-Package";
	private static final String REQUIRE_BUNDLE = "Require-Bundle";
	private static final String BUNDLE_CLASSPATH = "Bundle-Classpath";
	
	/**
	 * Resource path handed to the resolver when the manifest has no Bundle-Localization header.
	 */
	private static final String DEFAULT_BUNDLE_LOCALIZATION = "OSGI-INF/l10n/bundle";

	// accumulation variables
	private ContainingException exceptionRoot;
	/**
	 * Null until processManifest knows the symbolic name; addException uses it to pick between the
	 * generic and the bundle-named root message.
	 */
	private String componentID;
	
	// values of manifest attributes
	private String bundleDescription;
	/**
	 * Each field holds the raw text of its header, or null when the header is absent; a repeated
	 * header overwrites the earlier value.
	 */
	private String bundleLocalization;
	private String bundleName;
	private String bundleSymbolicName;
	private String bundleVendor;
	private String bundleVersion;
	private String dynamicImportPackage;
	private String exportPackage;
	private String fragmentHost;
	private String importPackage;
	private String requireBundle;
	private String bundleClassPath;

	//---------------------------------------------------------------------

	/**
	 * Parse the given manifest stream and report the elements found
	 * through the callback methods
	 */
	public void parse(
		InputStream manifestMFStream,
		ResourceResolver resourceResolver) throws ContainingException {
		
		// Resets fields and collected exceptions so nothing from an earlier parse on this instance
		// leaks into this one.
		clearProperties( );
			
		preParse( );
		
		parseManifest(manifestMFStream);
		// May throw the collected exceptions, in which case postParse is not called.
		processManifest( resourceResolver );
		
		postParse( );
	}
	

	/**
	 * Parse the given manifest and report the elements found
	 * through the callback methods
	 */
	public void parse(
		Manifest manifest,
		ResourceResolver resourceResolver ) throws ContainingException {
		
		clearProperties( );
		
		preParse( );
		
		parseManifest( manifest );
		processManifest( resourceResolver );
		
		postParse( );
	}


	/**
	 * Keys are header names and values are raw header values; nothing is unfolded, so values must
	 * already be on one logical line.
	 */
	public void parse(
		Map<String, String> nameValuePairMap,
		ResourceResolver resourceResolver) throws ContainingException {
		
		clearProperties( );
		
		preParse( );
		
		parseManifest( nameValuePairMap );
		processManifest( resourceResolver );
		
		postParse( );
	}
	
	//----------------------------------------------------------------------

	//
	// Callback methods.  These methods are used to notify the server when
	// an element of interest is encountered in the manifest.mf file.  None
	// of these methods is abstract; subclasses should override any methods
	// of interest.
	//
	
	protected void preParse( )
	{
	}


	/**
	 * Runs only when processManifest finishes without any recorded problem.
	 */
	protected void postParse( )
	{
	}


	/**
	 * Receives the symbolic name with everything from the first ';' on removed.
	 */
	protected void foundBundleSymbolicName( String symbolicName )
	{
	}


	/**
	 * Receives the translated value when a resolver was given, otherwise the raw header text; the
	 * same holds for description and vendor.
	 */
	protected void foundBundleName( String bundleName )
	{
	}


	protected void foundBundleDescription( String bundleDescription )
	{
	}


	protected void foundBundleVendor( String vendor )
	{
	}


	/**
	 * Only the low end of the version range is passed; usesPackages is null when the clause has no
	 * uses directive.
	 */
	protected void foundExportPackageElement(
		String packageName, String version, List<String> usesPackages)
	{
	}
	

	/**
	 * Called once per package name in a clause; without a version attribute the range is "0.0.0"
	 * inclusive with a null, exclusive high end, and resolution defaults to "mandatory".
	 */
	protected void foundImportPackageElement(
		String name, String rangeLow, boolean lowInclusive,
		String rangeHigh, boolean highInclusive,
		String resolution )
	{
	}


	/**
	 * Same range rules as imports, but no resolution is passed.
	 */
	protected void foundDynamicImportPackageElement(
		String name, String rangeLow, boolean lowInclusive,
		String rangeHigh, boolean highInclusive )
	{
	}

	/**
	 * Receives the class path entries with attributes stripped, as built by classPathToList.
	 */
	protected void foundBundleClassPath( List<String> list )
	{
	}


	/**
	 * Called only when the header is present, not for the default path.
	 */
	protected void foundBundleLocalization( String bundleLocalization )
	{
	}


	protected void foundBundleVersion( String version )
	{
	}


	/**
	 * Resolution defaults to "mandatory" and visibility to "private" when absent or not written as
	 * name:=value.
	 */
	protected void foundFragmentHost(
		String targetSymbolicName, String resolution, String visibility,
		String rangeLow, boolean lowInclusive, String rangeHigh, boolean highInclusive )
	{
	}
	

	/**
	 * Called once per comma-separated Require-Bundle clause that parses.
	 */
	protected void foundBundleRequiresElement(
		String targetPlugin, String resolution, String visibility,
		String rangeLow, boolean lowInclusive, String rangeHigh, boolean highInclusive )
	{
	}

	
	/**
	 * Add a non-fatal exception to the list of exceptions to be
	 * reported when parsing is finished.  The given exception will
	 * be added "in-line" at the time it was encountered.
	 */
	protected void addException( Exception e )
	{
		// The root is created lazily on the first problem; before the symbolic name is known the
		// generic message is used.
		if ( exceptionRoot == null )
		{
			if ( componentID == null )
				exceptionRoot
					= new ContainingException( EventgenMessageBundle.MANIFEST_PARSER_PARSE_ERROR_1 );
			else
				exceptionRoot
					= new ContainingException( EventgenMessageBundle.MANIFEST_PARSER_PARSE_ERROR_2,
						new Object[]{ componentID } );
		}
		
		// A ContainingException is flattened: its children join the root directly and its own
		// message is not kept.
		if ( e instanceof ContainingException )
			exceptionRoot.addChildren( ((ContainingException)e).getChildren( ) );
		else
			exceptionRoot.addChild( e );
	}
	
	
	//----------------------------------------------------------------------

	private void clearProperties( )
	{
		exceptionRoot = null;
		componentID = null;
		
		bundleDescription = null;
		bundleLocalization = null;
		bundleName = null;
		bundleSymbolicName = null;
		bundleVendor = null;
		bundleVersion = null;
		dynamicImportPackage = null;
		exportPackage = null;
		fragmentHost = null;
		importPackage = null;
		requireBundle = null;
		bundleClassPath = null;
	}


	private void parseManifest( InputStream manifestStream )
		throws ContainingException
	{
		// Closing this reader in the finally block also closes the caller's stream.
		BufferedReader bufReader = new BufferedReader( new InputStreamReader( manifestStream, StandardCharsets.UTF_8 ) );

		String currentLine = null;

		try
		{
			String line;
			// Reading stops at the first empty line, the end of the main section, so per-entry
			// sections are never seen.
			while ( (line=bufReader.readLine()) != null && line.length( ) > 0 )
			{
				// A leading space marks a continuation; that single space is dropped and the rest
				// appended directly, so "Import-Package: org.a,or" followed by " g.b" yields
				// "org.a,org.b".
				if ( line.charAt( 0 ) == ' ' )
				{
					if ( currentLine == null )
					{
						// A continuation before any entry is recorded and thrown at once, since
						// nothing has been read yet.
						addException( new IOException(
							EventgenMessageBundle.MANIFEST_PARSER_INVALID_LINE_CONTINUATION.format( ) ) );
						throw exceptionRoot;
					}
					
					currentLine = currentLine + line.substring( 1 );
				}
				else
				{
					// analyze the previous currentLine...
					if ( currentLine != null )
					{
						int idx;
						
						// Name and value must be separated by ": "; the error quotes at most the
						// first 12 characters, e.g. "Bundle-Name:x" fails and shows
						// "Bundle-Name:".
						if ( (idx=currentLine.indexOf( ": " )) == -1 )
							throw new IOException( EventgenMessageBundle.MANIFEST_PARSER_MALFORMED_MANIFEST_LINE.format(
								currentLine.substring( 0, Math.min( 12, currentLine.length( ) ) ) ) );

						// Splits at the first ": ", so the value may itself contain ": ".
						String name = currentLine.substring( 0, idx );
						String value = currentLine.substring( idx + 2 );
							
						analyzeManifestEntry( name, value );
					}

					// The previous entry is analysed only when a new one starts, because
					// continuation lines may still follow it.
					currentLine = line;
				}
			}

			// process the last currentLine
			if ( currentLine != null )
			{
				int idx;
				
				if ( (idx=currentLine.indexOf( ": " )) == -1 )
					throw new IOException( EventgenMessageBundle.MANIFEST_PARSER_MALFORMED_MANIFEST_LINE.format(
						currentLine.substring( 0, Math.min( 12, currentLine.length( ) ) ) ) );

				String name = currentLine.substring( 0, idx );
				String value = currentLine.substring( idx + 2 );
					
				analyzeManifestEntry( name, value );
			}
		}
		catch ( IOException e )
		{
			// Read failures and malformed lines are rethrown at once under the generic message,
			// not collected.
			throw new ContainingException( EventgenMessageBundle.MANIFEST_PARSER_PARSE_ERROR_1, e );
		}
		finally
		{
			// Close failures are ignored so they cannot hide the parse result.
			try { bufReader.close( ); }
			catch ( IOException e ) {}
		}
	}


	/**
	 * Only main attributes are read; the Manifest class has already joined continuation lines.
	 */
	private void parseManifest( Manifest manifest )
	{
		Attributes attributes = manifest.getMainAttributes( );
		if ( attributes != null )
		{
			Iterator<Map.Entry<Object, Object>> iter = attributes.entrySet( ).iterator( );
			while ( iter.hasNext( ) )
			{
				Map.Entry<Object, Object> entry = iter.next( );
				analyzeManifestEntry( ((Attributes.Name)entry.getKey( )).toString( ), (String)entry.getValue( ) );
			}
		}
	}


	private void parseManifest( Map<String, String> nameValuePairMap )
	{
		Iterator<Map.Entry<String, String>> iter = nameValuePairMap.entrySet( ).iterator( );
		while ( iter.hasNext( ) )
		{
			Map.Entry<String, String> entry = iter.next( );
			analyzeManifestEntry( entry.getKey( ), entry.getValue( ) );
		}
	}

	
	/**
	 * Unrecognised headers are ignored.
	 */
	private void analyzeManifestEntry( String name, String value )
	{
		if ( name.equalsIgnoreCase( BUNDLE_DESCRIPTION ) )
			bundleDescription = value;
		else if ( name.equalsIgnoreCase( BUNDLE_LOCALIZATION ) )
			bundleLocalization = value;
		else if ( name.equalsIgnoreCase( BUNDLE_NAME ) )
			bundleName = value;
		else if ( name.equalsIgnoreCase( BUNDLE_SYMBOLIC_NAME ) )
			bundleSymbolicName = value;
		else if ( name.equalsIgnoreCase( BUNDLE_VENDOR ) )
			bundleVendor = value;
		else if ( name.equalsIgnoreCase( BUNDLE_VERSION ) )
			bundleVersion = value;
		else if ( name.equalsIgnoreCase( DYNAMIC_IMPORT_PACKAGE ) )
			dynamicImportPackage = value;
		else if ( name.equalsIgnoreCase( EXPORT_PACKAGE ) )
			exportPackage = value;
		else if ( name.equalsIgnoreCase( FRAGMENT_HOST ) )
			fragmentHost = value;
		else if ( name.equalsIgnoreCase( IMPORT_PACKAGE ) )
			importPackage = value;
		else if ( name.equalsIgnoreCase( REQUIRE_BUNDLE ) )
			requireBundle = value;
		else if ( name.equalsIgnoreCase( BUNDLE_CLASSPATH ) )
			bundleClassPath = value;
	}


	/**
	 * One comma-separated clause of a package header; several names may share its attributes, e.g.
	 * "org.a;org.b;version=1.0" lists org.a and org.b.
	 */
	private class PackageState
	{
		public List<String> usesPackages;
		public String resolution;
		public List<String> packageNames;
		public VersionRangeState versionRange;
	}
	
	private class BundleDependencyState
	{
		public String symbolicName;
		public String resolution;
		public String visibility;
		public VersionRangeState versionRange;
	}

	/**
	 * A null rangeHigh means no upper bound.
	 */
	private class VersionRangeState
	{
		public String rangeLow;
		public boolean isLowInclusive;
		public String rangeHigh;
		public boolean isHighInclusive;
	}

	private void processManifest(
		ResourceResolver resourceResolver )
	throws ContainingException
	{
		// Without a symbolic name nothing is reported and nothing is thrown, not even for a
		// missing Bundle-Version.
		if ( bundleSymbolicName == null )
			return;
			
		// Set before any hook runs so later problems are reported under this bundle's name.
		componentID = makeComponentID( bundleSymbolicName );
		
		foundBundleSymbolicName(componentID);

		String bundleLocalizationResourcePath;
		if ( bundleLocalization == null )
		{
			bundleLocalizationResourcePath = DEFAULT_BUNDLE_LOCALIZATION;
		}
		else
		{
			bundleLocalizationResourcePath = bundleLocalization;
			foundBundleLocalization(bundleLocalization);
		}
		
		// For each localized string, see if we have a translation
		// and pass the foundXXXX() method either the translated
		// string or the default string
		
		if ( resourceResolver != null )
			resourceResolver.loadResources( bundleLocalizationResourcePath );
		
		// The raw header text is used as the key for translation.
		if ( bundleDescription != null )
			foundBundleDescription(
				resourceResolver == null ? bundleDescription :
					resourceResolver.translate( bundleLocalizationResourcePath, bundleDescription ) );

		if ( bundleName != null )
			foundBundleName(
				resourceResolver == null ? bundleName :
					resourceResolver.translate( bundleLocalizationResourcePath, bundleName ) );

		if ( bundleVendor != null )
			foundBundleVendor(
				resourceResolver == null ? bundleVendor :
					resourceResolver.translate( bundleLocalizationResourcePath, bundleVendor ) );

		if ( dynamicImportPackage != null )
		{
			// The header is split on commas outside quotes; clauses for which parsePackage returns
			// null are skipped, their problem already recorded.
			Iterator<String> iter = stringToList( dynamicImportPackage ).iterator( );
			while ( iter.hasNext( ) )
			{
				String depStr = iter.next( );
				PackageState res = parsePackage( depStr );
				if ( res != null )
					for ( String packageName : res.packageNames )
						foundDynamicImportPackageElement(
							packageName,
							res.versionRange.rangeLow,
							res.versionRange.isLowInclusive,
							res.versionRange.rangeHigh,
							res.versionRange.isHighInclusive);
			}
		}
		
		if ( exportPackage != null )
		{
			Iterator<String> iter = stringToList( exportPackage ).iterator( );
			while ( iter.hasNext( ) )
			{
				String depStr = iter.next( );
				PackageState res = parsePackage( depStr );
				if ( res != null )
					for ( String packageName : res.packageNames )
						foundExportPackageElement( packageName, res.versionRange.rangeLow, res.usesPackages );
			}
		}
		
		if (bundleClassPath != null)
		{
			// process the classpath entries
			foundBundleClassPath(classPathToList(bundleClassPath));
		}

		if ( fragmentHost != null )
		{
			// Fragment-Host is treated as a single clause and not split on commas.
			BundleDependencyState res = parseDependency( fragmentHost );
			if ( res != null )
				foundFragmentHost(
					res.symbolicName, res.resolution, res.visibility,
					res.versionRange.rangeLow, res.versionRange.isLowInclusive,
					res.versionRange.rangeHigh, res.versionRange.isHighInclusive );
		}
		
		if (importPackage != null)
		{
			Iterator<String> iter = stringToList( importPackage ).iterator( );
			while ( iter.hasNext( ) )
			{
				String depStr = iter.next( );
			
				PackageState res = parsePackage( depStr );
				if ( res != null )
					for ( String packageName : res.packageNames )
						foundImportPackageElement(
							packageName,
							res.versionRange.rangeLow, res.versionRange.isLowInclusive,
							res.versionRange.rangeHigh, res.versionRange.isHighInclusive,
							res.resolution );
			}
		}
			
		// A missing Bundle-Version is recorded rather than thrown, so the remaining headers are
		// still reported.
		if ( bundleVersion == null )
			addException( new BaseException( EventgenMessageBundle.MANIFEST_PARSER_MISSING_KEY,
				new Object[]{ BUNDLE_VERSION } ) );
		else
			foundBundleVersion(bundleVersion);
		
		if ( requireBundle != null )
		{
			Iterator<String> iter = stringToList( requireBundle ).iterator( );
			while ( iter.hasNext( ) )
			{
				String depStr = iter.next( );
				BundleDependencyState res = parseDependency( depStr );
				if ( res != null )
					foundBundleRequiresElement(
						res.symbolicName, res.resolution, res.visibility,
						res.versionRange.rangeLow, res.versionRange.isLowInclusive,
						res.versionRange.rangeHigh, res.versionRange.isHighInclusive );
			}
		}
		
		// Everything recorded during this pass is thrown together here.
		if ( exceptionRoot != null )
			throw exceptionRoot;
	}
	

	/**
	 * Example: "lib/a.jar;lib/b.jar;x=y, c.jar" gives [lib/a.jar, lib/b.jar, c.jar]; names are cut
	 * at each ';', and the segment holding the first '=' and anything after it is dropped.
	 */
	private List<String> classPathToList( String listString )
	{
		List<String> list = new ArrayList<String>( );

		Iterator<String> iter = stringToList( listString ).iterator( );
		
		// strip out anything between ; and = if present

		while ( iter.hasNext( ) )
		{
			String packageSpec = iter.next( );
			
			int start = 0;
			int j;
			for ( j=0; j < packageSpec.length( ); j++ )
			{
				if ( packageSpec.charAt( j ) == '=' )
					break;
					
				if ( packageSpec.charAt( j ) == ';' )
				{
					list.add( packageSpec.substring( start, j ).trim( ) );
					start = j+1;
				}
			}
			
			// add remainder unless it is an attribute
			if ( j >= packageSpec.length( ) )
				list.add( packageSpec.substring( start ).trim( ) );
		}
		
		return( list );
	}

	
	private BundleDependencyState parseDependency( String dependencyExpr )
	{
		// Splits on ';' with surrounding spaces trimmed; the first part is the target name, later
		// parts are attributes and directives.
		String [] dependencyParts = dependencyExpr.split( "\\s*;\\s*" );
		if ( dependencyParts.length == 0 )
			return( null );

		BundleDependencyState dep = new BundleDependencyState( );
		
		dep.symbolicName = dependencyParts[ 0 ];
		
		String [] versionRangeParts = null;
		String [] visibility = null;
		String [] resolution = null;
		for ( int i=1; i < dependencyParts.length; i++ )
		{			
			// Example "org.x;bundle-version=\"[1.0,2.0)\";resolution:=optional" gives org.x,
			// optional, private, low 1.0 inclusive, high 2.0 exclusive.
			if ( dependencyParts[ i ].regionMatches( true, 0, BUNDLE_VERSION, 0, BUNDLE_VERSION.length( ) ) )
				versionRangeParts = dependencyParts[i].split( "\\s*=\\s*" );
			else if ( dependencyParts[i].regionMatches( true, 0, VISIBILITY, 0, VISIBILITY.length( ) ) )
				visibility = dependencyParts[i].split( "\\s*:=\\s*" );
			else if ( dependencyParts[i].regionMatches( true, 0, RESOLUTION, 0, RESOLUTION.length( ) ) )
				resolution = dependencyParts[i].split( "\\s*:=\\s*" );
		}
		
		if ( resolution != null && resolution.length == 2 )
			dep.resolution = resolution[1];
		else
			dep.resolution = "mandatory";

		if ( visibility != null && visibility.length == 2 )
			dep.visibility = visibility[1];
		else
			dep.visibility = "private";
			
		// A bad version drops the whole dependency; with no version attribute the default range
		// applies.
		if ( (dep.versionRange=parseVersionRangeParts( versionRangeParts, dependencyExpr )) == null )
			return( null );

		return( dep );
	}


	private PackageState parsePackage( String pkgExpr )
	{
		// Parts without '=' are package names; attributes (and ':=' directives, which also contain
		// '=') follow.
		String [] exprParts = pkgExpr.split( "\\s*;\\s*" );

		PackageState ps = new PackageState( );

		String[] resolution = null;
		ps.packageNames = new ArrayList<String>( );
		for ( int i=0; i < exprParts.length; i++ )
		{
			if ( exprParts[ i ].indexOf( '=' ) == -1 )
			{
				// explict package names may exist before any attributes
				ps.packageNames.add( exprParts[ i ].trim( ) );
			}
			else if ( exprParts[ i ].regionMatches( true, 0, VERSION, 0, VERSION.length( ) ) )
			{
				// A bad version drops the whole clause; the problem is already recorded.
				if ( (ps.versionRange=parseVersionRangeParts( exprParts[i].split( "\\s*=\\s*" ), pkgExpr )) == null )
					return( null );
			}
			else if ( exprParts[ i ].regionMatches( true, 0, RESOLUTION, 0, RESOLUTION.length( ) ) )
			{
				resolution = exprParts[i].split( "\\s*:=\\s*" );
			}
			else if ( exprParts[ i ].regionMatches( true, 0, USES, 0, USES.length( ) ) )
			{
				String [] usesParts = exprParts[i].split( "\\s*:=\\s*" );
				// uses must be written as uses:=value; otherwise the clause is recorded as invalid
				// and dropped.
				if ( usesParts == null || usesParts.length != 2 )
				{
					addException( new BaseException( EventgenMessageBundle.MANIFEST_PARSER_INVALID_USES,
						new Object[]{ pkgExpr, exprParts[i] } ) );
					return( null );
				}

				// Strips surrounding quotes: "\"org.a,org.b\"" gives org.a and org.b; with only an
				// opening quote, everything after it is kept.
				int len = usesParts[1].length( );
				int start = 0;
				int end = len - 1;
				if ( usesParts[1].charAt( 0 ) == '"' )
				{
					if ( usesParts[1].charAt( end ) != '"' )
						end++;
					end--;
					
					start++;
				}
				
				ps.usesPackages = stringToList(
					usesParts[1].substring( start, end + 1 ) );
			}
		}
		
		if ( resolution != null && resolution.length == 2 )
			ps.resolution = resolution[1];
		else
			ps.resolution = "mandatory";

		// Fills in the default range when the clause has no version attribute.
		if ( ps.versionRange == null )
			ps.versionRange = parseVersionRangeParts( null, pkgExpr );

		return( ps );
	}


	private VersionRangeState parseVersionRangeParts( String[] depVersion, String dependencyExpr )
	{
		VersionRangeState versionRange = new VersionRangeState( );
		
		// No version attribute: the range is 0.0.0 inclusive with no upper bound.
		if ( depVersion == null )
		{
			versionRange.rangeLow = "0.0.0";
			versionRange.isLowInclusive = true;
			versionRange.isHighInclusive = false;

			return( versionRange );
		}

		// The attribute had no value after '=', e.g. "version=", which splits to one part.
		if ( depVersion.length == 1 )
		{
			addException( new BaseException( EventgenMessageBundle.MANIFEST_PARSER_MISSING_VERSION,
				new Object[]{ dependencyExpr } ) );
			return( null );
		}
		
		String versionStr = depVersion[ 1 ];
		
		// strip off the quotes (if present) around the version number
		int len = versionStr.length( );
		int start = 0;
		int end = len - 1;
		// Quote handling matches the uses directive: start skips an opening quote, and end skips a
		// closing quote only when one is present.
		if ( versionStr.charAt( 0 ) == '"' )
		{
			if ( versionStr.charAt( end ) != '"' )
				end++;
			end--;
			
			start++;
		}
		
		// A range needs at least five characters inside any quotes, e.g. "[1,2)", and must start
		// with '[' or '(' and end with ')' or ']'; anything else is read as a single minimum
		// version.
		if ( len >= 5 + (start == 0 ? 0 : 1) + (end == len -1 ? 0 : 1)
			&& (versionStr.charAt( start ) == '[' || versionStr.charAt( start ) == '(')
			&& (versionStr.charAt( end ) == ')' || versionStr.charAt( end ) == ']') )
		{
			versionRange.isLowInclusive = versionStr.charAt( start ) == '[';
			versionRange.isHighInclusive = versionStr.charAt( end ) == ']';

			int idx;
			if ( (idx=versionStr.indexOf( ',' )) == -1 )
			{
				addException( new BaseException( EventgenMessageBundle.MANIFEST_PARSER_INVALID_VERSION2,
					new Object[]{ dependencyExpr, versionStr } ) );
				return( null );
			}
			
			// "[1.0.0,2.0.0)" gives low "1.0.0" inclusive and high "2.0.0" exclusive; the bracket
			// at end is left out by substring.
			versionRange.rangeLow = versionStr.substring( start + 1, idx ).trim( );
			versionRange.rangeHigh = versionStr.substring( idx + 1, end ).trim( );
		}
		else
		{
			// A single version such as "1.2" means 1.2 or later: inclusive low, no high.
			versionRange.rangeLow = versionStr.substring( start, end + 1 ).trim( );
			versionRange.isLowInclusive = true;
			versionRange.isHighInclusive = false;
		}
		
		return( versionRange );
	}

	
	/**
	 * Quotes stay in the items, and a quote preceded by a backslash does not close the quoted run;
	 * an empty input yields one empty item.
	 */
	private static List<String> stringToList( String listString )
	{
		List<String> result = new ArrayList<String>( );

		// split out on a comma if not in quotes
		
		boolean inQuote = false;
		int start = 0;
		for ( int i=0; i<listString.length( ); i++ )
		{
			char c = listString.charAt( i );

			if ( c == '"' )
			{
				if ( ! inQuote )
					inQuote = true;
					
				// check for escaped '"'
				else if ( inQuote && listString.charAt(i-1) != '\\' )
					inQuote = false;
			}
			
			else if ( ! inQuote && c == ',' )
			{
				// Example: "a;version=\"[1,2)\",b" splits into a;version="[1,2)" and b, since the
				// comma inside the quotes is kept.
				result.add( listString.substring(start, i).trim( ) );
				start = i+1;
			}
		}
		
		result.add( listString.substring( start ).trim( ) );
		
		return( result );
	}


	/**
	 * Return the component ID: the symbolic name without its attributes.
	 */
	private static String makeComponentID( String value )
	{
		// Example: "org.x;singleton:=true" gives "org.x".
		String [] nameParts = value.split( "\\s*;\\s*" );
		if ( nameParts.length == 0 )
			throw new IllegalArgumentException( );

		return( nameParts[ 0 ] );
	}
	

}

// -----------------------------END-OF-FILE-------------------------------
