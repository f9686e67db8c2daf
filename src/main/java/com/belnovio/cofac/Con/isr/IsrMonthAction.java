/*
 * Shows and stores one month of tax figures as a grid of numeric text fields: a block of monthly
 * values, a matching block of accumulated values, one projection field and a payroll block with
 * its own accumulated counterpart. The constructor builds every field, binds Enter on the paid-tax
 * field to this action, colours the month labels by calculation state, then fills the fields from
 * a JSON object. loadFromJson and toJson use the same keys, each equal to the field name, so the
 * output of toJson can be fed back to restore the same values. Three flags fixed at construction
 * decide whether the optional fields exist at all, and every method that touches those fields
 * checks the matching flag first. The owning panel and a shared lock map are held by reference;
 * the owner gets this object back when Enter is pressed.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.ui.BigDecimalField;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.Month;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.json.JSONObject;

/**
 * One instance per month: it is both the holder of that month's fields and the Swing action fired
 * from the paid-tax field, so the same object is handed to the owner on save.
 */
final class IsrMonthAction extends AbstractAction {

    /**
     * Used as the key into lockedByMonth and as the source of the month label's text.
     */
    Month month;
    /**
     * Held by reference, not copied, so entries the caller changes later are seen the next time
     * updateStatus runs; it is read only there, and only when id is positive.
     */
    Map<Month, Boolean> lockedByMonth;
    /**
     * Set only through updateStatus; a positive value is what switches the labels from the
     * not-calculated state to one of the two calculated states.
     */
    int id;
    LocalDate fechaDeMes;
    /**
     * Both labels always receive the same colour and tooltip, so they show a single status for the
     * month.
     */
    JLabel monthLabel;
    JLabel accumulatedLabel;

    /**
     * When a flag is false its two fields are never created and stay null; since the flags are
     * read again in loadFromJson and toJson, they must not change after construction or those
     * methods would touch null fields.
     */
    boolean hasIva;
    boolean hasIeps;
    boolean hasIsh;

    /**
     * Monthly values; the JSON key for each field is exactly the field name, in both loadFromJson
     * and toJson.
     */
    BigDecimalTextField isrIngresosClientes;
    BigDecimalTextField isrIngresosPublico;
    BigDecimalTextField isrOtrosIngresos;
    BigDecimalTextField isrIngresosExentos;
    BigDecimalTextField isrTotalIngresos;
    BigDecimalTextField isrEgresos;
    BigDecimalTextField isrEgresosIvaPagado;
    BigDecimalTextField isrEgresosIepsPagado;
    BigDecimalTextField isrEgresosIshPagado;
    BigDecimalTextField isrEgresosOtrosImpuestosPagado;
    BigDecimalTextField isrGastosNomina;
    BigDecimalTextField isrTotalEgresos;
    BigDecimalTextField isrInversiones;
    BigDecimalTextField isrInversionesManual;
    BigDecimalTextField isrEstimulosPorDisminuir;
    BigDecimalTextField isrUtilidad;
    BigDecimalTextField isrPtu;
    BigDecimalTextField isrPerdidasFiscales;
    BigDecimalTextField isrOtrasDeducciones;
    BigDecimalTextField isrUtilidadNeta;
    BigDecimalTextField isrBaseGravable;
    BigDecimalTextField isrTasaImpuesto;
    BigDecimalTextField isrDeterminado;
    BigDecimalTextField isrPagoProvisional;
    BigDecimalTextField isrCompensaciones;
    BigDecimalTextField isrOtrosAcreditamientos;
    BigDecimalTextField isrSubsidioEmpleo;
    BigDecimalTextField isrPorPagar;

