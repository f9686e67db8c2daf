/*
 * Maps one pago20:Pago element between a Java object and jsoup. writeXml appends the element to a
 * parent and writes its attributes. It then appends each DoctoRelacionado from the list, followed
 * by the optional ImpuestosP child handled by ImpuestosPagos20. readFrom reverses this: it creates
 * a DoctoRelacionado for each matching element and parses ImpuestosP. The children write their own
 * element names and attributes, so this class only decides their order and presence.
 */
package com.belnovio.cfdi.pagos20;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Pago20 extends XmlNode {
    /**
     * All fifteen attributes are strings exactly as in the XML; Monto and TipoCambioP are not
     * parsed, so no rounding or currency logic happens here.
     */
    String _fechaPago;
    String _formaDePagoP;
    String _monedaP;
    String _tipoCambioP;
    String _monto;
    String _numOperacion;
    String _rfcEmisorCtaOrd;
    String _nomBancoOrdExt;
    String _ctaOrdenante;
    String _rfcEmisorCtaBen;
    String _ctaBeneficiario;
    String _tipoCadPago;
    String _certPago;
    String _cadPago;
    String _selloPago;
    /**
     * Null means no DoctoRelacionado elements are written; readFrom assigns a list only when at
     * least one exists.
     */
    List<DoctoRelacionado> _doctosRelacionados;
    ImpuestosPagos20 _impuestosP;

    public String getFechaPago() {
        return _fechaPago;
    }

    public void setFechaPago(String fechaPago) {
        _fechaPago = fechaPago;
    }

    public String getFormaDePagoP() {
        return _formaDePagoP;
    }

    public void setFormaDePagoP(String formaDePagoP) {
        _formaDePagoP = formaDePagoP;
    }

    public String getMonedaP() {
        return _monedaP;
    }

    public void setMonedaP(String monedaP) {
        _monedaP = monedaP;
    }

    public String getTipoCambioP() {
        return _tipoCambioP;
    }

    public void setTipoCambioP(String tipoCambioP) {
        _tipoCambioP = tipoCambioP;
    }

    public String getMonto() {
        return _monto;
    }

    public void setMonto(String monto) {
        _monto = monto;
    }

    public String getNumOperacion() {
        return _numOperacion;
    }

    public void setNumOperacion(String numOperacion) {
        _numOperacion = numOperacion;
    }

    public String getRfcEmisorCtaOrd() {
        return _rfcEmisorCtaOrd;
    }

    public void setRfcEmisorCtaOrd(String rfcEmisorCtaOrd) {
        _rfcEmisorCtaOrd = rfcEmisorCtaOrd;
    }

    public String getNomBancoOrdExt() {
        return _nomBancoOrdExt;
    }

    public void setNomBancoOrdExt(String nomBancoOrdExt) {
        _nomBancoOrdExt = nomBancoOrdExt;
    }

    public String getCtaOrdenante() {
        return _ctaOrdenante;
    }

    public void setCtaOrdenante(String ctaOrdenante) {
        _ctaOrdenante = ctaOrdenante;
    }

    public String getRfcEmisorCtaBen() {
        return _rfcEmisorCtaBen;
    }

    public void setRfcEmisorCtaBen(String rfcEmisorCtaBen) {
        _rfcEmisorCtaBen = rfcEmisorCtaBen;
    }

    public String getCtaBeneficiario() {
        return _ctaBeneficiario;
    }

    public void setCtaBeneficiario(String ctaBeneficiario) {
        _ctaBeneficiario = ctaBeneficiario;
    }

    public String getTipoCadPago() {
        return _tipoCadPago;
    }

    public void setTipoCadPago(String tipoCadPago) {
        _tipoCadPago = tipoCadPago;
    }

    public String getCertPago() {
        return _certPago;
    }

    public void setCertPago(String certPago) {
        _certPago = certPago;
    }

    public String getCadPago() {
        return _cadPago;
    }

    public void setCadPago(String cadPago) {
        _cadPago = cadPago;
    }

    public String getSelloPago() {
        return _selloPago;
    }

    public void setSelloPago(String selloPago) {
        _selloPago = selloPago;
    }

    public List<DoctoRelacionado> getDoctosRelacionados() {
        return _doctosRelacionados;
    }

    public void setDoctosRelacionados(List<DoctoRelacionado> doctosRelacionados) {
        _doctosRelacionados = doctosRelacionados;
    }

    public ImpuestosPagos20 getImpuestosP() {
        return _impuestosP;
    }

    public void setImpuestosP(ImpuestosPagos20 impuestosP) {
        _impuestosP = impuestosP;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent fails here with a RuntimeException before anything is appended.
        if(parent == null) throw new RuntimeException("Elemento parent es nulo para PagoPagos20");
        Element node = parent.appendElement("pago20:Pago");
        // Only FechaPago, FormaDePagoP, MonedaP and Monto are required, matching readFrom; the
        // rest use the optional writer, and the call order sets the attribute order.
        writeRequiredAttr(node, "FechaPago", getFechaPago());
        writeRequiredAttr(node, "FormaDePagoP", getFormaDePagoP());
        writeRequiredAttr(node, "MonedaP", getMonedaP());
        writeOptionalAttr(node, "TipoCambioP", getTipoCambioP());
        writeRequiredAttr(node, "Monto", getMonto());
        writeOptionalAttr(node, "NumOperacion", getNumOperacion());
        writeOptionalAttr(node, "RfcEmisorCtaOrd", getRfcEmisorCtaOrd());
        writeOptionalAttr(node, "NomBancoOrdExt", getNomBancoOrdExt());
        writeOptionalAttr(node, "CtaOrdenante", getCtaOrdenante());
        writeOptionalAttr(node, "RfcEmisorCtaBen", getRfcEmisorCtaBen());
        writeOptionalAttr(node, "CtaBeneficiario", getCtaBeneficiario());
        writeOptionalAttr(node, "TipoCadPago", getTipoCadPago());
        writeOptionalAttr(node, "CertPago", getCertPago());
        writeOptionalAttr(node, "CadPago", getCadPago());
        writeOptionalAttr(node, "SelloPago", getSelloPago());
        // Each related document appends its own element directly under node, with no wrapper, in
        // list order; an empty list writes nothing.
        if (getDoctosRelacionados() != null) {
            getDoctosRelacionados().forEach((item) -> {
                item.writeXml(node);
            });
        }
        // ImpuestosP is appended after every DoctoRelacionado, so moving this line changes the
        // child order in the output.
        if (getImpuestosP() != null) getImpuestosP().writeXml(node);
    }

    /**
     * Fills this instance from a pago20:Pago element and returns this. The list and ImpuestosP are
     * replaced only when matching elements exist, so a reused instance otherwise keeps its old
     * values.
     */
    public Pago20 readFrom(Element element) {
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
        // select searches every descendant of element, so DoctoRelacionado elements at any depth
        // are collected. It returns an empty Elements, never null, when nothing matches.
        Elements doctosRelacionados = element.select("pago20|DoctoRelacionado");
        if (doctosRelacionados.size() > 0) {
            // A fresh list is made on each read, so entries from an earlier read never mix in.
            setDoctosRelacionados(new ArrayList<>());
            for (int i = 0; i < doctosRelacionados.size(); i++) {
                // This node is scoped to the loop body, which is why the same name can be declared
                // again below.
                Element node = doctosRelacionados.get(i);
                getDoctosRelacionados().add(new DoctoRelacionado().readFrom(node));
            }
        }
        // first() is null when ImpuestosP is absent, leaving the field as it was; otherwise
        // ImpuestosPagos20.parse builds the child.
        Element node = element.select("pago20|ImpuestosP").first();
        if (node != null) {
            setImpuestosP((new ImpuestosPagos20()).parse(node));
        }
        return this;
    }

    /**
     * Delegates to readFrom so XmlReadable callers get this same instance back.
     */
    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
