/*
 * Maps a cartaporte20:Autotransporte element to and from this object with jsoup. writeXml appends
 * the element with PermSCT and NumPermisoSCT, then passes the new element to the vehicle,
 * insurance and trailer objects so they add their children beneath it in that order. read takes
 * the two attributes back and hands each child element it finds to a new child object for parsing.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Autotransporte extends XmlNode {

  String permSCT;
  String numPermisoSCT;

  Vehiculo identificacionVehicular;
  Seguros seguros;
  Remolques remolques;

  public String getPermSCT() {
    return permSCT;
  }

  public void setPermSCT(String permSCT) {
    this.permSCT = permSCT;
  }

  public String getNumPermisoSCT() {
    return numPermisoSCT;
  }

  public void setNumPermisoSCT(String numPermisoSCT) {
    this.numPermisoSCT = numPermisoSCT;
  }

  public Vehiculo getIdentificacionVehicular() {
    return identificacionVehicular;
  }

  public void setIdentificacionVehicular(Vehiculo identificacionVehicular) {
    this.identificacionVehicular = identificacionVehicular;
  }

  public Seguros getSeguros() {
    return seguros;
  }

  public void setSeguros(Seguros seguros) {
    this.seguros = seguros;
  }

  public Remolques getRemolques() {
    return remolques;
  }

  public void setRemolques(Remolques remolques) {
    this.remolques = remolques;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para AutotransporteCartaPorte20");
    Element element = parent.appendElement("cartaporte20:Autotransporte");
    writeRequiredAttr(element, "PermSCT", getPermSCT());
    writeRequiredAttr(element, "NumPermisoSCT", getNumPermisoSCT());
    // The vehicle and insurance are written with no null check, so both must be set first or a
    // NullPointerException is thrown; only the trailers may be absent.
    getIdentificacionVehicular().writeXml(element);
    getSeguros().writeXml(element);
    if (getRemolques() != null)
      getRemolques().writeXml(element);
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  public Autotransporte read(Element element) {
    setPermSCT(readRequiredAttr(element, "PermSCT"));
    setNumPermisoSCT(readRequiredAttr(element, "NumPermisoSCT"));
    // The ns|tag selector matches the prefixed tag cartaporte20:IdentificacionVehicular among this
    // element and its descendants; first() gives null when nothing matches.
    Element child = element.select("cartaporte20|IdentificacionVehicular").first();
    setIdentificacionVehicular(new Vehiculo().readFrom(child));
    child = element.select("cartaporte20|Seguros").first();
    setSeguros(new Seguros().parseXml(child));
    child = element.select("cartaporte20|Remolques").first();
    // Without a Remolques child the field keeps its value, null on a new instance, and writeXml
    // then skips it.
    if (child != null)
      setRemolques(new Remolques().read(child));
    return this;
  }
}
