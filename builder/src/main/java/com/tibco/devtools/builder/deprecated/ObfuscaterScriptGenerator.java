/*
 * Writes an Ant fragment that runs one of two class-renaming tools on a single bundle jar:
 * ProGuard or yGuard, chosen by the proguard flag. Both writers follow the same path. They emit
 * the input and output jars, then library entries from the boot classpath and from
 * BuilderUtils.getClasspathClosure. They then add keep rules that preserve the public and
 * protected API of the bundle's exported packages, or every public class when lax is set or
 * nothing is exported, plus serialization members. The log location is shared by the tool task and
 * the later gzip, load, delete and echo steps.
 */
package com.tibco.devtools.builder.deprecated;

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
	 * The ProGuard options are written as the element's text, so CDATA keeps the angle brackets in
	 * rules such as <fields> from being parsed as XML; an END/START pair briefly leaves the text
	 * so XML comments can sit between rule blocks.
	 */
	private static final String CDATA_START = "\n<![CDATA[\n";
	private static final String CDATA_END = "\n]]>\n";

	/**
	 * Only proguard is used here; every other argument is forwarded unchanged, with lax moved to
	 * the last position.
	 */
	static void generate(AntScript antScript, String inJar, String outJar, String logLocation, boolean verbose, boolean lax, boolean proguard, Map<String, List<String>> locationsForCompiledBundleDescNames, BundleDescription bundleDescription) throws IOException {
		if (proguard) {
			generatePG(antScript, inJar, outJar, logLocation, verbose, locationsForCompiledBundleDescNames, bundleDescription, lax);
		} else {
			generateyGuard(antScript, inJar, outJar, logLocation, verbose, locationsForCompiledBundleDescNames, bundleDescription, lax);
		}
	}

	/**
	 * The opening tag and CDATA_START must precede every option line, and each CDATA_END written
	 * later is followed by CDATA_START again, except the final one before </proguard>, so the
	 * CDATA sections stay balanced.
	 */
	private static void generatePG(AntScript antScript, String inJar, String outJar, String logLocation, boolean verbose, Map<String, List<String>> locationsForCompiledBundleDescNames, BundleDescription bundleDescription, boolean laxObfuscation) throws IOException {		
		//first we put jar to obfuscated and log files
		antScript.println("<proguard>");
		// We write the cdata block ourselves
		antScript.println(CDATA_START); 
		antScript.println("-injars '" + inJar + '\''); 
		antScript.println("-outjars '" + outJar + '\'');
		antScript.println();
		
		//put boot classpath
		for (String bootclasspath : System.getProperty("bootclasspath").split(File.pathSeparator)) { 
			// Each boot entry is resolved against the working directory and printed in OS
			// separator form, so a relative entry such as lib/x.jar becomes a full path.
			antScript.println("-libraryjars '" + new Path(new File(bootclasspath).getAbsolutePath()).makeAbsolute().toOSString() + '\'');
		}
		
		//put rest of classpaths
		for (String lib : BuilderUtils.getClasspathClosure(locationsForCompiledBundleDescNames, bundleDescription, null, verbose)) {
			// Closure entries are printed as returned, without the absolute-path conversion
			// applied to boot entries.
			antScript.println("-libraryjars '" + lib + '\'');
		}		
		
		antScript.println();
		
		// Shrinking and optimizing are turned off, so classes are only renamed; source file, line
		// number, signature and annotation attributes are kept.
		antScript.println("-dontshrink\n-dontoptimize\n-keepattributes SourceFile,LineNumberTable,Deprecated,Signature,*Annotation*\n-verbose\n");
		if (verbose) antScript.println("-printseeds");
		// The mapping is always written to logLocation, which is gzipped and then deleted after
		// the task.
		antScript.println("-printmapping '" + logLocation + '\'');
		
		
		//############## common directives ##############################
		// Keep - Library. Keep all externally accessible classes, fields, and methods.
		antScript.println(CDATA_END + 
				"<!-- Keep - Library. Keep all externally accessible classes, fields, and methods.-->\n" + 
				"\n" + 
				CDATA_START + 
				"-keep public class * {\n" + 
				"    public protected <fields>;\n" + 
				"    public protected <methods>;\n" + 
				"}\n" + 
				"\n" + 
				"\n" + 
				CDATA_END + 
				"<!-- # Keep names - Native method names. Keep all native class/method names.-->\n" + 
				"\n" + 
				CDATA_START + 
				"-keepclasseswithmembernames class * {\n" + 
				"    native <methods>;\n" + 
				"}\n" + 
				"\n" + 
				"\n" + 
				CDATA_END + 
				"<!-- # Keep names - _class method names. Keep all .class method names. Useful for\n" + 
				"# libraries that will be obfuscated again.-->\n" + 
				"\n" + 
				CDATA_START + 
				"-keepclassmembernames class * {\n" + 
				"    java.lang.Class class$(java.lang.String);\n" + 
				"    java.lang.Class class$(java.lang.String,boolean);\n" + 
				"}\n");
		
		//############## separate names for separate modules ##############################
		//keep the names of all public classes unless only exported packages are kept
		ExportPackageDescription[] exportPackages = bundleDescription.getExportPackages();
		// If lax mode is set or the bundle exports no packages, names of all public classes in
		// every package are kept; otherwise only the exported packages are protected.
		if (laxObfuscation || exportPackages.length == 0) {
			antScript.println(""							+ "\n" + 
					"-keepnames public class **.*"			+ "\n" + 
					"\n"									+ 
					"-keepnames public class **.* {"		+ "\n" + 
					"    public <fields>;"					+ "\n" +
					"   protected <fields>;"				+ "\n" + 
					"   public <methods>;"					+ "\n" + 
					"   protected <methods>;"				+ "\n" +
					"}");
		} else {
			// One keep block per exported package; name.* matches only classes directly in that
			// package, so for export a.b the class a.b.X is kept but a.b.c.Y is not.
			for (ExportPackageDescription export : exportPackages) {
				//for Module 
				//need to keep class names of classes
				antScript.println(
						"-keepnames public class " + export.getName() + ".*\n" + 
						"\n" + 
						"-keepnames public class " + export.getName() + ".* {\n" + 
						"    public <fields>;\n" + 
						"   protected <fields>;\n" + 
						"   public <methods>;\n" +
						"   protected <methods>;\n" +
						"}");	
		
			}
		}
			//Keep Serialization Names and Fields
			antScript.println("\n" + 
					"-keepnames class * implements java.io.Serializable\n" + 
					"\n" + 
					"-keepclassmembers class * implements java.io.Serializable {\n" +	
					"static final long serialVersionUID;\n" + 
					"!static !transient <fields>;\n" +	
					"private void writeObject(java.io.ObjectOutputStream);\n" +	
					"private void readObject(java.io.ObjectInputStream);\n" +	
					"java.lang.Object writeReplace();\n" +	
					"java.lang.Object readResolve();\n" +		
					"}\n");
			
			// Closes the last CDATA section, which holds the serialization rules printed on either
			// branch above.
			antScript.println(CDATA_END);
		
		//############## close the proguard task and compress the mapping log ###################
		antScript.println("</proguard>");
		// Leaves only logLocation.gz: the plain mapping file is compressed beside itself and then
		// removed.
		antScript.printGZip(logLocation, logLocation+".gz");
		antScript.printDeleteTask(null, logLocation, null); 
	}

	/**
	 * Unlike the ProGuard writer, libraries go in an externalclasses element, and the log is named
	 * with a .gz suffix from the start.
	 */
	private static void generateyGuard(AntScript antScript, String inJar, String outJar, String logLocation, boolean verbose, Map<String, List<String>> locationsForCompiledBundleDescNames, BundleDescription bundleDescription, boolean laxObfuscation) throws IOException {		
		//first we put jar to obfuscated and log files
		antScript.println("<yguard conservemanifest=\"on\" replaceClassNameStrings=\"true\"");
		// The verbose branch below unzips this same .gz name back to logLocation, so the two must
		// stay in step.
		antScript.println("  logfile=\"" + logLocation + ".gz\" >");
		antScript.println();
		antScript.println("  <inoutpair ");
		antScript.println("     in=\"" + inJar + '"');
		antScript.println("    out=\"" + outJar + "\"/>");
		antScript.println();
		
		//then we mention external archives 
		antScript.println("  <externalclasses>");		      
		
		//put boot classpath
		for (String bootclasspath : System.getProperty("bootclasspath").split(File.pathSeparator)) { 
			antScript.println("    <pathelement location=\"" + new Path(new File(bootclasspath).getAbsolutePath()).makeAbsolute().toOSString() + "\"/>");
		}
		
		//put rest of classpaths
		for (String libLoc : BuilderUtils.getClasspathClosure(locationsForCompiledBundleDescNames, bundleDescription, null, verbose)) {
			antScript.println("    <pathelement location=\"" + libLoc + "\"/>");
		}
		
		antScript.println("  </externalclasses>");
		antScript.println();
		antScript.println("  <property name=\"error-checking\" value=\"pedantic\"/>");
		antScript.println("  <property name=\"naming-scheme\" value=\"mix\"/>");
		//this will make sure that each module has a different set of obfuscated class names
		antScript.println("  <property name=\"obfuscation-prefix\" value=\""+bundleDescription.getSymbolicName()+"\"/>");
		antScript.println("  <property name=\"expose-attributes\" value=\"Deprecated\"/>");
		antScript.println("  <expose ");
		antScript.println("    linenumbertable = 'true'");
		antScript.println("    localvariabletable = 'false'");
		antScript.println("    sourcefile = 'true'");
		antScript.println("    localvariabletypetable = 'false'");
		antScript.println("    runtimevisibleannotations = 'true'");
		antScript.println("    runtimevisibleparameterannotations = 'true'");
		antScript.println("    runtimeinvisibleannotations = 'false'");
		// Only line number, source file and runtime-visible annotation attributes are kept; local
		// variable tables and invisible annotations are dropped.
		antScript.println("    runtimeinvisibleparameterannotations = 'false'>");
		
		//expose friendly classes, fields, and methods of the matched packages
		 antScript.println("    <class methods=\"friendly\" classes=\"friendly\" fields=\"friendly\">"); 
		 antScript.println("      <patternset>");
		 
		//keep the exported packages, or everything when lax or nothing is exported
		ExportPackageDescription[] exportPackages = bundleDescription.getExportPackages();
		// Same fallback as the ProGuard writer: lax mode or no exports exposes every class through
		// **, otherwise one include per exported package.
		if (laxObfuscation || exportPackages.length == 0) {
			antScript.println("        <include name=\"**\"/>");
		} else {
		 for (ExportPackageDescription export : exportPackages) {
			 antScript.println("        <include name=\"" + export.getName() + ".*\"/>");
		 	}
		}
		 antScript.println("      </patternset>");
		 antScript.println("    </class>");
		 
		 //serialisation methods and fields in all packages
		 antScript.println();
		 antScript.println("    <method name=\"void writeObject(java.io.ObjectOutputStream)\">"); 
		 // The patternset gets its id here and is reused by refid for readObject and
		 // serialVersionUID, so this definition must be printed before those references.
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
			 		 
		 //close the file
		 antScript.println("</yguard>");
		 
		 //output the results to the log 
		 if (verbose) {
			 // The bundle id makes the property name unique per bundle, since Ant properties
			 // cannot be reassigned once set.
			 String logPropName = "yGuardLogProp." + bundleDescription.getBundleId();
			 // Verbose mode unzips the log, loads its text into the property, deletes the file and
			 // then echoes the property, so the log appears in the build output.
			 antScript.println("<gunzip src=\"" + logLocation + ".gz\"/>");
			 antScript.println("<loadfile property=\"" + logPropName + "\" srcFile=\"" + logLocation + "\"/>");
			 
			 antScript.printDeleteTask(null, logLocation, null); 
			 antScript.printEchoTask("${" + logPropName + "}");
			 antScript.println("<delete file=\"" + logLocation + "\"/>");
		 }
		
	}
}
