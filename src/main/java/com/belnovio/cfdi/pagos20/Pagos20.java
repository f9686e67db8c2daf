/*
 * Root of the payments complement, holding the Totales summary and the list of Pago entries and
 * mapping them to and from a Pagos element with a Version attribute. The constructor passes
 * VERSION to the base class, and writeXml emits it through getVersion. Writing walks down the tree
 * with each child appending its own element, and parsing walks the same tree with jsoup namespace
 * selectors of the form pago20|Name.
 */
package com.belnovio.cfdi.pagos20;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Pagos20 extends VersionedElement {
    public static final String VERSION="2.0";
    public static final String PREFIX="pago20";
    public static final String NAMESPACE="http://www.sat.gob.mx/Pagos20";
    public static final String SCHEMA_LOCATION="http://www.sat.gob.mx/sitio_internet/cfd/Pagos/Pagos20.xsd";

    TotalesPagos20 totales;
    List<Pago20> pagos;

    public Pagos20() {
        super(VERSION);
    }

    public TotalesPagos20 getTotales() {
        return totales;
    }

    public void setTotales(TotalesPagos20 totales) {
        this.totales = totales;
    }

    public List<Pago20> getPagos() {
        return pagos;
    }

    public void setPagos(List<Pago20> pagos) {
        this.pagos = pagos;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null) {
            throw new RuntimeException("Elemento parent es nulo para Pagos20");
        }
        Element node = parent.appendElement("pago20:Pagos");
        writeRequiredAttr(node, "Version", getVersion());
        // Totales is appended before any Pago, so it comes first among the children. A null
        // totales or pagos throws NullPointerException here, so both must be set before writing.
        getTotales().writeXml(node);
        getPagos().forEach(x-> x.writeXml(node));
    }

    public Pagos20 parse(Element node) {
        Element totales = node.select("pago20|Totales").first();
        setTotales(new TotalesPagos20().parse(totales));
        Elements pagos = node.select("pago20|Pago");
        // A fresh list is always installed, so after parse pagos is non-null, and it is empty when
        // no Pago element is found.
        setPagos(new ArrayList<>());
        for (int i = 0; i<pagos.size(); i++) {
            Element pago = pagos.get(i);
            this.getPagos().add(new Pago20().readFrom(pago));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parse(node);
    }
}
