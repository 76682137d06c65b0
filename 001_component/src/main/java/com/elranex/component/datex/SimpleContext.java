/*
 * Keeps a working directory and a list of registered exchangers; closeAllExchangers closes each
 * one in the order it was added and then empties the list. getComponent gives null unless a
 * subclass overrides it.
 */
package com.elranex.component.datex;

import com.elranex.component.datex.sdk.DxContext;
import com.elranex.component.datex.sdk.Exchanger;
import com.elranex.sdk.model.DtComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A context with a working directory and no component; subclasses may name the component.
 */
public class SimpleContext implements DxContext {

    private final File workDir;
    private final List<Exchanger> exchangers = new ArrayList<Exchanger>();

    public SimpleContext(File workDir) {
        this.workDir = workDir;
    }

    @Override
    public File getWorkDir() {
        return workDir;
    }

    @Override
    public DtComponent getComponent() {
        return null;
    }

    @Override
    public void addExchanger(Exchanger exchanger) {
        exchangers.add(exchanger);
    }

    @Override
    public void closeAllExchangers() {
        for (Exchanger e : exchangers) {
            e.close();
        }
        // Clearing after the loop means a second call closes nothing, and exchangers registered
        // afterwards start a fresh list.
        exchangers.clear();
    }
}
