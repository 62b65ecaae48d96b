package com.tibco.devtools.common.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.devtools.common.LogWrapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A task on GenericTask, run by Ant from a build file: the files its nested specs name, and what
 * its LogWrapper writes at which Ant level.
 */
class GenericTaskTest {

    /** Logs the names of its inputs as a command does. */
    public static class ListTask extends GenericTask {
        public BundleSpec createInputs() {
            BundleSpec bs = new BundleSpec();
            inputs.add(bs);
            return bs;
        }

        @Override
        public void execute() {
            List<File> files = processBundleSpec(inputs);
            // the task is the LogWrapper it hands to its command
            LogWrapper logger = this;
            if (files == null) {
                logger.log(LogWrapper.INFO, "no inputs");
                return;
            }
            logger.add("Analyzing");
            logger.pushIndent();
            for (File f : files) {
                logger.add(f.getName());
            }
            logger.log(LogWrapper.WARNING);
            logger.popIndent();
            logger.log("done");
        }

        private final List<BundleSpec> inputs = new ArrayList<BundleSpec>();
    }

    static List<String> run(Path dir, String target) throws Exception {
        Files.writeString(dir.resolve("build.xml"),
            "<project>\n"
            + "  <target name=\"specs\"><list><inputs location=\"a.jar\"/>"
            + "<inputs><fileset dir=\"lib\" includes=\"*.jar\"/></inputs></list></target>\n"
            + "  <target name=\"none\"><list/></target>\n"
            + "</project>\n");
        Project project = new Project();
        List<String> logged = new ArrayList<String>();
        project.addBuildListener(new DefaultLogger() {
            @Override
            public void messageLogged(BuildEvent event) {
                if (event.getTask() != null)
                    logged.add(event.getPriority() + ":" + event.getMessage());
            }
        });
        project.init();
        project.addTaskDefinition("list", ListTask.class);
        project.setBaseDir(dir.toFile());
        ProjectHelper.configureProject(project, dir.resolve("build.xml").toFile());
        project.executeTarget(target);
        return logged;
    }

    @Test
    void specsGiveFilesAndLogsKeepTheCommandLineForm(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        Files.createFile(dir.resolve("lib/b.jar"));
        String nl = System.lineSeparator();

        assertEquals(List.of(Project.MSG_WARN + ":WARNING: Analyzing" + nl + "    a.jar" + nl + "    b.jar",
                             Project.MSG_WARN + ":done"),
                     run(dir, "specs"));
        assertEquals(List.of(Project.MSG_INFO + ":INFO: no inputs"), run(dir, "none"));
    }
}
