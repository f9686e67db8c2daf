/*
 * Holds the attributes and child nodes of a version 3.2 comprobante and converts them to and from
 * a jsoup element tree. parse reads the root attributes, then Emisor, Receptor, the Concepto list
 * and the optional Impuestos and Complemento nodes, and fills this instance; writeXml appends a
 * new cfdi:Comprobante under a given parent and writes the same data back. readXml delegates to
 * parse, and the TaxBaseNode overrides expose this version's fields under the base class's names,
 * such as formaDePago as getFormaPago. Emisor, receptor and the conceptos list must be set, by
 * parse or the setters, before writeXml is called.
 */
package com.belnovio.cfdi.complemento;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.auX.AUx.impuestos.Addenda;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseDetail;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.aux.base.ChildrenHolder;
import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

/**
 * Root node of a version 3.2 document, cfdi:Comprobante, with its namespace and schema location as
 * constants. Children are written in the order Emisor, Receptor, Conceptos, Impuestos,
 * Complemento.
 */
public class ComprobanteCFDI32 extends TaxBaseNode {
    public static final String VERSION = "3.2";
    /**
     * writeXml and parse spell the "cfdi" prefix directly in element names and selectors rather
     * than reading PREFIX, so a change here must be repeated by hand in both methods.
     */
    public static final String PREFIX = "cfdi";
    public static final String NAMESPACE = "http://www.sat.gob.mx/cfd/3";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv32.xsd";

    /**
     * Every attribute is held as a String with no number or date parsing, so amounts such as
     * subTotal and total are written back exactly as stored. After parse, a null optional field
     * means the attribute was absent or blank.
     */
    String serie;
    String folio;
    String fecha;
    String sello;
    String formaDePago;
    String noCertificado;
    String certificado;
    String condicionesDePago;
    String subTotal;
    String descuento;
    String motivoDescuento;
    String tipoCambio;
    String moneda;
    String total;
    String tipoDeComprobante;
    String metodoDePago;
    String lugarExpedicion;
    String numCtaPago;
    String folioFiscalOrig;
    String serieFolioFiscalOrig;
    String fechaFolioFiscalOrig;
    String montoFolioFiscalOrig;
    /**
     * Child nodes. emisor, receptor and conceptos are needed by writeXml, while impuestos and
     * complemento may stay null and are then left out of the output.
     */
    EmisorCFDI emisor;
    ReceptorCFDI receptor;
    List<ConceptoCFDI> conceptos;
    ImpuestosCFDI impuestos;
    ComplementoCFDI complemento;

    /**
     * The version passed up is the same "3.2" as VERSION. writeXml emits it through getVersion().
     */
    public ComprobanteCFDI32() {
        super("3.2");
    }


    @Override
    public String getSerie() {
        return this.serie;
    }

    public void setSerie(final String serie) {
        this.serie = serie;
    }

    @Override
    public String getFolio() {
        return this.folio;
    }

    public void setFolio(final String s) {
        this.folio = s;
    }

    @Override
    public String getFecha() {
        return this.fecha;
    }

    public void setFecha(final String fecha) {
        this.fecha = fecha;
    }

    @Override
    public String getSello() {
        return this.sello;
    }

    public void setSello(final String s) {
        this.sello = s;
    }

    public String getFormaDePago() {
        return this.formaDePago;
    }

    /**
     * Maps the 3.2 attribute formaDePago onto the base class's generic getFormaPago, so shared
     * code reads it without knowing this version.
     */
    @Override
    public String getFormaPago() {
        return getFormaDePago();
    }

    public void setFormaDePago(final String formaDePago) {
        this.formaDePago = formaDePago;
    }

    @Override
    public String getNoCertificado() {
        return this.noCertificado;
    }

    public void setNoCertificado(final String s) {
        this.noCertificado = s;
    }

    @Override
    public String getCertificado() {
        return this.certificado;
    }

    public void setCertificado(final String certificado) {
        this.certificado = certificado;
    }

    @Override
    public String getCondicionesDePago() {
        return this.condicionesDePago;
    }

    public void setCondicionesDePago(final String s) {
        this.condicionesDePago = s;
    }

    @Override
    public String getSubTotal() {
        return this.subTotal;
    }

    public void setSubTotal(final String subTotal) {
        this.subTotal = subTotal;
    }

