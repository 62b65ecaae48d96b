/*
 * Produces an Ant build script that assembles an Eclipse feature from a BuildConfiguration.
 * initialize stores the configuration and generate does the work. generate resolves the build-time
 * site and lets PDE's FeatureBuildScriptGenerator write per-element build.xml files. It then
 * prints into the FeatureData script an "assemble" target that calls their gather.bin.parts
 * targets and jars features and bundles into debug and release update-site folders, followed by
 * optional javadoc and test steps and a "clean" target. FeatureData is the shared state: it
 * carries the script, the unpack bundle ids, the javadoc data and the test scripts. The prologue
 * must be printed before the targets and the epilogue after them, since the epilogue closes every
 * script.
 */
package com.tibco.devtools.builder.deprecated;

import com.tibco.devtools.builder.AssemblyConstants;
import com.tibco.devtools.builder.BuildConfiguration;
import com.tibco.devtools.builder.UnsatisfiedDependencyException;
import com.tibco.devtools.builder.generators.SupportedObfuscator;
import com.tibco.devtools.builder.utilities.FeatureType;
import com.tibco.devtools.builder.utilities.LogLevel;
import com.tibco.devtools.builder.utilities.ObfuscationStyle;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.osgi.service.resolver.StateHelper;
import org.eclipse.osgi.service.resolver.VersionConstraint;
import org.eclipse.pde.internal.build.Config;
import org.eclipse.pde.internal.build.SourceFeatureInformation;
import org.eclipse.pde.internal.build.Utils;
import org.eclipse.pde.internal.build.ant.AntScript;
import org.eclipse.pde.internal.build.ant.FileSet;
import org.eclipse.pde.internal.build.builder.FeatureBuildScriptGenerator;
import org.eclipse.pde.internal.build.site.BuildTimeFeature;
import org.eclipse.pde.internal.build.site.BuildTimeSite;
import org.eclipse.pde.internal.build.site.BuildTimeSiteFactory;
import org.eclipse.pde.internal.build.site.PDEState;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.PluginEntry;
import org.eclipse.update.core.VersionedIdentifier;
import org.osgi.framework.Version;

public class BuildScriptGenerator implements AssemblyConstants {

    /**
     * Assigned only by initialize and read by every generating method, so initialize has to run
     * before generate or the first dereference in generate fails.
     */
    private BuildConfiguration m_buildConfiguration;

    public void initialize(final BuildConfiguration bc) {
        m_buildConfiguration = bc;        
    }

