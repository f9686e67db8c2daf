/*
 * Holds one ISR period's amounts for ArrendamientoPanel: a start and end month, or a null period
 * for the TOTAL column. The constructor builds the fields, binds Enter on impuestoPagado to this
 * action, colours the status label from the stored calculation's id and the lock map, and then
 * fills the fields from that calculation's JSON. toJson writes exactly the keys fillFields reads,
 * and both branch on isAnnual the same way. Pressing Enter passes the whole row to
 * owner.saveEffectivelyPaid. setStatus can be called again later to recolour the label.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.time.Month;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * One period's ISR calculation as editable amount fields, and also the action that saves it. Which
 * fields exist depends on isAnnual; fields of the other branch stay null, so fillFields and toJson
 * must branch the same way.
 */
final class PeriodRow extends AbstractAction {
    /**
     * setStatus treats a null right end, or a right end equal to the left, as a single month. The
     * whole pair is null for the TOTAL column.
     */
    Pair<Month, Month> period;
    /**
     * Stored by reference. setStatus reads it again on every call.
     */
    Map<Month, Boolean> lockedByMonth;
    /**
     * isAnnual decides which expense fields exist, and fillFields and toJson read it to branch the
     * same way the constructor did.
     */
    boolean isAnnual, isQuarterly;
    /**
     * The last value given to setStatus. It is 0 when there is no stored calculation.
     */
    int status;

    JLabel statusIndicator;
    /**
     * In an annual row, egresosPagados, egresosOtrosImpuestosPagado, egresosIepsPagado,
     * egresosIshPagado, otrasDeducciones and gastosNomina stay null. In any other row,
     * deduccionCiega (declared below) stays null. Any new use of these fields must check isAnnual
     * first.
     */
    BigDecimalTextField ingresosCobrados, ingresosTotal, egresosPagados, egresosTotal, egresosOtrosImpuestosPagado, egresosIepsPagado, egresosIshPagado, otrasDeducciones, gastosNomina;
    BigDecimalTextField deduccionCiega,utilidad,limiteInferior,baseExcedente,porcentajeExcedente
            ,excedente,cuotaFija,determinado,retenido,otrosAcreditamientos,subsidioEmpleoIsr,porPagar
            ,queMeRetuvieron, sueldos, reintegrado, compensado, sueldosNeto, subsidioEmpleo,imss
            ,infonavit,fonacot,perExentasTrabajador, perExentasTrabajadorDedAl47, perExentasTrabajadorDedAl53,impuestoPagado;
    final ArrendamientoPanel owner;

