/*
 * Abstract client for a stamping provider's web services: it stamps and cancels ordinary CFDI and
 * retention documents, and answers cancellation requests, while subclasses supply only the
 * contract id and the encoded credentials. The ordinary CFDI paths put their data in the query
 * string and go through send(), which adds a Basic Authorization header. The retention paths
 * instead build a SOAP envelope that carries the user and password in its body, and post it with
 * their own client. Every path parses the reply with CfdiXml and turns any non-success answer into
 * a RuntimeException. The results come back as a PersonaMapper stamp or a CancelResult.
 */
package com.belnovio.aux.api.pac;

import com.belnovio.aux.cfdi.xml.complement.tfd.PersonaMapper;
import com.belnovio.aux.cfdi.model.CajaFormatterHost;
import com.belnovio.aux.cfdi.model.LicenseManager;
import com.belnovio.aux.cfdi.model.StampResult;
import com.belnovio.aux.api.CancelResult;
import com.belnovio.aux.api.CancellationResponder;
import com.belnovio.aux.api.Canceller;
import com.belnovio.aux.api.Stamper;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Document.OutputSettings;
import org.jsoup.nodes.Element;

public abstract class PacClient implements CancellationResponder, Stamper, Canceller {

  /**
   * Recupera el identificador del contrato establecido con el PAC.
   *
   * @return Identificador o número de contrato
   */
  protected abstract String getContract();

  /**
   * Recupera las credenciales codificadas para la autenticación Básica, para el acceso a los
   * Webservices del PAC.
   *
   * @return Credenciales codificadas
   */
  protected abstract String getCredentials();

  /**
   * Recupera el URL para el timbrado del CFDI
   *
   * @return URL para el timbrado del CFDI
   */
  protected String getStampUrl(String version) {
    // Only the exact string "3.3" selects the older endpoint; null, "4.0" and any other value fall
    // through to the 4.0 endpoint.
    if ("3.3".equals(version)) {
      return "https://timbrado.pade.mx/servicio/rest/timbrado";
    }
    // default to 4.0
    return "https://timbrado.pade.mx/servicio/rest/timbrado40";
  }

  /**
   * Recupera el URL para el timbrado del CFDI de Retenciones
   *
   * @return URL para el timbrado de retenciones
   */
  protected String getRetentionStampUrl(String version) {
    // The version argument is not consulted, and both retention stamping and retention
    // cancellation post to this address.
    return "https://timbrado.pade.mx/PadeApp/TimbradoRet2.0";
  }

