package com.elranex.component.excel.sdk;

import com.elranex.common.i18n.IString;
import com.elranex.component.excel.gui.Action;
import com.elranex.component.excel.gui.ActionMapping;
import com.elranex.component.excel.gui.Workbook;
import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.version.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * The <code>ExcelAPI</code> is used to configure the Excel component: its workbook,
 * the mappings between parameters and cells, and the workbook options.
 */

public class ExcelAPI extends DefaultComponentAPI
{
    private static final transient Class CLASS = ExcelAPI.class;

    /** 
     * If this action is selected, the specified parameter value will be written to
     * the specified cell. 
     */
    public static final int MAP_TO = 1;

    /**
     * If this action is selected, the value in the specified cell will be written to
     * the specified parameter value. 
     */
    public static final int MAP_FROM = 2;

    /** Do not close the file in jEWS. */
    public static int CLOSE_NEVER = Workbook.CLOSE_NEVER;

    /** Close the Excel file at the end of the job.*/
    public static int CLOSE_AFTER_JOB = Workbook.CLOSE_AFTER_JOB;

    /** Close the Excel file at the end of the workitem.*/
    public static int CLOSE_AFTER_WORKITEM = Workbook.CLOSE_AFTER_WORKITEM;

    private boolean visible = false;
    private Workbook workbook;
    private DtAggregateVariable workbookOptions;
    private Vector actions = new Vector();
    private ArrayList parametersAdded = new ArrayList();


    /**
     * Reads the workbooks, workbook options, actions and the visible setting
     * from the component.
     *
     * @param component
     * @throws SDKException
     */
    @Override
    public void initialize(DtComponent component)
        throws SDKException
    {
        super.initialize(component);
        try
        {
            DtAggregateVariable workbooks = null;


            // The workbooks list may be stored as a parameter or as a property, and the parameter
            // wins when both exist. If neither exists, the current workbook is left unchanged.
            if( component.hasParameter( "workbooks" )){
                workbooks = (DtAggregateVariable)component.getParameter( "workbooks" );
            } else if( component.hasProperty( "workbooks" )){
                workbooks = (DtAggregateVariable)component.getProperty( "workbooks" );
            }

            // Options are read before setWorkbooks runs, because setWorkbooks applies them to
            // every workbook it loads.
            workbookOptions = (DtAggregateVariable)
                    component.getPropertyByTag( "workbook options");

            if (workbooks != null){
                setWorkbooks( workbooks);
            }


            // Actions are read only after the workbook is set, so they are bound to the first
            // workbook from the list.
            this.actions = Action.getActions( (DtAggregateVariable)component.getPropertyByTag( "actions"),
                        null, workbook);
            // The visible property is required. It is read as a scalar boolean and replaces the
            // field's default of false.
            this.visible = ((DtScalarVariable)component.getPropertyByTag( "visible")).getValueObj().getAsBoolean();

        }
        catch( Exception e )
        {
            // Any failure, including a property with the wrong type, is wrapped so callers see
            // only SDKException.
            throw new SDKException( e, new IString( CLASS, 43493,
                                                   "Error intializing Excel API" ));
        }
    }


    /**
     * This method sets the current workbook from the specified file.  It does not
     * set the tabs or cells or their values.
     *
     * @param file A File object representing the Excel workbook.
     * @throws SDKException if the workbook cannot be opened or created.
     */
    public void setWorkbook( File file )
    throws SDKException
    {
        try{

            // This replaces the current workbook. Existing mappings keep the workbook variable
            // name they were created with.
            DtScalarVariable workbookVar = Workbook.createFileParameter(file,component);

            // Any failure here, including creating the file parameter, is reported as an
            // SDKException.
            workbook = new Workbook(workbookVar, true);
            workbook.getWorkbookVar();

        }
        catch( Exception e ){
            throw new SDKException( e, new IString( CLASS, 4452,
                                                    "Error setting Excel workbook" ));
        }
    }


