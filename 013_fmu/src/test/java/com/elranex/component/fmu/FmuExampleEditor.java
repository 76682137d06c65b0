/*
 * A template editor with one flat parameters tab for FMU description files with the xml extension.
 * Choosing a file reads the FMU in that file's folder and splits its variables: those with the
 * parameter role become the tab's parameters, and the rest are kept as properties.
 */
package com.elranex.component.fmu;

import com.elranex.component.fmu.uitemplates.EditorAdaptor;
import com.elranex.component.fmu.uitemplates.FlatParametersTab;
import com.elranex.component.fmu.uitemplates.ParserAdaptor;
import com.elranex.component.fmu.uitemplates.UITemplates;
import com.elranex.sdk.model.DtVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The README's example: an editor that reads an FMU's modelDescription.xml into parameters. */
public class FmuExampleEditor extends UITemplates {
    @Override
    protected EditorAdaptor[] configParameterSubtabs() {
        // The parser keeps the non-parameter variables of the last read in properties, and
        // getFileParamsAndProperties hands that list back. parseFile must therefore run before
        // that call, and each read replaces what the previous read left.
        ParserAdaptor<List<DtVariable>> parser = new ParserAdaptor<List<DtVariable>>() {
            private final List<DtVariable> properties = new ArrayList<>();

            @Override
            protected List<DtVariable> parseFile(File description) throws Exception {
                ReadFmu fmu = new ReadFmu();
                // ReadFmu is given the folder that holds the chosen file, not the file itself.
                fmu.validateFMU(description.getParent());
                List<DtVariable> parameters = new ArrayList<>();
                // Cleared on every read, so a second read does not append to the first read's
                // properties.
                properties.clear();
                for (DtVariable v : fmu.extractVariables()) {
                    (v.getRole() == DtVariable.ROLE_PARAMETER ? parameters : properties).add(v);
                }
                return parameters;
            }

            @Override
            protected List<DtVariable> getFileParamsAndProperties() {
                return properties;
            }
        };
        return new EditorAdaptor[] {new FlatParametersTab("fmu", "FMU", null, "FMU", "File:",
                new String[] {"xml"}, parser, null)};
    }
}
