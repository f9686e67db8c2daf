/*
 * Converts a nomina12:CompensacionSaldosAFavor element to and from three required string
 * attributes. writeXml appends the element under the given parent and writes SaldoAFavor, Año and
 * RemanenteSalFav. readFrom reads the same three names and returns this instance, which OtroPago
 * uses when it finds this element under an OtroPago node.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class CompensacionSaldosAFavor extends XmlNode {

    String saldoAFavor;
    String anio;
    String remanenteSalFav;

    public String getSaldoAFavor() {
        return saldoAFavor;
    }

    public void setSaldoAFavor(String saldoAFavor) {
        this.saldoAFavor = saldoAFavor;
    }

    public String getAnio() {
        return anio;
    }

    public void setAnio(String anio) {
        this.anio = anio;
    }

    public String getRemanenteSalFav() {
        return remanenteSalFav;
    }

    public void setRemanenteSalFav(String remanenteSalFav) {
        this.remanenteSalFav = remanenteSalFav;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para CompensacionNomina12");
        final Element node = parent.appendElement("nomina12:CompensacionSaldosAFavor");
        writeRequiredAttr(node, "SaldoAFavor", getSaldoAFavor());
        // The attribute name is spelled with ñ, and readFrom reads the identical spelling, so a
        // value round-trips; changing only one of the two spellings would lose the year on
        // reading.
        writeRequiredAttr(node, "Año", getAnio());
        writeRequiredAttr(node, "RemanenteSalFav", getRemanenteSalFav());
    }

    public CompensacionSaldosAFavor readFrom(final Element node) {
        setSaldoAFavor(readRequiredAttr(node, "SaldoAFavor"));
        setAnio(readRequiredAttr(node, "Año"));
        setRemanenteSalFav(readRequiredAttr(node, "RemanenteSalFav"));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }
}
