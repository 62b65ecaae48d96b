/*
 * Holds the directory paths for one build as plain strings, each stored and read back through its
 * own setter and getter. Nothing checks, derives or joins them. Every field stays null until its
 * setter is called, so callers must set a path before they read it.
 */
package com.tibco.devtools.builder.deprecated;

/**
 * Datatructure to capture the information about the directories required for the build-time.
 * 
 */
public class BuildTimeDirectories
{
	private String source;

	private String releaseDestination;

	private String debugDestination;

	private String jarDestination;

	private String debugJarDestination;

	private String testResults;
	
	/**
	 * Stored apart from javadocOutputLocation: setting one never updates the other.
	 */
	private String javadocOutputLocationBase;
	
	private String javadocOutputLocation;

	/**
	 * Written by setLogLocation and read by getLogLocation, even though the field is named
	 * differently.
	 */
	private String logDestination;
	
	/**
	 * Like the other fields, this is just a string. Nothing here checks that the directory exists.
	 */
	private String extensionLocation;
	

	/* Getters and Setters */

	public void setSource(String source)
	{
		this.source = source;
	}

	public void setReleaseDestination(String destination)
	{
		this.releaseDestination = destination;
	}

	public void setDebugDestination(String destination)
	{
		this.debugDestination = destination;
	}

	public void setJarDestination(String destination)
	{
		this.jarDestination = destination;
	}

	public void setDebugJarDestination(String destination)
	{
		this.debugJarDestination = destination;
	}

	public void setTestResults(String testResults)
	{
		this.testResults = testResults;
	}
	
	public void setJavadocOutputLocationBase(String destination)
	{
		this.javadocOutputLocationBase = destination;		
	}
	
	public void setJavadocOutputLocation(String location)
	{
		this.javadocOutputLocation = location;
	}	
	public void setExtensionLocation(String extLoc)
	{
		this.extensionLocation = extLoc;
	}
	
	/**
	 * Stores into logDestination. It is the only setter whose name differs from the field it
	 * writes.
	 */
	public void setLogLocation(String location)
	{
		this.logDestination = location;
	}

	public String getSource()
	{
		return source;
	}

	public String getReleaseDestination()
	{
		return releaseDestination;
	}

	public String getDebugDestination()
	{
		return debugDestination;
	}

	public String getJarDestination()
	{
		return jarDestination;
	}

	public String getDebugJarDestination() {
		return debugJarDestination;
	}

	public String getTestResults()
	{
		return testResults;
	}	
	
	public String getJavadocOutputLocationBase()
	{
		return javadocOutputLocationBase;
	}		
		
	public String getJavadocOutputLocation()
	{
		return javadocOutputLocation;
	}

	public String getExtensionLocation()
	{
		return extensionLocation;
	}
	
	public String getLogLocation()
	{
		return logDestination;
	}	

}
