/*
 * Builds one period's column of Swing amount fields for ISR, IVA, employee and IEPS figures, and
 * moves their values to and from a JSONObject. The constructor reads its boolean flags to decide
 * which optional fields to create and builds the two month labels. It then colors those labels
 * through setCalculoStatus from the dto id, and fills the fields by parsing the dto's valores
 * through loadValues. toJson writes the same keys that loadValues reads, so its output loaded back
 * restores the fields it wrote. The flags, monthRange and lockedByMonth are state shared by all
 * these steps. Changing a flag after construction would make loadValues or toJson reach a field
 * that was never created.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;

import java.awt.Color;
import java.time.Month;
import java.util.Date;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * One column of tax amounts for a single period. Which optional fields exist is fixed at
 * construction by the has* flags. Fields that are not created stay null, so loadValues and toJson
 * must test exactly the same conditions the constructor uses.
 */
final class CalculoImpuestosFields {
    /**
     * Left is the start month and right is the end month of the period. The labels,
     * setCalculoStatus and both month-name getters read it. When both sides are the same month,
     * setCalculoStatus reads the same lockedByMonth entry twice.
     */
    Pair<Month, Month> monthRange;
    /**
     * Read only by setCalculoStatus, and only when periodo is at most 6 and the status is
     * positive. In every other case its contents are never looked at here.
     */
    Map<Month, Boolean> lockedByMonth;
    Date cutoffDate;
    /**
     * Guards isrGastosNomina, isrPtu and the eleven employee and exempt-income fields. All
     * thirteen are null when this is false.
     */
    boolean hasEmpleados;
    boolean reduccionCobro;
    /**
     * Takes effect only while hasIepsOld is false. With hasIeps true and hasIepsOld false there
     * are six IEPS fields. With both true there are none of them, only isrEgresosIepsPagado.
     */
    boolean hasIeps;
    boolean aplicaIvaTasa16;
    boolean aplicaIvaTasa8;
    boolean aplicaIvaTasa0;
    int isrIndex;
    int ivaIndex;
    /**
     * Compared against 6. At most 6 gives month-name labels and status coloring. Above 6 gives the
     * TOTAL column, whose labels setCalculoStatus never recolors.
     */
    int periodo;
    /**
     * The last status passed to setCalculoStatus. The constructor sets it to the dto id, or to 0
     * when there is no dto, and only a value above 0 counts as calculated.
     */
    int totalCalculado;
    /**
     * Built once in the constructor from periodo. setCalculoStatus changes only its color and
     * tooltip, never its text, so a period above 6 keeps its empty start label.
     */
    JLabel labelMesInicio;
    JLabel labelMesFin;
    /**
     * Guards only isrEgresosIvaPagado, at creation, in loadValues and in toJson.
     */
    boolean hasIvaRetenido;
    /**
     * Has two effects: it creates isrEgresosIepsPagado, and it suppresses the whole IEPS block
     * whatever hasIeps says.
     */
    boolean hasIepsOld;
    /**
     * Guards only isrEgresosIshPagado, at creation, in loadValues and in toJson.
     */
    boolean hasIsh;
    /**
     * Each amount field below is read and written by a fixed JSON key, so its key string must stay
     * identical in loadValues and toJson.
     */
    BigDecimalTextField isrIngresosCobrados;
    BigDecimalTextField isrIngresosOtros;
    BigDecimalTextField isrIngresosTotal;
    BigDecimalTextField isrEgresosPagados;
    BigDecimalTextField isrEgresosIvaPagado;
    BigDecimalTextField isrEgresosIepsPagado;
    BigDecimalTextField isrEgresosIshPagado;
    BigDecimalTextField isrEgresosOtrosImpuestosPagado;
    BigDecimalTextField isrGastosNomina;
    BigDecimalTextField isrOtrasDeducciones;
    BigDecimalTextField isrEgresosTotal;
    BigDecimalTextField isrPtu;
    BigDecimalTextField isrDifGastosMayores;
    BigDecimalTextField isrDifGastosMayoresPeriodosAnteriores;
    BigDecimalTextField isrUtilidad;
    BigDecimalTextField isrLimiteInferior;
    BigDecimalTextField isrBaseExcedente;
    BigDecimalTextField isrPorcentajeExcedente;
    BigDecimalTextField isrExcedente;
    BigDecimalTextField isrCuotaFija;
    BigDecimalTextField isrDeterminado;
    BigDecimalTextField isrRetenido;
    BigDecimalTextField isrTasaReduccion;
    BigDecimalTextField isrPorPagar;
    BigDecimalTextField empleadosIsr;
    BigDecimalTextField empleadosReintegroIsr;
    BigDecimalTextField empleadosCompensacionIsr;
    BigDecimalTextField empleadosIsrNeto;
    BigDecimalTextField empleadosSubsidio;
    BigDecimalTextField empleadosImss;
    BigDecimalTextField empleadosInfonavit;
    BigDecimalTextField empleadosFonacot;
    BigDecimalTextField perExentasTrabajador;
    BigDecimalTextField perExentasTrabajadorDedAl47;
    BigDecimalTextField perExentasTrabajadorDedAl53;
    BigDecimalTextField ivaIngresosPublico;
    BigDecimalTextField ivaIngresosCobradosTasaGeneral;
    BigDecimalTextField ivaIngresosCobradosTasa8;
    BigDecimalTextField ivaIngresosCobradosTasaCero;
    BigDecimalTextField ivaIngresosCobradosTasaExenta;
    BigDecimalTextField ivaEgresosPagadosTasaGeneral;
    BigDecimalTextField ivaEgresosPagadosTasa8;
    BigDecimalTextField ivaEgresosPagadosTasaCero;
    BigDecimalTextField ivaProporcion;
    BigDecimalTextField ivaRetencionVentas;
    BigDecimalTextField ivaVentasPublico;
    BigDecimalTextField ivaTasaReduccion;
    BigDecimalTextField ivaTrasladado;
    BigDecimalTextField ivaAcreditable;
    BigDecimalTextField ivaAFavor;
    BigDecimalTextField ivaACargo;
    BigDecimalTextField ivaAFavorPeriodosAnteriores;
    BigDecimalTextField ivaAPagar;
    BigDecimalTextField iepsIngresosPublico;
    BigDecimalTextField iepsVentasPublico;
    BigDecimalTextField iepsTasaReduccion;
    BigDecimalTextField iepsReduccion;
    BigDecimalTextField iepsACargo;
    BigDecimalTextField iepsAPagar;
    final IncorporacionFiscalPanel panel;


