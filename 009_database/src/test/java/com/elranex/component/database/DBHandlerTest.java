/*
 * Checks how the Database component keeps stored mappings in step with its parameters. Renaming a
 * parameter or an aggregate member rewrites the mapping's name and column slots. Validation
 * reports a parameter that is gone, or one whose aggregate members no longer match the mapping.
 */
package com.elranex.component.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.stubs.Launcher;

import java.util.List;

import org.junit.jupiter.api.Test;

class DBHandlerTest {
    @Test
    void renameFollowsIntoTheMappingAndAMissingParameterIsUndeclared() throws Exception {
        DtModelManager model = DatabaseTest.model("arr Real[2] output");
        DtComponent c = DatabaseTest.connection(model, DatabaseTest.FROM_ARR);
        c.getParameter("arr").setName("arr2");
        // Slot 0 holds the parameter name and slot 3 its "name:column" pairs, and both now read
        // arr2.
        assertEquals(List.of("arr2", "arr2:x"), DatabaseTest.slots(c, 0, 0, 3));
        c.removeParameter("arr2");
        // Removing the parameter leaves the mapping in place, so validation reports it as
        // undeclared.
        assertEquals("[ERROR Database: DBComponent : Undeclared MapFrom variable : arr2]", Launcher.validate(model).toString());
    }

    @Test
    void renamingALaterAggregateMemberAndAWrongMemberStructure() throws Exception {
        DtModelManager model = DatabaseTest.model();
        DtComponent c = DatabaseTest.connection(model, new String[] {"agg", "MapFrom", "t1", "ax:ax,x:x",
            "SELECT ax, x FROM t1", "", "1", "AGGREGATE", "12:8:", ""});
        // The aggregate has an array member ax, then a scalar x, matching the mapping's columns ax
        // and x.
        DtAggregateVariable agg = DtModelManager.createAggregateVariable("agg", 2, 1);
        agg.addMember(DtModelManager.createArrayVariable("ax", "com.elranex.datatype.String", 2, 1, new int[] {1}));
        agg.addMember(DtModelManager.createScalarVariable("x", "com.elranex.datatype.Real", 2, 1, null, null));
        c.addParameter(agg);
        agg.getMember("x").setName("y");
        // Only the member name before each colon changes; the column x after it stays.
        assertEquals(List.of("agg", "ax:ax,y:x"), DatabaseTest.slots(c, 0, 0, 3));
        // only the array member is reported; the scalar after it is checked against its own type
        assertEquals("[ERROR Database: DBComponent : The aggregate variable agg has been modified. The member variable in this"
                + " aggregate at position 0 was expected to be Scalar]", Launcher.validate(model).toString());
    }
}
