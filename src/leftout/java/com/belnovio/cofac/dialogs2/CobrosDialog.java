/*
 * Lets the user record, edit and cancel collections (cobros) against one existing income CFDI,
 * keeping a running total collected beside the CFDI total. The constructor stores the services and
 * the CFDI, and groups its taxes once by id. buildContent creates the fields and the table.
 * loadCobros must be called next: it fills the table, shows the dialog and reports whether
 * anything changed. Adding and editing hand the record to CobroDialog2, then reload the saved row
 * from the repository. The table contents drive the total collected and the pending amount, and
 * the modified flag records any change.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.cobro.ui.CobroDialog2;
import com.belnovio.cofac.cobro.ui.EstadoCobro;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Dialogo para capturar cobros sobre un CFDI de Ingreso existente.
 */
public class CobrosDialog extends BaseDialog {

  ConfigService cobroService;
  DataService repository;
  CrudFacade cfdiService;
  List<String> aplicaParaList;
  IngresoDto ingreso;
  List<CfdiImpuestoDto> impuestos;
  List<PartidaIngresoDto> partidas;
  JTextField monedaField;
  BigDecimalTextField tipoCambioField;
  BigDecimalTextField totalField;
  BigDecimalTextField totalCobradoField;
  PojoTable cobrosTable;
  boolean modified;

