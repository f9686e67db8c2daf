/*
 * Holds one Transferencia element and converts it to and from a jsoup element named with
 * PolizasPeriodo's prefix, written under whatever parent it is given. All twelve values are
 * strings read from or written to attributes, with no type conversion or cross-field check.
 * writeXml and parse use the same attribute names and the same required or optional split, so an
 * object written and parsed back ends up with the same fields. It has no child elements.
 */
package com.belnovio.aux.Aux.aux.polizas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * Contabilidad electrónica 1.3
 *
 */
public class PolizasTransferencia extends XmlNode {

    String ctaOri;
    /**
     * Origin and destination each have a Nal and an Ext bank field. On both sides the Nal one is
     * required and the Ext one is optional.
     */
    String bancoOriNal;
    String bancoOriExt;
    String ctaDest;
    String bancoDestNal;
    String bancoDestExt;
    String fecha;
    String beneficiario;
    /**
     * This is the class's own field, not FiscalReportBase's RFC, since the class extends XmlNode.
     * It maps to the RFC attribute of the transfer element.
     */
    String rfc;
    /**
     * Kept as text, so Monto is neither parsed, checked nor rounded here.
     */
    String monto;
    String moneda;
    /**
     * Maps to the short TipCamb attribute. Both Moneda and TipCamb are optional on read and write.
     */
    String tipoCambio;

    public String getCtaOri() {
        return ctaOri;
    }

    public void setCtaOri(String ctaOri) {
        this.ctaOri = ctaOri;
    }

    public String getBancoOriNal() {
        return bancoOriNal;
    }

    public void setBancoOriNal(String bancoOriNal) {
        this.bancoOriNal = bancoOriNal;
    }

    public String getBancoOriExt() {
        return bancoOriExt;
    }

    public void setBancoOriExt(String bancoOriExt) {
        this.bancoOriExt = bancoOriExt;
    }

    public String getCtaDest() {
        return ctaDest;
    }

    public void setCtaDest(String ctaDest) {
        this.ctaDest = ctaDest;
    }

    public String getBancoDestNal() {
        return bancoDestNal;
    }

    public void setBancoDestNal(String bancoDestNal) {
        this.bancoDestNal = bancoDestNal;
    }

    public String getBancoDestExt() {
        return bancoDestExt;
    }

    public void setBancoDestExt(String bancoDestExt) {
        this.bancoDestExt = bancoDestExt;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getBeneficiario() {
        return beneficiario;
    }

    public void setBeneficiario(String beneficiario) {
        this.beneficiario = beneficiario;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getTipoCambio() {
        return tipoCambio;
    }

    public void setTipoCambio(String tipoCambio) {
        this.tipoCambio = tipoCambio;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException(
                    "Elemento parent es nulo para PolizasTransferencia13");
        }

        Element transferencia = parent.appendElement(
                PolizasPeriodo.PREFIX + ":Transferencia");

        // Attributes are written in this fixed order. CtaOri is optional even though CtaDest is
        // required.
        writeOptionalAttr(transferencia, "CtaOri", getCtaOri());
        writeRequiredAttr(transferencia, "BancoOriNal", getBancoOriNal());
        writeOptionalAttr(transferencia, "BancoOriExt", getBancoOriExt());
        writeRequiredAttr(transferencia, "CtaDest", getCtaDest());
        writeRequiredAttr(transferencia, "BancoDestNal", getBancoDestNal());
        writeOptionalAttr(transferencia, "BancoDestExt", getBancoDestExt());
        writeRequiredAttr(transferencia, "Fecha", getFecha());
        // The beneficiario field is written as Benef, the same short name that parse reads.
        writeRequiredAttr(transferencia, "Benef", getBeneficiario());
        writeRequiredAttr(transferencia, "RFC", getRfc());
        writeRequiredAttr(transferencia, "Monto", getMonto());
        writeOptionalAttr(transferencia, "Moneda", getMoneda());
        writeOptionalAttr(transferencia, "TipCamb", getTipoCambio());
    }

    /**
     * Each optional read here mirrors a writeOptionalAttr call, and each required read mirrors a
     * writeRequiredAttr call. Making a field required or optional therefore means changing both
     * methods.
     */
    public PolizasTransferencia parse(Element producto) {
        setCtaOri(readOptionalAttr(producto, "CtaOri"));
        setBancoOriNal(readRequiredAttr(producto, "BancoOriNal"));
        setBancoOriExt(readOptionalAttr(producto, "BancoOriExt"));
        setCtaDest(readRequiredAttr(producto, "CtaDest"));
        setBancoDestNal(readRequiredAttr(producto, "BancoDestNal"));
        setBancoDestExt(readOptionalAttr(producto, "BancoDestExt"));
        setFecha(readRequiredAttr(producto, "Fecha"));
        setBeneficiario(readRequiredAttr(producto, "Benef"));
        setRfc(readRequiredAttr(producto, "RFC"));
        setMonto(readRequiredAttr(producto, "Monto"));
        setMoneda(readOptionalAttr(producto, "Moneda"));
        setTipoCambio(readOptionalAttr(producto, "TipCamb"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