    @Override
    public String getDescuento() {
        return this.descuento;
    }

    public void setDescuento(final String s) {
        this.descuento = s;
    }

    public String getMotivoDescuento() {
        return this.motivoDescuento;
    }

    public void setMotivoDescuento(final String s) {
        this.motivoDescuento = s;
    }

    @Override
    public String getTipoCambio() {
        return this.tipoCambio;
    }

    public void setTipoCambio(final String tipoCambio) {
        this.tipoCambio = tipoCambio;
    }

    @Override
    public String getMoneda() {
        return this.moneda;
    }

    public void setMoneda(final String s) {
        this.moneda = s;
    }

    @Override
    public String getTotal() {
        return this.total;
    }

    public void setTotal(final String total) {
        this.total = total;
    }

    @Override
    public String getTipoDeComprobante() {
        return this.tipoDeComprobante;
    }

    public void setTipoDeComprobante(final String s) {
        this.tipoDeComprobante = s;
    }

    public String getMetodoDePago() {
        return this.metodoDePago;
    }

    /**
     * Same mapping as getFormaPago: the 3.2 name metodoDePago is exposed as the base class's
     * getMetodoPago.
     */
    @Override
    public String getMetodoPago() {
        return getMetodoDePago();
    }

    public void setMetodoDePago(final String metodoDePago) {
        this.metodoDePago = metodoDePago;
    }

    @Override
    public String getLugarExpedicion() {
        return this.lugarExpedicion;
    }

    public void setLugarExpedicion(final String s) {
        this.lugarExpedicion = s;
    }

    /**
     * NumCtaPago and the four folio fiscal original fields have no base-class override, so code
     * that only sees a TaxBaseNode cannot reach them.
     */
    public String getNumCtaPago() {
        return this.numCtaPago;
    }

    public void setNumCtaPago(final String numCtaPago) {
        this.numCtaPago = numCtaPago;
    }

    public String getFolioFiscalOrig() {
        return this.folioFiscalOrig;
    }

    public void setFolioFiscalOrig(final String s) {
        this.folioFiscalOrig = s;
    }

    public String getSerieFolioFiscalOrig() {
        return this.serieFolioFiscalOrig;
    }

    public void setSerieFolioFiscalOrig(final String serieFolioFiscalOrig) {
        this.serieFolioFiscalOrig = serieFolioFiscalOrig;
    }

    public String getFechaFolioFiscalOrig() {
        return this.fechaFolioFiscalOrig;
    }

    public void setFechaFolioFiscalOrig(final String s) {
        this.fechaFolioFiscalOrig = s;
    }

    public String getMontoFolioFiscalOrig() {
        return this.montoFolioFiscalOrig;
    }

    public void setMontoFolioFiscalOrig(final String montoFolioFiscalOrig) {
        this.montoFolioFiscalOrig = montoFolioFiscalOrig;
    }

    public EmisorCFDI getEmisor() {
        return this.emisor;
    }

    public void setEmisor(final EmisorCFDI emisor) {
        this.emisor = emisor;
    }

    public ReceptorCFDI getReceptor() {
        return this.receptor;
    }

    public void setReceptor(final ReceptorCFDI receptor) {
        this.receptor = receptor;
    }

    /**
     * Returns the held list itself, so elements added through it are written by writeXml. parse
     * adds each parsed concepto to this list after installing a new one.
     */
    public List<ConceptoCFDI> getConceptos() {
        return this.conceptos;
    }

    /**
     * The list reference is stored as given, and writeXml loops over this field directly. A null
     * list makes writeXml throw when it reaches the Conceptos loop.
     */
    public void setConceptos(final List<ConceptoCFDI> conceptos) {
        this.conceptos = conceptos;
    }

    public ImpuestosCFDI getImpuestos() {
        return this.impuestos;
    }

    public void setImpuestos(final ImpuestosCFDI impuestos) {
        this.impuestos = impuestos;
    }

    public ComplementoCFDI getComplemento() {
        return this.complemento;
    }

    public void setComplemento(final ComplementoCFDI complemento) {
        this.complemento = complemento;
    }

    /**
     * No addenda is held at this version. This always returns null, and so does getAddendaNode.
     */
    public Addenda getAddenda() {
        return null;
    }


