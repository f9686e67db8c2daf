/*
 * Maps a postal address between its string fields and a cartaporte31:Domicilio element with ten
 * attributes. writeXml and loadFrom use the same attribute names, so a written node reads back
 * into the same fields. Street through municipality go through the optional helpers, while state,
 * country and postal code go through the required ones.
 */
package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/** 3.1 Nodo para registrar un domicilio. */
public class Domicilio extends StringFieldsNode {

  /**
   * Escribe el fragmento XML del nodo.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    // A null parent fails fast, before any element is appended.
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para DomicilioCartaPorte31");
    }
    // Attributes are added in call order, so the three required ones come last in the output.
    final var e = parent.appendElement("cartaporte31:Domicilio");
    this.writeOptionalAttr(e, "Calle", this.getCalle());
    this.writeOptionalAttr(e, "NumeroExterior", this.getNumeroExterior());
    this.writeOptionalAttr(e, "NumeroInterior", this.getNumeroInterior());
    this.writeOptionalAttr(e, "Colonia", this.getColonia());
    this.writeOptionalAttr(e, "Localidad", this.getLocalidad());
    this.writeOptionalAttr(e, "Referencia", this.getReferencia());
    this.writeOptionalAttr(e, "Municipio", this.getMunicipio());
    this.writeRequiredAttr(e, "Estado", this.getEstado());
    this.writeRequiredAttr(e, "Pais", this.getPais());
    this.writeRequiredAttr(e, "CodigoPostal", this.getCodigoPostal());
  }

  /**
   * Fills this instance in place and returns it, so readXml hands back the receiver itself rather
   * than a new node.
   */
  public Domicilio loadFrom(Element element) {
    this.setCalle(this.readOptionalAttr(element, "Calle"));
    this.setNumeroExterior(this.readOptionalAttr(element, "NumeroExterior"));
    this.setNumeroInterior(this.readOptionalAttr(element, "NumeroInterior"));
    this.setColonia(this.readOptionalAttr(element, "Colonia"));
    this.setLocalidad(this.readOptionalAttr(element, "Localidad"));
    this.setReferencia(this.readOptionalAttr(element, "Referencia"));
    this.setMunicipio(this.readOptionalAttr(element, "Municipio"));
    this.setEstado(this.readRequiredAttr(element, "Estado"));
    this.setPais(this.readRequiredAttr(element, "Pais"));
    this.setCodigoPostal(this.readRequiredAttr(element, "CodigoPostal"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }


}