    /**
     * Order matters: the build.xml files, the feature lookup and the unpack ids must exist before
     * the assemble target is printed. Plugin steps follow the feature steps because they read the
     * unpack ids those steps record.
     */
    public void generate() throws CoreException, IOException {

        PrintStream os = System.out;
        // One FeatureData per run; its script, test scripts and javadoc data are filled by the
        // methods below and closed in generateEpilogue.
        FeatureData featureData = new FeatureData(m_buildConfiguration);

        // The installed base location is set statically on BuildTimeSiteFactory before the site is
        // created from the FeatureData factory a few steps later.
        BuildTimeSiteFactory.setInstalledBaseSite(m_buildConfiguration.getEclipseLocation().getCanonicalPath());
        FeatureBuildScriptGenerator tempGen = new FeatureBuildScriptGenerator();

        tempGen.setWorkingDirectory(m_buildConfiguration.getSourceLocation().getCanonicalPath());

        BuildTimeSite buildTimeSite = (BuildTimeSite) featureData.getBTSFactory().createSite();

        // Prints nothing unless the log level is VERBOSE.
        displayDependencies(os, buildTimeSite);

        // Runs before the feature loop, whose build.xml existence check and ant calls refer to the
        // scripts this step writes.
        generateBuildScripts(featureData);

        // findFeature must precede every getFeature call, starting with the version parse on the
        // next line.
        featureData.findFeature(buildTimeSite);

        // Parsed once and reused to build the auxiliary feature folder name; a version string that
        // OSGi cannot parse throws IllegalArgumentException here.
        Version version = new Version(featureData.getFeature().getFeatureVersion());

        AntScript antScript =  featureData.getScript();

        // Need ant scripts and target names for test feature
        if (m_buildConfiguration.getFeatureType() == FeatureType.TEST) {
            // Each test script gets a project with an open units-test target; test plugins later
            // append to the published one, and generateEpilogue closes both.
            featureData.getTestData().setTestFeature();
            AntScript testScript = featureData.getTestData().getInternalTestsScript();
            generateTestFeatureScript(testScript, featureData);
            testScript = featureData.getTestData().getPublishedTestsScript();
            generateTestFeatureScript(testScript, featureData);
        }

        // Opens the project and the assemble target; that target stays open through the feature
        // and plugin steps until printTargetEnd below.
        generatePrologue(featureData.getFeature(), antScript);
        antScript.printTargetDeclaration("assemble", null, null, null, null);

        IPath debugPath = new Path(m_buildConfiguration.getDebugDestination().getCanonicalPath());
        IPath releasePath = new Path(m_buildConfiguration.getReleaseDestination().getCanonicalPath());

        // Both jar destinations get plugins and features subfolders created by the script before
        // anything is zipped into them.
        IPath jarDebugPath =  prepareUpdateSite(antScript, m_buildConfiguration.getDebugJarDestination().getCanonicalPath());
        IPath jarReleasePath = prepareUpdateSite(antScript, m_buildConfiguration.getReleaseJarDestination().getCanonicalPath());

        IFeature[] features = (IFeature[]) featureData.getAssemblyInformation().getFeatures(Config.genericConfig()).toArray(new IFeature[0]);
        for (int i = 0; i < features.length; i++) {

            // All unresolved plugin entries of the feature are collected first, so the exception
            // reports every problem at once rather than only the first.
            StringBuffer errors = checkFeatureDependencies(features[i], buildTimeSite);
            if (errors.length() > 0)
                throw new UnsatisfiedDependencyException(errors.toString());

            // feature.base points the feature's gather.bin.parts output at the debug destination.
            Map<String, String> properties = new HashMap<String, String>(1);
            properties.put("feature.base", debugPath.toOSString());

            // locate the feature folder
            String featureLocation = features[i].getURL().getPath();
            // Example: ".../features/f/feature.xml" gives j at the start of "feature.xml", and
            // substring(0, j - 1) returns ".../features/f" without the trailing slash; a URL
            // without that name is used unchanged.
            int j = featureLocation.lastIndexOf("feature.xml");
            if (j != -1)
                featureLocation = featureLocation.substring(0, j - 1); // strip the / too
            // Only features that have their own build.xml, or whose identifier equals the root
            // feature's, get assemble steps; the rest are only reported in verbose mode.
            if ((new File(featureLocation, "build.xml")).exists() || (featureData.getVersionedIdentifier().getIdentifier().equals(features[i].getVersionedIdentifier().getIdentifier()))) {

                // The ant call's directory is made relative to the canonical source location,
                // matching the script's "." basedir only if the script runs from there.
                antScript.printAntTask("build.xml",
                            Utils.makeRelative(
                                    new Path(featureLocation),        // internalize feature location
                                    new Path(m_buildConfiguration.getSourceLocation().getCanonicalPath())
                                    ).toOSString(),                    // externalize dir
                            "gather.bin.parts",
                            null,
                            null,
                            properties);

                // Zips debug/features/<root id_version> into the debug jar folder; it uses the
                // root feature's identifier from featureData, not that of the loop's feature.
                addJarFeatureTask(antScript, debugPath, jarDebugPath, featureData.getVersionedIdentifier());

                // The mkdir is emitted before the copy of the whole debug features folder into the
                // release features folder.
                antScript.printMkdirTask(releasePath.append("features").toOSString());

                String versionedFeature = features[i].getVersionedIdentifier().toString();

                boolean fullyObfuscated = true; // assume fully obfuscated unless found otherwise

                // Walks the root feature's raw entries; every unpack entry's identifier is
                // recorded, and generatePluginGatherBinParts later treats bundles with that
                // symbolic name as folders rather than single jars.
                IPluginEntry[] rawPluginEntries = featureData.getFeature().getRawPluginEntries();
                for (IPluginEntry plugin : rawPluginEntries) {
                    if (plugin instanceof PluginEntry) {
                        PluginEntry pe = (PluginEntry) plugin;
                        String vid = pe.getVersionedIdentifier().getIdentifier();
                        if (pe.isUnpack()) {
                            // unpacked bundle
                            featureData.addUnpackedBundleId(vid);
                            fullyObfuscated = false; // the bundle isn't fully obfuscated
                        }
                    } else {
                        // Entries that are not PluginEntry instances cannot be checked for unpack;
                        // the warning goes into the script as an echo, so it appears only when Ant
                        // runs.
                        if (m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE) {
                            antScript.printEchoTask("WARNING: couldn't cast " + plugin.getVersionedIdentifier() + " as it is of type " + plugin.getClass().getName());
                        }
                    }
                }

                // Same source folder as the earlier zip, now written to the release jar features
                // folder.
                addJarFeatureTask(antScript, debugPath, jarReleasePath, featureData.getVersionedIdentifier());

                antScript.printCopyTask(null,
                        releasePath.append("features").toOSString(),
                        new FileSet[] { new FileSet(debugPath.append("features").toOSString(), "**", null, null, null, null, null) },
                        true,
                        true);

                // Writes, via an echo with a file attribute, a marker file named "<feature
                // id_version>." plus a fixed suffix into the release jar features folder, flagging
                // the feature as not processed.
                if (!fullyObfuscated) {
                    antScript.println(
                        "<echo file=\"" + jarReleasePath.append("features").append(new StringBuilder(versionedFeature).append(".").append("IS_NOT_OBFUSCATED").toString()) + "\">" +
                        "Feature " + versionedFeature + " is not obfuscated." +
                        "</echo>"
                    );
                }

                // The extension folder is checked at generation time; when it is absent the script
                // creates it and writes an empty .eclipseextension file via a self-closing echo.
                if (featureData.hasAuxiliaryFeatures()) {
                    File extLoc = m_buildConfiguration.getExtensionLocation();
                    if (!extLoc.exists()) {
                        antScript.printMkdirTask(extLoc.toString());
                        Map<String, String> atts = new HashMap<String, String>();
                        atts.put("file", new StringBuilder(extLoc.toString()).append("/.eclipseextension").toString());
                        printTask(antScript, "echo", atts, true);
                    }
                    // Example: feature name "f" with version 1.2.3.v7 yields
                    // extension/features/f_1.2.3.v7; the same name is rebuilt for the copy source
                    // below.
                    IPath featurePath = new Path(extLoc.toString()).append("features").append(
                            new StringBuilder(String.valueOf(m_buildConfiguration.getFeatureName()))
                            .append("_")
                            .append(version.getMajor()).append(".")
                            .append(version.getMinor()).append(".")
                            .append(version.getMicro()).append(".")
                            .append(version.getQualifier()).toString());
                    antScript.printCopyTask(null,
                            featurePath.toOSString(),
                            new FileSet[] { new FileSet(debugPath.append("features").append(new StringBuilder(String.valueOf(m_buildConfiguration.getFeatureName()))
                                    .append("_").append(version.getMajor()).append(".")
                                    .append(version.getMinor()).append(".")
                                    .append(version.getMicro()).append(".")
                                    .append(version.getQualifier()).toString()).toOSString(), "**", null, null, null, null, null) },
        true,
        true);
                }

            } else {
                // Message goes to standard output at generation time, not into the script.
                if (m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE) {
                    os.println("Skipping included(?) feature " + featureData.getVersionedIdentifier());
                }
            }
        }
        // The registry supplies bundles in prerequisite order for the plugin pass.
        PDEState registry = buildTimeSite.getRegistry();

        // Unpack bundles are published to both jar and release folders, so both paths are required
        // before plugin steps are generated.
        if (!featureData.getUnpackedBundleIds().isEmpty()) {
            if (jarReleasePath == null || releasePath == null) {
                throw new IllegalArgumentException("Provide a value for both jarDestDir and destDir where to publish the obfuscated results for plug-ins " + featureData.getUnpackedBundleIds().toString());
            }
        }

        BundleDescription[] bundleDescriptions = (BundleDescription[]) featureData.getAssemblyInformation().getCompiledPlugins(Config.genericConfig()).toArray(new BundleDescription[0]);

        // Keyed by bundle name; bundles sharing a name share one list. Keys also act as the filter
        // for which registry bundles get plugin steps.
        HashMap<String, List<String>> locationsForCompiledBundleDescNames = new HashMap<String, List<String>>(bundleDescriptions.length);

        // initialise the mappings for each compiled bundle
        for (BundleDescription bundleDesc : bundleDescriptions) {
            locationsForCompiledBundleDescNames.put(bundleDesc.getName(), new ArrayList<String>(1));
        }

        // Generating the gather.bin.parts for plug-ins
        String srcAbsRootFolder = m_buildConfiguration.getSourceLocation().getCanonicalPath();
        // Argument order maps debugPath, releasePath, jarDebugPath and jarReleasePath to
        // placeToGather, placeToGatherRel, svnPublishPlace and svnPublishPlaceRel respectively.
        generatePluginGatherBinParts(registry, featureData, locationsForCompiledBundleDescNames, srcAbsRootFolder, debugPath, releasePath, jarDebugPath, jarReleasePath, os);

        // only generate the javadoc task when some bundle contributed to it
        if (featureData.getJavadocData().isActive())
            generateFeatureJavadoc(featureData);

        // Closes assemble; the clean target must be printed after it, not nested inside it.
        antScript.printTargetEnd();

        generateCleanTask(antScript, bundleDescriptions);

        // Closes the main script and, when present, both test scripts; nothing may be printed to
        // them afterwards.
        generateEpilogue(antScript, featureData.getTestData().getInternalTestsScript(), featureData.getTestData().getPublishedTestsScript());
    }

