package com.elranex.component.datamatching.parser;

import com.elranex.common.gui.EScrollPane;
import com.elranex.common.gui.ETextArea;
import com.elranex.component.datamatching.parser.custom.TimeSeriesSwipeEditor;
import com.elranex.component.datex.sdk.DtViewer;
import com.elranex.component.datex.sdk.DtViewerListener;
import com.elranex.component.datex.sdk.RegionRange;
import com.elranex.component.datex.sdk.TextRange;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JComponent;

/**
 * Wrapper for a file exchanger that reads time series data.
 */
public class DtDxTimeSeriesWrapper extends AbstractDtDxWrapper {

	private static final transient Class<DtDxTimeSeriesWrapper> CLASS =
			DtDxTimeSeriesWrapper.class;

	private JComponent fileViewer = null;
	/**
	 * Created eagerly because swipes from the viewer update it, which can happen before
	 * getSwipeEditor() is ever called.
	 */
	private TimeSeriesSwipeEditor swipeEditor = new TimeSeriesSwipeEditor();

	private DtDxTimeSeriesWrapper(Builder builder) throws SDKException {
		super(builder);
	}

	@Override
	public JComponent getFileViewer() throws SDKException {
		if (this.fileViewer == null) {
			DtViewer viewer = this.dxReaderStmt.getExchanger().getViewer();
			viewer.init(this.fileExchanger);
			// The viewer is cached, so the listener is attached only once. Swipes go to the custom
			// editor, not to the statement's own swipe editor.
			viewer.addViewerListener(this.viewerListener);
			if (viewer instanceof ETextArea) {
				((ETextArea) viewer).showColumnNumbers(false);
				((ETextArea) viewer).showLineNumbers(true);
			}
			this.fileViewer = new EScrollPane((JComponent) viewer);
		}
		return this.fileViewer;
	}

	@Override
	public JComponent getSwipeEditor() {
		return this.swipeEditor.getEditor();
	}

	@Override
	public DtScalarVariable getFileVariable() {
		return this.fileVar;
	}
	
	@Override
	public DtArrayVariable getArrayVariable() {
		return this.arrayVar;
	}
	
	@Override
	public String applyEditor() throws SDKException {
		String marker = this.swipeEditor.getMarker();
		int lineOffset = this.swipeEditor.getLineOffset();
		int wordOffset = this.swipeEditor.getWordOffset();
		
		// Backslashes and quotes are escaped and the result is inserted literally, so a marker
		// a"b ends up as a\"b in the source, which is an escaped quote inside a string literal.
		String escapedMarker = marker.replace("\\", "\\\\").replace("\"", "\\\"");
		
		// Load template source
		StringBuffer source = new StringBuffer();
		// The template is read line by line and rejoined with '\n', so line endings are
		// normalized and the source always ends with a newline.
		URL template = ResMgr.getResource(CLASS, "resources/timeSeries.template");
		try (InputStream st = template.openStream();
				InputStreamReader isr = new InputStreamReader(st);
				BufferedReader reader = new BufferedReader(isr)) {
			
			String line = reader.readLine();
			while (line != null) {
				source.append(line);
				source.append('\n');
				line = reader.readLine();
			}
			
		} catch (IOException e) {
			throw new SDKException(e);
		}
		
		// The array and the file are named by the aliases array_ and file_, which RtDxWrapper binds
		// whatever the parameters' tags and names. Offsets are written in decimal.
		String processedSource = source.toString()
				.replaceAll("__array_param_name__", "array_")
				.replaceAll("__file_param_name__", "file_")
				.replace("__marker_string__", escapedMarker)
				.replaceAll("__line_offset__", Integer.toString(lineOffset))
				.replaceAll("__word_offset__", Integer.toString(wordOffset));
		System.out.println(processedSource);
		return processedSource;
	}
	
	/**
	 * Only swipedNewRegion acts; every other viewer event is ignored.
	 */
	private DtViewerListener viewerListener = new DtViewerListener() {
		@Override
		public void showMenuRequest(Component comp, int x, int y, Object object) {
		}

		@Override
		public void clickedChildRegion(Object region) {
		}

		@Override
		public void clickedBackground(Object object) {
		}

		@Override
		public void clickedCurrentTool(Object object) {
		}

		@Override
		public void viewerTypein(DtViewer viewer, char key) {
		}
		
		@Override
		public void swipedNewRegion(DtViewer viewer, RegionRange region) {
			try {
				handleSwipe(viewer, (TextRange) region);
			} catch (ClassCastException e) {
				// region was something other than a TextRange, so it is ignored.
			}
		}

		@Override
		public void childRegionSelected() {
		}
	};
	
	private void handleSwipe(DtViewer viewer, TextRange region) {
		swipeEditor.update(viewer, region);
	}
	
	/**
	 * Gets the builder for this class.
	 * 
	 * @return a new builder that can be fed to
	 *         {@link #DtDxTimeSeriesWrapper(com.elranex.component.datamatching.parser.AbstractDtDxWrapper.Builder)}
	 *         .
	 */
	public static AbstractDtDxWrapper.Builder getBuilder() {
		return new TimeBuilder();
	}

	/**
	 * Builder for a time series based exchanger.
	 */
	private static class TimeBuilder extends AbstractDtDxWrapper.Builder {

		/**
		 * Creates a valid object or throws an exception.
		 * 
		 * @see com.elranex.component.datamatching.parser.AbstractDtDxWrapper.Builder#construct()
		 */
		@Override
		public DtDxTimeSeriesWrapper construct() throws SDKException {
			return new DtDxTimeSeriesWrapper(this);
		}

	}

}
