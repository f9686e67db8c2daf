package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * Clase que representa la información de las partes del transporte
 */
public class FiguraParte extends XmlNode {

  /**
   * Obtiene el identificador de la parte de transporte.
   * 
   * @return Identificador de la parte del transporte.
   */
  public String getParteTransporte() {
    return parteTransporte;
  }

  /**
   * Establece el identificador de la parte del transporte.
   * 
   * @param parteTransporte Identificador de la parte del transporte.
   */
  public void setParteTransporte(String parteTransporte) {
    this.parteTransporte = parteTransporte;
  }

  String parteTransporte;

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para PartesTransporteCartaPorte20");
    // The tag written is cartaporte20:PartesTransporte, which differs from the class name.
    Element element = parent.appendElement("cartaporte20:PartesTransporte");
    writeRequiredAttr(element, "ParteTransporte", getParteTransporte());
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  /**
   * Only the ParteTransporte attribute is read. The tag of element is not checked, so any element
   * carrying that attribute is accepted.
   */
  public FiguraParte read(Element element) {
    setParteTransporte(readRequiredAttr(element, "ParteTransporte"));
    return this;
  }
}
