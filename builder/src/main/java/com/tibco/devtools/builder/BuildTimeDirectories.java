package com.tibco.devtools.builder;

/**
 * Pure data class providing holders for several used directories in the build.
 */
public class BuildTimeDirectories
{
    /**
     * Every field starts out null. The setters store values as given, with no check, so each
     * getter returns null until its setter has run.
     */
    private String source;
    private String releaseDestination;
    private String debugDestination;
    private String jarDestination;
    private String debugJarDestination;
    private String testResults;
    /**
     * The base and the full JavaDoc location are stored independently. Setting one never derives
     * or changes the other.
     */
    private String javadocOutputLocationBase;
    private String javadocOutputLocation;
    /**
     * This field backs setLogLocation and getLogLocation, even though the names differ.
     */
    private String logDestination;
    /**
     * Paths are kept as plain strings, so nothing here checks that they exist or are directories.
     */
    private String extensionLocation;

    /**
     * @param source Source location for the build to occur.
     */
    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * @param destination Destination folder for release bundle.
     */
    public void setReleaseDestination(String destination)
    {
        this.releaseDestination = destination;
    }

    /**
     * @param destination Destination folder for debug bundle.
     */
    public void setDebugDestination(String destination)
    {
        this.debugDestination = destination;
    }

    /**
     * @param destination 'jars' directory inside the release update site.
     */
    public void setJarDestination(String destination)
    {
        this.jarDestination = destination;
    }

    /**
     * @param destination 'jars' directory inside the debug update site.
     */
    public void setDebugJarDestination(String destination)
    {
        this.debugJarDestination = destination;
    }

    /**
     * @param testResults Directory for test results.
     */
    public void setTestResults(String testResults)
    {
        this.testResults = testResults;
    }

    /**
     * Sets the base directory path for JavaDoc output.
     */
    public void setJavadocOutputLocationBase(String destination)
    {
        this.javadocOutputLocationBase = destination;
    }

    /**
     * Sets the directory path for JavaDoc output.
     */
    public void setJavadocOutputLocation(String location)
    {
        this.javadocOutputLocation = location;
    }

    /**
     * Sets the directory location whre all the extensions (from external
     * products) are going to be put together.
     */
    public void setExtensionLocation(String extLoc)
    {
        this.extensionLocation = extLoc;
    }

    /**
     * Sets the directory where all logs will be created.
     */
    public void setLogLocation(String location)
    {
        // The value lands in logDestination, which is read back only through getLogLocation.
        this.logDestination = location;
    }

    /**
     * @return Source location for the build to occur.
     */
    public String getSource()
    {
        return this.source;
    }

    /**
     * @return Destination folder for release bundle.
     */
    public String getReleaseDestination()
    {
        return this.releaseDestination;
    }

    /**
     * @return Destination folder for debug bundle.
     */
    public String getDebugDestination()
    {
        return this.debugDestination;
    }

    /**
     * @return 'jars' directory inside the release update site.
     */
    public String getJarDestination()
    {
        return this.jarDestination;
    }

    /**
     * @return 'jars' directory inside the debug update site.
     */
    public String getDebugJarDestination()
    {
        return this.debugJarDestination;
    }

    /**
     * @return Directory for test results.
     */
    public String getTestResults()
    {
        return this.testResults;
    }

    /**
     * @return Base directory location for JavaDoc output.
     */
    public String getJavadocOutputLocationBase()
    {
        return javadocOutputLocationBase;
    }

    /**
     * @return Main directory location for JavaDoc output.
     */
    public String getJavadocOutputLocation()
    {
        return javadocOutputLocation;
    }

    /**
     * @return Directory for external extension products.
     */
    public String getExtensionLocation()
    {
        return extensionLocation;
    }

    /**
     * @return Directory where logs will be recorded.
     */
    public String getLogLocation()
    {
        return this.logDestination;
    }
}
