/*
 * Models the root element of a CFDI 4.0 document, with scalar attributes kept as strings and
 * nested parts as child node objects, and turns the whole tree to and from jsoup elements.
 * fromElement reads namespaces, then attributes, then each direct child of the root by selector,
 * delegating to the child classes. writeXml emits the attributes in a fixed order and then the
 * children in the same sequence. The overrides near the end hand emisor, receptor, complemento and
 * addenda to the TaxBaseNode base through its own abstract types.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.auX.AUx.taxbase.TaxBaseDetail;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.aux.base.ChildrenHolder;
import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

/**
 * Nodo raíz {@code <cfdi:Comprobante>} de la versión 4.0 del CFDI del SAT.
 *
 * <p>Encapsula un comprobante del namespace {@value #NAMESPACE}: serie/folio, fecha,
 * moneda, totales, tipo de comprobante, exportación, método de pago, lugar de expedición,
 * y los nodos anidados información global, CFDI relacionados, emisor, receptor, conceptos,
 * impuestos, complemento y addenda.
 */
public class Comprobante extends TaxBaseNode {
  /** Versión del CFDI que maneja esta clase. */
  public static final String VERSION = "4.0";
  /** Prefijo XML del namespace del CFDI 4.0. */
  public static final String PREFIX = "cfdi";
  /** Namespace XML del CFDI 4.0. */
  public static final String NAMESPACE = "http://www.sat.gob.mx/cfd/4";
  /** Schema location del CFDI 4.0. */
  public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/4/cfdv40.xsd";

  /**
   * Every attribute is held as a raw string, so amounts such as SubTotal and Total are neither
   * parsed nor checked against each other here.
   */
  String serie;
  String folio;
  String fecha;
  String sello;
  String formaPago;
  String noCertificado;
  String certificado;
  String condicionesDePago;
  String subTotal;
  String descuento;
  String moneda;
  String tipoCambio;
  String total;
  String tipoDeComprobante;
  String exportacion;
  String metodoPago;
  String lugarExpedicion;
  String confirmacion;
  InformacionGlobal informacionGlobal;
  /**
   * Null when the document has no CfdiRelacionados; otherwise one entry per element, in document
   * order.
   */
  List<CfdiRelacionadosCFDI> cfdiRelacionados;
  Emisor emisor;
  ReceptorCFDI40 receptor;
  /**
   * writeXml iterates this list without a null check, so it must be set before writing; an empty
   * list yields an empty cfdi:Conceptos element.
   */
  List<ConceptoCFDI40> conceptos;
  ImpuestosCFDI40 impuestos;
  Complemento complemento;
  Addenda addenda;

