/*
 * Models the root of an account auxiliary report. It holds the header fields inherited from
 * FiscalReportBase plus request data, and owns a list of AuxiliarCuenta objects. writeXml appends
 * the root and hands each account the root element, and each account then writes its own details,
 * so one call writes the whole tree. parse takes the reverse path: it reads the root attributes
 * and builds one AuxiliarCuenta per direct Cuenta child. PREFIX is shared with the account and
 * detail classes for their tag names.
 */
package com.belnovio.aux.Aux.aux.auxiliar;

import com.belnovio.aux.Aux.base.FiscalReportBase;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

/**
 * Contabilidad electrónica 1.3
 *
 */
public class AuxiliarCuentas extends FiscalReportBase {
    /**
     * VERSION is handed to the base constructor and written as the root Version attribute. parse
     * does not read a version from the document, so a parsed object always carries this value.
     */
    public static final String VERSION = "1.3";
    public static final String PREFIX = "AuxiliarCtas";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas/AuxiliarCtas_1_3.xsd";

    /**
     * TipoSolicitud is required on both read and write, while NumOrden and NumTramite are optional
     * on both.
     */
    String tipoSolicitud;
    String numOrden;
    String numTramite;
    /**
     * Must be non-null before writeXml, which iterates it without a check. parse always sets it to
     * a new list.
     */
    List<AuxiliarCuenta> cuentas;

    public AuxiliarCuentas() {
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

    public List<AuxiliarCuenta> getCuentas() {
        return cuentas;
    }

    public void setCuentas(List<AuxiliarCuenta> cuentas) {
        this.cuentas = cuentas;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException(
                    "Elemento parent es nulo para AuxiliarCuentas13");
        }
        // Unlike the nested Cuenta and DetalleAux elements, which use plain appendElement, the
        // root is created through the base class's appendNamespaced.
        Element root = appendNamespaced(parent, PREFIX + ":AuxiliarCtas");
        writeRequiredAttr(root, "Version", getVersion());
        writeRequiredAttr(root, "RFC", getRfc());
        writeRequiredAttr(root, "Mes", getMonth());
        writeRequiredAttr(root, "Anio", getYear());
        // The required and optional calls here match those in parse attribute for attribute, so
        // changing one side means changing the other.
        writeRequiredAttr(root, "TipoSolicitud", getTipoSolicitud());
        writeOptionalAttr(root, "NumOrden", getNumOrden());
        writeOptionalAttr(root, "NumTramite", getNumTramite());
        writeOptionalAttr(root, "Sello", getSeal());
        writeOptionalAttr(root, "noCertificado", getNoCertificate());
        writeOptionalAttr(root, "Certificado", getCertificate());

        //Cuentas
        for (AuxiliarCuenta p : getCuentas()) {
            p.writeXml(root);
        }
    }

    public AuxiliarCuentas parse(Element producto) {
        // Version is not among the attributes read below, so only the header and request fields
        // come from the document.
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

        setCuentas(new ArrayList<>());
        // The child combinator limits matches to Cuenta elements directly under an AuxiliarCtas
        // element. The detail lookup in AuxiliarCuenta, by contrast, searches all descendants.
        for (Element pq : producto.select("AuxiliarCtas|AuxiliarCtas > AuxiliarCtas|Cuenta")) {
            getCuentas().add(new AuxiliarCuenta().parse(pq));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
