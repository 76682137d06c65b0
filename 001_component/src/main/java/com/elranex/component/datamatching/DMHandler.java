package com.elranex.component.datamatching;

import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.widgets.SourceWidget;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.utils.LegacyHandler;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;
import com.elranex.sdk.version.VersionException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Design-time handler: validates version and file parameters, and keeps target and simulation data
 * in step with deleted or renamed variables.
 */
public class DMHandler extends DefaultComponentHandler {

	private static final transient Class<DMHandler> CLASS = DMHandler.class;
	private DMManager<DtComponent> manager;
	private DataMatchingModel model;
	private boolean isChecked1 = false;
	private boolean isChecked2 = false;

	/**
	 * Checks the component version (updating legacy components) and checks
	 * that all file type parameters have a handler whose file exists.
	 */
	@Override
	public void validate(List validationResults) throws SDKException {

		// Version errors are only printed, so the file check below still runs.
		try {
			try {
				this.validateComponentVersion(validationResults);
			} catch (VariableException e) {
				e.printStackTrace();
			}
		} catch (VersionException e) {
			e.printStackTrace();
		}
		this.validateComponentFiles(validationResults);

	}

	@SuppressWarnings("unchecked")
	private void validateComponentFiles(List<ValidationResult> validationResults) {

		try {

			// snippet for getting a list of the file variables, this covers the
			// arrays and scalar structures
			final List<VariableReference> fileList = VariableUtil
					.flattenVariableCollectionToVariableReferenceList(
							VariableUtil.filterType(
									myComponent.getParameterList(),
									"com.elranex.datatype.File", true),
							VariableUtil.ArrayFlattenMethod.EACH_ELEMENT);

			// Arrays are flattened to individual elements, so each array element is checked on its
			// own.
			for (final VariableReference fileReference : fileList) {

				final FileValueType fileVariableType = (FileValueType) fileReference
						.getValueObj();

				// Entries without a value, handler or file are skipped. Only a file object whose
				// file is missing is reported.
				if (fileVariableType == null) {
					continue;
				}

				final DataHandler dataHandler = fileVariableType.getHandler();

				if (dataHandler == null) {
					continue;
				}

				final File file = dataHandler.getFile();

				if (file == null) {
					continue;
				}

				if (!file.exists()){
					// see if we can get scope and name
					String fileName = ResMgr.getMessage(CLASS, 49996, "Unknown");
					try {
						fileName = fileReference.getFullPathName();
					} catch (Exception e){
						//do nothing
					}
					validationResults.add(new ValidationResult(
							2, myComponent,
							new IString(CLASS, 20690, "The file parameter \"{0}\" currently has no contents to be read. The editor will NOT open until this is fixed.", fileName)));
				}

			}
		} catch (final Exception e) {
			// Any unexpected failure yields this single result instead of per-file results.
			validationResults
					.add(new ValidationResult(
							2,
							myComponent,
							new IString(
									CLASS,
									84636,
									"Unable to validate the file parameters of this component; the editor or runtime might not work correctly with their current configuration.")));
		}

	}
	
