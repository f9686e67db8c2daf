/*
 * Shows a twelve-month provisional income-tax (ISR) grid for the year chosen in a combo box, and
 * lets the user calculate, save, print and export each month. The grid is built from the
 * calculations already stored for that year, one MonthIsrAction per month kept in monthRows. Each
 * row's text fields are both the display and the working data. calcularMes fills a month's fields
 * from a direct CFDI calculation plus manual entries, adds the previous month's accumulated
 * fields, applies the rate to the accumulated utility and saves the row as JSON. exportExcel and
 * guardarEfectivamente read the same fields back. Months must be calculated in calendar order,
 * because every accumulated value starts from the previous month's row as it stands in the grid.
 */
package com.belnovio.cofac.Con.isr;

import static com.belnovio.cofac.util2.CfdiReportUtils.readFieldAmount;
import static com.belnovio.cofac.util2.CfdiReportUtils.subtractAmounts;
import static com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts;
import static com.belnovio.common.util.NumericUtils.ONE_HUNDRED;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.ltZero;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

/**
 * Form panel whose title, description, content and reload hooks are supplied to the
 * AbstractFormPanel base. All grid state lives in the fields below and is rebuilt whenever the
 * year or the open company changes, so no values survive a rebuild except what was saved to the
 * record service.
 */
public class SimplificadoMoralPanel extends AbstractFormPanel {

	/**
	 * Holds Integer years, which is why every reader casts getSelectedItem to Integer. Its
	 * selected year drives every query, save and report in the panel.
	 */
	JComboBox yearCombo;
	/**
	 * Container whose single CENTER child is replaced on each rebuild, either with the calculation
	 * grid or with the "not enabled" message.
	 */
	JPanel contentPanel;
	/**
	 * Header pane with the per-month buttons and month captions. It has no scroll bars of its own
	 * and is positioned only by syncHorizontalScroll.
	 */
	JScrollPane buttonsScroll;
	/**
	 * Pane with the row captions and operator signs. It has no scroll bars of its own and is
	 * positioned only by syncVerticalScroll.
	 */
	JScrollPane labelsScroll;
	/**
	 * The one pane the user scrolls. Its view position is copied to the header and label panes so
	 * all three stay aligned.
	 */
	JScrollPane valuesScroll;
	/**
	 * One entry per Month once the grid has been built, and empty while the message panel is shown
	 * or no company is open. Code that calls monthRows.get(month) without a null check relies on
	 * all twelve months being present, which holds only after buildCalculoPanel completes.
	 */
	Map<Month, MonthIsrAction> monthRows = new HashMap<>();

	@Override
	public String getTitle() {
		return "Impuestos » Simplificado de Confianza Persona Moral";
	}

	@Override
	public String getDescription() {
		return "Cálculo directo de los CFDI's para simplificado de confianza persona moral";
	}

