/*
 * Asks the remote CFDI query service for an invoice's current state. It builds a SOAP Consulta
 * envelope holding the invoice's printed expression, posts it, and reads Estado and
 * EstatusCancelacion from the reply's ConsultaResult element. The returned Settings carries the
 * Estado text, except that an EstatusCancelacion of "En proceso" replaces it with "En Proceso". A
 * transport failure or a missing element throws RuntimeException.
 */
package com.belnovio.cfdi.sat;

import com.belnovio.aux.dispatch.Mapper;
import com.belnovio.aux.dispatch.Settings;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;

import java.io.IOException;
import java.util.Arrays;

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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class CfdiStatusQuery implements Mapper {

    @Override
    public Settings queryStatus(NodeAccessors cfdi) {
        Document doc = CfdiXml.newDocument();
        // Pretty printing is off so no whitespace is added around the expression text sent to the
        // service.
        doc.outputSettings(new Document.OutputSettings().prettyPrint(false));
        // Each appendElement nests under the previous one, giving Envelope > Body > Consulta >
        // expresionImpresa.
        doc.appendElement("s:Envelope")
            .attr("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/")
            .appendElement("s:Body")
            .appendElement("Consulta")
            .attr("xmlns", "http://tempuri.org/")
            .appendElement("expresionImpresa")
            .text(ConstantsHolder.printedExpression(cfdi));
        String response;
        // Built outside the try and closed in finally, where close errors are ignored.
        CloseableHttpClient c = HttpClients.custom()
            .setUserAgent("Mozilla/5.0 (Windows NT 6.3; WOW64; rv:55.0) Gecko/20100101 Firefox/55.0")
            .setDefaultHeaders(Arrays.asList(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"),
                new BasicHeader("Accept-Language", "es-MX,es-ES;q=0.8,es-AR;q=0.7,es;q=0.5,en-US;q=0.3,en;q=0.2"),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("SOAPAction", "http://tempuri.org/IConsultaCFDIService/Consulta")))
            .build();
 
        HttpPost post = new HttpPost("https://consultaqr.facturaelectronica.sat.gob.mx/ConsultaCFDIService.svc");
        post.setEntity(new StringEntity(doc.toString(), ContentType.create("text/xml", "utf-8")));
        try {
            CloseableHttpResponse hr = c.execute(post);
            HttpEntity e = hr.getEntity();
            response = StringUtils.trimToEmpty(EntityUtils.toString(e));
            EntityUtils.consumeQuietly(e);
            hr.close();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            try {
                c.close();
            } catch (IOException ex) {
                // ignore
            }
        }
 
        // Parsing happens after the client is closed; from here on only the response text is used.
        Document doc2 = CfdiXml.parseXml(response);
        Element e = doc2.select("ConsultaResult").first();
        if (e == null) {
            throw new RuntimeException("Respuesta inválida del servicio de validación del SAT: " + response);
        }
        // In jsoup the a|Estado selector matches an element named a:Estado, so the reply must use
        // that exact prefix or this check throws.
        Element e2 = e.select("a|Estado").first();
        if (e2 == null) {
            throw new RuntimeException("Respuesta inválida del servicio de validación del SAT: " + response);
        }
        String status = e2.text().trim();
        e2 = e.select("a|EstatusCancelacion").first();
        if (e2 == null) {
            throw new RuntimeException("Respuesta inválida del servicio de validación del SAT: " + response);
        }
        String st = e2.text().trim();
        // If EstatusCancelacion reads "En proceso", the result is "En Proceso" whatever Estado
        // said; for any other value Estado is returned unchanged.
        if ("En proceso".equals(st)) {
            status = "En Proceso";
        }
        return new Settings(status);
    }
}