  /**
   * The version comes only from here; fromElement does not read the Version attribute of the
   * parsed element.
   */
  public Comprobante() {
    super(VERSION);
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
  public String getTipoDeComprobante() {
    return tipoDeComprobante;
  }

  public void setTipoDeComprobante(String tipoDeComprobante) {
    this.tipoDeComprobante = tipoDeComprobante;
  }

  public String getExportacion() {
    return exportacion;
  }

  public void setExportacion(String exportacion) {
    this.exportacion = exportacion;
  }

  @Override
  public String getMetodoPago() {
    return metodoPago;
  }

  public void setMetodoPago(String metodoPago) {
    this.metodoPago = metodoPago;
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

  public InformacionGlobal getInformacionGlobal() {
    return informacionGlobal;
  }

  public void setInformacionGlobal(InformacionGlobal informacionGlobal) {
    this.informacionGlobal = informacionGlobal;
  }

  public List<CfdiRelacionadosCFDI> getCfdiRelacionados() {
    return cfdiRelacionados;
  }

  public void setCfdiRelacionados(List<CfdiRelacionadosCFDI> cfdiRelacionados) {
    this.cfdiRelacionados = cfdiRelacionados;
  }

  /** Emisor del comprobante (incluye {@code RegimenFiscal} y {@code FacAtrAdquirente}). */
  public Emisor getEmisor() {
    return emisor;
  }

  public void setEmisor(Emisor emisor) {
    this.emisor = emisor;
  }

  public ReceptorCFDI40 getReceptor() {
    return receptor;
  }

  public void setReceptor(ReceptorCFDI40 receptor) {
    this.receptor = receptor;
  }

  /** Lista de {@code <cfdi:Concepto>}. */
  public List<ConceptoCFDI40> getConceptos() {
    return conceptos;
  }

  public void setConceptos(List<ConceptoCFDI40> conceptos) {
    this.conceptos = conceptos;
  }

  /** Nodo de impuestos a nivel comprobante (opcional). */
  public ImpuestosCFDI40 getImpuestos() {
    return impuestos;
  }

  public void setImpuestos(ImpuestosCFDI40 impuestos) {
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

  /**
   * Emisor serves both as the TaxBaseDetail here and as the PairNode in getEmisorNode, so it must
   * stay assignable to both types.
   */
  @Override
  public TaxBaseDetail getEmisorDetail() {
    return getEmisor();
  }

  @Override
  public ChildrenHolder getAddendaNode() {
    return getAddenda();
  }

  /**
   * Null when no cfdi:Complemento was read or set.
   */
  @Override
  public ComplementBase getComplement() {
    return getComplemento();
  }

  /**
   * Exposes the receptor to the base type as a PairNode; null until set or parsed.
   */
  @Override
  public PairNode getReceptorNode() {
    return getReceptor();
  }

  @Override
  public PairNode getEmisorNode() {
    return getEmisor();
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para ComprobanteCFDI40");
    }
    // Only the root goes through appendNamespaced; every descendant is appended with a literal
    // cfdi: prefix.
    Element comprobanteElement = appendNamespaced(parent, PREFIX + ":Comprobante");
    // Attribute order follows these calls. Each attribute is required or optional according to the
    // helper used, and fromElement mirrors that choice one for one.
    writeRequiredAttr(comprobanteElement, "Version", getVersion());
    writeOptionalAttr(comprobanteElement, "Serie", getSerie());
    writeOptionalAttr(comprobanteElement, "Folio", getFolio());
    writeRequiredAttr(comprobanteElement, "Fecha", getFecha());
    writeOptionalAttr(comprobanteElement, "Sello", getSello());
    writeOptionalAttr(comprobanteElement, "FormaPago", getFormaPago());
    writeRequiredAttr(comprobanteElement, "NoCertificado", getNoCertificado());
    writeRequiredAttr(comprobanteElement, "Certificado", getCertificado());
    writeOptionalAttr(comprobanteElement, "CondicionesDePago", getCondicionesDePago());
    writeRequiredAttr(comprobanteElement, "SubTotal", getSubTotal());
    writeOptionalAttr(comprobanteElement, "Descuento", getDescuento());
    writeRequiredAttr(comprobanteElement, "Moneda", getMoneda());
    writeOptionalAttr(comprobanteElement, "TipoCambio", getTipoCambio());
    writeRequiredAttr(comprobanteElement, "Total", getTotal());
    writeRequiredAttr(comprobanteElement, "TipoDeComprobante", getTipoDeComprobante());
    writeRequiredAttr(comprobanteElement, "Exportacion", getExportacion());
    writeOptionalAttr(comprobanteElement, "MetodoPago", getMetodoPago());
    writeRequiredAttr(comprobanteElement, "LugarExpedicion", getLugarExpedicion());
    writeOptionalAttr(comprobanteElement, "Confirmacion", getConfirmacion());

    // Children are appended in this fixed order: InformacionGlobal, CfdiRelacionados, Emisor,
    // Receptor, Conceptos, Impuestos, Complemento, Addenda.
    if (getInformacionGlobal() != null) {
      getInformacionGlobal().writeXml(comprobanteElement);
    }

    if (getCfdiRelacionados() != null) {
      getCfdiRelacionados().forEach(relacionados -> relacionados.writeXml(comprobanteElement));
    }

    // Emisor, receptor and conceptos have no null check, so writing a comprobante without them
    // ends in a NullPointerException.
    getEmisor().writeXml(comprobanteElement);

    getReceptor().writeXml(comprobanteElement);

    // cfdi:Conceptos is always written, even when the list is empty.
    Element conceptosElement = comprobanteElement.appendElement("cfdi:Conceptos");
    for (ConceptoCFDI40 currentConcepto : this.getConceptos()) {
      currentConcepto.writeXml(conceptosElement);
    }

    if (getImpuestos() != null) {
      getImpuestos().writeXml(comprobanteElement);
    }

    if (getComplemento() != null) {
      // Complemento.writeXml skips the element when it holds nothing, so a non-null but empty
      // complemento adds no node.
      getComplemento().writeXml(comprobanteElement);
    }

    if (getAddenda() != null) {
      getAddenda().writeXml(comprobanteElement);
    }

  }

  public Comprobante fromElement(Element comprobanteElement) {
    // Namespaces are read first, before any attribute or child.
    readNamespaces(comprobanteElement);
    setSerie(readOptionalAttr(comprobanteElement, "Serie"));
    setFolio(readOptionalAttr(comprobanteElement, "Folio"));
    setFecha(readRequiredAttr(comprobanteElement, "Fecha"));
    setSello(readOptionalAttr(comprobanteElement, "Sello"));
    setFormaPago(readOptionalAttr(comprobanteElement, "FormaPago"));
    setNoCertificado(readRequiredAttr(comprobanteElement, "NoCertificado"));
    setCertificado(readRequiredAttr(comprobanteElement, "Certificado"));
    setCondicionesDePago(readOptionalAttr(comprobanteElement, "CondicionesDePago"));
    setSubTotal(readRequiredAttr(comprobanteElement, "SubTotal"));
    setDescuento(readOptionalAttr(comprobanteElement, "Descuento"));
    setMoneda(readRequiredAttr(comprobanteElement, "Moneda"));
    setTipoCambio(readOptionalAttr(comprobanteElement, "TipoCambio"));
    setTotal(readRequiredAttr(comprobanteElement, "Total"));
    setTipoDeComprobante(readRequiredAttr(comprobanteElement, "TipoDeComprobante"));
    // Read as required, matching the writeRequiredAttr call for Exportacion in writeXml.
    setExportacion(readRequiredAttr(comprobanteElement, "Exportacion"));
    setMetodoPago(readOptionalAttr(comprobanteElement, "MetodoPago"));
    setLugarExpedicion(readRequiredAttr(comprobanteElement, "LugarExpedicion"));
    setConfirmacion(readOptionalAttr(comprobanteElement, "Confirmacion"));

    // The child combinator means only a cfdi:InformacionGlobal that is a direct child of a
    // cfdi:Comprobante qualifies; first keeps the earliest.
    Element informacionGlobalElement = comprobanteElement.select("cfdi|Comprobante > cfdi|InformacionGlobal").first();
    if (informacionGlobalElement != null) {
      setInformacionGlobal(new InformacionGlobal().fromElement(informacionGlobalElement));
    }

    // jsoup returns an empty Elements rather than null, so the size test decides whether a list is
    // created; with no matches cfdiRelacionados stays null.
    Elements cfdiRelacionadosElements = comprobanteElement.select("cfdi|Comprobante > cfdi|CfdiRelacionados");
    if (cfdiRelacionadosElements != null) {
      if (cfdiRelacionadosElements.size() > 0) {
        this.setCfdiRelacionados(new ArrayList<>());
        for (Element cfdiRelacionadosElement : cfdiRelacionadosElements) {
          this.getCfdiRelacionados().add(new CfdiRelacionadosCFDI().parse(cfdiRelacionadosElement));
        }
      }
    }

    Element emisorElement = comprobanteElement.select("cfdi|Comprobante > cfdi|Emisor").first();
    // Emisor and receptor are parsed unconditionally; first returns null when the element is
    // missing, and that null is passed on to the child parser.
    this.setEmisor(new Emisor().fromElement(emisorElement));

    Element receptorElement = comprobanteElement.select("cfdi|Comprobante > cfdi|Receptor").first();
    this.setReceptor(new ReceptorCFDI40().parse(receptorElement));

    Element conceptosElement = comprobanteElement.select("cfdi|Comprobante > cfdi|Conceptos").first();
    this.setConceptos(new ArrayList<>());
    // Conceptos is treated as required: a missing element leaves conceptosElement null, and this
    // call throws NullPointerException. Inside it, every cfdi:Concepto at any depth is collected.
    Elements conceptoElements = conceptosElement.select("cfdi|Concepto");
    for (Element conceptoElement : conceptoElements) {
      this.getConceptos().add(new ConceptoCFDI40().parse(conceptoElement));
    }

    // Comprobante-level Impuestos is optional. Only a direct child of the root is taken, not the
    // cfdi:Impuestos inside each concept.
    Element impuestosElement = comprobanteElement.select("cfdi|Comprobante > cfdi|Impuestos").first();
    if (impuestosElement != null) {
      this.setImpuestos(new ImpuestosCFDI40().parse(impuestosElement));
    }

    Element complementoElement = comprobanteElement.select("cfdi|Comprobante > cfdi|Complemento").first();
    if (complementoElement != null) {
      // Complemento applies its own version checks, so an unsupported complement version aborts
      // the whole parse with a RuntimeException.
      this.setComplemento(new Complemento().fromElement(complementoElement));

    }

    // Addenda keeps the children generically, whatever their namespace.
    Element addendaElement = comprobanteElement.select("cfdi|Comprobante > cfdi|Addenda").first();
    if (addendaElement != null) {
      this.setAddenda(new Addenda().fromElement(addendaElement));
    }

    // Returns this so the call can be chained, as in new Comprobante().fromElement(elem).
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return fromElement(elem);
  }
}
