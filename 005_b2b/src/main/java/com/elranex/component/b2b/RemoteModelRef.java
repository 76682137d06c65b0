package com.elranex.component.b2b;

import com.elranex.sdk.pse.PartnerInfoValue;
import com.elranex.sdk.version.Version;

/**
 * Class that references a model that is available from a particular partner
 * site.
 */
public class RemoteModelRef
{
   /**
    * Set once in the constructor and never changed. Values are kept as given, nulls included.
    */
   private String modelName;
   private Version modelVer;
   private PartnerInfoValue modelLoc;
   
   public RemoteModelRef(String modelName, Version modelVer,
           PartnerInfoValue modelLoc)
   {
      this.modelName = modelName;
      this.modelVer = modelVer;
      this.modelLoc = modelLoc;
   }
   
   /**
    * Returns the model name.
    */
   public String getModelName()
   {
      return modelName;
   }
   
   /**
    * Returns the model version.
    */
   public Version getModelVer()
   {
      return modelVer;
   }
   
   /**
    * Returns the info about the remote site that contains the model.
    */
   public PartnerInfoValue getPartnerInfo()
   {
      return modelLoc;
   }
}
