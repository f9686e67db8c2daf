/*
 * Maps one trailer to the two attributes of a cartaporte30:Remolque element and back. writeXml
 * appends that element under the given parent, so several trailers are written by calling it once
 * per trailer on the same parent. parse overwrites both fields from an element and returns this,
 * and readXml forwards to parse.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * One trailer inside Remolques. Both attributes are required.
 */
public class RemolqueCartaPorte30 extends XmlNode {

    String subTipoRem; // required string
    String placa; // required string

    public String getSubTipoRem() { return subTipoRem; }
    public void setSubTipoRem(String subTipoRem) { this.subTipoRem = subTipoRem; }
    public String getPlaca() { return placa; }
    public void setPlaca(String placa) { this.placa = placa; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para RemolqueCartaPorte30");
        Element remolque = parent.appendElement("cartaporte30:Remolque");
        writeRequiredAttr(remolque, "SubTipoRem", getSubTipoRem());
        writeRequiredAttr(remolque, "Placa", getPlaca());
    }

    /**
     * Both fields are reassigned on every call, so one instance can be reused for each Remolque
     * element without keeping old values.
     */
    public RemolqueCartaPorte30 parse(Element remolque) {
        setSubTipoRem(readRequiredAttr(remolque, "SubTipoRem"));
        setPlaca(readRequiredAttr(remolque, "Placa"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return this.parse(element);
    }
}
