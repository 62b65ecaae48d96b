/*
 * Builds a fixed set of bundles, plain jars and feature folders under a root folder for the
 * command tests, and runs a verb the way Main does. The constructor compiles every source once
 * into classes; jar and folder then copy out the class files whose paths start with given
 * prefixes, so all bundles share one compile. The static helpers write manifests, features and
 * files without needing an instance. run swaps System.out around a single verb and returns the
 * text it printed.
 */
package com.tibco.devtools.archivist.tools.command;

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
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

/**
 * Test helper: compiles small classes, packs them into bundle jars, folder bundles and plain jars,
 * writes feature folders, and runs a verb the way Main does.
 *
 * The world: com.acme.api 1.0.0.v1 (api.jar), com.acme.util 2.0.0 (util.jar), com.tibco.svc 3.1.0
 * (svc.jar), the folder bundle com.acme.impl 1.0.0 (impl/) that requires com.acme.api, imports
 * com.acme.util and uses org.lost, which no bundle exports; client.jar without a manifest; and the
 * features com.acme.api.feature 1.0.0 (requires com.acme.util.feature), com.acme.util.feature
 * 2.0.0 and com.acme.impl.feature 1.0.0 (requires com.acme.api.feature).
 */
final class Fixtures {
    /**
     * classes holds the compiled output, bundles the packed bundles and features the feature
     * folders; tests add more jars and folders under these.
     */
    final File root, classes, bundles, features;

    Fixtures(File root) throws IOException {
        this.root = root;
        classes = new File(root, "classes");
        bundles = new File(root, "bundles");
        features = new File(root, "features");
        // Impl and Client refer to types in the other sources, so all six are compiled together in
        // one call.
        compile(classes,
            "com/acme/api/Api", "package com.acme.api; public interface Api { String name(); }",
            "com/acme/util/Util", "package com.acme.util; public class Util { public static String up(String s) { return s.toUpperCase(); } }",
            "org/lost/Gone", "package org.lost; public class Gone {}",
            "com/tibco/svc/Svc", "package com.tibco.svc; public class Svc {}",
            "com/acme/impl/Impl", "package com.acme.impl; public class Impl implements com.acme.api.Api {"
                + " public String name() { return com.acme.util.Util.up(\"impl\"); } public org.lost.Gone gone() { return null; } }",
            "com/acme/client/Client", "package com.acme.client; public class Client { com.tibco.svc.Svc svc;"
                + " public String go(com.acme.api.Api a) throws Exception { Class.forName(\"x.Y\"); return com.acme.util.Util.up(a.name()); } }");
        // api.jar's bundle version 1.0.0.v1 carries a qualifier, while its package export is plain
        // 1.0.0.
        jar(new File(bundles, "api.jar"), manifest("com.acme.api", "1.0.0.v1", "Export-Package: com.acme.api;version=\"1.0.0\""), "com/acme/api/");
        jar(new File(bundles, "util.jar"), manifest("com.acme.util", "2.0.0", "Export-Package: com.acme.util;version=\"2.0.0\""), "com/acme/util/");
        jar(new File(bundles, "svc.jar"), manifest("com.tibco.svc", "3.1.0", "Export-Package: com.tibco.svc;version=\"3.1.0\""), "com/tibco/svc/");
        // impl also requires com.acme.missing, which no fixture bundle provides, and takes
        // com.acme.util by Import-Package rather than Require-Bundle.
        folder(new File(bundles, "impl"), manifest("com.acme.impl", "1.0.0",
            "Require-Bundle: com.acme.api;bundle-version=\"[1.0.0,2.0.0)\",com.acme.missing;bundle-version=\"1.0.0\"",
            "Import-Package: com.acme.util;version=\"[2.0.0,3.0.0)\"",
            "Export-Package: com.acme.impl;version=\"1.0.0\""), "com/acme/impl/");
        // client.jar has no manifest and lies in root, outside the bundles folder.
        jar(new File(root, "client.jar"), null, "com/acme/client/");
        // impl's feature requires api's, which requires util's, a two-step chain of feature
        // imports.
        feature(new File(features, "api"), "com.acme.api.feature", "1.0.0",
            "<plugin id=\"com.acme.api\" version=\"1.0.0.v1\"/><requires><import feature=\"com.acme.util.feature\" version=\"2.0.0\"/></requires>");
        feature(new File(features, "util"), "com.acme.util.feature", "2.0.0", "<plugin id=\"com.acme.util\" version=\"2.0.0\"/>");
        feature(new File(features, "impl"), "com.acme.impl.feature", "1.0.0",
            "<plugin id=\"com.acme.impl\" version=\"1.0.0\"/><requires><import feature=\"com.acme.api.feature\" version=\"1.0.0\"/></requires>");
    }

