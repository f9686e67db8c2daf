/*
 * Maps a cartaporte31:Remolque element, with its SubTipoRem and Placa attributes, to and from this
 * object. writeXml appends it under the given parent, and fromElement fills the fields from an
 * element, with readXml delegating to it.
 */
package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * 3.1 Remolque o semirremolque del autotransporte.
 */
public class Remolque extends XmlNode {

    String subTipoRem; // required
    String placa; // required

    public String getSubTipoRem() { return subTipoRem; }
    public void setSubTipoRem(String subTipoRem) { this.subTipoRem = subTipoRem; }
    public String getPlaca() { return placa; }
    public void setPlaca(String placa) { this.placa = placa; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para RemolqueCartaPorte31");
        Element e = parent.appendElement("cartaporte31:Remolque");
        writeRequiredAttr(e, "SubTipoRem", getSubTipoRem());
        writeRequiredAttr(e, "Placa", getPlaca());
    }

    /**
     * Returns this so a caller can chain new Remolque().fromElement(e). It reads attributes only
     * and ignores any children.
     */
    public Remolque fromElement(Element element) {
        setSubTipoRem(readRequiredAttr(element, "SubTipoRem"));
        setPlaca(readRequiredAttr(element, "Placa"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return fromElement(element);
    }
}
