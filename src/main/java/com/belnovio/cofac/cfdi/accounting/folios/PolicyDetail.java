/*
 * Maps one DetAuxFol element of the folio report: an optional policy number and date, plus three
 * optional voucher lists, one per voucher kind. Each list is written inline, so its items become
 * child elements directly inside DetAuxFol.
 */
package com.belnovio.cofac.cfdi.accounting.folios;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

public class PolicyDetail {
    /**
     * Both attributes are optional, so a detail may carry only vouchers.
     */
    @Attribute(required = false, name = "NumUnIdenPol")
    String policyNumber;

    @Attribute(required = false, name = "Fecha")
    String date;

    /**
     * No wrapper element is written, so each UuidReceipt becomes a ComprNal element directly
     * inside DetAuxFol. The list is optional, so a null list writes nothing.
     */
    @ElementList(required = false, name = "ComprNal", entry = "ComprNal", inline = true)
    @Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios", prefix = "RepAux")
    List<UuidReceipt> nationalVouchers;

    /**
     * CfdiCbbReceipt entries appear as ComprNalOtr elements alongside the ComprNal ones.
     */
    @ElementList(required = false, name = "ComprNalOtr", entry = "ComprNalOtr", inline = true)
    @Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios", prefix = "RepAux")
    List<CfdiCbbReceipt> otherNationalVouchers;

    /**
     * ForeignReceipt entries appear as ComprExt elements. The three lists are independent, so a
     * detail may mix voucher kinds or have none at all.
     */
    @ElementList(required = false, name = "ComprExt", entry = "ComprExt", inline = true)
    @Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios", prefix = "RepAux")
    List<ForeignReceipt> foreignVouchers;

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String value) {
        this.policyNumber = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String value) {
        this.date = value;
    }

    public List<UuidReceipt> getNationalVouchers() {
        return nationalVouchers;
    }

    public void setNationalVouchers(List<UuidReceipt> value) {
        this.nationalVouchers = value;
    }

    public List<CfdiCbbReceipt> getOtherNationalVouchers() {
        return otherNationalVouchers;
    }

    public void setOtherNationalVouchers(List<CfdiCbbReceipt> value) {
        this.otherNationalVouchers = value;
    }

    public List<ForeignReceipt> getForeignVouchers() {
        return foreignVouchers;
    }

    public void setForeignVouchers(List<ForeignReceipt> value) {
        this.foreignVouchers = value;
    }
}
