/*
 * Writes the Ant XML for a jar-renaming step into the given AntScript, as either a ProGuard task
 * or a yGuard task. Both paths build a library list from the "bootclasspath" system property and
 * the bundle's classpath closure from BuilderUtils. They then decide which names stay readable
 * from the bundle's exported packages. When lax is set or the bundle exports nothing, all public
 * names are kept; otherwise only names in exported packages are kept. Each path also keeps the
 * serialization members and handles the mapping log once the task has run.
 */
package com.tibco.devtools.builder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.pde.internal.build.ant.AntScript;

public class ObfuscaterScriptGenerator {
	/**
	 * ProGuard's option text sits inside CDATA so Ant does not parse it as XML; to place an XML
	 * comment between rule groups, the section is closed, the comment is written, and a new
	 * section is opened.
	 */
	private static final String CDATA_END = "\n]]>\n";
	private static final String CDATA_START = "\n<![CDATA[\n";

	/**
	 * @param antScript the script to output into
	 * @param inJar the input jar to obfuscate
	 * @param outJar the output jar to write
	 * @param logLocation location of the log
	 * @param verbose verbose output on or not
	 * @param lax whether to keep the names of all packages or only the exported ones
	 * @param proguard use proguard if true
	 * @param locationsForCompiledBundleDescNames contains what libs to add in the classpath
	 * @param bundleDescription of the bundle
	 * @throws IOException if generating the script fails
	 */
	static void generate(AntScript antScript, String inJar, String outJar,
			final String logLocation, final boolean verbose,
			final boolean lax, final boolean proguard, Map<String, List<String>> locationsForCompiledBundleDescNames, BundleDescription bundleDescription) throws IOException {
		// generate adds no markup of its own around the task, so the caller decides where in the
		// script the task element lands.
		if (proguard) {
			generatePG(antScript, inJar, outJar, logLocation, verbose, locationsForCompiledBundleDescNames, bundleDescription, lax);
		} else {
			generateyGuard(antScript, inJar, outJar, logLocation, verbose, locationsForCompiledBundleDescNames, bundleDescription, lax);
		}
	}

