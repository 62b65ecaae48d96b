package com.tibco.devtools.workspace.installer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.update.standalone.ScriptedCommand;

/**
 * Scripted command adapter that binds the update manager's scripting
 * framework to our InstallFeaturesCommand.
 */
public class InstallFeaturesScriptedCommand
       extends ScriptedCommand
{
   private InstallFeaturesCommand m_installFeatures;
   
   
   public InstallFeaturesScriptedCommand(WorkspaceInstallConfig config)
   {
       // getConfiguration() returns the install configuration held by ScriptedCommand, whose
       // constructor has already run before this line.
       m_installFeatures = new InstallFeaturesCommand(getConfiguration(), config);
   }
   

   /* (non-Javadoc)
    * @see org.eclipse.update.standalone.ScriptedCommand#run(org.eclipse.core.runtime.IProgressMonitor)
    */
   public boolean run(IProgressMonitor monitor)
   {
       return m_installFeatures.run(monitor);
   }
}
