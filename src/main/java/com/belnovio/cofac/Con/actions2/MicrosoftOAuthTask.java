/*
 * Runs on a background thread to register a Microsoft mail account through the OAuth2
 * authorization-code flow, writing progress into a TextAreaDialog. It starts a local
 * CallbackServer whose URI becomes the redirect target, opens the sign-in page in the system
 * browser and waits for the returned code. It then trades that code for tokens, saves a
 * CuentaCorreoDto through the parent panel's company service and adds it to the panel's table.
 * Failures are reported in the dialog, and the server is stopped and the dialog made closable on
 * every path.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.callback.CallbackServer;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.facade2.Notifier;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.VentaJsonUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class MicrosoftOAuthTask implements Runnable {
    final TextAreaDialog dialog;
    final String accountName;
    final String accountEmail;
    final EmailAccountPanel parentPanel;

    MicrosoftOAuthTask(EmailAccountPanel parent, TextAreaDialog dialog, String accountName, String accountEmail) {
        this.parentPanel = parent;
        this.dialog = dialog;
        this.accountName = accountName;
        this.accountEmail = accountEmail;
    }

    @Override
    public void run() {
        try {
            // The caller starts this thread before showing the console dialog, so this pause comes
            // before the first message; an interruption is only printed and setup goes on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        CallbackServer server = null;
        try {
            dialog.onMessage("Configurando cuenta: " + Notifier.formatLabel(accountName, accountEmail));
            Desktop desktop = Desktop.getDesktop();
            // Without browse support the sign-in page cannot be opened, so the task fails at once
            // through the common error path, before any server is started.
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                throw new RuntimeException("La apertura dinamica de páginas web no es soportada en esta computadora");
            }

            server = new CallbackServer();
            // This URI must be sent unchanged in both the authorize and the token request, because
            // OAuth2 requires the two redirect_uri values to match.
            String rltURI = server.startServer();
            // Requests a code returned as query parameters to the local server, with permission to
            // send mail plus offline_access so that a refresh token can be issued.
            URI uri = new URIBuilder("https://login.microsoftonline.com/common/oauth2/v2.0/authorize")
                    .addParameter("client_id", "<MICROSOFT_CLIENT_ID>")
                    .addParameter("response_type", "code")
                    .addParameter("redirect_uri", rltURI)
                    .addParameter("scope", "Mail.Send offline_access")
                    .addParameter("response_mode", "query")
                    .build();

            dialog.onMessage("Abriendo página de microsoft para el otorgamiento de permiso a CoFac...");
            dialog.onMessage("------------------------------------------------------------------------------");
            dialog.onMessage(uri.toString());
            dialog.onMessage("");
            dialog.onMessage("NOTA: este proceso esperará 3 minutos a que termine la autentificación en el navegador.");
            dialog.onMessage("Alcanzado este tiempo, se generará un error y deberá reiniciar el proceso.");
            dialog.onMessage("Si por error cerró la ventana del navegador, espere a que termine el proceso y comience nuevamente");
            dialog.onMessage("");
            dialog.onMessage("------------------------------------------------------------------------------");
            try {
                desktop.browse(uri);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            dialog.onMessage("Esperando se termine el proceso en el navegador web...");
            // Waits with a limit of 180, the three-minute limit announced to the user above.
            String receivedCode = server.awaitCode(180);
            dialog.onMessage("Código recibido: " + receivedCode);
            dialog.onMessage("Obteniendo nuevo Token de: " + rltURI);

            CloseableHttpClient client = HttpClients.createMinimal();
            HttpPost post = new HttpPost("https://login.microsoftonline.com/common/oauth2/v2.0/token");
            post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                    new BasicNameValuePair("client_id", "<MICROSOFT_CLIENT_ID>"),
                    new BasicNameValuePair("grant_type", "authorization_code"),
                    new BasicNameValuePair("code", receivedCode),
                    new BasicNameValuePair("redirect_uri", rltURI)
            ), "UTF-8"));
            final JSONObject map;
            // The response entity is read, parsed and released inside this try. Any exception is
            // rethrown for the outer catch to report, and the client is closed in every case.
            try {
                CloseableHttpResponse response2 = client.execute(post);
                HttpEntity entity2 = response2.getEntity();
                final String json = StringUtils.trimToEmpty(EntityUtils.toString(entity2));
                map = VentaJsonUtils.parseJsonOrEmpty(json);
                EntityUtils.consumeQuietly(entity2);
                HttpClientUtils.closeQuietly(response2);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                HttpClientUtils.closeQuietly(client);
            }
            dialog.onMessage("Token obtenido, extrayendo credenciales...");
            CuentaCorreoDto dto = new CuentaCorreoDto();
            // Id 0 marks the record as not yet stored and is replaced below. Server, port, user,
            // password and the flags stay blank or off; for this type, credentials live only in
            // the token fields and params.
            dto.setId(0);
            dto.setTipo("Microsoft OAuth2");
            dto.setNombre(accountName);
            dto.setCuenta(accountEmail);
            dto.setServidor("");
            dto.setPuerto(0);
            dto.setUsuario("");
            dto.setClave("");
            dto.setAutentificacion(false);
            dto.setTls(false);
            // getString throws when the reply has no access_token, as an OAuth2 error reply would,
            // and control moves to the catch. optString stores "" when no refresh_token is
            // returned.
            dto.setAccessToken(map.getString("access_token"));
            dto.setRefreshToken(map.optString("refresh_token"));
            // Expiry is stored as absolute time: with expires_in 3600 and a clock reading of T ms,
            // expirationTimeMilliseconds is T + 3,600,000. The clock reading and the raw seconds
            // are kept beside it.
            dto.setParams(new JSONObject()
                    .put("expirationTimeMilliseconds", System.currentTimeMillis() + map.getInt("expires_in") * 1000)
                    .put("clock", System.currentTimeMillis())
                    .put("expiresInSeconds", map.getInt("expires_in"))
                    .toString());
            // The id returned by the service is written back, so the inserted row carries the
            // stored record's id.
            dto.setId(parentPanel.getCompanyService().saveCuentaCorreo(dto));
            dialog.onMessage("Configuración terminada");

            parentPanel.getTable().getPojoModel().insertPojo(dto);
            // Selects the table's last row, for example index 4 when the table holds five rows.
            parentPanel.getTable().setRowSelectionInterval(parentPanel.getTable().getRowCount() - 1, parentPanel.getTable().getRowCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            dialog.onMessage("---------------------------------------------------------------");
            dialog.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
            dialog.onMessage("El correo no fue configurado, intente nuevamente");
        } finally {
            // server is null only when the failure came before the CallbackServer was created.
            // enableClose runs on success and on failure, so the user can dismiss the console
            // either way.
            if (server != null)
                try {
                    server.stopServer();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            dialog.enableClose();
        }

    }


}
