/*
 * Captures and lists the payments recorded against one income CFDI, showing its currency, exchange
 * rate, CFDI total and the total collected so far. cargarCobros builds the layout, loads the given
 * payments into the table and shows the dialog, then reports whether anything changed. Adding and
 * editing go through PaymentCaptureDialog3. After a save, the stored record is re-read by id from
 * cobroRepository and placed in the table. Deleting closes each payment through partidaRepository.
 * Importing reads an Excel file, attaches tax JSON to each payment, stores them and reloads them.
 * Every change recomputes the collected total from the table rows and sets cobrosModificados.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.discount.FilterMode;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog3;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.CobroRealizadoExcel;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class CapturaCobrosDialog extends FormDialog {

  DataAccess cobroContext;
  CatalogoDao cobroRepository;
  RecordService partidaRepository;
  String ingresoUuid;
  List<String> amparos;
  IngresoDto ingreso;
  List<CfdiImpuestoDto> impuestos;
  List<PartidaIngresoDto> partidas;
  /**
   * Turns the CFDI's place-of-issue string into the integer that the tax calculation and the
   * capture dialog need.
   */
  Function<String, Integer> lugarExpedicionFn;
  boolean incluirImpuestos;

  JTextField monedaField;
  BigDecimalTextField tipoCambioField;
  BigDecimalTextField totalCfdiField;

  BigDecimalTextField totalCobradoField;
  PojoTable cobrosTable;
  /**
   * Reset to false by cargarCobros and set to true by every add, edit, delete or import; it
   * becomes the return value of cargarCobros.
   */
  boolean cobrosModificados;

  public CapturaCobrosDialog(Window parent,
                             DataAccess cobroContext,
                             CatalogoDao cobroRepository,
                             RecordService partidaRepository,
                             String ingresoUuid,
                             List<String> amparos,
                             IngresoDto ingreso,
                             List<PartidaIngresoDto> partidas,
                             Function<String, Integer> lugarExpedicionFn,
                             boolean incluirImpuestos) {
    super(parent);
    this.cobroContext = cobroContext;
    this.cobroRepository = cobroRepository;
    this.partidaRepository = partidaRepository;
    this.ingresoUuid = ingresoUuid;
    this.amparos = amparos;
    this.ingreso = ingreso;
    // The CFDI's taxes are parsed once here and reused for every payment's tax breakdown.
    this.impuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
    this.partidas = partidas;
    this.lugarExpedicionFn = lugarExpedicionFn;
    this.incluirImpuestos = incluirImpuestos;
    setTitle("Capturar Cobros");
    setFormTitle("Nuevos cobros hechos por " + ingreso.getPersonaNombre());
    setFormDescription("Agregar todos los cobros que se amparen con el CFDI " + CfdiReportUtils.ingresoLabel(ingreso));
  }

  @Override
  protected JComponent createContent() {
    monedaField = GuiUtils.createTextField();
    tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    totalCfdiField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    totalCobradoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    cobrosTable = new PojoTable(CobroRealizadoDto.class, new PojoColumn[]{
      new DefaultPojoColumn("concepto", "Concepto"),
      new DefaultPojoColumn("aplicaPara", "Aplica Para"),
      new DefaultPojoColumn("acumulable", "Acumulable"),
      new DefaultPojoColumn("fechaPago", "Fecha Pago", "Fecha de pago", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
      new DefaultPojoColumn("formaPago", "Forma Pago", "Forma de pago"),
      new DefaultPojoColumn("monto", "Monto", "Monto pagado", CellRendererFactory.of(FormatUtils.MillionFormat)),
      new DefaultPojoColumn("comentarios", "Comentarios")}, false, true);
    // Multiple selection is needed because eliminarCobros removes every selected row, not just
    // one.
    cobrosTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    cobrosTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
    // Five button columns come first, then a 50 px gap, then two label and field pairs. The third
    // row, "200,grow", gives the table its height. The buttons span two rows, so they sit beside
    // both field rows.
    JPanel base = new JPanel(new MigLayout("insets 10", "[]5[]5[]5[]5[]50[]5[80!]10[]5[100!]3[100,grow]", "[]2[]2[200,grow]15[]"));
    base.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddPaymentAction2(this))), "spany 2");
     base.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction2(this))), "spany 2");
    base.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))), "spany 2");
    base.add(GuiUtils.reporteForm(GuiUtils.createButton(new LayoutTemplateAction2(this))), "spany 2");
    base.add(GuiUtils.reporteForm(  GuiUtils.createButton(new ImportAction(this))), "spany 2");
    base.add(GuiUtils.createBoldLabel("Moneda"), "right");
    base.add(GuiUtils.setReadOnly(monedaField), "growx");
    base.add(GuiUtils.createBoldLabel("Total del CFDI"), "right");
    base.add(GuiUtils.setReadOnly(totalCfdiField), "growx, wrap");
    base.add(GuiUtils.createBoldLabel("Tipo de Cambio"), "right");
    base.add(GuiUtils.setReadOnly(tipoCambioField), "growx");
    base.add(GuiUtils.createBoldLabel("Total Cobrado"), "right");
    base.add(GuiUtils.setReadOnly(totalCobradoField), "growx, wrap");
    base.add(new JScrollPane(cobrosTable), "span, grow, wrap 15");
    base.add(createCloseOnlyPanel(), "span, al c");
    // totalCobradoField starts at zero here and gets its real value once cargarCobros loads the
    // rows.
    monedaField.setText(ingreso.getMoneda());
    tipoCambioField.setValue(ingreso.getTipoCambio());
    totalCfdiField.setValue(ingreso.getTotal());
    totalCobradoField.setValue(NumericUtils.ZERO);
    return base;
  }

  /**
   * Sums the monto of every table row, so an empty table gives NumericUtils.ZERO. Edit and delete
   * both rely on this being recomputed from the rows rather than kept as a running counter.
   */
  private BigDecimal calcularTotalCobrado() {
    BigDecimal total = NumericUtils.ZERO;
    for (int i = 0; i < cobrosTable.getRowCount(); i++) {
      CobroRealizadoDto cobro = (CobroRealizadoDto) cobrosTable.getPojoModel().getPojo(i);
      total = NumericUtils.bgAdd(total, cobro.getMonto());
    }
    return total;
  }

  private void actualizarTotalCobrado() {
    totalCobradoField.setValue(calcularTotalCobrado());
  }

  public boolean cargarCobros(List<CobroRealizadoDto> cobros) {
    // buildLayout must come first because it creates cobrosTable, which the next line needs.
    buildLayout();
    cobrosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(cobros));
    actualizarTotalCobrado();
    // The flag is cleared after the initial load, so only changes made while the dialog is open
    // count. showDialog's own result is ignored.
    cobrosModificados = false;
    showDialog();
    return cobrosModificados;
  }

  final void agregarCobro() {
    BigDecimal totalCobrado = calcularTotalCobrado();
    // The new payment proposes the remaining balance; for example, a total of 1000 with rows of
    // 300 and 200 gives totalCobrado 500 and disponible 500.
    BigDecimal disponible = NumericUtils.bgDel(ingreso.getTotal(), totalCobrado);
    boolean mxn = "MXN".equals(ingreso.getMoneda());
    // Only an amount already above the total is rejected; when they are equal the dialog still
    // opens, proposing a zero amount.
    if (NumericUtils.gt(totalCobrado, ingreso.getTotal())) {
      throw new RuntimeException("No existe monto pendiente a repartir");
    }
    CobroRealizadoDto nuevoCobro = new CobroRealizadoDto();
    nuevoCobro.setIngresoId(ingreso.getId());
    nuevoCobro.setConcepto("CFDI " + CfdiReportUtils.ingresoLabel(ingreso));
    // The applies-to and accumulable fields are prefilled only when the CFDI covers exactly one
    // amparo; otherwise they stay null.
    nuevoCobro.setAplicaPara(amparos.size() == 1 ? amparos.get(0): null);
    nuevoCobro.setAcumulable(amparos.size() == 1 ? "Acumulable": null);
    nuevoCobro.setFechaPago(null);
    nuevoCobro.setFormaPago(ingreso.getFormaPago());
    nuevoCobro.setMoneda(ingreso.getMoneda());
    nuevoCobro.setTipoCambio(ingreso.getTipoCambio());
    nuevoCobro.setNumeroOperacion(null);
    nuevoCobro.setMonto(disponible);
    // Non-peso payments are converted with the CFDI's exchange rate; for example, 500 at 17.5
    // gives a montoMxn of 8750.
    nuevoCobro.setMontoMxn(mxn ? disponible : NumericUtils.bgMuliply(disponible, nuevoCobro.getTipoCambio()));
    int lugarExpedicion = this.lugarExpedicionFn.apply(ingreso.getLugarExpedicion());
    JSONObject cobroImpuestos = new JSONObject();
    // The tax breakdown is computed for the proposed amount and stored as JSON under the CFDI id
    // as key, in the form {"<id>": {...}}.
    TaxUtils.fillTaxesJson(cobroImpuestos, ingreso.getSubtotal(), ingreso.getDescuento(), ingreso.getMoneda(), ingreso.getTipoCambio(),
      this.impuestos, (List) partidas, disponible, lugarExpedicion, this.incluirImpuestos);
    JSONObject tmp = new JSONObject();
    tmp.put(Integer.toString(ingreso.getId()), cobroImpuestos);
    nuevoCobro.setImpuestosMxn(tmp.toString());
    // The capture dialog receives the amount collected before this payment, so it can work out the
    // remaining limit itself.
    PaymentCaptureDialog3 dlg = new PaymentCaptureDialog3(this, cobroContext, cobroRepository, partidaRepository,
      ingresoUuid, amparos, lugarExpedicion, incluirImpuestos, ingreso.getSubtotal(), NumericUtils.safeBg(ingreso.getDescuento()),
      ingreso.getTotal(), totalCobrado, nuevoCobro, impuestos, (List) partidas, FilterMode.PARCIAL);
    // A true result means the payment was saved. The id of nuevoCobro is not set here and is read
    // only after this point, and the table shows the record as it was stored.
    if (dlg.loadCobro()) {
      CobroRealizadoDto cobro = cobroRepository.findCobroRealizado(FilterBuilders.byId(nuevoCobro.getId()));
      cobrosTable.getPojoModel().insertPojo(cobro);
      actualizarTotalCobrado();
      cobrosModificados = true;
    }
  }

  /**
   * Expects a selected row.
   */
  final void modificarCobro() {
    CobroRealizadoDto cobroSeleccionado = (CobroRealizadoDto) cobrosTable.getSelectedPojo();
    // The selected payment's own amount is left out of the collected total. For example, a total
    // of 1000 with rows of 300 (selected) and 200 gives 200, so the title shows a limit of 800.
    BigDecimal totalCobrado = NumericUtils.bgDel(calcularTotalCobrado(), cobroSeleccionado.getMonto());
    PaymentCaptureDialog3 dlg = new PaymentCaptureDialog3(
      this, cobroContext, cobroRepository, partidaRepository, ingresoUuid, amparos,
      lugarExpedicionFn.apply(ingreso.getLugarExpedicion()),
      incluirImpuestos, ingreso.getSubtotal(), NumericUtils.safeBg(ingreso.getDescuento()),
      ingreso.getTotal(), totalCobrado, cobroSeleccionado, impuestos, (List) partidas, FilterMode.PARCIAL);
    dlg.setFormTitle("Modificar Cobro Parcial con Límite de " + FormatUtils.MillionFormatSixDigits.format(
      NumericUtils.bgDel(ingreso.getTotal(), totalCobrado)));
    if (dlg.loadCobro()) {
      CobroRealizadoDto cobro = cobroRepository.findCobroRealizado(FilterBuilders.byId(cobroSeleccionado.getId()));
      // The edited row is replaced by the freshly read record, so the table reflects the stored
      // values.
      cobrosTable.getPojoModel().updatePojo(cobro);
      actualizarTotalCobrado();
      cobrosModificados = true;
    }
  }

  final void eliminarCobros() {
    // In JOptionPane, OK_OPTION and YES_OPTION have the same value, so pressing OK in this
    // OK/Cancel dialog passes the check.
    if (JOptionPane.showConfirmDialog(this,
      "¿Desea eliminar el pago de prima vacional seleccionado?",
      "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    List<CobroRealizadoDto> cobros = (List<CobroRealizadoDto>) cobrosTable.getSelectedPojos();
    // Each selected payment is closed in the repository before its row is removed, and the total
    // is refreshed after each removal.
    for (CobroRealizadoDto p : cobros) {
      this.partidaRepository.closePoliza(p.getId());
      cobrosTable.getPojoModel().deletePojo(p);
      actualizarTotalCobrado();
      this.cobrosModificados = true;
    }
  }

  /**
   * Only generates the payments Excel template by calling createTemplate(false).
   */
  protected void onCancel2() {
    CobroRealizadoExcel.createTemplate(false);
  }

  protected void importarCobrosExcel() {
    BigDecimal totalCobrado = calcularTotalCobrado();
    // Uses the same guard as agregarCobro: the import is refused only when the collected total
    // already exceeds the CFDI total.
    if (NumericUtils.gt(totalCobrado, ingreso.getTotal())) {
      throw new RuntimeException("No existe monto pendiente a repartir");
    }
    String concepto = "CFDI " + CfdiReportUtils.ingresoLabel(ingreso);
    // Unlike agregarCobro, which compares the currency code with "MXN", here peso handling is
    // decided by isPesoAmount from both the currency and the exchange rate.
    boolean mxn = CfdiReportUtils.isPesoAmount(ingreso.getMoneda(), ingreso.getTipoCambio());
    List<CobroRealizadoDto> cobros = CobroRealizadoExcel.importCobros(this, cobroRepository, amparos, ingreso.getTotal(),
      totalCobrado, ingreso.getMoneda(), ingreso.getTipoCambio(), concepto, mxn, false);
    // A null list returns without changes, while an empty list is reported as an error.
    if (cobros == null) {
      return;
    }
    if (cobros.size() == 0) {
      throw new RuntimeException("El archivo de excel no contiene ningún cobro");
    }
    // Each imported payment gets the CFDI id and its own tax JSON, computed from that payment's
    // monto, in the same {"<id>": {...}} shape as agregarCobro.
    for (CobroRealizadoDto nuevoCobro : cobros) {
      nuevoCobro.setIngresoId(ingreso.getId());
      int lugarExpedicion = this.lugarExpedicionFn.apply(ingreso.getLugarExpedicion());
      JSONObject cobroImpuestos = new JSONObject();
      TaxUtils.fillTaxesJson(cobroImpuestos, ingreso.getSubtotal(), ingreso.getDescuento(), ingreso.getMoneda(), ingreso.getTipoCambio(),
        this.impuestos, (List) partidas, nuevoCobro.getMonto(), lugarExpedicion, this.incluirImpuestos);
      JSONObject tmp = new JSONObject();
      tmp.put(Integer.toString(ingreso.getId()), cobroImpuestos);
      nuevoCobro.setImpuestosMxn(tmp.toString());
    }
    // The payments are stored, and then every stored payment is reloaded in ascending id order so
    // the inserted rows follow that order.
    List ids = this.partidaRepository.listCobroIds(cobros);
    List<CobroRealizadoDto> nuevosCobros = this.cobroRepository.findCobrosRealizados(
      Filters.on().in("e.id", ids).get(), Orders.on().asc("e.id").get(), -1, -1);
    for (CobroRealizadoDto nuevoCobro : nuevosCobros) {
      cobrosTable.getPojoModel().insertPojo(nuevoCobro);
    }
    // The total is refreshed once, after all imported rows have been inserted.
    actualizarTotalCobrado();
    this.cobrosModificados = true;
  }
}