    /**
     * Only in VERBOSE mode; prints the registry's prerequisite order, then the same "name version"
     * lines sorted alphabetically, where the TreeSet also drops exact duplicates.
     */
    private void displayDependencies(PrintStream ps, final BuildTimeSite buildTimeSite) throws CoreException {
        if (m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE) {
            ps.println("Bundles in pre-requisite order. If A requires B, A appears after B");
            List sortedBundles = buildTimeSite.getRegistry().getSortedBundles();
            TreeSet<String> abcSorted = new TreeSet<String>();
            for (Iterator iter = sortedBundles.iterator(); iter.hasNext();) {
                BundleDescription element = (BundleDescription) iter.next();
                ps.println(element.getName() + " " + element.getVersion().toString());
                abcSorted.add(element.getName() + " " + element.getVersion().toString());
            }
            ps.println("---------------------------------------------------");
            ps.println();
            ps.println("Bundles in ABC order.");
            ps.println();
            for (String bundleName : abcSorted)
                ps.println(bundleName);
            ps.println("===================================================");
        }
    }

    /**
     * Configures PDE to generate binary-only scripts for the feature and its included features and
     * children, OSGi style, with no signing or JNLP and tolerating missing build.properties files.
     * An IOException from the working-directory lookup is wrapped in RuntimeException, since this
     * method declares only CoreException.
     */
    private void generateBuildScripts(FeatureData featureData) throws CoreException {
        FeatureBuildScriptGenerator featureBuildScriptGenerator = new FeatureBuildScriptGenerator(m_buildConfiguration.getFeatureName(), featureData.getVersion(), featureData.getAssemblyInformation());
        featureBuildScriptGenerator.setGenerateIncludedFeatures(true);
        featureBuildScriptGenerator.setAnalyseChildren(true);

        featureBuildScriptGenerator.setSourceFeatureGeneration(false);
        featureBuildScriptGenerator.setBinaryFeatureGeneration (true);

        featureBuildScriptGenerator.setScriptGeneration(true);

        featureBuildScriptGenerator.setBuildSiteFactory(featureData.getBTSFactory());
        featureBuildScriptGenerator.setSourceToGather(new SourceFeatureInformation());
        featureBuildScriptGenerator.setCompiledElements(featureBuildScriptGenerator.getCompiledElements());
        featureBuildScriptGenerator.setBuildingOSGi(true);
        featureBuildScriptGenerator.includePlatformIndependent(true);

        featureBuildScriptGenerator.setReportResolutionErrors(true);
        featureBuildScriptGenerator.setIgnoreMissingPropertiesFile(true);
        featureBuildScriptGenerator.setSignJars(false);
        featureBuildScriptGenerator.setGenerateJnlp(false);

        try {
            featureBuildScriptGenerator.setWorkingDirectory(m_buildConfiguration.getSourceLocation().getCanonicalPath());
        } catch(IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        }
        featureBuildScriptGenerator.generate();
    }

