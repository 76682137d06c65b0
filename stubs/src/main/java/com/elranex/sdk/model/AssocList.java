// Stand-in for the host's list of the parameters associated with an approximation, in order.
package com.elranex.sdk.model;

import com.elranex.sdk.vars.VariableReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AssocList implements Iterable<AssocParm> {
    private final List<AssocParm> list = new ArrayList<>();

    public Iterator<AssocParm> iterator() {
        return getAssocParmList().iterator();
    }

    public int size() {
        return list.size();
    }

    public List<AssocParm> getAssocParmList() {
        return new ArrayList<>(list);
    }

    /** The association of the parameter, or null. */
    public AssocParm getAssocParm(VariableReference ref) {
        for (AssocParm p : list) {
            if (p.getParameterRef().equals(ref)) {
                return p;
            }
        }
        return null;
    }

    public void addAssocParm(AssocParm p) {
        list.add(p);
    }

    public void removeAssocParm(AssocParm p) {
        list.remove(p);
    }

    /** A list with one association per array element (0-based, row order) in place of each whole array. */
    public AssocList expandArrays() {
        AssocList result = new AssocList();
        for (AssocParm p : list) {
            VariableReference r = p.getParameterRef();
            if (r.getIndexes() != null || !(r.getVariable() instanceof DtArrayVariable)) {
                result.addAssocParm(p);
                continue;
            }
            int[] dims = ((DtArrayVariable) r.getVariable()).getDimSize();
            for (int flat = 0; flat < ((DtArrayVariable) r.getVariable()).getSize(); flat++) {
                int[] idx = new int[dims.length];
                for (int k = dims.length - 1, f = flat; k >= 0; k--) {
                    idx[k] = f % dims[k];
                    f /= dims[k];
                }
                result.addAssocParm(new AssocParm(VariableReference.create(r.getVariable(), idx)));
            }
        }
        return result;
    }

    /** The full path names of the expanded list. */
    public String[] getFullPathNames() {
        List<String> names = new ArrayList<>();
        for (AssocParm p : expandArrays().list) {
            names.add(p.getParameterRef().getFullPathName());
        }
        return names.toArray(new String[0]);
    }

    public AssocList copy() {
        AssocList c = new AssocList();
        c.list.addAll(list);
        return c;
    }
}
