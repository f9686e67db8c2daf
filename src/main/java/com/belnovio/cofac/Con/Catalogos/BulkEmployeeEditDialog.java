/*
 * Lets the user change chosen payroll fields on many employee records at once and saves each
 * changed record. Each editable field has a checkbox, and that checkbox enables its control and
 * decides whether the value is applied. The fields sit on two tabs: general job data and
 * calculation settings. When the user confirms, every checked value is validated before any
 * employee is touched. Each employee DTO is then changed in place: some values go through setters,
 * others go into the JSON text held in the employee's extra field. Each record is then passed to
 * the record service.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.aux.aux.labor.EmploymentType;
import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.WorkdayTypeCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.payroll.period.DescriptionTextFormatter;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.PojoComboPanel;
import com.belnovio.cofac.ui.YesNoPanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONObject;

/**
 * Realiza la Edición por Masivamente los datos de Empleados
 *
 */
public class BulkEmployeeEditDialog extends FormDialog {
    /**
     * Employees that onConfirm changes in place and saves one by one; its size also appears in the
     * form title.
     */
    List<EmpleadoNominaDto> employees;
    /**
     * Employer registration strings offered in the registration combo, in the given order.
     */
    List<String> registrosPatronales;
    /**
     * Vacation table names listed in the vacation table combo after a leading empty entry.
     */
    List<String> tablasVacaciones;
    /**
     * Branches turned into NamedObject entries in the workplace combo, listed after the
     * head-office entry.
     */
    List<SucursalDto> sucursales;
    DataAccess clientContext;
    /**
     * Catalog source read once in createGeneralPanel for the company tax regime options.
     */
    CatalogoDao catalogos;
    /**
     * Receives each modified employee at the end of onConfirm through updateEmpleadoNomina.
     */
    RecordService guardador;
    /**
     * Holds the General and Cálculos tabs built by createContent.
     */
    JTabbedPane tabs;
    /**
     * Each checkbox in this group enables the control beside it and, in onConfirm, is the only
     * thing that decides whether that field is validated and written.
     */
    JCheckBox chkRegimenEmpresa;
    JCheckBox chkRegimenContratacion;
    JCheckBox chkTipoContrato;
    JCheckBox chkRegistroPatronal;
    JCheckBox chkTipoTrabajador;
    JCheckBox chkJornada;
    JCheckBox chkDepartamento;
    JCheckBox chkPuesto;
    JCheckBox chkSindicalizado;
    JCheckBox chkTrabajadorDistancia;
    JCheckBox chkDiasAguinaldo;
    JCheckBox chkTablaVacaciones;
    JCheckBox chkLugarTrabajo;
    JCheckBox chkDiaDescanso;
    JCheckBox chkZonaEconomica;
    /**
     * Value controls for the general tab; they are assigned in createGeneralPanel, so they are
     * null until that method has run.
     */
    JComboBox cmbRegimenEmpresa;
    PojoComboPanel<NamedDescription> cmbRegimenContratacion;
    PojoComboPanel<NamedDescription> cmbTipoContrato;
    JComboBox cmbRegistroPatronal;
    PojoComboPanel<NamedDescription> cmbTipoTrabajador;
    PojoComboPanel<NamedDescription> cmbJornada;
    JTextField txtDepartamento;
    JTextField txtPuesto;
    YesNoPanel selectorSindicalizado;
    YesNoPanel selectorDistancia;
    JTextField txtDiasAguinaldo;
    JComboBox cmbTablaVacaciones;
    JComboBox cmbSucursal;
    JTextField txtDiaDescanso;
    /**
     * Action behind the rest-day button; it is assigned while the button is created, and
     * updateDiaDescanso enables or disables it in place of the read-only text field.
     */
    Action accionDiaDescanso;
    JComboBox cmbZonaEconomica;
    /**
     * Checkboxes for the calculation tab; the ones from chkCajaAhorro down to chkAyudaTransporte
     * each drive an amount field and a Porcentaje/Fijo combo together through toggleAmountRow.
     */
    JCheckBox chkCalcularSubsidio;
    JCheckBox chkCalculoAnual;
    JCheckBox chkPrimaDominical;
    JCheckBox chkTasaIsn;
    JCheckBox chkRedondeo;
    JCheckBox chkFondoAhorro;
    JCheckBox chkCajaAhorro;
    JCheckBox chkValesDespensa;
    JCheckBox chkValesRestaurante;
    JCheckBox chkValesGasolina;
    JCheckBox chkValesRopa;
    JCheckBox chkAyudaRenta;
    JCheckBox chkAyudaTransporte;
    /**
     * Value controls for the calculation tab; each amount field is paired with the type combo
     * declared after it.
     */
    YesNoPanel selectorCalcularSubsidio;
    YesNoPanel selectorCalculoAnual;
    BigDecimalTextField txtPrimaDominical;
    BigDecimalTextField txtTasaIsn;
    JComboBox cmbRedondeo;
    BigDecimalTextField txtFondoAhorro;
    BigDecimalTextField txtCajaAhorro;
    JComboBox cmbCajaAhorroTipo;
    BigDecimalTextField txtValesDespensa;
    JComboBox cmbValesDespensaTipo;
    BigDecimalTextField txtValesRestaurante;
    JComboBox cmbValesRestauranteTipo;
    BigDecimalTextField txtValesGasolina;
    JComboBox cmbValesGasolinaTipo;
    BigDecimalTextField txtValesRopa;
    JComboBox cmbValesRopaTipo;
    BigDecimalTextField txtAyudaRenta;
    JComboBox cmbAyudaRentaTipo;
    BigDecimalTextField txtAyudaTransporte;
    JComboBox cmbAyudaTransporteTipo;

    /**
     * Only stores the collaborators and lists and sets the titles; no controls exist yet, so the
     * update methods cannot be called until the panels have been built.
     */
    public BulkEmployeeEditDialog(Window owner, DataAccess clientContext, CatalogoDao catalogos, RecordService guardador, List<String> registrosPatronales, List<String> tablasVacaciones, List<SucursalDto> sucursales, List<EmpleadoNominaDto> employees) {
        super(owner);
        this.employees = employees;
        this.clientContext = clientContext;
        this.catalogos = catalogos;
        this.guardador = guardador;
        this.registrosPatronales = registrosPatronales;
        this.tablasVacaciones = tablasVacaciones;
        this.sucursales = sucursales;

        this.setTitle("Edición Masiva");
        // The count comes from the list at construction time, so the title shows, for example,
        // "Modificación Masiva de 12 Empleados" for twelve selected employees.
        this.setFormTitle("Modificación Masiva de " + employees.size() + " Empleados");
        this.setFormDescription("Active los campos que desea modificar");
    }