    /**
     * Writes a project named "Test <id_version>" whose default target units-test is opened here
     * and left open; testResultsFolder holds the canonical test results destination.
     */
    private void generateTestFeatureScript(AntScript script, FeatureData featureData) throws IOException {
        IPath testFolder = new Path(m_buildConfiguration.getTestResultsDestination().getCanonicalPath());
        BuildTimeFeature feature = featureData.getFeature();

        script.printProjectDeclaration("Test  " + feature.getVersionedIdentifier().toString(), "units-test", ".");
        script.printProperty("testResultsFolder", testFolder.toOSString());
        script.printTargetDeclaration("units-test", null, null, null, null);
    }

    /**
     * The project's default target is assemble with basedir "."; os, ws and arch properties come
     * from PDE's generic configuration.
     */
    private void generatePrologue(final BuildTimeFeature feature, final AntScript antScript) {
        antScript.printProjectDeclaration("Assemble  " + feature.getVersionedIdentifier().toString(), "assemble", ".");
        antScript.printProperty("os", Config.genericConfig().getOs());
        antScript.printProperty("ws", Config.genericConfig().getWs());
        antScript.printProperty("arch", Config.genericConfig().getArch());
    }

    /**
     * Returns an empty buffer when every plugin entry's bundle is resolved; otherwise it returns
     * newline-separated messages.
     */
    private StringBuffer checkFeatureDependencies(final IFeature feature, final BuildTimeSite buildTimeSite) throws CoreException {
        IPluginEntry[] pe = feature.getPluginEntries();
        StringBuffer buf = new StringBuffer();

        int j;
        for (j = 0 ; j < pe.length ; ++j) {
            VersionedIdentifier vid = pe[j].getVersionedIdentifier();
            final String identifier = vid.getIdentifier();
            // Strips the identifier and separator from the versioned string, e.g. "a.b_1.0.0" with
            // identifier "a.b" gives "1.0.0".
            final String version = vid.toString().substring(identifier.length() + 1);
            BundleDescription bundleDescription = buildTimeSite.getRegistry().getResolvedBundle(identifier, version);
    
            if (!bundleDescription.isResolved()) {
                gatherDependencyErrors(bundleDescription, identifier, buf);
            }
        }
        return buf;
    }

