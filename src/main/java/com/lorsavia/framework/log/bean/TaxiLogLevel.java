/*
 * Four log severity levels, declared in order from DEBUG to ERROR.
 */
package com.lorsavia.framework.log.bean;

public enum TaxiLogLevel {
	
	DEBUG,
	INFO,
	WARN,
	ERROR;

}
