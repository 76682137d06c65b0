/*
 * Pauses a workflow job until something tells it to go on. execute() reads the pause properties,
 * picks a panel by the "action" property and, when a display is available, shows that panel in a
 * frame with an auto-resume checkbox and one button. It then blocks on stopFlag until stopped is
 * set. A Swing timer counts currentTime down, stepping from hours to minutes to seconds, and calls
 * stopIt() at zero. An optional second timer polls the panel's checkResume(), while job cancel or
 * timeout messages and the frame closing also end the wait.
 */
package com.elranex.component.pause;

import com.elranex.common.Util;
import com.elranex.common.VersionInfo;
import com.elranex.common.gui.EFrame;
import com.elranex.common.gui.ui.ElranexLookAndFeel;
import com.elranex.common.i18n.IString;
import com.elranex.common.utils.VariableMapper;
import com.elranex.component.pause.gui.ParameterPanel;
import com.elranex.component.pause.gui.PausePanel;
import com.elranex.component.pause.gui.PausePanelIfc;
import com.elranex.component.pause.gui.QuestionPanel;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RtInterruptedException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.RuntimeMessage;
import com.elranex.sdk.runtime.RuntimeMessageJobCanceled;
import com.elranex.sdk.runtime.RuntimeMessageListener;
import com.elranex.sdk.runtime.RuntimeMessageTimeout;
import com.elranex.sdk.runtime.StationEnv;
import com.elranex.sdk.runtime.SysRuntime;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class PauseExecutor extends AbstractComponent implements RuntimeMessageListener 
{
	/**
	 * Key passed to ResMgr and IString for every message lookup in this class.
	 */
	private static final transient Class CLASS = PauseExecutor.class;
	/**
	 * Localized unit names; currentUnits is compared against these, so a numeric "resume units"
	 * property is mapped onto them in execute().
	 */
	private static final String UNITS_SECONDS = ResMgr.getMessage( CLASS, 8669, "seconds" );
	private static final String UNITS_MINUTES = ResMgr.getMessage( CLASS, 38637, "minutes" );
	private static final String UNITS_HOURS = ResMgr.getMessage( CLASS, 7292, "hours" );
	
	PausePanelIfc configPanel = null;
	/**
	 * currentTime is the remaining count in currentUnits, refreshed on screen and then decremented
	 * on each tick of timer.
	 */
	long currentTime = 0, customTime = 0;
	String currentUnits = Integer.toString( 0 );
	JCheckBox resumeCheckBox;
	/**
	 * timer drives the countdown; customTimer polls configPanel for its own resume criteria and is
	 * null when the panel has none.
	 */
	Timer timer, customTimer;
	EFrame pauseFrame;
	JDialog dlg;
	/**
	 * Execution blocks on this object's monitor until stopped is set. stopIt(), a job cancel or
	 * timeout, and the frame closing or losing focus while hidden each set stopped and notify it to
	 * let execute() return, so a stop that comes before execute() waits is not lost.
	 */
	Boolean stopFlag = new Boolean( false );
	/**
	 * The condition guarded by stopFlag; execute() waits in a loop until it is true.
	 */
	boolean stopped;
	/**
	 * Set from the "auto resume" property and later toggled by the checkbox through
	 * selectAutoResume().
	 */
	boolean autoResume;
	private static String TIMER_STRING_AT =
		ResMgr.getMessage( PauseExecutor.CLASS, 77667, 
			"The workflow will automatically resume at " );
	private static String TIMER_STRING_IN = 
		ResMgr.getMessage( PauseExecutor.CLASS, 21055, 
			"The workflow will automatically resume in " );
	/**
	 * Prefix of the checkbox text; switched to TIMER_STRING_AT when resuming at a time of day.
	 */
	private String resumeString = TIMER_STRING_IN;
	/**
	 * Compared with PauseHandler.RESUME_AT_TIME and RESUME_AFTER to choose a clock-based or a
	 * fixed countdown.
	 */
	long resumeType;
	long resumeTime;
	String resumeTimeOfDay;
	String resumeDate;
	SimpleDateFormat dateFormatter = new SimpleDateFormat( "hh:mm aa 'on' MMM d, yyyy" );
	String displayUnits;
	/**
	 * Shared by every instance; a frame is a key only while its run is in progress (values are
	 * empty strings). Window listeners use it to ignore frames whose run is over, and its size
	 * decides whether a deactivated frame is pulled back to front.
	 */
	private static HashMap pauseFrames = new HashMap();

/**
 * Registers for runtime messages so job cancel and timeout reach runtimeMessageReceived().
 */
public void initialize( StationEnv env ) throws RtException
{
	env.addRuntimeMessageListener( this );
}

public void execute( final RuntimeEnv runEnv ) throws RtException
{
	// Records that suspendingExecution() was called, so each wait path calls it at most once.
	boolean suspended = false;
	// Each run waits for its own stop.
	synchronized ( stopFlag )
	{
		stopped = false;
	}
	try
	{		
		boolean useGUI = true;		
		
		try
		{
			// A failure here is treated as having no display, so the run goes on along the non-GUI
			// path below.
			ElranexLookAndFeel.initLookAndFeel();
		}
		catch( Exception ex )
		{
			IString logMsg = new IString( CLASS, 35972, 
			"Pause interface cannot be displayed because no display is available.  Proceeding without display." );
			SysLog.logWarn( logMsg );
			runEnv.getJobLog().logWarn( logMsg );
			useGUI = false;
		}
		
		String action = runEnv.getScalarPropertyByTag( "action" ).getValueObj( ).getAsString(  );
		this.autoResume = runEnv.getScalarPropertyByTag( "auto resume" ).getValueObj( ).getAsBoolean(  );
		this.resumeType = runEnv.getScalarPropertyByTag( "resume type" ).getValueObj(  ).getAsInt(  );
		this.resumeTime = runEnv.getScalarPropertyByTag( "resume time" ).getValueObj(  ).getAsInt(  );
		this.resumeTimeOfDay = runEnv.getScalarPropertyByTag( "resume time of day" ).getValueObj(  ).getAsString(  );
		// Reset each run because calculateDeltaToResumeTime() may have replaced the formatter with
		// the short "hh:mm aa" form on an earlier run.
		this.dateFormatter = new SimpleDateFormat( "hh:mm aa 'on' MMM d, yyyy" );
		this.resumeDate = runEnv.getScalarPropertyByTag( "resume date" ).getValueObj(  ).getAsString(  );
		String units = runEnv.getScalarPropertyByTag( "resume units" ).getValueObj(  ).getAsString(  );
		HashMap actionOptions = 
			VariableMapper.aggregateToHashMap( 
				runEnv.getAggregatePropertyByTag( "action options" ) );
		// For a time of day the count comes from the clock: at least 120 seconds away gives
		// minutes, otherwise seconds.
		if ( this.resumeType == PauseHandler.RESUME_AT_TIME )
		{
			calculateDeltaToResumeTime(  );
			this.resumeString = TIMER_STRING_AT;
		}			
		else
		{
			// Example: resume time 3 with units "1" gives currentTime 3 and currentUnits minutes;
			// a non-numeric units string is kept as it is.
			this.currentTime = this.resumeTime;		
			if ( Util.isInteger( units ) )
			{
				int iUnits = Integer.parseInt( units );
				if ( iUnits == 2 )
				{
					units = UNITS_HOURS;
				}
				else if ( iUnits == 1 )
				{
					units = UNITS_MINUTES;
				}
				else
				{
					units = UNITS_SECONDS;
				}
			}
			this.currentUnits = units;
			this.displayUnits = this.currentUnits;
		}	
		
		if( action.equals( "parameters" ) )
		{
			configPanel = new ParameterPanel();
			Iterator iter = runEnv.getContext().getParameterList(  ).iterator(  );
			List params = new ArrayList(  );		
		
	        try
			{
	        
				while ( iter.hasNext(  ) )
				{
					Variable var = (Variable)iter.next(  );
					// Only parameters that carry "Pause" application data are handed to the panel.
					if ( var.getAppData( "Pause", "Pause" ) != null )
					{
						params.add( var );
					}
				}
			}
			catch ( VariableException e )
			{
				runEnv.getJobLog(  ).logWarn( e,
					new IString( CLASS, 96598, 
						"Failed while showing selected parameters" ) );
			}
			configPanel.setParameters( params );
		}
		else if( action.equals( "question" ) )
		{
			configPanel = new QuestionPanel();
		}	
		else
		{		
			configPanel = new PausePanel();		
		}
		if ( configPanel == null )
		{
			throw new RtException( new IString( CLASS, 65496, 
				"Could not create the query panel" ));
		}
		configPanel.setActionOptions( actionOptions );
		// The panel gets the environment from SysRuntime rather than the runEnv argument.
		configPanel.setRuntimeEnv( SysRuntime.getRuntimeEnv(  ) );

		// Each tick first refreshes the display with the current count and then decrements it, and
		// errors are swallowed so the timer keeps firing. Example in seconds from 3: ticks show 3,
		// 2, "1 second", and the fourth tick finds 0 and stops, about three seconds after the
		// start, since the initial delay is 0.
		ActionListener al = new ActionListener(  )
		{
			public void actionPerformed( ActionEvent e )
			{
				try
				{
					updateTimer(  );
					-- currentTime;
				}
				catch ( Throwable ex )
				{
				}
			}
		};		
		// One tick per unit: 1 s, 60 s or 3600 s.
		int delay = 1000; 
		if ( currentUnits.equalsIgnoreCase( UNITS_HOURS ) )
		{
			delay = 3600000;
		}
		else if ( currentUnits.equalsIgnoreCase( UNITS_MINUTES ) )
		{
			delay = 60000;
		}
		// The timer is reused across runs unless the finally block below has cleared it. A reused
		// timer keeps its first listener and takes this run's delay.
		if ( timer == null )
		{
			timer = new Timer( delay, al );
		}
		timer.setDelay( delay );
		timer.setRepeats( true );
		timer.setInitialDelay( 0 );
		Timer.setLogTimers( false );

		customTimer = null;
		if ( configPanel.hasCustomResume(  ) )
		{
			ActionListener cal = new ActionListener(  )
			{
			    public void actionPerformed( ActionEvent e )
			    {
			        try
			        {
			            updateCustomTimer(  );
			            -- customTime;
			        }
			        catch ( Throwable t )
			        {
						IString msg = new IString( CLASS, 80659,
							"The pause component encountered an error checking resume criteria" );
						SysLog.logError( msg );
						runEnv.getJobLog( ).logError( t, msg);
						// An error in the resume check ends the pause instead of leaving the job
						// waiting.
						stopIt(  );
			        }
			    }
			};
			// The custom check first runs after 2 s, then every interval from the panel, in
			// milliseconds as Swing timers use.
			int customDelay = configPanel.getCustomResumeInterval(  );

			customTimer = new Timer( customDelay, cal );
			customTimer.setRepeats( true );
			customTimer.setInitialDelay( 2000 );
			if ( !customTimer.isRunning(  ) )
			{
			    customTimer.start(  );
			}
		}

		// Rows of the layout: panel at 0, auto-resume checkbox at 1, button row at 2.
		JPanel mainPanel = new JPanel( new GridBagLayout(  ) );
		mainPanel.setMinimumSize( new Dimension( 250, 0 ) );
		JPanel pnl = configPanel.getRuntimePanel(  );
		Object result = null;
		if ( useGUI && ( pnl != null ) )
		{
			try
			{
				mainPanel.add( 
					pnl, 
					new GridBagConstraints( 
						0, 0, 1, 1, 1.0, 1.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 
						new Insets( 5, 5, 5, 5 ), 0, 0 ) );
				resumeCheckBox = new JCheckBox(  );
				mainPanel.add( 
					resumeCheckBox, 
					new GridBagConstraints( 
						0, 1, 1, 1, 1.0, 0.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
						new Insets( 0, 5, 0, 0 ), 0, 0 ) );
				displayResumeText(  );
				this.resumeCheckBox.setSelected( this.autoResume );
				this.resumeCheckBox.addActionListener( 
				    new ActionListener(  )
				    {
				        public void actionPerformed( ActionEvent e )
				        {
				            selectAutoResume(  );
				        }
				    } );

				String title = VersionInfo.instance(  ).getProductName(  );
				pauseFrame = new EFrame( title + " - " + runEnv.getComponentPath(  ) );
				// Registering the frame lets the window listeners recognize it as belonging to a
				// run still in progress.
				pauseFrames.put( pauseFrame, "" );
				JPanel buttonPanel = new JPanel( new GridBagLayout(  ) );
				// Only the first label is used; the button disposes the frame, which fires
				// windowClosed and wakes execute().
				String[] buttonLabels = configPanel.getButtonLabels(  );
				JButton button0 = new JButton( buttonLabels[0] );
				button0.addActionListener( 
					new ActionListener(  )
					{
						public void actionPerformed( ActionEvent e )
						{
							pauseFrame.dispose(  );			
						}
					}
				);

				buttonPanel.add(
					button0, 
					new GridBagConstraints(
						0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets( 0, 0, 0, 0), 0, 0) );
				
				mainPanel.add(
					buttonPanel,
					new GridBagConstraints(
						0, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets( 5, 0, 5, 0 ), 0, 0) );			
				pauseFrame.getContentPane(  ).add( mainPanel );	
				pauseFrame.addWindowListener( new WindowAdapter(  )
			    {
			        public void windowOpened( WindowEvent event )
			        {			        	
						// A null argument centers the frame on the screen.
						pauseFrame.setLocationRelativeTo( null );
						pauseFrame.getRootPane(  ).requestFocus(  );
						pauseFrame.toFront(  );
			        }

			        // Waits briefly and then pulls the frame back to front, but only when it is
			        // the sole open pause frame. It wakes execute() once the frame is no longer
			        // showing, unless the frame's run is over (its frame out of pauseFrames).
			        public void windowDeactivated( WindowEvent event )
			        {
			        	try
						{
			        		Thread.sleep( 100 );
						}
						catch ( InterruptedException e )
						{	
						}
			        	if ( pauseFrames.size(  ) == 1 )
			        	{
			        		pauseFrame.toFront(  );
			        	}
			            synchronized ( stopFlag )
			            {
							if ( pauseFrames.containsKey( event.getWindow(  ) ) && !pauseFrame.isShowing(  ) )
							{
								stopped = true;
			            		stopFlag.notify(  );
							}
			            }
			        }

			        public void windowClosed( WindowEvent event )
			        {
			            synchronized ( stopFlag )
			            {
							if ( pauseFrames.containsKey( event.getWindow(  ) ) && !pauseFrame.isShowing(  ) )
							{
								stopped = true;
								stopFlag.notify(  );
							}
			            }
			        }
			    } );

				// A custom timer that is no longer running was stopped by a satisfied check. The
				// run returns without waiting or calling setResult, and finally still deregisters
				// the frame, which was never shown.
				if( ( customTimer != null ) && !customTimer.isRunning(  ) )
				{					
					IString msg = new IString( CLASS, 48488,
						"The pause component immediately resumed because the specified criteria "
						+ "was immediately satisfied" );
					SysLog.logWarn( msg );
					runEnv.getJobLog().logWarn( msg );	
					stopCustomTimer( );
					return;
				}
				else
				{
				    pauseFrame.pack(  );
					// Without auto resume the countdown is not started here; it starts only when
					// the checkbox is selected.
					if ( this.autoResume )	
					{
						if ( currentTime <= 0 )	
						{							
							String msgtext = ResMgr.getMessage( CLASS, 63677, 
								"The pause component immediately resumed"
								+ " because auto-resume time is <= 0" );
							if ( resumeType == PauseHandler.RESUME_AT_TIME )
							{
								// The configured time of day is passed as an argument to this
								// message.
								msgtext = ResMgr.getMessage( CLASS, 77763, 
								"The pause component immediately resumed"
								+ " because the current time is later than the specified time to resume", this.resumeTimeOfDay );
							}
							IString msg = new IString( CLASS, -1, null, msgtext );
							SysLog.logWarn( msg );
							runEnv.getJobLog().logWarn( msg );	
							stopCustomTimer( );
							return;
						}
						else if ( !timer.isRunning(  ) )
						{
						    timer.start(  );
						}
					}
				}
				// Used only as a Runnable: invokeLater runs it on the event dispatch thread. It
				// adds 20 pixels of width after packing and hides the checkbox when auto resume is
				// off.
				Thread task = new Thread(  )
		        {
		            public void run(  )
		            {
		                pauseFrame.show(  );
						pauseFrame.pack(  );
		                int width = pauseFrame.getWidth(  ) + 20;	                
		                pauseFrame.setSize( width, pauseFrame.getHeight(  ) );
						if( !autoResume )
						{
							resumeCheckBox.setVisible( false );
						}
		            }
		        };

		        task.setPriority( 3 );
				SwingUtilities.invokeLater( task );

				if ( !suspended )
				{
					// The executor is told before the thread blocks.
					runEnv.getExecutor(  ).suspendingExecution(  );
					suspended = true;
				}
				synchronized ( stopFlag )
				{
					// The loop covers spurious wakeups, and a stop that arrived earlier leaves
					// stopped true so no wait happens.
					while ( !stopped )
					{
						stopFlag.wait(  );
					}
				}
				timer.stop(  );
			}	// end try for GUI
			catch( HeadlessException ex )
			{
				IString logMsg = new IString( CLASS, 35972, 
				"Pause interface cannot be displayed because no display is available.  Proceeding without display." );
				SysLog.logWarn( logMsg );
				runEnv.getJobLog().logWarn( logMsg );
				useGUI = false;
			}
		}
		else
		{
			useGUI = false;
		}

		// Without a GUI, auto resume waits on the timer alone. Otherwise the run waits only for
		// custom resume criteria; when there are none it returns at once with a warning.
		if ( !useGUI )
		{
			if ( this.autoResume )
			{
				this.timer.start(  );

				if ( !suspended )
				{
					runEnv.getExecutor(  ).suspendingExecution(  );
					suspended = true;
				}
				synchronized ( this.stopFlag )
				{
					while ( !this.stopped )
					{
						this.stopFlag.wait(  );
					}
				}
				this.timer.stop(  );
			}
			else
			{
				if ( !this.configPanel.hasCustomResume(  ) ) 
				{
					IString msg = new IString( CLASS, 19601,
						"The pause component immediately resumed" + 
						" since auto-resume was turned off but no GUI was displayed" );
					SysLog.logWarn( msg );
					runEnv.getJobLog().logWarn( msg );
				}
				else
				{
					if ( !suspended )
					{
						runEnv.getExecutor(  ).suspendingExecution(  );
						suspended = true;
					}
					synchronized ( this.stopFlag )
					{
						while ( !this.stopped )
						{
							this.stopFlag.wait(  );
						}
					}
				}
			}
		}
		
		// result is not assigned above, so the panel receives null together with runEnv.
		this.configPanel.setResult( result, runEnv );
		stopCustomTimer( );
	}
	catch ( RtException e )
	{
		throw e;
	}
	catch ( InterruptedException e )
	{
		// An interrupted wait is reported as an RtInterruptedException.
		throw new RtInterruptedException( e );
	}
	catch ( Exception e )
	{
		throw new RtException( e, 
			new IString( CLASS, 68601, "Error executing Pause component." ) );
	}
	finally 
	{
		if ( suspended )
		{
			suspended = false;
		}
		// Cleanup runs only when this run registered a frame. The timer loses its listeners and is
		// dropped, so the next run builds a new timer with a fresh listener; a run without a frame
		// keeps its timer for reuse.
		if ( ( pauseFrame != null )  && pauseFrames.containsKey( pauseFrame ) )
		{
			pauseFrames.remove( pauseFrame );
		
			ActionListener[] listeners = timer.getListeners( ActionListener.class );
			for( int i = 0; i < listeners.length; ++i )
			{
		  		timer.removeActionListener( listeners[i] );
		  		listeners[i] = null;
			}
			timer.stop(  );
			timer = null;
		}
	}
}

/**
 * Refreshes the checkbox text and ends the pause when the count is used up. At a count of 1 it
 * steps down a unit, restarting the timer with the shorter delay. Example: 1 hour becomes 59
 * minutes in this same call, so the text shows 59 minutes and the listener then decrements to 58.
 */
private void updateTimer(  )
{
	if ( currentTime == 1)
	{
		if ( currentUnits.equals( UNITS_HOURS ) )
		{
			currentUnits = UNITS_MINUTES;
			currentTime = 59;
			timer.stop(  );
			timer.setDelay( 60000 );
			if ( !timer.isRunning(  ) )
			{
				timer.start(  );
			}
		}
		else if ( currentUnits.equals( UNITS_MINUTES ) )
		{
			currentUnits = UNITS_SECONDS;
			currentTime = 59;
			// For a time of day the seconds phase is recomputed from the clock, which replaces the
			// 59 set above.
			if ( this.resumeType == PauseHandler.RESUME_AT_TIME )
            {
                try
                {
                    calculateDeltaToResumeTime(  );
                }
                catch ( Exception t )
                {
                }
            }
			timer.stop(  );
			timer.setDelay( 1000 );
			if ( !timer.isRunning(  ) )
			{
				timer.start(  );
			}
		}		
	}
	// Only a count of zero in seconds stops; minutes and hours never reach zero because at 1 they
	// step down.
	if ( 
		( currentTime <= 0 ) && 
		currentUnits.equals( UNITS_SECONDS ) 
	)		
	{
		stopIt(  );
		return;
	}
	this.displayUnits = this.currentUnits;
	// Singular form only for the literal English unit words, e.g. "minutes" to "minute"; other
	// unit names stay as they are.
	if ( 
		( currentTime == 1 ) && 
		(
			currentUnits.equals( "seconds" ) ||
			currentUnits.equals( "minutes" ) ||
			currentUnits.equals( "hours" )
		)
	 )
	{
		this.displayUnits = currentUnits.substring( 0, currentUnits.length(  ) - 1 );
	}
	displayResumeText(  );
}

/**
 * Does nothing when no checkbox was built. A fixed countdown shows the count and units, while a
 * time-of-day resume shows resumeTimeOfDay.
 */
private void displayResumeText(  )
{	
	if ( this.resumeCheckBox == null )
	{
		return;
	}
	String s = this.resumeTimeOfDay;
	String units = "";
	if ( this.resumeType == PauseHandler.RESUME_AFTER )
	{
		units = " " + displayUnits;
		s = Long.toString( this.currentTime );
	}				
	this.resumeCheckBox.setText( this.resumeString + s + units );	
}

/**
 * Stops both timers once the panel reports its criteria met. An exception from checkResume()
 * reaches the custom timer's listener, which logs it and stops.
 */
private void updateCustomTimer(  ) throws RtException
{
	if ( configPanel.checkResume( ) )
	{
		timer.stop(  );
		customTimer.stop(  );
		stopIt(  );
	}
}

/**
 * Called from timer ticks, listeners and the runtime message thread. It disposes the frame and
 * then sets stopped under the lock; notify() wakes the one waiter, execute().
 */
private void stopIt(  )
{
	if ( pauseFrame != null )
	{
		pauseFrame.dispose(  );
	}
	synchronized ( this.stopFlag )
	{
		this.stopped = true;
		this.stopFlag.notify(  );
	}
}

private void stopCustomTimer(  )
{
	// customTimer is null when the panel has no custom resume.
	if ( ( customTimer != null  ) && ( customTimer.isRunning(  ) ) )
	{
		customTimer.stop(  );
	}
}

/**
 * Parses resumeTimeOfDay with the current formatter. With no resume date, it moves the time to
 * today and switches the formatter and resumeTimeOfDay to "hh:mm aa", so later calls of this run
 * parse the shorter form. A time in the past gives a count of 0 or less.
 */
private void calculateDeltaToResumeTime(  ) throws Exception
{	
	Calendar current = Calendar.getInstance(  );
	Date d = dateFormatter.parse( resumeTimeOfDay );
	Calendar c2 = Calendar.getInstance(  );
	c2.setTime( d );

	// An empty resume date means the time refers to today.
	if ( resumeDate.equals( "" ) )
	{
		int currentDayOfYear = current.get( Calendar.DAY_OF_YEAR );
		int currentYear = current.get( Calendar.YEAR );
		c2.set( Calendar.DAY_OF_YEAR, currentDayOfYear );
		c2.set( Calendar.YEAR, currentYear );
		dateFormatter = new SimpleDateFormat( "hh:mm aa" );
		resumeTimeOfDay = dateFormatter.format( c2.getTime(  ) );
	}				
	long millis2 = c2.getTime(  ).getTime(  );
	long millis1 = current.getTime(  ).getTime(  );		
	// Integer division truncates. Example: 150 s is 120 or more, so it becomes 2 minutes (2.5
	// truncated), while 119 s stays 119 seconds.
	long seconds = ( millis2 - millis1 ) / 1000;

	if ( seconds >= 120 )
	{
		Double minutes = new Double( seconds / 60.0 );
		currentTime = minutes.longValue(  );
		currentUnits = UNITS_MINUTES;
	}
	else
	{
		currentTime = seconds;
		currentUnits = UNITS_SECONDS;
	}
}

/**
 * Unchecking stops the countdown and shows a prompt. Checking recomputes a time-of-day count from
 * the clock, then restarts the timer, whose zero initial delay redraws the text at once. A fixed
 * countdown resumes from where it stopped.
 */
private void selectAutoResume(  )
{
	this.autoResume = this.resumeCheckBox.isSelected(  );
	if ( !this.autoResume )
	{
		this.timer.stop(  );						
		this.resumeCheckBox.setText( 
			ResMgr.getMessage( 
				CLASS, 43677, "Click again to continue auto-resume countdown" ) );
	}
	else
	{
		if ( this.resumeType == PauseHandler.RESUME_AT_TIME )
		{
			try 
			{
				calculateDeltaToResumeTime(  );
			} 
			catch ( Exception e ) 
			{
			}
		}
		this.timer.restart(  );
	}
}

/* (non-Javadoc)
 * @see com.elranex.sdk.runtime.RuntimeMessageListener#runtimeMessageReceived(com.elranex.sdk.runtime.RuntimeMessage)
 */
public void runtimeMessageReceived( RuntimeMessage message ) throws RtException
{
	// Job cancel or timeout ends the pause the same way as a resume.
	if ( message instanceof RuntimeMessageJobCanceled || 
		 message instanceof RuntimeMessageTimeout )
	{
		stopIt(  );
	}	
}

public static void main( String[] args )
{
	PauseExecutor pe = new PauseExecutor(  );
	try
	{
		pe.execute( null );
	}
	catch ( Exception e )
	{
		e.printStackTrace(  );
	}
	// Ends the JVM whether execute() returns or throws, which also ends any Swing threads left
	// running.
	System.exit( 0 );
}

}