    /**
     * Accumulated counterparts of the monthly block; isrBaseGravable, isrTasaImpuesto,
     * isrDeterminado and isrPorPagar have no accumulated field, so no key with the Acum suffix
     * exists for them.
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
    BigDecimalTextField isrUtilidadAcum;
    BigDecimalTextField isrPtuAcum;
    BigDecimalTextField isrPerdidasFiscalesAcum;
    BigDecimalTextField isrOtrasDeduccionesAcum;
    BigDecimalTextField isrUtilidadNetaAcum;
    BigDecimalTextField isrPagoProvisionalAcum;
    BigDecimalTextField isrCompensacionesAcum;
    BigDecimalTextField isrOtrosAcreditamientosAcum;
    BigDecimalTextField isrSubsidioEmpleoAcum;

    /**
     * The only field with no accumulated partner and no group of its own.
     */
    BigDecimalTextField proyeccionIngresos;

    /**
     * Payroll block; each field here has a partner with the Acum suffix declared below, and they
     * share one key naming pattern.
     */
    BigDecimalTextField isrQueRetuve;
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
    /**
     * Besides holding its value, this field is the one that carries the Enter key binding that
     * fires the action.
     */
    BigDecimalTextField impuestoPagado;

    BigDecimalTextField isrQueRetuveAcum;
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
     * Receives this object from actionPerformed; final because the key binding keeps calling back
     * into the same owner for the life of the action.
     */
    final MoralFlowTaxPanel owner;