	private static void generatePG(AntScript antScript, String inJar, String outJar, String logLocation, final boolean verbose, Map<String, List<String>> locationsForCompiledBundleDescNames, BundleDescription bundleDescription, boolean laxObfuscation) throws IOException {
		antScript.println("<proguard>");
		antScript.println(CDATA_START);
		antScript.println("-injars '" + inJar + '\'');
		antScript.println("-outjars '" + outJar +  '\'');
		antScript.println();
		// The "bootclasspath" property must be set, because splitting a null value throws
		// NullPointerException; relative entries are resolved against the working directory when
		// the script is generated, not when it runs.
		for (String bootclasspath : System.getProperty("bootclasspath").split(File.pathSeparator)) {
			antScript.println("-libraryjars '" + new Path(new File(bootclasspath).getAbsolutePath()).makeAbsolute().toOSString() +  '\'');
		}
		// Every jar in the bundle's classpath closure is listed as a library, so those classes are
		// read for reference but not written to the output jar.
		for (String lib : BuilderUtils.getClasspathClosure(locationsForCompiledBundleDescNames, bundleDescription, null, verbose)) {
			antScript.println("-libraryjars '" + lib +  '\'');
		}
		antScript.println();
		antScript.println(
				"-dontshrink\n" + 
				"-dontoptimize\n" + 
				"-keepattributes SourceFile,LineNumberTable,Deprecated,Signature,*Annotation*\n" + 
				"-verbose\n"
		);
		if (verbose) {
			antScript.println("-printseeds");
		}
		// The mapping goes to logLocation as plain text; the steps at the end of this method
		// compress it and then remove the uncompressed copy.
		antScript.println("-printmapping '" + logLocation + '\'');
		antScript.println(
				CDATA_END + "<!-- Keep - Library. Keep all externally accessible classes, fields, and methods.-->" + "\n" +
				CDATA_START +
				"-keep public class * {\n" + 
				"    public protected <fields>;\n" + 
				"    public protected <methods>;\n" + 
				"}\n" + 
				"\n" +
				CDATA_END +
				"<!-- # Keep names - Native method names. Keep all native class/method names.-->" + "\n" +
				CDATA_START +
				"-keepclasseswithmembernames class * {\n" + 
				"    native <methods>;\n" + 
				"}\n" + 
				"\n" + 
				CDATA_END + 
				"<!-- # Keep names - _class method names. Keep all .class method names. Useful for\n" +
				"# libraries that will be obfuscated again.-->" + "\n" + 
				CDATA_START + 
				"-keepclassmembernames class * {\n" + 
				"    java.lang.Class class$(java.lang.String);\n" + 
				"    java.lang.Class class$(java.lang.String,boolean);\n" + 
				"}\n");
		ExportPackageDescription[] exportPackages = bundleDescription.getExportPackages();
		// When lax is set or nothing is exported, "**.*" keeps the names of public classes in
		// every package; otherwise each exported package gets its own pair of rules, so a bundle
		// exporting a.b and a.c produces rules for a.b.* and a.c.*.
		if (laxObfuscation || (exportPackages.length == 0)) {
			antScript.println("\n" +
					"-keepnames public class **.*\n" + 
					"\n" + 
					"-keepnames public class **.* {\n" +
					"    public <fields>;\n" + 
					"   protected <fields>;\n" + 
					"   public <methods>;\n" +
					"   protected <methods>;\n" + 
					"}");
		} else {
			for (ExportPackageDescription export : exportPackages) {
				antScript.println(
					"-keepnames public class " + export.getName() + ".*\n" + 
					"\n" +
					"-keepnames public class " + export.getName() + ".* {\n" +
					"    public <fields>;\n" + 
					"   protected <fields>;\n" + 
					"   public <methods>;\n" +
					"   protected <methods>;\n" +
					"}"				
				);
			}
		}
		// These rules apply to every Serializable class whatever its package, so the
		// serialVersionUID, the instance fields and the custom read/write hooks keep their names.
		antScript.println(
				"\n" + 
				"-keepnames class * implements java.io.Serializable\n" + 
				"\n" + 
				"-keepclassmembers class * implements java.io.Serializable {\n" + 
				"static final long serialVersionUID;\n" + 
				"!static !transient <fields>;\n" + 
				"private void writeObject(java.io.ObjectOutputStream);\n" + 
				"private void readObject(java.io.ObjectInputStream);\n" + 
				"java.lang.Object writeReplace();\n" + 
				"java.lang.Object readResolve();\n" + 
				"}\n"
		);
		antScript.println(CDATA_END);
		antScript.println("</proguard>");
		//clean up
		antScript.printGZip(logLocation, logLocation + ".gz");
		antScript.printDeleteTask(null, logLocation, null);
	}

