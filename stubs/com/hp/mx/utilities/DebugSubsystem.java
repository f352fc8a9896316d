// Stand-in for the management server's API: debug output, handed on to java.util.logging.
package com.hp.mx.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugSubsystem
{
    private final Logger logger;

    public DebugSubsystem(Class owner)
    {
        logger = Logger.getLogger(owner.getName());
    }

    public void fine(String message)
    {
        logger.fine(message);
    }

    public void fine(String message, Object[] parameters)
    {
        logger.log(Level.FINE, message, parameters);
    }

    public void exception(Throwable thrown)
    {
        logger.log(Level.WARNING, thrown.toString(), thrown);
    }

    /** True when debug output is on; the level is not told apart. */
    public boolean check(int level)
    {
        return logger.isLoggable(Level.FINE);
    }
}