    /**
     * Builds both tabs, which assigns every control field, and then places the tabs above the
     * accept/cancel row.
     */
    @Override
    protected JComponent createContent() {
        // The tab pane is kept in a field, although no other method here reads it.
        this.tabs = new JTabbedPane();
        tabs.addTab("General", ResourceUtils.getImage("com/famfamfam/silk/application_form.png"), createGeneralPanel(), "Información General del Empleado");
        tabs.addTab("Cálculos", ResourceUtils.getImage("com/famfamfam/silk/calculator.png"), createCalculosPanel(), "Cálculos e Información Adicional del Empleado");
        // Layout with one column that grows and two rows: the tabs take the extra height, and the
        // button row below keeps its natural size with a 15-pixel gap.
        JPanel content = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]15[]"));
        content.add(tabs, "wrap 15");
        content.add(this.createAcceptCancelPanel(), "growx 0, al c");
        // The zone combo and the transport type combo are the last controls on their tabs, so
        // Enter navigation from each is bound to the accept button.
        bindEnterNavigation(cmbZonaEconomica, getAcceptButton());
        bindEnterNavigation(cmbAyudaTransporteTipo, getAcceptButton());

        return content;
    }

    /**
     * Creates, lays out and wires the fifteen general-field rows; each row is a checkbox followed
     * by its value control.
     */
    private JPanel createGeneralPanel() {
        // The company tax regime options are read from the catalog DAO by key and converted into a
        // list of strings for a plain combo.
        List<String> regimenes = CfdiReportUtils.jsonKeyValues(catalogos.jsonObjetoPorClave("__002__"));
        List<String> zonas = CollectionUtils.toList("A", "B", "F");
        // Shared column layout for every PojoComboPanel on this tab: a narrow key column from the
        // name property and a wide description column.
        PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("name", "Clave").setSize("50"),
                new DefaultPojoColumn("description", "Descripción").setSize("300"),
        };

        this.chkRegimenEmpresa = GuiUtils.createCheckBox("Modificar Régimen Fiscal de la Empresa");
        this.chkRegimenContratacion = GuiUtils.createCheckBox("Modificar Régimen Fiscal de Contratación");
        this.chkTipoContrato = GuiUtils.createCheckBox("Modificar Tipo de Contrato");
        this.chkRegistroPatronal = GuiUtils.createCheckBox("Modificar Registro Patronal");
        this.chkTipoTrabajador = GuiUtils.createCheckBox("Modificar Tipo de Trabajador");
        this.chkJornada = GuiUtils.createCheckBox("Modificar Jornada");
        this.chkDepartamento = GuiUtils.createCheckBox("Modificar Departamento");
        this.chkPuesto = GuiUtils.createCheckBox("Modificar Puesto");
        this.chkSindicalizado = GuiUtils.createCheckBox("Modificar ¿Es Sindicalizado?");
        this.chkTrabajadorDistancia = GuiUtils.createCheckBox("Modificar ¿Es Trabajador a Distancia?");
        this.chkDiasAguinaldo = GuiUtils.createCheckBox("Modificar Días de Aguinaldo");
        this.chkTablaVacaciones = GuiUtils.createCheckBox("Modificar Tabla de Vacaciones");
        this.chkLugarTrabajo = GuiUtils.createCheckBox("Modificar Lugar Donde Trabaja");
        this.chkDiaDescanso = GuiUtils.createCheckBox("Modificar Día de Descanso");
        this.chkZonaEconomica = GuiUtils.createCheckBox("Modificar Zona Económica");
        this.cmbRegimenEmpresa = GuiUtils.createComboBox(regimenes);
        // The contracting regime combo lists NamedDescription entries; onConfirm stores the
        // selected entry's name, not its description.
        this.cmbRegimenContratacion = new PojoComboPanel<>(NamedDescription.class, PerceptionTypeCatalog2.getSalaryTypes(), columns, new DescriptionTextFormatter(true));
        this.cmbTipoContrato = new PojoComboPanel<>(NamedDescription.class, ContractTypeCatalog.laborContracts(), columns, new DescriptionTextFormatter(true));
        this.cmbRegistroPatronal = GuiUtils.createComboBox(registrosPatronales);
        // For worker type and workday, onConfirm later takes the description of the selected
        // entry, not its name.
        this.cmbTipoTrabajador = new PojoComboPanel<>(NamedDescription.class, EmploymentType.catalog.getEntries(), columns, new DescriptionTextFormatter(true));
        this.cmbJornada = new PojoComboPanel<>(NamedDescription.class, WorkdayTypeCatalog.catalog.getEntries(), columns, new DescriptionTextFormatter(true));
        this.txtDepartamento = GuiUtils.createTextField();
        this.txtPuesto = GuiUtils.createTextField();
        this.selectorSindicalizado = new YesNoPanel();
        this.selectorDistancia = new YesNoPanel();
        this.txtDiasAguinaldo = GuiUtils.createTextField();
        // This combo gets autocompletion in two places: it is created as an autocompletion combo
        // here and passed to makeAutocompletionComboBox again below.
        this.cmbTablaVacaciones = GuiUtils.createAutocompletionComboBox();
        this.cmbSucursal = GuiUtils.createComboBox();
        this.txtDiaDescanso = GuiUtils.createTextField();
        this.cmbZonaEconomica = GuiUtils.createComboBox(zonas);

        // A leading empty string makes a blank choice available; because it is an item and not
        // null, it passes the null check in onConfirm and is written as the table name.
        cmbTablaVacaciones.addItem("");
        for (String tipoTabla : tablasVacaciones) {
            cmbTablaVacaciones.addItem(tipoTabla);
        }
        // The first workplace entry is a NamedObject with id 0 for the fiscal address (head
        // office), so picking it stores branch id 0 on every employee.
        cmbSucursal.addItem(new NamedObject(0, "El empleado trabaja en el domicilio fiscal (matriz)"));
        for (SucursalDto item : sucursales) {
            cmbSucursal.addItem(NamedObjectFactory.sucursalNamedObject(item));
        }
        // Autocompletion is added after the items are loaded, so the completion sees the full
        // list.
        GuiUtils.makeAutocompletionComboBox(this.cmbRegimenEmpresa);
        GuiUtils.makeAutocompletionComboBox(this.cmbRegistroPatronal);
        GuiUtils.makeAutocompletionComboBox(this.cmbTablaVacaciones);
        GuiUtils.makeAutocompletionComboBox(this.cmbZonaEconomica);

        // Two columns: the checkbox labels take their natural width, and the control column is
        // fixed at 350 pixels; each value control gives a width or growx and then wraps to the
        // next row.
        JPanel config = new JPanel(new MigLayout("insets 10", "[]5[350!]"));
        config.add(chkRegimenEmpresa);
        config.add(cmbRegimenEmpresa, "growx, wrap");
        config.add(chkRegimenContratacion);
        config.add(cmbRegimenContratacion, "growx, wrap");
        config.add(chkTipoContrato);
        config.add(cmbTipoContrato, "growx, wrap");
        config.add(chkRegistroPatronal);
        config.add(cmbRegistroPatronal, "w 100!, wrap");
        config.add(chkTipoTrabajador);
        config.add(cmbTipoTrabajador, "w 150!, wrap");
        config.add(chkJornada);
        config.add(cmbJornada, "w 150!, wrap");
        config.add(chkDepartamento);
        config.add(txtDepartamento, "w 200!, wrap");
        config.add(chkPuesto);
        config.add(txtPuesto, "w 200!, wrap");
        config.add(chkSindicalizado);
        config.add(selectorSindicalizado.getCombo(), "w 50!, wrap");
        config.add(chkTrabajadorDistancia);
        config.add(selectorDistancia.getCombo(), "w 50!, wrap");
        config.add(chkDiasAguinaldo);
        config.add(txtDiasAguinaldo, "w 50!, wrap");
        config.add(chkTablaVacaciones);
        config.add(cmbTablaVacaciones, "w 150!, wrap");
        config.add(chkLugarTrabajo);
        config.add(cmbSucursal, "growx, wrap");
        config.add(chkDiaDescanso);
        // The rest-day text is read-only and only changes through the dialog opened by the button
        // beside it.
        config.add(GuiUtils.setReadOnly(txtDiaDescanso), "split 2, w 150!");
        // The action field is assigned inside this call, so it exists only after this line runs;
        // updateDiaDescanso relies on it.
        config.add(GuiUtils.createButton(accionDiaDescanso = new ShowRestDaysAction(this)), "al l, wrap");
        config.add(chkZonaEconomica);
        config.add(cmbZonaEconomica, "w 50!");

        // Key listener on the bonus-days field; whatever text is left is parsed in onConfirm and
        // must give at least 15.
        txtDiasAguinaldo.addKeyListener(new SoloNumerosKeyListener());

        // Each checkbox refreshes only its own row when clicked; load calls the same methods once,
        // so the starting state matches the checkboxes.
        chkRegimenEmpresa.addActionListener(event -> updateRegimenEmpresa());
        chkRegimenContratacion.addActionListener(event -> updateRegimenContratacion());
        chkTipoContrato.addActionListener(event -> updateTipoContrato());
        chkRegistroPatronal.addActionListener(event -> updateRegistroPatronal());
        chkTipoTrabajador.addActionListener(event -> updateTipoTrabajador());
        chkJornada.addActionListener(event -> updateJornada());
        chkDepartamento.addActionListener(event -> updateDepartamento());
        chkPuesto.addActionListener(event -> updatePuesto());
        chkSindicalizado.addActionListener(event -> updateSindicalizado());
        chkTrabajadorDistancia.addActionListener(event -> updateDistancia());
        chkDiasAguinaldo.addActionListener(event -> updateDiasAguinaldo());
        chkTablaVacaciones.addActionListener(event -> updateTablaVacaciones());
        chkLugarTrabajo.addActionListener(event -> updateLugarTrabajo());
        chkDiaDescanso.addActionListener(event -> updateDiaDescanso());
        chkZonaEconomica.addActionListener(event -> updateZonaEconomica());

        return config;
    }

    /**
     * Creates and wires the calculation rows; the layout has one label column, a 50-pixel value
     * column and a 100-pixel column for a type combo or unit label.
     */
    private JPanel createCalculosPanel() {
        // Each rounding option keeps its BigDecimal in the NamedObject payload: "1.00" maps to ONE
        // and "0.00" to ZERO, and onConfirm stores that payload.
        List<NamedObject> redondeos = CollectionUtils.toList(new NamedObject(1, "1.00", NumericUtils.ONE), new NamedObject(2, "0.00", NumericUtils.ZERO));

        this.chkCalcularSubsidio = GuiUtils.createCheckBox("Modificar Calcular Subsidio");
        this.chkCalculoAnual = GuiUtils.createCheckBox("Modificar Calculo Anual");
        this.chkPrimaDominical = GuiUtils.createCheckBox("Modificar Prima Dominical (%)");
        this.chkTasaIsn = GuiUtils.createCheckBox("Modificar Tarifa para ISN");
        this.chkRedondeo = GuiUtils.createCheckBox("Modificar Redondear Recibo");
        this.chkFondoAhorro = GuiUtils.createCheckBox("Modificar Fondo de Ahorro");
        this.chkCajaAhorro = GuiUtils.createCheckBox("Modificar Caja de Ahorro");
        this.chkValesDespensa = GuiUtils.createCheckBox("Modificar Vales de Despensa");
        this.chkValesRestaurante = GuiUtils.createCheckBox("Modificar Vales de Restaurante");
        this.chkValesGasolina = GuiUtils.createCheckBox("Modificar Vales de Gasolina");
        this.chkValesRopa = GuiUtils.createCheckBox("Modificar Vales de Ropa");
        this.chkAyudaRenta = GuiUtils.createCheckBox("Modificar Ayuda para Renta");
        this.chkAyudaTransporte = GuiUtils.createCheckBox("Modificar Ayuda para Transporte");
        this.selectorCalcularSubsidio = new YesNoPanel();
        this.selectorCalculoAnual = new YesNoPanel();
        // Sunday premium input, later validated in onConfirm to the range 25 to 100.
        this.txtPrimaDominical = GuiUtils.createBigDecimal(3, 2, FormatUtils.PercentNineDecimalsFormat);
        // The ISN rate shares the six-digit format with the amount fields below; the "(%)" label
        // added next to it marks the number as a percentage.
        this.txtTasaIsn = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.cmbRedondeo = GuiUtils.createComboBox(redondeos);
        this.txtFondoAhorro = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.txtCajaAhorro = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        // Each amount row's type combo offers the literal strings "Porcentaje" and "Fijo", and
        // onConfirm stores that string unchanged next to the amount.
        this.cmbCajaAhorroTipo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        this.txtValesDespensa = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.cmbValesDespensaTipo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        this.txtValesRestaurante = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.cmbValesRestauranteTipo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        this.txtValesGasolina = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.cmbValesGasolinaTipo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        this.txtValesRopa = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.cmbValesRopaTipo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        this.txtAyudaRenta = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.cmbAyudaRentaTipo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));
        this.txtAyudaTransporte = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.cmbAyudaTransporteTipo = GuiUtils.createComboBox(CollectionUtils.toList("Porcentaje", "Fijo"));

        // The third column holds either a type combo or a "(%)" label, so the rows without a type
        // still line up.
        JPanel config = new JPanel(new MigLayout("insets 10", "[]5[50!]3[100!]"));
        config.add(chkCalcularSubsidio);
        config.add(selectorCalcularSubsidio.getCombo(), "growx, wrap");
        config.add(chkCalculoAnual);
        config.add(selectorCalculoAnual.getCombo(), "growx, wrap");
        config.add(chkPrimaDominical);
        config.add(txtPrimaDominical, "growx, wrap");
        config.add(chkTasaIsn);
        config.add(txtTasaIsn, "growx");
        config.add(GuiUtils.createSimpleLabel("(%)"), "wrap");
        config.add(chkRedondeo);
        config.add(cmbRedondeo, "growx, wrap");
        config.add(chkFondoAhorro);
        config.add(txtFondoAhorro, "growx");
        config.add(GuiUtils.createSimpleLabel("(%)"), "wrap");
        config.add(chkCajaAhorro);
        config.add(txtCajaAhorro, "growx");
        config.add(cmbCajaAhorroTipo, "growx, wrap");
        config.add(chkValesDespensa);
        config.add(txtValesDespensa, "growx");
        config.add(cmbValesDespensaTipo, "growx, wrap");
        config.add(chkValesRestaurante);
        config.add(txtValesRestaurante, "growx");
        config.add(cmbValesRestauranteTipo, "growx, wrap");
        config.add(chkValesGasolina);
        config.add(txtValesGasolina, "growx");
        config.add(cmbValesGasolinaTipo, "growx, wrap");
        config.add(chkValesRopa);
        config.add(txtValesRopa, "growx");
        config.add(cmbValesRopaTipo, "growx, wrap");
        config.add(chkAyudaRenta);
        config.add(txtAyudaRenta, "growx");
        config.add(cmbAyudaRentaTipo, "growx, wrap");
        config.add(chkAyudaTransporte);
        config.add(txtAyudaTransporte, "growx");
        config.add(cmbAyudaTransporteTipo, "growx, wrap");

        // The first six calculation rows have their own update methods; the seven amount rows all
        // use toggleAmountRow with their own checkbox, field and combo.
        chkCalcularSubsidio.addActionListener(event -> updateCalcularSubsidio());
        chkCalculoAnual.addActionListener(event -> updateCalculoAnual());
        chkPrimaDominical.addActionListener(event -> updatePrimaDominical());
        chkTasaIsn.addActionListener(event -> updateTasaIsn());
        chkRedondeo.addActionListener(event -> updateRedondeo());
        chkFondoAhorro.addActionListener(event -> updateFondoAhorro());
        // The lambda passes this row's own three controls, so a click changes only this row.
        chkCajaAhorro.addActionListener(event -> toggleAmountRow(chkCajaAhorro, txtCajaAhorro, cmbCajaAhorroTipo));
        chkValesDespensa.addActionListener(event -> toggleAmountRow(chkValesDespensa, txtValesDespensa, cmbValesDespensaTipo));
        chkValesRestaurante.addActionListener(event -> toggleAmountRow(chkValesRestaurante, txtValesRestaurante, cmbValesRestauranteTipo));
        chkValesGasolina.addActionListener(event -> toggleAmountRow(chkValesGasolina, txtValesGasolina, cmbValesGasolinaTipo));
        chkValesRopa.addActionListener(event -> toggleAmountRow(chkValesRopa, txtValesRopa, cmbValesRopaTipo));
        chkAyudaRenta.addActionListener(event -> toggleAmountRow(chkAyudaRenta, txtAyudaRenta, cmbAyudaRentaTipo));
        chkAyudaTransporte.addActionListener(event -> toggleAmountRow(chkAyudaTransporte, txtAyudaTransporte, cmbAyudaTransporteTipo));

        return config;
    }

    /**
     * When the box is unchecked, selecting index -1 clears the choice before the combo is
     * disabled; checking the box again starts with nothing selected, so onConfirm rejects it until
     * a regime is picked.
     */
    private void updateRegimenEmpresa() {
        if (!chkRegimenEmpresa.isSelected()) {
            cmbRegimenEmpresa.setSelectedIndex(-1);
        }
        cmbRegimenEmpresa.setEnabled(chkRegimenEmpresa.isSelected());
    }

    /**
     * A null selection resets the pojo combo; once checked, getValue stays null until the user
     * picks an entry, and onConfirm then rejects it.
     */
    private void updateRegimenContratacion() {
        if (!chkRegimenContratacion.isSelected()) {
            cmbRegimenContratacion.select((NamedDescription) null);
        }
        cmbRegimenContratacion.setEnabled(chkRegimenContratacion.isSelected());
    }

    private void updateTipoContrato() {
        if (!chkTipoContrato.isSelected()) {
            cmbTipoContrato.select((NamedDescription) null);
        }
        cmbTipoContrato.setEnabled(chkTipoContrato.isSelected());
    }

    /**
     * Same clear-then-disable pattern as the company regime: unchecking removes the selected
     * registration.
     */
    private void updateRegistroPatronal() {
        if (!chkRegistroPatronal.isSelected()) {
            cmbRegistroPatronal.setSelectedIndex(-1);
        }
        cmbRegistroPatronal.setEnabled(chkRegistroPatronal.isSelected());
    }

    private void updateTipoTrabajador() {
        if (!chkTipoTrabajador.isSelected()) {
            cmbTipoTrabajador.select((NamedDescription) null);
        }
        cmbTipoTrabajador.setEnabled(chkTipoTrabajador.isSelected());
    }

    private void updateJornada() {
        if (!chkJornada.isSelected()) {
            cmbJornada.select((NamedDescription) null);
        }
        cmbJornada.setEnabled(chkJornada.isSelected());
    }

    /**
     * setText(null) empties the field, so getText later gives an empty string, and an empty
     * department is stored as "" when checked and confirmed.
     */
    private void updateDepartamento() {
        if (!chkDepartamento.isSelected()) {
            txtDepartamento.setText(null);
        }
        txtDepartamento.setEnabled(chkDepartamento.isSelected());
    }

    private void updatePuesto() {
        if (!chkPuesto.isSelected()) {
            txtPuesto.setText(null);
        }
        txtPuesto.setEnabled(chkPuesto.isSelected());
    }

    /**
     * Only the enabled state changes here: the yes/no choice is kept while disabled, and onConfirm
     * reads it only when the box is checked.
     */
    private void updateSindicalizado() {
        selectorSindicalizado.getCombo().setEnabled(chkSindicalizado.isSelected());
    }

    private void updateDistancia() {
        selectorDistancia.getCombo().setEnabled(chkTrabajadorDistancia.isSelected());
    }

    /**
     * Clearing the text when unchecked means that after re-checking, the field starts empty and
     * fails the 15-day minimum until a number is typed.
     */
    private void updateDiasAguinaldo() {
        if (!chkDiasAguinaldo.isSelected()) {
            txtDiasAguinaldo.setText(null);
        }
        txtDiasAguinaldo.setEnabled(chkDiasAguinaldo.isSelected());
    }

    private void updateTablaVacaciones() {
        if (!chkTablaVacaciones.isSelected()) {
            cmbTablaVacaciones.setSelectedIndex(-1);
        }
        cmbTablaVacaciones.setEnabled(chkTablaVacaciones.isSelected());
    }

    /**
     * Index -1 leaves no workplace selected, including the head-office entry, so a checked box
     * with no pick is rejected in onConfirm.
     */
    private void updateLugarTrabajo() {
        if (!chkLugarTrabajo.isSelected()) {
            cmbSucursal.setSelectedIndex(-1);
        }
        cmbSucursal.setEnabled(chkLugarTrabajo.isSelected());
    }

    /**
     * The text field stays read-only at all times; only the button action follows the checkbox,
     * and unchecking also removes the chosen days.
     */
    private void updateDiaDescanso() {
        if (!chkDiaDescanso.isSelected()) {
            txtDiaDescanso.setText(null);
        }
        accionDiaDescanso.setEnabled(chkDiaDescanso.isSelected());
    }

    private void updateZonaEconomica() {
        if (!chkZonaEconomica.isSelected()) {
            cmbZonaEconomica.setSelectedIndex(-1);
        }
        cmbZonaEconomica.setEnabled(chkZonaEconomica.isSelected());
    }

    /**
     * Like the union selector, the subsidy choice survives toggling and is only read when the box
     * is checked.
     */
    private void updateCalcularSubsidio() {
        selectorCalcularSubsidio.getCombo().setEnabled(chkCalcularSubsidio.isSelected());
    }

    private void updateCalculoAnual() {
        selectorCalculoAnual.getCombo().setEnabled(chkCalculoAnual.isSelected());
    }

    /**
     * Only the enabled state changes; the typed percentage stays in the field while it is
     * disabled.
     */
    private void updatePrimaDominical() {
        txtPrimaDominical.setEnabled(chkPrimaDominical.isSelected());
    }

    /**
     * Setting the value to null empties the rate, so a re-checked box has to be given a new value
     * above zero.
     */
    private void updateTasaIsn() {
        if (!chkTasaIsn.isSelected()) {
            txtTasaIsn.setValue(null);
        }
        txtTasaIsn.setEnabled(chkTasaIsn.isSelected());
    }

    /**
     * Unchecking removes the rounding choice, and onConfirm then requires a choice when the box is
     * checked.
     */
    private void updateRedondeo() {
        if (!chkRedondeo.isSelected()) {
            cmbRedondeo.setSelectedIndex(-1);
        }
        cmbRedondeo.setEnabled(chkRedondeo.isSelected());
    }

    /**
     * Clearing to null means a re-checked savings fund field starts empty.
     */
    private void updateFondoAhorro() {
        if (!chkFondoAhorro.isSelected()) {
            txtFondoAhorro.setValue(null);
        }
        txtFondoAhorro.setEnabled(chkFondoAhorro.isSelected());
    }

    /**
     * Shared toggle for the seven amount rows; it keeps the field and its type combo enabled or
     * disabled together with the checkbox.
     */
    private void toggleAmountRow(JCheckBox chk, BigDecimalTextField txtValue, JComboBox cmbTipo) {
        // Every check resets the type to "Porcentaje", even if "Fijo" was chosen before the box
        // was unchecked.
        if (chk.isSelected()) {
            cmbTipo.setSelectedItem("Porcentaje");
        } else {
            // Unchecking clears both the amount and the type, so nothing stale is left in a
            // disabled row.
            txtValue.setValue(null);
            cmbTipo.setSelectedIndex(-1);
        }
        txtValue.setEnabled(chk.isSelected());
        cmbTipo.setEnabled(chk.isSelected());
    }

    /**
     * Sets up the dialog, syncs every row's enabled state with its checkbox, and then returns the
     * result of showDialog.
     */
    public boolean load() {
        // The update calls below use controls that are only assigned in createGeneralPanel and
        // createCalculosPanel, so those must have run before this sequence.
        buildLayout();
        // Each update call applies its checkbox's current state, clearing and disabling every row
        // whose box is unchecked before the dialog is shown.
        updateRegimenEmpresa();
        updateRegimenContratacion();
        updateTipoContrato();
        updateRegistroPatronal();
        updateTipoTrabajador();
        updateJornada();
        updateDepartamento();
        updatePuesto();
        updateSindicalizado();
        updateDistancia();
        updateDiasAguinaldo();
        updateTablaVacaciones();
        updateLugarTrabajo();
        updateDiaDescanso();
        updateZonaEconomica();
        updateCalcularSubsidio();
        updateCalculoAnual();
        updateTasaIsn();
        updateRedondeo();
        updateFondoAhorro();
        // The amount rows go through toggleAmountRow, so any row that starts checked also gets
        // "Porcentaje" as its type.
        toggleAmountRow(chkCajaAhorro, txtCajaAhorro, cmbCajaAhorroTipo);
        toggleAmountRow(chkValesDespensa, txtValesDespensa, cmbValesDespensaTipo);
        toggleAmountRow(chkValesRestaurante, txtValesRestaurante, cmbValesRestauranteTipo);
        toggleAmountRow(chkValesGasolina, txtValesGasolina, cmbValesGasolinaTipo);
        toggleAmountRow(chkValesRopa, txtValesRopa, cmbValesRopaTipo);
        toggleAmountRow(chkAyudaRenta, txtAyudaRenta, cmbAyudaRentaTipo);
        toggleAmountRow(chkAyudaTransporte, txtAyudaTransporte, cmbAyudaTransporteTipo);

        // Everything above runs before the dialog appears.
        return this.showDialog();
    }


    /**
     * Works in two phases: first every checked field is validated, and any failure throws a
     * RuntimeException with a Spanish message before any employee is changed; then each employee
     * is changed and saved in list order.
     */
    @Override
    public void onConfirm() {
        // Rejects a confirmation where no box is checked, since nothing would be changed; all 28
        // checkboxes are listed here.
        if (!chkRegimenEmpresa.isSelected()
                && !chkRegimenContratacion.isSelected()
                && !chkTipoContrato.isSelected()
                && !chkRegistroPatronal.isSelected()
                && !chkTipoTrabajador.isSelected()
                && !chkJornada.isSelected()
                && !chkDepartamento.isSelected()
                && !chkPuesto.isSelected()
                && !chkSindicalizado.isSelected()
                && !chkTrabajadorDistancia.isSelected()
                && !chkDiasAguinaldo.isSelected()
                && !chkTablaVacaciones.isSelected()
                && !chkLugarTrabajo.isSelected()
                && !chkDiaDescanso.isSelected()
                && !chkZonaEconomica.isSelected()
                && !chkCalcularSubsidio.isSelected()
                && !chkCalculoAnual.isSelected()
                && !chkPrimaDominical.isSelected()
                && !chkTasaIsn.isSelected()
                && !chkRedondeo.isSelected()
                && !chkFondoAhorro.isSelected()
                && !chkCajaAhorro.isSelected()
                && !chkValesDespensa.isSelected()
                && !chkValesRestaurante.isSelected()
                && !chkValesGasolina.isSelected()
                && !chkValesRopa.isSelected()
                && !chkAyudaRenta.isSelected()
                && !chkAyudaTransporte.isSelected()
        ) {
            throw new RuntimeException("Modifique al menos un campo");
        }
        // Required-selection checks only apply to checked rows; a checked combo whose selection is
        // null is rejected.
        if (chkRegimenEmpresa.isSelected() && cmbRegimenEmpresa.getSelectedItem() == null) {
            throw new RuntimeException("El régimen fiscal de la empresa es inválido");
        }
        // Pojo combos report their choice through getValue; null means no entry was picked.
        if (chkRegimenContratacion.isSelected() && cmbRegimenContratacion.getValue() == null) {
            throw new RuntimeException("El régimen fiscal de contratación es inválido");
        }
        if (chkTipoContrato.isSelected() && cmbTipoContrato.getValue() == null) {
            throw new RuntimeException("El tipo de contrato es inválido");
        }
        if (chkRegistroPatronal.isSelected() && cmbRegistroPatronal.getSelectedItem() == null) {
            throw new RuntimeException("El registro patronal es inválido");
        }
        if (chkTipoTrabajador.isSelected() && cmbTipoTrabajador.getValue() == null) {
            throw new RuntimeException("El tipo de trabajador es inválido");
        }
        // The bonus days are parsed once here and then reused for every employee; any result below
        // 15 is rejected, so 10 throws and 15 passes.
        int dias = 0;
        if (chkDiasAguinaldo.isSelected()) {
            dias = CfdiReportUtils.parseIntOrZero(txtDiasAguinaldo.getText());
            if (dias < 15) {
                throw new RuntimeException("Los días de Aguinalo");
            }
        }
        if (chkTablaVacaciones.isSelected() && cmbTablaVacaciones.getSelectedItem() == null) {
            throw new RuntimeException("La tabla de vacaciones es inválida");
        }
        // The selected workplace is captured before the loop so that every employee gets the same
        // branch id; a checked row with nothing selected throws.
        NamedObject noSucursal = null;
        if (chkLugarTrabajo.isSelected()) {
            noSucursal = (NamedObject) cmbSucursal.getSelectedItem();
            if (noSucursal == null) {
                throw new RuntimeException("El lugar donde trabaja es inválido");
            }
        }
        // The rest-day text has to contain something other than blanks; it is only filled through
        // the rest-day dialog.
        if (chkDiaDescanso.isSelected() && StringUtils.trimToNull(txtDiaDescanso.getText()) == null) {
            throw new RuntimeException("El dia de descanso es inválido");
        }
        if (chkZonaEconomica.isSelected() && cmbZonaEconomica.getSelectedItem() == null) {
            throw new RuntimeException("La zona económica es inválida");
        }
        // The ISN rate must be strictly positive: 0 is rejected and 0.5 is accepted.
        BigDecimal tasaISN = null;
        if (chkTasaIsn.isSelected()) {
            tasaISN = NumericUtils.safeBg(txtTasaIsn.getValue());
            if (NumericUtils.lteZero(tasaISN)) {
                throw new RuntimeException("La tasa de ISN debe ser mayor que cero");
            }
        }
        // The rounding value is the BigDecimal payload of the chosen NamedObject, so "1.00" gives
        // ONE and "0.00" gives ZERO.
        BigDecimal valorRedondeo = null;
        if (chkRedondeo.isSelected()) {
            NamedObject no = (NamedObject) cmbRedondeo.getSelectedItem();
            if (no == null) {
                throw new RuntimeException("El valor del redondeo es inválido");
            }
            valorRedondeo = (BigDecimal) no.getObject();
        }
        // Sunday premium bounds are inclusive at both ends: 24.99 is rejected, 25 and 100 pass,
        // and 100.01 is rejected.
        BigDecimal primaDominical = null;
        if (chkPrimaDominical.isSelected()) {
            primaDominical = NumericUtils.safeBg(txtPrimaDominical.getValue());
            if (NumericUtils.lt(primaDominical, NumericUtils.newBg(25))) {
                throw new RuntimeException("El porciento de la prima dominical debe ser como mínimo el 25%");
            }
            if (NumericUtils.gt(primaDominical, NumericUtils.ONE_HUNDRED)) {
                throw new RuntimeException("El tope del porciento de la prima dominical es de 100%");
            }
        }
        // The savings fund accepts 0 up to, but not including, 13: 12.5 passes and 13 is rejected;
        // 0 passes and later removes the stored value.
        BigDecimal fondoAhorro = null;
        if (chkFondoAhorro.isSelected()) {
            fondoAhorro = NumericUtils.safeBg(txtFondoAhorro.getValue());
            if (NumericUtils.ltZero(fondoAhorro) || NumericUtils.gte(fondoAhorro, NumericUtils.newBg(13))) {
                throw new RuntimeException("El porcentaje para el fondo de ahorro debe ser entre 0 y 13%");
            }
        }

        // Shared check for the seven amount rows; it takes a label for the message and a triple of
        // checkbox, amount field and type combo.
        BiFunction<String, Triple, Pair> ajusteMonto = (etiqueta, t) -> {
            BigDecimal valor;
            // For a checked row, a negative amount throws; zero is allowed and later means the
            // stored keys are removed.
            if (((JCheckBox) t.getLeft()).isSelected()) {
                valor = NumericUtils.safeBg(((BigDecimalTextField) t.getMiddle()).getValue());
                if (NumericUtils.ltZero(valor)) {
                    throw new RuntimeException(String.format("El porcentaje o valor fijo para '%s' es inválido", etiqueta));
                }
                // The result pairs the amount with the type string chosen in the row's combo.
                return Pair.of(valor, (String) ((JComboBox) t.getRight()).getSelectedItem());
            } else {
                return null;
            }
        };
        // All seven rows are evaluated before the loop, so a negative amount in any row stops the
        // confirmation before any employee is changed.
        Pair<BigDecimal, String> caja = ajusteMonto.apply("Caja de Ahorro", Triple.of(chkCajaAhorro, txtCajaAhorro, cmbCajaAhorroTipo));
        Pair<BigDecimal, String> despensa = ajusteMonto.apply("Vales de Despensa", Triple.of(chkValesDespensa, txtValesDespensa, cmbValesDespensaTipo));
        Pair<BigDecimal, String> restaurante = ajusteMonto.apply("Vales de Restaurante", Triple.of(chkValesRestaurante, txtValesRestaurante, cmbValesRestauranteTipo));
        Pair<BigDecimal, String> gasolina = ajusteMonto.apply("Vales de Gasolina", Triple.of(chkValesGasolina, txtValesGasolina, cmbValesGasolinaTipo));
        Pair<BigDecimal, String> ropa = ajusteMonto.apply("Vales de Ropa", Triple.of(chkValesRopa, txtValesRopa, cmbValesRopaTipo));
        Pair<BigDecimal, String> renta = ajusteMonto.apply("Ayuda para Renta", Triple.of(chkAyudaRenta, txtAyudaRenta, cmbAyudaRentaTipo));
        Pair<BigDecimal, String> transporte = ajusteMonto.apply("Ayuda para Transporte", Triple.of(chkAyudaTransporte, txtAyudaTransporte, cmbAyudaTransporteTipo));

        // Each employee's JSON extra is parsed, changed and written back on its own; keys for
        // unchecked fields keep whatever the record already had. If a save throws part way
        // through, the employees earlier in the list have already been saved.
        for (EmpleadoNominaDto item : employees) {
            // The extra text is parsed into a JSON object; the keys set or removed below are
            // written back through setExtra at the end of the iteration.
            JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(item.getExtra());
            if (chkRegimenEmpresa.isSelected()) {
                // The same value is applied to every employee; unchecked fields leave each
                // employee's own value as it is.
                item.setRegimenFiscalEmpresa((String) cmbRegimenEmpresa.getSelectedItem());
            }
            if (chkRegimenContratacion.isSelected()) {
                // For contracting regime and contract type, the entry's name is stored.
                item.setRegimenFiscal(cmbRegimenContratacion.getValue().getName());
            }
            if (chkTipoContrato.isSelected()) {
                item.setTipoContrato(cmbTipoContrato.getValue().getName());
            }
            if (chkRegistroPatronal.isSelected()) {
                item.setRegistroPatronal((String) cmbRegistroPatronal.getSelectedItem());
            }
            if (chkTipoTrabajador.isSelected()) {
                // Worker type is kept in the JSON extra rather than through a setter, and it uses
                // the entry's description.
                extra.put("imss_tipo_trabajador", cmbTipoTrabajador.getValue().getDescription());
            }
            if (chkJornada.isSelected()) {
                // Workday has no earlier validation, so a checked box with no selection stores an
                // empty string.
                item.setJornada(cmbJornada.getValue() != null ? cmbJornada.getValue().getDescription() : "");
            }
            if (chkDepartamento.isSelected()) {
                // The department text is trimmed, so "  Ventas " is stored as "Ventas".
                item.setDepartamento(txtDepartamento.getText().trim());
            }
            if (chkPuesto.isSelected()) {
                item.setPuesto(txtPuesto.getText().trim());
            }
            if (chkSindicalizado.isSelected()) {
                // Union membership goes through a setter, while remote work below is kept as a
                // boolean in the JSON extra.
                item.setSindicalizado(selectorSindicalizado.isYes());
            }
            if (chkTrabajadorDistancia.isSelected()) {
                extra.put("trabajador_a_distancia", selectorDistancia.isYes());
            }
            if (chkDiasAguinaldo.isSelected()) {
                // Uses the day count parsed once during validation.
                item.setDiasAguinaldo(dias);
            }
            if (chkTablaVacaciones.isSelected()) {
                item.setTablaVacaciones((String) cmbTablaVacaciones.getSelectedItem());
            }
            if (chkLugarTrabajo.isSelected()) {
                // Stores the id of the NamedObject chosen before the loop; the head-office entry
                // gives 0.
                item.setSucursalId(noSucursal.getId());
            }
            if (chkDiaDescanso.isSelected()) {
                // The trimmed text from the rest-day dialog is stored.
                item.setDiaDescanso(txtDiaDescanso.getText().trim());
            }
            if (chkZonaEconomica.isSelected()) {
                item.setZonaEconomica((String) cmbZonaEconomica.getSelectedItem());
            }
            if (chkCalcularSubsidio.isSelected()) {
                item.setCalcularSubsidio(selectorCalcularSubsidio.isYes());
            }
            if (chkCalculoAnual.isSelected()) {
                item.setCalculoAnual(selectorCalculoAnual.isYes());
            }
            // A percentage of 25 or more is written to extra, so every value that passes
            // validation replaces any stored prima_dominical.
            if (chkPrimaDominical.isSelected() && NumericUtils.gte(primaDominical, NumericUtils.newBg(25))) {
                extra.put("prima_dominical", primaDominical);
            }
            if (chkTasaIsn.isSelected()) {
                // Rate and rounding were computed during validation and are shared by every
                // employee.
                item.setTasaIsn(tasaISN);
            }
            if (chkRedondeo.isSelected()) {
                item.setRedondeo(valorRedondeo);
            }
            // A positive fund percentage is stored and zero removes the key, so entering 0 clears
            // the fund for every employee.
            if (chkFondoAhorro.isSelected()) {
                if (NumericUtils.gtZero(fondoAhorro)) {
                    extra.put("fondo_ahorro", fondoAhorro);
                } else {
                    extra.remove("fondo_ahorro");
                }
            }
            // Each benefit is written as two keys, an amount and a type; a zero amount removes
            // both, so the pair is always added or removed together.
            if (caja != null) {
                if (NumericUtils.gtZero(caja.getLeft())) {
                    extra.put("caja_ahorro", caja.getLeft());
                    extra.put("caja_ahorro_tipo", caja.getRight());
                } else {
                    extra.remove("caja_ahorro");
                    extra.remove("caja_ahorro_tipo");
                }
            }
            // Same two-key rule for the pantry vouchers: a positive amount writes both keys, zero
            // removes both.
            if (despensa != null) {
                if (NumericUtils.gtZero(despensa.getLeft())) {
                    extra.put("val_desp_efec", despensa.getLeft());
                    extra.put("val_desp_efec_tipo", despensa.getRight());
                } else {
                    extra.remove("val_desp_efec");
                    extra.remove("val_desp_efec_tipo");
                }
            }
            // Restaurant vouchers follow the same two-key rule.
            if (restaurante != null) {
                if (NumericUtils.gtZero(restaurante.getLeft())) {
                    extra.put("val_rest_efec", restaurante.getLeft());
                    extra.put("val_rest_efec_tipo", restaurante.getRight());
                } else {
                    extra.remove("val_rest_efec");
                    extra.remove("val_rest_efec_tipo");
                }
            }
            // Fuel vouchers follow the same two-key rule.
            if (gasolina != null) {
                if (NumericUtils.gtZero(gasolina.getLeft())) {
                    extra.put("val_gaso_efec", gasolina.getLeft());
                    extra.put("val_gaso_efec_tipo", gasolina.getRight());
                } else {
                    extra.remove("val_gaso_efec");
                    extra.remove("val_gaso_efec_tipo");
                }
            }
            // Clothing vouchers follow the same two-key rule.
            if (ropa != null) {
                if (NumericUtils.gtZero(ropa.getLeft())) {
                    extra.put("val_ropa_efec", ropa.getLeft());
                    extra.put("val_ropa_efec_tipo", ropa.getRight());
                } else {
                    extra.remove("val_ropa_efec");
                    extra.remove("val_ropa_efec_tipo");
                }
            }
            // Rent support follows the same two-key rule.
            if (renta != null) {
                if (NumericUtils.gtZero(renta.getLeft())) {
                    extra.put("ayuda_renta_efec", renta.getLeft());
                    extra.put("ayuda_renta_efec_tipo", renta.getRight());
                } else {
                    extra.remove("ayuda_renta_efec");
                    extra.remove("ayuda_renta_efec_tipo");
                }
            }
            // Transport support follows the same two-key rule.
            if (transporte != null) {
                if (NumericUtils.gtZero(transporte.getLeft())) {
                    extra.put("ayuda_transpo_efec", transporte.getLeft());
                    extra.put("ayuda_transpo_efec_tipo", transporte.getRight());
                } else {
                    extra.remove("ayuda_transpo_efec");
                    extra.remove("ayuda_transpo_efec_tipo");
                }
            }
            // The JSON extra is written back even when no JSON key changed, so the stored text is
            // always re-serialized.
            item.setExtra(extra.toString());
            // Each employee is saved inside the loop, right after it is modified.
            guardador.updateEmpleadoNomina(item, null, null);
        }
    }

    /**
     * Opens the rest-day dialog with the current text as the starting selection; the field is
     * replaced only when selectDays returns true, so a false result keeps the days chosen before.
     */
    final void seleccionarDiaDescanso() {
        RestDayDialog dlg = new RestDayDialog(this);

        if (dlg.selectDays(txtDiaDescanso.getText())) {
            txtDiaDescanso.setText(dlg.getSelectedDaysText());
        }
    }
}
