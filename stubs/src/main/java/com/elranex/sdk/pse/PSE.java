// Stand-in for the host's partner (remote execution) service: local partners, each a folder of published models that the local engine runs.
package com.elranex.sdk.pse;

import com.elranex.sdk.library.LibraryRecordGroup;
import com.elranex.sdk.library.SysLibrary;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.ModelInterface;
import com.elranex.sdk.version.Version;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PSE {
    private final File root;

    /** The partners are the sub-folders of root, each laid out as the model library is. */
    public PSE(File root) {
        this.root = root;
    }

    /** True when the service is set up (its folder exists). */
    public boolean isAvailable() {
        return root.isDirectory();
    }

    /** The partners, by name. */
    public List<PartnerInfoValue> getPartnerProfileList() {
        List<PartnerInfoValue> partners = new ArrayList<>();
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null) {
            throw new PSEException("The partner service is not available (" + root + ")");
        }
        for (File d : dirs) {
            partners.add(new PartnerInfoValue(d.getName(), d.getName()));
        }
        java.util.Collections.sort(partners);
        return partners;
    }

    /** The models that the partner publishes. */
    public List<LibraryRecordGroup> getPartnerLibList(String partnerId) {
        return library(partnerId).getModelList();
    }

    /** The parameters of the partner's model. */
    public ModelInterface getPartnerModelInterface(String partnerId, String name, Version version) {
        return DtModelManager.extractModelInterface(library(partnerId).fetch(name, version, true).getBytes());
    }

    /** The partner's model, read to be run by the local engine. */
    public DtComponent getPartnerModel(String partnerId, String name, Version version) {
        byte[] model = library(partnerId).fetch(name, version, true).getBytes();
        return DtModelManager.createModel(new ByteArrayInputStream(model)).getRootComponent();
    }

    private SysLibrary library(String partnerId) {
        File dir = new File(root, partnerId);
        if (!dir.isDirectory()) {
            throw new PSEException("No partner " + partnerId);
        }
        return new SysLibrary(dir);
    }
}
