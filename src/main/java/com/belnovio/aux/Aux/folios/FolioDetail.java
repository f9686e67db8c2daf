/*
 * Models one DetAuxFol detail of a folio report: a policy identifier, an optional date, and three
 * voucher lists split by kind. writeXml appends a RepAux:DetAuxFol under the report element, then
 * delegates to each voucher to append itself. parse fills the two fields and rebuilds the three
 * lists from matching child elements. It uses the same RepAux prefix that FolioReport writes on
 * the root.
 */
package com.belnovio.aux.Aux.folios;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Formato: DetAuxFol 1.3/AuxiliarFolios/RepAuxFol/DetAuxFol
 *
 */
@Getter
@Setter
public class FolioDetail extends XmlNode {
    // Atributo requerido para NumUnIdenPol
    String policyId;
    // Atributo opcional para Fecha
    String date;
    /**
     * Each list may be null when a detail is built by hand, and writeXml skips null lists; parse
     * replaces all three with new lists.
     */
    List<NationalVoucherFolio> nationalVouchers;
    List<NationalOtherVoucherFolio> otherNationalVouchers;
    List<ForeignVoucherFolio> foreignVouchers;

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para AuxiliarFoliosDetalle13");
        Element element = parent.appendElement("RepAux:DetAuxFol");
        writeRequiredAttr(element, "NumUnIdenPol", getPolicyId());
        writeOptionalAttr(element, "Fecha", getDate());
        // Vouchers are written grouped by kind: national first, then other national, then foreign.
        // A detail whose children were interleaved comes back regrouped after a parse and write
        // round trip.
        if (getNationalVouchers() != null)
            for (NationalVoucherFolio nationalVoucher : getNationalVouchers())
                nationalVoucher.writeXml(element);
        if (getOtherNationalVouchers() != null)
            for (NationalOtherVoucherFolio otherNationalVoucher : getOtherNationalVouchers())
                otherNationalVoucher.writeXml(element);
        if (getForeignVouchers() != null)
            for (ForeignVoucherFolio foreignVoucher : getForeignVouchers())
                foreignVoucher.writeXml(element);
    }

    public FolioDetail parse(Element element) {
        policyId=readRequiredAttr(element,"NumUnIdenPol");
        date=readOptionalAttr(element,"Fecha");
        // No child combinator is used, so ComprNal elements at any depth below this detail match;
        // when none match, the list is left empty.
        Elements nationalSelect = element.select("RepAux|ComprNal");
        if (nationalSelect != null) {
            setNationalVouchers(new ArrayList<>());
            for (Element nationalVoucherXml : nationalSelect)
                getNationalVouchers().add(new NationalVoucherFolio().parse(nationalVoucherXml));
        }
        Elements nationalOtherSelect = element.select("RepAux|ComprNalOtr");
        if (nationalOtherSelect != null) {
            setOtherNationalVouchers(new ArrayList<>());
            for (Element nationalOtherVoucherXml : nationalOtherSelect)
                getOtherNationalVouchers().add(new NationalOtherVoucherFolio().parse(nationalOtherVoucherXml));
        }
        Elements foreignSelect = element.select("RepAux|ComprExt");
        if (foreignSelect != null) {
            setForeignVouchers(new ArrayList<>());
            for (Element foreignVoucherXml : foreignSelect)
                getForeignVouchers().add(new ForeignVoucherFolio().parse(foreignVoucherXml));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
