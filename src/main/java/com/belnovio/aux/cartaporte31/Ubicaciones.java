/*
 * Wraps the list of Ubicacion entries under a cartaporte31:Ubicaciones element, writing them in
 * list order and refilling the list from every Ubicacion descendant on parse.
 */
package com.belnovio.aux.cartaporte31;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

/**
 * Contenedor de ubicaciones.
 */
public class Ubicaciones extends XmlNode {

    List<Ubicacion> ubicaciones = new ArrayList<>();

    public List<Ubicacion> getUbicaciones() {
        return ubicaciones;
    }

    public void setUbicaciones(List<Ubicacion> valor) {
        this.ubicaciones = valor;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para UbicacionesCartaPorte31");
        Element nodo = parent.appendElement("cartaporte31:Ubicaciones");
        this.getUbicaciones().forEach(u -> u.writeXml(nodo));
    }

    @Override
    public XmlReadable readXml(Element elemento) {
        return parse(elemento);
    }

    public Ubicaciones parse(Element elemento) {
        // Adds to the existing list instead of replacing it, and a null element throws
        // NullPointerException at select, so CartaPorte.parse needs a Ubicaciones element present.
        for (Element e : elemento.select("cartaporte31|Ubicacion")) {
            this.getUbicaciones().add(new Ubicacion().fromElement(e));
        }
        return this;
    }
}
