/*
 * Adds a Google mail account through the OAuth2 authorization-code flow. A local CallbackServer is
 * started for the redirect and the browser is sent to the consent page. The code is then awaited
 * and traded for tokens with the same redirect address. The tokens and their expiry are saved as a
 * new CuentaCorreoDto through the parent panel's company service, and the row is appended and
 * selected in the parent table. Every step and any error is written to the TextAreaDialog. Its
 * close button is enabled only in the finally block, after the server and HTTP transport are shut
 * down.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.callback.CallbackServer;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.facade2.Notifier;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Runs the Google OAuth2 authorization-code flow on a background thread, the same way
 * MicrosoftOAuthTask does for Microsoft. It writes its progress to the console dialog and stores
 * the resulting tokens as a new account.
 */
class GoogleOAuthSetup implements Runnable {
    final TextAreaDialog dialog;
    final String accountName;
    final String accountEmail;
    /**
     * Supplies both the company service that saves the account and the table that shows the new
     * row.
     */
    final EmailAccountPanel parentPanel;

    GoogleOAuthSetup(EmailAccountPanel parent, TextAreaDialog dialog, String accountName, String accountEmail) {
        this.parentPanel = parent;
        this.dialog = dialog;
        this.accountName = accountName;
        this.accountEmail = accountEmail;
    }

    @Override
    public void run() {
        // Pauses half a second before the first message. An interrupt is only printed and setup
        // continues.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Declared outside the try so the finally block can release whichever of the two was
        // created. A failure before either exists leaves them null, and they are skipped.
        CallbackServer server = null;
        HttpTransport httpTransport = null;
        try {
            dialog.onMessage("Configurando cuenta: " + Notifier.formatLabel(accountName, accountEmail));
            Desktop desktop = Desktop.getDesktop();
            // Without BROWSE support the flow stops before any server or transport exists. The
            // catch block then reports the message and the account is not created.
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                throw new RuntimeException("La apertura dinamica de páginas web no es soportada en esta computadora");
            }

            httpTransport = GoogleNetHttpTransport.newTrustedTransport();
            // Offline access is requested so the token response can include a refresh token, which
            // is stored with the account below.
            GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                    httpTransport, new JacksonFactory(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                    Arrays.asList("https://www.googleapis.com/auth/gmail.send"))
                    .setAccessType("offline").build();

            server = new CallbackServer();
            // startServer returns the local redirect address. It is used both in the authorization
            // URL and in the later token request.
            String rltURI = server.startServer();
            String url = flow.newAuthorizationUrl().setRedirectUri(rltURI).build();

            dialog.onMessage("Abriendo página de google para el otorgamiento de permiso a CoFac...");
            dialog.onMessage("------------------------------------------------------------------------------");
            dialog.onMessage(url);
            dialog.onMessage("");
            dialog.onMessage("NOTA: este proceso esperará 3 minutos a que termine la autentificación en el navegador.");
            dialog.onMessage("Alcanzado este tiempo, se generará un error y deberá reiniciar el proceso.");
            dialog.onMessage("------------------------------------------------------------------------------");
            try {
                // A failure to open the browser is wrapped and reaches the outer catch, which
                // reports it. No account is saved in that case.
                desktop.browse(new URI(url));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            dialog.onMessage("Esperando se termine el proceso en el navegador web...");
            // The 180 passed here matches the three-minute wait announced in the messages above. A
            // timeout or failure surfaces in the outer catch like any other error.
            String receivedCode = server.awaitCode(180);
            // redirect_uri must be identical to the one of the authorization request.
            TokenResponse token = flow.newTokenRequest(receivedCode).setRedirectUri(rltURI).execute();
            dialog.onMessage("Token obtenido, extrayendo credenciales...");

            CuentaCorreoDto dto = new CuentaCorreoDto();
            // The id starts at 0 and is replaced by the value saveCuentaCorreo returns, before the
            // dto enters the table.
            dto.setId(0);
            dto.setTipo("Google OAuth2");
            dto.setNombre(accountName);
            dto.setCuenta(accountEmail);
            // Server, port, user, password, authentication and TLS are set to empty, zero or
            // false. The credentials of this account type are the two tokens set below.
            dto.setServidor("");
            dto.setPuerto(0);
            dto.setUsuario("");
            dto.setClave("");
            dto.setAutentificacion(false);
            dto.setTls(false);
            dto.setAccessToken(token.getAccessToken());
            dto.setRefreshToken(token.getRefreshToken());
            // params stores an absolute expiry of now + expiresInSeconds × 1000. A 3600-second
            // token read at clock 1,000,000 ms expires at 4,600,000 ms. The clock is read
            // separately for the two entries, so they can differ slightly.
            dto.setParams(new JSONObject()
                    .put("expirationTimeMilliseconds", System.currentTimeMillis() + token.getExpiresInSeconds() * 1000)
                    .put("clock", System.currentTimeMillis())
                    .put("expiresInSeconds", token.getExpiresInSeconds())
                    .toString());
            // The save happens before any table change. If it throws, the catch block reports the
            // error and no row is added.
            dto.setId(parentPanel.getCompanyService().saveCuentaCorreo(dto));
            dialog.onMessage("Configuración terminada");

            // The saved dto is inserted into the model, and the last row of the table is then
            // selected.
            parentPanel.getTable().getPojoModel().insertPojo(dto);
            parentPanel.getTable().setRowSelectionInterval(parentPanel.getTable().getRowCount() - 1, parentPanel.getTable().getRowCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            dialog.onMessage("---------------------------------------------------------------");
            dialog.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
            dialog.onMessage("El correo no fue configurado, intente nuevamente");
        } finally {
            // Each resource is released in its own try. A failure stopping the server still lets
            // the transport shut down and the dialog become closable.
            if (server != null)
                try {
                    server.stopServer();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (httpTransport != null)
                try {
                    httpTransport.shutdown();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            dialog.enableClose();
        }
    }
}
