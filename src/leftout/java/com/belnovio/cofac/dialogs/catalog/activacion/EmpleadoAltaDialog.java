/*
 * Dialog that collects a payroll employee's activation data and derives its salary figures. The
 * two dates give the seniority in years (actualizarAntiguedad). The seniority, bonus days, chosen
 * vacation table and daily salary then feed recalcularSalarios, which fills the integration
 * factor, the integrated daily salary and the contribution base salary. Edits to the
 * first-calculation date and changes of vacation table rerun these steps through small listener
 * classes. mostrar builds, preloads and opens the form; validar throws a RuntimeException naming
 * the first invalid field.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.catalogos.sat.nomina.pago.TiposPago;
import com.belnovio.catalogos.sat.nomina.salario.TiposSalario;
import com.belnovio.cofac.accountpicker.CatalogoPicker;
import com.belnovio.cofac.components.options.ComboOptions;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.ui.dialogs.BaseDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class EmpleadoAltaDialog extends BaseDialog {
    ConfigService service;
    EmpleadoNominaDto empleado;
    /**
     * Supplies the minimum salary amount used only in the contribution base calculation; it is not
     * shown on the form.
     */
    SalarioMinimoDto salarioMinimo;
    DateField fechaIngreso;
    DateField fechaPrimerCalculo;
    /**
     * Derived from the two dates and shown read-only; recalcularSalarios parses its text back as
     * the seniority.
     */
    JTextField antiguedad;
    JTextField diasAguinaldo;
    ActionEventDisableableComboBox tablaVacaciones;
    BigDecimalTextField salarioDiario;
    BigDecimalTextField factorIntegracion;
    BigDecimalTextField salarioDiarioIntegrado;
    BigDecimalTextField salarioBaseCotizacion;
    CatalogoPicker<NamedDescription> tipoSalario;
    CatalogoPicker<NamedDescription> tipoPago;


    public EmpleadoAltaDialog(Window dialog, ConfigService service, EmpleadoNominaDto empleado, SalarioMinimoDto salario) {
        super(dialog);
        this.service = service;
        this.empleado = empleado;
        this.salarioMinimo = salario;
        setTitle("Activación");
        setEncabezado(empleado.getNumero() + " : " + empleado.getPersonaNombre());
        setMensaje("Ingrese la Alta para el Empleado");
    }


    @Override
    protected JComponent crearContenido() {
        // The vacation-table combo lists only these names; the rows of the chosen table are
        // fetched again on every recalculation.
        List<String> tablasVacaciones = service.getNombresTablasVacaciones();
        // One column set, showing a NamedDescription's name and description, is shared by the
        // salary-type and pay-type pickers.
        PojoColumn[] tableColumns = new PojoColumn[]{
                new DefaultPojoColumn("name", "Clave").setSize("50"),
                new DefaultPojoColumn("description", "Descripción").setSize("400")
        };
        fechaIngreso = GuiUtils.createDateField();
        fechaPrimerCalculo =  GuiUtils.createDateField();
        antiguedad = GuiUtils.createTextField();
        diasAguinaldo = GuiUtils.createTextField();
        // Its setEventEnabled switch lets mostrar set the selection without firing the action
        // listener.
        tablaVacaciones = new ActionEventDisableableComboBox(false);
        salarioDiario = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        factorIntegracion = GuiUtils.createBigDecimal(9, 4, FormatUtils.MillionFormatFourDigits);
        salarioDiarioIntegrado = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        salarioBaseCotizacion = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        tipoSalario = new CatalogoPicker<NamedDescription>(NamedDescription.class, TiposSalario.getAll(), tableColumns,
                new ComboOptions(true));
        tipoPago = new CatalogoPicker<NamedDescription>(NamedDescription.class, TiposPago.getAll(), tableColumns,
                new ComboOptions(true));
        for(String tablas: tablasVacaciones) {
            tablaVacaciones.addItem(tablas);
        }
        // Two-column grid of a label followed by a fixed 150-pixel field, wrapping after each
        // pair.
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2","[]5[150!]"));
        panel.add(GuiUtils.createSimpleLabel("Fecha de Ingreso"));
        panel.add(fechaIngreso, "growx");
        panel.add(GuiUtils.createSimpleLabel("Fecha del Primer Cálculo"));
        panel.add(fechaPrimerCalculo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Antigüedad"));
        panel.add(GuiUtils.setReadOnly(antiguedad), "growx");
        panel.add(GuiUtils.createSimpleLabel("Días de Aguinaldo"));
        panel.add(diasAguinaldo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Tabla de Vacaciones"));
        panel.add(tablaVacaciones, "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Diario"));
        panel.add(salarioDiario, "growx");
        panel.add(GuiUtils.createSimpleLabel("Factor de Integración"));
        panel.add(factorIntegracion, "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Diario Integrado"));
        panel.add(salarioDiarioIntegrado, "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Base de Cotización"));
        panel.add(salarioBaseCotizacion, "growx");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Salario"));
        panel.add(tipoSalario, "growx");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Pago"));
        panel.add(tipoPago, "growx");
        panel.add(crearPanelBotones(), "span, align center");

        // Listeners
        fechaIngreso.setUserInputListener(new FechaIngresoListener(this));
        fechaPrimerCalculo.setUserInputListener(new RecalcOnInputListener(this));
        diasAguinaldo.addKeyListener(new SoloNumerosKeyListener());
        diasAguinaldo.addKeyListener(new DiasAguinaldoKeyListener(this));
        tablaVacaciones.addActionListener(new RecalcOnSelectionListener(this));
        salarioDiario.addUserInputListener(new UserInputRefreshListener(this));
        // Navigation Order
        setSiguienteFoco(fechaIngreso, fechaPrimerCalculo);
        setSiguienteFoco(fechaPrimerCalculo, diasAguinaldo);
        setSiguienteFoco(diasAguinaldo, tablaVacaciones);
        setSiguienteFoco(tablaVacaciones, salarioDiario);
        setSiguienteFoco(salarioDiario, factorIntegracion);
        setSiguienteFoco(factorIntegracion, salarioDiarioIntegrado);
        setSiguienteFoco(salarioDiarioIntegrado, salarioBaseCotizacion);
        setSiguienteFoco(salarioBaseCotizacion, tipoSalario.getComponent());
        setSiguienteFoco(tipoSalario.getComponent(), tipoPago.getComponent());
        setSiguienteFoco(tipoPago.getComponent(), getBotonAceptar());
        return panel;
    }

    /**
     * Seniority is cleared when the ingress date is missing or not after AnioConfig.fechaMinima,
     * or when the first-calculation date is missing; the salary fields are then left as they were.
     */
    final void actualizarAntiguedad() {
        Date ingreso = fechaIngreso.getDate();
        Date primerCalculo = fechaPrimerCalculo.getDate();
        if(ingreso == null || !DateUtils.gt(ingreso, AnioConfig.fechaMinima) || primerCalculo == null) {
            antiguedad.setText(null);
            return;
        }
        // A first-calculation date earlier than the ingress date shows an error and returns, which
        // keeps the previous seniority text and skips the recalculation.
        if(DateUtils.lt(primerCalculo, ingreso)) {
            JOptionPane.showMessageDialog(this, "La fecha de primer cálculo debe ser mayor o igual que la fecha de ingreso",
                        "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // With valid dates, the year count from AnioConfig.calcularAnios becomes the seniority,
        // and the salaries are recomputed from it.
        int anios = AnioConfig.calcularAnios(ingreso, primerCalculo);
        antiguedad.setText(Integer.toString(anios));
        recalcularSalarios();
    }

    final void recalcularSalarios() {
        // An empty seniority field makes parseInt throw NumberFormatException, so the seniority
        // stays 0 and is later treated as 1.
        int antig = 0;
        try {
            antig = Integer.parseInt(antiguedad.getText());
        } catch (NumberFormatException ex){
            // Without a valid seniority it stays at zero
        }
        int numDiasAguinaldo = getDiasAguinaldo();
        String tabla = getTablaVacaciones();
        BigDecimal salDiario = NumericUtils.safeBg(getSalarioDiario());

        // Missing or out-of-range input (negative seniority, fewer than 15 bonus days, no table,
        // or a daily salary of zero or less) clears all three derived fields so no outdated
        // figures remain.
        if(antig < 0 || numDiasAguinaldo < 15 || tabla == null || NumericUtils.lteZero(salDiario)) {
            // Reset the computed values
            factorIntegracion.setValue(null);
            salarioDiarioIntegrado.setValue(null);
            salarioBaseCotizacion.setValue(null);
            return;
        }

        // A seniority of 0 is looked up as year 1, so a first-year employee is matched against the
        // range that contains year 1.
        if(antig == 0) {
            antig = 1;
        }

        // Rows of the chosen table arrive sorted by antiguedadinicial in ascending order.
        List<TablaVacacionesDto> tablas = service.buscarTablasVacaciones(
                FilterFactory.toList(new Filter[]{FilterFactory.eq("e.nombre", tabla)}),
                Order.toList(new Order[]{Order.asc("e.antiguedadinicial")}),
                -1,
                -1);
        TablaVacacionesDto tablaSeleccionada = null;
        // The first row whose inclusive range holds the seniority wins; for example, with rows
        // 1-1, 2-4 and 5-9, a seniority of 3 picks 2-4. If no range matches, null is passed on.
        for(TablaVacacionesDto vac: tablas) {
            if(vac.getAntiguedadInicial() <= antig && antig <=vac.getAntiguedadFinal() ) {
                tablaSeleccionada = vac;
                break;
            }
        }
        // The factor is stored as computed, while the integrated and base salaries are rounded to
        // 2 decimals to match their fields; the minimum salary enters only the base salary.
        BigDecimal fcIntegracion = AnioConfig.calcularFactorIntegracion(
                numDiasAguinaldo,
                tablaSeleccionada, salDiario);
        factorIntegracion.setValue(fcIntegracion);
        salarioDiarioIntegrado.setValue(
                NumericUtils.bgRound(
                        AnioConfig.calcularSalarioIntegrado(salDiario, fcIntegracion), 2));
        salarioBaseCotizacion.setValue(
                NumericUtils.bgRound(
                        AnioConfig.calcularSalarioBase(salDiario, fcIntegracion, salarioMinimo.getSalario()), 2));
    }
    /**
     * Must be used to open the dialog; inicializar runs before any field is touched.
     */
    public boolean mostrar() {
        inicializar();
        // Combo events are off while the employee's values load, so selecting the vacation table
        // does not trigger recalcularSalarios on a half-filled form.
        tablaVacaciones.setEventEnabled(false);
        fechaIngreso.setDate(empleado.getFechaIngreso());
        // The first-calculation date defaults to today.
        fechaPrimerCalculo.setDate(new Date());
        diasAguinaldo.setText(Integer.toString(empleado.getDiasAguinaldo()));
        tablaVacaciones.setSelectedItem(empleado.getTablaVacaciones());
        // The daily salary starts at zero. With valid dates, the actualizarAntiguedad call below
        // therefore ends with the derived fields cleared until a positive salary is entered;
        // otherwise they stay at zero.
        salarioDiario.setValue(NumericUtils.ZERO);
        factorIntegracion.setValue(NumericUtils.ZERO);
        salarioDiarioIntegrado.setValue(NumericUtils.ZERO);
        salarioBaseCotizacion.setValue(NumericUtils.ZERO);
        tablaVacaciones.setEventEnabled(true);
        actualizarAntiguedad();
        return mostrarDialogo();
    }


    public Date getFechaIngreso() {
        return fechaIngreso.getDate();
    }

    /**
     * Blank or non-numeric text yields 0, which fails the 15-day minimum in both
     * recalcularSalarios and validar.
     */
    public int getDiasAguinaldo() {
        try{
            return Integer.parseInt(diasAguinaldo.getText().trim());
        } catch(NumberFormatException ex) {
            return 0;
        }
    }

    public String getTablaVacaciones() {
        return (String) tablaVacaciones.getSelectedItem();
    }

    public BigDecimal getSalarioDiario() {
        return (BigDecimal) salarioDiario.getValue();
    }

    public BigDecimal getFactorIntegracion() {
        return (BigDecimal) factorIntegracion.getValue();
    }

    public BigDecimal getSalarioDiarioIntegrado() {
        return (BigDecimal) salarioDiarioIntegrado.getValue();
    }

    public BigDecimal getSalarioBaseCotizacion() {
        return (BigDecimal) salarioBaseCotizacion.getValue();
    }

    /**
     * Returns the chosen entry's description rather than its name, or null when nothing is picked.
     */
    public String getTipoSalario() {
        return tipoSalario.getSelected() !=  null ? tipoSalario.getSelected().getDescription() : null;
    }

    public String getTipoPago() {
        return tipoPago.getSelected() != null ? tipoPago.getSelected().getDescription() : null;
    }

    /**
     * Checks run in order and the first failure throws, so only the first problem is reported.
     * They repeat recalcularSalarios's guards and add the date floor and both required pickers.
     */
    @Override
    public void validar() {

        if( getFechaIngreso() == null) {
            throw new RuntimeException("La fecha de ingreso es inválida");
        }
        if( DateUtils.lte(getFechaIngreso(), AnioConfig.fechaMinima)) {
            throw new RuntimeException("La fecha de ingreso debe ser mayor que 1900");
        }
        if( getDiasAguinaldo() < 15) {
            throw new RuntimeException("Los dias de aguinaldo deben ser al menos 15");
        }
        if( getTablaVacaciones() == null) {
            throw new RuntimeException("Indique una tabla de vacaciones válida");
        }
        // Amounts are wrapped in safeBg before lteZero, as in recalcularSalarios.
        if( NumericUtils.lteZero(NumericUtils.safeBg(getSalarioDiario()))) {

            throw new RuntimeException("El salario diario debe ser mayor que cero");
        }
        if( NumericUtils.lteZero(NumericUtils.safeBg(getFactorIntegracion()))) {

            throw new RuntimeException("El factor de integración debe ser mayor que cero");
        }
        if( NumericUtils.lteZero(NumericUtils.safeBg(getSalarioDiarioIntegrado()))) {

            throw new RuntimeException("El salario diario integrado debe ser mayor que cero");
        }
        if( NumericUtils.lteZero(NumericUtils.safeBg(getSalarioBaseCotizacion()))) {

            throw new RuntimeException("El salario base de cotización debe ser mayor que cero");
        }
        if( getTipoSalario() == null) {
            throw new RuntimeException("El tipo de salario es requerido");
        }
        if( getTipoPago() == null) {
            throw new RuntimeException("El tipo de pago es requerido");
        }
    }
}
