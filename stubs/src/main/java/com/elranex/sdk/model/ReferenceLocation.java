// Stand-in for the host's reference location: where a reference component's model is (1 library, 2 submodel, 3 partner).
package com.elranex.sdk.model;

import com.elranex.sdk.library.LibraryRecord;
import com.elranex.sdk.pse.PartnerInfoValue;
import com.elranex.sdk.version.Version;

public class ReferenceLocation {
    private static final String VIEW = "reference";
    private int type;
    private LibraryRecord details;
    private PartnerInfoValue partner;
    private int fetchMode;

    public void setLibraryLocation(LibraryRecord rec, Version version) {
        set(1, rec, version, null);
    }

    public void setPartnerLocation(PartnerInfoValue partnerInfo, LibraryRecord rec, Version version) {
        set(3, rec, version, partnerInfo);
    }

    public void setSubmodelLocation(DtComponent submodel) {
        type = 2;
        details = new LibraryRecord(submodel.getName(), Version.LATEST, submodel.getID(), null, null);
        partner = null;
    }

    private void set(int type, LibraryRecord rec, Version version, PartnerInfoValue partner) {
        this.type = type;
        this.details = new LibraryRecord(rec.getFolderPathAndObjectName(), version, rec.getID(), rec.getDescription(), null);
        this.partner = partner;
    }

    public int getType() {
        return type;
    }

    /** The model's path, name, version, ID and description. */
    public LibraryRecord getModelDetails() {
        return details;
    }

    public PartnerInfoValue getPartnerId() {
        return partner;
    }

    /** When a library model is loaded: 0 before the job runs, 1 when the reference first runs, 2 each time it runs. */
    public int getLibraryFetchMode() {
        return fetchMode;
    }

    public void setLibraryFetchMode(int mode) {
        fetchMode = mode;
    }

    public String getLocationTypeName() {
        return type == 1 ? "Library" : type == 2 ? "Internal Submodel" : "Partner " + partner.getDisplayName();
    }

    /** Keeps the location in the component's app data (none: removed), as its model file holds it. */
    static void write(DtComponent c, ReferenceLocation loc) {
        boolean on = loc != null;
        c.setAppData(VIEW, "type", on ? String.valueOf(loc.type) : null);
        c.setAppData(VIEW, "path", on ? loc.details.getFolderPathAndObjectName() : null);
        c.setAppData(VIEW, "version", on ? loc.details.getVersion().toString() : null);
        c.setAppData(VIEW, "id", on ? loc.details.getID() : null);
        c.setAppData(VIEW, "description", on ? loc.details.getDescription() : null);
        c.setAppData(VIEW, "fetchMode", on ? String.valueOf(loc.fetchMode) : null);
        c.setAppData(VIEW, "partnerId", on && loc.partner != null ? loc.partner.getPartnerId() : null);
        c.setAppData(VIEW, "partnerName", on && loc.partner != null ? loc.partner.getDisplayName() : null);
    }

    /** The location kept in the component's app data, or null. */
    static ReferenceLocation read(DtComponent c) {
        if (c.getAppData(VIEW, "type") == null) {
            return null;
        }
        ReferenceLocation loc = new ReferenceLocation();
        loc.type = Integer.parseInt(c.getAppData(VIEW, "type"));
        Version v = Version.create(c.getAppData(VIEW, "version"));
        loc.details = new LibraryRecord(c.getAppData(VIEW, "path"), v, c.getAppData(VIEW, "id"),
                c.getAppData(VIEW, "description"), null);
        loc.fetchMode = Integer.parseInt(c.getAppData(VIEW, "fetchMode"));
        if (c.getAppData(VIEW, "partnerId") != null) {
            loc.partner = new PartnerInfoValue(c.getAppData(VIEW, "partnerId"), c.getAppData(VIEW, "partnerName"));
        }
        return loc;
    }
}
