/*
 * Holds one month's editing state for a tax panel: a large set of right-aligned
 * BigDecimalTextField inputs, most paired with an "Acum" counterpart, plus two labels whose color
 * shows a calculation status. The constructor builds every field, colors the labels through
 * setCalcStatus and then fills the fields from a JSONObject through loadValues. toJson writes the
 * same keys back, so a JSONObject produced by toJson can be passed to loadValues again. The class
 * is also a Swing action: pressing Enter in the impuestoPagado field runs actionPerformed, which
 * hands this whole object to the owning BusinessActivityTaxPanel through saveTaxPaid. Three flags
 * decide whether the IVA, IEPS and ISH paid fields exist at all, and every read or write of those
 * fields checks the same flag.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.time.Month;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.json.JSONObject;

/**
 * Package-private and final. Each instance is both the holder of one month's values and the action
 * bound to its own impuestoPagado field, so saving is always done with the object that owns the
 * edited values.
 */
final class IsrMonthPanelAction extends AbstractAction {

    /**
     * Month this instance stands for. It supplies the label text through monthLabel and is the key
     * that setCalcStatus looks up in lockedByMonth.
     */
    Month month;
    /**
     * Lock flag per month. The constructor stores the map reference it is given rather than
     * building its own, so entries changed through that same map are seen by the next
     * setCalcStatus call. setCalcStatus reads the entry for month only when calcStatus is positive
     * and calls booleanValue on it, so that entry must be present whenever a positive status is
     * set.
     */
    Map<Month, Boolean> lockedByMonth;
    /**
     * Last value passed to setCalcStatus; any positive number counts as a finished calculation,
     * zero or a negative number as none.
     */
    int calcStatus;
    /**
     * Shows the month name; its color and tooltip follow calcStatus and the lock flag for month.
     */
    JLabel statusLabel;
    /**
     * Carries the fixed text "Acumulado" and always gets the same color and tooltip as
     * statusLabel.
     */
    JLabel accumulatedLabel;
    /**
     * Panel whose saveTaxPaid receives this object when Enter is pressed in impuestoPagado.
     */
    final BusinessActivityTaxPanel owner;


    /**
     * Monthly amounts. The JSON key of each field in this class equals its field name, which is
     * how loadValues and toJson find it.
     */
    BigDecimalTextField isrIngresosClientes;
    BigDecimalTextField isrIngresosPublico;
    BigDecimalTextField isrOtrosIngresos;
    BigDecimalTextField isrIngresosExentos;
    BigDecimalTextField isrTotalIngresos;

    BigDecimalTextField isrEgresos;
    /**
     * The IVA, IEPS and ISH paid fields stay null unless hasIva, hasIeps or hasIsh is true; any
     * new code that touches them must check the same flag first.
     */
    BigDecimalTextField isrEgresosIvaPagado;
    BigDecimalTextField isrEgresosIepsPagado;
    BigDecimalTextField isrEgresosIshPagado;
    BigDecimalTextField isrEgresosOtrosImpuestosPagado;
    BigDecimalTextField isrGastosNomina;
    BigDecimalTextField isrTotalEgresos;

    BigDecimalTextField isrInversiones;
    BigDecimalTextField isrInversionesManual;
    BigDecimalTextField isrEstimulosPorDisminuir;
    BigDecimalTextField isrPtu;
    BigDecimalTextField isrPerdidasFiscales;
    BigDecimalTextField isrOtrasDeducciones;
    BigDecimalTextField isrGranTotalEgresos;

    /**
     * The limit, base, percentage, excess and fixed-fee fields in this group are the only ones
     * built with two decimal places; every other field shows whole numbers.
     */
    BigDecimalTextField isrUtilidad;
    BigDecimalTextField isrLimiteInferior;
    BigDecimalTextField isrBaseExcedente;
    BigDecimalTextField isrPorcentajeExcedente;
    BigDecimalTextField isrExcedente;
    BigDecimalTextField isrCuotaFija;
    BigDecimalTextField isrDeterminado;

    BigDecimalTextField isrOtrosAcreditamientos;
    BigDecimalTextField isrPagoProvisional;
    BigDecimalTextField isrCompensaciones;
    BigDecimalTextField isrRetenido;
    BigDecimalTextField isrSubsidioEmpleo;

