package com.tibco.devtools.workspace.installer.tasks;

import java.util.List;

import org.apache.tools.ant.Project;

/**
 * A nested list of feature identifiers: &lt;feature feature="id"/&gt; elements and/or
 * whitespace-delimited text.
 */
public class FeatureList extends ItemList<AnyItem.FeatureItem>
{
   public FeatureList(Project project)
   {
      super(project);
   }

   protected AnyItem.FeatureItem newItem()
   {
      return new AnyItem.FeatureItem();
   }

   /**
    * Adds a nested feature element.
    */
   public AnyItem.FeatureItem createFeature()
   {
      return addItem();
   }

   /**
    * @return every identifier given.
    */
   public List<String> normalizeAnyItems()
   {
      return normalizeValues();
   }
}
