/*
 * Models the root Comprobante element of a version 3.3 document and converts it to and from jsoup
 * elements. readFrom copies the root attributes into string fields, then finds each child section
 * among the direct children and builds it through that section's own class. writeXml walks the
 * same fields in a fixed order and rebuilds the element tree under a given parent. The overridden
 * getters and the getXxxNode methods expose the same objects to code that works with the base
 * TaxBaseNode types. Emisor, receptor and conceptos must be set, by readFrom or by the setters,
 * before writeXml is called.
 */
package com.belnovio.aux.auX.AUx.taxes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.ChildrenHolder;
import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseDetail;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;

/**
 * Root node of a version 3.3 document. Its fields are held as strings exactly as read or set, and
 * no amount or date is parsed or checked here.
 */
public class Comprobante extends TaxBaseNode {

    /**
     * Passed to the base constructor and written back as the Version attribute through getVersion.
     */
    public static final String VERSION="3.3";
    /**
     * Used by every node in this package to name elements. Changing it breaks readFrom, whose
     * selectors spell cfdi literally.
     */
    public static final String PREFIX="cfdi";
    public static final String NAMESPACE="http://www.sat.gob.mx/cfd/3";
    public static final String SCHEMA_LOCATION="http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv33.xsd";

    String serie;

    String folio;

    String fecha;

    String sello;

    String formaPago;

    String noCertificado;

    String certificado;

    String condicionesDePago;

    String descuento;

    String moneda;

    String tipoCambio;

    String total;

    String subTotal;

    String metodoPago;

    String tipoDeComprobante;

    String lugarExpedicion;

    String confirmacion;

    RelatedCfdis cfdiRelacionados;

    Emisor emisor;

    ReceiverInfo receptor;

    /**
     * Null until set or until readFrom creates it. writeXml iterates it without a null check.
     */
    List<ConceptItem> conceptos;

    Impuestos impuestos;

    /**
     * Null means no Complemento element. readFrom only sets it when a direct cfdi:Complemento
     * child exists.
     */
    Complemento complemento;

    Addenda addenda;

    public Comprobante(){
        // Always passes VERSION to the base node. readFrom does not read the Version attribute
        // back.
        super(Comprobante.VERSION);
    }

    @Override
    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    @Override
    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    @Override
    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    @Override
    public String getSello() {
        return sello;
    }

    public void setSello(String sello) {
        this.sello = sello;
    }

    @Override
    public String getFormaPago() {
        return formaPago;
    }

    public void setFormaPago(String formaPago) {
        this.formaPago = formaPago;
    }

    @Override
    public String getNoCertificado() {
        return noCertificado;
    }

    public void setNoCertificado(String noCertificado) {
        this.noCertificado = noCertificado;
    }

    @Override
    public String getCertificado() {
        return certificado;
    }

    public void setCertificado(String certificado) {
        this.certificado = certificado;
    }

    @Override
    public String getCondicionesDePago() {
        return condicionesDePago;
    }

    public void setCondicionesDePago(String condicionesDePago) {
        this.condicionesDePago = condicionesDePago;
    }

    @Override
    public String getDescuento() {
        return descuento;
    }

    public void setDescuento(String descuento) {
        this.descuento = descuento;
    }

    @Override
    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    @Override
    public String getTipoCambio() {
        return tipoCambio;
    }

    public void setTipoCambio(String tipoCambio) {
        this.tipoCambio = tipoCambio;
    }

    @Override
    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    @Override
    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    @Override
    public String getMetodoPago() {
        return metodoPago;
    }

    public void setMetodoPago(String metodoPago) {
        this.metodoPago = metodoPago;
    }

    @Override
    public String getTipoDeComprobante() {
        return tipoDeComprobante;
    }

    public void setTipoDeComprobante(String tipoDeComprobante) {
        this.tipoDeComprobante = tipoDeComprobante;
    }

    @Override
    public String getLugarExpedicion() {
        return lugarExpedicion;
    }

    public void setLugarExpedicion(String lugarExpedicion) {
        this.lugarExpedicion = lugarExpedicion;
    }

    public String getConfirmacion() {
        return confirmacion;
    }

    public void setConfirmacion(String confirmacion) {
        this.confirmacion = confirmacion;
    }

    public RelatedCfdis getCfdiRelacionados() {
        return cfdiRelacionados;
    }

    public void setCfdiRelacionados(RelatedCfdis cfdiRelacionados) {
        this.cfdiRelacionados = cfdiRelacionados;
    }

    public Emisor getEmisor() {
        return emisor;
    }

