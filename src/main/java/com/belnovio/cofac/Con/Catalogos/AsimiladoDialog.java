/*
 * Swing form dialog for capturing or editing a person paid with income assimilated to salary. The
 * dialog has four tabs: general and payroll data, ISR and receipt settings, personal data, and
 * fiscal addresses. loadEmpleado fills every tab from an EmpleadoNominaDto, its PersonaDto and an
 * address list, then shows the dialog. onConfirm validates the fields, builds a new
 * EmpleadoNominaDto and PersonaDto, and passes them with the table's addresses to the record
 * service's save or update call. Three fields carry state between calls: empleadoId (0 for a new
 * record), personaId (an existing persona reused by RFC) and minDomicilioId (negative ids for rows
 * added in the dialog).
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.cofac.ui.PojoComboPanel;
import com.belnovio.cofac.ui.YesNoPanel;
import com.belnovio.cofac.payroll.period.DescriptionTextFormatter;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.Con.base.FormDialog;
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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Overrides createContent and onConfirm from FormDialog. loadEmpleado is the entry point: it fills
 * the form and returns the result of showDialog.
 */
public class AsimiladoDialog extends FormDialog
{
	/**
	 * Branch list supplied by the caller. createGeneralPanel adds one combo entry per branch,
	 * after the fixed matriz entry whose id is 0.
	 */
	List<SucursalDto>			sucursales;
	com.belnovio.cofac.report.DataAccess					empresaService;
	com.belnovio.cofac.report.CatalogoDao				personaService;
	com.belnovio.cofac.report.RecordService	empleadoService;
	/**
	 * Stays 0 while a new record is being captured. loadEmpleado copies the loaded id into it.
	 * onConfirm calls saveEmpleadoNomina when it is 0 and stores the id that call returns.
	 * onRfcChanged only searches for duplicate RFCs while it is 0.
	 */
	int							empleadoId;
	/**
	 * Id of an existing persona the user chose to reuse in onRfcChanged, otherwise 0. When it is
	 * set, onConfirm loads that persona and overwrites its name, RFC, CURP and email instead of
	 * creating a new PersonaDto.
	 */
	int							personaId;
	JTabbedPane					tabs;
	JTextField					nombreField;
	JTextField					paternoField;
	JTextField					maternoField;
	JTextField					numeroField;
	JTextField					rfcField;
	JTextField					curpField;
	JTextField					curpDigitosField;
	JComboBox					sexoCombo;
	JComboBox					estadoNacimientoCombo;
	JComboBox					diaNacimientoCombo;
	JComboBox					mesNacimientoCombo;
	JComboBox					anioNacimientoCombo;
	JFormattedTextField			fechaIngresoField;
	JTextField					departamentoField;
	JTextField					puestoField;
	JComboBox<String>			regimenFiscalEmpresaCombo;
	PojoComboPanel<NamedDescription>	regimenFiscalPicker;
	PojoComboPanel<NamedDescription>	tipoContratoPicker;
	JComboBox					periodicidadCombo;
	PojoComboPanel<NamedDescription>	bancoPicker;
	JTextField					clabeField;
	JComboBox					sucursalCombo;
	JTextField					diaDescansoField;
	YesNoPanel					ministroCultoToggle;
	BigDecimalTextField			isrPorcentajeField;
	JComboBox					isrTipoCombo;
	JComboBox					zonaEconomicaCombo;
	YesNoPanel					calculoAnualToggle;
	BigDecimalTextField			isnTasaField;
	JComboBox					redondeoCombo;
	JTextField					cfdiSerieField;
	JCheckBox					usarSerieCheck;
	JTextField					nacionalidadField;
	JTextField					escolaridadField;
	JTextField					estadoCivilField;
	JTextField					lugarNacimientoField;
	JTextField					tipoSangreField;
	JTextField					medioTransporteField;
	JTextField					telefonoCasaField;
	JTextField					telefonoCelularField;
	JTextField					correoField;
	JTextField					avisarNombreField;
	JTextField					avisarParentescoField;
	JTextField					avisarTelefonoField;
	/**
	 * Kept as a field, like recalculoActionListener below, so loadEmpleado can detach and reattach
	 * the very same instances. removeKeyListener and removeActionListener only match the object
	 * that was registered.
	 */
	KeyListener					domicilioKeyListener;
	ActionListener				recalculoActionListener;
	PojoTable					domiciliosTable;
	/**
	 * Lowest id handed to an address row so far. nextDomicilioId gives new rows ids below it, so
	 * they are negative and differ from every id already in the table.
	 */
	int							minDomicilioId;

	/**
	 * Stores the services and branch list only. The component fields stay null until the panel
	 * builders called from createContent assign them.
	 */
	public AsimiladoDialog(Window parent, com.belnovio.cofac.report.DataAccess empresaService, com.belnovio.cofac.report.CatalogoDao personaService, com.belnovio.cofac.report.RecordService empleadoService, List<SucursalDto> sucursales)
	{
		super(parent);
		this.empresaService = empresaService;
		this.personaService = personaService;
		this.empleadoService = empleadoService;
		this.sucursales = sucursales;
		setTitle("Persona con Asimilables al Salario");
		setFormTitle("displayName");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}
	
