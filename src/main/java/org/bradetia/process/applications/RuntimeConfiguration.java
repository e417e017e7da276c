/*
 * Gives one command string for each lifecycle step of a runtime plus a plain getCommand;
 * implementations may return null for steps they lack.
 */
package org.bradetia.process.applications;

public interface RuntimeConfiguration {
    public String getErrorHandlingCommand();
    
    public String getResetCommand();
    
    public String getStartCommand();
    
    public String getPrepareCommand();
    
    public String getAbortCommand();
    
    public String getCleanUpCommand();
    
    public String getCommand();
}
