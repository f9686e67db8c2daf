/*
 * Builds SOAP envelopes in the DOM, signs them with the e.firma key through the JDK XML signature
 * API, posts them with Apache HttpClient and parses each reply back into a DOM. authenticate must
 * succeed first, because it stores the token that post requires for every signed call, and the
 * instance keeps that token for later calls. The usual sequence is authenticate, one of the
 * request methods, verify until the package ids are set, and then downloadPackage for each id.
 * Every failure, from a SOAP fault to a missing element, reaches the caller as an unchecked
 * RuntimeException.
 */
package com.belnovio.sat.client;

import com.belnovio.aux.download.model.Credentials;
import com.belnovio.aux.download.model.DownloadRequest;
import com.belnovio.certs.CertificateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Cliente del servicio web de descarga masiva de CFDI del SAT (SOAP), firmado con la e.firma del
 * contribuyente: autenticación (un timestamp firmado da el token), solicitud de descarga (da el id
 * de la solicitud), verificación (da los ids de los paquetes) y descarga de cada paquete (un zip en
 * base64). Las direcciones de los servicios se leen de las propiedades del sistema
 * cofac.sat.descarga.autenticacion, .solicitud, .verificacion y .descarga; sin ellas se usan las
 * del SAT.
 */
public class SatDownloadClient {

    /**
     * Namespaces and token types written into the envelopes; AUTH_NS is used only by authenticate,
     * and DES_NS by the request, verify and download operations.
     */
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String X509_TOKEN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    static final String BASE64_ENCODING = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
    static final String AUTH_NS = "http://DescargaMasivaTerceros.gob.mx";
    static final String DES_NS = "http://DescargaMasivaTerceros.sat.gob.mx";
    /**
     * Compared with CodEstatus in verify and downloadPackage; any other code raises an exception
     * that carries the code and the message.
     */
    static final String ACCEPTED = "5000";

    /**
     * The 'Z' is literal text, so the time must already be in UTC, which authenticate ensures with
     * LocalDateTime.now(ZoneOffset.UTC).
     */
    static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Whole seconds with no fraction and no zone, used for the request's start and end.
     */
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");
    static final DocumentBuilderFactory DOCUMENTS = DocumentBuilderFactory.newInstance();

    static {
        // Namespace awareness is required: without it, parsed elements have no local name and
        // every getElementsByTagNameNS lookup in first, verify and post would find nothing.
        DOCUMENTS.setNamespaceAware(true);
    }

    final String rfc;
    final X509Certificate certificate;
    final PrivateKey privateKey;
    /**
     * Null until authenticate succeeds, and post refuses any authorized call before then; each
     * authenticate call replaces it.
     */
    String token;

    /**
     * @param rfc RFC del contribuyente que solicita
     * @param certificate Certificado (.cer) de la e.firma en base64
     * @param privateKey Llave privada (.key) de la e.firma en base64
     * @param password Contraseña de la llave privada
     */
    public SatDownloadClient(String rfc, String certificate, String privateKey, String password) {
        this.rfc = rfc;
        // The certificate is decoded and the key decrypted once, here; the same pair is reused for
        // every signature.
        this.certificate = CertificateUtils.readCertificate(CertificateUtils.decodeBase64(certificate));
        this.privateKey = CertificateUtils.decryptPrivateKey(CertificateUtils.decodeBase64(privateKey), password);
    }