    /**
     * monthRange must hold Month values, and lockedByMonth must map Month to Boolean; both are raw
     * types here and are cast on use. Values are loaded from calculoImpuestosDto when it is given.
     */
    public CalculoImpuestosFields(final IncorporacionFiscalPanel panel, final Pair monthRange, final Map lockedByMonth, final CalculoImpuestosDto calculoImpuestosDto, final Date cutoffDate, final boolean hasEmpleados, final boolean reduccionCobro, final boolean hasIeps, final boolean aplicaIvaTasa16, final boolean aplicaIvaTasa8, final boolean aplicaIvaTasa0, final int isrIndex, final int ivaIndex, final int periodo, final boolean hasIvaRetenido, final boolean hasIepsOld, final boolean hasIsh) {
        this.panel = panel;
        this.monthRange = monthRange;
        this.lockedByMonth = lockedByMonth;
        this.cutoffDate = cutoffDate;
        // This must be stored before the creation blocks below, because they test
        // this.hasEmpleados rather than the parameter. Stored later, the employee fields would
        // stay null while loadValues and toJson still try to use them.
        this.hasEmpleados = hasEmpleados;
        this.reduccionCobro = reduccionCobro;
        this.hasIeps = hasIeps;
        this.aplicaIvaTasa16 = aplicaIvaTasa16;
        this.aplicaIvaTasa8 = aplicaIvaTasa8;
        this.aplicaIvaTasa0 = aplicaIvaTasa0;
        this.isrIndex = isrIndex;
        this.ivaIndex = ivaIndex;
        this.periodo = periodo;
        // Periods up to 6 label the start and end months. Beyond that, the start label is blank
        // and the end label reads TOTAL in bold.
        this.labelMesInicio = GuiUtils.createSimpleLabel(periodo <= 6 ? CatalogConstants.monthNameByMonth((Month) monthRange.getLeft()) : "");
        // For example, periodo 2 with monthRange (MARCH, APRIL) gives the two month names. Periodo
        // 12 gives an empty start label and a bold TOTAL end label.
        this.labelMesFin = ((periodo <= 6) ? GuiUtils.createSimpleLabel(CatalogConstants.monthNameByMonth((Month) monthRange.getRight())) : GuiUtils.createBoldLabel("TOTAL"));
        // Stored before loadValues runs, because loadValues tests these fields and not the
        // constructor parameters.
        this.hasIvaRetenido = hasIvaRetenido;
        this.hasIepsOld = hasIepsOld;
        this.hasIsh = hasIsh;
        // Unconditional fields are never null. Passing true only makes the field blue.
        this.isrIngresosCobrados = createAmountField(false);
        this.isrIngresosOtros = createAmountField(false);
        this.isrIngresosTotal = createAmountField(true);
        this.isrEgresosPagados = createAmountField(false);
        // Each optional expense field is created only when its flag is set. The same flag guards
        // its load and its save.
        if (hasIvaRetenido) {
            this.isrEgresosIvaPagado = createAmountField(false);
        }
        if (hasIepsOld) {
            this.isrEgresosIepsPagado = createAmountField(false);
        }
        if (hasIsh) {
            this.isrEgresosIshPagado = createAmountField(false);
        }
        // This field has no flag, so it exists even when all three optional tax expense fields
        // above are absent.
        this.isrEgresosOtrosImpuestosPagado = createAmountField(false);
        // Payroll expense and the employee fields below exist only with employees. Without
        // employees they are null and are neither loaded nor saved.
        if (this.hasEmpleados) {
            this.isrGastosNomina = createAmountField(false);
        }
        this.isrOtrasDeducciones = createAmountField(false);
        this.isrEgresosTotal = createAmountField(true);
        if (this.hasEmpleados) {
            this.isrPtu = createAmountField(false);
        }
        this.isrDifGastosMayores = createAmountField(false);
        this.isrDifGastosMayoresPeriodosAnteriores = createAmountField(false);
        this.isrUtilidad = createAmountField(true);
        this.isrLimiteInferior = createAmountField(false);
        this.isrBaseExcedente = createAmountField(false);
        this.isrPorcentajeExcedente = createAmountField(false);
        this.isrExcedente = createAmountField(false);
        this.isrCuotaFija = createAmountField(false);
        this.isrDeterminado = createAmountField(true);
        this.isrRetenido = createAmountField(false);
        this.isrTasaReduccion = createAmountField(false);
        this.isrPorPagar = createAmountField(true);
        if (this.hasEmpleados) {
            this.empleadosIsr = createAmountField(false);
            this.empleadosReintegroIsr = createAmountField(false);
            this.empleadosCompensacionIsr = createAmountField(false);
            this.empleadosIsrNeto = createAmountField(true);
            this.empleadosSubsidio = createAmountField(false);
            this.empleadosImss = createAmountField(false);
            this.empleadosInfonavit = createAmountField(false);
            this.empleadosFonacot = createAmountField(false);
            this.perExentasTrabajador = createAmountField(false);
            this.perExentasTrabajadorDedAl47 = createAmountField(false);
            this.perExentasTrabajadorDedAl53 = createAmountField(false);
        }
        // Every IVA field is created unconditionally, including the 8 percent and zero-rate ones.
        // The aplicaIva flags do not decide whether any of them exist.
        this.ivaIngresosPublico = createAmountField(false);
        this.ivaIngresosCobradosTasaGeneral = createAmountField(false);
        this.ivaIngresosCobradosTasa8 = createAmountField(false);
        this.ivaIngresosCobradosTasaCero = createAmountField(false);
        this.ivaIngresosCobradosTasaExenta = createAmountField(false);
        this.ivaEgresosPagadosTasaGeneral = createAmountField(false);
        this.ivaEgresosPagadosTasa8 = createAmountField(false);
        this.ivaEgresosPagadosTasaCero = createAmountField(false);
        this.ivaProporcion = createAmountField(false);
        this.ivaRetencionVentas = createAmountField(false);
        this.ivaVentasPublico = createAmountField(false);
        this.ivaTasaReduccion = createAmountField(false);
        this.ivaTrasladado = createAmountField(false);
        this.ivaAcreditable = createAmountField(false);
        // ivaAFavor, ivaACargo and ivaAPagar are the blue IVA results. ivaAFavorPeriodosAnteriores
        // between them is an ordinary field.
        this.ivaAFavor = createAmountField(true);
        this.ivaACargo = createAmountField(true);
        this.ivaAFavorPeriodosAnteriores = createAmountField(false);
        this.ivaAPagar = createAmountField(true);
        // This IEPS block appears only when hasIeps is set and hasIepsOld is not. With hasIepsOld,
        // IEPS shows up as a paid expense under ISR instead.
        if (!hasIepsOld && hasIeps) {
            this.iepsIngresosPublico = createAmountField(false);
            this.iepsVentasPublico = createAmountField(false);
            this.iepsTasaReduccion = createAmountField(false);
            this.iepsReduccion = createAmountField(false);
            this.iepsACargo = createAmountField(true);
            this.iepsAPagar = createAmountField(true);
        }
        // This must run after both labels are built, because it colors them. With no dto the
        // status is 0, which marks the period as not calculated.
        this.setCalculoStatus((calculoImpuestosDto != null) ? calculoImpuestosDto.getId() : 0);
        // This must run last, once every field that will be filled exists. The amounts come from
        // the JSON stored in the dto's valores.
        this.loadValues(VentaJsonUtils.parseJsonOrEmpty((calculoImpuestosDto != null) ? calculoImpuestosDto.getValores() : null));
    }

