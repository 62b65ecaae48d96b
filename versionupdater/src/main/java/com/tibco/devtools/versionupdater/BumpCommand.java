/*
 * Bumps the versions of each feature folder under the project's features directory that holds a
 * feature.xml, and of the bundles those features list, then rewrites the feature.xml files and
 * bundle manifests to match. bump parses each feature and its runtime and design manifests into
 * model objects and raises their versions in memory. It also shifts the Require-Bundle,
 * Fragment-Host and package import ranges that pointed at the old versions, recording range
 * problems in the shared errors and warnings maps. Any error aborts with a Fault before a single
 * file is written, while warnings are only logged. The files are then rewritten as text, so only
 * version values change; setProjectDir and setBumpType must be called before execute.
 */
package com.tibco.devtools.versionupdater;

import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.BasicComponentInfo;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.BundleDependency;
import com.tibco.devtools.common.eventgen.ExportedPackage;
import com.tibco.devtools.common.eventgen.FeatureXMLParser;
import com.tibco.devtools.common.eventgen.ImportedPackage;
import com.tibco.devtools.common.eventgen.ManifestMFParser;
import com.tibco.devtools.common.eventgen.OwnedData;
import com.tibco.devtools.common.eventgen.ReleaseUnit;
import com.tibco.devtools.common.eventgen.ReleaseUnitDependency;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.model.types.VersionNumberRange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * Version bump the feature/bundles
 */
