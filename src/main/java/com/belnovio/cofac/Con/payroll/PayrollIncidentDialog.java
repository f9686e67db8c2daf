/*
 * Form dialog that captures or edits one payroll incident: an employee, a concept of type
 * Percepcion or Deduccion, a year and period, and a nonzero value. editIncidencia builds the
 * layout, fills the fields from an existing IncidenciaNominaDto or resets them, and then shows the
 * dialog. The period list depends on the employee's periodicity and the selected year.
 * reloadPeriodos rebuilds it from catalog periods, using dataAccess when the catalog has none, and
 * pairs each period with that year's payroll calculations. onConfirm validates the fields, copies
 * them into the incident, stores a new one through recordService and rereads the stored record,
 * which getIncidencia then returns.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.payroll.period.PayrollPeriod;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.DecimalTextField;
import com.belnovio.cofac.ui.StatusCellRenderer;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PayrollIncidentDialog extends FormDialog {

    /**
     * Search field over the empleados list; createContent listens to its "elemento" property, and
     * editIncidencia selects into it by employee id.
     */
    AutoCompletePanel<EmpleadoNominaDto> empleadoField;
    /**
     * Read-only field holding the periodicity of the selected employee; reloadPeriodos filters on
     * its trimmed text, so an empty value leaves the period combo empty.
     */
    JTextField periodicidadField;
    JComboBox tipoCombo;
    /**
     * Created here without an item list; its choices are filled by onTipoChanged and
     * editIncidencia from percepciones or deducciones.
     */
    AutoCompletePanel<ConceptoNominaDto> conceptoField;
    JComboBox anioCombo;
    /**
     * Holds PayrollPeriod items; whenever a periodicity is set, its last item is the Aguinaldo
     * entry with period id 60.
     */
    JComboBox periodoCombo;
    DecimalTextField valorField;
    DataAccess dataAccess;
    CatalogoDao catalogoDao;
    RecordService recordService;
    List<EmpleadoNominaDto> empleados;
    /**
     * Both concept lists are split once in the constructor and are the only sources copied into
     * conceptoField.
     */
    List<ConceptoNominaDto> percepciones;
    List<ConceptoNominaDto> deducciones;
    /**
     * Null while a new incident is being created until onConfirm runs; otherwise it is the record
     * being edited, replaced by the reread copy after a save.
     */
    IncidenciaNominaDto incidencia;

    public PayrollIncidentDialog(Window owner, DataAccess dataAccess, CatalogoDao catalogoDao, RecordService recordService, List<EmpleadoNominaDto> empleados, List<ConceptoNominaDto> conceptos) {
        super(owner);
        this.dataAccess = dataAccess;
        this.catalogoDao = catalogoDao;
        this.recordService = recordService;
        this.empleados = empleados;
        this.percepciones = new ArrayList<ConceptoNominaDto>();
        this.deducciones = new ArrayList<ConceptoNominaDto>();
        // Only a tipo exactly equal to "Percepcion" goes to percepciones; any other value, null
        // included, lands in deducciones.
        for (ConceptoNominaDto c : conceptos) {
            if ("Percepcion".equals(c.getTipo())) {
                this.percepciones.add(c);
            } else {
                this.deducciones.add(c);
            }
        }
        setTitle("Incidencia del Periodo");
        setFormTitle("Capturar Incidencia del Periodo");
        setFormDescription("Indique la información de la incidencia");
    }

    @Override
    protected JComponent createContent() {
        PojoColumn[] empleadoCols = new PojoColumn[]{
            new DefaultPojoColumn("numero", "Número").setSize("50"),
            new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
            new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno").setSize("150"),
            new DefaultPojoColumn("materno", "A. Materno", "Apellido materno").setSize("150")
        };
        PojoColumn[] conceptoCols = new PojoColumn[]{
            new DefaultPojoColumn("clave", "Clave").setSize("80"),
            new DefaultPojoColumn("descripcion", "Descripción").setSize("400")
        };
        this.empleadoField = new AutoCompletePanel<EmpleadoNominaDto>(EmpleadoNominaDto.class, empleados, empleadoCols, new NombreEmpleadoConverter(this));
        this.periodicidadField = GuiUtils.createTextField();
        // Item order matters, because editIncidencia resets the type with index 0, which is
        // "Percepcion".
        this.tipoCombo = GuiUtils.createComboBox(CollectionUtils.toList(new String[]{"Percepcion", "Deduccion"}));
        this.conceptoField = new AutoCompletePanel<ConceptoNominaDto>(ConceptoNominaDto.class, null, conceptoCols, new ConceptTextFormatter(this));
        this.anioCombo = GuiUtils.createComboBox();
        this.periodoCombo = GuiUtils.createComboBox();
        this.valorField = new DecimalTextField(FormatUtils.MillionFormatSixDigits, NumericUtils.ZERO);
        this.periodoCombo.setRenderer(new StatusCellRenderer());
        // Offers the years from 2014 through the year after PayrollReport.currentYear. The list
        // is never empty, so reloadPeriodos can always read a selected year.
        for (int i = 2014; i <= PayrollReport.currentYear + 1; i++) {
            this.anioCombo.addItem(i);
        }
        JPanel panel = new JPanel(new MigLayout("insets 10", "[][80!][80!][400!]"));
        panel.add(GuiUtils.createSimpleLabel("Empleado"), "al r");
        panel.add(empleadoField, "span 3, grow, wrap");
        panel.add(GuiUtils.createSimpleLabel("Periodicidad"), "al r");
        panel.add(GuiUtils.setReadOnly(periodicidadField), "span 2, grow, wrap");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Concepto"), "al r");
        panel.add(tipoCombo, "span 2, grow, wrap");
        panel.add(GuiUtils.createSimpleLabel("Concepto"), "al r");
        panel.add(conceptoField, "span 3, grow, wrap");
        panel.add(GuiUtils.createSimpleLabel("Año y Periodo"), "al r");
        panel.add(anioCombo, "w 80!");
        panel.add(periodoCombo, "span 2, w 240!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Valor"), "al r");
        panel.add(valorField, "grow");
        panel.add(GuiUtils.createSimpleLabel("(pueden ser importe, días o minutos según el tipo de incidencia)"), "span, al l, wrap 15");
        panel.add(this.createAcceptCancelPanel(), "span, align center");
        // The year items above are added before the year listener is attached, so filling the
        // combo sends no events to it.
        this.empleadoField.addPropertyChangeListener("elemento", new PropertyForwarder(this));
        this.anioCombo.addActionListener(new ForwardingActionListener3(this));
        this.tipoCombo.addActionListener(new ActionRefreshListener(this));
        // These pairs chain employee, type, concept, period, value and the accept button; the year
        // combo and the read-only periodicity are not in the chain.
        bindEnterNavigation(this.empleadoField.getSearchField(), this.tipoCombo);
        bindEnterNavigation(this.tipoCombo, this.conceptoField.getSearchField());
        bindEnterNavigation(this.conceptoField.getSearchField(), this.periodoCombo);
        bindEnterNavigation(this.periodoCombo, this.valorField);
        bindEnterNavigation(this.valorField, this.getAcceptButton());
        return panel;
    }

    /**
     * Puts the chosen employee's periodicity in the periodicity field and reloads periods only
     * when that periodicity changes, so picking another employee with the same periodicity keeps
     * the current period selection.
     */
    final void onEmpleadoChanged() {
        // Read before the field is overwritten below; it is the only record of the previous
        // periodicity.
        String oldPeriodicidad = StringUtils.trimToNull(this.periodicidadField.getText());
        EmpleadoNominaDto empleado = this.empleadoField.getValue();
        if (empleado == null) {
            this.periodicidadField.setText(null);
            // Clearing the employee reloads only if a periodicity was shown; reloadPeriodos then
            // finds no periodicity and just empties the period combo.
            if (oldPeriodicidad != null) {
                this.reloadPeriodos();
            }
        } else {
            this.periodicidadField.setText(empleado.getPeriodicidad());
            if (oldPeriodicidad == null || (!oldPeriodicidad.equals(empleado.getPeriodicidad()))) {
                this.reloadPeriodos();
            }
        }
    }

    /**
     * Rebuilds the period combo for the current periodicity and year: catalog periods in period
     * order, each paired with its calculation if any, then a trailing Aguinaldo entry, and finally
     * preselects the period after the last calculated one.
     */
    final void reloadPeriodos() {
        String periodicidad = StringUtils.trimToNull(this.periodicidadField.getText());
        int anio = ((Number) this.anioCombo.getSelectedItem()).intValue();
        // Cleared first, so with no periodicity the combo stays empty and no query is made.
        this.periodoCombo.removeAllItems();
        if (periodicidad != null) {
            List<PeriodoNominaDto> periodos = this.catalogoDao.findPeriodosNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.periodicidad", periodicidad),
                                                                                                                       FilterFactory.eq("e.anio", Integer.valueOf(anio))}),
                                                                                  CollectionUtils.toList(new Order[]{Order.asc("e.periodo")}), -1, -1);
            // Si no hay periodos, se buscan en la otra fuente
            if (periodos.size() == 0) {
                periodos = this.dataAccess.findPeriodosNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.periodicidad", periodicidad),
                                                                                                   FilterFactory.eq("e.anio", Integer.valueOf(anio))}),
                                                              CollectionUtils.toList(new Order[]{Order.asc("e.periodo")}), -1, -1);
            }
            // Calculos del año, por periodo
            List<CalculoNominaDto> calculos = this.catalogoDao.findCalculosNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.periodicidad", periodicidad),
                                                                                                                       FilterFactory.eq("e.anio", Integer.valueOf(anio))}),
                                                                                  CollectionUtils.toList(new Order[]{Order.asc("e.periodo")}), -1, -1);
            // Keyed by period number; if two calculations share a period, the later one in the
            // list overwrites the earlier.
            Map<Integer, CalculoNominaDto> calculoMap = new HashMap<Integer, CalculoNominaDto>();
            for (CalculoNominaDto c : calculos) {
                calculoMap.put(c.getPeriodo(), c);
            }
            for (PeriodoNominaDto p : periodos) {
                // Periods without a calculation get a null CalculoNominaDto here.
                PayrollPeriod pp = new PayrollPeriod(calculoMap.get(p.getPeriodo()), p);
                this.periodoCombo.addItem(pp);
            }
            // Aguinaldo
            this.periodoCombo.addItem(new PayrollPeriod(calculoMap.get(60), new NamedObject(60, "Aguinaldo"), null, null));
            // Selecciona el periodo siguiente al último calculado
            int selectIndex = -1;
            // Starts at getItemCount() - 2 to skip the Aguinaldo item. Example: 24 periods plus
            // Aguinaldo give 25 items; if the last calculated period is at index 4, index 5 is
            // selected; if index 23 is calculated, index 24, the Aguinaldo, is selected; with none
            // calculated the index stays -1 and nothing is selected.
            for (int i = this.periodoCombo.getItemCount() - 2; i >= 0; i--) {
                if (((PayrollPeriod) this.periodoCombo.getItemAt(i)).isCalculated()) {
                    selectIndex = i + 1;
                    break;
                }
            }
            this.periodoCombo.setSelectedIndex(selectIndex);
        }
    }

    /**
     * Replaces the concept choices with the list for the selected type and clears the chosen
     * concept, because a concept of the other type no longer fits; the type combo always has an
     * item, so toString is not called on null.
     */
    final void onTipoChanged() {
        String tipo = tipoCombo.getSelectedItem().toString();
        this.conceptoField.getItems().clear();
        if ("Percepcion".equals(tipo)) {
            this.conceptoField.getItems().addAll(percepciones);
        } else {
            this.conceptoField.getItems().addAll(deducciones);
        }
        this.conceptoField.select((ConceptoNominaDto) null);
    }

    /**
     * Builds the form, loads it from incidencia or resets it for a new entry, and returns the
     * result of showDialog.
     */
    public boolean editIncidencia(IncidenciaNominaDto incidencia) {
        this.buildLayout();
        this.incidencia = incidencia;
        if (incidencia != null) {
            // The employee is matched by id; if no employee matches, this loop selects nothing.
            for (EmpleadoNominaDto e : this.empleados) {
                if (e.getId() == incidencia.getEmpleadoId()) {
                    this.empleadoField.select(e);
                    break;
                }
            }
            // Periodicity is taken from the stored incident, not from the employee, and
            // reloadPeriodos below filters on it.
            this.periodicidadField.setText(incidencia.getEmpleadoPeriodicidad());
            this.tipoCombo.setSelectedItem(incidencia.getConceptoTipo());
            // JComboBox fires action events on setSelectedItem, so listeners attached in
            // createContent may run here; the concept list is rebuilt explicitly right after so it
            // matches the incident's type.
            this.conceptoField.getItems().clear();
            List<ConceptoNominaDto> conceptos;
            if ("Percepcion".equals(incidencia.getConceptoTipo())) {
                conceptos = this.percepciones;
            } else {
                conceptos = this.deducciones;
            }
            this.conceptoField.getItems().addAll(conceptos);
            for (ConceptoNominaDto c : conceptos) {
                // Matched by clave, so getClave() must be non-null for every concept in the list.
                if (c.getClave().equals(incidencia.getConcepto())) {
                    this.conceptoField.select(c);
                    break;
                }
            }
            // The year is set before reloadPeriodos so the period query uses the incident's year
            // and periodicity.
            this.anioCombo.setSelectedItem(incidencia.getAnio());
            this.reloadPeriodos();
            int selectIndex = -1;
            // Selects the period whose id equals the stored one; if it is not in the rebuilt list,
            // the index stays -1 and nothing is selected, which onConfirm then rejects.
            for (int i = 0; i < this.periodoCombo.getItemCount(); i++) {
                if (((PayrollPeriod) this.periodoCombo.getItemAt(i)).getNamedPeriod().getId() == incidencia.getPeriodo()) {
                    selectIndex = i;
                    break;
                }
            }
            this.periodoCombo.setSelectedIndex(selectIndex);
            this.valorField.setValue(incidencia.getValor());
        } else {
            this.empleadoField.select((EmpleadoNominaDto) null);
            this.periodicidadField.setText(null);
            this.tipoCombo.setSelectedIndex(0);
            this.conceptoField.select((ConceptoNominaDto) null);
            this.anioCombo.setSelectedItem(PayrollReport.currentYear);
            this.valorField.setValue(NumericUtils.ZERO);
            // Runs after the periodicity is cleared, so for a new incident the period combo ends
            // empty until an employee is chosen.
            this.reloadPeriodos();
        }
        return this.showDialog();
    }

    public IncidenciaNominaDto getIncidencia() {
        return this.incidencia;
    }

    /**
     * Valida la información, lanza una excepción en cualquier caso que no se
     * cumpla la condición y guarda la incidencia
     */
    @Override
    protected void onConfirm() {
        EmpleadoNominaDto empleado = empleadoField.getValue();
        ConceptoNominaDto concepto = conceptoField.getValue();
        Number anio = (Number) this.anioCombo.getSelectedItem();
        PayrollPeriod periodo = (PayrollPeriod) this.periodoCombo.getSelectedItem();
        BigDecimal valor = this.valorField.getValue();
        // The checks run in this order and stop at the first failure; only a value equal to zero
        // is rejected, so negative values pass.
        if (empleado == null) {
            throw new RuntimeException("Seleccione un empleado");
        } else if (concepto == null) {
            throw new RuntimeException("Seleccione un concepto");
        } else if (anio == null) {
            throw new RuntimeException("Seleccione un año");
        } else if (periodo == null) {
            throw new RuntimeException("Seleccione un periodo");
        } else if (valor == null) {
            throw new RuntimeException("Seleccione un valor");
        } else if (NumericUtils.eqZero(valor)) {
            throw new RuntimeException("El valor es cero");
        } else {
            // A new DTO is created only for a new incident; an edited one is overwritten field by
            // field.
            if (this.incidencia == null) {
                this.incidencia = new IncidenciaNominaDto();
            }
            this.incidencia.setEmpleadoId(empleado.getId());
            this.incidencia.setConcepto(concepto.getClave());
            this.incidencia.setConceptoDescripcion(concepto.getDescripcion());
            // Type, description and virtual flag are copied from the chosen concept, not from
            // tipoCombo.
            this.incidencia.setConceptoTipo(concepto.getTipo());
            this.incidencia.setConceptoVirtual(concepto.isVirtual());
            this.incidencia.setAnio(anio.intValue());
            this.incidencia.setPeriodo(periodo.getNamedPeriod().getId());
            this.incidencia.setValor(valor);
            // Si está insertando...
            if (this.incidencia.getId() == 0) {
                // The returned id is stored so the reread below can find the new row by id.
                int incidenciaId = this.recordService.saveIncidenciaNomina(this.incidencia);
                this.incidencia.setId(incidenciaId);
            } else {
                this.recordService.deleteIncidenciaNomina(this.incidencia);
            }
            // Vuelve a leer el registro guardado
            this.incidencia = this.catalogoDao.findIncidenciaNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(this.incidencia.getId()))}));
        }
    }
}
