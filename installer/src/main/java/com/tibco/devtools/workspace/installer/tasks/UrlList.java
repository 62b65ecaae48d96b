package com.tibco.devtools.workspace.installer.tasks;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * A nested list of update site URLs: &lt;url url="..."/&gt; elements and/or whitespace- or
 * line-delimited text.
 */
public class UrlList extends ItemList<AnyItem.UrlItem>
{
   public UrlList(Project project)
   {
      super(project);
   }

   protected AnyItem.UrlItem newItem()
   {
      return new AnyItem.UrlItem();
   }

   /**
    * Adds a nested url element.
    */
   public AnyItem.UrlItem createUrl()
   {
      return addItem();
   }

   /**
    * @return every URL given.
    * @throws BuildException for a malformed URL.
    */
   public List<URL> normalizeAnyItems()
   {
      List<URL> result = new ArrayList<URL>();
      for (String urlStr : normalizeValues())
      {
         try
         {
            result.add(new URL(urlStr));
         }
         catch (MalformedURLException e)
         {
            throw new BuildException("Invalid update site URL " + urlStr, e);
         }
      }
      return result;
   }
}
