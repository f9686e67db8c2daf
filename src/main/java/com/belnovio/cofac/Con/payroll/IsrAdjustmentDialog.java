/*
 * Lets the user split an annual ISR amount (a cargo to discount or a favor to reintegrate) across
 * payroll periods of one year, then saves the split for each annual calculation. createContent
 * loads the year's periods, marks those that already have a payroll CFDI, adds an Aguinaldo row,
 * and builds the table and two read-only totals. distributeEqually and captureAmount write amounts
 * onto the selected rows and refresh the distributed total from sumDistributed. onConfirm checks
 * that total against the target before saving. With one calculation the rows hold currency
 * amounts; with several they hold fractions of each employee's total, shown as percentages.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs2.AmountCaptureDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PeriodoNominaAjusteDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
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

import net.miginfocom.swing.MigLayout;

public class IsrAdjustmentDialog extends FormDialog{
   DataAccess periodoDao;
   CatalogoDao nominaDao;
   RecordService isrDistributor;
   /**
    * Must hold at least one element: the constructor and createContent read the year, periodicity,
    * employee and cargo/favor choice from the first calculation only.
    */
   List<CalculoAnualNominaDto> calculos;
   /**
    * Picks the year of the periods offered: true uses the calculation's own year, false uses the
    * following year. It is also passed through unchanged to the save calls.
    */
   boolean useCurrentYear;
   /**
    * Decided once from the first calculation: a positive ISR cargo means every calculation is
    * treated as cargo, otherwise as favor. This choice sets the titles, the target amount, and
    * which save method runs.
    */
   boolean isCargo;
   
   /**
    * Each row's monto is null when the period is not part of the split. In single-employee mode it
    * holds a currency amount; in multi-employee mode it holds a fraction where 1 means 100%.
    */
   PojoTable<PeriodoNominaAjusteDto> periodTable;
   BigDecimalTextField montoField, distribuidoField;
   
   public IsrAdjustmentDialog(Window dialog,
         DataAccess periodoDao,
         CatalogoDao nominaDao,
         RecordService isrDistributor,
         List<CalculoAnualNominaDto> calculos,
         boolean useCurrentYear){
      super(dialog);
      
      this.periodoDao = periodoDao;
      this.nominaDao = nominaDao;
      this.isrDistributor = isrDistributor;
      this.calculos = calculos;
      this.useCurrentYear = useCurrentYear;
      this.isCargo = NumericUtils.gtZero(calculos.get(0).getIsrCargo());
      
      if(calculos.size() == 1){
         if(isCargo){
            setTitle("Descontar ISR a Cargo a " + calculos.get(0).getEmpleado());
            setFormDescription("Seleccione los periodos donde se realizará el descuento (solo los no calculados)");
         } else {
            setTitle("Reintegrar ISR a Favor a " + calculos.get(0).getEmpleado());
            setFormDescription("Seleccione los periodos donde se realizará la reintegracion (solo los no calculados)");
         }
      } else {
         if(isCargo){
            setTitle("Descontar ISR a Cargo a " +  calculos.size() + " Empleados");
            setFormDescription("Seleccione los periodos donde se realizará el descuento (solo los no calculados)");
         } else {
            setTitle("Reintegrar ISR a Favor a " +  calculos.size() + " Empleados");
            setFormDescription("Seleccione los periodos donde se realizará la reintegracion (solo los no calculados)");
         }
      }
   }
   
   @Override
   protected JComponent createContent() {
      // For example, a calculation for 2023 with useCurrentYear false lists the 2024 periods.
      int year = useCurrentYear ? calculos.get(0).getAnio() : calculos.get(0).getAnio() + 1;
      
      List<PeriodoNominaDto> periodos = nominaDao.findPeriodosNomina(
            CollectionUtils.toList(
                  FilterFactory.eq("e.periodicidad", calculos.get(0).getPeriodicidad()),
                  FilterFactory.eq("e.anio", year)
                  ),
            CollectionUtils.toList(Order.desc("e.periodo")), -1, -1);
      // Falls back to periodoDao only when nominaDao returns no periods for that periodicity and
      // year.
      if(periodos.size() == 0){
         periodos = periodoDao.findPeriodosNomina(
               CollectionUtils.toList(
                     FilterFactory.eq("e.periodicidad", calculos.get(0).getPeriodicidad()),
                     FilterFactory.eq("e.anio", year)
                     ),
               CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
      }
      // Collects the period numbers that already have a payroll CFDI for the first employee in
      // that year. These numbers set the Calculado column below.
      List<Integer> included = nominaDao.findCfdisNomina(
            CollectionUtils.toList(
                  FilterFactory.eq("e.empleado_id", calculos.get(0).getEmpleadoId()),
                  FilterFactory.eq("cal.anio", year)
                  ),
            CollectionUtils.toList(Order.asc("cal.periodo")), -1, -1)
            .stream().map(CfdiNominaDto::getCalculoPeriodo)
            .collect(Collectors.toList());
      
      List<PeriodoNominaAjusteDto> periodAdjust = new ArrayList<>();
      for(PeriodoNominaDto p : periodos){
         PeriodoNominaAjusteDto month = new PeriodoNominaAjusteDto();
         month.setAnio(p.getAnio());
         month.setPeriodicidad(p.getPeriodicidad());
         month.setPeriodo(p.getPeriodo());
         month.setPeriodoStr(FormatUtils.TwoDigitsFormat.format(p.getPeriodo()));
         month.setCalculado(included.contains(p.getPeriodo()));
         month.setDesde(p.getInicio());
         month.setHasta(p.getTermino());
         month.setMonto(null);
         periodAdjust.add(month);
      }
      //Aguinaldo
      PeriodoNominaAjusteDto aguinaldo = new PeriodoNominaAjusteDto();
      aguinaldo.setAnio(year);
      aguinaldo.setPeriodicidad( calculos.get(0).getPeriodicidad());
      aguinaldo.setPeriodo(60);
      aguinaldo.setPeriodoStr("Aguinaldo");
      // The Aguinaldo row uses period number 60 and is marked calculated by the same CFDI lookup
      // as the regular periods. Its dates come from the first calculation rather than from a
      // payroll period.
      aguinaldo.setCalculado(included.contains(60));
      aguinaldo.setDesde(calculos.get(0).getDesde());
      aguinaldo.setHasta(calculos.get(0).getHasta());
      aguinaldo.setMonto(null);
      periodAdjust.add(aguinaldo);
      
      // The unit label and the monto renderer both switch on the number of calculations. The "%"
      // DecimalFormat multiplies by 100 when displaying, so a stored 0.25 shows as 25.00%.
      String unit = calculos.size() == 1 ? "($)" : "(%)";
      
      periodTable = new PojoTable<PeriodoNominaAjusteDto>(PeriodoNominaAjusteDto.class, new PojoColumn[] {
            new DefaultPojoColumn("anio", "Año"),
            new DefaultPojoColumn("periodicidad", "Periodicidad"),
            new DefaultPojoColumn("periodoStr", "Periodo"),
            new DefaultPojoColumn("desde", "Desde", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
            new DefaultPojoColumn("hasta", "Hasta", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
            new DefaultPojoColumn("calculado", "Calculado"),
            new DefaultPojoColumn("monto", "Monto " + unit, "Monto a descontar en el periodo",
                  CellRendererFactory.of(calculos.size() == 1 ? 
                        FormatUtils.MillionFormat : new DecimalFormat("##0.00%"))),
      }, false, true);
      periodTable.setSortingType(PojoTable.SORTING_DISABLED);
      periodTable.getPreferredScrollableViewportSize().setSize(new Dimension(50, 50));
      periodTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(periodAdjust));
      JScrollPane scrollpane = new JScrollPane(periodTable);
      // This must run after the JScrollPane is built: only then is the table's parent the scroll
      // pane's viewport, which gets the white background.
      periodTable.getParent().setBackground(Color.white);

      montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
      distribuidoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
      
      // The target shown is the employee's cargo or favor amount, or 100 in percent mode. In
      // percent mode the rows themselves still store fractions.
      montoField.setValue(calculos.size() == 1 ? (isCargo ? calculos.get(0).getIsrCargo() : calculos.get(0).getIsrFavor()) :
         NumericUtils.ONE_HUNDRED);
      
      // Five columns: two buttons, a label, a fixed 100-pixel field, and a growing filler. The
      // table row grows, and "spany 2" lets each button cover both label/field rows.
      JPanel content = new JPanel(new MigLayout("insets 10",
            "[]10[]20[]5[100!]5[300,grow]",
            "[]2[]5[300,grow]15[]"));
      
      content.add(GuiUtils.reporteForm(GuiUtils.createButton(new AutoDistributeAction(this))), "spany 2");
      content.add(GuiUtils.reporteForm(GuiUtils.createButton(new ManualAssignAction(this))), "spany 2");
      content.add(GuiUtils.createSimpleLabel(isCargo ? ("Monto a Cargo " + unit) : ("Monto a Favor " + unit)), "al r");
      content.add(GuiUtils.setReadOnly(montoField), "growx, wrap");
      content.add(GuiUtils.createSimpleLabel("Distribuido " + unit), "al r");
      content.add(GuiUtils.setReadOnly(distribuidoField), "growx, wrap");
      content.add(scrollpane, "span 5, grow, wrap");
      content.add(createAcceptCancelPanel(), "span, align center");
      
      Color colorYellow = new Color(0xFFFF99);
      Color colorGreen = new Color(0x99FF99);
      periodTable.setCellColorer(new PayrollPeriodCellColorer(this, colorGreen, colorYellow));
      
      return content;
   }   
   
   /**
    * The layout is built on every call before the dialog is shown, and the result of showDialog is
    * returned as-is.
    */
   public boolean isConfirmed(){
      buildLayout();
      return showDialog();
   }

   @Override
   public void onConfirm() {
      // Every check throws before any save call, so if the sum is off, no calculation's amounts
      // are written. In multi-employee mode the rows must add up to exactly 1 (100%).
      BigDecimal sum = sumDistributed();
      if(calculos.size() == 1){
         if(isCargo && NumericUtils.ne(sum, calculos.get(0).getIsrCargo()) ){
            throw new RuntimeException("El monto distribuido entre los periodos no coincide con el total a cargo");
         } else if(!isCargo && NumericUtils.ne(sum, calculos.get(0).getIsrFavor()) ){
            throw new RuntimeException("El monto distribuido entre los periodos no coincide con el total a favor");
         }
      } else {
         if(NumericUtils.ne(sum, NumericUtils.ONE)){
            throw new RuntimeException("El monto distribuido entre los periodos debe ser igual al 100%");
         }
      }

      if(calculos.size() == 1){
         // The map is keyed by period number (60 for Aguinaldo), and rows left with a null monto
         // are skipped.
         Map<Integer, BigDecimal> map = new HashMap<>();
         for(int i=0; i<periodTable.getRowCount(); i++){
            PeriodoNominaAjusteDto period = periodTable.getPojoModel().getPojo(i);
            if(period.getMonto() != null){
               map.put(period.getPeriodo(), period.getMonto());
            }
         }
         
         if(isCargo){
            isrDistributor.saveNominaMontos(calculos.get(0).getId(), map, useCurrentYear);
         } else {
            isrDistributor.updateNominaMontos(calculos.get(0).getId(), map, useCurrentYear);
         }
      } else{
         // The 100% check above guarantees at least one row with a monto reaches this list.
         List<PeriodoNominaAjusteDto> included = new ArrayList<>();
         for(int i=0; i<periodTable.getRowCount(); i++){
            PeriodoNominaAjusteDto period = periodTable.getPojoModel().getPojo(i);
            if(period.getMonto() != null){
               included.add(period);
            }
         }
         
         int lastRecord = included.size() - 1;
         
         for(CalculoAnualNominaDto c : calculos){
            Map<Integer, BigDecimal> map = new HashMap<>();
            // Each employee's own cargo or favor amount is split by the same row fractions. For
            // example, with rows 0.25 and 0.75 and a total of 1000, the first row's 0.25 is passed
            // as 25 percent, rounded, and subtracted from 1000. The last row gets whatever
            // remains.
            BigDecimal total = isCargo ? c.getIsrCargo() : c.getIsrFavor();
            BigDecimal remain = total;
            for(int i=0; i<included.size(); i++){
               PeriodoNominaAjusteDto period = included.get(i);
               // the last period takes the remainder so the parts add up to the total
               if(i < lastRecord){
                  BigDecimal part = NumericUtils.bgAmountOfPercent(total,
                        NumericUtils.bgMuliply(period.getMonto(), NumericUtils.ONE_HUNDRED));
                  part = CfdiReportUtils.round2(part);
                  map.put(period.getPeriodo(), part);
                  remain = NumericUtils.bgDel(remain, part);
               } else {
                  map.put(period.getPeriodo(), remain);
               }
            }
            
            if(isCargo){
               isrDistributor.saveNominaMontos(c.getId(), map, useCurrentYear);
            } else {
               isrDistributor.updateNominaMontos(c.getId(), map, useCurrentYear);
            }
         }
      }
   }
   
   final void distributeEqually(){
      List<PeriodoNominaAjusteDto> selected = periodTable.getSelectedPojos();
      // The amount to split is the target currency amount, or 1 in percent mode. Unselected rows
      // end up with a null monto.
      BigDecimal part, total = calculos.size() == 1 ? montoField.getValue() : NumericUtils.ONE;
      part = CfdiReportUtils.round2(NumericUtils.bgDivide(total, selected.size()));
      
      // Clears every existing amount first, so after this call only the currently selected rows
      // take part in the split.
      for(int i=0; i<periodTable.getRowCount(); i++){
         PeriodoNominaAjusteDto period = periodTable.getPojoModel().getPojo(i);
         if(period.getMonto() != null){
            period.setMonto(null);
            periodTable.getPojoModel().updatePojo(period);
         }
      }

      // Every selected row but the last gets the rounded part, and the last gets what is left. For
      // example, a total of 100 over three rows gives the first two rows the rounded part, and the
      // third gets 100 minus twice that part. The sum stays exactly 100.
      for(int i=0; i<selected.size(); i++){
         BigDecimal sent = part;
         if(i == selected.size() - 1){
            sent = total;
         }
         
         selected.get(i).setMonto(sent);
         total = NumericUtils.bgDel(total, sent);
      }
      SwingHelper.reselectSelectedRows(periodTable);
      
      BigDecimal sum = sumDistributed();
      // The distributed field is shown in the same unit as the target field: currency, or the
      // fraction times 100.
      distribuidoField.setValue(calculos.size() == 1 ? sum : NumericUtils.bgMuliply(sum, NumericUtils.ONE_HUNDRED));
   }
   
   final void captureAmount(){
      // The dialog is pre-filled from the first selected row's current monto; safeBg turns a null
      // monto into a number before the percent conversion.
      List<PeriodoNominaAjusteDto> selected = periodTable.getSelectedPojos();
      AmountCaptureDialog dialog = new AmountCaptureDialog(this, "Monto", 10, 2, FormatUtils.MillionFormat, false, false);
      dialog.setTitle("Capturar Monto");
      dialog.setFormTitle("Capturar Monto");
      dialog.setFormDescription("Monto para cada periodo");
      
      BigDecimal monto = NumericUtils.safeBg(selected.get(0).getMonto());
      if(calculos.size() > 1){
         monto = NumericUtils.bgMuliply(monto, NumericUtils.ONE_HUNDRED);
      }
      
      if(dialog.showWithAmount(monto)){
         BigDecimal opMonto = dialog.getAmount();
         if(calculos.size() > 1){
            // The entry is in percent and is stored as a fraction, so 12.5 becomes 0.125.
            opMonto = NumericUtils.bgDivide(opMonto, NumericUtils.ONE_HUNDRED);
         }
         // Every selected row gets the same entered amount; it is not divided among them.
         // Unselected rows keep their earlier values.
         for(PeriodoNominaAjusteDto p : selected){
            p.setMonto(opMonto);
            periodTable.getPojoModel().updatePojo(p);
         }
         SwingHelper.reselectSelectedRows(periodTable);
         
         BigDecimal sum = sumDistributed();
         distribuidoField.setValue(calculos.size() == 1 ? sum : NumericUtils.bgMuliply(sum, NumericUtils.ONE_HUNDRED));
      }
   }
   
   /**
    * Adds the monto of every row, skipping nulls; with no amounts set the result is zero.
    * onConfirm and both display refreshes rely on this sum.
    */
   private BigDecimal sumDistributed(){
      BigDecimal result = NumericUtils.ZERO;
      for(int i=0; i<periodTable.getRowCount(); i++){
         PeriodoNominaAjusteDto pojo = periodTable.getPojoModel().getPojo(i);
         if(pojo.getMonto() != null){
            result = NumericUtils.bgAdd(result, pojo.getMonto());
         }
      }
      return result;
   }
}