	private static void generateyGuard(AntScript antScript,
			String inJar, String outJar,
			final String logLocation, final boolean verbose,
			final Map<String, List<String>> locationsForCompiledBundleDescNames,
			BundleDescription bundleDescription,
			final boolean laxObfuscation) throws IOException {
		// Unlike the ProGuard path, yGuard writes its log already compressed to logLocation +
		// ".gz", so no gzip step follows.
		antScript.println("<yguard conservemanifest=\"on\" replaceClassNameStrings=\"true\"");
		antScript.println("  logfile=\"" + logLocation + ".gz\" >");
		antScript.println();
		antScript.println("  <inoutpair ");
		antScript.println("     in=\"" + inJar + '"');
		antScript.println("    out=\"" + outJar + "\"/>");
		antScript.println();
		antScript.println("  <externalclasses>");
		for (String bootclasspath : System.getProperty("bootclasspath").split(File.pathSeparator)) {
			antScript.println("    <pathelement location=\"" + new Path(new File(bootclasspath).getAbsolutePath()).makeAbsolute().toOSString() + "\"/>");
		}
		for (String libLoc : BuilderUtils.getClasspathClosure(locationsForCompiledBundleDescNames, bundleDescription, null, verbose)) {
			antScript.println("    <pathelement location=\"" + libLoc + "\"/>");
		}
		antScript.println("  </externalclasses>");
		antScript.println();
		antScript.println("  <property name=\"error-checking\" value=\"pedantic\"/>");
		antScript.println("  <property name=\"naming-scheme\" value=\"mix\"/>");
		// The prefix value comes from the bundle's symbolic name, so each bundle gets a different
		// prefix.
		antScript.println("  <property name=\"obfuscation-prefix\" value=\"" + bundleDescription.getSymbolicName() + "\"/>");
		antScript.println("  <property name=\"expose-attributes\" value=\"Deprecated\"/>");
		ExportPackageDescription[] exportPackages = bundleDescription.getExportPackages();
		antScript.println("  <expose ");
		antScript.println("    linenumbertable = 'true'");
		antScript.println("    localvariabletable = 'false'");
		antScript.println("    sourcefile = 'true'");
		antScript.println("    localvariabletypetable = 'false'");
		antScript.println("    runtimevisibleannotations = 'true'");
		antScript.println("    runtimevisibleparameterannotations = 'true'");
		antScript.println("    runtimeinvisibleannotations = 'false'");
		antScript.println("    runtimeinvisibleparameterannotations = 'false'>");
		// In lax mode members are kept down to package-private ("friendly") visibility across all
		// packages; otherwise only protected and public members are kept, and only in the exported
		// packages matched by the includes below.
		if (laxObfuscation || (exportPackages.length == 0)) {
			antScript.println("    <class methods=\"friendly\" classes=\"friendly\" fields=\"friendly\">");
		} else {
			antScript.println("    <class methods=\"protected\" classes=\"protected\" fields=\"protected\">");
		}
		antScript.println("      <patternset>");
		if (laxObfuscation || (exportPackages.length == 0)) {
			antScript.println("        <include name=\"**\"/>");
		} else {
			for (ExportPackageDescription export : exportPackages) {
				antScript.println("        <include name=\"" + export.getName() + ".*\"/>");
			}
		}
		antScript.println("      </patternset>");
		antScript.println("    </class>");
		antScript.println();
		// The patternset id is defined here and reused through refid in the readObject and
		// serialVersionUID entries, so this definition has to come first in the script.
		antScript.println("    <method name=\"void writeObject(java.io.ObjectOutputStream)\">");
		antScript.println("      <patternset id=\"yguard.preserve.serialization.pattern\">");
		antScript.println("        <include name=\"com.tibco.**\"/>");
		antScript.println("      </patternset>");
		antScript.println("    </method>");
		antScript.println("    <method name=\"void readObject(java.io.ObjectInputStream)\">");
		antScript.println("      <patternset refid=\"yguard.preserve.serialization.pattern\"/>");
		antScript.println("    </method>");
		antScript.println("    <field name=\"serialVersionUID\">");
		antScript.println("      <patternset refid=\"yguard.preserve.serialization.pattern\"/>");
		antScript.println("    </field>");
		antScript.println();
		antScript.println("  </expose>");
		antScript.println("</yguard>");
		
		// In verbose mode the log is unzipped next to the .gz file, loaded into a property,
		// deleted, and then echoed, so its text appears in the build output.
		if (verbose) {
			//this will print the yguard log
			antScript.println("<gunzip src=\"" + logLocation + ".gz\"/>");

			// The bundle id is part of the property name because an Ant property cannot be reset
			// once set; one shared name would echo the first bundle's log for every later bundle.
			final String logPropName = "yGuardLogProp." + bundleDescription.getBundleId();
			antScript.println("<loadfile property=\"" + logPropName + "\" srcFile=\"" + logLocation + "\"/>");

			//clean up
			antScript.printDeleteTask(null, logLocation, null);	
			
			antScript.printEchoTask("${" + logPropName + "}");
			//clean up
			antScript.println("<delete file=\"" + logLocation + "\"/>");
		}
	}
}