    /** Compiles pairs of class path and source text into dir. */
    static void compile(File dir, String... pathsAndSources) throws IOException {
        // Sources are written to src beside dir, so dir must have a parent. The arguments are read
        // in pairs, path then text, and an odd count fails with an index error.
        File src = new File(dir.getParentFile(), "src");
        // -proc:none turns off annotation processing for these plain classes.
        List<String> args = new ArrayList<>(List.of("-d", dir.getPath(), "-proc:none"));
        for (int i = 0; i < pathsAndSources.length; i += 2) {
            args.add(write(new File(src, pathsAndSources[i] + ".java"), pathsAndSources[i + 1]).getPath());
        }
        // The compiler's messages go to the standard streams; a non-zero status stops setup with
        // IllegalStateException.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compilation failed");
        }
    }

    /**
     * Headers are joined with \n and a final \n is added, because java.util.jar.Manifest needs the
     * last header to end its line; with no headers, the text simply ends after the Bundle-Version
     * line.
     */
    static String manifest(String id, String version, String... headers) {
        return "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + id + "\nBundle-Version: " + version
            + "\n" + String.join("\n", headers) + "\n";
    }

    /** Packs the compiled classes under the path prefixes into a jar, with the manifest text if given. */
    File jar(File jar, String manifest, String... prefixes) throws IOException {
        jar.getParentFile().mkdirs();
        // With a null manifest the jar gets no META-INF/MANIFEST.MF; otherwise the text is parsed
        // as a Manifest and written first.
        try (JarOutputStream out = manifest == null ? new JarOutputStream(new FileOutputStream(jar))
                : new JarOutputStream(new FileOutputStream(jar), new Manifest(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8))))) {
            // Names come sorted, so entries are written in a stable order; with no prefixes no
            // class matches, which is how RulesTest makes the class-less facade.jar.
            for (String name : classNames(prefixes)) {
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(new File(classes, name).toPath()));
            }
        }
        return jar;
    }

    /** Copies the compiled classes under the path prefixes into a folder bundle with the manifest text. */
    File folder(File dir, String manifest, String... prefixes) throws IOException {
        write(new File(dir, "META-INF/MANIFEST.MF"), manifest);
        for (String name : classNames(prefixes)) {
            // Each class file is copied to the same relative path inside the folder, with its
            // package folders made first.
            new File(dir, name).getParentFile().mkdirs();
            Files.copy(new File(classes, name).toPath(), new File(dir, name).toPath());
        }
        return dir;
    }

    static File feature(File dir, String id, String version, String body) throws IOException {
        return write(new File(dir, "feature.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feature id=\"" + id + "\" version=\"" + version
            + "\" label=\"Feature\" provider-name=\"Acme\">" + body + "</feature>\n").getParentFile();
    }

    /**
     * Returns the file itself, unlike feature, which returns its folder.
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Walks the whole classes folder on each call and keeps the regular files whose relative path
     * starts with a prefix; backslashes become slashes so the prefixes match on Windows too.
     */
    private List<String> classNames(String... prefixes) throws IOException {
        try (Stream<Path> s = Files.walk(classes.toPath())) {
            return s.filter(Files::isRegularFile).map(p -> classes.toPath().relativize(p).toString().replace('\\', '/'))
                .filter(n -> Stream.of(prefixes).anyMatch(n::startsWith)).sorted().collect(Collectors.toList());
        }
    }

    /** Main's own logger, which prints to System.out. */
    static LogWrapper logger() throws Exception {
        // SimpleLogger is private in Main, so it is created by reflection from its binary name
        // Main$SimpleLogger.
        Constructor<?> logger = Class.forName(Main.class.getName() + "$SimpleLogger").getDeclaredConstructor();
        logger.setAccessible(true);
        return (LogWrapper) logger.newInstance();
    }

    /** Runs a verb as Main does, through Main's own logger, and returns what it printed. */
    static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The replacement stream autoflushes in UTF-8, and the old one is restored in finally even
        // when the verb throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Arguments arguments = new Arguments(args);
            Command c = Command.createCommand(Main.class.getPackage().getName() + ".command", arguments.pop(), logger());
            c.configure(arguments);
            c.execute();
        } finally {
            System.setOut(out);
        }
        // Unlike the capture in ArchivistTasksTest, line separators are left as printed here.
        return buf.toString(StandardCharsets.UTF_8);
    }
}
