/*
 * Writes and reads a cartaporte20:Domicilio address element, taking all values from the string
 * fields inherited from StringFieldsNode rather than from fields of its own. The seven
 * street-level parts go through the optional-attribute helpers, while Estado, Pais and
 * CodigoPostal go through the required ones, in the same order on both sides.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Domicilio extends StringFieldsNode {

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para DomicilioCartaPorte20");
    Element element = parent.appendElement("cartaporte20:Domicilio");
    writeOptionalAttr(element, "Calle", getCalle());
    writeOptionalAttr(element, "NumeroExterior", getNumeroExterior());
    writeOptionalAttr(element, "NumeroInterior", getNumeroInterior());
    writeOptionalAttr(element, "Colonia", getColonia());
    writeOptionalAttr(element, "Localidad", getLocalidad());
    writeOptionalAttr(element, "Referencia", getReferencia());
    writeOptionalAttr(element, "Municipio", getMunicipio());
    // jsoup keeps attributes in insertion order, so the output lists the seven optional parts
    // before Estado, Pais and CodigoPostal.
    writeRequiredAttr(element, "Estado", getEstado());
    writeRequiredAttr(element, "Pais", getPais());
    writeRequiredAttr(element, "CodigoPostal", getCodigoPostal());
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  public Domicilio read(Element element) {
    setCalle(readOptionalAttr(element, "Calle"));
    setNumeroExterior(readOptionalAttr(element, "NumeroExterior"));
    setNumeroInterior(readOptionalAttr(element, "NumeroInterior"));
    setColonia(readOptionalAttr(element, "Colonia"));
    setLocalidad(readOptionalAttr(element, "Localidad"));
    setReferencia(readOptionalAttr(element, "Referencia"));
    setMunicipio(readOptionalAttr(element, "Municipio"));
    setEstado(readRequiredAttr(element, "Estado"));
    setPais(readRequiredAttr(element, "Pais"));
    setCodigoPostal(readRequiredAttr(element, "CodigoPostal"));
    return this;
  }

}
