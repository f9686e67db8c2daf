/*
 * Wraps a list of TipoFigura entries under a cartaporte31:FiguraTransporte element, writing them
 * in list order and rebuilding the list from TiposFigura descendants on parse.
 */
package com.belnovio.aux.cartaporte31;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

/**
 * Contenedor de figuras de transporte.
 */
public class FiguraTransporte extends XmlNode {

    /**
     * Starts empty, so writeXml on a fresh instance emits an empty FiguraTransporte; a null list
     * makes writeXml and parse throw NullPointerException.
     */
    List<TipoFigura> tiposFigura = new ArrayList<>();

    public List<TipoFigura> getTiposFigura() {
        return tiposFigura;
    }

    public void setTiposFigura(List<TipoFigura> valor) {
        this.tiposFigura = valor;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para FiguraTransporteCartaPorte31");
        Element nodo = parent.appendElement("cartaporte31:FiguraTransporte");
        this.getTiposFigura().forEach(t -> t.writeXml(nodo));
    }

    @Override
    public XmlReadable readXml(Element elemento) {
        return parse(elemento);
    }

    public FiguraTransporte parse(Element elemento) {
        // Appends to the current list instead of replacing it, so parsing twice into one instance
        // doubles the entries.
        for (Element e : elemento.select("cartaporte31|TiposFigura")) {
            this.getTiposFigura().add(new TipoFigura().parse(e));
        }
        return this;
    }
}
