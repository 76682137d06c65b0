// Stand-in for the host's partner profile: a partner's id and the name it shows.
package com.elranex.sdk.pse;

public class PartnerInfoValue implements Comparable<PartnerInfoValue> {
    private final String partnerId;
    private final String displayName;

    public PartnerInfoValue(String partnerId, String displayName) {
        this.partnerId = partnerId;
        this.displayName = displayName;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int compareTo(PartnerInfoValue o) {
        return displayName.compareTo(o.displayName);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartnerInfoValue && partnerId.equals(((PartnerInfoValue) o).partnerId);
    }

    @Override
    public int hashCode() {
        return partnerId.hashCode();
    }

    @Override
    public String toString() {
        return displayName;
    }
}
