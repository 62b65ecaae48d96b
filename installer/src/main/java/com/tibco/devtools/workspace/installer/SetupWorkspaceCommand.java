package com.tibco.devtools.workspace.installer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Brings the Eclipse projects found on a search path into the workspace, each created at its
 * own location and opened.  A folder of the search path is a project when it has a .project
 * file; otherwise its sub-folders, two levels deep, are searched.
 */
public class SetupWorkspaceCommand {

	public SetupWorkspaceCommand(List<File> searchPath) {
		m_searchPath = searchPath;
	}

	public boolean run(IProgressMonitor monitor) {
		List<File> projectFolders = new ArrayList<File>();
		for (File folder : m_searchPath) {
			findProjects(folder, 2, projectFolders);
		}
		monitor.beginTask("Setting up the workspace", projectFolders.size() * 2 + 1);
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			for (File folder : projectFolders) {
				IProjectDescription desc = workspace.loadProjectDescription(
						new Path(new File(folder, ".project").getAbsolutePath()));
				IProject project = workspace.getRoot().getProject(desc.getName());
				monitor.subTask(desc.getName());
				if (!project.exists()) {
					desc.setLocation(new Path(folder.getAbsolutePath()));
					if (workspace.getRoot().getLocation().append(desc.getName()).equals(desc.getLocation())) {
						// A project at its default location in the workspace folder names no location.
						desc.setLocation(null);
					}
					project.create(desc, new SubProgressMonitor(monitor, 1));
				} else {
					monitor.worked(1);
				}
				project.open(new SubProgressMonitor(monitor, 1));
			}
			workspace.save(true, new SubProgressMonitor(monitor, 1));
			return true;
		} catch (CoreException e) {
			System.out.println(e.getStatus().toString());
			e.printStackTrace();
			return false;
		} finally {
			monitor.done();
		}
	}

	private static void findProjects(File folder, int depth, List<File> result) {
		if (new File(folder, ".project").isFile()) {
			result.add(folder);
		} else if (depth > 0 && folder.isDirectory()) {
			for (File child : folder.listFiles()) {
				if (child.isDirectory() && !child.getName().startsWith(".")) {
					findProjects(child, depth - 1, result);
				}
			}
		}
	}

	private List<File> m_searchPath;
}