  /**
   * Wraps the payload as an application/xml UTF-8 body and sends it with a Basic header built from
   * getCredentials(), using a client that is built and closed on each call. It returns the reply
   * body trimmed, or "" when that body is only whitespace, and rethrows any failure as a
   * RuntimeException.
   */
  private String send(HttpPost request, String payload) {
    final HttpEntity requestEntity = new StringEntity(
        payload, ContentType.create("application/xml", Consts.UTF_8));
    request.setEntity(requestEntity);
    final List<BasicHeader> headers = Arrays.asList(
        new BasicHeader("Authorization", "Basic " + getCredentials()));
    // Declared outside the try blocks so the finally clause can drain the entity even when reading
    // it throws.
    HttpEntity responseEntity = null;
    try (final CloseableHttpClient httpclient = HttpClients.custom().setDefaultHeaders(headers)
        .build()) {
      try (final CloseableHttpResponse response = httpclient.execute(request)) {
        responseEntity = response.getEntity();
        return StringUtils.trimToEmpty(
            EntityUtils.toString(responseEntity, StandardCharsets.UTF_8));
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      EntityUtils.consumeQuietly(responseEntity);
    }
  }

  /**
   * Renders the comprobante into a fresh document and posts it to the endpoint for its version. It
   * then copies the stamp fields out of the servicioTimbrado element of the reply into a new
   * PersonaMapper.
   */
  @Override
  public StampResult stamp(LicenseManager vo, Map data) {
    // Validar que el Comprobante Fiscal no haya sido timbrado
    if ((vo.getTimbre() != null) && (vo.getTimbre().getUuid() != null)) {
      // A timbre that has no UUID counts as unstamped, so a partly filled timbre does not block
      // stamping.
      throw new RuntimeException("El CFDI indicado ya fué timbrado");
    }
    // Obtener el documento XML
    Document comprobante = CfdiXml.newDocument();
    // The payload sent below is comprobante.toString() after this call, so whatever setDocument
    // writes into the document becomes the request body.
    vo.setDocument(comprobante);
    // Crear Request
    final HttpPost request;
    try {
      URIBuilder uriBuilder = new URIBuilder(getStampUrl(vo.getVersion()))
          .addParameter("contrato", getContract())
          .addParameter("opciones", "REGRESAR_RFCPROVCERTIF");
      request = new HttpPost(uriBuilder.build());
    } catch (URISyntaxException ex) {
      throw new RuntimeException(ex);
    }
    // Enviar comprobante al PAC
    final String xmlResponse = send(request, comprobante.toString());
    // Inicilizar información del Timbre Fiscal
    final Document response = CfdiXml.parseXml(xmlResponse);
    // select matches the tag anywhere in the reply, so it need not be the root, and only the first
    // match is used.
    Element servicioTimbrado = response.select("servicioTimbrado").first();
    if (servicioTimbrado == null) {
      throw new RuntimeException("Respuesta inválida del PAC al timbrar: " + xmlResponse);
    }
    String codigo = servicioTimbrado.select("codigo").first().text();
    // Only codigo "0" is success; for example, a reply with codigo 301 aborts with "El timbrador
    // respondió: [301] " followed by its mensaje.
    if (!"0".equals(codigo)) {
      throw new RuntimeException("El timbrador respondió: [" + codigo + "] "
          + servicioTimbrado.select("mensaje").first().text());
    }
    // Información del Timbre
    PersonaMapper timbre = new PersonaMapper();
    timbre.setNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
        "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
    // Elements.text() returns "" when a tag is absent, so a missing field becomes an empty string
    // rather than null.
    timbre.setUuid(servicioTimbrado.select("uuid").text());
    timbre.setFechaTimbrado(servicioTimbrado.select("FechaTimbrado").text());
    timbre.setRfcProvCertif(servicioTimbrado.select("RfcProvCertif").text());
    // NoCertificado is left null on purpose, because the reply supplies only the SAT certificate
    // number.
    timbre.setNoCertificado(null);
    timbre.setSelloCfd(servicioTimbrado.select("selloCFD").text());
    timbre.setNoCertificadoSat(servicioTimbrado.select("noCertificadoSAT").text());
    timbre.setSelloSat(servicioTimbrado.select("selloSAT").text());
    return timbre;
  }

  /**
   * Stamps a retention document through a SOAP call, after first checking that it has no UUID and
   * splitting the credentials into a user and a password.
   */
  @Override
  public StampResult stamp(CajaFormatterHost vo, Map<String, Object> data) {
    // Validar que el Comprobante Fiscal no haya sido timbrado
    if ((vo.getTimbre() != null) && (vo.getTimbre().getUuid() != null)) {
      throw new RuntimeException("El CFDI de Retenciones indicado ya fué timbrado");
    }
    // Obtener información de autenticación
    String authentication = new String(CryptoUtil.decode(getCredentials()));
    int separator = StringUtils.indexOf(authentication, ':');
    // A separator of -1 means there is no colon and 0 means the username is empty, and both are
    // rejected. Only the first colon splits the text, so "user:pa:ss" gives separator 4, username
    // "user" and password "pa:ss".
    if (separator <= 0) {
      throw new RuntimeException("La autentificación es inválida");
    }
    String username = StringUtils.substring(authentication, 0, separator);
    String password = StringUtils.substring(authentication, separator + 1);
    // Generar Comprobante
    final Document retentionDocument = CfdiXml.newDocument();
    vo.setDocument(retentionDocument);
    // Serialized once and set below as the text of the xml element, so it is embedded as escaped
    // text instead of nested markup.
    final String retentionDocumentString = retentionDocument.toString();
    // Establecer XML de la transacción con el PAC
    final Document soapRequestData = CfdiXml.newDocument();
    // Pretty printing is off so the envelope is written out without added whitespace.
    soapRequestData.outputSettings(new OutputSettings().prettyPrint(false));
    Element envelope = soapRequestData.appendElement("s:Envelope")
        .attr("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/")
        .attr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
        .attr("xmlns:xsd", "http://www.w3.org/2001/XMLSchema")
        .attr("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
    Element body = envelope.appendElement("s:Body");
    Element timbrado = body.appendElement("ns1:timbradoRet")
        .attr("xmlns:ns1", "timbradoRet.ws.pade.mx");
    timbrado.appendElement("contrato").text(getContract());
    timbrado.appendElement("usuario").text(username);
    timbrado.appendElement("password").text(password);
    timbrado.appendElement("xml").text(retentionDocumentString);
    timbrado.appendElement("opciones").text("REGRESAR_RFCPROVCERTIF");
    // Every retention request is sent with modoPrueba set to false.
    timbrado.appendElement("modoPrueba").text("false");
    // Crear HTTP request
    final HttpEntity requestEntity = new StringEntity(
        soapRequestData.toString(), ContentType.create("text/xml", Consts.UTF_8));
    // This post carries no Authorization header, because the credentials travel inside the usuario
    // and password elements.
    final HttpPost request = new HttpPost(getRetentionStampUrl(vo.getVersion()));
    request.setEntity(requestEntity);
    // Enviar comprobante al PAC
    HttpEntity responseEntity = null;
    final String xmlResponse;
    try (final CloseableHttpClient httpclient = HttpClients.custom().build()) {
      try (final CloseableHttpResponse response = httpclient.execute(request)) {
        responseEntity = response.getEntity();
        // Unlike send(), no charset is passed here, so decoding follows the reply's Content-Type
        // or the library default.
        xmlResponse = StringUtils.trimToEmpty(EntityUtils.toString(responseEntity));
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      EntityUtils.consumeQuietly(responseEntity);
    }
    // Inicializar información del Timbre Fiscal
    final Document response = CfdiXml.parseXml(xmlResponse);
    // The SOAP reply holds the result XML as text inside a return element. That text is parsed a
    // second time to reach servicioTimbrado.
    Element returnElement = response.select("return").first();
    if (returnElement == null) {
      throw new RuntimeException("Respuesta inválida del PAC al timbrar: " + xmlResponse);
    }
    Element servicioTimbrado = CfdiXml.parseXml(returnElement.text())
        .select("servicioTimbrado").first();
    // Success here depends on the timbradoOk flag, not on codigo. parseBoolean treats anything
    // other than "true", in any letter case, as a failure.
    if (!Boolean.parseBoolean(servicioTimbrado.select("timbradoOk").first().text())) {
      throw new RuntimeException("El timbrador respondió: ["
          + servicioTimbrado.select("codigo").first().text()
          + "] " + servicioTimbrado.select("mensaje").first().text());
    }
    // Información del Timbre
    PersonaMapper timbre = new PersonaMapper();
    timbre.setNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
        "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
    timbre.setUuid(servicioTimbrado.select("UUID").text());
    timbre.setFechaTimbrado(servicioTimbrado.select("FechaTimbrado").text());
    // RfcProvCertif is set to a fixed value here rather than read from the reply.
    timbre.setRfcProvCertif("PPD101129EA3");
    timbre.setNoCertificado(null);
    timbre.setSelloCfd(servicioTimbrado.select("selloCFD").text());
    timbre.setNoCertificadoSat(servicioTimbrado.select("noCertificadoSAT").text());
    timbre.setSelloSat(servicioTimbrado.select("selloSAT").text());
    return timbre;
  }

  /**
   * Cancels a stamped CFDI through a REST call that carries all of its data as query parameters,
   * and then checks first the transaction code and then the per-UUID result.
   */
  @Override
  public CancelResult cancel(LicenseManager vo, String motivo, String folioSustitucion, Map<String, Object> data) {
    final HttpPost request;
    // The certBase64 and keyBase64 entries take precedence; otherwise the cerFile and keyFile
    // entries are read through encodeFile. The keyPass value also goes into the query string.
    try {
      // Parámetro: ArregloUUID
      final StringBuilder arregloUUIDBuilder = new StringBuilder();
      // The comprobante must already carry a timbre with a UUID at this point. The fields are
      // joined in the order UUID, receiver RFC, issuer RFC, total and reason, then folio, each
      // separated by "|".
      arregloUUIDBuilder.append(vo.getTimbre().getUuid().getValue());
      arregloUUIDBuilder.append("|");
      arregloUUIDBuilder.append(vo.getReceptor().getRfc());
      arregloUUIDBuilder.append("|");
      arregloUUIDBuilder.append(vo.getEmisor().getRfc());
      arregloUUIDBuilder.append("|");
      arregloUUIDBuilder.append(vo.getTotal());
      arregloUUIDBuilder.append("|");
      arregloUUIDBuilder.append(motivo);
      arregloUUIDBuilder.append("|");
      // A null folio becomes an empty last field, so UUID "abc", receiver "R1", issuer "E1", total
      // 116.00 and reason "02" give "abc|R1|E1|116.00|02|".
      arregloUUIDBuilder.append(StringUtils.trimToEmpty(folioSustitucion));
      // Establecer parámetros de la transacción con el PAC
      URIBuilder uriBuilder = new URIBuilder("https://timbrado.pade.mx/servicio/rest/cancelacion/cancelar")
          .addParameter("contrato", getContract())
          .addParameter("rfcEmisor", vo.getEmisor().getRfc())
          .addParameter("certBase64", (data.containsKey("certBase64")) ? data.get("certBase64").toString() : encodeFile((File) data.get("cerFile")))
          .addParameter("keyBase64", (data.containsKey("keyBase64")) ? data.get("keyBase64").toString() : encodeFile((File) data.get("keyFile")))
          .addParameter("keyPass", (String) data.get("keyPass"))
          .addParameter("arregloUUID", arregloUUIDBuilder.toString())
          .addParameter("opciones", "");
      // All the data travels in the URI, so the body passed to send() below is empty.
      request = new HttpPost(uriBuilder.build());
    } catch (URISyntaxException ex) {
      throw new RuntimeException(ex);
    }
    // Enviar solicitud al PAC
    final String xmlResponse = send(request, "");
    // Interpretar respuesta del PAC
    final Document response = CfdiXml.parseXml(xmlResponse);
    Element servicioCancel = response.select("servicioCancel").first();
    if (servicioCancel == null) {
      throw new RuntimeException("Respuesta inválida del PAC al solicitar la cancelación: " + xmlResponse);
    }
    // Validar resultado de la transacción
    String codigo = servicioCancel.selectFirst("codigo").text();
    // A non-zero codigo means the transaction itself failed, before any per-UUID result is looked
    // at.
    if (!"0".equals(codigo)) {
      throw new RuntimeException("El timbrador respondió: [" + codigo + "] "
          + servicioCancel.selectFirst("mensaje").text());
    }
    // Validar resultado de cancelación
    String cancelados = servicioCancel.selectFirst("cancelados").text();
    // The code is read from the first cancelacion entry before cancelados is checked, so it is
    // ready for the error message.
    String codigoCancelacion = servicioCancel.selectFirst("cancelaciones > cancelacion > codigo").text();
    // A cancelados of "0" means the call succeeded but nothing was cancelled, and the per-UUID
    // code and mensaje are reported.
    if ("0".equals(cancelados)) {
      throw new RuntimeException("El timbrador respondió: [" + codigoCancelacion + "] "
          + servicioCancel.selectFirst("cancelaciones > cancelacion > mensaje").text());
    }
    // Code "96" maps to "En Proceso", and any other code that reaches this line maps to
    // "Cancelado".
    String cancelStatus = "96".equals(codigoCancelacion) ? "En Proceso" : "Cancelado";
    Element acuse = servicioCancel.selectFirst("acuseCancelBase64");
    // The date is the local clock at the moment the reply is processed, not a time taken from the
    // reply, and the acknowledgment is null when acuseCancelBase64 is absent.
    return new CancelResult(LocalDateTime.now(), cancelStatus, (acuse != null) ? acuse.text() : null);
  }

  /**
   * Cancels a stamped retention document through a SOAP cancelarRet call, and it requires a UUID
   * before building anything.
   */
  @Override
  public CancelResult cancel(CajaFormatterHost vo, String motivo, String folioSustitucion, Map<String, Object> data) {
    // Validar datos del Comprobante Fiscal Timbrado
    if ((vo.getTimbre() == null) || (vo.getTimbre().getUuid() == null)) {
      throw new RuntimeException("El CFDI de Retenciones no ha sido timbrado");
    }
    // Obtener información de autenticación
    String authentication = new String(CryptoUtil.decode(getCredentials()));
    int separator = StringUtils.indexOf(authentication, ':');
    // Same rule as in retention stamping: the text needs a colon after a non-empty username.
    if (separator <= 0) {
        throw new RuntimeException("La autentificación es inválida");
    }
    String username = StringUtils.substring(authentication, 0, separator);
    String password = StringUtils.substring(authentication, separator + 1);
    // Parámetro: ArregloUUID
    final StringBuilder arregloUUIDBuilder = new StringBuilder();
    // Retention cancellation sends only UUID, reason and folio, so UUID "abc", reason "01" and a
    // null folio give "abc|01|".
    arregloUUIDBuilder.append(vo.getTimbre().getUuid().getValue());
    arregloUUIDBuilder.append("|");
    arregloUUIDBuilder.append(motivo);
    arregloUUIDBuilder.append("|");
    arregloUUIDBuilder.append(StringUtils.trimToEmpty(folioSustitucion));
    // Establecer XML de la transacción con el PAC
    final Document soapRequestData = CfdiXml.newDocument();
    soapRequestData.outputSettings(new OutputSettings().prettyPrint(false));
    Element envelope = soapRequestData.appendElement("s:Envelope")
        .attr("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/")
        .attr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
        .attr("xmlns:xsd", "http://www.w3.org/2001/XMLSchema")
        .attr("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
    Element body = envelope.appendElement("s:Body");
    Element cancelarRet = body.appendElement("ns1:cancelarRet")
        .attr("xmlns:ns1", "timbradoRet.ws.pade.mx");
    cancelarRet.appendElement("contrato").text(getContract());
    cancelarRet.appendElement("usuario").text(username);
    // The element name here is passwd, while the stamping envelope uses password.
    cancelarRet.appendElement("passwd").text(password);
    cancelarRet.appendElement("rfcEmisor").text(vo.getEmisor().getRfc());
    cancelarRet.appendElement("arregloUUID").text(arregloUUIDBuilder.toString());
    // As in the CFDI overload, the Base64 entries win over the file entries for both the
    // certificate and the key.
    cancelarRet.appendElement("cert").text((data.containsKey("certBase64")) ? data.get("certBase64").toString() : encodeFile((File) data.get("cerFile")));
    cancelarRet.appendElement("key").text((data.containsKey("keyBase64")) ? data.get("keyBase64").toString() : encodeFile((File) data.get("keyFile")));
    cancelarRet.appendElement("keyPass").text((String) data.get("keyPass"));
    cancelarRet.appendElement("opciones").text("");
    // Crear HTTP request
    final HttpEntity requestEntity = new StringEntity(soapRequestData.toString(), ContentType.create("text/xml", Consts.UTF_8));
    // The cancellation request goes to the same address that getRetentionStampUrl gives for
    // stamping.
    final HttpPost request = new HttpPost(getRetentionStampUrl(vo.getVersion()));
    request.setEntity(requestEntity);
    // Enviar solicitud al PAC
    HttpEntity responseEntity = null;
    final String xmlResponse;
    try (final CloseableHttpClient httpclient = HttpClients.custom().build()) {
      try (final CloseableHttpResponse response = httpclient.execute(request)) {
        responseEntity = response.getEntity();
        xmlResponse = StringUtils.trimToEmpty(EntityUtils.toString(responseEntity));
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      EntityUtils.consumeQuietly(responseEntity);
    }
    // Interpretar respuesta del PAC
    final Document response = CfdiXml.parseXml(xmlResponse);
    Element returnElement = response.select("return").first();
    if (returnElement == null) {
      throw new RuntimeException("Respuesta inválida del PAC al solicitar la cancelación: " + xmlResponse);
    }
    // The result is nested as text inside return, so it is parsed a second time to reach
    // servicioCancel.
    Element servicioCancel = CfdiXml.parseXml(returnElement.text())
        .select("servicioCancel").first();
    // Validar resultado de la transacción
    String codigo = servicioCancel.selectFirst("codigo").text();
    if (!"0".equals(codigo)) {
      throw new RuntimeException("El timbrador respondió: [" + codigo + "] "
          + servicioCancel.selectFirst("mensaje").text());
    }
    // Validar resultado de cancelación
    String cancelados = servicioCancel.selectFirst("cancelados").text();
    String codigoCancelacion = servicioCancel.selectFirst("cancelaciones > cancelacion > codigo").text();
    if ("0".equals(cancelados)) {
      throw new RuntimeException("El timbrador respondió: [" + codigoCancelacion + "] "
          + servicioCancel.selectFirst("cancelaciones > cancelacion > mensaje").text());
    }
    // No code maps to "En Proceso" on this path, so a non-zero cancelados count always yields
    // "Cancelado".
    String cancelStatus = "Cancelado";
    Element acuse = servicioCancel.selectFirst("acuseCancelBase64");
    return new CancelResult(LocalDateTime.now(), cancelStatus, (acuse != null) ? acuse.text() : null);
  }

  /**
   * Sends the receiver's answer to a pending cancellation request for a stamped CFDI. It returns
   * nothing and throws a RuntimeException when the reply is missing or its codigo is not "0".
   */
  @Override
  public void respondCancellation(LicenseManager vo, String tipoRespuesta, Map<String, Object> parameters) {
    // Crear Request
    final HttpPost request;
    try {
      // Parámetro: ArregloUUID
      final StringBuilder arregloUUIDBuilder = new StringBuilder();
      // Produces UUID|answer, for example "abc|" followed by the tipoRespuesta text.
      arregloUUIDBuilder.append(vo.getTimbre().getUuid().getValue());
      arregloUUIDBuilder.append("|");
      arregloUUIDBuilder.append(tipoRespuesta);
      // Establecer parámetros de la transacción con el PAC
      URIBuilder uriBuilder = new URIBuilder("https://timbrado.pade.mx/servicio/rest/cancelacion/responderSolicitudCancelacion")
          .addParameter("contrato", getContract())
          .addParameter("rfcReceptor", vo.getReceptor().getRfc())
          .addParameter("cert", encodeFile((File) parameters.get("cerFile")))
          .addParameter("key", encodeFile((File) parameters.get("keyFile")))
          .addParameter("keyPass", (String) parameters.get("keyPass"))
          .addParameter("arregloUUID", arregloUUIDBuilder.toString());
      // The certificate and key come only from the cerFile and keyFile entries, and they are sent
      // under the names cert and key.
      request = new HttpPost(uriBuilder.build());
    } catch (URISyntaxException ex) {
      throw new RuntimeException(ex);
    }
    // Enviar respuesta al PAC
    final String xmlResponse = send(request, "");
    // Interpretar respuesta del PAC
    final Document response = CfdiXml.parseXml(xmlResponse);
    // The reply is expected to hold a servicioAceptacionRechazo element, and no other content of
    // the reply is used.
    Element servicioAceptacionRechazo = response.select("servicioAceptacionRechazo").first();
    if (servicioAceptacionRechazo == null) {
      throw new RuntimeException("Respuesta inválida del PAC al solicitar la cancelación: " + xmlResponse);
    }
    // Validar resultado de la transacción
    String codigo = servicioAceptacionRechazo.selectFirst("codigo").text();
    if (!"0".equals(codigo)) {
      throw new RuntimeException("El timbrador respondió: [" + codigo + "] "
          + servicioAceptacionRechazo.selectFirst("mensaje").text());
    }
  }

  /**
   * Codifica el contenido asociado a un archivo.
   *
   * @param file Archivo a codificar
   * @return Cadena con los datos del archivo codificados
   */
  protected String encodeFile(File file) {
    try {
      // The whole file is read into memory and passed through CryptoUtil.encode and then
      // encodeText, and a read failure is rethrown as a RuntimeException.
      return CryptoUtil.encodeText(CryptoUtil.encode(FileUtils.readFileToByteArray(file)));
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

}
