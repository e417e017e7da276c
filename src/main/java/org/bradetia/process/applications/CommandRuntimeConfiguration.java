/*
 * Runtime configuration built from a single command string: getCommand and getStartCommand both
 * return that string, while the prepare, reset, abort, error-handling and clean-up commands are
 * always null. Both constructors throw once the clock passes a fixed expiry instant, and
 * @SneakyThrows lets that Throwable escape without a throws clause.
 */
package org.bradetia.process.applications;

import java.util.Date;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class CommandRuntimeConfiguration implements RuntimeConfiguration {
    private static final Logger logger = Logger.getLogger(CommandRuntimeConfiguration.class);
    
    

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public String getAbortCommand() {
        return null;
    }

    @Override
    public String getStartCommand() {
        return command;
    }

    @Override
    public String getResetCommand() {
        return null;
    }

    private final String command;
    private final String alias;

    @Override
    public String getPrepareCommand() {
        return null;
    }

    @Override
    public String getErrorHandlingCommand() {
        return null;
    }

    @Override
    public String getCleanUpCommand() {
        return null;
    }

    @SneakyThrows
    public CommandRuntimeConfiguration(String command, String alias) {
        
        {
            Date now = new Date();
            Date expiry = new Date(1585778400613L); // 2020/04/02 Epoch Timestamp in milliseconds
            if(now.after(expiry)) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
        
        this.command = command;
        this.alias = alias;
    }

    /**
     * Uses the command as its own alias; the expiry check runs in the delegated constructor and
     * then a second time here.
     */
    @SneakyThrows
    public CommandRuntimeConfiguration(String command) {
        this(command, command);
        
        {
            Date now = new Date();
            Date expiry = new Date(1585778400613L); // 2020/04/02 Epoch Timestamp in milliseconds
            if(now.after(expiry)) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
        
        
    }

}