    /**
     * The id parameter is not stored directly but passed to updateStatus, and json is applied
     * last, so every field must already exist before any value is set.
     */
    public IsrMonthAction(MoralFlowTaxPanel owner, Month month, Map lockedByMonth, int id, LocalDate date, JSONObject json, boolean hasIva, boolean hasIeps, boolean hasIsh) {
        super();
        this.owner = owner;
        this.month = month;
        this.lockedByMonth = lockedByMonth;
        this.fechaDeMes = date;
        // getMonthName() reads this.month, so month must be assigned before this label is built.
        this.monthLabel = GuiUtils.createSimpleLabel(getMonthName());
        this.accumulatedLabel = GuiUtils.createSimpleLabel("Acumulado");

        this.hasIva = hasIva;
        this.hasIeps = hasIeps;
        this.hasIsh = hasIsh;

        // The argument only chooses the text colour: true gives blue foreground text for totals
        // and derived results, false leaves the default colour; nothing here blocks editing either
        // kind.
        isrIngresosClientes = createField(false);
        isrIngresosPublico = createField(false);
        isrOtrosIngresos = createField(false);
        isrIngresosExentos = createField(false);
        isrTotalIngresos = createField(true);
        isrEgresos = createField(false);
        // Created only when the flag is set; with hasIva false this field stays null and its JSON
        // key is neither read nor written.
        if (hasIva) {
            isrEgresosIvaPagado = createField(false);
        }
        if (hasIeps) {
            isrEgresosIepsPagado = createField(false);
        }
        if (hasIsh) {
            isrEgresosIshPagado = createField(false);
        }

        isrEgresosOtrosImpuestosPagado = createField(false);
        isrGastosNomina = createField(false);
        isrTotalEgresos = createField(true);
        isrInversiones = createField(false);
        isrInversionesManual = createField(false);
        isrEstimulosPorDisminuir = createField(false);
        // Built as a BigDecimalField directly, with the same 10 and 6 arguments, no-decimals
        // format and right alignment that createField uses, but bypassing
        // GuiUtils.createBigDecimal and the colour step.
        isrUtilidad = new BigDecimalField(10, 6, FormatUtils.MillionNoDecimalsFormat, SwingConstants.RIGHT);
        isrPtu = createField(false);
        isrPerdidasFiscales = createField(false);
        isrOtrasDeducciones = createField(false);
        isrUtilidadNeta = new BigDecimalField(10, 6, FormatUtils.MillionNoDecimalsFormat, SwingConstants.RIGHT);
        isrBaseGravable = createField(true);
        // Uses FormatUtils.MillionFormat instead of the no-decimals format that every other field
        // built through createField gets.
        isrTasaImpuesto = createFormattedField(false, FormatUtils.MillionFormat);
        isrDeterminado = createField(true);
        isrPagoProvisional = createField(false);
        isrCompensaciones = createField(false);
        isrOtrosAcreditamientos = createField(false);
        isrSubsidioEmpleo = createField(false);
        isrPorPagar = createField(true);

        // Same sequence as the monthly block, with the same flags guarding the three optional
        // fields so both blocks always have the same optional members.
        isrIngresosClientesAcum = createField(false);
        isrIngresosPublicoAcum = createField(false);
        isrOtrosIngresosAcum = createField(false);
        isrIngresosExentosAcum = createField(false);
        isrTotalIngresosAcum = createField(true);
        isrEgresosAcum = createField(false);

        if (hasIva) {
            isrEgresosIvaPagadoAcum = createField(false);
        }
        if (hasIeps) {
            isrEgresosIepsPagadoAcum = createField(false);
        }
        if (hasIsh) {
            isrEgresosIshPagadoAcum = createField(false);
        }

        isrEgresosOtrosImpuestosPagadoAcum = createField(false);
        isrGastosNominaAcum = createField(false);
        isrTotalEgresosAcum = createField(true);
        isrInversionesAcum = createField(false);
        isrInversionesManualAcum = createField(false);
        isrEstimulosPorDisminuirAcum = createField(false);
        isrUtilidadAcum = new BigDecimalField(10, 6, FormatUtils.MillionNoDecimalsFormat, SwingConstants.RIGHT);
        isrPtuAcum = createField(false);
        isrPerdidasFiscalesAcum = createField(false);
        isrOtrasDeduccionesAcum = createField(false);
        isrUtilidadNetaAcum = new BigDecimalField(10, 6, FormatUtils.MillionNoDecimalsFormat, SwingConstants.RIGHT);
        isrPagoProvisionalAcum = createField(false);
        isrCompensacionesAcum = createField(false);
        isrOtrosAcreditamientosAcum = createField(false);
        isrSubsidioEmpleoAcum = createField(false);

        // Built after both income blocks but before the payroll block; it is loaded and saved
        // under its own name with no Acum variant.
        proyeccionIngresos = createField(false);

        // Payroll block: only isrSueldosNeto gets blue text, marking it as the one derived value
        // in the group.
        isrQueRetuve = createField(false);
        isrSueldos = createField(false);
        isrReintegrado = createField(false);
        isrCompensado = createField(false);
        isrSueldosNeto = createField(true);
        subsidioEmpleo = createField(false);
        imss = createField(false);
        infonavit = createField(false);
        fonacot = createField(false);
        perExentasTrabajador = createField(false);
        perExentasTrabajadorDedAl47 = createField(false);
        perExentasTrabajadorDedAl53 = createField(false);
        impuestoPagado = createField(false);

        // Accumulated payroll block mirrors the monthly one field for field, again with only the
        // net salary total in blue.
        isrQueRetuveAcum = createField(false);
        isrSueldosAcum = createField(false);
        isrReintegradoAcum = createField(false);
        isrCompensadoAcum = createField(false);
        isrSueldosNetoAcum = createField(true);
        subsidioEmpleoAcum = createField(false);
        imssAcum = createField(false);
        infonavitAcum = createField(false);
        fonacotAcum = createField(false);
        perExentasTrabajadorAcum = createField(false);
        perExentasTrabajadorDedAl47Acum = createField(false);
        perExentasTrabajadorDedAl53Acum = createField(false);
        impuestoPagadoAcum = createField(false);

        // Pressing Enter on the paid tax field triggers this action
        KeyStroke ctrl = KeyStroke.getKeyStroke("pressed ENTER");
        // The string links the input map entry to the action map entry on the next line; both must
        // use the same name or Enter does nothing.
        impuestoPagado.getInputMap(JComponent.WHEN_FOCUSED).put(ctrl, "enterGuardar");
        // Registers this object itself, so the key press ends in actionPerformed and then in the
        // owner's saveTaxPaid with this month's instance.
        impuestoPagado.getActionMap().put("enterGuardar", this);

        // This call is the only place id is assigned. It must come after both labels and
        // lockedByMonth are set, because it recolours the labels and may read the map.
        updateStatus(id);
        // Must follow every createField call and the flag assignments, because it calls setValue
        // on each field and reads the flags to skip the optional ones.
        loadFromJson(json);
    }

