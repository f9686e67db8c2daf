/*
 * Extends the generic item dialog for education line items with a student selector, a read-only
 * CURP field, a combo of five fixed levels and an RVOE combo. When a student is selected in the
 * combo, loadStudentData looks up the education record for personId and that student's CURP, then
 * fills CURP, level and RVOE from it. fillFromItem restores the saved values instead, detaching
 * the item listener while it selects the student so the lookup cannot overwrite them. After a save
 * in StudentEditorDialog, addStudent and editStudent reload the student from the data source and
 * put it in the combo.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.AppHelpers.NamedObjectMapper;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dialogs2.StudentEditorDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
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

public class StudentLineItemDialog extends ItemDialog implements ItemListener {
    /**
     * Identifier passed to every findIedu lookup and to each StudentEditorDialog this dialog
     * opens.
     */
    int personId;
    List<AlumnoDto> students;
    List<RvoeDto> rvoes;
    /**
     * studentCombo items are NamedObjects wrapping AlumnoDto, levelCombo holds plain Strings, and
     * rvoeCombo holds NamedObjects wrapping RvoeDto, as the casts below require.
     */
    JComboBox studentCombo;
    JTextField curpField;
    JComboBox levelCombo;
    JComboBox rvoeCombo;
    
    public StudentLineItemDialog(final Window parent, final CatalogoCache dataSource, int personId, final List<ImpuestoDto> impuestos, final String tipoComprobante, final List<AlumnoDto> students, final List<RvoeDto> rvoes, boolean navigationEnabled, boolean amountCalculationOnExclusive) {
        super(parent, dataSource, impuestos, tipoComprobante, navigationEnabled, amountCalculationOnExclusive, false);
        this.personId =  personId;
        this.students = students;
        this.rvoes = rvoes;
    }
    
    @Override
    protected void customizePanel(final JPanel panel) {
        studentCombo = GuiUtils.createAutocompletionComboBox();
        curpField = GuiUtils.createTextField();
        levelCombo = GuiUtils.createAutocompletionComboBox();
        rvoeCombo = GuiUtils.createAutocompletionComboBox();
        
        for(final AlumnoDto dto:this.students) {
            studentCombo.addItem(NamedObjectMapper.studentToNamedObject(dto));
        }
        // These strings are matched against stored getNivelEducativo values through
        // setSelectedItem, so stored text must equal one of them to be selected.
        levelCombo.addItem("Preescolar");
        levelCombo.addItem("Primaria");
        levelCombo.addItem("Secundaria");
        levelCombo.addItem("Profesional técnico");
        levelCombo.addItem("Bachillerato o su equivalente");
        for(final RvoeDto dto:rvoes) {
            rvoeCombo.addItem(NamedObjectMapper.rvoeToNamedObject(dto));
        }
        
        // Clearing the automatic first-item selection means the user's first real choice fires a
        // SELECTED event.
        studentCombo.setSelectedIndex(-1);
        levelCombo.setSelectedIndex(-1);
        rvoeCombo.setSelectedIndex(-1);
        
        final JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[]5[]"));
        buttonPanel.add(GuiUtils.createButton(new AddEntryAction(this)));
        buttonPanel.add(GuiUtils.createButton(new EditStudentAction(this)));
        panel.add(GuiUtils.createSimpleLabel("Alumno"), "r");
        panel.add(studentCombo, "span 3, growx");
        panel.add(buttonPanel, "span, left, wrap");
        
        panel.add(GuiUtils.createSimpleLabel("CURP"), "r");
        // Display-only: filled from the selected student or from the saved item, never typed.
        panel.add(GuiUtils.setReadOnly(curpField), "span 2, w 150!, wrap");
        
        panel.add(GuiUtils.createSimpleLabel("Nivel"), "r");
        panel.add(levelCombo, "span 2, growx, wrap");
        
        panel.add(GuiUtils.createSimpleLabel("Clave RVOE"), "r");
        panel.add(rvoeCombo, "span 3, growx, wrap");
        
        // Registered only after items and initial selections are set, so building the panel never
        // runs loadStudentData.
        studentCombo.addItemListener(this);
    }
    
    @Override
    public void itemStateChanged(final ItemEvent event) {
        // Only SELECTED events trigger the lookup. The DESELECTED event that comes with switching
        // students is ignored.
        if (1 == event.getStateChange()) {
            this.loadStudentData();
        }
    }
    
    // Fills CURP, level and RVOE from the data stored for the selected student
    private void loadStudentData() {
        if (studentCombo.getSelectedItem() != null) {
            final AlumnoDto dto = this.getSelectedStudent();
            // findIedu can return null when no education record exists for this person and CURP,
            // and that case clears level and RVOE below.
            final IeduDto dto2 = this.dataSource.getParametros().findIedu(personId, dto.getCurp());
            curpField.setText(dto.getCurp());
            if (dto2 != null) {
                levelCombo.setSelectedItem(dto2.getNivelEducativo());
                // i stays -1 when no RVOE clave equals the record's RVOE, which leaves the RVOE
                // combo with no selection.
                int i = -1;
                for (int j = 0; j < rvoeCombo.getItemCount(); ++j) {
                    if (((RvoeDto)((NamedObject)rvoeCombo.getItemAt(j)).getObject()).getClave().equals(dto2.getRvoe())) {
                        i = j;
                        break;
                    }
                }
                rvoeCombo.setSelectedIndex(i);
            }
            else {
                levelCombo.setSelectedItem(null);
                rvoeCombo.setSelectedItem(null);
            }
        }
    }
    
    public AlumnoDto getSelectedStudent() {
        // Requires a selected student: with none, the cast target is null and this throws
        // NullPointerException.
        return (AlumnoDto)((NamedObject)studentCombo.getSelectedItem()).getObject();
    }
    
    public String getSelectedLevel() {
        return (String)levelCombo.getSelectedItem();
    }
    
    public RvoeDto getSelectedRvoe() {
        final NamedObject selectedItem = (NamedObject)rvoeCombo.getSelectedItem();
        // Unlike the student getter, this returns null when no RVOE is chosen.
        return (selectedItem != null) ? ((RvoeDto)selectedItem.getObject()) : null;
    }
    
    @Override
    public boolean fillFromItem(final PartidaIngresoDto dto, final boolean editable) {
        this.clearFields();
        // A null dto, or one without education data, only gets clearFields before it is handed to
        // the base class.
        if (dto != null && dto.getIeduDto() != null) {
            // Select the stored student without triggering the lookup listener
            studentCombo.removeItemListener(this);
            for(int i = 0; i < studentCombo.getItemCount(); i++){
                // Students are matched by name (getNombre against the saved alumno), not by id.
                // The first match wins, and with no match the student combo stays as clearFields
                // left it.
                if(StringUtils.equals(((AlumnoDto)((NamedObject)studentCombo.getItemAt(i)).getObject()).getNombre(), dto.getIeduDto().getAlumno())) {
                    studentCombo.setSelectedIndex(i);
                    break;
                }
            }
            studentCombo.addItemListener(this);
            
            // CURP, level and RVOE are taken from the saved item rather than the current student
            // record, so the line item keeps its stored values.
            curpField.setText(dto.getIeduDto().getCurp());
            levelCombo.setSelectedItem(dto.getIeduDto().getNivelEducativo());
            for(int i = 0; i < rvoeCombo.getItemCount(); i++){
                if(StringUtils.equals(((RvoeDto)((NamedObject)rvoeCombo.getItemAt(i)).getObject()).getClave(), dto.getIeduDto().getRvoe())) {
                    rvoeCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        return super.fillFromItem(dto, editable);
    }
    
    @Override
    public void validateFields() {
        // Only the student is required at this level. Level and RVOE may be empty when the base
        // checks run.
        if (studentCombo.getSelectedItem() == null) {
            throw new RuntimeException("El alumno es requerido");
        }
        super.validateFields();
    }
    
    final void addStudent() {
        final StudentEditorDialog studentModificationDialog = new StudentEditorDialog(this, this.dataSource.getConfigStore(), this.personId);
        studentModificationDialog.setHeaderTitle("Agregar Alumno");
        // Passing null opens the editor without existing data. Only a true result leads to reading
        // getSavedStudentId, and on false the combo is unchanged.
        if (studentModificationDialog.showEditor((AlumnoDto)null)) {
            final int intValue = studentModificationDialog.getSavedStudentId();
            final AlumnoDto dto = this.dataSource.getParametros().getAlumno(intValue);
            studentCombo.addItem(NamedObjectMapper.studentToNamedObject(dto));
            // The new entry is appended and then selected. With the listener attached, this fires
            // loadStudentData for the new student.
            studentCombo.setSelectedIndex(studentCombo.getItemCount() - 1);
        }
    }
    
    final void editStudent() {
        // Needs a selected student, because getSelectedStudent throws NullPointerException when
        // there is none.
        final AlumnoDto dto = this.getSelectedStudent();
        final int selectedIndex = studentCombo.getSelectedIndex();
        final StudentEditorDialog studentModificationDialog = new StudentEditorDialog(this, this.dataSource.getConfigStore(), this.personId);
        studentModificationDialog.setHeaderTitle("Modificar Alumno");
        if (studentModificationDialog.showEditor(dto)) {
            // Reloads the student by id after the save, then swaps the entry at the same index so
            // the order of the list is kept.
            final AlumnoDto dto2 = this.dataSource.getParametros().getAlumno(dto.getId());
            studentCombo.removeItemAt(selectedIndex);
            studentCombo.insertItemAt(NamedObjectMapper.studentToNamedObject(dto2), selectedIndex);
            // Selecting the freshly inserted object fires a selection event, so loadStudentData
            // refreshes CURP, level and RVOE from the saved data.
            studentCombo.setSelectedIndex(selectedIndex);
        }
    }
}
