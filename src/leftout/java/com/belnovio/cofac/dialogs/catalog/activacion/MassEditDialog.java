/*
 * Lets the user change one set of payroll fields on a whole list of employees at once. Each
 * editable field has a checkbox in front of it. Toggling a checkbox runs its update method, which
 * enables the editor or else clears and disables it. refreshFieldStates builds the dialog, brings
 * every editor in line with its checkbox and then shows it. validateForm first checks that at
 * least one box is ticked and that each ticked editor holds a usable value. Only after all checks
 * pass does it copy the ticked values into every employee, some as direct setters and others as
 * keys in the employee's extra data.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.cofac.accountpicker.BooleanCheckPanel;
import com.belnovio.cofac.accountpicker.CatalogoPicker;
import com.belnovio.cofac.accountpicker.options.ComboOptions;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.NamedObjectMapper;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.catalogos.sat.TipoContratoUtils;
import com.belnovio.catalogos.sat.laboral.TipoJornadaUtils;
import com.belnovio.catalogos.sat.nomina.imss.TipoTrabajadorUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class MassEditDialog extends com.belnovio.cofac.dialogs.base.BaseDialog {
    /**
     * Employees edited in place by validateForm; the constructor calls size() on it for the
     * header, so it must not be null.
     */
    List<EmpleadoNominaDto> empleados;
    /**
     * Items for the employer registration combo, passed straight to GuiUtils.createComboBox.
     */
    List<String> registrosPatronales;
    /**
     * Names added to the vacation table combo after a leading blank entry.
     */
    List<String> tablasVacaciones;
    /**
     * Branches shown in the work place combo after the fixed head-office entry, each converted
     * with NamedObjectMapper.branchToNamedObject.
     */
    List<SucursalDto> sucursales;

    ConfigService catalogService;
    /**
     * Source of the configuration value that fills the company regime combo in buildContentPanel.
     */
    DataService session;
    CrudFacade employeeService;

    /**
     * Each checkbox gates exactly one editor below. In validateForm it decides both whether that
     * editor is checked and whether its value is written to the employees.
     */
    JCheckBox chkRegimenFiscalEmpresa;
    JCheckBox chkRegimenFiscalContratacion;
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
    JCheckBox chkCalcularSubsidio;
    JCheckBox chkCalculoAnual;
    JCheckBox chkTarifaIsn;
    JCheckBox chkRedondeo;

    /**
     * Editors paired with the checkboxes above, in the same order as they are laid out.
     */
    JComboBox comboRegimenFiscalEmpresa;
    CatalogoPicker<NamedDescription> pickerRegimenContratacion;
    CatalogoPicker<NamedDescription> pickerTipoContrato;
    JComboBox comboRegistroPatronal;
    CatalogoPicker<NamedDescription> pickerTipoTrabajador;
    CatalogoPicker<NamedDescription> pickerJornada;
    JTextField fieldDepartamento;
    JTextField fieldPuesto;
    BooleanCheckPanel sindicalizadoToggle;
    BooleanCheckPanel distanciaToggle;
    JTextField fieldDiasAguinaldo;
    JComboBox comboTablaVacaciones;
    JComboBox comboLugarTrabajo;
    JTextField fieldDiaDescanso;
    Action selectDiaDescansoAction;
    JComboBox comboZonaEconomica;
    BooleanCheckPanel subsidioToggle;
    BooleanCheckPanel calculoAnualToggle;
    BigDecimalTextField fieldTasaIsn;
    JComboBox comboRedondeo;

    /**
     * Only stores its arguments and sets the titles; the controls are created later in
     * buildContentPanel.
     */
    public MassEditDialog(Window window, ConfigService catalogService, DataService session, CrudFacade employeeService, List<String> registrosPatronales, List<String> tablasVacaciones, List<SucursalDto> sucursales, List<EmpleadoNominaDto> empleados) {
        super(window);
        this.empleados = empleados;
        this.catalogService = catalogService;
        this.session = session;
        this.employeeService = employeeService;
        this.registrosPatronales = registrosPatronales;
        this.tablasVacaciones = tablasVacaciones;
        this.sucursales = sucursales;
        this.setTitle("Edici\u00f3n Masiva");
        // Shows the employee count, so a list of 3 gives "Modificación Masiva de 3 Empleados".
        this.setHeaderTitle("Modificaci\u00f3n Masiva de " + empleados.size() + " Empleados");
        this.setHeaderMessage("Active los campos que desea modificar");
    }

    @Override
    protected JComponent buildContentPanel() {
        // The configuration value under that key is turned into the item list for the company
        // regime combo.
        var regimenesEmpresa = CurrencyUtils.toList(session.getConfig("__002__"));
        var zonasEconomicas = Arrays.asList("A", "B", "F");
        // Each option carries its BigDecimal as the NamedObject's object, which validateForm later
        // reads back with getObject to get the rounding value.
        var redondeoOptions = Arrays.asList(
                new NamedObject(1, "1.00", NumericUtils.ONE),
                new NamedObject(2, "0.00", NumericUtils.ZERO)
        );
        // Two columns, key and description, shared by the four catalog pickers below.
        var columns = new PojoColumn[]{
                new DefaultPojoColumn("name", "Clave").setSize("50"),
                new DefaultPojoColumn("description", "Descripci\u00f3n").setSize("300")
        };
        this.chkRegimenFiscalEmpresa = GuiUtils.createCheckBox("Modificar R\u00e9gimen Fiscal de la Empresa");
        this.chkRegimenFiscalContratacion = GuiUtils.createCheckBox("Modificar R\u00e9gimen Fiscal de Contrataci\u00f3n");
        this.chkTipoContrato = GuiUtils.createCheckBox("Modificar Tipo de Contrato");
        this.chkRegistroPatronal = GuiUtils.createCheckBox("Modificar Registro Patronal");
        this.chkTipoTrabajador = GuiUtils.createCheckBox("Modificar Tipo de Trabajador");
        this.chkJornada = GuiUtils.createCheckBox("Modificar Jornada");
        this.chkDepartamento = GuiUtils.createCheckBox("Modificar Departamento");
        this.chkPuesto = GuiUtils.createCheckBox("Modificar Puesto");
        this.chkSindicalizado = GuiUtils.createCheckBox("Modificar \u00bfEs Sindicalizado?");
        this.chkTrabajadorDistancia = GuiUtils.createCheckBox("Modificar \u00bfEs Trabajador a Distancia?");
        this.chkDiasAguinaldo = GuiUtils.createCheckBox("Modificar D\u00edas de Aguinaldo");
        this.chkTablaVacaciones = GuiUtils.createCheckBox("Modificar Tabla de Vacaciones");
        this.chkLugarTrabajo = GuiUtils.createCheckBox("Modificar Lugar Donde Trabaja");
        this.chkDiaDescanso = GuiUtils.createCheckBox("Modificar D\u00eda de Descanso");
        this.chkZonaEconomica = GuiUtils.createCheckBox("Modificar Zona Econ\u00f3mica");
        this.chkCalcularSubsidio = GuiUtils.createCheckBox("Modificar Calcular Subsidio");
        this.chkCalculoAnual = GuiUtils.createCheckBox("Modificar Calculo Anual");
        this.chkTarifaIsn = GuiUtils.createCheckBox("Modificar Tarifa para ISN");
        this.chkRedondeo = GuiUtils.createCheckBox("Modificar Redondear Recibo");
        this.comboRegimenFiscalEmpresa = GuiUtils.createComboBox(regimenesEmpresa);
        this.pickerRegimenContratacion = new CatalogoPicker<>(NamedDescription.class, RegimenFiscalUtils.getCatalog(), columns, new ComboOptions(true));
        this.pickerTipoContrato = new CatalogoPicker<>(NamedDescription.class, TipoContratoUtils.getCatalog(), columns, new ComboOptions(true));
        this.comboRegistroPatronal = GuiUtils.createComboBox(registrosPatronales);
        this.pickerTipoTrabajador = new CatalogoPicker<>(NamedDescription.class, TipoTrabajadorUtils.getCatalog(), columns, new ComboOptions(true));
        this.pickerJornada = new CatalogoPicker<>(NamedDescription.class, TipoJornadaUtils.getCatalog(), columns, new ComboOptions(true));
        this.fieldDepartamento = GuiUtils.createTextField();
        this.fieldPuesto = GuiUtils.createTextField();
        this.sindicalizadoToggle = new BooleanCheckPanel();
        this.distanciaToggle = new BooleanCheckPanel();
        this.fieldDiasAguinaldo = GuiUtils.createTextField();
        this.comboTablaVacaciones = GuiUtils.createAutocompletionComboBox();
        this.comboLugarTrabajo = GuiUtils.createComboBox();
        this.fieldDiaDescanso = GuiUtils.createTextField();
        this.comboZonaEconomica = GuiUtils.createComboBox(zonasEconomicas);
        this.subsidioToggle = new BooleanCheckPanel();
        this.calculoAnualToggle = new BooleanCheckPanel();
        this.fieldTasaIsn = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.comboRedondeo = GuiUtils.createComboBox(redondeoOptions);
        // The blank item goes in first, ahead of every vacation table name.
        comboTablaVacaciones.addItem("");
        for (var e : tablasVacaciones) {
            comboTablaVacaciones.addItem(e);
        }
        // This fixed entry always heads the list; the branches from the constructor follow it.
        comboLugarTrabajo.addItem(new NamedObject(0, "El empleado trabaja en el domicilio fiscal (matriz)"));
        for (var e : sucursales) {
            comboLugarTrabajo.addItem(NamedObjectMapper.branchToNamedObject(e));
        }
        // Turns on autocompletion for these four combos once their items are in place.
        GuiUtils.makeAutocompletionComboBox(this.comboRegimenFiscalEmpresa);
        GuiUtils.makeAutocompletionComboBox(this.comboRegistroPatronal);
        GuiUtils.makeAutocompletionComboBox(this.comboTablaVacaciones);
        GuiUtils.makeAutocompletionComboBox(this.comboZonaEconomica);
        // <editor-fold desc="Posicionar Controles">
        var panelCentro = new JPanel(new MigLayout("insets 10", "[]5[350!]"));
        // Each row is a checkbox in the first column and its editor in the second. MigLayout's
        // "[]5[350!]" makes the second column a fixed 350 wide, and "wrap" ends the row.
        panelCentro.add(this.chkRegimenFiscalEmpresa);
        panelCentro.add(this.comboRegimenFiscalEmpresa, "growx, wrap");
        panelCentro.add(this.chkRegimenFiscalContratacion);
        panelCentro.add(this.pickerRegimenContratacion, "growx, wrap");
        panelCentro.add(this.chkTipoContrato);
        panelCentro.add(this.pickerTipoContrato, "growx, wrap");
        panelCentro.add(this.chkRegistroPatronal);
        panelCentro.add(this.comboRegistroPatronal, "w 100!, wrap");
        panelCentro.add(this.chkTipoTrabajador);
        panelCentro.add(this.pickerTipoTrabajador, "w 150!, wrap");
        panelCentro.add(this.chkJornada);
        panelCentro.add(this.pickerJornada, "w 150!, wrap");
        panelCentro.add(this.chkDepartamento);
        panelCentro.add(this.fieldDepartamento, "w 200!, wrap");
        panelCentro.add(this.chkPuesto);
        panelCentro.add(this.fieldPuesto, "w 200!, wrap");
        panelCentro.add(this.chkSindicalizado);
        panelCentro.add(this.sindicalizadoToggle.getComponent(), "w 50!, wrap");
        panelCentro.add(this.chkTrabajadorDistancia);
        panelCentro.add(this.distanciaToggle.getComponent(), "w 50!, wrap");
        panelCentro.add(this.chkDiasAguinaldo);
        panelCentro.add(this.fieldDiasAguinaldo, "w 50!, wrap");
        panelCentro.add(this.chkTablaVacaciones);
        panelCentro.add(this.comboTablaVacaciones, "w 150!, wrap");
        panelCentro.add(this.chkLugarTrabajo);
        panelCentro.add(this.comboLugarTrabajo, "growx, wrap");
        panelCentro.add(this.chkDiaDescanso);
        // The rest-day text is read-only; "split 2" puts the button in the same cell, so the
        // button is the only way to change it.
        panelCentro.add(GuiUtils.setReadOnly(this.fieldDiaDescanso), "split 2, w 150!");
        // The action is kept in a field so updateDiaDescanso can enable or disable the button
        // together with its checkbox.
        panelCentro.add(GuiUtils.createButton(this.selectDiaDescansoAction = new SelectDiaDescansoAction(this)), "al l, wrap");
        panelCentro.add(this.chkZonaEconomica);
        panelCentro.add(this.comboZonaEconomica, "w 50!, wrap");
        panelCentro.add(this.chkCalcularSubsidio);
        panelCentro.add(this.subsidioToggle.getComponent(), "w 50!, wrap");
        panelCentro.add(this.chkCalculoAnual);
        panelCentro.add(this.calculoAnualToggle.getComponent(), "w 50!, wrap");
        panelCentro.add(this.chkTarifaIsn);
        panelCentro.add(this.fieldTasaIsn, "w 50!, wrap");
        panelCentro.add(this.chkRedondeo);
        // "wrap 15" leaves a 15-pixel gap before the row of dialog buttons.
        panelCentro.add(this.comboRedondeo, "w 50!, wrap 15");
        panelCentro.add(createButtonsPanel(), "span, al c");
        // </editor-fold>
        // <editor-fold desc="Eventos de Controles">
        this.fieldDiasAguinaldo.addKeyListener(new SoloNumerosKeyListener());
        // Each listener calls the matching update method, so ticking or unticking a box
        // immediately enables, or clears and disables, its editor.
        this.chkRegimenFiscalEmpresa.addActionListener(e -> updateRegimenFiscalEmpresa());
        this.chkRegimenFiscalContratacion.addActionListener(e -> updateRegimenContratacion());
        this.chkTipoContrato.addActionListener(e -> updateTipoContrato());
        this.chkRegistroPatronal.addActionListener(e -> updateRegistroPatronal());
        this.chkTipoTrabajador.addActionListener(e -> updateTipoTrabajador());
        this.chkJornada.addActionListener(e -> updateJornada());
        this.chkDepartamento.addActionListener(e -> updateDepartamento());
        this.chkPuesto.addActionListener(e -> updatePuesto());
        this.chkSindicalizado.addActionListener(e -> updateSindicalizado());
        this.chkTrabajadorDistancia.addActionListener(e -> updateTrabajadorDistancia());
        this.chkDiasAguinaldo.addActionListener(e -> updateDiasAguinaldo());
        this.chkTablaVacaciones.addActionListener(e -> updateTablaVacaciones());
        this.chkLugarTrabajo.addActionListener(e -> updateLugarTrabajo());
        this.chkDiaDescanso.addActionListener(e -> updateDiaDescanso());
        this.chkZonaEconomica.addActionListener(e -> updateZonaEconomica());
        this.chkCalcularSubsidio.addActionListener(e -> updateCalcularSubsidio());
        this.chkCalculoAnual.addActionListener(e -> updateCalculoAnual());
        this.chkTarifaIsn.addActionListener(e -> updateTasaIsn());
        this.chkRedondeo.addActionListener(e -> updateRedondeo());
        // </editor-fold>
        return panelCentro;
    }

    /**
     * Clearing before disabling means an unticked field never shows a stale value.
     * setSelectedIndex(-1) leaves getSelectedItem returning null.
     */
    private void updateRegimenFiscalEmpresa() {
        if (!this.chkRegimenFiscalEmpresa.isSelected()) this.comboRegimenFiscalEmpresa.setSelectedIndex(-1);
        this.comboRegimenFiscalEmpresa.setEnabled(this.chkRegimenFiscalEmpresa.isSelected());
    }

    /**
     * Same pattern as the combo case: an unticked picker is reset to no selection and then
     * disabled.
     */
    private void updateRegimenContratacion() {
        if (!this.chkRegimenFiscalContratacion.isSelected()) this.pickerRegimenContratacion.setSelected((NamedDescription) null);
        this.pickerRegimenContratacion.setEnabled(this.chkRegimenFiscalContratacion.isSelected());
    }

    private void updateTipoContrato() {
        if (!this.chkTipoContrato.isSelected()) this.pickerTipoContrato.setSelected((NamedDescription) null);
        this.pickerTipoContrato.setEnabled(this.chkTipoContrato.isSelected());
    }

    private void updateRegistroPatronal() {
        if (!this.chkRegistroPatronal.isSelected()) this.comboRegistroPatronal.setSelectedIndex(-1);
        this.comboRegistroPatronal.setEnabled(this.chkRegistroPatronal.isSelected());
    }

    private void updateTipoTrabajador() {
        if (!this.chkTipoTrabajador.isSelected()) this.pickerTipoTrabajador.setSelected((NamedDescription) null);
        this.pickerTipoTrabajador.setEnabled(this.chkTipoTrabajador.isSelected());
    }

    private void updateJornada() {
        if (!this.chkJornada.isSelected()) this.pickerJornada.setSelected((NamedDescription) null);
        this.pickerJornada.setEnabled(this.chkJornada.isSelected());
    }

    /**
     * setText(null) empties the field before it is disabled.
     */
    private void updateDepartamento() {
        if (!this.chkDepartamento.isSelected()) this.fieldDepartamento.setText(null);
        this.fieldDepartamento.setEnabled(this.chkDepartamento.isSelected());
    }

    private void updatePuesto() {
        if (!this.chkPuesto.isSelected()) this.fieldPuesto.setText(null);
        this.fieldPuesto.setEnabled(this.chkPuesto.isSelected());
    }

    /**
     * Only the enabled state changes here and the value stays. validateForm reads the toggle only
     * when its checkbox is ticked, so a leftover value is never written.
     */
    private void updateSindicalizado() {
        this.sindicalizadoToggle.getComponent().setEnabled(this.chkSindicalizado.isSelected());
    }

    private void updateTrabajadorDistancia() {
        this.distanciaToggle.getComponent().setEnabled(this.chkTrabajadorDistancia.isSelected());
    }

    /**
     * Clearing also drops any digits typed earlier, so ticking the box again starts from an empty
     * field.
     */
    private void updateDiasAguinaldo() {
        if (!this.chkDiasAguinaldo.isSelected()) this.fieldDiasAguinaldo.setText(null);
        this.fieldDiasAguinaldo.setEnabled(this.chkDiasAguinaldo.isSelected());
    }

    private void updateTablaVacaciones() {
        if (!this.chkTablaVacaciones.isSelected()) this.comboTablaVacaciones.setSelectedIndex(-1);
        this.comboTablaVacaciones.setEnabled(this.chkTablaVacaciones.isSelected());
    }

    private void updateLugarTrabajo() {
        if (!this.chkLugarTrabajo.isSelected()) this.comboLugarTrabajo.setSelectedIndex(-1);
        this.comboLugarTrabajo.setEnabled(this.chkLugarTrabajo.isSelected());
    }

    /**
     * The button's action is disabled rather than the field, because the field is read-only and
     * only the action changes it.
     */
    private void updateDiaDescanso() {
        if (!this.chkDiaDescanso.isSelected()) this.fieldDiaDescanso.setText(null);
        this.selectDiaDescansoAction.setEnabled(this.chkDiaDescanso.isSelected());
    }

    private void updateZonaEconomica() {
        if (!this.chkZonaEconomica.isSelected()) this.comboZonaEconomica.setSelectedIndex(-1);
        this.comboZonaEconomica.setEnabled(this.chkZonaEconomica.isSelected());
    }

    /**
     * Like the other toggles, this keeps its value and only follows the checkbox's enabled state.
     */
    private void updateCalcularSubsidio() {
        this.subsidioToggle.getComponent().setEnabled(this.chkCalcularSubsidio.isSelected());
    }

    private void updateCalculoAnual() {
        this.calculoAnualToggle.getComponent().setEnabled(this.chkCalculoAnual.isSelected());
    }

    /**
     * setValue(null) empties the rate so a rate entered before unticking does not show when the
     * box is ticked again.
     */
    private void updateTasaIsn() {
        if (!this.chkTarifaIsn.isSelected()) this.fieldTasaIsn.setValue(null);
        this.fieldTasaIsn.setEnabled(this.chkTarifaIsn.isSelected());
    }

    private void updateRedondeo() {
        if (!this.chkRedondeo.isSelected()) this.comboRedondeo.setSelectedIndex(-1);
        this.comboRedondeo.setEnabled(this.chkRedondeo.isSelected());
    }

    /**
     * The update calls touch controls created for the dialog's content, so they run after
     * buildDialog. Together they make each editor's enabled and cleared state match its checkbox
     * before the dialog appears. Returns whatever showDialog returns.
     */
    public boolean refreshFieldStates() {
        buildDialog();
        this.updateRegimenFiscalEmpresa();
        this.updateRegimenContratacion();
        this.updateTipoContrato();
        this.updateRegistroPatronal();
        this.updateTipoTrabajador();
        this.updateJornada();
        this.updateDepartamento();
        this.updatePuesto();
        this.updateSindicalizado();
        this.updateTrabajadorDistancia();
        this.updateDiasAguinaldo();
        this.updateTablaVacaciones();
        this.updateLugarTrabajo();
        this.updateDiaDescanso();
        this.updateZonaEconomica();
        this.updateCalcularSubsidio();
        this.updateCalculoAnual();
        this.updateTasaIsn();
        this.updateRedondeo();
        return this.showDialog();
    }

    @Override
    public void validateForm() {
        // Rejects the form when no checkbox is ticked, since there would be nothing to apply.
        if (!this.chkRegimenFiscalEmpresa.isSelected()
                && !this.chkRegimenFiscalContratacion.isSelected()
                && !this.chkTipoContrato.isSelected()
                && !this.chkRegistroPatronal.isSelected()
                && !this.chkTipoTrabajador.isSelected()
                && !this.chkJornada.isSelected()
                && !this.chkDepartamento.isSelected()
                && !this.chkPuesto.isSelected()
                && !this.chkSindicalizado.isSelected()
                && !this.chkTrabajadorDistancia.isSelected()
                && !this.chkDiasAguinaldo.isSelected()
                && !this.chkTablaVacaciones.isSelected()
                && !this.chkLugarTrabajo.isSelected()
                && !this.chkDiaDescanso.isSelected()
                && !this.chkZonaEconomica.isSelected()
                && !this.chkCalcularSubsidio.isSelected()
                && !this.chkCalculoAnual.isSelected()
                && !this.chkTarifaIsn.isSelected()
                && !this.chkRedondeo.isSelected()
        ) {
            throw new RuntimeException("Modifique al menos un campo");
        }
        // Each ticked editor must hold a value. A combo cleared by setSelectedIndex(-1), or a
        // picker reset to null, fails its check here.
        if (this.chkRegimenFiscalEmpresa.isSelected() && this.comboRegimenFiscalEmpresa.getSelectedItem() == null) {
            throw new RuntimeException("El r\u00e9gimen fiscal de la empresa es inv\u00e1lido");
        }
        if (this.chkRegimenFiscalContratacion.isSelected() && this.pickerRegimenContratacion.getSelected() == null) {
            throw new RuntimeException("El r\u00e9gimen fiscal de contrataci\u00f3n es inv\u00e1lido");
        }
        if (this.chkTipoContrato.isSelected() && this.pickerTipoContrato.getSelected() == null) {
            throw new RuntimeException("El tipo de contrato es inv\u00e1lido");
        }
        if (this.chkRegistroPatronal.isSelected() && this.comboRegistroPatronal.getSelectedItem() == null) {
            throw new RuntimeException("El registro patronal es inv\u00e1lido");
        }
        if (this.chkTipoTrabajador.isSelected() && this.pickerTipoTrabajador.getSelected() == null) {
            throw new RuntimeException("El tipo de trabajador es inv\u00e1lido");
        }
        // Parsed once here and reused for every employee in the loop below.
        var diasAguinaldo = 0;
        if (this.chkDiasAguinaldo.isSelected()) {
            diasAguinaldo = CurrencyUtils.toInt(this.fieldDiasAguinaldo.getText());
            // The minimum is 15: text "10" gives 10 and is rejected, while "15" or "20" passes.
            if (diasAguinaldo < 15) {
                throw new RuntimeException("Los d\u00edas de Aguinalo");
            }
        }
        if (this.chkTablaVacaciones.isSelected() && this.comboTablaVacaciones.getSelectedItem() == null) {
            throw new RuntimeException("La tabla de vacaciones es inv\u00e1lida");
        }
        // The chosen work place is also read once, before the loop, and its id is applied to every
        // employee.
        NamedObject sucursal = null;
        if (this.chkLugarTrabajo.isSelected()) {
            sucursal = (NamedObject) this.comboLugarTrabajo.getSelectedItem();
            if (sucursal == null) throw new RuntimeException("El lugar donde trabaja es inv\u00e1lido");
        }
        // trimToNull treats text made only of spaces the same as no text, so "   " is rejected.
        if (this.chkDiaDescanso.isSelected() && StringUtils.trimToNull(this.fieldDiaDescanso.getText()) == null) {
            throw new RuntimeException("El dia de descanso es inv\u00e1lido");
        }
        if (this.chkZonaEconomica.isSelected() && this.comboZonaEconomica.getSelectedItem() == null) {
            throw new RuntimeException("La zona econ\u00f3mica es inv\u00e1lida");
        }
        // A rate that lteZero reports as zero or below, such as 0 or -1.5, is rejected; 0.03
        // passes.
        BigDecimal tasaIsn = null;
        if (this.chkTarifaIsn.isSelected()) {
            tasaIsn = NumericUtils.safeBg((BigDecimal) this.fieldTasaIsn.getValue());
            if (NumericUtils.lteZero(tasaIsn)) {
                throw new RuntimeException("La tasa de ISN debe ser mayor que cero");
            }
        }
        BigDecimal redondeo = null;
        if (this.chkRedondeo.isSelected()) {
            // With "1.00" chosen, redondeo becomes NumericUtils.ONE; with "0.00" it becomes
            // NumericUtils.ZERO.
            var redondeoOption = (NamedObject) this.comboRedondeo.getSelectedItem();
            if (redondeoOption == null) throw new RuntimeException("El valor del redondeo es inv\u00e1lido");
            redondeo = (BigDecimal) redondeoOption.getObject();
        }
        // Every check above has run before this loop starts, so a failed check leaves every
        // employee unchanged. Unlike the values read once above, the remaining values are read
        // from the editors on each pass.
        for (var e : empleados) {
            // Each employee's extra data is parsed separately, so keys written below land in that
            // employee's own copy.
            var extra = ExtraJsonParser.parse(e.getExtra());
            if (this.chkRegimenFiscalEmpresa.isSelected()) {
                e.setRegimenFiscalEmpresa(((String) this.comboRegimenFiscalEmpresa.getSelectedItem()));
            }
            if (this.chkRegimenFiscalContratacion.isSelected()) {
                // The contracting regime, contract type and IMSS worker type pickers were all
                // checked above, so getSelected is non-null here.
                e.setRegimenFiscal(this.pickerRegimenContratacion.getSelected().getName());
            }
            if (this.chkTipoContrato.isSelected()) {
                e.setTipoContrato(this.pickerTipoContrato.getSelected().getName());
            }
            if (this.chkRegistroPatronal.isSelected()) {
                e.setRegistroPatronal(((String) this.comboRegistroPatronal.getSelectedItem()));
            }
            if (this.chkTipoTrabajador.isSelected()) {
                // The IMSS worker type is stored in the extra data under "imss_tipo_trabajador"
                // using the catalog entry's description, whereas the regime and contract type use
                // getName.
                extra.put("imss_tipo_trabajador", this.pickerTipoTrabajador.getSelected().getDescription());
            }
            if (this.chkJornada.isSelected()) {
                // Jornada has no check in the validation steps, so a ticked box with nothing
                // picked stores an empty string.
                e.setJornada(this.pickerJornada.getSelected() != null ? this.pickerJornada.getSelected().getDescription() : "");
            }
            if (this.chkDepartamento.isSelected()) {
                // The text is trimmed before it is stored, and the same applies to puesto and día
                // de descanso below.
                e.setDepartamento(this.fieldDepartamento.getText().trim());
            }
            if (this.chkPuesto.isSelected()) {
                e.setPuesto(this.fieldPuesto.getText().trim());
            }
            if (this.chkSindicalizado.isSelected()) {
                e.setSindicalizado(this.sindicalizadoToggle.getValue());
            }
            if (this.chkTrabajadorDistancia.isSelected()) {
                // The remote-work flag has no setter and goes into the extra data under
                // "trabajador_a_distancia".
                extra.put("trabajador_a_distancia", this.distanciaToggle.getValue());
            }
            if (this.chkDiasAguinaldo.isSelected()) {
                e.setDiasAguinaldo(diasAguinaldo);
            }
            if (this.chkTablaVacaciones.isSelected()) {
                e.setTablaVacaciones(((String) this.comboTablaVacaciones.getSelectedItem()));
            }
            // The work place NamedObject comes from the combo, so its getId value is what ends up
            // as the employee's branch id.
            if (this.chkLugarTrabajo.isSelected()) {
                e.setSucursalId(sucursal.getId());
            }
            if (this.chkDiaDescanso.isSelected()) {
                e.setDiaDescanso(this.fieldDiaDescanso.getText().trim());
            }
            if (this.chkZonaEconomica.isSelected()) {
                e.setZonaEconomica(((String) this.comboZonaEconomica.getSelectedItem()));
            }
            if (this.chkCalcularSubsidio.isSelected()) {
                e.setCalcularSubsidio(this.subsidioToggle.getValue());
            }
            if (this.chkCalculoAnual.isSelected()) {
                e.setCalculoAnual(this.calculoAnualToggle.getValue());
            }
            if (this.chkTarifaIsn.isSelected()) {
                e.setTasaIsn(tasaIsn);
            }
            if (this.chkRedondeo.isSelected()) {
                e.setRedondeo(redondeo);
            }
            // The extra data is written back as its toString form for every employee, even when no
            // extra key was touched.
            e.setExtra(extra.toString());
            this.employeeService.deleteEmpleadoNomina(e, null, null);
        }
    }

    // Opens the rest-day selector and copies the chosen days into the field
    final void pickDiaDescanso() {
        var dialog = new DiasDescansoDialog(this);
        // The current text is given to edit as the starting value. The field changes only when
        // edit returns true; otherwise it keeps its previous days.
        if (dialog.edit(this.fieldDiaDescanso.getText())) {
            this.fieldDiaDescanso.setText(dialog.getDiasDescanso());
        }
    }
}