    @Override
    public ComplementBase getComplement() {
        // Exposes complemento as a ComplementBase for generic code. It is null when no
        // cfdi:Complemento was parsed or set.
        return this.getComplemento();
    }

    @Override
    public ChildrenHolder getAddendaNode() {
        return this.getAddenda();
    }

    /**
     * getEmisorDetail and getEmisorNode both return the same emisor instance.
     */
    @Override
    public TaxBaseDetail getEmisorDetail() {
        return this.getEmisor();
    }

    @Override
    public PairNode getReceptorNode() {
        return this.getReceptor();
    }

    @Override
    public PairNode getEmisorNode() {
        return this.getEmisor();
    }

    @Override
    public void writeXml(final Element element) {
        // Fails before anything is appended, so a null parent never leaves a half-written tree.
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para ComprobanteCFDI32");
        }
        // All attributes and children below are attached to this new child, not to the parent that
        // was passed in.
        final Element comprobante = this.appendNamespaced(element, "cfdi:Comprobante");
        // Attribute names are case-sensitive and mixed. TipoCambio, Moneda, LugarExpedicion,
        // NumCtaPago and MontoFolioFiscalOrig are capitalised, and the rest are not. parse reads
        // the same spellings, so change both together.
        this.writeRequiredAttr(comprobante, "version", this.getVersion());
        this.writeOptionalAttr(comprobante, "serie", this.getSerie());
        this.writeOptionalAttr(comprobante, "folio", this.getFolio());
        this.writeRequiredAttr(comprobante, "fecha", this.getFecha());
        this.writeOptionalAttr(comprobante, "sello", this.getSello());
        this.writeRequiredAttr(comprobante, "formaDePago", this.getFormaDePago());
        this.writeRequiredAttr(comprobante, "noCertificado", this.getNoCertificado());
        this.writeRequiredAttr(comprobante, "certificado", this.getCertificado());
        this.writeOptionalAttr(comprobante, "condicionesDePago", this.getCondicionesDePago());
        this.writeRequiredAttr(comprobante, "subTotal", this.getSubTotal());
        this.writeOptionalAttr(comprobante, "descuento", this.getDescuento());
        this.writeOptionalAttr(comprobante, "motivoDescuento", this.getMotivoDescuento());
        this.writeOptionalAttr(comprobante, "TipoCambio", this.getTipoCambio());
        this.writeOptionalAttr(comprobante, "Moneda", this.getMoneda());
        this.writeRequiredAttr(comprobante, "total", this.getTotal());
        this.writeRequiredAttr(comprobante, "tipoDeComprobante", this.getTipoDeComprobante());
        this.writeRequiredAttr(comprobante, "metodoDePago", this.getMetodoDePago());
        this.writeRequiredAttr(comprobante, "LugarExpedicion", this.getLugarExpedicion());
        this.writeOptionalAttr(comprobante, "NumCtaPago", this.getNumCtaPago());
        this.writeOptionalAttr(comprobante, "folioFiscalOrig", this.getFolioFiscalOrig());
        this.writeOptionalAttr(comprobante, "serieFolioFiscalOrig", this.getSerieFolioFiscalOrig());
        this.writeOptionalAttr(comprobante, "fechaFolioFiscalOrig", this.getFechaFolioFiscalOrig());
        this.writeOptionalAttr(comprobante, "MontoFolioFiscalOrig", this.getMontoFolioFiscalOrig());
        // Emisor, receptor and conceptos must be set before writing. A null one throws
        // NullPointerException here or in the loop below.
        this.getEmisor().writeXml(comprobante);
        this.getReceptor().writeXml(comprobante);
        // write conceptos
        final Element conceptosElement = comprobante.appendElement("cfdi:Conceptos");
        for (final ConceptoCFDI concepto : this.conceptos) {
            concepto.writeXml(conceptosElement);
        }
        // A null impuestos is skipped, so a comprobante parsed without cfdi:Impuestos is written
        // back without it.
        if (this.getImpuestos() != null) {
            this.getImpuestos().writeXml(comprobante);
        }
        if (this.getComplemento() != null) {
            this.getComplemento().writeXml(comprobante);
        }
    }

    /**
     * Fills this instance in place and returns it. Every attribute field is overwritten, but
     * impuestos and complemento are set only when their elements exist, so parsing into a reused
     * instance can keep values from an earlier call.
     */
    public ComprobanteCFDI32 parse(final Element element) {
        this.readNamespaces(element);
        // Optional attributes are trimmed to null, so a blank value counts as absent. subTotal and
        // total are trimmed to empty. The other required attributes are kept exactly as read, and
        // a missing one gives an empty string.
        this.setSerie(StringUtils.trimToNull(element.attr("serie")));
        this.setFolio(StringUtils.trimToNull(element.attr("folio")));
        this.setFecha(element.attr("fecha"));
        this.setSello(element.attr("sello"));
        this.setFormaDePago(element.attr("formaDePago"));
        this.setNoCertificado(element.attr("noCertificado"));
        this.setCertificado(element.attr("certificado"));
        this.setCondicionesDePago(StringUtils.trimToNull(element.attr("condicionesDePago")));
        // A subTotal of " 100.00 " is stored as "100.00", and a missing one as "". A fecha of "
        // 2010-01-01 " would keep its spaces, because fecha is stored untrimmed.
        this.setSubTotal(StringUtils.trimToEmpty(element.attr("subTotal")));
        this.setDescuento(StringUtils.trimToNull(element.attr("descuento")));
        this.setMotivoDescuento(StringUtils.trimToNull(element.attr("motivoDescuento")));
        this.setTipoCambio(StringUtils.trimToNull(element.attr("TipoCambio")));
        this.setMoneda(StringUtils.trimToNull(element.attr("Moneda")));
        this.setTotal(StringUtils.trimToEmpty(element.attr("total")));
        this.setTipoDeComprobante(element.attr("tipoDeComprobante"));
        this.setMetodoDePago(element.attr("metodoDePago"));
        this.setLugarExpedicion(element.attr("LugarExpedicion"));
        this.setNumCtaPago(StringUtils.trimToNull(element.attr("NumCtaPago")));
        this.setFolioFiscalOrig(StringUtils.trimToNull(element.attr("folioFiscalOrig")));
        this.setSerieFolioFiscalOrig(StringUtils.trimToNull(element.attr("serieFolioFiscalOrig")));
        this.setFechaFolioFiscalOrig(StringUtils.trimToNull(element.attr("fechaFolioFiscalOrig")));
        this.setMontoFolioFiscalOrig(StringUtils.trimToNull(element.attr("MontoFolioFiscalOrig")));
        // parse emisor
        final Element emisorElement = element.select("cfdi|Emisor").first();
        this.setEmisor(new EmisorCFDI().parse(emisorElement));
        // parse receptor
        final Element receptorElement = element.select("cfdi|Receptor").first();
        // As with emisor, the first cfdi:Receptor found anywhere below the root is used, and a
        // fresh ReceptorCFDI is built from it.
        this.setReceptor(new ReceptorCFDI().parse(receptorElement));
        // parse conceptos
        this.setConceptos(new ArrayList<>());
        // A cfdi:Conceptos element is also required, and its absence throws NullPointerException.
        // Concepto elements are taken in document order from all descendants of the container.
        final Elements conceptoElements = element.select("cfdi|Conceptos").first().select("cfdi|Concepto");
        // Index order matches document order, so the written Conceptos come back out in the order
        // they were read.
        for (int i = 0; i < conceptoElements.size(); i++) {
            final Element concepto = conceptoElements.get(i);
            this.getConceptos().add(new ConceptoCFDI().parse(concepto));
        }
        // parse impuestos
        final Element impuestosElement = element.select("cfdi|Impuestos").first();
        // Impuestos and Complemento are optional. They stay null when absent, so writeXml skips
        // them.
        if (impuestosElement != null) {
            this.setImpuestos(new ImpuestosCFDI().parse(impuestosElement));
        }
        // parse complemento if exists
        final Element complementoElement = element.select("cfdi|Complemento").first();
        if (complementoElement != null) {
            this.setComplemento(new ComplementoCFDI().parse(complementoElement));
        }

        // Returning this lets a caller write new ComprobanteCFDI32().parse(element) in one
        // expression.
        return this;
    }

    @Override
    public XmlReadable readXml(final Element element) {
        // Returns the same instance that parse filled, typed as XmlReadable for callers that only
        // know the base interface.
        return this.parse(element);
    }
}
