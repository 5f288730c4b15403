package com.lorsavia.framework.log;

/**
 * The framework's logging facade; LogFactory hands out instances that write through slf4j.
 */
public interface ILog {

	/**
	 * Only info has a form without a Throwable; warn and error always take one.
	 */
	void info(Object msg);

	void info(Object msg, Throwable t);

	void warn(Object msg, Throwable t);

	void error(Object msg, Throwable t);
}
