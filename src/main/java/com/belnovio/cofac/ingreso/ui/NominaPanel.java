/*
 * Builds and drives the Swing form for a payroll income voucher. It adds a payroll tab, with
 * perception, deduction and incapacity tables plus overtime, payment, balance-compensation and
 * severance fields, beside the comprobante and related-CFDI tabs built by IngresoPanel.
 * reloadCatalogos fills employee-derived fields from the selected receiver, and
 * fillFormFromIngreso restores a stored payroll from the extras map. The add, edit and delete
 * methods change the table models, keep the overtime split and the optional field groups in step
 * with the kinds of perceptions present, and end in recalcularTotal, which pushes the totals into
 * the first partida. onConfirm validates the whole form, builds a NominaDto with a metadata map
 * and saves or updates it through the lookup service.
 */
package com.belnovio.cofac.ingreso.ui;

import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.aux.catalog.DescriptionCatalog.toKey;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.dialogs.AgregarConceptoNominaDialog;
import com.belnovio.cofac.dialogs.DisabilityDialog;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PayrollTypeCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class NominaPanel
        extends IngresoPanel {
    /**
     * Holds toKey strings of PerceptionTypeCatalog2 entries. Selection is matched back by string
     * in reloadCatalogos, fillFormFromIngreso (the "RegimenFiscal" metadata) and onConfirm
     * (catalog.find).
     */
    JComboBox regimenCombo;
    /**
     * Holds toKey strings of ContractTypeCatalog entries. It is selected and read back by string,
     * like the regime combo, and stored as the "TipoContrato" metadata.
     */
    JComboBox contractTypeCombo;
    /**
     * Double-overtime group. The three fields are placed read-only in createContent and become
     * editable only through setOvertimeEnabled or a stored overtime row. onConfirm requires days,
     * hours and amount to be all zero or all positive.
     */
    JTextField doubleOvertimeDays;
    JTextField doubleOvertimeHours;
    BigDecimalTextField doubleOvertimeAmount;
    /**
     * Triple-overtime group, handled the same way as the double group. Its amount plus the double
     * amount must equal the sum of the overtime perceptions when the form is confirmed.
     */
    JTextField tripleOvertimeDays;
    JTextField tripleOvertimeHours;
    BigDecimalTextField tripleOvertimeAmount;
    /**
     * Read-only totals written only by recalcularTotal, from the gravado plus exento of every row
     * in each table.
     */
    BigDecimalTextField totalPerceptions;
    BigDecimalTextField totalDeductions;
    /**
     * Holds the descriptions of the ordinary and extraordinary payroll types. The selected string
     * is saved as the nomina type and reselected by that same string on load.
     */
    JComboBox paymentTypeCombo;
    /**
     * Read-only text filled from the employee record in reloadCatalogos.
     */
    JTextField periodicity;
    /**
     * Disabled picker filled from the employee record. onConfirm uses it as the start date when
     * computing antiguedad in weeks.
     */
    DatePickerField hireDatePicker;
    DatePickerField initialPaymentDatePicker;
    DatePickerField finalPaymentDatePicker;
    DatePickerField paymentDatePicker;
    /**
     * Days paid. onConfirm rejects zero or negative values.
     */
    BigDecimalTextField paidDays;
    /**
     * Enabled only for the salaries regime. It is zeroed for assimilated regimes, and onConfirm
     * requires it to be positive under salaries.
     */
    BigDecimalTextField dailyIntegratedSalary;
    BigDecimalTextField contributionBaseSalary;
    /**
     * Subsidy caused. It is made editable only while an employment-subsidy perception exists, and
     * is saved as the "SubEmpl" metadata.
     */
    BigDecimalTextField causedSubsidy;
    /**
     * Balance-compensation group, live only while a medical-reimbursement perception exists.
     * onConfirm turns it into a CompensacionNominaDto.
     */
    BigDecimalTextField balanceInFavor;
    JTextField compensationYear;
    BigDecimalTextField compensationRemainder;
    /**
     * Severance group, live only while a severance-related perception exists. It is stored as the
     * "Opps*" metadata keys when the severance regime is selected.
     */
    BigDecimalTextField severanceTotalPaid;
    JTextField serviceYears;
    BigDecimalTextField lastMonthlySalary;
    BigDecimalTextField accumulatedIncome;
    BigDecimalTextField nonAccumulatedIncome;
    /**
     * All three tables are backed by local list data sources and have sorting disabled. Selected
     * view rows can therefore be passed straight to the model's getPojo and deletePojo.
     */
    PojoTable perceptionsTable;
    PojoTable deductionsTable;
    PojoTable incapacitiesTable;
    /**
     * Built once at the end of createContent from the merged, clave-sorted payroll concepts, then
     * reused for every add and edit.
     */
    AgregarConceptoNominaDialog perceptionDialog;
    AgregarConceptoNominaDialog deductionDialog;
    DisabilityDialog incapacityDialog;
    /**
     * Tracks whether at least one disability deduction row exists. It is set from the stored
     * deductions on load and otherwise changes in the deduction add and delete paths; each of them
     * also fires the DeduccionIncapacidad property change.
     */
    boolean hasIncapacityDeduction;
    /**
     * Copied from the employee record in reloadCatalogos and reset to null when no receiver is
     * selected. onConfirm writes it into the nomina.
     */
    String employerRegistration;

    /**
     * Passes its own arguments on to IngresoPanel and fills the remaining superclass slots with
     * null or empty lists.
     */
    public NominaPanel(Window parent, CatalogCache catalogCache, IngresoDto ingreso, List<PartidaIngresoDto> partidas, Map<String, Object> extras, List<PersonaDto> personaDtos, List<String> datosTimbrado) {
        super(parent, catalogCache, ingreso, partidas, extras, null, personaDtos, null, null, Collections.emptyList(), datosTimbrado, Collections.emptyList());
    }


    /**
     * Builds the three tables, the payroll fields and their layout, assembles the tab set, locks
     * the fields that start disabled, and finally loads the payroll concepts that feed the two
     * concept dialogs.
     */
    @Override
    protected JComponent createContent() {
        // Perceptions show both gravado and exento columns. The deductions table below shows only
        // importeGravado, because deductions added here always carry a zero exento amount.
        perceptionsTable = new PojoTable(PercepcionDto.class,
                new PojoColumn[] {
                        new DefaultPojoColumn("clave", "Clave", "Clave de la percepción"),
                        new DefaultPojoColumn("descripcion", "Descripción", "Descripción de la percepción"),
                        new DefaultPojoColumn("importeGravado", "Gravado", "Importe Gravado",
                                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                        new DefaultPojoColumn("importeExento", "Exento", "Importe Exento",
                                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
                }, false, false);
        perceptionsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        perceptionsTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        // Sorting stays off so that view row indices equal model indices. The edit and delete
        // methods rely on this when they use selected rows as model positions.
        perceptionsTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane perceptionsPane = new JScrollPane(perceptionsTable);
        // getParent is the scroll pane's viewport only after the table has been wrapped on the
        // previous line, so this call has to come after the JScrollPane is created.
        perceptionsTable.getParent().setBackground(Color.white);
        // An empty list source lets getRowCount, insertPojo and the totals loops work before
        // fillFormFromIngreso replaces it with stored rows.
        perceptionsTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList<>()));
        deductionsTable = new PojoTable(DeduccionDto.class, new PojoColumn[] {
                new DefaultPojoColumn("clave", "Clave", "Clave de la deducción"),
                new DefaultPojoColumn("descripcion", "Descripción", "Descripción de la deducción"),
                new DefaultPojoColumn("importeGravado", "Importe", "Importe",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        }, false, false);
        deductionsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        deductionsTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        deductionsTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane deductionsPane = new JScrollPane(deductionsTable);
        deductionsTable.getParent().setBackground(Color.white);
        deductionsTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList<>()));
        incapacitiesTable = new PojoTable(IncapacidadDto.class,
                new PojoColumn[] {
                        new DefaultPojoColumn("dias", "Días", "Días de incapacidad"),
                        new DefaultPojoColumn("tipo", "Tipo", "Tipo de la incapacidad"),
                        new DefaultPojoColumn("descuento", "Descuento", "Importe Retenido por el Patrón",
                                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
                }, false, false);
        incapacitiesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        incapacitiesTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        incapacitiesTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane incapacitiesPane = new JScrollPane(incapacitiesTable);
        incapacitiesTable.getParent().setBackground(Color.white);
        incapacitiesTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList<>()));
        regimenCombo = GuiUtils.createComboBox();
        contractTypeCombo = GuiUtils.createComboBox();
        doubleOvertimeDays = GuiUtils.createTextField();
        doubleOvertimeHours = GuiUtils.createTextField();
        doubleOvertimeAmount = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        tripleOvertimeDays = GuiUtils.createTextField();
        tripleOvertimeHours = GuiUtils.createTextField();
        tripleOvertimeAmount = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        totalPerceptions = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        totalDeductions = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        // The combo holds description strings, not catalog keys. A stored nomina type must
        // therefore match one of these two descriptions to be reselected.
        paymentTypeCombo = GuiUtils.createComboBox(
                CollectionUtils.toList(PayrollTypeCatalog.ordinary.getDescription(), PayrollTypeCatalog.extraordinary.getDescription()));
        periodicity = GuiUtils.createTextField();
        hireDatePicker = new DatePickerField();
        initialPaymentDatePicker = new DatePickerField();
        finalPaymentDatePicker = new DatePickerField();
        paymentDatePicker = new DatePickerField();
        paidDays = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        dailyIntegratedSalary = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        contributionBaseSalary = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        causedSubsidy = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        balanceInFavor = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        compensationYear = GuiUtils.createTextField();
        compensationRemainder = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        severanceTotalPaid = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        serviceYears = GuiUtils.createTextField();
        lastMonthlySalary = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        accumulatedIncome = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        nonAccumulatedIncome = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        // The order of these addItem calls is the order shown in the list. Each item is the toKey
        // string that the load and confirm paths compare against.
        regimenCombo.addItem(toKey(PerceptionTypeCatalog2.salaries));
        regimenCombo.addItem(toKey(PerceptionTypeCatalog2.cooperativeMembers));
        regimenCombo.addItem(toKey(PerceptionTypeCatalog2.civilAssociationMembers));
        regimenCombo.addItem(toKey(PerceptionTypeCatalog2.boardMembers));
        regimenCombo.addItem(toKey(PerceptionTypeCatalog2.commissionAgents));
        regimenCombo.addItem(toKey(PerceptionTypeCatalog2.honorariums));
        regimenCombo.addItem(toKey(PerceptionTypeCatalog2.shareholders));
        regimenCombo.addItem(toKey(PerceptionTypeCatalog2.otherAssimilated));
        regimenCombo.addItem(toKey(PerceptionTypeCatalog2.severance));
        // Contract types are added as toKey strings in catalog order. onConfirm resolves the
        // selected string with ContractTypeCatalog.contracts.find.
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.indefiniteContract));
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.fixedWorkContract));
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.fixedTermContract));
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.seasonalContract));
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.trialContract));
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.initialTrainingContract));
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.hourlyContract));
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.commissionContract));
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.noLaborRelation));
        contractTypeCombo.addItem(toKey(ContractTypeCatalog.otherContract));
        // Fixed column widths keep the two combos at 360 and 400 pixels, whatever the length of
        // the selected key.
        JPanel regimenPanel = new JPanel(new MigLayout("insets 0", "[]3[360!] 10[]3[400!]"));
        regimenPanel.add(GuiUtils.createBoldLabel("Régimen Fiscal (*)"));
        regimenPanel.add(regimenCombo, "growx");
        regimenPanel.add(GuiUtils.createBoldLabel("Tipo Contrato (*)"));
        regimenPanel.add(contractTypeCombo, "growx");
        // The third row is fixed at 150 pixels so the perceptions and deductions tables keep the
        // same height side by side.
        JPanel perceptionsPanel = new JPanel(new MigLayout("insets 0", "[]3[]3[]3[fill,grow]", "[]3[]3[150!]"));
        perceptionsPanel.add(DefaultComponentFactory.getInstance().createSeparator("PERCEPCIONES", SwingConstants.LEFT),
                "span, growx, wrap");
        // Each action receives this panel; the buttons sit in one row above the table, and the
        // third one wraps.
        perceptionsPanel.add(GuiUtils.createButton(new AddPercepcionAction(this)));
        perceptionsPanel.add(GuiUtils.createButton(new EditPartidaAction(this)));
        perceptionsPanel.add(GuiUtils.createButton(new DeletePerceptionAction(this)), "wrap");
        perceptionsPanel.add(perceptionsPane, "span, grow");
        JPanel deductionsPanel = new JPanel(new MigLayout("insets 0", "[]3[]3[]3[fill,grow]", "[]3[]3[150!]"));
        deductionsPanel.add(DefaultComponentFactory.getInstance().createSeparator("DEDUCCIONES", SwingConstants.LEFT),
                "span, growx, wrap");
        deductionsPanel.add(GuiUtils.createButton(new AddDeductionAction(this)));
        deductionsPanel.add(GuiUtils.createButton(new EditDeductionAction(this)));
        deductionsPanel.add(GuiUtils.createButton(new DeleteDeductionAction(this)), "wrap");
        deductionsPanel.add(deductionsPane, "span, grow");
        JPanel detailsPanel = new JPanel(new MigLayout("insets 0", "[474]10[474]"));
        detailsPanel.add(perceptionsPanel, "grow");
        detailsPanel.add(deductionsPanel, "grow");
        // The totals grid has nine columns. The totals span the first columns, and the
        // incapacities table takes the right-hand columns on the rows below.
        JPanel totalsPanel = new JPanel(new MigLayout("insets 0", "[60]5[115]10[60]5[114]5[100] 10 [90]5[75]5[194]5[100]"));
        totalsPanel.add(GuiUtils.createSimpleLabel("Total de Percepciones"), "span 4, align right");
        totalsPanel.add(GuiUtils.setReadOnly(totalPerceptions), "grow");
        totalsPanel.add(GuiUtils.createSimpleLabel("Total de Deducciones"), "span 3, align right");
        totalsPanel.add(GuiUtils.setReadOnly(totalDeductions), "grow, wrap");
        totalsPanel.add(GuiUtils.createSimpleLabel("Horas Extras Dobles"), "span 2, al c");
        totalsPanel.add(GuiUtils.createSimpleLabel("Horas Extras Triples"), "span 2, al c");
        totalsPanel.add(GuiUtils.createSimpleLabel("Incapacidades"), "skip 1, al l");
        // This button pair sits on the Incapacidades label row, above the incapacities table.
        totalsPanel.add(GuiUtils.createButton(new AddDeduccionAction(this)));
        totalsPanel.add(GuiUtils.createButton(new DeleteIncapacidadAction(this)), "al l, wrap");
        totalsPanel.add(GuiUtils.createSimpleLabel("Dias"), "align right");
        totalsPanel.add(GuiUtils.setReadOnly(doubleOvertimeDays), "grow");
        totalsPanel.add(GuiUtils.createSimpleLabel("Dias"), "align right");
        totalsPanel.add(GuiUtils.setReadOnly(tripleOvertimeDays), "grow");
        totalsPanel.add(GuiUtils.createSimpleLabel());
        // The incapacities pane spans four columns and three rows, sharing those rows with the
        // days, hours and amount lines of both overtime groups.
        totalsPanel.add(incapacitiesPane, "span 4 3, grow, wrap");
        totalsPanel.add(GuiUtils.createSimpleLabel("Horas"), "align right");
        totalsPanel.add(GuiUtils.setReadOnly(doubleOvertimeHours), "grow");
        totalsPanel.add(GuiUtils.createSimpleLabel("Horas"), "align right");
        totalsPanel.add(GuiUtils.setReadOnly(tripleOvertimeHours), "grow, wrap");
        totalsPanel.add(GuiUtils.createSimpleLabel("Importe"), "align right");
        totalsPanel.add(GuiUtils.setReadOnly(doubleOvertimeAmount), "grow");
        totalsPanel.add(GuiUtils.createSimpleLabel("Importe"), "align right");
        totalsPanel.add(GuiUtils.setReadOnly(tripleOvertimeAmount), "grow, wrap");
        // One column constraint with wrap after the tenth label: labels form the first row and the
        // matching inputs form the second.
        JPanel paymentPanel = new JPanel(new MigLayout("insets 0", "[]"));
        paymentPanel.add(GuiUtils.createSimpleLabel("Tipo"), "al c");
        paymentPanel.add(GuiUtils.createSimpleLabel("Periodicidad"), "al c");
        paymentPanel.add(GuiUtils.createSimpleLabel("Fecha Ingreso"), "al c");
        paymentPanel.add(GuiUtils.createSimpleLabel("Fecha Inicial"), "al c");
        paymentPanel.add(GuiUtils.createSimpleLabel("Fecha Final"), "al c");
        paymentPanel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "al c");
        paymentPanel.add(GuiUtils.createSimpleLabel("Días Pag"), "al c");
        paymentPanel.add(GuiUtils.createSimpleLabel("SDI"), "al c");
        paymentPanel.add(GuiUtils.createSimpleLabel("SBC"), "al c");
        paymentPanel.add(GuiUtils.createSimpleLabel("Subsidio Causado"), "al c, wrap");
        // Fixed widths keep each input under its centred label.
        paymentPanel.add(paymentTypeCombo, "w 95!");
        paymentPanel.add(GuiUtils.setReadOnly(periodicity), "w 100!");
        paymentPanel.add(hireDatePicker, "w 100!");
        paymentPanel.add(initialPaymentDatePicker, "w 100!");
        paymentPanel.add(finalPaymentDatePicker, "w 100!");
        paymentPanel.add(paymentDatePicker, "w 100!");
        paymentPanel.add(paidDays, "w 65!");
        paymentPanel.add(dailyIntegratedSalary, "w 85!");
        paymentPanel.add(contributionBaseSalary, "w 85!");
        // The subsidy field is placed read-only; only setSubsidyEnabled or a stored subsidy makes
        // it editable.
        paymentPanel.add(GuiUtils.setReadOnly(causedSubsidy), "growx");
        JPanel balancePanel = new JPanel(new MigLayout("insets 0", "[100!]5[60!]5[100!]"));
        // The titled border groups the three compensation inputs, which start cleared and locked
        // by the setCompensationEnabled(false) call further down.
        balancePanel.setBorder(BorderFactory.createTitledBorder("Compensación de Saldos"));
        balancePanel.add(GuiUtils.createSimpleLabel("Saldo a Favor"), "al c");
        balancePanel.add(GuiUtils.createSimpleLabel("Año"), "al c");
        balancePanel.add(GuiUtils.createSimpleLabel("Remanente"), "al c, wrap");
        balancePanel.add(balanceInFavor, "growx");
        balancePanel.add(compensationYear, "growx");
        balancePanel.add(compensationRemainder, "growx");
        // Five fixed-width columns, one per severance input, laid out under their labels.
        JPanel severancePanel = new JPanel(new MigLayout("insets 0", "[100!]5[80!]5[100!]5[100!]5[100!]"));
        severancePanel.setBorder(BorderFactory.createTitledBorder("Separación/Indemnización"));
        severancePanel.add(GuiUtils.createSimpleLabel("Total Pagado"), "al c");
        severancePanel.add(GuiUtils.createSimpleLabel("Años Servicio"), "al c");
        severancePanel.add(GuiUtils.createSimpleLabel("Últ. Sal. Mensual"), "al c");
        severancePanel.add(GuiUtils.createSimpleLabel("Ingreso Acum"), "al c");
        severancePanel.add(GuiUtils.createSimpleLabel("Ingreso No Acum"), "al c, wrap");
        severancePanel.add(severanceTotalPaid, "growx");
        severancePanel.add(serviceYears, "growx");
        severancePanel.add(lastMonthlySalary, "growx");
        severancePanel.add(accumulatedIncome, "growx");
        severancePanel.add(nonAccumulatedIncome, "growx");
        JPanel summaryPanel = new JPanel(new MigLayout("insets 0", "[]10[]"));
        summaryPanel.add(balancePanel);
        summaryPanel.add(severancePanel);
        // Sections are stacked top to bottom: regime, perceptions and deductions, totals and
        // overtime, payment data, then compensation and severance.
        JPanel contentPanel = new JPanel(new MigLayout("insets 10", "[]"));
        contentPanel.add(regimenPanel, "wrap");
        contentPanel.add(detailsPanel, "wrap");
        contentPanel.add(totalsPanel, "wrap");
        contentPanel.add(paymentPanel, "wrap");
        contentPanel.add(summaryPanel, "al l");
        // Assigns the inherited tabs field. The comprobante and related-CFDI tabs come from the
        // superclass builders, and the payroll content is the third tab.
        tabs = new JTabbedPane();
        tabs.addTab("Comprobante",
                ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"),
                buildComprobanteTab(), "Capturar la información del comprobante");
        tabs.addTab("CFDI's Relacionados",
                ResourceUtils.getImage("com/famfamfam/silk/transmit.png"),
                buildRelacionadosTab(), "CFDI's relacionados al nuevo CFDI");
        tabs.addTab("Nómina",
                ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"),
                contentPanel, "Datos de la Nómina");
        // The tab set grows to fill the panel, and the accept and cancel buttons sit centred below
        // it without growing.
        JPanel tabsPanel = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]10[]"));
        tabsPanel.add(tabs, "wrap");
        tabsPanel.add(createAcceptCancelPanel(), "grow 0, al center");
        // Both overtime amount fields share one listener instance built on this panel.
        BigDecimalKeyListener keyListener = new BigDecimalKeyListener(this);
        doubleOvertimeAmount.addKeyListener(keyListener);
        tripleOvertimeAmount.addKeyListener(keyListener);
        // The currency combo is locked for payroll vouchers.
        monedaCombo.setEnabled(false);
        // Hire date comes only from the employee record, so the user cannot edit it.
        hireDatePicker.setEnabled(false);
        // These two groups were not placed read-only in the layout, unlike the overtime and
        // subsidy fields. They are therefore cleared and locked here until a matching perception
        // appears.
        setCompensationEnabled(false);
        setSeveranceEnabled(false);
        // concepts with the same clave from the second source replace those of the first
        Map<String, ConceptoNominaDto> percepcionesPorClave = new HashMap<>();
        Map<String, ConceptoNominaDto> otrosPorClave = new HashMap<>();
        // Loads non-virtual concepts that have a SAT key from the config service. Type
        // "Percepcion" goes to the perception map and every other type to the map used for
        // deductions.
        ingresoService.getConfigService().findConceptosNomina(
                CollectionUtils.toList(FilterFactory.eq("e.virtual", false), FilterFactory.notNull("e.satclave")), null, -1, -1)
                .forEach(concepto -> {
                    if ("Percepcion".equals(concepto.getTipo())) {
                        percepcionesPorClave.put(concepto.getClave(), concepto);
                    } else {
                        otrosPorClave.put(concepto.getClave(), concepto);
                    }
                });
        // Same query against the catalog service. Because it runs second, an entry with a clave
        // already loaded replaces the config-service entry, so a clave present in both sources
        // ends up with the catalog concept.
        ingresoService.getCatalogService().findConceptosNomina(
                CollectionUtils.toList(FilterFactory.eq("e.virtual", false), FilterFactory.notNull("e.satclave")), null, -1, -1)
                .forEach(concepto -> {
                    if ("Percepcion".equals(concepto.getTipo())) {
                        percepcionesPorClave.put(concepto.getClave(), concepto);
                    } else {
                        otrosPorClave.put(concepto.getClave(), concepto);
                    }
                });
        // Sorting uses String.compareTo on the clave, which is lexicographic: "10" sorts before
        // "2".
        List<ConceptoNominaDto> percepcionesOrdenadas = percepcionesPorClave.values().stream()
                .sorted((concepto1, concepto2) -> concepto1.getClave().compareTo(concepto2.getClave())).collect(Collectors.toList());
        List<ConceptoNominaDto> otrosOrdenados = otrosPorClave.values().stream()
                .sorted((concepto1, concepto2) -> concepto1.getClave().compareTo(concepto2.getClave())).collect(Collectors.toList());
        // The perception dialog gets only "Percepcion" concepts and the deduction dialog gets all
        // the rest.
        perceptionDialog = new AgregarConceptoNominaDialog(this, percepcionesOrdenadas, true);
        deductionDialog = new AgregarConceptoNominaDialog(this, otrosOrdenados, false);
        return tabsPanel;
    }

    @Override
    protected String getTipoReceptor() {
        return "Empleado";
    }

    @Override
    protected JPanel buildPartidasTab() {
        List<PojoColumn> columnas = new ArrayList<>();
        columnas.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        columnas.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        columnas.add(new DefaultPojoColumn("descripcion", "Descripción"));
        columnas.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo unitario",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn("importe", "Importe", "Importe total",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento aplicado al importe total",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn("objetoImpuesto", "Obj Imp", "Objeto Impuesto"));
        partidasTable = new PojoTable(PartidaIngresoDto.class,
                columnas.toArray(new PojoColumn[columnas.size()]), false, false);
        partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidasTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        // Sorting is disabled here too, so row 0 stays the partida that recalcularTotal updates.
        partidasTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane partidasPane = new JScrollPane(partidasTable);
        partidasTable.getParent().setBackground(Color.white);
        JPanel partidasPanel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[150,fill,grow]"));
        partidasPanel.add(partidasPane, "grow");
        return partidasPanel;
    }

    @Override
    protected void reloadCatalogos(boolean forza) {
        domicilioCombo.removeAllItems();
        // A placeholder with id 0 and empty text is always item 0, and it is reselected at the end
        // even after addresses are loaded.
        domicilioCombo.addItem(new NamedObject(0, ""));
        regimenCombo.setSelectedIndex(-1);
        contractTypeCombo.setSelectedIndex(-1);
        periodicity.setText(null);
        hireDatePicker.setLocalDate(null);
        employerRegistration = null;
        PersonaDto persona = clienteSelector.getValue();
        if (persona != null) {
            // Fiscal addresses of the selected person, ordered by street, exterior number and
            // colonia, each passed through stripPathPrefixes before being wrapped as a named
            // object.
            List<DomicilioFiscalDto> domicilios = ingresoService.getConfigService().findDomiciliosFiscales(
                    CollectionUtils.toList(FilterFactory.eq("e.persona_id", persona.getId())),
                    CollectionUtils.toList(Order.asc("e.calle"), Order.asc("e.exterior"), Order.asc("e.colonia"))).stream()
                    .peek(domicilio -> CfdiReportUtils.stripPathPrefixes(domicilio)).collect(Collectors.toList());
            for (int i = 0; i < domicilios.size(); i++) {
                domicilioCombo.addItem(NamedObjectFactory.domicilioNamedObject(domicilios.get(i)));
            }
            // The employee record is looked up by persona id and its fields are used directly to
            // set the regime, contract, periodicity, hire date and employer registration.
            EmpleadoNominaDto empleado = ingresoService.getConfigService().findEmpleadoNomina(
                    FilterBuilders.eq("e.persona_id", persona.getId()));
            // The stored regime code is resolved through the catalog and turned into the same
            // toKey string the combo holds, so setSelectedItem can match it.
            regimenCombo.setSelectedItem(toKey(PerceptionTypeCatalog2.catalog.find(empleado.getRegimenFiscal())));
            contractTypeCombo.setSelectedItem(toKey(ContractTypeCatalog.contracts.find(empleado.getTipoContrato())));
            periodicity.setText(empleado.getPeriodicidad());
            hireDatePicker.setLocalDate(empleado.getFechaIngreso());
            employerRegistration = empleado.getRegistroPatronal();
            // Salary-base inputs stay enabled only under the salaries regime.
            final boolean isSalaries = PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal());
            dailyIntegratedSalary.setEnabled(isSalaries);
            contributionBaseSalary.setEnabled(isSalaries);
            // Assimilated regimes get both salary fields forced to zero. Other non-salary regimes
            // keep whatever values were there, but disabled.
            if (PerceptionTypeCatalog2.isAssimilated(empleado.getRegimenFiscal())) {
                dailyIntegratedSalary.setValue(NumericUtils.ZERO);
                contributionBaseSalary.setValue(NumericUtils.ZERO);
            }
        }
        domicilioCombo.setSelectedIndex(0);
        // Related CFDIs are cleared whenever the receiver reloads; the null check covers calls
        // made while that table has not been created.
        if (relacionadosTable != null) {
            relacionadosTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList<>()));
        }
    }

    @Override
    public void fillFormFromIngreso() {
        super.fillFormFromIngreso();
        // One item is added to each combo, index 0 is selected and the combo is disabled, so the
        // user cannot change these fields.
        regimenClienteCombo.addItem(toKey(TaxRegimeCatalog.salaries));
        regimenClienteCombo.setSelectedIndex(0);
        regimenClienteCombo.setEnabled(false);
        usoCfdiCombo.addItem(toKey(ExpenseTypeCatalog.PAYROLL));
        usoCfdiCombo.setSelectedIndex(0);
        usoCfdiCombo.setEnabled(false);
        // The "nomina" key gates the whole restore. The other extras keys are read without checks
        // and are used directly, so they must be present alongside it.
        if (extras.containsKey("nomina")) {
            NominaDto nomina = (NominaDto) extras.get("nomina");
            List<PercepcionDto> percepciones = (List<PercepcionDto>) extras.get("percepciones");
            List<DeduccionDto> deducciones = (List<DeduccionDto>) extras.get("deducciones");
            List<IncapacidadDto> incapacidades = (List<IncapacidadDto>) extras.get("incapacidades");
            List<HoraExtraDto> horasExtras = (List<HoraExtraDto>) extras.get("horasExtras");
            Map<String, String> metadatos = (Map<String, String>) extras.get("metadatos");
            CompensacionNominaDto compensacion = (CompensacionNominaDto) extras.get("compensacion");
            perceptionsTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(percepciones));
            deductionsTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(deducciones));
            // The first deduction carrying the disability-discount SAT key sets the flag and
            // announces it; the break keeps the event from firing more than once.
            for (DeduccionDto deduccion : deducciones) {
                if (PayrollConceptCatalog.DISABILITY_DISCOUNT.getName().equals(deduccion.getSatClave())) {
                    setIncapacityDeduction(true);
                    firePropertyChange("DeduccionIncapacidad", false, true);
                    break;
                }
            }
            incapacitiesTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(incapacidades));
            // All overtime fields are cleared first. Each stored row then re-enables only its own
            // group, and any type other than "Dobles" is written into the triple group.
            setOvertimeEnabled(false);
            if (horasExtras.size() > 0) {
                for (HoraExtraDto horaExtra : horasExtras) {
                    if ("Dobles".equals(horaExtra.getTipo())) {
                        doubleOvertimeDays.setText(Integer.toString(horaExtra.getDias()));
                        doubleOvertimeHours.setText(Integer.toString(horaExtra.getHoras()));
                        doubleOvertimeAmount.setValue(horaExtra.getImporte());
                        doubleOvertimeDays.setEditable(true);
                        doubleOvertimeHours.setEditable(true);
                        doubleOvertimeAmount.setEditable(true);
                    } else {
                        tripleOvertimeDays.setText(Integer.toString(horaExtra.getDias()));
                        tripleOvertimeHours.setText(Integer.toString(horaExtra.getHoras()));
                        tripleOvertimeAmount.setValue(horaExtra.getImporte());
                        tripleOvertimeDays.setEditable(true);
                        tripleOvertimeHours.setEditable(true);
                        tripleOvertimeAmount.setEditable(true);
                    }
                }
            }
            // Metadata values are the toKey strings onConfirm wrote, so they select the matching
            // combo item directly.
            if (metadatos.containsKey("RegimenFiscal")) {
                regimenCombo.setSelectedItem(metadatos.get("RegimenFiscal"));
            }
            if (metadatos.containsKey("TipoContrato")) {
                contractTypeCombo.setSelectedItem(metadatos.get("TipoContrato"));
            }
            paymentTypeCombo.setSelectedItem(nomina.getTipo());
            initialPaymentDatePicker.setLocalDate(nomina.getFechaInicialPago());
            finalPaymentDatePicker.setLocalDate(nomina.getFechaFinalPago());
            paymentDatePicker.setLocalDate(nomina.getFechaPago());
            // Days paid are set as text through ExcelFormat, while the salary fields use setValue.
            paidDays.setText(FormatUtils.ExcelFormat.format(nomina.getDiasPagados()));
            dailyIntegratedSalary.setValue(nomina.getSalarioDiarioIntegrado());
            contributionBaseSalary.setValue(nomina.getSalarioBaseCotizacion());
            // On load, the salary fields are enabled only when the stored value is above zero.
            // This overrides the regime-based enabling done by reloadCatalogos.
            dailyIntegratedSalary.setEnabled(gtZero(nomina.getSalarioDiarioIntegrado()));
            contributionBaseSalary.setEnabled(gtZero(nomina.getSalarioBaseCotizacion()));
            boolean tieneSubsidio = false;
            boolean tieneCompensacion = false;
            boolean tieneSeparacion = false;
            // The else-if chain places each perception in at most one group. Example: a key that
            // is both subsidy and severance-related only sets tieneSubsidio.
            for (PercepcionDto percepcion : percepciones) {
                if (PerceptionTypeCatalog.isEmploymentSubsidy(percepcion.getSatClave())) {
                    tieneSubsidio = true;
                } else if (PerceptionTypeCatalog.isMedicalReimbursement(percepcion.getSatClave())) {
                    tieneCompensacion = true;
                } else if (PerceptionTypeCatalog.isSeveranceRelated(percepcion.getSatClave())) {
                    tieneSeparacion = true;
                }
            }
            // setSubsidyEnabled(true) seeds zero, which is then replaced by the stored "SubEmpl"
            // value, or "0" when the key is missing.
            setSubsidyEnabled(tieneSubsidio);
            if (tieneSubsidio) {
                causedSubsidy.setValue(NumericUtils.newBg(metadatos.getOrDefault("SubEmpl", "0")));
                causedSubsidy.setEditable(true);
            }
            setCompensationEnabled(tieneCompensacion);
            if (tieneCompensacion) {
                // The compensation record from extras is read directly whenever a
                // medical-reimbursement perception exists, so it has to be present in that case.
                balanceInFavor.setValue(compensacion.getSaldoFavor());
                compensationYear.setText(Integer.toString(compensacion.getAnio()));
                compensationRemainder.setValue(compensacion.getRemanente());
                balanceInFavor.setEditable(true);
                compensationYear.setEditable(true);
                compensationRemainder.setEditable(true);
            }
            setSeveranceEnabled(tieneSeparacion);
            if (tieneSeparacion) {
                // Each severance value falls back to "0" when its metadata key is absent, and
                // numeric ones are converted with newBg.
                severanceTotalPaid.setValue(NumericUtils.newBg(metadatos.getOrDefault("OppsTotal", "0")));
                serviceYears.setText(metadatos.getOrDefault("OppsAnios", "0"));
                lastMonthlySalary.setValue(NumericUtils.newBg(metadatos.getOrDefault("OppsUltimoSueldoMensOrd", "0")));
                accumulatedIncome.setValue(NumericUtils.newBg(metadatos.getOrDefault("OppsIngrAcum", "0")));
                nonAccumulatedIncome.setValue(NumericUtils.newBg(metadatos.getOrDefault("OppsIngrNoAcum", "0")));
            }
        }
    }

    /**
     * Read by the deduction add and delete paths to decide whether the DeduccionIncapacidad event
     * must fire.
     */
    final boolean hasIncapacityDeduction() {
        return hasIncapacityDeduction;
    }

    private void setIncapacityDeduction(boolean hasDeduction) {
        hasIncapacityDeduction = hasDeduction;
    }

    // the other overtime amount gets whatever remains of the overtime perceptions
    void recalculateOvertime(BigDecimalTextField importe) {
        BigDecimal impExtras = NumericUtils.ZERO;
        for (int i = 0; i < perceptionsTable.getRowCount(); i++) {
            PercepcionDto percepcion = (PercepcionDto) perceptionsTable.getPojoModel().getPojo(i);
            if (PerceptionTypeCatalog.isOvertimePay(percepcion.getSatClave())) {
                impExtras = bgAdd(impExtras, percepcion.getImporteGravado(), percepcion.getImporteExento());
            }
        }
        if (importe == doubleOvertimeAmount) {
            BigDecimal impTriples = bgDel(impExtras, safeBg(doubleOvertimeAmount.getValue()));
            tripleOvertimeAmount.setValue(impTriples);
        } else {
            BigDecimal impDobles = bgDel(impExtras, safeBg(tripleOvertimeAmount.getValue()));
            doubleOvertimeAmount.setValue(impDobles);
        }
    }

    /**
     * Copies the perception rows in table order into a new list. onConfirm passes it to the save
     * or update call.
     */
    public List<PercepcionDto> onIneToggled() {
        List<PercepcionDto> perceptions = new ArrayList<>();
        for (int i = 0; i < perceptionsTable.getRowCount(); i++) {
            perceptions.add((PercepcionDto) perceptionsTable.getPojoModel().getPojo(i));
        }
        return perceptions;
    }

    /**
     * Copies the deduction rows in table order into a new list, which is sent with the payroll on
     * save.
     */
    public List<DeduccionDto> onIneProcesoChanged() {
        List<DeduccionDto> deductions = new ArrayList<>();
        for (int i = 0; i < deductionsTable.getRowCount(); i++) {
            deductions.add((DeduccionDto) deductionsTable.getPojoModel().getPojo(i));
        }
        return deductions;
    }

    /**
     * Copies the incapacity rows in table order into a new list, which is sent with the payroll on
     * save.
     */
    public List<IncapacidadDto> onIneComiteChanged() {
        List<IncapacidadDto> incapacities = new ArrayList<>();
        for (int i = 0; i < incapacitiesTable.getRowCount(); i++) {
            incapacities.add((IncapacidadDto) incapacitiesTable.getPojoModel().getPojo(i));
        }
        return incapacities;
    }

    /**
     * Builds at most one "Dobles" and one "Triples" row. A group is emitted only when its parsed
     * hours are above zero; days and amount are taken as entered, since onConfirm has already
     * checked them.
     */
    public List<HoraExtraDto> onLeyendasToggled() {
        List<HoraExtraDto> horasExtras = new ArrayList<>();
        int numeroDobles = CfdiReportUtils.parseIntOrZero(doubleOvertimeHours.getText());
        int numeroTriples = CfdiReportUtils.parseIntOrZero(tripleOvertimeHours.getText());
        if (numeroDobles > 0) {
            HoraExtraDto horaExtra = new HoraExtraDto();
            horaExtra.setDias(CfdiReportUtils.parseIntOrZero(doubleOvertimeDays.getText()));
            horaExtra.setTipo("Dobles");
            horaExtra.setHoras(numeroDobles);
            horaExtra.setImporte(safeBg(doubleOvertimeAmount.getValue()));
            horasExtras.add(horaExtra);
        }
        if (numeroTriples > 0) {
            HoraExtraDto horaExtra = new HoraExtraDto();
            horaExtra.setDias(CfdiReportUtils.parseIntOrZero(tripleOvertimeDays.getText()));
            horaExtra.setTipo("Triples");
            horaExtra.setHoras(numeroTriples);
            horaExtra.setImporte(safeBg(tripleOvertimeAmount.getValue()));
            horasExtras.add(horaExtra);
        }
        return horasExtras;
    }

    /**
     * Returns the raw field value, which is null while no subsidy perception exists because
     * setSubsidyEnabled(false) clears it.
     */
    public BigDecimal getSubsidioCausado() {
        return causedSubsidy.getValue();
    }

    /**
     * Enabling seeds both amounts with zero and leaves days and hours untouched. Disabling clears
     * all six fields.
     */
    private void setOvertimeEnabled(boolean enabled) {
        doubleOvertimeDays.setEditable(enabled);
        doubleOvertimeHours.setEditable(enabled);
        doubleOvertimeAmount.setEditable(enabled);
        tripleOvertimeDays.setEditable(enabled);
        tripleOvertimeHours.setEditable(enabled);
        tripleOvertimeAmount.setEditable(enabled);
        if (enabled) {
            doubleOvertimeAmount.setValue(NumericUtils.ZERO);
            tripleOvertimeAmount.setValue(NumericUtils.ZERO);
        } else {
            doubleOvertimeDays.setText(null);
            doubleOvertimeHours.setText(null);
            doubleOvertimeAmount.setValue(null);
            tripleOvertimeDays.setText(null);
            tripleOvertimeHours.setText(null);
            tripleOvertimeAmount.setValue(null);
        }
    }

    /**
     * Enabling seeds zero so the subsidy check in onConfirm has a value; disabling clears it to
     * null.
     */
    private void setSubsidyEnabled(boolean enabled) {
        causedSubsidy.setEditable(enabled);
        if (enabled) {
            causedSubsidy.setValue(NumericUtils.ZERO);
        } else {
            causedSubsidy.setValue(null);
        }
    }

    /**
     * Enabling seeds zero amounts and year "0". The year check in onConfirm then fails until a
     * real year is entered.
     */
    private void setCompensationEnabled(boolean enabled) {
        balanceInFavor.setEditable(enabled);
        compensationYear.setEditable(enabled);
        compensationRemainder.setEditable(enabled);
        if (enabled) {
            balanceInFavor.setValue(NumericUtils.ZERO);
            compensationYear.setText("0");
            compensationRemainder.setValue(NumericUtils.ZERO);
        } else {
            balanceInFavor.setValue(null);
            compensationYear.setText(null);
            compensationRemainder.setValue(null);
        }
    }

    /**
     * Enabling seeds zero, so total paid and last salary must still be raised above zero before a
     * severance confirm passes.
     */
    private void setSeveranceEnabled(boolean enabled) {
        severanceTotalPaid.setEditable(enabled);
        serviceYears.setEditable(enabled);
        lastMonthlySalary.setEditable(enabled);
        accumulatedIncome.setEditable(enabled);
        nonAccumulatedIncome.setEditable(enabled);
        if (enabled) {
            severanceTotalPaid.setValue(NumericUtils.ZERO);
            serviceYears.setText("0");
            lastMonthlySalary.setValue(NumericUtils.ZERO);
            accumulatedIncome.setValue(NumericUtils.ZERO);
            nonAccumulatedIncome.setValue(NumericUtils.ZERO);
        } else {
            severanceTotalPaid.setValue(null);
            serviceYears.setText(null);
            lastMonthlySalary.setValue(null);
            accumulatedIncome.setValue(null);
            nonAccumulatedIncome.setValue(null);
        }
    }

    // the single partida of the comprobante carries the payroll totals
    private void recalcularTotal() {
        BigDecimal impTotalePercepciones = NumericUtils.ZERO;
        BigDecimal impTotalDeducciones = NumericUtils.ZERO;
        for (int i = 0; i < perceptionsTable.getRowCount(); i++) {
            PercepcionDto percepcion = (PercepcionDto) perceptionsTable.getPojoModel().getPojo(i);
            impTotalePercepciones = bgAdd(impTotalePercepciones, percepcion.getImporteGravado(), percepcion.getImporteExento());
        }
        for (int i = 0; i < deductionsTable.getRowCount(); i++) {
            DeduccionDto deduccion = (DeduccionDto) deductionsTable.getPojoModel().getPojo(i);
            impTotalDeducciones = bgAdd(impTotalDeducciones, deduccion.getImporteGravado(), deduccion.getImporteExento());
        }
        totalPerceptions.setValue(impTotalePercepciones);
        totalDeductions.setValue(impTotalDeducciones);
        PartidaIngresoDto partida = partidasTable.getPojoModel().getPojo(0);
        partida.setCostoUnitario(impTotalePercepciones);
        partida.setImporte(impTotalePercepciones);
        partida.setDescuento(impTotalDeducciones);
        recalcularTotales();
    }

    @Override
    protected void onConfirm() {
        // The form is copied into the ingreso before any checks, so a failed validation still
        // leaves those values applied.
        applyFormToIngreso();
        if (perceptionsTable.getRowCount() == 0) {
            throw new RuntimeException("Agregue almenos una percepción");
        }
        int diasDobles = CfdiReportUtils.parseIntOrZero(doubleOvertimeDays.getText());
        int horasDobles = CfdiReportUtils.parseIntOrZero(doubleOvertimeHours.getText());
        BigDecimal montoDobles = safeBg(doubleOvertimeAmount.getValue());
        int diasTriples = CfdiReportUtils.parseIntOrZero(tripleOvertimeDays.getText());
        int horasTriples = CfdiReportUtils.parseIntOrZero(tripleOvertimeHours.getText());
        BigDecimal montoTriples = safeBg(tripleOvertimeAmount.getValue());
        // Each overtime group must be all zero or all positive. Example: 2 days with 0 hours
        // fails; 2 days, 4 hours and amount 300 passes; 0/0/0 passes.
        if (diasDobles < 0) {
            throw new RuntimeException("Los dias de horas extras dobles son negativos");
        }
        if (horasDobles < 0) {
            throw new RuntimeException("Las horas de horas extras dobles son negativos");
        }
        if (NumericUtils.ltZero(montoDobles)) {
            throw new RuntimeException("El importe de horas extras dobles es negativo");
        }
        if (diasDobles > 0 && (horasDobles <= 0 || NumericUtils.lteZero(montoDobles))) {
            throw new RuntimeException("Debe especificar las horas y el importe para las horas extras dobles cuando existen dias");
        }
        if (horasDobles > 0 && (diasDobles <= 0 || NumericUtils.lteZero(montoDobles))) {
            throw new RuntimeException("Debe especificar los dias y el importe para las horas extras dobles cuando existen dias");
        }
        if (NumericUtils.gtZero(montoDobles) && (diasDobles <= 0 || horasDobles <= 0)) {
            throw new RuntimeException("Debe especificar los dias y las horas para las horas extras dobles cuando existe importe");
        }
        if (diasTriples < 0) {
            throw new RuntimeException("Los dias de horas extras triples son negativos");
        }
        if (horasTriples < 0) {
            throw new RuntimeException("Las horas de horas extras triples son negativos");
        }
        if (NumericUtils.ltZero(montoTriples)) {
            throw new RuntimeException("El importe de horas extras triples es negativo");
        }
        if (diasTriples > 0 && (horasTriples <= 0 || NumericUtils.lteZero(montoTriples))) {
            throw new RuntimeException("Debe especificar las horas y el importe para las horas extras triples cuando existen dias");
        }
        if (horasTriples > 0 && (diasTriples <= 0 || NumericUtils.lteZero(montoTriples))) {
            throw new RuntimeException("Debe especificar los dias y el importe para las horas extras triples cuando existen dias");
        }
        if (NumericUtils.gtZero(montoTriples) && (diasTriples <= 0 || horasTriples <= 0)) {
            throw new RuntimeException("Debe especificar los dias y las horas para las horas extras triples cuando existe importe");
        }
        // Two independent chains run per perception. The first accumulates overtime and
        // medical-reimbursement amounts and flags subsidy; the second classifies regime kind. Any
        // perception not retirement, assimilated or severance, including subsidy and overtime,
        // counts as hayOtros.
        boolean hayJubilacion = false;
        boolean hayOtros = false;
        boolean hayAsimilados = false;
        boolean haySeparacion = false;
        boolean haySubsidio = false;
        BigDecimal totalImporteExtras = NumericUtils.ZERO;
        BigDecimal totalMonto = NumericUtils.ZERO;
        for (int i = 0; i < perceptionsTable.getRowCount(); i++) {
            PercepcionDto percepcion = (PercepcionDto) perceptionsTable.getPojoModel().getPojo(i);
            if (PerceptionTypeCatalog.isOvertimePay(percepcion.getSatClave())) {
                totalImporteExtras = bgAdd(totalImporteExtras, percepcion.getImporteGravado(), percepcion.getImporteExento());
            } else if (PerceptionTypeCatalog.isEmploymentSubsidy(percepcion.getSatClave())) {
                haySubsidio = true;
            } else if (PerceptionTypeCatalog.isMedicalReimbursement(percepcion.getSatClave())) {
                totalMonto = bgAdd(totalMonto, NumericUtils.bgAdd(percepcion.getImporteGravado(), percepcion.getImporteExento()));
            }
            if (PerceptionTypeCatalog.isRetirementPayment(percepcion.getSatClave())) {
                hayJubilacion = true;
            } else if (PerceptionTypeCatalog.isAssimilatedIncome(percepcion.getSatClave())) {
                hayAsimilados = true;
            } else if (PerceptionTypeCatalog.isSeveranceRelated(percepcion.getSatClave())) {
                haySeparacion = true;
            } else {
                hayOtros = true;
            }
        }
        // Example: overtime perceptions total 500 while double 300 plus triple 150 make 450, so
        // confirmation fails with both figures formatted in the message.
        if (gtZero(totalImporteExtras)) {
            BigDecimal sumaDoblesTriples = bgAdd(montoDobles, montoTriples);
            if (NumericUtils.ne(totalImporteExtras, sumaDoblesTriples)) {
                throw new RuntimeException("Existen percepciones de horas extras y la sumatoria del total no coincide con su detalle: " +
                        FormatUtils.MillionFormatSixDigits.format(totalImporteExtras) + " != " +
                        FormatUtils.MillionFormatSixDigits.format((Object) sumaDoblesTriples));
            }
        }
        // The disability-discount deductions must be matched by incapacity rows whose discounts
        // sum to the same amount. Example: deductions 900 and incapacities 600 + 300 pass.
        BigDecimal totalEditado = NumericUtils.ZERO;
        for (int i = 0; i < deductionsTable.getRowCount(); i++) {
            DeduccionDto deduccion = (DeduccionDto) deductionsTable.getPojoModel().getPojo(i);
            if (PayrollConceptCatalog.DISABILITY_DISCOUNT.getName().equals(deduccion.getSatClave())) {
                totalEditado = bgAdd(totalEditado, deduccion.getImporteGravado(), deduccion.getImporteExento());
            }
        }
        if (gtZero(totalEditado)) {
            if (incapacitiesTable.getRowCount() == 0) {
                throw new RuntimeException("Debe especificar el detalle de incapacidades cuando existen deducciones por incapacidad");
            }
            BigDecimal sumaDetallada = NumericUtils.ZERO;
            for (int j = 0; j < incapacitiesTable.getRowCount(); j++) {
                IncapacidadDto incapacidad = (IncapacidadDto) incapacitiesTable.getPojoModel().getPojo(j);
                sumaDetallada = bgAdd(sumaDetallada, incapacidad.getDescuento());
            }
            if (NumericUtils.ne(totalEditado, sumaDetallada)) {
                throw new RuntimeException("Existen deducciones por incapacidad y la sumatoria del total no coincide con su detalle: " +
                        FormatUtils.MillionFormatSixDigits.format(totalEditado) + " != " +
                        FormatUtils.MillionFormatSixDigits.format((Object) sumaDetallada));
            }
        }
        String tipoPago = (String) paymentTypeCombo.getSelectedItem();
        LocalDate fechaAlta = hireDatePicker.getLocalDate();
        LocalDate fechaInicial = initialPaymentDatePicker.getLocalDate();
        LocalDate fechaFinal = finalPaymentDatePicker.getLocalDate();
        LocalDate fechaPago = paymentDatePicker.getLocalDate();
        BigDecimal pagosPagados = safeBg(paidDays.getValue());
        BigDecimal pagosDiario = safeBg(dailyIntegratedSalary.getValue());
        BigDecimal sueldoBase = safeBg(contributionBaseSalary.getValue());
        // An unselected or unknown combo string resolves to null and is rejected just below.
        NamedDescription regimenFiscal = PerceptionTypeCatalog2.catalog.find((String)
                regimenCombo.getSelectedItem());
        if (regimenFiscal == null) {
            throw new RuntimeException("El régimen de contratación es inválido");
        }
        NamedDescription tipoContrato = ContractTypeCatalog.contracts.find((String) contractTypeCombo.getSelectedItem());
        if (tipoContrato == null) {
            throw new RuntimeException("El tipo de contrato es inválido");
        }
        // The retirement regime is rejected outright, before any per-regime perception checks.
        if (PerceptionTypeCatalog2.isRetiree(regimenFiscal.getName())) {
            throw new RuntimeException("CoFac no soporta la creación de CFDI's para el régimen de Jubilaciones y/o Pensiones");
        }
        boolean salaries = PerceptionTypeCatalog2.isSalary(regimenFiscal.getName());
        boolean asimilados = PerceptionTypeCatalog2.isAssimilated(regimenFiscal.getName());
        boolean separacion = PerceptionTypeCatalog2.isSeverance(regimenFiscal.getName());
        if (fechaInicial == null) {
            throw new RuntimeException("Debe indicar la fecha inicial de pago");
        }
        if (fechaFinal == null) {
            throw new RuntimeException("Debe indicar la fecha final de pago");
        }
        if (fechaPago == null) {
            throw new RuntimeException("Debe indicar la fecha de pago");
        }
        if (NumericUtils.lteZero(pagosPagados)) {
            throw new RuntimeException("Los dias pagados deben ser mayor a cero");
        }
        // Salaries: no retirement, assimilated or severance perceptions; a subsidy perception is
        // mandatory, even at zero; both salary bases must be positive.
        if (salaries) {
            if (hayJubilacion || hayAsimilados || haySeparacion) {
                throw new RuntimeException("Seleccionó el régimen de Sueldos y está agregando percepciones para regímenes distintos a éste");
            }
            if (!haySubsidio) {
                throw new RuntimeException("Se debe agregar subsidio al empleo según reglas de la guía de llenado del SAT, si no le corresponde agréguelo en 0");
            }
            if (NumericUtils.lteZero(pagosDiario)) {
                throw new RuntimeException("El salario diario integrado debe ser mayor que cero");
            }
            if (NumericUtils.lteZero(sueldoBase)) {
                throw new RuntimeException("El salario base de cotización debe ser mayor que cero");
            }
        } else {
            // Every non-salary regime forbids subsidy, overtime and disability deductions.
            // Assimilated and severance regimes then each reject perceptions of the other kinds,
            // with hayOtros counting as foreign.
            if (haySubsidio) {
                throw new RuntimeException("No se debe agregar subsidio al empleo cuando el empleado es asimilables o por separación");
            }
            if (gtZero(totalImporteExtras)) {
                throw new RuntimeException("No se deben agregar horas extras cuando el empleado es asimilables o por separación");
            }
            if (gtZero(totalEditado)) {
                throw new RuntimeException("No se deben agregar incapacidades cuando el empleado es asimilables o por separación");
            }
            if (asimilados && (hayOtros || hayJubilacion || haySeparacion)) {
                throw new RuntimeException("Seleccionó un régimen de Asimilables y está agregando percepciones para regímenes distintos a éste");
            } else if (separacion && (hayOtros || hayJubilacion || hayAsimilados)) {
                throw new RuntimeException("Seleccionó el régimen de Separación/Indemnización y está agregando percepciones para regímenes distintos a éste");
            }
        }
        // subsidio stays null without a subsidy perception, which keeps "SubEmpl" out of the
        // metadata.
        BigDecimal subsidio = null;
        if (haySubsidio) {
            subsidio = safeBg(causedSubsidy.getValue());
            if (NumericUtils.ltZero(subsidio)) {
                throw new RuntimeException("Existe la percepción de subsidio al empleo y no ha capturado el subsidio causado");
            }
        }
        CompensacionNominaDto compensacion = null;
        // Compensation is required only when medical-reimbursement perceptions add up to more than
        // zero, and their total becomes the compensation monto.
        if (gtZero(totalMonto)) {
            BigDecimal saldoFavor = safeBg(balanceInFavor.getValue());
            int compensacionAnio = CfdiReportUtils.parseIntOrZero(compensationYear.getText());
            BigDecimal remanente = safeBg(compensationRemainder.getValue());
            if (NumericUtils.lteZero(saldoFavor)) {
                throw new RuntimeException("El campo saldo a favor de la compensación debe ser mayor que cero");
            }
            if (NumericUtils.lt(saldoFavor, remanente)) {
                throw new RuntimeException("El campo saldo a favor de la compensación debe ser mayor o igual que el remanente");
            }
            // The year must be the payment year or the one before. Example: with payment year Y,
            // only Y−1 and Y pass.
            int anioTimbrado = fechaPago.getYear();
            if (anioTimbrado != compensacionAnio && anioTimbrado - 1 != compensacionAnio) {
                throw new RuntimeException("El año en la compensación solo puede ser '" + Integer.toString(anioTimbrado -
                        1) + "' o '" + Integer.toString(anioTimbrado) + "'");
            }
            if (NumericUtils.ltZero(remanente)) {
                throw new RuntimeException("El campo remanente de la compensación debe ser mayor o igual que cero");
            }
            compensacion = new CompensacionNominaDto();
            compensacion.setAnio(compensacionAnio);
            compensacion.setSaldoFavor(saldoFavor);
            compensacion.setMonto(totalMonto);
            compensacion.setRemanente(remanente);
        }
        List relacionados = getRelacionadosDtos();
        NominaDto nomina = new NominaDto();
        // Reuses the ingreso's nomina id, so an update targets the existing payroll record.
        nomina.setId(ingreso.getNominaId());
        nomina.setTipo(tipoPago);
        nomina.setFechaPago(fechaPago);
        nomina.setFechaInicialPago(fechaInicial);
        nomina.setFechaFinalPago(fechaFinal);
        nomina.setDiasPagados(pagosPagados);
        // Seniority is the number of weeks from the employee's hire date to the final payment
        // date.
        nomina.setAntiguedad(CfdiReportUtils.weeksBetween(fechaAlta, fechaFinal));
        nomina.setSalarioDiarioIntegrado(pagosDiario);
        nomina.setSalarioBaseCotizacion(sueldoBase);
        nomina.setRegistroPatronal(employerRegistration);
        Map<String, String> metadatos = new HashMap<>();
        // Both keys hold toKey strings, which fillFormFromIngreso selects back into the combos.
        metadatos.put("RegimenFiscal", toKey(regimenFiscal));
        metadatos.put("TipoContrato", toKey(tipoContrato));
        if (subsidio != null) {
            metadatos.put("SubEmpl", subsidio.toString());
        }
        // Severance metadata follows the selected regime rather than the presence of severance
        // perceptions. The values are stored as plain decimal strings under the keys that fillFormFromIngreso
        // reads back.
        if (separacion) {
            BigDecimal totalPagado = safeBg(severanceTotalPaid.getValue());
            int anioServicio = CfdiReportUtils.parseIntOrZero(serviceYears.getText());
            BigDecimal ultimoSueldoMensual = safeBg(lastMonthlySalary.getValue());
            BigDecimal ingAcum = safeBg(accumulatedIncome.getValue());
            BigDecimal ingNoAcum = safeBg(nonAccumulatedIncome.getValue());
            if (NumericUtils.lteZero(totalPagado)) {
                throw new RuntimeException("El campo total pagado de 'Separación/Indemnización' debe ser mayor que cero");
            }
            if (anioServicio < 0) {
                throw new RuntimeException("El campos años de servicio de 'Separación/Indemnización' debe ser igual o mayor que cero");
            }
            if (NumericUtils.lteZero(ultimoSueldoMensual)) {
                throw new RuntimeException("El campo último salario mensual de 'Separación/Indemnización' debe ser mayor que cero");
            }
            metadatos.put("OppsTotal", totalPagado.toString());
            metadatos.put("OppsAnios", Integer.toString(anioServicio));
            metadatos.put("OppsUltimoSueldoMensOrd", ultimoSueldoMensual.toString());
            metadatos.put("OppsIngrAcum", ingAcum.toString());
            metadatos.put("OppsIngrNoAcum", ingNoAcum.toString());
        }
        // Id 0 marks a new ingreso. The id returned by the save is stored, so confirming again
        // takes the update path.
        if (ingreso.getId() == 0) {
            int ingresoId = ingresoService.getLookupService().saveIngresoNomina(ingreso, partidasIniciales, relacionados, nomina,
                    onIneToggled(), onIneProcesoChanged(), onIneComiteChanged(), onLeyendasToggled(), metadatos, compensacion);
            ingreso.setId(ingresoId);
        } else {
            ingresoService.getLookupService().updateIngresoNomina(ingreso, partidasIniciales, relacionados, nomina, onIneToggled(),
                    onIneProcesoChanged(), onIneComiteChanged(), onLeyendasToggled(), metadatos, compensacion);
        }
    }

    /**
     * Opens the concept dialog empty and, when it is accepted, inserts a new perception row.
     */
    final void agregarPercepcion() {
        perceptionDialog.setFormTitle("Agregar Percepción");
        if (perceptionDialog.loadPercepcion((PercepcionDto) null)) {
            ConceptoNominaDto concepto = perceptionDialog.getConcepto();
            BigDecimal impGravado = perceptionDialog.getImporteGravado();
            BigDecimal impExento = perceptionDialog.getImporteExento();
            boolean hayExtra = false;
            boolean hayTrabajador = false;
            boolean hayEmpleador = false;
            boolean hayComun = false;
            // The kinds present before the insert are recorded so each optional group is enabled,
            // and seeded with zeros, only by the first perception of its kind; later ones keep
            // what was captured.
            for (int i = 0; i < perceptionsTable.getRowCount(); i++) {
                PercepcionDto percepcion = (PercepcionDto) perceptionsTable.getPojoModel().getPojo(i);
                if (PerceptionTypeCatalog.isOvertimePay(percepcion.getSatClave())) {
                    hayExtra = true;
                }
                if (PerceptionTypeCatalog.isEmploymentSubsidy(percepcion.getSatClave())) {
                    hayTrabajador = true;
                }
                if (PerceptionTypeCatalog.isMedicalReimbursement(percepcion.getSatClave())) {
                    hayEmpleador = true;
                }
                if (PerceptionTypeCatalog.isSeveranceRelated(percepcion.getSatClave())) {
                    hayComun = true;
                }
            }
            PercepcionDto percepcionTmp = new PercepcionDto();
            percepcionTmp.setClave(concepto.getClave());
            percepcionTmp.setDescripcion(concepto.getDescripcion());
            percepcionTmp.setSatClave(concepto.getSatClave());
            percepcionTmp.setImporteGravado(impGravado);
            percepcionTmp.setImporteExento(impExento);
            perceptionsTable.getPojoModel().insertPojo(percepcionTmp);
            if (!hayExtra && PerceptionTypeCatalog.isOvertimePay(percepcionTmp.getSatClave())) {
                setOvertimeEnabled(true);
            }
            if (!hayTrabajador && PerceptionTypeCatalog.isEmploymentSubsidy(percepcionTmp.getSatClave())) {
                setSubsidyEnabled(true);
            }
            if (!hayEmpleador && PerceptionTypeCatalog.isMedicalReimbursement(percepcionTmp.getSatClave())) {
                setCompensationEnabled(true);
            }
            if (!hayComun && PerceptionTypeCatalog.isSeveranceRelated(percepcionTmp.getSatClave())) {
                setSeveranceEnabled(true);
            }
            // A new overtime amount always goes to the double group. Example: double 100 plus a
            // new overtime row of 50 gravado + 10 exento gives 160.
            if (PerceptionTypeCatalog.isOvertimePay(percepcionTmp.getSatClave())) {
                BigDecimal nuevoImporte = bgAdd(safeBg(doubleOvertimeAmount.getValue()), percepcionTmp.getImporteGravado(), percepcionTmp
                        .getImporteExento());
                doubleOvertimeAmount.setValue(nuevoImporte);
            }
            recalcularTotal();
        }
    }

    /**
     * Edits the selected perception in place; a row must be selected.
     */
    final void addPartidaVacia() {
        int row = perceptionsTable.getSelectedRow();
        PercepcionDto pojo = (PercepcionDto) perceptionsTable.getPojoModel().getPojo(row);
        perceptionDialog.setFormTitle("Modificar Percepción");
        if (perceptionDialog.loadPercepcion(pojo)) {
            BigDecimal impGravado = perceptionDialog.getImporteGravado();
            BigDecimal impExento = perceptionDialog.getImporteExento();
            // The new split is written to the row object before the sums are compared. A change
            // that keeps the total equal is therefore kept, without refreshing the table or
            // totals.
            BigDecimal impAntes = bgAdd(pojo.getImporteGravado(), pojo.getImporteExento());
            pojo.setImporteGravado(impGravado);
            pojo.setImporteExento(impExento);
            BigDecimal impDespues = bgAdd(pojo.getImporteGravado(), pojo.getImporteExento());
            if (NumericUtils.eq(impAntes, impDespues)) {
                return;
            }
            perceptionsTable.getPojoModel().replacePojo(pojo, row);
            if (PerceptionTypeCatalog.isOvertimePay(pojo.getSatClave())) {
                // an increase goes to the double amount; a decrease comes off the triple amount first
                if (NumericUtils.gt(impDespues, impAntes)) {
                    BigDecimal porRepartir = bgDel(impDespues, impAntes);
                    BigDecimal nuevoImporte = bgAdd(porRepartir, safeBg(doubleOvertimeAmount.getValue()));
                    doubleOvertimeAmount.setValue(nuevoImporte);
                } else {
                    BigDecimal porRepartir = bgDel(impAntes, impDespues);
                    // Example: the row drops from 300 to 200 with triple at 60. Triple would be
                    // −40, so it becomes 0 and double is reduced by 40.
                    BigDecimal restanteTriples = bgDel(safeBg(tripleOvertimeAmount.getValue()), porRepartir);
                    if (NumericUtils.gteZero(restanteTriples)) {
                        tripleOvertimeAmount.setValue(restanteTriples);
                    } else {
                        tripleOvertimeAmount.setValue(NumericUtils.ZERO);
                        BigDecimal restanteDobles = bgAdd(safeBg(doubleOvertimeAmount.getValue()), restanteTriples);
                        doubleOvertimeAmount.setValue(restanteDobles);
                    }
                }
            }
            recalcularTotal();
        }
    }

    /**
     * Deletes the selected perception rows, comparing the overtime totals and perception kinds
     * before and after so the overtime split and the optional groups follow what remains.
     */
    final void buscarProducto() {
        int[] rows = perceptionsTable.getSelectedRows();
        BigDecimal totalExtraAntes = NumericUtils.ZERO;
        boolean hayTrabajador = false;
        boolean hayEmpleador = false;
        boolean hayComun = false;
        for (int i = 0; i < perceptionsTable.getRowCount(); i++) {
            PercepcionDto percepcion = (PercepcionDto) perceptionsTable.getPojoModel().getPojo(i);
            if (PerceptionTypeCatalog.isOvertimePay(percepcion.getSatClave())) {
                totalExtraAntes = bgAdd(totalExtraAntes, percepcion.getImporteGravado(), percepcion.getImporteExento());
            } else if (PerceptionTypeCatalog.isEmploymentSubsidy(percepcion.getSatClave())) {
                hayTrabajador = true;
            } else if (PerceptionTypeCatalog.isMedicalReimbursement(percepcion.getSatClave())) {
                hayEmpleador = true;
            } else if (PerceptionTypeCatalog.isSeveranceRelated(percepcion.getSatClave())) {
                hayComun = true;
            }
        }
        // Rows are removed from the highest index down so the remaining selected indices stay
        // valid.
        for (int i = rows.length - 1; i >= 0; i--) {
            perceptionsTable.getPojoModel().deletePojo(rows[i]);
        }
        BigDecimal totalExtraDespues = NumericUtils.ZERO;
        boolean existeTrabajadorRestante = false;
        boolean existeEmpleadorRestante = false;
        boolean existeComunRestante = false;
        for (int i = 0; i < perceptionsTable.getRowCount(); i++) {
            PercepcionDto percepcion = (PercepcionDto) perceptionsTable.getPojoModel().getPojo(i);
            if (PerceptionTypeCatalog.isOvertimePay(percepcion.getSatClave())) {
                totalExtraDespues = bgAdd(totalExtraDespues, percepcion.getImporteGravado(), percepcion.getImporteExento());
            } else if (PerceptionTypeCatalog.isEmploymentSubsidy(percepcion.getSatClave())) {
                existeTrabajadorRestante = true;
            } else if (PerceptionTypeCatalog.isMedicalReimbursement(percepcion.getSatClave())) {
                existeEmpleadorRestante = true;
            } else if (PerceptionTypeCatalog.isSeveranceRelated(percepcion.getSatClave())) {
                existeComunRestante = true;
            }
        }
        // If overtime remains, the removed amount comes off triple first and then double. Example:
        // 500 before, 300 after, triple 150: triple becomes 0 and double loses 50. If no overtime
        // remains, the whole group is cleared and locked.
        if (gtZero(totalExtraAntes)) {
            if (gtZero(totalExtraDespues)) {
                BigDecimal porRepartir = bgDel(totalExtraAntes, totalExtraDespues);
                BigDecimal restanteTriples = bgDel(safeBg(tripleOvertimeAmount.getValue()), porRepartir);
                if (NumericUtils.gteZero(restanteTriples)) {
                    tripleOvertimeAmount.setValue(restanteTriples);
                } else {
                    tripleOvertimeAmount.setValue(NumericUtils.ZERO);
                    BigDecimal restanteDobles = bgAdd(safeBg(doubleOvertimeAmount.getValue()), restanteTriples);
                    doubleOvertimeAmount.setValue(restanteDobles);
                }
            } else {
                setOvertimeEnabled(false);
            }
        }
        // A group is cleared only when its kind existed before and none is left, so removing one
        // of two subsidy rows keeps the captured subsidy.
        if (hayTrabajador && !existeTrabajadorRestante) {
            setSubsidyEnabled(false);
        }
        if (hayEmpleador && !existeEmpleadorRestante) {
            setCompensationEnabled(false);
        }
        if (hayComun && !existeComunRestante) {
            setSeveranceEnabled(false);
        }
        recalcularTotal();
    }

    /**
     * Opens the deduction dialog empty and, when it is accepted, appends a deduction built from
     * the chosen concept.
     */
    final void eliminarPartidas() {
        deductionDialog.setFormTitle("Agregar Deducción");
        if (deductionDialog.loadDeduccion((DeduccionDto) null)) {
            ConceptoNominaDto concepto = deductionDialog.getConcepto();
            BigDecimal importeGravado = deductionDialog.getImporteGravado();
            DeduccionDto deduccion = new DeduccionDto();
            deduccion.setClave(concepto.getClave());
            deduccion.setDescripcion(concepto.getDescripcion());
            deduccion.setSatClave(concepto.getSatClave());
            deduccion.setImporteGravado(importeGravado);
            // Deductions take only the dialog's gravado amount; exento is always zero here.
            deduccion.setImporteExento(NumericUtils.ZERO);
            deductionsTable.getPojoModel().insertPojo(deduccion);
            // The flag and the DeduccionIncapacidad event change only on the first disability
            // deduction; later ones leave them as they are.
            if (!hasIncapacityDeduction() && PayrollConceptCatalog.DISABILITY_DISCOUNT.getName().equals(deduccion
                    .getSatClave())) {
                setIncapacityDeduction(true);
                firePropertyChange("DeduccionIncapacidad", false, true);
            }
            recalcularTotal();
        }
    }

    /**
     * Edits the selected deduction's amount; a row must be selected. The incapacity detail is not
     * touched here, and onConfirm later checks that it still matches.
     */
    final void agregarEntidadIne() {
        int row = deductionsTable.getSelectedRow();
        DeduccionDto pojo = (DeduccionDto) deductionsTable.getPojoModel().getPojo(row);
        deductionDialog.setFormTitle("Modificar Deducción");
        if (deductionDialog.loadDeduccion(pojo)) {
            BigDecimal importe = deductionDialog.getImporteGravado();
            BigDecimal importeAnterior = pojo.getImporteGravado();
            pojo.setImporteGravado(importe);
            if (NumericUtils.eq(importeAnterior, importe)) {
                return;
            }
            deductionsTable.getPojoModel().replacePojo(pojo, row);
            recalcularTotal();
        }
    }

    final void editarEntidadIne() {
        // Deletes the selected deductions from the highest index down. If the last disability
        // deduction is gone, it also drops every incapacity row and resets the flag.
        int[] rows = deductionsTable.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
            deductionsTable.getPojoModel().deletePojo(rows[i]);
        }
        boolean hayIncapacidad = false;
        for (int i = 0; i < deductionsTable.getRowCount(); i++) {
            DeduccionDto deduccion = (DeduccionDto) deductionsTable.getPojoModel().getPojo(i);
            if (PayrollConceptCatalog.DISABILITY_DISCOUNT.getName().equals(deduccion.getSatClave())) {
                hayIncapacidad = true;
                break;
            }
        }
        if (hasIncapacityDeduction() && !hayIncapacidad) {
            // Deleting index 0 until the table is empty removes all incapacity rows without
            // tracking shifting indices.
            while (incapacitiesTable.getRowCount() > 0) {
                incapacitiesTable.getPojoModel().deletePojo(0);
            }
            setIncapacityDeduction(false);
            firePropertyChange("DeduccionIncapacidad", true, false);
        }
        recalcularTotal();
    }

    /**
     * Adds one incapacity detail, capped by the disability discount not yet assigned to existing
     * incapacity rows.
     */
    final void eliminarEntidadesIne() {
        DisabilityDialog dialog = new DisabilityDialog(this);
        BigDecimal descuento = NumericUtils.ZERO;
        for (int i = 0; i < deductionsTable.getRowCount(); i++) {
            DeduccionDto deduccion = (DeduccionDto) deductionsTable.getPojoModel().getPojo(i);
            if (PayrollConceptCatalog.DISABILITY_DISCOUNT.getName().equals(deduccion.getSatClave())) {
                descuento = bgAdd(descuento, deduccion.getImporteGravado(), deduccion.getImporteExento());
            }
        }
        BigDecimal usado = NumericUtils.ZERO;
        for (int i = 0; i < incapacitiesTable.getRowCount(); i++) {
            IncapacidadDto incapacidad = (IncapacidadDto) incapacitiesTable.getPojoModel().getPojo(i);
            usado = NumericUtils.bgAdd(usado, incapacidad.getDescuento());
        }
        // Example: disability deductions 900 and incapacities 600 leave 300 as the dialog limit.
        // When nothing is left, an exception is thrown before the dialog opens.
        BigDecimal restante = bgDel(descuento, usado);
        if (NumericUtils.lteZero(restante)) {
            throw new RuntimeException("No puede agregar mas detalles de incapacidad por que se ha utilizado el total descontado");
        }
        if (dialog.openWithLimit(restante)) {
            IncapacidadDto disability = new IncapacidadDto();
            disability.setTipo(dialog.getSelectedConcept());
            disability.setDias(dialog.getDays());
            disability.setDescuento(dialog.getDiscount());
            incapacitiesTable.getPojoModel().insertPojo(disability);
        }
    }

    final void removeIncapacities() {
        // Asks for confirmation before removing the selected incapacity rows.
        int confirmChoice = JOptionPane.showConfirmDialog(this, "¿Desea quitar las incapacidades seleccionadas?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // OK_CANCEL_OPTION returns OK_OPTION on confirm, which has the same value as YES_OPTION,
        // so only that choice proceeds.
        if (confirmChoice != JOptionPane.YES_OPTION) {
            return;
        }
        int[] rows = incapacitiesTable.getSelectedRows();
        // Deleting from the highest selected index down keeps the lower indices valid.
        for (int i = rows.length - 1; i >= 0; i--) {
            incapacitiesTable.getPojoModel().deletePojo(rows[i]);
        }
    }
}
