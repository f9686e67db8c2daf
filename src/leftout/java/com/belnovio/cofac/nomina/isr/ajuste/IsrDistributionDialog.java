/*
 * Spreads an annual ISR balance, either an amount a cargo to deduct or a favor to refund, over the
 * payroll periods of a year and saves the per-period amounts. With one annual calculation the
 * monto column holds money that must add up to that balance; with several it holds fractions that
 * must add up to one, shown as percentages. buildContent() loads the periods, marks those already
 * calculated, appends the aguinaldo row and builds the table and totals. distribuirEquitativo()
 * and capturarMontoManual() fill the monto of selected rows and refresh the distributed total.
 * save() validates the sum, then calls the adjustment service once per annual calculation.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PeriodoNominaAjusteDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.ui.dialogos.BaseDialog;
import com.belnovio.cofac.ui.nomina.captura.MontoCapturaDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.util.TableUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class IsrDistributionDialog extends BaseDialog {

    ConfigService periodoService;
    DataService queryService;
    CrudFacade ajusteService;
    /**
     * Must hold at least one element, since get(0) is used throughout; the first one decides
     * periodicity, year, employee and cargo versus favor for the whole dialog.
     */
    List<CalculoAnualNominaDto> calculosAnuales;
    /**
     * Chooses the year of the periods listed in buildContent() and is passed unchanged to each
     * adjustment service call.
     */
    boolean calcularAnioSiguiente;
    /**
     * True when the first calculation's ISR a cargo is above zero; then isrCargo is distributed
     * through updateCotizacionPrecios, otherwise isrFavor through recalculateCotizacionPrecios.
     */
    boolean esCargo;
    /**
     * Each row is a PeriodoNominaAjusteDto whose monto is null while that period takes no part in
     * the distribution.
     */
    PojoTable tablaPeriodos;
    /**
     * Read-only total to distribute: the single balance, or 100 when several calculations share
     * percentages.
     */
    BigDecimalTextField montoField;
    /**
     * Read-only sum of the table's montos, shown as money for one calculation or multiplied by 100
     * as a percentage for several.
     */
    BigDecimalTextField distribuidoField;

    public IsrDistributionDialog(Window dueno, ConfigService periodoService, DataService queryService, CrudFacade ajusteService,
                                 List<CalculoAnualNominaDto> calculosAnuales, boolean calcularAnioSiguiente) {
        super(dueno);
        this.periodoService = periodoService;
        this.queryService = queryService;
        this.ajusteService = ajusteService;
        this.calculosAnuales = calculosAnuales;
        this.calcularAnioSiguiente = calcularAnioSiguiente;
        // Only the first calculation is checked, so a mix of cargo and favor balances is treated
        // as all cargo or all favor.
        this.esCargo = NumericUtils.gtZero(calculosAnuales.get(0).getIsrCargo());
        // The title names the employee for a single calculation and shows the employee count
        // otherwise; the instructions depend only on cargo versus favor.
        if (calculosAnuales.size() == 1) {
            if (esCargo) {
                setTitle("Descontar ISR a Cargo a " + calculosAnuales.get(0).getEmpleado());
                setInstructions("Seleccione los periodos donde se realizará el descuento (solo los no calculados)");
            } else {
                setTitle("Reintegrar ISR a Favor a " + calculosAnuales.get(0).getEmpleado());
                setInstructions("Seleccione los periodos donde se realizará la reintegracion (solo los no calculados)");
            }
        } else {
            if (esCargo) {
                setTitle("Descontar ISR a Cargo a " + calculosAnuales.size() + " Empleados");
                setInstructions("Seleccione los periodos donde se realizará el descuento (solo los no calculados)");
            } else {
                setTitle("Reintegrar ISR a Favor a " + calculosAnuales.size() + " Empleados");
                setInstructions("Seleccione los periodos donde se realizará la reintegracion (solo los no calculados)");
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JComponent buildContent() {
        // obtiene listado de periodos, en orden inverso
        int anio = calcularAnioSiguiente ? calculosAnuales.get(0).getAnio() : calculosAnuales.get(0).getAnio() + 1;
        // queryService is asked first, newest period first; only if it returns nothing is
        // periodoService queried oldest first, so row order depends on which service answered.
        List<PeriodoNominaDto> periodos = queryService.findPeriodosNomina(
                FilterFactory.toList(
                        FilterFactory.eq("e.periodicidad", calculosAnuales.get(0).getPeriodicidad()),
                        FilterFactory.eq("e.anio", anio)),
                Order.toList(Order.desc("e.periodo")), -1, -1);
        if (periodos.size() == 0) {
            // si no se encontraron, se consultan en el otro servicio en orden ascendente
            periodos = periodoService.findPeriodosNominaAsc(
                    FilterFactory.toList(
                            FilterFactory.eq("e.periodicidad", calculosAnuales.get(0).getPeriodicidad()),
                            FilterFactory.eq("e.anio", anio)),
                    Order.toList(Order.asc("e.periodo")), -1, -1);
        }
        // obtiene los periodos de los cfdis ya calculados del empleado
        List<Integer> calculados = queryService.findCfdiNominas(
                FilterFactory.toList(
                        FilterFactory.eq("e.empleado_id", calculosAnuales.get(0).getEmpleadoId()),
                        FilterFactory.eq("cal.anio", anio)),
                Order.toList(Order.asc("cal.periodo")), -1, -1)
                .stream()
                .map(CfdiNominaDto::getCalculoPeriodo)
                .collect(Collectors.toList());

        // One row per period, each starting with a null monto so nothing is distributed until the
        // user assigns amounts.
        List<PeriodoNominaAjusteDto> filas = new ArrayList<>();
        for (PeriodoNominaDto periodo : periodos) {
            PeriodoNominaAjusteDto fila = new PeriodoNominaAjusteDto();
            fila.setAnio(periodo.getAnio());
            fila.setPeriodicidad(periodo.getPeriodicidad());
            fila.setPeriodo(periodo.getPeriodo());
            fila.setPeriodoStr(FormatUtils.TwoDigitsFormat.format(periodo.getPeriodo()));
            // Marked calculated when the first employee already has a CFDI for this period number
            // in that year; contains() compares the period numbers by value.
            fila.setCalculado(calculados.contains(periodo.getPeriodo()));
            fila.setDesde(periodo.getInicio());
            fila.setHasta(periodo.getTermino());
            fila.setMonto(null);
            filas.add(fila);
        }
        // periodo especial del aguinaldo
        PeriodoNominaAjusteDto aguinaldo = new PeriodoNominaAjusteDto();
        aguinaldo.setAnio(anio);
        aguinaldo.setPeriodicidad(calculosAnuales.get(0).getPeriodicidad());
        // Period 60 is the aguinaldo row; its dates come from the first annual calculation rather
        // than from a payroll period, and it is always the last row.
        aguinaldo.setPeriodo(60);
        aguinaldo.setPeriodoStr("Aguinaldo");
        aguinaldo.setCalculado(calculados.contains(60));
        aguinaldo.setDesde(calculosAnuales.get(0).getDesde());
        aguinaldo.setHasta(calculosAnuales.get(0).getHasta());
        aguinaldo.setMonto(null);
        filas.add(aguinaldo);
        // ($) when a single calculation holds money, (%) when several hold fractions; the ##0.00%
        // format shows a fraction such as 0.25 as 25.00%.
        String unidad = calculosAnuales.size() == 1 ? "($)" : "(%)";
        tablaPeriodos = new PojoTable(PeriodoNominaAjusteDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("anio", "Año"),
                        new DefaultPojoColumn("periodicidad", "Periodicidad"),
                        new DefaultPojoColumn("periodoStr", "Periodo"),
                        new DefaultPojoColumn("desde", "Desde", FormatUtils.SimpleDateFormat),
                        new DefaultPojoColumn("hasta", "Hasta", FormatUtils.SimpleDateFormat),
                        new DefaultPojoColumn("calculado", "Calculado"),
                        new DefaultPojoColumn("monto", "Monto " + unidad, "Monto a descontar en el periodo",

                                calculosAnuales.size() == 1 ? FormatUtils.MillionFormat : new DecimalFormat("##0.00%"))
                },
                false, true);
        // With sorting off, rows stay in the order built above, which the row loops in save() and
        // the sum walk by index.
        tablaPeriodos.setSortingType(PojoTable.SORTING_DISABLED);
        // The preferred viewport is shrunk so the layout's grow constraints, not the table's row
        // count, decide the scroll area's size.
        tablaPeriodos.getPreferredScrollableViewportSize().setSize(new Dimension(50, 50));
        tablaPeriodos.getPojoModel().setDataSource(new LocalListPojoDataSource(filas));
        JScrollPane tableScroll = new JScrollPane(tablaPeriodos);
        // Must follow the JScrollPane creation, because only then is the table's parent the
        // viewport whose background turns white.
        tablaPeriodos.getParent().setBackground(Color.white);
        montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        distribuidoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        // For several calculations the total is 100, shown against the fractions times 100;
        // distribuirEquitativo() uses one directly instead of this field.
        montoField.setValue(calculosAnuales.size() == 1 ? (esCargo ? calculosAnuales.get(0).getIsrCargo() : calculosAnuales.get(0).getIsrFavor()) : NumericUtils.ONE_HUNDRED);
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]10[]20[]5[100!]5[300,grow]", "[]2[]5[300,grow]15[]"));
        // --- botones de distribucion
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SelectionEnabledMenuItem(this))), "spany 2");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ManualAssignAction(this))), "spany 2");
        panel.add(GuiUtils.createSimpleLabel(esCargo ? "Monto a Cargo " + unidad : "Monto a Favor " + unidad), "al r");
        panel.add(GuiUtils.setReadOnly(montoField), "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Distribuido " + unidad), "al r");
        panel.add(GuiUtils.setReadOnly(distribuidoField), "growx, wrap");
        panel.add(tableScroll, "span 5, grow, wrap");
        panel.add(buildButtons(), "span, align center");

        Color colorA = new Color(0xffff99);
        Color colorB = new Color(0x99ff99);
        tablaPeriodos.setCellColorer(new DistribucionRowColorer(this, colorB, colorA));
        return panel;
    }

    public boolean mostrarDialogo() {
        refreshContent();
        return isAccepted();
    }

    /**
     * Sums every row's monto and throws a RuntimeException before any service call when the total
     * does not match, so a mismatch saves nothing.
     */
    @Override
    public void save() {
        BigDecimal total = sumarMontos();
        if (calculosAnuales.size() == 1) {
            // para un calculo anual
            if (esCargo && NumericUtils.ne(total, calculosAnuales.get(0).getIsrCargo())) {
                throw new RuntimeException("El monto distribuido entre los periodos no coincide con el total a cargo");
            }
            if (!esCargo && NumericUtils.ne(total, calculosAnuales.get(0).getIsrFavor())) {
                throw new RuntimeException("El monto distribuido entre los periodos no coincide con el total a favor");
            }
        } else {
            // Several calculations need fractions that add up to exactly one, for example 0.30,
            // 0.30 and 0.40.
            if (NumericUtils.ne(total, NumericUtils.ONE)) {
                throw new RuntimeException("El monto distribuido entre los periodos debe ser igual al 100%");
            }
        }
        if (calculosAnuales.size() == 1) {
            // un solo calculo anual: montos capturados por periodo
            Map<Integer, BigDecimal> montosPeriodo = new HashMap<>();
            for (int i = 0; i < tablaPeriodos.getRowCount(); i++) {
                PeriodoNominaAjusteDto pojo = (PeriodoNominaAjusteDto) tablaPeriodos.getPojoModel().getPojo(i);
                if (pojo.getMonto() != null) {
                    montosPeriodo.put(pojo.getPeriodo(), pojo.getMonto());
                }
            }
            // Cargo balances go through updateCotizacionPrecios and favor balances through
            // recalculateCotizacionPrecios, each with the same map and year flag.
            if (esCargo) {
                ajusteService.updateCotizacionPrecios(calculosAnuales.get(0).getId(), montosPeriodo, calcularAnioSiguiente);
            } else {
                ajusteService.recalculateCotizacionPrecios(calculosAnuales.get(0).getId(), montosPeriodo, calcularAnioSiguiente);
            }
        } else {
            // varios calculos: los montos son porcentajes y el ultimo periodo recibe el restante
            List<PeriodoNominaAjusteDto> periodos = new ArrayList<>();
            for (int i = 0; i < tablaPeriodos.getRowCount(); i++) {
                PeriodoNominaAjusteDto pojo = (PeriodoNominaAjusteDto) tablaPeriodos.getPojoModel().getPojo(i);
                if (pojo.getMonto() != null) {
                    periodos.add(pojo);
                }
            }
            // The last assigned row receives whatever remains, so rounding differences end up
            // there.
            int ultimo = periodos.size() - 1;
            for (CalculoAnualNominaDto anual : calculosAnuales) {
                Map<Integer, BigDecimal> montosPeriodo = new HashMap<>();
                // Each employee's own balance is split by the shared fractions; the fraction is
                // multiplied by 100 before bgAmountOfPercent and the part is rounded.
                BigDecimal monto = esCargo ? anual.getIsrCargo() : anual.getIsrFavor();
                // restante starts at the full balance and loses each rounded part, so the map
                // always adds up to that balance: if the first two parts come out as 333.33 each
                // from 1000.00, the last period gets 333.34.
                BigDecimal restante = monto;
                for (int i = 0; i < periodos.size(); i++) {
                    PeriodoNominaAjusteDto dto = periodos.get(i);
                    if (i < ultimo) {
                        BigDecimal parte = CurrencyUtils.round(NumericUtils.bgAmountOfPercent(monto, NumericUtils.bgMuliply(dto.getMonto(), NumericUtils.ONE_HUNDRED)));
                        montosPeriodo.put(dto.getPeriodo(), parte);
                        restante = NumericUtils.bgDel(restante, parte);
                    } else {
                        montosPeriodo.put(dto.getPeriodo(), restante);
                    }
                }
                // One service call per annual calculation, each with its own per-period map.
                if (esCargo) {
                    ajusteService.updateCotizacionPrecios(anual.getId(), montosPeriodo, calcularAnioSiguiente);
                } else {
                    ajusteService.recalculateCotizacionPrecios(anual.getId(), montosPeriodo, calcularAnioSiguiente);
                }
            }
        }
    }

    /**
     * Splits the total evenly across the selected rows, replacing every earlier assignment in the
     * table.
     */
    @SuppressWarnings("unchecked")
    final void distribuirEquitativo() {
        List<PeriodoNominaAjusteDto> seleccionados = (List<PeriodoNominaAjusteDto>) tablaPeriodos.getSelectedPojos();
        // The amount to split is the single balance, or one for several calculations so that the
        // shares are fractions.
        BigDecimal montoRestante = calculosAnuales.size() == 1 ? (BigDecimal) montoField.getValue() : NumericUtils.ONE;
        // The same rounded share goes to each selected row except the last; if 1000.00 over three
        // rows rounds to 333.33, the rows get 333.33, 333.33 and 333.34.
        BigDecimal montoDistribuido = CurrencyUtils.round(NumericUtils.bgDivide(montoRestante, seleccionados.size()));
        // --- limpiar la tabla
        for (int i = 0; i < tablaPeriodos.getRowCount(); i++) {
            // Rows not selected now lose their monto, so they drop out of the distribution.
            PeriodoNominaAjusteDto pojo = (PeriodoNominaAjusteDto) tablaPeriodos.getPojoModel().getPojo(i);
            if (pojo.getMonto() != null) {
                pojo.setMonto(null);
                tablaPeriodos.getPojoModel().updatePojo(pojo);
            }
        }
        // --- asignar el monto equitativamente
        for (int i = 0; i < seleccionados.size(); i++) {
            BigDecimal montoAsignado = montoDistribuido;
            // The last selected row takes the remainder instead of the rounded share, so the
            // shares always add up to the amount split.
            if (i == seleccionados.size() - 1) {
                montoAsignado = montoRestante;
            }
            seleccionados.get(i).setMonto(montoAsignado);
            montoRestante = NumericUtils.bgDel(montoRestante, montoAsignado);
        }
        TableUtils.normalizeSelection((JTable) tablaPeriodos);
        BigDecimal dist = sumarMontos();
        // Stores the new sum in the distributed field; with several calculations a sum of one is
        // shown as 100.
        distribuidoField.setValue(calculosAnuales.size() == 1 ? dist : NumericUtils.bgMuliply(dist, NumericUtils.ONE_HUNDRED));
    }

    /**
     * Asks for one amount and writes that same value into every selected row; rows that are not
     * selected keep their monto.
     */
    @SuppressWarnings("unchecked")
    final void capturarMontoManual() {
        List<PeriodoNominaAjusteDto> seleccionados = (List<PeriodoNominaAjusteDto>) tablaPeriodos.getSelectedPojos();
        MontoCapturaDialog montoDlg = new MontoCapturaDialog(this, "Monto", 10, 2, FormatUtils.MillionFormat, false, false);
        montoDlg.setTitle("Capturar Monto");
        montoDlg.setTitleText("Capturar Monto");
        montoDlg.setInstructions("Monto para cada periodo");
        // Prefilled from the first selected row, so at least one row must be selected, since
        // get(0) on an empty list throws.
        BigDecimal monto = NumericUtils.safeBg(seleccionados.get(0).getMonto());
        if (calculosAnuales.size() > 1) {
            // Fractions are shown to the user as percentages, for example 0.25 as 25.
            monto = NumericUtils.bgMuliply(monto, NumericUtils.ONE_HUNDRED);
        }
        // If the capture dialog returns false, nothing in the table changes.
        if (montoDlg.capture(monto)) {
            monto = montoDlg.getMonto();
            if (calculosAnuales.size() > 1) {
                // Turns the entered percentage back into a fraction, for example 25 into 0.25.
                monto = monto.movePointLeft(2);
            }
            for (PeriodoNominaAjusteDto dto : seleccionados) {
                dto.setMonto(monto);
                tablaPeriodos.getPojoModel().updatePojo(dto);
            }
            TableUtils.normalizeSelection((JTable) tablaPeriodos);
            BigDecimal dist = sumarMontos();
            distribuidoField.setValue(calculosAnuales.size() == 1 ? dist : NumericUtils.bgMuliply(dist, NumericUtils.ONE_HUNDRED));
        }
    }

    /**
     * Adds the non-null montos of all rows, not only selected ones; returns zero when nothing is
     * assigned.
     */
    private BigDecimal sumarMontos() {
        BigDecimal total = NumericUtils.ZERO;
        for (int i = 0; i < tablaPeriodos.getRowCount(); i++) {
            PeriodoNominaAjusteDto pojo = (PeriodoNominaAjusteDto) tablaPeriodos.getPojoModel().getPojo(i);
            if (pojo.getMonto() != null) {
                total = NumericUtils.bgAdd(total, pojo.getMonto());
            }
        }
        return total;
    }
}
