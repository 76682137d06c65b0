package com.elranex.component.cst.widgets;

import com.elranex.component.cst.uitemplates.EditorAdaptor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;

import javax.swing.GroupLayout;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is a parent class to contain Parameter Editors Tabs UI.
 * It is also a Design Editor Tab.
 * 
 */
public class ParametersTab extends EditorAdaptor {
	private static final long serialVersionUID = 4617101125328343235L;

	private static final transient Class<ParametersTab> CLASS = ParametersTab.class;

	private static final String DEFAULT_PARAMETERS_TAB_TITLE = ResMgr.getMessage(CLASS, 1, "Parameters"); //$NON-NLS-1$
	private static final String DEFAULT_PARAMETERS_TAB_TOOLTIP = ResMgr.getMessage(CLASS, 68, "Configure Parameters"); //$NON-NLS-1$
	
	// Title and tooltip is determined from the title and tooltip of
	// the corresponding ParameterEditorAdaptor when only one parameter type is present.
	private final String PARAMETERS_TAB_TITLE;
	private final String PARAMETERS_TAB_TOOLTIP;

	private JTabbedPane tabbedPane;
	
	private final EditorAdaptor[] subtabs;

	/**
	 * Class Constructor. Takes the parameter editor sub tabs to display.
	 */
	public ParametersTab(EditorAdaptor[] aSubTabs){
		// At least one subtab is required; layoutGUI(), update() and the lifecycle methods all
		// index or loop over subtabs without checking.
		if (aSubTabs == null || aSubTabs.length < 1) {
			throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "You must provide at least one ParameterEditorAdaptor for display in Parameters tab.")); //$NON-NLS-1$
		} else {
			subtabs = aSubTabs;
			// With a single subtab, this tab takes over that subtab's own title and tooltip; with
			// several, it uses the generic Parameters texts.
			if (subtabs.length == 1) {
				PARAMETERS_TAB_TITLE = subtabs[0].getTitle();
				PARAMETERS_TAB_TOOLTIP = subtabs[0].getTooltip();
			} else {
				PARAMETERS_TAB_TITLE = DEFAULT_PARAMETERS_TAB_TITLE;
				PARAMETERS_TAB_TOOLTIP = DEFAULT_PARAMETERS_TAB_TOOLTIP;
			}
		}
	}

	private void layoutGUI() {
		final GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		
		// A single subtab is embedded directly, so tabbedPane stays null; update() relies on that
		// null to choose subtabs[0].
		if (subtabs.length == 1) {
			// single tab case
			layout.setHorizontalGroup(layout.createSequentialGroup()
				.addComponent(subtabs[0])
			);

			layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(subtabs[0])
			);
		} else {
			tabbedPane = new JTabbedPane();
			for (int i = 0; i < subtabs.length; i++) {
				final EditorAdaptor sub = subtabs[i];
				tabbedPane.insertTab(sub.getTitle(), sub.getIcon(), sub, sub.getTooltip(), i);
			}
			// Only the visible subtab is refreshed on update(), so switching tabs must refresh the
			// newly selected one.
			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					final EditorAdaptor sub = ((EditorAdaptor)tabbedPane.getSelectedComponent());
					sub.update(); // make sure states of components on current subTab would be updated 
								  // due to latest changes in model
				}
			});
			
			layout.setHorizontalGroup(layout.createSequentialGroup()
						.addComponent(tabbedPane)
				);
			
			layout.setVerticalGroup(layout.createSequentialGroup()
						.addComponent(tabbedPane)
				);
		}
	}
	
	@Override
	public void apply(final boolean aForce) throws SDKException {
		// Each subtab is applied in array order; an exception from one stops the loop and the
		// later subtabs are not applied.
		for (EditorAdaptor sub: subtabs) {
			sub.apply(aForce);
		}
	}

	@Override
	public void cancel() throws SDKException {
		for (EditorAdaptor sub: subtabs) {
			sub.cancel();
		}
	}

	@Override
	public void close() throws SDKException {
		for (EditorAdaptor sub: subtabs) {
			sub.close();
		}
	}

	@Override
	public void init(final DtComponent aCase) throws SDKException {
		super.init(aCase);
		
		for (EditorAdaptor sub: subtabs) {
			sub.init(aCase);
		}

		// Layout runs after every subtab has been initialized, so their titles, icons and tooltips
		// are read from initialized editors.
		layoutGUI();
	}

	@Override
	public void open(final DtComponent aCase) throws SDKException {
		super.open(aCase);
		for (EditorAdaptor sub: subtabs) {
			sub.open(aCase);
		}
	}

	@Override
	public void update() {
		if  (tabbedPane != null) {
			final EditorAdaptor sub = ((EditorAdaptor)tabbedPane.getSelectedComponent());
			sub.update(); // make sure states of components on current subTab would be updated 
			        	  // due to latest changes in model
		} else {
			subtabs[0].update();
		}
	}
	
	@Override
	public String getTitle() {
		return PARAMETERS_TAB_TITLE;
	}
	
	@Override
	public String getUniqueID() {
		// Fixed ID, the same whatever subtabs are shown.
		return "~!@#$*_Parameters_Tab_~!@#$*_"; //$NON-NLS-1$
	}

	@Override
	public String getTooltip() {
		return PARAMETERS_TAB_TOOLTIP;
	}
}
