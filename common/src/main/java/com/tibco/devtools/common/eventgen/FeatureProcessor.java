package com.tibco.devtools.common.eventgen;

import com.tibco.devtools.common.LogWrapper;
import com.tibco.neo.component.ResourceResolver;
import com.tibco.neo.exception.ContainingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * FeatureProcessor is a ProjectProcessor subclass specialized for feature
 * artifacts. The base class ProjectProcessor is responsible for identifying
 * artifacts within projects, and here we recognize a feature artifact by the
 * presence of a "feature.xml" file within the artifact's base folder. This
 * is true for both checked out folder source projects and built JAR files.
 * <p>
 * This class specializes the <code>processFolderArtifact()</code> and
 * <code>processJarArtifact()</code> methods, used to process folder and JAR
 * artifacts respectively. A series of methods are also provided to notify the
 * creator of interesting events encountered within the artifact, for example
 * when a change file or feature definition is located. The subclass is
 * responsible for providing meaningful implementations of these "callback"
 * methods.
 */
public abstract class FeatureProcessor extends ProjectProcessor
{
// ---- construction
/**
 * Construct a FeatureProcessor instance.
 */
protected FeatureProcessor(LogWrapper logger)
{
    super(logger);
}

// ---- protected methods
protected void processJarArtifact(File jarFile)
{
    // The canonical path identifies this artifact in every callback and becomes the feature
    // location.
    String jarName = canonicalizePath(jarFile.getPath());
    JarFile jf = null;
    try
    {
        jf = new JarFile(jarFile);
        
        JarEntry featureEnt = jf.getJarEntry("feature.xml");
        // Only a feature.xml at the JAR root marks a feature; other JARs are skipped without any
        // callback.
        if (featureEnt == null)
        {
            return;
        }
        
        // Opened before featureStart, so no IOException can come between featureStart and
        // featureEnd.
        InputStream featureIn = jf.getInputStream(featureEnt);
        featureStart(jarName);
        
        // The resolver reads from the open JarFile, so the JarFile is closed only in the finally
        // block after parsing.
        ReleaseUnit ru = parseFeature(featureIn,
                                      new JarResourceResolver(jf));
        
        // now store the feature details
        if (ru != null)
        {
            ru.setLocation(new File(jarName).toURI());
            featureFound(jarName, ru);
        }
        
        featureEnd(jarName);
    }
    catch (IOException cannotRead)
    {
        // Logged and not rethrown.
        getLogger().log(
            LogWrapper.ERROR,
            "error reading feature jar file \"" + jarName + "\": " + cannotRead);
    }
    finally
    {
        if (jf != null)
        {
            try
            {
                jf.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}

protected void processFolderArtifact(File folder)
{
    String projectPath = canonicalizePath(folder.getPath());
    
    File featureFile = new File(folder, "feature.xml");
    if (featureFile.exists())
    {
        // The CHANGES file and build properties are handled before feature.xml is parsed, so
        // changesFileFound comes before featureFound.
        featureStart(projectPath);
        
        // grab the change file and the build properties
        processChangesFile(folder);
        processBuildProperties(folder);
        
        FileInputStream fis = null;
        
        try
        {
            fis = new FileInputStream(featureFile);
            
            ReleaseUnit ru = parseFeature(fis,
                                          new DirectoryResourceResolver(folder));
            
            // Null means parsing failed and was already logged; no featureFound is sent.
            if (ru != null)
            {
                // normalize the feature location
                ru.setLocation(new File(projectPath).toURI());
                // yup, we have a feature.
                featureFound(projectPath, ru);
            }
        }
        catch (IOException cannotRead)
        {
            getLogger().log(
                LogWrapper.ERROR,
                "could not produce feature information from \"" + projectPath + " feature.xml\": " + cannotRead);
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }
        
        // Outside the try, so featureEnd follows featureStart even when feature.xml cannot be
        // read.
        featureEnd(projectPath);
    }
}

// ---- protected callback methods
protected void changesFileFound(String projectPathName, ReleaseUnitChangesFile changesFile)
{
    // stub implementation.
}

/**
 * No-op hooks for subclasses. Per feature the order is featureStart, featureFound only if parsing
 * succeeded, then featureEnd, all with the same canonical path.
 */
protected void featureStart(String filePathName)
{
    // stub implementation.
}

protected void featureFound(String filePathName, ReleaseUnit ru)
{
    // stub implementation.
}

protected void featureEnd(String filePathName)
{
    // stub implementation.
}

// ---- private methods
private void processChangesFile(File projectRoot)
{
    String projectPath = canonicalizePath(projectRoot.getPath());
    
    File changesFile = new File(projectRoot, "CHANGES");
    if (changesFile.exists())
    {
        // we have a CHANGES file to parse, let's do it
        FileInputStream is = null;
        // Created before the try so it is still reported if loading or parsing fails partway.
        ReleaseUnitChangesFile changes = new ReleaseUnitChangesFile();
        try
        {
            // load the file as a properties object.
            Properties changesProps = new Properties();
            is = new FileInputStream(changesFile);
            // Read as a java.util.Properties file, so the ISO 8859-1 key=value format applies.
            changesProps.load(is);
            
            // parse out the real info.
            changes.parse(changesProps);
        }
        catch (Throwable cause)
        {
            // report this problem, then go on.
            getLogger().log(
                LogWrapper.ERROR,
                "error reading " + projectPath + ": " + cause);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        
        // Also called after a logged failure, with whatever was parsed before it.
        changesFileFound(projectPath, changes);
    }
}

/**
 * Returns null after logging when the XML cannot be parsed.
 */
private ReleaseUnit parseFeature(InputStream is, ResourceResolver resourceResolver)
{
    FeatureXMLParser p = new FeatureXMLParser();
    
    try
    {
        p.parse(is, resourceResolver);
        return p.getFeature();
    }
    catch (ContainingException cantParse)
    {
        // report this XML specific problem, then go on.
        getLogger().log(
            LogWrapper.ERROR,
            "error parsing feature: " + cantParse.getMessage(true, true));
        
        return null;
    }
}
    
}
