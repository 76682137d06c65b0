/*
 * Table model listing input or output parameter names, with a checkbox column 0 backed by a set of
 * selected names and a name column 1. initializeFromArrayList keeps only parameters of mode 10 for
 * inputs or mode 11 for outputs. It splits them into scalars and arrays through ArrayHelper,
 * records each name's style in paramStyle, and sorts the list. ParameterRenderer reads the same
 * list by row index.
 */
package com.elranex.component.isight.dt;

import com.elranex.component.isight.util.ArrayHelper;
import com.elranex.isight.common.LoadSource;
import com.elranex.isight.parameters.IsightParameters;
import com.elranex.isight.parameters.Parameter;
import com.elranex.sdk.resmgr.ResMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ParameterTableModel extends AbstractVectorTableModel {

    private static final transient Class CLASS = ParameterTableModel.class; 
    private static final Boolean TRUE = new Boolean(true);
    private static final Boolean FALSE = new Boolean(false);
    /**
     * Initial headers only; the constructor replaces them with " " and "Inputs" or "Outputs".
     */
    private static String[] columns = {"",
        ResMgr.getMessage(CLASS, 14037, "Parameter")};
    private boolean inputs = false;
    private ArrayList arrayList = null;
    /**
     * Selected names, kept apart from arrayList, so selection survives sorting.
     */
    private HashSet parmSelected = new HashSet();
    /**
     * Maps each name either to SCALAR or to its int[] dimensions.
     */
    private HashMap paramStyle = new HashMap();
    private final String SCALAR = "SCALAR";

    public ParameterTableModel(boolean inputs) {
        super(columns);
        String col2Name;
        if (inputs)
            col2Name = ResMgr.getMessage(CLASS, 2561, "Inputs");
        else
            col2Name = ResMgr.getMessage(CLASS, 96068,"Outputs");
        this.setColumns(new String[] { " ", col2Name });
        this.inputs = inputs;
    }

    void setParmSelected(String parmName, boolean selected) {
        if (selected == true && !parmSelected.contains(parmName)) {
            parmSelected.add(parmName);
        } else if (selected == false && parmSelected.contains(parmName))
            parmSelected.remove(parmName);
    }

    Set getSelectedParameters() {
        // A shallow copy, so callers cannot change the model's selection through it.
        return (Set) parmSelected.clone();
    }

    public boolean isParmSelected(String parmName) {
        if (parmSelected.contains(parmName))
            return true;
        else
            return false;
    }

    public void update() {
        this.fireTableDataChanged();
    }

    public boolean isCellEditable(int row, int column) {
        if (column == 0)
            return true;
        else
            return false;
    }

    public Class getColumnClass(int columnIndex) {
        if (columnIndex == 0)
            return Boolean.class;
        else if (columnIndex == 1) //Parameter
            return String.class;
        else
            return Object.class;
    }

    /**
     * arrayList must already exist, having been created by getArrayList or
     * initializeFromArrayList; paramStyle entries are left in place.
     */
    protected void clear() {
        arrayList.clear();
        parmSelected.clear();
    }

    /**
     * Appends without sorting; passing false does not deselect a name that is already selected.
     */
    protected void add(String parm, boolean selected) {
        ArrayList al = getArrayList();
        al.add(parm);
        if (selected == true)
            setParmSelected(parm, selected);
        this.fireTableDataChanged();
    }

    protected ArrayList getArrayList() {
        if (arrayList == null)
            arrayList = new ArrayList();
        return arrayList;
    }

    /**
     * A null list leaves the model empty. Names are appended to the existing list, so a second
     * call without clear() repeats them.
     */
    public void initializeFromArrayList(ArrayList parameterList) {
        if (arrayList == null)
            arrayList = new ArrayList();
        if (parameterList == null)
            return;
        Iterator iter = parameterList.iterator();
        ArrayList parmNames = new ArrayList();
        while (iter.hasNext()) {
            Parameter p = (Parameter) iter.next();
            if (inputs == true) {
                if (p.getMode() == 10)
                    parmNames.add(p.getName());
            } else {
                if (p.getMode() == 11)
                    parmNames.add(p.getName());
            }
        }

        // sortParameters must return two entries: index 0 the scalar names, and index 1 a map from
        // array name to its int[] dimensions, as the casts require.
        ArrayList resultParms = ArrayHelper.sortParameters(parmNames);
        ArrayList scalarParms = (ArrayList) resultParms.get(0);
        HashMap arrayParms = (HashMap) resultParms.get(1);

        for (int i = 0; i < scalarParms.size(); i++) {
            arrayList.add(scalarParms.get(i));
            paramStyle.put(scalarParms.get(i), SCALAR);
        }

        // Map iteration order is arbitrary, so final ordering relies on sort() below.
        Iterator iter2 = arrayParms.keySet().iterator();
        while (iter2.hasNext()) {
            String key = (String) iter2.next();
            arrayList.add(key);
            paramStyle.put(key, (int[]) arrayParms.get(key));
        }

        sort();
    }

    /**
     * Orders ordinary names first in String order, then system variables in the same order. For
     * example, if only q is a system variable, [q, b, a] becomes [a, b, q]. The list is rebuilt in
     * place and listeners are notified.
     */
    public void sort() {
        Object[] arr = arrayList.toArray();

        if (arr != null) {
            class ParameterComparator implements Comparator {
                public int compare(Object obj1, Object obj2) {
                    String str1 = (String) obj1;
                    String str2 = (String) obj2;

                    LoadSource.getSource();

                    boolean f1IsIS =
                        IsightParameters.isIsightSystemVariable(str1);
                    boolean f2IsIS =
                        IsightParameters.isIsightSystemVariable(str2);

                    if (f1IsIS && f2IsIS)
                        return str1.compareTo(str2);

                    if (f1IsIS)
                        return 1;

                    if (f2IsIS)
                        return -1;

                    return str1.compareTo(str2);
                }

                public boolean equals(Object obj) {
                    return false;
                }
            }
            Arrays.sort(arr, new ParameterComparator());

            arrayList.clear();
            for (int i = 0; i < arr.length; i++) {
                arrayList.add(arr[i]);
            }
        }
        fireTableDataChanged();
    }

    /**
     * Column 0 answers from the selected set using the shared TRUE and FALSE constants; columns
     * other than 0 and 1 return null.
     */
    public Object getValueAt(int row, int column) {
        String parm = (String) getObjectAt(row);
        Object o = null;
        if (column == 0) {
            if (isParmSelected(parm))
                o = TRUE;
            else
                o = FALSE;
        } else if (column == 1)
            o = parm;
        return o;
    }

    /**
     * Returns the live map rather than a copy.
     */
    public HashMap getParameterStyle() {
        return paramStyle;
    }

    /**
     * Only arrayList is recreated lazily by getArrayList; the selection set and style map stay
     * null after this call.
     */
    public void dispose() throws Exception {
        arrayList = null;
        parmSelected = null;
        paramStyle = null;
    }
}
