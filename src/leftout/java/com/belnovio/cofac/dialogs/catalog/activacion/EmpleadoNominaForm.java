/*
 * Swing dialog that captures a new payroll employee or edits an existing one across four tabs:
 * general payroll data, ISR and alimony calculations, personal data, and a table of fiscal
 * addresses. createContent builds every widget once. loadEmpleado fills the widgets from stored
 * data, detaching the input listeners while it does so, and then shows the dialog. save validates
 * the fields in a fixed order and throws a RuntimeException with a Spanish message at the first
 * failure. It then packs secondary values into a JSON "extra" string and hands an
 * EmpleadoNominaDto, a PersonaDto and the address rows to the CrudFacade. The persona is either
 * the existing one linked by checkRfcExistente through personaId or a newly built record, and
 * addresses live only in the table model until save, with rows added here getting negative ids
 * from minDomicilioId.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.accountpicker.BooleanCheckPanel;
import com.belnovio.cofac.accountpicker.CatalogoPicker;
import com.belnovio.cofac.components.options.ComboOptions;
import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.payroll.catalog.CatalogLookup;
import com.belnovio.payroll.catalog.CatalogSource;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.payroll.catalog.TipoContratoCatalog;
import com.belnovio.payroll.catalog.imss.TipoTrabajadorCatalog;
import com.belnovio.payroll.catalog.jornada.JornadaCatalog;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class EmpleadoNominaForm extends BaseDialog {

    /**
     * Values offered by registroPatronalCombo; loadEmpleado selects a stored registro only when it
     * appears in this list, otherwise it leaves the combo empty.
     */
    List<String> registrosPatronales;
    /**
     * Branches listed in sucursalCombo after its fixed first entry with id 0.
     */
    List<SucursalDto> sucursales;
    /**
     * Vacation table names for tablaVacacionesCombo, which lists them after a blank first entry.
     */
    List<String> tablasVacaciones;
    /**
     * Id of the employee being edited, 0 for a new one. checkRfcExistente skips the RFC lookup
     * whenever it is non-zero, save copies it into the DTO to choose the facade call, and after a
     * first insert it holds the id returned by saveEmpleadoNomina, which getEmpleadoId exposes.
     */
    int empleadoId;
    /**
     * Id of an existing persona whose RFC the user agreed to reuse, 0 when there is none. Only
     * checkRfcExistente sets it to a positive value, and while it is positive save loads that
     * persona by id instead of building a new PersonaDto.
     */
    int personaId;
    ConfigService configService;
    DataService personaService;
    CrudFacade empleadoService;
    JTabbedPane tabs;
    JTextField nombreField;
    JTextField paternoField;
    JTextField maternoField;
    JTextField numeroNominaField;
    JTextField rfcField;
    JTextField curpField;
    JTextField curpVerificadorField;
    JComboBox sexoCombo;
    JComboBox estadoNacimientoCombo;
    JComboBox diaNacimientoCombo;
    JComboBox mesNacimientoCombo;
    JComboBox anioNacimientoCombo;
    JFormattedTextField fechaIngresoField;
    JComboBox registroPatronalCombo;
    BooleanCheckPanel sindicalizadoCheck;
    BooleanCheckPanel trabajadorDistanciaCheck;
    JTextField imssField;
    JTextField infonavitField;
    JTextField fonacotField;
    JTextField departamentoField;
    JTextField puestoField;
    JComboBox regimenFiscalEmpresaCombo;
    CatalogoPicker<NamedDescription> regimenFiscalPicker;
    CatalogoPicker<NamedDescription> tipoContratoPicker;
    CatalogoPicker<NamedDescription> tipoTrabajadorPicker;
    CatalogoPicker<NamedDescription> jornadaPicker;
    JComboBox periodicidadCombo;
    CatalogoPicker<NamedDescription> bancoPicker;
    JTextField cuentaBancariaField;
    JTextField diasAguinaldoField;
    JComboBox tablaVacacionesCombo;
    JComboBox sucursalCombo;
    JTextField diaDescansoField;
    JComboBox calculoIsrCombo;
    BigDecimalTextField porcientoIsrField;
    JComboBox zonaEconomicaCombo;
    BooleanCheckPanel calcularSubsidioCheck;
    BooleanCheckPanel calculoAnualCheck;
    BigDecimalTextField tasaIsnField;
    BigDecimalTextField pensionAlim1Field;
    BigDecimalTextField pensionAlim2Field;
    JComboBox pensionAlim1TipoCombo;
    JComboBox pensionAlim2TipoCombo;
    JComboBox redondeoCombo;
    JTextField cfdiSerieField;
    JCheckBox usarSerieCheck;
    JTextField nacionalidadField;
    JTextField escolaridadField;
    JTextField estadoCivilField;
    JTextField lugarNacimientoField;
    JTextField tipoSangreField;
    JTextField medioTransporteField;
    JTextField telefonoCasaField;
    JTextField telefonoCelularField;
    JTextField correoField;
    JTextField emergenciaNombreField;
    JTextField emergenciaParentescoField;
    JTextField emergenciaTelefonoField;
    /**
     * Single listener instance shared by the three name fields; it is kept in a field so
     * loadEmpleado can remove and re-add exactly this object.
     */
    KeyListener campoKeyListener;
    /**
     * Single listener instance shared by the sex, birth day, month, year and birth state combos,
     * held for the same detach and reattach in loadEmpleado.
     */
    ActionListener comboActionListener;
    PojoTable domiciliosTable;
    /**
     * Lowest address id handed out so far. nextDomicilioId decrements it before returning, so each
     * address added in this dialog gets a new id below all earlier ones.
     */
    int minDomicilioId;

    public EmpleadoNominaForm(Window parent,
                              ConfigService configService,
                              DataService personaService,
                              CrudFacade empleadoService,
                              List<String> registrosPatronales,
                              List<String> tablasVacaciones,
                              List<SucursalDto> sucursales) {
        // Only the services, the combo source lists and the header texts are stored here;
        // createGeneralPanel reads registrosPatronales, tablasVacaciones and sucursales when it
        // builds the combos.
        super(parent);
        this.configService = configService;
        this.personaService = personaService;
        this.empleadoService = empleadoService;
        this.registrosPatronales = registrosPatronales;
        this.tablasVacaciones = tablasVacaciones;
        this.sucursales = sucursales;
        this.setTitle("Empleado");
        setHeaderTitle("displayName");
        setHeaderDescription("Los campos con asterisco (*) son obligatorios");
    }

    public List<String> getRegistrosPatronales() {
        return registrosPatronales;
    }

    public List<String> getTablasVacaciones() {
        return tablasVacaciones;
    }

    @Override
    protected JComponent createContent() {
        this.tabs = new JTabbedPane();
        this.tabs.addTab("General", ResourceUtils.getImage("com/famfamfam/silk/application_form.png"),
                createGeneralPanel(),
                "Información General del Empleado");
        this.tabs.addTab("Cálculos", ResourceUtils.getImage("com/famfamfam/silk/calculator.png"),
                createCalculosPanel(),
                "Cálculos e Información Adicional del Empleado");
        this.tabs.addTab("Personal", ResourceUtils.getImage("com/famfamfam/silk/information.png"),
                createPersonalPanel(),
                "Información Personal");
        this.tabs.addTab("Domicilios", ResourceUtils.getImage("com/famfamfam/silk/book_addresses.png"),
                createDomiciliosPanel(),
                "Domicilios del Empleado");

        // A single growing column; the tabs row fills the space, and a 15-pixel gap separates it
        // from the button row, which is centred and not stretched.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]15[]"));
        panel.add(this.tabs, "wrap");
        panel.add(createButtonPanel(), "growx 0, al c");

        // Links the editor of tablaVacacionesCombo, the last widget placed on the General tab, to
        // the accept button. The editor is cast to JComponent because getEditorComponent returns a
        // plain Component.
        setNextFocus(((JComponent) this.tablaVacacionesCombo.getEditor().getEditorComponent()), getAcceptButton());

        return panel;
    }

    /**
     * Creates the widgets of the General tab, lays them out on an eight-column grid, attaches the
     * listeners and defines the focus order, storing every widget in the fields that loadEmpleado
     * and save read.
     */
    private JPanel createGeneralPanel() {
        List<String> sexo = new ArrayList<>();
        sexo.add("Hombre");
        sexo.add("Mujer");
        // Each day item carries the day number as its id and a two-digit label, for example id 7
        // shown as "07"; save, generarCurp and loadEmpleado all work with the id.
        List<NamedObject> dias = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            dias.add(new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i)));
        }
        // Fixed economic zone choices; save trims the selection and rejects a blank value.
        List<String> zonas = new ArrayList<>();
        zonas.add("A");
        zonas.add("B");
        zonas.add("F");
        List<NamedObject> meses = new ArrayList<>();
        // Necesitamos que los meses tengan id a partir de cero por el calendar
        meses.add(new NamedObject(0, "Enero"));
        meses.add(new NamedObject(1, "Febrero"));
        meses.add(new NamedObject(2, "Marzo"));
        meses.add(new NamedObject(3, "Abril"));
        meses.add(new NamedObject(4, "Mayo"));
        meses.add(new NamedObject(5, "Junio"));
        meses.add(new NamedObject(6, "Julio"));
        meses.add(new NamedObject(7, "Agosto"));
        meses.add(new NamedObject(8, "Septiembre"));
        meses.add(new NamedObject(9, "Octubre"));
        meses.add(new NamedObject(10, "Noviembre"));
        meses.add(new NamedObject(11, "Diciembre"));
        // Birth years run from 1930 to 2010 inclusive. The combo holds Integer items, which save
        // and generarCurp cast directly with (Integer).
        List<Integer> anios = new ArrayList<>();
        for (int i = 1930; i <= 2010; i++) {
            anios.add(i);
        }
        // The company fiscal regimes come from a parameter read through personaService and
        // converted to a list; save trims the selected string and rejects a blank one.
        List regimenesFiscales = AppHelpers.CurrencyUtils.toList(personaService.getParametro("__002__"));
        // One column set, with Clave bound to the name property and Descripción to description,
        // shared by all five catalog pickers built below.
        PojoColumn[] pojoColumns = new PojoColumn[2];
        int i = 0;
        pojoColumns[i++] = new DefaultPojoColumn("name", "Clave").setSize("50");
        pojoColumns[i++] = new DefaultPojoColumn("description", "Descripción").setSize("400");

        this.nombreField = GuiUtils.createTextField();
        this.paternoField = GuiUtils.createTextField();
        this.maternoField = GuiUtils.createTextField();
        this.numeroNominaField = GuiUtils.createTextField();
        this.rfcField = GuiUtils.createTextField();
        this.curpField = GuiUtils.createTextField();
        this.curpVerificadorField = GuiUtils.createTextField();
        this.sexoCombo = GuiUtils.createComboBox(sexo);
        this.estadoNacimientoCombo = GuiUtils.createComboBox(CatalogLookup.getInstance()
                .getEstados());
        // "Extranjero" is appended after the catalog states as one more choice. Its string is
        // saved as the birth state and passed to the CURP generator like any other entry.
        this.estadoNacimientoCombo.addItem("Extranjero");
        this.diaNacimientoCombo = GuiUtils.createComboBox(dias);
        this.mesNacimientoCombo = GuiUtils.createComboBox(meses);
        this.anioNacimientoCombo = GuiUtils.createComboBox(anios);
        this.fechaIngresoField = new JFormattedTextField();
        this.registroPatronalCombo = GuiUtils.createComboBox(this.registrosPatronales);
        this.sindicalizadoCheck = new BooleanCheckPanel();
        this.trabajadorDistanciaCheck = new BooleanCheckPanel();
        this.imssField = GuiUtils.createTextField();
        this.infonavitField = GuiUtils.createTextField();
        this.fonacotField = GuiUtils.createTextField();
        this.departamentoField = GuiUtils.createTextField();
        this.puestoField = GuiUtils.createTextField();
        this.zonaEconomicaCombo = GuiUtils.createComboBox(zonas);
        this.regimenFiscalEmpresaCombo = GuiUtils.createComboBox(regimenesFiscales);
        // The pickers hold NamedDescription values. save stores either getName or getDescription
        // of each picker, depending on the field, as noted where the DTO is filled.
        this.regimenFiscalPicker = new CatalogoPicker<NamedDescription>(NamedDescription.class,
                RegimenFiscalUtils.getCatalog(),
                pojoColumns,
                new ComboOptions(true));
        this.tipoContratoPicker = new CatalogoPicker<NamedDescription>(NamedDescription.class,
                TipoContratoCatalog.getCatalog(),
                pojoColumns,
                new ComboOptions(true));
        this.tipoTrabajadorPicker = new CatalogoPicker<NamedDescription>(NamedDescription.class,
                TipoTrabajadorCatalog.TipoTrabajadorLookup.getCatalog(),
                pojoColumns,
                new ComboOptions(true));
        this.jornadaPicker = new CatalogoPicker<NamedDescription>(NamedDescription.class,
                JornadaCatalog.getCatalog(),
                pojoColumns,
                new ComboOptions(true));
        this.periodicidadCombo = GuiUtils.createComboBox(AppHelpers.AnioConfig.getList());
        this.bancoPicker = new CatalogoPicker<NamedDescription>(NamedDescription.class,
                CatalogSource.BancoCatalog.getCatalog(),
                pojoColumns,
                new ComboOptions(false));
        this.cuentaBancariaField = GuiUtils.createTextField();
        this.diasAguinaldoField = GuiUtils.createTextField();
        this.tablaVacacionesCombo = GuiUtils.createAutocompletionComboBox();
        this.sucursalCombo = GuiUtils.createComboBox();
        this.diaDescansoField = GuiUtils.createTextField();
        // The blank first entry leaves no table preselected; save trims it to null and rejects it
        // with "La tabla de vacaciones es inválida".
        this.tablaVacacionesCombo.addItem("");
        for (String tabla : tablasVacaciones) {
            this.tablaVacacionesCombo.addItem(tabla);
        }
        // The entry with id 0 precedes the real branches. save stores the selected entry's id as
        // sucursalId, so choosing this entry stores 0, and loadEmpleado looks a stored id up among
        // these same entries.
        this.sucursalCombo.addItem(new NamedObject(0, "El empleado trabaja en el domicilio fiscal (matriz)"));
        for (SucursalDto sucursal : sucursales) {
            this.sucursalCombo.addItem(AppHelpers.NamedObjectMapper.branchToNamedObject(sucursal));
        }
        GuiUtils.makeAutocompletionComboBox(this.sexoCombo);
        GuiUtils.makeAutocompletionComboBox(this.diaNacimientoCombo);
        GuiUtils.makeAutocompletionComboBox(this.mesNacimientoCombo);
        GuiUtils.makeAutocompletionComboBox(this.anioNacimientoCombo);
        GuiUtils.makeAutocompletionComboBox(this.estadoNacimientoCombo);
        GuiUtils.makeAutocompletionComboBox(this.regimenFiscalEmpresaCombo);
        GuiUtils.makeAutocompletionComboBox(this.registroPatronalCombo);
        GuiUtils.makeAutocompletionComboBox(this.periodicidadCombo);
        GuiUtils.makeAutocompletionComboBox(this.tablaVacacionesCombo);
        GuiUtils.makeAutocompletionComboBox(this.zonaEconomicaCombo);
        // The mask accepts two digits, a slash, two digits, a slash and four digits, showing '_'
        // in unfilled positions; save parses the resulting text with FormatUtils.SimpleDateFormat.
        // The mask string is constant, so its ParseException is rethrown unchecked rather than
        // handled.
        try {
            MaskFormatter fechaIngresoFormat = new MaskFormatter("##/##/####");
            fechaIngresoFormat.setPlaceholderCharacter('_');
            this.fechaIngresoField.setFormatterFactory(new DefaultFormatterFactory(fechaIngresoFormat));
        } catch (ParseException pe) {
            throw new RuntimeException(pe);
        }
        // Layout
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[170!] 10 []5[40!]2[90!]2[50!] 10 []5[170!]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Datos Generales y para la Nómina"), "span, wrap");
        panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
        panel.add(this.nombreField, "growx");
        panel.add(GuiUtils.createBoldLabel("A. Paterno (*)"), "r");
        panel.add(this.paternoField, "span 3, growx");
        panel.add(GuiUtils.createSimpleLabel("A. Materno"), "r");
        panel.add(this.maternoField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Sexo (*)"), "r");
        panel.add(this.sexoCombo, "growx");
        panel.add(GuiUtils.createBoldLabel("Fecha de Nacimiento (*)"), "r");
        panel.add(this.diaNacimientoCombo, "w 35!");
        panel.add(this.mesNacimientoCombo, "w 85!");
        panel.add(this.anioNacimientoCombo, "w 50!");
        panel.add(GuiUtils.createBoldLabel("Estado de Nacimiento (*)"), "r");
        panel.add(this.estadoNacimientoCombo, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("RFC (*)"), "r");
        panel.add(this.rfcField, "growx");
        panel.add(GuiUtils.createBoldLabel("CURP (*)"), "r");
        panel.add(this.curpField, "span 2, growx");
        panel.add(this.curpVerificadorField, "growx");
        panel.add(GuiUtils.createSimpleLabel("(Dígito Verificador)"), "span, l, wrap");
        panel.add(GuiUtils.createBoldLabel("RF de la Empresa (*)"), "r");
        panel.add(this.regimenFiscalEmpresaCombo, "span 5, growx");
        panel.add(GuiUtils.createSimpleLabel("¿Es Sindicalizado?"), "r");
        panel.add(this.sindicalizadoCheck.getPanel(), "w 50!, wrap");
        panel.add(GuiUtils.createBoldLabel("RF de Contratación (*)"), "r");
        panel.add(this.regimenFiscalPicker, "span 5, growx");
        panel.add(GuiUtils.createSimpleLabel("¿Trabajador a Distancia?"), "r");
        panel.add(this.trabajadorDistanciaCheck.getPanel(), "w 50!, wrap");
        panel.add(GuiUtils.createBoldLabel("Tipo de Contrato (*)"), "r");
        panel.add(this.tipoContratoPicker, "span 5, growx");
        panel.add(GuiUtils.createBoldLabel("Tipo de Trabajador (*)"), "r");
        panel.add(this.tipoTrabajadorPicker, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Jornada"), "r");
        panel.add(this.jornadaPicker, "growx");
        panel.add(GuiUtils.createBoldLabel("Periodicidad (*)"), "r");
        panel.add(this.periodicidadCombo, "span 2, growx");
        panel.add(GuiUtils.createBoldLabel("Registro Patronal (*)"), "skip 1, r");
        panel.add(this.registroPatronalCombo, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("No. de Nómina (*)"), "r");
        panel.add(this.numeroNominaField, "growx");
        panel.add(GuiUtils.createBoldLabel("Fecha de Ingreso (*)"), "r");
        panel.add(this.fechaIngresoField, "span 2, growx");
        panel.add(GuiUtils.createBoldLabel("Día de Descanso (*)"), "skip 1, r");
        // The day-off field is made read-only, so typing cannot change it; editDiasDescanso is the
        // method here that writes it, and save requires it to be non-blank.
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[fill,grow]2[]"));
        buttonPanel.add(GuiUtils.setReadOnly(this.diaDescansoField), "growx");
        buttonPanel.add(GuiUtils.createButton(new DiasDescansoAction(this)));
        panel.add(buttonPanel, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("IMSS (*)"), "r");
        panel.add(this.imssField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Infonavit"), "r");
        panel.add(this.infonavitField, "span 3, growx");
        panel.add(GuiUtils.createSimpleLabel("Fonacot"), "r");
        panel.add(this.fonacotField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Departamento"), "r");
        panel.add(this.departamentoField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Puesto"), "r");
        panel.add(this.puestoField, "span 3, growx");
        panel.add(GuiUtils.createBoldLabel("Zona Económica (*)"), "r");
        panel.add(this.zonaEconomicaCombo, "w 50!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Banco"), "r");
        panel.add(this.bancoPicker, "growx");
        panel.add(GuiUtils.createSimpleLabel("Cuenta Bancaria"), "r");
        panel.add(this.cuentaBancariaField, "span 3, growx");
        panel.add(GuiUtils.createBoldLabel("Días de Aguinaldo (*)"), "al r");
        panel.add(this.diasAguinaldoField, "w 50!, wrap");
        panel.add(GuiUtils.createBoldLabel("Lugar donde Trabaja (*)"), "r");
        panel.add(this.sucursalCombo, "span 5, growx");
        panel.add(GuiUtils.createBoldLabel("Tabla de Vacaciones (*)"), "r");
        panel.add(this.tablaVacacionesCombo, "growx, wrap");
        // listeners
        this.rfcField.addFocusListener(new AddressFocusListener(this));
        // The listener objects are kept in fields before being attached, because loadEmpleado must
        // remove and re-add these same instances.
        this.campoKeyListener = new CurpKeyListener(this);
        this.comboActionListener = new ActionDelegateListener(this);
        this.nombreField.addKeyListener(this.campoKeyListener);
        this.paternoField.addKeyListener(this.campoKeyListener);
        this.maternoField.addKeyListener(this.campoKeyListener);
        this.sexoCombo.addActionListener(this.comboActionListener);
        this.diaNacimientoCombo.addActionListener(this.comboActionListener);
        this.mesNacimientoCombo.addActionListener(this.comboActionListener);
        this.anioNacimientoCombo.addActionListener(this.comboActionListener);
        this.estadoNacimientoCombo.addActionListener(this.comboActionListener);
        // Keystrokes in the payroll number and bonus days fields go through
        // SoloNumerosKeyListener; save still parses both values and reports non-numeric or
        // out-of-range input.
        this.numeroNominaField.addKeyListener(new SoloNumerosKeyListener());
        this.diasAguinaldoField.addKeyListener(new SoloNumerosKeyListener());
        // Each pair names the component that follows another. For combos, the source is the editor
        // component, which is what holds keyboard focus while an editable combo is being typed
        // into, and for pickers the same role falls to getEditorComponent.
        setNextFocus(this.nombreField, this.paternoField);
        setNextFocus(this.paternoField, this.maternoField);
        setNextFocus(this.maternoField, this.sexoCombo);
        setNextFocus(((JComponent) this.sexoCombo.getEditor().getEditorComponent()), this.diaNacimientoCombo);
        setNextFocus(((JComponent) this.diaNacimientoCombo.getEditor().getEditorComponent()), this.mesNacimientoCombo);
        setNextFocus(((JComponent) this.mesNacimientoCombo.getEditor().getEditorComponent()), this.anioNacimientoCombo);
        setNextFocus(((JComponent) this.anioNacimientoCombo.getEditor().getEditorComponent()), this.estadoNacimientoCombo);
        setNextFocus(((JComponent) this.estadoNacimientoCombo.getEditor().getEditorComponent()), this.rfcField);
        setNextFocus(this.rfcField, this.curpField);
        setNextFocus(this.curpField, this.curpVerificadorField);
        setNextFocus(this.curpVerificadorField, this.regimenFiscalEmpresaCombo);
        setNextFocus(((JComponent) this.regimenFiscalEmpresaCombo.getEditor().getEditorComponent()), this.sindicalizadoCheck.getPanel());
        // The check panels expose a separate exit component, so the chain continues from that
        // component rather than from the panel that received focus.
        setNextFocus(this.sindicalizadoCheck.getExitComponent(), this.regimenFiscalPicker.getEditorComponent());
        setNextFocus(this.regimenFiscalPicker.getEditorComponent(), this.trabajadorDistanciaCheck.getPanel());
        setNextFocus(this.trabajadorDistanciaCheck.getExitComponent(), this.tipoContratoPicker.getEditorComponent());
        setNextFocus(this.tipoContratoPicker.getEditorComponent(), this.tipoTrabajadorPicker.getEditorComponent());
        setNextFocus(this.tipoTrabajadorPicker.getEditorComponent(), this.jornadaPicker.getEditorComponent());
        setNextFocus(this.jornadaPicker.getEditorComponent(), this.periodicidadCombo);
        setNextFocus(((JComponent) this.periodicidadCombo.getEditor().getEditorComponent()), this.registroPatronalCombo);
        setNextFocus(((JComponent) this.registroPatronalCombo.getEditor().getEditorComponent()), this.numeroNominaField);
        setNextFocus(this.numeroNominaField, this.fechaIngresoField);
        setNextFocus(this.fechaIngresoField, this.diaDescansoField);
        setNextFocus(this.diaDescansoField, this.imssField);
        setNextFocus(this.imssField, this.infonavitField);
        setNextFocus(this.infonavitField, this.fonacotField);
        setNextFocus(this.fonacotField, this.departamentoField);
        setNextFocus(this.departamentoField, this.puestoField);
        setNextFocus(this.puestoField, this.zonaEconomicaCombo);
        setNextFocus(((JComponent) this.zonaEconomicaCombo.getEditor().getEditorComponent()), this.bancoPicker.getEditorComponent());
        setNextFocus(this.bancoPicker.getEditorComponent(), this.cuentaBancariaField);
        setNextFocus(this.cuentaBancariaField, this.diasAguinaldoField);
        setNextFocus(this.diasAguinaldoField, this.sucursalCombo);
        setNextFocus(this.sucursalCombo, this.tablaVacacionesCombo);

        return panel;
    }

    /**
     * Links or unlinks an existing persona by RFC, keeping its result in personaId and in the
     * address table's data source. A lookup happens only for a new employee (empleadoId 0) with a
     * non-blank RFC.
     */
    final void checkRfcExistente() {
        String rfc = StringUtils.trimToNull(this.rfcField.getText());
        // With a blank RFC or an already saved employee, any linked persona is dropped. The table
        // is emptied only when personaId was positive, because only then were its rows loaded from
        // that persona.
        if (rfc == null || this.empleadoId != 0) {
            // Si el rfc esta vacio o es una actualizacion solo se desasocia la persona
            if (this.personaId > 0) {
                // Si hay datos en la tabla de domicilios los limpiamos
                this.getDomiciliosTable().getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<DomicilioFiscalDto>()));
            }
            this.personaId = 0;
            return;
        }
        // Buscamos el rfc
        PersonaDto persona = null;
        // An IllegalArgumentException from findPersona is swallowed, leaving persona null, so the
        // RFC is handled as if no persona had it.
        try {
            persona = this.personaService.findPersona(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.rfc", rfc)}));
        } catch (IllegalArgumentException ignore) {
        }
        if (persona != null) {
            // An RFC already held by an employee is refused with an error dialog and the RFC field
            // is cleared; personaId is not touched in this branch.
            if (persona.isEmpleado()) {
                JOptionPane.showMessageDialog(null, "El RFC ya existe como empleado", "Mensaje", JOptionPane.ERROR_MESSAGE);
                this.rfcField.setText(null);
            } else {
                // For an RFC that belongs to a client or supplier the user chooses. OK reuses that
                // persona and replaces the table rows with its addresses, looked up by persona_id.
                // Cancel unlinks the persona and clears the RFC field, leaving the table rows as
                // they are.
                int res = JOptionPane.showConfirmDialog(null, "El RFC '" + rfc + "' del empleado ya existe como cliente o proveedor, si acepta se reutilizará si no capture otro RFC",
                        "Nuevo Empleado Existe Como Cliente o Proveedor", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
                if (res == JOptionPane.OK_OPTION) {
                    // Obtenemos sus domicilios y los cargamos en la tabla
                    this.personaId = persona.getId();
                    List<DomicilioFiscalDto> domicilios = this.personaService.findDomicilios(
                            FilterFactory.toList(new Filter[]{FilterFactory.eq("e.persona_id", persona.getId())}), null);
                    this.getDomiciliosTable().getPojoModel().setDataSource(new LocalListPojoDataSource(domicilios));
                } else {
                    this.personaId = 0;
                    // Limpiamos el rfc
                    this.rfcField.setText(null);
                }
            }
        } else {
            // When no persona has the RFC, any earlier link is undone the same way as in the
            // blank-RFC branch.
            if (this.personaId > 0) {
                // Si hay datos en la tabla de domicilios los limpiamos
                this.getDomiciliosTable().getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<DomicilioFiscalDto>()));
            }
            this.personaId = 0;
        }
    }

    /**
     * Builds a CURP from the trimmed, upper-cased names, the birth combos and the birth state, and
     * writes it into curpField only; curpVerificadorField is left unchanged. Empty name fields are
     * passed as empty strings.
     */
    final void generarCurp() {
        String nombre = StringUtils.upperCase(StringUtils.trimToEmpty(this.nombreField.getText()));
        String apaterno = StringUtils.upperCase(StringUtils.trimToEmpty(this.paternoField.getText()));
        String amaterno = StringUtils.upperCase(StringUtils.trimToEmpty(this.maternoField.getText()));
        int anio = (Integer) this.anioNacimientoCombo.getSelectedItem();
        NamedObject mes = (NamedObject) this.mesNacimientoCombo.getSelectedItem();
        NamedObject dia = (NamedObject) this.diaNacimientoCombo.getSelectedItem();
        String sexo = (String) this.sexoCombo.getSelectedItem();
        String estado = (String) this.estadoNacimientoCombo.getSelectedItem();
        // The month passed is the zero-based combo id, for example 0 for Enero, while the day is
        // the 1–31 id and the year is the selected Integer.
        String curp = AppHelpers.CurpGenerator.generateCurp(nombre, apaterno, amaterno, sexo, dia.getId(), mes.getId(), anio, estado);
        this.curpField.setText(curp);
    }

    /**
     * Creates the Cálculos tab: ISR method with its fixed percent, subsidy and annual-calculation
     * flags, ISN rate, two alimony amounts with their types, receipt rounding and the CFDI series
     * option.
     */
    private JPanel createCalculosPanel() {
        List<String> calculoIsr = Arrays.asList(new String[]{"Tabla Mensual", "Porciento Fijo"});
        this.calculoIsrCombo = GuiUtils.createComboBox(calculoIsr);
        this.porcientoIsrField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.calcularSubsidioCheck = new BooleanCheckPanel();
        this.calculoAnualCheck = new BooleanCheckPanel();
        this.tasaIsnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.pensionAlim1Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.pensionAlim2Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.pensionAlim1TipoCombo = GuiUtils.createComboBox(Arrays.asList(new String[]{"Porcentaje", "Fijo"}));
        this.pensionAlim2TipoCombo = GuiUtils.createComboBox(Arrays.asList(new String[]{"Porcentaje", "Fijo"}));
        this.redondeoCombo = GuiUtils.createComboBox();
        this.cfdiSerieField = GuiUtils.createTextField();
        this.usarSerieCheck = GuiUtils.createCheckBox("Usar Serie");
        // diseño
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[]5[50!] 20 []5[]"));
        panel.add(GuiUtils.createSimpleLabel("Tipo de Cálculo ISR"), "al r");
        panel.add(this.calculoIsrCombo, "growx");
        panel.add(this.porcientoIsrField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Redondear Recibo"), "al r");
        panel.add(this.redondeoCombo, "w 50!, wrap");
        panel.add(GuiUtils.createSimpleLabel("¿Calcular Sub. al Empleo?"), "al r");
        panel.add(this.calcularSubsidioCheck.getPanel(), "w 50!");
        panel.add(this.usarSerieCheck, "skip 1, al r");
        panel.add(this.cfdiSerieField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("¿Realizar Cálculo Anual?"), "al r");
        panel.add(this.calculoAnualCheck.getPanel(), "w 50!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Tarifa para el ISN"), "al r");
        panel.add(this.tasaIsnField, "w 50!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Pensión Alimenticia 1"), "al r");
        panel.add(this.pensionAlim1Field, "split 2, w 50!");
        panel.add(this.pensionAlim1TipoCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Pensión Alimenticia 2"), "al r");
        panel.add(this.pensionAlim2Field, "split 2, w 50!");
        panel.add(this.pensionAlim2TipoCombo, "growx, wrap");
        // listeners
        setNextFocus(this.sucursalCombo, this.tasaIsnField);
        setNextFocus(this.tasaIsnField, this.pensionAlim1Field);
        setNextFocus(this.pensionAlim1Field, this.pensionAlim1TipoCombo);
        setNextFocus(this.pensionAlim1TipoCombo, this.pensionAlim2Field);
        setNextFocus(this.pensionAlim2Field, this.pensionAlim2TipoCombo);
        setNextFocus(this.pensionAlim2TipoCombo, this.getAcceptButton());
        // Every change of ISR method runs updatePorcientoIsr, so switching methods discards any
        // percent already typed.
        this.calculoIsrCombo.addItemListener(e -> {
            updatePorcientoIsr();
        });
        // Each rounding item keeps its BigDecimal in the NamedObject's object slot. save stores
        // redondeo.getObject(), and loadEmpleado picks index 0 for a null value or one and index 1
        // for anything else.
        this.redondeoCombo.addItem(new NamedObject(1, "1.00", NumericUtils.ONE));
        this.redondeoCombo.addItem(new NamedObject(2, "0.00", NumericUtils.ZERO));
        this.usarSerieCheck.addActionListener(new SerieCheckListener(this));
        return panel;
    }

    /**
     * "Tabla Mensual" clears and locks the percent field. The other choice, "Porciento Fijo", sets
     * it to zero and unlocks it, so save's rule that a fixed percent must be above zero makes the
     * user type one.
     */
    private void updatePorcientoIsr() {
        if ("Tabla Mensual".equals(this.calculoIsrCombo.getSelectedItem())) {
            this.porcientoIsrField.setValue(null);
            this.porcientoIsrField.setEditable(false);
        } else {
            this.porcientoIsrField.setValue(NumericUtils.ZERO);
            this.porcientoIsrField.setEditable(true);
        }
    }

    /**
     * Applies the series rule to cfdiSerieField according to the current state of usarSerieCheck.
     */
    final void updateSerieField() {
        setFieldEnabledByCheckbox(this.usarSerieCheck, this.cfdiSerieField);
    }

    /**
     * Unchecked: the field shows the placeholder "<Usar Predeterminado>" and is locked. Checked:
     * the field is cleared and editable. save stores whatever text is present, so an unchecked box
     * saves the placeholder, which loadEmpleado reads back as an unchecked box.
     */
    private void setFieldEnabledByCheckbox(JCheckBox checkBox, JTextField field) {
        if (!checkBox.isSelected()) {
            field.setText("<Usar Predeterminado>");
        } else {
            field.setText(null);
        }
        field.setEditable(checkBox.isSelected());
    }

    /**
     * Creates the Personal tab of free-text fields. save writes each non-blank value into the
     * extra JSON under its own key, except the email, which goes onto the persona.
     */
    private JPanel createPersonalPanel() {
        this.nacionalidadField = GuiUtils.createTextField();
        this.escolaridadField = GuiUtils.createTextField();
        this.estadoCivilField = GuiUtils.createTextField();
        this.lugarNacimientoField = GuiUtils.createTextField();
        this.tipoSangreField = GuiUtils.createTextField();
        this.medioTransporteField = GuiUtils.createTextField();
        this.telefonoCasaField = GuiUtils.createTextField();
        this.telefonoCelularField = GuiUtils.createTextField();
        this.correoField = GuiUtils.createTextField();
        this.emergenciaNombreField = GuiUtils.createTextField();
        this.emergenciaParentescoField = GuiUtils.createTextField();
        this.emergenciaTelefonoField = GuiUtils.createTextField();
        // layout
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[200!]30[]5[200!]"));
        panel.add(GuiUtils.createSimpleLabel("Nacionalidad"), "al r");
        panel.add(this.nacionalidadField, "growx");
        panel.add(GuiUtils.createBoldLabel("En caso de emergencia, contactar a:"), "span, al l, wrap");
        panel.add(GuiUtils.createSimpleLabel("Estado Civil"), "al r");
        panel.add(this.estadoCivilField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Nombre"), "al r");
        panel.add(this.emergenciaNombreField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Escolaridad"), "al r");
        panel.add(this.escolaridadField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Parentesco"), "al r");
        panel.add(this.emergenciaParentescoField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Lugar de Nacimiento"), "al r");
        panel.add(this.lugarNacimientoField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Teléfono"), "al r");
        panel.add(this.emergenciaTelefonoField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Sangre"), "al r");
        panel.add(this.tipoSangreField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Medio de Transporte"), "al r");
        panel.add(this.medioTransporteField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Teléfono de Casa"), "al r");
        panel.add(this.telefonoCasaField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Teléfono Celular"), "al r");
        panel.add(this.telefonoCelularField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Correo Electrónico"), "al r");
        panel.add(this.correoField, "growx, wrap");
        // Orden
        setNextFocus(this.nacionalidadField, this.estadoCivilField);
        setNextFocus(this.estadoCivilField, this.escolaridadField);
        setNextFocus(this.escolaridadField, this.lugarNacimientoField);
        setNextFocus(this.lugarNacimientoField, this.tipoSangreField);
        setNextFocus(this.tipoSangreField, this.medioTransporteField);
        setNextFocus(this.medioTransporteField, this.telefonoCasaField);
        setNextFocus(this.telefonoCasaField, this.telefonoCelularField);
        setNextFocus(this.telefonoCelularField, this.correoField);
        setNextFocus(this.correoField, this.emergenciaNombreField);
        setNextFocus(this.emergenciaNombreField, this.emergenciaParentescoField);
        setNextFocus(this.emergenciaParentescoField, this.emergenciaTelefonoField);
        return panel;
    }

    /**
     * Creates the Domicilios tab: a table of DomicilioFiscalDto rows with add, edit, delete and
     * set-default buttons. The table model is the only place the rows live until save reads them.
     */
    private JPanel createDomiciliosPanel() {
        this.domiciliosTable = new PojoTable(DomicilioFiscalDto.class, new PojoColumn[]{
                new DefaultPojoColumn("predeterminado", "Pred.", "Indica si el domicilio es el predeterminado de la persona"),
                new DefaultPojoColumn("calle", "Calle"),
                new DefaultPojoColumn("exterior", "No. Ext"),
                new DefaultPojoColumn("interior", "No. Int"),
                new DefaultPojoColumn("colonia", "Colonia"),
                new DefaultPojoColumn("municipio", "Municipio"),
                new DefaultPojoColumn("estado", "Estado"),
                new DefaultPojoColumn("pais", "País"),
                new DefaultPojoColumn("codigoPostal", "C.P.", "Código Postal")}, false, true);
        // Wrapping the table in a JScrollPane places it inside the pane's viewport, so the
        // getParent() call below returns that viewport and its white background fills the space
        // under the rows; this line must run before that call.
        JScrollPane scrollTable = new JScrollPane(this.domiciliosTable);
        this.domiciliosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The small preferred viewport of 50 by 10 leaves the table's size to the "fill,grow" cell
        // it is placed in.
        this.domiciliosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        this.domiciliosTable.getParent().setBackground(Color.white);
        // Four button columns followed by a growing fifth; the second row holds the table,
        // spanning all columns and growing.
        JPanel panel = new JPanel(new MigLayout("insets 5", "[][][][][fill,grow]", "[][fill,grow]"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAddressAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditarDomicilioAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAddressAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SetDefaultAddressAction2(this))), "wrap");
        panel.add(scrollTable, "span, grow");
        return panel;
    }

    final PojoTable getDomiciliosTable() {
        return this.domiciliosTable;
    }

    // Los domicilios nuevos reciben ids negativos para distinguirlos de los ya guardados
    private int nextDomicilioId() {
        // Pre-decrement: with minDomicilioId at -3 the next id is -4. Before loadEmpleado has run,
        // the field's default of 0 makes the first id -1.
        return --this.minDomicilioId;
    }

    /**
     * Fills every tab from the employee, its persona and its addresses, then shows the dialog and
     * returns showDialog's result. The secondary values are read from the JSON parsed out of
     * empleado.getExtra().
     */
    public boolean loadEmpleado(EmpleadoNominaDto empleado,
                                PersonaDto persona,
                                List<DomicilioFiscalDto> domicilios) {
        // resetState runs before anything else, and the employee id is taken before any widget is
        // filled, so checks made later against empleadoId see the loaded id.
        this.resetState();
        this.empleadoId = empleado.getId();
        // Removes the shared listeners so that filling the name fields and selecting combo items
        // does not trigger them; the same instances are reattached after the addresses are loaded.
        this.nombreField.removeKeyListener(this.campoKeyListener);
        this.paternoField.removeKeyListener(this.campoKeyListener);
        this.maternoField.removeKeyListener(this.campoKeyListener);
        this.sexoCombo.removeActionListener(this.comboActionListener);
        this.diaNacimientoCombo.removeActionListener(this.comboActionListener);
        this.mesNacimientoCombo.removeActionListener(this.comboActionListener);
        this.anioNacimientoCombo.removeActionListener(this.comboActionListener);
        this.estadoNacimientoCombo.removeActionListener(this.comboActionListener);
        this.nombreField.setText(empleado.getNombre());
        this.paternoField.setText(empleado.getPaterno());
        this.maternoField.setText(empleado.getMaterno());
        this.numeroNominaField.setText(Integer.toString(empleado.getNumero()));
        this.rfcField.setText(persona.getRfc());
        // A blank CURP clears both fields. Otherwise the first 16 characters go to curpField and
        // the rest to the verifier field, so an 18-character CURP splits into 16 and 2, which are
        // the lengths save demands. StringUtils.substring tolerates shorter strings instead of
        // throwing.
        if (StringUtils.trimToNull(persona.getCurp()) == null) {
            this.curpField.setText(null);
            this.curpVerificadorField.setText(null);
        } else {
            this.curpField.setText(StringUtils.substring(persona.getCurp(), 0, 16));
            this.curpVerificadorField.setText(StringUtils.substring(persona.getCurp(), 16));
        }
        this.sexoCombo.setSelectedItem(empleado.getSexo());
        this.estadoNacimientoCombo.setSelectedItem(empleado.getEstadoNacimiento());
        // The birth date is split through a Calendar. Calendar.MONTH is zero-based, matching the
        // month combo ids, so a March date gives 2.
        Calendar fechaCalendar = DateUtils.getCalendar();
        fechaCalendar.setTime(empleado.getFechaNacimiento());
        int diaNacimiento = fechaCalendar.get(Calendar.DAY_OF_MONTH);
        int mesNacimiento = fechaCalendar.get(Calendar.MONTH);
        int anioNacimiento = fechaCalendar.get(Calendar.YEAR);
        JSONObject extra = AppHelpers.ExtraJsonParser.parse(empleado.getExtra());
        // The new NamedObjects copy the items built in createGeneralPanel: the day number with its
        // two-digit label, and the zero-based month with its name.
        this.diaNacimientoCombo.setSelectedItem(new NamedObject(diaNacimiento, FormatUtils.TwoDigitsFormat.format(diaNacimiento)));
        this.mesNacimientoCombo.setSelectedItem(new NamedObject(mesNacimiento, AppHelpers.MonthNames.getName(mesNacimiento)));
        this.anioNacimientoCombo.setSelectedItem(anioNacimiento);
        this.fechaIngresoField.setValue(FormatUtils.SimpleDateFormat.format(empleado.getFechaIngreso()));
        // The entry date stays editable only when the employee's persona id is 0 or its status is
        // "En Proceso".
        this.fechaIngresoField.setEditable(empleado.getPersonaId() == 0 || "En Proceso".equals(empleado.getStatus()));
        // A stored registro that is not in the current list selects null, which save rejects until
        // the user picks one.
        this.registroPatronalCombo.setSelectedItem(this.registrosPatronales.contains(empleado.getRegistroPatronal()) ? empleado.getRegistroPatronal() : null);
        this.sindicalizadoCheck.setSelected(empleado.isSindicalizado());
        this.trabajadorDistanciaCheck.setSelected(extra.optBoolean("trabajador_a_distancia"));
        this.imssField.setText(empleado.getImss());
        this.infonavitField.setText(empleado.getInfonavit());
        this.fonacotField.setText(empleado.getFonacot());
        this.departamentoField.setText(empleado.getDepartamento());
        this.puestoField.setText(empleado.getPuesto());
        this.regimenFiscalEmpresaCombo.setSelectedItem(empleado.getRegimenFiscalEmpresa());
        this.regimenFiscalPicker.setValue(RegimenFiscalUtils.RegimenFiscalLookup.find(empleado.getRegimenFiscal()));
        this.tipoContratoPicker.setValue(TipoContratoCatalog.TipoContratoLookup.find(empleado.getTipoContrato()));
        this.jornadaPicker.setValue(JornadaCatalog.find(empleado.getJornada()));
        this.periodicidadCombo.setSelectedItem(AppHelpers.AnioConfig.find(empleado.getPeriodicidad()));
        this.cuentaBancariaField.setText(empleado.getClabe());
        this.bancoPicker.setValue(CatalogSource.BancoCatalog.find(empleado.getBanco()));
        this.diasAguinaldoField.setText(Integer.toString(empleado.getDiasAguinaldo()));
        this.tablaVacacionesCombo.setSelectedItem(empleado.getTablaVacaciones());
        this.zonaEconomicaCombo.setSelectedItem(empleado.getZonaEconomica());
        // Linear search for the stored branch id among the combo entries. If nothing matches, the
        // earlier selection is left as it was.
        for (int j = 0; j < this.sucursalCombo.getItemCount(); j++) {
            if (((NamedObject) this.sucursalCombo.getItemAt(j)).getId() == empleado.getSucursalId()) {
                this.sucursalCombo.setSelectedIndex(j);
                break;
            }
        }
        this.calculoAnualCheck.setSelected(empleado.isCalculoAnual());
        this.calcularSubsidioCheck.setSelected(empleado.isCalcularSubsidio());
        this.diaDescansoField.setText(empleado.getDiaDescanso());
        this.tasaIsnField.setValue(empleado.getTasaIsn());
        this.cfdiSerieField.setText(empleado.getCfdiSerie());
        // For example, a stored rounding of 1 or null selects index 0 ("1.00"), and a stored 0
        // selects index 1 ("0.00").
        this.redondeoCombo.setSelectedIndex(empleado.getRedondeo() == null || NumericUtils.eq(empleado.getRedondeo(), NumericUtils.ONE) ? 0 : 1);
        // The box is checked for any stored series other than the placeholder, including null, and
        // the field's editability follows the box.
        this.usarSerieCheck.setSelected(!"<Usar Predeterminado>"
                .equals(empleado.getCfdiSerie()));
        this.cfdiSerieField.setEditable(this.usarSerieCheck.isSelected());
        // When the extra JSON has no imss_tipo_trabajador key, the picker falls back to the name
        // of TipoTrabajadorCatalog.DEFAULT_TIPO.
        this.tipoTrabajadorPicker.setValue(TipoTrabajadorCatalog.TipoTrabajadorLookup
                .find(extra.optString("imss_tipo_trabajador", TipoTrabajadorCatalog.DEFAULT_TIPO.getName())));
        // The stored method "t" is selected first. Selecting it fires the item listener, which
        // resets the percent to zero for a fixed percent, so the stored "p" must be written after
        // the selection. In both Tabla Mensual paths updatePorcientoIsr is also called directly,
        // because no item event fires when the combo already shows that method.
        if (extra.has("isr_calculo")) {
            JSONObject isrCalculo = extra.getJSONObject("isr_calculo");
            String calculoIsr = isrCalculo.getString("t");
            this.calculoIsrCombo.setSelectedItem(calculoIsr);
            if ("Tabla Mensual".equals(calculoIsr)) {
                this.updatePorcientoIsr();
            } else {
                this.porcientoIsrField.setValue(isrCalculo.getBigDecimal("p"));
                this.porcientoIsrField.setEditable(true);
            }
        } else {
            // Tabla mensual
            this.calculoIsrCombo.setSelectedItem("Tabla Mensual");
            this.updatePorcientoIsr();
        }
        // Pensiones alimenticias
        this.pensionAlim1Field.setValue(extra.optBigDecimal("pen_alim_1", null));
        this.pensionAlim2Field.setValue(extra.optBigDecimal("pen_alim_2", null));
        this.pensionAlim1TipoCombo.setSelectedItem(extra.optString("pen_alim_1_tipo", "Porcentaje"));
        this.pensionAlim2TipoCombo.setSelectedItem(extra.optString("pen_alim_2_tipo", "Porcentaje"));
        // Campos personales
        this.nacionalidadField.setText(extra.optString("nacionalidad"));
        this.estadoCivilField.setText(extra.optString("estado_civil"));
        this.escolaridadField.setText(extra.optString("escolaridad"));
        this.lugarNacimientoField.setText(extra.optString("lugar_nacimiento"));
        this.tipoSangreField.setText(extra.optString("tipo_sangre"));
        this.medioTransporteField.setText(extra.optString("medio_transporte"));
        this.telefonoCasaField.setText(extra.optString("telefono_casa"));
        this.telefonoCelularField.setText(extra.optString("telefono_celular"));
        // The email comes from the employee DTO's persona sales email, not from the extra JSON.
        this.correoField.setText(empleado.getPersonaCorreoVentas());
        this.emergenciaNombreField.setText(extra.optString("avisar_a_nombre"));
        this.emergenciaParentescoField.setText(extra.optString("avisar_a_parentesco"));
        this.emergenciaTelefonoField.setText(extra.optString("avisar_a_telefono"));
        // Starts at -1 and drops to the lowest loaded id. For example, ids 5 and -3 leave -3, so
        // the next new address gets -4, while ids 5 and 7 leave -1 and the next one gets -2.
        this.minDomicilioId = -1;
        for (DomicilioFiscalDto domicilio : domicilios) {
            this.minDomicilioId = Math.min(this.minDomicilioId, domicilio.getId());
        }
        this.domiciliosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(domicilios));
        this.nombreField.addKeyListener(this.campoKeyListener);
        this.paternoField.addKeyListener(this.campoKeyListener);
        this.maternoField.addKeyListener(this.campoKeyListener);
        this.sexoCombo.addActionListener(this.comboActionListener);
        this.diaNacimientoCombo.addActionListener(this.comboActionListener);
        this.mesNacimientoCombo.addActionListener(this.comboActionListener);
        this.anioNacimientoCombo.addActionListener(this.comboActionListener);
        this.estadoNacimientoCombo.addActionListener(this.comboActionListener);
        // Returns to the General tab and puts focus on the first name before the dialog is shown.
        this.tabs.setSelectedIndex(0);
        this.nombreField.requestFocus();
        return showDialog();
    }

    public int getEmpleadoId() {
        return this.empleadoId;
    }

    /**
     * Validates the form, builds the employee and persona DTOs and calls the facade. A failed rule
     * throws a RuntimeException with a user-facing message and nothing is saved. Declining the
     * empty-address confirmation returns early after setKeepOpen(true).
     */
    @Override
    public void save() {
        // Validamos
        String nombre = StringUtils.trimToEmpty(this.nombreField.getText());
        // The first name and paternal surname each need at least two characters after trimming;
        // the maternal surname may be empty.
        if (nombre.length() <= 1) {
            throw new RuntimeException("El nombre es inválido");
        }
        String apaterno = StringUtils.trimToEmpty(this.paternoField
                .getText());
        if (apaterno.length() <= 1) {
            throw new RuntimeException("El apellido paterno es inválido");
        }
        String amaterno = StringUtils.trimToEmpty(this.maternoField
                .getText());
        String sexo = (String) this.sexoCombo.getSelectedItem();
        int anio = (Integer) this.anioNacimientoCombo.getSelectedItem();
        NamedObject mes = (NamedObject) this.mesNacimientoCombo.getSelectedItem();
        NamedObject dia = (NamedObject) this.diaNacimientoCombo.getSelectedItem();
        // The birth date is rebuilt at midnight from the combo ids; the month id is zero-based, as
        // Calendar.MONTH expects.
        Calendar fechaCalendar = DateUtils.getCalendar();
        fechaCalendar.set(Calendar.YEAR, anio);
        fechaCalendar.set(Calendar.MONTH, mes.getId());
        fechaCalendar.set(Calendar.DAY_OF_MONTH, dia.getId());
        fechaCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fechaCalendar.set(Calendar.MINUTE, 0);
        fechaCalendar.set(Calendar.SECOND, 0);
        fechaCalendar.set(Calendar.MILLISECOND, 0);
        Date fechaNacimiento = fechaCalendar.getTime();
        String estadoNacimiento = (String) this.estadoNacimientoCombo.getSelectedItem();
        String rfc = StringUtils.trimToEmpty(this.rfcField.getText());
        // The RFC must be exactly 13 characters and must also pass RfcValidator's format check.
        if (rfc.length() != 13) {
            throw new RuntimeException("El RFC debe ser de 13 caracteres");
        }
        if (!AppHelpers.RfcValidator.isValidRfc(rfc)) {
            throw new RuntimeException("El RFC no tiene un formato válido");
        }
        String curp = StringUtils.trimToEmpty(this.curpField.getText());
        String curpVerificador = StringUtils.trimToEmpty(this.curpVerificadorField.getText());
        // The CURP body must be exactly 16 characters and the verifier exactly 2, and the joined
        // 18-character string must pass the CURP format check.
        if (curp.length() != 16) {
            throw new RuntimeException("El CURP debe ser de 16 caracteres");
        }
        if (curpVerificador.length() != 2) {
            throw new RuntimeException("El dígito verificador del curp debe ser de 2 caracteres");
        }
        if (!AppHelpers.RfcValidator.isValidCurp(curp + curpVerificador)) {
            throw new RuntimeException("El CURP no tiene un formato válido");
        }
        // Blank text or text such as "12a" makes parseInt throw a NumberFormatException, which is
        // reported as non-numeric. A value of "0" throws the range message inside the try, and
        // because that is not a NumberFormatException it propagates with its own text.
        int numeroEmpleado = 0;
        try {
            numeroEmpleado = Integer.parseInt(this.numeroNominaField
                    .getText());
            if (numeroEmpleado <= 0) {
                throw new RuntimeException("El número de nómina debe ser mayor que 0");
            }
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("El número de nómina no es un valor numérico");
        }
        // The masked text is parsed with FormatUtils.SimpleDateFormat, and a null result is
        // reported as an invalid entry date.
        Date fechaIngreso = FormatUtils.parse(FormatUtils.SimpleDateFormat, (String) this.fechaIngresoField.getValue());
        if (fechaIngreso == null) {
            throw new RuntimeException("La fecha de ingreso es inválida");
        }
        String registroPatronal = StringUtils.trimToNull((String) this.registroPatronalCombo.getSelectedItem());
        if (registroPatronal == null) {
            throw new RuntimeException("El registro patronal es requerido");
        }
        String rfEmpresa = StringUtils.trimToNull((String) this.regimenFiscalEmpresaCombo.getSelectedItem());
        if (rfEmpresa == null) {
            throw new RuntimeException("El régimen fiscal de la empresa es inválido");
        }
        // The regime, worker type and contract type pickers are required; the jornada and bank
        // pickers may be left empty.
        NamedDescription rfPicker = this.regimenFiscalPicker.getValue();
        if (rfPicker == null) {
            throw new RuntimeException("El régimen fiscal es inválido");
        }
        NamedDescription tipoTrabajadorPicker = this.tipoTrabajadorPicker.getValue();
        if (tipoTrabajadorPicker == null) {
            throw new RuntimeException("El tipo de trabajador es requerido");
        }
        String imss = StringUtils.trimToEmpty(this.imssField.getText());
        String infonavit = StringUtils.trimToEmpty(this.infonavitField.getText());
        String fonacot = StringUtils.trimToEmpty(this.fonacotField.getText());
        String departamento = StringUtils.trimToEmpty(this.departamentoField.getText());
        String puesto = StringUtils.trimToEmpty(this.puestoField.getText());
        NamedDescription tipoContrato = this.tipoContratoPicker.getValue();
        if (tipoContrato == null) {
            throw new RuntimeException("El tipo de contrato es requerido");
        }
        NamedDescription jornada = this.jornadaPicker.getValue();
        String periodicidad = (String) this.periodicidadCombo.getSelectedItem();
        if (periodicidad == null) {
            throw new RuntimeException("La periodicidad es inválida");
        }
        String diaDescanso = StringUtils.trimToNull(this.diaDescansoField.getText());
        if (diaDescanso == null) {
            throw new RuntimeException("El dia/dias de descanso es requerido");
        }
        // The ISN rate goes through safeBg and is then checked; zero passes, and only a negative
        // value is rejected.
        BigDecimal tasaIsn = NumericUtils.safeBg((BigDecimal) this.tasaIsnField
                .getValue());
        if (NumericUtils.ltZero(tasaIsn)) {
            throw new RuntimeException("La tasa para el cálculo del ISN debe ser mayor o igual que cero");
        }
        String cuenta = StringUtils.trimToEmpty(this.cuentaBancariaField.getText());
        NamedDescription banco = this.bancoPicker.getValue();
        // Bonus days below 15 are rejected, so "10" fails and "15" passes.
        int aguinaldo = AppHelpers.CurrencyUtils.toInt(this.diasAguinaldoField.getText());
        if (aguinaldo < 15) {
            throw new RuntimeException("Los días de aguinaldo debe ser como mínimo 15");
        }
        String tipoVacaciones = StringUtils.trimToNull((String) this.tablaVacacionesCombo.getSelectedItem());
        if (tipoVacaciones == null) {
            throw new RuntimeException("La tabla de vacaciones es inválida");
        }
        String zonaEco = StringUtils.trimToNull((String) this.zonaEconomicaCombo.getSelectedItem());
        if (zonaEco == null) {
            throw new RuntimeException("La zona económica es inválida");
        }
        // The fixed ISR percent is checked only when "Porciento Fijo" is selected, and it must be
        // strictly positive.
        if ("Porciento Fijo".equals(this.calculoIsrCombo.getSelectedItem())) {
            BigDecimal porciento = NumericUtils.safeBg((BigDecimal) this.porcientoIsrField.getValue());
            if (NumericUtils.lteZero(porciento)) {
                throw new RuntimeException("El porciento de ISR debe ser mayor que 0");
            }
        }
        // Obtenemos y validarmos las pensiones alimenticias
        BigDecimal pensionAlim1 = NumericUtils.safeBg((BigDecimal) this.pensionAlim1Field.getValue());
        if (NumericUtils.ltZero(pensionAlim1)) {
            throw new RuntimeException("El porcentaje para la pensión alimenticia 1 es inválido");
        }
        BigDecimal pensionAlim2 = NumericUtils.safeBg((BigDecimal) this.pensionAlim2Field.getValue());
        if (NumericUtils.ltZero(pensionAlim2)) {
            throw new RuntimeException("El porcentaje para la pensión alimenticia 2 es inválido");
        }
        if (NumericUtils.gtZero(pensionAlim2) && NumericUtils.eqZero(pensionAlim1)) {
            throw new RuntimeException("Utilice la pensión 1 en lugar de la pensión 2 si el empleado solo tiene una demanda");
        }
        // Secondary values go into one JSON object. trabajador_a_distancia, imss_tipo_trabajador
        // and isr_calculo are always written, and the rest only when they have a value.
        final JSONObject extra = new JSONObject();
        extra.put("trabajador_a_distancia", this.trabajadorDistanciaCheck
                .isSelected());
        // The worker type is stored by its description.
        extra.put("imss_tipo_trabajador", tipoTrabajadorPicker.getDescription());
        // Tipo de calculo ISR
        JSONObject isrCalculo = new JSONObject().put("t", this.calculoIsrCombo.getSelectedItem());
        if ("Porciento Fijo".equals(isrCalculo.getString("t"))) {
            isrCalculo.put("p", this.porcientoIsrField.getValue());
        }
        extra.put("isr_calculo", isrCalculo);
        // Pensiones alimenticias
        if (NumericUtils.gtZero(pensionAlim1)) {
            extra.put("pen_alim_1", pensionAlim1);
            extra.put("pen_alim_1_tipo", this.pensionAlim1TipoCombo
                    .getSelectedItem());
        }
        if (NumericUtils.gtZero(pensionAlim2)) {
            extra.put("pen_alim_2", pensionAlim2);
            extra.put("pen_alim_2_tipo", this.pensionAlim2TipoCombo
                    .getSelectedItem());
        }
        // Writes a personal field's trimmed text under the given key only when the text is not
        // blank, so blank fields add no key.
        BiConsumer<JTextField, String> adder = (field, name) -> {
            if (StringUtils.trimToNull(field.getText()) != null) {
                extra.put(name, field.getText().trim());
            }
        };
        adder.accept(this.nacionalidadField, "nacionalidad");
        adder.accept(this.estadoCivilField, "estado_civil");
        adder.accept(this.escolaridadField, "escolaridad");
        adder.accept(this.lugarNacimientoField, "lugar_nacimiento");
        adder.accept(this.tipoSangreField, "tipo_sangre");
        adder.accept(this.medioTransporteField, "medio_transporte");
        adder.accept(this.telefonoCasaField, "telefono_casa");
        adder.accept(this.telefonoCelularField, "telefono_celular");
        adder.accept(this.emergenciaNombreField, "avisar_a_nombre");
        adder.accept(this.emergenciaParentescoField, "avisar_a_parentesco");
        adder.accept(this.emergenciaTelefonoField, "avisar_a_telefono");
        // No campo extra
        String cfdiSerie = StringUtils.trimToEmpty(this.cfdiSerieField.getText());
        NamedObject redondeo = (NamedObject) this.redondeoCombo.getSelectedItem();
        NamedObject sucursal = (NamedObject) this.sucursalCombo.getSelectedItem();
        // With no address rows the user must confirm. Cancelling sets keep-open and returns before
        // any DTO is built or any service is called.
        if (this.getDomiciliosTable().getRowCount() == 0) {
            // Confirmamos que se quiera guarda el empleado sin domicilio fiscal
            int res = JOptionPane.showConfirmDialog(this, "No se asignó ningún domicilio al empleado, ¿Continuar?", "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (res != JOptionPane.OK_OPTION) {
                setKeepOpen(true);
                return;
            }
        }
        // Rows are collected in table order, including rows loaded from an existing persona and
        // rows with negative ids added here.
        List<DomicilioFiscalDto> adresses = new ArrayList<>();
        for (int i = 0; i < this.getDomiciliosTable().getRowCount(); i++) {
            adresses.add((DomicilioFiscalDto) this
                    .getDomiciliosTable().getPojoModel().getPojo(i));
        }
        EmpleadoNominaDto employee = new EmpleadoNominaDto();
        employee.setId(this.empleadoId);
        employee.setPersonaId(this.personaId);
        employee.setNombre(nombre);
        employee.setPaterno(apaterno);
        employee.setMaterno(amaterno);
        employee.setNumero(numeroEmpleado);
        employee.setSexo(sexo);
        employee.setEstadoNacimiento(estadoNacimiento);
        employee.setFechaNacimiento(fechaNacimiento);
        employee.setFechaIngreso(fechaIngreso);
        employee.setRegimenFiscalEmpresa(rfEmpresa);
        // Catalog values are stored differently: the fiscal regime and contract type by name, the
        // jornada by description or "" when none is chosen, and the bank by name or null.
        employee.setRegimenFiscal(rfPicker.getName());
        employee.setSindicalizado(this.sindicalizadoCheck.isSelected());
        employee.setRegistroPatronal(registroPatronal);
        employee.setImss(imss);
        employee.setInfonavit(infonavit);
        employee.setFonacot(fonacot);
        employee.setDepartamento(departamento);
        employee.setPuesto(puesto);
        employee.setTipoContrato(tipoContrato.getName());
        employee.setJornada(jornada != null ? jornada.getDescription() : "");
        employee.setPeriodicidad(periodicidad);
        employee.setClabe(cuenta);
        employee.setBanco(banco != null ? banco.getName() : null);
        employee.setDiasAguinaldo(aguinaldo);
        employee.setTablaVacaciones(tipoVacaciones);
        employee.setZonaEconomica(zonaEco);
        employee.setSucursalId(sucursal.getId());
        employee.setCalculoAnual(this.calculoAnualCheck.isSelected());
        employee.setCalcularSubsidio(this.calcularSubsidioCheck.isSelected());
        employee.setDiaDescanso(diaDescanso);
        employee.setTasaIsn(tasaIsn);
        employee.setExtra(extra.length() > 0 ? extra.toString() : null);
        employee.setCfdiSerie(cfdiSerie);
        employee.setRedondeo((BigDecimal) redondeo.getObject());
        // The four CFDI payment fields are always set to the "<Usar Predeterminado>" placeholder.
        employee.setCfdiFormaPago("<Usar Predeterminado>");
        employee.setCfdiCondicionesPago("<Usar Predeterminado>");
        employee.setCfdiMetodoPago("<Usar Predeterminado>");
        employee.setCfdiCuentaPago("<Usar Predeterminado>");
        // Obtenemos la persona
        PersonaDto persona_1 = null;
        // A linked persona is reloaded by id and then overwritten below. Otherwise a new
        // PersonaDto is built with its client and supplier fields set to empty strings.
        if (this.personaId > 0) {
            persona_1 = this.personaService.findPersona(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", this.personaId)}));
        } else {
            persona_1 = new PersonaDto();
            persona_1.setNumeroCliente("");
            persona_1.setNumeroProveedor("");
            persona_1.setTipoProveedor("");
            persona_1.setTipoServicio("");
        }
        // The full name is joined with spaces and trimmed, so "JUAN", "PEREZ" and an empty
        // maternal surname give "JUAN PEREZ" without a trailing space.
        persona_1.setNombre(StringUtils.trimToEmpty(nombre + " " + apaterno + " " + amaterno));
        persona_1.setRfc(rfc);
        // The persona gets the joined 18-character CURP, and the email field's text trimmed.
        persona_1.setCurp(curp + curpVerificador);
        persona_1.setClienteCorreoVentas(this.correoField.getText().trim());
        // For a new employee the id returned by saveEmpleadoNomina replaces empleadoId, so
        // getEmpleadoId reports it after the dialog closes.
        if (employee.getId() == 0) {
            this.empleadoId = this.empleadoService.saveEmpleadoNomina(employee, persona_1, adresses);
        } else {
            this.empleadoService.deleteEmpleadoNomina(employee, persona_1, adresses);
        }
    }

    /**
     * Opens DiasDescansoDialog seeded with the current text and writes back its result only when
     * edit returns true; a cancelled dialog leaves the field as it was.
     */
    final void editDiasDescanso() {
        DiasDescansoDialog diasDescansoDialog = new DiasDescansoDialog(this);
        if (diasDescansoDialog.edit(this.diaDescansoField.getText())) {
            this.diaDescansoField.setText(diasDescansoDialog.getDiasDescanso());
        }
    }

    /**
     * Edits a fresh DTO. Only when the dialog accepts does the DTO get a new negative id, and it
     * becomes the default address when the table is still empty; a cancelled dialog uses up no id.
     */
    final void addDomicilio() {
        DomicilioDialog domicilioDialog = new DomicilioDialog(this, this.configService, false);
        domicilioDialog.setHeaderTitle("Agregar Domicilio");
        DomicilioFiscalDto addressDto = new DomicilioFiscalDto();
        if (domicilioDialog.edit(addressDto)) {
            addressDto.setId(this.nextDomicilioId());
            if (this.getDomiciliosTable().getRowCount() == 0) {
                addressDto.setPredeterminado(true);
            }
            this.getDomiciliosTable().getPojoModel().insertPojo(addressDto);
        }
    }

    final void editDomicilio() {
        // Passes the selected row object itself to the dialog and, when the dialog accepts, tells
        // the model to refresh that row.
        DomicilioFiscalDto addressDto = (DomicilioFiscalDto) this.getDomiciliosTable().getSelectedPojo();
        DomicilioDialog domicilioDialog = new DomicilioDialog(this, this.configService, false);
        domicilioDialog.setHeaderTitle("Modificar Domicilio");
        if (domicilioDialog.edit(addressDto)) {
            this.getDomiciliosTable().getPojoModel().updatePojo(addressDto);
        }
    }

    final void deleteDomicilio() {
        // Asks for confirmation first, then removes the selected row object from the model. The
        // default flag is not moved to another row.
        int res = JOptionPane.showConfirmDialog(this, "¿Desea eliminar el domicilio seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION);
        if (res != JOptionPane.OK_OPTION) {
            return;
        }
        Object selectedPojo = this.getDomiciliosTable().getSelectedPojo();
        this.getDomiciliosTable().getPojoModel().deletePojo(selectedPojo);
    }

    /**
     * Makes the selected row the only default. For example, with rows A (default), B and C and C
     * selected, A is cleared and C is set. Selecting a row that is already the default returns at
     * once.
     */
    final void setDomicilioPredeterminado() {
        DomicilioFiscalDto addressDto = (DomicilioFiscalDto) this
                .getDomiciliosTable().getSelectedPojo();
        if (addressDto.isPredeterminado()) {
            return;
        }
        for (int i = 0; i < this.getDomiciliosTable().getRowCount(); i++) {
            DomicilioFiscalDto addressEpp = (DomicilioFiscalDto) this
                    .getDomiciliosTable().getPojoModel().getPojo(i);
            // Each cleared or newly set row is pushed back to the model with updatePojo so the
            // Pred. column shows the change.
            if (addressEpp.isPredeterminado()) {
                addressEpp.setPredeterminado(false);
                this.getDomiciliosTable().getPojoModel().updatePojo(addressEpp);
            }
            // Rows are matched by id. Rows added in this dialog get ids below every id that was
            // present when loadEmpleado ran, so their ids do not repeat those loaded rows.
            if (addressEpp.getId() == addressDto.getId()) {
                addressEpp.setPredeterminado(true);
                this.getDomiciliosTable().getPojoModel().updatePojo(addressEpp);
            }
        }
    }
}
