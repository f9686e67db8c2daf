/*
 * Builds a cancellation request for one stamped invoice, signs it with an enveloped XML signature
 * using the issuer's certificate and encrypted private key, wraps it in a SOAP envelope and posts
 * it to the remote cancellation service. The signed DOM is written out as text, its XML
 * declaration is removed, and the result is placed inside CancelaCFD. The CodEstatus attribute on
 * the reply's CancelaCFDResult decides the outcome: 201 or 202 yield an Event stamped with the
 * current time, and any other code throws. Retention cancellation and acknowledgment retrieval are
 * not supported and always throw.
 */
package com.belnovio.cfdi.sat;

import com.belnovio.aux.dispatch.Event;
import com.belnovio.aux.dispatch.Processor;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.common.util.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.jsoup.nodes.Node;
import org.w3c.dom.Element;

public class CfdiCancellation implements Processor {

    @Override
    public Event cancel(NodeAccessors cfdi, String motive, String substitution, Map<String, Object> privInfo) {
        // privInfo must map cerFile and keyFile to File values and keyPass to a String; a value of
        // another type throws ClassCastException here, before the try, so it is not wrapped or
        // logged.
        File cerFile = (File)privInfo.get("cerFile");
        File keyFile = (File)privInfo.get("keyFile");
        String keyPass = (String)privInfo.get("keyPass");
        // Declared outside the try so the finally block can close it; it stays null if a failure
        // happens before the client is built.
        CloseableHttpClient c = null;
 
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            org.w3c.dom.Document doc = dbf.newDocumentBuilder().newDocument();
            // The resulting structure is Cancelacion with Fecha and RfcEmisor attributes,
            // containing Folios with one UUID element, so each call cancels exactly one invoice.
            Element cancelElement = doc.createElement("Cancelacion");
            doc.appendChild(cancelElement);
            // Fecha comes from the current clock.
            cancelElement.setAttribute("Fecha", FormatUtils.TimestampSatFormat.format(new Date()));
            cancelElement.setAttribute("RfcEmisor", cfdi.getEmisor().getRfc());
            Element folios = doc.createElement("Folios");
            cancelElement.appendChild(folios);
            Element uu = doc.createElement("UUID");
            folios.appendChild(uu);
            // The UUID comes from the stamp complement, so the invoice must already carry a
            // Timbre.
            uu.setTextContent(cfdi.getComplement().getTimbre().getUuid());
 
            // firmamos
 
            XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
            // The empty URI references the whole document, and the enveloped transform leaves the
            // Signature element out of the digest, which is what allows it to sit inside the
            // signed root.
            Reference ref = sigFactory.newReference("",
                sigFactory.newDigestMethod(DigestMethod.SHA1, null),
                Collections.singletonList(sigFactory.newTransform(Transform.ENVELOPED,
                    (TransformParameterSpec) null)), null, null);
            // These canonicalization, digest and signature algorithm identifiers are written into
            // SignedInfo and travel with the signature to the receiver.
            SignedInfo si = sigFactory.newSignedInfo(sigFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null), sigFactory.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                Collections.singletonList(ref));
            X509Certificate cert = CertificateUtils.loadCertificate(cerFile);
            // The key file bytes are decrypted with keyPass; a non-RSA key fails the cast, and the
            // catch below wraps that failure.
            RSAPrivateKey privateKey = (RSAPrivateKey) CertificateUtils.decryptPrivateKey(FileUtils.readFileToByteArray(keyFile), keyPass);
            KeyInfoFactory kif = sigFactory.getKeyInfoFactory();
            List<Object> x509Content = new ArrayList<>();
            // X509Data carries an issuer-serial entry and the certificate itself, so the signer
            // can be identified from the message alone.
            x509Content.add(kif.newX509IssuerSerial(cert.getSubjectX500Principal().getName(), cert.getSerialNumber()));
            x509Content.add(cert);
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(x509Content)));
 
            // Signing into the document element appends the Signature as the last child of
            // Cancelacion; it must happen after all content is built, because later edits would no
            // longer match the digest.
            DOMSignContext dsc = new DOMSignContext(privateKey, doc.getDocumentElement());
            javax.xml.crypto.dsig.XMLSignature signature = sigFactory.newXMLSignature(si, ki);
            signature.sign(dsc);
 
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            String xml = out.toString();
            IOUtils.closeQuietly(out);
 
            StringBuilder env = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            env.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            env.append("<s:Body>");
            env.append("<CancelaCFD xmlns=\"http://cancelacfd.sat.gob.mx\">");
            // Removes the exact declaration string so the signed element sits directly inside
            // CancelaCFD; StringUtils.remove leaves the text unchanged when there is no exact
            // match.
            env.append(StringUtils.remove(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
            env.append("</CancelaCFD>");
            env.append("</s:Body>");
            env.append("</s:Envelope>");
 
            // Browser-like default headers plus the SOAPAction that selects the CancelaCFD
            // operation on the service.
            c = HttpClients.custom()
                .setUserAgent("Mozilla/5.0 (Windows NT 6.3; WOW64; rv:55.0) Gecko/20100101 Firefox/55.0")
                .setDefaultHeaders(Arrays.asList(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"),
                    new BasicHeader("Accept-Language", "es-MX,es-ES;q=0.8,es-AR;q=0.7,es;q=0.5,en-US;q=0.3,en;q=0.2"),
                    new BasicHeader("Accept-Encoding", "gzip, deflate"),
                    new BasicHeader("SOAPAction", "http://cancelacfd.sat.gob.mx/ICancelaCFDBinding/CancelaCFD")))
                .build();
            HttpPost post = new HttpPost("https://cancelacion.facturaelectronica.sat.gob.mx/Cancelacion/CancelaCFDService.svc");
            post.setEntity(new StringEntity(env.toString(), ContentType.create("text/xml", "UTF-8")));
            // The body is read fully, then the entity is consumed and the response closed; the
            // client itself is closed in finally.
            CloseableHttpResponse hr = c.execute(post);
            HttpEntity e = hr.getEntity();
            String response = StringUtils.trimToEmpty(EntityUtils.toString(e));
            EntityUtils.consumeQuietly(e);
            hr.close();
 
            // The reply is parsed with jsoup, and the first CancelaCFDResult element's CodEstatus
            // attribute is taken as the outcome; a missing element or attribute throws, with the
            // node (possibly null) in the message.
            Node cn = CfdiXml.parseXml(response).select("CancelaCFDResult").first();
            String statusCode = cn != null && cn.hasAttr("CodEstatus") ? cn.attr("CodEstatus") : null;
            if (statusCode == null) {
                throw new RuntimeException("Respuesta inválida: " + cn);
            }
            Map<String,String> statusMessages = new HashMap<>();
            statusMessages.put("201", "UUID Cancelado");
            statusMessages.put("202", "UUID Previamente cancelado");
            statusMessages.put("203", "UUID No encontrado o no corresponde en el emisor");
            statusMessages.put("204", "UUID No aplicable para cancelación");
            statusMessages.put("205", "UUID No existe");
            statusMessages.put("206", "UUID no corresponde a un CFDI del Sector Primario");
            statusMessages.put("301", "XML mal formado");
            statusMessages.put("302", "Sello mal formado o inválido");
            statusMessages.put("303", "Sello no corresponde al emisor");
            statusMessages.put("304", "Certificado revocado o caduco");
            statusMessages.put("305", "Certificado inválido");
            statusMessages.put("310", "Uso de certificado de e.firma inválido");
            // Both 201 (cancelled) and 202 (already cancelled) count as success, so repeating a
            // cancellation is not an error; the Event holds the local time of this check.
            if ("201".equals(statusCode) || "202".equals(statusCode)) {
                return new Event(LocalDateTime.now());
            }
            // Any other code, for example 205, throws with just the code in the message.
            throw new RuntimeException("El timbrador respondió con el código: " + statusCode);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Close failures are swallowed so they cannot replace the result or the exception
            // already in flight.
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Always throws; only cancel is supported.
     */
    @Override public Event cancelRetenciones(InvoiceNode node, String motive, String substitution, Map<String, Object> privInfo) {
        throw new RuntimeException("No implementado");
    }

    /**
     * Always throws; acknowledgments cannot be fetched through this class.
     */
    @Override public String getCancelAcuse(String uuid) {
        throw new RuntimeException("No implementado");
    }
}
