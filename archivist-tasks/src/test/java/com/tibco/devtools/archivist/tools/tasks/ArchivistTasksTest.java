/*
 * Checks that each Ant task wrapper behaves like its command-line verb by running both in one JVM
 * and comparing what they print. makeFixtures builds the shared fixtures once, compiling two real
 * sources with the system compiler so the bundles hold real class files. Most tests call same,
 * which runs the verb through Command with Main's logger, then calls run, which writes a build.xml
 * with one taskdef per TASKS entry and executes its single target. The capture method wraps both
 * runs. The archivistModify tests and the failure test call run alone and check the written file
 * or the thrown BuildException.
 */
package com.tibco.devtools.archivist.tools.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.devtools.archivist.tools.Main;
import com.tibco.devtools.common.Arguments;
import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.LogWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each archivist task in a real Ant project, from a build file declaring all twelve tasks
 * with taskdef, on bundles and features made here: a jar bundle com.acme.lib exporting
 * com.acme.lib, a folder bundle com.acme.app whose class uses it and which requires it, and two
 * feature folders, the app feature requiring the lib feature. Each task must print just what its
 * command prints from the command line.
 */
class ArchivistTasksTest {
    /**
     * Task names as build files use them; run turns each into a class name in this package by
     * upper-casing the first letter and appending "Task", so "find" maps to FindTask and
     * "archivistModify" to ArchivistModifyTask.
     */
    private static final String[] TASKS = { "find", "info", "featureDependencyClosure",
        "inverseFeatureDependencies", "manifestDependencyClosure", "inverseManifestDependencies",
        "packageDependencies", "makeFeature", "makeManifest", "verifyFeature", "verifyManifest",
        "archivistModify" };

    @TempDir
    static Path root;
    /**
     * Set once by makeFixtures and read by every test; made receives the files that the
     * makeFeature and makeManifest runs write.
     */
    static File lib, app, libFeature, appFeature, made;

