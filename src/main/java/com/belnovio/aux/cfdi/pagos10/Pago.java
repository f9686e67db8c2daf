/*
 * Holds one payment of the pago10 complement: fifteen text attributes and an ordered list of
 * DoctoRelacionado children. writeXml appends a pago10:Pago element to the parent, sets its
 * attributes and then asks each related document to write itself under that element. parse does
 * the reverse, reading the attributes and creating one DoctoRelacionado per direct child. Pagos
 * drives both directions with one Pago per payment, and no value is converted, so amounts and
 * dates round-trip as the same text.
 */
package com.belnovio.aux.cfdi.pagos10;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * Pago del complemento de recepción de pagos 1.0 with its related documents. Every value is kept as
 * text.
 */
public class Pago extends XmlNode {

    String fechaPago; // required
    String formaDePagoP; // required
    String monedaP; // required
    String tipoCambioP; // optional
    String monto; // required
    String numOperacion; // optional
    String rfcEmisorCtaOrd; // optional
    String nomBancoOrdExt; // optional
    String ctaOrdenante; // optional
    String rfcEmisorCtaBen; // optional
    String ctaBeneficiario; // optional
    String tipoCadPago; // optional
    String certPago; // optional
    String cadPago; // optional
    String selloPago; // optional
    /**
     * Starts empty rather than null, so writeXml and parse can iterate or add without a null
     * check, and a related document is written only if it is in this list.
     */
    List<DoctoRelacionado> doctoRelacionados = new ArrayList<>();

    public String getFechaPago() { return fechaPago; }
    public void setFechaPago(String fechaPago) { this.fechaPago = fechaPago; }
    public String getFormaDePagoP() { return formaDePagoP; }
    public void setFormaDePagoP(String formaDePagoP) { this.formaDePagoP = formaDePagoP; }
    public String getMonedaP() { return monedaP; }
    public void setMonedaP(String monedaP) { this.monedaP = monedaP; }
    public String getTipoCambioP() { return tipoCambioP; }
    public void setTipoCambioP(String tipoCambioP) { this.tipoCambioP = tipoCambioP; }
    public String getMonto() { return monto; }
    public void setMonto(String monto) { this.monto = monto; }
    public String getNumOperacion() { return numOperacion; }
    public void setNumOperacion(String numOperacion) { this.numOperacion = numOperacion; }
    public String getRfcEmisorCtaOrd() { return rfcEmisorCtaOrd; }
    public void setRfcEmisorCtaOrd(String rfcEmisorCtaOrd) { this.rfcEmisorCtaOrd = rfcEmisorCtaOrd; }
    public String getNomBancoOrdExt() { return nomBancoOrdExt; }
    public void setNomBancoOrdExt(String nomBancoOrdExt) { this.nomBancoOrdExt = nomBancoOrdExt; }
    public String getCtaOrdenante() { return ctaOrdenante; }
    public void setCtaOrdenante(String ctaOrdenante) { this.ctaOrdenante = ctaOrdenante; }
    public String getRfcEmisorCtaBen() { return rfcEmisorCtaBen; }
    public void setRfcEmisorCtaBen(String rfcEmisorCtaBen) { this.rfcEmisorCtaBen = rfcEmisorCtaBen; }
    public String getCtaBeneficiario() { return ctaBeneficiario; }
    public void setCtaBeneficiario(String ctaBeneficiario) { this.ctaBeneficiario = ctaBeneficiario; }
    public String getTipoCadPago() { return tipoCadPago; }
    public void setTipoCadPago(String tipoCadPago) { this.tipoCadPago = tipoCadPago; }
    public String getCertPago() { return certPago; }
    public void setCertPago(String certPago) { this.certPago = certPago; }
    public String getCadPago() { return cadPago; }
    public void setCadPago(String cadPago) { this.cadPago = cadPago; }
    public String getSelloPago() { return selloPago; }
    public void setSelloPago(String selloPago) { this.selloPago = selloPago; }
    /**
     * Returns the live list, not a copy, so callers add related documents through it.
     */
    public List<DoctoRelacionado> getDoctoRelacionados() { return doctoRelacionados; }
    /**
     * Replaces the list by reference. A null here makes the next writeXml or parse throw
     * NullPointerException on the list call.
     */
    public void setDoctoRelacionados(List<DoctoRelacionado> doctoRelacionados) { this.doctoRelacionados = doctoRelacionados; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para Pagopago10");
        Element e = parent.appendElement("pago10:Pago");
        writeRequiredAttr(e, "FechaPago", getFechaPago());
        writeRequiredAttr(e, "FormaDePagoP", getFormaDePagoP());
        writeRequiredAttr(e, "MonedaP", getMonedaP());
        writeOptionalAttr(e, "TipoCambioP", getTipoCambioP());
        writeRequiredAttr(e, "Monto", getMonto());
        writeOptionalAttr(e, "NumOperacion", getNumOperacion());
        writeOptionalAttr(e, "RfcEmisorCtaOrd", getRfcEmisorCtaOrd());
        writeOptionalAttr(e, "NomBancoOrdExt", getNomBancoOrdExt());
        writeOptionalAttr(e, "CtaOrdenante", getCtaOrdenante());
        writeOptionalAttr(e, "RfcEmisorCtaBen", getRfcEmisorCtaBen());
        writeOptionalAttr(e, "CtaBeneficiario", getCtaBeneficiario());
        writeOptionalAttr(e, "TipoCadPago", getTipoCadPago());
        writeOptionalAttr(e, "CertPago", getCertPago());
        writeOptionalAttr(e, "CadPago", getCadPago());
        writeOptionalAttr(e, "SelloPago", getSelloPago());
        // Children are written only after all attributes are set, and in list order, so the output
        // order of related documents matches the list.
        getDoctoRelacionados().forEach(item -> item.writeXml(e));
    }

