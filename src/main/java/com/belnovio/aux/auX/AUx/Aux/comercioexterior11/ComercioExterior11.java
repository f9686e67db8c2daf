/*
 * Holds the data of a version 1.1 foreign-trade complement and converts it to and from a jsoup
 * element tree under the cce11 prefix. writeXml appends one cce11:ComercioExterior element with
 * its attributes, then asks the emisor, each propietario, the receptor, each destinatario and,
 * inside a cce11:Mercancias wrapper, each mercancia to append itself. parse walks the same
 * structure in reverse, selecting prefixed tags and building a fresh child object for each match.
 * All attribute values are kept as strings, and child lists stay null until a setter supplies one
 * or parse finds the matching elements (for mercancias, the wrapper).
 */
package com.belnovio.aux.auX.AUx.Aux.comercioexterior11;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 VERSION 1.1
 * require namespace 'http://www.sat.gob.mx/ComercioExterior11'
 * require schemaLocation 'http://www.sat.gob.mx/sitio_internet/cfd/ComercioExterior11/ComercioExterior11.xsd'
 */
public class ComercioExterior11 extends VersionedElement {

    /**
     * Handed to the superclass by the constructor and read back through getVersion() in writeXml;
     * parse reads no Version attribute from the input.
     */
    public static final String VERSION = "1.1";
    /**
     * writeXml and parse spell 'cce11' out in their tag names and selectors instead of using this
     * constant, so a change here must be repeated in both.
     */
    public static final String PREFIX = "cce11";
    public static final String NAMESPACE = "http://www.sat.gob.mx/ComercioExterior11";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/ComercioExterior11/ComercioExterior11.xsd";

    /**
     * Scalar attributes are stored exactly as the strings given or read, with no number or
     * catalogue checks in this class; tipoOperacion is the only one of them handled as required in
     * both writeXml and parse.
     */
    String motivoTraslado;
    String tipoOperacion;
    String claveDePedimento;
    String certificadoOrigen;
    String numCertificadoOrigen;
    String numeroExportadorConfiable;
    String incoterm;
    String subdivision;
    String observaciones;
    String tipoCambioUsd;
    String totalUsd;
    /**
     * Each child object appends its own element in writeXml, so this class decides only the order
     * and nesting of children.
     */
    EmisorCce11 emisor;
    /**
     * Propietarios and destinatarios are written as repeated direct children of the complement,
     * with no wrapper element, unlike mercancias.
     */
    List<PropietarioCce11> propietarios;
    ReceptorCce11 receptor;
    List<DestinatarioCce11> destinatarios;
    /**
     * Written inside a single cce11:Mercancias element; an empty but non-null list still produces
     * that wrapper with no children.
     */
    List<MercanciaCce11> mercancias;

    public ComercioExterior11() {
        super(VERSION);
    }

    public String getMotivoTraslado() {
        return this.motivoTraslado;
    }

    public void setMotivoTraslado(String motivoTraslado) {
        this.motivoTraslado = motivoTraslado;
    }

    public String getTipoOperacion() {
        return this.tipoOperacion;
    }

    public void setTipoOperacion(String s) {
        tipoOperacion = s;
    }

    public String getClaveDePedimento() {
        return this.claveDePedimento;
    }

    public void setClaveDePedimento(String claveDePedimento) {
        this.claveDePedimento = claveDePedimento;
    }

    public String getCertificadoOrigen() {
        return this.certificadoOrigen;
    }

    public void setCertificadoOrigen(String certificadoOrigen) {
        this.certificadoOrigen = certificadoOrigen;
    }

    public String getNumCertificadoOrigen() {
        return this.numCertificadoOrigen;
    }

    public void setNumCertificadoOrigen(String numCertificadoOrigen) {
        this.numCertificadoOrigen = numCertificadoOrigen;
    }

    public String getNumeroExportadorConfiable() {
        return this.numeroExportadorConfiable;
    }

