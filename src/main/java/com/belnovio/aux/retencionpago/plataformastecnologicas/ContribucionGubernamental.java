/*
 * Holds a government contribution amount and the place it is paid. Both are written as required
 * attributes of a ContribucionGubernamental child and read back from the same attribute names.
 */
package com.belnovio.aux.retencionpago.plataformastecnologicas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ContribucionGubernamental extends XmlNode {
    String impContrib;

    /**
     * Stored under a shorter name than its XML attribute, EntidadDondePagaLaContribucion, which
     * both writeXml and parseElement use.
     */
    String entidadPagoContribucion;

    public String getImpContrib() {
        return impContrib;
    }

    public void setImpContrib(String impContrib) {
        this.impContrib = impContrib;
    }

    public String getEntidadPagoContribucion() {
        return entidadPagoContribucion;
    }

    public void setEntidadPagoContribucion(String entidadPagoContribucion) {
        this.entidadPagoContribucion = entidadPagoContribucion;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para ContribucionGubernamental10");
        Element e = parent.appendElement("plataformasTecnologicas:"+"ContribucionGubernamental");
        writeRequiredAttr(e, "ImpContrib", getImpContrib());
        writeRequiredAttr(e, "EntidadDondePagaLaContribucion", getEntidadPagoContribucion());
    }

    /**
     * Both values are copied as jsoup returns them, with no trimming, so a missing attribute
     * becomes an empty string rather than null.
     */
    public ContribucionGubernamental parseElement(Element node) {
        setImpContrib(node.attr("ImpContrib"));
        setEntidadPagoContribucion(node.attr("EntidadDondePagaLaContribucion"));

        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parseElement(node);
    }
}