    /**
     * Appends one newline-prefixed message per reported problem to errors.
     */
    private void gatherDependencyErrors(final BundleDescription bundleDescription, final String identifier, final StringBuffer errors) {
        final StateHelper stateHelper = Platform.getPlatformAdmin().getStateHelper();
        final VersionConstraint[] unsatisfiedConstraints = stateHelper.getUnsatisfiedConstraints(bundleDescription);
        // A bundle can be unresolved with no unsatisfied constraints; that case gets a generic
        // message, plus its host when it is a fragment.
        if (unsatisfiedConstraints.length == 0) {
            errors.append('\n');
            errors.append("Unresolved bundle with all constraints satisfied for plugin " + identifier);
            if (bundleDescription.getHost() != null) {
                errors.append("\nThe bundle is a fragment for host " + bundleDescription.getHost());
            }
        }

        // what's missing for Identifier
        for (int k = 0 ; k < unsatisfiedConstraints.length ; ++k) {
            // Missing package imports are always reported; other constraint kinds that are neither
            // imports nor required bundles add nothing.
            if (unsatisfiedConstraints[k] instanceof ImportPackageSpecification) {
                errors.append('\n');
                errors.append("Unsatisfied import for plugin " + identifier + " : " + unsatisfiedConstraints[k].getName() + "_" + unsatisfiedConstraints[k].getVersionRange().toString());
            }
            // optional required bundles are not reported
            if (unsatisfiedConstraints[k] instanceof BundleSpecification
                    && !((BundleSpecification) (unsatisfiedConstraints[k])).isOptional()) {
                errors.append('\n');
                errors.append("Unsatisfied required for plugin " + identifier + " : " + unsatisfiedConstraints[k].getName() + "_" + unsatisfiedConstraints[k].getVersionRange().toString());
            }
        }
    }