    BigDecimalTextField isrPorPagar;

    /**
     * Accumulated counterparts, keyed by the monthly name with "Acum" appended, so "isrPtu" pairs
     * with "isrPtuAcum". Not every monthly field has one: isrLimiteInferior, isrBaseExcedente,
     * isrPorcentajeExcedente, isrExcedente, isrCuotaFija, isrDeterminado and isrPorPagar exist
     * only as monthly values.
     */
    BigDecimalTextField isrIngresosClientesAcum;
    BigDecimalTextField isrIngresosPublicoAcum;
    BigDecimalTextField isrOtrosIngresosAcum;
    BigDecimalTextField isrIngresosExentosAcum;
    BigDecimalTextField isrTotalIngresosAcum;

    BigDecimalTextField isrEgresosAcum;
    BigDecimalTextField isrEgresosIvaPagadoAcum;
    BigDecimalTextField isrEgresosIepsPagadoAcum;
    BigDecimalTextField isrEgresosIshPagadoAcum;
    BigDecimalTextField isrEgresosOtrosImpuestosPagadoAcum;
    BigDecimalTextField isrGastosNominaAcum;
    BigDecimalTextField isrTotalEgresosAcum;

    BigDecimalTextField isrInversionesAcum;
    BigDecimalTextField isrInversionesManualAcum;
    BigDecimalTextField isrEstimulosPorDisminuirAcum;
    BigDecimalTextField isrPtuAcum;
    BigDecimalTextField isrPerdidasFiscalesAcum;
    BigDecimalTextField isrOtrasDeduccionesAcum;
    BigDecimalTextField isrGranTotalEgresosAcum;

    BigDecimalTextField isrUtilidadAcum;
    BigDecimalTextField isrOtrosAcreditamientosAcum;
    BigDecimalTextField isrPagoProvisionalAcum;
    BigDecimalTextField isrCompensacionesAcum;
    BigDecimalTextField isrRetenidoAcum;
    BigDecimalTextField isrSubsidioEmpleoAcum;


    /**
     * Second set of monthly amounts, each with an "Acum" partner below. The last one,
     * impuestoPagado, is the field that carries the Enter-to-save binding.
     */
    BigDecimalTextField isrQueMeRetuvieron;
    BigDecimalTextField isrSueldos;
    BigDecimalTextField isrReintegrado;
    BigDecimalTextField isrCompensado;
    BigDecimalTextField isrSueldosNeto;
    BigDecimalTextField subsidioEmpleo;
    BigDecimalTextField imss;
    BigDecimalTextField infonavit;
    BigDecimalTextField fonacot;
    BigDecimalTextField perExentasTrabajador;
    BigDecimalTextField perExentasTrabajadorDedAl47;
    BigDecimalTextField perExentasTrabajadorDedAl53;
    BigDecimalTextField impuestoPagado;

    /**
     * Accumulated partners of the group above, one for each of its thirteen fields.
     */
    BigDecimalTextField isrQueMeRetuvieronAcum;
    BigDecimalTextField isrSueldosAcum;
    BigDecimalTextField isrReintegradoAcum;
    BigDecimalTextField isrCompensadoAcum;
    BigDecimalTextField isrSueldosNetoAcum;
    BigDecimalTextField subsidioEmpleoAcum;
    BigDecimalTextField imssAcum;
    BigDecimalTextField infonavitAcum;
    BigDecimalTextField fonacotAcum;
    BigDecimalTextField perExentasTrabajadorAcum;
    BigDecimalTextField perExentasTrabajadorDedAl47Acum;
    BigDecimalTextField perExentasTrabajadorDedAl53Acum;
    BigDecimalTextField impuestoPagadoAcum;

    /**
     * Fixed at construction. They decide both whether the optional paid-tax fields are created and
     * whether loadValues and toJson touch them; changing one later without creating the matching
     * fields would make those methods dereference null.
     */
    boolean hasIva;
    boolean hasIeps;
    boolean hasIsh;