    /**
     * Start month name from monthRange. Unlike labelMesInicio, this ignores periodo.
     */
    final String getLeftMonthName() {
        return CatalogConstants.monthNameByMonth(this.monthRange.getLeft());
    }

    /**
     * End month name from monthRange, also regardless of periodo. For periods above 6 it still
     * returns a month name, while labelMesFin shows TOTAL.
     */
    final String getRightMonthName() {
        return CatalogConstants.monthNameByMonth(this.monthRange.getRight());
    }

    /**
     * Creates a right-aligned amount field. When b is true the field is
     * shown in blue, which marks totals and results such as isrUtilidad and ivaAPagar.
     */
    private BigDecimalTextField createAmountField(final boolean b) {
        // GuiUtils builds the field from these fixed arguments and the shared million format, so
        // every amount in the column displays the same way. Only alignment and the optional color
        // are set here.
        final BigDecimalTextField field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        if (b) {
            // The color is set once at creation and nothing in this class resets it.
            field.setForeground(Color.blue);
        }
        return field;
    }

    // Colors the month labels by state: calculated and locked, calculated but not locked, or not calculated
    public void setCalculoStatus(final int totalCalculado) {
        // The status is stored for every periodo, but only periods up to 6 color their labels.
        // Longer periods keep their labels unchanged.
        this.totalCalculado = totalCalculado;
        if (this.periodo <= 6) {
            // Any positive value counts as calculated; the constructor passes the dto id here.
            if (this.totalCalculado > 0) {
                // Both month entries must exist in lockedByMonth, because a missing Boolean fails
                // when unboxed.
                final boolean startLocked = this.lockedByMonth.get(this.monthRange.getLeft());
                final boolean endLocked = this.lockedByMonth.get(this.monthRange.getRight());
                // The period is shown as locked only when both months are locked. If just one is
                // locked, it shows as calculated but not locked.
                if (startLocked && endLocked) {
                    // Both labels always get the same color and tooltip, so the pair reads as one
                    // status. Each call overwrites whatever the previous call set.
                    this.labelMesInicio.setForeground(new Color(561162));
                    this.labelMesInicio.setToolTipText("C\u00e1lculo realizado y bloqueado");
                    this.labelMesFin.setForeground(new Color(561162));
                    this.labelMesFin.setToolTipText("C\u00e1lculo realizado y bloqueado");
                }
                else {
                    // For example, id 57 with the start month locked and the end month unlocked
                    // lands here.
                    this.labelMesInicio.setForeground(new Color(14726179));
                    this.labelMesInicio.setToolTipText("C\u00e1lculo realizado pero no bloqueado");
                    this.labelMesFin.setForeground(new Color(14726179));
                    this.labelMesFin.setToolTipText("C\u00e1lculo realizado pero no bloqueado");
                }
            }
            else {
                // Reached for 0 and for any negative value. A later call with 0 therefore turns a
                // calculated column back to red.
                this.labelMesInicio.setForeground(Color.red);
                this.labelMesInicio.setToolTipText("C\u00e1lculo no realizado");
                this.labelMesFin.setForeground(Color.red);
                this.labelMesFin.setToolTipText("C\u00e1lculo no realizado");
            }
        }
    }

