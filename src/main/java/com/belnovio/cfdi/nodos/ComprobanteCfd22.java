/*
 * Holds every attribute and child of a version 2.2 comprobante as strings and nested node objects,
 * and converts it to and from a jsoup element tree. readFrom fills the fields from an element and
 * builds Emisor, Receptor, each Concepto, and, when present, Impuestos and Complemento through
 * their own readers. writeXml walks the same fields in a fixed order and hands each child to its
 * own writeXml. The overridden getters map the accessor names declared by NodeAccessors onto these
 * fields, so code written against the base type can read this version too.
 */
package com.belnovio.cfdi.nodos;

import com.belnovio.aux.auX.AUx.impuestos.Addenda;
import com.belnovio.aux.base.ChildrenHolder;
import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.localtaxes.ComplementoCFD;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class ComprobanteCfd22 extends NodeAccessors {
  /**
   * Handed to the superclass by the constructor and written out as the version attribute.
   */
  public static final String VERSION = "2.2";
  public static final String NAMESPACE = "http://www.sat.gob.mx/cfd/2";
  public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/2/cfdv22.xsd";

  public ComprobanteCfd22(){
    super(VERSION);
  }

  /**
   * All attributes are kept as raw strings; after readFrom, untrimmed ones hold jsoup's empty
   * string when absent, and trimmed ones hold null when absent or blank.
   */
  String serie;
  String folio;
  String fecha;
  String sello;
  String noAprobacion;
  String anoAprobacion;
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
   * Child nodes: writeXml dereferences emisor, receptor and conceptos without checks, so they must
   * be set first, while impuestos and complemento may stay null.
   */
  EmisorCfd emisor;
  ReceptorCfd receptor;
  List<ConceptoCfd> conceptos;
  ImpuestosCfd impuestos;
  ComplementoCFD complemento;
  /*NOTE addenda not implemented*/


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

  public String getNoAprobacion() {
    return noAprobacion;
  }

  public void setNoAprobacion(String noAprobacion) {
    this.noAprobacion = noAprobacion;
  }

  public String getAnoAprobacion() {
    return anoAprobacion;
  }

  public void setAnoAprobacion(String anoAprobacion) {
    this.anoAprobacion = anoAprobacion;
  }

  public String getFormaDePago() {
    return formaDePago;
  }

  /**
   * Exposes formaDePago under the base accessor's name, so both getters always return the same
   * value.
   */
  @Override
  public String getFormaPago() {
    return getFormaDePago();
  }

  public void setFormaDePago(String formaDePago) {
    this.formaDePago = formaDePago;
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
  public String getSubTotal() {
    return subTotal;
  }

  public void setSubTotal(String subTotal) {
    this.subTotal = subTotal;
  }

  @Override
  public String getDescuento() {
    return descuento;
  }

  public void setDescuento(String descuento) {
    this.descuento = descuento;
  }

  public String getMotivoDescuento() {
    return motivoDescuento;
  }

  public void setMotivoDescuento(String motivoDescuento) {
    this.motivoDescuento = motivoDescuento;
  }

  @Override
  public String getTipoCambio() {
    return tipoCambio;
  }

  public void setTipoCambio(String tipoCambio) {
    this.tipoCambio = tipoCambio;
  }

  @Override
  public String getMoneda() {
    return moneda;
  }

  public void setMoneda(String moneda) {
    this.moneda = moneda;
  }

  @Override
  public String getTotal() {
    return total;
  }

  public void setTotal(String total) {
    this.total = total;
  }

  @Override
  public String getTipoDeComprobante() {
    return tipoDeComprobante;
  }

  public void setTipoDeComprobante(String tipoDeComprobante) {
    this.tipoDeComprobante = tipoDeComprobante;
  }

  public String getMetodoDePago() {
    return metodoDePago;
  }

  /**
   * Exposes metodoDePago under the base accessor's name.
   */
  @Override
  public String getMetodoPago() {
    return getMetodoDePago();
  }

  public void setMetodoDePago(String metodoDePago) {
    this.metodoDePago = metodoDePago;
  }

  @Override
  public String getLugarExpedicion() {
    return lugarExpedicion;
  }

  public void setLugarExpedicion(String lugarExpedicion) {
    this.lugarExpedicion = lugarExpedicion;
  }

  public String getNumCtaPago() {
    return numCtaPago;
  }

  public void setNumCtaPago(String numCtaPago) {
    this.numCtaPago = numCtaPago;
  }

  public String getFolioFiscalOrig() {
    return folioFiscalOrig;
  }

  public void setFolioFiscalOrig(String folioFiscalOrig) {
    this.folioFiscalOrig = folioFiscalOrig;
  }

  public String getSerieFolioFiscalOrig() {
    return serieFolioFiscalOrig;
  }

  public void setSerieFolioFiscalOrig(String serieFolioFiscalOrig) {
    this.serieFolioFiscalOrig = serieFolioFiscalOrig;
  }

  public String getFechaFolioFiscalOrig() {
    return fechaFolioFiscalOrig;
  }

  public void setFechaFolioFiscalOrig(String fechaFolioFiscalOrig) {
    this.fechaFolioFiscalOrig = fechaFolioFiscalOrig;
  }

  public String getMontoFolioFiscalOrig() {
    return montoFolioFiscalOrig;
  }

  public void setMontoFolioFiscalOrig(String montoFolioFiscalOrig) {
    this.montoFolioFiscalOrig = montoFolioFiscalOrig;
  }

  public EmisorCfd getEmisor() {
    return emisor;
  }

  public void setEmisor(EmisorCfd emisor) {
    this.emisor = emisor;
  }

  public ReceptorCfd getReceptor() {
    return receptor;
  }

  public void setReceptor(ReceptorCfd receptor) {
    this.receptor = receptor;
  }

  public List<ConceptoCfd> getConceptos() {
    return conceptos;
  }

  public void setConceptos(List<ConceptoCfd> conceptos) {
    this.conceptos = conceptos;
  }

  public ImpuestosCfd getImpuestos() {
    return impuestos;
  }

  public void setImpuestos(ImpuestosCfd impuestos) {
    this.impuestos = impuestos;
  }

  public ComplementoCFD getComplemento() {
    return complemento;
  }

  public void setComplemento(ComplementoCFD complemento) {
    this.complemento = complemento;
  }

  /**
   * Always returns null, and getAddendaNode returns this, so this version never reports an
   * addenda.
   */
  public Addenda getEmptyComplemento() {
    return null;
  }

  @Override
  public void writeXml(Element parent){
    // Fails fast with a RuntimeException instead of appending into a missing parent.
    if(parent==null)throw new RuntimeException("Elemento parent es nulo para ComprobanteCFD22");
    // Only the root goes through appendNamespaced; the child writers in this package add their
    // elements with plain appendElement under it.
    var el = appendNamespaced(parent,"Comprobante");
    // The attributes are written in this order. The capitalised names TipoCambio, Moneda,
    // LugarExpedicion, NumCtaPago and MontoFolioFiscalOrig match the names readFrom looks up, so
    // renaming one side breaks a round trip.
    writeRequiredAttr(el,"version",getVersion());
    writeOptionalAttr(el,"serie",getSerie());
    writeOptionalAttr(el,"folio",getFolio());
    writeRequiredAttr(el,"fecha",getFecha());
    writeRequiredAttr(el,"sello",getSello());
    writeRequiredAttr(el,"noAprobacion",getNoAprobacion());
    writeRequiredAttr(el,"anoAprobacion",getAnoAprobacion());
    writeRequiredAttr(el,"formaDePago",getFormaDePago());
    writeRequiredAttr(el,"noCertificado",getNoCertificado());
    writeRequiredAttr(el,"certificado",getCertificado());
    writeOptionalAttr(el,"condicionesDePago",getCondicionesDePago());
    writeRequiredAttr(el,"subTotal",getSubTotal());
    writeOptionalAttr(el,"descuento",getDescuento());
    writeOptionalAttr(el,"motivoDescuento",getMotivoDescuento());
    writeOptionalAttr(el,"TipoCambio",getTipoCambio());
    writeOptionalAttr(el,"Moneda",getMoneda());
    writeRequiredAttr(el,"total",getTotal());
    writeRequiredAttr(el,"tipoDeComprobante",getTipoDeComprobante());
    writeRequiredAttr(el,"metodoDePago",getMetodoDePago());
    writeRequiredAttr(el,"LugarExpedicion",getLugarExpedicion());
    writeOptionalAttr(el,"NumCtaPago",getNumCtaPago());
    writeOptionalAttr(el,"folioFiscalOrig",getFolioFiscalOrig());
    writeOptionalAttr(el,"serieFolioFiscalOrig",getSerieFolioFiscalOrig());
    writeOptionalAttr(el,"fechaFolioFiscalOrig",getFechaFolioFiscalOrig());
    writeOptionalAttr(el,"MontoFolioFiscalOrig",getMontoFolioFiscalOrig());
    // Emisor and Receptor are written unconditionally, so a null one throws NullPointerException
    // here.
    getEmisor().writeXml(el);
    getReceptor().writeXml(el);
    // The Conceptos wrapper is always emitted, even for an empty list; the loop reads the field
    // directly and throws if it was never set.
    var el2 = el.appendElement("Conceptos");
    for(var x:conceptos)
      x.writeXml(el2);
    // Impuestos and Complemento are optional and always come after Conceptos.
    if(getImpuestos()!=null) getImpuestos().writeXml(el);
    if(getComplemento()!=null)
      getComplemento().writeXml(el);
    /*NOTE no implementamos Addenda*/
  }

  public ComprobanteCfd22 readFrom(Element node){
    // trimToNull turns a missing or whitespace-only optional attribute into null, while untrimmed
    // reads keep jsoup's empty string for a missing attribute. For example, serie="  " is stored
    // as null, but a missing sello is stored as "".
    setSerie(StringUtils.trimToNull(node.attr("serie")));
    setFolio(StringUtils.trimToNull(node.attr("folio")));
    setFecha(node.attr("fecha"));
    setSello(node.attr("sello"));
    setNoAprobacion(node.attr("noAprobacion"));
    setAnoAprobacion(node.attr("anoAprobacion"));
    setFormaDePago(node.attr("formaDePago"));
    setNoCertificado(node.attr("noCertificado"));
    setCertificado(node.attr("certificado"));
    setCondicionesDePago(StringUtils.trimToNull(node.attr("condicionesDePago")));
    setSubTotal(node.attr("subTotal"));
    setDescuento(StringUtils.trimToNull(node.attr("descuento")));
    setMotivoDescuento(StringUtils.trimToNull(node.attr("motivoDescuento")));
    setTipoCambio(StringUtils.trimToNull(node.attr("TipoCambio")));
    setMoneda(StringUtils.trimToNull(node.attr("Moneda")));
    // total is trimmed, so a missing or blank total is stored as null rather than "".
    setTotal(StringUtils.trimToNull(node.attr("total")));
    setTipoDeComprobante(node.attr("tipoDeComprobante"));
    setMetodoDePago(node.attr("metodoDePago"));
    setLugarExpedicion(node.attr("LugarExpedicion"));
    setNumCtaPago(StringUtils.trimToNull(node.attr("NumCtaPago")));
    setFolioFiscalOrig(StringUtils.trimToNull(node.attr("folioFiscalOrig")));
    setSerieFolioFiscalOrig(StringUtils.trimToNull(node.attr("serieFolioFiscalOrig")));
    setFechaFolioFiscalOrig(StringUtils.trimToNull(node.attr("fechaFolioFiscalOrig")));
    setMontoFolioFiscalOrig(StringUtils.trimToNull(node.attr("MontoFolioFiscalOrig")));
    Element child;
    // select searches all descendants, so first() takes the first Emisor in document order. If
    // there is none, the null child is passed to EmisorCfd.readFrom, which calls attr on it.
    child = node.select("Emisor").first();
    setEmisor(new EmisorCfd().readFrom(child));
    child = node.select("Receptor").first();
    setReceptor(new ReceptorCfd().readFrom(child));
    // A fresh list replaces any earlier one, so calling readFrom twice on the same object does not
    // accumulate conceptos.
    setConceptos(new ArrayList<>());
    // The child combinator matches only Concepto elements directly under a Conceptos element.
    var els = node.select("Conceptos > Concepto");
    for(int i=0;i<els.size();i++){
      Element el = els.get(i);
      getConceptos().add(new ConceptoCfd().readFrom(el));
    }
    // When Impuestos or Complemento is absent the setter is skipped, and the field keeps its
    // previous value, which is null on a new object.
    child = node.select("Impuestos").first();
    if(child!=null){
      setImpuestos(new ImpuestosCfd().readFrom(child));
    }
    child = node.select("Complemento").first();
    if(child!=null){
      setComplemento(new ComplementoCFD().loadFrom(child));
    }

    // Returning this lets callers write new ComprobanteCfd22().readFrom(el).
    return this;
  }

  @Override
  public ChildrenHolder getAddendaNode(){
    // Always null, because getEmptyComplemento returns null.
    return getEmptyComplemento();
  }

  @Override
  public ComplementBase getComplement() {
    return getComplemento();
  }

  @Override
  public PairNode getReceptorNode(){
    return getReceptor();
  }

  @Override
  public PairNode getEmisorNode(){
    return getEmisor();
  }

  @Override
  public XmlReadable readXml(Element node){
    // The XmlReadable entry point, which only delegates to readFrom and returns the same object.
    return readFrom(node);
  }

}