	@Override
	protected JComponent createContent()
	{
		// Panels are built in tab order, and that order matters: createIsrPanel binds Enter on
		// sucursalCombo, so createGeneralPanel must already have created that combo.
		tabs = new JTabbedPane();
		tabs.addTab("General", ResourceUtils.getImage("com/famfamfam/silk/application_form.png"), createGeneralPanel(), "Información General del Asimilado");
		tabs.addTab("Cálculos", ResourceUtils.getImage("com/famfamfam/silk/calculator.png"), createIsrPanel(), "Cálculos e Información Adicional del Asimilado");
		tabs.addTab("Personal", ResourceUtils.getImage("com/famfamfam/silk/information.png"), createPersonalPanel(), "Información Personal");
		tabs.addTab("Domicilios", ResourceUtils.getImage("com/famfamfam/silk/book_addresses.png"), createDomiciliosPanel(), "Domicilios del Asimilado");
		JPanel content = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]15[]"));
		content.add(tabs, "wrap");
		content.add(createAcceptCancelPanel(), "growx 0, al c");
		// Enter in the branch combo's editor component goes to the accept button. createIsrPanel
		// separately binds the combo itself to isnTasaField.
		JComponent sucursalEditor = (JComponent)sucursalCombo.getEditor().getEditorComponent();
		bindEnterNavigation(sucursalEditor, getAcceptButton());
		return content;
	}

	private JPanel createGeneralPanel()
	{
		List<String> sexos = new ArrayList<>();
		sexos.add("Hombre");
		sexos.add("Mujer");
		// Day ids equal the day number, 1 to 31, with two-digit labels. onConfirm passes the id
		// straight to LocalDate.of.
		List<NamedObject> dias = new ArrayList<>();
		for(int i = 1; i <= 31; i++) {
			dias.add(new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i)));
		}
		List<String> periodicidades = new ArrayList<>();
		periodicidades.add("A");
		periodicidades.add("B");
		periodicidades.add("F");
		// Month ids are zero-based. Marzo has id 2, so onConfirm adds 1 to get month 3, and
		// loadEmpleado subtracts 1 from getMonthValue to rebuild the entry.
		List<NamedObject> meses = new ArrayList<>();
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
		// Birth years offered run from 1930 to 2010 inclusive.
		List<Integer> anios = new ArrayList<>();
		for(int i = 1930; i <= 2010; i++) {
			anios.add(i);
		}
		// Labels for the company fiscal regime combo come from CfdiReportUtils.jsonKeyValues
		// applied to a JSON object that personaService fetches by key. onConfirm only requires a
		// non-blank selection.
		List<String> regimenesLabels = CfdiReportUtils.jsonKeyValues(personaService.jsonObjetoPorClave("__002__"));
		// Shared Clave/Descripción column layout for the three catalog pickers. The same array
		// instance is passed to each picker.
		final PojoColumn[] genericColumns = new PojoColumn[] {
				new DefaultPojoColumn("name", "Clave").setSize("50"),
				new DefaultPojoColumn("description", "Descripción").setSize("400")
		};
		nombreField = GuiUtils.createTextField();
		paternoField = GuiUtils.createTextField();
		maternoField = GuiUtils.createTextField();
		numeroField = GuiUtils.createTextField();
		rfcField = GuiUtils.createTextField();
		curpField = GuiUtils.createTextField();
		curpDigitosField = GuiUtils.createTextField();
		sexoCombo = GuiUtils.createComboBox(sexos);
		// The state list comes from the geography catalog's descriptions, with Extranjero appended
		// as the last choice.
		estadoNacimientoCombo = GuiUtils.createComboBox(GeographyCatalog.mexicanStatesDifCatalog().getDescriptions());
		estadoNacimientoCombo.addItem("Extranjero");
		diaNacimientoCombo = GuiUtils.createComboBox(dias);
		mesNacimientoCombo = GuiUtils.createComboBox(meses);
		anioNacimientoCombo = GuiUtils.createComboBox(anios);
		fechaIngresoField = new JFormattedTextField();
		departamentoField = GuiUtils.createTextField();
		puestoField = GuiUtils.createTextField();
		// The zona económica combo is filled from the three-entry list built above. onConfirm
		// rejects a blank selection.
		zonaEconomicaCombo = GuiUtils.createComboBox(periodicidades);
		regimenFiscalEmpresaCombo = GuiUtils.createComboBox(regimenesLabels);
		regimenFiscalPicker = new PojoComboPanel<>(NamedDescription.class, PerceptionTypeCatalog2.getAssimilatedTypes(), genericColumns, new DescriptionTextFormatter(true));
		tipoContratoPicker = new PojoComboPanel<>(NamedDescription.class, ContractTypeCatalog.nonLaborContracts(), genericColumns, new DescriptionTextFormatter(true));
		periodicidadCombo = GuiUtils.createComboBox(PayrollReport.listPeriodicities());
		bancoPicker = new PojoComboPanel<>(NamedDescription.class, BankCatalog.catalog.getEntries(), genericColumns, new DescriptionTextFormatter(false));
		clabeField = GuiUtils.createTextField();
		sucursalCombo = GuiUtils.createComboBox();
		diaDescansoField = GuiUtils.createTextField();
		ministroCultoToggle = new YesNoPanel();
		// The entry with id 0 stands for the fiscal address (matriz). Branch entries follow in the
		// order of sucursales, and loadEmpleado selects among them by comparing these ids with
		// getSucursalId.
		sucursalCombo.addItem(new NamedObject(0, "El empleado trabaja en el domicilio fiscal (matriz)"));
		for(SucursalDto sucursal : sucursales) {
			sucursalCombo.addItem(NamedObjectFactory.sucursalNamedObject(sucursal));
		}
		GuiUtils.makeAutocompletionComboBox(sexoCombo);
		GuiUtils.makeAutocompletionComboBox(diaNacimientoCombo);
		GuiUtils.makeAutocompletionComboBox(mesNacimientoCombo);
		GuiUtils.makeAutocompletionComboBox(anioNacimientoCombo);
		GuiUtils.makeAutocompletionComboBox(estadoNacimientoCombo);
		GuiUtils.makeAutocompletionComboBox(regimenFiscalEmpresaCombo);
		GuiUtils.makeAutocompletionComboBox(periodicidadCombo);
		GuiUtils.makeAutocompletionComboBox(zonaEconomicaCombo);
		try
		{
			// The mask takes two digits, two digits and four digits separated by slashes, with '_'
			// shown in unfilled positions. The ParseException can only come from the mask string
			// itself, so it is rethrown unchecked.
			MaskFormatter fechaFormatter = new MaskFormatter("##/##/####");
			fechaFormatter.setPlaceholderCharacter('_');
			DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(fechaFormatter);
			fechaIngresoField.setFormatterFactory(formatterFactory);
		}
		catch(ParseException e)
		{
			throw new RuntimeException(e);
		}
		// The layout has eight columns: a label and a 170-pixel field, a label with three narrow
		// columns (40, 90, 50) for day, month and year, then a label and a 170-pixel field.
		JPanel basicPanel = new JPanel(new MigLayout("insets 5", "[]5[170!] 10 []5[40!]2[90!]2[50!] 10 []5[170!]"));
		basicPanel.add(DefaultComponentFactory.getInstance().createSeparator("Datos Generales y para la Nómina"), "span, wrap");
		basicPanel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
		basicPanel.add(nombreField, "growx");
		basicPanel.add(GuiUtils.createBoldLabel("A. Paterno (*)"), "r");
		// span 3 stretches the paternal surname across the three columns that hold day, month and
		// year in the row below.
		basicPanel.add(paternoField, "span 3, growx");
		basicPanel.add(GuiUtils.createSimpleLabel("A. Materno"), "r");
		basicPanel.add(maternoField, "growx, wrap");
		basicPanel.add(GuiUtils.createBoldLabel("Sexo (*)"), "r");
		basicPanel.add(sexoCombo, "growx");
		basicPanel.add(GuiUtils.createBoldLabel("Fecha de Nacimiento (*)"), "r");
		basicPanel.add(diaNacimientoCombo, "w 35!");
		basicPanel.add(mesNacimientoCombo, "w 85!");
		basicPanel.add(anioNacimientoCombo, "w 50!");
		basicPanel.add(GuiUtils.createBoldLabel("Estado de Nacimiento (*)"), "r");
		basicPanel.add(estadoNacimientoCombo, "growx, wrap");
		basicPanel.add(GuiUtils.createBoldLabel("RFC (*)"), "r");
		basicPanel.add(rfcField, "growx");
		basicPanel.add(GuiUtils.createBoldLabel("CURP (*)"), "r");
		basicPanel.add(curpField, "span 2, growx");
		basicPanel.add(curpDigitosField, "growx");
		basicPanel.add(GuiUtils.createSimpleLabel("(Dígito Verificador)"), "span, l, wrap");
		basicPanel.add(GuiUtils.createBoldLabel("RF de la Empresa (*)"), "r");
		basicPanel.add(regimenFiscalEmpresaCombo, "span 5, growx, wrap");
		basicPanel.add(GuiUtils.createBoldLabel("RF de Contratación (*)"), "r");
		basicPanel.add(regimenFiscalPicker, "span 5, growx, wrap");
		basicPanel.add(GuiUtils.createBoldLabel("Tipo de Contrato (*)"), "r");
		basicPanel.add(tipoContratoPicker, "span 5, growx");
		basicPanel.add(GuiUtils.createBoldLabel("Periodicidad (*)"), "r");
		basicPanel.add(periodicidadCombo, "growx, wrap");
		basicPanel.add(GuiUtils.createBoldLabel("No. de Empleado (*)"), "r");
		basicPanel.add(numeroField, "growx");
		basicPanel.add(GuiUtils.createBoldLabel("Fecha de Ingreso (*)"), "r");
		basicPanel.add(fechaIngresoField, "span 2, growx");
		// skip 1 leaves the 50-pixel column after the two-column date field empty, so this label
		// lands in the seventh column.
		basicPanel.add(GuiUtils.createBoldLabel("Día de Descanso (*)"), "skip 1, r");
		JPanel restDaysPanel = new JPanel(new MigLayout("insets 0", "[fill,grow]2[]"));
		// The rest-day field is read-only, so its text only comes from loadEmpleado or from
		// editDiasDescanso.
		restDaysPanel.add(GuiUtils.setReadOnly(diaDescansoField), "growx");
		restDaysPanel.add(GuiUtils.createButton(new RestDaysAction2(this)));
		basicPanel.add(restDaysPanel, "growx, wrap");
		basicPanel.add(GuiUtils.createSimpleLabel("Departamento"), "r");
		basicPanel.add(departamentoField, "growx");
		basicPanel.add(GuiUtils.createSimpleLabel("Puesto"), "r");
		basicPanel.add(puestoField, "span 3, growx");
		basicPanel.add(GuiUtils.createBoldLabel("Zona Económica (*)"), "r");
		basicPanel.add(zonaEconomicaCombo, "w 50!, wrap");
		basicPanel.add(GuiUtils.createSimpleLabel("Banco"), "r");
		basicPanel.add(bancoPicker, "growx");
		basicPanel.add(GuiUtils.createSimpleLabel("Cuenta Bancaria"), "r");
		basicPanel.add(clabeField, "span 3, growx");
		basicPanel.add(GuiUtils.createSimpleLabel("¿Es Ministro de Culto?"), "r");
		basicPanel.add(ministroCultoToggle.getCombo(), "wrap");
		basicPanel.add(GuiUtils.createBoldLabel("Lugar donde Trabaja (*)"), "r");
		basicPanel.add(sucursalCombo, "span 5, growx, wrap");
		// Listeners for identity data: focus changes on the RFC, key presses in the three name
		// fields, and selections in the sex, birth-date and birth-state combos. The key and action
		// listener instances are stored so loadEmpleado can pause them while it fills fields.
		rfcField.addFocusListener(new RecalcularFocusAdapter(this));
		domicilioKeyListener = new AlphabeticKeyAdapter(this);
		recalculoActionListener = new ForwardingActionListener(this);
		nombreField.addKeyListener(domicilioKeyListener);
		paternoField.addKeyListener(domicilioKeyListener);
		maternoField.addKeyListener(domicilioKeyListener);
		sexoCombo.addActionListener(recalculoActionListener);
		diaNacimientoCombo.addActionListener(recalculoActionListener);
		mesNacimientoCombo.addActionListener(this.recalculoActionListener);
		anioNacimientoCombo.addActionListener(this.recalculoActionListener);
		estadoNacimientoCombo.addActionListener(this.recalculoActionListener);
		numeroField.addKeyListener(new SoloNumerosKeyListener());
		// Enter moves focus in the General tab's visual order. Combos are bound through their
		// editor component because that component receives keystrokes.
		bindEnterNavigation(nombreField, paternoField);
		bindEnterNavigation(paternoField, maternoField);
		bindEnterNavigation(maternoField, sexoCombo);
		bindEnterNavigation((JComponent)sexoCombo.getEditor().getEditorComponent(), diaNacimientoCombo);
		bindEnterNavigation((JComponent)diaNacimientoCombo.getEditor().getEditorComponent(), mesNacimientoCombo);
		bindEnterNavigation((JComponent)mesNacimientoCombo.getEditor().getEditorComponent(), anioNacimientoCombo);
		bindEnterNavigation((JComponent)anioNacimientoCombo.getEditor().getEditorComponent(), estadoNacimientoCombo);
		bindEnterNavigation((JComponent)estadoNacimientoCombo.getEditor().getEditorComponent(), rfcField);
		bindEnterNavigation(rfcField, curpField);
		bindEnterNavigation(curpField, curpDigitosField);
		bindEnterNavigation(curpDigitosField, regimenFiscalEmpresaCombo);
		bindEnterNavigation((JComponent)regimenFiscalEmpresaCombo.getEditor().getEditorComponent(), regimenFiscalPicker.getTextField());
		bindEnterNavigation(regimenFiscalPicker.getTextField(), tipoContratoPicker.getTextField());
		bindEnterNavigation(tipoContratoPicker.getTextField(), periodicidadCombo);
		bindEnterNavigation((JComponent)periodicidadCombo.getEditor().getEditorComponent(), numeroField);
		bindEnterNavigation(numeroField, fechaIngresoField);
		bindEnterNavigation(fechaIngresoField, diaDescansoField);
		bindEnterNavigation(diaDescansoField, departamentoField);
		bindEnterNavigation(departamentoField, puestoField);
		bindEnterNavigation(puestoField, zonaEconomicaCombo);
		bindEnterNavigation((JComponent)zonaEconomicaCombo.getEditor().getEditorComponent(), bancoPicker.getTextField());
		bindEnterNavigation(bancoPicker.getTextField(), clabeField);
		bindEnterNavigation(clabeField, sucursalCombo);
		return basicPanel;
	}

	/**
	 * Checks a newly typed RFC against existing personas and decides whether this record reuses
	 * one of them. personaId and the address table are kept consistent with that decision.
	 */
	final void onRfcChanged()
	{
		// A blank RFC becomes null. Lookups only run for a new record, so editing an existing
		// employee never triggers these checks.
		String rfc = StringUtils.trimToNull(rfcField.getText());
		if(rfc != null && this.empleadoId == 0)
		{
			PersonaDto persona = null;
			try
			{
				persona = personaService.findPersona(CollectionUtils.toList(FilterFactory.eq("e.rfc", rfc)));
			}
			catch(IllegalArgumentException e)
			{
				// se trata como RFC no registrado
			}
			if(persona != null)
			{
				// An RFC that already belongs to an employee is refused and the field is cleared.
				if(persona.isEmpleado())
				{
					JOptionPane.showMessageDialog(null, "El RFC ya existe como empleado", "Mensaje", JOptionPane.ERROR_MESSAGE);
					rfcField.setText(null);
				}
				else
				{
					// Any other match (client or supplier) may be reused. Accepting records the
					// persona's id and replaces the address table with that persona's fiscal
					// addresses, dropping any rows added before.
					int res = JOptionPane.showConfirmDialog(null, "El RFC '" + rfc + "' del empleado ya existe como cliente o proveedor, si acepta se reutilizará si no capture otro RFC", "Nuevo Empleado Existe Como Cliente o Proveedor",
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
					if(res == JOptionPane.OK_OPTION)
					{
						personaId = persona.getId();
						List<DomicilioFiscalDto> domicilios = personaService.findDomiciliosFiscales(CollectionUtils.toList(FilterFactory.eq("e.persona_id", persona.getId())), null);
						domiciliosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(domicilios));
					}
					else
					{
						// Declining leaves the record unlinked and clears the RFC, so the user
						// must type another one.
						personaId = 0;
						rfcField.setText(null);
					}
				}
			}
			else
			{
				// No match: if a persona had been reused earlier, its addresses are removed from
				// the table, since they no longer belong to this record.
				if(personaId > 0)
				{
					domiciliosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));
				}
				personaId = 0;
			}
		}
		else
		{
			// The same reset applies to a blank RFC and to an existing employee.
			if(personaId > 0)
			{
				domiciliosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));
			}
			personaId = 0;
		}
	}

	/**
	 * Builds a CURP from the trimmed, upper-cased names plus the selected sex, day id, zero-based
	 * month id, year and birth state. The result goes into curpField only; curpDigitosField is
	 * left unchanged.
	 */
	final void generarCurp()
	{
		String nombre = StringUtils.upperCase(StringUtils.trimToEmpty(nombreField.getText()));
		String paterno = StringUtils.upperCase(StringUtils.trimToEmpty(paternoField.getText()));
		String materno = StringUtils.upperCase(StringUtils.trimToEmpty(maternoField.getText()));
		Integer anioNacimiento = (Integer)anioNacimientoCombo.getSelectedItem();
		NamedObject mesNacimiento = (NamedObject)mesNacimientoCombo.getSelectedItem();
		NamedObject diaNacimiento = (NamedObject)diaNacimientoCombo.getSelectedItem();
		String sexo = (String)sexoCombo.getSelectedItem();
		String estadoNacimiento = (String)estadoNacimientoCombo.getSelectedItem();
		String curp = CurpGenerator.generate(nombre, paterno, materno, sexo, diaNacimiento.getId(), mesNacimiento.getId(), anioNacimiento, estadoNacimiento);
		curpField.setText(curp);
	}

	private JPanel createIsrPanel()
	{
		// Only these two strings are compared elsewhere. Tabla Mensual and Porciento Fijo drive
		// onIsrTipoChanged, onConfirm and loadEmpleado.
		isrTipoCombo = GuiUtils.createComboBox(CollectionUtils.toList("Tabla Mensual", "Porciento Fijo"));
		isrPorcentajeField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		calculoAnualToggle = new YesNoPanel();
		isnTasaField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		redondeoCombo = GuiUtils.createComboBox();
		cfdiSerieField = GuiUtils.createTextField();
		usarSerieCheck = GuiUtils.createCheckBox("Usar Serie");
		// Columns: a label, the ISR type combo and a 50-pixel percentage field, then a label and
		// field pair for rounding and series.
		JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[]5[50!] 20 []5[]"));
		panel.add(GuiUtils.createSimpleLabel("Tipo de Cálculo ISR"), "al r");
		panel.add(isrTipoCombo, "growx");
		panel.add(isrPorcentajeField, "growx");
		panel.add(GuiUtils.createSimpleLabel("Redondear Recibo"), "al r");
		panel.add(redondeoCombo, "w 50!, wrap");
		panel.add(GuiUtils.createSimpleLabel("¿Realizar Cálculo Anual?"), "al r");
		panel.add(calculoAnualToggle.getCombo(), "w 50!");
		panel.add(usarSerieCheck, "skip 1, al r");
		panel.add(cfdiSerieField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Tarifa para el ISN"), "al r");
		panel.add(isnTasaField, "w 50!, wrap");
		// Enter goes from the branch combo on the General tab to the ISN rate, and from the ISN
		// rate to the accept button.
		bindEnterNavigation(sucursalCombo, isnTasaField);
		bindEnterNavigation(isnTasaField, getAcceptButton());
		// An item listener fires on both deselection and selection, so onIsrTipoChanged may run
		// twice per change. It only sets state, so repeated runs give the same result.
		isrTipoCombo.addItemListener(event -> onIsrTipoChanged());
		// Each rounding option carries its BigDecimal in the NamedObject's object slot, and
		// onConfirm stores that value. loadEmpleado picks index 0 when the stored value is null or
		// 1, and index 1 otherwise.
		redondeoCombo.addItem(new NamedObject(1, "1.00", NumericUtils.ONE));
		redondeoCombo.addItem(new NamedObject(2, "0.00", NumericUtils.ZERO));
		usarSerieCheck.addActionListener(new UsarSerieActionListener(this));
		return panel;
	}

	/**
	 * Tabla Mensual clears and locks the percentage. Any other type unlocks it and resets it to 0,
	 * which onConfirm rejects, so a positive percentage must be typed. For example, switching to
	 * Porciento Fijo and saving straight away fails with the porciento message.
	 */
	private void onIsrTipoChanged()
	{
		if("Tabla Mensual".equals(isrTipoCombo.getSelectedItem()))
		{
			this.isrPorcentajeField.setValue(null);
			this.isrPorcentajeField.setEditable(false);
		}
		else
		{
			this.isrPorcentajeField.setValue(NumericUtils.ZERO);
			this.isrPorcentajeField.setEditable(true);
		}
	}

	final void onUsarSerieChanged()
	{
		// When the checkbox is off, the series field shows the <Usar Predeterminado> marker; when
		// it is on, the field is editable.
		toggleDefaultField(this.usarSerieCheck, this.cfdiSerieField);
	}

	/**
	 * Unchecked: the field shows the marker text and is locked. Checked: the field is cleared for
	 * typing. onConfirm saves whatever text is present, so the marker itself is stored, and
	 * loadEmpleado compares against the same marker to restore the checkbox.
	 */
	private void toggleDefaultField(JCheckBox usarDefaultCheck, JTextField valueField)
	{
		if(!usarDefaultCheck.isSelected())
		{
			valueField.setText("<Usar Predeterminado>");
		}
		else
		{
			valueField.setText(null);
		}
		valueField.setEditable(usarDefaultCheck.isSelected());
	}

	/**
	 * Builds the Personal tab. Every value here goes into the extra JSON built by onConfirm,
	 * except correoField, which is written to the persona's email.
	 */
	private JPanel createPersonalPanel()
	{
		nacionalidadField = GuiUtils.createTextField();
		escolaridadField = GuiUtils.createTextField();
		estadoCivilField = GuiUtils.createTextField();
		lugarNacimientoField = GuiUtils.createTextField();
		tipoSangreField = GuiUtils.createTextField();
		medioTransporteField = GuiUtils.createTextField();
		telefonoCasaField = GuiUtils.createTextField();
		telefonoCelularField = GuiUtils.createTextField();
		correoField = GuiUtils.createTextField();
		avisarNombreField = GuiUtils.createTextField();
		avisarParentescoField = GuiUtils.createTextField();
		avisarTelefonoField = GuiUtils.createTextField();
		// Two label and 200-pixel field pairs: personal data on the left and the emergency contact
		// on the right.
		JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[200!]30[]5[200!]"));
		panel.add(GuiUtils.createSimpleLabel("Nacionalidad"), "al r");
		panel.add(nacionalidadField, "growx");
		panel.add(GuiUtils.createBoldLabel("En caso de emergencia, contactar a:"), "span, al l, wrap");
		panel.add(GuiUtils.createSimpleLabel("Estado Civil"), "al r");
		panel.add(estadoCivilField, "growx");
		panel.add(GuiUtils.createSimpleLabel("Nombre"), "al r");
		panel.add(avisarNombreField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Escolaridad"), "al r");
		panel.add(escolaridadField, "growx");
		panel.add(GuiUtils.createSimpleLabel("Parentesco"), "al r");
		panel.add(avisarParentescoField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Lugar de Nacimiento"), "al r");
		panel.add(lugarNacimientoField, "growx");
		panel.add(GuiUtils.createSimpleLabel("Teléfono"), "al r");
		panel.add(avisarTelefonoField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Tipo de Sangre"), "al r");
		// From Tipo de Sangre on, each row wraps after the left pair, so the right column holds
		// only the three emergency-contact fields.
		panel.add(tipoSangreField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Medio de Transporte"), "al r");
		panel.add(medioTransporteField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Teléfono de Casa"), "al r");
		panel.add(telefonoCasaField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Teléfono Celular"), "al r");
		panel.add(telefonoCelularField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Correo Electrónico"), "al r");
		panel.add(correoField, "growx, wrap");
		// Enter runs down the left column, then continues from the email field into the
		// emergency-contact fields on the right.
		bindEnterNavigation(nacionalidadField, estadoCivilField);
		bindEnterNavigation(estadoCivilField, escolaridadField);
		bindEnterNavigation(escolaridadField, lugarNacimientoField);
		bindEnterNavigation(lugarNacimientoField, tipoSangreField);
		bindEnterNavigation(tipoSangreField, medioTransporteField);
		bindEnterNavigation(medioTransporteField, telefonoCasaField);
		bindEnterNavigation(telefonoCasaField, telefonoCelularField);
		bindEnterNavigation(telefonoCelularField, correoField);
		bindEnterNavigation(correoField, avisarNombreField);
		bindEnterNavigation(avisarNombreField, avisarParentescoField);
		bindEnterNavigation(avisarParentescoField, avisarTelefonoField);
		return panel;
	}

	private JPanel createDomiciliosPanel()
	{
		// Each column is bound by property name to a DomicilioFiscalDto field, in the order shown
		// in the table.
		final PojoColumn[] columns = new PojoColumn[]
		{
				new DefaultPojoColumn("predeterminado", "Pred.", "Indica si el domicilio es el predeterminado de la persona"),
				new DefaultPojoColumn("calle", "Calle"),
				new DefaultPojoColumn("exterior", "No. Ext"),
				new DefaultPojoColumn("interior", "No. Int"),
				new DefaultPojoColumn("colonia", "Colonia"),
				new DefaultPojoColumn("municipio", "Municipio"),
				new DefaultPojoColumn("estado", "Estado"),
				new DefaultPojoColumn("pais", "País"),
				new DefaultPojoColumn("codigoPostal", "C.P.", "Código Postal")
		};
		this.domiciliosTable = new PojoTable(DomicilioFiscalDto.class, columns, false, true);
		JScrollPane scrollPane = new JScrollPane(this.domiciliosTable);
		this.domiciliosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.domiciliosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
		// The JScrollPane constructor has already placed the table in its viewport, so getParent
		// returns the viewport here. Painting it white fills the area below the rows; this call
		// must come after the scroll pane is created.
		this.domiciliosTable.getParent().setBackground(Color.white);
		// Each action object receives this dialog. The buttons appear in add, edit, delete and
		// default order.
		AddAddressAction addCallback = new AddAddressAction(this);
		EditDomicilioAction editCallback = new EditDomicilioAction(this);
		DeleteDomicilioAction deleteCallback = new DeleteDomicilioAction(this);
		DefaultAddressAction defaultCallback = new DefaultAddressAction(this);
		JPanel panel = new JPanel(new MigLayout("insets 5", "[][][][][fill,grow]", "[][fill,grow]"));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(addCallback)));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(editCallback)));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(deleteCallback)));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(defaultCallback)), "wrap");
		panel.add(scrollPane, "span, grow");
		return panel;
	}

	final PojoTable getDomiciliosTable()
	{
		return this.domiciliosTable;
	}

	private int nextDomicilioId()
	{
		// Pre-decrement: with minDomicilioId at -1, the first call returns -2 and the next returns
		// -3. On a dialog never passed through loadEmpleado the field starts at 0, so the first id
		// is -1.
		return --this.minDomicilioId;
	}

	public boolean loadEmpleado(EmpleadoNominaDto empleado, PersonaDto persona, List<DomicilioFiscalDto> domicilios)
	{
		// buildLayout comes first, because every field written below is assigned only inside the
		// panel builders.
		this.buildLayout();
		empleadoId = empleado.getId();
		// Listeners are detached while the fields are filled, because JComboBox.setSelectedItem
		// fires action events that would otherwise reach recalculoActionListener on every
		// programmatic selection. They are reattached after the address table is loaded.
		nombreField.removeKeyListener(this.domicilioKeyListener);
		paternoField.removeKeyListener(this.domicilioKeyListener);
		maternoField.removeKeyListener(this.domicilioKeyListener);
		sexoCombo.removeActionListener(recalculoActionListener);
		diaNacimientoCombo.removeActionListener(recalculoActionListener);
		mesNacimientoCombo.removeActionListener(this.recalculoActionListener);
		anioNacimientoCombo.removeActionListener(this.recalculoActionListener);
		estadoNacimientoCombo.removeActionListener(this.recalculoActionListener);
		nombreField.setText(empleado.getNombre());
		paternoField.setText(empleado.getPaterno());
		maternoField.setText(empleado.getMaterno());
		numeroField.setText(Integer.toString(empleado.getNumero()));
		rfcField.setText(persona.getRfc());
		// A stored CURP is split at position 16: an 18-character value puts its first 16
		// characters in curpField and its last 2 in curpDigitosField. A blank value clears both
		// fields.
		if(StringUtils.trimToNull(persona.getCurp()) == null)
		{
			curpField.setText(null);
			curpDigitosField.setText(null);
		}
		else
		{
			curpField.setText(StringUtils.substring(persona.getCurp(), 0, 16));
			curpDigitosField.setText(StringUtils.substring(persona.getCurp(), 16));
		}
		sexoCombo.setSelectedItem(empleado.getSexo());
		estadoNacimientoCombo.setSelectedItem(empleado.getEstadoNacimiento());
		final JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(empleado.getExtra());
		// New NamedObject instances are passed here, so the selection depends on how NamedObject
		// compares them with the entries built in createGeneralPanel. The month id is
		// getMonthValue minus 1.
		diaNacimientoCombo.setSelectedItem(new NamedObject(empleado.getFechaNacimiento().getDayOfMonth(), FormatUtils.TwoDigitsFormat.format(empleado.getFechaNacimiento().getDayOfMonth())));
		mesNacimientoCombo.setSelectedItem(new NamedObject(empleado.getFechaNacimiento().getMonthValue() - 1, CatalogConstants.monthNameByMonth(empleado.getFechaNacimiento().getMonth())));
		anioNacimientoCombo.setSelectedItem(empleado.getFechaNacimiento().getYear());
		// The date is formatted to text before being set, which matches onConfirm casting the
		// field's value to String.
		fechaIngresoField.setValue(empleado.getFechaIngreso().format(LocalDateUtils.SimpleDateFormat));
		// The hire date stays editable only when the employee has no persona id or its status is
		// En Proceso.
		fechaIngresoField.setEditable(empleado.getPersonaId() == 0 || "En Proceso".equals(empleado.getStatus()));
		departamentoField.setText(empleado.getDepartamento());
		puestoField.setText(empleado.getPuesto());
		regimenFiscalEmpresaCombo.setSelectedItem(empleado.getRegimenFiscalEmpresa());
		regimenFiscalPicker.select(PerceptionTypeCatalog2.catalog.findByName(empleado.getRegimenFiscal()));
		tipoContratoPicker.select(ContractTypeCatalog.contracts.findByName(empleado.getTipoContrato()));
		periodicidadCombo.setSelectedItem(PayrollReport.validPeriodicity(empleado.getPeriodicidad()));
		clabeField.setText(empleado.getClabe());
		bancoPicker.select(BankCatalog.catalog.findByName(empleado.getBanco()));
		zonaEconomicaCombo.setSelectedItem(empleado.getZonaEconomica());
		// Linear search by id. A sucursalId of 0 selects the matriz entry at index 0; if no entry
		// matches, the combo keeps its current selection.
		for(int i = 0; i < sucursalCombo.getItemCount(); i++)
		{
			NamedObject named = (NamedObject)sucursalCombo.getItemAt(i);
			if(named.getId() == empleado.getSucursalId())
			{
				sucursalCombo.setSelectedIndex(i);
				break;
			}
		}
		calculoAnualToggle.setYes(empleado.isCalculoAnual());
		diaDescansoField.setText(empleado.getDiaDescanso());
		isnTasaField.setValue(empleado.getTasaIsn());
		cfdiSerieField.setText(empleado.getCfdiSerie());
		// Example: a stored rounding of 0 selects index 1 (label 0.00), while a null rounding
		// selects index 0 (label 1.00).
		redondeoCombo.setSelectedIndex(empleado.getRedondeo() == null || NumericUtils.eq(empleado.getRedondeo(), NumericUtils.ONE) ? 0 : 1);
		usarSerieCheck.setSelected(!"<Usar Predeterminado>".equals(empleado.getCfdiSerie()));
		this.cfdiSerieField.setEditable(this.usarSerieCheck.isSelected());
		// The type is selected before the percentage is set, because the item listener resets the
		// percentage to 0 when Porciento Fijo is selected. Tabla Mensual is the combo's first
		// item, so selecting it again fires no item event; that is why onIsrTipoChanged is called
		// directly.
		if(extra.has("isr_calculo"))
		{
			JSONObject isrObject = extra.getJSONObject("isr_calculo");
			String tipo = isrObject.getString("t");
			isrTipoCombo.setSelectedItem(tipo);
			if("Tabla Mensual".equals(tipo))
			{
				onIsrTipoChanged();
			}
			else
			{
				isrPorcentajeField.setValue(isrObject.getBigDecimal("p"));
				isrPorcentajeField.setEditable(true);
			}
		}
		else
		{
			isrTipoCombo.setSelectedItem("Tabla Mensual");
			onIsrTipoChanged();
		}
		// optString returns an empty string for missing keys, so absent extras show as empty
		// fields.
		nacionalidadField.setText(extra.optString("nacionalidad"));
		estadoCivilField.setText(extra.optString("estado_civil"));
		escolaridadField.setText(extra.optString("escolaridad"));
		lugarNacimientoField.setText(extra.optString("lugar_nacimiento"));
		tipoSangreField.setText(extra.optString("tipo_sangre"));
		medioTransporteField.setText(extra.optString("medio_transporte"));
		telefonoCasaField.setText(extra.optString("telefono_casa"));
		telefonoCelularField.setText(extra.optString("telefono_celular"));
		// Unlike the other personal fields, the email comes from the employee's persona email
		// property, not from the extra JSON.
		correoField.setText(empleado.getPersonaCorreoVentas());
		avisarNombreField.setText(extra.optString("avisar_a_nombre"));
		avisarParentescoField.setText(extra.optString("avisar_a_parentesco"));
		avisarTelefonoField.setText(extra.optString("avisar_a_telefono"));
		// Reset to -1, then lowered to the smallest listed id. With ids 4 and 9 it stays -1, so
		// the next new row gets -2; a list already holding -5 makes the next one -6.
		this.minDomicilioId = -1;
		for(DomicilioFiscalDto domicilio : domicilios)
		{
			minDomicilioId = Math.min(minDomicilioId, domicilio.getId());
		}
		domiciliosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(domicilios));
		nombreField.addKeyListener(this.domicilioKeyListener);
		paternoField.addKeyListener(this.domicilioKeyListener);
		maternoField.addKeyListener(this.domicilioKeyListener);
		sexoCombo.addActionListener(recalculoActionListener);
		diaNacimientoCombo.addActionListener(recalculoActionListener);
		mesNacimientoCombo.addActionListener(recalculoActionListener);
		anioNacimientoCombo.addActionListener(recalculoActionListener);
		estadoNacimientoCombo.addActionListener(recalculoActionListener);
		// Opens on the first tab with focus in the name field before the dialog is shown.
		tabs.setSelectedIndex(0);
		nombreField.requestFocus();
		boolean result = showDialog();
		return result;
	}

	public int getEmpleadoId()
	{
		return empleadoId;
	}

	/**
	 * Validates in field order and throws a RuntimeException carrying the user-facing message at
	 * the first failed check, so nothing is saved. It then builds the employee and persona objects
	 * and saves or updates them together with the table's addresses.
	 */
	@Override
	public void onConfirm()
	{
		String nombre = StringUtils.trimToEmpty(nombreField.getText());
		// Names need at least two characters after trimming: A is rejected and Al passes. The
		// maternal surname is optional.
		if(nombre.length() <= 1)
		{
			throw new RuntimeException("El nombre es inválido");
		}
		String paterno = StringUtils.trimToEmpty(paternoField.getText());
		if(paterno.length() <= 1)
		{
			throw new RuntimeException("El apellido paterno es inválido");
		}
		String materno = StringUtils.trimToEmpty(maternoField.getText());
		String sexo = (String)sexoCombo.getSelectedItem();
		Integer anioNacimiento = (Integer)anioNacimientoCombo.getSelectedItem();
		NamedObject mesNacimiento = (NamedObject)mesNacimientoCombo.getSelectedItem();
		NamedObject diaNacimiento = (NamedObject)diaNacimientoCombo.getSelectedItem();
		// An impossible combination, such as day 31 with Febrero, makes LocalDate.of throw
		// DateTimeException instead of producing one of the messages below.
		LocalDate fechaNacimiento = LocalDate.of(anioNacimiento, mesNacimiento.getId() + 1, diaNacimiento.getId());
		String estadoNacimiento = (String)estadoNacimientoCombo.getSelectedItem();
		String rfc = StringUtils.trimToEmpty(rfcField.getText());
		// The length check runs before the format check, so a 12-character RFC gets the length
		// message rather than the format message.
		if(rfc.length() != 13)
		{
			throw new RuntimeException("El RFC debe ser de 13 caracteres");
		}
		if(!RfcValidator.isValidRfc(rfc))
		{
			throw new RuntimeException("El RFC no tiene un formato válido");
		}
		String curp = StringUtils.trimToEmpty(curpField.getText());
		String digitoCurp = StringUtils.trimToEmpty(curpDigitosField.getText());
		// The 16-character base and the 2 verification characters are checked separately, then
		// validated together as 18 characters.
		if(curp.length() != 16)
		{
			throw new RuntimeException("El CURP debe ser de 16 caracteres");
		}
		if(digitoCurp.length() != 2)
		{
			throw new RuntimeException("El dígito verificador del curp debe ser de 2 caracteres");
		}
		if(!RfcValidator.isValidCurp(curp + digitoCurp))
		{
			throw new RuntimeException("El CURP no tiene un formato válido");
		}
		int numero;
		try
		{
			// A value of 0 or less throws inside the try. Only NumberFormatException is caught, so
			// that message passes through unchanged, while empty text or 12a gives the non-numeric
			// message.
			numero = Integer.parseInt(numeroField.getText());
			if(numero <= 0)
			{
				throw new RuntimeException("El número de empleado debe ser mayor que 0");
			}
		}
		catch(NumberFormatException e)
		{
			throw new RuntimeException("El número de empleado no es un valor numérico");
		}
		// The masked text is parsed with the same format loadEmpleado used to display it. A null
		// result means the date could not be read.
		LocalDate ingreso = LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormat, (String)fechaIngresoField.getValue());
		if(ingreso == null)
		{
			throw new RuntimeException("La fecha de ingreso es inválida");
		}
		String regimenEmpresa = StringUtils.trimToNull((String)regimenFiscalEmpresaCombo.getSelectedItem());
		if(regimenEmpresa == null)
		{
			throw new RuntimeException("El régimen fiscal de la empresa es inválido");
		}
		NamedDescription regimen = regimenFiscalPicker.getValue();
		if(regimen == null)
		{
			throw new RuntimeException("El régimen fiscal es inválido");
		}
		String departamento = StringUtils.trimToEmpty(departamentoField.getText());
		String puesto = StringUtils.trimToEmpty(puestoField.getText());
		NamedDescription tipoContrato = tipoContratoPicker.getValue();
		if(tipoContrato == null)
		{
			throw new RuntimeException("El tipo de contrato es requerido");
		}
		String periodicidad = (String)periodicidadCombo.getSelectedItem();
		if(periodicidad == null)
		{
			throw new RuntimeException("La periodicidad es inválida");
		}
		String diaDescanso = StringUtils.trimToNull(diaDescansoField.getText());
		if(diaDescanso == null)
		{
			throw new RuntimeException("El dia/dias de descanso es requerido");
		}
		// safeBg turns the field value into a BigDecimal. A rate of 0 is accepted; only negative
		// rates fail.
		BigDecimal tasaIsn = NumericUtils.safeBg(this.isnTasaField.getValue());
		if(NumericUtils.ltZero(tasaIsn))
		{
			throw new RuntimeException("La tasa para el cálculo del ISN debe ser mayor o igual que cero");
		}
		String clabe = StringUtils.trimToEmpty(clabeField.getText());
		NamedDescription banco = bancoPicker.getValue();
		String zonaEconomica = StringUtils.trimToNull((String)zonaEconomicaCombo.getSelectedItem());
		if(zonaEconomica == null)
		{
			throw new RuntimeException("La zona económica es inválida");
		}
		// With Porciento Fijo the percentage must be strictly positive, so 0 fails and so does
		// 0.000001's negative counterpart.
		if("Porciento Fijo".equals(this.isrTipoCombo.getSelectedItem()) && NumericUtils.lteZero(NumericUtils.safeBg(this.isrPorcentajeField.getValue())))
		{
			throw new RuntimeException("El porciento de ISR debe ser mayor que 0");
		}
		JSONObject info = new JSONObject();
		// isr_calculo stores the type under t, and the percentage under p only for Porciento Fijo.
		// loadEmpleado reads the same two keys back.
		JSONObject isrCalculo = new JSONObject().put("t", this.isrTipoCombo.getSelectedItem());
		if("Porciento Fijo".equals(isrCalculo.getString("t")))
		{
			isrCalculo.put("p", isrPorcentajeField.getValue());
		}
		info.put("isr_calculo", isrCalculo);
		// Stores a trimmed value only when the field is not blank, so empty fields leave their key
		// out of the JSON entirely.
		BiConsumer<JTextField, String> addField = (field, name) -> {
			if(StringUtils.trimToNull(field.getText()) != null)
			{
				info.put(name, field.getText().trim());
			}
		};
		addField.accept(nacionalidadField, "nacionalidad");
		addField.accept(estadoCivilField, "estado_civil");
		addField.accept(escolaridadField, "escolaridad");
		addField.accept(lugarNacimientoField, "lugar_nacimiento");
		addField.accept(tipoSangreField, "tipo_sangre");
		addField.accept(medioTransporteField, "medio_transporte");
		addField.accept(telefonoCasaField, "telefono_casa");
		addField.accept(telefonoCelularField, "telefono_celular");
		addField.accept(avisarNombreField, "avisar_a_nombre");
		addField.accept(avisarParentescoField, "avisar_a_parentesco");
		addField.accept(avisarTelefonoField, "avisar_a_telefono");
		// When usarSerieCheck is off this text is the <Usar Predeterminado> marker, and the marker
		// is stored as the series.
		String cfdiSerie = StringUtils.trimToEmpty(cfdiSerieField.getText());
		NamedObject redondeo = (NamedObject)redondeoCombo.getSelectedItem();
		NamedObject sucursal = (NamedObject)sucursalCombo.getSelectedItem();
		// With no addresses the user must confirm. Declining returns before anything is saved and
		// calls setKeepOpen(true).
		if(this.getDomiciliosTable().getRowCount() == 0)
		{
			int res = JOptionPane.showConfirmDialog(this, "No se asignó ningún domicilio al empleado, ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if(res != JOptionPane.OK_OPTION)
			{
				this.setKeepOpen(true);
				return;
			}
		}
		// Rows are copied in table order, so additions, edits, deletions and default flags made in
		// the dialog are all included.
		List<DomicilioFiscalDto> domicilios = new ArrayList<>();
		for(int i = 0; i < getDomiciliosTable().getRowCount(); i++)
		{
			domicilios.add((DomicilioFiscalDto)getDomiciliosTable().getPojoModel().getPojo(i));
		}
		EmpleadoNominaDto empleado = new EmpleadoNominaDto();
		// The id is 0 for a new record, which is how the branch at the end chooses between save
		// and update.
		empleado.setId(this.empleadoId);
		empleado.setPersonaId(personaId);
		empleado.setNombre(nombre);
		empleado.setPaterno(paterno);
		empleado.setMaterno(materno);
		empleado.setNumero(numero);
		empleado.setSexo(sexo);
		empleado.setEstadoNacimiento(estadoNacimiento);
		empleado.setFechaNacimiento(fechaNacimiento);
		empleado.setFechaIngreso(ingreso);
		empleado.setRegimenFiscalEmpresa(regimenEmpresa);
		empleado.setRegimenFiscal(regimen.getName());
		// Payroll fields this form does not capture get fixed values: not unionized, empty
		// employer registration, IMSS, INFONAVIT, FONACOT, jornada and vacation table, zero
		// aguinaldo days, and no subsidy.
		empleado.setSindicalizado(false);
		empleado.setRegistroPatronal("");
		empleado.setImss("");
		empleado.setInfonavit("");
		empleado.setFonacot("");
		empleado.setDepartamento(departamento);
		empleado.setPuesto(puesto);
		empleado.setTipoContrato(tipoContrato.getName());
		empleado.setJornada("");
		empleado.setPeriodicidad(periodicidad);
		empleado.setClabe(clabe);
		empleado.setBanco(banco != null ? banco.getName() : null);
		empleado.setDiasAguinaldo(0);
		empleado.setTablaVacaciones("");
		empleado.setZonaEconomica(zonaEconomica);
		empleado.setSucursalId(sucursal.getId());
		empleado.setCalculoAnual(this.calculoAnualToggle.isYes());
		empleado.setCalcularSubsidio(false);
		empleado.setDiaDescanso(diaDescanso);
		empleado.setTasaIsn(tasaIsn);
		empleado.setMinistroCulto(this.ministroCultoToggle.isYes());
		// info always holds isr_calculo by this point, so extra receives its JSON text.
		empleado.setExtra(info.length() > 0 ? info.toString() : null);
		empleado.setCfdiSerie(cfdiSerie);
		empleado.setRedondeo((BigDecimal)redondeo.getObject());
		// The four payment fields always receive the <Usar Predeterminado> marker.
		empleado.setCfdiFormaPago("<Usar Predeterminado>");
		empleado.setCfdiCondicionesPago("<Usar Predeterminado>");
		empleado.setCfdiMetodoPago("<Usar Predeterminado>");
		empleado.setCfdiCuentaPago("<Usar Predeterminado>");
		PersonaDto persona = null;
		// A reused persona is reloaded by id and updated in place. Otherwise a new persona starts
		// with empty client and supplier numbers and types.
		if(this.personaId > 0)
		{
			persona = this.personaService.findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", personaId)));
		}
		else
		{
			persona = new PersonaDto();
			persona.setNumeroCliente("");
			persona.setNumeroProveedor("");
			persona.setTipoProveedor("");
			persona.setTipoServicio("");
		}
		// With an empty maternal surname the joined name ends in a space, which trimToEmpty
		// removes: A, B and an empty surname give A B.
		persona.setNombre(StringUtils.trimToEmpty(nombre + " " + paterno + " " + materno));
		persona.setRfc(rfc);
		persona.setCurp(curp + digitoCurp);
		persona.setClienteCorreoVentas(correoField.getText().trim());
		// A new record stores the id returned by the save call, so getEmpleadoId reports it after
		// the dialog closes.
		if(empleado.getId() == 0)
		{
			this.empleadoId = this.empleadoService.saveEmpleadoNomina(empleado, persona, domicilios);
		}
		else
		{
			this.empleadoService.updateEmpleadoNomina(empleado, persona, domicilios);
		}
	}

	/**
	 * Passes the current text to the rest-day dialog and replaces the field only when selectDays
	 * returns true.
	 */
	final void editDiasDescanso()
	{
		RestDayDialog dialog = new RestDayDialog(this);
		if(dialog.selectDays(diaDescansoField.getText()))
		{
			diaDescansoField.setText(dialog.getSelectedDaysText());
		}
	}

	/**
	 * Opens an empty address form and adds the address only when loadDomicilio returns true.
	 */
	final void agregarDomicilio()
	{
		DomicilioFiscalPanel panel = new DomicilioFiscalPanel(this, empresaService, false);
		panel.setFormTitle("Agregar Domicilio");
		DomicilioFiscalDto domicilio = new DomicilioFiscalDto();
		if(panel.loadDomicilio(domicilio))
		{
			// The temporary id is taken only after confirmation, so cancelled additions use no
			// ids. The first row added to an empty table becomes the default.
			domicilio.setId(nextDomicilioId());
			if(getDomiciliosTable().getRowCount() == 0)
			{
				domicilio.setPredeterminado(true);
			}
			getDomiciliosTable().getPojoModel().insertPojo(domicilio);
		}
	}

	final void editarDomicilio()
	{
		// The selected row object itself is passed to the form, and updatePojo then refreshes that
		// same row.
		DomicilioFiscalDto domicilio = (DomicilioFiscalDto)getDomiciliosTable().getSelectedPojo();
		DomicilioFiscalPanel panel = new DomicilioFiscalPanel(this, empresaService, false);
		panel.setFormTitle("Modificar Domicilio");
		if(panel.loadDomicilio(domicilio))
		{
			getDomiciliosTable().getPojoModel().updatePojo(domicilio);
		}
	}

	final void eliminarDomicilio()
	{
		// Deletion needs confirmation and only removes the row from the table. Nothing reaches the
		// service until onConfirm.
		int res = JOptionPane.showConfirmDialog(this, "¿Desea eliminar el domicilio seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION);
		if(res != JOptionPane.OK_OPTION)
		{
			return;
		}
		Object domicilio = getDomiciliosTable().getSelectedPojo();
		getDomiciliosTable().getPojoModel().deletePojo(domicilio);
	}

	/**
	 * Makes the selected row the only default address. If the selected row is already the default,
	 * nothing changes.
	 */
	final void marcarPredeterminado()
	{
		DomicilioFiscalDto predeterminado = (DomicilioFiscalDto)getDomiciliosTable().getSelectedPojo();
		if(predeterminado.isPredeterminado())
		{
			return;
		}
		// Every default flag is cleared, then the row whose id matches the selection is set.
		// Trace: row A is the default and B is selected; i=0 clears A, and i=1 sets B. The clear
		// runs before the id check, so the selected row ends up true. Ids are unique because new
		// rows get distinct negative ids.
		for(int i = 0; i < getDomiciliosTable().getRowCount(); i++)
		{
			DomicilioFiscalDto domicilio = (DomicilioFiscalDto)getDomiciliosTable().getPojoModel().getPojo(i);
			if(domicilio.isPredeterminado())
			{
				domicilio.setPredeterminado(false);
				getDomiciliosTable().getPojoModel().updatePojo(domicilio);
			}
			if(domicilio.getId() == predeterminado.getId())
			{
				domicilio.setPredeterminado(true);
				getDomiciliosTable().getPojoModel().updatePojo(domicilio);
			}
		}
	}
}
