package com.elranex.component.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        assertEquals(List.of("arr2", "arr2:x"), DatabaseTest.slots(c, 0, 0, 3));
        c.removeParameter("arr2");
        assertEquals("[ERROR Database: DBComponent : Undeclared MapFrom variable : arr2]", Launcher.validate(model).toString());
    }
}
