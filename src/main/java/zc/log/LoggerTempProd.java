/*
 * Static log and logException methods named as in LoggerDev; both bodies are empty.
 */
package zc.log;

public class LoggerTempProd {
	public static void log(String log) {
	}
	
	public static void logException(Throwable e) {	
	}
}