    /**
     * This method adds a new mapping to the current list of actions managed by
     * the <code>Plugin</code>.  It calls the appropriate constructor for the
     * {@link com.elranex.component.excel.gui.ActionMapping ActionMapping}, and creates a
     * corresponding parameter by calling the {@link
     * com.elranex.component.excel.gui.ActionMapping#createParameterForMapping
     * createParameterForMapping} method if the component does not already have
     * a parameter of that name.
     *
     * @param parameter The parameter to add the mapping for.
     * @param sheet The sheet to add the mapping to.
     * @param range The range of the mapping.
     * @param action One of {@link #MAP_TO} or {@link #MAP_FROM}.
     * @throws SDKException if the mapping cannot be added.
     */
    private void addMapping( String parameter, String sheet, String range, String action )
    throws SDKException
    {
         try
        {
            // Cell values are read before the parameter is created so the new parameter can be
            // shaped from the range's contents. If the sheet or range cannot be read, the method
            // throws and no mapping is added.
            String[][] values = workbook.getCellValues( sheet, range );
            // An existing parameter of the same name is reused as is. No new parameter is created
            // or tracked.
            if( !component.hasParameter( parameter ))
            {

                DtVariable var = ActionMapping.createParameterForMapping(sheet, range, parameter,
                                Integer.parseInt(action), null, values);
                // Kept so apply() can register the new parameters with the component.
                parametersAdded.add(var);


            }
        }
        catch( Exception e )
        {
            throw new SDKException( e, new IString( CLASS, 65352,
                                                    "Error adding mapping using Excel API" ));
        }

        // call action constructors
        Action ac = new ActionMapping(Integer.parseInt(action), parameter, workbook.getWorkbookVar().getName(), sheet, range);
        // The mapping records the current workbook's variable name, so mappings added after
        // setWorkbook refer to the new workbook. The action string must parse as an integer, for
        // example "1" for MAP_TO.
        Action.insertAction( ac, actions);
    }


    /**
     * This is a convenience method that allows you to pass the string array returned by
     * {@link #getMapping getMapping} to add a new mapping.
     *
     * @param mappingArray The list of mapping strings.
     * @throws SDKException if the mapping cannot be added.
     */
    public void addMapping( String[] mappingArray )
    throws SDKException
    {
        // The element order is name, sheet, range, action, as returned by getMapping. An array
        // with fewer than four elements throws.
        this.addMapping(mappingArray[0], mappingArray[1], mappingArray[2], mappingArray[3]);
    }


    /**
     * This method removes the mapping associated with the parameter <code>parameter</code>
     * from the list of actions.
     *
     * @param parameter The name of the parameter to remove.
     */
    public void removeMapping( String parameter )
    {
        Action action;
        Iterator iter = actions.iterator();
        while (iter.hasNext())
        {
            action = (Action) iter.next();
            // Only MAP_TO mappings are matched, and only the first match for the name is removed.
            if (action.getAction() == MAP_TO &&
                ((ActionMapping)action).getParameter().equals(parameter))
            {
                iter.remove();
                break;
            }
        }
    }


    /**
     * This method returns an array of mapping string values for the parameter
     * <code>parameter</code>.  The array is formatted like this:<br>
     * newMapping = { name, sheet, range, action }.
     * <br>
     * The returned array can be passed to addMapping to re-create the
     * mapping.
     *
     * @param parameter The mapped parameter to return the mapping for.
     * @return The mapping of the parameter.
     */
    public String[] getMapping( String parameter )
    {
        ActionMapping map;

        for (Iterator iter = actions.iterator(); iter.hasNext();)
        {
            Action action = (Action)iter.next();
            // Only MAP_TO mappings are returned. If no match is found, the result is null.
            if (action.getAction() == MAP_TO)
            {
                map = (ActionMapping)action;
                if (map.getParameter().equals(parameter))
                {
                    // The action is returned in decimal form, for example "1", so
                    // addMapping(String[]) can parse it back.
                    return new String[]
                                { map.getParameter(), map.getSheet(),
                                map.getRange(), Integer.toString(map.getAction()) };
                }
            }
        }

        // didn't find anything
        return null;
    }


