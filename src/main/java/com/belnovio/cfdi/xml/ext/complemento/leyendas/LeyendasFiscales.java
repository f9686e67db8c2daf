/*
 * Handles the fiscal legends complement: a versioned LeyendasFiscales element holding one Leyenda
 * child per list entry. Writing stamps the version passed to the base constructor into a lowercase
 * version attribute, then lets each Leyenda append itself in list order. Parsing collects every
 * leyendasFisc:Leyenda below the node, in document order, and builds the list from them.
 */
package com.belnovio.cfdi.xml.ext.complemento.leyendas;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LeyendasFiscales extends VersionedElement {
    public static final String VERSION="1.0",
            PREFIX="leyendasFisc",
            NAMESPACE="http://www.sat.gob.mx/leyendasFiscales",
            SCHEMA_LOCATION="http://www.sat.gob.mx/sitio_internet/cfd/leyendasFiscales/leyendasFisc.xsd";
    List<Leyenda> leyendas;
    public LeyendasFiscales() {
        super(VERSION);
    }

    public List<Leyenda> getLeyendas() {
        return leyendas;
    }

    public void setLeyendas(List<Leyenda> leyendas) {
        this.leyendas = leyendas;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null) {
            throw new RuntimeException("Elemento parent es nulo para LeyendasFiscales10");
        }
        Element node = parent.appendElement("leyendasFisc:LeyendasFiscales");
        writeRequiredAttr(node, "version", getVersion());
        // The loop dereferences the list, so it must be non-null before writing, and parse sets it
        // only when at least one Leyenda is found.
        for (Leyenda leyenda : getLeyendas()) {
            leyenda.writeXml(node);
        }
    }

    public LeyendasFiscales parse(Element node) {
        Elements leyendas = node.select("leyendasFisc|Leyenda");
        // With zero matches the list is left as it was, null on a fresh instance rather than an
        // empty list.
        if (leyendas.size()>0) {
            setLeyendas(new ArrayList<>());
            for (int i = 0; i<leyendas.size(); i++) {
                Element leyenda = leyendas.get(i);
                this.getLeyendas().add(new Leyenda().parse(leyenda));
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parse(node);
    }
}
