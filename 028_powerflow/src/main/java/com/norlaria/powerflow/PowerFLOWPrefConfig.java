/*
 * Stores ProductPreference entries in a map keyed by product name and resolves installation
 * directories and executable paths for a requested product, tool and version. Path lookups prefer
 * an executable stored in the preference, then fall back to the product or version directory plus
 * a fixed bin-relative name, and return null when the product is unknown. A static helper builds a
 * launcher script path from a base directory that an environment variable can override.
 */
package com.norlaria.powerflow;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 *  Product preferences keyed by product name
 *
 */
public class PowerFLOWPrefConfig
{
   private Map<String, ProductPreference> m_productPreferences;
   
   public PowerFLOWPrefConfig()
   {
      m_productPreferences = new HashMap<>();
   }
   
   public void Print()
   {
      if (m_productPreferences == null) return;
      for (ProductPreference pp: m_productPreferences.values()) {
         pp.Print();
      }
   }
   
   public void AddProductPreference(ProductPreference productPreference)
   {
      // Adding a preference whose product name is already present replaces the earlier entry.
      m_productPreferences.put(productPreference.GetProduct(), productPreference);
   }
   
   Collection<String> GetProductVersions (String product)
   {
      // An unknown product gives null rather than an empty collection.
      ProductPreference pp = m_productPreferences.get(product);
      if (pp != null)
         return pp.GetVersions();
      return null;
   }
   
   public boolean HasVersion (String product, String version)
   {
      ProductPreference pp = m_productPreferences.get(product);
      if (pp != null)
         return pp.GetVersion(version) != null;
      return false;
   }
   
   public Path GetProductPath (String product, String version)
   {
      // With base B and version V: a known version with a stored relative path "r" gives B/r, and
      // a stored absolute path is used as it stands; a known version with no stored path, or an
      // unknown version, gives B/V; an unknown product gives null.
      Path path = null;
      ProductPreference productPref = m_productPreferences.get(product);
      if (productPref != null) {
         if (productPref.GetVersion(version) != null) {
            path = productPref.GetVersionPath(version);
            if (path == null )
               path = Paths.get(productPref.GetBasePath().toString(), version);
            else if (!path.isAbsolute())
               path = Paths.get(productPref.GetBasePath().toString(), path.toString());
         }
         else
            path = Paths.get(productPref.GetBasePath().toString(), version);
      }
      return path;
   }
   
   public Path GetExecutableCommand (String product, String tool, String version)
   {
      Path path = null;
      ProductPreference pp = m_productPreferences.get(product);
      if (pp != null)
         path = pp.GetExecutableCommand(version, tool);
      return path;
   }
   
   public Path GetPowerCASEExecutableCommand (String version)
   {
      // Falls back to the product path plus "bin/powercase" even for an unregistered version,
      // because GetProductPath then returns base/version; the result is also printed to standard
      // output.
      Path path = GetExecutableCommand("PowerFLOW", "PowerCASE", version);
      if (path == null) {
         path = GetProductPath("PowerFLOW", version);
         if (path != null) {
            path = Paths.get(path.toString(), "bin/powercase");
         }
      }
      System.out.println("FinalPC = " + path);
      return path;
   }
   
   public Path GetPowerDELTAExecutableCommand (String version)
   {
      Path path = GetExecutableCommand("PowerDELTA", "PowerDELTA", version);
      if (path == null) {
         path = GetProductPath("PowerDELTA", version);
         if (path != null) {
            path = Paths.get(path.toString(), "bin/powerdelta");
         }
      }
      return path;
   }

   public Path GetPowerINSIGHTExecutableCommand (String version)
   {
      // Tried in order: the stored executable under the first product key, that product's path if
      // the version is registered, then the stored executable and product path under the second
      // key.
      Path path = GetExecutableCommand("PowerFLOW", "PowerINSIGHT", version);
      if (path == null) {
         // The HasVersion guard keeps an unregistered version from producing a guessed
         // base/version path under the first product, so the second product's entries get tried.
         if (HasVersion("PowerFLOW", version)) {
            path = GetProductPath("PowerFLOW", version);
            if (path != null)
               path = Paths.get(path.toString(), "bin/powerinsight");
         }
      }
      if (path == null) {
         path = GetExecutableCommand("PowerINSIGHT", "PowerINSIGHT", version);
         if (path == null) {
            path = GetProductPath("PowerINSIGHT", version);
            if (path != null)
               path = Paths.get(path.toString(), "bin/powerinsight");
         }
      }
      return path;
   }
   
   public static Path GetPowerFLOWLauncherCommand (String version)
   {
      String baseDir = "/scratch/ibm/code/PowerFLOW/launch_command/";
      Path powerflow_launcher_dir_path = Paths.get(baseDir);
      // When this environment variable is set, it replaces the built-in base directory.
      String env = System.getenv("ISIGHT_POWERFLOW_LAUNCHER_BASEDIR");
      if (env != null) {
    	  powerflow_launcher_dir_path = Paths.get(env);
      }
      // An empty version selects the "current" subdirectory; otherwise version V gives
      // base/V/launcher.py.
      if (version.isEmpty()) {
         powerflow_launcher_dir_path = Paths.get(powerflow_launcher_dir_path.toString(), "current");
      }else {
         powerflow_launcher_dir_path = Paths.get(powerflow_launcher_dir_path.toString(), version); 
      }
      return Paths.get(powerflow_launcher_dir_path.toString(), "launcher.py");
   }
}
