/*
 * Builds a grid of numeric fields for a list of CfdiImpuestoDto taxes. At the top are fixed ISR
 * and IVA base/discount pairs. Below them is one field per tax, keyed by its unique name, with
 * "Traslado" taxes in the left columns and all others in the right. fieldMap is the shared store:
 * layout, editability, JSON import/export and the amount getters all look fields up by key. In
 * editable mode, only the IVA rows matching rates found among the "Traslado" taxes are unlocked;
 * read-only mode locks every field.
 */
package com.belnovio.cofac.Con.base;

import static com.belnovio.common.util.FormatUtils.MillionFormatSixDigits;
import static com.belnovio.common.util.GuiUtils.createBigDecimal;
import static com.belnovio.common.util.GuiUtils.createBoldLabel;

import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class TaxPanel extends JPanel {

    /**
     * Kept as passed and returned unchanged by getTaxes. The constructor iterates it, so it must
     * not be null.
     */
    List<CfdiImpuestoDto> taxes;
    boolean editable;
    /**
     * Key to field: fixed keys such as "imp" and "base_iva_gral", plus each tax's nombreUnico.
     */
    Map<String, BigDecimalTextField> fieldMap;
    /**
     * Set only during the constructor's scan, and only for "Traslado" taxes whose percentage
     * equals CatalogConstants.sixteen (general) or CatalogConstants.eight (zone).
     */
    boolean hasGeneralRate;
    boolean hasZoneRate;

    public TaxPanel(List<CfdiImpuestoDto> taxes) {
        this(taxes, true);
    }

    public TaxPanel(List<CfdiImpuestoDto> taxes, boolean editable) {
        this.taxes = taxes;
        this.editable = editable;
        fieldMap = new HashMap<>();

        // Every field, fixed or per tax, is built with the same createBigDecimal arguments.
        fieldMap.put("imp", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("desc_imp", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("base_iva_gral", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("base_iva_zfn", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("base_iva_zfs", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("base_iva_cero", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("base_iva_exento", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("base_no_objeto", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("desc_iva_gral", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("desc_iva_zfn", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("desc_iva_zfs", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("desc_iva_cero", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("desc_iva_exento", createBigDecimal(10, 6, MillionFormatSixDigits));
        fieldMap.put("desc_no_objeto", createBigDecimal(10, 6, MillionFormatSixDigits));

        List<CfdiImpuestoDto> tras = new ArrayList<>();
        List<CfdiImpuestoDto> otr = new ArrayList<>();

        for (CfdiImpuestoDto tax : taxes) {
            // A duplicate nombreUnico, or one equal to a fixed key, replaces the earlier field in
            // the map, so both names then resolve to the last field created.
            fieldMap.put(tax.getNombreUnico(), createBigDecimal(10, 6, MillionFormatSixDigits));
            if ("Traslado".equals(tax.getTipo())) {
                if (NumericUtils.eq(CatalogConstants.sixteen, tax.getPorcentaje())) {
                    hasGeneralRate = true;
                } else if (NumericUtils.eq(CatalogConstants.eight, tax.getPorcentaje())) {
                    hasZoneRate = true;
                }
                tras.add(tax);
            } else {
                otr.add(tax);
            }
        }

        // Four columns: label, 100-unit fixed field, a 20 gap, then label and field again. Each
        // fixed row holds a base on the left and its discount on the right, and "wrap" ends the
        // row.
        setLayout(new MigLayout("insets 0", "[]3[100!]20[]3[100!]"));
        add(createBoldLabel("Base para ISR"), "al r");
        add(fieldMap.get("imp"), "growx");
        add(createBoldLabel("Desc para ISR"), "al r");
        add(fieldMap.get("desc_imp"), "growx, wrap");
        add(createBoldLabel("Base IVA Gral"), "al r");
        add(fieldMap.get("base_iva_gral"), "growx");
        add(createBoldLabel("Desc IVA Gral"), "al r");
        add(fieldMap.get("desc_iva_gral"), "growx, wrap");
        add(createBoldLabel("Base IVA ZFN"), "al r");
        add(fieldMap.get("base_iva_zfn"), "growx");
        add(createBoldLabel("Desc IVA ZFN"), "al r");
        add(fieldMap.get("desc_iva_zfn"), "growx, wrap");
        add(createBoldLabel("Base IVA ZFS"), "al r");
        add(fieldMap.get("base_iva_zfs"), "growx");
        add(createBoldLabel("Desc IVA ZFS"), "al r");
        add(fieldMap.get("desc_iva_zfs"), "growx, wrap");
        add(createBoldLabel("Base IVA 0%"), "al r");
        add(fieldMap.get("base_iva_cero"), "growx");
        add(createBoldLabel("Desc IVA 0%"), "al r");
        add(fieldMap.get("desc_iva_cero"), "growx, wrap");
        add(createBoldLabel("Base IVA Exento"), "al r");
        add(fieldMap.get("base_iva_exento"), "growx");
        add(createBoldLabel("Desc IVA Exento"), "al r");
        add(fieldMap.get("desc_iva_exento"), "growx, wrap");
        add(createBoldLabel("Base No Objeto"), "al r");
        add(fieldMap.get("base_no_objeto"), "growx");
        add(createBoldLabel("Desc No Objeto"), "al r");
        add(fieldMap.get("desc_no_objeto"), "growx, wrap");

        // Example: with 3 "Traslado" taxes and 1 other, max_ = 3, max_tras = 2 and max_otr = 0.
        // Row 0 gets both pairs; rows 1 and 2 get only the left pair. An empty list on either side
        // yields an index of -1, so that side never matches.
        int max_ = Math.max(tras.size(), otr.size());
        int max_tras = tras.size() - 1;
        int max_otr = otr.size() - 1;

        for (int i = 0; i < max_; i++) {
            if (max_tras >= i && max_otr >= i) {
                add(createBoldLabel(tras.get(i).getNombreUnico()), "al r");
                add(fieldMap.get(tras.get(i).getNombreUnico()), "growx");
                add(createBoldLabel(otr.get(i).getNombreUnico()), "al r");
                add(fieldMap.get(otr.get(i).getNombreUnico()), "growx, wrap");

            } else if (max_tras >= i && max_otr < i) {
                add(createBoldLabel(tras.get(i).getNombreUnico()), "al r");
                add(fieldMap.get(tras.get(i).getNombreUnico()), "growx, wrap");
            } else {
                // Only the right list has an entry here. "skip 2" leaves the left label and field
                // cells empty so the tax still lands in the right columns.
                add(createBoldLabel(otr.get(i).getNombreUnico()), "skip 2, al r");
                add(fieldMap.get(otr.get(i).getNombreUnico()), "growx, wrap");
            }
        }

        // Per-tax fields and the ISR, 0%, exempt and no-object fields stay editable. The six
        // general and zone IVA fields are first locked, then selectively unlocked.
        if (editable) {
            fieldMap.get("base_iva_gral").setEditable(false);
            fieldMap.get("desc_iva_gral").setEditable(false);
            fieldMap.get("base_iva_zfn").setEditable(false);
            fieldMap.get("desc_iva_zfn").setEditable(false);
            fieldMap.get("base_iva_zfs").setEditable(false);
            fieldMap.get("desc_iva_zfs").setEditable(false);
            // The general rate is checked first, so when both rates are present only the general
            // rows unlock. With neither rate, all six stay locked.
            if (hasGeneralRate) {
                fieldMap.get("base_iva_gral").setEditable(true);
                fieldMap.get("desc_iva_gral").setEditable(true);
            } else if (hasZoneRate) {
                fieldMap.get("base_iva_zfn").setEditable(true);
                fieldMap.get("desc_iva_zfn").setEditable(true);
                fieldMap.get("base_iva_zfs").setEditable(true);
                fieldMap.get("desc_iva_zfs").setEditable(true);
            }
        } else {
            for (BigDecimalTextField textField : fieldMap.values()) {
                textField.setEditable(false);
            }
        }

    }

    public void setValues(JSONObject object) {
        // Every key must exist in fieldMap, because an unknown key returns null and setValue then
        // throws NullPointerException. Fields not named in the object keep their current values.
        for (String key : object.keySet()) {
            fieldMap.get(key).setValue(object.getBigDecimal(key));
        }
    }

    public JSONObject getValues() {
        JSONObject object = new JSONObject();
        // Exports every field, including per-tax ones, under its map key. A field whose value is
        // null is left out, because org.json's put removes a key given null.
        for (String key : fieldMap.keySet()) {
            object.put(key, fieldMap.get(key).getValue());
        }
        return object;
    }

    public void clearValues() {
        // Sets every field to zero, including fields that are locked against editing.
        for (BigDecimalTextField textField : fieldMap.values()) {
            textField.setValue(NumericUtils.ZERO);
        }
    }

    public List<CfdiImpuestoDto> getTaxes() {
        return taxes;
    }

    public BigDecimal getIsrAmount() {
        // Reads the ISR base and ISR discount fields through readFieldAmount and passes both to
        // NumericUtils.bgDel.
        return NumericUtils.bgDel(CfdiReportUtils.readFieldAmount(fieldMap.get("imp")),
                CfdiReportUtils.readFieldAmount(fieldMap.get("desc_imp")));
    }

    public BigDecimal getIvaAmount() {
        // Only the twelve fixed IVA fields are read; per-tax fields play no part.
        BigDecimal baseGral = CfdiReportUtils.readFieldAmount(fieldMap.get("base_iva_gral"));
        BigDecimal baseZfn = CfdiReportUtils.readFieldAmount(fieldMap.get("base_iva_zfn"));
        BigDecimal baseZfs = CfdiReportUtils.readFieldAmount(fieldMap.get("base_iva_zfs"));
        BigDecimal baseCero = CfdiReportUtils.readFieldAmount(fieldMap.get("base_iva_cero"));
        BigDecimal baseExento = CfdiReportUtils.readFieldAmount(fieldMap.get("base_iva_exento"));
        BigDecimal baseNoObjeto = CfdiReportUtils.readFieldAmount(fieldMap.get("base_no_objeto"));
        BigDecimal descGral = CfdiReportUtils.readFieldAmount(fieldMap.get("desc_iva_gral"));
        BigDecimal descZfn = CfdiReportUtils.readFieldAmount(fieldMap.get("desc_iva_zfn"));
        BigDecimal descZfs = CfdiReportUtils.readFieldAmount(fieldMap.get("desc_iva_zfs"));
        BigDecimal descCero = CfdiReportUtils.readFieldAmount(fieldMap.get("desc_iva_cero"));
        BigDecimal descExento = CfdiReportUtils.readFieldAmount(fieldMap.get("desc_iva_exento"));
        BigDecimal descNoObjeto = CfdiReportUtils.readFieldAmount(fieldMap.get("desc_no_objeto"));
        // The six bases go to NumericUtils.bgAdd. That result, together with the six matching
        // discounts, is then passed to NumericUtils.bgDel.
        return NumericUtils.bgDel(NumericUtils.bgAdd(baseGral, baseZfn, baseZfs, baseCero, baseExento, baseNoObjeto),
                descGral, descZfn, descZfs, descCero, descExento, descNoObjeto);
    }
}
