/*
 * Runs as a background thread that keeps a progress bar moving, stepping its value once every 50
 * ms until stopUpdating is called.
 */
package com.elranex.component.abaqus.util;

import javax.swing.JProgressBar;

public class ProgressBarUpdater extends Thread {
    private JProgressBar status;
    private boolean running;
    
    public ProgressBarUpdater(JProgressBar status) {
        running = true;

        this.status = status;
    }
    
    public void stopUpdating() {
        running = false;
    }
    
    public void run() {
        if(status==null) {
            return;
        }
        
        while(running) {
            // Modulo 101 wraps the value from 100 back to 0.
            status.setValue((status.getValue()+1)%101);
            
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {}
        }
    }
}