    private void generatePluginGatherBinParts(final PDEState registry, final FeatureData featureData, final HashMap<String, List<String>> locationsForCompiledBundleDescNames, final String srcAbsRootFolder, final IPath placeToGather, final IPath placeToGatherRel, final IPath svnPublishPlace, final IPath svnPublishPlaceRel, PrintStream os) throws IOException {
        // Pre-incremented when printed, so bundle comments are numbered from 1.
        int counter = 0;
        final FeatureData.JavadocData javadoc = featureData.getJavadocData();
        AntScript antScript = featureData.getScript();

        // Extension plugins folder used only when the feature has auxiliary features.
        IPath extensionPath = new Path(m_buildConfiguration.getExtensionLocation().getCanonicalPath()).append("plugins");

        for (Object sortedBundle : registry.getSortedBundles()) {
            BundleDescription aBundle = (BundleDescription) sortedBundle;
            if (!locationsForCompiledBundleDescNames.containsKey(aBundle.getName())) {
                continue;
            }

            File bundleLocFile = new File(aBundle.getLocation());
            // A bundle that is a file, such as an already built jar, or one lying outside the
            // canonical source root is skipped and reported.
            if (bundleLocFile.isFile() || !bundleLocFile.getCanonicalPath().startsWith(srcAbsRootFolder)) {
                os.println("Skipping bundle " + aBundle.getName() + " : " + (bundleLocFile.isFile() ? "it replies 'true' to .isFile()" : bundleLocFile.getCanonicalPath() + " doesn't start with " + srcAbsRootFolder));
                continue;
            }

            Version bundleVersion = aBundle.getVersion();
            // Example: name "a.b" with version 1.0.0.v1 gives "a.b_1.0.0.v1", the folder and jar
            // base name used throughout.
            String svid = aBundle.getName() + '_' + bundleVersion.toString();

            antScript.printComment("==========================================" + "\n"
                                    + "\t" + ++counter + ". bundle " + svid);

            if (m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE) {
                os.println("Generating for " + counter + ". bundle " + svid);
            }

            // Sends this bundle's gather.bin.parts output into debug/plugins, where it lands as
            // the svid folder used as resultFolder.
            Map<String, String> properties = new HashMap<String, String>(1);
            properties.put("destination.temp.folder", placeToGather.append("plugins").toOSString());

            antScript.printAntTask("build.xml",
                        Utils.makeRelative(
                                new Path(aBundle.getLocation()),
                                new Path(m_buildConfiguration.getSourceLocation().getCanonicalPath())).toOSString(),
                        "gather.bin.parts",
                        null,
                        null,
                        properties);

            String bundleSymbolicName = aBundle.getSymbolicName();
            // The unpack ids are matched against the symbolic name, while the map and the test
            // check use getName.
            boolean oneJar = !featureData.getUnpackedBundleIds().contains(bundleSymbolicName);
            String resultFolder = placeToGather.append("plugins").append(svid).toOSString();
            String svnJarfileName = svnPublishPlace.append("plugins").append(svid).toOSString() + ".jar";

            // Test plugins are recognised purely by a "test." prefix or ".test" suffix on the
            // name.
            boolean isTestPlugin = aBundle.getName().startsWith("test.") || aBundle.getName().endsWith(".test");

            if (!oneJar) {

                //for TPCLs with source, the qualifier folder(s) need a qualifier value, too. not .qualifier
                if (bundleSymbolicName.endsWith(".source") && bundleVersion.getQualifier().length() > 0) {
                    IPath pluginsSrcPath = new Path(aBundle.getLocation()).append("src");
                    FileFilter qualifierFilter = new FileFilter() {
                        public boolean accept(File pathname) {
                            if (pathname.isDirectory() && pathname.getName().endsWith(".qualifier"))
                                return true;
                            return false;
                        }
                    };

                    File[] folders = pluginsSrcPath.toFile().listFiles(qualifierFilter);
                    if (folders == null || folders.length == 0) {
                        os.println("WARNING: found no src folder to rename at " + pluginsSrcPath.toOSString());
                    } else {
                        antScript.printComment("rename .qualifier folder(s) of .source TPCLs");
                        for (File folder : folders) {
                            String foldername = folder.getName();
                            IPath pathSrc = new Path(resultFolder).append("src").append(foldername);
                            IPath pathDest = new Path(resultFolder).append("src").append(foldername.substring(0, foldername.length() - "qualifier".length()) + bundleVersion.getQualifier());
                            antScript.printMoveTask(pathDest.toOSString(),
                                    new FileSet[] {
                                        new FileSet(pathSrc.toOSString(), null, null, null, null, null, null)
                                    },
                                    true);
                        }
                    }
                }

                // The gathered folder is zipped into the debug jar plugins folder, and that jar is
                // copied into the release jar plugins folder.
                antScript.printZipTask(svnJarfileName, resultFolder, false, false, null);
                antScript.printCopyTask(svnJarfileName, svnPublishPlaceRel.append("plugins").toOSString(), null, true, false);

                // The echo and the marker file state that this bundle is skipped by the later
                // processing step because it is unpacked.
                antScript.printEchoTask("NO obfuscation will be done for " + aBundle + " since it's unpacked.");
                antScript.println(
                    "<echo file=\"" + svnPublishPlaceRel.append("plugins").append(new StringBuilder(svid).append(".").append("IS_NOT_OBFUSCATED").toString()) + "\">" +
                    "Plugin " + svid + " is not obfuscated." +
                    "</echo>"
                );

                // Classpath entries for the folder form point into the release plugins folder, so
                // later bundles' closures resolve against the published copy.
                List<String> list = locationsForCompiledBundleDescNames.get(aBundle.getName());
                for (String classpathItem : BuilderUtils.getClasspathFromBundleDescription(aBundle, placeToGatherRel.append("plugins"), m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE)) {
                    list.add(classpathItem);
                }

                // Copies keep the svid folder name under release plugins and, for non-test plugins
                // of features with auxiliary features, under the extension plugins folder.
                if (featureData.getUnpackedBundleIds().contains(bundleSymbolicName)) {
                    antScript.printCopyTask(null, placeToGatherRel.append("plugins").append(svid).toOSString(), new FileSet[] { new FileSet(resultFolder, null, null, null, null, null, null) }, true, true);
                    if (featureData.hasAuxiliaryFeatures() && !isTestPlugin) {
                        antScript.printCopyTask(null, extensionPath.append(svid).toOSString(), new FileSet[] { new FileSet(resultFolder, null, null, null, null, null, null) }, true, true);
                    }
                } else {
                    antScript.printCopyTask(null, placeToGatherRel.append("plugins").toOSString(), new FileSet[] { new FileSet(resultFolder, null, null, null, null, null, null) }, true, true);
                    if (featureData.hasAuxiliaryFeatures() && !isTestPlugin) {
                        antScript.printCopyTask(null, extensionPath.toOSString(), new FileSet[] { new FileSet(resultFolder, null, null, null, null, null, null) }, true, true);
                    }
                }
            } else {

                // Test plugin jars are taken from the debug jar folder, others from the release
                // jar folder; this path is what later bundles see on their classpath.
                IPath baseLoc = isTestPlugin ? svnPublishPlace : svnPublishPlaceRel;

                String obfuscatedOrNot = baseLoc.append("plugins").append(svid + ".jar").toOSString();

                locationsForCompiledBundleDescNames.get(aBundle.getName()).add(obfuscatedOrNot);

                // The jar is built next to the gathered folder, copied to the debug jar folder and
                // optionally the extension, then the exploded folder is deleted.
                antScript.printZipTask(resultFolder + ".jar", resultFolder, false, false, null);
                antScript.printCopyFileTask(resultFolder + ".jar", svnJarfileName, true);
                if (featureData.hasAuxiliaryFeatures() && !isTestPlugin) {
                    antScript.printCopyFileTask(resultFolder + ".jar", extensionPath.append(svid + ".jar").toOSString(), true);
                }
                antScript.printDeleteTask(resultFolder, null, null);

                if (!ObfuscationStyle.NONE.equals(m_buildConfiguration.getObfuscationStyle()) && FeatureType.CODE.equals(m_buildConfiguration.getFeatureType()) && !isTestPlugin) {
                    String logResult = new Path(m_buildConfiguration.getLogDestination().getCanonicalPath()).append(svid+".log").toOSString();
                    ObfuscaterScriptGenerator.generate(antScript, svnJarfileName, obfuscatedOrNot, logResult, m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE, m_buildConfiguration.getObfuscationStyle().equals(ObfuscationStyle.PACKAGE), m_buildConfiguration.getObfuscatorType().equals(SupportedObfuscator.PROGUARD), locationsForCompiledBundleDescNames, aBundle);
                    antScript.printCopyTask(obfuscatedOrNot, placeToGatherRel.append("plugins").toOSString(), null, true, true);
                } else {
                    antScript.printCopyFileTask(svnJarfileName, obfuscatedOrNot, false);
                    antScript.printCopyTask(svnJarfileName, placeToGatherRel.append("plugins").toOSString(), null, true, true);
                    antScript.println(
                        "<echo file=\"" + svnPublishPlaceRel.append("plugins").append(new StringBuilder(svid).append(".").append("IS_NOT_OBFUSCATED").toString()) + "\">" +
                        "Plugin " + svid + " is not obfuscated." +
                        "</echo>"
                    );
                }

                // Javadoc is activated only when the bundle has known source folders and a javadoc
                // destination is configured; it gathers sources, exported package names, and the
                // bundle's classpath plus its closure over the map.
                Collection<String> srcFolder = featureData.getSourceFoldersById(bundleSymbolicName);

                // Don't call javadoc task unless needed.
                if (srcFolder != null && m_buildConfiguration.getJavadocDestination() != null) {

                    javadoc.activate();
                    javadoc.addToSource(srcFolder);
                    for (ExportPackageDescription exportPackage : aBundle.getExportPackages()) {
                        javadoc.addPackage(exportPackage.getName());
                    }
                    javadoc.addToClasspath(BuilderUtils.getClasspathFromBundleDescription(aBundle, placeToGatherRel.append("plugins"), m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE));
                    javadoc.addToClasspath(BuilderUtils.getClasspathClosure(locationsForCompiledBundleDescNames, aBundle, placeToGatherRel.append("plugins"), m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE));
                } else {
                    os.println("Couldn't find a source location for " + bundleSymbolicName);
                }
            }
            // For test plugins the published test script gets a path built from the closure, the
            // bundle's own classpath and its debug jar. coverage.xml and junit.xml targets are
            // called with that path passed as run.classpath or junit.classpath.
            if (isTestPlugin) {
                AntScript antPublishedTestScript  = featureData.getTestData().getPublishedTestsScript();

                Collection pathList = BuilderUtils.getClasspathClosure(locationsForCompiledBundleDescNames, aBundle, placeToGather.append("plugins"), m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE);
                pathList.addAll(BuilderUtils.getClasspathFromBundleDescription(aBundle, placeToGather.append("plugins"), m_buildConfiguration.getLogLevel() == LogLevel.VERBOSE));
                // add bundle itself to classpath
                pathList.add(placeToGather.append("plugins").append(aBundle.getName() + "_"+  aBundle.getVersion().toString() + ".jar").toOSString());
                IPath junit_bin_path = placeToGather.append("plugins").append(aBundle.getName() + "_" + aBundle.getVersion().toString());
                // Assumes test sources lie at <source root>/plugins/<name>/src.
                IPath srcFolder = new Path(srcAbsRootFolder).append("plugins").append(aBundle.getName()).append("src");
                String classPathId = "classpath." + aBundle.getName();
                HashMap refMapCoverage = new HashMap();
                refMapCoverage.put(classPathId,"run.classpath");

                HashMap refMapJunit = new HashMap();
                refMapJunit.put(classPathId,"junit.classpath");

                HashMap propMap= new HashMap();
                propMap.put("junit-src.dir", srcFolder.toOSString());
                propMap.put("junit-bin.dir", junit_bin_path.toOSString());

                PathTask pathTask = new PathTask(classPathId, pathList);
                antPublishedTestScript.print(pathTask);
                antPublishedTestScript.printAntTask("coverage.xml", null,"coverage-run",null,null, propMap, refMapCoverage);
                antPublishedTestScript.printAntTask("coverage.xml", null,"coverage-report",null,null, propMap,refMapCoverage);
                antPublishedTestScript.printAntTask("junit.xml", null,"units-test",null,null, propMap,refMapJunit);
                antPublishedTestScript.printAntTask("junit.xml", null,"units-report",null,null, propMap,refMapJunit);


            }

        } // for bundles
    }