    /**
     * Returns the list of parameters with a mapping defined.
     *
     * @return An array containing all mapped parameters.
     */
    public Object[] getMappingParameters()
    {
        ActionMapping map;

        Iterator iter = actions.iterator();
        ArrayList parameters = new ArrayList();
        while (iter.hasNext())
        {
            map = (ActionMapping) ((Action)iter.next());
            parameters.add(map.getParameter());
        }
        return parameters.toArray();
    }


    /**
     * Specifies whether Excel should be visually displayed.
     *
     * @param visible The indicator of whether or not the plug-in should be visible.
     */
    public void setVisible( boolean visible )
    {
        this.visible = visible;
    }


    /**
     * Returns the setting of the visible property.
     *
     * @return The setting of the visible property
     */
    public boolean getVisible()
    {
        return visible;

    }


    /**
     * Sets the Excel workbook close option.  The possible options are
     * <ul>
     * <li><code>CLOSE_NEVER</code>    Do not close the file in jEWS.
     * <li><code>CLOSE_AFTER_JOB</code>    Close the Excel file at the end of the job.
     * <li><code>CLOSE_AFTER_WORKITEM</code> Close the Excel file at the end of the workitem.
     * </ul>
     *
     *
     * @param option An integer value, passed as indicated in the list above.
     */
    public void setCloseOption( int option )
    {
        // A workbook must already be set, by initialize or setWorkbook, before the close option
        // can be used. This also applies to getCloseOption and the store-in-model methods.
        workbook.setCloseOption(option);
    }


    /**
     * Returns the setting of the Excel workbook close option.
     *
     * @return An integer value, one of the following options:
     * <ul>
     * <li><code>CLOSE_NEVER</code>    Do not close the file in jEWS.
     * <li><code>CLOSE_AFTER_JOB</code>    Close the Excel file at the end of the job.
     * <li><code>CLOSE_AFTER_WORKITEM</code> Close the Excel file at the end of the workitem.
     * </ul>
     */
    public int getCloseOption()
    {
        return workbook.getCloseOption();
    }


    /**
     * Specify whether the file contents will be stored in the model file or not.
     *
     * @param storeInModel If <code>true</code>, then the file contents will be stored in the model file, if <code>false</code> just a reference to the file location will be stored.
     */
    public void setStoreInModel( boolean storeInModel )
    {
        // The flag takes effect in apply(), where it picks the inline or file handler for the
        // workbook value.
        workbook.setStoreInModel(storeInModel);
    }


    /**
     * Returns whether the workbook contents will be stored inside the model file or not.
     *
     * @return <code>true</code> if the workbook will be stored in the model file, and <code>false</code> if just the file location will be stored.
     */
    public boolean getStoreInModel()
    {
        return workbook.getStoreInModel();
    }



