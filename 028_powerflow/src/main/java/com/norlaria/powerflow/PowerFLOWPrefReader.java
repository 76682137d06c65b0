package com.norlaria.powerflow;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import com.elranex.sdk.log.SysLog;

/**
 * Reads the product configuration into a PowerFLOWPrefConfig. The configuration is an XML file,
 * e.g. &lt;Products&gt;&lt;Product name="PowerFLOW" basepath="/opt/pf"&gt;&lt;Version name="6"&gt;
 * &lt;PowerCASE execmd="bin/pc"/&gt;&lt;/Version&gt;&lt;/Product&gt;&lt;/Products&gt;, named by the system
 * property powerflow.config or else the environment variable POWERFLOW_CONFIG.
 */
public class PowerFLOWPrefReader
{
   /**
    * Returns null when no configuration is set, the file does not exist or cannot be parsed.
    */
   public static PowerFLOWPrefConfig ReadConfig()
   {
      String location = System.getProperty("powerflow.config", System.getenv("POWERFLOW_CONFIG"));
      if (location == null || !new File(location).isFile())
         return null;

      try {
         PowerFLOWPrefConfig config = new PowerFLOWPrefConfig();
         SAXParserFactory factory = SAXParserFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.newSAXParser().parse(new File(location), new ProductPreferenceContentHandler(config));
         return config;
      } catch (Exception e) {
         SysLog.logError("Cannot read the product configuration " + location + ": " + e.getMessage());
         return null;
      }
   }
}
