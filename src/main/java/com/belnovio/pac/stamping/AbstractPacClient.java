/*
 * Stamps, cancels and queries CFDI documents and retention documents against a remote web service,
 * using Apache HttpClient for transport and CfdiXml/jsoup to build and parse XML. The REST calls
 * go through postXml or execute, which add a Basic Authorization header built from getCredentials.
 * The retention calls instead build SOAP envelopes and carry the decoded user and password inside
 * the body. Each method reads a service code from the response and turns any non-success code into
 * a RuntimeException. A successful stamp becomes a TimbreFiscalDigital11 complement. No state is
 * shared between calls, and each request builds and closes its own client; subclasses supply the
 * contract id and credentials and may override the URLs and option strings.
 */
package com.belnovio.pac.stamping;

import com.belnovio.aux.dispatch.Mapper;
import com.belnovio.aux.dispatch.Settings;
import com.belnovio.aux.dispatch.Handler;
import com.belnovio.aux.dispatch.Responder;
import com.belnovio.aux.dispatch.Processor;
import com.belnovio.aux.dispatch.Event;
import com.belnovio.aux.cfdi.timbre.TimbreFiscalDigital11;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.common.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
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

/**
 * Holds no fields; every call gets its configuration from the abstract and overridable methods
 * below, so one instance can serve concurrent calls if the subclass's getters allow it.
 */
public abstract class AbstractPacClient implements Mapper, Handler, Responder, Processor {
  /**
   * Sent as the "contrato" parameter or element by every request this class builds.
   */
  protected abstract String getContractId();

  /**
   * Base64 encoded "user:password", sent as Basic authorization and split for the SOAP services.
   */
  protected abstract String getCredentials();

  /**
   * Only the exact string "3.3" selects the first endpoint; "4.0", any other value and null all
   * select the second one.
   */
  protected String getStampUrl(final String version) {
    if ("3.3".equals(version)) {
      return "https://timbrado.pade.mx/servicio/rest/timbrado";
    } else {
      return "https://timbrado.pade.mx/servicio/rest/timbrado40";
    }
  }

  /**
   * The version is ignored here, but subclasses may override it. cancelRetenciones also posts
   * retention cancellations to this same URL.
   */
  protected String getRetentionStampUrl(final String version) {
    return "https://timbrado.pade.mx/PadeApp/TimbradoRet2.0";
  }

  /**
   * Sent as the "opciones" query parameter of cancel; the default empty string sends the parameter
   * with no value. The map passed in is the same certificate map cancel received.
   */
  protected String getCancelOptions(final Map<String, Object> map) {
    return "";
  }

  /**
   * Placed in the "opciones" element of the SOAP cancellation envelope built by cancelRetenciones.
   */
  protected String getRetentionCancelOptions(final Map<String, Object> map) {
    return "";
  }

  /**
   * Sent as the "opciones" parameter by queryStatus, which passes the CFDI being queried.
   */
  protected String getStatusOptions(final NodeAccessors x) {
    return "";
  }

  /**
   * The body is always labelled application/xml in UTF-8, even when callers pass an empty string
   * and put all their data in the query parameters.
   */
  private String postXml(final HttpPost request, final String xml) {
    request.setEntity(new StringEntity(xml, ContentType.create("application/xml", Consts.UTF_8)));
    return execute(request);
  }

  /**
   * Builds a fresh client for each call, with the Authorization header as a default header so that
   * it applies to POST and GET alike. The body is decoded as UTF-8 and trimmed, so an empty body
   * yields "" rather than null. Any failure, including the I/O while reading, is rethrown
   * unchecked. The status code is not read here; callers judge success only from the XML they find
   * in the body.
   */
  private String execute(final HttpUriRequest request) {
    final List<BasicHeader> headers = CollectionUtils.toList(new BasicHeader[] { new BasicHeader("Authorization", "Basic " + this.getCredentials()) });
    HttpEntity entity = null;
    String content = null;
    try (
        final CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(headers).build();
        final CloseableHttpResponse response = client.execute(request)) {
      entity = response.getEntity();
      content = StringUtils.trimToEmpty(EntityUtils.toString(entity, StandardCharsets.UTF_8));
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      // Runs even when reading failed, so the response stream is drained before the client and
      // response are closed by try-with-resources.
      EntityUtils.consumeQuietly(entity);
    }
    return content;
  }