    /**
     * Reads into this instance and appends to the existing related-document list without clearing
     * it, so parsing the same element twice into one Pago yields every document twice. Use a fresh
     * Pago per element, as Pagos does.
     */
    public Pago parse(Element element) {
        setFechaPago(readRequiredAttr(element, "FechaPago"));
        setFormaDePagoP(readRequiredAttr(element, "FormaDePagoP"));
        setMonedaP(readRequiredAttr(element, "MonedaP"));
        setTipoCambioP(readOptionalAttr(element, "TipoCambioP"));
        setMonto(readRequiredAttr(element, "Monto"));
        setNumOperacion(readOptionalAttr(element, "NumOperacion"));
        setRfcEmisorCtaOrd(readOptionalAttr(element, "RfcEmisorCtaOrd"));
        setNomBancoOrdExt(readOptionalAttr(element, "NomBancoOrdExt"));
        setCtaOrdenante(readOptionalAttr(element, "CtaOrdenante"));
        setRfcEmisorCtaBen(readOptionalAttr(element, "RfcEmisorCtaBen"));
        setCtaBeneficiario(readOptionalAttr(element, "CtaBeneficiario"));
        setTipoCadPago(readOptionalAttr(element, "TipoCadPago"));
        setCertPago(readOptionalAttr(element, "CertPago"));
        setCadPago(readOptionalAttr(element, "CadPago"));
        setSelloPago(readOptionalAttr(element, "SelloPago"));
        // jsoup writes a prefixed tag as ns|tag, and the leading > limits the match to direct
        // children, so deeper DoctoRelacionado elements are ignored. Document order is kept.
        for (Element child : element.select("> pago10|DoctoRelacionado")) {
            getDoctoRelacionados().add(new DoctoRelacionado().parse(child));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        // readXml only delegates, so the XmlReadable path and direct calls to parse behave the
        // same.
        return parse(element);
    }
}
