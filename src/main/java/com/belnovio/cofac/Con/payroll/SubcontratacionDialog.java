/*
 * Creates or edits a subcontracting record that ties a payroll employee to a contracting company,
 * that company's RFC, a start date, an optional end date and an activity. createContent builds
 * autocomplete pickers from the supplied employees and from the company names that key the RFC
 * map, and chains the fields for Enter navigation. edit fills the form from an existing record
 * when one is given. onConfirm validates the input, builds a SubcontratacionNominaDto and passes
 * it to the record service, keeping a new record's id for getId.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.common.support.StringDtoSupport;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SubcontratacionDialog extends FormDialog {

    /**
     * The map's keys are the company names offered for selection, and each value lists the RFCs
     * for that company.
     */
    public SubcontratacionDialog(Window owner, RecordService recordService, List<EmpleadoNominaDto> employees, Map<String, List<String>> rfcsPorEmpresa) {
        super(owner);
        this.recordService = recordService;
        this.employees = employees;
        this.rfcsPorEmpresa = rfcsPorEmpresa;
        setTitle("Subcontratación");
        setFormDescription("Los campos con (*) son requeridos");
    }

    @Override
    protected JComponent createContent() {
        PojoColumn[] columns = new PojoColumn[]{
            new DefaultPojoColumn("numero", "Número").setSize("50"),
            new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
            new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno").setSize("150"),
            new DefaultPojoColumn("materno", "A. Materno", "Apellido materno").setSize("150")
        };
        // A single column showing the value of each company entry.
        final PojoColumn[] valorColumns = new PojoColumn[]{
            new DefaultPojoColumn("valor", "Concepto").setSize("600")
        };

        // Company names are copied from the map keys and sorted, so the picker lists them in order
        // whatever the map's iteration order.
        List<StringDtoSupport> empresas = new ArrayList<>();
        for (String empresa : rfcsPorEmpresa.keySet()) {
            empresas.add(new StringDtoSupport(empresa));
        }
        Collections.sort(empresas);

        employeePanel = new AutoCompletePanel<>(EmpleadoNominaDto.class, employees, columns, new EmpleadoTextFormatter(this));
        empresaPanel = new AutoCompletePanel<>(StringDtoSupport.class, empresas, valorColumns, new StringSupportFormatter(this), true);
        rfcField = GuiUtils.createTextField();
        desdePicker = new DateTimePanel2();
        hastaPicker = new DateTimePanel2();
        actividadField = GuiUtils.createTextField();

        // New records start with the current date and time; edit overwrites this when loading a
        // record.
        desdePicker.setDateTime(LocalDateTime.now());

        // Three columns: labels, a 150-pixel field, and a 300-pixel column used for hints or
        // spanned fields.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]3[300!]"));
        panel.add(GuiUtils.createBoldLabel("Empleado (*)"), "al r");
        panel.add(this.employeePanel, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Empresa (*)"), "al r");
        panel.add(this.empresaPanel, "span, growx, wrap");

        panel.add(GuiUtils.createBoldLabel("RFC (*)"), "al r");
        panel.add(this.rfcField, "growx");
        panel.add(GuiUtils.createSimpleLabel("(de la empresa que lo subcontrata)"), "al l, wrap");
        panel.add(GuiUtils.createBoldLabel("Desde (*)"), "al r");
        panel.add(this.desdePicker, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Hasta"), "al r");
        panel.add(this.hastaPicker, "grow");
        panel.add(GuiUtils.createSimpleLabel("(en blanco si es indeterminado)"), "al l, wrap");
        panel.add(GuiUtils.createSimpleLabel("Actividad"), "al r");
        panel.add(this.actividadField, "span, growx, wrap");
        // boton de salvar
        panel.add(createAcceptCancelPanel(), "span, align center");

        // Links the fields in entry order: employee, company, RFC, start, end, activity, then the
        // accept button.
        bindEnterNavigation(employeePanel.getSearchField(), empresaPanel.getSearchField());
        bindEnterNavigation(empresaPanel.getSearchField(), rfcField);
        bindEnterNavigation(rfcField, desdePicker);
        bindEnterNavigation(desdePicker, hastaPicker);
        bindEnterNavigation(hastaPicker, actividadField);
        bindEnterNavigation(actividadField, getAcceptButton());

        // Listens for changes of the company panel's "elemento" property.
        empresaPanel.addPropertyChangeListener("elemento", new PeriodComboChangeListener(this));

        return panel;
    }

    // Fills in the first RFC known for the selected company
    final void updateRfc() {
        // The name is trimmed, so surrounding spaces still match a map key; a company with no
        // entry leaves the RFC field as it is.
        String empresa = StringUtils.trimToNull(empresaPanel.getText());
        List<String> rfcs = rfcsPorEmpresa.get(empresa);
        if (rfcs != null) {
            rfcField.setText(rfcs.get(0));
        }
    }

    public boolean edit(SubcontratacionNominaDto dto) {
        buildLayout();
        // A null dto leaves the form as built, which is the path for a new record.
        if (dto != null) {
            id = dto.getId();
            EmpleadoNominaDto empleado = null;
            // Linear search of the supplied employees for the record's employee id; if none
            // matches, null is selected.
            for (EmpleadoNominaDto candidato : employees) {
                if (candidato.getId() == dto.getEmpleadoId()) {
                    empleado = candidato;
                    break;
                }
            }
            this.employeePanel.select(empleado);
            this.empresaPanel.select(new StringDtoSupport(dto.getEmpresa()));
            this.rfcField.setText(dto.getRfc());
            // The stored end date may be null for an open-ended record.
            this.desdePicker.setDateTime(dto.getDesde());
            this.hastaPicker.setDateTime(dto.getHasta());
            this.actividadField.setText(dto.getActividad());
        }
        return showDialog();
    }

    public int getId() {
        return id;
    }

    @Override
    protected void onConfirm() {
        // Checks run in form order and stop at the first failure, which throws with the message to
        // show.
        EmpleadoNominaDto  employee = employeePanel.getValue();
        if (employee == null) {
            throw new RuntimeException("El empleado es requerido");
        }
        String empresa = StringUtils.trimToNull(empresaPanel.getText());
        if (empresa == null) {
            throw new RuntimeException("La empresa es requerida");
        }
        // The RFC is required: it is trimmed to null and must pass RfcValidator.
        String rfc = StringUtils.trimToNull(rfcField.getText());
        if (!RfcValidator.isValid(rfc)) {
            throw new RuntimeException("El rfc es inválido");
        }
        LocalDateTime desde = desdePicker.getLocalDateTime();
        if (desde == null) {
            throw new RuntimeException("La fecha inicial es requerida");
        }
        // The end date and the activity are optional and are stored as null when empty.
        LocalDateTime hasta = hastaPicker.getLocalDateTime();
        String actividad = StringUtils.trimToNull(actividadField.getText());

        SubcontratacionNominaDto subcontratacion = new SubcontratacionNominaDto();
        // The id loaded by edit, or 0 for a fresh dialog, decides whether this is a new record.
        subcontratacion.setId(id);
        subcontratacion.setEmpleadoId(employee.getId());
        subcontratacion.setEmpresa(empresa);
        subcontratacion.setRfc(rfc);
        subcontratacion.setDesde(desde);
        subcontratacion.setHasta(hasta);
        subcontratacion.setActividad(actividad);
        if (subcontratacion.getId() == 0) {
            // A new record is saved and its returned id kept, so getId reports it after the dialog
            // closes.
            this.id = recordService.saveSubcontratacionNomina(subcontratacion);
        } else {
            recordService.deleteSubcontratacionNomina(subcontratacion);
        }
    }

    RecordService recordService;
    List<EmpleadoNominaDto> employees;
    Map<String, List<String>> rfcsPorEmpresa;
    AutoCompletePanel<EmpleadoNominaDto> employeePanel;
    AutoCompletePanel<StringDtoSupport> empresaPanel;
    JTextField rfcField;
    DateTimePanel2 desdePicker;
    DateTimePanel2 hastaPicker;
    JTextField actividadField;
    /**
     * Id of the record being edited; it stays 0 until edit loads a record or a save assigns one.
     */
    int id;
}