	private void validateComponentVersion(List<ValidationResult> validationResults) throws VersionException, VariableException, SDKException {
	
		//we attach our warning message to a validation result
		ValidationResult vres = null;
		
		try {
			// First check if this is a legacy component (i.e. pre v4.0) -- this
			// changes the legacy component to the update properties format

			if (LegacyHandler.isComponentLegacy(myComponent) && !isChecked1) {
				try {
					
					// Both flags are set before mutating, so a failed mutation is not retried and
					// the newer legacy update below is not applied on top of it.
					isChecked1 = true;
					isChecked2 = true;
					LegacyHandler.mutateLegacyComponent(null, myComponent, model);
					
				} catch (NumberFormatException nfe) {
					SysLog.log(3, nfe, ResMgr.getMessage(
							CLASS, 25374, "Number Format Exception"));
				} catch (IOException ioe) {
					SysLog.log(3, ioe, ResMgr.getMessage(
							CLASS, 15716, "IOException"));
				}
			}

			int numParams = myComponent.getParameterList().size();

			// Update a newer legacy component that has not been updated yet;
			// it is only mutated when it has parameters
			if (LegacyHandler.isNewComponentLegacy(myComponent) && !isChecked2
					&& !myComponent.hasPropertyByTag("updatedToLatest") && this.model == null)
			{
				this.model = new DataMatchingModel(myComponent);
				isChecked2 = true;
				// The model is created and isChecked2 set even with zero parameters, so such a
				// component is never revisited by this handler.
				if (numParams != 0)
				{
					LegacyHandler.mutateNewLegacyComponent(null, myComponent, this.model);
				}
			}
		} 
		//if this throws, show the warning.
		catch (DtModelException e) {
			// Only DtModelException becomes a warning; the other declared exceptions propagate to
			// validate.
			vres = new ValidationResult(2,
					myComponent, new IString(CLASS, 53961,
							"Unable to determine if this is component was created with the pre 4.0 version of the component."));
		}
		
		//if we have a warning add it
		if( vres != null )
			validationResults.add(vres);
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void modelChanged(DtModelEvent evt) throws DtModelException, VariableException {
		
		super.modelChanged( evt );
		
		// For type 10 events, the accumulated type 2 events on this component whose source is a
		// DtVariable trigger removal of the dependent data.
		if (evt.getEventType() == 10){
			List<DtModelEvent> accumulatedEvents = evt.getAccumulatedEvents();
			for (DtModelEvent accEvent : accumulatedEvents)	{

				if (accEvent.getEventType() == 2)	{

					DtComponent comp = accEvent.getParentCompForEvent();

					//if a datasource to the data matcher is deleted from the model, remove the items associated to it in the warehouse
					if( SourceWidget.getMdl() != null )
						if( SourceWidget.getMdl().getValObj().isDataEdited() )
						{
							SourceWidget.getMdl().getValObj().setEdit(false);
							return;
						}
					
					if (comp == this.myComponent){
						Object obj = accEvent.getSource();
						if (obj instanceof DtVariable){
							DtVariable dtv = ((DtVariable) obj);
							
							final String tag = dtv.getTag();
							final String id = dtv.getID();
							// Separate try blocks, so a failure removing functions still lets the
							// data series removal run.
							try {
								// Remove the function for the model variable
								this.removeCorrespondingFunction(tag);
							} catch (SDKException e) {
								e.printStackTrace();
							}
							try {
								// Remove the datasources that reference this variable
								this.removeDataSeriesByValue(tag);
								this.removeDataSeriesByValue(id);
							} catch (SDKException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		// The old value of this event is taken as the variable's previous name, and references to
		// it are rewritten with the current name.
		if (( evt.getParentCompForEvent() == this.myComponent ) &&
			( evt.getEventType() == 3 ) &&
			( evt.getChangeType() == 2 ) )
		{
			DtVariable var = (DtVariable) evt.getModelElement();
			
			final String old_name = (String) evt.getOldValue();
			
			for (Variable property : (List<Variable>) (List) this.myComponent.getPropertyVarCollection().getList())
			{
				// Only aggregate properties whose names contain "Target" or "Simulation" together
				// with "NameValues" hold the axis references.
				if ((!(property instanceof DtAggregateVariable)) || 
						(!( property.getName().contains("Target") && property.getName().contains("NameValues") ) && 
						!( property.getName().contains("Simulation") && property.getName().contains("NameValues") )))
				{
					continue;
				}

				// An axis with no array reference (an interval) is left as it is.
				if (((AggregateVariable)property).hasMember("xArray")) {
				ScalarVariable xarray = (ScalarVariable)((AggregateVariable)property).getMember("xArray");
				Value xvalue = xarray.getValueObj();
				
				// A reference is either a bare variable ID or "componentID.name.variableID". Both
				// forms are rewritten to the three-part form, for example "v7" becoming
				// "c1.newName.v7". Any other number of parts is left unchanged.
				String[] xstring = xvalue.getAsString().split("\\.");
								
				if (xstring.length == 1){
					if (xstring[0].equals(var.getID())){
						xvalue.setValue(this.myComponent.getID() + "." + var.getName() + "." + var.getID());
					}
					
				} else if (xstring.length == 3){
					if (xstring[1].equals(old_name)){
						xvalue.setValue(this.myComponent.getID() + "." + var.getName() + "." + var.getID());
					}
				}

				}

 				// Same rewrite as for xArray.
				if (((AggregateVariable)property).hasMember("yArray")) {
 				ScalarVariable yarray = (ScalarVariable)((AggregateVariable)property).getMember("yArray");
				Value yvalue = yarray.getValueObj();
				
				String[] ystring = yvalue.getAsString().split("\\.");
				
				if (ystring.length == 1){

					if (ystring[0].equals(var.getID())){
						yvalue.setValue(this.myComponent.getID() + "." + var.getName() + "." + var.getID());
					}
					
				} else if (ystring.length == 3){
					if (ystring[1].equals(old_name)){						
						yvalue.setValue(this.myComponent.getID() + "." + var.getName() + "." + var.getID());
					}
				}
				}

			}

		}

	}

	// Removes the function with the given tag from all targets and simulations
	private void removeCorrespondingFunction(String tag) throws SDKException{

		// Check the tag for target functions
		if (tag != null){
			for (String target : this.manager().targetsList()){
				this.manager().targFunctions(target).remove(tag);
			}

			for (String sim : this.manager().simulationsList()){
				this.manager().simulationFunctions(sim).remove(tag);
			}
		}

	}

	// Removes the targets and simulations whose properties contain the given value
	private void removeDataSeriesByValue(String tag) throws SDKException{

		// Check the tag for targets and simulations
		if (tag != null){

			// A whole target is removed when any of its property values equals the given value.
			for (String target : this.manager().targetsList()){
				String name = null;
				name = this.manager().targProperties(target).
				getNameForValue(tag);

				if (name != null){
					this.manager().removeTarget(target);
				}
			}

			for (String sim: this.manager().simulationsList()){
				String name = null;
				name = this.manager().simulationProperties(sim).
				getNameForValue(tag);

				if (name != null){
					this.manager().removeSimulation(sim);
				}

			}


		}

	}

	/**
	 * Created on first use and kept for the lifetime of this handler.
	 */
	private DMManager<DtComponent> manager() throws SDKException
	{
		if (this.manager == null)
			this.manager = DMManager.getComponentManager(this.myComponent);
		return this.manager;
	}
}