public class BumpCommand
  extends Command
{
  /**
   * Bump types accepted by setBumpType and switched on in bump(VersionNumber, int); any other
   * value makes that method throw a Fault. A major bump resets minor and service pack, e.g. 1.2.3
   * becomes 2.0.0, and a minor bump resets the service pack, e.g. 1.2.3 becomes 1.3.0.
   */
  private static final int BUMP_MAJOR = 1;

  private static final int BUMP_MINOR = 2;

  /**
   * The service-pack bump rounds the third number down to a multiple of 100 and adds 100 (1.2.150
   * becomes 1.2.200), while BUMP_HF just adds 1 (1.2.150 becomes 1.2.151).
   */
  private static final int BUMP_SP = 3;

  private static final int BUMP_HF = 4;

  /**
   * Exported packages whose version equals this 0.0.0 value without qualifier are left unbumped by
   * bumpPackage, and their importers' ranges are not touched.
   */
  private static final VersionNumber ZERO_VERSION = new VersionNumber(0, 0, 0, null);

  
  /**
   * Suffix of design manifests (plugins/<id>/MANIFEST.MF.eclipse); it is also stripped from a
   * design bundle's component ID to find its plugin folder and its runtime counterpart.
   */
  private static final String DESIGN_EXTENSION_NAME = ".eclipse";
  
  /**
   * Joins error messages in the thrown Fault, and in processOneVersion decides whether a rewritten
   * value ends with CRLF or with a bare LF.
   */
  private static final String NEW_LINE = "\r\n";
  
  /**
   * These header names are the ones updateManifest hands to processVersion for rewriting; every
   * other manifest header is copied unchanged.
   */
  private static final String BUNDLE_VERSION = "Bundle-Version";

  private static final String EXPORT_PACKAGE = "Export-Package";

  private static final String FRAGMENT_HOST = "Fragment-Host";
  
  private static final String IMPORT_PACKAGE = "Import-Package";
  
  private static final String DYNAMIC_IMPORT_PACKAGE = "DynamicImport-Package";
  
  private static final String REQUIRE_BUNDLE = "Require-Bundle";
  
  /**
   * Order in which constraint types are reported per bundle from the errors and warnings maps;
   * bumpRange is only called with these three types, so every recorded message is reported.
   */
  private static final String[] BUNDLE_CONSTRAINS = {
    FRAGMENT_HOST, REQUIRE_BUNDLE, IMPORT_PACKAGE, 
  };
  
  /**
   * Root folder that must contain the features and plugins subfolders.
   */
  private String projectDir;

  /**
   * Read both as the argument passed down from bump and directly by bumpRange, which has no
   * bumpType parameter, so it must be set before execute.
   */
  private int bumpType;
  
  /**
   * errors: componentID -> map: constrain type -> map: constrain object -> error message
   */
  private Map<String, Map<String, Map<String, String>>> errors = new HashMap<String, Map<String, Map<String, String>>>();
  
  /**
   * warnings: componentID -> map: constrain type -> map: constrain object -> warning message
   */
  private Map<String, Map<String, Map<String, String>>> warnings = new HashMap<String, Map<String, Map<String, String>>>();
  
  
  /**
   * Constructor
   * 
   * @param logger
   *          the logger
   */
  public BumpCommand(LogWrapper logger)
  {
    super(logger);
  }

  /**
   * Set the project to bump
   * 
   * @param projectDir
   *          the project dir
   */
  public void setProjectDir(String projectDir)
  {
    this.projectDir = projectDir;
  }

  /**
   * Expects BUMP_MAJOR (1), BUMP_MINOR (2), BUMP_SP (3) or BUMP_HF (4); the value is not checked
   * here, and an invalid one surfaces as a Fault from the first version bump.
   */
  public void setBumpType(int bumpType)
  {
    this.bumpType = bumpType;
  }

  /**
   * Callers only ever see a Fault: a Fault is rethrown as is, so its message (such as the joined
   * range errors) survives, and any other exception, e.g. an IOException from reading a manifest,
   * is wrapped in one.
   */
  @Override
  public void execute()
  {
    try
    {
      bump(projectDir, bumpType);
    }
    catch (Fault f)
    {
      throw f;
    }
    catch (Exception ex)
    {
      throw new Fault(ex);
    }
  }

  /**
   * The steps run in a fixed order: parse and bump every model, check the collected errors, then
   * write the files, so a range error leaves every file on disk untouched.
   */
  private void bump(String projectDir, int bumpType)
    throws Exception
  {
    // Every child of features is treated as a candidate feature folder; those without a
    // feature.xml are skipped below.
    File[] featureFolders = new File(projectDir, "features").listFiles();

    List<ReleaseUnit> features = new ArrayList<ReleaseUnit>();
    List<Bundle> runtimeBundles = new ArrayList<Bundle>();
    // A second parse of the same runtime manifests gives separate Bundle objects that the runtime
    // pass does not mutate, so the design pass can start them from their original versions.
    List<Bundle> runtimeBundlesCopy = new ArrayList<Bundle>();
    List<Bundle> designBundles = new ArrayList<Bundle>();
    for (File featureFolder : featureFolders)
    {
      File featureXML = new File(featureFolder, "feature.xml");
      if (featureXML.exists() == false) { continue; }

      ReleaseUnit feature = parseFeature(featureXML);
      
      features.add(feature);
      
      // The feature model is bumped right away, but its feature.xml is only rewritten in the final
      // loop, after the error check.
      bumpFeature(projectDir, feature, bumpType);
      
      List<Bundle> parsedRuntimeBundles = parseBundles(projectDir, feature, "");
      runtimeBundles.addAll(parsedRuntimeBundles);
      
      parsedRuntimeBundles = parseBundles(projectDir, feature, "");
      runtimeBundlesCopy.addAll(parsedRuntimeBundles);
      
      // Design manifests are looked up under the same bundle IDs the feature lists; bundles with
      // no MANIFEST.MF.eclipse are simply absent from this list.
      List<Bundle> parsedDesignBundles = parseBundles(projectDir, feature, DESIGN_EXTENSION_NAME);
      designBundles.addAll(parsedDesignBundles);
    }
   
    if (runtimeBundles == null)
    {
      runtimeBundles = new ArrayList<Bundle>();
      runtimeBundlesCopy = new ArrayList<Bundle>();
    }
    
    if (designBundles == null)
    {
      designBundles = new ArrayList<Bundle>();
    }
    
    // Bumps the runtime bundle versions in place and shifts every range among runtime bundles that
    // targeted an old version.
    bumpBundles(projectDir, runtimeBundles, bumpType);
    
    // The design pass uses the untouched copies, so runtime bundles in it start from their
    // original versions again and design constraints pointing at them move by the same step.
    bumpDesignBundles(projectDir, designBundles, runtimeBundlesCopy, bumpType);
    
    // Errors stop the run before anything is written; warnings are only logged, and only when
    // there are no errors, after which the files are written.
    if (errors.isEmpty() == false)
    {
      List<String> errorList = extractConstrainLog(errors);
      StringBuffer errorMsg = new StringBuffer();
      for (String error : errorList)
      {
        if (errorMsg.length() > 0)
        {
          errorMsg.append(NEW_LINE);
        }
        errorMsg.append(error);
      }
      throw new Fault(errorMsg.toString());
    }
    else if (warnings.isEmpty() == false)
    {
      List<String> warningList = extractConstrainLog(warnings);
      for (String warning : warningList)
      {
        getLogger().log(LogWrapper.WARNING, warning);
      }
    }
    
    // feature.xml is located again from the feature's component ID, so each feature folder name is
    // expected to equal its feature ID.
    for (ReleaseUnit feature : features)
    {
      File featureXML = new File(projectDir, new StringBuilder().append("features/")
                                              .append(feature.getComponentID())
                                              .append("/feature.xml").toString());
      // The full feature list is passed so that import lines for sibling features can pick up
      // their bumped versions.
      updateFeatureXML(feature, features, featureXML);
    }
    
    
    // Only design bundles are written in this loop, e.g. design ID org.example.ui.eclipse is
    // written to plugins/org.example.ui/MANIFEST.MF.eclipse; the runtime copies added in the
    // design pass are never written.
    for (Bundle bundle : designBundles)
    {
      File manifestFile = new File(projectDir, "plugins/" + bundle.getComponentID().toString().replace(DESIGN_EXTENSION_NAME, "") + "/MANIFEST.MF" + DESIGN_EXTENSION_NAME);
      updateManifest(bundle, manifestFile);
    }
    
    // Same lookup as parseBundles: META-INF/MANIFEST.MF first, then a MANIFEST.MF at the plugin
    // root.
    for (Bundle bundle : runtimeBundles)
    {
      File manifestFile = new File(projectDir, "plugins/" + bundle.getComponentID() + "/META-INF/MANIFEST.MF");
      if (manifestFile.exists() == false)
      {
        manifestFile = new File(projectDir, "plugins/" + bundle.getComponentID() + "/MANIFEST.MF");
      }
      updateManifest(bundle, manifestFile);
    }
  }
  
  /**
   * Parses one feature.xml into a ReleaseUnit and closes the stream even when parsing throws.
   */
  private ReleaseUnit parseFeature(File featureXML) throws Exception
  {
    FileInputStream fis = new FileInputStream(featureXML);
    try 
    {
      FeatureXMLParser p = new FeatureXMLParser();
      p.parse(fis, null); 
      return p.getFeature();
    } 
    finally
    {
      fis.close();
    }
  }
  
  /**
   * java.util.jar.Manifest is used only to build the Bundle model; the manifest text itself is
   * rewritten later, character by character, by updateManifest.
   */
  private Bundle parseManifest(File manifestFile) throws Exception
  {
    FileInputStream fis = new FileInputStream(manifestFile);
    try 
    {
      Manifest manifest = new Manifest(fis);
      ManifestMFParser p = new ManifestMFParser();
      
      
      p.parse(manifest,null); 
      return p.getBundle();       
    }
    finally
    {
      fis.close();
    }
  }
  
  /**
   * Builds Bundle models for the bundles a feature lists, with a new parser for each manifest, so
   * repeated calls return separate objects. Bundles whose manifest file is missing are skipped
   * without notice. Runtime lookup tries META-INF/MANIFEST.MF and then a root MANIFEST.MF; design
   * lookup uses only plugins/<id>/MANIFEST.MF.eclipse.
   */
  private List<Bundle> parseBundles(String projectDir, ReleaseUnit feature, String extensionName) throws Exception
  {
    List<BasicComponentInfo> bundles = feature.getBundles();
    List<Bundle> parsedBundles = new ArrayList<Bundle>(bundles.size());
    for (BasicComponentInfo bundle : bundles)
    {
      File manifestFile;
      if (extensionName == DESIGN_EXTENSION_NAME)
      {
        manifestFile = new File(projectDir, "plugins/" + bundle.getComponentID() + "/MANIFEST.MF" + extensionName);
      }
      else
      {
        manifestFile = new File(projectDir, "plugins/" + bundle.getComponentID() + "/META-INF/MANIFEST.MF");
        if (manifestFile.exists() == false)
        {
          manifestFile = new File(projectDir, "plugins/" + bundle.getComponentID() + "/MANIFEST.MF");
        }
      }
      
      if (manifestFile.exists() == false) { continue; }
      parsedBundles.add(parseManifest(manifestFile));
    }
    return parsedBundles;
  }
  
  
  /**
   * Reads the whole file in 1024-character chunks through FileReader, so the platform default
   * charset applies; writeFile uses the same charset through FileWriter.
   */
  private String readFile(File file) throws Exception
  {
    char data[] = new char[1024];
    StringBuffer strbuf = new StringBuffer();
    FileReader reader = new FileReader(file);
    try
    {
      int len = 0;
      while ((len = reader.read(data)) != -1) 
      {
        strbuf.append(data, 0, len);
      }
    }
    finally
    {
      reader.close();
    }
    
    return strbuf.toString();
  }
  
  /**
   * Replaces the file's whole content; the writer is closed in finally so the text is flushed even
   * if writing fails part way.
   */
  private void writeFile(File file, String content) throws Exception
  {
    FileWriter writer = new FileWriter(file);
    try
    {
      writer.write(content);
    }
    finally
    {
      writer.close();
    }
  }
  
  /**
   * Changes only the model: the feature's version and the version recorded for each bundle it
   * lists; bump keeps the qualifier, so a minor bump turns 1.2.0.qualifier into 1.3.0.qualifier.
   */
  private void bumpFeature(String projectDir, ReleaseUnit feature, int bumpType) throws Exception
  {
    feature.setVersion(bump(feature.getVersion(), bumpType));
    List<BasicComponentInfo> bundles = feature.getBundles();
    for (BasicComponentInfo bundle : bundles)
    {
      bundle.setVersion(bump(bundle.getVersion(), bumpType));
    }
   
  }
  
  /**
   * Edits the feature.xml text instead of serialising the model, so its layout and comments
   * survive. Three kinds of element are updated: the feature's own version, each plugin element's
   * version, and the import lines for other features bumped in this run.
   */
  private void updateFeatureXML(ReleaseUnit feature, List<ReleaseUnit> features, File featureXML) throws Exception
  {
    ComponentID featureId = feature.getComponentID();
    VersionNumber featureVersion = feature.getVersion();
    
    String content = readFile(featureXML);
    // The pattern needs id before version inside the same feature tag, since [^>]* cannot cross a
    // '>'. $1 and $2 keep the attributes around them, and only the first match in the file is
    // replaced.
    content = content.replaceFirst(new StringBuilder().append("<feature([^>]*)id=\"").append(featureId).append("\"([^>]*)version=\"([^\"]*)\"").toString(), 
                                   new StringBuilder().append("<feature$1id=\"").append(featureId).append("\"$2version=\"").append(featureVersion).append("\"").toString());
    
    List<BasicComponentInfo> bundles = feature.getBundles();
    for (BasicComponentInfo bundle : bundles)
    {
      content = content.replaceFirst(new StringBuilder().append("<plugin([^>]*)id=\"").append(bundle.getComponentID()).append("\"([^>]*)version=\"([^\"]*)\"").toString(), 
                                     new StringBuilder().append("<plugin$1id=\"").append(bundle.getComponentID()).append("\"$2version=\"").append(bundle.getVersion()).append("\"").toString());
    }
    
    // Only imports naming another feature of this run are rewritten; imports of features outside
    // the features folder keep their text.
    List<ReleaseUnitDependency> importFeatures = feature.getDependencies();
    for (ReleaseUnit checkFeature : features)
    {
      if (checkFeature == feature) { continue; }
      
      for (ReleaseUnitDependency importFeature : importFeatures)
      {
        if (importFeature.getComponentID().equals(checkFeature.getComponentID()))
        {
          VersionNumber targetVersion = checkFeature.getVersion();
          // Import versions are written as major.minor.servicePack without qualifier, and the
          // pattern needs the feature attribute first with one space before version; e.g.
          // version="1.2.0" on an import of a feature bumped by minor to 1.3.0.q becomes
          // version="1.3.0".
          content = content.replaceFirst(new StringBuilder().append("<import feature=\"").append(importFeature.getComponentID()).append("\" version=\"([^\"]*)\"").toString(), 
                                         new StringBuilder().append("<import feature=\"").append(importFeature.getComponentID()).append("\" version=\"").append(targetVersion.getMajor()).append(".").append(targetVersion.getMinor()).append(".").append(targetVersion.getServicePack()).append("\"").toString());
        }
      }
    }
    
    
    // The file is written and logged even when no pattern matched.
    writeFile(featureXML, content);
    getLogger().log(new StringBuilder().append("Update ").append(featureXML).toString());
  } 
  
  /**
   * Each bundle's version is bumped once. Before the loop moves on, every Require-Bundle and
   * Fragment-Host range in the list that names this bundle, and every import of its versioned
   * exported packages, is shifted relative to the version the bundle had before the bump.
   */
  private void bumpBundles(String projectDir, List<Bundle> bundles, int bumpType) throws Exception
  {
    for (Bundle bundle : bundles)
    {
      // The pre-bump version is kept because bumpRange raises a low bound only when it equals this
      // old version.
      VersionNumber originalVersion = bundle.getVersion(); 
      bundle.setVersion(bump(originalVersion, bumpType));
      bumpDependency(bundle, bundles, bumpType, originalVersion);
      bumpFragmentHost(bundle, bundles, bumpType, originalVersion);
      
      Collection<OwnedData<ExportedPackage>> exportedPackages = bundle.getExportedPackages();
      for (OwnedData<ExportedPackage> exportedPackage : exportedPackages)
      {
        bumpPackage(bundle, exportedPackage.getData(), bundles, bumpType);
      }
    }
  } 
  
  /**
   * Design bundles are merged with the runtime bundles that have no design counterpart, so design
   * constraints on runtime-only bundles are shifted too; a runtime bundle that has a design
   * counterpart is left out, and only its design bundle takes part.
   */
  private void bumpDesignBundles(String projectDir, List<Bundle> designBundles, List<Bundle> runtimeBundles, int bumpType) throws Exception
  {
    List<Bundle> bundles = new ArrayList<Bundle>(designBundles);
    for (Bundle bundle : runtimeBundles)
    {
      if (containsDesignBundle(designBundles, bundle) == false)
      {
        bundles.add(bundle);
      }
    }
    bumpBundles(projectDir, bundles, bumpType);
  } 
  
  /**
   * Matches after stripping the suffix from each design ID, e.g. design ID org.example.ui.eclipse
   * matches runtime ID org.example.ui.
   */
  private boolean containsDesignBundle(List<Bundle> bundles, Bundle bundle)
  {
    for (Bundle testBundle : bundles)
    {
      if (testBundle.getComponentID().toString().replace(DESIGN_EXTENSION_NAME, "").equals(bundle.getComponentID().toString()))
        return true;
    }
    return false;
  }
  

  
  
   /**
   * Update the versions in the manifest file
   * 
   * @param bundle
   *          the plugin
   * @param manifestFile
   *          manifest file
   * @throws Exception
   */
  public void updateManifest(Bundle bundle, File manifestFile) throws Exception
  {
    // Copies the manifest into content one character at a time while tracking header names; only a
    // non-space first character of a line starts a name, so continuation lines, which begin with a
    // space, never do.
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(manifestFile), StandardCharsets.UTF_8));
    StringBuffer content = new StringBuffer();

    boolean startNewLine = true;
    boolean startName = false;
    String name = "";
    try
    {
      int c = -1;
      while ((c = in.read()) != -1) 
      {
        content.append((char)c);
        if (c == '\n')
        {
          startNewLine = true;
          continue;
        }
        
        // A non-space character right after a line break begins a new header name.
        if (startNewLine && c != ' ')
        {
          startName = true;
          name += (char)c;
        }
        else if (startName && c == ':')
        {
          // The first ':' ends the name; later colons in the value, as in resolution:=optional,
          // are not seen here because startName is false by then.
          startName = false;
          
          if (name.equals(BUNDLE_VERSION) 
              || name.equals(FRAGMENT_HOST)
              || name.equals(IMPORT_PACKAGE)
              || name.equals(DYNAMIC_IMPORT_PACKAGE)
              || name.equals(EXPORT_PACKAGE)
              || name.equals(REQUIRE_BUNDLE))
          {
            // processVersion reads the rest of this header, continuation lines included, straight
            // from the reader and appends the rewritten value to content. It also appends the
            // first character of the following header, which it had to read to see where the value
            // ended.
            processVersion(name, bundle, in, content);
            // The loop never sees that borrowed character, so name collection restarts from it
            // here; otherwise the next header would go unrecognised.
            startName = true;
            name = "";
            name += content.charAt(content.length() - 1); // first char of the next header name
          }
          else 
          {
            // Any other header is copied verbatim; name is cleared so the next header name starts
            // empty.
            name = "";
          }
        }
        else if (startName)
        {
          name += (char)c;
        }
        
        // Cleared after every character except a line break, so only the first character of a line
        // counts as a line start.
        startNewLine = false;
      }
    }
    finally
    {
      in.close();
    }
			
    // The manifest was read as UTF-8, so it is compared and written back in it.
    String originalContent = new String(Files.readAllBytes(manifestFile.toPath()), StandardCharsets.UTF_8);
    // The file is written only when the scan changed something, so an unchanged manifest keeps its
    // bytes and its modification time.
    String newContent = content.toString();
    if (originalContent.equals(newContent) == false)
    {
      Files.write(manifestFile.toPath(), newContent.getBytes(StandardCharsets.UTF_8));
    }
    
    // Logged for every manifest visited, whether or not it was rewritten.
    getLogger().log(new StringBuilder().append("Update ").append(manifestFile).toString());
  }
  
  /**
   * Read from manifest input stream and detect the end marker of an effective field for version update, and 
   * then convert current content update the version value to updated version value and put the result to new line.
   * 
   * @param name
   *          type name of next effective field to check
   * @param bundle
   *          to be processed bundle
   * @param in
   *          input stream of manifest content
   * @param content
   *          buffer receiving the processed manifest content
   * @throws Exception
   */
  private void processVersion(String name, Bundle bundle, BufferedReader in, StringBuffer content) throws Exception
  {
	  // Splits a header value into top-level clauses: a comma outside double quotes ends one, so
	  // version="[1.0,2.0)" stays whole. Each clause, with its trailing comma or line break, goes
	  // to processOneVersion, which also empties oneContent for the next clause.
	  boolean startNewLine = true;
	  boolean inQuote = false;
	  StringBuffer oneContent = new StringBuffer();
	  int c = -1;
	  while ((c = in.read()) != -1) 
	  {
		oneContent.append((char)c);
		if (c == '\n')
		{
		  startNewLine = true;
		  continue;
		}

		// A non-space character at a line start means the header has ended and the character
		// belongs to the next header, so it is taken off the clause, the clause is flushed, and
		// the character is appended after it for updateManifest.
		if (startNewLine && c != ' ')
		{
		  oneContent.deleteCharAt(oneContent.length() - 1);
		  
	      content.append(processOneVersion(name, bundle, oneContent));
	            	      
	      content.append((char)c);
	      return;
		}
		else if (c == '"')
		{
			if (!inQuote)
				inQuote = true;
			else
				inQuote = false;
		}
		else if (!inQuote && c == ',')
		{
		    // The comma stays at the end of the clause, so processOneVersion keeps it in the pad
		    // after the replaced version.
		    content.append(processOneVersion(name, bundle, oneContent));
		}
	    
		startNewLine = false;
	  }
	  
	  // At end of file, the last unfinished clause is flushed if anything remains in it.
	  if (oneContent.length() > 0)
	  {
	    content.append(processOneVersion(name, bundle, oneContent));
	  }
  }
  
  /**
   * Rewrites one clause: it splits the clause on ';', looks up the bumped version for the clause's
   * object in the bundle model, and rebuilds the clause with only the version attribute changed.
   * With org.foo bumped by minor from 1.2.0, the clause org.foo;version="[1.2.0,2.0.0)", comes
   * back as org.foo;version="[1.3.0,2.0.0)",.
   */
  private String processOneVersion(String name, Bundle bundle, StringBuffer content) throws Exception
  {
	  StringBuffer result = new StringBuffer();
	  
	  String contentStr = content.toString();
	  String[] parts = contentStr.split(";");
	  // The caller's buffer is emptied here so processVersion can collect the next clause into it.
	  content.delete(0, content.length());
	  // Bundle-Version is replaced whole by the bumped bundle version plus CRLF or LF, matching
	  // the old value; any continuation lines of the old value are dropped with it.
	  if (name.equals(BUNDLE_VERSION)) {
		  if (contentStr.indexOf(NEW_LINE) > 0)
		  {
			  return " " + bundle.getVersion().toString() + NEW_LINE;
		  } else {
			  return " " + bundle.getVersion().toString() + '\n';
		  }
	  }
	  
      //finds the version value
	  String objectName = cleanupManifestValue(parts[0]);
	  
      // The object is the clause's first part (a package or bundle name) with line breaks removed.
      // version stays null when the model has no matching entry, and the old attribute is then
      // kept as it was.
      String version = null;
      String versionHeader = "version=\"";
      // Fragment-Host and Require-Bundle carry bundle-version; the package headers carry version.
      if (name.equals(FRAGMENT_HOST))
      {
    	versionHeader = "bundle-version=\"";
        BundleDependency fragmentHost = bundle.getFragmentHost();
        if (fragmentHost != null)
        version = versionHeader + versionRangeToString(fragmentHost.getRangeLow(), 
          fragmentHost.isLowInclusive(),
          fragmentHost.getRangeHigh(), 
          fragmentHost.isHighInclusive()) + '\"';
      }
      else if (name.equals(IMPORT_PACKAGE) || name.equals(DYNAMIC_IMPORT_PACKAGE))
      {
        // When several imports share this name, the last one in the list wins because the loop
        // does not stop at a match.
        List<OwnedData<ImportedPackage>> importPackages = name.equals(IMPORT_PACKAGE) ? bundle.getImportedPackages() : bundle.getDynamicImports();
        for (OwnedData<ImportedPackage> ownedData : importPackages)
        {
          ImportedPackage importedPackage = ownedData.getData();
          if (importedPackage.getName().equals(objectName.trim()))
            version = versionHeader + versionRangeToString(importedPackage.getRangeLow(),
                                                    		  importedPackage.isLowInclusive(),
                                                    		  importedPackage.getRangeHigh(),
                                                    		  importedPackage.isHighInclusive()) + '\"';
        }
      }
      else if (name.equals(EXPORT_PACKAGE))
      {
        // Export-Package gets the package's single bumped version, not a range.
        OwnedData<ExportedPackage> ownedData = bundle.getExportedPackage(objectName.trim());
        if (ownedData != null)
          version = versionHeader + ownedData.getData().getVersion().toString() + '\"';
      }
      else 
      {
    	// The only header left here is Require-Bundle, since Bundle-Version returned above and
    	// updateManifest passes only its six listed names.
    	versionHeader = "bundle-version=\"";
        List<OwnedData<BundleDependency>> bundleDependencies = bundle.getDependencies();
        for (OwnedData<BundleDependency> ownedData : bundleDependencies)
        {
          BundleDependency bundleDependency = ownedData.getData();
          if (bundleDependency.getComponentID().toString().equals(objectName.trim()))
            version = versionHeader + versionRangeToString(bundleDependency.getRangeLow(),
                                                      		  bundleDependency.isLowInclusive(),
                                                      		  bundleDependency.getRangeHigh(),
                                                      		  bundleDependency.isHighInclusive()) + '\"';
        }
      }
      
	  // Parts without the version attribute are copied back with their ';' separators, while the
	  // version part is replaced and whatever follows its closing quote is kept.
	  for (int i = 0; i < parts.length; i++)
	  {
		  String versionTest = cleanupManifestValue(parts[i]);
		  if (versionTest.indexOf(versionHeader) >= 0)
		  {
			  result.append(';');
			  if (version != null)
			  {
				  result.append(version);
				  // The pad is the text after the last quote, such as "," or a line break; when
				  // the quote is the part's last character there is nothing to keep.
				  int index = parts[i].lastIndexOf('\"');
				  if (index != parts[i].length() - 1)
				  {
					  String pad = parts[i].substring(index + 1, parts[i].length());
					  result.append(pad);
                      // If the old value was wrapped onto a continuation line, that break lay
                      // inside the replaced text, so one line ending of the same kind (CRLF when
                      // the part had one) is appended to keep the line break.
                      if (pad.indexOf('\n') < 0 && parts[i].indexOf('\n') >= 0)
                      {
						  if (parts[i].indexOf(NEW_LINE) >= 0)
							  result.append(NEW_LINE);
						  else
							  result.append('\n');
                      }
				  }
			  }
			  else
			  {
				  // Without a model entry the part is copied unchanged.
				  result.append(parts[i]);
			  }
		  }
		  else
		  {
			  // The first part gets no leading ';'.
			  if (i != 0)
			    result.append(';');
			  result.append(parts[i]);
		  }
	  }
	  
	    
	  return result.toString();
  }
  
  /**
   * Clean up the undesired characters/symbols from the value string
   * @param value string to be processed
   * @return cleaned-up string
   */
  private String cleanupManifestValue(String value)
  {
	  // Removes surrounding whitespace and joins wrapped manifest lines, e.g. " org.fo\r\n o"
	  // becomes "org.foo".
	  value = value.trim();
	  
	  // for line breaker
	  value = value.replace("\r", "");
	  // "\n " must be removed before a lone "\n" so that the continuation space goes with the
	  // break.
	  value = value.replace("\n ", "");
	  value = value.replace("\n", "");
	  
	  return value;
  }
  
  /**
   * Generate text presentation of a bundle version range
   * 
   * @param rangeLow
   * @param lowInclusive
   * @param rangeHigh
   * @param highInclusive
   * @return the range text, or the low version alone when there is no high version
   */
  private String versionRangeToString(VersionNumber rangeLow, boolean lowInclusive, VersionNumber rangeHigh, boolean highInclusive)
  {
    // A missing high bound yields the low version alone, e.g. 1.3.0, which in OSGi means that
    // version or later; otherwise the inclusive flags choose the brackets, e.g. [1.3.0,2.0.0).
    StringBuffer result = new StringBuffer();
    if (rangeHigh == null)
    {
      return rangeLow.toString();
    }
    
    result.append(lowInclusive ? '[' : '(');
    result.append(rangeLow);
    result.append(',');
    result.append(rangeHigh);
    result.append(highInclusive ? ']' : ')');
    return result.toString();
  }
  
  /**
   * Finds every Require-Bundle entry naming this bundle, in any bundle of the list including
   * itself, and passes its range to bumpRange. Qualifiers are dropped from both versions so that,
   * e.g., 1.2.0.qualifier compares as 1.2.0.
   */
  private void bumpDependency(Bundle bundle, List<Bundle> bundles, int bumpType, VersionNumber originalVersion) throws Exception
  {
    ComponentID bundleId = bundle.getComponentID();
    VersionNumber exportedVersion = bundle.getVersion();

    // remove the qualifier for comparation
    exportedVersion = new VersionNumber(exportedVersion.getMajor(), exportedVersion.getMinor(), exportedVersion.getServicePack(), null);
    originalVersion = new VersionNumber(originalVersion.getMajor(), originalVersion.getMinor(), originalVersion.getServicePack(), null);
 
    for (Bundle otherBundle : bundles)
    {
      List<OwnedData<BundleDependency>> requiredBundles = otherBundle.getDependencies();
      
      for (OwnedData<BundleDependency> requiredBundleData : requiredBundles)
      {
        BundleDependency requiredBundle = requiredBundleData.getData();
            
        if (requiredBundle.getComponentID().equals(bundleId))
        {
          // Text of the old export, e.g. org.example.b;version="1.2.0", used only in the warning
          // for a low bound that did not match.
          String exportConstraint = new StringBuilder().append(bundle.getComponentID().toString())
                                                   .append(";version=\"")
                                                   .append(originalVersion.toString())
                                                   .append("\"").toString();
          
          VersionNumberRange newRange = bumpRange(requiredBundle.getRangeLow(), requiredBundle.getRangeHigh(), 
                                            exportedVersion, originalVersion,
                                            otherBundle, REQUIRE_BUNDLE, requiredBundle, exportConstraint);
          
          // Only the bounds are written back; the inclusive flags parsed from the manifest stay as
          // they were, so versionRangeToString later renders the original brackets.
          requiredBundle.setRangeLow(newRange.getLowVersion());
          requiredBundle.setRangeHigh(newRange.getHighVersion());
        }
      }
    }
  }
  
  /**
   * Works like bumpDependency, but for bundles whose Fragment-Host names this bundle; bundles
   * without a host are skipped.
   */
  private void bumpFragmentHost(Bundle bundle, List<Bundle> bundles, int bumpType, VersionNumber originalVersion) throws Exception
  {
    ComponentID bundleId = bundle.getComponentID();
    VersionNumber exportedVersion = bundle.getVersion();

    // remove the qualifier for comparation
    exportedVersion = new VersionNumber(exportedVersion.getMajor(), exportedVersion.getMinor(), exportedVersion.getServicePack(), null);
    originalVersion = new VersionNumber(originalVersion.getMajor(), originalVersion.getMinor(), originalVersion.getServicePack(), null);
 
    for (Bundle otherBundle : bundles)
    {
      BundleDependency fragmentHost = otherBundle.getFragmentHost();
      
      if (fragmentHost == null) { continue; }
            
      if (fragmentHost.getComponentID().equals(bundleId))
      {
        String exportConstraint = new StringBuilder().append(bundle.getComponentID().toString())
                                                 .append(";version=\"")
                                                 .append(originalVersion.toString())
                                                 .append("\"").toString();
        
        VersionNumberRange newRange = bumpRange(fragmentHost.getRangeLow(), fragmentHost.getRangeHigh(), 
                                          exportedVersion, originalVersion,
                                          otherBundle, FRAGMENT_HOST, fragmentHost, exportConstraint);
        
        fragmentHost.setRangeLow(newRange.getLowVersion());
        fragmentHost.setRangeHigh(newRange.getHighVersion());
      }
    }
  }
  
  /**
   * Bumps a versioned exported package, then shifts the matching Import-Package and
   * DynamicImport-Package ranges in every bundle of the list against the package's old version.
   */
  private void bumpPackage(Bundle exportBundle, ExportedPackage exportedPackage, List<Bundle> bundles, int bumpType) throws Exception
  {
    VersionNumber originalVersion = exportedPackage.getVersion();
    
    if (originalVersion.equals(ZERO_VERSION)) { return; }
    
    exportedPackage.setVersion(bump(originalVersion, bumpType)); 

    for (Bundle bundle : bundles)
    {
      // Both import kinds go through bumpImport, which records problems under Import-Package in
      // either case.
      bumpImport(exportBundle, exportedPackage, bundle, bundle.getImportedPackages(), bumpType, originalVersion); 
      bumpImport(exportBundle, exportedPackage, bundle, bundle.getDynamicImports(), bumpType, originalVersion); 
    }
  }
  
  /**
   * Matches imports by exact package name; exportConstraint names the exporting bundle and the old
   * package version, e.g. org.example.a[Export-Package:org.example.api;version="1.2.0"].
   */
  private void bumpImport(Bundle exportBundle, ExportedPackage exportedPackage, Bundle importBundle, Collection<OwnedData<ImportedPackage>> importedPackages, int bumpType, VersionNumber originalVersion) throws Exception
  {
    String packageName = exportedPackage.getName();
    for (OwnedData<ImportedPackage> importedPackageData : importedPackages)
    {
      ImportedPackage importedPackage = importedPackageData.getData();
      
      String exportConstraint = new StringBuilder().append(exportBundle.getComponentID().toString())
                                               .append("[Export-Package:")
                                               .append(exportedPackage.getName())
                                               .append(";version=\"")
                                               .append(originalVersion.toString())
                                               .append("\"]").toString();
      
      if (importedPackage.getName().equals(packageName))
      {
        VersionNumberRange newRange = bumpRange(importedPackage.getRangeLow(), importedPackage.getRangeHigh(), 
                                          exportedPackage.getVersion(), originalVersion,
                                          importBundle, IMPORT_PACKAGE, importedPackage, exportConstraint);
        
        importedPackage.setRangeLow(newRange.getLowVersion());
        importedPackage.setRangeHigh(newRange.getHighVersion());
      }
    }
  }
  
  /**
   * Checks and shifts one range. A high bound with a nonzero minor or service pack is recorded as
   * an error whether or not the range moves. A low bound below the new version is bumped only if
   * it equals the old version; otherwise a warning is recorded. The high bound is bumped when it
   * is at or below the new version. For a major bump from 1.2.0 to 2.0.0, [1.2.0,2.0.0) becomes
   * [2.0.0,3.0.0).
   */
  private VersionNumberRange bumpRange(VersionNumber lowVersion, VersionNumber highVersion, 
    VersionNumber exportedVersion, VersionNumber originalVersion,
    Bundle bundle, String constrainType, Object constraintObject, String exportConstraint)
  {
    // Formatted before any bound changes, so messages show the range as it was parsed.
    String constraint = formatConstraint(bundle, constrainType, constraintObject);

    if (highVersion != null && (highVersion.getMinor() != 0 || highVersion.getServicePack() != 0))
    {
      addToConstrainLog(errors, bundle, constrainType, constraintObject, new StringBuilder().append("The high version in ")
                                                                                        .append(constraint)
                                                                                        .append(" is against best practices, please change to ")
                                                                                        .append(highVersion.getMajor())
                                                                                        .append(".0.0")
                                                                                        .toString());
    }
    
    
    // A missing low bound, or one already at or above the new version, leaves both bounds
    // untouched.
    if (lowVersion != null &&  lowVersion.compareTo(exportedVersion) < 0)
    {
      if (lowVersion.equals(originalVersion))
      {
        lowVersion = bump(lowVersion, bumpType);
      }
      else 
      {
        addToConstrainLog(warnings, bundle, constrainType, constraintObject, new StringBuilder().append("The low version in ")
                                                                                            .append(constraint)
                                                                                            .append(" does not match the exported version ")
                                                                                            .append(exportConstraint)
                                                                                            .toString());
      }
      
      // For a minor bump from 1.2.0 to 1.3.0 on [1.2.0,2.0.0), the high bound 2.0.0 is above 1.3.0
      // and stays, giving [1.3.0,2.0.0).
      if (highVersion != null && highVersion.compareTo(exportedVersion) <= 0)
      {
        highVersion = bump(highVersion, bumpType);
      }
    }
    
    // The returned range only carries the two bounds; callers read back getLowVersion and
    // getHighVersion and nothing else.
    return new VersionNumberRange(lowVersion, true, highVersion);    
  }
  
  /**
   * Builds a new VersionNumber that keeps the qualifier; e.g. 1.2.3.q becomes 2.0.0.q (major),
   * 1.3.0.q (minor), 1.2.100.q (service pack) or 1.2.4.q (hot fix).
   */
  private VersionNumber bump(VersionNumber version, int bumpType)
  {
    switch (bumpType)
    {
      case BUMP_MAJOR:
        return new VersionNumber(version.getMajor() + 1, 0, 0, version.getQualifier());
      case BUMP_MINOR:
        return new VersionNumber(version.getMajor(), version.getMinor() + 1, 0, version.getQualifier());
      case BUMP_SP:
        return new VersionNumber(version.getMajor(), version.getMinor(), version.getServicePack() / 100 * 100 + 100, version.getQualifier());
      case BUMP_HF:
        return new VersionNumber(version.getMajor(), version.getMinor(), version.getServicePack() + 1, version.getQualifier());
      default:
        throw new Fault(new StringBuilder().append("Invalid bump type: ").append(bumpType).toString());
    }
  }
  
  /**
   * Describes a constraint for messages, e.g.
   * org.example.c[Import-Package:org.example.api;version="[1.2.0,2.0.0)"]. Every type other than
   * Import-Package is cast to BundleDependency, which is what the Require-Bundle and Fragment-Host
   * callers pass.
   */
  private String formatConstraint(Bundle bundle, String constrainType, Object constraintObject)
  {
    if (constrainType.equals(IMPORT_PACKAGE))
    {
      ImportedPackage importedPackage = (ImportedPackage)constraintObject;
      return new StringBuilder().append(bundle.getComponentID().toString())
                                .append("[")
                                .append(constrainType)
                                .append(":")
                                .append(importedPackage.getName())
                                .append(";version=\"")
                                .append(versionRangeToString(importedPackage.getRangeLow(),
                                                        		  importedPackage.isLowInclusive(),
                                                        		  importedPackage.getRangeHigh(),
                                                        		  importedPackage.isHighInclusive()))
                                .append("\"]")
                                .toString();
    }
    else 
    {
      BundleDependency bundleDependency = (BundleDependency)constraintObject;
      return new StringBuilder().append(bundle.getComponentID().toString())
                                .append("[")
                                .append(constrainType)
                                .append(":")
                                .append(bundleDependency.getComponentID())
                                .append(";bundle-version=\"")
                                .append(versionRangeToString(bundleDependency.getRangeLow(),
                                                          		  bundleDependency.isLowInclusive(),
                                                          		  bundleDependency.getRangeHigh(),
                                                          		  bundleDependency.isHighInclusive()))
                                .append("\"]")
                                .toString();
    }
  }
  
  /**
   * Files a message under the bundle ID, then the constraint type, then the constraint object's
   * toString; a later message for the same key is dropped, so the first one recorded is kept.
   */
  private void addToConstrainLog(Map<String, Map<String, Map<String, String>>> constrainLog, 
                                 Bundle bundle, String constrainType, Object constraintObject, 
                                 String message)
  {
    Map<String, Map<String, String>> bundleConstrianLog = constrainLog.get(bundle.getComponentID().toString());
    if (bundleConstrianLog == null)
    {
      bundleConstrianLog = new HashMap<String, Map<String, String>>();
      constrainLog.put(bundle.getComponentID().toString(), bundleConstrianLog);
    }
    
    Map<String, String> typeConstrainLog = bundleConstrianLog.get(constrainType);
    if (typeConstrainLog == null)
    {
      typeConstrainLog =  new HashMap<String, String>();
      bundleConstrianLog.put(constrainType, typeConstrainLog);
    }
    
    if (typeConstrainLog.containsKey(constraintObject.toString()) == false)
    {
      typeConstrainLog.put(constraintObject.toString(), message);
    }
  }
  
  /**
   * Flattens the nested maps into message lines; bundles come in HashMap order, so their order is
   * unspecified, while within a bundle Fragment-Host messages come first, then Require-Bundle,
   * then Import-Package.
   */
  private List<String> extractConstrainLog(Map<String, Map<String, Map<String, String>>> constrainLog)
  {
    List<String> logStrList = new ArrayList<String>();
    
    for (Map<String, Map<String, String>> bundleConstrainLog : constrainLog.values())
    {
      for (String constrain : BUNDLE_CONSTRAINS)
      {
        Map<String, String> constrainMessage = bundleConstrainLog.get(constrain);
        
        if (constrainMessage == null) { continue; }
        
        for (String message : constrainMessage.values())
        {
          logStrList.add(message);
        }        
      }
    }
    
    return logStrList;
  }
  
  
}
