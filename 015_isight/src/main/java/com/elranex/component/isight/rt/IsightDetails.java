/*
 * Holds the state of one remote Isight run: its id, its RemoteIsight handle, its status, its run
 * directory and its cleanup settings, plus a last-access timestamp. The timestamp is set at
 * construction and is refreshed by resetTimeStamp, setStatus and setRemoteIsight.
 * ISightObjectComparator sorts entries by this timestamp, newest first.
 */
package com.elranex.component.isight.rt;

import com.elranex.isight.clients.remoteisight.RemoteIsight;

import java.io.File;

public class IsightDetails
{
    /**
     * DONE and RUNNING are the values that the status field holds.
     */
    public static int DONE = 0;
    public static int RUNNING = 1;
    
    private String id = null;
    private int status = RUNNING;  //initially default
    private long timestamp;   //at the time Isight is inserted into Map, it will be last used so set its timestamp to current time
    private long timeToKill = -1; //time used to determine if instance has been up too long
    private RemoteIsight remoteIsight;
    private boolean stayUpAfterExecution = false;
    private File runDir = null;
    private boolean keepDir = false;
    private int localDirCleanupOption;
    
    public IsightDetails(String id, RemoteIsight remoteIsight, int status, long timeToKill, boolean stayUpAfterExecution, File runDir, boolean keepDir, int localDirCleanupOption)
    {
        this.id = id;
        this.remoteIsight = remoteIsight;
        this.status = status;
        
        // Only a positive limit is stored, so an argument of 0 or -5 leaves timeToKill at -1.
        if (timeToKill > 0)
        {
            this.timeToKill = timeToKill;
        }
        
        // The timestamp starts at creation time, in milliseconds since the epoch.
        this.timestamp = System.currentTimeMillis();
        
        this.stayUpAfterExecution = stayUpAfterExecution;    
        this.runDir = runDir;
        this.keepDir = keepDir;
        this.localDirCleanupOption = localDirCleanupOption;    
    }

    public int getLocalDirCleanupOption() {
      return localDirCleanupOption;
    }
    
    public boolean getKeepDir() 
    {
        return keepDir;
    }

    /**
     * Unlike setStatus, this setter leaves the timestamp unchanged.
     */
    public void setKeepDir(boolean keepDir) 
    {
        this.keepDir = keepDir;
    }

    public File getRunDir() 
    {
        return runDir;
    }
    
    public void resetTimeStamp()
    {
        timestamp = System.currentTimeMillis();
    }
    
    public void setStatus(int status)
    {
        this.status = status;
        // A status change counts as an access, so this entry moves ahead of older entries under
        // ISightObjectComparator.
        this.timestamp = System.currentTimeMillis();
    }

    public String getID()
    {
        return id;
    }

    public long getLastAccessedTime()
    {
    	return timestamp;
    }
    
    public int getStatus()
    {
    	return status;
    }
    
    public long getTimeToKill()
    {
        return timeToKill;
    }
    
    public RemoteIsight getRemoteIsight()
    {
        return remoteIsight;
    }
    
    public void setRemoteIsight(RemoteIsight remoteIsight)
    {
        this.remoteIsight = remoteIsight;
        // Replacing the remote handle also counts as an access and refreshes the timestamp.
        this.timestamp = System.currentTimeMillis();
    }
    
    public boolean isStayUpAfterExecution() {
        return stayUpAfterExecution;
    }
    
    /**
     * This setter does not refresh the timestamp.
     */
    public void setStayUpAfterExecution(boolean stayUpAfterExecution) {
        this.stayUpAfterExecution = stayUpAfterExecution;
    }
}
