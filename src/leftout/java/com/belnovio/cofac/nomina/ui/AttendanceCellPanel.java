/*
 * One day's cell in the attendance editor, made of a combo with the attendance type and a checkbox
 * that marks the cell as selected. Type changes are passed to the owning AttendanceEditorPanel. A
 * checkbox click keeps that employee's EmployeeDayOffToggle checkbox in step with the employee's
 * day cells, which are found through the editor's shared maps.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

final class AttendanceCellPanel extends JPanel 
        implements ActionListener, ItemListener {
        
        /**
         * The attendance record this cell edits. Its type chooses the initial combo item and the
         * foreground colour.
         */
        AsistenciaDto attendance;
        JComboBox typeCombo;
        JCheckBox selectedCheckBox;
        
        final AttendanceEditorPanel screen;
        
        public AttendanceCellPanel(
            AttendanceEditorPanel screen, 
            AsistenciaDto attendance,
            ForegroundCellRenderer cellRenderer, 
            boolean editable) {        
            super();
            this.screen = screen;
            this.attendance = attendance;
            this.typeCombo = GuiUtils.createComboBox();
            this.selectedCheckBox = GuiUtils.createCheckBox("");
            this.typeCombo.addItem("AT");
            this.typeCombo.addItem("DE");
            this.typeCombo.addItem("FA");
            this.typeCombo.addItem("IR");
            this.typeCombo.addItem("IE");
            this.typeCombo.addItem("IM");
            this.typeCombo.addItem("IL");
            this.typeCombo.addItem("PP");
            this.typeCombo.addItem("VP");
            this.typeCombo.addItem("PG");
            this.typeCombo.addItem("FG");
            this.typeCombo.addItem("PS");
            this.typeCombo.setSelectedItem(attendance.getTipo());
            // The listener is added only after the initial selection is set, so building the cell
            // does not call updateAttendanceType.
            this.typeCombo.addItemListener(this);
            this.typeCombo.setRenderer(cellRenderer);
            // The colour is looked up by the record's type in the editor's colorByType map.
            this.typeCombo.setForeground(screen.colorByType.get(attendance.getTipo()));
            this.selectedCheckBox.addActionListener(this);
            // There are no insets and the gap is 2 pixels. Both components get fixed widths of 40
            // and 18, so every cell has the same size.
            this.setLayout(new MigLayout("insets 0", "[]2[]"));
            this.add(typeCombo, "w 40!");
            this.add(this.selectedCheckBox, "w 18!");
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Only the SELECTED half of a selection change is handled, so switching items runs one
            // update instead of one for the old item and one for the new item.
            if ( e.getStateChange() == ItemEvent.SELECTED ) {
                this.screen.updateAttendanceType(this);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The checkbox itself is the key into the editor's map that gives the employee this
            // cell belongs to.
            Integer employeeId = this.screen.checkBoxEmployeeIds.get(this.selectedCheckBox);
            List<AttendanceCellPanel> cells = this.screen.dayCellsByEmployee.get(employeeId);
            // The employee counts as fully selected only if every day cell is checked. With seven
            // cells and one of them unchecked, the loop breaks and the result is false. An empty
            // list leaves it true.
            boolean selected = true;
            for ( AttendanceCellPanel cell : cells ) {
                if ( ! cell.selectedCheckBox.isSelected() ) {
                    selected = false;
                    break;
                }
            }
            for ( EmployeeDayOffToggle toggle : this.screen.employees ) {
                if ( toggle.employee.getId() == employeeId ) {
                    // The toggle is set only when its state differs. setSelected fires no
                    // ActionEvent, so the toggle's own handler does not run and does not overwrite
                    // all the cells.
                    if ( toggle.checkBox.isSelected() != selected ) {
                        toggle.checkBox.setSelected(selected);
                    }
                    break;
                }
            }
        }
        
    }
