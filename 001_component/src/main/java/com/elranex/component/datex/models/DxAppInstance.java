package com.elranex.component.datex.models;

import com.elranex.component.datex.SimpleContext;
import com.elranex.component.datex.dt.DtProgram;
import com.elranex.component.datex.dt.DtToolStmt;
import com.elranex.common.io.IOUtil;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.vars.VariableReference;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The design-time state of a data exchanger on a component: its program, the selected statement
 * and parameter, and the action that turns a swipe into a read.
 */
public class DxAppInstance {

    private final String prefix;
    private final DtProgram program;
    private final ParameterModel parameterModel = new ParameterModel();
    private final ParameterSelectionModel parameterSelectionModel = new ParameterSelectionModel();
    private final CoreSelectionModel coreSelectionModel = new CoreSelectionModel();
    private DtComponent component;

    /**
     * @param prefix the prefix of the names the instance makes
     */
    public DxAppInstance(String prefix, final DtComponent component) {
        this.prefix = prefix;
        this.component = component;
        File dir = component.getModelManager() == null ? null : component.getModelManager().getModelDirectory();
        this.program = new DtProgram(new SimpleContext(dir != null ? dir : IOUtil.getLocalTempDirectory()) {
            @Override
            public DtComponent getComponent() {
                return DxAppInstance.this.component;
            }
        });
    }

    /** The component whose parameters the program reads and writes, and the one it belongs to. */
    public void setComponent(DtComponent varComponent, DtComponent owner) {
        this.component = owner;
        parameterModel.setVarComponent(null, varComponent);
    }

    public DtProgram getProgram() {
        return program;
    }

    public ParameterModel getParameterModel() {
        return parameterModel;
    }

    public ParameterSelectionModel getParameterSelectionModel() {
        return parameterSelectionModel;
    }

    public CoreSelectionModel getCoreSelectionModel() {
        return coreSelectionModel;
    }

    /**
     * The action that makes the selected statement's swipe the read of the new variable: its
     * last path element, cut at the first space, '-' made '_'.
     */
    public Action getInsertEditReadAction() {
        return new AbstractAction("Insert Read") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                DtToolStmt stmt = coreSelectionModel.selected;
                String var = coreSelectionModel.newVariableName;
                var = prefix + var.substring(var.lastIndexOf('.') + 1);
                if (var.indexOf(' ') > 0) {
                    var = var.substring(0, var.indexOf(' '));
                }
                var = var.replace("-", "_");
                program.setRead(var, stmt.getSwipeEditor().getReadStatement(var));
            }
        };
    }

    /** The component whose parameters are offered. */
    public static class ParameterModel {
        private DtComponent varComponent;

        public void setVarComponent(Object scope, DtComponent component) {
            this.varComponent = component;
        }

        public DtComponent getVarComponent() {
            return varComponent;
        }
    }

    /** The selected parameter. */
    public static class ParameterSelectionModel {
        private VariableReference selected;

        public void setSelectedParameter(VariableReference ref) {
            this.selected = ref;
        }

        public VariableReference getSelectedParameter() {
            return selected;
        }
    }

    /** The selected statement and the name of the variable new reads go to. */
    public static class CoreSelectionModel {
        private DtToolStmt selected;
        private String newVariableName;

        public void setNewVariableName(String name) {
            this.newVariableName = name;
        }

        public void selectStmt(DtToolStmt stmt) {
            this.selected = stmt;
        }
    }
}
