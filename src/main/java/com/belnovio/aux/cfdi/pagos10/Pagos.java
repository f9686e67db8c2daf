/*
 * Root of the pago10 tree. writeXml appends the Pagos element, writes the version and lets each
 * Pago write itself under it. parse builds one Pago per direct child element and adds it to the
 * list in document order.
 */
package com.belnovio.aux.cfdi.pagos10;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * Root of the payments complement, version 1.0, used by CFDI 3.3.
 */
public class Pagos extends VersionedElement {
    public static final String VERSION = "1.0";
    public static final String PREFIX = "pago10";
    public static final String NAMESPACE = "http://www.sat.gob.mx/Pagos";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/Pagos/Pagos10.xsd";

    List<Pago> pagoList = new ArrayList<>();

    public Pagos() {
        // The version is handed to VersionedElement once here, and writeXml emits that value as
        // the Version attribute.
        super(VERSION);
    }

    public List<Pago> getPagoList() { return pagoList; }
    public void setPagoList(List<Pago> pagoList) { this.pagoList = pagoList; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para Pagos10");
        Element e = parent.appendElement("pago10:Pagos");
        writeRequiredAttr(e, "Version", getVersion());
        getPagoList().forEach(item -> item.writeXml(e));
    }

    public Pagos parse(Element element) {
        // Appends to pagoList without clearing it, so parse is meant for a freshly built instance.
        for (Element child : element.select("> pago10|Pago")) {
            getPagoList().add(new Pago().parse(child));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