    /**
     * period and lockedByMonth are raw types. The code casts the period's ends to Month and
     * unboxes the map's values, so callers must pass Month ends and Boolean values, or a
     * ClassCastException follows.
     */
    public PeriodRow(ArrendamientoPanel owner, Pair period, Map lockedByMonth, CalculoImpuestosDto calculoDto, boolean isAnnual, boolean isQuarterly) {
        this.owner = owner;
        this.period = period;
        this.lockedByMonth = lockedByMonth;
        // A null period is labelled "TOTAL". When both ends are different months, both names are
        // shown joined by " - ". Identity comparison is enough because Month is an enum.
        this.statusIndicator = period != null
                ? GuiUtils.createSimpleLabel(CatalogConstants.monthNameByMonth((Month) period.getLeft()) + (period.getLeft() != period.getRight() ? " - " + CatalogConstants.monthNameByMonth((Month) period.getRight()) : ""))
                : GuiUtils.createSimpleLabel("TOTAL");
        // The constructor branches on the isAnnual parameter, but fillFields reads this field, so
        // the field must be set before fillFields runs at the end.
        this.isAnnual = isAnnual;
        this.isQuarterly = isQuarterly;

        this.ingresosCobrados = createField(false);
        this.ingresosTotal = createField(true);

        // Annual periods replace the itemized expense fields with deduccionCiega.
        if (!isAnnual) {
            this.egresosPagados = createField(false);
            this.egresosIepsPagado = createField(false);
            this.egresosIshPagado = createField(false);
            this.egresosOtrosImpuestosPagado = createField(false);
            this.otrasDeducciones = createField(false);
            this.gastosNomina = createField(false);
        } else {
            this.deduccionCiega = createField(false);
        }

        // egresosTotal is built in both branches, so every row has it.
        this.egresosTotal = createField(true);
        this.utilidad = createField(false);

        this.limiteInferior = createField(false);
        this.baseExcedente = createField(false);
        this.porcentajeExcedente = createField(false);
        this.excedente = createField(false);
        this.cuotaFija = createField(false);
        this.determinado = createField(true);
        this.retenido = createField(false);
        this.otrosAcreditamientos = createField(false);
        this.subsidioEmpleoIsr = createField(false);
        this.porPagar = createField(true);

        this.queMeRetuvieron = createField(false);
        this.sueldos = createField(false);
        this.reintegrado = createField(false);
        this.compensado = createField(false);
        this.sueldosNeto = createField(true);
        this.subsidioEmpleo = createField(false);
        this.imss = createField(false);
        this.infonavit = createField(false);
        this.fonacot = createField(false);
        this.perExentasTrabajador = createField(false);
        this.perExentasTrabajadorDedAl47 = createField(false);
        this.perExentasTrabajadorDedAl53 = createField(false);
        this.impuestoPagado = createField(false);

        this.impuestoPagado = createField(false);
        // Pressing ENTER in the last field saves the period
        final KeyStroke CTRL_S = KeyStroke.getKeyStroke("pressed ENTER");
        // The binding is in the WHEN_FOCUSED map, so ENTER saves only while impuestoPagado has
        // focus. ENTER in any other field does not save.
        this.impuestoPagado.getInputMap(JComponent.WHEN_FOCUSED).put(CTRL_S, "enterGuardar");
        // PeriodRow.this is this row. The action-map name must match the input-map name exactly,
        // or Enter does nothing.
        this.impuestoPagado.getActionMap().put("enterGuardar", PeriodRow.this);

        // status is the id of the stored calculation, 0 when there is none. setStatus needs
        // statusIndicator, period and lockedByMonth already set.
        setStatus(calculoDto != null ? calculoDto.getId() : 0);
        fillFields(VentaJsonUtils.parseJsonOrEmpty(calculoDto != null ? calculoDto.getValores() : null));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Hands this whole period, fields and status included, to the owner panel to save.
        owner.saveEffectivelyPaid(this);
    }

    /**
     * highlight paints the text blue. It is used for the total and result fields: ingresosTotal,
     * egresosTotal, determinado, porPagar and sueldosNeto.
     */
    private BigDecimalTextField createField(boolean highlight) {
        // Every field gets the same size arguments and the million format. Only the colour is
        // chosen by the caller.
        BigDecimalTextField f = GuiUtils.createBigDecimal(10,6, FormatUtils.MillionFormat);
        f.setHorizontalAlignment(SwingConstants.RIGHT);
        if (highlight)
            f.setForeground(Color.blue);
        return f;
    }

