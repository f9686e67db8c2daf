/*
 * Maps one nomina:HorasExtra element to four string fields and back. Nomina11 creates one instance
 * per matching element when parsing, and hands its nomina:HorasExtras container to writeXml when
 * writing. Dias, HorasExtra and ImportePagado are kept as text, so no count or amount is checked
 * here.
 */
package com.belnovio.aux.cfdi.nomina;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class HorasExtraNomina11 extends XmlNode {
    String dias;
    String tipoHoras;
    String horasExtra;
    String importePagado;

    public String getDias() {
        return dias;
    }

    public void setDias(String dias) {
        this.dias = dias;
    }

    public String getTipoHoras() {
        return tipoHoras;
    }

    public void setTipoHoras(String tipoHoras) {
        this.tipoHoras = tipoHoras;
    }

    public String getHorasExtra() {
        return horasExtra;
    }

    public void setHorasExtra(String horasExtra) {
        this.horasExtra = horasExtra;
    }

    public String getImportePagado() {
        return importePagado;
    }

    public void setImportePagado(String importePagado) {
        this.importePagado = importePagado;
    }

    /**
     * Appends a nomina:HorasExtra child under the given parent, with Dias, TipoHoras, HorasExtra
     * and ImportePagado in that order. A null parent throws before the tree is touched.
     */
    @Override
    public void writeXml(Element element) {
        if (element == null ){
            throw new RuntimeException("Elemento parent es nulo para HorasExtraNomina11");
        }
        Element horasExtraElement = element.appendElement("nomina:HorasExtra");
        writeRequiredAttr(horasExtraElement,"Dias",getDias());
        writeRequiredAttr(horasExtraElement,"TipoHoras",getTipoHoras());
        writeRequiredAttr(horasExtraElement,"HorasExtra",getHorasExtra());
        writeRequiredAttr(horasExtraElement,"ImportePagado",getImportePagado());
    }

    /**
     * All four values come from jsoup's attr, which returns an empty string for a missing
     * attribute, so a parsed instance holds "" rather than null in these fields.
     */
    public HorasExtraNomina11 parse(Element element){
        setDias(element.attr("Dias"));
        setTipoHoras(element.attr("TipoHoras"));
        setHorasExtra(element.attr("HorasExtra"));
        setImportePagado(element.attr("ImportePagado"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