    public void setEmisor(Emisor emisor) {
        this.emisor = emisor;
    }

    public ReceiverInfo getReceptor() {
        return receptor;
    }

    public void setReceptor(ReceiverInfo receptor) {
        this.receptor = receptor;
    }

    public List<ConceptItem> getConceptos() {
        return conceptos;
    }

    public void setConceptos(List<ConceptItem> conceptos) {
        this.conceptos = conceptos;
    }

    public Impuestos getImpuestos() {
        return impuestos;
    }

    public void setImpuestos(Impuestos impuestos) {
        this.impuestos = impuestos;
    }

    public Complemento getComplemento() {
        return complemento;
    }

    public void setComplemento(Complemento complemento) {
        this.complemento = complemento;
    }

    public Addenda getAddenda() {
        return addenda;
    }

    public void setAddenda(Addenda addenda) {
        this.addenda = addenda;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent fails at once, before any attribute is read.
        if(parent==null)
            throw new RuntimeException("Elemento parent es nulo para ComprobanteCFDI33");
        // Attributes and children are appended in the order below, which is the order they take in
        // the output.
        Element comprobante=appendNamespaced(parent,PREFIX+":Comprobante");
        // Version comes from the base node, so it is always the value given to the constructor,
        // 3.3, whatever the input carried.
        writeRequiredAttr(comprobante,"Version", getVersion());
        // Serie and Folio reach writeOptionalAttr as null when readFrom found them blank.
        writeOptionalAttr(comprobante,"Serie", getSerie());
        writeOptionalAttr(comprobante,"Folio", getFolio());
        writeRequiredAttr(comprobante,"Fecha", getFecha());
        writeOptionalAttr(comprobante,"Sello", getSello());
        writeOptionalAttr(comprobante,"FormaPago", getFormaPago());
        writeRequiredAttr(comprobante,"NoCertificado", getNoCertificado());
        writeRequiredAttr(comprobante,"Certificado", getCertificado());
        writeOptionalAttr(comprobante,"CondicionesDePago", getCondicionesDePago());
        writeRequiredAttr(comprobante,"SubTotal", getSubTotal());
        writeOptionalAttr(comprobante,"Descuento", getDescuento());
        writeOptionalAttr(comprobante,"Moneda", getMoneda());
        writeOptionalAttr(comprobante,"TipoCambio", getTipoCambio());
        writeRequiredAttr(comprobante,"Total", getTotal());
        writeRequiredAttr(comprobante,"TipoDeComprobante", getTipoDeComprobante());
        // readFrom stores a missing MetodoPago or FormaPago as an empty string rather than null,
        // so what is written for them depends on how writeOptionalAttr treats an empty value.
        writeOptionalAttr(comprobante,"MetodoPago", getMetodoPago());
        writeRequiredAttr(comprobante,"LugarExpedicion", getLugarExpedicion());
        writeOptionalAttr(comprobante,"Confirmacion", getConfirmacion());

        // CfdiRelacionados, when present, precedes Emisor in the output.
        if(getCfdiRelacionados()!=null){
            getCfdiRelacionados().writeXml(comprobante);
        }

        //Datos del emisor
        getEmisor().writeXml(comprobante);
        getReceptor().writeXml(comprobante);

        // Conceptos is always written, even for an empty list. Emisor, Receptor and the conceptos
        // list must be non-null here because they are not checked.
        Element conceptos=comprobante.appendElement(PREFIX+":Conceptos");
        // Each ConceptItem appends itself under the Conceptos element, in list order.
        for(ConceptItem concepto: getConceptos()){
            concepto.writeXml(conceptos);
        }

        if(getImpuestos()!=null)
            getImpuestos().writeXml(comprobante);

        // Complemento.writeXml appends nothing when all its parts are null, so an empty
        // Complemento object yields no element.
        if(getComplemento()!=null)
            getComplemento().writeXml(comprobante);

        if(getAddenda()!=null)
            getAddenda().writeXml(comprobante);
    }

