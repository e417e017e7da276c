package org.bradetia.util.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Base class of the task servers reached through RMI.
 */
public abstract class UnicastTaskServerBase extends UnicastRemoteObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the server and exports it on an anonymous port.
	 */
	protected UnicastTaskServerBase() throws RemoteException
	{
		// Exports here, so remote calls can arrive before subclass constructors finish.
		super();
	}
}
