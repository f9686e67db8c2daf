/*
 * Groups the TiposFigura parties under one cartaporte20:FiguraTransporte element. writeXml writes
 * each Figura in list order, and readFrom reads every TiposFigura descendant back into the list.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Figuras extends XmlNode {

    /**
     * Starts as an empty list so readFrom can append without a null check. Calling readFrom twice
     * on the same instance appends the parties again, and an empty list still writes an empty
     * FiguraTransporte element.
     */
    List<Figura> tiposFigura = new ArrayList<>();

    public List<Figura> getTiposFigura() {
        return tiposFigura;
    }

    public void setTiposFigura(List<Figura> tiposFigura) {
        this.tiposFigura = tiposFigura;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para FiguraTransporteCartaPorte20");
        Element e = parent.appendElement("cartaporte20:FiguraTransporte");

        getTiposFigura().forEach(f -> f.writeXml(e));
    }

    public Figuras readFrom(Element parent){
        Iterator i = parent.select("cartaporte20|TiposFigura").iterator();
        while(i.hasNext()){
            Element leTiposFigura = (Element) i.next();
            getTiposFigura().add(new Figura().readFrom(leTiposFigura));
        }
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
