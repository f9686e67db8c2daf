/*
 * Lets the user record, edit and cancel the payments made against one expense CFDI, while showing
 * its currency, exchange rate, CFDI total and the running amount paid. showPagos loads a payment
 * list into the table, clears the changed flag and opens the dialog. addPago and editPago hand
 * capture to PaymentCaptureDialog and, on success, re-read the stored payment from dataService
 * into the table. deletePagos cancels payments through crudFacade. After each of these the paid
 * total is recomputed from the table rows, and changed records that something happened so
 * showPagos can report it.
 */
package com.belnovio.cofac.dialogs2;

import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.eqZero;

import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.ui.modules.payments.dialogs.PaymentCaptureDialog;
import com.belnovio.cofac.cobro.ui.EstadoCobro;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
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

@SuppressWarnings("unused")
public class ExpensePaymentsDialog extends BaseDialog {
	ConfigService configService;
  DataService dataService;
  CrudFacade crudFacade;
  /**
   * When this holds exactly one entry, addPago pre-fills it as the payment's aplicaPara; with zero
   * or several entries the field starts null.
   */
  List<String> aplicaPara;
  EgresoDto egreso;
  /**
   * Taxes of the egreso grouped once by CfdiTaxUtils and reused for every payment's tax
   * distribution and capture dialog.
   */
  List<CfdiImpuestoDto> impuestos;
  List<PartidaEgresoDto> partidas;

  JTextField monedaField;
  BigDecimalTextField tipoCambioField;
  BigDecimalTextField totalCfdiField;
  BigDecimalTextField totalCobradoField;
  PojoTable pagosTable;
  /**
   * Set by each successful add, edit or delete, cleared by showPagos, and returned by showPagos
   * once the dialog is closed.
   */
  boolean changed;

  public ExpensePaymentsDialog(Window owner, ConfigService configService, DataService dataService, CrudFacade crudFacade,  List<String> aplicaPara, EgresoDto egreso, List<PartidaEgresoDto> partidas) {
    super(owner);
    this.configService=configService;
    this.dataService=dataService;
    this.crudFacade=crudFacade;
    this.aplicaPara=aplicaPara;
    this.egreso=egreso;
    this.impuestos=CfdiTaxUtils.groupIngresoTaxesById(egreso.getImpuestos());
    this.partidas=partidas;
    setTitle("Capturar Pagos");
    setHeader("Nuevos pagos hechos por " + egreso.getPersonaNombre());
    setDescription("Agregar todos los pagos que se amparen con el CFDI " + CurrencyUtils.describe(egreso));
  }