    /**
     * The script first deletes everything under the output folder, then prints a raw javadoc
     * element listing source folders, classpath entries and packages in the order JavadocData
     * holds them.
     */
    private void generateFeatureJavadoc(final FeatureData featureData) throws IOException {
        IPath outputLocation = new Path(m_buildConfiguration.getJavadocDestination().getCanonicalPath());
        AntScript antScript = featureData.getScript();

        String label = featureData.getLabel();
        List<String> source = featureData.getJavadocData().getSource();
        Collection<String> classpath = featureData.getJavadocData().getClasspath();
        List<String> packages = featureData.getJavadocData().getPackages();

        antScript.printDeleteTask(null, null, new FileSet[] { new FileSet(outputLocation.toOSString(), null, "**/*", null, null, null, null) } );
        antScript.println("<javadoc author=\"false\" version=\"true\"");
        antScript.println("     destdir=\"" + outputLocation.toOSString() + "\"");
        antScript.println("     use=\"true\" windowtitle=\"" + BuilderUtils.escapeAttributeXML(label) + "\">");
        antScript.println("  <bottom><![CDATA[<i>Copyright &#169; " + Calendar.getInstance().get(Calendar.YEAR) + " Sample Vendor Ltd. All Rights Reserved.</i>]]></bottom>");
        antScript.println("  <sourcepath>");
        for (String srcFolder : source) {
            antScript.println("    <pathelement location=\"" + srcFolder + "\"/>");
        }
        antScript.println("  </sourcepath>");
        antScript.println("  <classpath>");
        for (String cp : classpath) {
            antScript.println("    <pathelement location=\"" + cp +"\"/>");
        }
        antScript.println("  </classpath>");
        for (String pkg : packages) {
            antScript.println("  <package name=\""+pkg+"\"/>");
        }
        antScript.println("</javadoc>");
    }