    /**
     * The steps run in a required order: month is set before monthLabel() builds statusLabel, both
     * labels and lockedByMonth exist before setCalcStatus colors them, and every field exists
     * before loadValues writes into it. The calcStatus argument is stored only through
     * setCalcStatus, which also applies the colors.
     */
    public IsrMonthPanelAction(BusinessActivityTaxPanel owner, final Month month, Map lockedByMonth, int calcStatus, JSONObject json, boolean hasIva, boolean hasIeps, boolean hasIsh) {
        super();
        this.owner = owner;
        this.month = month;
        this.lockedByMonth = lockedByMonth;
        // monthLabel reads month, so this line has to follow the assignment of month.
        this.statusLabel = GuiUtils.createSimpleLabel(monthLabel());
        this.accumulatedLabel = GuiUtils.createSimpleLabel("Acumulado");
        this.hasIva = hasIva;
        this.hasIeps = hasIeps;
        this.hasIsh = hasIsh;

        // Arguments are (isBlue, bold, decimals); false for all three gives a whole-number field
        // with the default color and font.
        this.isrIngresosClientes = createField(false, false, false);
        this.isrIngresosPublico = createField(false, false, false);
        this.isrOtrosIngresos = createField(false, false, false);
        this.isrIngresosExentos = createField(false, false, false);
        // Total-style rows get a blue foreground by passing isBlue = true; the same choice is
        // repeated for their "Acum" partners further down.
        this.isrTotalIngresos = createField(true, false, false);

        this.isrEgresos = createField(false, false, false);

        // Created only when the matching flag is set; otherwise the field stays null and the later
        // guarded blocks skip it.
        if (this.hasIva) {
            this.isrEgresosIvaPagado = createField(false, false, false);
        }
        if (this.hasIeps) {
            this.isrEgresosIepsPagado = createField(false, false, false);
        }
        if (this.hasIsh) {
            this.isrEgresosIshPagado = createField(false, false, false);
        }

        this.isrEgresosOtrosImpuestosPagado = createField(false, false, false);
        this.isrGastosNomina = createField(false, false, false);
        this.isrTotalEgresos = createField(true, false, false);

        this.isrInversiones = createField(false, false, false);
        this.isrInversionesManual = createField(false, false, false);
        this.isrEstimulosPorDisminuir = createField(false, false, false);
        this.isrPtu = createField(false, false, false);
        this.isrPerdidasFiscales = createField(false, false, false);
        this.isrOtrasDeducciones = createField(false, false, false);
        this.isrGranTotalEgresos = createField(true, false, false);

        this.isrUtilidad = createField(true, false, false);
        // decimals = true gives scale 2 with FormatUtils.MillionFormat instead of scale 0 with
        // MillionNoDecimalsFormat.
        this.isrLimiteInferior = createField(false, false, true);
        this.isrBaseExcedente = createField(false, false, true);
        this.isrPorcentajeExcedente = createField(false, false, true);

        this.isrExcedente = createField(false, false, true);
        this.isrCuotaFija = createField(false, false, true);
        this.isrDeterminado = createField(true, false, false);

        this.isrOtrosAcreditamientos = createField(false, false, false);
        this.isrPagoProvisional = createField(false, false, false);
        this.isrCompensaciones = createField(false, false, false);
        this.isrRetenido = createField(false, false, false);
        this.isrSubsidioEmpleo = createField(false, false, false);

        this.isrPorPagar = createField(true, false, false);

        // Accumulated fields use the same styling as their monthly pairs, so isrTotalIngresosAcum
        // is blue just like isrTotalIngresos.
        this.isrIngresosClientesAcum = createField(false, false, false);
        this.isrIngresosPublicoAcum = createField(false, false, false);
        this.isrOtrosIngresosAcum = createField(false, false, false);
        this.isrIngresosExentosAcum = createField(false, false, false);
        this.isrTotalIngresosAcum = createField(true, false, false);

        this.isrEgresosAcum = createField(false, false, false);
        // Same flag checks as for the monthly optional fields, so a monthly field and its "Acum"
        // pair are either both created or both null.
        if (this.hasIva) {
            this.isrEgresosIvaPagadoAcum = createField(false, false, false);
        }
        if (this.hasIeps) {
            this.isrEgresosIepsPagadoAcum = createField(false, false, false);
        }
        if (this.hasIsh) {
            this.isrEgresosIshPagadoAcum = createField(false, false, false);
        }

        this.isrEgresosOtrosImpuestosPagadoAcum = createField(false, false, false);
        this.isrGastosNominaAcum = createField(false, false, false);
        this.isrTotalEgresosAcum = createField(true, false, false);

        this.isrInversionesAcum = createField(false, false, false);
        this.isrInversionesManualAcum = createField(false, false, false);
        this.isrEstimulosPorDisminuirAcum = createField(false, false, false);
        this.isrPtuAcum = createField(false, false, false);
        this.isrPerdidasFiscalesAcum = createField(false, false, false);
        this.isrOtrasDeduccionesAcum = createField(false, false, false);
        this.isrGranTotalEgresosAcum = createField(true, false, false);

        this.isrUtilidadAcum = createField(true, false, false);
        this.isrOtrosAcreditamientosAcum = createField(false, false, false);
        this.isrPagoProvisionalAcum = createField(false, false, false);
        this.isrCompensacionesAcum = createField(false, false, false);
        this.isrRetenidoAcum = createField(false, false, false);
        this.isrSubsidioEmpleoAcum = createField(false, false, false);

        // Second monthly group; only isrSueldosNeto is styled blue.
        this.isrQueMeRetuvieron = createField(false, false, false);
        this.isrSueldos = createField(false, false, false);
        this.isrReintegrado = createField(false, false, false);
        this.isrCompensado = createField(false, false, false);
        this.isrSueldosNeto = createField(true, false, false);
        this.subsidioEmpleo = createField(false, false, false);
        this.imss = createField(false, false, false);
        this.infonavit = createField(false, false, false);
        this.fonacot = createField(false, false, false);
        this.perExentasTrabajador = createField(false, false, false);
        this.perExentasTrabajadorDedAl47 = createField(false, false, false);
        this.perExentasTrabajadorDedAl53 = createField(false, false, false);
        this.impuestoPagado = createField(false, false, false);

        // Accumulated partners of the second group, styled exactly like their monthly fields.
        this.isrQueMeRetuvieronAcum = createField(false, false, false);
        this.isrSueldosAcum = createField(false, false, false);
        this.isrReintegradoAcum = createField(false, false, false);
        this.isrCompensadoAcum = createField(false, false, false);
        this.isrSueldosNetoAcum = createField(true, false, false);
        this.subsidioEmpleoAcum = createField(false, false, false);
        this.imssAcum = createField(false, false, false);
        this.infonavitAcum = createField(false, false, false);
        this.fonacotAcum = createField(false, false, false);
        this.perExentasTrabajadorAcum = createField(false, false, false);
        this.perExentasTrabajadorDedAl47Acum = createField(false, false, false);
        this.perExentasTrabajadorDedAl53Acum = createField(false, false, false);
        this.impuestoPagadoAcum = createField(false, false, false);

        // The binding is registered with WHEN_FOCUSED on impuestoPagado only, so Enter starts a
        // save just while that field has focus; no other field gets this binding here.
        final KeyStroke enter = KeyStroke.getKeyStroke("pressed ENTER");
        this.impuestoPagado.getInputMap(JComponent.WHEN_FOCUSED).put(enter, "enterGuardar");
        // Registers this object itself as the action under the key used above, so Enter calls
        // actionPerformed and from there owner.saveTaxPaid(this).
        this.impuestoPagado.getActionMap().put("enterGuardar", this);

        // Labels are colored before the values are loaded; the order between these two calls does
        // not affect either result.
        setCalcStatus(calcStatus);
        loadValues(json);
    }