    public void setNumeroExportadorConfiable(String numeroExportadorConfiable) {
        this.numeroExportadorConfiable = numeroExportadorConfiable;
    }

    public String getIncoterm() {
        return incoterm;
    }

    public void setIncoterm(String incoterm) {
        this.incoterm = incoterm;
    }

    public String getSubdivision() {
        return this.subdivision;
    }

    public void setSubdivision(String subdivision) {
        this.subdivision = subdivision;
    }

    public String getObservaciones() {
        return this.observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getTipoCambioUsd() {
        return this.tipoCambioUsd;
    }

    public void setTipoCambioUsd(String tipoCambioUsd) {
        this.tipoCambioUsd = tipoCambioUsd;
    }

    public String getTotalUsd() {
        return this.totalUsd;
    }

    public void setTotalUsd(String totalUsd) {
        this.totalUsd = totalUsd;
    }

    public EmisorCce11 getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorCce11 emisor) {
        this.emisor = emisor;
    }

    public List<PropietarioCce11> getPropietarios() {
        return propietarios;
    }

    public void setPropietarios(List<PropietarioCce11> propietarios) {
        this.propietarios = propietarios;
    }

    public ReceptorCce11 getReceptor() {
        return this.receptor;
    }

    public void setReceptor(ReceptorCce11 receptor) {
        this.receptor = receptor;
    }

    public List<DestinatarioCce11> getDestinatarios() {
        return destinatarios;
    }

    public void setDestinatarios(List<DestinatarioCce11> destinatarios) {
        this.destinatarios = destinatarios;
    }

    public List<MercanciaCce11> getMercancias() {
        return this.mercancias;
    }

    public void setMercancias(List<MercanciaCce11> mercancias) {
        this.mercancias = mercancias;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent is rejected before anything is appended, so this failure leaves no partial
        // element behind.
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para ComercioExterior11");

        // The new element goes after parent's existing children; calling writeXml twice on the
        // same parent adds two complements.
        var eComercioExterior = parent.appendElement("cce11:ComercioExterior");

        // Only Version and TipoOperacion go through writeRequiredAttr; every other attribute uses
        // the optional helper, in this fixed order.
        writeRequiredAttr(eComercioExterior, "Version", getVersion());
        writeOptionalAttr(eComercioExterior, "MotivoTraslado", getMotivoTraslado());
        writeRequiredAttr(eComercioExterior, "TipoOperacion", getTipoOperacion());
        writeOptionalAttr(eComercioExterior, "ClaveDePedimento", getClaveDePedimento());
        writeOptionalAttr(eComercioExterior, "CertificadoOrigen", getCertificadoOrigen());
        writeOptionalAttr(eComercioExterior, "NumCertificadoOrigen", getNumCertificadoOrigen());
        writeOptionalAttr(eComercioExterior, "NumeroExportadorConfiable", getNumeroExportadorConfiable());
        writeOptionalAttr(eComercioExterior, "Incoterm", getIncoterm());
        writeOptionalAttr(eComercioExterior, "Subdivision", getSubdivision());

        writeOptionalAttr(eComercioExterior, "Observaciones", getObservaciones());
        writeOptionalAttr(eComercioExterior, "TipoCambioUSD", getTipoCambioUsd());
        writeOptionalAttr(eComercioExterior, "TotalUSD", getTotalUsd());

        // Children are appended in a fixed order (emisor, propietarios, receptor, destinatarios,
        // mercancias) whatever order the setters were called in; a null single child or null list
        // is left out.
        if (getEmisor() != null) {
            getEmisor().writeXml(eComercioExterior);
        }

        if (getPropietarios() != null) {

            for (var propietario : getPropietarios()) {
                propietario.writeXml(eComercioExterior);
            }
        }

        if (getReceptor() != null) {
            getReceptor().writeXml(eComercioExterior);
        }

        if (getDestinatarios() != null) {

            for (var destinatario : getDestinatarios()) {
                destinatario.writeXml(eComercioExterior);
            }
        }

        if (getMercancias() != null) {
            // Example: a list of two MercanciaCce11 yields one cce11:Mercancias holding two
            // cce11:Mercancia elements, because each item appends to eMercancias rather than to
            // the complement.
            var eMercancias = eComercioExterior.appendElement("cce11:Mercancias");

            for (var mercancia : getMercancias()) {
                mercancia.writeXml(eMercancias);
            }
        }

    }

