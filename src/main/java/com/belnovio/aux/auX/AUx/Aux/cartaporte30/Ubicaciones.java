/*
 * Wraps the list of UbicacionCartaPorte30 entries as the cartaporte30:Ubicaciones element.
 * writeXml appends the container and lets each entry append itself in list order. parse adds one
 * entry per Ubicacion descendant.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Ubicaciones extends XmlNode {

    List<UbicacionCartaPorte30> ubicaciones;

    /**
     * The list starts empty and parse only appends, so parsing into a used instance adds to the
     * existing entries; with two Ubicacion elements, a fresh instance ends up with exactly two.
     */
    public Ubicaciones() { ubicaciones = new ArrayList<>(); }

    public List<UbicacionCartaPorte30> getUbicaciones() { return ubicaciones; }
    public void setUbicaciones(List<UbicacionCartaPorte30> ubicaciones) { this.ubicaciones = ubicaciones; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para UbicacionesCartaPorte30");
        Element ubicaciones = parent.appendElement("cartaporte30:Ubicaciones");
        getUbicaciones().forEach(item -> item.writeXml(ubicaciones));
    }

    public Ubicaciones parse(Element ubicaciones) {
        Elements items = ubicaciones.select("cartaporte30|Ubicacion");
        for (Element item : items) {
            getUbicaciones().add(new UbicacionCartaPorte30().parse(item));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return this.parse(element);
    }
}
