/*
 * Parses a tax JSON object into BigDecimal totals rounded to two places and stored in public
 * fields, all written only by the constructor. An object holding "gravado" takes the payroll path:
 * taxable and exempt amounts are split by percentages, and ISR, IMSS, INFONAVIT and FONACOT
 * amounts are read. Any other object is treated as one or more groups of tax entries and summed
 * key by key; unknown keys are renamed through the supplied map and classified by prefix. Null or
 * empty input returns early, leaving the summed fields at ZERO and the payroll fields null.
 */
package com.belnovio.cofac.payroll.ledger.taxes;

import static com.belnovio.common.util.NumericUtils.ONE_HUNDRED;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.lt;

import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;

public class TaxAmounts {

    /**
     * Keys are read with org.json getBigDecimal, which throws JSONException when a key is missing
     * or not numeric; in the payroll branch only isr_rein and isr_comp have ZERO fallbacks.
     */
    public TaxAmounts(JSONObject data, Map<String, String> arrayOfTaxNames) {
        if (data == null || data.length() == 0) {
            return;
        }
        // The presence of "gravado" alone chooses this branch, after which gravado_por_ded,
        // exento_por_ded, exento, sub_empl, ptu, isr_ret, imss, infonavit and fonacot are all
        // required.
        if (data.has("gravado")) {
            this.usesGravadoDeduction = true;
            BigDecimal int_valor = data.getBigDecimal("gravado_por_ded");
            // Below 100, the percentage splits gravado into a rounded share and its remainder. For
            // example, if bgAmountOfPercent yields that percent of the amount, gravado 1000 at 40
            // gives taxableGross 400 and taxableNet 600.
            if (lt(int_valor, ONE_HUNDRED)) {
                BigDecimal ded = data.getBigDecimal("gravado");
                this.taxableGross = CfdiReportUtils.round2(bgAmountOfPercent(ded, int_valor));
                this.taxableNet = CfdiReportUtils.subtractAmounts(ded, this.taxableGross);
            } else {
                // At 100 or above, the whole gravado is stored unrounded as taxableGross and
                // nothing is left for taxableNet.
                this.taxableGross = data.getBigDecimal("gravado");
                this.taxableNet = ZERO;
            }
            // Unlike the taxable percentage, which stays local, the exempt percentage is kept in a
            // field; it splits exento by the same rule.
            this.exemptDeductionPercent = data.getBigDecimal("exento_por_ded");
            if (lt(this.exemptDeductionPercent, ONE_HUNDRED)) {
                BigDecimal ded = data.getBigDecimal("exento");
                this.exemptGross = CfdiReportUtils.round2(bgAmountOfPercent(ded, this.exemptDeductionPercent));
                this.exemptNet = CfdiReportUtils.subtractAmounts(ded, this.exemptGross);
            } else {
                this.exemptGross = data.getBigDecimal("exento");
                this.exemptNet = ZERO;
            }
            // The remaining payroll amounts are only rounded to two places; they are not split.
            this.subsidizedEmployment = CfdiReportUtils.round2(data.getBigDecimal("sub_empl"));
            this.profitSharing = CfdiReportUtils.round2(data.getBigDecimal("ptu"));
            this.isrRetained = CfdiReportUtils.round2(data.getBigDecimal("isr_ret"));
            this.isrReinstated = CfdiReportUtils.round2(data.optBigDecimal("isr_rein", ZERO));
            this.isrCompensated = CfdiReportUtils.round2(data.optBigDecimal("isr_comp", ZERO));
            this.imssTotal = CfdiReportUtils.round2(data.getBigDecimal("imss"));
            this.infonavitTotal = CfdiReportUtils.round2(data.getBigDecimal("infonavit"));
            this.fonacotTotal = CfdiReportUtils.round2(data.getBigDecimal("fonacot"));
        } else {
            // a single group of taxes is wrapped so it is walked like several groups
            if (!(data.get(data.keys().next()) instanceof JSONObject)) {
                // The early return guarantees at least one key, so keys().next() cannot fail. Only
                // the value under that first key is tested, so a flat object such as {"imp":5}
                // becomes {"0":{"imp":5}} and the loop below makes a single pass.
                data = new JSONObject().put("0", data);
            }
            // Every group adds into the same fields, so each total spans all groups.
            for (String K0 : data.keySet()) {
                JSONObject tributos = data.getJSONObject(K0);
                for (String key : tributos.keySet()) {
                    // pag_mxn is skipped outright and never reaches otherTaxTotal.
                    if ("pag_mxn".equals(key)) {
                        continue;
                    }
                    if ("imp".equals(key)) {
                        this.totalTax = bgAdd(this.totalTax, CfdiReportUtils.round2(tributos.getBigDecimal("imp")));
                        continue;
                    }
                    if ("desc_imp".equals(key)) {
                        this.totalTaxDiscount = bgAdd(this.totalTaxDiscount, CfdiReportUtils.round2(tributos.getBigDecimal("desc_imp")));
                        continue;
                    }
                    // Base keys add to both the base field and its Sum twin, while the matching
                    // desc key subtracts only from the base. For example, base_iva_gral 1000 with
                    // desc_iva_gral 100 leaves ivaGeneralBase 900, ivaGeneralBaseSum 1000 and
                    // ivaGeneralCredit 100. Because both steps are additions and subtractions, key
                    // order within a group does not change the result.
                    if ("base_iva_gral".equals(key)) {
                        this.ivaGeneralBase = bgAdd(this.ivaGeneralBase, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_gral")));
                        this.ivaGeneralBaseSum = bgAdd(this.ivaGeneralBaseSum, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_gral")));
                        continue;
                    }
                    if ("base_iva_zfn".equals(key)) {
                        this.ivaZfnBase = bgAdd(this.ivaZfnBase, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_zfn")));
                        this.ivaZfnBaseSum = bgAdd(this.ivaZfnBaseSum, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_zfn")));
                        continue;
                    }
                    if ("base_iva_zfs".equals(key)) {
                        this.ivaZfsBase = bgAdd(this.ivaZfsBase, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_zfs")));
                        this.ivaZfsBaseSum = bgAdd(this.ivaZfsBaseSum, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_zfs")));
                        continue;
                    }
                    if ("base_iva_cero".equals(key)) {
                        this.ivaZeroBase = bgAdd(this.ivaZeroBase, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_cero")));
                        this.ivaZeroBaseSum = bgAdd(this.ivaZeroBaseSum, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_cero")));
                        continue;
                    }
                    if ("base_iva_exento".equals(key)) {
                        this.ivaExemptBase = bgAdd(this.ivaExemptBase, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_exento")));
                        this.ivaExemptBaseSum = bgAdd(this.ivaExemptBaseSum, CfdiReportUtils.round2(tributos.getBigDecimal("base_iva_exento")));
                        continue;
                    }
                    if ("base_no_objeto".equals(key)) {
                        this.nonObjectBase = bgAdd(this.nonObjectBase, CfdiReportUtils.round2(tributos.getBigDecimal("base_no_objeto")));
                        this.nonObjectBaseSum = bgAdd(this.nonObjectBaseSum, CfdiReportUtils.round2(tributos.getBigDecimal("base_no_objeto")));
                        continue;
                    }
                    // The discount moves out of the rate's base and into its credit field; the
                    // same pattern repeats for each rate group below.
                    if ("desc_iva_gral".equals(key)) {
                        this.ivaGeneralBase = bgDel(this.ivaGeneralBase, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_gral")));
                        this.ivaGeneralCredit = bgAdd(this.ivaGeneralCredit, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_gral")));
                        continue;
                    }
                    if ("desc_iva_zfn".equals(key)) {
                        this.ivaZfnBase = bgDel(this.ivaZfnBase, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_zfn")));
                        this.ivaZfnCredit = bgAdd(this.ivaZfnCredit, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_zfn")));
                        continue;
                    }
                    if ("desc_iva_zfs".equals(key)) {
                        this.ivaZfsBase = bgDel(this.ivaZfsBase, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_zfs")));
                        this.ivaZfsCredit = bgAdd(this.ivaZfsCredit, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_zfs")));
                        continue;
                    }
                    if ("desc_iva_cero".equals(key)) {
                        this.ivaZeroBase = bgDel(this.ivaZeroBase, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_cero")));
                        this.ivaZeroCredit = bgAdd(this.ivaZeroCredit, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_cero")));
                        continue;
                    }
                    if ("desc_iva_exento".equals(key)) {
                        this.ivaExemptBase = bgDel(this.ivaExemptBase, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_exento")));
                        this.ivaExemptCredit = bgAdd(this.ivaExemptCredit, CfdiReportUtils.round2(tributos.getBigDecimal("desc_iva_exento")));
                        continue;
                    }
                    if ("desc_no_objeto".equals(key)) {
                        this.nonObjectBase = bgDel(this.nonObjectBase, CfdiReportUtils.round2(tributos.getBigDecimal("desc_no_objeto")));
                        this.nonObjectCredit = bgAdd(this.nonObjectCredit, CfdiReportUtils.round2(tributos.getBigDecimal("desc_no_objeto")));
                        continue;
                    }
                    // Every key not handled above must hold a number, or getBigDecimal throws.
                    final BigDecimal monto = tributos.getBigDecimal(key);
                    // Keys missing from the map are classified under their raw name.
                    if (arrayOfTaxNames.containsKey(key)) {
                        key = arrayOfTaxNames.get(key);
                    }
                    // Withholding prefixes are matched case-sensitively and before the general IVA
                    // test, so "IVA RET ..." counts as withheld whatever its sign. IVA, IEPS and
                    // ISH count only when positive; a zero or negative amount for them falls
                    // through to otherTaxTotal.
                    if (key.startsWith("ISR RET")) {
                        this.isrWithheld = bgAdd(this.isrWithheld, CfdiReportUtils.round2(monto));
                    } else if (key.startsWith("IVA RET")) {
                        this.ivaWithheld = bgAdd(this.ivaWithheld, CfdiReportUtils.round2(monto));
                    } else if (key.toUpperCase().startsWith("IVA") && NumericUtils.gtZero(monto)) {
                        // Only a name equal to "IVA 8", ignoring case, counts here; names like
                        // "IVA 16" or "IVA 8%" go to ivaOther.
                        if ("IVA 8".equals(key.toUpperCase())) {
                            this.iva8 = bgAdd(this.iva8, CfdiReportUtils.round2(monto));
                        } else {
                            this.ivaOther = bgAdd(this.ivaOther, CfdiReportUtils.round2(monto));
                        }
                    } else if (key.toUpperCase().startsWith("IEPS") && NumericUtils.gtZero(monto)) {
                        this.iepsTotal = bgAdd(this.iepsTotal, CfdiReportUtils.round2(monto));
                    } else if (key.toUpperCase().startsWith("ISH") && NumericUtils.gtZero(monto)) {
                        this.ishTotal = bgAdd(this.ishTotal, CfdiReportUtils.round2(monto));
                    } else {
                        // Collects every amount not matched above, including non-positive IVA,
                        // IEPS and ISH entries.
                        this.otherTaxTotal = bgAdd(this.otherTaxTotal, CfdiReportUtils.round2(monto));
                    }
                }
            }
        }
    }

    /**
     * A null string reaches the early return and leaves everything at defaults, while malformed
     * text makes the JSONObject constructor throw.
     */
    public TaxAmounts(String jsonData, Map<String, String> arrayOfTaxNames) {
        this(jsonData != null ? new JSONObject(jsonData) : null, arrayOfTaxNames);
    }
    public BigDecimal totalTax = ZERO;
    public BigDecimal totalTaxDiscount = ZERO;

    /**
     * Gives the summed imp values minus the summed desc_imp values; for example, imp 160 and
     * desc_imp 10 give 150.
     */
    public BigDecimal getNetTax() {
        return bgDel(totalTax, totalTaxDiscount);
    }

    public BigDecimal ivaGeneralBase = ZERO;
    public BigDecimal ivaZfnBase = ZERO;
    public BigDecimal ivaZfsBase = ZERO;
    public BigDecimal ivaZeroBase = ZERO;
    public BigDecimal ivaExemptBase = ZERO;
    public BigDecimal nonObjectBase = ZERO;

    public BigDecimal ivaGeneralBaseSum = ZERO;
    public BigDecimal ivaZfnBaseSum = ZERO;
    public BigDecimal ivaZfsBaseSum = ZERO;
    public BigDecimal ivaZeroBaseSum = ZERO;
    public BigDecimal ivaExemptBaseSum = ZERO;
    public BigDecimal nonObjectBaseSum = ZERO;

    public BigDecimal ivaGeneralCredit = ZERO;
    public BigDecimal ivaZfnCredit = ZERO;
    public BigDecimal ivaZfsCredit = ZERO;
    public BigDecimal ivaZeroCredit = ZERO;
    public BigDecimal ivaExemptCredit = ZERO;
    public BigDecimal nonObjectCredit = ZERO;

    public BigDecimal ivaOther = ZERO;
    public BigDecimal iva8 = ZERO;
    public BigDecimal isrWithheld = ZERO;
    public BigDecimal ivaWithheld = ZERO;
    public BigDecimal iepsAmount = ZERO;

    public BigDecimal iepsTotal = ZERO;
    public BigDecimal ishTotal = ZERO;
    public BigDecimal otherTaxTotal = ZERO;

    /**
     * True exactly when the payroll branch ran, which is also the only case where the nullable
     * fields below are set.
     */
    public boolean usesGravadoDeduction = false;
    public BigDecimal taxableGross;
    public BigDecimal taxableNet;
    public BigDecimal exemptGross;
    public BigDecimal exemptNet;
    public BigDecimal exemptDeductionPercent;
    public BigDecimal subsidizedEmployment;
    public BigDecimal profitSharing;
    public BigDecimal isrRetained;
    public BigDecimal isrReinstated;
    public BigDecimal isrCompensated;

    public BigDecimal imssTotal;
    public BigDecimal infonavitTotal;
    public BigDecimal fonacotTotal;
}
