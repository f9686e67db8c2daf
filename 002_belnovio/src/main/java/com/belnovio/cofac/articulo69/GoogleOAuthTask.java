package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.connection.CallbackResult;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Preconditions;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.json.JSONObject;

class GoogleOAuthTask implements Runnable {

  final TextDialog console;
  final String account;
  final MailAccountPanel panel;

  GoogleOAuthTask(MailAccountPanel panel, TextDialog console, String account) {
    this.panel = panel;
    this.console = console;
    this.account = account;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(500);

    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    HttpTransport httpTransport = null;
    JacksonFactory jsonFactory = null;
    try {
      console.appendText("Configurando cuenta: " + account);

      httpTransport = GoogleNetHttpTransport.newTrustedTransport();
      jsonFactory = new JacksonFactory();

      String clientId = "YOUR_CLIENT_ID";
      String clientSecret = "YOUR_CLIENT_SECRET";

      GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
          httpTransport, jsonFactory, clientId, clientSecret,
          Arrays.asList("https://www.googleapis.com/auth/gmail.send")).build();

      CallbackResult callback = new CallbackResult();
      String redirectUri = callback.getRedirectUri();

      String url = flow.newAuthorizationUrl().setRedirectUri(redirectUri).build();

      Preconditions.checkNotNull(url);

      console.appendText("Abriendo página de google para el otorgamiento de permiso a CoFac...");

      console.appendText("------------------------------------------------------------------------------");
      console.appendText(url);
      console.appendText("");
      console.appendText("NOTA: esta ventana no se cerrará hasta que termine el proceso en el navegador.");
      console.appendText("Si cierra el navegador, debe volver a abrirlo copiando y pegando la página");
      console.appendText("que se indica unas lineas mas arriba.");
      console.appendText("------------------------------------------------------------------------------");

      Desktop desktop = Desktop.getDesktop();
      if (!desktop.isSupported(Desktop.Action.BROWSE)) {
        throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
      }

      try {
        desktop.browse(new URI(url));
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }

      console.appendText("Esperando se termine el proceso en el navegador web...");

      // blocks until the browser redirects back with the authorization code
      TokenResponse token = flow.newTokenRequest(callback.getAuthCode())
          .setRedirectUri(redirectUri).execute();

      Credential credential = flow.createAndStoreCredential(token, "user");

      console.appendText("El proceso ha terminado.");

      CuentaCorreoDto dto = new CuentaCorreoDto();
      dto.setId(0);
      dto.setTipo("Google OAuth2");
      dto.setCuenta(account);
      dto.setServidor("");
      dto.setPuerto(0);
      dto.setUsuario("");
      dto.setClave("");
      dto.setAutentificacion(false);
      dto.setTls(false);

      dto.setAccessToken(credential.getAccessToken());
      dto.setRefreshToken(credential.getRefreshToken());
      dto.setParams(new JSONObject()
          .put("expirationTimeMilliseconds", credential.getExpirationTimeMilliseconds())
          .put("clock", credential.getClock().currentTimeMillis())
          .put("expiresInSeconds", credential.getExpiresInSeconds())
          .toString()
      );

      dto.setId(panel.getAccountDao().save(dto));
      panel.getTable().getPojoModel().insertPojo(dto);
      panel.getTable().setRowSelectionInterval(
          panel.getTable().getRowCount() - 1,
          panel.getTable().getRowCount() - 1
      );

    } catch (Exception ex) {
      ex.printStackTrace();
      console.appendText("ERROR: " + MonthNames.errorText(ex));
      console.appendText("---------------------------------------------------------------");
    } finally {
      if (httpTransport != null) {
        try {
          httpTransport.shutdown();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      console.appendText("Configuración terminada");
      console.clearArea();
    }
  }

}