    /**
     * Text of statusLabel, taken from the catalog's name for month.
     */
    final String monthLabel() {
        return CatalogConstants.monthNameByMonth(month);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Passes the whole object, so the owner can read any field or call toJson to obtain the
        // values to save.
        this.owner.saveTaxPaid(this);
    }

    /**
     * Builds one numeric field. The first argument 10 is the same for every field; decimals picks
     * both the scale and the matching format, and the two style flags only change color and font.
     * Worked example: createField(true, false, false) gives scale 0 with MillionNoDecimalsFormat,
     * right alignment and blue text in the current font.
     */
    private BigDecimalTextField createField(boolean isBlue, boolean bold, boolean decimals) {
        var ret = GuiUtils.createBigDecimal(10, decimals ? 2 : 0, decimals ? FormatUtils.MillionFormat : FormatUtils.MillionNoDecimalsFormat);
        ret.setHorizontalAlignment(JTextField.RIGHT);
        if (isBlue) {
            ret.setForeground(Color.blue);
        }
        if (bold) {
            // Derives a bold variant of the field's current font, keeping its family and size.
            ret.setFont(ret.getFont().deriveFont(Font.BOLD));
        }
        return ret;
    }

    /**
     * Chooses one of three states. calcStatus of zero or below gives red and "Cálculo no
     * realizado". A positive value with a true lock entry gives green; a positive value with a
     * false entry gives yellow. For example, calcStatus 1 with lockedByMonth holding false for
     * month ends in the yellow branch with "Cálculo realizado pero no bloqueado". Both labels
     * always get the same color and tooltip.
     */
    public void setCalcStatus(int calcStatus) {
        this.calcStatus = calcStatus;
        if (this.calcStatus > 0) {
            // The lock map is read only inside this branch, so a month without a calculation shows
            // red whatever its lock entry holds.
            if (lockedByMonth.get(month).booleanValue()) {
                var green = new Color(0x08900a);// Verde
                this.statusLabel.setForeground(green);
                this.accumulatedLabel.setForeground(green);
                this.statusLabel.setToolTipText("Cálculo realizado y bloqueado");
                this.accumulatedLabel.setToolTipText("Cálculo realizado y bloqueado");
            } else {
                var yellow = new Color(0xe0b423);// Amarillo
                this.statusLabel.setForeground(yellow);
                this.accumulatedLabel.setForeground(yellow);
                this.statusLabel.setToolTipText("Cálculo realizado pero no bloqueado");
                this.accumulatedLabel.setToolTipText("Cálculo realizado pero no bloqueado");
            }
        } else {
            // Reached for zero and for negative values alike.
            statusLabel.setForeground(Color.red);
            this.accumulatedLabel.setForeground(Color.red);
            statusLabel.setToolTipText("Cálculo no realizado");
            this.accumulatedLabel.setToolTipText("Cálculo no realizado");
        }
    }

