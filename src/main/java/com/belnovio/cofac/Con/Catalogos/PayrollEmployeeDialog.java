/*
 * Swing dialog that creates or edits a payroll employee across five tabs (general, calculations,
 * employer substitution, personal data, addresses) and saves it through the record service.
 * loadEmployee fills every control from an EmpleadoNominaDto, its PersonaDto and an address list,
 * reading most calculation and personal settings from the DTO's extra JSON, then shows the dialog.
 * onConfirm validates the inputs in a fixed order, rebuilds that extra JSON, assembles a fresh
 * EmpleadoNominaDto plus a PersonaDto, and saves or updates depending on whether the employee id
 * is zero. checkRfcExists can attach an existing persona found by RFC, which sets personaId and
 * replaces the address table with that persona's fiscal addresses. Addresses are edited only in
 * the local table, where new ones get negative temporary ids, and the whole list is handed to the
 * service on confirm.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.WorkdayTypeCatalog;
import com.belnovio.aux.aux.labor.EmploymentType;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.ui.PojoComboPanel;
import com.belnovio.cofac.ui.YesNoPanel;
import com.belnovio.cofac.payroll.period.DescriptionTextFormatter;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.CurpGenerator;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PayrollEmployeeDialog extends FormDialog {

    /**
     * Choices for the employer registry combo; on load, a stored registry that is not in this list
     * leaves the combo with no selection, which onConfirm then rejects as missing.
     */
    List<String> registrationNumbers;
    /**
     * Vacation table names listed after an empty first entry in vacationTableComboBox, so a new
     * form starts with no table chosen.
     */
    List<String> vacationTables;
    /**
     * Branches offered after the fixed "matriz" entry with id 0; the employee's sucursalId is
     * matched against these ids on load and copied back on save.
     */
    List<SucursalDto> branches;
    /**
     * Used here only to build the address editor dialogs in addDomicilio and editDomicilio.
     */
    DataAccess companyService;
    /**
     * Used for the employer régimen options, the RFC lookup in checkRfcExists, loading a reused
     * persona's fiscal addresses, and reloading that persona in onConfirm.
     */
    CatalogoDao personaService;
    /**
     * Receives the final save or update call from onConfirm.
     */
    RecordService employeeService;
    /**
     * employeeId is 0 for a new employee and otherwise comes from the loaded DTO or from the id
     * returned by the save; personaId is set above 0 only when checkRfcExists reuses a matching
     * persona, and onConfirm uses it to choose between reloading that persona and building a new
     * one.
     */
    int employeeId, personaId;

    // general
    JTabbedPane tabbedPane;
    JTextField nameField;
    JTextField paternalNameField;
    JTextField maternalNameField;
    JTextField employeeNumberField;
    JTextField rfcField;
    JTextField curpField;
    JTextField curpCheckDigitField;
    JComboBox genderComboBox;
    JComboBox birthStateComboBox;
    JComboBox birthDayComboBox;
    JComboBox birthMonthComboBox;
    JComboBox birthYearComboBox;
    JFormattedTextField hireDateField;
    JComboBox employerRegistryComboBox;
    YesNoPanel unionMemberCheck;
    YesNoPanel remoteWorkerCheck;
    JTextField imssField;
    JTextField infonavitField;
    JTextField fonacotField;
    JTextField departmentField;
    JTextField jobTitleField;
    JComboBox<String> employerRfcComboBox;
    PojoComboPanel<NamedDescription> regimenFiscalSelector;
    PojoComboPanel<NamedDescription> contractTypeSelector;
    PojoComboPanel<NamedDescription> workerTypeSelector;
    PojoComboPanel<NamedDescription> workdaySelector;
    JComboBox periodicityComboBox;
    PojoComboPanel<NamedDescription> bankSelector;
    JTextField bankAccountField;
    JTextField aguinaldoDaysField;
    JComboBox vacationTableComboBox;
    JComboBox branchComboBox;
    JTextField restDayField;

    // calculos
    JComboBox isrCalcComboBox;
    BigDecimalTextField isrPercentField;
    JComboBox economicZoneComboBox;
    YesNoPanel calcSubsidyCheck;
    YesNoPanel annualCalcCheck;
    BigDecimalTextField primaDominicalField;
    BigDecimalTextField isnRateField;
    YesNoPanel ignoreIsnCheck;
    BigDecimalTextField alimony1Field;
    JComboBox alimony1TypeCombo;
    BigDecimalTextField alimony2Field;
    JComboBox alimony2TypeCombo;
    BigDecimalTextField savingsFundField;
    BigDecimalTextField savingsBoxField;
    JComboBox savingsBoxTypeCombo;
    /**
     * Substitution JSON taken from the "sustitucion" key of the loaded extra data; it is only
     * displayed, and onConfirm writes this same object back so the data survives a save unchanged.
     * Null when the employee has no substitution data.
     */
    JSONObject substitutionData;
    /**
     * Empty until loadEmployee rebuilds its contents, either the read-only substitution fields or
     * a single explanatory label.
     */
    JPanel substitutionPanel;
    BigDecimalTextField foodVoucherField;
    JComboBox foodVoucherTypeCombo;
    BigDecimalTextField restaurantVoucherField;
    JComboBox restaurantVoucherTypeCombo;
    BigDecimalTextField fuelVoucherField;
    JComboBox fuelVoucherTypeCombo;
    BigDecimalTextField clothingVoucherField;
    JComboBox clothingVoucherTypeCombo;
    BigDecimalTextField rentAidField;
    JComboBox rentAidTypeCombo;
    BigDecimalTextField transportAidField;
    JComboBox transportAidTypeCombo;
    JComboBox roundingComboBox;
    JTextField cfdiSeriesField;
    JCheckBox useSeriesCheck;

    // personal
    JTextField nationalityField;
    JTextField schoolingField;
    JTextField maritalStatusField;
    JTextField birthPlaceField;
    JTextField bloodTypeField;
    JTextField transportMeansField;
    JTextField homePhoneField;
    JTextField cellPhoneField;
    JTextField emailField;
    JTextField emergencyNameField;
    JTextField emergencyRelationshipField;
    JTextField emergencyPhoneField;

    // listeners
    KeyListener rfcKeyListener;
    ActionListener rfcActionListener;

    /**
     * Holds DomicilioFiscalDto rows; whatever rows it contains when onConfirm runs are the
     * addresses sent to the service.
     */
    PojoTable domiciliosTable;
    /**
     * Source of negative ids for addresses that have not been saved yet; loadEmployee sets it to
     * the lowest of -1 and the loaded ids so new temporary ids never collide with those.
     */
    int temporaryIdCounter;

    /**
     * Only stores the collaborators and lists and sets titles; the controls are not built here, so
     * they stay null until the tab builders run.
     */
    public PayrollEmployeeDialog(Window parent, DataAccess companyService, CatalogoDao personaService,
                                 RecordService employeeService, List<String> registrationNumbers, List<String> vacationTables,
                                 List<SucursalDto> branches) {
        super(parent);

        this.companyService = companyService;
        this.personaService = personaService;
        this.employeeService = employeeService;
        this.registrationNumbers = registrationNumbers;
        this.vacationTables = vacationTables;
        this.branches = branches;

        setTitle("Empleado");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    /**
     * Tab order here fixes the indices, with General at index 0, which loadEmployee selects before
     * showing the dialog.
     */
    @Override
    protected JComponent createContent() {

        tabbedPane = new JTabbedPane();

        tabbedPane.addTab("General",
                ResourceUtils.getImage("com/famfamfam/silk/application_form.png"),
                buildGeneralTab(), "Información General del Empleado");

        tabbedPane.addTab("Cálculos",
                ResourceUtils.getImage("com/famfamfam/silk/calculator.png"),
                buildCalculosTab(), "Cálculos e Información Adicional del Empleado");

        tabbedPane.addTab("Sustitución",
                ResourceUtils.getImage("com/famfamfam/silk/user_gray.png"),
                buildSubstitutionTab(), "Sustitución Patronal");

        tabbedPane.addTab("Personal",
                ResourceUtils.getImage("com/famfamfam/silk/information.png"),
                buildPersonalTab(), "Información Personal");

        tabbedPane.addTab("Domicilios",
                ResourceUtils.getImage("com/famfamfam/silk/book_addresses.png"),
                buildDomiciliosTab(), "Domicilios del Empleado");

        // One growing cell for the tabs, then a 15 pixel gap and a centered row for the accept and
        // cancel buttons.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]15[]"));
        panel.add(tabbedPane, "wrap");
        panel.add(createAcceptCancelPanel(), "growx 0, al c");
        // Closes the General tab's Enter chain: Enter in the vacation table combo's editor moves
        // to the accept button.
        bindEnterNavigation(
                (JComponent) vacationTableComboBox.getEditor().getEditorComponent(),
                getAcceptButton()
        );
        return panel;
    }

    private JPanel buildGeneralTab() {

        // Raw lists feed GuiUtils.createComboBox; the gender strings are also what onConfirm casts
        // back to String and stores as sexo.
        List genders = new ArrayList();
        genders.add("Hombre");
        genders.add("Mujer");

        // Each day entry has the day number as id and a two digit text, so day 7 becomes id 7 with
        // text "07"; onConfirm uses the id directly as day of month.
        List days = new ArrayList();
        for (int i = 1; i <= 31; ++i) {
            days.add(new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i)));
        }

        // Economic zone options; loadEmployee selects the stored zone string and onConfirm rejects
        // an empty selection.
        List zones = new ArrayList();
        zones.add("A");
        zones.add("B");
        zones.add("F");

        // Month ids are zero based (Enero is 0, Diciembre is 11), so onConfirm adds 1 when
        // building the LocalDate and loadEmployee subtracts 1 from getMonthValue.
        List months = new ArrayList();
        months.add(new NamedObject(0, "Enero"));
        months.add(new NamedObject(1, "Febrero"));
        months.add(new NamedObject(2, "Marzo"));
        months.add(new NamedObject(3, "Abril"));
        months.add(new NamedObject(4, "Mayo"));
        months.add(new NamedObject(5, "Junio"));
        months.add(new NamedObject(6, "Julio"));
        months.add(new NamedObject(7, "Agosto"));
        months.add(new NamedObject(8, "Septiembre"));
        months.add(new NamedObject(9, "Octubre"));
        months.add(new NamedObject(10, "Noviembre"));
        months.add(new NamedObject(11, "Diciembre"));

        // Birth years run from 1930 to 2010 inclusive, 81 Integer entries, which onConfirm casts
        // straight to Integer.
        List years = new ArrayList();
        for (int i = 1930; i <= 2010; ++i) {
            years.add(i);
        }

        // Employer régimen options come from a JSON object fetched from personaService under a
        // fixed key and flattened by CfdiReportUtils.jsonKeyValues; the selected string is stored
        // as regimenFiscalEmpresa.
        List employerRfcs = CfdiReportUtils.jsonKeyValues(
                personaService.jsonObjetoPorClave("__002__")
        );

        // Shared column layout for the four catalog selectors below: a 50 pixel key column and a
        // 400 pixel description column.
        PojoColumn[] columns = {
                new DefaultPojoColumn("name", "Clave").setSize("50"),
                new DefaultPojoColumn("description", "Descripción").setSize("400")
        };

        nameField = GuiUtils.createTextField();
        paternalNameField = GuiUtils.createTextField();
        maternalNameField = GuiUtils.createTextField();
        employeeNumberField = GuiUtils.createTextField();
        rfcField = GuiUtils.createTextField();
        curpField = GuiUtils.createTextField();
        curpCheckDigitField = GuiUtils.createTextField();
        genderComboBox = GuiUtils.createComboBox(genders);
        // Birth state options are the catalog descriptions with "Extranjero" appended as the last
        // entry, and the selected text is stored as estadoNacimiento.
        birthStateComboBox = GuiUtils.createComboBox(GeographyCatalog.mexicanStatesDifCatalog().getDescriptions());
        birthStateComboBox.addItem("Extranjero");
        birthDayComboBox = GuiUtils.createComboBox(days);
        birthMonthComboBox = GuiUtils.createComboBox(months);
        birthYearComboBox = GuiUtils.createComboBox(years);
        hireDateField = new JFormattedTextField();
        employerRegistryComboBox = GuiUtils.createComboBox(registrationNumbers);
        unionMemberCheck = new YesNoPanel();
        remoteWorkerCheck = new YesNoPanel();
        imssField = GuiUtils.createTextField();
        infonavitField = GuiUtils.createTextField();
        fonacotField = GuiUtils.createTextField();
        departmentField = GuiUtils.createTextField();
        jobTitleField = GuiUtils.createTextField();
        economicZoneComboBox = GuiUtils.createComboBox(zones);
        employerRfcComboBox = GuiUtils.createComboBox(employerRfcs);
        // The régimen, contract, worker type and workday selectors use
        // DescriptionTextFormatter(true) while the bank selector uses false; onConfirm stores the
        // name of the régimen, contract and bank picks but the description of the workday and
        // worker type picks.
        regimenFiscalSelector = new PojoComboPanel<>(NamedDescription.class,
                PerceptionTypeCatalog2.getSalaryTypes(), columns, new DescriptionTextFormatter(true));
        contractTypeSelector = new PojoComboPanel<>(NamedDescription.class,
                ContractTypeCatalog.laborContracts(), columns, new DescriptionTextFormatter(true));
        workerTypeSelector = new PojoComboPanel<>(NamedDescription.class,
                EmploymentType.catalog.getEntries(), columns, new DescriptionTextFormatter(true));
        workdaySelector = new PojoComboPanel<>(NamedDescription.class,
                WorkdayTypeCatalog.catalog.getEntries(), columns, new DescriptionTextFormatter(true));
        periodicityComboBox = GuiUtils.createComboBox(PayrollReport.listPeriodicities());
        bankSelector = new PojoComboPanel<>(NamedDescription.class,
                BankCatalog.catalog.getEntries(), columns, new DescriptionTextFormatter(false));
        bankAccountField = GuiUtils.createTextField();
        aguinaldoDaysField = GuiUtils.createTextField();
        vacationTableComboBox = GuiUtils.createAutocompletionComboBox();
        branchComboBox = GuiUtils.createComboBox();
        restDayField = GuiUtils.createTextField();

        // The empty first entry means no vacation table is chosen until the user picks one;
        // onConfirm trims the selection and rejects it when blank.
        vacationTableComboBox.addItem("");
        for(String table : vacationTables) {
            vacationTableComboBox.addItem(table);
        }
        // Id 0 stands for working at the fiscal address, so it is also the fallback selection when
        // no branch id matches on load.
        branchComboBox.addItem(new NamedObject(0,"El empleado trabaja en el domicilio fiscal (matriz)"));
        for(SucursalDto branch : branches) {
            branchComboBox.addItem(NamedObjectFactory.sucursalNamedObject(branch));
        }

        GuiUtils.makeAutocompletionComboBox(genderComboBox);
        GuiUtils.makeAutocompletionComboBox(birthDayComboBox);
        GuiUtils.makeAutocompletionComboBox(birthMonthComboBox);
        GuiUtils.makeAutocompletionComboBox(birthYearComboBox);
        GuiUtils.makeAutocompletionComboBox(birthStateComboBox);
        GuiUtils.makeAutocompletionComboBox(employerRfcComboBox);
        GuiUtils.makeAutocompletionComboBox(employerRegistryComboBox);
        GuiUtils.makeAutocompletionComboBox(periodicityComboBox);
        GuiUtils.makeAutocompletionComboBox(vacationTableComboBox);
        GuiUtils.makeAutocompletionComboBox(economicZoneComboBox);

        // Mask "##/##/####" accepts digits only and shows '_' for unfilled positions;
        // MaskFormatter throws ParseException only for a malformed mask, so it is rethrown
        // unchecked.
        try {
            MaskFormatter mask = new MaskFormatter("##/##/####");
            mask.setPlaceholderCharacter('_');
            hireDateField.setFormatterFactory(new DefaultFormatterFactory(mask));
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }

        // Seven columns: label and 170 pixel field, then label with three fixed sub-columns of 40,
        // 90 and 50 pixels used by the birth date combos, then label and 170 pixel field.
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[170!] 10 []5[40!]2[90!]2[50!] 10 []5[170!]"));
        {
            panel.add(DefaultComponentFactory.getInstance().createSeparator(
                    "Datos Generales y para la Nómina"), "span, wrap");
            panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
            panel.add(nameField, "growx");
            panel.add(GuiUtils.createBoldLabel("A. Paterno (*)"), "r");
            panel.add(paternalNameField, "span 3, growx");
            panel.add(GuiUtils.createSimpleLabel("A. Materno"), "r");
            panel.add(maternalNameField, "growx, wrap");
            panel.add(GuiUtils.createBoldLabel("Sexo (*)"), "r");
            panel.add(genderComboBox, "growx");
            panel.add(GuiUtils.createBoldLabel("Fecha de Nacimiento (*)"), "r");
            panel.add(birthDayComboBox, "w 35!");
            panel.add(birthMonthComboBox, "w 85!");
            panel.add(birthYearComboBox, "w 50!");
            panel.add(GuiUtils.createBoldLabel("Estado de Nacimiento (*)"), "r");
            panel.add(birthStateComboBox, "growx, wrap");
            panel.add(GuiUtils.createBoldLabel("RFC (*)"), "r");
            panel.add(rfcField, "growx");
            panel.add(GuiUtils.createBoldLabel("CURP (*)"), "r");
            panel.add(curpField, "span 2, growx");
            panel.add(curpCheckDigitField, "growx");
            panel.add(GuiUtils.createSimpleLabel("(Dígito Verificador)"), "span, l, wrap");
            panel.add(GuiUtils.createBoldLabel("RF de la Empresa (*)"), "r");
            panel.add(employerRfcComboBox, "span 5, growx");
            panel.add(GuiUtils.createSimpleLabel("¿Es Sindicalizado?"), "r");
            panel.add(unionMemberCheck.getCombo(), "w 50!, wrap");
            panel.add(GuiUtils.createBoldLabel("RF de Contratación (*)"), "r");
            panel.add(regimenFiscalSelector, "span 5, growx");
            panel.add(GuiUtils.createSimpleLabel("¿Trabajador a Distancia?"), "r");
            panel.add(remoteWorkerCheck.getCombo(), "w 50!, wrap");
            panel.add(GuiUtils.createBoldLabel("Tipo de Contrato (*)"), "r");
            panel.add(contractTypeSelector, "span 5, growx");
            panel.add(GuiUtils.createBoldLabel("Tipo de Trabajador (*)"), "r");
            panel.add(workerTypeSelector, "growx, wrap");
            panel.add(GuiUtils.createSimpleLabel("Jornada"), "r");
            panel.add(workdaySelector, "growx");
            panel.add(GuiUtils.createBoldLabel("Periodicidad (*)"), "r");
            panel.add(periodicityComboBox, "span 2, growx");
            panel.add(GuiUtils.createBoldLabel("Registro Patronal (*)"), "skip 1, r");
            panel.add(employerRegistryComboBox, "growx, wrap");
            panel.add(GuiUtils.createBoldLabel("No. de Empleado (*)"), "r");
            panel.add(employeeNumberField, "growx");
            panel.add(GuiUtils.createBoldLabel("Fecha de Ingreso (*)"), "r");
            panel.add(hireDateField, "span 2, growx");
            // The rest day text is read-only; it changes only through the button beside it, and
            // onConfirm requires it to be non-blank.
            panel.add(GuiUtils.createBoldLabel("Día de Descanso (*)"), "skip 1, r");
            {
                JPanel restDayPanel = new JPanel(new MigLayout("insets 0", "[fill,grow]2[]"));
                restDayPanel.add(GuiUtils.setReadOnly(restDayField), "growx");
                restDayPanel.add(GuiUtils.createButton(new RestDaysAction(this)));
                panel.add(restDayPanel, "growx, wrap");
            }
            panel.add(GuiUtils.createBoldLabel("IMSS (*)"), "r");
            panel.add(imssField, "growx");
            panel.add(GuiUtils.createSimpleLabel("Infonavit"), "r");
            panel.add(infonavitField, "span 3, growx");
            panel.add(GuiUtils.createSimpleLabel("Fonacot"), "r");
            panel.add(fonacotField, "growx, wrap");
            panel.add(GuiUtils.createSimpleLabel("Departamento"), "r");
            panel.add(departmentField, "growx");
            panel.add(GuiUtils.createSimpleLabel("Puesto"), "r");
            panel.add(jobTitleField, "span 3, growx");
            panel.add(GuiUtils.createBoldLabel("Zona Económica (*)"), "r");
            panel.add(economicZoneComboBox, "w 50!, wrap");
            panel.add(GuiUtils.createSimpleLabel("Banco"), "r");
            panel.add(bankSelector, "growx");
            panel.add(GuiUtils.createSimpleLabel("Cuenta Bancaria"), "r");
            panel.add(bankAccountField, "span 3, growx");
            panel.add(GuiUtils.createBoldLabel("Días de Aguinaldo (*)"), "al r");
            panel.add(aguinaldoDaysField, "w 50!, wrap");
            panel.add(GuiUtils.createBoldLabel("Lugar donde Trabaja (*)"), "r");
            panel.add(branchComboBox, "span 5, growx");
            panel.add(GuiUtils.createBoldLabel("Tabla de Vacaciones (*)"), "r");
            panel.add(vacationTableComboBox, "growx, wrap");

            // RFC focus, name key and birth-data action listeners are wired here; the key and
            // action instances are also saved in fields so loadEmployee can suspend them while
            // filling the form.
            rfcField.addFocusListener(new SecondaryFocusLostHandler(this));
            rfcKeyListener = new AlphaKeyReleaseListener(this);
            rfcActionListener = new ActionHandler(this);

            nameField.addKeyListener(rfcKeyListener);
            paternalNameField.addKeyListener(rfcKeyListener);
            maternalNameField.addKeyListener(rfcKeyListener);
            genderComboBox.addActionListener(rfcActionListener);
            birthDayComboBox.addActionListener(rfcActionListener);
            birthMonthComboBox.addActionListener(rfcActionListener);
            birthYearComboBox.addActionListener(rfcActionListener);
            birthStateComboBox.addActionListener(rfcActionListener);

            // Employee number and aguinaldo days get a SoloNumerosKeyListener, yet onConfirm still
            // parses both and rejects values that are not valid numbers or are out of range.
            employeeNumberField.addKeyListener(new SoloNumerosKeyListener());
            aguinaldoDaysField.addKeyListener(new SoloNumerosKeyListener());

            // Enter moves focus along the same left-to-right, top-to-bottom order as the layout;
            // for combos and selectors the binding goes on the editor component or inner text
            // field rather than the outer control.
            bindEnterNavigation(nameField, paternalNameField);
            bindEnterNavigation(paternalNameField, maternalNameField);
            bindEnterNavigation(maternalNameField, genderComboBox);
            bindEnterNavigation(
                    (JComponent) genderComboBox.getEditor().getEditorComponent(),
                    birthDayComboBox);
            bindEnterNavigation(
                    (JComponent) birthDayComboBox.getEditor().getEditorComponent(),
                    birthMonthComboBox);
            bindEnterNavigation(
                    (JComponent) birthMonthComboBox.getEditor().getEditorComponent(),
                    birthYearComboBox);
            bindEnterNavigation(
                    (JComponent) birthYearComboBox.getEditor().getEditorComponent(),
                    birthStateComboBox);
            bindEnterNavigation(
                    (JComponent) birthStateComboBox.getEditor().getEditorComponent(),
                    rfcField);
            bindEnterNavigation(rfcField, curpField);
            bindEnterNavigation(curpField, curpCheckDigitField);
            bindEnterNavigation(curpCheckDigitField, employerRfcComboBox);
            bindEnterNavigation(
                    (JComponent) employerRfcComboBox.getEditor().getEditorComponent(),
                    unionMemberCheck.getCombo());
            bindEnterNavigation(unionMemberCheck.getEditorComponent3(), regimenFiscalSelector.getTextField());
            bindEnterNavigation(regimenFiscalSelector.getTextField(), remoteWorkerCheck.getCombo());
            bindEnterNavigation(remoteWorkerCheck.getEditorComponent3(), contractTypeSelector.getTextField());
            bindEnterNavigation(contractTypeSelector.getTextField(), workerTypeSelector.getTextField());
            bindEnterNavigation(workerTypeSelector.getTextField(), workdaySelector.getTextField());
            bindEnterNavigation(workdaySelector.getTextField(), periodicityComboBox);
            bindEnterNavigation(
                    (JComponent) periodicityComboBox.getEditor().getEditorComponent(),
                    employerRegistryComboBox
            );
            bindEnterNavigation(
                    (JComponent)employerRegistryComboBox.getEditor().getEditorComponent(),
                    employeeNumberField);
            bindEnterNavigation(employeeNumberField, hireDateField);
            bindEnterNavigation(hireDateField, restDayField);
            bindEnterNavigation(restDayField, imssField);
            bindEnterNavigation(imssField, infonavitField);
            bindEnterNavigation(infonavitField, fonacotField);
            bindEnterNavigation(fonacotField, departmentField);
            bindEnterNavigation(departmentField, jobTitleField);
            bindEnterNavigation(jobTitleField, economicZoneComboBox);
            bindEnterNavigation(
                    (JComponent)economicZoneComboBox.getEditor().getEditorComponent(),
                    bankSelector.getTextField());
            bindEnterNavigation(bankSelector.getTextField(), bankAccountField);
            bindEnterNavigation(bankAccountField, aguinaldoDaysField);
            bindEnterNavigation(aguinaldoDaysField, branchComboBox);
            bindEnterNavigation(branchComboBox,vacationTableComboBox);
        }

        return panel;
    }

    /**
     * Runs only for a new employee with a non-blank RFC; otherwise it detaches any reused persona,
     * emptying the address table only when one had been attached, and resets personaId to 0.
     */
    final void checkRfcExists() {

        String rfc = StringUtils.trimToNull(rfcField.getText());

        if (rfc == null || employeeId != 0) {
            if (personaId > 0) {
                getDomiciliosTable().getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList()));
            }
            personaId = 0;
            return;
        }

        // An IllegalArgumentException from findPersona is swallowed, which leaves persona null and
        // sends the flow to the not-found branch.
        PersonaDto persona = null;
        try {
            persona = personaService.findPersona(
                    CollectionUtils.toList(FilterFactory.eq("e.rfc", rfc))
            );
        } catch (IllegalArgumentException e) {
            // do nothing
        }

        if (persona != null) {
            // An RFC already used by an employee cannot be taken again, so the field is cleared
            // and personaId is left as it was.
            if (persona.isEmpleado()) {
                JOptionPane.showMessageDialog(null, "El RFC ya existe como empleado", "Mensaje",
                        JOptionPane.ERROR_MESSAGE);
                rfcField.setText(null);
            } else {
                // For a persona that is not an employee, OK reuses it: personaId is set and the
                // table is replaced with that persona's fiscal addresses loaded by persona_id;
                // cancel resets personaId and clears the RFC.
                if (JOptionPane.showConfirmDialog(
                        null,
                        "El RFC '" + rfc
                                + "' del empleado ya existe como cliente o proveedor, si acepta se reutilizará si no capture otro RFC",
                        "Nuevo Empleado Existe Como Cliente o Proveedor",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE) == JOptionPane.OK_OPTION) {
                    personaId = persona.getId();
                    List domicilios = personaService.findDomiciliosFiscales(
                            CollectionUtils.toList(
                                    FilterFactory.eq("e.persona_id", persona.getId())),
                            null
                    );
                    getDomiciliosTable().getPojoModel().setDataSource(new LocalListPojoDataSource(domicilios));
                } else {
                    personaId = 0;
                    rfcField.setText(null);
                }
            }
        } else {
            // No persona matches: if one had been attached earlier, its addresses are dropped from
            // the table before personaId returns to 0.
            if (personaId > 0) {
                getDomiciliosTable().getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList()));
            }
            personaId = 0;
        }
    }

    /**
     * Builds the CURP from the trimmed, upper-cased names, the gender and state texts, and the day
     * and month ids with the month zero based (March is passed as 2), then writes the generator's
     * result into curpField.
     */
    final void generateCurp() {

        String firstName = StringUtils.upperCase(StringUtils.trimToEmpty(nameField.getText()));
        String paternalName = StringUtils.upperCase(StringUtils.trimToEmpty(paternalNameField.getText()));
        String maternalName = StringUtils.upperCase(StringUtils.trimToEmpty(maternalNameField.getText()));

        Integer year = (Integer) birthYearComboBox.getSelectedItem();
        NamedObject month = (NamedObject) birthMonthComboBox.getSelectedItem();
        NamedObject day = (NamedObject) birthDayComboBox.getSelectedItem();
        String gender = (String) genderComboBox.getSelectedItem();
        String state = (String) birthStateComboBox.getSelectedItem();

        String curp = CurpGenerator.generate(firstName, paternalName, maternalName, gender,
                day.getId(), month.getId(), year, state);
        curpField.setText(curp);
    }

    /**
     * Each benefit amount pairs with a "Porcentaje" or "Fijo" combo; loadEmployee defaults those
     * combos to "Porcentaje" when the extra JSON lacks a type.
     */
    private JPanel buildCalculosTab() {

        isrCalcComboBox = GuiUtils.createComboBox(CollectionUtils.toList("Tabla Mensual", "Porciento Fijo"));
        isrPercentField = GuiUtils.createBigDecimal(10, 6,
                FormatUtils.MillionFormatSixDigits);
        calcSubsidyCheck = new YesNoPanel();
        annualCalcCheck = new YesNoPanel();
        primaDominicalField = GuiUtils.createBigDecimal(3, 2, FormatUtils.PercentNineDecimalsFormat);
        isnRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        ignoreIsnCheck = new YesNoPanel();
        alimony1Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        alimony1TypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        alimony2TypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        alimony2Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        savingsFundField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        savingsBoxField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        savingsBoxTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));

        foodVoucherField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        foodVoucherTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        restaurantVoucherField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        restaurantVoucherTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        fuelVoucherField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        fuelVoucherTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        clothingVoucherField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        clothingVoucherTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        rentAidField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        rentAidTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        transportAidField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        transportAidTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));

        roundingComboBox = GuiUtils.createComboBox();

        cfdiSeriesField = GuiUtils.createTextField();
        useSeriesCheck = GuiUtils.createCheckBox("Usar Serie");

        // Two label-plus-value groups per row, the first with a fixed 50 pixel third column used
        // for short numeric fields.
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[]5[50!] 20 []5[]"));
        panel.add(GuiUtils.createSimpleLabel("Tipo de Cálculo ISR"), "al r");
        panel.add(isrCalcComboBox, "growx");
        panel.add(isrPercentField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Redondear Recibo"), "al r");
        panel.add(roundingComboBox, "w 50!, wrap");
        panel.add(GuiUtils.createSimpleLabel("¿Calcular Sub. al Empleo?"), "al r");
        panel.add(calcSubsidyCheck.getCombo(), "w 50!");
        panel.add(useSeriesCheck, "skip 1, al r");
        panel.add(cfdiSeriesField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("¿Realizar Cálculo Anual?"), "al r");
        panel.add(annualCalcCheck.getCombo(), "w 50!");
        panel.add(GuiUtils.createSimpleLabel("Prima Dominical (%)"), "span 2, al r");
        panel.add(primaDominicalField, "split 2, w 50!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Tarifa para el ISN"), "al r");
        panel.add(isnRateField, "split 2, w 50!");
        panel.add(GuiUtils.createSimpleLabel("(%)"));
        panel.add(GuiUtils.createSimpleLabel("Ignorar ISN en Cálculo de Impuestos"), "span 2, al r");
        panel.add(ignoreIsnCheck.getCombo(), "split 2, w 50!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Pensión Alimenticia 1"), "al r");
        panel.add(alimony1Field, "split 2, w 50!");
        panel.add(alimony1TypeCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Pensión Alimenticia 2"), "skip 1, al r");
        panel.add(alimony2Field, "split 2, w 50!");
        panel.add(alimony2TypeCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Fondo de Ahorro"), "al r");
        panel.add(savingsFundField, "split 2, w 50!");
        panel.add(GuiUtils.createSimpleLabel("(%)"));
        panel.add(GuiUtils.createSimpleLabel("Caja de Ahorro"), "skip 1, al r");
        panel.add(savingsBoxField, "split 2, w 50!");
        panel.add(savingsBoxTypeCombo, "growx, wrap 10");
        // Label only: percentage benefits are meant to apply to the daily nominal salary; the
        // amounts themselves are just stored in the extra JSON by onConfirm.
        panel.add(GuiUtils.createBoldLabel(
                "Prestaciones en Efectivo (cuando es porcentaje se aplica sobre el salario nominal diario)"), "span, wrap");
        panel.add(GuiUtils.createSimpleLabel("Vales de Despensa"), "al r");
        panel.add(foodVoucherField, "split 2, w 50!");
        panel.add(foodVoucherTypeCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Vales de Restaurante"), "skip 1, al r");
        panel.add(restaurantVoucherField, "split 2, w 50!");
        panel.add(restaurantVoucherTypeCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Vales de Gasolina"), "al r");
        panel.add(fuelVoucherField, "split 2, w 50!");
        panel.add(fuelVoucherTypeCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Vales de Ropa"), "skip 1, al r");
        panel.add(clothingVoucherField, "split 2, w 50!");
        panel.add(clothingVoucherTypeCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Ayuda para Renta"), "al r");
        panel.add(rentAidField, "split 2, w 50!");
        panel.add(rentAidTypeCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Ayuda para Transporte"), "skip 1, al r");
        panel.add(transportAidField, "split 2, w 50!");
        panel.add(transportAidTypeCombo, "growx, wrap");

        bindEnterNavigation(isrCalcComboBox, isrPercentField);
        bindEnterNavigation(isrPercentField, roundingComboBox);
        bindEnterNavigation(roundingComboBox, calcSubsidyCheck.getCombo());
        bindEnterNavigation(
                (JComponent) calcSubsidyCheck.getCombo().getEditor().getEditorComponent(),
                useSeriesCheck);
        bindEnterNavigation(useSeriesCheck, annualCalcCheck.getCombo());
        bindEnterNavigation(
                (JComponent) annualCalcCheck.getCombo().getEditor().getEditorComponent(),
                primaDominicalField);
        bindEnterNavigation(primaDominicalField, isnRateField);
        bindEnterNavigation(isnRateField, ignoreIsnCheck.getCombo());
        bindEnterNavigation(
                (JComponent) ignoreIsnCheck.getCombo().getEditor().getEditorComponent(),
                alimony1Field);
        bindEnterNavigation(alimony1Field, alimony1TypeCombo);
        bindEnterNavigation(alimony1TypeCombo, alimony2Field);
        bindEnterNavigation(alimony2Field, alimony2TypeCombo);
        bindEnterNavigation(alimony2TypeCombo, savingsFundField);
        bindEnterNavigation(savingsFundField, savingsBoxField);
        bindEnterNavigation(savingsBoxField, savingsBoxTypeCombo);
        bindEnterNavigation(savingsBoxTypeCombo, foodVoucherField);
        bindEnterNavigation(foodVoucherField, foodVoucherTypeCombo);
        bindEnterNavigation(foodVoucherTypeCombo, restaurantVoucherField);
        bindEnterNavigation(restaurantVoucherField, restaurantVoucherTypeCombo);
        bindEnterNavigation(restaurantVoucherTypeCombo, fuelVoucherField);
        bindEnterNavigation(fuelVoucherField, fuelVoucherTypeCombo);
        bindEnterNavigation(fuelVoucherTypeCombo, clothingVoucherField);
        bindEnterNavigation(clothingVoucherField, clothingVoucherTypeCombo);
        bindEnterNavigation(clothingVoucherTypeCombo, rentAidField);
        bindEnterNavigation(rentAidField, rentAidTypeCombo);
        bindEnterNavigation(rentAidTypeCombo, transportAidField);
        bindEnterNavigation(transportAidField, transportAidTypeCombo);
        bindEnterNavigation(transportAidTypeCombo, getAcceptButton());

        // Any item change on the ISR combo resets the percent field, so loadEmployee must set a
        // stored fixed percent after selecting the calculation type, not before.
        isrCalcComboBox.addItemListener(e -> updateIsrFields());

        // The NamedObject payload is the rounding value that onConfirm casts to BigDecimal;
        // loadEmployee picks index 0 for a null or 1.00 rounding and index 1 for anything else.
        roundingComboBox.addItem(new NamedObject(1, "1.00", NumericUtils.ONE));
        roundingComboBox.addItem(new NamedObject(2, "0.00", NumericUtils.ZERO));

        // The series check box's action goes through ActionDelegate; refreshSeriesField is the
        // package-visible method that reapplies the check box state to the series field.
        useSeriesCheck.addActionListener(new ActionDelegate(this));

        return panel;
    }

    /**
     * "Tabla Mensual" clears the percent and makes it read-only; any other choice starts it at
     * zero and editable, so a switch from "Porciento Fijo" and back loses the typed percent.
     */
    private void updateIsrFields() {

        if ("Tabla Mensual".equals(isrCalcComboBox.getSelectedItem())) {
            isrPercentField.setValue(null);
            isrPercentField.setEditable(false);
        } else {
            isrPercentField.setValue(NumericUtils.ZERO);
            isrPercentField.setEditable(true);
        }
    }

    final void refreshSeriesField() {
        bindCheckBoxToField(useSeriesCheck, cfdiSeriesField);
    }

    /**
     * Unchecked shows the "<Usar Predeterminado>" text in a read-only field; checked empties the
     * field for typing. onConfirm saves whatever text is present, so an unchecked box saves that
     * placeholder text as the series.
     */
    private void bindCheckBoxToField(JCheckBox box, JTextField field) {
        if (!box.isSelected())
            field.setText("<Usar Predeterminado>");
        else
            field.setText(null);
        field.setEditable(box.isSelected());
    }

    /**
     * Returns an empty panel; its content depends on the employee and is built in loadEmployee.
     */
    private JPanel buildSubstitutionTab() {

        substitutionPanel = new JPanel();

        return substitutionPanel;
    }

    /**
     * Shows the substitution values read-only: hire and IMSS dates from the DTO, and from the JSON
     * the aguinaldo and vacation years, aguinaldo days, vacation days and vacation bonus days.
     * getInt and getBigDecimal throw JSONException if a key is missing or not numeric, which would
     * abort loadEmployee.
     */
    private void buildSubstitutionPanel(EmpleadoNominaDto dto, JSONObject data) {

        // Keeping the JSON object lets onConfirm write back exactly the data shown here.
        substitutionData = data;
        substitutionPanel.setLayout(new MigLayout("insets 5", "[]5[120!]5[]"));

        DateField hireDate = GuiUtils.createDateField();
        DateField imssHireDate = GuiUtils.createDateField();
        JTextField bonusYear = GuiUtils.createTextField();
        JTextField vacaYear = GuiUtils.createTextField();
        BigDecimalTextField bonusDays = GuiUtils.createBigDecimal();
        JTextField vacaDays = GuiUtils.createTextField();
        BigDecimalTextField primaVacaDays = GuiUtils.createBigDecimal();

        hireDate.setLocalDate(dto.getFechaIngreso());
        imssHireDate.setLocalDate(dto.getFechaAltaImss());
        bonusYear.setText(Integer.toString(data.getInt("an_agu")));
        vacaYear.setText(Integer.toString(data.getInt("an_vac")));
        bonusDays.setValue(data.getBigDecimal("dap"));
        vacaDays.setText(Integer.toString(data.getInt("dvdp")));
        primaVacaDays.setValue(data.getBigDecimal("dpvp"));

        substitutionPanel.add(GuiUtils.createBoldLabel("El empleado fué contratado por sustitución patronal"),
                "span, al l, wrap");
        substitutionPanel.add(GuiUtils.createSimpleLabel("Fecha de Ingreso"), "al r");
        substitutionPanel.add(GuiUtils.setReadOnly(hireDate), "growx, wrap");
        substitutionPanel.add(GuiUtils.createSimpleLabel("Fecha de Alta IMSS"), "al r");
        substitutionPanel.add(GuiUtils.setReadOnly(imssHireDate), "growx, wrap");
        substitutionPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "span, growx, wrap");
        substitutionPanel.add(GuiUtils.createSimpleLabel("Año Aguinaldo"), "al r");
        substitutionPanel.add(GuiUtils.setReadOnly(bonusYear), "growx");
        substitutionPanel.add(GuiUtils.createSimpleLabel(
                "(año donde se descontarán los días ya pagados de aguinaldo)"), "wrap");
        substitutionPanel.add(GuiUtils.createSimpleLabel("Días de Aguinaldo"), "al r");
        substitutionPanel.add(GuiUtils.setReadOnly(bonusDays), "growx");
        substitutionPanel.add(GuiUtils.createSimpleLabel("(dias ya pagados)"), "wrap");
        substitutionPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "span, growx, wrap");
        substitutionPanel.add(GuiUtils.createSimpleLabel("Año Vacaciones"), "al r");
        substitutionPanel.add(GuiUtils.setReadOnly(vacaYear), "growx");
        substitutionPanel.add(GuiUtils.createSimpleLabel(
                "(año de aniversario donde se descontarán los dias de vacaciones y prima ya pagadas)"), "wrap");
        substitutionPanel.add(GuiUtils.createSimpleLabel("Días de Vacaciones"), "al r");
        substitutionPanel.add(GuiUtils.setReadOnly(vacaDays), "growx");
        substitutionPanel.add(GuiUtils.createSimpleLabel("(días totales disfrutados o pagados)"), "wrap");
        substitutionPanel.add(GuiUtils.createSimpleLabel("Días de Prima Vacacional"), "al r");
        substitutionPanel.add(GuiUtils.setReadOnly(primaVacaDays), "growx");
        substitutionPanel.add(GuiUtils.createSimpleLabel("(dias ya pagados)"));
    }

    /**
     * Nothing on this tab is required; apart from email, non-blank values are stored under fixed
     * keys of the extra JSON, and email goes to the persona record.
     */
    private JPanel buildPersonalTab() {

        nationalityField = GuiUtils.createTextField();
        maritalStatusField = GuiUtils.createTextField();
        schoolingField = GuiUtils.createTextField();
        birthPlaceField = GuiUtils.createTextField();
        bloodTypeField = GuiUtils.createTextField();
        transportMeansField = GuiUtils.createTextField();
        homePhoneField = GuiUtils.createTextField();
        cellPhoneField = GuiUtils.createTextField();
        emailField = GuiUtils.createTextField();
        emergencyNameField = GuiUtils.createTextField();
        emergencyRelationshipField = GuiUtils.createTextField();
        emergencyPhoneField = GuiUtils.createTextField();

        // Two label-and-field column pairs, 200 pixels wide each; the right pair holds the
        // emergency contact fields.
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[200!]30[]5[200!]"));
        panel.add(GuiUtils.createSimpleLabel("Nacionalidad"), "al r");
        panel.add(nationalityField, "growx");
        panel.add(GuiUtils.createBoldLabel("En caso de emergencia, contactar a:"), "span, al l, wrap");

        panel.add(GuiUtils.createSimpleLabel("Estado Civil"), "al r");
        panel.add(maritalStatusField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Nombre"), "al r");
        panel.add(emergencyNameField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Escolaridad"), "al r");
        panel.add(schoolingField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Parentesco"), "al r");
        panel.add(emergencyRelationshipField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Lugar de Nacimiento"), "al r");
        panel.add(birthPlaceField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Teléfono"), "al r");
        panel.add(emergencyPhoneField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Tipo de Sangre"), "al r");
        panel.add(bloodTypeField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Medio de Transporte"), "al r");
        panel.add(transportMeansField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Teléfono de Casa"), "al r");
        panel.add(homePhoneField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Teléfono Celular"), "al r");
        panel.add(cellPhoneField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Correo Electrónico"), "al r");
        panel.add(emailField, "growx, wrap");

        bindEnterNavigation(nationalityField, maritalStatusField);
        bindEnterNavigation(maritalStatusField, schoolingField);
        bindEnterNavigation(schoolingField, birthPlaceField);
        bindEnterNavigation(birthPlaceField, bloodTypeField);
        bindEnterNavigation(bloodTypeField, transportMeansField);
        bindEnterNavigation(transportMeansField, homePhoneField);
        bindEnterNavigation(homePhoneField, cellPhoneField);
        bindEnterNavigation(cellPhoneField, emailField);
        bindEnterNavigation(emailField, emergencyNameField);
        bindEnterNavigation(emergencyNameField, emergencyRelationshipField);
        bindEnterNavigation(emergencyRelationshipField, emergencyPhoneField);

        return panel;
    }

    /**
     * Addresses are shown with the default flag first and the postal code last; the table allows
     * multiple selection, though the edit, delete and default actions each work on
     * getSelectedPojo.
     */
    private JPanel buildDomiciliosTab() {

        domiciliosTable = new PojoTable(
                DomicilioFiscalDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("predeterminado", "Pred.", "Indica si el domicilio es el predeterminado de la persona"),
                        new DefaultPojoColumn("calle", "Calle"),
                        new DefaultPojoColumn("exterior", "No. Ext"),
                        new DefaultPojoColumn("interior", "No. Int"),
                        new DefaultPojoColumn("colonia", "Colonia"),
                        new DefaultPojoColumn("municipio", "Municipio"),
                        new DefaultPojoColumn("estado", "Estado"),
                        new DefaultPojoColumn("pais", "País"),
                        new DefaultPojoColumn("codigoPostal", "C.P.", "Código Postal")
                },
                false, true
        );
        // The scroll pane must be created first: it makes the table's parent the viewport, whose
        // background is then set to white.
        JScrollPane scrollpane = new JScrollPane(domiciliosTable);
        domiciliosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A small preferred viewport size lets the "grow" constraint decide the real height rather
        // than the table's row count.
        domiciliosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        domiciliosTable.getParent().setBackground(Color.white);

        JPanel panel = new JPanel(new MigLayout("insets 5", "[][][][][fill,grow]", "[][fill,grow]"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarDomicilioAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAddressAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarDomicilioAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MarkDefaultAddressAction(this))), "wrap");
        panel.add(scrollpane, "span, grow");

        return panel;
    }

    final PojoTable getDomiciliosTable() {
        return domiciliosTable;
    }

    /**
     * Pre-decrement, so with the counter at -3 the next address gets -4 and the counter stays at
     * -4.
     */
    private int nextTempDomicilioId() {
        return --temporaryIdCounter;
    }

    /**
     * Fills every tab from the DTO, the persona and the address list, then shows the dialog and
     * returns its result. Every control written here is created by the tab builders, so those must
     * have run before the first setText; buildLayout is called first for that reason.
     */
    public boolean loadEmployee(
            EmpleadoNominaDto dto,
            PersonaDto persona,
            List<DomicilioFiscalDto> addresses)
    {
        buildLayout();

        // Setting the id first means checkRfcExists skips its RFC lookup for an employee that
        // already exists.
        employeeId = dto.getId();

        // The RFC and CURP listeners are detached so the programmatic combo selections below do
        // not fire rfcActionListener; they are attached again after the form is filled.
        nameField.removeKeyListener(rfcKeyListener);
        paternalNameField.removeKeyListener(rfcKeyListener);
        maternalNameField.removeKeyListener(rfcKeyListener);
        genderComboBox.removeActionListener(rfcActionListener);
        birthDayComboBox.removeActionListener(rfcActionListener);
        birthMonthComboBox.removeActionListener(rfcActionListener);
        birthYearComboBox.removeActionListener(rfcActionListener);
        birthStateComboBox.removeActionListener(rfcActionListener);

        // general
        nameField.setText(dto.getNombre());
        paternalNameField.setText(dto.getPaterno());
        maternalNameField.setText(dto.getMaterno());
        employeeNumberField.setText(Integer.toString(dto.getNumero()));
        rfcField.setText(persona.getRfc());

        // A stored CURP is split into its first 16 characters and the rest, so an 18 character
        // CURP fills the main field with 16 and the check digit field with 2; a blank CURP empties
        // both.
        if (StringUtils.trimToNull(persona.getCurp()) == null) {
            curpField.setText(null);
            curpCheckDigitField.setText(null);
        } else {
            curpField.setText(StringUtils.substring(persona.getCurp(), 0, 16));
            curpCheckDigitField.setText(StringUtils.substring(persona.getCurp(), 16));
        }

        genderComboBox.setSelectedItem(dto.getSexo());
        birthStateComboBox.setSelectedItem(dto.getEstadoNacimiento());

        // Extra settings come from the DTO's JSON text; parseJsonOrEmpty gives an empty object
        // when there is none, so every opt call below falls back to its default.
        JSONObject extraData = VentaJsonUtils.parseJsonOrEmpty(dto.getExtra());

        // A fresh NamedObject is passed for day and month, built with the same id and text scheme
        // as the entries from buildGeneralTab (day 5 as id 5 "05", May as id 4 "Mayo").
        birthDayComboBox.setSelectedItem(new NamedObject(dto.getFechaNacimiento().getDayOfMonth(),
                FormatUtils.TwoDigitsFormat.format(dto.getFechaNacimiento().getDayOfMonth())));
        birthMonthComboBox.setSelectedItem(new NamedObject(dto.getFechaNacimiento().getMonthValue() - 1,
                CatalogConstants.monthNameByMonth(dto.getFechaNacimiento().getMonth())));
        birthYearComboBox.setSelectedItem(dto.getFechaNacimiento().getYear());
        // Hire date is formatted to text for the mask field; it stays editable only while no
        // persona id is set on the DTO or the status is "En Proceso".
        hireDateField.setValue(dto.getFechaIngreso().format(LocalDateUtils.SimpleDateFormat));
        hireDateField.setEditable(dto.getPersonaId() == 0 || "En Proceso".equals(dto.getStatus()));
        // Only a registry present in registrationNumbers is selected; otherwise the selection is
        // cleared so the user must pick a valid one before saving.
        employerRegistryComboBox.setSelectedItem(registrationNumbers
                .contains(dto.getRegistroPatronal()) ? dto.getRegistroPatronal() : null);
        unionMemberCheck.setYes(dto.isSindicalizado());
        remoteWorkerCheck.setYes(extraData.optBoolean("trabajador_a_distancia"));
        imssField.setText(dto.getImss());
        infonavitField.setText(dto.getInfonavit());
        fonacotField.setText(dto.getFonacot());
        departmentField.setText(dto.getDepartamento());
        jobTitleField.setText(dto.getPuesto());
        employerRfcComboBox.setSelectedItem(dto.getRegimenFiscalEmpresa());
        regimenFiscalSelector.select(PerceptionTypeCatalog2.catalog.find(dto.getRegimenFiscal()));
        contractTypeSelector.select(ContractTypeCatalog.contracts.find(dto.getTipoContrato()));
        workdaySelector.select(WorkdayTypeCatalog.catalog.find(dto.getJornada()));
        periodicityComboBox.setSelectedItem(PayrollReport.validPeriodicity(dto.getPeriodicidad()));
        bankAccountField.setText(dto.getClabe());
        bankSelector.select(BankCatalog.catalog.find(dto.getBanco()));
        aguinaldoDaysField.setText(Integer.toString(dto.getDiasAguinaldo()));
        vacationTableComboBox.setSelectedItem(dto.getTablaVacaciones());
        economicZoneComboBox.setSelectedItem(dto.getZonaEconomica());

        // Selects the first branch entry whose id equals the stored sucursalId; with no match the
        // selection stays where it was, normally the fiscal address entry with id 0.
        for(int i = 0; i < branchComboBox.getItemCount(); ++i) {
            if( ((NamedObject)branchComboBox.getItemAt(i)).getId() == dto.getSucursalId()) {
                branchComboBox.setSelectedIndex(i);
                break;
            }
        }

        // calculos
        annualCalcCheck.setYes(dto.isCalculoAnual());
        // Prima dominical defaults to 25 when absent, matching onConfirm, which stores the key
        // only for values above 25.
        primaDominicalField.setValue(extraData.optBigDecimal("prima_dominical", NumericUtils.newBg(25)));
        calcSubsidyCheck.setYes(dto.isCalcularSubsidio());
        restDayField.setText(dto.getDiaDescanso());
        isnRateField.setValue(dto.getTasaIsn());
        ignoreIsnCheck.setYes(extraData.optBoolean("ignorar_isn_calculo_impuestos", false));
        cfdiSeriesField.setText(dto.getCfdiSerie());

        // Index 0 is the 1.00 entry and index 1 the 0.00 entry; a null rounding is treated like
        // 1.00.
        roundingComboBox.setSelectedIndex(
                dto.getRedondeo() == null || NumericUtils.eq(dto.getRedondeo(), NumericUtils.ONE) ? 0 : 1
        );
        // The series check box is on unless the stored series equals the placeholder text, and the
        // field's editability follows it.
        useSeriesCheck.setSelected(!"<Usar Predeterminado>".equals(dto.getCfdiSerie()));
        cfdiSeriesField.setEditable(useSeriesCheck.isSelected());
        // Worker type comes from the "imss_tipo_trabajador" extra key, falling back to the fixed
        // employment type's name when absent.
        workerTypeSelector.select(EmploymentType.catalog.find(
                extraData.optString("imss_tipo_trabajador", EmploymentType.fixed.getName())
        ));

        // Selecting a calculation type fires the ISR item listener first; for "Porciento Fijo" the
        // stored percent "p" is then written over the zero the listener set. Without "isr_calculo"
        // the form uses "Tabla Mensual".
        if (extraData.has("isr_calculo")) {
            JSONObject isrCalc = extraData.getJSONObject("isr_calculo");
            String calcType = isrCalc.getString("t");
            isrCalcComboBox.setSelectedItem(calcType);

            if ("Tabla Mensual".equals(calcType)) {
                updateIsrFields();
            } else {
                isrPercentField.setValue(isrCalc.getBigDecimal("p"));
                isrPercentField.setEditable(true);
            }
        } else {
            isrCalcComboBox.setSelectedItem("Tabla Mensual");
            updateIsrFields();
        }

        // Each amount defaults to null (empty field) and each type to "Porcentaje"; onConfirm
        // writes an amount and its type only when the amount is above zero.
        alimony1Field.setValue(extraData.optBigDecimal("pen_alim_1", null));
        String option = extraData.optString("pen_alim_1_tipo", "Porcentaje");
        alimony1TypeCombo.setSelectedItem(option);
        alimony2Field.setValue(extraData.optBigDecimal("pen_alim_2", null));
        option = extraData.optString("pen_alim_2_tipo", "Porcentaje");
        alimony2TypeCombo.setSelectedItem(option);
        savingsFundField.setValue(extraData.optBigDecimal("fondo_ahorro", null));
        savingsBoxField.setValue(extraData.optBigDecimal("caja_ahorro", null));
        option = extraData.optString("caja_ahorro_tipo", "Porcentaje");
        savingsBoxTypeCombo.setSelectedItem(option);
        foodVoucherField.setValue(extraData.optBigDecimal("val_desp_efec", null));
        option = extraData.optString("val_desp_efec_tipo", "Porcentaje");
        foodVoucherTypeCombo.setSelectedItem(option);
        restaurantVoucherField.setValue(extraData.optBigDecimal("val_rest_efec", null));
        option = extraData.optString("val_rest_efec_tipo", "Porcentaje");
        restaurantVoucherTypeCombo.setSelectedItem(option);
        fuelVoucherField.setValue(extraData.optBigDecimal("val_gaso_efec", null));
        option = extraData.optString("val_gaso_efec_tipo", "Porcentaje");
        fuelVoucherTypeCombo.setSelectedItem(option);
        clothingVoucherField.setValue(extraData.optBigDecimal("val_ropa_efec", null));
        option = extraData.optString("val_ropa_efec_tipo", "Porcentaje");
        clothingVoucherTypeCombo.setSelectedItem(option);
        rentAidField.setValue(extraData.optBigDecimal("ayuda_renta_efec", null));
        option = extraData.optString("ayuda_renta_efec_tipo", "Porcentaje");
        rentAidTypeCombo.setSelectedItem(option);
        transportAidField.setValue(extraData.optBigDecimal("ayuda_transpo_efec", null));
        option = extraData.optString("ayuda_transpo_efec_tipo", "Porcentaje");
        transportAidTypeCombo.setSelectedItem(option);

        // substitucion
        substitutionPanel.removeAll();
        if (extraData.has("sustitucion")) {
            JSONObject subsData = extraData.getJSONObject("sustitucion");
            buildSubstitutionPanel(dto, subsData);
        } else {
            substitutionData = null;
            substitutionPanel.setLayout(new MigLayout("insets 5", "[]"));
            substitutionPanel.add(GuiUtils.createSimpleLabel("El empleado no fué contratado con sustitución patronal"));
        }

        // personal
        nationalityField.setText(extraData.optString("nacionalidad"));
        maritalStatusField.setText(extraData.optString("estado_civil"));
        schoolingField.setText(extraData.optString("escolaridad"));
        birthPlaceField.setText(extraData.optString("lugar_nacimiento"));
        bloodTypeField.setText(extraData.optString("tipo_sangre"));
        transportMeansField.setText(extraData.optString("medio_transporte"));
        homePhoneField.setText(extraData.optString("telefono_casa"));
        cellPhoneField.setText(extraData.optString("telefono_celular"));
        emailField.setText(dto.getPersonaCorreoVentas());
        emergencyNameField.setText(extraData.optString("avisar_a_nombre"));
        emergencyRelationshipField.setText(extraData.optString("avisar_a_parentesco"));
        emergencyPhoneField.setText(extraData.optString("avisar_a_telefono"));

        // With addresses whose ids are 5, 8 and -3 the counter becomes -3, so the next new address
        // gets -4; with only positive ids it stays -1 and the first new address gets -2.
        temporaryIdCounter = -1;
        for (DomicilioFiscalDto address : addresses) {
            temporaryIdCounter = Math.min(temporaryIdCounter, address.getId());
        }

        // domicilios
        domiciliosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(addresses));

        nameField.addKeyListener(rfcKeyListener);
        paternalNameField.addKeyListener(rfcKeyListener);
        maternalNameField.addKeyListener(rfcKeyListener);
        genderComboBox.addActionListener(rfcActionListener);
        birthDayComboBox.addActionListener(rfcActionListener);
        birthMonthComboBox.addActionListener(rfcActionListener);
        birthYearComboBox.addActionListener(rfcActionListener);
        birthStateComboBox.addActionListener(rfcActionListener);

        // Always reopens on the General tab with focus in the first name field.
        tabbedPane.setSelectedIndex(0);
        nameField.requestFocus();

        return showDialog();
    }

    public int getEmployeeId() {
        return employeeId;
    }

    /**
     * Validates in a fixed order and aborts at the first problem by throwing a RuntimeException
     * carrying the user-facing message; nothing reaches the service until every check passes and,
     * when the table is empty, the user confirms saving without addresses.
     */
    @Override
    public void onConfirm() {

        String firstName = StringUtils.trimToEmpty(nameField.getText());

        // Names of one character or fewer after trimming are rejected: "A" fails, "Al" passes. The
        // maternal surname is not checked.
        if (firstName.length() <= 1) {
            throw new RuntimeException("El nombre es inválido");
        }

        String paternalName = StringUtils.trimToEmpty(paternalNameField.getText());

        if (paternalName.length() <= 1) {
            throw new RuntimeException("El apellido paterno es inválido");
        }

        String maternalName = StringUtils.trimToEmpty(maternalNameField.getText());
        String gender = (String) genderComboBox.getSelectedItem();
        Integer year = (Integer) birthYearComboBox.getSelectedItem();
        NamedObject month = (NamedObject) birthMonthComboBox.getSelectedItem();
        NamedObject day = (NamedObject) birthDayComboBox.getSelectedItem();
        // Month ids are zero based, so the picked month is shifted: Marzo has id 2 and becomes
        // month 3. An impossible date such as 31 February makes LocalDate.of throw.
        LocalDate birthDate = LocalDate.of(year, month.getId() + 1, day.getId());
        String birthState = (String) birthStateComboBox.getSelectedItem();
        String rfc = StringUtils.trimToEmpty(rfcField.getText());

        // The RFC must be exactly 13 characters after trimming and also pass
        // RfcValidator.isValidRfc.
        if (rfc.length() != 13) {
            throw new RuntimeException("El RFC debe ser de 13 caracteres");
        }
        if( !RfcValidator.isValidRfc( rfc ) ) {
            throw new RuntimeException("El RFC no tiene un formato válido");
        }

        String curp = StringUtils.trimToEmpty(curpField.getText());
        String curpCheckDigit = StringUtils.trimToEmpty(curpCheckDigitField.getText());

        // The 16 character CURP and its 2 character check digit are validated joined as one 18
        // character string, which is also how they are stored on the persona.
        if (curp.length() != 16) {
            throw new RuntimeException("El CURP debe ser de 16 caracteres");
        }
        if (curpCheckDigit.length() != 2) {
            throw new RuntimeException("El dígito verificador del curp debe ser de 2 caracteres");
        }
        if( !RfcValidator.isValidCurp( curp + curpCheckDigit) ) {
            throw new RuntimeException("El CURP no tiene un formato válido");
        }

        int employeeNumber = 0;

        // The "must be greater than 0" exception is thrown inside the try but is not a
        // NumberFormatException, so it passes the catch unchanged; only unparsable text gets the
        // non-numeric message.
        try {
            employeeNumber = Integer.parseInt(employeeNumberField.getText());
            if (employeeNumber <= 0) {
                throw new RuntimeException("El número de empleado debe ser mayor que 0");
            }
        } catch (NumberFormatException e) {
            throw new RuntimeException("El número de empleado no es un valor numérico");
        }

        // The masked text is parsed with the same simple date format used on load; a null result,
        // as with an unparsable value, is reported as an invalid hire date.
        LocalDate hireDate = LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormat,(String) hireDateField.getValue());

        if (hireDate == null) {
            throw new RuntimeException("La fecha de ingreso es inválida");
        }

        // Registry and employer régimen are trimmed to null, so blank choices fail the same as no
        // selection.
        String registroPatronal = StringUtils.trimToNull((String) employerRegistryComboBox.getSelectedItem());

        if (registroPatronal == null) {
            throw new RuntimeException("El registro patronal es requerido");
        }

        String employerRegimenFiscal = StringUtils.trimToNull((String) employerRfcComboBox.getSelectedItem());

        if (employerRegimenFiscal == null) {
            throw new RuntimeException("El régimen fiscal de la empresa es inválido");
        }

        NamedDescription regimenFiscal = regimenFiscalSelector.getValue();

        if( regimenFiscal == null ) {
            throw new RuntimeException("El régimen fiscal es inválido");
        }

        // The worker type is required here because its description is written unconditionally into
        // the extra JSON below.
        if( workerTypeSelector.getValue() == null ) {
            throw new RuntimeException("El tipo de trabajador es requerido");
        }

        String imss = StringUtils.trimToEmpty(imssField.getText());
        String infonavit = StringUtils.trimToEmpty(infonavitField.getText());
        String fonacot = StringUtils.trimToEmpty(fonacotField.getText());
        String departamento = StringUtils.trimToEmpty(departmentField.getText());
        String puesto = StringUtils.trimToEmpty(jobTitleField.getText());
        NamedDescription contractType = contractTypeSelector.getValue();

        if( contractType == null ) {
            throw new RuntimeException("El tipo de contrato es requerido");
        }

        NamedDescription jornada = workdaySelector.getValue();
        String periodicidad = (String) periodicityComboBox.getSelectedItem();

        if( periodicidad == null ) {
            throw new RuntimeException("La periodicidad es inválida");
        }

        String restDay = StringUtils.trimToNull(restDayField.getText());

        if( restDay == null ) {
            throw new RuntimeException("El dia/dias de descanso es requerido");
        }

        // A missing ISN rate passes through safeBg before the check; only negative rates are
        // refused, so zero is allowed.
        BigDecimal isnRate = NumericUtils.safeBg(isnRateField.getValue());

        if( NumericUtils.ltZero(isnRate) ) {
            throw new RuntimeException("La tasa para el cálculo del ISN debe ser mayor o igual que cero");
        }

        String clabe = StringUtils.trimToEmpty(bankAccountField.getText());
        NamedDescription bank = bankSelector.getValue();
        // Fewer than 15 aguinaldo days are refused, so 14 fails and 15 passes.
        int bonusDays = CfdiReportUtils.parseIntOrZero(aguinaldoDaysField.getText());

        if (bonusDays < 15) {
            throw new RuntimeException("Los días de aguinaldo debe ser como mínimo 15");
        }

        String vacaTable = StringUtils.trimToNull( (String)vacationTableComboBox.getSelectedItem());

        if(vacaTable == null ) {
            throw new RuntimeException("La tabla de vacaciones es inválida");
        }

        String economicZone = StringUtils.trimToNull((String) economicZoneComboBox.getSelectedItem());

        if (economicZone == null) {
            throw new RuntimeException("La zona económica es inválida");
        }

        // With "Porciento Fijo" the percent must be strictly positive, so 0 fails; with "Tabla
        // Mensual" the field is ignored.
        if ("Porciento Fijo".equals(isrCalcComboBox.getSelectedItem())
                && NumericUtils.lteZero(NumericUtils.safeBg(isrPercentField.getValue())) ) {
            throw new RuntimeException("El porciento de ISR debe ser mayor que 0");
        }

        // Prima dominical must fall between 25 and 100 inclusive: 24.99 and 100.01 fail, 25 and
        // 100 pass.
        BigDecimal primaDominical = NumericUtils.safeBg(primaDominicalField.getValue());

        if (NumericUtils.lt(primaDominical, NumericUtils.newBg(25))) {
            throw new RuntimeException("El porciento de la prima dominical debe ser como mínimo el 25%");
        }

        if (NumericUtils.gt(primaDominical, NumericUtils.ONE_HUNDRED)) {
            throw new RuntimeException("El tope del porciento de la prima dominical es de 100%");
        }

        // Alimony amounts may not be negative; the 100 cap applies only when the type is
        // "Porcentaje", so a fixed amount of 150 passes but 150 percent fails.
        BigDecimal alimony1 = NumericUtils.safeBg(alimony1Field.getValue());

        if (NumericUtils.ltZero(alimony1)) {
            throw new RuntimeException("El porcentaje o valor fijo para la pensión alimenticia 1 es inválido");
        }
        if (NumericUtils.gtZero(alimony1) && "Porcentaje".equals(alimony1TypeCombo.getSelectedItem())) {
            if (NumericUtils.gt(alimony1, NumericUtils.ONE_HUNDRED)) {
                throw new RuntimeException("El porcentaje para la pensión alimenticia 1 es mayor que 100%");
            }
        }

        BigDecimal alimony2 = NumericUtils.safeBg(alimony2Field.getValue());

        if (NumericUtils.ltZero(alimony2)) {
            throw new RuntimeException("El porcentaje o valor fijo para la pensión alimenticia 2 es inválido");
        }
        // A second alimony needs a first one: a positive second amount with the first at zero is
        // refused.
        if (NumericUtils.gtZero(alimony2) && NumericUtils.eqZero(alimony1)) {
            throw new RuntimeException("Utilice la pensión 1 en lugar de la pensión 2 si el empleado solo tiene una demanda");
        }
        if (NumericUtils.gtZero(alimony2) && "Porcentaje".equals(alimony2TypeCombo.getSelectedItem())) {
            if (NumericUtils.gt(alimony2, NumericUtils.ONE_HUNDRED)) {
                throw new RuntimeException("El porcentaje para la pensión alimenticia 2 es mayor que 100%");
            }
        }

        // The savings fund is a percentage from 0 up to but not including 13, so 12.99 passes and
        // 13 fails.
        BigDecimal savingsFund = NumericUtils.safeBg(savingsFundField.getValue());

        if (NumericUtils.ltZero(savingsFund) || NumericUtils.gte(savingsFund, NumericUtils.newBg(13))) {
            throw new RuntimeException("El porcentaje para el fondo de ahorro debe ser entre 0 y 13%");
        }
        if (NumericUtils.gtZero(savingsFund)) {
            if (NumericUtils.gt(savingsFund, NumericUtils.ONE_HUNDRED)) {
                throw new RuntimeException("El porcentaje para el fondo de ahorro es mayor que 100%");
            }
        }

        // The savings box may be a fixed amount or a percentage; only the percentage form is
        // capped at 100.
        BigDecimal savingsBox = NumericUtils.safeBg(savingsBoxField.getValue());

        if (NumericUtils.ltZero(savingsBox)) {
            throw new RuntimeException("El monto para la caja de ahorro es inválido");
        }
        if (NumericUtils.gtZero(savingsBox) && "Porcentaje".equals(savingsBoxTypeCombo.getSelectedItem())) {
            if (NumericUtils.gt(savingsBox, NumericUtils.ONE_HUNDRED)) {
                throw new RuntimeException("El porcentaje para la caja de ahorro es mayor que 100%");
            }
        }

        // Vouchers and aids are only checked for negative values; neither type has an upper limit
        // here.
        BigDecimal foodVoucher = NumericUtils.safeBg(foodVoucherField.getValue());

        if (NumericUtils.ltZero(foodVoucher)) {
            throw new RuntimeException("El porcentaje o valor fijo para los vales de despensa es inválido");
        }
        BigDecimal restaurantVoucher = NumericUtils.safeBg(restaurantVoucherField.getValue());

        if (NumericUtils.ltZero(restaurantVoucher)) {
            throw new RuntimeException("El porcentaje o valor fijo para los vales de restaurante es inválido");
        }
        BigDecimal fuelVoucher = NumericUtils.safeBg(fuelVoucherField.getValue());

        if (NumericUtils.ltZero(fuelVoucher)) {
            throw new RuntimeException("El porcentaje o valor fijo para los vales de gasolina es inválido");
        }
        BigDecimal clothingVoucher = NumericUtils.safeBg(clothingVoucherField.getValue());

        if (NumericUtils.ltZero(clothingVoucher)) {
            throw new RuntimeException("El porcentaje o valor fijo para los vales de ropa es inválido");
        }

        BigDecimal rentAid = NumericUtils.safeBg(rentAidField.getValue());

        if (NumericUtils.ltZero(rentAid)) {
            throw new RuntimeException("El porcentaje o valor fijo para la ayuda para renta es inválido");
        }
        BigDecimal transportAid = NumericUtils.safeBg(transportAidField.getValue());

        if (NumericUtils.ltZero(transportAid)) {
            throw new RuntimeException("El porcentaje o valor fijo para la ayuda pra transporte es inválido");
        }

        // Built from scratch on every confirm, so extra keys that the form does not handle, other
        // than "sustitucion", are not carried over from the loaded JSON.
        JSONObject extraData = new JSONObject();
        // extra
        {
            extraData.put("trabajador_a_distancia", remoteWorkerCheck.isYes());
            extraData.put("imss_tipo_trabajador", workerTypeSelector.getValue().getDescription());
            // The ISR object always carries the type "t"; the percent "p" is added only for
            // "Porciento Fijo", matching how loadEmployee reads it.
            JSONObject isrCalc = new JSONObject().put("t", isrCalcComboBox.getSelectedItem());
            if ("Porciento Fijo".equals(isrCalc.getString("t"))) {
                isrCalc.put("p", isrPercentField.getValue());
            }
            extraData.put("isr_calculo", isrCalc);
            // Exactly 25 is omitted because loadEmployee defaults an absent value to 25; 30 is
            // stored.
            if (NumericUtils.gt(primaDominical, NumericUtils.newBg(25))) {
                extraData.put("prima_dominical", primaDominical);
            }
            extraData.put("ignorar_isn_calculo_impuestos", ignoreIsnCheck.isYes());
            // Amounts of zero are left out together with their type, and loadEmployee then
            // restores an empty field and "Porcentaje".
            if (NumericUtils.gtZero(alimony1)) {
                extraData.put("pen_alim_1", alimony1);
                extraData.put("pen_alim_1_tipo", alimony1TypeCombo.getSelectedItem());
            }
            if (NumericUtils.gtZero(alimony2)) {
                extraData.put("pen_alim_2", alimony2);
                extraData.put("pen_alim_2_tipo", alimony2TypeCombo.getSelectedItem());
            }
            if (NumericUtils.gtZero(savingsFund)) {
                extraData.put("fondo_ahorro", savingsFund);
            }
            if (NumericUtils.gtZero(savingsBox)) {
                extraData.put("caja_ahorro", savingsBox);
                extraData.put("caja_ahorro_tipo", savingsBoxTypeCombo.getSelectedItem());
            }
            if (NumericUtils.gtZero(foodVoucher)) {
                extraData.put("val_desp_efec", foodVoucher);
                extraData.put("val_desp_efec_tipo", foodVoucherTypeCombo.getSelectedItem());
            }
            if (NumericUtils.gtZero(restaurantVoucher)) {
                extraData.put("val_rest_efec", restaurantVoucher);
                extraData.put("val_rest_efec_tipo", restaurantVoucherTypeCombo.getSelectedItem());
            }
            if (NumericUtils.gtZero(fuelVoucher)) {
                extraData.put("val_gaso_efec", fuelVoucher);
                extraData.put("val_gaso_efec_tipo", fuelVoucherTypeCombo.getSelectedItem());
            }
            if (NumericUtils.gtZero(clothingVoucher)) {
                extraData.put("val_ropa_efec", clothingVoucher);
                extraData.put("val_ropa_efec_tipo", clothingVoucherTypeCombo.getSelectedItem());
            }
            if (NumericUtils.gtZero(rentAid)) {
                extraData.put("ayuda_renta_efec", rentAid);
                extraData.put("ayuda_renta_efec_tipo", rentAidTypeCombo.getSelectedItem());
            }
            if (NumericUtils.gtZero(transportAid)) {
                extraData.put("ayuda_transpo_efec", transportAid);
                extraData.put("ayuda_transpo_efec_tipo", transportAidTypeCombo.getSelectedItem());
            }
            // Writes a personal attribute only when the field has non-blank text, storing it
            // trimmed; blank fields leave the key absent.
            BiConsumer<JTextField,String> attributePutter = (field, key) -> {
                if (StringUtils.trimToNull(field.getText()) != null)
                    extraData.put(key, field.getText().trim());
            };
            attributePutter.accept(nationalityField, "nacionalidad");
            attributePutter.accept(maritalStatusField, "estado_civil");
            attributePutter.accept(schoolingField, "escolaridad");
            attributePutter.accept(birthPlaceField, "lugar_nacimiento");
            attributePutter.accept(bloodTypeField, "tipo_sangre");
            attributePutter.accept(transportMeansField, "medio_transporte");
            attributePutter.accept(homePhoneField, "telefono_casa");
            attributePutter.accept(cellPhoneField, "telefono_celular");
            attributePutter.accept(emergencyNameField, "avisar_a_nombre");
            attributePutter.accept(emergencyRelationshipField, "avisar_a_parentesco");
            attributePutter.accept(emergencyPhoneField, "avisar_a_telefono");
            // Substitution data is never edited in this dialog, so the object from load is written
            // back as is.
            if(substitutionData != null) {
                extraData.put("sustitucion", substitutionData);
            }
        }

        String cfdiSeries = StringUtils.trimToEmpty(cfdiSeriesField.getText());
        NamedObject roundPrecision = (NamedObject) roundingComboBox.getSelectedItem();
        NamedObject branch = (NamedObject) branchComboBox.getSelectedItem();

        // With no addresses the user must confirm; on cancel the dialog is kept open through
        // setKeepOpen and nothing is saved.
        if (getDomiciliosTable().getRowCount() == 0 &&
                JOptionPane.showConfirmDialog(this,
                        "No se asignó ningún domicilio al empleado, ¿Continuar?", "Confirmación",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
                        != JOptionPane.OK_OPTION) {
            setKeepOpen(true);
            return;
        }

        // Rows are collected in table order, including new addresses that still have negative
        // temporary ids.
        List addresses = new ArrayList();
        for (int i = 0; i < getDomiciliosTable().getRowCount(); ++i) {
            addresses.add((DomicilioFiscalDto) getDomiciliosTable().getPojoModel().getPojo(i));
        }

        // A new DTO is filled from the validated values rather than updating the loaded one, so
        // only the fields set here reach the service.
        EmpleadoNominaDto employeeDto = new EmpleadoNominaDto();
        employeeDto.setId(employeeId);
        employeeDto.setPersonaId(personaId);
        employeeDto.setNombre(firstName);
        employeeDto.setPaterno(paternalName);
        employeeDto.setMaterno(maternalName);
        employeeDto.setNumero(employeeNumber);
        employeeDto.setSexo(gender);
        employeeDto.setEstadoNacimiento(birthState);
        employeeDto.setFechaNacimiento(birthDate);
        employeeDto.setFechaIngreso(hireDate);
        employeeDto.setRegimenFiscalEmpresa(employerRegimenFiscal);
        employeeDto.setRegimenFiscal(regimenFiscal.getName());
        employeeDto.setSindicalizado(unionMemberCheck.isYes());
        employeeDto.setRegistroPatronal(registroPatronal);
        employeeDto.setImss(imss);
        employeeDto.setInfonavit(infonavit);
        employeeDto.setFonacot(fonacot);
        employeeDto.setDepartamento(departamento);
        employeeDto.setPuesto(puesto);
        employeeDto.setTipoContrato(contractType.getName());
        // Workday is optional: its description is stored, or an empty string when none is picked;
        // the bank stores its name or null.
        employeeDto.setJornada(jornada != null ? jornada.getDescription() : "");
        employeeDto.setPeriodicidad(periodicidad);
        employeeDto.setClabe(clabe);
        employeeDto.setBanco(bank != null ? bank.getName() : null);
        employeeDto.setDiasAguinaldo(bonusDays);
        employeeDto.setTablaVacaciones(vacaTable);
        employeeDto.setZonaEconomica(economicZone);
        employeeDto.setSucursalId(branch.getId());
        employeeDto.setCalculoAnual(annualCalcCheck.isYes());
        employeeDto.setCalcularSubsidio(calcSubsidyCheck.isYes());
        employeeDto.setDiaDescanso(restDay);
        employeeDto.setTasaIsn(isnRate);
        employeeDto.setExtra(extraData.length() > 0 ? extraData.toString() : null);
        employeeDto.setCfdiSerie(cfdiSeries);
        // The selected rounding entry's payload, 1.00 or 0.00, is stored as the rounding value.
        employeeDto.setRedondeo((BigDecimal) roundPrecision.getObject());
        // Payment form, conditions, method and account always use the placeholder text; this
        // dialog offers no control for them.
        employeeDto.setCfdiFormaPago("<Usar Predeterminado>");
        employeeDto.setCfdiCondicionesPago("<Usar Predeterminado>");
        employeeDto.setCfdiMetodoPago("<Usar Predeterminado>");
        employeeDto.setCfdiCuentaPago("<Usar Predeterminado>");

        // A persona reused through checkRfcExists is reloaded by id so its existing data is kept;
        // otherwise a new persona starts with empty client, provider and service fields.
        PersonaDto employeePerson;
        if (personaId > 0) {
            employeePerson = personaService.findPersona(
                    CollectionUtils.toList(FilterFactory.eq("e.id", personaId))
            );
        } else {
            employeePerson = new PersonaDto();
            employeePerson.setNumeroCliente("");
            employeePerson.setNumeroProveedor("");
            employeePerson.setTipoProveedor("");
            employeePerson.setTipoServicio("");
        }
        // The full name joins the three parts with spaces and trims the result, so an empty
        // maternal surname leaves no trailing space: "ANA LOPEZ " becomes "ANA LOPEZ".
        employeePerson.setNombre(StringUtils.trimToEmpty(firstName + ' ' + paternalName + ' ' + maternalName));
        employeePerson.setRfc(rfc);
        employeePerson.setCurp(curp + curpCheckDigit);
        employeePerson.setClienteCorreoVentas(emailField.getText().trim());

        // Id 0 means a new employee: the id returned by the save is kept so getEmployeeId reports
        // it; otherwise the existing record is updated.
        if (employeeDto.getId() == 0) {
            employeeId = employeeService.saveEmpleadoNomina(employeeDto, employeePerson, addresses);
        } else {
            employeeService.updateEmpleadoNomina(employeeDto, employeePerson, addresses);
        }
    }

    /**
     * The dialog starts from the current rest day text, and the field changes only when selectDays
     * returns true.
     */
    final void openRestDaySelector() {
        RestDayDialog dialog = new RestDayDialog(this);
        if (dialog.selectDays(restDayField.getText())) {
            restDayField.setText(dialog.getSelectedDaysText());
        }
    }

    /**
     * An accepted address gets the next negative temporary id, and the first address added to an
     * empty table becomes the default.
     */
    final void addDomicilio() {
        DomicilioFiscalPanel dialog = new DomicilioFiscalPanel(this, companyService, false);
        dialog.setFormTitle("Agregar Domicilio");
        DomicilioFiscalDto address = new DomicilioFiscalDto();
        if (dialog.loadDomicilio(address)) {
            address.setId(nextTempDomicilioId());
            if (getDomiciliosTable().getRowCount() == 0) {
                address.setPredeterminado(true);
            }
            getDomiciliosTable().getPojoModel().insertPojo(address);
        }
    }

    /**
     * The same instance taken from the table is passed to the address dialog and then to
     * updatePojo when the dialog returns true.
     */
    final void editDomicilio() {
        DomicilioFiscalDto address = (DomicilioFiscalDto) getDomiciliosTable().getSelectedPojo();
        DomicilioFiscalPanel dialog = new DomicilioFiscalPanel(this, companyService, false);
        dialog.setFormTitle("Modificar Domicilio");
        if( dialog.loadDomicilio(address) ) {
            getDomiciliosTable().getPojoModel().updatePojo(address);
        }
    }

    /**
     * Deletes the selected row only after the user answers OK; removing the default address does
     * not promote another one.
     */
    final void deleteDomicilio() {
        if( JOptionPane.showConfirmDialog(this, "¿Desea eliminar el domicilio seleccionado?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) {
            return;
        }
        Object address = getDomiciliosTable().getSelectedPojo();
        getDomiciliosTable().getPojoModel().deletePojo(address);
    }

    /**
     * Does nothing if the selected address is already the default; otherwise every row is scanned
     * so that any current default is cleared and the selected one is set.
     */
    final void setDefaultDomicilio() {
        DomicilioFiscalDto address = (DomicilioFiscalDto) getDomiciliosTable().getSelectedPojo();
        if( address.isPredeterminado() ) {
            return;
        }
        for(int i = 0; i < getDomiciliosTable().getRowCount(); ++i) {
            DomicilioFiscalDto item = (DomicilioFiscalDto) getDomiciliosTable().getPojoModel().getPojo(i);
            if(item.isPredeterminado()) {
                item.setPredeterminado(false);
                getDomiciliosTable().getPojoModel().updatePojo(item);
            }
            // The selected row is matched by id, which works because temporary ids are negative
            // and below every loaded id.
            if( item.getId() == address.getId() ) {
                item.setPredeterminado(true);
                getDomiciliosTable().getPojoModel().updatePojo(item);
            }
        }
    }
}
