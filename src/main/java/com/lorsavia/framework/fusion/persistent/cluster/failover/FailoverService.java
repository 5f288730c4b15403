/*
 * Declares the cluster failover steps: health checks, topology moves and role sync. All of them
 * throw one checked exception, whose only constructor takes a message and a cause.
 */
package com.lorsavia.framework.fusion.persistent.cluster.failover;

public interface FailoverService 
{
	
	public class FailoverException extends Exception
	{

		private static final long serialVersionUID = 1L;
		public FailoverException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}
	
	public void checkAllMasterHealthInfo() throws FailoverException;
	public void checkAllSlaveHealthInfo() throws FailoverException;
	
	public void moveDieSlaveToDown() throws FailoverException;
	public void moveAliveDownToSlave() throws FailoverException;
	public void checkAllDownsHealthInfo() throws FailoverException;
	
	/**
	 * Acts on the counts that the check methods have written.
	 */
	public void startFailover() throws FailoverException;
	public void checkRoles() throws FailoverException;
	
	public void destory();


}
