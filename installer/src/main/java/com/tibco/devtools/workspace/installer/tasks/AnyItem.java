package com.tibco.devtools.workspace.installer.tasks;

import java.io.File;

/**
 * Holds a nested element's value. Subclasses supply the setter, which fixes the attribute
 * name: path for FileItem, feature for FeatureItem, url for UrlItem.
 */
public class AnyItem<T>
{
   protected T m_value;

   public T getValue()
   {
      return (m_value);
   }

   // Empty, blank or unexpanded "${...}" values are treated as unset.
   public static <T> T checkNullVariable(T candidate)
   {
      if (candidate == null)
         return null;
      // Works on any type through toString. For example, a File whose path is "${basedir}/x" is
      // treated as unset.
      String value = candidate.toString();
      if (value.length() == 0
         || value.trim().length() == 0
         || value.indexOf("${") >= 0)
         return null;
      return candidate;
   }

   public static class FileItem extends AnyItem<File>
   {
      public void setPath(File path)
      {
         m_value = path;
      }
   }

   public static class FeatureItem extends AnyItem<String>
   {
      public void setFeature(String path)
      {
         m_value = path;
      }
   }

   public static class UrlItem extends AnyItem<String>
   {
      public void setUrl(String url)
      {
         m_value = url;
      }
   }
}