    @BeforeAll
    static void makeFixtures() throws IOException {
        // Sources go under src and compiled classes under classes, apart from the plugins and
        // features folders whose paths are given to the tasks.
        final Path src = root.resolve("src"), classes = root.resolve("classes");
        made = Files.createDirectories(root.resolve("made")).toFile();
        write(src.resolve("com/acme/lib/Lib.java"), "package com.acme.lib; public class Lib {}");
        write(src.resolve("com/acme/app/App.java"),
            "package com.acme.app; public class App { com.acme.lib.Lib lib = new com.acme.lib.Lib(); }");
        // App refers to Lib, so both are compiled in one run; the null streams leave compiler
        // messages on the default outputs, and a non-zero status fails setup.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
            src.resolve("com/acme/lib/Lib.java").toString(), src.resolve("com/acme/app/App.java").toString()));

        // The lib bundle is a jar whose manifest, built by manifest(), adds a versioned
        // Export-Package for com.acme.lib.
        lib = root.resolve("plugins/com.acme.lib_1.0.0.jar").toFile();
        lib.getParentFile().mkdirs();
        // The manifest text is parsed into a Manifest, which JarOutputStream writes as the jar's
        // first entry, ahead of the class.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(lib), new Manifest(
                new ByteArrayInputStream(manifest("com.acme.lib", "Export-Package: com.acme.lib;version=\"1.0.0\"\n")
                    .getBytes(StandardCharsets.UTF_8))))) {
            jar.putNextEntry(new JarEntry("com/acme/lib/Lib.class"));
            jar.write(Files.readAllBytes(classes.resolve("com/acme/lib/Lib.class")));
        }
        // The app bundle is a folder, not a jar, so both bundle forms are used; it requires
        // com.acme.lib in [1.0.0,2.0.0) and exports com.acme.app with no version, which
        // verifyManifestChecksExports expects to see reported.
        app = root.resolve("plugins/com.acme.app_1.0.0").toFile();
        write(app.toPath().resolve("META-INF/MANIFEST.MF"), manifest("com.acme.app",
            "Require-Bundle: com.acme.lib;bundle-version=\"[1.0.0,2.0.0)\"\nExport-Package: com.acme.app\n"));
        // App.class goes at its package path inside the folder, the same layout a jar's entries
        // have.
        Files.createDirectories(app.toPath().resolve("com/acme/app"));
        Files.copy(classes.resolve("com/acme/app/App.class"), app.toPath().resolve("com/acme/app/App.class"));

        // The lib feature has an empty requires text; the app feature imports it with match
        // compatible, giving the one feature dependency that the closure and inverse tests follow.
        libFeature = feature("com.acme.lib.feature", "", "com.acme.lib");
        appFeature = feature("com.acme.app.feature",
            "<requires><import feature=\"com.acme.lib.feature\" version=\"1.0.0\" match=\"compatible\"/></requires>",
            "com.acme.app");
    }

    @Test
    void findNamesTheJarHoldingAClass() throws Exception {
        // same already asserts that the verb and the task print the same text; the contains check
        // pins what that text says.
        assertTrue(same("<find class='Lib'><inputs location='" + lib + "'/></find>", "find", "-class", "Lib", "-inputs", lib)
            .contains("class com.acme.lib.Lib in " + lib.getPath()));
    }

    @Test
    void infoListsAJarsManifestAndExports() throws Exception {
        final String log = same("<info><inputs location='" + lib + "'/></info>", "info", "-inputs", lib);
        assertTrue(log.contains("jar path=\"" + lib.getPath() + "\" {"), log);
        assertTrue(log.contains("\"Bundle-SymbolicName\" = \"com.acme.lib\""), log);
        // Exact spacing matters: the exports block is indented four spaces and its entries eight,
        // one pushIndent of four spaces per level.
        assertTrue(log.contains("    exports {\n        package com.acme.lib\n"), log);
    }

    @Test
    void featureDependencyClosureFollowsRequiredFeatures() throws Exception {
        // appFeature is analyzed and libFeature only supplied as a dependency, so the closure
        // lists lib reached through app's requires element.
        assertTrue(same("<featureDependencyClosure><analyzedFiles location='" + appFeature + "'/><dependentFeatures location='"
            + libFeature + "'/></featureDependencyClosure>",
            "featureDependencyClosure", "-analyzedFiles", appFeature, "-dependentFeatures", libFeature)
            .contains("Feature com.acme.app.feature 1.0.0 depends directly or indirectly on the following features:\n"
                + "    com.acme.lib.feature 1.0.0\n"));
    }

    @Test
    void inverseFeatureDependenciesNamesTheDependers() throws Exception {
        assertTrue(same("<inverseFeatureDependencies><analyzedFiles location='" + libFeature + "'/><dependentFeatures location='"
            + appFeature + "'/></inverseFeatureDependencies>",
            "inverseFeatureDependencies", "-analyzedFiles", libFeature, "-dependentFeatures", appFeature)
            .contains("Feature com.acme.lib.feature 1.0.0 is depended on by the following features:\n"
                + "    com.acme.app.feature 1.0.0\n"));
    }

    @Test
    void manifestDependencyClosureFollowsRequireBundle() throws Exception {
        assertTrue(same("<manifestDependencyClosure><analyzedFiles location='" + app + "'/><dependentComponents location='"
            + lib + "'/></manifestDependencyClosure>",
            "manifestDependencyClosure", "-analyzedFiles", app, "-dependentComponents", lib)
            .contains("Bundle com.acme.app 1.0.0 depends directly or indirectly on the following bundles:\n"
                + "    com.acme.lib 1.0.0\n"));
    }

    @Test
    void inverseManifestDependenciesNamesTheDependers() throws Exception {
        assertTrue(same("<inverseManifestDependencies><analyzedFiles location='" + lib + "'/><dependentComponents location='"
            + app + "'/></inverseManifestDependencies>",
            "inverseManifestDependencies", "-analyzedFiles", lib, "-dependentComponents", app)
            .contains("Bundle com.acme.lib 1.0.0 is depended on by the following bundles:\n"
                + "    com.acme.app 1.0.0\n"));
    }

    @Test
    void packageDependenciesNamesTheProvider() throws Exception {
        final String log = same("<packageDependencies><analyzedFiles location='" + app + "'/><dependentComponents location='"
            + lib + "'/></packageDependencies>", "packageDependencies", "-analyzedFiles", app, "-dependentComponents", lib);
        assertTrue(log.contains("Package com.acme.lib dependency information"), log);
        assertTrue(log.contains("Dependent package is provided by com.acme.lib"), log);
    }

    @Test
    void makeFeatureRequiresTheFeatureHoldingAMembersDependency() throws Exception {
        final File out = new File(made, "feature.xml");
        // The command and then the task both write to the same outputFile, so the file read below
        // is the one the task wrote last.
        same("<makeFeature id='com.acme.new.feature' version='2.0.0' outputFile='" + out + "'><featureMembers location='" + app
            + "'/><featureDependencies location='" + libFeature + "'/><bundleDependencies location='" + lib + "'/></makeFeature>",
            "makeFeature", "-id", "com.acme.new.feature", "-version", "2.0.0", "-outputFile", out, "-featureMembers", app,
            "-featureDependencies", libFeature, "-bundleDependencies", lib);
        final String xml = Files.readString(out.toPath());
        assertTrue(xml.contains("<feature id=\"com.acme.new.feature\" version=\"2.0.0\""), xml);
        // The member is listed with a .qualifier suffix added to its 1.0.0 bundle version.
        assertTrue(xml.contains("<plugin id=\"com.acme.app\" version=\"1.0.0.qualifier\"/>"), xml);
        // com.acme.app requires com.acme.lib, which libFeature holds, so the new feature must
        // import that feature.
        assertTrue(xml.contains("feature=\"com.acme.lib.feature\""), xml);
    }

    @Test
    void makeManifestImportsTheNestedPackages() throws Exception {
        final File out = new File(made, "MANIFEST.MF");
        // Each nested importPackage element becomes one value after -importPackages, and both
        // forms must give the same printed result.
        same("<makeManifest bundleFile='" + app + "' manifestFile='" + out + "' name='App' symbolicName='com.acme.app2'"
            + " version='1.2.0'><dependentComponents location='" + lib + "'/><importPackage name='com.acme.lib'/>"
            + "<importPackage name='com.acme.other'/></makeManifest>",
            "makeManifest", "-bundleFile", app, "-manifestFile", out, "-name", "App", "-symbolicName", "com.acme.app2",
            "-version", "1.2.0", "-dependentComponents", lib, "-importPackages", "com.acme.lib", "com.acme.other");
        final String mf = Files.readString(out.toPath());
        assertTrue(mf.contains("Bundle-SymbolicName: com.acme.app2"), mf);
        assertTrue(mf.contains("com.acme.lib") && mf.contains("com.acme.other"), mf);
        // com.acme.lib is imported as a package here, so no Require-Bundle header is expected.
        assertTrue(!mf.contains("Require-Bundle"), mf);
    }

    @Test
    void verifyFeatureChecksItsMembers() throws Exception {
        // Only the feature folder is analyzed, not the app bundle itself, so its member
        // com.acme.app is reported as missing.
        assertTrue(same("<verifyFeature><analyzedFiles location='" + appFeature + "'/><dependencies location='" + libFeature
            + "'/></verifyFeature>", "verifyFeature", "-analyzedFiles", appFeature, "-dependencies", libFeature)
            .contains("Verifying com.acme.app.feature feature info against analyzed data...\n    WARNING: feature member "
                + "\"com.acme.app\" cannot be found in the supplied list of files and/or directories being analyzed\n"));
    }

    @Test
    void verifyManifestChecksExports() throws Exception {
        // The app folder exports com.acme.app without a version attribute, which the verify
        // command reports as a best-practice warning.
        assertTrue(same("<verifyManifest><analyzedFiles location='" + app + "'/><dependentComponents location='" + lib
            + "'/></verifyManifest>", "verifyManifest", "-analyzedFiles", app, "-dependentComponents", lib)
            .contains("    WARNING: bundle has the following exported package best practice violations:\n"
                + "        com.acme.app has missing version, should be 1.0.0\n"));
    }

    @Test
    void archivistModifyMakesAComparableBaseline() throws Exception {
        final File in = root.resolve("archivist.log").toFile(), out = root.resolve("baseline.log").toFile();
        // The expected text shows the rewrite: the Analyzing path loses /x/ and its underscored
        // version, lines without dotted names and the indented org.eclipse line are dropped, blank
        // lines stay, the Feature line loses 1.0.0, and Done is appended.
        write(in.toPath(), "Analyzing bundles...\n    Analyzing /x/plugins/com.acme.app_1.0.0.20080110...\n\n"
            + "no dotted\nnames here\n\nFeature com.acme.lib.feature 1.0.0 is depended on\n"
            + "    org.eclipse.core.runtime 3.3.0\n\n");
        // Only the Ant task runs here, and the test checks the written file rather than the log.
        run("<archivistModify orgFile='" + in + "' generateFile='" + out + "'/>");
        assertEquals("Analyzing bundles...\n    Analyzing plugins/com.acme.app...\n\n\n"
            + "Feature com.acme.lib.feature is depended on\n\nDone\n", Files.readString(out.toPath()));
    }

    @Test
    void archivistModifyTakesNamesWithoutAnUnderscoredVersion() throws Exception {
        final File in = root.resolve("unversioned.log").toFile(), out = root.resolve("unversioned-baseline.log").toFile();
        write(in.toPath(), "    Analyzing /mvn/plugins/com.ex.api-1.0.0.jar...\n    Analyzing /ws/plugins/com.ex.ui...\n\n");
        run("<archivistModify orgFile='" + in + "' generateFile='" + out + "'/>");
        // The expected text pins the output for a dashed, jar-suffixed name and for a folder name
        // with no version.
        assertEquals("    Analyzing ...\n    Analyzing plugins/com.ex.ui......\n\nDone\n", Files.readString(out.toPath()));
    }

    @Test
    void archivistModifyRewritesItsOwnInputToTheLastLineAndClosesIt() throws Exception {
        final File in = root.resolve("inplace.log").toFile();
        write(in.toPath(), "Analyzing bundles...\n\nFeature com.acme.lib.feature 1.0.0 is depended on\n    com.acme.app.feature\n");
        // orgFile and generateFile name the same file, so the whole input has to be read before it
        // is overwritten; the expected text keeps every line, with the Feature line's version
        // removed.
        run("<archivistModify orgFile='" + in + "' generateFile='" + in + "'/>");
        assertEquals("Analyzing bundles...\n\nFeature com.acme.lib.feature is depended on\n    com.acme.app.feature\nDone\n",
            Files.readString(in.toPath()));
        // On systems with /proc/self/fd each entry links to a file this process holds open; where
        // that folder is missing, listFiles returns null, the empty array stands in, and the loop
        // checks nothing.
        for (final File fd : Objects.requireNonNullElse(new File("/proc/self/fd").listFiles(), new File[0])) {
            assertTrue(!fd.getCanonicalFile().equals(in.getCanonicalFile()), "left open: " + fd);
        }
    }

    @Test
    void aFaultFailsTheBuild() {
        // A verifyManifest element with no nested elements fails, and the command's message comes
        // through unchanged as the BuildException message.
        final BuildException e = assertThrows(BuildException.class, () -> run("<verifyManifest/>"));
        assertEquals("no files to analyze have been specified", e.getMessage());
    }

    /**
     * Runs the verb as Main does, through Main's own logger, then the task in Ant; asserts that both
     * print the same result and returns it.
     */
    private static String same(final String task, final String verb, final Object... args) throws Exception {
        // The verb is placed before the options and every argument is turned into a string, so
        // File values pass as their paths.
        final Arguments arguments = new Arguments(Stream.concat(Stream.of(verb), Stream.of(args).map(String::valueOf))
            .toArray(String[]::new));
        // SimpleLogger is private in Main, so it is found by its binary name and its constructor
        // opened by reflection; the command then prints exactly as it does from the command line.
        final Constructor<?> logger = Class.forName(Main.class.getName() + "$SimpleLogger").getDeclaredConstructor();
        logger.setAccessible(true);
        // pop removes the verb, leaving only the options for configure, as Main.main does.
        final Command c = Command.createCommand(Main.class.getPackage().getName() + ".command", arguments.pop(),
            (LogWrapper) logger.newInstance());
        // configure echoes the command line it parses; where Ant sets the attributes, nothing is echoed
        capture(() -> c.configure(arguments), null);
        // Only execute's output is kept; with a null project, capture attaches no Ant listener.
        final String printed = capture(c::execute, null);
        // The task runs after the command, so any file the command wrote is overwritten by the
        // task.
        final String log = run(task);
        // The whole output must match, including indentation, blank lines and level prefixes.
        assertEquals(printed, log);
        return log;
    }

    /** Runs the given task elements as the one target of a build file; returns the Ant log and what was printed. */
    private static String run(final String body) throws Exception {
        // Every task is declared whatever the body uses, and the single target t is also the
        // default.
        final StringBuilder xml = new StringBuilder("<project name='t' default='t'>\n");
        for (final String task : TASKS) {
            xml.append("<taskdef name='").append(task).append("' classname='").append(ArchivistTasksTest.class.getPackageName())
                .append('.').append(Character.toUpperCase(task.charAt(0))).append(task.substring(1)).append("Task'/>\n");
        }
        // build.xml is rewritten at the same path on each call, so one run never sees another
        // run's target.
        final File buildFile = write(root.resolve("build.xml"), xml.append("<target name='t'>").append(body)
            .append("</target></project>").toString());
        // The project is created outside the job so that capture can add its listener before init
        // and configureProject run.
        final Project project = new Project();
        return capture(() -> {
            project.init();
            ProjectHelper.configureProject(project, buildFile);
            project.executeTarget("t");
        }, project);
    }

    /** Runs the job, collecting System.out and, with a project, its log down to the info level. */
    private static String capture(final Job job, final Project project) throws Exception {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final PrintStream out = System.out, print = new PrintStream(buf, true, StandardCharsets.UTF_8);
        // The listener prints into the same stream that replaces System.out, so the result
        // interleaves Ant log lines and direct prints in the order they happened.
        if (project != null) project.addBuildListener(new BuildListener() {
            public void messageLogged(final BuildEvent e) {
                // Ant priorities grow as urgency falls (MSG_ERR 0, MSG_WARN 1, MSG_INFO 2), so
                // this keeps error, warning and info messages and drops verbose and debug ones.
                if (e.getPriority() <= Project.MSG_INFO) print.println(e.getMessage());
                // a task logs at the Ant level of its message's prefix: ERROR, WARNING, INFO; none (ALWAYS) at warning
                final String m = e.getMessage().trim();
                // Only messages that carry a task are checked; messages Ant logs for itself have
                // none.
                if (e.getTask() != null) assertEquals(m.startsWith("ERROR: ") ? Project.MSG_ERR : m.startsWith("INFO: ")
                    ? Project.MSG_INFO : Project.MSG_WARN, e.getPriority(), m);
            }
            public void buildStarted(final BuildEvent e) {}
            public void buildFinished(final BuildEvent e) {}
            public void targetStarted(final BuildEvent e) {}
            public void targetFinished(final BuildEvent e) {}
            public void taskStarted(final BuildEvent e) {}
            public void taskFinished(final BuildEvent e) {}
        });
        // System.out is swapped only around the job and restored in finally, even when the job
        // throws, so a failing test leaves the later ones printing normally.
        System.setOut(print);
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        // Line separators become \n so the expected strings hold on any platform; a \r\n on
        // Windows, for example, becomes \n.
        return buf.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so configure, execute and the Ant
     * calls can be passed as lambdas.
     */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * Each feature is a folder named id_1.0.0 holding only feature.xml; the requires text is
     * inserted before the single plugin entry, and an empty string means no requires.
     */
    private static File feature(final String id, final String requires, final String plugin) throws IOException {
        final Path dir = root.resolve("features/" + id + "_1.0.0");
        write(dir.resolve("feature.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feature id=\"" + id
            + "\" version=\"1.0.0\" label=\"Acme\" provider-name=\"Acme\">" + requires + "<plugin id=\"" + plugin
            + "\" version=\"1.0.0\" download-size=\"0\" install-size=\"0\" unpack=\"false\"/></feature>");
        return dir.toFile();
    }

    /**
     * more is appended as given, so its own header lines must end in \n; both callers pass text
     * that does.
     */
    private static String manifest(final String id, final String more) {
        return "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-Name: " + id + "\nBundle-SymbolicName: " + id
            + "\nBundle-Version: 1.0.0\nBundle-Vendor: Acme\n" + more;
    }

    private static File write(final Path file, final String text) throws IOException {
        // Parent folders are made first so any nested path can be written, and an existing file is
        // replaced.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text).toFile();
    }
}
