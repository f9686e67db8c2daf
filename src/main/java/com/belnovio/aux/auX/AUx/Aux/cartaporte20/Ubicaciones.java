/*
 * Wraps a list of Ubicacion objects as one cartaporte20:Ubicaciones element. writeXml appends it
 * under a parent and has each Ubicacion write into it, in list order. parseXml builds one
 * Ubicacion through readFrom for each cartaporte20:Ubicacion element found at any depth under the
 * node.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Ubicaciones extends XmlNode  {
  List<Ubicacion> ubicaciones = new ArrayList<>();

  public List<Ubicacion> getUbicaciones() {
    return ubicaciones;
  }

  public void setUbicaciones(List<Ubicacion> ubicaciones) {
    this.ubicaciones = ubicaciones;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para UbicacionesCartaPorte20");
    Element ubicaciones = parent.appendElement("cartaporte20:Ubicaciones");
    getUbicaciones().forEach(ubicacion -> ubicacion.writeXml(ubicaciones));
  }

  public Ubicaciones parseXml(Element node) {
    Elements ubicaciones = node.select("cartaporte20|Ubicacion");
    // Adds to the current list rather than replacing it. Parsing a node with three Ubicacion
    // elements twice into one instance leaves six entries.
    for (Element ubicacion: ubicaciones) 
      getUbicaciones().add(new Ubicacion().readFrom(ubicacion));
    return this;
  }

  @Override
  public XmlReadable readXml(Element in) {
    return parseXml(in);
  }
}