    /**
     * Obtiene el token del servicio con un timestamp de cinco minutos firmado con la e.firma. Las
     * demás operaciones lo envían en el encabezado Authorization.
     */
    public void authenticate() {
        try {
            Document doc = newDocument();
            Element envelope = doc.createElementNS(SOAP_NS, "s:Envelope");
            envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:u", WSU_NS);
            doc.appendChild(envelope);
            Element header = append(envelope, SOAP_NS, "s:Header");
            Element security = append(header, WSSE_NS, "o:Security");
            security.setAttributeNS(SOAP_NS, "s:mustUnderstand", "1");
            Element timestamp = append(security, WSU_NS, "u:Timestamp");
            timestamp.setAttributeNS(WSU_NS, "u:Id", "_0");
            // Registering Id as an ID attribute lets the signer resolve the "#_0" reference to
            // this element; without it, signing cannot find the Timestamp.
            timestamp.setIdAttributeNS(WSU_NS, "Id", true);
            LocalDateTime created = LocalDateTime.now(ZoneOffset.UTC);
            append(timestamp, WSU_NS, "u:Created").setTextContent(TIMESTAMP_FORMAT.format(created));
            // The timestamp is valid for five minutes from its creation, so one created at
            // 10:00:00.000 expires at 10:05:00.000.
            append(timestamp, WSU_NS, "u:Expires").setTextContent(TIMESTAMP_FORMAT.format(created.plusMinutes(5)));
            // A random id ties this token to the SecurityTokenReference below, which points to it.
            String tokenId = "uuid-" + UUID.randomUUID() + "-1";
            Element binaryToken = append(security, WSSE_NS, "o:BinarySecurityToken");
            binaryToken.setAttributeNS(WSU_NS, "u:Id", tokenId);
            binaryToken.setAttribute("ValueType", X509_TOKEN);
            binaryToken.setAttribute("EncodingType", BASE64_ENCODING);
            // The certificate's DER encoding in base64, which the key reference names as the
            // signing certificate.
            binaryToken.setTextContent(CertificateUtils.encodeBase64(certificate.getEncoded()));
            // The Autentica element is left empty; only the header is signed.
            append(append(envelope, SOAP_NS, "s:Body"), AUTH_NS, "Autentica");

            // The key is named through a reference to the binary token that carries the
            // certificate.
            Element tokenReference = doc.createElementNS(WSSE_NS, "o:SecurityTokenReference");
            Element reference = append(tokenReference, WSSE_NS, "o:Reference");
            reference.setAttribute("ValueType", X509_TOKEN);
            reference.setAttribute("URI", "#" + tokenId);
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            KeyInfo keyInfo = factory.getKeyInfoFactory().newKeyInfo(Collections.singletonList(new DOMStructure(tokenReference)));
            // Signs the Timestamp by its id under exclusive canonicalization; the Signature
            // element is placed after the Timestamp and the token inside Security.
            sign(factory, security, "#_0", Collections.singletonList(
                    factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), keyInfo);

            // Sent without authorization, since no token exists yet.
            Document response = post(endpoint("autenticacion", "https://cfdidescargamasivasolicitud.clouda.sat.gob.mx/Autenticacion/Autenticacion.svc"),
                    "http://DescargaMasivaTerceros.gob.mx/IAutenticacion/Autentica", doc, false);
            // trimToNull turns a blank result into null, so it is treated as a missing token.
            token = StringUtils.trimToNull(first(response, "AutenticaResult").getTextContent());
            if (token == null) {
                throw new RuntimeException("El servicio de descarga masiva del SAT no entregó el token de autenticación");
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Solicita la descarga de los CFDI emitidos por el contribuyente en el periodo.
     *
     * @return El id de la solicitud como usuario, el código de estatus como contraseña y el mensaje
     * del SAT como token
     */
    public Credentials requestIssued(DownloadRequest request) {
        return requestDownload(request, "SolicitaDescargaEmitidos", "RfcEmisor");
    }

    /**
     * Solicita la descarga de los CFDI recibidos por el contribuyente en el periodo. Los XML de
     * recibidos se entregan solo de los comprobantes vigentes.
     *
     * @return El id de la solicitud como usuario, el código de estatus como contraseña y el mensaje
     * del SAT como token
     */
    public Credentials requestReceived(DownloadRequest request) {
        return requestDownload(request, "SolicitaDescargaRecibidos", "RfcReceptor");
    }

    /**
     * Shared by both request methods: rfcAttribute is RfcEmisor or RfcReceptor and carries the
     * client's RFC, which is also always sent as RfcSolicitante. Unlike verify and
     * downloadPackage, this method checks no status code, so a rejected request returns normally
     * with its code and message in the result.
     */
    Credentials requestDownload(DownloadRequest request, String operation, String rfcAttribute) {
        Element solicitud = newRequestElement("solicitud");
        solicitud.setAttribute("FechaInicial", DATE_FORMAT.format(request.getStartDate()));
        solicitud.setAttribute("FechaFinal", DATE_FORMAT.format(request.getEndDate()));
        solicitud.setAttribute(rfcAttribute, rfc);
        solicitud.setAttribute("RfcSolicitante", rfc);
        solicitud.setAttribute("TipoSolicitud", request.getType().name());
        if ("RfcReceptor".equals(rfcAttribute) && "CFDI".equals(request.getType().name())) {
            solicitud.setAttribute("EstadoComprobante", "Vigente");
        }
        Document response = postSigned(endpoint("solicitud", "https://cfdidescargamasivasolicitud.clouda.sat.gob.mx/SolicitaDescargaService.svc"),
                "http://DescargaMasivaTerceros.sat.gob.mx/ISolicitaDescargaService/" + operation, operation, solicitud);
        Element result = first(response, operation + "Result");
        // A blank id is stored as null; the status and message are kept as received, and are empty
        // strings when the attribute is absent.
        request.setRequestId(StringUtils.trimToNull(result.getAttribute("IdSolicitud")));
        request.setStatus(result.getAttribute("CodEstatus"));
        request.setMessage(result.getAttribute("Mensaje"));
        // The request object is updated as well as returned, so it can be passed straight to
        // verify.
        return new Credentials(request.getRequestId(), request.getStatus(), request.getMessage());
    }

    /**
     * Verifica una solicitud por su id (getRequestId): deja en ella el estado de la solicitud del
     * SAT (1 aceptada, 2 en proceso, 3 terminada, 4 error, 5 rechazada, 6 vencida), el mensaje y
     * los ids de los paquetes listos para descargar.
     */
    public DownloadRequest verify(DownloadRequest request) {
        Element solicitud = newRequestElement("solicitud");
        // Uses the id stored by requestIssued or requestReceived on the same request object.
        solicitud.setAttribute("IdSolicitud", request.getRequestId());
        solicitud.setAttribute("RfcSolicitante", rfc);
        Document response = postSigned(endpoint("verificacion", "https://cfdidescargamasivasolicitud.clouda.sat.gob.mx/VerificaSolicitudDescargaService.svc"),
                "http://DescargaMasivaTerceros.sat.gob.mx/IVerificaSolicitudDescargaService/VerificaSolicitudDescarga",
                "VerificaSolicitudDescarga", solicitud);
        Element result = first(response, "VerificaSolicitudDescargaResult");
        // A code other than ACCEPTED means the verification call itself failed, and the failure is
        // reported as "[code] message".
        if (!ACCEPTED.equals(result.getAttribute("CodEstatus"))) {
            throw new RuntimeException(String.format("[%s] %s", result.getAttribute("CodEstatus"), result.getAttribute("Mensaje")));
        }
        List<String> packageIds = new ArrayList<>();
        // Elements are matched by local name in any namespace, one per package, and each is
        // trimmed; when none are present, the list stays empty.
        NodeList ids = result.getElementsByTagNameNS("*", "IdsPaquetes");
        for (int i = 0; i < ids.getLength(); i++) {
            packageIds.add(ids.item(i).getTextContent().trim());
        }
        // status now holds EstadoSolicitud instead of the CodEstatus stored by requestDownload, so
        // its meaning changes after this call.
        request.setStatus(result.getAttribute("EstadoSolicitud"));
        request.setMessage(result.getAttribute("Mensaje"));
        request.setPackageIds(packageIds);
        return request;
    }

    /**
     * Descarga un paquete de una solicitud terminada.
     *
     * @param packageId Id del paquete que dio la verificación
     * @return Archivo zip temporal con los XML (o los metadatos) del paquete
     */
    public File downloadPackage(String packageId) {
        Element peticion = newRequestElement("peticionDescarga");
        peticion.setAttribute("IdPaquete", packageId);
        peticion.setAttribute("RfcSolicitante", rfc);
        Document response = postSigned(endpoint("descarga", "https://cfdidescargamasivaconsulta.clouda.sat.gob.mx/DescargaMasivaService.svc"),
                "http://DescargaMasivaTerceros.sat.gob.mx/IDescargaMasivaTercerosService/Descargar",
                "PeticionDescargaMasivaTercerosEntrada", peticion);
        // The status comes in the SOAP header, the package in the body.
        Element status = first(response, "respuesta");
        if (!ACCEPTED.equals(status.getAttribute("CodEstatus"))) {
            throw new RuntimeException(String.format("[%s] %s", status.getAttribute("CodEstatus"), status.getAttribute("Mensaje")));
        }
        // The package arrives as base64 text, and a blank one is treated as missing.
        String paquete = StringUtils.trimToNull(first(response, "Paquete").getTextContent());
        if (paquete == null) {
            throw new RuntimeException("El SAT no entregó el contenido del paquete " + packageId);
        }
        try {
            // createTempFile adds a unique part between the prefix and ".zip", so repeated
            // downloads of one package never overwrite each other.
            File file = File.createTempFile("paquete-" + packageId + "-", ".zip");
            // deleteOnExit removes the file only when the JVM exits, so callers that keep running
            // should move or delete it themselves.
            file.deleteOnExit();
            FileUtils.writeByteArrayToFile(file, CertificateUtils.decodeBase64(paquete));
            return file;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The property is read on every call, so changing it affects the next request without a new
     * client.
     */
    static String endpoint(String name, String defaultUrl) {
        return System.getProperty("cofac.sat.descarga." + name, defaultUrl);
    }

    /**
     * The request element is built as the root of its own document, so that its enveloped
     * signature covers the element alone, as the service checks it.
     */
    Element newRequestElement(String name) {
        Document doc = newDocument();
        Element element = doc.createElementNS(DES_NS, "des:" + name);
        doc.appendChild(element);
        return element;
    }

    /**
     * Signs the request while it is still the root of its own document and then copies it into a
     * fresh envelope. The order matters: signing after the import would make the empty URI cover
     * the whole envelope.
     */
    Document postSigned(String url, String action, String operation, Element request) {
        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            KeyInfoFactory kif = factory.getKeyInfoFactory();
            // KeyInfo names the certificate twice, by issuer name and serial number and by the
            // certificate itself.
            X509Data x509Data = kif.newX509Data(List.of(
                    kif.newX509IssuerSerial(certificate.getIssuerX500Principal().getName(), certificate.getSerialNumber()),
                    certificate));
            // The empty URI references the whole document, which here is only the request element,
            // and the enveloped transform leaves the Signature itself out of the digest.
            sign(factory, request, "", Collections.singletonList(
                    factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                    kif.newKeyInfo(Collections.singletonList(x509Data)));

            Document doc = newDocument();
            Element envelope = doc.createElementNS(SOAP_NS, "s:Envelope");
            envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:des", DES_NS);
            doc.appendChild(envelope);
            // The SOAP header stays empty; the token travels in the HTTP Authorization header
            // instead.
            append(envelope, SOAP_NS, "s:Header");
            // importNode copies the signed element together with its Signature child, and leaves
            // the original document unchanged.
            append(append(envelope, SOAP_NS, "s:Body"), DES_NS, "des:" + operation).appendChild(doc.importNode(request, true));
            return post(url, action, doc, true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Signs with RSA-SHA1 over a SHA1 digest and exclusive canonicalization. The signature is
     * appended as the last child of parent.
     */
    void sign(XMLSignatureFactory factory, Element parent, String uri, List<Transform> transforms, KeyInfo keyInfo) throws Exception {
        // The uri "#_0" selects an element by its ID attribute, while "" selects the whole
        // document; each signature has exactly one reference.
        Reference reference = factory.newReference(uri, factory.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                Collections.singletonList(reference));
        factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(privateKey, parent));
    }

    Document post(String url, String action, Document doc, boolean authorized) throws Exception {
        StringWriter writer = new StringWriter();
        // The signatures are already in the DOM, so this serialized text is exactly what gets
        // sent.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        HttpPost post = new HttpPost(url);
        post.setHeader("SOAPAction", action);
        // Only the authentication call passes false; every other call needs the token from
        // authenticate.
        if (authorized) {
            if (token == null) {
                throw new RuntimeException("No se ha autentificado en el servicio de descarga masiva del SAT");
            }
            post.setHeader("Authorization", "WRAP access_token=\"" + token + "\"");
        }
        post.setEntity(new StringEntity(writer.toString(), ContentType.create("text/xml", "utf-8")));
        String body;
        int status;
        // A new client is created for each call and closed with the response; the body is read
        // inside the try because the entity cannot be read once the response is closed.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            status = response.getStatusLine().getStatusCode();
            // A missing entity gives an empty body, which then fails to parse and is reported
            // together with the HTTP status.
            body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
        }
        Document result;
        try {
            result = DOCUMENTS.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // abbreviate keeps at most 500 characters of the body in the message.
            throw new RuntimeException(String.format("Respuesta inválida del servicio de descarga masiva del SAT (HTTP %s): %s", status, StringUtils.abbreviate(body, 500)));
        }
        // The SOAP fault is checked before the HTTP status, so the caller sees its faultstring
        // even on a non-200 reply; the second lookup matches the tag name as written.
        NodeList fault = result.getElementsByTagNameNS("*", "faultstring");
        if (fault.getLength() == 0) {
            fault = result.getElementsByTagName("faultstring");
        }
        if (fault.getLength() > 0) {
            throw new RuntimeException("Error del servicio de descarga masiva del SAT: " + fault.item(0).getTextContent().trim());
        }
        // Reached only for well-formed replies that contain no fault.
        if (status != HttpStatus.SC_OK) {
            throw new RuntimeException(String.format("El servicio de descarga masiva del SAT respondió HTTP %s", status));
        }
        return result;
    }

    /**
     * Returns the first match in document order by local name in any namespace; a missing element
     * becomes an exception that names it, so callers never receive null.
     */
    static Element first(Document doc, String localName) {
        NodeList list = doc.getElementsByTagNameNS("*", localName);
        if (list.getLength() == 0) {
            throw new RuntimeException("Respuesta inválida del servicio de descarga masiva del SAT: falta " + localName);
        }
        return (Element) list.item(0);
    }

    /**
     * Creates the child in the parent's document and returns it, so calls can be nested to build a
     * path of elements.
     */
    static Element append(Element parent, String ns, String qualifiedName) {
        Element child = parent.getOwnerDocument().createElementNS(ns, qualifiedName);
        parent.appendChild(child);
        return child;
    }

    /**
     * Wraps the parser configuration exception so callers need not handle it.
     */
    static Document newDocument() {
        try {
            return DOCUMENTS.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
