package org.bradetia.process;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.bradetia.util.system.RuntimeContext;
import org.bradetia.util.thread.EventVariable;
import org.bradetia.util.thread.Mutex;

/**
 * Workflow task that collects its input through a Swing panel when the environment supplies a root
 * panel, and otherwise runs in command mode.
 */
public abstract class SwingWorkflowTask<T extends Enum> 
	extends WorkflowTask<T>
{
	private static final Logger log = Logger.getLogger(SwingWorkflowTask.class);

	// GUI-related
	private JPanel rootPanel;
	private EventVariable evRequestFinished;
	private Mutex evFlag;
	
	protected JPanel textPanel = null;
	protected GridBagConstraints normalGBC = null;
	protected GridBagConstraints leftGBC = null;
	protected GridBagConstraints rightGBC = null;
	
	private boolean buttonPressed = false;
	
	private static final int CANCEL_BTN = 3;
	private static final int HELP_BTN   = 2;
	private static final int DONE_BTN   = 1;
	private static final int NONE_BTN   = 0;
	/**
	 * Records which button ended the input wait; it is read after buttonPressed becomes true.
	 */
	private int state = NONE_BTN;

	public SwingWorkflowTask(boolean... interactive)
	{
		super(interactive);
	}
	
	public SwingWorkflowTask(RuntimeContext runtimeCtx, boolean... interactive)
	{
		super(runtimeCtx, interactive);
	}

	// Layout Manager setup ////////////////////////////////////////////////////
	protected void setupGBCs()
	{
		// Normal GridBagConstraints - use as is or adjust to your taste
    	normalGBC = new GridBagConstraints();
    	normalGBC.fill = GridBagConstraints.HORIZONTAL;
    	normalGBC.anchor = GridBagConstraints.NORTHWEST;
    	normalGBC.weightx = 0.5;
    	normalGBC.weighty = 0.0;
    	normalGBC.gridwidth = 1;
    	normalGBC.insets = new Insets(2, 2, 2, 2);
    
    	// Left Column GridBagConstraints - use as is or adjust
    	leftGBC = (GridBagConstraints)normalGBC.clone ();
    	leftGBC.gridx   = 0;
    	leftGBC.gridwidth = 1; 
    	leftGBC.weightx = 0;

    	// Right Column GridBagConstraints - use as is or adjust
    	rightGBC = (GridBagConstraints)normalGBC.clone ();
    	rightGBC.fill = GridBagConstraints.HORIZONTAL;
    	rightGBC.anchor = GridBagConstraints.NORTHWEST;
    	rightGBC.weightx = 0.75;
    	rightGBC.gridwidth = 1;    	
    	rightGBC.gridx = 1;
	}

	/**
	 * Override this with (a call to super() plus)
	 * code that creates the JPanel(s) with the input data fields.
	 */
	protected JPanel createTaskPanel()
	{	
		setupGBCs();
		textPanel = new JPanel(new GridBagLayout());
		return textPanel;
	}

	protected abstract boolean isValid();
	
	/**
	 * A root panel requires both synchronisation objects; without a panel, command mode is used
	 * and neither is read.
	 */
	@Override
	public void setEnvironment(Map<String, ?> envMap)
	{
		// Extract the GUI-related variables from the environment
		// instead of separately passing them into this task object.
		this.rootPanel = (JPanel)envMap.get("rootPanel");
		if (this.rootPanel != null)
		{
			this.evRequestFinished = (EventVariable)envMap.get("evRequestFinished");
			if(this.evRequestFinished == null)
				throw new IllegalArgumentException("environment does not define 'evRequestFinished'");
			this.evFlag = (Mutex)envMap.get("evFlag");
			if(this.evFlag == null)
				throw new IllegalArgumentException("environment does not define 'evFlag'");
		}
		super.setEnvironment(envMap);
	}

	// Execute /////////////////////////////////////////////////////////////////
	@SuppressWarnings(value = { "SleepWhileInLoop" })
	public void executeGUI() 
		throws InterruptedException
	{
		try
		{
			// The flag is held while the panel is built and across the wait loop, and is released
			// only in the finally block; the listeners acquire the same flag before they signal.
			evFlag.acquire();
			// GUI Setup ///////////////////////////////////////////////////////
			// Create the text panel
			JPanel inputPanel = createTaskPanel();
	
			//Create the button panel
			JPanel buttonPanel = new JPanel();
	
			// Cancel and Done Buttons
			JButton cancelBTN = new JButton("Cancel");
			cancelBTN.addActionListener(new CancelListener());
			JButton doneBTN = new JButton("Done");
			doneBTN.addActionListener(new DoneListener());
	
			// Help Button
			JButton helpBTN = new JButton("Help");
			helpBTN.setEnabled(false);
	
			// Add the Cancel, Done and Help Buttons to the panel
			buttonPanel.add(cancelBTN);
			buttonPanel.add(doneBTN);
			buttonPanel.add(helpBTN);
			
			// put the panels in place
			rootPanel.add(inputPanel, BorderLayout.CENTER);
			rootPanel.add(buttonPanel, BorderLayout.SOUTH);
			
			rootPanel.updateUI();
			// Wait for data input from the GUI, by checking the status
			// through the variables set in DoneListener and CancelListener
			while (!this.buttonPressed) {
				try {
					this.evRequestFinished.waitForSignal();
				}
				catch (InterruptedException ie)
				{
					// cancelled
					log.warn("executeGUI was interupted");
					throw new InterruptedException("interrupted task");
				}
			}
			if (this.state == CANCEL_BTN) {
				log.debug("task cancelled by user");
				// Cancel is reported as an interruption, so execute() skips saveResults and
				// records an error.
				throw new InterruptedException("user exited task");
			}
		}
		finally
		{
			evFlag.release();
		}
	}
	
	public abstract void executeCmd();
	
	
	public abstract void saveResults();

	protected final void execute()
	{
		try
		{
			// Chooses the mode from the environment: a root panel means GUI, otherwise command.
			if(this.rootPanel != null)
				executeGUI();
			else
				executeCmd();

			this.saveResults();
		}
		catch(InterruptedException ex)
		{
			// Keeps an error already recorded by the task rather than overwriting it.
			if(!this.isErrorPending())
				signalErrorCondition(ex);
		}
	}

	// INNER Classes ///////////////////////////////////////////////////////////
	public class DoneListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			// An invalid form leaves the task waiting; nothing is signalled.
			if ( isValid()) {
				try
				{
					try
					{
						evFlag.acquire();
					}
					catch (InterruptedException ex)
					{
						log.error("lock acquisition interrupted", ex);
					}
					// Set under the flag before the signal, so the woken loop reads them.
					buttonPressed = true;
					state = DONE_BTN;
					evRequestFinished.signal();
				}
				finally
				{
					try
					{
						evFlag.release();
					}
					catch (InterruptedException ex)
					{
						log.error("lock release interrupted", ex);
					}
				}
			}
		}

		public void run(ActionEvent ev)
		{
			actionPerformed(ev);
		}
	}

	/**
	 * Cancels inputs.
	 */
	public class CancelListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				try
				{
					evFlag.acquire();
				}
				catch (InterruptedException ex)
				{
					log.error("lock acquisition interrupted", ex);
				}
				buttonPressed = true;
				state = CANCEL_BTN;
				evRequestFinished.signal();
			}
			finally
			{
				try
				{
					evFlag.release();
				}
				catch (InterruptedException ex)
				{
					log.error("lock release interrupted", ex);
				}
			}
		}

		public void run(ActionEvent ev)
		{
			actionPerformed(ev);
		}
	}
}