  @Override
  protected JComponent createContent() {
    monedaField=GuiUtils.createTextField();
    tipoCambioField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    totalCfdiField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    totalCobradoField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    // create table
    PojoColumn columns[]=new PojoColumn[] {
    		new DefaultPojoColumn("aplicaPara", "Aplica Para"),
    		new DefaultPojoColumn("deducible", "Deducible"),
    		new DefaultPojoColumn("fechaPago", "Fecha Pago", "Fecha de pago", FormatUtils.SimpleDateFormat),
        new DefaultPojoColumn("formaPago", "Forma Pago", "Forma de pago"),
        new DefaultPojoColumn("monto", "Monto", "Monto pagado", FormatUtils.MillionFormat),
        new DefaultPojoColumn("comentarios", "Comentarios")
    };
    pagosTable=new PojoTable(PagoRealizadoDto.class, columns, false, true);
    // Multiple selection lets deletePagos cancel several payments in one confirmation.
    pagosTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    pagosTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
    // create layout
    JPanel panel=new JPanel(new MigLayout("insets 10","[]5[]5[]100[]5[80!]10[]5[100!]3[100,grow]", "[]2[]2[200,grow]15[]"));
    // add buttons and fields to panel
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddPagoAction(this))),"spany 2");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditPagoAction(this))),"spany 2");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeletePagoAction(this))),"spany 2");
    panel.add(GuiUtils.createBoldLabel("Moneda"), "right");
    panel.add(GuiUtils.setReadOnly(monedaField), "growx");
    panel.add(GuiUtils.createBoldLabel("Total del CFDI"), "right");
    panel.add(GuiUtils.setReadOnly(totalCfdiField), "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Tipo de Cambio"), "right");
    panel.add(GuiUtils.setReadOnly(tipoCambioField), "growx");
    panel.add(GuiUtils.createBoldLabel("Total Cobrado"), "right");
    panel.add(GuiUtils.setReadOnly(totalCobradoField), "growx, wrap");
    // The table spans all columns and takes the growing row, so it absorbs extra space when the
    // dialog is resized.
    panel.add(new JScrollPane(pagosTable), "span, grow, wrap 15");
    panel.add(buildCloseFooter(), "span, al c");
    // set values from existing CFDI
    monedaField.setText(egreso.getMoneda());
    tipoCambioField.setValue(egreso.getTipoCambio());
    totalCfdiField.setValue(egreso.getTotal());
    // Starts at zero here; showPagos recomputes it from the loaded payments.
    totalCobradoField.setValue(ZERO);
    return panel;
  }

  /**
   * Adds the monto of every row currently in the table model, so the result reflects inserts,
   * updates and deletes at once; an empty table yields ZERO.
   */
  private BigDecimal totalPagado() {
    BigDecimal total=ZERO;
    for (int i=0; i < pagosTable.getRowCount(); i++) {
    	PagoRealizadoDto pago = (PagoRealizadoDto)pagosTable.getPojoModel().getPojo(i);
      total=bgAdd(total, pago.getMonto());
    }
    return total;
  }

  private void updateTotalCobrado() {
    totalCobradoField.setValue(totalPagado());
  }

  /**
   * Relies on pagosTable having been built by createContent. The return value is true only if at
   * least one payment was added, edited or deleted during this showing.
   */
  public boolean showPagos(List<PagoRealizadoDto> pagos) {
    resetDialog();
    pagosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(pagos));
    updateTotalCobrado();
    changed=false;
    showDialog();
    return changed;
  }

  final void addPago() {
    // The new payment defaults to whatever part of the CFDI total is still unpaid: with a total of
    // 1000 and 600 already paid, restante is 400.
    BigDecimal pagado=totalPagado();
    boolean mxn="MXN".equals(egreso.getMoneda());
    BigDecimal restante=bgDel(egreso.getTotal(), pagado);
    // Only an exactly zero remainder stops the capture, and it does so before any object or dialog
    // is created.
    if (eqZero(restante)){
      throw new RuntimeException("No existe monto pendiente a repartir");
    }
    PagoRealizadoDto model=new PagoRealizadoDto();
    model.setEgresoId(egreso.getId());
    model.setConcepto("CFDI " + CurrencyUtils.describe(egreso));
    model.setAplicaPara(aplicaPara.size() == 1 ? aplicaPara.get(0) : null);
    model.setDeducible(null);
    model.setFechaPago(null);
    model.setFormaPago(egreso.getFormaPago());
    model.setMoneda(egreso.getMoneda());
    model.setTipoCambio(egreso.getTipoCambio());
    model.setNumeroOperacion(null);
    model.setMonto(restante);
    // For a non-MXN CFDI the peso amount is converted with the CFDI exchange rate: 100 USD at 17.5
    // gives a montoMxn of 1750.
    model.setMontoMxn(mxn ? restante : bgMuliply(restante, model.getTipoCambio()));
    // create taxes
    JSONObject taxes = new JSONObject();
    // Fills taxes with the share of the CFDI's taxes that corresponds to the restante amount,
    // using the subtotal, discount, currency, rate, grouped taxes and partidas.
    CfdiTaxUtils.applyTaxDistribution(taxes, egreso.getSubtotal(), egreso.getDescuento(), egreso.getMoneda(), egreso.getTipoCambio(), impuestos, partidas, restante);
    // set taxes keyed by egreso id
    JSONObject uuidTaxes = new JSONObject();
    // The tax object is wrapped under the egreso id as a string key, so id 42 yields a single
    // entry "42" holding the distribution.
    uuidTaxes.put(Integer.toString(egreso.getId()), taxes);
    // put in model
    model.setImpuestosMxn(uuidTaxes.toString());
    // create form
   	PaymentCaptureDialog dialog=new PaymentCaptureDialog(this, configService, dataService, crudFacade, aplicaPara, egreso.getSubtotal(), NumericUtils.safeBg(egreso.getDescuento()), egreso.getTotal(), pagado, model, impuestos, partidas, EstadoCobro.PARCIAL);
    // Only a successful load adds a row. It is re-read by id from dataService so the table holds
    // the stored record rather than the edited model.
    if (dialog.loadPayment()) {
      PagoRealizadoDto actual=dataService.findPagoByFilter(FilterBuilder.filterById(model.getId()));
      pagosTable.getPojoModel().insertPojo(actual);
      updateTotalCobrado();
      changed=true;
    }
  }

  final void editPago() {
    PagoRealizadoDto selected=(PagoRealizadoDto)pagosTable.getSelectedPojo();
    // Despite its name, restante here is the sum of all other payments: with 600 paid in total and
    // the selected one at 200, it is 400.
    BigDecimal restante=bgDel(totalPagado(), selected.getMonto());
    PaymentCaptureDialog dialog=new PaymentCaptureDialog(this, configService, dataService, crudFacade, aplicaPara, egreso.getSubtotal(), NumericUtils.safeBg(egreso.getDescuento()), egreso.getTotal(), restante, selected, impuestos, partidas, EstadoCobro.PARCIAL);
    // The header limit is the CFDI total minus the other payments: a total of 1000 with 400 paid
    // elsewhere gives a limit of 1000 − 400 = 600.
    dialog.setHeader("Modificar Pago Parcial con L\u00edmite de " + FormatUtils.MillionFormatSixDigits.format(bgDel(egreso.getTotal(), restante)));
    if (dialog.loadPayment()) {
      // The edited payment is re-read by id and replaces its row, so derived values saved by the
      // capture dialog appear in the table.
      PagoRealizadoDto actual=dataService.findPagoByFilter(FilterBuilder.filterById(selected.getId()));
      pagosTable.getPojoModel().updatePojo(actual);
      updateTotalCobrado();
      changed=true;
    }
  }

  final void deletePagos() {
    // Nothing is cancelled unless the user answers OK.
    int option=JOptionPane.showConfirmDialog(this, "\u00bfDesea eliminar el pago de prima vacional seleccionado?", "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (option != JOptionPane.OK_OPTION) {
      return;
    }
    List<PagoRealizadoDto> selected=(List<PagoRealizadoDto>)pagosTable.getSelectedPojos();
    // Each payment is cancelled through crudFacade before its row is removed and the total
    // recomputed. If a cancel throws, the payments processed before it stay removed and changed
    // stays true.
    for (PagoRealizadoDto pago : selected) {
      crudFacade.cancelPagoById(pago.getId());
      pagosTable.getPojoModel().deletePojo(pago);
      updateTotalCobrado();
      changed=true;
    }
  }
}
