/*
 * Supplies the editor with its custom tabs by overriding two configuration hooks of UITemplates.
 * There is one execution tab and one flat parameters subtab. The subtab accepts model files with
 * the "cst" extension and hands them to a CSTModelParser that is bound to this editor, showing
 * parsingMsg while the parse runs.
 */
package com.elranex.component.cst;

import com.elranex.component.cst.application.CSTModelParser;
import com.elranex.component.cst.uitemplates.EditorAdaptor;
import com.elranex.component.cst.uitemplates.FlatParametersTab;
import com.elranex.component.cst.uitemplates.UITemplates;
import com.elranex.component.cst.widgets.ExecutionTab;
import com.elranex.sdk.resmgr.ResMgr;

public class CSTEditor extends UITemplates {

    private static final long serialVersionUID = 7066178682376746385L;

    private static final transient Class<CSTEditor> CLASS = CSTEditor.class;

    /**
     * Built once per editor and passed this editor, so the parameters subtab from
     * configParameterSubtabs always reuses the same parser instance.
     */
    private CSTModelParser cstParser = new CSTModelParser(this);

    /**
     * Resolved when the editor is constructed, before either hook runs, so configParameterSubtabs
     * can pass it straight through.
     */
    private String parsingMsg = ResMgr.getMessage(CLASS, 2, "Parsing CST Model file...");

    @Override
    protected EditorAdaptor[] configCustomTabs() {

        // Only one custom tab is returned, so the array has length 1.
        ExecutionTab executionTab = new ExecutionTab();

        EditorAdaptor[] tabs = { executionTab };
        return tabs;
    }

    @Override
    protected EditorAdaptor[] configParameterSubtabs() {

        // Message key 1 supplies the tab name, title and label text alike, so changing that one
        // entry changes all three.
        FlatParametersTab flatParameterTab = new FlatParametersTab(ResMgr.getMessage(CLASS, 1, "Parameters"),
                                                                   ResMgr.getMessage(CLASS, 1, "Parameters"),
                                                                   null,
                                                                   ResMgr.getMessage(CLASS, 1, "Parameters"),
                                                                   ResMgr.getMessage(CLASS, 3, "Model File"),
                                                                   ResMgr.getMessage(CLASS, 4, "File:") + " ",
                                                                   new String[] { "cst" },
                                                                   cstParser, parsingMsg,
                                                                   null,
                                                                   null,
                                                                   true);

        EditorAdaptor[] paramSubtabs = { flatParameterTab };
        return paramSubtabs;
    }

}