  /**
   * Crea una instancia de esta clase.
   */
  public CobrosDialog(
    Window padre,
    ConfigService cobroService,
    DataService repository,
    CrudFacade cfdiService,
    List<String> aplicaParaList,
    IngresoDto ingreso,
    List<PartidaIngresoDto> partidas
  ) {
    super(padre);
    this.cobroService = cobroService;
    this.repository = repository;
    this.cfdiService = cfdiService;
    this.aplicaParaList = aplicaParaList;
    this.ingreso = ingreso;
    // Taxes are grouped once here and the same list is passed to every new or edited cobro and to
    // the tax distribution.
    this.impuestos = CfdiTaxUtils.groupIngresoTaxesById(ingreso.getImpuestos());
    this.partidas = partidas;
    setTitle("Capturar Cobros");
    setHeaderTitle("Nuevos cobros hechos por " + ingreso.getPersonaNombre());
    setHeaderDescription("Agregar todos los cobros que se amparen con el CFDI " + CurrencyUtils.describeIngreso(ingreso));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JComponent buildContent() {
    // crear los campos
    monedaField = GuiUtils.createTextField();
    tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    totalCobradoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    // crear la tabla de los cobros realizados
    cobrosTable = new PojoTable(CobroRealizadoDto.class,
      new PojoColumn[] {
        new DefaultPojoColumn("aplicaPara", "Aplica Para"),
        new DefaultPojoColumn("acumulable", "Acumulable"),
        new DefaultPojoColumn("fechaPago", "Fecha Pago", "Fecha de pago", FormatUtils.SimpleDateFormat),
        new DefaultPojoColumn("formaPago", "Forma Pago", "Forma de pago"),
        new DefaultPojoColumn("monto", "Monto", "Monto pagado", FormatUtils.MillionFormat),
        new DefaultPojoColumn("comentarios", "Comentarios"),
      }, false, true);
    // Multiple selection lets eliminarCobros act on several rows at once, while modificarCobro
    // only reads the single selected row.
    cobrosTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    cobrosTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
    // configurar el panel
    JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[]5[]100[]5[80!]10[]5[100!]3[100,grow]", "[]2[]2[200,grow]15[]"));
    // primera fila
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddItemAction(this))), "spany 2");
    // "spany 2" makes each action button span both header rows, so the labels and read-only fields
    // sit in the columns to their right.
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyItemAction(this))), "spany 2");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteItemAction(this))), "spany 2");
    panel.add(GuiUtils.createBoldLabel("Moneda"), "right");
    panel.add(GuiUtils.setReadOnly(monedaField), "growx");
    panel.add(GuiUtils.createBoldLabel("Total del CFDI"), "right");
    panel.add(GuiUtils.setReadOnly(totalField), "growx, wrap");
    // segunda fila
    panel.add(GuiUtils.createBoldLabel("Tipo de Cambio"), "right");
    panel.add(GuiUtils.setReadOnly(tipoCambioField), "growx");
    panel.add(GuiUtils.createBoldLabel("Total Cobrado"), "right");
    panel.add(GuiUtils.setReadOnly(totalCobradoField), "growx, wrap");
    // tabla de los cobros parciales
    panel.add(new JScrollPane(cobrosTable), "span, grow, wrap 15");
    // The button bar spans every layout column and is centred below the table.
    panel.add(createButtonBar(), "span, al c");
    // cargar datos
    monedaField.setText(ingreso.getMoneda());
    tipoCambioField.setValue(ingreso.getTipoCambio());
    totalField.setValue(ingreso.getTotal());
    // The collected total starts at zero here; loadCobros recomputes it once the table has its
    // data.
    totalCobradoField.setValue(NumericUtils.ZERO);
    return panel;
  }

  /**
   * Adds the monto of every table row with bgAdd, so the table is the only source of the total;
   * for example, rows of 300 and 200 give 500, and an empty table gives ZERO.
   */
  private BigDecimal getTotalCobrado() {
    BigDecimal total = NumericUtils.ZERO;
    // calculo del total de los cobros capturados
    for (int i = 0; i < cobrosTable.getRowCount(); i++) {
      total = NumericUtils.bgAdd(total, ((CobroRealizadoDto) cobrosTable.getPojoModel().getPojo(i)).getMonto());
    }
    return total;
  }

  private void updateTotalCobrado() {
    totalCobradoField.setValue(getTotalCobrado());
  }

  /**
   * initDialog runs before the table is touched, since cobrosTable is only assigned in
   * buildContent. modified is reset after loading, so loading rows does not count as a change. The
   * value returned is the flag as it stands once showDialog returns.
   */
  public boolean loadCobros(List<CobroRealizadoDto> items) {
    initDialog();
    cobrosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(items));
    updateTotalCobrado();
    modified = false;
    showDialog();
    return modified;
  }

  final void agregarCobro() {
    // determiar si ya se atendido el total del CFDI
    BigDecimal totalCobrado = getTotalCobrado();
    final boolean mxn = "MXN".equals(ingreso.getMoneda());
    // The pending amount is the CFDI total minus what the table already holds; for example, 1160 −
    // 1000 = 160, which becomes the suggested monto.
    BigDecimal montoPendiente = NumericUtils.bgDel(ingreso.getTotal(), totalCobrado);
    // Only an exactly-zero balance is rejected, by throwing. Any other balance, including a
    // negative one, goes on to create a cobro.
    if (NumericUtils.eqZero(montoPendiente)) {
      throw new RuntimeException("No existe monto pendiente a repartir");
    }
    // si no ha sido cobrado el importe total, entonces agregar el pago parcial
    CobroRealizadoDto nuevoCobro = new CobroRealizadoDto();
    nuevoCobro.setIngresoId(ingreso.getId());
    nuevoCobro.setConcepto("CFDI " + CurrencyUtils.describeIngreso(ingreso));
    // aplicaPara and acumulable are prefilled only when exactly one option exists; otherwise they
    // stay null for the user to choose.
    nuevoCobro.setAplicaPara(aplicaParaList.size() == 1 ? aplicaParaList.get(0) : null);
    nuevoCobro.setAcumulable(aplicaParaList.size() == 1 ? "Acumulable" : null);
    nuevoCobro.setFechaPago(null);
    nuevoCobro.setFormaPago(ingreso.getFormaPago()); // se asume la misma forma de pago del CFDI
    nuevoCobro.setMoneda(ingreso.getMoneda());
    nuevoCobro.setTipoCambio(ingreso.getTipoCambio());
    nuevoCobro.setNumeroOperacion(null);
    nuevoCobro.setMonto(montoPendiente);
    // For MXN the amount is copied as is; otherwise it is multiplied by the CFDI exchange rate.
    // For example, 100 at a rate of 17.5 gives 1750.
    nuevoCobro.setMontoMxn(mxn ? montoPendiente : NumericUtils.bgMuliply(montoPendiente, nuevoCobro.getTipoCambio()));
    // calcular y anexar los impuestos para el importe
    JSONObject jsonEntry = new JSONObject();
    // Fills jsonEntry with the tax breakdown for the pending amount, using the CFDI subtotal,
    // discount, currency, rate, grouped taxes and line items.
    CfdiTaxUtils.applyTaxDistribution(jsonEntry, ingreso.getSubtotal(),
      ingreso.getDescuento(),
      ingreso.getMoneda(),
      ingreso.getTipoCambio(),
      impuestos,
      (List) partidas,
      montoPendiente);
    // cargar los datos de los impuestos por ingreso
    JSONObject jsonTaxData = new JSONObject();
    // The breakdown is keyed by the ingreso id as a string, for example {"42": {...}}, and stored
    // as text in impuestosMxn.
    jsonTaxData.put(Integer.toString(ingreso.getId()), jsonEntry);
    nuevoCobro.setImpuestosMxn(jsonTaxData.toString());
    // agregarlo
    final BigDecimal subtotal = ingreso.getSubtotal();
    // Only the discount goes through safeBg; subtotal and total are passed exactly as the ingreso
    // returns them.
    final BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
    final BigDecimal importe = ingreso.getTotal();
    final BigDecimal cobradoPreviamente = totalCobrado;
    // Both adding and editing always open CobroDialog2 in PARCIAL state.
    final EstadoCobro cobroTotal = EstadoCobro.PARCIAL;
    // crear el cuadro de dialogo
    CobroDialog2 cobroDialog2 = new CobroDialog2(this,
      cobroService,
      repository,
      cfdiService,
      aplicaParaList,
      subtotal,
      descuento,
      importe,
      cobradoPreviamente,
      nuevoCobro,
      impuestos,
      (List) partidas,
      cobroTotal);
    // procesar los datos cargados
    if (cobroDialog2.loadCobro()) {
      // cargar el registro cobrado con todos sus datos
      nuevoCobro = repository.getCobroRealizado(FilterBuilder.filterById(nuevoCobro.getId()));
      // agregar el cobro a la lista de cobros
      cobrosTable.getPojoModel().insertPojo(nuevoCobro);
      // The row inserted is the one reloaded from the repository by nuevoCobro's id, so the total
      // is recomputed from stored values.
      updateTotalCobrado();
      modified = true;
    }
  }

  final void modificarCobro() {
    // A row must be selected, because its monto is read on the next line.
    CobroRealizadoDto cobroEdicion = (CobroRealizadoDto) cobrosTable.getSelectedPojo();
    // monto cobrado sin considerar el cobro seleccionado
    BigDecimal cobradoPreviamente = NumericUtils.bgDel(getTotalCobrado(), cobroEdicion.getMonto());
    final BigDecimal subtotal = ingreso.getSubtotal();
    final BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
    final BigDecimal importe = ingreso.getTotal();
    // The edited row's own amount is excluded, so it does not count against its limit. For
    // example, with a total of 1000 and rows of 400 and 300, editing the 300 row gives a previous
    // total of 400 and a limit of 600.
    final BigDecimal montoPreviamente = cobradoPreviamente;
    final EstadoCobro cobroTotal = EstadoCobro.PARCIAL;
    // capturar los nuevos datos
    CobroDialog2 cobroDialog2 = new CobroDialog2(this,
      cobroService,
      repository,
      cfdiService,
      aplicaParaList,
      subtotal,
      descuento,
      importe,
      montoPreviamente,
      cobroEdicion,
      impuestos,
      (List) partidas,
      cobroTotal);
    // The header shows that same limit, the CFDI total minus the other rows, in six-decimal
    // format.
    cobroDialog2.setHeaderTitle("Modificar Cobro Parcial con Límite de "
      + FormatUtils.MillionFormatSixDigits.format(NumericUtils.bgDel(ingreso.getTotal(), cobradoPreviamente)));
    if (cobroDialog2.loadCobro()) {
      // cargar el registro cobrado con todos sus datos
      cobroEdicion = repository.getCobroRealizado(FilterBuilder.filterById(cobroEdicion.getId()));
      // actualizar
      cobrosTable.getPojoModel().updatePojo(cobroEdicion);
      // updatePojo replaces the selected row with the reloaded record before the total is
      // recomputed.
      updateTotalCobrado();
      modified = true;
    }
  }

  /**
   * Nothing is cancelled unless the user answers OK; cancelling or closing the prompt leaves the
   * table unchanged.
   */
  final void eliminarCobros() {
    int respuesta = JOptionPane.showConfirmDialog(this,
      "¿Desea eliminar el pago de prima vacional seleccionado?",
      "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (respuesta != JOptionPane.OK_OPTION) {
      return;
    }
    // lista de cobros seleccionados
    List<CobroRealizadoDto> cobros = (List<CobroRealizadoDto>) (List) cobrosTable.getSelectedPojos();
    // eliminar cada uno de los cobros
    for (CobroRealizadoDto cobro : cobros) {
      // Each selected cobro is cancelled through cfdiService before its row is removed. The total
      // is refreshed after each removal, and modified becomes true only if at least one row was
      // selected.
      cfdiService.cancelCobroByIdAlt(cobro.getId());
      cobrosTable.getPojoModel().deletePojo(cobro);
      updateTotalCobrado();
      modified = true;
    }
  }
}
