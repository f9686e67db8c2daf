package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/** 3.1 Nodo para incorporar la cantidad de mercancía transportada entre un origen y un destino. */
public class CantidadTransporta extends XmlNode {

  String cantidad;
  /**
   * Identifiers are stored as plain strings, and nothing here checks that they name an existing
   * location.
   */
  String idOrigen;
  String idDestino;
  String cvesTransporte;

  /** Requerido. Incorpora la cantidad de mercancía. */
  public String getCantidad() {
    return cantidad;
  }

  public void setCantidad(String cantidad) {
    this.cantidad = cantidad;
  }

  /** Requerido. Incorpora el identificador de la ubicación de origen. */
  public String getIdOrigen() {
    return idOrigen;
  }

  public void setIdOrigen(String idOrigen) {
    this.idOrigen = idOrigen;
  }

  /** Requerido. Incorpora el identificador de la ubicación de destino. */
  public String getIdDestino() {
    return idDestino;
  }

  public void setIdDestino(String idDestino) {
    this.idDestino = idDestino;
  }

  /** Opcional. Incorpora la clave del medio de transporte. */
  public String getCvesTransporte() {
    return cvesTransporte;
  }

  public void setCvesTransporte(String cvesTransporte) {
    this.cvesTransporte = cvesTransporte;
  }

  /**
   * Escribe el fragmento XML del nodo.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para CantidadTransportaCartaPorte31");
    }
    // Cantidad, IDOrigen and IDDestino use the required write, and CvesTransporte the optional
    // one. The attribute names are IDOrigen and IDDestino while the fields are idOrigen and
    // idDestino.
    final var e = parent.appendElement("cartaporte31:CantidadTransporta");
    this.writeRequiredAttr(e, "Cantidad", this.getCantidad());
    this.writeRequiredAttr(e, "IDOrigen", this.getIdOrigen());
    this.writeRequiredAttr(e, "IDDestino", this.getIdDestino());
    this.writeOptionalAttr(e, "CvesTransporte", this.getCvesTransporte());
  }

  /**
   * Reads the same four attributes with the same required and optional split as writeXml, so keep
   * both sides in step.
   */
  public CantidadTransporta loadFrom(Element element) {
    this.setCantidad(this.readRequiredAttr(element, "Cantidad"));
    this.setIdOrigen(this.readRequiredAttr(element, "IDOrigen"));
    this.setIdDestino(this.readRequiredAttr(element, "IDDestino"));

    this.setCvesTransporte(this.readOptionalAttr(element, "CvesTransporte"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }


}