    /**
     * Copies each value from json into its field, using the field name as the key: monthly fields
     * first, then accumulated fields, then the second group and its partners. Optional fields are
     * read only when their flag is set, so keys in json for a disabled tax are ignored. It can be
     * called again after construction to reload every field from a new object.
     */
    void loadValues(JSONObject json) {
        this.isrIngresosClientes.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientes"));
        this.isrIngresosPublico.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublico"));
        this.isrOtrosIngresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresos"));
        this.isrIngresosExentos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosExentos"));
        this.isrTotalIngresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresos"));

        this.isrEgresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresos"));

        // Guarded by the same flags that controlled creation, because the fields are null
        // otherwise.
        if (this.hasIva) {
            this.isrEgresosIvaPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagado"));
        }
        if (this.hasIeps) {
            this.isrEgresosIepsPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagado"));
        }
        if (this.hasIsh) {
            this.isrEgresosIshPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagado"));
        }

        this.isrEgresosOtrosImpuestosPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagado"));
        this.isrGastosNomina.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNomina"));
        this.isrTotalEgresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresos"));

        this.isrInversiones.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrInversiones"));

        this.isrInversionesManual.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManual"));
        this.isrEstimulosPorDisminuir.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuir"));
        this.isrPtu.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPtu"));
        this.isrPerdidasFiscales.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscales"));
        this.isrOtrasDeducciones.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasDeducciones"));

        this.isrGranTotalEgresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrGranTotalEgresos"));

        this.isrUtilidad.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidad"));
        this.isrLimiteInferior.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrLimiteInferior"));
        this.isrBaseExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrBaseExcedente"));
        this.isrPorcentajeExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPorcentajeExcedente"));

        this.isrExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrExcedente"));
        this.isrCuotaFija.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrCuotaFija"));
        this.isrDeterminado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"));

        this.isrOtrosAcreditamientos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"));
        this.isrPagoProvisional.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPagoProvisional"));
        this.isrCompensaciones.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrCompensaciones"));
        this.isrRetenido.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrRetenido"));
        this.isrSubsidioEmpleo.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleo"));

        this.isrPorPagar.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"));

        // Accumulated values are read under the monthly key plus "Acum", matching the names toJson
        // writes.
        this.isrIngresosClientesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientesAcum"));
        this.isrIngresosPublicoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublicoAcum"));
        this.isrOtrosIngresosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresosAcum"));
        this.isrIngresosExentosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosExentosAcum"));
        this.isrTotalIngresosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresosAcum"));

        this.isrEgresosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAcum"));

        // Same guards as the monthly optional fields, for the same reason.
        if (this.hasIva) {
            this.isrEgresosIvaPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagadoAcum"));
        }
        if (this.hasIeps) {
            this.isrEgresosIepsPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagadoAcum"));
        }
        if (this.hasIsh) {
            this.isrEgresosIshPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagadoAcum"));
        }

        this.isrEgresosOtrosImpuestosPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagadoAcum"));
        this.isrGastosNominaAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNominaAcum"));
        this.isrTotalEgresosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresosAcum"));

        this.isrInversionesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesAcum"));
        this.isrInversionesManualAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManualAcum"));
        this.isrEstimulosPorDisminuirAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuirAcum"));
        this.isrPtuAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPtuAcum"));
        this.isrPerdidasFiscalesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscalesAcum"));
        this.isrOtrasDeduccionesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasDeduccionesAcum"));
        this.isrGranTotalEgresosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrGranTotalEgresosAcum"));

        this.isrUtilidadAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadAcum"));
        this.isrOtrosAcreditamientosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientosAcum"));
        this.isrPagoProvisionalAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPagoProvisionalAcum"));
        this.isrCompensacionesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionesAcum"));
        this.isrRetenidoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrRetenidoAcum"));
        this.isrSubsidioEmpleoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleoAcum"));

        // Second group, with keys equal to the field names, so "imss" fills imss.
        this.isrQueMeRetuvieron.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrQueMeRetuvieron"));
        this.isrSueldos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSueldos"));
        this.isrReintegrado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrReintegrado"));
        this.isrCompensado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrCompensado"));
        this.isrSueldosNeto.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNeto"));
        this.subsidioEmpleo.setValue(CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"));
        this.imss.setValue(CfdiReportUtils.getJsonBigDecimal(json, "imss"));
        this.infonavit.setValue(CfdiReportUtils.getJsonBigDecimal(json, "infonavit"));
        this.fonacot.setValue(CfdiReportUtils.getJsonBigDecimal(json, "fonacot"));
        this.perExentasTrabajador.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajador"));
        this.perExentasTrabajadorDedAl47.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47"));
        this.perExentasTrabajadorDedAl53.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53"));
        this.impuestoPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagado"));

        // Partners of the second group, each under its monthly key plus "Acum".
        this.isrQueMeRetuvieronAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrQueMeRetuvieronAcum"));
        this.isrSueldosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosAcum"));
        this.isrReintegradoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrReintegradoAcum"));
        this.isrCompensadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrCompensadoAcum"));
        this.isrSueldosNetoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNetoAcum"));
        this.subsidioEmpleoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleoAcum"));
        this.imssAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "imssAcum"));
        this.infonavitAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "infonavitAcum"));
        this.fonacotAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "fonacotAcum"));
        this.perExentasTrabajadorAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorAcum"));
        this.perExentasTrabajadorDedAl47Acum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47Acum"));
        this.perExentasTrabajadorDedAl53Acum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53Acum"));
        this.impuestoPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagadoAcum"));
    }

    /**
     * Builds a new JSONObject under the same keys loadValues reads, each value being the string
     * form of the field's BigDecimal. getValue() must be non-null for every field written here,
     * because toString is called on it directly. Keys for disabled taxes are left out, so loading
     * the result with the same flags restores every field that exists.
     */
    public JSONObject toJson() {
        var json = new JSONObject();
        json.put("isrIngresosClientes", this.isrIngresosClientes.getValue().toString());
        json.put("isrIngresosPublico", this.isrIngresosPublico.getValue().toString());
        json.put("isrOtrosIngresos", this.isrOtrosIngresos.getValue().toString());
        json.put("isrIngresosExentos", this.isrIngresosExentos.getValue().toString());
        json.put("isrTotalIngresos", this.isrTotalIngresos.getValue().toString());
        json.put("isrEgresos", this.isrEgresos.getValue().toString());

        // Keys of disabled taxes are omitted instead of written as zero.
        if (this.hasIva) {
            json.put("isrEgresosIvaPagado", this.isrEgresosIvaPagado.getValue().toString());
        }
        if (this.hasIeps) {
            json.put("isrEgresosIepsPagado", this.isrEgresosIepsPagado.getValue().toString());
        }
        if (this.hasIsh) {
            json.put("isrEgresosIshPagado", this.isrEgresosIshPagado.getValue().toString());
        }

        json.put("isrEgresosOtrosImpuestosPagado", this.isrEgresosOtrosImpuestosPagado.getValue().toString());
        json.put("isrGastosNomina", this.isrGastosNomina.getValue().toString());
        json.put("isrTotalEgresos", this.isrTotalEgresos.getValue().toString());
        json.put("isrInversiones", this.isrInversiones.getValue().toString());
        json.put("isrInversionesManual", this.isrInversionesManual.getValue().toString());
        json.put("isrEstimulosPorDisminuir", this.isrEstimulosPorDisminuir.getValue().toString());
        json.put("isrPtu", this.isrPtu.getValue().toString());
        json.put("isrPerdidasFiscales", this.isrPerdidasFiscales.getValue().toString());
        json.put("isrOtrasDeducciones", this.isrOtrasDeducciones.getValue().toString());
        json.put("isrGranTotalEgresos", this.isrGranTotalEgresos.getValue().toString());
        json.put("isrUtilidad", this.isrUtilidad.getValue().toString());
        json.put("isrLimiteInferior", this.isrLimiteInferior.getValue().toString());
        json.put("isrBaseExcedente", this.isrBaseExcedente.getValue().toString());
        json.put("isrPorcentajeExcedente", this.isrPorcentajeExcedente.getValue().toString());
        json.put("isrExcedente", this.isrExcedente.getValue().toString());
        json.put("isrCuotaFija", this.isrCuotaFija.getValue().toString());
        json.put("isrDeterminado", this.isrDeterminado.getValue().toString());
        // These keys are written in a different order than loadValues reads them; lookups go by
        // key, so the order has no effect.
        json.put("isrRetenido", this.isrRetenido.getValue().toString());
        json.put("isrPagoProvisional", this.isrPagoProvisional.getValue().toString());
        json.put("isrOtrosAcreditamientos", this.isrOtrosAcreditamientos.getValue().toString());
        json.put("isrCompensaciones", this.isrCompensaciones.getValue().toString());
        json.put("isrSubsidioEmpleo", this.isrSubsidioEmpleo.getValue().toString());
        json.put("isrPorPagar", this.isrPorPagar.getValue().toString());

        // Accumulated values use the monthly key plus "Acum", the same naming loadValues expects.
        json.put("isrIngresosClientesAcum", this.isrIngresosClientesAcum.getValue().toString());
        json.put("isrIngresosPublicoAcum", this.isrIngresosPublicoAcum.getValue().toString());
        json.put("isrOtrosIngresosAcum", this.isrOtrosIngresosAcum.getValue().toString());
        json.put("isrIngresosExentosAcum", this.isrIngresosExentosAcum.getValue().toString());
        json.put("isrTotalIngresosAcum", this.isrTotalIngresosAcum.getValue().toString());
        json.put("isrEgresosAcum", this.isrEgresosAcum.getValue().toString());

        // Same flag guards as the monthly optional keys, so a monthly optional key and its "Acum"
        // partner are written together or not at all.
        if (this.hasIva) {
            json.put("isrEgresosIvaPagadoAcum", this.isrEgresosIvaPagadoAcum.getValue().toString());
        }
        if (this.hasIeps) {
            json.put("isrEgresosIepsPagadoAcum", this.isrEgresosIepsPagadoAcum.getValue().toString());
        }
        if (this.hasIsh) {
            json.put("isrEgresosIshPagadoAcum", this.isrEgresosIshPagadoAcum.getValue().toString());
        }

        json.put("isrEgresosOtrosImpuestosPagadoAcum", this.isrEgresosOtrosImpuestosPagadoAcum.getValue().toString());
        json.put("isrGastosNominaAcum", this.isrGastosNominaAcum.getValue().toString());
        json.put("isrTotalEgresosAcum", this.isrTotalEgresosAcum.getValue().toString());
        json.put("isrInversionesAcum", this.isrInversionesAcum.getValue().toString());
        json.put("isrInversionesManualAcum", this.isrInversionesManualAcum.getValue().toString());
        json.put("isrEstimulosPorDisminuirAcum", this.isrEstimulosPorDisminuirAcum.getValue().toString());
        json.put("isrPtuAcum", this.isrPtuAcum.getValue().toString());
        json.put("isrPerdidasFiscalesAcum", this.isrPerdidasFiscalesAcum.getValue().toString());
        json.put("isrOtrasDeduccionesAcum", this.isrOtrasDeduccionesAcum.getValue().toString());
        json.put("isrGranTotalEgresosAcum", this.isrGranTotalEgresosAcum.getValue().toString());
        json.put("isrUtilidadAcum", this.isrUtilidadAcum.getValue().toString());
        json.put("isrRetenidoAcum", this.isrRetenidoAcum.getValue().toString());
        json.put("isrPagoProvisionalAcum", this.isrPagoProvisionalAcum.getValue().toString());
        json.put("isrOtrosAcreditamientosAcum", this.isrOtrosAcreditamientosAcum.getValue().toString());
        json.put("isrCompensacionesAcum", this.isrCompensacionesAcum.getValue().toString());
        json.put("isrSubsidioEmpleoAcum", this.isrSubsidioEmpleoAcum.getValue().toString());

        // Second group, keyed by field name like the rest.
        json.put("isrQueMeRetuvieron", this.isrQueMeRetuvieron.getValue().toString());
        json.put("isrSueldos", this.isrSueldos.getValue().toString());
        json.put("isrReintegrado", this.isrReintegrado.getValue().toString());
        json.put("isrCompensado", this.isrCompensado.getValue().toString());
        json.put("isrSueldosNeto", this.isrSueldosNeto.getValue().toString());
        json.put("subsidioEmpleo", this.subsidioEmpleo.getValue().toString());
        json.put("imss", this.imss.getValue().toString());
        json.put("infonavit", this.infonavit.getValue().toString());
        json.put("fonacot", this.fonacot.getValue().toString());
        json.put("perExentasTrabajador", this.perExentasTrabajador.getValue().toString());
        json.put("perExentasTrabajadorDedAl47", this.perExentasTrabajadorDedAl47.getValue().toString());
        json.put("perExentasTrabajadorDedAl53", this.perExentasTrabajadorDedAl53.getValue().toString());
        json.put("impuestoPagado", this.impuestoPagado.getValue().toString());

        // Partners of the second group, written last; nothing here depends on that order.
        json.put("isrQueMeRetuvieronAcum", this.isrQueMeRetuvieronAcum.getValue().toString());
        json.put("isrSueldosAcum", this.isrSueldosAcum.getValue().toString());
        json.put("isrReintegradoAcum", this.isrReintegradoAcum.getValue().toString());
        json.put("isrCompensadoAcum", this.isrCompensadoAcum.getValue().toString());
        json.put("isrSueldosNetoAcum", this.isrSueldosNetoAcum.getValue().toString());
        json.put("subsidioEmpleoAcum", this.subsidioEmpleoAcum.getValue().toString());
        json.put("imssAcum", this.imssAcum.getValue().toString());
        json.put("infonavitAcum", this.infonavitAcum.getValue().toString());
        json.put("fonacotAcum", this.fonacotAcum.getValue().toString());
        json.put("perExentasTrabajadorAcum", this.perExentasTrabajadorAcum.getValue().toString());
        json.put("perExentasTrabajadorDedAl47Acum", this.perExentasTrabajadorDedAl47Acum.getValue().toString());
        json.put("perExentasTrabajadorDedAl53Acum", this.perExentasTrabajadorDedAl53Acum.getValue().toString());
        json.put("impuestoPagadoAcum", this.impuestoPagadoAcum.getValue().toString());

        // The caller receives a new JSONObject on each call.
        return json;
    }
}
