package com.tibco.devtools.workspace.installer.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectComponent;

/**
 * What FeatureList and UrlList share: nested items and/or delimited text.
 */
abstract class ItemList<I extends AnyItem<String>> extends ProjectComponent
{
   ItemList(Project project)
   {
      setProject(project);
   }

   /** @return a new, empty item of the list's kind. */
   protected abstract I newItem();

   /**
    * Adds a nested item.
    */
   protected I addItem()
   {
      I item = newItem();
      m_items.add(item);
      return item;
   }

   /**
    * Adds the values of whitespace- or line-delimited text, with properties expanded.
    */
   public void addText(String text)
   {
      addItem().m_value = getProject().replaceProperties(text);
   }

   public List<I> getResources()
   {
      return m_items;
   }

   /**
    * @return every value given, leaving out blank and unexpanded "${...}" values.
    */
   protected List<String> normalizeValues()
   {
      List<String> result = new ArrayList<String>();
      for (I item : m_items)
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

   private List<I> m_items = new ArrayList<I>();
}
