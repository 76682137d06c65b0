package com.elranex.component.datex.sdk;

import com.elranex.sdk.model.DtComponent;

import java.io.File;

/**
 * What a data exchanger program runs in: its working directory, its component and the
 * exchangers it opened. Programs see it as the variable "C_".
 */
public interface DxContext {

    /** The directory that relative file names are resolved in. */
    File getWorkDir();

    /** The component the program belongs to; null when not known. */
    DtComponent getComponent();

    /** Registers an exchanger so that {@link #closeAllExchangers()} closes it. */
    void addExchanger(Exchanger exchanger);

    /** Closes every exchanger the program opened. */
    void closeAllExchangers() throws DataExchangerException;
}
