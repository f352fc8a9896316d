// Stand-in for the management server's API: the associations could not be written.
package com.hp.mx.core.nodemanager;

public class NodeAssociationsPersistenceException extends Exception
{
    public NodeAssociationsPersistenceException(Throwable cause)
    {
        super(cause);
    }
}
