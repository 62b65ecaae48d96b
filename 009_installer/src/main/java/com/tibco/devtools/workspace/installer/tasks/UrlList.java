package com.tibco.devtools.workspace.installer.tasks;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectComponent;

/**
 * A nested list of update site URLs: &lt;url url="..."/&gt; elements and/or whitespace- or
 * line-delimited text.
 */
public class UrlList extends ProjectComponent
{
   public UrlList(Project project)
   {
      setProject(project);
   }

   /**
    * Adds a nested url element.
    */
   public AnyItem.UrlItem createUrl()
   {
      AnyItem.UrlItem item = new AnyItem.UrlItem();
      m_items.add(item);
      return item;
   }

   /**
    * Adds the URLs of whitespace- or line-delimited text.
    */
   public void addText(String text)
   {
      AnyItem.UrlItem item = new AnyItem.UrlItem();
      item.setUrl(text);
      m_items.add(item);
   }

   public List<AnyItem.UrlItem> getResources()
   {
      return m_items;
   }

   /**
    * @return every URL given, leaving out blank and unexpanded "${...}" values.
    * @throws BuildException for a malformed URL.
    */
   public List<URL> normalizeAnyItems()
   {
      List<URL> result = new ArrayList<URL>();
      for (AnyItem.UrlItem item : m_items)
      {
         if (AnyItem.checkNullVariable(item.getValue()) != null)
         {
            StringTokenizer tok = new StringTokenizer(item.getValue());
            while (tok.hasMoreTokens())
            {
               String urlStr = tok.nextToken();
               try
               {
                  result.add(new URL(urlStr));
               }
               catch (MalformedURLException e)
               {
                  throw new BuildException("Invalid update site URL " + urlStr, e);
               }
            }
         }
      }
      return result;
   }

   private List<AnyItem.UrlItem> m_items = new ArrayList<AnyItem.UrlItem>();
}
