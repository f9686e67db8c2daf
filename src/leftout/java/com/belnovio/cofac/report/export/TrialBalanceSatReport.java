/*
 * Builds a Swing options panel for a trial balance grouped by SAT code, then turns the chosen
 * year, period type, months, level and movement filter into a parameter map for
 * JasperReportService. createPanel creates and lays out the controls and attaches listeners. It
 * then calls updateRangeControls and populateMonthTo so the starting state matches the defaults.
 * The "to" month list depends on the "from" selection. updateEnabledState ties every control to
 * whether the context has a company. runReport reads the controls when it is called, so
 * createPanel must have run first.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.cofac.reporting.definitions.ContabilidadReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for the trial balance that uses the SAT grouping code. It collects the year, the period
 * type, the level and the movement filter for the report.
 */
public class TrialBalanceSatReport extends ReportPanelBase {
  /**
   * Holds the three period radios so that selecting one clears the others; the selected radio
   * decides tipoPol in runReport.
   */
  ButtonGroup periodTypeGroup;
  JRadioButton monthRangeRadio;
  JRadioButton yearEndRadio;
  JRadioButton fullYearRadio;
  /**
   * Holds boxed int years, which runReport reads back through Number; the level and movement
   * combos hold NamedObject items whose ids become report parameters.
   */
  JComboBox yearCombo;
  JComboBox monthFromCombo;
  JComboBox monthToCombo;
  JComboBox levelCombo;
  JComboBox movementTypeCombo;

  @Override
  public String getTitle() {
    return "Reportes » SAT Balanza de Comprobación";
  }

  @Override
  public String getDescription() {
    return "Generar el reporte de la balanza de comprobación utilizando el código agrupador del "
        + "SAT";
  }

