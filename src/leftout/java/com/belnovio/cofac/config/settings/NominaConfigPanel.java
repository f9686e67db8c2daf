/*
 * Extends the stamping settings panel with payroll sections. A Valores card edits a default serie
 * and a checkbox flag stored as properties. A Periodos card lists, generates, extends and trims
 * stored payroll periods for one periodicity and year. Four FormulaPanel cards cover the remaining
 * sections. buildToggleRow builds each card and toggle button and registers them through
 * addCardToggle, and showSelectedCard maps the selected toggle back to its card name. Without a
 * full license only the folios card exists. buildToggleRow, selectDefaultToggle, showSelectedCard
 * and refreshStampControls check the license before touching the other sections.
 * refreshStampControls enables or clears those sections from the stamp checkbox before the base
 * class refreshes its own controls.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.cofac.services.CfdiServices;
import com.belnovio.cofac.settings.formulas.FormulaPanel;
import com.belnovio.cofac.settings.formulas.FormulaType;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.settings.dialogs.AddPeriodoDialog;
import com.belnovio.cofac.settings.dialogs.PeriodsDialog;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class NominaConfigPanel extends StampingConfigPanel {

    /**
     * Valores card and its controls, all created by nextTaxPosition; they stay null unless the
     * license is full.
     */
    JPanel valoresPanel;
    JToggleButton valoresButton;
    JTextField serieField;
    JCheckBox desglosarDia7CheckBox;
    /**
     * Periodos card, its two selection combos and the period table, all created by addTaxRate;
     * they stay null unless the license is full.
     */
    JPanel periodosPanel;
    JToggleButton periodosButton;
    ActionEventDisableableComboBox periodicidadCombo;
    ActionEventDisableableComboBox anioCombo;
    PojoTable periodosTable;
    /**
     * One panel per FormulaType, created in buildToggleRow only for a full license. Any code that
     * dereferences them must sit behind the same license check.
     */
    FormulaPanel nominaFormula;
    FormulaPanel asimilablesFormula;
    FormulaPanel finiquitoFormula;
    FormulaPanel aguinaldoFormula;

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    protected String getTaxSectionTitle() {
        return "Configuraciones para la Generación de Recibos de Nóminas";
    }

    @Override
    protected String getCheckBoxLabel() {
        return "Genero CFDI de Nóminas";
    }

    @Override
    protected String getCategory() {
        return "__0206__";
    }

    @Override
    protected String getStamperKey() {
        return "__0226__";
    }

    @Override
    protected String getDocumentType() {
        return "Nómina";
    }

    @Override
    protected JPanel buildToggleRow(JPanel buttonsPanel) {
        // Java evaluates arguments left to right, so nextTaxPosition builds valoresPanel before
        // the field is read as the second argument. The same holds for addTaxRate and
        // periodosPanel, and for createFoliosPanel and getFoliosPanel.
        if (this.getSession().getLicenseInfo().isFullLicense()) {
            this.addCardToggle(this.nextTaxPosition(), this.valoresPanel, "valoresPanel");
            this.addCardToggle(this.addTaxRate(), this.periodosPanel, "periodosPanel");
        }
        this.addCardToggle(this.createFoliosPanel(), this.getFoliosPanel(), "folios_panel");
        if (this.getSession().getLicenseInfo().isFullLicense()) {
            final CfdiServices cfdiServices = this.getCfdiServices();
            final LicenseInfo licenseInfo = this.getSession().getLicenseInfo();
            // Both lambdas pass property reads and writes straight through to the read and write
            // services. All four formula panels share them, so each panel persists through the
            // same property store as the rest of this screen.
            final Function<String, String> propertySupplier = (s) -> this.getReadService().getProperty(s);
            final BiConsumer<String, String> propertyConsumer = (s, t) -> this.getWriteService().setProperty(s, t);
            this.nominaFormula = new FormulaPanel(null, propertySupplier, propertyConsumer, this.getParentFrame(), "Fórmula de Nómina", FormulaType.NOMINA, cfdiServices, licenseInfo);
            this.asimilablesFormula = new FormulaPanel(null, propertySupplier, propertyConsumer, this.getParentFrame(), "Fórmula de Asimilables", FormulaType.ASIMILABLES, cfdiServices, licenseInfo);
            this.finiquitoFormula = new FormulaPanel(null, propertySupplier, propertyConsumer, this.getParentFrame(), "Fórmula de Finiquito", FormulaType.FINIQUITO, cfdiServices, licenseInfo);
            this.aguinaldoFormula = new FormulaPanel(null, propertySupplier, propertyConsumer, this.getParentFrame(), "Fórmula de Aguinaldo", FormulaType.AGUINALDO, cfdiServices, licenseInfo);
            this.addCardToggle(this.nominaFormula.getToggleButton(), this.nominaFormula, "nominaFormulasPanel");
            this.addCardToggle(this.asimilablesFormula.getToggleButton(), this.asimilablesFormula, "asimilablesFormulasPanel");
            this.addCardToggle(this.finiquitoFormula.getToggleButton(), this.finiquitoFormula, "finiquitoFormulasPanel");
            this.addCardToggle(this.aguinaldoFormula.getToggleButton(), this.aguinaldoFormula, "aguinaldoFormulasPanel");
        }
        // A caller may pass its own buttons panel. Otherwise a new one is made, and BoxLayout axis
        // 0 (X_AXIS) lays the toggles out in a single horizontal row.
        if (buttonsPanel == null) {
            buttonsPanel = new JPanel();
            buttonsPanel.setLayout(new BoxLayout(buttonsPanel, 0));
        }
        // Buttons are added in the same order as the cards above, separated by 10-pixel struts.
        // With a full license the row reads Valores, Periodos, folios, then the four formula
        // toggles. Otherwise only the folios toggle appears.
        if (this.getSession().getLicenseInfo().isFullLicense()) {
            buttonsPanel.add(this.valoresButton);
            buttonsPanel.add(Box.createHorizontalStrut(10));
            buttonsPanel.add(this.periodosButton);
            buttonsPanel.add(Box.createHorizontalStrut(10));
        }
        buttonsPanel.add(this.getFoliosToggle());
        if (this.getSession().getLicenseInfo().isFullLicense()) {
            buttonsPanel.add(Box.createHorizontalStrut(10));
            buttonsPanel.add(this.nominaFormula.getToggleButton());
            buttonsPanel.add(Box.createHorizontalStrut(10));
            buttonsPanel.add(this.asimilablesFormula.getToggleButton());
            buttonsPanel.add(Box.createHorizontalStrut(10));
            buttonsPanel.add(this.finiquitoFormula.getToggleButton());
            buttonsPanel.add(Box.createHorizontalStrut(10));
            buttonsPanel.add(this.aguinaldoFormula.getToggleButton());
        }
        return buttonsPanel;
    }

    @Override
    protected void selectDefaultToggle() {
        // valoresButton is built only under a full license, so the other branch must fall back to
        // the folios toggle, which always exists.
        if (this.getSession().getLicenseInfo().isFullLicense()) {
            this.setDefaultToggle(this.valoresButton);
        }
        else {
            this.setDefaultToggle(this.getFoliosToggle());
        }
    }

    /**
     * Builds the Valores card and returns its toggle. The MigLayout column spec "[][250!][]" fixes
     * the middle column at 250 pixels, which holds the serie field. The save button is placed by
     * skipping one column and aligning right. The fields start empty and are filled by
     * setValoresEnabled.
     */
    protected JToggleButton nextTaxPosition() {
        this.valoresButton = new JToggleButton("Valores");
        this.serieField = GuiUtils.createTextField();
        this.desglosarDia7CheckBox = GuiUtils.createCheckBox("Desglosar Dia 7 para Quincenales");
        (this.valoresPanel = new JPanel(new MigLayout("insets 0", "[][250!][]"))).add(GuiUtils.createSimpleLabel("<html><font color=red>¡ATENCION!</font>, cualquier valor aquí sobreescribirá los valores globales</html>"), "span, wrap 10");
        this.valoresPanel.add(GuiUtils.createSimpleLabel("Indique los valores predeterminados para la generación de los CFDI's"), "span, wrap");
        this.valoresPanel.add(GuiUtils.createSimpleLabel("Serie"));
        this.valoresPanel.add(this.serieField, "growx, wrap");
        this.valoresPanel.add(this.desglosarDia7CheckBox, "span 2, growx, wrap");
        this.valoresPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveValoresAction(this))), "skip 1, align r");
        return this.valoresButton;
    }

    /**
     * Builds the Periodos card and returns its toggle. The period table has five read-only
     * columns, and sorting is disabled so rows keep the period order of the query. editTax and
     * addTransferTax rely on that order when they treat the last row as the last period.
     */
    protected JToggleButton addTaxRate() {
        this.periodosButton = new JToggleButton("Periodos");
        this.periodicidadCombo = new ActionEventDisableableComboBox(false);
        this.anioCombo = new ActionEventDisableableComboBox(false);
        (this.periodosTable = new PojoTable(PeriodoNominaDto.class, new PojoColumn[] { new DefaultPojoColumn("periodo", "Periodo", "Número de periodo"), new DefaultPojoColumn("inicio", "Inicio", "Fecha de inicio del periodo", FormatUtils.SimpleDateFormat), new DefaultPojoColumn("termino", "Término", "Fecha de término dell periodo", FormatUtils.SimpleDateFormat), new DefaultPojoColumn("mesString", "Mes", "Mes al que pertenece el periodo"), new DefaultPojoColumn("bimestre", "Bimestre", "Bimestre al que pertenece el periodo") }, false, true)).setSortingType(PojoTable.SORTING_DISABLED);
        this.periodosTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        this.periodicidadCombo.addItem("Semanal");
        this.periodicidadCombo.addItem("Decenal");
        this.periodicidadCombo.addItem("Catorcenal");
        this.periodicidadCombo.addItem("Quincenal");
        this.periodicidadCombo.addItem("Mensual");
        // Both combos start with no selection; setPeriodosEnabled later picks the first
        // periodicity and the current year.
        this.periodicidadCombo.setSelectedItem(null);
        // Adds the years 2014 through 2030 inclusive, 17 Integer items. An Integer is what
        // addTaxAmount unboxes from the selection.
        for (int year = 2014; year <= 2030; ++year) {
            this.anioCombo.addItem(year);
        }
        this.anioCombo.setSelectedItem(null);
        (this.periodosPanel = new JPanel(new MigLayout("insets 0", "[][100!][100!][][]10[]10[][]", "[][][grow,fill]"))).add(GuiUtils.createSimpleLabel("<html><font color=red>¡ATENCION!</font>, si genera algún rango de periodos aquí sobreescribira a los globales</html>"), "span, wrap");
        this.periodosPanel.add(GuiUtils.createSimpleLabel("Seleccione la periodicidad y el año:"));
        this.periodosPanel.add(this.periodicidadCombo, "growx");
        this.periodosPanel.add(this.anioCombo, "growx");
        this.periodosPanel.add(GuiUtils.createButton(new GeneratePeriodosAction(this)), "gapleft 10");
        this.periodosPanel.add(GuiUtils.createButton(new DeletePeriodosAction(this)));
        this.periodosPanel.add(new JSeparator(1), "growy");
        this.periodosPanel.add(GuiUtils.createButton(new AddPeriodoAction(this)));
        this.periodosPanel.add(GuiUtils.createButton(new RemoveLastPeriodoAction(this)), "wrap");
        this.periodosPanel.add(new JScrollPane(this.periodosTable), " span, grow");
        // The listeners are registered only after the items are added and the selection is
        // cleared, so none of this setup reaches them.
        this.periodicidadCombo.addActionListener(new PeriodicidadComboListener(this));
        this.anioCombo.addActionListener(new AnioComboListener(this));
        return this.periodosButton;
    }

    @Override
    protected void onStampCheckChanged() {
        // Only turning stamping on adds the tax. Turning it off leaves existing taxes untouched.
        if (this.isStampEnabled()) {
            // Payroll stamping needs the ISR retention tax; create it when missing
            final List<ImpuestoDto> taxes = this.getReadService().getImpuestos("Nómina");
            boolean found = false;
            for (final ImpuestoDto tax : taxes) {
                // A match needs both siglas "ISR" and tipo "Retension" exactly. An ISR tax of any
                // other tipo does not count, so a second entry would be created.
                if ("ISR".equals(tax.getSiglas()) && "Retension".equals(tax.getTipo())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                final ImpuestoDto tax2 = new ImpuestoDto();
                tax2.setCategoria("Nómina");
                tax2.setNombreUnico("ISR RET");
                tax2.setSiglas("ISR");
                tax2.setDescripcion("IMPUESTO SOBRE LA RENTA");
                tax2.setPosicion(1);
                tax2.setPorcentaje(NumericUtils.ZERO);
                tax2.setTipo("Retension");
                tax2.setLocal(false);
                tax2.setPredeterminadoEnPartidas(false);
                this.getWriteService().saveImpuesto(tax2);
            }
        }
        // The tax is saved before the base class handles the change, so anything it reads
        // afterwards already sees the ISR retention.
        super.onStampCheckChanged();
    }

    @Override
    protected void showSelectedCard() {
        if (this.getSession().getLicenseInfo().isFullLicense()) {
            // The first selected toggle in this order wins. If none of the first six is selected,
            // the aguinaldo card is shown by default.
            if (this.valoresButton.isSelected()) {
                ((CardLayout)this.getCardPanel().getLayout()).show(this.getCardPanel(), "valoresPanel");
            }
            else if (this.periodosButton.isSelected()) {
                ((CardLayout)this.getCardPanel().getLayout()).show(this.getCardPanel(), "periodosPanel");
            }
            else if (this.getFoliosToggle().isSelected()) {
                ((CardLayout)this.getCardPanel().getLayout()).show(this.getCardPanel(), "folios_panel");
            }
            else if (this.nominaFormula.getToggleButton().isSelected()) {
                ((CardLayout)this.getCardPanel().getLayout()).show(this.getCardPanel(), "nominaFormulasPanel");
            }
            else if (this.asimilablesFormula.getToggleButton().isSelected()) {
                ((CardLayout)this.getCardPanel().getLayout()).show(this.getCardPanel(), "asimilablesFormulasPanel");
            }
            else if (this.finiquitoFormula.getToggleButton().isSelected()) {
                ((CardLayout)this.getCardPanel().getLayout()).show(this.getCardPanel(), "finiquitoFormulasPanel");
            }
            else {
                ((CardLayout)this.getCardPanel().getLayout()).show(this.getCardPanel(), "aguinaldoFormulasPanel");
            }
        }
        else {
            ((CardLayout)this.getCardPanel().getLayout()).show(this.getCardPanel(), "folios_panel");
        }
    }

    @Override
    protected void refreshStampControls() {
        // The per-section setters run before super.refreshStampControls, and only under a full
        // license, because their components exist only then.
        final boolean enabled = this.isStampEnabled();
        if (this.getSession().getLicenseInfo().isFullLicense()) {
            this.setValoresEnabled(enabled);
            this.setPeriodosEnabled(enabled);
            this.setFormulasEnabled(enabled);
        }
        super.refreshStampControls();
    }

    private void setValoresEnabled(final boolean enabled) {
        this.valoresButton.setEnabled(enabled);
        this.serieField.setEnabled(enabled);
        this.desglosarDia7CheckBox.setEnabled(enabled);
        // Enabling reloads both controls from the stored properties. Disabling only clears the
        // display and writes nothing, so the stored values survive until addTaxRange saves.
        if (enabled) {
            this.serieField.setText(this.getReadService().getProperty("__290__"));
            this.desglosarDia7CheckBox.setSelected(this.getReadService().getBooleanProperty("__295__"));
        }
        else {
            this.serieField.setText(null);
            this.desglosarDia7CheckBox.setSelected(false);
        }
    }

    /**
     * Saves the Valores card. A null or blank serie is stored as an empty string after trimming.
     * Message type 1 is INFORMATION_MESSAGE.
     */
    final void addTaxRange() {
        this.getWriteService().setProperty("__290__", StringUtils.trimToEmpty(this.serieField.getText()));
        this.getWriteService().setBooleanProperty("__295__", this.desglosarDia7CheckBox.isSelected());
        JOptionPane.showMessageDialog(this.getParentFrame(), "Los datos han sido guardados", "Información", 1);
    }

    private void setPeriodosEnabled(final boolean enabled) {
        this.periodosButton.setEnabled(enabled);
        this.periodicidadCombo.setEnabled(enabled);
        this.anioCombo.setEnabled(enabled);
        // Events are switched off while the selections change programmatically. They are switched
        // back on at the end of both branches.
        this.periodicidadCombo.setEventEnabled(false);
        this.anioCombo.setEventEnabled(false);
        if (enabled) {
            // Both combos must hold a value before addTaxAmount runs, because it casts and unboxes
            // the selections. A null year would throw there.
            if (this.periodicidadCombo.getSelectedItem() == null) {
                this.periodicidadCombo.setSelectedIndex(0);
            }
            if (this.anioCombo.getSelectedItem() == null) {
                final Calendar calendar = DateUtils.getCalendar();
                calendar.setTime(new Date());
                // calendar.get(1) reads Calendar.YEAR as an autoboxed Integer, matching the
                // Integer items in the year combo.
                this.anioCombo.setSelectedItem(calendar.get(1));
            }
            this.addTaxAmount();
        }
        else {
            this.periodicidadCombo.setSelectedItem(null);
            this.anioCombo.setSelectedItem(null);
        }
        this.periodicidadCombo.setEventEnabled(true);
        this.anioCombo.setEventEnabled(true);
    }

    /**
     * Reloads the period table from storage for the selected periodicity and year, sorted by
     * period number ascending. It replaces the whole data source, so any row edits are discarded.
     * For example, Quincenal with 2024 shows only the stored Quincenal periods of 2024.
     */
    final void addTaxAmount() {
        final String periodicidad = (String)this.periodicidadCombo.getSelectedItem();
        final int anio = (int)this.anioCombo.getSelectedItem();
        final List<PeriodoNominaDto> periodos = this.getReadService().getPeriodosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicidad), FilterFactory.eq("e.anio", anio)), Order.toList(Order.asc("e.periodo")), -1, -1);
        this.periodosTable.getPojoModel().setDataSource(new LocalListPojoDataSource<PeriodoNominaDto>(periodos));
    }

    final void addTaxOther() {
        final String periocidad = (String)this.periodicidadCombo.getSelectedItem();
        final int anio = (int)this.anioCombo.getSelectedItem();
        // Regenerating over existing rows needs confirmation. Option type 2 is OK_CANCEL, and
        // anything but 0 (OK) aborts. On OK every period of this periodicity and year is deleted,
        // and the table is emptied before new ones are built.
        if (this.periodosTable.getRowCount() > 0) {
            if (JOptionPane.showConfirmDialog(this.getParentFrame(), "La periodicidad ya tiene asignados sus periodos, ¿Desea eliminarlos y continuar?", "Confirmación", 2, 2) != 0) {
                return;
            }
            this.getWriteService().deletePeriodosNomina(periocidad, anio, 0);
            this.periodosTable.getPojoModel().setDataSource(new LocalListPojoDataSource<PeriodoNominaDto>(Collections.EMPTY_LIST));
        }
        // If the same periodicity has periods in the previous year, the new start can be chained
        // from them. Otherwise inicio and termino stay null for the dialog.
        final int anterior = this.getReadService().countPeriodosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periocidad), FilterFactory.eq("e.anio", anio - 1)));
        Date inicio = null;
        Date termino = null;
        if (anterior > 0) {
            final int rslt = JOptionPane.showConfirmDialog(this.getParentFrame(), "El año anterior ya tiene asignados periodos, ¿Desea continuar a partir de su último?", "Confirmación", 1, 2);
            // The dialog uses YES_NO_CANCEL. A result of 2 (CANCEL) aborts. 0 (YES) derives the
            // dates. 1 (NO) goes on with null dates.
            if (rslt == 2) {
                return;
            }
            if (rslt == 0) {
                // Derive the first period of the new year from the previous year's periods
                final List<PeriodoNominaDto> previos = this.getReadService().getPeriodosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periocidad), FilterFactory.eq("e.anio", anio - 1)), Order.toList(Order.asc("e.periodo")), -1, -1);
                final Calendar calendar = DateUtils.getCalendar();
                // For periodicities other than weekly and fourteen-day ones, the previous year's
                // first period is moved forward one year (Calendar field 1 is YEAR). For example,
                // 2023-01-01..2023-01-15 becomes 2024-01-01..2024-01-15.
                if (!"Semanal".equals(periocidad) && !"Catorcenal".equals(periocidad)) {
                    final PeriodoNominaDto periodo = previos.get(0);
                    calendar.setTime(periodo.getInicio());
                    calendar.add(1, 1);
                    inicio = calendar.getTime();
                    calendar.setTime(periodo.getTermino());
                    calendar.add(1, 1);
                    termino = calendar.getTime();
                }
                else {
                    // Semanal and Catorcenal continue from the last previous period instead.
                    // Calendar field 6 is DAY_OF_YEAR. Say the last period ran Dec 25..Dec 31 and
                    // the helper returns a 6-day difference. Then inicio is Jan 1, and termino is
                    // Jan 1 plus 6, which is Jan 7, so the new period keeps the same length.
                    final PeriodoNominaDto periodo = previos.get(previos.size() - 1);
                    calendar.setTime(periodo.getTermino());
                    calendar.add(6, 1);
                    inicio = calendar.getTime();
                    calendar.add(6, (int)DateUtils.getDatesDifferenceInDays(periodo.getInicio(), periodo.getTermino()));
                    termino = calendar.getTime();
                }
            }
        }
        // The dialog receives a callback that saves the generated list through the write service.
        // The table is reloaded from storage only when fillDates returns true.
        final PeriodsDialog dialog = new PeriodsDialog(this.getParentFrame(), periocidad, anio, inicio, termino, list -> this.getWriteService().savePeriodosNomina(list));
        if (dialog.fillDates()) {
            this.addTaxAmount();
        }
    }

    /**
     * Deletes every stored period for the selected periodicity and year after an OK_CANCEL
     * confirmation. It does nothing when the table is already empty.
     */
    final void addTaxCustom() {
        if (JOptionPane.showConfirmDialog(this.getParentFrame(), "¿Desea eliminar los periodos?", "Confirmación", 2, 2) != 0) {
            return;
        }
        if (this.periodosTable.getRowCount() == 0) {
            return;
        }
        final String periocidad = (String)this.periodicidadCombo.getSelectedItem();
        final int anio = (int)this.anioCombo.getSelectedItem();
        this.getWriteService().deletePeriodosNomina(periocidad, anio, 0);
        this.periodosTable.getPojoModel().setDataSource(new LocalListPojoDataSource<PeriodoNominaDto>(Collections.EMPTY_LIST));
    }

    /**
     * Appends one period after the last row of the table. The table is ordered by period number,
     * so the last row is the highest period. An empty table throws instead, because there is no
     * period to extend.
     */
    final void addTransferTax() {
        if (this.periodosTable.getRowCount() == 0) {
            throw new RuntimeException("Debe crear primero todos los periodos del año");
        }
        final PeriodoNominaDto ultimo = (PeriodoNominaDto)this.periodosTable.getPojoModel().getPojo(this.periodosTable.getRowCount() - 1);
        final AddPeriodoDialog dialog = new AddPeriodoDialog(this.getParentFrame(), list -> this.getWriteService().savePeriodosNomina(list));
        // The dialog saves through the callback. The table is refreshed from storage only when
        // loadPeriodo returns true.
        if (dialog.loadPeriodo(ultimo)) {
            this.addTaxAmount();
        }
    }

    /**
     * Removes only the highest period. An empty table throws, just as in addTransferTax.
     */
    final void editTax() {
        if (this.periodosTable.getRowCount() == 0) {
            throw new RuntimeException("Debe crear primero todos los periodos del año");
        }
        final PeriodoNominaDto ultimo = (PeriodoNominaDto)this.periodosTable.getPojoModel().getPojo(this.periodosTable.getRowCount() - 1);
        // The delete is keyed by the row's own periodicidad, anio and periodo rather than by the
        // combos. The row is then dropped from the model directly, with no reload from storage.
        this.getWriteService().deletePeriodosNomina(ultimo.getPeriodicidad(), ultimo.getAnio(), ultimo.getPeriodo());
        this.periodosTable.getPojoModel().deletePojo(this.periodosTable.getRowCount() - 1);
    }

    /**
     * Only the four toggle buttons are switched. The formula panels' own contents are left as they
     * are.
     */
    private void setFormulasEnabled(final boolean enabled) {
        this.nominaFormula.getToggleButton().setEnabled(enabled);
        this.asimilablesFormula.getToggleButton().setEnabled(enabled);
        this.finiquitoFormula.getToggleButton().setEnabled(enabled);
        this.aguinaldoFormula.getToggleButton().setEnabled(enabled);
    }
}
