/*
 * Extends Spring Security's executor, which sends the current Authentication as HTTP Basic
 * credentials, so that every remote call also carries the current enterprise id in a
 * Cofac-Enterprise header. Any response with status 300 or higher is turned into an IOException.
 */
package com.belnovio.cofac.spring.security;

import com.belnovio.cofac.spring.context.AppContext;

import java.io.IOException;
import java.net.HttpURLConnection;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.security.remoting.httpinvoker.AuthenticationSimpleHttpInvokerRequestExecutor;

public class CofacAuthenticationHttpInvokerRequestExecutor extends AuthenticationSimpleHttpInvokerRequestExecutor {
	/**
	 * Filled in by Spring only because the executor is created as a bean; an instance built with
	 * new outside the container leaves this null, and prepareConnection then throws.
	 */
	@Autowired
	private AppContext cxt;

	@Override
	protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
		super.prepareConnection(connection, contentLength);
		// super runs first so the authorization header is in place before the enterprise id is
		// added; CofacWebAuthenticationDetails reads this header on the receiving side.
		connection.setRequestProperty("Cofac-Enterprise", Integer.toString(this.cxt.getEmpresaId()));
	}

	@Override
	@SneakyThrows
	protected void validateResponse(HttpInvokerClientConfiguration config, HttpURLConnection con) {
		// @SneakyThrows lets the checked IOException escape even though the method declares no
		// throws clause. For example, a 302 or 401 response fails with its response message.
		if (con.getResponseCode() >= 300)
			throw new IOException(con.getResponseMessage());
	}
}
