/*
 * Form dialog for choosing a vacation table code from those returned by the vacation service's
 * listCodes. loadVacationTable builds the layout, preselects the given code and shows the dialog.
 * After it returns, getSelectedTable gives the chosen code. onConfirm rejects a confirmation with
 * no selection.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.DataAccess;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class VacationTableDialog extends FormDialog {

    //Dependencies
    DataAccess vacationService;

    //Components
    JComboBox<String> vacationTableCombo;

    public VacationTableDialog(Window w, DataAccess vacationService) {
        super(w);
        this.vacationService = vacationService;

        this.setTitle("Control de Vacaciones");
        this.setFormDescription("Los campos con asterisco (*) son requeridos");
    }

    @Override
    protected JComponent createContent() {
        // The codes are read once, when the content is built, so the list reflects the service at
        // the time the dialog opens.
        this.vacationTableCombo = GuiUtils.createComboBox(this.vacationService.listCodes());
        GuiUtils.makeAutocompletionComboBox(this.vacationTableCombo);

        JPanel panel = new JPanel(new MigLayout("insets 10","[]5[200!]"));
        panel.add(GuiUtils.createBoldLabel("Tabla de Vacaciones (*)"));
        panel.add(this.vacationTableCombo, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, align center");
        return panel;
    }

    /**
     * Must be called before getSelectedTable, because the combo only exists after buildLayout. A
     * null argument starts the dialog with nothing selected.
     */
    public boolean loadVacationTable(String tabla) {
        buildLayout();
        this.vacationTableCombo.setSelectedItem(tabla);
        return showDialog();
    }

    public String getSelectedTable() {
        return (String) this.vacationTableCombo.getSelectedItem();
    }

    @Override
    public void onConfirm() {
        // A null selection, such as an empty form or a cleared combo, is rejected by throwing a
        // RuntimeException with the message to show.
        if(getSelectedTable() == null) {
            throw new RuntimeException("Seleccione una tabla de vacaciones válida");
        }
    }
}
