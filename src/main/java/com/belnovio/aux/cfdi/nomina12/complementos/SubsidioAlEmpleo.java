/*
 * Maps the single SubsidioCausado attribute of a nomina12:SubsidioAlEmpleo element: writeXml
 * appends that element to a non-null parent with the attribute marked required, and readFrom reads
 * it back.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class SubsidioAlEmpleo extends XmlNode {
    String _subsidioCausado;

    public String getSubsidioCausado() {
        return _subsidioCausado;
    }

    public void setSubsidioCausado(String subsidioCausado) {
        _subsidioCausado = subsidioCausado;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent == null) throw new RuntimeException("Elemento parent es nulo para Subsidio12CFDI");
        Element node = parent.appendElement("nomina12:SubsidioAlEmpleo");
        writeRequiredAttr(node, "SubsidioCausado",getSubsidioCausado());
    }

    /**
     * Returns this so the call can be chained; readXml reaches the same code.
     */
    public SubsidioAlEmpleo readFrom(Element element) {
        setSubsidioCausado(readRequiredAttr(element,"SubsidioCausado" ));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }

}