    /**
     * The clean target removes build.xml and all *.args files under each compiled bundle's
     * location.
     */
    private void generateCleanTask(AntScript antScript, BundleDescription[] bundleDescriptions) {
        // Clean up junk stuff from rebuilding like build.xml, clean.args, etc
        antScript.printTargetDeclaration("clean", null, null, null, "cleaning up build.xml etc");
        for (BundleDescription bundleDesc : bundleDescriptions) {
            antScript.printDeleteTask(null, null, new FileSet[] {
                new FileSet(bundleDesc.getLocation(), null, "build.xml,**/*.args", null, null, null, null)
            });
        }
        antScript.printTargetEnd();
    }

    /**
     * The main script is always closed. The test scripts are closed only when both exist, each
     * ending the units-test target opened in generateTestFeatureScript before its project.
     */
    private void generateEpilogue(final AntScript antScript, final AntScript antInternalTestScript, final AntScript antPublishedTestScript) {
        antScript.printProjectEnd();
        antScript.close();

        if (antInternalTestScript != null && antPublishedTestScript != null) {
            antInternalTestScript.printTargetEnd();
            antInternalTestScript.printProjectEnd();
            antInternalTestScript.close();

            antPublishedTestScript.printTargetEnd();
            antPublishedTestScript.printProjectEnd();
            antPublishedTestScript.close();
        }
    }

    /**
     * Example: publish folder P and id "f_1.0.0" give P/features/f_1.0.0.jar built from the source
     * folder's features/f_1.0.0.
     */
    private void addJarFeatureTask(final AntScript antScript, final IPath srcSitesFolder, final IPath publishJarFolder, final VersionedIdentifier versionedIdentifier) {
        String jarName = publishJarFolder.append("features").append(versionedIdentifier.toString()).toOSString();
        antScript.printZipTask(jarName + ".jar", srcSitesFolder.append("features").append(versionedIdentifier.toString()).toOSString(), false, false, null);
    }

    /**
     * Emits mkdirs for the folder and its plugins and features subfolders and returns the folder
     * as a path.
     */
    private IPath prepareUpdateSite(final AntScript antScript, String dir) {
        IPath svnPublishPlace = new Path(dir);
        antScript.printMkdirTask(svnPublishPlace.toOSString());
        antScript.printMkdirTask(svnPublishPlace.append("plugins").toOSString());
        antScript.printMkdirTask(svnPublishPlace.append("features").toOSString());
        return svnPublishPlace;
    }

    /**
     * Attributes are single-quoted and printed in the map's iteration order. With isEmpty false
     * the element is left open, and the caller must print its closing tag.
     */
    private void printTask(final AntScript antScript, final String tag, final Map<String, String> attributes, boolean isEmpty) {
        antScript.print("<" + tag);
        Iterator it = attributes.keySet().iterator();
        for (;it.hasNext();) {
            String key = (String) it.next();
            antScript.print(" " + key + "='" + attributes.get(key) + "'");
        }
        if (isEmpty) {
            antScript.println(" />");
        } else {
            antScript.println(" >");
        }
    }
}