	/**
	 * Builds the header row (year combo, export button, note) and the empty content area. The
	 * listener is registered after the years are added and one is preselected, so neither step
	 * fires it. The grid first appears through reloadData or a later year change.
	 */
	@Override
	protected JComponent createFormContent() {
		yearCombo = GuiUtils.createAutocompletionComboBox();
		YearMonth month = YearMonth.now();
		// IntStream.range excludes its upper bound, so the +1 includes the current year: in 2025
		// it yields 2022 to 2025, and reversing puts 2025 at index 0. In the preselection below,
		// index 1 is the previous year, chosen only in January and only when the list has more
		// than one year.
		IntStream.range(2022, month.getYear() + 1)
				.boxed()
				.sorted(Comparator.reverseOrder())
				.forEach(yearCombo::addItem);

		// preselect
		yearCombo.setSelectedIndex(month.getYear() > 2022 && month.getMonth() == Month.JANUARY ? 1 : 0);

		// The first row has three columns: the combo, the export button, and the note, which takes
		// the remaining width. The second row fills and grows so contentPanel gets all the
		// remaining height.
		JPanel panel = new JPanel(new MigLayout("insets 0", "[]15[]15[fill,grow]", "[]10[fill,grow]"));
		panel.add(yearCombo);
		// The export action is handed this panel, and exportExcel below reads monthRows and
		// yearCombo from it.
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportExcelAction(this))));
		panel.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"), "wrap");

		// Starts empty, so until reloadData or the listener runs there is no grid and monthRows
		// stays empty.
		contentPanel = new JPanel(new BorderLayout());
		panel.add(contentPanel, "span, grow");

		// JComboBox fires a DESELECTED event for the old item and a SELECTED event for the new
		// one. Reacting only to SELECTED rebuilds the grid once per change instead of twice.
		yearCombo.addItemListener(ev -> {
			if (ev.getStateChange() == ItemEvent.SELECTED) {
				try {
					// The map is cleared before rebuilding because buildCalculoPanel only adds
					// entries. If the new year ends in the message panel or in an exception, stale
					// rows from the previous year would otherwise still be exported or used as the
					// previous month.
					monthRows.clear();
					contentPanel.removeAll();
					contentPanel.setLayout(new BorderLayout());
					// Any failure here is caught below, for example an empty exercise-status list
					// or a duplicate month in the stored calculations. By then the old content has
					// already been removed, so the user sees an empty area and an error dialog.
					contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
					// Resets the UI delegate, which also revalidates and repaints, so the newly
					// added child is laid out and shown.
					contentPanel.updateUI();
				} catch (Exception ex) {
					ex.printStackTrace();
					// The stack trace goes to standard error and the user gets a dialog with the
					// message text built by CatalogConstants.errorMessage.
					JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		return panel;
	}

	/**
	 * Performs the same rebuild as the year listener, but without a try/catch, so exceptions from
	 * building the grid propagate to whoever calls reloadData.
	 */
	@Override
	protected void reloadData() {
		// The year cannot be changed while no company is open. monthRows is emptied
		// so that export and the month actions do not use rows left from an earlier company or
		// year.
		yearCombo.setEnabled(getSession().hasCompanySelected());
		monthRows.clear();
		contentPanel.removeAll();
		contentPanel.setLayout(new BorderLayout());
		// With no company open, contentPanel stays empty and monthRows stays cleared. In that
		// state exportExcel throws its "No hay información" exception.
		if (getSession().hasCompanySelected()) {
			contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
		}
		contentPanel.updateUI();
	}

	/**
	 * Shows the grid only when the catalog contains key __336__ and the name stored under key
	 * __004__ passes RfcValidator.isValidRfc. If either check fails, a fixed message panel is
	 * returned and monthRows is left empty, so export and the month actions have nothing to work
	 * on.
	 */
	private JPanel buildContentOrMessage() {
		boolean flagResico = getCatalogoDao().existePorClave("__336__");
		String rfc = getCatalogoDao().nombrePorClave("__004__");
		if (flagResico && RfcValidator.isValidRfc(rfc)) {
			return buildCalculoPanel();
		} else {
			JPanel panel = new JPanel(new MigLayout());
			panel.add(GuiUtils.createBoldSizedLabel("El cálculo provisional para RESICO Persona Moral no está habilitado", 20), "gapleft 50, gaptop 50");
			return panel;
		}
	}

	/**
	 * Builds three panels whose rows and columns must match exactly. The header panel holds the
	 * buttons and month captions, labelsPanel holds one caption and one operator sign per row, and
	 * valuesPanel holds 24 cells per row (monthly and accumulated for each month) with a wrap
	 * after December. Rows are added to labelsPanel and valuesPanel in the same order, so adding,
	 * removing or reordering a row in one panel without the other shifts every caption below it
	 * out of line with its values.
	 */
	private JPanel buildCalculoPanel() {

		// The combo contains only boxed Integers from the IntStream above, so the cast holds. A
		// null selection would throw at unboxing.
		int anio = (Integer) yearCombo.getSelectedItem();
		// Takes the first status record for the year. List.get(0) throws IndexOutOfBoundsException
		// when the service returns none, and the combo listener turns that into an error dialog.
		StatusEjercicioDto status = getRecordService().listStatusEjercicio(anio, 1).get(0);
		// Month-to-Boolean map derived from the status and the "Cerrado" label. Every row receives
		// the same map, and exportExcel later reads it through each row to colour the month
		// headers.
		Map<Month, Boolean> monthStatus = CfdiReportUtils.monthStatusByMonth(status, "Cerrado");

		// isr16 is true when key __352__ exists, whereas ieps and ish are true when their keys are
		// absent. The three flags are passed unchanged into every MonthIsrAction and also decide
		// which optional rows are added to the grid below.
		boolean isr16 = getCatalogoDao().existePorClave("__352__");
		boolean ieps = !getCatalogoDao().existePorClave("__323__");
		boolean ish = !getCatalogoDao().existePorClave("__324__");

		// Passed only to each month's CalcularAction. The panel itself does not read it.
		LicenciaDto licencia = getLicenseService().getLicencia();

		// Loads the stored calculations for the year, filtered by type "P", the "Simplificado de
		// Confianza" regime and the year. These are the same values calcularMes uses when it
		// creates a record, so saved months are found again on rebuild. Collectors.toMap throws
		// IllegalStateException if two records share a periodicidad, so there can be at most one
		// stored calculation per month name.
		Map<String, CalculoImpuestosDto> calculoAtMonth = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(
				FilterFactory.eq("e.tipo", "P"),
				FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
				FilterFactory.eq("e.anio", anio)
		)).stream().collect(Collectors.toMap(CalculoImpuestosDto::getPeriodicidad, Function.identity()));

		// Twelve pairs of fixed 85-pixel columns: the two columns of a month are 2 pixels apart
		// and months are 15 pixels apart. The header panel and valuesPanel share this string so
		// the buttons and captions sit exactly over their value columns. Only the header panel
		// adds the trailing 30-pixel column.
		final String dataColumns = "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!]"
				+ " 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!]"
				+ " 15 [85!]2[85!]";

		JPanel panel = new JPanel(new MigLayout("insets 0 5 0 0", dataColumns + "[30!]"));

		// "wrap 2" starts a new line after every caption/operator pair, so each call pair below
		// produces exactly one row. The fixed 210 and 20 pixel widths keep the row heights in step
		// with valuesPanel.
		JPanel labelsPanel = new JPanel(new MigLayout("insets 5, wrap 2", "[210!]0[20!]"));
		JPanel valuesPanel = new JPanel(new MigLayout("insets 5", dataColumns));

		// The first pass creates every row and its two buttons. Rows must all exist before the
		// later passes, which read them back from monthRows by month.
		for (Month month : Month.values()) {
			CalculoImpuestosDto calculo = calculoAtMonth.get(CatalogConstants.monthNameByMonth(month));
			// A missing calculation gives state 0, and 0 is the "not calculated" marker checked by
			// calcularMes, mostrarDetalle and guardarEfectivamente. A stored calculation gives its
			// record id instead, which later saves update in place.
			int calculationState = calculo != null ? calculo.getId() : 0;
			// When the month has no record, null is passed, which gives an empty JSON object, so
			// the row starts with blank fields.
			JSONObject json = VentaJsonUtils.parseJsonOrEmpty(calculo != null ? calculo.getValores() : null);

			MonthIsrAction isrAction = new MonthIsrAction(this, month, monthStatus, calculationState, json, isr16, ieps, ish);

			// The calculate and print buttons occupy the monthly and accumulated columns of their
			// month. The wrap after December ends the button row.
			panel.add(GuiUtils.createButton(new CalcularAction(this, isrAction, licencia)), "al c");
			panel.add(GuiUtils.createButton(new PrintPeriodAction(this, isrAction)), "al c" + (month == Month.DECEMBER ? ", wrap" : ""));

			monthRows.put(month, isrAction);
		}
		// Second header row: the month caption sits over the monthly column and the accumulated
		// caption over the accumulated column.
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			panel.add(isrAction.monthLabel, "align c");
			panel.add(isrAction.accumulatedLabel, "align c" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		// Each block from here on adds one row: a caption and operator in labelsPanel, then the
		// monthly and accumulated field of every month in valuesPanel. Fields not wrapped in
		// setReadOnly are the manual inputs that calcularMes reads. All accumulated fields are
		// read-only because copiarMesAnterior computes them.
		labelsPanel.add(GuiUtils.createSimpleLabel("Ingresos Cobrados"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.ingresosCobrados), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.ingresosCobradosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Ingresos A Disminuir"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// Editable manual amount. calcularMes turns a blank value into zero and subtracts it
			// from collected income.
			valuesPanel.add(isrAction.ingresosPorDisminuir, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.ingresosPorDisminuirAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Ingresos Adicionales"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// Editable manual amount added to collected income in Total Ingresos.
			valuesPanel.add(isrAction.ingresosAdicionales, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.ingresosAdicionalesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createBoldLabel("Total Ingresos"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.totalIngresos), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.totalIngresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		labelsPanel.add(GuiUtils.createSimpleLabel("Compras y Gastos Facturados"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresos), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Devoluciones y Descuentos"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.ingresosDevoluciones), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.ingresosDevolucionesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Compras y Gastos no Deducibles"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosNoDeducibles), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosNoDeduciblesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Compras y Gastos Adicionales"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// Editable manual expense amount, added into Compras y Gastos del Mes.
			valuesPanel.add(isrAction.egresosAdicionales, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosAdicionalesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		// The IVA, IEPS and ISH rows appear only when their flags are set. exportExcel tests the
		// same conditions through the January row's flags, so the spreadsheet has the same
		// optional rows as the screen.
		if (isr16) {
			labelsPanel.add(GuiUtils.createSimpleLabel("IVA Pagado"));
			labelsPanel.add(createOperatorField("+"), "w 15!");
			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosIvaPagado), "growx");
				valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosIvaPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
			}
		}
		if (ieps) {
			labelsPanel.add(GuiUtils.createSimpleLabel("IEPS Pagado"));
			labelsPanel.add(createOperatorField("+"), "w 15!");
			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosIepsPagado), "growx");
				valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosIepsPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
			}
		}
		if (ish) {
			labelsPanel.add(GuiUtils.createSimpleLabel("ISH Pagado"));
			labelsPanel.add(createOperatorField("+"), "w 15!");
			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosIshPagado), "growx");
				valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosIshPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
			}
		}

		labelsPanel.add(GuiUtils.createSimpleLabel("Otros Impuestos Pagado"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosOtrosImpuestosPagado), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.egresosOtrosImpuestosPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Gastos de Nómina"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.gastosNomina), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.gastosNominaAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		labelsPanel.add(GuiUtils.createBoldLabel("Compras y Gastos del Mes"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.subtotalEgresos), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.subtotalEgresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Facturas de Egresos"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.facturasEgresos), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.facturasEgresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createBoldLabel("Compras y Gastos Deducibles"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.totalEgresos), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.totalEgresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		labelsPanel.add(GuiUtils.createSimpleLabel("Deducción de Inversiones (CoFac)"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.inversiones), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.inversionesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Deducción de Inversiones (Manual)"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// Editable manual deduction, added to the system-computed investment deduction in
			// Deducciones Autorizadas.
			valuesPanel.add(isrAction.inversionesManual, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.inversionesManualAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Estímulos Deducibles"));
		labelsPanel.add(createOperatorField("+"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// Editable manual amount added into Deducciones Autorizadas.
			valuesPanel.add(isrAction.estimulosPorDisminuir, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.estimulosPorDisminuirAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		labelsPanel.add(GuiUtils.createBoldLabel("Deducciones Autorizadas"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.totalDeduccionesAutorizadas), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.totalDeduccionesAutorizadasAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		labelsPanel.add(GuiUtils.createSimpleLabel("PTU"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.ptu), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.ptuAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Pérdidas de Ej. Anteriores"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// Editable manual amount subtracted in Utilidad Fiscal. Its accumulated value grows by
			// each month's entry.
			valuesPanel.add(isrAction.perdidasFiscales, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.perdidasFiscalesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		labelsPanel.add(GuiUtils.createBoldLabel("Utilidad Fiscal"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.utilidadFiscal), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.utilidadFiscalAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		labelsPanel.add(GuiUtils.createBoldLabel("(Pérdida Fiscal)"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// Loss is shown only in monthly columns. January takes column 0 directly; each later
			// month uses "skip 1" to leave the previous month's accumulated cell empty, so
			// February lands in column 2 and December in column 22, followed by the wrap.
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.perdidaFiscal), month == Month.JANUARY ? "growx" : month != Month.DECEMBER ? "skip 1, growx" : "skip 1, growx, wrap");
		}

		labelsPanel.add(GuiUtils.createSimpleLabel("Tasa Aplicable (%)"));
		labelsPanel.add(createOperatorField("*"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// Every month, January included, starts with "skip 1". Because the row begins at
			// column 0, the rate lands in the accumulated columns 1, 3, ... 23. The same placement
			// is used for Impuesto Causado, Impuesto a Cargo and ISR Por Pagar, which calcularMes
			// derives from accumulated totals.
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.tasaAplicable), month != Month.DECEMBER ? "skip 1, growx" : "skip 1, growx, wrap");
		}
		labelsPanel.add(GuiUtils.createBoldLabel("Impuesto Causado"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.causado), month != Month.DECEMBER ? "skip 1, growx" : "skip 1, growx, wrap");
		}

		labelsPanel.add(GuiUtils.createSimpleLabel("Dividendos o Utilidades Distribuidas"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// The manual inputs in the next rows (dividends, provisional payments, withheld ISR,
			// subsidy, compensations, stimuli) are subtracted only through their accumulated
			// values when calcularMes works out Impuesto a Cargo and ISR Por Pagar.
			valuesPanel.add(isrAction.dividendos, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.dividendosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Pagos Provisionales"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(isrAction.pagosProvisionales, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.pagosProvisionalesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Total de ISR Retenido"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(isrAction.retenido, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.retenidoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createBoldLabel("Impuesto a Cargo"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.aCargo), month != Month.DECEMBER ? "skip 1, growx" : "skip 1, growx, wrap");
		}

		labelsPanel.add(GuiUtils.createSimpleLabel("Subsidio al Empleo"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(isrAction.subsidioIsr, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.subsidioIsrAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Compensaciones"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(isrAction.compensaciones, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.compensacionesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Estímulos"));
		labelsPanel.add(createOperatorField("-"), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(isrAction.estimulos, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.estimulosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}

		labelsPanel.add(GuiUtils.createBoldLabel("ISR Por Pagar"));
		// The 15-pixel gap after this row is also set on the matching valuesPanel row, so the
		// payroll section below starts at the same height in both panels.
		labelsPanel.add(createOperatorField("="), "w 15!, wrap 15");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.porPagar), month != Month.DECEMBER ? "skip 1, growx" : "skip 1, growx, wrap 15");
		}

		// The payroll section below is read-only and is filled straight from the direct
		// calculation. None of these rows enters the ISR formula above.
		labelsPanel.add(GuiUtils.createSimpleLabel("ISR que Retuve"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.queRetuve), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.queRetuveAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Ret de ISR por Sueldos"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.sueldos), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.sueldosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Reintegro de ISR"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.reintegrado), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.reintegradoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Compensación de ISR"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.compensado), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.compensadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createBoldLabel("ISR por Sueldos Neto"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.sueldosNeto), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.sueldosNetoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Subsidio al Empleo"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.subsidioEmpleo), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.subsidioEmpleoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Retención de IMSS"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.imss), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.imssAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Retención de Infonavit"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.infonavit), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.infonavitAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Retención de Fonacot"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.fonacot), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.fonacotAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Per. Exentas"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.perExentasTrabajador), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.perExentasTrabajadorAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 47%"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.perExentasTrabajadorDedAl47), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.perExentasTrabajadorDedAl47Acum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 53%"));
		labelsPanel.add(createOperatorField("="), "w 15!");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.perExentasTrabajadorDedAl53), "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.perExentasTrabajadorDedAl53Acum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		labelsPanel.add(GuiUtils.createSimpleLabel("ISR Efectivamente Pagado"));
		labelsPanel.add(createOperatorField("="), "w 15!, wrap 47");
		for (Month month : Month.values()) {
			MonthIsrAction isrAction = monthRows.get(month);
			// Editable amount of tax actually paid. Its accumulated value is computed by
			// guardarEfectivamente, not by calcularMes.
			valuesPanel.add(isrAction.impuestoPagado, "growx");
			valuesPanel.add(GuiUtils.setReadOnly(isrAction.impuestoPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap 10" : ""));
		}

		panel.setBorder(BorderFactory.createEmptyBorder());
		valuesPanel.setBorder(BorderFactory.createEmptyBorder());

		// Both scroll bars are disabled; the pane follows valuesScroll horizontally through
		// syncHorizontalScroll.
		buttonsScroll = GuiUtils.createNoBorderScroll(panel);
		buttonsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		buttonsScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

		// Both scroll bars are disabled; the pane follows valuesScroll vertically through
		// syncVerticalScroll.
		labelsScroll = GuiUtils.createNoBorderScroll(labelsPanel);
		labelsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		labelsScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

		valuesScroll = GuiUtils.createNoBorderScroll(valuesPanel);
		// Without this, mouse-wheel and arrow scrolling move one pixel per step.
		valuesScroll.getVerticalScrollBar().setUnitIncrement(16);

		// A two-by-two grid: the "ISR" title sits above the labels in a fixed 230-pixel column,
		// and the header and values panes share the growing column. This gives the header and
		// value panes the same left edge.
		JPanel root = new JPanel(new MigLayout("insets 0", "[230!][fill,grow]"));
		root.add(GuiUtils.createBoldSizedLabel("ISR", 24));
		// The header height is fixed at 45 pixels so the button and caption strip never takes
		// space from the values.
		root.add(buttonsScroll, "h 45!, wrap");
		root.add(labelsScroll, "top");
		root.add(valuesScroll, "top, grow");

		// Scrolling valuesScroll is the only scroll input the user has. The header and label panes
		// have no bars and change position only when syncHorizontalScroll and syncVerticalScroll
		// set their view positions.
		valuesScroll.getHorizontalScrollBar().addAdjustmentListener(new ScrollRefreshListener(this));
		valuesScroll.getVerticalScrollBar().addAdjustmentListener(new ScrollBarListener(this));

		return root;
	}

	/**
	 * A one-column text field showing the row's sign (+, -, = or *). It is made non-focusable and
	 * read-only so Tab moves between value fields without stopping on signs.
	 */
	private JComponent createOperatorField(String operator) {
		JTextField field = GuiUtils.createTextField();
		field.setText(operator);
		field.setColumns(1);
		GuiUtils.setNotFocusable(field);
		return GuiUtils.setReadOnly(field);
	}

	/**
	 * Copies only the x offset and pins y to 0, since the header pane shows a single fixed-height
	 * strip. For example, values scrolled to (340, 800) put the header at (340, 0).
	 */
	final void syncHorizontalScroll() {
		Point viewPosition = valuesScroll.getViewport().getViewPosition();
		Point point = new Point(viewPosition.x, 0);
		buttonsScroll.getViewport().setViewPosition(point);
	}

	/**
	 * Copies only the y offset and pins x to 0. For example, values scrolled to (340, 800) put the
	 * labels at (0, 800), so each caption stays beside its values.
	 */
	final void syncVerticalScroll() {
		Point viewPosition = valuesScroll.getViewport().getViewPosition();
		Point point = new Point(0, viewPosition.y);
		labelsScroll.getViewport().setViewPosition(point);
	}

	/**
	 * Writes the twelve-month grid to a temporary .xlsx and opens it, using the values currently
	 * shown in the fields without recalculating them. It throws when there are no month rows. That
	 * is the case after reloadData when no company is open, or when the calculation
	 * grid was not built.
	 */
	void exportExcel(ActionEvent e) {

		// An empty map means no grid was built, so there are no fields to read.
		if (monthRows.size() == 0) {
			throw new RuntimeException("No hay información");
		}
		File file;
		try {
			// deleteOnExit removes the file only when the JVM exits, so the exported sheet remains
			// available to the program that opens it for the rest of the session.
			file = File.createTempFile("cofac_resico", ".xlsx");
			file.deleteOnExit();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}

		int anio = (Integer) yearCombo.getSelectedItem();
		// The company record supplies the report header written below.
		EmpresaDto empresa = getCompanyService().findEmpresa(getSession().getEmpresaId());
		try {

			Workbook wb = ExcelHelper.createWorkbookForFile(file);

			Font fontBold = ExcelHelper.createFont(wb, "Arial", 10, true, false);

			Font fontNormal = ExcelHelper.createFont(wb, "Arial", 10, false, false);

			// The name says bold, but the last two arguments match fontBold (true, false); only
			// the blue colour sets it apart.
			Font fontBlueBold = ExcelHelper.createFont(wb, "Arial", 10, true, false);
			fontBlueBold.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());

			Font fontBlueNormal = ExcelHelper.createFont(wb, "Arial", 10, false, false);
			fontBlueNormal.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());

			Font fontRedBold = ExcelHelper.createFont(wb, "Arial", 10, true, false);
			fontRedBold.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());

			Font fontRedNormal = ExcelHelper.createFont(wb, "Arial", 10, false, false);
			fontRedNormal.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());

			Font fontGreenBold = ExcelHelper.createFont(wb, "Arial", 10, true, false);
			fontGreenBold.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());

			// Bold with the predefined dark-yellow colour. It is used through cellOliveBold for
			// calculated months that are not marked in the status map.
			Font fontOliveBoldBold = ExcelHelper.createFont(wb, "Arial", 10, true, false);
			fontOliveBoldBold.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());

			CellStyle cellBold = wb.createCellStyle();
			cellBold.setFont(fontBold);
			cellBold.setAlignment(HorizontalAlignment.CENTER);

			CellStyle cellRedBold = wb.createCellStyle();
			cellRedBold.setFont(fontRedBold);
			cellRedBold.setAlignment(HorizontalAlignment.CENTER);

			CellStyle cellGreenBold = wb.createCellStyle();
			cellGreenBold.setFont(fontGreenBold);
			cellGreenBold.setAlignment(HorizontalAlignment.CENTER);

			CellStyle cellOliveBold = wb.createCellStyle();
			cellOliveBold.setFont(fontOliveBoldBold);
			cellOliveBold.setAlignment(HorizontalAlignment.CENTER);

			CellStyle cellNormal = wb.createCellStyle();
			cellNormal.setFont(fontNormal);

			CellStyle cellCenter = wb.createCellStyle();
			cellCenter.setFont(fontNormal);
			cellCenter.setAlignment(HorizontalAlignment.CENTER);

			CellStyle cellDecimal = wb.createCellStyle();
			// These styles differ only in their POI built-in data-format index and font colour.
			// The index is written as a short into the cell style.
			cellDecimal.setDataFormat((short) 7);
			cellDecimal.setFont(fontNormal);

			CellStyle cellMILES = wb.createCellStyle();
			cellMILES.setDataFormat((short) 6);
			cellMILES.setFont(fontNormal);

			CellStyle cellMILESBlue = wb.createCellStyle();
			cellMILESBlue.setDataFormat((short) 6);
			cellMILESBlue.setFont(fontBlueNormal);

			CellStyle cellMILESBlueBold = wb.createCellStyle();
			cellMILESBlueBold.setDataFormat((short) 6);
			cellMILESBlueBold.setFont(fontBlueBold);

			CellStyle cellMILESRed = wb.createCellStyle();
			cellMILESRed.setDataFormat((short) 6);
			cellMILESRed.setFont(fontRedNormal);

			CellStyle cellMILESRedBold = wb.createCellStyle();
			cellMILESRedBold.setDataFormat((short) 6);
			cellMILESRedBold.setFont(fontRedBold);

			CellStyle cellPORCIENTO = wb.createCellStyle();
			cellPORCIENTO.setDataFormat((short) 9);
			cellPORCIENTO.setFont(fontNormal);

			final Sheet hojaResico = ExcelHelper.createSheet(wb, "ISR");

			// Writes the company and title header above the data, which starts at zero-based row
			// 6.
			ExcelHelper.writeReportHeader(wb, hojaResico, empresa, "Simplificado de Confianza Persona Moral", "Cálculo de Impuestos para el año " + anio);

			// Column 2 is the first data column, because columns 0 and 1 hold the caption and the
			// operator sign. Each month takes two columns, so January is 2 and 3 and December is
			// 24 and 25.
			int ren = 6;
			int col = 2;
			Row row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			for (Month month : Month.values()) {

				MonthIsrAction isrAction = monthRows.get(month);

				// Red marks a month with no stored calculation. Calculated months are green when
				// their entry in the row's month-status map is true and olive otherwise.
				CellStyle cellMonth = isrAction.calculationState > 0
						? (isrAction.lockedByMonth.get(month) ? cellGreenBold : cellOliveBold)
						: cellRedBold;

				ExcelHelper.setCellStringStyled(row, col++, CatalogConstants.monthNameByMonth(month), cellMonth);
				ExcelHelper.setCellStringStyled(row, col++, "Acumulado", cellMonth);
			}

			// Every data row follows the same steps: reset col to 0, take the next row index,
			// write the caption and sign, then the monthly and accumulated value of each month, so
			// twelve months fill columns 2 to 25.
			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Ingresos Cobrados", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				// Values come from the fields as displayed, so unsaved manual edits are exported
				// as shown rather than as stored.
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ingresosCobrados), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ingresosCobradosAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Ingresos A Disminuir", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ingresosPorDisminuir), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ingresosPorDisminuirAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Ingresos Adicionales", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ingresosAdicionales), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ingresosAdicionalesAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Total Ingresos", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				// Total rows use blue styles, with the accumulated column in bold, to stand out
				// from their component rows.
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.totalIngresos), cellMILESBlue);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.totalIngresosAcum), cellMILESBlueBold);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Compras y Gastos Facturados", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresos), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Devoluciones y Descuentos", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ingresosDevoluciones), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ingresosDevolucionesAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Compras y Gastos no Deducibles", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosNoDeducibles), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosNoDeduciblesAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Compras y Gastos Adicionales", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosAdicionales), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosAdicionalesAcum), cellMILES);
			}

			// Every row received the same flags when the grid was built, so January's flags stand
			// for the whole year.
			if (monthRows.get(Month.JANUARY).hasIva) {
				col = 0;
				row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

				ExcelHelper.setCellStringStyled(row, col++, "IVA Pagado", cellNormal);
				ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

				for (Month month : Month.values()) {
					MonthIsrAction isrAction = monthRows.get(month);
					ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosIvaPagado), cellMILES);
					ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosIvaPagadoAcum), cellMILES);
				}
			}
			if (monthRows.get(Month.JANUARY).hasIeps) {
				col = 0;
				row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

				ExcelHelper.setCellStringStyled(row, col++, "IEPS Pagado", cellNormal);
				ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

				for (Month month : Month.values()) {
					MonthIsrAction isrAction = monthRows.get(month);
					ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosIepsPagado), cellMILES);
					ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosIepsPagadoAcum), cellMILES);
				}
			}
			if (monthRows.get(Month.JANUARY).hasIsh) {
				col = 0;
				row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

				ExcelHelper.setCellStringStyled(row, col++, "ISH Pagado", cellNormal);
				ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

				for (Month month : Month.values()) {
					MonthIsrAction isrAction = monthRows.get(month);
					ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosIshPagado), cellMILES);
					ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosIshPagadoAcum), cellMILES);
				}
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Otros Impuestos Pagado", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosOtrosImpuestosPagado), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.egresosOtrosImpuestosPagadoAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Gastos de Nómina", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.gastosNomina), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.gastosNominaAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Compras y Gastos del Mes", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.subtotalEgresos), cellMILESBlue);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.subtotalEgresosAcum), cellMILESBlueBold);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Facturas de Egresos", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.facturasEgresos), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.facturasEgresosAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Compras y Gastos Deducibles", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.totalEgresos), cellMILESBlue);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.totalEgresosAcum), cellMILESBlueBold);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Deducción de Inversiones (CoFac)", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.inversiones), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.inversionesAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Deducción de Inversiones (Manual)", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.inversionesManual), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.inversionesManualAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Estímulos Deducibles", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "+", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.estimulosPorDisminuir), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.estimulosPorDisminuirAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Deducciones Autorizadas", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.totalDeduccionesAutorizadas), cellMILESBlue);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.totalDeduccionesAutorizadasAcum), cellMILESBlueBold);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "PTU", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ptu), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.ptuAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Pérdidas de Ej. Anteriores", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.perdidasFiscales), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.perdidasFiscalesAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Utilidad Fiscal", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.utilidadFiscal), cellMILESBlue);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.utilidadFiscalAcum), cellMILESBlueBold);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "(Pérdida Fiscal)", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				// Only the monthly cell is written; the col++ leaves the accumulated cell empty,
				// just as the screen does.
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.perdidaFiscal), cellMILESRed);
				col++;
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Tasa Aplicable (%)", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "*", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				// The col++ comes before the write here, so the value lands in the accumulated
				// column, matching the "skip 1" placement on screen. Impuesto Causado, Impuesto a
				// Cargo and ISR Por Pagar follow the same pattern.
				col++;
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.tasaAplicable), cellMILES);
			}
			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Impuesto Causado", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				col++;
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.causado), cellMILESBlueBold);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Dividendos o Utilidades Distribuidas", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.dividendos), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.dividendosAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Pagos Provisionales", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.pagosProvisionales), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.pagosProvisionalesAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Total de ISR Retenido", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.retenido), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.retenidoAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Impuesto a Cargo", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				col++;
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.aCargo), cellMILESBlueBold);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Subsidio al Empleo", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.subsidioIsr), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.subsidioIsrAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Compensaciones", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.compensaciones), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.compensacionesAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Estímulos", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "-", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.estimulos), cellMILES);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.estimulosAcum), cellMILES);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "ISR Por Pagar", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				col++;
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.porPagar), cellMILESBlueBold);
			}

			col = 0;
			// ren already points past the ISR Por Pagar row, so adding 3 leaves three blank rows
			// before the payroll section.
			ren = ren + 3;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "ISR que Retuve", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.queRetuve), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.queRetuveAcum), cellDecimal);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Ret de ISR por Sueldos", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.sueldos), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.sueldosAcum), cellDecimal);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Reintegro de ISR", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.reintegrado), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.reintegradoAcum), cellDecimal);
			}
			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Compensación de ISR", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.compensado), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.compensadoAcum), cellDecimal);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			// Only this payroll caption uses the bold centred style, and its values use the blue
			// format.
			ExcelHelper.setCellStringStyled(row, col++, "ISR por Sueldos Neto", cellBold);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.sueldosNeto), cellMILESBlue);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.sueldosNetoAcum), cellMILESBlue);
			}
			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Subsidio al Empleo", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.subsidioEmpleo), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.subsidioEmpleoAcum), cellDecimal);
			}
			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Retención de IMSS", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.imss), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.imssAcum), cellDecimal);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Retención de Infonavit", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.infonavit), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.infonavitAcum), cellDecimal);
			}

			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Retención de Fonacot", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.fonacot), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.fonacotAcum), cellDecimal);
			}
			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Percepciones Exentas", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.perExentasTrabajador), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.perExentasTrabajadorAcum), cellDecimal);
			}
			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Percepciones Exentas Ded. al 47%", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.perExentasTrabajadorDedAl47), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.perExentasTrabajadorDedAl47Acum), cellDecimal);
			}
			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "Percepciones Exentas Ded. al 53%", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.perExentasTrabajadorDedAl53), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.perExentasTrabajadorDedAl53Acum), cellDecimal);
			}
			col = 0;
			row = ExcelHelper.getOrCreateRow(hojaResico, ren++);

			ExcelHelper.setCellStringStyled(row, col++, "ISR Efectivamente Pagado", cellNormal);
			ExcelHelper.setCellStringStyled(row, col++, "=", cellCenter);

			for (Month month : Month.values()) {
				MonthIsrAction isrAction = monthRows.get(month);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.impuestoPagado), cellDecimal);
				ExcelHelper.setCellDecimalStyled(row, col++, CfdiReportUtils.readFieldAmount(isrAction.impuestoPagadoAcum), cellDecimal);
			}

			// save to file
			file = ExcelHelper.writeWorkbookToFile(wb, file);

			GuiUtils.openFile(file);

		} catch (Exception ex) {
			// Any failure while building, saving or opening is printed and rethrown unchecked. The
			// temporary file stays until JVM exit.
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Recalculates one month and saves it. The method checks that the month is open, that the
	 * previous month has been calculated, and, for a month already calculated, that the user
	 * confirms. It then fills the month's fields, adds the previous month's accumulated fields,
	 * applies the rate to the accumulated utility, and creates or updates the stored record. Later
	 * months are not touched: their accumulated values change only when each of them is
	 * recalculated in turn.
	 */
	void calcularMes(MonthIsrAction action) {

		int anio = (Integer) yearCombo.getSelectedItem();

		// A true result means the month has been closed, and the exception message names it.
		if (getCatalogoDao().validarRangoPoliza(anio, action.month.getValue())) {
			throw new RuntimeException("El mes '" + CatalogConstants.monthNameByMonth(action.month) + "' ha sido cerrado");
		}

		// Month.minus(1) on February gives January, and January has no predecessor, so it skips
		// this check. The previous row must have been calculated or saved, because
		// copiarMesAnterior builds this month's accumulated values on top of it.
		if (action.month.getValue() > Month.JANUARY.getValue()) {
			MonthIsrAction prevRow = monthRows.get(action.month.minus(1));
			if (prevRow.calculationState == 0) {
				throw new RuntimeException("El cálculo del mes anterior no ha sido realizado");
			}
		}

		// In the OK/Cancel dialog, OK_OPTION has the same value as YES_OPTION, so OK continues and
		// Cancel or closing the dialog returns without changing anything.
		if (action.calculationState > 0) {
			int result = JOptionPane.showConfirmDialog(getWindow(), "¿Desea recalcular el mes seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (result != JOptionPane.YES_OPTION) {
				return;
			}
		}

		// Blank manual fields are set to zero so readFieldAmount and the accumulation see a number
		// instead of null. Fields that already have a value keep it.
		initZero(action.ingresosPorDisminuir);
		initZero(action.ingresosAdicionales);
		initZero(action.egresosAdicionales);
		initZero(action.inversionesManual);
		initZero(action.estimulosPorDisminuir);
		initZero(action.inversionesManual);
		initZero(action.perdidasFiscales);
		initZero(action.dividendos);
		initZero(action.pagosProvisionales);
		initZero(action.retenido);
		initZero(action.subsidioIsr);
		initZero(action.compensaciones);
		initZero(action.estimulos);

		CalculoDirectoDto calculo = getCatalogoDao().calcularDirectoMesFinal(YearMonth.of(anio, action.month), false);

		// Ingresos Cobrados
		final BigDecimal ingresosCobrados = bgRound(calculo.getIngresos(), 0);

		// Ingresos A Disminuir: manual
		final BigDecimal ingresosPorDisminuir = readFieldAmount(action.ingresosPorDisminuir);

		// Ingresos Adicionales: manual
		final BigDecimal ingresosAdicionales = readFieldAmount(action.ingresosAdicionales);

		// Total Ingresos = Ingresos Cobrados - Ingresos A Disminuir + Ingresos Adicionales
		final BigDecimal totalIngresos = subtractAmounts(sumAmounts(ingresosCobrados, ingresosAdicionales), ingresosPorDisminuir);

		// Compras y Gastos Facturados
		final BigDecimal egresos = bgRound(calculo.getEgresos(), 0);

		// Devoluciones y Descuentos
		final BigDecimal ingresosDevoluciones = bgRound(calculo.getIngresosDevoluciones(), 0);

		// Compras y Gastos no Deducibles
		final BigDecimal egresosNoDeducibles = bgRound(calculo.getEgresosNoDeducibles(), 0);

		// Compras y Gastos Adicionales
		final BigDecimal egresosAdicionales = readFieldAmount(action.egresosAdicionales);

		// IVA Pagado
		final BigDecimal ivaPagado = action.hasIva ? bgRound(sumAmounts(calculo.getIva16Pagado(), calculo.getIva8Pagado()), 0) : ZERO;

		// IEPS Pagado
		final BigDecimal iepsPagado = action.hasIeps ? bgRound(calculo.getIepsPagado(), 0) : ZERO;

		// ISH Pagado
		final BigDecimal ishPagado = action.hasIsh ? bgRound(calculo.getIshPagado(), 0) : ZERO;

		// otros impuestos
		final BigDecimal otrosImpuestosPagado = bgRound(calculo.getOtrosImpuestosPagado(), 0);

		// gastos de nomina
		final BigDecimal gastosNomina = bgRound(calculo.getGastosNomina(), 0);


		// Compras y Gastos del Mes = Compras y Gastos Facturados + Devoluciones y Descuentos + Compras y Gastos
		// Adicionales + Impuestos Pagados + Gastos de Nómina - No Deducibles
		final BigDecimal subtotalEgresos = subtractAmounts(sumAmounts(egresos, ingresosDevoluciones, egresosAdicionales, ivaPagado, iepsPagado, ishPagado, otrosImpuestosPagado, gastosNomina), egresosNoDeducibles);

		// Facturas de Egresos
		final BigDecimal facturasEgresos = bgRound(calculo.getEgresosDevoluciones(), 0);

		// Compras y Gastos Deducibles = Compras y Gastos del Mes - Facturas de Egresos
		final BigDecimal totalEgresos = subtractAmounts(subtotalEgresos, facturasEgresos);

		// Deduccion de Inversiones (CoFac)
		final BigDecimal inversiones = bgRound(calculo.getInversiones(), 0);

		// Deduccion de Inversiones (Manual)
		final BigDecimal inversionesManual = readFieldAmount(action.inversionesManual);

		// Estímulos Deducibles
		final BigDecimal estimulosPorDisminuir = readFieldAmount(action.estimulosPorDisminuir);

		// Deducciones Autorizadas = Compras y Gastos Deducibles + Inversiones + Estímulos Deducibles
		final BigDecimal totalDeduccionesAutorizadas = sumAmounts(totalEgresos, inversiones, inversionesManual, estimulosPorDisminuir);

		// PTU
		final BigDecimal ptu = bgRound(calculo.getPtu(), 0);

		// Pérdidas de Ej. Anteriores
		final BigDecimal perdidasFiscales = readFieldAmount(action.perdidasFiscales);

		// Utilidad Fiscal = Total Ingresos - Deducciones Autorizadas - PTU - Pérdidas de Ej. Anteriores
		BigDecimal utilidadFiscal = subtractAmounts(totalIngresos, totalDeduccionesAutorizadas, ptu, perdidasFiscales);

		// (Pérdida Fiscal)
		BigDecimal perdidaFiscal = ZERO;
		// A negative result moves into the loss field with its sign kept. For example, income
		// 50000 and deductions 70000 give utility -20000, so perdidaFiscal shows -20000 and
		// utilidadFiscal shows 0.
		if (ltZero(utilidadFiscal)) {
			perdidaFiscal = utilidadFiscal;
			utilidadFiscal = ZERO;
		}

		// The monthly values must be in the fields before copiarMesAnterior runs, because it reads
		// the current month's fields rather than these local variables. Manual inputs need no
		// write here since they were read from their own fields.
		action.ingresosCobrados.setValue(ingresosCobrados);
		action.totalIngresos.setValue(totalIngresos);
		action.egresos.setValue(egresos);
		action.ingresosDevoluciones.setValue(ingresosDevoluciones);
		action.egresosNoDeducibles.setValue(egresosNoDeducibles);
		// With a flag off, the optional field is not written and has no place in the grid, and its
		// local value of zero has already entered the subtotal.
		if (action.hasIva) {
			action.egresosIvaPagado.setValue(ivaPagado);
		}
		if (action.hasIeps) {
			action.egresosIepsPagado.setValue(iepsPagado);
		}
		if (action.hasIsh) {
			action.egresosIshPagado.setValue(ishPagado);
		}
		action.egresosOtrosImpuestosPagado.setValue(otrosImpuestosPagado);
		action.gastosNomina.setValue(gastosNomina);
		action.subtotalEgresos.setValue(subtotalEgresos);
		action.facturasEgresos.setValue(facturasEgresos);
		action.totalEgresos.setValue(totalEgresos);
		action.inversiones.setValue(inversiones);
		action.totalDeduccionesAutorizadas.setValue(totalDeduccionesAutorizadas);
		action.ptu.setValue(ptu);
		action.utilidadFiscal.setValue(utilidadFiscal);
		action.perdidaFiscal.setValue(perdidaFiscal);

		// The payroll figures are stored as returned by the calculation, without the whole-peso
		// rounding applied to the ISR amounts above.
		action.queRetuve.setValue(calculo.getIsrQueRetuve());
		action.sueldos.setValue(calculo.getIsrRetenidoSueldos());
		action.reintegrado.setValue(calculo.getIsrReintegrado());
		action.compensado.setValue(calculo.getIsrCompensado());
		// For example, 10000 withheld on salaries, 500 refunded and 1500 offset give a net of
		// 8000.
		action.sueldosNeto.setValue(subtractAmounts(calculo.getIsrRetenidoSueldos(), calculo.getIsrReintegrado(), calculo.getIsrCompensado()));
		action.subsidioEmpleo.setValue(calculo.getSubsidioEmpleo());
		action.imss.setValue(calculo.getImss());
		action.infonavit.setValue(calculo.getInfonavit());
		action.fonacot.setValue(calculo.getFonacot());


		action.perExentasTrabajador.setValue(calculo.getNominaExento());
		action.perExentasTrabajadorDedAl47.setValue(calculo.getNominaExentoAl47());
		action.perExentasTrabajadorDedAl53.setValue(calculo.getNominaExentoAl53());

		// copiar acumulado del mes anterior
		copiarMesAnterior(action.month == Month.JANUARY ? null : monthRows.get(action.month.minus(1)), action);

		// ACUMULADOS
		BigDecimal totalIngresosAcum = readFieldAmount(action.totalIngresosAcum);
		// The accumulated values are read back from the fields that copiarMesAnterior has just
		// set. The utility is based on accumulated authorized deductions, which already include
		// inversions and deductible stimuli.
		BigDecimal totalEgresosAcum = readFieldAmount(action.totalDeduccionesAutorizadasAcum);
		BigDecimal ptuAcum = readFieldAmount(action.ptuAcum);
		BigDecimal perdidasFiscalesAcum = readFieldAmount(action.perdidasFiscalesAcum);

		// Utilidad Fiscal = Total Ingresos - Deducciones Autorizadas - PTU - Pérdidas de Ej. Anteriores
		BigDecimal utilidadFiscalAcum = subtractAmounts(totalIngresosAcum, totalEgresosAcum, ptuAcum, perdidasFiscalesAcum);

		// A negative accumulated utility is clamped to zero, which makes the tax caused zero. No
		// accumulated loss is shown.
		if (ltZero(utilidadFiscalAcum)) {
			utilidadFiscalAcum = ZERO;
		}

		// The rate is kept as a percentage and divided by one hundred before multiplying. For a
		// rate of 2 and an accumulated utility of 500000, the result is 500000 × 0.02 = 10000,
		// rounded to whole units.
		BigDecimal isrAplicableAcumPorcentaje = CatalogConstants.TASA_ISR_RESICO_MORAL;

		// Impuesto Causado = Utilidad Fiscal * Tasa
		BigDecimal isrCausadoAcum = bgRound(bgMuliply(utilidadFiscalAcum, bgDivide(isrAplicableAcumPorcentaje, ONE_HUNDRED)), 0);

		// Impuesto a Cargo = Impuesto Causado - Dividendos o Utilidades Distribuidas - Pagos Provisionales - Total de
		// ISR Retenido
		BigDecimal dividendosUtilidadesAcum = readFieldAmount(action.dividendosAcum);
		BigDecimal pagosProvisionalesAcum = readFieldAmount(action.pagosProvisionalesAcum);
		BigDecimal totalRetenidoAcum = readFieldAmount(action.retenidoAcum);
		// For example, a tax caused of 10000 less dividends 0, provisional payments 6000 and
		// withheld ISR 1000 gives 3000. If the subtractions go below zero, the charge is set to
		// zero.
		BigDecimal cargoAcum = subtractAmounts(isrCausadoAcum, dividendosUtilidadesAcum, pagosProvisionalesAcum, totalRetenidoAcum);

		if (ltZero(cargoAcum)) {
			cargoAcum = ZERO;
		}

		// ISR Por Pagar = Impuesto a Cargo - Subsidio al Empleo - Compensaciones - Estímulos
		BigDecimal subsidioAcum = readFieldAmount(action.subsidioIsrAcum);
		BigDecimal compensacionesAcum = readFieldAmount(action.compensacionesAcum);
		BigDecimal estimulosAcum = readFieldAmount(action.estimulosAcum);
		// Continuing the example, a charge of 3000 less subsidy 500, compensations 0 and stimuli 0
		// gives 2500 to pay. Again, a negative result becomes zero.
		BigDecimal porPagarAcum = subtractAmounts(cargoAcum, subsidioAcum, compensacionesAcum, estimulosAcum);

		if (ltZero(porPagarAcum)) {
			porPagarAcum = ZERO;
		}

		// These results are derived only from accumulated totals, which is why the grid and the
		// export show them in the accumulated columns.
		action.utilidadFiscalAcum.setValue(utilidadFiscalAcum);
		// Stores the constant rate in the row so it is both shown and included in the JSON below.
		action.tasaAplicable.setValue(isrAplicableAcumPorcentaje);
		action.causado.setValue(isrCausadoAcum);
		action.aCargo.setValue(cargoAcum);
		action.porPagar.setValue(porPagarAcum);

		// The JSON is taken after every setValue above, so the stored record matches exactly what
		// the grid now shows.
		JSONObject json = action.toJson();

		// The first save creates a record, using the same type, regime, year and month name that
		// buildCalculoPanel filters on, and keeps the new id in the row. That id moves the row out
		// of state 0, so the next month's predecessor check passes and a later recalculation
		// updates this record instead of creating another.
		if (action.calculationState == 0) {
			int id = getRecordService().saveEjercicioCodigo("P", "Simplificado de Confianza", anio, CatalogConstants.monthNameByMonth(action.month), null, json.toString());
			action.setCalculationState(id);
		} else {
			getRecordService().setEjercicioNota(action.calculationState, json.toString());
		}

		// Reached only if every step succeeded. Exceptions thrown earlier propagate to the calling
		// action with no success message.
		JOptionPane.showMessageDialog(getWindow(), "El cálculo ha terminado", "Información", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Each accumulated field becomes the previous month's accumulated field plus this month's
	 * value. For January (null previous) it is simply the month's value. For example, income of
	 * 100 in January and 150 in February gives a February accumulated value of 250. The previous
	 * row's values are taken as currently displayed, whether loaded from its stored JSON or from a
	 * recalculation in this session.
	 */
	private void copiarMesAnterior(final MonthIsrAction mesAnterior, final MonthIsrAction mesActual) {
		mesActual.ingresosCobradosAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.ingresosCobradosAcum : null, mesActual.ingresosCobrados));
		mesActual.ingresosPorDisminuirAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.ingresosPorDisminuirAcum : null, mesActual.ingresosPorDisminuir));
		mesActual.ingresosAdicionalesAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.ingresosAdicionalesAcum : null, mesActual.ingresosAdicionales));
		mesActual.totalIngresosAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.totalIngresosAcum : null, mesActual.totalIngresos));
		mesActual.egresosAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.egresosAcum : null, mesActual.egresos));
		mesActual.ingresosDevolucionesAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.ingresosDevolucionesAcum : null, mesActual.ingresosDevoluciones));
		mesActual.egresosNoDeduciblesAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.egresosNoDeduciblesAcum : null, mesActual.egresosNoDeducibles));
		mesActual.egresosAdicionalesAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.egresosAdicionalesAcum : null, mesActual.egresosAdicionales));

		// Optional accumulated values are updated only when the row has that tax, in the same way
		// as the monthly fields in calcularMes.
		if (mesActual.hasIva) {
			mesActual.egresosIvaPagadoAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.egresosIvaPagadoAcum : null, mesActual.egresosIvaPagado));
		}
		if (mesActual.hasIeps) {
			mesActual.egresosIepsPagadoAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.egresosIepsPagadoAcum : null, mesActual.egresosIepsPagado));
		}
		if (mesActual.hasIsh) {
			mesActual.egresosIshPagadoAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.egresosIshPagadoAcum : null, mesActual.egresosIshPagado));
		}

		mesActual.egresosOtrosImpuestosPagadoAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.egresosOtrosImpuestosPagadoAcum : null, mesActual.egresosOtrosImpuestosPagado));
		mesActual.gastosNominaAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.gastosNominaAcum : null, mesActual.gastosNomina));

		mesActual.subtotalEgresosAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.subtotalEgresosAcum : null, mesActual.subtotalEgresos));

		mesActual.facturasEgresosAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.facturasEgresosAcum : null, mesActual.facturasEgresos));
		mesActual.totalEgresosAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.totalEgresosAcum : null, mesActual.totalEgresos));

		mesActual.inversionesAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.inversionesAcum : null, mesActual.inversiones));
		mesActual.inversionesManualAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.inversionesManualAcum : null, mesActual.inversionesManual));
		mesActual.estimulosPorDisminuirAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.estimulosPorDisminuirAcum : null, mesActual.estimulosPorDisminuir));
		// The accumulated authorized deductions are the values calcularMes uses to compute the
		// accumulated utility.
		mesActual.totalDeduccionesAutorizadasAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.totalDeduccionesAutorizadasAcum : null, mesActual.totalDeduccionesAutorizadas));

		mesActual.ptuAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.ptuAcum : null, mesActual.ptu));
		// Manual losses from previous years are summed month by month, so an amount entered in two
		// months is subtracted twice in the accumulated utility.
		mesActual.perdidasFiscalesAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.perdidasFiscalesAcum : null, mesActual.perdidasFiscales));


		mesActual.dividendosAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.dividendosAcum : null, mesActual.dividendos));
		mesActual.pagosProvisionalesAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.pagosProvisionalesAcum : null, mesActual.pagosProvisionales));
		mesActual.retenidoAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.retenidoAcum : null, mesActual.retenido));

		mesActual.subsidioIsrAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.subsidioIsrAcum : null, mesActual.subsidioIsr));
		mesActual.compensacionesAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.compensacionesAcum : null, mesActual.compensaciones));
		mesActual.estimulosAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.estimulosAcum : null, mesActual.estimulos));

		mesActual.queRetuveAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.queRetuveAcum : null, mesActual.queRetuve));
		mesActual.sueldosAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.sueldosAcum : null, mesActual.sueldos));
		mesActual.reintegradoAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.reintegradoAcum : null, mesActual.reintegrado));
		mesActual.compensadoAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.compensadoAcum : null, mesActual.compensado));

		// The net value is accumulated from each month's net field instead of being recomputed
		// from the accumulated withheld, refunded and offset amounts.
		mesActual.sueldosNetoAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.sueldosNetoAcum : null, mesActual.sueldosNeto));
		mesActual.subsidioEmpleoAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.subsidioEmpleoAcum : null, mesActual.subsidioEmpleo));
		mesActual.imssAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.imssAcum : null, mesActual.imss));
		mesActual.infonavitAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.infonavitAcum : null, mesActual.infonavit));
		mesActual.fonacotAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.fonacotAcum : null, mesActual.fonacot));

		mesActual.perExentasTrabajadorAcum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.perExentasTrabajadorAcum : null, mesActual.perExentasTrabajador));
		mesActual.perExentasTrabajadorDedAl47Acum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.perExentasTrabajadorDedAl47Acum : null, mesActual.perExentasTrabajadorDedAl47));
		mesActual.perExentasTrabajadorDedAl53Acum.setValue(sumarCampos(mesAnterior != null ? mesAnterior.perExentasTrabajadorDedAl53Acum : null, mesActual.perExentasTrabajadorDedAl53));
	}

	/**
	 * Used only for the manual input fields: a blank field becomes zero and any value already
	 * entered is kept.
	 */
	private void initZero(BigDecimalTextField field) {
		if (field.getValue() == null) {
			field.setValue(ZERO);
		}
	}

	/**
	 * With no previous month, the current field's value is returned unchanged. Otherwise both
	 * values are added with bgAdd. The fields themselves are not modified.
	 */
	private BigDecimal sumarCampos(final BigDecimalTextField previous, final BigDecimalTextField current) {
		if (previous == null) {
			return current.getValue();
		}
		return bgAdd(previous.getValue(), current.getValue());
	}

	/**
	 * Opens the monthly tax report for the selected year and month, with the regime and the
	 * "moral" person type as parameters. It refuses months whose calculation has not been saved,
	 * since the report works from the stored calculation.
	 */
	void mostrarDetalle(MonthIsrAction action) {

		if (action.calculationState == 0) {
			throw new RuntimeException("No se ha realizado el cálculo del periodo");
		}
		int anio = (Integer) yearCombo.getSelectedItem();
		Map<String, Object> params = new HashMap<>();
		params.put("aplicaPara", "Simplificado de Confianza");
		params.put("persona", "moral");
		params.put("mes", YearMonth.of(anio, action.month));

		// The report service is looked up from the application context at each call instead of
		// being held by the panel.
		JasperReportService jasperReportService = getBean(JasperReportService.class);
		jasperReportService.showAwt(MonthlyTaxReport.class, params);
	}

	/**
	 * Saves the amount actually paid for an already calculated month into its existing record.
	 * Only this month's accumulated paid amount is recomputed. Later months keep their previous
	 * accumulated paid values until each of them is saved again.
	 */
	void guardarEfectivamente(final MonthIsrAction action) {
		if (action.calculationState == 0) {
			throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");
		}
		MonthIsrAction prevAction = null;
		if (action.month.getValue() > Month.JANUARY.getValue()) {
			prevAction = monthRows.get(action.month.minus(1));
		}
		// For example, an accumulated 3000 paid through January and 2500 paid in February give a
		// February accumulated value of 5500.
		action.impuestoPagadoAcum.setValue(sumarCampos(prevAction != null ? prevAction.impuestoPagadoAcum : null, action.impuestoPagado));
		JSONObject json = action.toJson();
		// The whole row is serialized again, so the stored record also picks up any manual fields
		// edited since the last calculation, not only the paid amount.
		getRecordService().setEjercicioNota(action.calculationState, json.toString());
		JOptionPane.showMessageDialog(getWindow(), "El cálculo ha sido guardado", "Información", JOptionPane.INFORMATION_MESSAGE);
	}
}
