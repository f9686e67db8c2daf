/*
 * Drives the SAT invoicing portal through one stamping run for a version 4.0 comprobante. It reads
 * the anti-forgery token and a base64 XML template from the portal. A builder chosen by complement
 * fills the CFDI document from that template, and an addenda is uploaded first if there is one.
 * The document is then validated, the sealing page is fetched, its encrypted hash is signed with
 * the caller's RSA key, and the stamped XML is downloaded to a local file. verificationToken,
 * formParams and pageDocument carry data between onPage, readFormToken and stampAndDownload, and
 * the inherited state field decides whether a fresh token is fetched first.
 */
package com.belnovio.aux.auX.AuX.records;

import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.aux.cfdi.anexos.CfdiAnexosBuilder;
import com.belnovio.aux.cfdi.anexos.CfdiAnexosBuilder2;
import com.belnovio.aux.cfdi.anexos.HttpClientApi;
import com.belnovio.aux.cfdi.anexos.SatAnexosBuilder;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.error.SatParseError;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CfdiStamper extends SatCancelacion {
  /**
   * Value that stampAndDownload stores in state after a successful download; the next call that
   * sees it reloads GeneraFactura to get a new token before stamping.
   */
  protected static final int READY_STATE = 10;
  /**
   * Read from the page's anti-forgery form by readFormToken and sent with the ObtenerPlantilla,
   * AlmacenarTemporal and ValidacionComprobante posts; the Sellado posts do not include it.
   */
  String verificationToken;
  /**
   * Template document decoded in onPage and handed to whichever anexos builder stampAndDownload
   * picks; readFormToken does not replace it.
   */
  Document pageDocument;
  /**
   * Form payload sent as the "data" field: readFormToken rebuilds it from fixed values, then
   * stampAndDownload adds flags, the encoded XML and the ids the portal returns.
   */
  JSONObject formParams;
  public CfdiStamper(String rfc) {
    super(rfc, true);
  }
  /**
   * Takes the token from the given page, then posts it with the fresh formParams to
   * ObtenerPlantilla; the second entry of the response's Xml array is base64 XML, decoded and
   * parsed into pageDocument.
   */
  @Override
  public void onPage(Document document) {
    readFormToken(document);
    HttpPost post = newPost("https://portal.facturaelectronica.sat.gob.mx/Factura/ObtenerPlantilla/", false);
    post.setEntity(encodeForm(
      new BasicNameValuePair("__RequestVerificationToken", verificationToken),
      new BasicNameValuePair("data", formParams.toString())
    ));
    String respBody = readBody(execute(post, true), false);
    // respuesta datos del portal
    JSONObject json = new JSONObject(respBody);
    // The portal reports failure through EsValido and gives the reason in Mensaje, which becomes
    // the exception message; the same check is repeated after each JSON post below.
    if (!json.getBoolean("EsValido")) {
      throw new RuntimeException(json.getString("Mensaje"));
    }
    String xml = json.getJSONArray("Xml").getString(1);
    pageDocument = Jsoup.parse(new String(CertificateUtils.decodeBase64(xml)));
  }
  /**
   * Each missing piece (no page, no anti-forgery form, no token input) raises its own
   * RuntimeException, so formParams is only rebuilt once a token was found; rebuilding it drops
   * any ids stored by an earlier stamp.
   */
  private void readFormToken(Document document) {
    if (document == null) {
      throw new RuntimeException("P\u00e1gina de Configuraci\u00f3n Inicial Inv\u00e1lida, intente nuevamente");
    }
    Element element = document.selectFirst("#__AjaxAntiForgeryForm");
    if (element == null) {
      throw new RuntimeException("La forma inicial de inici\u00f3n de sesi\u00f3n no existe, intente nuevamente");
    }
    element = element.selectFirst("input[name=__RequestVerificationToken]");
    if (element == null) {
      throw new RuntimeException("Token de verificaci\u00f3n de inici\u00f3n de sesi\u00f3n no existe, intente nuevamente");
    }
    verificationToken = element.val();
    formParams = new JSONObject()
      .put("idFacturaTemporal", "")
      .put("idFacturaRapida", "")
      .put("ViewCfdiPDF", false)
      .put("UrlChatSAT", JSONObject.NULL)
      .put("EsActivoChatSAT", false)
      .put("limiteRegistrosGrid", 20)
      .put("limiteRegistrosCargaMasiva", 1201)
      .put("limitePaginasPaginador", 10)
      .put("urlManualCargaMasivaRetenciones", JSONObject.NULL)
      .put("aplicacionFacturaInteligente", "MegaPac")
      .put("esSimulador", false)
      .put("esRetencion", false)
      .put("rechazopropuesta;", false);
  }
  /**
   * Stamps and downloads one comprobante: the session must be connected, the version must be
   * exactly "4.0", and taxBase must be a Comprobante (the cast fails otherwise). With dryRun set,
   * it stops with a RuntimeException as soon as the sealing page offers a hash, so nothing is
   * signed. On success it returns the downloaded XML file and sets state back to READY_STATE.
   */
  public File stampAndDownload(int uid, String traceRequestId, TaxBaseNode taxBase, RSAPrivateKey privateKey, boolean dryRun, HttpClientApi clientApi) {
    checkConnected();
    if (!"4.0".equals(taxBase.getVersion())) {
      throw new RuntimeException("La versi\u00f3n del comprobante no es 4.0 para timbrar");
    }
    // Everything below runs in one try: a SatGeneralError is rethrown as is, and any other
    // exception is printed and rethrown as a RuntimeException that keeps only its message.
    try {
      // After a completed stamp the token and formParams are refreshed from GeneraFactura, and
      // state moves to 1 so later calls skip this until the next success.
      if (state == READY_STATE) {
        HttpGet get = newGet("https://portal.facturaelectronica.sat.gob.mx/Factura/GeneraFactura");
        String respBody = readBody(execute(get));
        readFormToken(fetchDocument(respBody, get));
        state = 1;
      }
      Document document;
      Comprobante comprobante = (Comprobante) taxBase;
      // When both complements are present, pagos takes precedence over nomina.
      if (comprobante.getComplemento() != null && comprobante.getComplemento().getPagos() != null) {
        // cfdi with pagos complement
        document = new SatAnexosBuilder().process(
          comprobante,
          clientApi,
          pageDocument
        );
      } else if (comprobante.getComplemento() != null && comprobante.getComplemento().getNominas() != null) {
        // cfdi with nomina complement
        document = new CfdiAnexosBuilder().process(
          comprobante,
          clientApi,
          pageDocument
        );
      } else {
        // cfdi with no complement or with the others (carta porte, ine, leyendas...)
        document = new CfdiAnexosBuilder2().process(
          comprobante,
          clientApi,
          pageDocument
        );
      }
      // With an addenda, the document is stored first through AlmacenarTemporal; the returned
      // Mensaje is the temporary invoice id, which the multipart GenerarAddenda upload needs.
      if (comprobante.getAddenda() != null) {
        String xmldeclaracion = document.toString();
        formParams.put("errores", false);
        formParams.put("xmldeclaracion", CertificateUtils.encodeBase64(xmldeclaracion.getBytes(StandardCharsets.UTF_8)));
        HttpPost post = newPost("https://portal.facturaelectronica.sat.gob.mx/Factura/AlmacenarTemporal");
        post.setEntity(encodeForm(
          new BasicNameValuePair("__RequestVerificationToken", verificationToken),
          new BasicNameValuePair("data", formParams.toString())
        ));
        String respBody = readBody(execute(post, true));
        JSONObject json = new JSONObject(respBody);
        if (!json.getBoolean("EsValido")) {
          throw new RuntimeException(json.getString("Mensaje"));
        }
        formParams.put("idFacturaTemporal", json.getString("Mensaje"));
        Document addenda = CfdiXml.newDocument();
        addenda.outputSettings().prettyPrint(true);
        comprobante.getAddenda().writeXml(addenda);
        // The addenda root must come out as a cfdi:Addenda element; it gets the CFDI 4 namespace
        // declaration so the uploaded fragment stands on its own.
        addenda.select("cfdi|Addenda").first().attr("xmlns:cfdi", "http://www.sat.gob.mx/cfd/4");
        // The XML declaration is removed and the text trimmed, so only the Addenda element is sent
        // as addenda.xml.
        xmldeclaracion = StringUtils.remove(addenda.toString(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xmldeclaracion = StringUtils.trimToEmpty(xmldeclaracion);
        HttpEntity postEntity = MultipartEntityBuilder.create().setLaxMode()
          .addPart("addenda", new InputStreamBody(new ReaderInputStream(new StringReader(xmldeclaracion)), ContentType.create("text/xml", (Charset) null), "addenda.xml"))
          .addTextBody("folioFiscal", "xxx")
          .addTextBody("idFacturaTemporal", formParams.getString("idFacturaTemporal"))
          .addTextBody("uriBlob", "xxxUriBlob")
          .build();
        post = newPost("https://portal.facturaelectronica.sat.gob.mx/Exito/GenerarAddenda");
        post.setEntity(postEntity);
        respBody = readBody(execute(post, true));
        // respuesta json
        json = new JSONObject(respBody);
        // A successful upload answers with "error" set to JSON null; any other value is used as
        // the failure message.
        if (json.get("error") != JSONObject.NULL) {
          throw new RuntimeException(json.getString("error"));
        }
      }
      // The full document goes to ValidacionComprobante. Every error flag is sent as false, and
      // preview and mail sending are turned off.
      String xmldeclaracion = document.toString();
      formParams.put("errorDocumentoPago", false);
      formParams.put("errorRF", false);
      formParams.put("errorCat", false);
      formParams.put("errores", false);
      formParams.put("xmldeclaracion", CertificateUtils.encodeBase64(xmldeclaracion.getBytes(StandardCharsets.UTF_8)));
      formParams.put("envioCorreo", false);
      formParams.put("vistaPrevia", false);
      formParams.put("conCondiciones", false);
      formParams.put("errorSubsidio", false);
      HttpPost post = newPost("https://portal.facturaelectronica.sat.gob.mx/Factura/ValidacionComprobante");
      post.setEntity(encodeForm(
        new BasicNameValuePair("__RequestVerificationToken", verificationToken),
        new BasicNameValuePair("data", formParams.toString())
      ));
      String respBody = readBody(execute(post, true));
      JSONObject json = new JSONObject(respBody);
      if (!json.getBoolean("EsValido")) {
        throw new RuntimeException(json.getString("Mensaje"));
      }
      // Index 0 of the Xml array is the new temporary invoice id and index 1 the CFDI id; both
      // overwrite earlier values and are sent to Sellado/Index in formParams.
      formParams.put("idFacturaTemporal", json.getJSONArray("Xml").getString(0));
      formParams.put("idCfdi", json.getJSONArray("Xml").getString(1));
      HttpPost post2 = newPost("https://portal.facturaelectronica.sat.gob.mx/Sellado/Index/");
      post2.setEntity(encodeForm(
        new BasicNameValuePair("data", formParams.toString())
      ));
      CloseableHttpResponse response = execute(post2, true);
      Document document2 = fetchDocument(readBody(response), post2);
      // A Hash input marks the page where the seal is entered; without it the page is searched for
      // an error section instead.
      Element hashInput = document2.selectFirst("input[id=Hash]");
      if (dryRun && (hashInput != null)) {
        throw new RuntimeException("El SAT timbraria satisfactoriamente el CFDI");
      }
      // The error text is the paragraphs of the first div.section-error joined by the line
      // separator, for example paragraphs "A" and "B" give "A", newline, "B"; an empty section or
      // a missing section each gets a fixed message.
      if (hashInput == null) {
        // page: div.section-error
        Element sectionError = document2.select("div.section-error").first();
        if (sectionError != null) {
          Elements pElements = sectionError.select("p");
          if ((pElements != null) && (pElements.size() > 0)) {
            StringBuilder errorMessage = new StringBuilder();
            for (Element p : pElements) {
              if (errorMessage.length() > 0) {
                errorMessage.append(System.getProperty("line.separator"));
              }
              errorMessage.append(p.text());
            }
            throw new RuntimeException(errorMessage.toString());
          } else {
            throw new RuntimeException("Error al realizar el sellado, se devolvi\u00F3 el error pero no el motivo");
          }
        } else {
          throw new RuntimeException("Error al realizar el sellado, no devolvi\u00F3 la p\u00E1gina para ingresar el CSD ni tampoco errores");
        }
      }
      // These hidden inputs are sent back unchanged to FirmarComprobante; if one is absent, its
      // val() call throws NullPointerException, which the outer catch rethrows as
      // RuntimeException.
      Element rfEmisorInput = document2.selectFirst("input[id=RfEmisor]");
      Element modeInput = document2.selectFirst("input[id=mode]");
      Element initParamsInput = document2.selectFirst("input[id=initParams]");
      Element idCfdiTempInput = document2.selectFirst("input[id=IdCfdiTemp]");
      Element noDraftInput = document2.selectFirst("input[id=NoDraft]");
      Element esCartaPorteInput = document2.selectFirst("input[id=esCartaPorte]");
      Element conCondicionesInput = document2.selectFirst("input[id=conCondiciones]");
      Element esRetencionInput = document2.selectFirst("input[id=esRetencion]");
      // perform stamp
      byte[] xmlHashEncrypted = CertificateUtils.decodeBase64(hashInput.val());
      byte[] aesKey = ConstantsHolder.hexStringToBytes("YOUR_AES_KEY_HEX");
      byte[] aesIv = ConstantsHolder.hexStringToBytes("YOUR_AES_IV_HEX");
      SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
      IvParameterSpec ivParameterSpec = new IvParameterSpec(aesIv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
      byte[] xmlHashDecrypt = cipher.doFinal(xmlHashEncrypted);
      String xmlHash = new String(xmlHashDecrypt, "UTF-8");
      xmlHash = StringUtils.replace(xmlHash, "noCertificado", taxBase.getNoCertificado());
      // The edited hash text is signed with SHA256withRSA using the caller's key. The signature is
      // base64 encoded without whitespace, and those ASCII bytes are what gets encrypted next.
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(privateKey);
      signature.update(xmlHash.getBytes("UTF8"));
      byte[] signByteArray = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(signature.sign())).getBytes("UTF8");
      // signature
      Cipher cipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher2.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
      String Signature_b64 = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(cipher2.doFinal(signByteArray)));
      // hash
      Cipher cipher3 = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher3.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
      String Hash = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(cipher3.doFinal(xmlHash.getBytes("UTF8"))));
      // Peticion carries the comprobante's certificate, and Hash and Signature carry the two
      // encrypted values computed above.
      HttpPost post3 = newPost("https://portal.facturaelectronica.sat.gob.mx/Sellado/FirmarComprobante");
      post3.setEntity(encodeForm(
        new BasicNameValuePair("RfEmisor", rfEmisorInput.val()),
        new BasicNameValuePair("mode", modeInput.val()),
        new BasicNameValuePair("initParams", initParamsInput.val()),
        new BasicNameValuePair("Hash", Hash),
        new BasicNameValuePair("IdCfdiTemp", idCfdiTempInput.val()),
        new BasicNameValuePair("NoDraft", noDraftInput.val()),
        new BasicNameValuePair("Peticion", comprobante.getCertificado()),
        new BasicNameValuePair("Signature", Signature_b64),
        new BasicNameValuePair("esCartaPorte", esCartaPorteInput.val()),
        new BasicNameValuePair("conCondiciones", conCondicionesInput.val()),
        new BasicNameValuePair("esRetencion", esRetencionInput.val())
      ));
      // A RuntimeException whose message contains the portal-timeout text is turned into
      // SatParseError; any other RuntimeException is rethrown unchanged.
      try {
        response = execute(post3);
      } catch (RuntimeException e) {
        if (e.getMessage() != null && e.getMessage().contains("SocketTimeout: Se perdió la conexión con el SAT")) {
          throw new SatParseError(e.getMessage());
        }
        throw e;
      }
      String respBodyFirma = readBody(response);
      Document document5 = Jsoup.parse(respBodyFirma);
      // Success is recognised by either download link. An XML link is used directly; a page that
      // has only the printed-representation link goes through the addenda route below.
      Element element = document5.selectFirst("a[href^=/Exito/DownloadXml]");
      Element element2 = document5.selectFirst("a[href^=/Exito/DownloadRepresentacionImpresa]");
      // validation
      if ((element == null) && (element2 == null)) {
        // page: div.section-error
        Element sectionError = document5.select("div.section-error").first();
        StringBuilder errorMessage = new StringBuilder();
        if (sectionError != null) {
          Elements pElements = sectionError.select("p");
          if ((pElements != null) && (pElements.size() > 0)) {
            for (Element p : pElements) {
              if (errorMessage.length() > 0) {
                errorMessage.append(System.getProperty("line.separator"));
              }
              errorMessage.append(p.text());
            }
            // The text is lowercased before matching, so an already-registered CFDI is reported as
            // SatGeneralError, which the outer catch passes on unchanged instead of rewrapping.
            if (errorMessage.toString().toLowerCase().contains("el cfdi ya fue registrado anteriormente")) {
              throw new SatGeneralError("El cfdi ya fue registrado anteriormente");
            } else {
              throw new RuntimeException(errorMessage.toString());
            }
          } else {
            throw new RuntimeException("Error al realizar el sellado, se devolvi\u00F3 el error pero no el motivo");
          }
        } else {
          throw new RuntimeException("Error al realizar el sellado, no devolvi\u00F3 la p\u00E1gina para ingresar el CSD ni tampoco errores");
        }
      }
      // stamped
      String xmlUrl;
      if (element != null) {
        xmlUrl = element.attr("href");
      } else {
        // The id, folio and blob uri come from the page script, and GenerarAddenda answers with
        // the FolioFiscal used to build the DescargarAddenda URL.
        JSONObject parametros = parseParametros(respBodyFirma);
        HttpEntity postEntity = MultipartEntityBuilder.create().setLaxMode()
          .addTextBody("idFacturaTemporal", parametros.getString("idFacturaTemporal"))
          .addTextBody("folioFiscal", parametros.getString("folioFiscal"))
          .addTextBody("uriBlob", parametros.getString("uriBlob"))
          .addTextBody("addendaGuardado", "true")
          .build();
        HttpPost post5 = newPost("https://portal.facturaelectronica.sat.gob.mx/Exito/GenerarAddenda");
        post5.setEntity(postEntity);
        respBodyFirma = readBody(execute(post5, true));
        JSONObject jsArr = new JSONObject(respBodyFirma);
        xmlUrl = String.format("https://portal.facturaelectronica.sat.gob.mx/Exito/DescargarAddenda?folio=%s", jsArr.getString("FolioFiscal"));
      }
      // Up to three download attempts. An attempt that copies zero bytes retries, while an
      // exception in an attempt leaves the loop at once.
      for (int i = 0; i < 3; i++) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpEntity entity = null;
        try {
          entity = execute(newGet(resolveUrl(xmlUrl), false)).getEntity();
          inputStream = entity.getContent();
          // prepareXmlFile is asked for the target on every attempt, and a new FileOutputStream
          // writes it from the start.
          File xmlFile = prepareXmlFile(uid, traceRequestId, taxBase);
          outputStream = new BufferedOutputStream(new FileOutputStream(xmlFile));
          if (IOUtils.copy(inputStream, outputStream) <= 0) {
            continue; // retry
          }
          xmlFile.deleteOnExit();
          // Reaching this point means the stamp succeeded, so the next call refreshes the token.
          state = READY_STATE; // reset state to ready
          return xmlFile;
        } finally {
          if (outputStream != null) {
            outputStream.flush();
          }
          IOUtils.closeQuietly(outputStream);
          IOUtils.closeQuietly(inputStream);
          EntityUtils.consumeQuietly(entity);
        }
      }
      // Three empty downloads mean the CFDI was stamped but not retrieved: the local file is
      // deleted and a SatParseError asks for a bulk download, so the invoice is not stamped twice.
      FileUtils.deleteQuietly(prepareXmlFile(uid, traceRequestId, taxBase)); // remove xml of failed request
      throw new SatParseError("El CFDI se timbró pero no se pudo descargar por que falló la conexión, ejecute descarga masiva para evitar duplicidad");
    } catch (SatGeneralError e) {
      throw e; // pass downstream
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }
  // extracts the "parametros" object passed to sat.addendaV2.iniciar in the page script
  private JSONObject parseParametros(String respBodyFirma) {
    int idx0 = StringUtils.indexOf(respBodyFirma, "sat.addendaV2.iniciar");
    int idx1 = StringUtils.indexOf(respBodyFirma, "parametros", idx0);
    idx0 = StringUtils.indexOf(respBodyFirma, "{", idx1);
    idx1 = StringUtils.indexOf(respBodyFirma, "}", idx0) + 1;
    return new JSONObject(StringUtils.substring(respBodyFirma, idx0, idx1));
  }
}
