/*
 * Wraps a single Pedimento attribute and maps it to and from one cartaporte20:Pedimentos element;
 * each instance writes exactly one such element.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class MercanciaPedimento extends XmlNode {
    String pedimento;

    public String getPedimento() {
        return pedimento;
    }

    public void setPedimento(String pedimento) {
        this.pedimento = pedimento;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para PedimentosCartaPorte20");

        Element e = parent.appendElement("cartaporte20:Pedimentos");

        writeRequiredAttr(e, "Pedimento", getPedimento());
    }
    /**
     * Reads only the Pedimento attribute and returns this, so one element yields one instance.
     */
    public MercanciaPedimento readFrom(Element parent){
        setPedimento(readRequiredAttr(parent, "Pedimento"));
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
