/*
 * Turns update-search results into install operations: each feature passed to accept becomes an
 * install operation aimed at the site given to the constructor, appended in arrival order.
 * getOperations returns the same list the collector keeps adding to, not a snapshot, so callers
 * see every later match too.
 */
package com.tibco.devtools.workspace.installer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.IOperationFactory;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.search.IUpdateSearchResultCollector;

public class UpdateSearchCollector implements IUpdateSearchResultCollector {

	public UpdateSearchCollector(IConfiguredSite targetSite) {
		m_targetSite = targetSite;
		m_opFactory = OperationsManager.getOperationFactory();
		m_operations = new ArrayList<IInstallFeatureOperation>();
	}

	public void accept(IFeature match) {
		IInstallFeatureOperation op = m_opFactory.createInstallOperation(m_targetSite, match, null, null, null);
		m_operations.add(op);
	}

	public List<IInstallFeatureOperation> getOperations() {
		return m_operations;
	}

	private IConfiguredSite m_targetSite;
	private List<IInstallFeatureOperation> m_operations;
	private IOperationFactory m_opFactory;
}