    /**
     * Colors the label red when status is 0 or less (no stored calculation). It is amber when
     * calculated but some covered month is unlocked, and green when every covered month is locked.
     * Every month looked up needs an entry in lockedByMonth, because a missing one unboxes null
     * and throws.
     */
    public void setStatus(int status) {
        // A status of 0 or below skips every use of period. The TOTAL column's null period is
        // therefore never dereferenced while its status stays at 0 or below, and a positive status
        // requires a non-null period.
        this.status = status;
        if (this.status>0) {
            // A null right end, or both ends the same month, means the period is a single month.
            if(period.getRight()==null || period.getLeft()==period.getRight()) {
                // For example, a JULY..JULY period turns green when the map holds JULY→true and
                // amber when it holds JULY→false.
                if(lockedByMonth.get(period.getLeft())) {
                    statusIndicator.setForeground(new Color(0x08900a));
                    statusIndicator.setToolTipText("Cálculo realizado y bloqueado");
                } else {
                    statusIndicator.setForeground(new Color(0xe0b423));
                    statusIndicator.setToolTipText("Cálculo realizado pero no bloqueado");
                }
            } else {
                // A range is checked as exactly three months: the start, the month after it, and
                // the end. For example, APRIL..JUNE checks APRIL, MAY and JUNE. Month.plus wraps,
                // so DECEMBER is followed by JANUARY.
                boolean b1, b2, b3;
                // Each lookup unboxes its result, so all three months need entries, including
                // left.plus(1). For OCTOBER..DECEMBER the keys are OCTOBER, NOVEMBER and DECEMBER.
                // For NOVEMBER..JANUARY they are NOVEMBER, DECEMBER and JANUARY.
                b1 = lockedByMonth.get(period.getLeft());
                b2 = lockedByMonth.get(period.getLeft().plus(1));
                b3 = lockedByMonth.get(period.getRight());
                // Green needs all three months locked. A single unlocked month is enough to show
                // amber.
                if(b1&&b2&&b3) {
                    statusIndicator.setForeground(new Color(0x08900a));
                    statusIndicator.setToolTipText("Cálculo realizado y bloqueado");
                } else {
                    statusIndicator.setForeground(new Color(0xe0b423));
                    statusIndicator.setToolTipText("Cálculo realizado pero no bloqueado");
                }
            }
        } else {
            statusIndicator.setForeground(Color.red);
            statusIndicator.setToolTipText("Cálculo no realizado");
        }
    }

