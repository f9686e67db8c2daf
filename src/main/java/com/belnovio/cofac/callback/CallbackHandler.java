/*
 * Receives the browser redirect that ends an authorization step on a local HTTP server. handle
 * checks the path, parses the query and copies its error and code values into the owning
 * CallbackServer. It then writes a success or failure HTML page and finally releases the server's
 * semaphore. That release is what wakes a thread blocked in CallbackServer.awaitCode, so the
 * fields are always written before it.
 */
package com.belnovio.cofac.callback;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CallbackHandler implements HttpHandler
{
    /**
     * Owner whose package-private code, error and semaphore fields this handler writes.
     */
    final CallbackServer server;

    protected CallbackHandler(CallbackServer server)
    {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        // An HTTP context matches by path prefix, so this keeps only the exact path; a request
        // such as /Callback/x returns here without a response and without a release.
        if (!"/Callback".equals(exchange.getRequestURI().getPath())){
            return;
        }

        try{
            Map<String, String> params = parseQuery(exchange.getRequestURI().getQuery());

            // Both fields are overwritten on every request, so a parameter that is absent resets
            // the stored value to null.
            this.server.error = params.get("error");
            this.server.code = params.get("code");

            Headers headers = exchange.getResponseHeaders();

            // The page depends only on error: a request carrying both error and code gets the
            // failure page, and an empty "error=" also counts as failure because parseQuery maps
            // it to "".
            if(server.error == null)
            {
                sendSuccessPage(exchange, headers);
            }
            else
            {
                sendFailurePage(exchange, headers);
            }

            exchange.close();
        }
        finally
        {
            // Runs in finally so the waiting thread is woken even if writing the page throws; each
            // handled request adds one permit.
            this.server.semaphore.release();
        }

    }

    /**
     * Splits on "&" and then on "=", keeping only the first two pieces; "code=abc&state" gives
     * {code=abc, state=""}, "a=b=c" maps a to "b", a repeated key keeps its last value, and a null
     * query gives an empty map.
     */
    protected Map<String, String> parseQuery(String query)
    {
        Map<String, String> params = new HashMap<>();

        if(query != null)
        {
            String[] pares = query.split("&");

            for(String par: pares)
            {
                String[] kv = par.split("=");

                if(kv.length > 1)
                {
                    params.put(kv[0], kv[1]);
                }
                else
                {
                    params.put(kv[0], "");
                }

            }
        }
        return params;
    }

    private void sendSuccessPage(HttpExchange exchange, Headers headers) throws IOException {
        try(OutputStream os= exchange.getResponseBody())
        {
            // A length of 0 selects a chunked body of unknown size; the response ends when the
            // try-with-resources closes os.
            exchange.sendResponseHeaders(200, 0);
            headers.add("ContentType", "text/html");

            OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);

            osw.write("<html><head><title>Cuenta Configurada Correctamente</title></head><body>");
            osw.write("<div style=\"width: 700px; margin-left: auto;margin-right: auto\">");
            osw.write("<div style=\"text-align: left\">");
            osw.write("<img style=\"vertical-align: middle\" src=\"https://cdn.icon-icons.com/icons2/10/PNG/128/check_ok_accept_apply_1582.png\">");
            osw.write("<span style=\"font-size: 36px; vertical-align: middle\">Configuraci&oacute;n Satisfactoria</span>");
            osw.write("</div>");
            osw.write("<p style=\"size: 14px; font-family: Arial\"> Su cuenta est&aacute; lista para ser usada </p>");
            osw.write("<p style=\"size: 14px; font-family: Arial\"> Cierre esta ventana del navegador para continuar </p>");
            osw.write("</div>");
            osw.write("</body></html>");
            // The writer buffers and is never closed itself, so without this flush the page text
            // could be lost when os closes.
            osw.flush();

        }
    }

    private void sendFailurePage(HttpExchange exchange, Headers headers) throws IOException {
        try(OutputStream os= exchange.getResponseBody())
        {
            exchange.sendResponseHeaders(200, 0);
            headers.add("ContentType", "text/html");

            OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);

            osw.write("<html><head><title>Cuenta No Configurada</title></head><body>");
            osw.write("<div style=\"width: 700px; margin-left: auto;margin-right: auto\">");
            osw.write("<div style=\"text-align: left\">");
            osw.write("<img style=\"vertical-align: middle\" src=\"https://cdn.icon-icons.com/icons2/81/PNG/128/exit_close_error_15565.png\">");
            osw.write("<span style=\"font-size: 36px; vertical-align: middle\">Configuraci&oacute;n Rechazada</span>");
            osw.write("</div>");
            osw.write("<p style=\"size: 14px; font-family: Arial\"> No fu&eacute; posible configurar su cuenta</p>");
            osw.write("<p style=\"size: 14px; font-family: Arial\"> Por favor p&oacute;ngase en contacto con su distribuidor </p>");
            osw.write("</div>");
            osw.write("</body></html>");
            osw.flush();
        }
    }

}