    public Comprobante readFrom(Element element){
        readNamespaces(element);
        // jsoup returns absent attributes as empty strings. Optional ones are trimmed to null, and
        // FormaPago, SubTotal, Total and MetodoPago are trimmed to empty. The rest are stored
        // untrimmed, as found.
        this.setSerie(StringUtils.trimToNull(element.attr("Serie")));
        // Example: Folio="  12 " becomes "12", and Folio="" becomes null. MetodoPago="" stays "",
        // and Fecha=" x " keeps its spaces.
        this.setFolio(StringUtils.trimToNull(element.attr("Folio")));
        this.setFecha(element.attr("Fecha"));
        this.setSello(element.attr("Sello"));
        this.setFormaPago(StringUtils.trimToEmpty(element.attr("FormaPago")));
        this.setNoCertificado(element.attr("NoCertificado"));
        this.setCertificado(element.attr("Certificado"));
        this.setCondicionesDePago(StringUtils.trimToNull(element.attr("CondicionesDePago")));
        this.setSubTotal(StringUtils.trimToEmpty(element.attr("SubTotal")));
        this.setDescuento(StringUtils.trimToNull(element.attr("Descuento")));
        this.setMoneda(StringUtils.trimToNull(element.attr("Moneda")));
        this.setTipoCambio(StringUtils.trimToNull(element.attr("TipoCambio")));
        this.setTotal(StringUtils.trimToEmpty(element.attr("Total")));
        this.setTipoDeComprobante(element.attr("TipoDeComprobante"));
        this.setMetodoPago(StringUtils.trimToEmpty(element.attr("MetodoPago")));
        this.setLugarExpedicion(element.attr("LugarExpedicion"));
        this.setConfirmacion(StringUtils.trimToNull(element.attr("Confirmacion")));

        // The > combinator limits each match to direct children of Comprobante, so same-named
        // elements deeper in the tree are not picked up.
        Element cfdiRelacionados=element.select("cfdi|Comprobante > cfdi|CfdiRelacionados").first();
        if(cfdiRelacionados!=null){
            this.setCfdiRelacionados(new RelatedCfdis().parse(cfdiRelacionados));
        }

        // first() gives null when there is no direct Emisor child, and that null is passed as is
        // to Emisor.readFrom.
        Element emisor=element.select("cfdi|Comprobante > cfdi|Emisor").first();
        // Emisor, Receptor and Conceptos are read unconditionally, so the input must contain them.
        this.setEmisor(new Emisor().readFrom(emisor));

        Element receptor=element.select("cfdi|Comprobante > cfdi|Receptor").first();
        // The receptor is built through ReceiverInfo.parse rather than a readFrom method.
        this.setReceptor(new ReceiverInfo().parse(receptor));

        // The list is always created, so getConceptos is non-null after readFrom even when
        // Conceptos has no Concepto children.
        this.setConceptos(new ArrayList<>());

        // A missing Conceptos element leaves this null, and the select on the next line would then
        // throw NullPointerException.
        Element conceptos=element.select("cfdi|Comprobante > cfdi|Conceptos").first();
        // This is a descendant match: Concepto elements anywhere under Conceptos are collected, in
        // document order.
        Elements conceptosNodes=conceptos.select("cfdi|Concepto");
        for(Element concepto: conceptosNodes){
            // Concepto items are added in document order, so writeXml emits them in the same
            // order.
            this.getConceptos().add(new ConceptItem().parse(concepto));
        }

        Element impuestos=element.select("cfdi|Comprobante > cfdi|Impuestos").first();
        // Impuestos, Complemento and Addenda stay null when absent, and writeXml then omits them.
        if(impuestos!=null)
            this.setImpuestos(new Impuestos().readFrom(impuestos));

        Element complemento=element.select("cfdi|Comprobante > cfdi|Complemento").first();
        if(complemento!=null){
            // Complemento.readFrom throws on an unsupported complement version. The whole read
            // then fails, and the fields already set here remain on this object.
            this.setComplemento(new Complemento().readFrom(complemento));
        }

        Element addenda=element.select("cfdi|Comprobante > cfdi|Addenda").first();
        if(addenda!=null){
            this.setAddenda(new Addenda().readFrom(addenda));
        }

        // Returns this so a new instance can be read and used in one expression.
        return this;
    }

    @Override
    public TaxBaseDetail getEmisorDetail() {
        // The same Emisor object is also returned by getEmisorNode, typed as PairNode.
        return getEmisor();
    }

    @Override
    public ChildrenHolder getAddendaNode() {
        // The Addenda is exposed to base-type code as a ChildrenHolder, and is null when none was
        // read or set.
        return getAddenda();
    }

    @Override
    public ComplementBase getComplement() {
        return getComplemento();
    }

    @Override
    public PairNode getReceptorNode() {
        return getReceptor();
    }

    @Override
    public PairNode getEmisorNode() {
        return  getEmisor();
    }

    @Override
    public XmlReadable readXml(Element element) {
        // Base-class entry point. It delegates to readFrom, so both paths behave identically.
        return readFrom(element);
    }
}