    /**
     * Each JSON key must match the key toJson writes for the same field, or the value silently
     * fails to load. The flag guards mirror the constructor so null fields are never touched.
     */
    void loadValues(final JSONObject jsonObject) {
        // Every call overwrites each existing field with the result for its key, even when the key
        // is absent from jsonObject. Values are replaced, not merged.
        this.isrIngresosCobrados.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrIngresosCobrados"));
        this.isrIngresosOtros.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrIngresosOtros"));
        this.isrIngresosTotal.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrIngresosTotal"));
        this.isrEgresosPagados.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrEgresosPagados"));
        // The guard conditions follow the constructor one for one. A new flagged field needs the
        // same guard at creation, here and in toJson.
        if (this.hasIvaRetenido) {
            this.isrEgresosIvaPagado.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrEgresosIvaPagado"));
        }
        if (this.hasIepsOld) {
            this.isrEgresosIepsPagado.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrEgresosIepsPagado"));
        }
        if (this.hasIsh) {
            this.isrEgresosIshPagado.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrEgresosIshPagado"));
        }
        this.isrEgresosOtrosImpuestosPagado.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrEgresosOtrosImpuestosPagado"));
        if (this.hasEmpleados) {
            this.isrGastosNomina.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrGastosNomina"));
        }
        this.isrOtrasDeducciones.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrOtrasDeducciones"));
        this.isrEgresosTotal.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrEgresosTotal"));
        if (this.hasEmpleados) {
            this.isrPtu.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrPtu"));
        }
        this.isrDifGastosMayores.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrDifGastosMayores"));
        this.isrDifGastosMayoresPeriodosAnteriores.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrDifGastosMayoresPeriodosAnteriores"));
        this.isrUtilidad.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrUtilidad"));
        this.isrLimiteInferior.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrLimiteInferior"));
        this.isrBaseExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrBaseExcedente"));
        this.isrPorcentajeExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrPorcentajeExcedente"));
        this.isrExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrExcedente"));
        this.isrCuotaFija.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrCuotaFija"));
        // isrDeterminado is read here before isrRetenido, while toJson writes them in the opposite
        // order. The order does not matter, because each value is looked up by key.
        this.isrDeterminado.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrDeterminado"));
        this.isrRetenido.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrRetenido"));
        this.isrTasaReduccion.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrTasaReduccion"));
        this.isrPorPagar.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "isrPorPagar"));
        if (this.hasEmpleados) {
            this.empleadosIsr.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "empleadosIsr"));
            this.empleadosReintegroIsr.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "empleadosReintegroIsr"));
            this.empleadosCompensacionIsr.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "empleadosCompensacionIsr"));
            this.empleadosIsrNeto.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "empleadosIsrNeto"));
            this.empleadosSubsidio.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "empleadosSubsidio"));
            this.empleadosImss.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "empleadosImss"));
            this.empleadosInfonavit.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "empleadosInfonavit"));
            this.empleadosFonacot.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "empleadosFonacot"));
            this.perExentasTrabajador.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "perExentasTrabajador"));
            this.perExentasTrabajadorDedAl47.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "perExentasTrabajadorDedAl47"));
            this.perExentasTrabajadorDedAl53.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "perExentasTrabajadorDedAl53"));
        }
        this.ivaIngresosPublico.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaIngresosPublico"));
        this.ivaIngresosCobradosTasaGeneral.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaIngresosCobradosTasaGeneral"));
        this.ivaIngresosCobradosTasa8.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaIngresosCobradosTasa8"));
        this.ivaIngresosCobradosTasaCero.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaIngresosCobradosTasaCero"));
        this.ivaIngresosCobradosTasaExenta.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaIngresosCobradosTasaExenta"));
        this.ivaEgresosPagadosTasaGeneral.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaEgresosPagadosTasaGeneral"));
        this.ivaEgresosPagadosTasa8.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaEgresosPagadosTasa8"));
        this.ivaEgresosPagadosTasaCero.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaEgresosPagadosTasaCero"));
        this.ivaProporcion.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaProporcion"));
        this.ivaRetencionVentas.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaRetencionVentas"));
        this.ivaVentasPublico.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaVentasPublico"));
        this.ivaTasaReduccion.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaTasaReduccion"));
        this.ivaTrasladado.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaTrasladado"));
        this.ivaAcreditable.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaAcreditable"));
        this.ivaAFavor.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaAFavor"));
        this.ivaACargo.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaACargo"));
        this.ivaAFavorPeriodosAnteriores.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaAFavorPeriodosAnteriores"));
        this.ivaAPagar.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "ivaAPagar"));
        // This is the same compound test as the constructor. Testing hasIeps alone would reach
        // null fields whenever hasIepsOld is also true.
        if (!this.hasIepsOld && this.hasIeps) {
            this.iepsIngresosPublico.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "iepsIngresosPublico"));
            this.iepsVentasPublico.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "iepsVentasPublico"));
            this.iepsTasaReduccion.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "iepsTasaReduccion"));
            this.iepsReduccion.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "iepsReduccion"));
            this.iepsACargo.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "iepsACargo"));
            this.iepsAPagar.setValue(CfdiReportUtils.getJsonBigDecimal(jsonObject, "iepsAPagar"));
        }
    }

    /**
     * Writes every existing field as a decimal string under the key that loadValues reads back.
     * Fields skipped by flags are left out entirely rather than written as zero. Every created
     * field must hold a non-null value, since toString is called on it.
     */
    public JSONObject toJson() {
        // A fresh object is built on each call and filled with strings. Later edits to the fields
        // do not change an object already returned.
        final JSONObject jsonObject = new JSONObject();
        // toString runs before put, so values are stored as JSON strings rather than JSON numbers.
        jsonObject.put("isrIngresosCobrados", this.isrIngresosCobrados.getValue().toString());
        jsonObject.put("isrIngresosOtros", this.isrIngresosOtros.getValue().toString());
        jsonObject.put("isrIngresosTotal", this.isrIngresosTotal.getValue().toString());
        jsonObject.put("isrEgresosPagados", this.isrEgresosPagados.getValue().toString());
        // For example, with hasIvaRetenido false the output has no isrEgresosIvaPagado key at all.
        // Loading that output into a column built with the flag true gives the field whatever
        // getJsonBigDecimal returns for a missing key.
        if (this.hasIvaRetenido) {
            jsonObject.put("isrEgresosIvaPagado", this.isrEgresosIvaPagado.getValue().toString());
        }
        if (this.hasIepsOld) {
            jsonObject.put("isrEgresosIepsPagado", this.isrEgresosIepsPagado.getValue().toString());
        }
        if (this.hasIsh) {
            jsonObject.put("isrEgresosIshPagado", this.isrEgresosIshPagado.getValue().toString());
        }
        jsonObject.put("isrEgresosOtrosImpuestosPagado", this.isrEgresosOtrosImpuestosPagado.getValue().toString());
        // With hasEmpleados false, the output leaves out all thirteen employee-related keys, not
        // just this one.
        if (this.hasEmpleados) {
            jsonObject.put("isrGastosNomina", this.isrGastosNomina.getValue().toString());
        }
        jsonObject.put("isrOtrasDeducciones", this.isrOtrasDeducciones.getValue().toString());
        jsonObject.put("isrEgresosTotal", this.isrEgresosTotal.getValue().toString());
        if (this.hasEmpleados) {
            jsonObject.put("isrPtu", this.isrPtu.getValue().toString());
        }
        jsonObject.put("isrDifGastosMayores", this.isrDifGastosMayores.getValue().toString());
        jsonObject.put("isrDifGastosMayoresPeriodosAnteriores", this.isrDifGastosMayoresPeriodosAnteriores.getValue().toString());
        jsonObject.put("isrUtilidad", this.isrUtilidad.getValue().toString());
        jsonObject.put("isrLimiteInferior", this.isrLimiteInferior.getValue().toString());
        jsonObject.put("isrBaseExcedente", this.isrBaseExcedente.getValue().toString());
        jsonObject.put("isrPorcentajeExcedente", this.isrPorcentajeExcedente.getValue().toString());
        jsonObject.put("isrExcedente", this.isrExcedente.getValue().toString());
        jsonObject.put("isrCuotaFija", this.isrCuotaFija.getValue().toString());
        jsonObject.put("isrRetenido", this.isrRetenido.getValue().toString());
        jsonObject.put("isrDeterminado", this.isrDeterminado.getValue().toString());
        jsonObject.put("isrTasaReduccion", this.isrTasaReduccion.getValue().toString());
        jsonObject.put("isrPorPagar", this.isrPorPagar.getValue().toString());
        if (this.hasEmpleados) {
            jsonObject.put("empleadosIsr", this.empleadosIsr.getValue().toString());
            jsonObject.put("empleadosReintegroIsr", this.empleadosReintegroIsr.getValue().toString());
            jsonObject.put("empleadosCompensacionIsr", this.empleadosCompensacionIsr.getValue().toString());
            jsonObject.put("empleadosIsrNeto", this.empleadosIsrNeto.getValue().toString());
            jsonObject.put("empleadosSubsidio", this.empleadosSubsidio.getValue().toString());
            jsonObject.put("empleadosImss", this.empleadosImss.getValue().toString());
            jsonObject.put("empleadosInfonavit", this.empleadosInfonavit.getValue().toString());
            jsonObject.put("empleadosFonacot", this.empleadosFonacot.getValue().toString());
            jsonObject.put("perExentasTrabajador", this.perExentasTrabajador.getValue().toString());
            jsonObject.put("perExentasTrabajadorDedAl47", this.perExentasTrabajadorDedAl47.getValue().toString());
            jsonObject.put("perExentasTrabajadorDedAl53", this.perExentasTrabajadorDedAl53.getValue().toString());
        }
        jsonObject.put("ivaIngresosPublico", this.ivaIngresosPublico.getValue().toString());
        jsonObject.put("ivaIngresosCobradosTasaGeneral", this.ivaIngresosCobradosTasaGeneral.getValue().toString());
        jsonObject.put("ivaIngresosCobradosTasa8", this.ivaIngresosCobradosTasa8.getValue().toString());
        jsonObject.put("ivaIngresosCobradosTasaCero", this.ivaIngresosCobradosTasaCero.getValue().toString());
        jsonObject.put("ivaIngresosCobradosTasaExenta", this.ivaIngresosCobradosTasaExenta.getValue().toString());
        jsonObject.put("ivaEgresosPagadosTasaGeneral", this.ivaEgresosPagadosTasaGeneral.getValue().toString());
        jsonObject.put("ivaEgresosPagadosTasa8", this.ivaEgresosPagadosTasa8.getValue().toString());
        jsonObject.put("ivaEgresosPagadosTasaCero", this.ivaEgresosPagadosTasaCero.getValue().toString());
        jsonObject.put("ivaProporcion", this.ivaProporcion.getValue().toString());
        jsonObject.put("ivaRetencionVentas", this.ivaRetencionVentas.getValue().toString());
        jsonObject.put("ivaVentasPublico", this.ivaVentasPublico.getValue().toString());
        jsonObject.put("ivaTasaReduccion", this.ivaTasaReduccion.getValue().toString());
        jsonObject.put("ivaTrasladado", this.ivaTrasladado.getValue().toString());
        jsonObject.put("ivaAcreditable", this.ivaAcreditable.getValue().toString());
        jsonObject.put("ivaAFavor", this.ivaAFavor.getValue().toString());
        jsonObject.put("ivaACargo", this.ivaACargo.getValue().toString());
        jsonObject.put("ivaAFavorPeriodosAnteriores", this.ivaAFavorPeriodosAnteriores.getValue().toString());
        jsonObject.put("ivaAPagar", this.ivaAPagar.getValue().toString());
        // Same condition as creation; with hasIepsOld set, these IEPS keys are never written.
        if (!this.hasIepsOld && this.hasIeps) {
            jsonObject.put("iepsIngresosPublico", this.iepsIngresosPublico.getValue().toString());
            jsonObject.put("iepsVentasPublico", this.iepsVentasPublico.getValue().toString());
            jsonObject.put("iepsTasaReduccion", this.iepsTasaReduccion.getValue().toString());
            jsonObject.put("iepsReduccion", this.iepsReduccion.getValue().toString());
            jsonObject.put("iepsACargo", this.iepsACargo.getValue().toString());
            jsonObject.put("iepsAPagar", this.iepsAPagar.getValue().toString());
        }
        // The caller owns the returned object, and this class keeps no reference to it.
        return jsonObject;
    }
}
