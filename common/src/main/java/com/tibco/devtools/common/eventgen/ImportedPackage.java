package com.tibco.devtools.common.eventgen;

import com.tibco.neo.model.types.VersionNumber;

// an imported package definition from a manifest.mf file

public class ImportedPackage
{
	/**
	 * Get the name of this imported package
	 */
	public String getName( )
	{
		return name;
	}

	/**
	 * Set the name of this imported package
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Get the resolution (can be null)
	 */
	public String getResolution( )
	{
		return resolution;
	}

	/**
	 * Set the resolution
	 */
	public void setResolution(String resolution)
	{
		this.resolution = resolution;
	}

	/**
	 * Get the lowest acceptable version
	 */
	public VersionNumber getRangeLow( )
	{
		return rangeLow;
	}

	/**
	 * Set the lowest acceptable version
	 */
	public void setRangeLow(VersionNumber rangeLow)
	{
		this.rangeLow = rangeLow;
	}

	/**
	 * Get the highest acceptable version (null if not applicable)
	 */
	public VersionNumber getRangeHigh( )
	{
		return rangeHigh;
	}

	/**
	 * Set the highest acceptable version (null if not applicable)
	 */
	public void setRangeHigh(VersionNumber rangeHigh)
	{
		this.rangeHigh = rangeHigh;
	}

	/**
	 * Is the rangeLow value an inclusive value?
	 */
	public boolean isLowInclusive( )
	{
		return lowInclusive;
	}

	/**
	 * Set whether the low range is inclusive
	 */
	public void setLowInclusive(boolean lowInclusive)
	{
		this.lowInclusive = lowInclusive;
	}

	/**
	 * Is the rangeHigh value an inclusive value?
	 */
	public boolean isHighInclusive( )
	{
		return highInclusive;
	}

	/**
	 * Set whether the high range is inclusive
	 */
	public void setHighInclusive(boolean highInclusive)
	{
		this.highInclusive = highInclusive;
	}

	//----------------------------------------------------------------------

	public boolean equals( Object o )
	{
		if ( o == this )
			return( true );
			
		if ( ! (o instanceof ImportedPackage) )
			return( false );
			
		// Two null upper bounds, or two null resolutions, count as equal.
		if ( ((ImportedPackage)o).name.equals( this.name ) &&
			((ImportedPackage)o).lowInclusive == this.lowInclusive &&
			((ImportedPackage)o).highInclusive == this.highInclusive &&
			((ImportedPackage)o).rangeLow.equals( this.rangeLow ) &&
			((((ImportedPackage)o).rangeHigh == null && this.rangeHigh == null)
			|| (this.rangeHigh != null && this.rangeHigh.equals(((ImportedPackage)o).rangeHigh))) &&
			(((ImportedPackage)o).resolution == null && this.resolution == null
			|| (this.resolution != null && this.resolution.equals(((ImportedPackage)o).resolution))) )
			return( true );
		
		return( false );
	}


	public int hashCode( )
	{
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false. Every field
		// hashed here is compared by equals, so equal objects hash alike.
		return ((this.name == null ? 0 : this.name.hashCode( )) ^
			(this.resolution == null ? 0 : this.resolution.hashCode( )) ^
			(this.rangeLow == null ? 0 : this.rangeLow.hashCode( )) ^
			(this.lowInclusive ? 1231 :  1237) ^
			(this.rangeHigh == null ? 0 : this.rangeHigh.hashCode( )) ^
			(this.highInclusive ? 1231 :  1237));
	}
	

	public String toString( )
	{
		StringBuffer result = new StringBuffer( );
		
		result.append( name );
		
		// Example output: "org.x [1.0.0,2.0.0) (optional)"; the default range and a mandatory
		// resolution are left out.
		if ( ! this.defaultVersionRange( ) )
		{
			result.append( ' ' );
			result.append( this.versionRangeToString( ) );
		}
		
		if ( this.resolution != null && ! this.resolution.equals( "mandatory" ) )
		{
			result.append( " (" );
			result.append( this.resolution );
			result.append( ')' );
		}
		
		return( result.toString( ) );
	}

	
	/**
	 * Return the appropriate entry for use in a manifest.mf file
	 */
	public String toManifestForm( )
	{
		// The package name with its attributes, e.g.
		// org.x;version="[1.0.0,2.0.0)";resolution:=optional. The default range with a null or
		// mandatory resolution gives the name alone.
		StringBuffer sb = new StringBuffer( );
		sb.append( name );
		
		if ( ! defaultVersionRange( ) )
		{
			sb.append( ";version=\"" );
			sb.append( this.versionRangeToString( ) );
			sb.append( '"' );
		}
		
		if ( this.resolution != null && ! this.resolution.equals( "mandatory" ) )
		{
			sb.append( ";resolution:=" );
			sb.append( this.resolution );
		}

		return( sb.toString( ) );
	}

	
	/**
	 * is the given version number in this imported package's version range?
	 */
	public boolean inRange( VersionNumber versionNumber )
	{
		// res1 <= 0 means rangeLow is at or below the given version. A null rangeHigh counts as 1,
		// so there is no upper limit. Example: [1.0.0,2.0.0) accepts 1.0.0 and 1.9.9 but not
		// 2.0.0.
		int res1 = this.rangeLow.compareTo( versionNumber );
		int res2 = this.rangeHigh != null ? this.rangeHigh.compareTo( versionNumber ) : 1;

		if ( ((this.lowInclusive && res1 <= 0) || (! this.lowInclusive && res1 < 0))
			&& ((this.highInclusive && res2 >= 0) || (! this.highInclusive && res2 > 0)) )
			return( true );
			
		return( false );
	}


	private String versionRangeToString( )
	{
		StringBuffer result = new StringBuffer( );
	
		// With no upper bound only the low version is written, so neither inclusive flag appears.
		if ( this.rangeHigh == null )
			return( this.rangeLow.toString( ) );

		result.append( this.lowInclusive ? '[' : '(' );
		result.append( this.rangeLow );
		result.append( ',' );
		result.append( this.rangeHigh );
		result.append( this.highInclusive ? ']' : ')' );
		
		return( result.toString( ) );
	}


	private boolean defaultVersionRange( )
	{
		// highInclusive plays no part in this test.
		if ( this.rangeLow.equals( ZERO_VERSION ) && this.lowInclusive &&
			this.rangeHigh == null )
			return( true );
			
		return( false );
	}


	//-----------------------------------------------------------------------

	private static final VersionNumber ZERO_VERSION = new VersionNumber( 0, 0, 0, null );

	
	private String name;
	private String resolution;
	/**
	 * Defaults describe 0.0.0 inclusive with no upper bound, the range that toString and
	 * toManifestForm omit.
	 */
	private VersionNumber rangeLow = ZERO_VERSION;
	private VersionNumber rangeHigh = null;
	private boolean lowInclusive = true;
	private boolean highInclusive = false;
}

// ---------------------------------------END OF FILE--------------------------------------------