  @Override
  public VersionedComplement stamp(final NodeAccessors cfdi, final Map cerKeyMap) {
    // This only refuses a CFDI that already carries a local timbre. One stamped elsewhere is
    // caught by the service's 307 code in stampXml.
    if (((cfdi.getComplement() != null) && (cfdi.getComplement().getTimbre() != null))) {
      throw new RuntimeException("El CFDI indicado ya fué timbrado");
    }
    // The CFDI is serialized into a new document, and the XML string of that document is what gets
    // posted; the CFDI's own version chooses the endpoint.
    final Document document = CfdiXml.newDocument();
    cfdi.writeTo(document);
    return this.stampXml(cfdi.getVersion(), document.toString(), cerKeyMap);
  }

  @Override
  public VersionedComplement stampXml(final String version, final String xml, final Map cerKeyMap) {
    HttpPost httpPost = null;
    try {
      // Each stamp request asks for REGRESAR_RFCPROVCERTIF; when the reply still lacks
      // RfcProvCertif, a fixed value is used below.
      httpPost = new HttpPost(new URIBuilder(this.getStampUrl(version)).addParameter("contrato", this.getContractId()).addParameter("opciones",
          "REGRESAR_RFCPROVCERTIF").build());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    final String content = this.postXml(httpPost, xml);
    final Document temp = CfdiXml.parseXml(content);
    // Only the first servicioTimbrado element is read; a body that has none, such as an empty or
    // non-XML reply, is reported with the raw content attached.
    final Element servicio = temp.select("servicioTimbrado").first();
    if ((servicio == null)) {
      throw new RuntimeException(("Respuesta inválida del PAC al timbrar: " + content));
    }
    // The codigo element is assumed to exist once servicioTimbrado does.
    final String codigo = servicio.select("codigo").first().text();
    // 307 means the document was already stamped; the stamp is returned anyway
    if ((!Objects.equals("0", codigo) && !Objects.equals("307", codigo))) {
      final String mensaje = servicio.select("mensaje").first().text();
      throw new RuntimeException((("El timbrador respondió: [" + codigo) + "] ") + mensaje);
    }
    // Each field takes the text of the matching element; jsoup's Elements.text() returns "" when
    // nothing matches, so a missing element yields an empty value rather than an exception.
    final TimbreFiscalDigital11 complemento = new TimbreFiscalDigital11();
    complemento.addNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
        "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
    complemento.setUuid(servicio.select("uuid").text());
    complemento.setFechaTimbrado(servicio.select("FechaTimbrado").text());
    // A blank RfcProvCertif becomes null through trimToNull, so firstNonNull falls back to the
    // fixed value; for example, "  " gives the constant, while "ABC" is kept.
    complemento.setRfcProvCertif(ObjectUtils.firstNonNull(StringUtils.trimToNull(servicio.select("RfcProvCertif").text()), "PPD101129EA3"));
    complemento.setLeyenda(null);
    complemento.setSelloCFD(servicio.select("selloCFD").text());
    complemento.setNoCertificadoSAT(servicio.select("noCertificadoSAT").text());
    complemento.setSelloSAT(servicio.select("selloSAT").text());
    return complemento;
  }

  @Override
  public VersionedComplement stampRetenciones(final InvoiceNode con, final Map<String, Object> cerKeyMap) {
    if (((con.getComplement() != null) && (con.getComplement().getTimbre() != null))) {
      throw new RuntimeException("El CFDI de Retenciones indicado ya fué timbrado");
    }
    final Document document = CfdiXml.newDocument();
    con.writeTo(document);
    return this.stampRetencionesXml(con.getVersion(), document.toString(), cerKeyMap);
  }

  @Override
  public VersionedComplement stampRetencionesXml(final String version, final String xml, final Map<String, Object> cerKeyMap) {
    // The credentials are split at the first colon; for example, "ab:c:d" gives user "ab" and
    // password "c:d". An index of -1 (no colon) or 0 (empty user) is rejected before any request
    // is made.
    final String authString = new String(CertificateUtils.decodeBase64(this.getCredentials()));
    final int idx = StringUtils.indexOf(authString, ':');
    if ((idx <= 0)) {
      throw new RuntimeException("La autentificación es inválida");
    }
    final String userName = StringUtils.substring(authString, 0, idx);
    final String password = StringUtils.substring(authString, (idx + 1));
    // Retenciones are stamped through a SOAP service
    final Document envelope = CfdiXml.newDocument();
    final OutputSettings outputSettings = new OutputSettings();
    // Pretty printing is off, so the envelope is sent exactly as built, with no added whitespace
    // around the values.
    envelope.outputSettings(outputSettings.prettyPrint(false));
    final Element s = envelope.appendElement("s:Envelope").attr("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/")
        .attr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance").attr("xmlns:xsd", "http://www.w3.org/2001/XMLSchema")
        .attr("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/").appendElement("s:Body").appendElement("ns1:timbradoRet")
        .attr("xmlns:ns1", "timbradoRet.ws.pade.mx");
    s.appendElement("contrato").text(this.getContractId());
    s.appendElement("usuario").text(userName);
    s.appendElement("password").text(password);
    // The CFDI XML is set as element text, so jsoup escapes it inside the envelope rather than
    // nesting it as child elements.
    s.appendElement("xml").text(xml);
    s.appendElement("opciones").text("REGRESAR_RFCPROVCERTIF");
    s.appendElement("modoPrueba").text("false");
    HttpEntity responseEntity = null;
    String content = null;
    final HttpEntity entity = new StringEntity(envelope.toString(), ContentType.create("text/xml", Consts.UTF_8));
    // The HTTP client has no default headers, unlike execute, so authentication rests only on the
    // usuario and password elements above.
    final HttpPost post = new HttpPost(this.getRetentionStampUrl(version));
    post.setEntity(entity);
    try (
        final CloseableHttpClient client = HttpClients.custom().build();
        final CloseableHttpResponse response = client.execute(post)) {
      responseEntity = response.getEntity();
      content = StringUtils.trimToEmpty(EntityUtils.toString(responseEntity));
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      EntityUtils.consumeQuietly(responseEntity);
    }
    final Document temp = CfdiXml.parseXml(content);
    // The first "return" element of the SOAP reply is taken; without it the raw content is
    // reported.
    final Element serviceReturn = temp.select("return").first();
    if ((serviceReturn == null)) {
      throw new RuntimeException(("Respuesta inválida del PAC al timbrar: " + content));
    }
    // the SOAP return carries the actual response as escaped XML
    final Document responseDoc = CfdiXml.parseXml(serviceReturn.text());
    final Element servicio = responseDoc.select("servicioTimbrado").first();
    // Boolean.parseBoolean treats anything but "true" (in any case) as failure, so a missing or
    // odd value is reported through codigo and mensaje.
    final boolean success = Boolean.parseBoolean(servicio.select("timbradoOk").first().text());
    if ((!success)) {
      final String codigo = servicio.select("codigo").first().text();
      final String mensaje = servicio.select("mensaje").first().text();
      throw new RuntimeException((("El timbrador respondió: [" + codigo) + "] ") + mensaje);
    }
    final TimbreFiscalDigital11 complemento = new TimbreFiscalDigital11();
    complemento.addNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
        "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
    complemento.setUuid(servicio.select("UUID").text());
    complemento.setFechaTimbrado(servicio.select("FechaTimbrado").text());
    // Unlike stampXml, the retention stamp always uses the fixed RfcProvCertif value and never
    // reads one from the reply.
    complemento.setRfcProvCertif("PPD101129EA3");
    complemento.setLeyenda(null);
    complemento.setSelloCFD(servicio.select("selloCFD").text());
    complemento.setNoCertificadoSAT(servicio.select("noCertificadoSAT").text());
    complemento.setSelloSAT(servicio.select("selloSAT").text());
    return complemento;
  }

  @Override
  public Event cancel(final NodeAccessors cfdi, final String motive, final String substitution, final Map<String, Object> cerKeyMap) {
    HttpPost httpPost = null;
    try {
      // Builds the pipe-separated arregloUUID as uuid|receptor RFC|emisor
      // RFC|total|motive|substitution. For example, with a null substitution it ends in "|02|",
      // because trimToEmpty turns null into "". The CFDI must carry a timbre, since its UUID is
      // read directly.
      final StringBuilder arrUUIDs = new StringBuilder();
      arrUUIDs.append(cfdi.getComplement().getTimbre().getUuid()).append("|");
      arrUUIDs.append(cfdi.getReceptor().getRfc()).append("|");
      arrUUIDs.append(cfdi.getEmisor().getRfc()).append("|");
      arrUUIDs.append(cfdi.getTotal()).append("|");
      arrUUIDs.append(motive).append("|");
      arrUUIDs.append(StringUtils.trimToEmpty(substitution));
      httpPost = new HttpPost(new URIBuilder("https://timbrado.pade.mx/servicio/rest/cancelacion/cancelar").addParameter("contrato",
          this.getContractId()).addParameter("rfcEmisor", cfdi.getEmisor().getRfc())
          .addParameter("certBase64",
              (cerKeyMap.containsKey("certBase64") ? cerKeyMap.get("certBase64").toString() : this.readFileBase64(((File) cerKeyMap.get("cerFile")))))
          .addParameter("keyBase64",
              (cerKeyMap.containsKey("keyBase64") ? cerKeyMap.get("keyBase64").toString() : this.readFileBase64(((File) cerKeyMap.get("keyFile")))))
          .addParameter("keyPass", ((String) cerKeyMap.get("keyPass")))
          .addParameter("arregloUUID", arrUUIDs.toString()).addParameter("opciones", this.getCancelOptions(cerKeyMap))
          .build());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    // Everything travels in the query string, so the posted body is empty.
    final String content = this.postXml(httpPost, "");
    final Document temp = CfdiXml.parseXml(content);
    final Element servicio = temp.select("servicioCancel").first();
    if ((servicio == null)) {
      throw new RuntimeException(("Respuesta inválida del PAC al solicitar la cancelación: " + content));
    }
    final String codigo = servicio.selectFirst("codigo").text();
    // Code 305 gets a dedicated message before the general check, so it never reaches the generic
    // error below.
    if (Objects.equals("305", codigo)) {
      throw new RuntimeException(
          "El timbrador respondió con el código 305, debe regenerar su SELLO si fue tramitado entre el 03 y 24 de mayo del 2023");
    }
    if ((!Objects.equals("0", codigo))) {
      final Element mensaje = servicio.selectFirst("mensaje");
      throw new RuntimeException((("El timbrador respondió: [" + codigo) + "] ") + mensaje);
    }
    final String cancelados = servicio.selectFirst("cancelados").text();
    final String respuestaCodigo = servicio.selectFirst("cancelaciones > cancelacion > codigo").text();
    // A request whose item code is 202 passes even when cancelados is "0". For example, cancelados
    // "0" with code "202" yields "Cancelado", and cancelados "0" with code "301" throws.
    if ((Objects.equals("0", cancelados) && (!Objects.equals("202", respuestaCodigo)))) {
      throw new RuntimeException((("El timbrador respondió: [" + respuestaCodigo) + "] ") + servicio.selectFirst("cancelaciones > cancelacion > mensaje").text());
    }
    // 96 means the cancellation awaits the receiver's answer
    String estado = null;
    // Only item code 96 yields "En Proceso"; every other accepted code, 202 included, is reported
    // as "Cancelado".
    if ((Objects.equals("96", respuestaCodigo) == true)) {
      estado = "En Proceso";
    } else {
      estado = "Cancelado";
    }
    // The acknowledgement is optional; when the element is absent, the event carries a null acuse.
    final Element acuseElement = servicio.selectFirst("acuseCancelBase64");
    String acuse = null;
    if ((acuseElement != null)) {
      acuse = acuseElement.text();
    }
    // The event time is taken from the local clock when the reply is handled, not from the
    // service's answer.
    return new Event(LocalDateTime.now(), estado, acuse);
  }

  @Override
  public Event cancelRetenciones(final InvoiceNode con, final String motive, final String substitution, final Map<String, Object> cerKeyMap) {
    // Only a document that carries a timbre can be cancelled; otherwise the else branch throws
    // before any request is made.
    if (((con.getComplement() != null) && (con.getComplement().getTimbre() != null))) {
      final String authString = new String(CertificateUtils.decodeBase64(this.getCredentials()));
      final int idx = StringUtils.indexOf(authString, ':');
      if ((idx <= 0)) {
        throw new RuntimeException("La autentificación es inválida");
      }
      final String userName = StringUtils.substring(authString, 0, idx);
      final String password = StringUtils.substring(authString, (idx + 1));
      // The retention arregloUUID holds only uuid|motive|substitution, without the RFCs and total
      // that cancel sends.
      final StringBuilder arrUUIDs = new StringBuilder();
      arrUUIDs.append(con.getComplement().getTimbre().getUuid()).append("|");
      arrUUIDs.append(motive).append("|");
      arrUUIDs.append(StringUtils.trimToEmpty(substitution));
      final Document envelope = CfdiXml.newDocument();
      final OutputSettings outputSettings = new OutputSettings();
      envelope.outputSettings(outputSettings.prettyPrint(false));
      final Element s = envelope.appendElement("s:Envelope").attr("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/")
          .attr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance").attr("xmlns:xsd", "http://www.w3.org/2001/XMLSchema")
          .attr("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/").appendElement("s:Body").appendElement("ns1:cancelarRet")
          .attr("xmlns:ns1", "timbradoRet.ws.pade.mx");
      s.appendElement("contrato").text(this.getContractId());
      s.appendElement("usuario").text(userName);
      // This envelope names the password element "passwd", while the stamping envelope uses
      // "password".
      s.appendElement("passwd").text(password);
      s.appendElement("rfcEmisor").text(con.getEmisor().getRfc());
      s.appendElement("arregloUUID").text(arrUUIDs.toString());
      s.appendElement("cert").text(cerKeyMap.containsKey("certBase64") ? cerKeyMap.get("certBase64").toString() : this.readFileBase64(((File) cerKeyMap.get("cerFile"))));
      s.appendElement("key").text(cerKeyMap.containsKey("keyBase64") ? cerKeyMap.get("keyBase64").toString() : this.readFileBase64(((File) cerKeyMap.get("keyFile"))));
      s.appendElement("keyPass").text(((String) cerKeyMap.get("keyPass")));
      s.appendElement("opciones").text(this.getRetentionCancelOptions(cerKeyMap));
      HttpEntity responseEntity = null;
      String content = null;
      final HttpEntity entity = new StringEntity(envelope.toString(), ContentType.create("text/xml", Consts.UTF_8));
      final HttpPost post = new HttpPost(this.getRetentionStampUrl(con.getVersion()));
      post.setEntity(entity);
      try (
          final CloseableHttpClient client = HttpClients.custom().build();
          final CloseableHttpResponse response = client.execute(post)) {
        responseEntity = response.getEntity();
        content = StringUtils.trimToEmpty(EntityUtils.toString(responseEntity));
      } catch (final Exception ex) {
        throw new RuntimeException(ex);
      } finally {
        EntityUtils.consumeQuietly(responseEntity);
      }
      final Document temp = CfdiXml.parseXml(content);
      final Element serviceReturn = temp.select("return").first();
      if ((serviceReturn == null)) {
        throw new RuntimeException(("Respuesta inválida del PAC al solicitar la cancelación: " + content));
      }
      final Document responseDoc = CfdiXml.parseXml(serviceReturn.text());
      // The servicioCancel inside the decoded return text is read directly, with no check that it
      // is present.
      final Element servicio = responseDoc.select("servicioCancel").first();
      final String codigo = servicio.selectFirst("codigo").text();
      if (Objects.equals("305", codigo)) {
        throw new RuntimeException(
            "El timbrador respondió con el código 305, debe regenerar su SELLO si fue tramitado entre el 03 y 24 de mayo del 2023");
      }
      if ((!Objects.equals("0", codigo))) {
        final Element mensaje = servicio.selectFirst("mensaje");
        throw new RuntimeException((("El timbrador respondió: [" + codigo) + "] ") + mensaje);
      }
      final String cancelados = servicio.selectFirst("cancelados").text();
      final String respuestaCodigo = servicio.selectFirst("cancelaciones > cancelacion > codigo").text();
      // Unlike cancel, any cancelados value of "0" fails here whatever the item code, and success
      // is always reported as "Cancelado".
      if (Objects.equals("0", cancelados)) {
        throw new RuntimeException((("El timbrador respondió: [" + respuestaCodigo) + "] ") + servicio.selectFirst("cancelaciones > cancelacion > mensaje").text());
      }
      final Element acuseElement = servicio.selectFirst("acuseCancelBase64");
      String acuse = null;
      if ((acuseElement != null)) {
        acuse = acuseElement.text();
      }
      return new Event(LocalDateTime.now(), "Cancelado", acuse);
    } else {
      throw new RuntimeException("El CFDI de Retenciones no ha sido timbrado");
    }
  }

  @Override
  public void answerCancelRequest(final NodeAccessors cfdi, final String decision, final Map<String, Object> cerKeyMap) {
    HttpPost httpPost = null;
    try {
      // arregloUUID is uuid|decision; the receptor RFC is sent as well, because here the receiver
      // answers the request.
      final StringBuilder arrUUIDs = new StringBuilder();
      arrUUIDs.append(cfdi.getComplement().getTimbre().getUuid()).append("|");
      arrUUIDs.append(decision);
      httpPost = new HttpPost(new URIBuilder("https://timbrado.pade.mx/servicio/rest/cancelacion/responderSolicitudCancelacion")
          .addParameter("contrato", this.getContractId()).addParameter("rfcReceptor", cfdi.getReceptor().getRfc())
          .addParameter("cert",
              (cerKeyMap.containsKey("certBase64") ? cerKeyMap.get("certBase64").toString() : this.readFileBase64(((File) cerKeyMap.get("cerFile")))))
          .addParameter("key", (cerKeyMap.containsKey("keyBase64") ? cerKeyMap.get("keyBase64").toString() : this.readFileBase64(((File) cerKeyMap.get("keyFile")))))
          .addParameter("keyPass", ((String) cerKeyMap.get("keyPass"))).addParameter("arregloUUID", arrUUIDs.toString())
          .build());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    final String content = this.postXml(httpPost, "");
    final Document temp = CfdiXml.parseXml(content);
    final Element servicio = temp.select("servicioAceptacionRechazo").first();
    if ((servicio == null)) {
      throw new RuntimeException(("Respuesta inválida del PAC al responder la cancelación: " + content));
    }
    final String codigo = servicio.selectFirst("codigo").text();
    // The method returns nothing, so success is signalled only by not throwing, which happens when
    // codigo is "0".
    if ((!Objects.equals("0", codigo))) {
      final String mensaje = servicio.selectFirst("mensaje").text();
      throw new RuntimeException((("El timbrador respondió: [" + codigo) + "] ") + mensaje);
    }
  }

  @Override
  public String getCancelAcuse(final String uuid) {
    HttpGet httpGet = null;
    try {
      httpGet = new HttpGet(new URIBuilder("https://timbrado.pade.mx/servicio/rest/consulta/acuseCancelacion").addParameter("contrato",
          this.getContractId()).addParameter("uuid", uuid).build());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    // Sent as a GET through execute, so it carries the Basic Authorization header like the other
    // REST calls.
    final String content = this.execute(httpGet);
    final Document temp = CfdiXml.parseXml(content);
    final Element servicio = temp.selectFirst("servicioConsulta");
    if ((servicio == null)) {
      throw new RuntimeException(("Respuesta inválida del PAC al obtener la consulta de comprobante: " + content));
    }
    final String codigo = servicio.selectFirst("codigo").text();
    if ((!Objects.equals("0", codigo))) {
      // The mensaje element is looked up anywhere in the reply, not only under servicioConsulta;
      // when it exists, its text replaces the code in the error.
      final Element mensaje = temp.selectFirst("mensaje");
      if ((mensaje != null)) {
        final String messageText = mensaje.text();
        throw new RuntimeException((("El timbrador respondió: [" + messageText) + "]"));
      }
      throw new RuntimeException((("El timbrador respondió: [" + codigo) + "]"));
    }
    // Returns the text of xmlBase64 as sent, without decoding it.
    final Element acuseCancelBase64 = servicio.selectFirst("xmlBase64");
    return acuseCancelBase64.text();
  }

  @Override
  public Settings queryStatus(final NodeAccessors cfdi) {
    HttpPost httpPost = null;
    try {
      httpPost = new HttpPost(new URIBuilder("https://timbrado.pade.mx/servicio/rest/cancelacion/consultarEstatusComprobante")
          .addParameter("contrato", this.getContractId())
          .addParameter("rfcEmisor", cfdi.getEmisor().getRfc())
          .addParameter("rfcReceptor", cfdi.getReceptor().getRfc())
          .addParameter("total", cfdi.getTotal())
          .addParameter("uuid", cfdi.getComplement().getTimbre().getUuid())
          .addParameter("opciones", this.getStatusOptions(cfdi)).build());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    final String content = this.postXml(httpPost, "");
    final Document temp = CfdiXml.parseXml(content);
    final Element servicio = temp.select("servicioConsultaComprobante").first();
    if ((servicio == null)) {
      throw new RuntimeException(("Respuesta inválida del PAC al obtener la consulta de comprobante: " + content));
    }
    final String codigo = servicio.selectFirst("codigo").text();
    // Code 91 is accepted alongside 0; any other code is reported together with the codigoEstatus
    // text rather than a mensaje.
    if (((!Objects.equals("0", codigo)) && (!Objects.equals("91", codigo)))) {
      final String codigoEstatus = servicio.selectFirst("codigoEstatus").text();
      throw new RuntimeException((("El timbrador respondió: [" + codigo) + "] ") + codigoEstatus);
    }
    final Element estatusCancelacionElement = servicio.selectFirst("estatusCancelacion");
    // estatusCancelacion may be absent, and then the status value passed on is null; the other
    // three elements are required.
    final String cancelacionStatus = Optional.ofNullable(estatusCancelacionElement).map(e -> e.text()).orElse(null);
    return new Settings(servicio.selectFirst("esCancelable").text(), servicio.selectFirst("estado").text(), cancelacionStatus,
        servicio.selectFirst("estatusCfdi").text());
  }

  protected String readFileBase64(final File file) {
    try {
      // Reads the whole file into memory and passes the bytes through encodeBase64 and then
      // encodeBase64Mime. A read failure is rethrown unchecked, like every other error in this
      // class.
      return CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(FileUtils.readFileToByteArray(file)));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
