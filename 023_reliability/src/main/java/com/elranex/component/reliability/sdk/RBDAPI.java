package com.elranex.component.reliability.sdk;

import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.component.AbstractDesignDriverAPI;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.server.Logon;

import java.io.FileOutputStream;

/** Reliability API.
 *  The Reliability API extends the AbstractDesignDriverAPI.
 **/
public class RBDAPI extends AbstractDesignDriverAPI {
    /**
     * CLASS is the lookup key for localized messages.
     */
    private static final transient Class CLASS = RBDAPI.class;

    protected DesignPlan createPlan() throws DesignDriverException {
        return DesignDriverFactory.createReliabilityPlan();
    }

    protected String getDriverType() {
        // The localized name falls back to "Reliability".
        return ResMgr.getMessage(CLASS, 72324, "Reliability");
    }

    public ReliabilityPlan getReliabilityPlan() {
        // This cast holds only while createPlan supplies the plan, because that plan comes from
        // createReliabilityPlan.
        return (ReliabilityPlan) plan;
    }

/** RBDAPI main.
 *  Builds a sample reliability model and saves it to a file.
 */
    public static void main(String[] args) {
        try {
            // Standalone logon must come before any component or model is created.
            Logon.initStandalone();

            // create the reliability component
            DtComponent rbdComp =
                DtModelManager.createComponent(
                    "com.elranex.component.Reliability",
                    "My Reliability");
            // create a calculator component
            DtComponent calcComp =
                DtModelManager.createComponent(
                    "com.elranex.component.Calculator",
                    "My Calculator");
            // create the model
            DtModelManager modelManager =
                DtModelManager.createModel(rbdComp);
            // add the calculator component to the model
            rbdComp.addComponent(calcComp, true);

            // set the technique
            RBDAPI rbdAPI = (RBDAPI) rbdComp.getAPI();
            // The technique is chosen by its plugin identifier string.
            rbdAPI.getReliabilityPlan().setTechnique(
                "com.elranex.plugin.reliability.form");
            // apply the changes
            rbdAPI.apply();
            // save the model to a file
            FileOutputStream out = new FileOutputStream(
                "c:\\rbdAPI.zmf");
            try {
                modelManager.saveModel(out);
            }
            finally {
                out.close();
            }
        }
        catch(Exception e) {
            // Failures are only printed, so main still returns normally.
            e.printStackTrace();
        }
    }
}
