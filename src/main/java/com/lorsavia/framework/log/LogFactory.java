/*
 * Adapts slf4j to ILog: each getLog call returns a new anonymous ILog that wraps the slf4j Logger
 * of that name.
 */
package com.lorsavia.framework.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates ILog instances backed by slf4j loggers of the same name.
 */
public class LogFactory {

	public static ILog getLog(Class<?> clazz) {
		return getLog(clazz.getName());
	}

	public static ILog getLog(String name) {
		final Logger logger = LoggerFactory.getLogger(name);
		return new ILog() {
			public void info(Object msg) {
				// String.valueOf turns a null msg into "null" instead of throwing. It also calls
				// toString eagerly, even when the level is disabled.
				logger.info(String.valueOf(msg));
			}

			public void info(Object msg, Throwable t) {
				logger.info(String.valueOf(msg), t);
			}

			public void warn(Object msg, Throwable t) {
				logger.warn(String.valueOf(msg), t);
			}

			public void error(Object msg, Throwable t) {
				logger.error(String.valueOf(msg), t);
			}
		};
	}
}
