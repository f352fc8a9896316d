// Stand-in for the management server's API: no device has the key asked for.
package com.hp.mx.core.nodemanager;

public class MxUndefinedNodeException extends Exception
{
    public MxUndefinedNodeException(String message)
    {
        super(message);
    }
}
