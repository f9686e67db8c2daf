/*
 * Maps the rail transport section to a cartaporte20:TransporteFerroviario element. Service type
 * and traffic type are required attributes and insurer name and policy number optional, followed
 * by any DerechosDePaso children and then the Carro children. read fills the same fields, building
 * a DerechosDePaso for each matching right-of-way element and a Carro for each car element; each
 * of these reads its own attributes, and each Carro also reads its nested containers.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TransporteFerroviario extends XmlNode {

  String tipoDeServicio;
  String tipoDeTrafico;
  /**
   * Stored under the XML attribute NombreAseg, a shorter name than the field.
   */
  String nombreAseguradora;
  String numPolizaSeguro;

  List<DerechosDePaso> derechosDePaso;
  List<Carro> carros;

  public String getTipoDeServicio() {
    return tipoDeServicio;
  }

  public void setTipoDeServicio(String tipoDeServicio) {
    this.tipoDeServicio = tipoDeServicio;
  }

  public String getTipoDeTrafico() {
    return tipoDeTrafico;
  }

  public void setTipoDeTrafico(String tipoDeTrafico) {
    this.tipoDeTrafico = tipoDeTrafico;
  }

  public String getNombreAseguradora() {
    return nombreAseguradora;
  }

  public void setNombreAseguradora(String nombreAseguradora) {
    this.nombreAseguradora = nombreAseguradora;
  }

  public String getNumPolizaSeguro() {
    return numPolizaSeguro;
  }

  public void setNumPolizaSeguro(String numPolizaSeguro) {
    this.numPolizaSeguro = numPolizaSeguro;
  }

  public List<DerechosDePaso> getDerechosDePaso() {
    return derechosDePaso;
  }

  public void setDerechosDePaso(List<DerechosDePaso> derechosDePaso) {
    this.derechosDePaso = derechosDePaso;
  }

  public List<Carro> getCarros() {
    return carros;
  }

  public void setCarros(List<Carro> carros) {
    this.carros = carros;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para TransporteFerroviarioCartaPorte20");
    Element element = parent.appendElement("cartaporte20:TransporteFerroviario");
    writeRequiredAttr(element, "TipoDeServicio", getTipoDeServicio());
    writeRequiredAttr(element, "TipoDeTrafico", getTipoDeTrafico());
    writeOptionalAttr(element, "NombreAseg", getNombreAseguradora());
    writeOptionalAttr(element, "NumPolizaSeguro", getNumPolizaSeguro());
    if (getDerechosDePaso() != null)
      getDerechosDePaso().forEach(item -> item.writeXml(element));
    // Cars are written with no null check, so a list must be set before writing; read always sets
    // one. Rights-of-way may be null and are then skipped.
    getCarros().forEach(item -> item.writeXml(element));
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  public TransporteFerroviario read(Element element) {
    setTipoDeServicio(readRequiredAttr(element, "TipoDeServicio"));
    setTipoDeTrafico(readRequiredAttr(element, "TipoDeTrafico"));
    setNombreAseguradora(readOptionalAttr(element, "NombreAseg"));
    setNumPolizaSeguro(readOptionalAttr(element, "NumPolizaSeguro"));
    // Rights-of-way stay null when none match, as in Mercancia, while the car list below is always
    // replaced, so zero Carro elements read back as an empty list.
    Elements elements = element.select("cartaporte20|DerechosDePaso");
    if (elements.size() > 0) {
      setDerechosDePaso(new ArrayList<>());
      for (Element child : elements)
        getDerechosDePaso().add(new DerechosDePaso().read(child));
    }
    elements = element.select("cartaporte20|Carro");
    setCarros(new ArrayList<>());
    for (Element child : elements)
      getCarros().add(new Carro().read(child));
    return this;
  }
}
