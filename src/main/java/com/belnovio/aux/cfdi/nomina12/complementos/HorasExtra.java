/*
 * Reuses the fields and accessors inherited from HorasExtraNomina11 but reads and writes them as a
 * nomina12:HorasExtra element with four required attributes. parse, readXml and readFrom all fill
 * this instance and return it.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.nomina.HorasExtraNomina11;

public class HorasExtra extends HorasExtraNomina11 {

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para HorasExtra12CFDI");
        final Element node = parent.appendElement("nomina12:HorasExtra");
        writeRequiredAttr(node, "Dias", getDias());
        writeRequiredAttr(node, "TipoHoras", getTipoHoras());
        writeRequiredAttr(node, "HorasExtra", getHorasExtra());
        writeRequiredAttr(node, "ImportePagado", getImportePagado());

    }

    @Override
    public HorasExtraNomina11 parse(Element node) {
        return readFrom(node);
    }

    public HorasExtra readFrom(final Element node) {
        setDias(readRequiredAttr(node, "Dias"));
        setTipoHoras(readRequiredAttr(node, "TipoHoras"));
        setHorasExtra(readRequiredAttr(node, "HorasExtra"));
        // trimToEmpty turns null into "" and strips surrounding whitespace, so " 150.00 " is
        // stored as "150.00"; the other three values are stored as read.
        setImportePagado(StringUtils.trimToEmpty(readRequiredAttr(node, "ImportePagado")));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }
}