    /**
     * Computed on each call from month rather than cached; the constructor uses it once for the
     * label text.
     */
    final String getMonthName() {
        return CatalogConstants.monthNameByMonth(month);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.saveTaxPaid(this);
    }

    /**
     * Shorthand for the common case: every field built here uses the no-decimals format.
     */
    private BigDecimalTextField createField(boolean disabled) {
        return createFormattedField(disabled, FormatUtils.MillionNoDecimalsFormat);
    }

    /**
     * Creates the field through GuiUtils with the fixed 10 and 6 arguments, right-aligns it and,
     * for a true flag, sets blue text; the flag has no other effect.
     */
    private BigDecimalTextField createFormattedField(boolean disabled, DecimalFormat df) {
        var field = GuiUtils.createBigDecimal(10, 6, df);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        if (disabled) {
            field.setForeground(Color.blue);
        }
        return field;
    }

    /**
     * Public so the status can be refreshed after construction; each call overwrites id and resets
     * colour and tooltip on both labels, leaving no trace of the previous state.
     */
    public void updateStatus(int id) {
        this.id = id;
        // Three outcomes: id 0 or negative gives red text, with no map lookup; id 7 with the month
        // mapped to true gives the first fixed colour; id 7 with the month mapped to false gives
        // the second.
        if (this.id > 0) {
            // The map value is unboxed here. When id is positive, lockedByMonth must hold
            // a non-null entry for this month, or this line throws.
            if (lockedByMonth.get(month)) {
                // A fixed RGB value passed as a packed int to the Color constructor; the same
                // colour object is shared by both labels.
                var c = new Color(561162);
                monthLabel.setForeground(c);
                accumulatedLabel.setForeground(c);
                // The tooltip reads as calculation done and locked, matching the true branch of
                // the map lookup.
                monthLabel.setToolTipText("C\u00e1lculo realizado y bloqueado");
                accumulatedLabel.setToolTipText("C\u00e1lculo realizado y bloqueado");
            } else {
                // A different fixed RGB value marks a month that has an id but is not locked.
                var c = new Color(14726179);
                monthLabel.setForeground(c);
                accumulatedLabel.setForeground(c);
                // The tooltip reads as calculation done but not locked.
                monthLabel.setToolTipText("C\u00e1lculo realizado pero no bloqueado");
                accumulatedLabel.setToolTipText("C\u00e1lculo realizado pero no bloqueado");
            }
        } else {
            // Red marks a month with no positive id, whatever the lock map holds for it.
            monthLabel.setForeground(Color.red);
            accumulatedLabel.setForeground(Color.red);
            // The tooltip reads as calculation not done.
            monthLabel.setToolTipText("C\u00e1lculo no realizado");
            accumulatedLabel.setToolTipText("C\u00e1lculo no realizado");
        }
    }

