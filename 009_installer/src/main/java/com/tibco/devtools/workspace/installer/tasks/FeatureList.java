package com.tibco.devtools.workspace.installer.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectComponent;

/**
 * A nested list of feature identifiers: &lt;feature feature="id"/&gt; elements and/or
 * whitespace-delimited text.
 */
public class FeatureList extends ProjectComponent
{
   public FeatureList(Project project)
   {
      setProject(project);
   }

   /**
    * Adds a nested feature element.
    */
   public AnyItem.FeatureItem createFeature()
   {
      AnyItem.FeatureItem item = new AnyItem.FeatureItem();
      m_items.add(item);
      return item;
   }

   /**
    * Adds the features of whitespace-delimited text.
    */
   public void addText(String text)
   {
      AnyItem.FeatureItem item = new AnyItem.FeatureItem();
      item.setFeature(text);
      m_items.add(item);
   }

   public List<AnyItem.FeatureItem> getResources()
   {
      return m_items;
   }

   /**
    * @return every identifier given, leaving out blank and unexpanded "${...}" values.
    */
   public List<String> normalizeAnyItems()
   {
      List<String> result = new ArrayList<String>();
      for (AnyItem<String> item : m_items)
      {
         if (AnyItem.checkNullVariable(item.getValue()) != null)
         {
            StringTokenizer tok = new StringTokenizer(item.getValue());
            while (tok.hasMoreTokens())
            {
               result.add(tok.nextToken());
            }
         }
      }
      return result;
   }

   private List<AnyItem.FeatureItem> m_items = new ArrayList<AnyItem.FeatureItem>();
}
