/*
 * Lets the user record the payments made against one expense CFDI (egreso), either one at a time
 * through a capture dialog or in bulk from an Excel sheet. The constructor stores the
 * collaborators and parses the CFDI taxes once. loadPayments builds the form, fills the table with
 * the given payments and shows the dialog. Add, edit, delete and import each update the table
 * model, recompute the collected total from the table rows and set changed, which loadPayments
 * returns after showDialog. Each new payment carries a tax JSON computed for its amount from the
 * CFDI subtotal, discount, taxes and lines.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.Con.discount.CompletionLevel;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import static com.belnovio.common.util.FormatUtils.MillionFormat;
import static com.belnovio.common.util.FormatUtils.SimpleDateFormat;
import static com.belnovio.common.util.GuiUtils.createBoldLabel;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.reporteForm;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.lteZero;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.cofac.util2.ExcelHelper.createFont;
import static com.belnovio.cofac.util2.ExcelHelper.createSheet;
import static com.belnovio.cofac.util2.ExcelHelper.createWorkbookForFile;
import static com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow;
import static com.belnovio.cofac.util2.ExcelHelper.setCellString;
import static com.belnovio.cofac.util2.ExcelHelper.writeWorkbookToFile;
import static com.belnovio.cofac.util2.FilterBuilders.byId;

public class PaymentsDialog extends FormDialog {

	/**
	 * Persistence handle passed through to each PaymentCaptureDialog; despite its name it is not
	 * the owner window.
	 */
	com.belnovio.cofac.report.DataAccess owner;

	/**
	 * Re-reads saved payments by id and loads the bank accounts used during import.
	 */
	com.belnovio.cofac.report.CatalogoDao catalogoDao;

	/**
	 * Closes deleted payments, receives imported ones and is passed on to the capture dialog.
	 */
	com.belnovio.cofac.report.RecordService recordService;

	String emisorRfc;

	/**
	 * Allowed 'aplica para' values; with exactly one entry it becomes the default for new and
	 * imported payments, and imported values must appear here.
	 */
	List<String> aplicaParaOptions;

	com.belnovio.cofac.dto.empresa.EgresoDto egreso;

	/**
	 * Parsed once in the constructor from the CFDI tax JSON and reused for every tax calculation.
	 */
	List<CfdiImpuestoDto> cfdiTaxes;

	List<PartidaEgresoDto> partidas;

	/**
	 * Maps the CFDI place of issue to the decimal precision used in tax calculations.
	 */
	Function<String, Integer> lugarExpedicionFn;

	boolean incluirImpuestos;

	JTextField currencyField;

	BigDecimalTextField exchangeRateField;

	BigDecimalTextField totalCfdiField;

	BigDecimalTextField totalCollectedField;

	/**
	 * Holds PagoRealizadoDto rows; these rows are the only source for the collected total.
	 */
	PojoTable paymentsTable;

	/**
	 * Set by any successful add, edit, delete or import and returned by loadPayments.
	 */
	boolean changed;

	public PaymentsDialog(Window owner, com.belnovio.cofac.report.DataAccess persistence,
						  com.belnovio.cofac.report.CatalogoDao catalogoDao,
						  com.belnovio.cofac.report.RecordService recordService,
						  String emisorRfc, List<String> aplicaParaOptions,
						  EgresoDto cfdi, List<PartidaEgresoDto> partidas, Function<String, Integer> lugarExpedicionFn,
						  boolean incluirImpuestos) {
		super(owner);
		this.owner = persistence;
		this.catalogoDao = catalogoDao;
		this.recordService = recordService;
		this.emisorRfc = emisorRfc;
		this.aplicaParaOptions = aplicaParaOptions;
		this.egreso = cfdi;
		this.cfdiTaxes = com.belnovio.cofac.util2.TaxUtils.parseTaxListJson(cfdi.getImpuestos());
		this.partidas = partidas;
		this.lugarExpedicionFn = lugarExpedicionFn;
		this.incluirImpuestos = incluirImpuestos;
		setTitle("Capturar Pagos");
		setFormTitle("Nuevos pagos hechos por " + cfdi.getPersonaNombre());
		setFormDescription("Agregar todos los pagos que se amparen con el CFDI " + com.belnovio.cofac.util2.CfdiReportUtils.egresoLabel(cfdi));
	}

	@Override
	protected JComponent createContent() {
		// Fields and table are created here rather than in the constructor, so they exist only
		// after the layout has been built.
		currencyField = GuiUtils.createTextField();
		exchangeRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		totalCfdiField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		totalCollectedField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		paymentsTable = new PojoTable(
				com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto.class,
				new PojoColumn[]{
						new DefaultPojoColumn("aplicaPara", "Aplica Para"),
						new DefaultPojoColumn("deducible", "Deducible"),
						new DefaultPojoColumn("fechaPago", "Fecha Pago", "Fecha de pago",
								CellRendererFactory.of(SimpleDateFormat)),
						new DefaultPojoColumn("formaPago", "Forma Pago", "Forma de pago"),
						new DefaultPojoColumn("monto", "Monto", "Monto pagado",
								CellRendererFactory.of(MillionFormat)),
						new DefaultPojoColumn("comentarios", "Comentarios")
				},
				false, true
		);
		// Multiple selection lets deletePayments close several payments in one step.
		paymentsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		paymentsTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
		// Five button columns come first, then label and field pairs for currency and CFDI total,
		// and for exchange rate and collected total; the third row grows to hold the table.
		JPanel panel = new JPanel(new MigLayout("insets 10",
				"[]5[]5[]5[]5[]100[]5[80!]10[]5[100!]3[100,grow]",
				"[]2[]2[200,grow]15[]"));
		// Each button spans both header rows so the two label and field rows sit beside them.
		panel.add(reporteForm(createButton(new AddPaymentAction(this))), "spany 2");
		panel.add(reporteForm(createButton(new EditPaymentAction(this))), "spany 2");
		panel.add(reporteForm(createButton(new DeletePaymentAction(this))), "spany 2");
		panel.add(reporteForm(createButton(new LayoutTemplateAction(this))), "spany 2");
		panel.add(reporteForm(createButton(new ImportPaymentsAction(this))), "spany 2");
		panel.add(createBoldLabel("Moneda"), "right");
		panel.add(setReadOnly(currencyField), "growx");
		panel.add(createBoldLabel("Total del CFDI"), "right");
		panel.add(setReadOnly(totalCfdiField), "growx, wrap");
		panel.add(createBoldLabel("Tipo de Cambio"), "right");
		panel.add(setReadOnly(exchangeRateField), "growx");
		panel.add(createBoldLabel("Total Cobrado"), "right");
		panel.add(setReadOnly(totalCollectedField), "growx, wrap");
		panel.add(new JScrollPane(paymentsTable), "span, grow, wrap 15");
		panel.add(createCloseOnlyPanel(), "span, al c");
		// The header fields are read-only and show CFDI values; the collected total starts at zero
		// until loadPayments refreshes it from the loaded rows.
		currencyField.setText(egreso.getMoneda());
		exchangeRateField.setValue(egreso.getTipoCambio());
		totalCfdiField.setValue(egreso.getTotal());
		totalCollectedField.setValue(ZERO);
		return panel;
	}

	/**
	 * Sums monto over every row in the table model; each method that changes the model calls
	 * refreshTotals afterwards so the field stays in step.
	 */
	private BigDecimal getTotalPaid() {
		BigDecimal totalPagado = ZERO;
		for (int i = 0; i < paymentsTable.getRowCount(); i++) {
			var cobro = (com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto) paymentsTable.getPojoModel().getPojo(i);
			totalPagado = bgAdd(totalPagado, cobro.getMonto());
		}
		return totalPagado;
	}

	private void refreshTotals() {
		totalCollectedField.setValue(getTotalPaid());
	}

	public boolean loadPayments(List<com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto> pagos) {
		// paymentsTable is only created in createContent, so the layout is built before the data
		// source is attached.
		buildLayout();
		paymentsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(pagos));
		refreshTotals();
		// Reset after loading so that only changes made while the dialog is shown are reported.
		changed = false;
		this.showDialog();
		return changed;
	}

	final void addPayment() {
		// The new payment is pre-filled with whatever is still unpaid: with a CFDI total of 1000
		// and 400 already paid, restante is 600.
		var totalPagado = getTotalPaid();
		var pagoMXN = "MXN".equals(egreso.getMoneda());
		var restante = bgDel(egreso.getTotal(), totalPagado);
		// Only an exactly zero remainder is rejected here; the capture dialog is given totalPagado
		// and the CFDI total.
		if (eqZero(restante)) {
			throw new RuntimeException("No existe monto pendiente a repartir");
		}
		var cobro = new PagoRealizadoDto();
		cobro.setEgresoId(egreso.getId());
		cobro.setConcepto("CFDI " + com.belnovio.cofac.util2.CfdiReportUtils.egresoLabel(egreso));
		// A default 'aplica para' is set only when there is a single choice; otherwise it stays
		// null.
		cobro.setAplicaPara(aplicaParaOptions.size() == 1 ? aplicaParaOptions.get(0) : null);
		cobro.setDeducible(null);
		cobro.setFechaPago(null);
		cobro.setFormaPago(egreso.getFormaPago());
		cobro.setMoneda(egreso.getMoneda());
		cobro.setTipoCambio(egreso.getTipoCambio());
		cobro.setNumeroOperacion(null);
		cobro.setMonto(restante);
		// Non-MXN amounts are converted with the CFDI exchange rate: 600 at a rate of 17.5 gives
		// 10500 MXN.
		cobro.setMontoMxn(pagoMXN ? restante : bgMuliply(restante, cobro.getTipoCambio()));
		var precisionDecimales = lugarExpedicionFn.apply(egreso.getLugarExpedicion());
		var impuestos = new JSONObject();
		com.belnovio.cofac.util2.TaxUtils.fillTaxesJson(impuestos, egreso.getSubtotal(), egreso.getDescuento(), egreso.getMoneda(),
				egreso.getTipoCambio(), cfdiTaxes, partidas, restante, precisionDecimales, incluirImpuestos);
		// The tax JSON is nested under a key equal to the CFDI id as text, the same shape
		// importPayments builds.
		var root = new JSONObject();
		root.put(Integer.toString(egreso.getId()), impuestos);
		cobro.setImpuestosMxn(root.toString());
		var capturaDialog = new PaymentCaptureDialog(this, owner, catalogoDao, recordService,
				emisorRfc, aplicaParaOptions,
				precisionDecimales, incluirImpuestos,
				egreso.getSubtotal(), safeBg(egreso.getDescuento()), egreso.getTotal(),
				totalPagado,
				cobro, cfdiTaxes, partidas,
				CompletionLevel.PARCIAL);
		// Only when the capture dialog reports success is the payment re-read by the id cobro now
		// carries and added to the table; otherwise the table and changed stay as they were.
		if (capturaDialog.loadPago()) {
			var pagoRealizado = catalogoDao.findPagoRealizado(byId(cobro.getId()));
			paymentsTable.getPojoModel().insertPojo(pagoRealizado);
			refreshTotals();
			changed = true;
		}
	}

	final void editPayment() {
		var cobro = (com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto) paymentsTable.getSelectedPojo();
		// The selected payment's own amount is excluded, so the limit is the CFDI total minus the
		// other payments: total 1000 and a table sum of 700 that includes this 300 give
		// totalPagado 400 and a limit of 600.
		var totalPagado = bgDel(getTotalPaid(), cobro.getMonto());
		var precisionDecimales = lugarExpedicionFn.apply(egreso.getLugarExpedicion());
		var capturaDialog = new PaymentCaptureDialog(this, owner, catalogoDao, recordService,
				emisorRfc, aplicaParaOptions,
				precisionDecimales, incluirImpuestos,
				egreso.getSubtotal(), safeBg(egreso.getDescuento()), egreso.getTotal(),
				totalPagado,
				cobro, cfdiTaxes, partidas,
				CompletionLevel.PARCIAL);
		capturaDialog.setFormTitle("Modificar Pago Parcial con Límite de " +
				FormatUtils.MillionFormatSixDigits.format(bgDel(egreso.getTotal(), totalPagado)));
		if (capturaDialog.loadPago()) {
			// The row is replaced with the stored version re-read by id rather than with the DTO
			// handed to the dialog.
			var pagoRealizado = catalogoDao.findPagoRealizado(byId(cobro.getId()));
			paymentsTable.getPojoModel().updatePojo(pagoRealizado);
			refreshTotals();
			changed = true;
		}
	}

	final void deletePayments() {
		var msg = "¿Desea eliminar el pago de prima vacional seleccionado?";
		// Any answer other than OK (0), including closing the prompt, aborts the deletion.
		if (JOptionPane.showConfirmDialog(this, msg, "Confirmación",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
			return;
		}
		// Each selected payment is closed through recordService before it leaves the table, and
		// totals are recomputed after every row.
		for (var pojo : (List<PagoRealizadoDto>) paymentsTable.getSelectedPojos()) {
			recordService.closePagoRealizado(pojo.getId());
			paymentsTable.getPojoModel().deletePojo(pojo);
			refreshTotals();
			changed = true;
		}
	}

	protected void exportTemplate() {
		try {
			// The template goes to a temporary file that is removed when the JVM exits, then is
			// handed to GuiUtils.openFile.
			var file = File.createTempFile("cofac", ".xlsx");
			file.deleteOnExit();
			var wb = createWorkbookForFile(file);
			var sheet = createSheet(wb, "Hoja 1");
			var font = createFont(wb, null, 10, true, false);
			var boldStyle = wb.createCellStyle();
			boldStyle.setFont(font);
			// The nine headers must keep the order in which importPayments reads its columns:
			// concept, aplica para, deducible, date, payment form, amount, operation number,
			// account, comments.
			var col = 0;
			var row = getOrCreateRow(sheet, 0);
			setCellString(row, col++, "Concepto (opcional)").setCellStyle(boldStyle);
			setCellString(row, col++, "Aplica Para (opcional)").setCellStyle(boldStyle);
			setCellString(row, col++, "Deducible por (opcional)").setCellStyle(boldStyle);
			setCellString(row, col++, "Fecha de Pago").setCellStyle(boldStyle);
			setCellString(row, col++, "Forma de Pago").setCellStyle(boldStyle);
			setCellString(row, col++, "Monto").setCellStyle(boldStyle);
			setCellString(row, col++, "Num Operacion (opcional)").setCellStyle(boldStyle);
			setCellString(row, col++, "Cuenta Emisora (opcional)").setCellStyle(boldStyle);
			setCellString(row, col++, "Comentarios (opcional)").setCellStyle(boldStyle);
			GuiUtils.openFile(writeWorkbookToFile(wb, file));
		} catch (Exception ex) {
			// Any I/O or workbook failure is rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	protected void importPayments() {
		// Starts from the amounts already in the table so that sheet rows are checked against what
		// is still unpaid.
		var totalPagado = getTotalPaid();
		if (gt(totalPagado, egreso.getTotal())) {
			throw new RuntimeException("No existe monto pendiente a repartir");
		}
		var file = com.belnovio.cofac.util2.FileChooserHelper.chooseExcel(this);
		// With no file chosen, nothing is read.
		if (file == null) {
			return;
		}
		// own bank accounts (without persona), keyed by account number
		var cuentas = catalogoDao.findCuentasBancarias(CollectionUtils.toList(FilterFactory.isNull("e.persona_id")),
						CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1)
				.stream().collect(Collectors.toMap(CuentaBancariaDto::getCuenta, CuentaBancariaDto::getId));
		var workbook = com.belnovio.cofac.util2.ExcelHelper.openWorkbookFile(file);
		var sheet = com.belnovio.cofac.util2.ExcelHelper.getSheetByIndex(workbook, 0);
		// getLastRowNum is the index of the last row; with headers in row 0, a value below 1 means
		// there are no data rows.
		var rowCount = sheet.getLastRowNum();
		if (rowCount < 1) {
			throw new RuntimeException("El archivo está vacío");
		}
		// Payments are only collected here; nothing goes to recordService until every row has
		// parsed.
		var cobros = new ArrayList<PagoRealizadoDto>();
		var row = 0;
		var col = 0;
		try {
			var pagoMXN = "MXN".equals(egreso.getMoneda());
			com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(sheet, 0);
			// row 0 holds the headers; an empty payment date ends the data
			for (row = 1; row <= rowCount; row++) {
				var rowLabels = com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow(sheet, row);
				col = 0;
				// col is advanced before throwing so the error address, built from col - 1, points
				// at the first column of the row.
				if (gt(totalPagado, egreso.getTotal())) {
					col++;
					throw new RuntimeException("El pago rebasa el total del CFDI");
				}
				// A blank concept falls back to the same 'CFDI' label text that addPayment uses.
				var concepto = StringUtils.trimToNull(com.belnovio.cofac.util2.ExcelHelper.getCellText(rowLabels, col++));
				if (concepto == null) {
					concepto = "CFDI " + com.belnovio.cofac.util2.CfdiReportUtils.egresoLabel(egreso);
				}
				var aplicaPara = StringUtils.trimToNull(com.belnovio.cofac.util2.ExcelHelper.getCellText(rowLabels, col++));
				if (aplicaPara != null && !aplicaParaOptions.contains(aplicaPara)) {
					throw new RuntimeException("El aplica para no está configurado para este contribuyente: " + aplicaPara);
				} else if (aplicaPara == null && aplicaParaOptions.size() == 1) {
					aplicaPara = aplicaParaOptions.get(0);
				}
				var deducible = StringUtils.trimToNull(com.belnovio.cofac.util2.ExcelHelper.getCellText(rowLabels, col++));
				// With an 'aplica para', the three income classifications are rejected and a blank
				// deducible defaults to 'Otros Gastos'; without one, any deducible is an error.
				if (aplicaPara != null) {
					if (deducible != null && ("Acumulable".equals(deducible) ||
							"Ingresos Propios de la Actividad Nacional".equals(deducible) ||
							"Ingresos Propios de la Actividad Extranjero".equals(deducible))) {
						throw new RuntimeException("El 'Deducible' es inválido: " + deducible);
					} else if (deducible == null) {
						deducible = "Otros Gastos";
					}
				} else if (deducible != null) {
					throw new RuntimeException("El 'Deducible' no debe ser proporcionado pues tampoco se indico 'Aplica para'");
				}
				var fechaPago = com.belnovio.cofac.util2.ExcelHelper.getCellDate(rowLabels, col++);
				// The first row with no payment date ends the import; the three columns before it
				// are still validated on that row, so they must be blank or valid.
				if (fechaPago == null) {
					break;
				}
				var formaPago = StringUtils.trimToEmpty(com.belnovio.cofac.util2.ExcelHelper.getCellText(rowLabels, col++));
				// After trimming, the payment form must be exactly two characters, such as 03, and
				// is then replaced by the catalog key for that code.
				if (formaPago.length() != 2) {
					throw new RuntimeException("La forma de pago debe ser el código del SAT de 2 dígitos");
				}
				formaPago = DescriptionCatalog.toKey(PaymentFormCatalog.catalog.find(formaPago));
				// Amounts are rounded to six decimals and must be positive.
				var monto = bgRound(com.belnovio.cofac.util2.ExcelHelper.getCellDecimal(rowLabels, col++), 6);
				if (lteZero(monto)) {
					throw new RuntimeException("El monto a cobrar es cero o negativa");
				}
				// Checked against the running total, so a row fails once the cumulative sum passes
				// the CFDI total: with a total of 1000 and 950 paid, a row of 60 gives 1010 and is
				// rejected.
				if (gt(bgAdd(totalPagado, monto), egreso.getTotal())) {
					throw new RuntimeException("El pago rebasa el total del CFDI");
				}
				var numeroOperacion = StringUtils.trimToNull(com.belnovio.cofac.util2.ExcelHelper.getCellText(rowLabels, col++));
				var cuentaReceptoraDescripcion = StringUtils.trimToNull(com.belnovio.cofac.util2.ExcelHelper.getCellDisplayText(rowLabels, col++));
				// Stays 0 when the column is blank; a non-blank value must match an account number
				// loaded above.
				var cuentaEmisoraId = 0;
				if (cuentaReceptoraDescripcion != null) {
					if (!cuentas.containsKey(cuentaReceptoraDescripcion)) {
						throw new RuntimeException("La cuenta receptora no existe: " + cuentaReceptoraDescripcion);
					}
					cuentaEmisoraId = cuentas.get(cuentaReceptoraDescripcion);
				}
				var comentarios = StringUtils.trimToEmpty(com.belnovio.cofac.util2.ExcelHelper.getCellText(rowLabels, col++));
				var item = new PagoRealizadoDto();
				item.setEgresoId(egreso.getId());
				item.setConcepto(concepto);
				item.setAplicaPara(aplicaPara);
				item.setDeducible(deducible);
				item.setFechaPago(fechaPago);
				item.setFormaPago(formaPago);
				item.setMoneda(egreso.getMoneda());
				item.setTipoCambio(egreso.getTipoCambio());
				item.setNumeroOperacion(numeroOperacion);
				item.setMonto(monto);
				item.setMontoMxn(pagoMXN ? monto : bgMuliply(monto, item.getTipoCambio()));
				item.setCuentaEmisorId(cuentaEmisoraId);
				item.setComentarios(comentarios);
				// Taxes are computed for this row's amount with the same call addPayment uses,
				// then nested under the CFDI id.
				var precisionDecimales = lugarExpedicionFn.apply(egreso.getLugarExpedicion());
				var impuestos = new JSONObject();
				com.belnovio.cofac.util2.TaxUtils.fillTaxesJson(impuestos, egreso.getSubtotal(), egreso.getDescuento(), egreso.getMoneda(),
						egreso.getTipoCambio(), cfdiTaxes, partidas, monto, precisionDecimales, incluirImpuestos);
				var root = new JSONObject();
				root.put(Integer.toString(egreso.getId()), impuestos);
				item.setImpuestosMxn(root.toString());
				cobros.add(item);
				// The running total includes every accepted row, so later rows are checked against
				// earlier ones.
				totalPagado = bgAdd(totalPagado, monto);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Every failure, including the validation messages above, is rethrown with the address
			// of the last column read, because col is post-incremented.
			throw new RuntimeException("Ocurrió un error al leer una celda, en la fila " +
					com.belnovio.cofac.util2.ExcelHelper.toCellAddress(row, col - 1) + ": " + ex.getMessage());
		} finally {
			// The workbook is closed whether parsing succeeded or failed.
			com.belnovio.cofac.util2.ExcelHelper.closeWorkbook(workbook);
		}
		// The parsed payments go to recordService, and the ids it returns are re-read in id order
		// and appended to the table.
		var ids = recordService.listPagoIds(cobros);
		var pagos = catalogoDao.findPagosRealizados(Filters.on().in("e.id", ids).get(),
				Orders.on().asc("e.id").get(), -1, -1);
		for (var pago : pagos) {
			paymentsTable.getPojoModel().insertPojo(pago);
		}
		refreshTotals();
		changed = true;
	}
}