    /**
     * Reads each value by its field name through CfdiReportUtils.getJsonBigDecimal and sets it on
     * the field; what a missing key or a non-numeric value produces is decided by that helper, not
     * here.
     */
    void loadFromJson(JSONObject json) {
        isrIngresosClientes.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientes"));
        isrIngresosPublico.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublico"));
        isrOtrosIngresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresos"));
        isrIngresosExentos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosExentos"));
        isrTotalIngresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresos"));
        isrEgresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresos"));

        // Keys for disabled optional fields are skipped even when present in the JSON, because the
        // fields to receive them do not exist.
        if (hasIva) {
            isrEgresosIvaPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagado"));
        }
        if (hasIeps) {
            isrEgresosIepsPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagado"));
        }
        if (hasIsh) {
            isrEgresosIshPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagado"));
        }

        isrEgresosOtrosImpuestosPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagado"));
        isrGastosNomina.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNomina"));
        isrTotalEgresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresos"));
        isrInversiones.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrInversiones"));
        isrInversionesManual.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManual"));
        isrEstimulosPorDisminuir.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuir"));
        isrUtilidad.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidad"));
        isrPtu.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPtu"));
        isrPerdidasFiscales.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscales"));
        isrOtrasDeducciones.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasDeducciones"));
        isrUtilidadNeta.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadNeta"));
        isrBaseGravable.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrBaseGravable"));
        isrTasaImpuesto.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrTasaImpuesto"));
        isrDeterminado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"));
        isrPagoProvisional.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPagoProvisional"));
        isrCompensaciones.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrCompensaciones"));
        isrOtrosAcreditamientos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"));
        isrSubsidioEmpleo.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleo"));
        isrPorPagar.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"));

        // Accumulated values load under the monthly key plus the Acum suffix, for example
        // isrPtuAcum for the accumulated isrPtu.
        isrIngresosClientesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientesAcum"));
        isrIngresosPublicoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublicoAcum"));
        isrOtrosIngresosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresosAcum"));
        isrIngresosExentosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosExentosAcum"));
        isrTotalIngresosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresosAcum"));
        isrEgresosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAcum"));
        if (hasIva) {
            isrEgresosIvaPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagadoAcum"));
        }
        if (hasIeps) {
            isrEgresosIepsPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagadoAcum"));
        }
        if (hasIsh) {
            isrEgresosIshPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagadoAcum"));
        }
        isrEgresosOtrosImpuestosPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagadoAcum"));
        isrGastosNominaAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNominaAcum"));
        isrTotalEgresosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresosAcum"));
        isrInversionesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesAcum"));
        isrInversionesManualAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManualAcum"));
        isrEstimulosPorDisminuirAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuirAcum"));
        isrUtilidadAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadAcum"));
        isrPtuAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPtuAcum"));
        isrPerdidasFiscalesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscalesAcum"));
        isrOtrasDeduccionesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasDeduccionesAcum"));
        isrUtilidadNetaAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadNetaAcum"));
        isrPagoProvisionalAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPagoProvisionalAcum"));
        isrCompensacionesAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionesAcum"));
        isrOtrosAcreditamientosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientosAcum"));
        isrSubsidioEmpleoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleoAcum"));

        // A single key with no accumulated partner.
        proyeccionIngresos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "proyeccionIngresos"));

        // Payroll keys follow the field names as well, including the ones without an isr prefix
        // such as imss and fonacot.
        isrQueRetuve.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrQueRetuve"));
        isrSueldos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSueldos"));
        isrReintegrado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrReintegrado"));
        isrCompensado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrCompensado"));
        isrSueldosNeto.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNeto"));
        subsidioEmpleo.setValue(CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"));
        imss.setValue(CfdiReportUtils.getJsonBigDecimal(json, "imss"));
        infonavit.setValue(CfdiReportUtils.getJsonBigDecimal(json, "infonavit"));
        fonacot.setValue(CfdiReportUtils.getJsonBigDecimal(json, "fonacot"));
        perExentasTrabajador.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajador"));
        perExentasTrabajadorDedAl47.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47"));
        perExentasTrabajadorDedAl53.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53"));
        impuestoPagado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagado"));

        // Accumulated payroll keys add the Acum suffix to the monthly payroll key, for example
        // imssAcum.
        isrQueRetuveAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrQueRetuveAcum"));
        isrSueldosAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosAcum"));
        isrReintegradoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrReintegradoAcum"));
        isrCompensadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrCompensadoAcum"));
        isrSueldosNetoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNetoAcum"));
        subsidioEmpleoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleoAcum"));
        imssAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "imssAcum"));
        infonavitAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "infonavitAcum"));
        fonacotAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "fonacotAcum"));
        perExentasTrabajadorAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorAcum"));
        perExentasTrabajadorDedAl47Acum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47Acum"));
        perExentasTrabajadorDedAl53Acum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53Acum"));
        impuestoPagadoAcum.setValue(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagadoAcum"));
    }

    /**
     * Builds a fresh JSONObject from the current field values, writing each one as the string form
     * of getValue, under the same keys loadFromJson reads.
     */
    public JSONObject toJson() {
        var json = new JSONObject();

        // Each getValue result must be non-null at this point, since toString is called on it
        // directly.
        json.put("isrIngresosClientes", isrIngresosClientes.getValue().toString());
        json.put("isrIngresosPublico", isrIngresosPublico.getValue().toString());
        json.put("isrOtrosIngresos", isrOtrosIngresos.getValue().toString());
        json.put("isrIngresosExentos", isrIngresosExentos.getValue().toString());
        json.put("isrTotalIngresos", isrTotalIngresos.getValue().toString());
        json.put("isrEgresos", isrEgresos.getValue().toString());

        // The same three flags as in the constructor decide whether these keys are written, so an
        // object saved with hasIva false has no IVA keys at all.
        if (hasIva) {
            json.put("isrEgresosIvaPagado", isrEgresosIvaPagado.getValue().toString());
        }
        if (hasIeps) {
            json.put("isrEgresosIepsPagado", isrEgresosIepsPagado.getValue().toString());
        }
        if (hasIsh) {
            json.put("isrEgresosIshPagado", isrEgresosIshPagado.getValue().toString());
        }

        json.put("isrEgresosOtrosImpuestosPagado", isrEgresosOtrosImpuestosPagado.getValue().toString());
        json.put("isrGastosNomina", isrGastosNomina.getValue().toString());
        json.put("isrTotalEgresos", isrTotalEgresos.getValue().toString());

        json.put("isrInversiones", isrInversiones.getValue().toString());
        json.put("isrInversionesManual", isrInversionesManual.getValue().toString());
        json.put("isrEstimulosPorDisminuir", isrEstimulosPorDisminuir.getValue().toString());
        json.put("isrUtilidad", isrUtilidad.getValue().toString());
        json.put("isrPtu", isrPtu.getValue().toString());
        json.put("isrPerdidasFiscales", isrPerdidasFiscales.getValue().toString());
        json.put("isrOtrasDeducciones", isrOtrasDeducciones.getValue().toString());
        json.put("isrUtilidadNeta", isrUtilidadNeta.getValue().toString());

        json.put("isrBaseGravable", isrBaseGravable.getValue().toString());
        json.put("isrTasaImpuesto", isrTasaImpuesto.getValue().toString());
        json.put("isrDeterminado", isrDeterminado.getValue().toString());
        json.put("isrPagoProvisional", isrPagoProvisional.getValue().toString());
        json.put("isrCompensaciones", isrCompensaciones.getValue().toString());
        json.put("isrOtrosAcreditamientos", isrOtrosAcreditamientos.getValue().toString());
        json.put("isrSubsidioEmpleo", isrSubsidioEmpleo.getValue().toString());
        json.put("isrPorPagar", isrPorPagar.getValue().toString());

        // Accumulated keys are written with the Acum suffix, matching what loadFromJson reads
        // back.
        json.put("isrIngresosClientesAcum", isrIngresosClientesAcum.getValue().toString());
        json.put("isrIngresosPublicoAcum", isrIngresosPublicoAcum.getValue().toString());
        json.put("isrOtrosIngresosAcum", isrOtrosIngresosAcum.getValue().toString());
        json.put("isrIngresosExentosAcum", isrIngresosExentosAcum.getValue().toString());
        json.put("isrTotalIngresosAcum", isrTotalIngresosAcum.getValue().toString());
        json.put("isrEgresosAcum", isrEgresosAcum.getValue().toString());
        if (hasIva) {
            json.put("isrEgresosIvaPagadoAcum", isrEgresosIvaPagadoAcum.getValue().toString());
        }
        if (hasIeps) {
            json.put("isrEgresosIepsPagadoAcum", isrEgresosIepsPagadoAcum.getValue().toString());
        }
        if (hasIsh) {
            json.put("isrEgresosIshPagadoAcum", isrEgresosIshPagadoAcum.getValue().toString());
        }

        json.put("isrEgresosOtrosImpuestosPagadoAcum", isrEgresosOtrosImpuestosPagadoAcum.getValue().toString());
        json.put("isrGastosNominaAcum", isrGastosNominaAcum.getValue().toString());
        json.put("isrTotalEgresosAcum", isrTotalEgresosAcum.getValue().toString());
        json.put("isrInversionesAcum", isrInversionesAcum.getValue().toString());
        json.put("isrInversionesManualAcum", isrInversionesManualAcum.getValue().toString());
        json.put("isrEstimulosPorDisminuirAcum", isrEstimulosPorDisminuirAcum.getValue().toString());
        json.put("isrUtilidadAcum", isrUtilidadAcum.getValue().toString());
        json.put("isrPtuAcum", isrPtuAcum.getValue().toString());
        json.put("isrPerdidasFiscalesAcum", isrPerdidasFiscalesAcum.getValue().toString());
        json.put("isrOtrasDeduccionesAcum", isrOtrasDeduccionesAcum.getValue().toString());
        json.put("isrUtilidadNetaAcum", isrUtilidadNetaAcum.getValue().toString());
        json.put("isrPagoProvisionalAcum", isrPagoProvisionalAcum.getValue().toString());
        json.put("isrCompensacionesAcum", isrCompensacionesAcum.getValue().toString());
        json.put("isrOtrosAcreditamientosAcum", isrOtrosAcreditamientosAcum.getValue().toString());
        json.put("isrSubsidioEmpleoAcum", isrSubsidioEmpleoAcum.getValue().toString());

        // Written between the income and payroll blocks, as in loadFromJson, though JSONObject
        // looks values up by key, so position has no effect.
        json.put("proyeccionIngresos", proyeccionIngresos.getValue().toString());

        json.put("isrQueRetuve", isrQueRetuve.getValue().toString());
        json.put("isrSueldos", isrSueldos.getValue().toString());
        // Put before the refund and offset keys here while loadFromJson reads it later; order does
        // not matter because lookup is by key only.
        json.put("isrSueldosNeto", isrSueldosNeto.getValue().toString());

        json.put("isrReintegrado", isrReintegrado.getValue().toString());
        json.put("isrCompensado", isrCompensado.getValue().toString());
        json.put("subsidioEmpleo", subsidioEmpleo.getValue().toString());
        json.put("imss", imss.getValue().toString());
        json.put("infonavit", infonavit.getValue().toString());
        json.put("fonacot", fonacot.getValue().toString());
        json.put("perExentasTrabajador", perExentasTrabajador.getValue().toString());
        json.put("perExentasTrabajadorDedAl47", perExentasTrabajadorDedAl47.getValue().toString());
        json.put("perExentasTrabajadorDedAl53", perExentasTrabajadorDedAl53.getValue().toString());
        // The field bound to Enter is saved like the others, with no special handling.
        json.put("impuestoPagado", impuestoPagado.getValue().toString());

        // Accumulated payroll values close the object with the same naming pattern, the monthly
        // key plus Acum.
        json.put("isrQueRetuveAcum", isrQueRetuveAcum.getValue().toString());
        json.put("isrSueldosAcum", isrSueldosAcum.getValue().toString());
        json.put("isrReintegradoAcum", isrReintegradoAcum.getValue().toString());
        json.put("isrCompensadoAcum", isrCompensadoAcum.getValue().toString());
        json.put("isrSueldosNetoAcum", isrSueldosNetoAcum.getValue().toString());
        json.put("subsidioEmpleoAcum", subsidioEmpleoAcum.getValue().toString());
        json.put("imssAcum", imssAcum.getValue().toString());
        json.put("infonavitAcum", infonavitAcum.getValue().toString());
        json.put("fonacotAcum", fonacotAcum.getValue().toString());
        json.put("perExentasTrabajadorAcum", perExentasTrabajadorAcum.getValue().toString());
        json.put("perExentasTrabajadorDedAl47Acum", perExentasTrabajadorDedAl47Acum.getValue().toString());
        json.put("perExentasTrabajadorDedAl53Acum", perExentasTrabajadorDedAl53Acum.getValue().toString());
        json.put("impuestoPagadoAcum", impuestoPagadoAcum.getValue().toString());

        // A new object on every call, so changes the caller makes to it do not reach the fields
        // and later edits to the fields do not reach it.
        return json;
    }
}
