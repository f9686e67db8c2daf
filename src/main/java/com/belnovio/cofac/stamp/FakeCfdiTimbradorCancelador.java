package com.belnovio.cofac.stamp;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.aux.dispatch.Event;
import com.belnovio.aux.dispatch.Processor;
import com.belnovio.aux.dispatch.Responder;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.cfdi.timbre.TimbreFiscalDigital11;
import com.belnovio.cofac.report.CatalogoDao;

import java.security.PrivateKey;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stamps and cancels CFDIs without a PAC. Stamps carry UUIDs that start with "AAAAAAAA", and only
 * UUIDs with that prefix can be cancelled.
 */
public class FakeCfdiTimbradorCancelador implements Responder, Processor {

    @Autowired
    private CatalogoDao uuidRegistry;

    /**
     * Builds a signed TimbreFiscalDigital 1.1 for an unstamped invoice. The stamp is returned, not
     * attached, and the invoice only gains the tfd namespace.
     */
    @Override
    public VersionedComplement stamp(NodeAccessors invoice, Map<String, Object> resource) {

        // Stamping twice is refused, so a complement that already holds a timbre throws.
        if (invoice.getComplement() != null && invoice.getComplement().getTimbre() != null) {
            throw new RuntimeException("El CFDI indicado ya fué timbrado");
        }

        // Asginamos manualmente el UUID para que sea diferente al UUID real de PACs
        // Así podemos validar que sea fake y no permitir invocar procesos sobre UUIDs
        // Reales de clientes
        String uuid;
        // Replaces the first 8 hex digits and keeps the 36-character shape, so "1B4E28BA-2FA1-..."
        // becomes "AAAAAAAA-2FA1-...". The loop repeats until the registry has no record under
        // that key.
        do {
            uuid = UUID.randomUUID().toString().toUpperCase();
            String afterEight = StringUtils.substring(uuid, 8);
            uuid = "AAAAAAAA" + afterEight;
            if (uuidRegistry.existePorClaveAlterna(uuid)) {
                uuid = null;
            }
        } while (uuid == null);

        // Throws ClassCastException if the "pkey" entry holds anything other than a PrivateKey.
        PrivateKey pKey = (PrivateKey) resource.get("pkey");

        TimbreFiscalDigital11 tfd = new TimbreFiscalDigital11();
        tfd.addNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
                "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
        tfd.setUuid(uuid);
        tfd.setFechaTimbrado(ConstantsHolder.formatTimestamp(new Date(), null));
        // The provider RFC and the certificate number are taken from the invoice itself.
        tfd.setRfcProvCertif(invoice.getEmisor().getRfc());
        tfd.setLeyenda(null);
        tfd.setSelloCFD(invoice.getSello());
        tfd.setNoCertificadoSAT(invoice.getNoCertificado());
        // SelloSAT stays empty while the original chain is built and is filled with the signature
        // right after.
        tfd.setSelloSAT("");

        String cadenaOriginalTfd = CfdiXml.cadenaOriginalTfd(tfd);
        String selloTfd = CertificateUtils.signSha256(cadenaOriginalTfd, pKey);
        tfd.setSelloSAT(selloTfd);
        // Asegurar que los namespaces del Timbre Fiscal Digital están registrados
        // en el comprobante
        invoice.addNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
                "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");

        return tfd;

    }

    /**
     * Stamping from XML text is not offered here and always throws.
     */
    @Override
    public VersionedComplement stampXml(String version, String xml, Map<String, Object> resource) {
        throw new RuntimeException("Not supported");
    }

    /**
     * Same steps as stamp, for an InvoiceNode. Keep both methods in step.
     */
    @Override
    public VersionedComplement stampRetenciones(InvoiceNode invoice, Map<String, Object> resource) {

        if (invoice.getComplement() != null && invoice.getComplement().getTimbre() != null) {
            throw new RuntimeException("El CFDI indicado ya fué timbrado");
        }

        // Asginamos manualmente el UUID para que sea diferente al UUID real de PACs
        // Así podemos validar que sea fake y no permitir invocar procesos sobre UUIDs
        // Reales de clientes
        String uuid;
        do {
            uuid = UUID.randomUUID().toString().toUpperCase();
            String afterEight = StringUtils.substring(uuid, 8);
            uuid = "AAAAAAAA" + afterEight;
            if (uuidRegistry.existePorClaveAlterna(uuid)) {
                uuid = null;
            }
        } while (uuid == null);

        PrivateKey pKey = (PrivateKey) resource.get("pkey");

        TimbreFiscalDigital11 tfd = new TimbreFiscalDigital11();
        tfd.addNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
                "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
        tfd.setUuid(uuid);
        tfd.setFechaTimbrado(ConstantsHolder.formatTimestamp(new Date(), null));
        tfd.setRfcProvCertif(invoice.getEmisor().getRfc());
        tfd.setLeyenda(null);
        tfd.setSelloCFD(invoice.getSello());
        tfd.setNoCertificadoSAT(invoice.getNoCertificado());
        tfd.setSelloSAT("");

        String cadenaOriginalTfd = CfdiXml.cadenaOriginalTfd(tfd);
        String selloTfd = CertificateUtils.signSha256(cadenaOriginalTfd, pKey);
        tfd.setSelloSAT(selloTfd);
        // Asegurar que los namespaces del Timbre Fiscal Digital están registrados
        // en el comprobante
        invoice.addNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
                "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");

        return tfd;

    }

    @Override
    public VersionedComplement stampRetencionesXml(String version, String xml, Map<String, Object> resource) {
        throw new RuntimeException("Not supported");
    }

    /**
     * Cancels without any external call. The invoice needs a timbre whose UUID has the fake
     * prefix, otherwise this throws. reason, folioSustitucion and resource are ignored.
     */
    @Override
    public Event cancel(NodeAccessors invoice, String reason, String folioSustitucion, Map<String, Object> resource) {
        if (invoice.getComplement() == null || invoice.getComplement().getTimbre() == null) {
            throw new RuntimeException("El CFDI indicado no ha sido timbrado");
        }
        // The prefix match is case-sensitive, and stamp always produces upper case.
        if (!invoice.getComplement().getTimbre().getUuid().startsWith("AAAAAAAA")) {
            throw new RuntimeException("El UUID que está intentando cancelar no es falso");
        }
        return new Event(LocalDateTime.now());
    }

    /**
     * Same checks as cancel, for an InvoiceNode.
     */
    @Override
    public Event cancelRetenciones(InvoiceNode invoice, String reason, String folioSustitucion, Map<String, Object> resource) {
        if (invoice.getComplement() == null || invoice.getComplement().getTimbre() == null) {
            throw new RuntimeException("El CFDI indicado no ha sido timbrado");
        }
        if (!invoice.getComplement().getTimbre().getUuid().startsWith("AAAAAAAA")) {
            throw new RuntimeException("El UUID que está intentando cancelar no es falso");
        }
        return new Event(LocalDateTime.now());
    }

    @Override
    public String getCancelAcuse(String uuid) {
        throw new RuntimeException("Pendiente de Implementar");
    }

}
