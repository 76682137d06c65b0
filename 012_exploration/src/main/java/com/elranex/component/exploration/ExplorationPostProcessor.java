/*
 * Post processor that contributes nothing of its own: it offers no data-view variables, its
 * execute step is empty, and it only names the parameter that holds exploration results.
 */
package com.elranex.component.exploration;

import com.elranex.frameworks.designdriver.component.AbstractPostProcessor;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.List;

/**
 * Post Processor for Exploration.
 */
public class ExplorationPostProcessor extends AbstractPostProcessor {
	@SuppressWarnings("unchecked")
	private static final transient Class CLASS = ExplorationPostProcessor.class;

	/**
	 * A new empty list is returned on every call, so callers can never see variables from this
	 * processor.
	 */
	public List getVariablesForDataView(DtComponent caller) throws DtModelException, VariableException {
		return new ArrayList();
	}

	public void execute() throws DesignDriverException {
		return;
	}

	/**
	 * Tag under which the results parameter is looked up.
	 */
	protected String getResultsParameterTag() {
		return "Exploration Results";
	}
}
