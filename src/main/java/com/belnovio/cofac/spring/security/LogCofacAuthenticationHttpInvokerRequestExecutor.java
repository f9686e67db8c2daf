/*
 * Repeats the base executor's request steps unchanged and wraps them to log the elapsed wall-clock
 * time at debug level. HttpImporterContext chooses this class when cofac.debug.httpinvoker is set.
 */
package com.belnovio.cofac.spring.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.support.RemoteInvocationResult;

public class LogCofacAuthenticationHttpInvokerRequestExecutor extends CofacAuthenticationHttpInvokerRequestExecutor {
	/**
	 * The logger is registered under the parent class name, so debug logging must be enabled for
	 * CofacAuthenticationHttpInvokerRequestExecutor to see the timings.
	 */
	private static Log logger = LogFactory.getLog(CofacAuthenticationHttpInvokerRequestExecutor.class);

	@Override
	protected RemoteInvocationResult doExecuteRequest(HttpInvokerClientConfiguration config,
			ByteArrayOutputStream baos) throws IOException, ClassNotFoundException {
		long ti = System.currentTimeMillis();
		try {
			HttpURLConnection con = openConnection(config);
			// This calls the inherited prepareConnection, so the authentication and enterprise
			// headers are still added. validateResponse runs before the body is read, so an error
			// status fails before any deserialization.
			prepareConnection(con, baos.size());
			writeRequestBody(config, con, baos);
			validateResponse(config, con);
			InputStream responseBody = readResponseBody(config, con);
			return readRemoteInvocationResult(responseBody, config.getCodebaseUrl());
		} finally {
			long tf = System.currentTimeMillis();
			logger.debug(String.format("Invoker request time %s millis", Long.valueOf(tf - ti)));
		}
	}
}
