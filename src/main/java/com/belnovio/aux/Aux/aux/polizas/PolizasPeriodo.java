/*
 * Models the root Polizas element of a period report. Header fields come from FiscalReportBase,
 * request data is held here, and each entry is a Poliza object. writeXml appends a PLZ:Polizas
 * root, writes its attributes and hands each Poliza the root to write itself under. parse reads
 * the same attributes and builds one Poliza per direct Poliza child. PREFIX is also used by
 * PolizasTransferencia for its tag name.
 */
package com.belnovio.aux.Aux.aux.polizas;

import com.belnovio.aux.Aux.base.FiscalReportBase;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

/**
 * Contabilidad electrónica 1.3
 *
 */
public class PolizasPeriodo extends FiscalReportBase {
    public static final String VERSION = "1.3";
    /**
     * Written tags are built from this constant, but the parse selector spells PLZ literally, so
     * the two must be kept in step.
     */
    public static final String PREFIX = "PLZ";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo/PolizasPeriodo_1_3.xsd";

    String tipoSolicitud;
    String numOrden;
    String numTramite;
    /**
     * Must be non-null before writeXml. parse always replaces it with a new list, so a second
     * parse keeps no earlier entries.
     */
    List<Poliza> polizas;

    public PolizasPeriodo() {
        super(VERSION);
    }

    public String getTipoSolicitud() {
        return tipoSolicitud;
    }

    public void setTipoSolicitud(String tipoSolicitud) {
        this.tipoSolicitud = tipoSolicitud;
    }

    public String getNumOrden() {
        return numOrden;
    }

    public void setNumOrden(String numOrden) {
        this.numOrden = numOrden;
    }

    public String getNumTramite() {
        return numTramite;
    }

    public void setNumTramite(String numTramite) {
        this.numTramite = numTramite;
    }

    public List<Poliza> getPolizas() {
        return polizas;
    }

    public void setPolizas(List<Poliza> polizas) {
        this.polizas = polizas;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException(
                    "Elemento parent es nulo para Polizas13");
        }
        Element root = appendNamespaced(parent, PREFIX + ":Polizas");

        // Version is the value given to the constructor, since parse does not read one from the
        // document.
        writeRequiredAttr(root, "Version", getVersion());
        writeRequiredAttr(root, "RFC", getRfc());
        writeRequiredAttr(root, "Mes", getMonth());
        writeRequiredAttr(root, "Anio", getYear());
        // TipoSolicitud is required here and in parse, while the remaining request and signature
        // attributes are optional on both sides.
        writeRequiredAttr(root, "TipoSolicitud", getTipoSolicitud());
        writeOptionalAttr(root, "NumOrden", getNumOrden());
        writeOptionalAttr(root, "NumTramite", getNumTramite());
        writeOptionalAttr(root, "Sello", getSeal());
        writeOptionalAttr(root, "noCertificado", getNoCertificate());
        writeOptionalAttr(root, "Certificado", getCertificate());

        //Polizas
        for (Poliza p : getPolizas()) {
            p.writeXml(root);
        }
    }

    public PolizasPeriodo parse(Element producto) {
        readNamespaces(producto);

        setRfc(readRequiredAttr(producto, "RFC"));
        setMonth(readRequiredAttr(producto, "Mes"));
        setYear(readRequiredAttr(producto, "Anio"));
        setTipoSolicitud(readRequiredAttr(producto, "TipoSolicitud"));
        setNumOrden(readOptionalAttr(producto, "NumOrden"));
        setNumTramite(readOptionalAttr(producto, "NumTramite"));
        setSeal(readOptionalAttr(producto, "Sello"));
        setNoCertificate(readOptionalAttr(producto, "noCertificado"));
        setCertificate(readOptionalAttr(producto, "Certificado"));

        setPolizas(new ArrayList<>());
        // Only direct children are matched. A Poliza element nested deeper, or under a different
        // parent tag, is skipped.
        for (Element pq : producto.select("PLZ|Polizas > PLZ|Poliza")) {
            getPolizas().add(new Poliza().parse(pq));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
