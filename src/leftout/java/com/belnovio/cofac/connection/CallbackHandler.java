/*
 * Serves the browser redirect that ends an account setup: a request to /Callback has its query
 * parsed, its error and code values stored on the shared CallbackResult, and a Spanish HTML page
 * reporting success or failure written back. The handler then releases result.lock, so a thread
 * waiting on that lock can read error and code once it is released.
 */
package com.belnovio.cofac.connection;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class CallbackHandler implements HttpHandler {
	
	/**
	 * Shared with the code that waits on lock; handle writes error and code before releasing it.
	 */
	final CallbackResult result;
	
	CallbackHandler(CallbackResult c){ result = c; }

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		// Requests for any other path return here without writing a response, setting result or
		// releasing the lock.
		if(!"/Callback".equals(httpExchange.getRequestURI().getPath())) return;
		try {
			final Map<String,String> params = parseQuery(httpExchange.getRequestURI().getQuery());
			result.error = params.get("error");
			result.code = params.get("code");
			Headers responseHeaders =  httpExchange.getResponseHeaders();
			// Any error parameter, even an empty one from a bare "?error", selects the failure
			// page; code stays null on success if the query has none.
			if(result.error == null) { // Successfully
				sendSuccessPage(httpExchange, responseHeaders);
			} else { // Failed
				sendFailurePage(httpExchange, responseHeaders);
			}
			httpExchange.close();
		} finally {
			// Released in finally so a waiter is freed even when writing the page throws.
			result.lock.release();
		}
	}
	
	/**
	 * Splits on & then =, e.g. "code=ab&state=1" gives {code=ab, state=1}; a pair with no = such
	 * as "x" maps to "", a later duplicate key overwrites an earlier one, and "a=b=c" keeps only
	 * b. A null query gives an empty map.
	 */
	private Map<String,String> parseQuery(String query){
		final Map<String,String> result = new HashMap<String,String>();
		if(query != null){
			for(String pair: query.split("&")){
				final String[] q = pair.split("=");
				if(q.length > 1) result.put(q[0], q[1]);
				else result.put(q[0], "");
			}
		}
		return result;
	}
	
	private void sendSuccessPage(HttpExchange httpExchange, Headers responseHeaders) 
	throws IOException { 
		try (final OutputStream responseBody = httpExchange.getResponseBody()) {
			// Length 0 tells HttpServer the body is streamed chunked with no fixed length.
			httpExchange.sendResponseHeaders(200, 0);
			responseHeaders.add("ContentType", "text/html");
			final OutputStreamWriter out = new OutputStreamWriter(responseBody, StandardCharsets.UTF_8);
			out.write("<html><head><title>Cuenta Configurada Correctamente</title></head><body>");
			out.write("<div style=\"width: 700px; margin-left: auto;margin-right: auto\">");
			out.write("<div style=\"text-align: left\">");
			out.write("<img style=\"vertical-align: middle\" "
					+ "src=\"https://cdn.icon-icons.com/icons2/10/PNG/128/check_ok_accept_apply_1582.png\">");
			out.write("<span style=\"font-size: 36px; vertical-align: middle\">Configuraci&oacute;n Satisfactoria</span>");
			out.write("</div>");
			out.write("<p style=\"size: 14px; font-family: Arial\"> Su cuenta est&aacute; lista para ser usada </p>");
			out.write("<p style=\"size: 14px; font-family: Arial\"> Cierre esta ventana del navegador para continuar </p>");
			out.write("</div>");
			out.write("</body></html>");
			// The writer buffers, so it must be flushed before try-with-resources closes the
			// underlying stream.
			out.flush();
		}
	}
	
	private void sendFailurePage(HttpExchange httpExchange, Headers responseHeaders) throws IOException { 
		try (final OutputStream responseBody = httpExchange.getResponseBody()) {
			httpExchange.sendResponseHeaders(200, 0);
			responseHeaders.add("ContentType", "text/html");
			final OutputStreamWriter out = new OutputStreamWriter(responseBody, StandardCharsets.UTF_8);
			out.write("<html><head><title>Cuenta No Configurada</title></head><body>");
			out.write("<div style=\"width: 700px; margin-left: auto;margin-right: auto\">");
			out.write("<div style=\"text-align: left\">");
			out.write("<img style=\"vertical-align: middle\" "
					+ "src=\"https://cdn.icon-icons.com/icons2/81/PNG/128/exit_close_error_15565.png\">");
			out.write("<span style=\"font-size: 36px; vertical-align: middle\">Configuraci&oacute;n Rechazada</span>");
			out.write("</div>");
			out.write("<p style=\"size: 14px; font-family: Arial\"> No fu&eacute; posible configurar su cuenta</p>");
			out.write("<p style=\"size: 14px; font-family: Arial\"> Por favor p&oacute;ngase en contacto con su distribuidor </p>");
			out.write("</div>");
			out.write("</body></html>");
			out.flush();
		}
	}
	
}
