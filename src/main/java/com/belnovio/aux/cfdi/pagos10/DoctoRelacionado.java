/*
 * Maps one pago10:DoctoRelacionado element to ten string fields and back without parsing numbers
 * or dates, so amounts and exchange rates keep the exact text they were read with. writeXml
 * appends a new child to the given parent and fills its attributes, parse reads the same
 * attributes from an element into this instance, and readXml only delegates to parse. Pago creates
 * one instance per child element when it parses and calls writeXml on each one when it writes.
 */
package com.belnovio.aux.cfdi.pagos10;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * Documento relacionado de un pago del complemento de recepción de pagos 1.0. Every value is kept as
 * text.
 */
public class DoctoRelacionado extends XmlNode {

    String idDocumento; // required
    String serie; // optional
    String folio; // optional
    String monedaDR; // required
    String tipoCambioDR; // optional
    String metodoDePagoDR; // required
    String numParcialidad; // optional
    String impSaldoAnt; // optional
    String impPagado; // optional
    String impSaldoInsoluto; // optional

    public String getIdDocumento() { return idDocumento; }
    public void setIdDocumento(String idDocumento) { this.idDocumento = idDocumento; }
    public String getSerie() { return serie; }
    public void setSerie(String serie) { this.serie = serie; }
    public String getFolio() { return folio; }
    public void setFolio(String folio) { this.folio = folio; }
    public String getMonedaDR() { return monedaDR; }
    public void setMonedaDR(String monedaDR) { this.monedaDR = monedaDR; }
    public String getTipoCambioDR() { return tipoCambioDR; }
    public void setTipoCambioDR(String tipoCambioDR) { this.tipoCambioDR = tipoCambioDR; }
    public String getMetodoDePagoDR() { return metodoDePagoDR; }
    public void setMetodoDePagoDR(String metodoDePagoDR) { this.metodoDePagoDR = metodoDePagoDR; }
    public String getNumParcialidad() { return numParcialidad; }
    public void setNumParcialidad(String numParcialidad) { this.numParcialidad = numParcialidad; }
    public String getImpSaldoAnt() { return impSaldoAnt; }
    public void setImpSaldoAnt(String impSaldoAnt) { this.impSaldoAnt = impSaldoAnt; }
    public String getImpPagado() { return impPagado; }
    public void setImpPagado(String impPagado) { this.impPagado = impPagado; }
    public String getImpSaldoInsoluto() { return impSaldoInsoluto; }
    public void setImpSaldoInsoluto(String impSaldoInsoluto) { this.impSaldoInsoluto = impSaldoInsoluto; }

    @Override
    public void writeXml(Element parent) {
        // A null parent fails at once with an unchecked exception that names this element, rather
        // than with a NullPointerException from appendElement.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para DoctoRelacionadopago10");
        // The prefixed name is written literally and no namespace is declared here, so the pago10
        // prefix declaration has to come from an enclosing element.
        Element e = parent.appendElement("pago10:DoctoRelacionado");
        // Attributes are written in this fixed order, the same order parse reads them in, and each
        // field uses the required or optional helper as its field comment marks it.
        writeRequiredAttr(e, "IdDocumento", getIdDocumento());
        writeOptionalAttr(e, "Serie", getSerie());
        writeOptionalAttr(e, "Folio", getFolio());
        writeRequiredAttr(e, "MonedaDR", getMonedaDR());
        writeOptionalAttr(e, "TipoCambioDR", getTipoCambioDR());
        writeRequiredAttr(e, "MetodoDePagoDR", getMetodoDePagoDR());
        writeOptionalAttr(e, "NumParcialidad", getNumParcialidad());
        writeOptionalAttr(e, "ImpSaldoAnt", getImpSaldoAnt());
        writeOptionalAttr(e, "ImpPagado", getImpPagado());
        writeOptionalAttr(e, "ImpSaldoInsoluto", getImpSaldoInsoluto());
    }

    /**
     * Overwrites every field of this instance, optional ones included, with whatever
     * readOptionalAttr returns for an absent attribute. It returns this, so a new instance can be
     * built and filled in one expression.
     */
    public DoctoRelacionado parse(Element element) {
        setIdDocumento(readRequiredAttr(element, "IdDocumento"));
        setSerie(readOptionalAttr(element, "Serie"));
        setFolio(readOptionalAttr(element, "Folio"));
        setMonedaDR(readRequiredAttr(element, "MonedaDR"));
        setTipoCambioDR(readOptionalAttr(element, "TipoCambioDR"));
        setMetodoDePagoDR(readRequiredAttr(element, "MetodoDePagoDR"));
        setNumParcialidad(readOptionalAttr(element, "NumParcialidad"));
        setImpSaldoAnt(readOptionalAttr(element, "ImpSaldoAnt"));
        setImpPagado(readOptionalAttr(element, "ImpPagado"));
        setImpSaldoInsoluto(readOptionalAttr(element, "ImpSaldoInsoluto"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