  @Override
  protected JComponent createPanel() {
    // Inicializar los controles
    this.periodTypeGroup = new ButtonGroup();
    this.monthRangeRadio = GuiUtils.createRadioButton("Rango de Meses");
    this.yearEndRadio = GuiUtils.createRadioButton("Fin del Ejercicio");
    this.fullYearRadio = GuiUtils.createRadioButton("Del Ejercicio");

    this.yearCombo = GuiUtils.createAutocompletionComboBox();
    this.monthFromCombo = GuiUtils.createAutocompletionComboBox();
    this.monthToCombo = GuiUtils.createAutocompletionComboBox();
    this.levelCombo = GuiUtils.createComboBox();
    this.movementTypeCombo = GuiUtils.createComboBox();

    Calendar calendar = DateUtils.getCalendar();
    calendar.setTime(new Date());
    // The years offered run from 2014 to the current year, and the latest year is preselected.
    int startYear = 2014;
    // With a current year of startYear + 3, the loop adds four entries and index 3, the latest
    // year, is selected.
    int endYear = calendar.get(Calendar.YEAR);
    for (int year = startYear; year <= endYear; year++) {
      this.yearCombo.addItem(year);
    }
    this.yearCombo.setSelectedIndex(this.yearCombo.getItemCount() - 1);

    // populateMonthTo uses the selected index of this combo as its starting month index.
    MonthNames.fill(this.monthFromCombo);
    this.monthFromCombo.setSelectedIndex(0);

    // Level ids go out as aNivel; no explicit selection is made here, so the first item added
    // stays selected.
    this.levelCombo.addItem(new NamedObject(1, "Todas"));
    this.levelCombo.addItem(new NamedObject(2, "Cuentas de Mayor"));

    this.movementTypeCombo.addItem(new NamedObject(1, "Todas"));
    this.movementTypeCombo.addItem(new NamedObject(2, "Con movimientos"));
    this.movementTypeCombo.addItem(new NamedObject(3, "Saldo actual no igual a cero"));
    this.movementTypeCombo.addItem(new NamedObject(4, "Movimientos y saldo no cero"));
    this.movementTypeCombo.addItem(new NamedObject(5, "Movimientos o saldo no cero"));
    // Index 4 preselects "Movimientos o saldo no cero", whose id is 5.
    this.movementTypeCombo.setSelectedIndex(4);

    // Fin
    JPanel panel =
        new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
    panel.add(
        DefaultComponentFactory.getInstance()
            .createSeparator("Indique las opciones para la generación del reporte"),
        "span, width 100%, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Ejercicio"), "align right");
    panel.add(this.yearCombo, "gapleft 10, growx, wrap");
    panel.add(this.monthRangeRadio, "align right");
    panel.add(this.monthFromCombo, "gapleft 10, growx");
    panel.add(this.monthToCombo, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel());
    panel.add(this.yearEndRadio, "gapleft 10");
    panel.add(this.fullYearRadio, "wrap");
    panel.add(GuiUtils.createSimpleLabel("Nivel Hasta"), "align right");
    panel.add(this.levelCombo, "gapleft 10, span 2, growx, wrap");
    panel.add(
        GuiUtils.createSimpleLabel("Tipo de Movimiento"), "align right");
    panel.add(this.movementTypeCombo, "gapleft 10, span 2, growx, wrap 30px");
    // The report button spans three columns, right aligned, and its action receives this panel.
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new TrialBalanceReportAction(this))), "span 3, align right");

    // Configurar los eventos
    JsonExtrasHelper listener = new JsonExtrasHelper(this);
    // The radios must be in the group before one is selected, so exactly one stays selected.
    this.periodTypeGroup.add(this.monthRangeRadio);
    this.periodTypeGroup.add(this.yearEndRadio);
    this.periodTypeGroup.add(this.fullYearRadio);
    this.monthRangeRadio.setSelected(true);
    // All three radios share one listener instance, while the "from" month combo gets its own
    // listener.
    this.monthRangeRadio.addActionListener(listener);
    this.yearEndRadio.addActionListener(listener);
    this.fullYearRadio.addActionListener(listener);
    this.monthFromCombo.addActionListener(new MonthFromChangeListener(this));

    // Inicializar el estado
    this.updateRangeControls();
    this.populateMonthTo();
    return panel;
  }

  /**
   * The months matter only for a month range, because runReport leaves them at 0 for the other
   * period types.
   */
  final void updateRangeControls() {
    this.monthFromCombo.setEnabled(this.monthRangeRadio.isSelected());
    this.monthToCombo.setEnabled(this.monthRangeRadio.isSelected());
  }

  /**
   * The "to" choices start at the selected "from" month, so the range can never run backwards.
   * Their ids are 0-based month indexes up to 11, and the first entry (to = from) is preselected.
   */
  final void populateMonthTo() {
    // Clearing first keeps entries from an earlier "from" choice out of the list; for "from" index
    // 2, the loop adds ids 2 through 11, ten entries.
    this.monthToCombo.removeAllItems();
    int from = this.monthFromCombo.getSelectedIndex();
    for (int index = from; index <= 11; index++) {
      this.monthToCombo.addItem(new NamedObject(index, MonthNames.getName(index)));
    }
    this.monthToCombo.setSelectedIndex(0);
  }

  @Override
  protected void updateEnabledState() {
    // Each control follows company presence, and the month combos are set from it directly, not
    // from the radio state.
    this.yearCombo.setEnabled(getContext().hasCompany());
    this.monthRangeRadio.setEnabled(getContext().hasCompany());
    this.yearEndRadio.setEnabled(getContext().hasCompany());
    this.fullYearRadio.setEnabled(getContext().hasCompany());
    this.monthFromCombo.setEnabled(getContext().hasCompany());
    this.monthToCombo.setEnabled(getContext().hasCompany());
    this.levelCombo.setEnabled(getContext().hasCompany());
    this.movementTypeCombo.setEnabled(getContext().hasCompany());
  }

  /**
   * tipoPol: 1 = month range, 2 = year end, 3 = whole year. The month parameters stay 0 unless the
   * month range is chosen.
   */
  private void runReport(ActionEvent e) {
    // The cast goes through Number because the year items are boxed ints.
    int ejercicio = ((Number) this.yearCombo.getSelectedItem()).intValue();
    int mesDesde = 0;
    int mesHasta = 0;
    int tipoPol = 0;
    // Radios are checked in order; when neither of the first two is selected, the whole year (3)
    // is used.
    if (this.monthRangeRadio.isSelected()) {
      tipoPol = 1;
      NamedObject from = (NamedObject) this.monthFromCombo.getSelectedItem();
      mesDesde = from.getId();
      // The "from" variable is reused to read the "to" entry, whose id is a 0-based month index.
      from = (NamedObject) this.monthToCombo.getSelectedItem();
      mesHasta = from.getId();
    } else if (this.yearEndRadio.isSelected()) {
      tipoPol = 2;
    } else {
      tipoPol = 3;
    }

    // For the whole year, level Todas and the default movement filter, the map holds mesDesde 0,
    // mesHasta 0, tipoPol 3, aNivel 1 and tipoMov 5.
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("reporte", "BalanzaComprobacionSat");
    parameters.put("ejercicio", ejercicio);
    parameters.put("mesDesde", mesDesde);
    parameters.put("mesHasta", mesHasta);
    parameters.put("tipoPol", tipoPol);
    parameters.put("aNivel", ((NamedObject) this.levelCombo.getSelectedItem()).getId());
    parameters.put("tipoMov", ((NamedObject) this.movementTypeCombo.getSelectedItem()).getId());
    // The parameter map is passed with ContabilidadReport.class, and "reporte" names
    // BalanzaComprobacionSat.
    this.getService(JasperReportService.class)
        .showAwt(ContabilidadReport.class, parameters);
  }
}