    /**
     * Updates the common API properties that are defined by the base class
     * and updates the parameter and property objects on the component
     * object.
     *
     * @throws com.elranex.sdk.exception.SDKException if the model object
     *                                      cannot be updated.
     */
    @Override
    public void apply() throws SDKException
    {
        try
        {

            // The base class properties are applied first. The workbook, actions and visible
            // setting are written after that.
            super.apply();
            DtAggregateVariable act = null;


            DtAggregateVariable workbooksParameter = null;


            // The parameter is created with one member slot when missing, then fetched again, so
            // both paths work on the instance held by the component.
            if( !component.hasParameter("workbooks")){

                workbooksParameter = DtModelManager.createAggregateVariable("workbooks",
                                                                                   1,
                                                                                   1);
                component.addParameter(workbooksParameter);
            }

            workbooksParameter = (DtAggregateVariable)component.getParameter( "workbooks" );


            if (workbook != null){

                // add the workbook to the parameter if it is not there yet
                DtScalarVariable workbookDefinition = workbook.getWorkbookVar();

                // The contains check keeps repeated apply() calls from adding the same workbook
                // variable to the parameter twice.
                if (! workbooksParameter.getMemberList().contains(workbookDefinition)){
                    workbooksParameter.addMember(workbookDefinition);
                }

                FileValueType fValue = (FileValueType)workbookDefinition.getValueObj();

                //  the workbook is stored either inline in the model file (DataHandlerInline)
                //  or as an external file (DataHandlerFile)


                String handlerName = fValue.getHandlerType().getName();

                boolean inlineMetaModel = workbook.getStoreInModel();

                // The resource name is taken before the handler type is switched and set again
                // afterwards, so the new handler points at the same file location.
                String fileName = fValue.getHandler().getResourceName();
                // Only a mismatch between the store-in-model setting and the current handler type
                // changes the handler. A matching type is left untouched.
                if (inlineMetaModel == false){
                    // if user has selected external file, make sure meta model is DataHandlerFile
                    if (! handlerName.equals("com.elranex.plugin.DataHandlerFile")){
                         fValue.setHandlerType(MetaModelManager.instance().lookupMetaModel(
                            "com.elranex.plugin.DataHandlerFile", Version.LATEST));
                        fValue.getHandler().setResourceName(fileName);
                    }
                }
                // if user has selected inline file, make sure meta model is DataHandlerInline
                else if (! handlerName.equals("com.elranex.plugin.DataHandlerInline")){
                    fValue.setHandlerType(MetaModelManager.instance().lookupMetaModel(
                        "com.elranex.plugin.DataHandlerInline", Version.LATEST));
                    fValue.getHandler().setResourceName(fileName);
                }

                // The current workbook's options are written back into the "workbook options"
                // property that initialize read.
                workbook.storeOptions(workbookOptions);

            }




            // Remove and rewrite the actions tag
            DtAggregateVariable actions = (DtAggregateVariable) component.getPropertyByTag( "actions");
            // The actions property is cleared and rebuilt from the in-memory list, so mappings
            // removed with removeMapping do not survive. Members are named action0, action1, ...
            // in list order.
            actions.removeAll();

            for (int i = 0; i < this.actions.size(); i++)
            {
                Action action = ((Action) this.actions.elementAt(i));
                // Each action gets a fresh aggregate variable, and Action.store fills it in before
                // it is added.
                act = DtModelManager.createAggregateVariable( ("action" + i),
                                                              2,
                                                              1);
                action.store( act);
                actions.addMember(act);
            }

            // Set the visible property.

            ((DtScalarVariable)component.getPropertyByTag("visible")).getValueObj().setValue( visible);

            // Parameters created by addMapping are registered with the component here, not when
            // the mapping is added.
            DtUtils.addPotentialParameters(component, parametersAdded);
        }
        catch( Exception e )
        {
            throw new SDKException( e, new IString( CLASS, 2644,
                                                    "Error updating the model using the Excel API" ));
        }

    }

    /**
     * Loads every workbook variable from the aggregate and makes the first one the current
     * workbook.
     */
    private String setWorkbooks( DtAggregateVariable workbooks)
            throws Exception
    {
        String filepath = null;
        int cnt = 0;
            // Every listed workbook gets the options and its store-in-model flag, but only the
            // first (cnt == 0) becomes the current workbook. Later workbooks are built and then
            // dropped.
            for (DtScalarVariable workbookVar : (Collection<DtScalarVariable>) (Collection) workbooks.getValueList()) {

                Workbook book = new Workbook(workbookVar, true);
                if (book == null) {continue;}
                book.setOptions(workbookOptions);
                if (cnt == 0) {
                    this.workbook = book;
                }
                FileValueType fValue = (FileValueType) workbookVar.getValueObj();

                MetaModel metaModel = fValue.getHandlerType();

                // The flag follows the stored handler type: DataHandlerInline gives true, any
                // other type gives false, and a missing type leaves the Workbook default.
                if (metaModel != null) {
                    if (metaModel.getName().equals("com.elranex.plugin.DataHandlerInline")) {
                        book.setStoreInModel(true);
                    } else {
                        book.setStoreInModel(false);
                    }
                }

                cnt++;
        }

        return filepath;
    }

}
