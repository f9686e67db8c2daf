/*
 * Root of a version 2.0 withholdings document, holding the header attributes and one instance each
 * of the related reference, issuer, recipient, period, totals and complement nodes. writeXml
 * appends the root element to a parent, writes the header attributes, then calls each child's
 * writeXml in a fixed order. parseFrom reads the namespaces and header, then selects each child by
 * tag and lets the child class parse it. The @Override getters expose these values through
 * InvoiceNode, so generic code can reach issuer, recipient and complement without knowing this
 * version.
 */
package com.belnovio.aux.retenciones.v20;

import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * Retenciones 2.0
 */
public class Retenciones extends InvoiceNode {
  public final static String VERSION = "2.0";
  /**
   * Matches the retenciones: prefix hard-coded in every element name and selector in this package;
   * changing this constant alone renames none of them.
   */
  public final static String PREFIX = "retenciones";
  public final static String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/2";
  public final static String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/retencionpago/2/retencionpagov2.xsd";

  String folioInterno;
  String sello;
  String noCertificado;
  String certificado;
  String fechaExp;
  String lugarExpedicion;
  String cveRetencion;
  String descRetencion;

  /**
   * Optional child: writeXml skips it when null, and parseFrom leaves it unset when no matching
   * element exists.
   */
  CfdiRelacionados relacionados;
  /**
   * emisor, receptor, periodo and totales are dereferenced in writeXml without a null check, so
   * all four must be set before writing.
   */
  Emisor emisor;
  Receptor receptor;
  Periodo periodo;
  Totales totales;
  Complemento complemento;

  public Retenciones() {
    super(VERSION);
  }

  @Override
  public String getFolioInterno() {
    return folioInterno;
  }

  public void setFolioInterno(String folioInterno) {
    this.folioInterno = folioInterno;
  }

  @Override
  public String getSello() {
    return sello;
  }

  public void setSello(String sello) {
    this.sello = sello;
  }

  @Override
  public String getNoCertificado() {
    return noCertificado;
  }

  public void setNoCertificado(String noCertificado) {
    this.noCertificado = noCertificado;
  }

  public String getCertificado() {
    return certificado;
  }

  public void setCertificado(String certificado) {
    this.certificado = certificado;
  }

  @Override
  public String getFechaExp() {
    return fechaExp;
  }

  public void setFechaExp(String fechaExp) {
    this.fechaExp = fechaExp;
  }

  public String getLugarExpedicion() {
    return lugarExpedicion;
  }

  public void setLugarExpedicion(String lugarExpedicion) {
    this.lugarExpedicion = lugarExpedicion;
  }

  @Override
  public String getCveRetencion() {
    return cveRetencion;
  }

  public void setCveRetencion(String cveRetencion) {
    this.cveRetencion = cveRetencion;
  }

  @Override
  public String getDescRetencion() {
    return descRetencion;
  }

  public void setDescRetencion(String descRetencion) {
    this.descRetencion = descRetencion;
  }

  public CfdiRelacionados getRelacionados() {
    return relacionados;
  }

  public void setRelacionados(CfdiRelacionados relacionados) {
    this.relacionados = relacionados;
  }

  public Emisor getEmisor() {
    return emisor;
  }

  public void setEmisor(Emisor emisor) {
    this.emisor = emisor;
  }

  public Receptor getReceptor() {
    return receptor;
  }

  public void setReceptor(Receptor receptor) {
    this.receptor = receptor;
  }

  public Periodo getPeriodo() {
    return periodo;
  }

  public void setPeriodo(Periodo periodo) {
    this.periodo = periodo;
  }

  public Totales getTotales() {
    return totales;
  }

  public void setTotales(Totales totales) {
    this.totales = totales;
  }

  public Complemento getComplemento() {
    return complemento;
  }

  public void setComplemento(Complemento complemento) {
    this.complemento = complemento;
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
    return getEmisor();
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para Retenciones20");
    } else {
      // appendNamespaced is used only for the root element; the nested nodes append plain prefixed
      // names beneath it.
      Element e = appendNamespaced(parent, "retenciones:Retenciones");

      writeRequiredAttr(e, "Version", getVersion());
      writeOptionalAttr(e, "FolioInt", getFolioInterno());
      // Sello goes through the optional writer here, whereas parseFrom reads it as required.
      writeOptionalAttr(e, "Sello", getSello());
      writeRequiredAttr(e, "NoCertificado", getNoCertificado());
      writeRequiredAttr(e, "Certificado", getCertificado());
      writeRequiredAttr(e, "FechaExp", getFechaExp());
      writeRequiredAttr(e, "LugarExpRetenc", getLugarExpedicion());
      writeRequiredAttr(e, "CveRetenc", getCveRetencion());
      writeOptionalAttr(e, "DescRetenc", getDescRetencion());

      // Output child order follows this call sequence: relacionados, emisor, receptor, periodo,
      // totales, complemento. Reordering these lines reorders the emitted elements.
      if (getRelacionados() != null)
        getRelacionados().writeXml(e);

      getEmisor().writeXml(e);
      getReceptor().writeXml(e);
      getPeriodo().writeXml(e);
      getTotales().writeXml(e);

      if (getComplemento() != null)
        getComplemento().writeXml(e);
    }
  }

  public Retenciones parseFrom(Element element) {
    // Namespaces are read first, before any attribute or any of the prefixed selectors below.
    this.readNamespaces(element);

    setFolioInterno(readOptionalAttr(element, "FolioInt"));
    setSello(readRequiredAttr(element, "Sello"));
    setNoCertificado(readRequiredAttr(element, "NoCertificado"));
    setCertificado(readRequiredAttr(element, "Certificado"));
    setFechaExp(readRequiredAttr(element, "FechaExp"));
    setLugarExpedicion(readRequiredAttr(element, "LugarExpRetenc"));
    setCveRetencion(readRequiredAttr(element, "CveRetenc"));
    setDescRetencion(readOptionalAttr(element, "DescRetenc"));

    // The child combinator limits matches to direct children of a Retenciones element. jsoup's
    // select also tests the element itself, so passing the root works, and same-named nodes nested
    // deeper, for example inside the complement, are not picked up.
    var cRets = element.select("retenciones|Retenciones > retenciones|CfdiRetenRelacionados").first();
    if (cRets != null) {
      setRelacionados(new CfdiRelacionados().parseFrom(cRets));
    }

    var eEmisor = element.select("retenciones|Retenciones > retenciones|Emisor").first();
    // Unlike the optional children, this call has no null check; if there is no Emisor child,
    // first() returns null and that null goes straight to parseFrom.
    setEmisor(new Emisor().parseFrom(eEmisor));

    var eReceptor = element.select("retenciones|Retenciones > retenciones|Receptor").first();
    setReceptor(new Receptor().parseFrom(eReceptor));

    var ePeriod = element.select("retenciones|Retenciones > retenciones|Periodo").first();
    setPeriodo(new Periodo().parseFrom(ePeriod));

    var eTotales = element.select("retenciones|Retenciones > retenciones|Totales").first();
    setTotales(new Totales().parseFrom(eTotales));

    var eComplemento = element.select("retenciones|Retenciones > retenciones|Complemento").first();
    // Optional: when absent, complemento keeps its previous value, which is null on a new
    // instance.
    if (eComplemento != null)
      setComplemento(new Complemento().parseFrom(eComplemento));

    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    // The argument is treated as the Retenciones element itself, despite the parameter name.
    return parseFrom(parent);
  }
}
