/*
 * Maps one goods line to a cartaporte20:Mercancia element. writeXml puts sixteen attributes on the
 * element, five through the required helper and eleven through the optional one, then appends the
 * child collections in a fixed order: pedimentos, identification guides, transported quantities
 * and finally the single detail element. read mirrors this, taking the attributes and then
 * building each collection from matching descendant elements through child objects that parse
 * themselves.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Mercancia extends XmlNode {

  /**
   * All attribute values are kept as strings, so quantities, weights and amounts pass through with
   * no parsing or rounding; Cantidad 10.000 is written back as 10.000.
   */
  String bienesTransp;
  String claveSTCC;
  String descripcion;
  String cantidad;
  String claveUnidad;
  String unidad;
  String dimensiones;
  String materialPeligroso;
  String cveMaterialPeligroso;
  String embalaje;
  String descripEmbalaje;
  String pesoEnKg;
  String valorMercancia;
  String moneda;
  String fraccionArancelaria;
  String uuidComercioExt;

  /**
   * These collections stay null until read finds at least one matching element or a setter
   * supplies a list; writeXml treats null as nothing to write.
   */
  List<MercanciaPedimento> pedimentos;
  List<GuiasIdentificacion> guias;
  List<MercanciaCantidad> cantidadesTransporta;
  DetalleMercancia detalle;

  public String getBienesTransp() {
    return bienesTransp;
  }

  public void setBienesTransp(String bienesTransp) {
    this.bienesTransp = bienesTransp;
  }

  public String getClaveSTCC() {
    return claveSTCC;
  }

  public void setClaveSTCC(String claveSTCC) {
    this.claveSTCC = claveSTCC;
  }

  public String getDescripcion() {
    return descripcion;
  }

  public void setDescripcion(String descripcion) {
    this.descripcion = descripcion;
  }

  public String getCantidad() {
    return cantidad;
  }

  public void setCantidad(String cantidad) {
    this.cantidad = cantidad;
  }

  public String getClaveUnidad() {
    return claveUnidad;
  }

  public void setClaveUnidad(String claveUnidad) {
    this.claveUnidad = claveUnidad;
  }

  public String getUnidad() {
    return unidad;
  }

  public void setUnidad(String unidad) {
    this.unidad = unidad;
  }

  public String getDimensiones() {
    return dimensiones;
  }

  public void setDimensiones(String dimensiones) {
    this.dimensiones = dimensiones;
  }

  public String getMaterialPeligroso() {
    return materialPeligroso;
  }

  public void setMaterialPeligroso(String materialPeligroso) {
    this.materialPeligroso = materialPeligroso;
  }

  public String getCveMaterialPeligroso() {
    return cveMaterialPeligroso;
  }

  public void setCveMaterialPeligroso(String cveMaterialPeligroso) {
    this.cveMaterialPeligroso = cveMaterialPeligroso;
  }

  public String getEmbalaje() {
    return embalaje;
  }

  public void setEmbalaje(String embalaje) {
    this.embalaje = embalaje;
  }

  public String getDescripEmbalaje() {
    return descripEmbalaje;
  }

  public void setDescripEmbalaje(String descripEmbalaje) {
    this.descripEmbalaje = descripEmbalaje;
  }

  public String getPesoEnKg() {
    return pesoEnKg;
  }

  public void setPesoEnKg(String pesoEnKg) {
    this.pesoEnKg = pesoEnKg;
  }

  public String getValorMercancia() {
    return valorMercancia;
  }

  public void setValorMercancia(String valorMercancia) {
    this.valorMercancia = valorMercancia;
  }

  public String getMoneda() {
    return moneda;
  }

  public void setMoneda(String moneda) {
    this.moneda = moneda;
  }

  public String getFraccionArancelaria() {
    return fraccionArancelaria;
  }

  public void setFraccionArancelaria(String fraccionArancelaria) {
    this.fraccionArancelaria = fraccionArancelaria;
  }

  public String getUuidComercioExt() {
    return uuidComercioExt;
  }

  public void setUuidComercioExt(String uuidComercioExt) {
    this.uuidComercioExt = uuidComercioExt;
  }

  public List<MercanciaPedimento> getPedimentos() {
    return pedimentos;
  }

  public void setPedimentos(List<MercanciaPedimento> pedimentos) {
    this.pedimentos = pedimentos;
  }

  public List<GuiasIdentificacion> getGuias() {
    return guias;
  }

  public void setGuias(List<GuiasIdentificacion> guias) {
    this.guias = guias;
  }

  public List<MercanciaCantidad> getCantidadesTransporta() {
    return cantidadesTransporta;
  }

  public void setCantidadesTransporta(List<MercanciaCantidad> cantidadesTransporta) {
    this.cantidadesTransporta = cantidadesTransporta;
  }

  public DetalleMercancia getDetalle() {
    return detalle;
  }

  public void setDetalle(DetalleMercancia detalle) {
    this.detalle = detalle;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para MercanciaCartaPorte20");

    // jsoup keeps attributes in insertion order, so the output attribute order follows the order
    // of these calls.
    Element element = parent.appendElement("cartaporte20:Mercancia");
    writeRequiredAttr(element, "BienesTransp", getBienesTransp());
    writeOptionalAttr(element, "ClaveSTCC", getClaveSTCC());
    writeRequiredAttr(element, "Descripcion", getDescripcion());
    writeRequiredAttr(element, "Cantidad", getCantidad());
    writeRequiredAttr(element, "ClaveUnidad", getClaveUnidad());
    writeOptionalAttr(element, "Unidad", getUnidad());
    writeOptionalAttr(element, "Dimensiones", getDimensiones());
    writeOptionalAttr(element, "MaterialPeligroso", getMaterialPeligroso());
    writeOptionalAttr(element, "CveMaterialPeligroso", getCveMaterialPeligroso());
    writeOptionalAttr(element, "Embalaje", getEmbalaje());
    writeOptionalAttr(element, "DescripEmbalaje", getDescripEmbalaje());
    writeRequiredAttr(element, "PesoEnKg", getPesoEnKg());
    writeOptionalAttr(element, "ValorMercancia", getValorMercancia());
    writeOptionalAttr(element, "Moneda", getMoneda());
    writeOptionalAttr(element, "FraccionArancelaria", getFraccionArancelaria());
    // The XML attribute is spelled UUIDComercioExt while the field is uuidComercioExt; read uses
    // the same XML spelling.
    writeOptionalAttr(element, "UUIDComercioExt", getUuidComercioExt());

    // These steps fix document order: all pedimentos, then all guides, then all quantities, then
    // the detail. Each list is written in list order, and a null list or detail writes nothing.
    if (getPedimentos() != null)
      getPedimentos().forEach(item -> item.writeXml(element));
    if (getGuias() != null)
      getGuias().forEach(item -> item.writeXml(element));
    if (getCantidadesTransporta() != null)
      getCantidadesTransporta().forEach(item -> item.writeXml(element));
    if (getDetalle() != null)
      getDetalle().writeXml(element);
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  public Mercancia read(Element element) {
    setBienesTransp(readRequiredAttr(element, "BienesTransp"));
    setClaveSTCC(readOptionalAttr(element, "ClaveSTCC"));
    setDescripcion(readRequiredAttr(element, "Descripcion"));
    setCantidad(readRequiredAttr(element, "Cantidad"));
    setClaveUnidad(readRequiredAttr(element, "ClaveUnidad"));
    setUnidad(readOptionalAttr(element, "Unidad"));
    setDimensiones(readOptionalAttr(element, "Dimensiones"));
    setMaterialPeligroso(readOptionalAttr(element, "MaterialPeligroso"));
    setCveMaterialPeligroso(readOptionalAttr(element, "CveMaterialPeligroso"));
    setEmbalaje(readOptionalAttr(element, "Embalaje"));
    setDescripEmbalaje(readOptionalAttr(element, "DescripEmbalaje"));
    setPesoEnKg(readRequiredAttr(element, "PesoEnKg"));
    setValorMercancia(readOptionalAttr(element, "ValorMercancia"));
    setMoneda(readOptionalAttr(element, "Moneda"));
    setFraccionArancelaria(readOptionalAttr(element, "FraccionArancelaria"));
    setUuidComercioExt(readOptionalAttr(element, "UUIDComercioExt"));

    // jsoup select matches descendants at any depth, not only direct children. A list is created
    // only when at least one element matches; with zero matches the field keeps its previous
    // value, null on a new instance, so a Mercancia without Pedimentos reads back as null rather
    // than an empty list.
    Elements elements = element.select("cartaporte20|Pedimentos");
    if (elements.size() > 0) {
      setPedimentos(new ArrayList<>());
      // Pedimento and quantity children are parsed through readFrom on new instances and guides
      // through read, each added in document order.
      for (Element child : elements)
        getPedimentos().add(new MercanciaPedimento().readFrom(child));
    }

    elements = element.select("cartaporte20|GuiasIdentificacion");
    if (elements.size() > 0) {
      setGuias(new ArrayList<>());
      for (Element child : elements)
        getGuias().add(new GuiasIdentificacion().read(child));
    }

    // The XML element is CantidadTransporta, singular, while the Java list is
    // cantidadesTransporta.
    elements = element.select("cartaporte20|CantidadTransporta");
    if (elements.size() > 0) {
      setCantidadesTransporta(new ArrayList<>());
      for (Element child : elements)
        getCantidadesTransporta().add(new MercanciaCantidad().readFrom(child));
    }

    // selectFirst takes only the first DetalleMercancia, so any later one is ignored; without one
    // the detail keeps its value.
    Element child = element.selectFirst("cartaporte20|DetalleMercancia");
    if (child != null) {
      setDetalle(new DetalleMercancia().readFrom(child));
    }
    return this;
  }
}
