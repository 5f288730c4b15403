/*
 * Checked exception that carries only a message string to its caller.
 */
package com.lorsavia.framework.fusion.persistent.cluster.route;

public class CorruptedRouteTableException extends Exception {

	public CorruptedRouteTableException(String str) {
		super(str);
	}

}