    /**
     * Fills this instance from a cce11:ComercioExterior element and returns it. Child objects and
     * lists are replaced only when matching elements are found, so reusing an instance for a
     * second parse keeps earlier children that the new input lacks.
     */
    public ComercioExterior11 parse(Element parent) {
        this.setMotivoTraslado(readOptionalAttr(parent, "MotivoTraslado"));
        // TipoOperacion is the one attribute read with readRequiredAttr, matching how writeXml
        // treats it.
        this.setTipoOperacion(readRequiredAttr(parent, "TipoOperacion"));
        this.setClaveDePedimento(readOptionalAttr(parent, "ClaveDePedimento"));
        this.setCertificadoOrigen(readOptionalAttr(parent, "CertificadoOrigen"));
        this.setNumCertificadoOrigen(readOptionalAttr(parent, "NumCertificadoOrigen"));
        this.setNumeroExportadorConfiable(readOptionalAttr(parent, "NumeroExportadorConfiable"));
        this.setIncoterm(readOptionalAttr(parent, "Incoterm"));
        this.setSubdivision(readOptionalAttr(parent, "Subdivision"));
        this.setObservaciones(readOptionalAttr(parent, "Observaciones"));
        this.setTipoCambioUsd(readOptionalAttr(parent, "TipoCambioUSD"));
        this.setTotalUsd(readOptionalAttr(parent, "TotalUSD"));

        // jsoup's ns|tag selector matches the literal prefix in the tag name and searches all
        // descendants, so the first cce11:Emisor found is used and children written under any
        // other prefix are not matched.
        var eEmisor = parent.select("cce11|Emisor").first();

        if (eEmisor != null) {
            setEmisor(new EmisorCce11().parse(eEmisor));
        }

        // Every cce11:Propietario below parent is collected in document order; when there are none
        // the field is left as it was, null on a fresh instance, and writeXml then writes no
        // propietario.
        Elements ePropietarios = parent.select("cce11|Propietario");

        if (ePropietarios.size() > 0) {
            setPropietarios(new ArrayList<>());

            for (int i = 0; i < ePropietarios.size(); i++) {
                var ePropietario = ePropietarios.get(i);
                getPropietarios().add(new PropietarioCce11().parse(ePropietario));
            }
        }
        
        var eReceptor = parent.select("cce11|Receptor").first();

        if (eReceptor != null) {
            setReceptor(new ReceptorCce11().parse(eReceptor));
        }

        // Same pattern as propietarios: one DestinatarioCce11 per matching element, in document
        // order.
        Elements eDestinatarios = parent.select("cce11|Destinatario");

        if (eDestinatarios.size() > 0) {
            setDestinatarios(new ArrayList<>());

            for (int i = 0; i < eDestinatarios.size(); i++) {
                var eDestinatario = eDestinatarios.get(i);
                getDestinatarios().add(new DestinatarioCce11().parse(eDestinatario));
            }
        }

        // Mercancia elements are looked up only inside the first cce11:Mercancias wrapper; a
        // wrapper with no children gives an empty list, which writeXml turns back into an empty
        // wrapper.
        var eMercancias = parent.select("cce11|Mercancias").first();

        if (eMercancias != null) {
            setMercancias(new ArrayList<>());

            Elements eMercancia = eMercancias.select("cce11|Mercancia");

            for (int i = 0; i < eMercancia.size(); i++) {
                var eDetalleMercancia = eMercancia.get(i);
                getMercancias().add(new MercanciaCce11().parse(eDetalleMercancia));
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element e) {
        // The XmlReadable entry point parses into this same instance rather than a new one.
        return this.parse(e);
    }
}
