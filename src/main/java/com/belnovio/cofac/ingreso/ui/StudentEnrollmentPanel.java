/*
 * Item editor that adds student, CURP, educational level and RVOE fields on top of ItemEditorPanel
 * and stores them as an IeduDto on the collected partida. Choosing a student fills the CURP and
 * looks up stored IEDU data for that school and CURP to prefill the level and RVOE. loadItem
 * restores a saved partida without triggering that lookup. onConfirm requires all three selections
 * before delegating to the superclass. selectTercero and focusFirstEmpty open AlumnoDialog to
 * create or edit a student, then refresh the student combo from the config service.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.dialogs.AlumnoDialog;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class StudentEnrollmentPanel extends ItemEditorPanel implements ItemListener {
    /**
     * Passed to the IEDU lookup and to AlumnoDialog, so both are scoped to this school.
     */
    int schoolId;
    /**
     * Read in decorateLayout to fill studentCombo; later additions go straight into the combo, not
     * this list.
     */
    List<AlumnoDto> students;
    /**
     * Read in decorateLayout to fill rvoeCombo; items wrap RvoeDto inside NamedObject, and every
     * lookup unwraps them that way.
     */
    List<RvoeDto> rvoes;
    JComboBox studentCombo;
    JTextField curpField;
    JComboBox levelCombo;
    JComboBox rvoeCombo;

    public StudentEnrollmentPanel(Window parent, CatalogCache catalog, int schoolId, List<PersonaDto> ciecs, List<ImpuestoDto> taxes, String currency, List<AlumnoDto> students, List<RvoeDto> rvoes, boolean necesitaAduana, boolean necesitaCuenta) {
        super(parent, catalog, ciecs, taxes, currency, necesitaAduana, necesitaCuenta, false);
        this.schoolId = schoolId;
        this.students = students;
        this.rvoes = rvoes;
    }

    @Override
    protected void decorateLayout(JPanel panel) {
        studentCombo = GuiUtils.createAutocompletionComboBox();
        curpField = GuiUtils.createTextField();
        levelCombo = GuiUtils.createAutocompletionComboBox();
        rvoeCombo = GuiUtils.createAutocompletionComboBox();

        for (AlumnoDto alumno : students) {
            studentCombo.addItem(NamedObjectFactory.alumnoNamedObject(alumno));
        }

        levelCombo.addItem("Preescolar");
        levelCombo.addItem("Primaria");
        levelCombo.addItem("Secundaria");
        levelCombo.addItem("Profesional t\u00e9cnico");
        levelCombo.addItem("Bachillerato o su equivalente");

        for (RvoeDto rvoe : rvoes) {
            rvoeCombo.addItem(NamedObjectFactory.rvoeNamedObject(rvoe));
        }

        // Clears any default selection so no student, level or RVOE is preselected. This runs
        // before the item listener is attached, so it triggers no lookup.
        studentCombo.setSelectedIndex(-1);
        levelCombo.setSelectedIndex(-1);
        rvoeCombo.setSelectedIndex(-1);

        JPanel p1 = new JPanel(new MigLayout("insets 0", "[]5[]"));
        p1.add(GuiUtils.createButton(new AddAlumnoAction(this)));
        p1.add(GuiUtils.createButton(new EditAlumnoAction(this)));

        panel.add(GuiUtils.createSimpleLabel("Alumno"), "r");
        panel.add(studentCombo, "span 3, growx");
        panel.add(p1, "span, left, wrap");

        panel.add(GuiUtils.createSimpleLabel("CURP"), "r");
        panel.add(GuiUtils.setReadOnly(curpField), "span 2, w 150!, wrap");

        panel.add(GuiUtils.createSimpleLabel("Nivel"), "r");
        panel.add(levelCombo, "span 2, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Clave RVOE"), "r");
        panel.add(rvoeCombo, "span 3, growx, wrap");

        // Attached last so filling and clearing the combos above fires no onTerceroToggled.
        studentCombo.addItemListener(this);
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // JComboBox also fires DESELECTED for the previous item; only the new selection triggers
        // the lookup.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            onTerceroToggled();
        }
    }

    private void onTerceroToggled() {
        if (studentCombo.getSelectedItem() != null) {
            AlumnoDto student = refreshTerceroDetails();
            // Stored IEDU data is looked up by school and the selected student's CURP.
            IeduDto iedu = catalog.getConfigService().findIeduPorClave(schoolId, student.getCurp());
            curpField.setText(student.getCurp());
            if (iedu != null) {
                // Existe un datos similares que podemos cargar
                levelCombo.setSelectedItem(iedu.getNivelEducativo());
                // Finds the RVOE whose clave equals the stored one. With no match the index stays
                // -1, which clears the selection.
                int rvoeIdx = -1;
                for (int i = 0; i < rvoeCombo.getItemCount(); i++) {
                    RvoeDto rvoe = (RvoeDto) ((NamedObject) rvoeCombo.getItemAt(i)).getObject();
                    if (rvoe.getClave().equals(iedu.getRvoe())) {
                        rvoeIdx = i;
                        break;
                    }
                }
                rvoeCombo.setSelectedIndex(rvoeIdx);
            } else {
                // With no stored data, level and RVOE are cleared so values from the previous
                // student do not carry over.
                levelCombo.setSelectedItem(null);
                rvoeCombo.setSelectedItem(null);
            }
        }
    }

    @Override
    public PartidaIngresoDto collectItem(PartidaIngresoDto source) {
        // Both casts assume a student and an RVOE are selected; onConfirm rejects either being
        // empty.
        AlumnoDto student = refreshTerceroDetails();
        RvoeDto rvoe = (RvoeDto) ((NamedObject) rvoeCombo.getSelectedItem()).getObject();

        PartidaIngresoDto dto = super.collectItem(source);
        // A fresh IeduDto is built each time, keeping dto.getIeduId() as its id so an existing
        // record stays linked.
        dto.setIeduDto(new IeduDto());
        dto.getIeduDto().setId(dto.getIeduId());
        // The name joins nombre, paterno and materno with spaces, e.g. "Nombre Paterno Materno"; a
        // blank materno gives "Nombre Paterno" with no trailing space.
        if (StringUtils.isNotBlank(student.getMaterno())) {
            dto.getIeduDto().setAlumno(String.format("%s %s %s", student.getNombre(), student.getPaterno(), student.getMaterno()));
        } else {
            dto.getIeduDto().setAlumno(String.format("%s %s", student.getNombre(), student.getPaterno()));
        }
        dto.getIeduDto().setCurp(student.getCurp());
        dto.getIeduDto().setNivelEducativo((String) levelCombo.getSelectedItem());
        dto.getIeduDto().setRvoe(rvoe.getClave());
        dto.getIeduDto().setRfcPago(null);
        return dto;
    }

    private AlumnoDto refreshTerceroDetails() {
        return (AlumnoDto) ((NamedObject) studentCombo.getSelectedItem()).getObject();
    }

    @Override
    public boolean loadItem(PartidaIngresoDto dto, boolean necesitaAduana) {
        buildLayout();
        if (dto != null && dto.getIeduDto() != null) {
            // The listener is detached while the saved student is selected, so the lookup does not
            // overwrite the saved level and RVOE. It is re-attached afterwards.
            studentCombo.removeItemListener(this);
            // Matches by CURP; if no student matches, the combo keeps its current selection.
            for (int i = 0; i < studentCombo.getItemCount(); i++) {
                AlumnoDto student = (AlumnoDto) ((NamedObject)studentCombo.getItemAt(i)).getObject();
                if (StringUtils.equals(student.getCurp(), dto.getIeduDto().getCurp())) {
                    studentCombo.setSelectedIndex(i);
                    break;
                }
            }
            studentCombo.addItemListener(this);
            curpField.setText(dto.getIeduDto().getCurp());
            levelCombo.setSelectedItem(dto.getIeduDto().getNivelEducativo());
            for (int i = 0; i < rvoeCombo.getItemCount(); i++) {
                RvoeDto rvoe = (RvoeDto) ((NamedObject) rvoeCombo.getItemAt(i)).getObject();
                if (StringUtils.equals(rvoe.getClave(), dto.getIeduDto().getRvoe())) {
                    rvoeCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        // The superclass loads the common fields after these are set and decides the return value.
        return super.loadItem(dto, necesitaAduana);
    }

    @Override
    public void onConfirm() {
        // Checks run in field order, so only the first missing selection is reported.
        if (studentCombo.getSelectedItem() == null) {
            throw new RuntimeException("El alumno es requerido");
        }
        if (levelCombo.getSelectedItem() == null) {
            throw new RuntimeException("El nivel educativo es requerido");
        }
        if (rvoeCombo.getSelectedItem() == null) {
            throw new RuntimeException("la clave RVOE es requerida");
        }
        super.onConfirm();
    }

    /**
     * Opens AlumnoDialog for a new student, re-reads it by the returned id, then appends and
     * selects it. That selection fires the item listener, which fills the CURP and any stored
     * data.
     */
    final void selectTercero() {
        AlumnoDialog dialog = new AlumnoDialog(this, catalog.getLookupService(), schoolId);
        dialog.setFormTitle("Agregar Alumno");
        if (dialog.loadAlumno((AlumnoDto) null)) {
            int studentId = dialog.getAlumnoId();
            AlumnoDto student = catalog.getConfigService().findAlumno(studentId);
            studentCombo.addItem(NamedObjectFactory.alumnoNamedObject(student));
            studentCombo.setSelectedIndex(studentCombo.getItemCount() - 1);
        }
    }

    final void focusFirstEmpty() {
        // Requires a selected student; the cast fails when the combo is empty.
        AlumnoDto student = refreshTerceroDetails();
        int index = studentCombo.getSelectedIndex();
        AlumnoDialog alumnoDialog = new AlumnoDialog(this, catalog.getLookupService(), schoolId);
        alumnoDialog.setFormTitle("Modificar Alumno");
        if (alumnoDialog.loadAlumno(student)) {
            // Re-reads the edited student and replaces the combo item at the same index, so the
            // list order is preserved.
            AlumnoDto updtStudent = catalog.getConfigService().findAlumno(student.getId());
            studentCombo.removeItemAt(index);
            studentCombo.insertItemAt(NamedObjectFactory.alumnoNamedObject(updtStudent), index);
            studentCombo.setSelectedIndex(index);
        }
    }
}