    /**
     * Each key read here must match the key toJson writes. Otherwise a saved value reloads as
     * whatever getJsonBigDecimal gives for an absent key.
     */
    private void fillFields(JSONObject calc) {
        // Most keys carry the isr prefix. subsidioEmpleo, imss, infonavit, fonacot, the three
        // perExentas keys and impuestoPagado do not.
        ingresosCobrados.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrIngresosCobrados"));
        ingresosTotal.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrIngresosTotal"));

        // Must branch on the same flag the constructor used. The other branch's fields are null,
        // and calling setValue on them would throw.
        if (!isAnnual) {
            egresosPagados.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrEgresosPagados"));
            egresosIepsPagado.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrEgresosIepsPagado"));
            egresosIshPagado.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrEgresosIshPagado"));
            egresosOtrosImpuestosPagado.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrEgresosOtrosImpuestosPagado"));
            otrasDeducciones.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrOtrasDeducciones"));
            gastosNomina.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrGastosNomina"));
        } else {
            // An annual row reads only isrDeduccionCiega and ignores the itemized expense keys,
            // even when they are present.
            deduccionCiega.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrDeduccionCiega"));
        }

        egresosTotal.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrEgresosTotal"));
        utilidad.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrUtilidad"));

        limiteInferior.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrLimiteInferior"));
        baseExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrBaseExcedente"));
        porcentajeExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrPorcentajeExcedente"));
        excedente.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrExcedente"));
        cuotaFija.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrCuotaFija"));
        determinado.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrDeterminado"));
        retenido.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrRetenido"));
        otrosAcreditamientos.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrOtrosAcreditamientos"));
        // subsidioEmpleoIsr uses the prefixed key "isrSubsidioEmpleo", while the subsidioEmpleo
        // field uses the unprefixed "subsidioEmpleo". These are two separate values.
        subsidioEmpleoIsr.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrSubsidioEmpleo"));
        porPagar.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrPorPagar"));
        queMeRetuvieron.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrQueMeRetuvieron"));
        sueldos.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrSueldos"));
        reintegrado.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrReintegrado"));
        compensado.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrCompensado"));
        sueldosNeto.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "isrSueldosNeto"));
        subsidioEmpleo.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "subsidioEmpleo"));
        imss.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "imss"));
        infonavit.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "infonavit"));
        fonacot.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "fonacot"));
        perExentasTrabajador.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "perExentasTrabajador"));
        perExentasTrabajadorDedAl47.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "perExentasTrabajadorDedAl47"));
        perExentasTrabajadorDedAl53.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "perExentasTrabajadorDedAl53"));

        impuestoPagado.setValue(CfdiReportUtils.getJsonBigDecimal(calc, "impuestoPagado"));
    }

    /**
     * Writes every field as a decimal string under the keys fillFields reads. Each field must hold
     * a value, since getValue() is dereferenced directly. Annual and non-annual periods produce
     * different key sets.
     */
    public JSONObject toJson() {
        // A new object on every call. The caller owns it.
        JSONObject result = new JSONObject();
        result.put("isrIngresosCobrados", ingresosCobrados.getValue().toString());
        result.put("isrIngresosTotal", ingresosTotal.getValue().toString());
        // Mirrors fillFields. An annual row writes isrDeduccionCiega instead of the six itemized
        // keys, so its JSON has five fewer keys.
        if (!isAnnual) {
            result.put("isrEgresosPagados", egresosPagados.getValue().toString());
            result.put("isrEgresosIepsPagado", egresosIepsPagado.getValue().toString());
            result.put("isrEgresosIshPagado", egresosIshPagado.getValue().toString());
            result.put("isrEgresosOtrosImpuestosPagado", egresosOtrosImpuestosPagado.getValue().toString());
            result.put("isrOtrasDeducciones", otrasDeducciones.getValue().toString());
            result.put("isrGastosNomina", gastosNomina.getValue().toString());
        } else {
            result.put("isrDeduccionCiega", deduccionCiega.getValue().toString());
        }
        result.put("isrEgresosTotal", egresosTotal.getValue().toString());
        result.put("isrUtilidad", utilidad.getValue().toString());

        result.put("isrLimiteInferior", limiteInferior.getValue().toString());
        result.put("isrBaseExcedente", baseExcedente.getValue().toString());
        result.put("isrPorcentajeExcedente", porcentajeExcedente.getValue().toString());
        result.put("isrExcedente", excedente.getValue().toString());
        result.put("isrCuotaFija", cuotaFija.getValue().toString());
        result.put("isrDeterminado", determinado.getValue().toString());
        result.put("isrRetenido", retenido.getValue().toString());
        result.put("isrOtrosAcreditamientos", otrosAcreditamientos.getValue().toString());
        // Written under isrSubsidioEmpleo, the key fillFields reads for subsidioEmpleoIsr.
        result.put("isrSubsidioEmpleo", subsidioEmpleoIsr.getValue().toString());
        result.put("isrPorPagar", porPagar.getValue().toString());

        result.put("isrQueMeRetuvieron", queMeRetuvieron.getValue().toString());
        result.put("isrSueldos", sueldos.getValue().toString());
        result.put("isrReintegrado", reintegrado.getValue().toString());
        result.put("isrCompensado", compensado.getValue().toString());
        result.put("isrSueldosNeto", sueldosNeto.getValue().toString());
        // The separate unprefixed key that fillFields reads into the subsidioEmpleo field.
        result.put("subsidioEmpleo", subsidioEmpleo.getValue().toString());
        result.put("imss", imss.getValue().toString());
        result.put("infonavit", infonavit.getValue().toString());
        result.put("fonacot", fonacot.getValue().toString());
        result.put("perExentasTrabajador", perExentasTrabajador.getValue().toString());
        result.put("perExentasTrabajadorDedAl47", perExentasTrabajadorDedAl47.getValue().toString());
        result.put("perExentasTrabajadorDedAl53", perExentasTrabajadorDedAl53.getValue().toString());
        result.put("impuestoPagado", impuestoPagado.getValue().toString());

        return result;
    }
}
