/*
 * Accepts directories and files whose text after the last dot matches a given extension, ignoring
 * case. It implements both the Swing and java.io filter interfaces.
 */
package org.galreto.interpreter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter that accepts directories and files with one of the given extensions
 * 
 */
public class ExtensionFileFilter extends FileFilter implements java.io.FileFilter
{
   private String[] exts;
   private String desc;

   /**
    * Constructor
    * 
    * @param ext extension
    * @param desc description
    */
   public ExtensionFileFilter(String ext, String desc)
   {
      this(new String[] { ext }, desc);
   }

   public ExtensionFileFilter(String[] exts, String desc)
   {
      // The array is copied, so later changes to the caller's array have no effect; it must hold
      // at least one extension.
      this.exts = new String[exts.length];
      System.arraycopy(exts, 0, this.exts, 0, exts.length);
      // For {"java","txt"} and "Sources" this gives "Sources (*.java, *.txt)".
      this.desc = desc + " (*." + this.exts[0];
      for (int i = 1; i < this.exts.length; i++)
         this.desc += ", *." + this.exts[i];
      this.desc += ")";
   }

   public boolean accept(File f)
   {
      if (f.isDirectory())
         return true;
      String path = f.getName();
      // "a.tar.gz" yields "gz"; a name with no dot yields "".
      int extstart = path.lastIndexOf('.');
      String ext = "";
      if (extstart >= 0)
         ext = path.substring(extstart + 1);
      for (int i = 0; i < exts.length; i++)
         if (ext.equalsIgnoreCase(exts[i]))
            return true;
      return false;
   }

   public String getDescription()
   {
      return desc;
   }
}
