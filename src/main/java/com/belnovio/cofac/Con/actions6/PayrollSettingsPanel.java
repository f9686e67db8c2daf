/*
 * Builds the payroll CFDI settings page on top of the taxes-and-folios panel, whose enable
 * checkbox drives everything shown here. With a payroll license it registers a Values card of
 * defaults stored under configuration keys, a Periods card that lists and edits payroll periods
 * per periodicity and year, the folios card and four formula editor cards, each behind a toggle
 * button; without one, only the folios card. updateState loads or clears the payroll controls
 * before the superclass updates its own, and selecting the checkbox first makes sure an ISR
 * retention tax exists in the Nómina category. Period edits are saved through the record service
 * and then reloaded into the table.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.Con.addenda.attribute.PayrollPeriodDialog;
import com.belnovio.cofac.Con.addenda.attribute.PeriodosDialog;
import com.belnovio.cofac.Con.auX.payroll.formulas.FormulaEditorPanel;
import com.belnovio.cofac.Con.auX.payroll.formulas.PayrollType;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PayrollSettingsPanel extends ImpuestosFoliosPanel {
	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	protected String getTaxesTitle() {
		return "Configuraciones para la Generación de Recibos de Nóminas";
	}

	@Override
	protected String getTaxesLabel() {
		return "Genero CFDI de Nóminas";
	}

	@Override
	protected String getCategory() {
		return "__0206__";
	}

	@Override
	protected String getCatalogKey() {
		return "Nómina";
	}
	
	/**
	 * Controls of the Values card, created by nextPosition only under a payroll license and null
	 * otherwise, which is why addToggleButtons, updateState and showSelectedCard check the license
	 * before using them.
	 */
	JPanel valuesPanel;
	JToggleButton valuesButton;
	JTextField serieField;
	JCheckBox desglosarCheckBox;
	JCheckBox noDescontarCheckBox;
	JCheckBox descansosCheckBox;
	JComboBox paymentDayRuleComboBox;
	/**
	 * Controls of the Periods card, created by addRetentionTax under the same license condition;
	 * the two combos choose which periodicity and year the table shows.
	 */
	JPanel periodsPanel;
	JToggleButton periodsButton;
	ActionEventDisableableComboBox periodicityComboBox;
	ActionEventDisableableComboBox yearComboBox;
	PojoTable periodsTable;

	/**
	 * Formula editors, created in addToggleButtons only under a payroll license; each is
	 * registered with its own toggle button and card name.
	 */
	FormulaEditorPanel nominaFormulas;
	FormulaEditorPanel asimilablesFormulas;
	FormulaEditorPanel finiquitoFormulas;
	FormulaEditorPanel aguinaldoFormulas;

	@Override
	protected JPanel addToggleButtons(JPanel panel) {
		// nextPosition and addRetentionTax must run before the buttons are added below, since they
		// create valuesButton, periodsButton and the panels those cards show.
		if (getSession().getLicencia().isNomina()) {
			registerCard(nextPosition(), valuesPanel, "valoresPanel");
			registerCard(addRetentionTax(), periodsPanel, "periodosPanel");
		}
		registerCard(createFoliosTab(), getFoliosPanel(), "folios_panel");
		if (getSession().getLicencia().isNomina()) {
			LicenciaDto license = getSession().getLicencia();
			// Formula values are read by catalog key through nombrePorClave and written back as
			// text configuration, with the left element of the pair as the key; the casts give
			// these lambdas the raw Function and BiConsumer types passed to FormulaEditorPanel.
			Function valueProvider = (Function<String,String>)key-> getCatalogoDao().nombrePorClave(key);
			BiConsumer valueUpdater = (BiConsumer<Pair,String>)(pair, value)->getRecordService().setConfiguracionTexto((String) pair.getLeft(), value);
			nominaFormulas = new FormulaEditorPanel(valueProvider, valueUpdater, getParentWindow(), "Fórmula de Nómina", PayrollType.NOMINA, null, null, license);
			asimilablesFormulas = new FormulaEditorPanel(valueProvider, valueUpdater, getParentWindow(), "Fórmula de Asimilables", PayrollType.ASIMILABLES, null, null, license);
			finiquitoFormulas = new FormulaEditorPanel(valueProvider, valueUpdater, getParentWindow(), "Fórmula de Finiquito", PayrollType.FINIQUITO, null, null, license);
			aguinaldoFormulas = new FormulaEditorPanel(valueProvider, valueUpdater, getParentWindow(), "Fórmula de Aguinaldo", PayrollType.AGUINALDO, null, null, license);
			registerCard(nominaFormulas.getToggleButton(), nominaFormulas, "nominaFormulasPanel");
			registerCard(asimilablesFormulas.getToggleButton(), asimilablesFormulas, "asimilablesFormulasPanel");
			registerCard(finiquitoFormulas.getToggleButton(), finiquitoFormulas, "finiquitoFormulasPanel");
			registerCard(aguinaldoFormulas.getToggleButton(), aguinaldoFormulas, "aguinaldoFormulasPanel");
		}
		// A caller-supplied panel is reused; otherwise a horizontal box is created, so the buttons
		// line up left to right with 10-pixel struts between them.
		if (panel == null) {
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		}
		if (getSession().getLicencia().isNomina()) {
			panel.add(valuesButton);
			panel.add(Box.createHorizontalStrut(10));
			panel.add(periodsButton);
			panel.add(Box.createHorizontalStrut(10));
		}
		panel.add(getFoliosToggle());
		if (getSession().getLicencia().isNomina()) {
			panel.add(Box.createHorizontalStrut(10));
			panel.add(nominaFormulas.getToggleButton());
			panel.add(Box.createHorizontalStrut(10));
			panel.add(asimilablesFormulas.getToggleButton());
			panel.add(Box.createHorizontalStrut(10));
			panel.add(finiquitoFormulas.getToggleButton());
			panel.add(Box.createHorizontalStrut(10));
			panel.add(aguinaldoFormulas.getToggleButton());
		}
		return panel;
	}

	@Override
	protected void selectTaxesToggle() {
		// The first toggle selected is Values under a payroll license and the folios toggle
		// otherwise, matching the cards that exist in each case.
		if (getSession().getLicencia().isNomina()) {
			setSelectedToggle(valuesButton);
		} else {
			setSelectedToggle(getFoliosToggle());
		}
	}

	/**
	 * Builds the Values card and returns its toggle. The rule combo's item order is fixed:
	 * loadValues maps stored codes to indexes 0 to 5 and addTransferTax saves the selected item's
	 * name, so adding or moving an entry needs matching changes in both.
	 */
	protected JToggleButton nextPosition() {
		valuesButton = new JToggleButton("Valores");
		serieField = GuiUtils.createTextField();
		desglosarCheckBox = GuiUtils.createCheckBox("Desglosar dia 7 para quincenales");
		noDescontarCheckBox = GuiUtils.createCheckBox("No descontar faltas ni incapacidades en conceptos de previsión social en efectivo");
		descansosCheckBox = GuiUtils.createCheckBox("Incluir descansos y festivos trabajados en conceptos de previsión social en efectivo");
		paymentDayRuleComboBox = GuiUtils.createComboBox();
		// The empty name stands for the global rule; loadValues selects it when the stored value
		// is null or blank.
		paymentDayRuleComboBox.addItem(new NamedDescription("", "Utilizar Configuración Global", false));
		paymentDayRuleComboBox.addItem(new NamedDescription("+2", "+Dos Días Despúes al Último del Periodo", false));
		paymentDayRuleComboBox.addItem(new NamedDescription("+1", "+Un Día Despúes al Último del Periodo", false));
		paymentDayRuleComboBox.addItem(new NamedDescription("0", "Último Día del Periodo", false));
		paymentDayRuleComboBox.addItem(new NamedDescription("-1", "-Un Día Antes al Último del Periodo", false));
		paymentDayRuleComboBox.addItem(new NamedDescription("-2", "-Dos Días Antes al Último del Periodo", false));
		valuesPanel = new JPanel(new MigLayout("insets 0", "[][250!][]"));
		valuesPanel.add(GuiUtils.createSimpleLabel("<html><font color=red>¡ATENCION!</font>, cualquier valor aquí sobreescribirá los valores globales</html>"), "span, wrap 10");
		valuesPanel.add(GuiUtils.createSimpleLabel("Indique los valores predeterminados para la generación de los CFDI's"), "span, wrap");
		valuesPanel.add(GuiUtils.createSimpleLabel("Serie"));
		valuesPanel.add(serieField, "growx, wrap");
		valuesPanel.add(desglosarCheckBox, "span 2, growx, wrap");
		valuesPanel.add(noDescontarCheckBox, "span 2, growx, wrap");
		valuesPanel.add(descansosCheckBox, "span 2, growx, wrap 15");
		valuesPanel.add(GuiUtils.createSimpleLabel("Indique la regla para el dia de pago predeterminado al hacer los cálculos ordinarios de nómina"), "span, wrap");
		valuesPanel.add(paymentDayRuleComboBox, "spanx 2, growx, wrap 15");
		valuesPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveDefaultsAction(this))), "skip 1, align r");
		return valuesButton;
	}

	/**
	 * Builds the Periods card and returns its toggle. The combos start with no selection and their
	 * listeners are attached last, so building them fires no listener; setPeriodsEnabled later
	 * picks a periodicity and a year.
	 */
	protected JToggleButton addRetentionTax() {
		periodsButton = new JToggleButton("Periodos");
		periodicityComboBox = new ActionEventDisableableComboBox(false);
		yearComboBox = new ActionEventDisableableComboBox(false);
		periodsTable = new PojoTable(PeriodoNominaDto.class, new PojoColumn[] {
				new DefaultPojoColumn("periodo", "Periodo", "Número de periodo"),
				new DefaultPojoColumn("inicio", "Inicio", "Fecha de inicio del periodo", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
				new DefaultPojoColumn("termino", "Término", "Fecha de término del periodo", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
				new DefaultPojoColumn("mesString", "Mes", "Mes al que pertenece el periodo"),
				new DefaultPojoColumn("bimestre", "Bimestre", "Bimestre al que pertenece el periodo")
		}, false, true);
		// Sorting stays disabled so rows keep the ascending period order of the query, which
		// addDefaultTransferTax and editTax rely on when they treat the last row as the latest
		// period.
		periodsTable.setSortingType(PojoTable.SORTING_DISABLED);
		periodsTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
		periodicityComboBox.addItem("Semanal");
		periodicityComboBox.addItem("Decenal");
		periodicityComboBox.addItem("Catorcenal");
		periodicityComboBox.addItem("Quincenal");
		periodicityComboBox.addItem("Mensual");
		periodicityComboBox.setSelectedItem(null);
		// Offers the years 2014 through 2030, 17 entries; setPeriodsEnabled tries to preselect the
		// current calendar year.
		for (int i = 2014; i <= 2030; i++) {
			yearComboBox.addItem(i);
		}
		yearComboBox.setSelectedItem(null);
		periodsPanel = new JPanel(new MigLayout("insets 0", "[][100!][100!][][]10[]10[][]", "[][][grow,fill]"));
		periodsPanel.add(GuiUtils.createSimpleLabel("<html><font color=red>¡ATENCION!</font>, si genera algún rango de periodos aquí sobreescribira a los globales</html>"), "span, wrap");
		periodsPanel.add(GuiUtils.createSimpleLabel("Seleccione la periodicidad y el año:"));
		periodsPanel.add(periodicityComboBox, "growx");
		periodsPanel.add(yearComboBox, "growx");
		periodsPanel.add(GuiUtils.createButton(new CreateAllPeriodsAction(this)), "gapleft 10");
		periodsPanel.add(GuiUtils.createButton(new DeleteAllPeriodsAction(this)));
		periodsPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		periodsPanel.add(GuiUtils.createButton(new AddNextPeriodAction(this)));
		periodsPanel.add(GuiUtils.createButton(new DeleteLastPeriodAction(this)), "wrap");
		periodsPanel.add(new JScrollPane(periodsTable), " span, grow");
		periodicityComboBox.addActionListener(new PrintListener(this));
		yearComboBox.addActionListener(new PrintListener(this));
		return periodsButton;
	}

	/*
	 * __290__ = Serie
	 * __295__ = Desglosar dia 7 para quincenales
	 * __296__ = No descontar faltas ni incapacidades en conceptos de previsión social en efectivo
	 * __289__ = Incluir descansos y festivos trabajados en conceptos de previsión social en efectivo
	 * __288__ = Regla para el dia de pago predeterminado
	 */

	@Override
	protected void onCheckBoxChanged() {
		// When the checkbox is selected, looks for a Nómina tax whose siglas is ISR and whose tipo
		// is Retension, both compared exactly, and saves one with a zero percentage at position 1
		// if none is found.
		if (isCheckBoxSelected()) {
			// Asegura que exista el impuesto de retención ISR
			List<ImpuestoDto> list = getCatalogoDao().listImpuestosPorClave("Nómina");
			boolean found = false;
			for (ImpuestoDto i : list) {
				if ("ISR".equals(i.getSiglas()) && "Retension".equals(i.getTipo())) {
					found = true;
					break;
				}
			}
			if (found == false) {
				ImpuestoDto i = new ImpuestoDto();
				i.setCategoria("Nómina");
				i.setNombreUnico(CfdiReportUtils.taxDisplayName("Retension", "ISR", (BigDecimal) null));
				i.setSiglas("ISR");
				i.setDescripcion("IMPUESTO SOBRE LA RENTA");
				i.setPosicion(1);
				i.setPorcentaje(NumericUtils.ZERO);
				i.setTipo("Retension");
				i.setLocal(false);
				i.setPredeterminadoEnPartidas(false);
				getRecordService().saveImpuesto(i);
			}
		}
		// Runs whether or not the box is selected, and only after any missing ISR tax has been
		// saved.
		super.onCheckBoxChanged();
	}

	@Override
	protected void showSelectedCard() {
		// Shows the card of the first selected toggle in the order Values, Periods, folios,
		// nómina, asimilables, finiquito; when none of those six is selected, the aguinaldo card
		// is shown.
		if (getSession().getLicencia().isNomina()) {
			if (valuesButton.isSelected()) {
				((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "valoresPanel");
			} else if (periodsButton.isSelected()) {
				((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "periodosPanel");
			} else if (getFoliosToggle().isSelected()) {
				((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "folios_panel");
			} else if (nominaFormulas.getToggleButton().isSelected()) {
				((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "nominaFormulasPanel");
			} else if (asimilablesFormulas.getToggleButton().isSelected()) {
				((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "asimilablesFormulasPanel");
			} else if (finiquitoFormulas.getToggleButton().isSelected()) {
				((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "finiquitoFormulasPanel");
			} else {
				((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "aguinaldoFormulasPanel");
			}
		} else {
			((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "folios_panel");
		}
	}

	@Override
	protected void updateState() {
		// Payroll controls are refreshed before super.updateState, and only under a payroll
		// license, because their fields are null without one.
		boolean enabled = isCheckBoxSelected();
		if (getSession().getLicencia().isNomina()) {
			loadValues(enabled);
			setPeriodsEnabled(enabled);
			setFormulaButtonsEnabled(enabled);
		}
		super.updateState();
	}

	/**
	 * Enables or disables the Values controls and either loads them from the catalog or resets
	 * them. The stored rule under __288__ is trimmed first: null or blank selects index 0, "+2"
	 * index 1, "+1" index 2, "0" index 3, "-1" index 4, and any other text, "-2" included, index
	 * 5.
	 */
	private void loadValues(boolean enabled) {
		valuesButton.setEnabled(enabled);
		serieField.setEnabled(enabled);
		desglosarCheckBox.setEnabled(enabled);
		noDescontarCheckBox.setEnabled(enabled);
		descansosCheckBox.setEnabled(enabled);
		paymentDayRuleComboBox.setEnabled(enabled);
		if (enabled) {
			serieField.setText(getCatalogoDao().nombrePorClave("__290__"));
			desglosarCheckBox.setSelected(getCatalogoDao().existePorClave("__295__"));
			noDescontarCheckBox.setSelected(getCatalogoDao().existePorClave("__296__"));
			descansosCheckBox.setSelected(getCatalogoDao().existePorClave("__289__"));
			String s = StringUtils.trimToEmpty(getCatalogoDao().nombrePorClave("__288__"));
			if (s.length() == 0) {
				paymentDayRuleComboBox.setSelectedIndex(0);
			} else if ("+2".equals(s)) {
				paymentDayRuleComboBox.setSelectedIndex(1);
			} else if ("+1".equals(s)) {
				paymentDayRuleComboBox.setSelectedIndex(2);
			} else if ("0".equals(s)) {
				paymentDayRuleComboBox.setSelectedIndex(3);
			} else if ("-1".equals(s)) {
				paymentDayRuleComboBox.setSelectedIndex(4);
			} else {
				paymentDayRuleComboBox.setSelectedIndex(5);
			}
		} else {
			// On disable the fields are cleared and the rule reset to the global entry, rather
			// than left showing stored values.
			serieField.setText(null);
			desglosarCheckBox.setSelected(false);
			noDescontarCheckBox.setSelected(false);
			descansosCheckBox.setSelected(false);
			paymentDayRuleComboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Writes the Values card to configuration: the serie trimmed, so " A " is saved as "A", the
	 * three flags as booleans, and the rule as the selected item's name, with "" meaning global;
	 * then confirms with a dialog.
	 */
	final void addTransferTax() {
		getRecordService().setConfiguracionTexto("__290__", StringUtils.trimToEmpty(serieField.getText()));
		getRecordService().setConfiguracionBoolean("__295__", desglosarCheckBox.isSelected());
		getRecordService().setConfiguracionBoolean("__296__", noDescontarCheckBox.isSelected());
		getRecordService().setConfiguracionBoolean("__289__", descansosCheckBox.isSelected());
		getRecordService().setConfiguracionTexto("__288__", ((NamedDescription)paymentDayRuleComboBox.getSelectedItem()).getName());
		JOptionPane.showMessageDialog(getParentWindow(), "Los datos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Event delivery on both combos is turned off with setEventEnabled(false) around these
	 * programmatic selections and turned back on in both branches. On enable, an empty periodicity
	 * becomes the first item, an empty year the current year, and the table is reloaded; on
	 * disable both selections are cleared.
	 */
	private void setPeriodsEnabled(boolean enabled) {
		periodsButton.setEnabled(enabled);
		periodicityComboBox.setEnabled(enabled);
		yearComboBox.setEnabled(enabled);
		periodicityComboBox.setEventEnabled(false);
		yearComboBox.setEventEnabled(false);
		if (enabled) {
			if (periodicityComboBox.getSelectedItem() == null) {
				periodicityComboBox.setSelectedIndex(0);
			}
			if (yearComboBox.getSelectedItem() == null) {
				Calendar calendar = DateUtils.getCalendar();
				calendar.setTime(new Date());
				yearComboBox.setSelectedItem(calendar.get(Calendar.YEAR));
			}
			addLocalTax();
		} else {
			periodicityComboBox.setSelectedItem(null);
			yearComboBox.setSelectedItem(null);
		}
		periodicityComboBox.setEventEnabled(true);
		yearComboBox.setEventEnabled(true);
	}

	/**
	 * Loads the periods saved for the selected periodicity and year, ordered by period number, and
	 * replaces the table's data source with them. Both combos need a selection, since the year is
	 * unboxed to int.
	 */
	final void addLocalTax() {
		String periodicidad = (String)periodicityComboBox.getSelectedItem();
		int anio = (int)yearComboBox.getSelectedItem();
		List<PeriodoNominaDto> periodos = getCatalogoDao().findPeriodosNomina(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.periodicidad", periodicidad),
				FilterFactory.eq("e.anio", anio)}), CollectionUtils.toList(new Order[] {Order.asc("e.periodo")}), -1, -1);
		periodsTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(periodos));
	}

	/**
	 * Generates a year of periods for the selected periodicity and year. Existing rows are removed
	 * first after confirmation: setPeriodoRango is called with 0 and the table is emptied. Then,
	 * when the previous year has periods, the user may start from them; otherwise the dialog gets
	 * null start and end dates.
	 */
	final void addIepsTax() {
		String periodicidad = (String)periodicityComboBox.getSelectedItem();
		int anio = (int)yearComboBox.getSelectedItem();
		if (periodsTable.getRowCount() > 0) {
			int option = JOptionPane.showConfirmDialog(getParentWindow(), "La periodicidad ya tiene asignados sus periodos, ¿Desea eliminarlos y continuar?", "Confirmación",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (option != JOptionPane.OK_OPTION) {
				return;
			}
			getRecordService().setPeriodoRango(periodicidad, anio, 0);
			periodsTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(Collections.emptyList()));
		}
		int count = getCatalogoDao().countPeriodosNomina(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.periodicidad", periodicidad),
				FilterFactory.eq("e.anio", anio - 1)}));
		LocalDate inicio = null;
		LocalDate termino = null;
		List<PeriodoNominaDto> periodos = null;
		// Cancel aborts, Yes derives the first period's dates from the previous year, and No keeps
		// them null.
		if (count > 0) {
			int option = JOptionPane.showConfirmDialog(getParentWindow(), "El año anterior ya tiene asignados periodos, ¿Desea continuar a partir de su último?", 
					"Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (option == JOptionPane.CANCEL_OPTION) {
				return;
			}
			if (option == JOptionPane.YES_OPTION) {
				periodos = getCatalogoDao().findPeriodosNomina(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.periodicidad", periodicidad),
						FilterFactory.eq("e.anio", anio - 1)}), CollectionUtils.toList(new Order[] {Order.asc("e.periodo")}), -1, -1);
				PeriodoNominaDto periodo;
				// Semanal y catorcenal siguen tras el último periodo; las demás repiten el primero un año después
				if ("Semanal".equals(periodicidad) || "Catorcenal".equals(periodicidad)) {
					// Example: a previous last period from a Monday to the next Sunday is 6 days
					// between start and end, so the new first period starts the following Monday
					// and ends 6 days later, on Sunday.
					periodo = periodos.get(periodos.size() - 1);
					inicio = periodo.getTermino().plusDays(1);
					termino = inicio.plusDays(ChronoUnit.DAYS.between(periodo.getInicio(), periodo.getTermino()));
				} else {
					// Both dates of the previous year's first period move forward one year, so a
					// period from the 1st to the 15th of January becomes the same days a year
					// later.
					periodo = periodos.get(0);
					inicio = periodo.getInicio().plusYears(1);
					termino = periodo.getTermino().plusYears(1);
				}
			}
		}
		// The dialog saves the periods it produces through savePeriodosNomina; the table is
		// reloaded only when fillDefaultDates returns true.
		if (new PeriodosDialog(getParentWindow(), periodicidad, anio, inicio, termino, periods->getRecordService().savePeriodosNomina(periods)).fillDefaultDates()) {
			addLocalTax();
		}
	}

	/**
	 * Removes the periods of the selected periodicity and year after confirmation. Confirmation
	 * comes before the empty check, so an empty table still shows the dialog and then does
	 * nothing.
	 */
	final void addOtherTax() {
		int option = JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar los periodos?", "Confirmación",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (option != JOptionPane.OK_OPTION) {
			return;
		}
		if (periodsTable.getRowCount() == 0) {
			return;
		}
		String periodicidad = (String)periodicityComboBox.getSelectedItem();
		int anio = (int)yearComboBox.getSelectedItem();
		getRecordService().setPeriodoRango(periodicidad, anio, 0);
		periodsTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(Collections.emptyList()));
	}

	/**
	 * Opens PayrollPeriodDialog on the last table row, the latest period, saving its result
	 * through savePeriodosNomina and reloading the table when edit returns true. An empty table
	 * throws, telling the user to create the year's periods first.
	 */
	final void addDefaultTransferTax() {
		if (periodsTable.getRowCount() == 0) {
			throw new RuntimeException("Debe crear primero todos los periodos del año");
		}
		PeriodoNominaDto periodo = (PeriodoNominaDto) periodsTable.getPojoModel().getPojo(periodsTable.getRowCount() - 1);
		if (new PayrollPeriodDialog(getParentWindow(), periods->getRecordService().savePeriodosNomina(periods)).edit(periodo)) {
			addLocalTax();
		}
	}

	/**
	 * Drops the latest period: calls setPeriodoRango with that period's own periodicity, year and
	 * number, then removes the last table row locally without querying again. Each call removes
	 * one more row from the end; an empty table throws.
	 */
	final void editTax() {
		if (periodsTable.getRowCount() == 0) {
			throw new RuntimeException("Debe crear primero todos los periodos del año");
		}
		PeriodoNominaDto periodo = (PeriodoNominaDto) periodsTable.getPojoModel().getPojo(periodsTable.getRowCount() - 1);
		getRecordService().setPeriodoRango(periodo.getPeriodicidad(), periodo.getAnio(), periodo.getPeriodo());
		periodsTable.getPojoModel().deletePojo( periodsTable.getRowCount() - 1 );
	}

	/**
	 * The formula toggles follow the checkbox the same way as the Values and Periods toggles.
	 */
	private void setFormulaButtonsEnabled(boolean enabled) {
		nominaFormulas.getToggleButton().setEnabled(enabled);
		asimilablesFormulas.getToggleButton().setEnabled(enabled);
		finiquitoFormulas.getToggleButton().setEnabled(enabled);
		aguinaldoFormulas.getToggleButton().setEnabled(enabled);
	}
	
}
