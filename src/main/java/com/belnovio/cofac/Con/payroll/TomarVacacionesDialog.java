/*
 * Schedules when an employee's vacation is taken: a date, a type chosen from or typed into a list,
 * and whether dates are assigned sequentially or fixed. A listener built from this dialog is
 * registered on the date picker's "date" property. open resets the form and applies the
 * type-control state once before showing. Confirming with no date asks whether to remove the
 * scheduled date.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.time.LocalDate;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TomarVacacionesDialog extends FormDialog {

    public TomarVacacionesDialog(final Window parent, final List<String> tipos) {
        super(parent);
        this.tipos = tipos;
        this.setTitle("Tomar Vacaciones");
        this.setFormTitle("Tomar Vacaciones");
        this.setFormDescription("Programar vacaciones para tomarse");
    }

    @Override
    protected JComponent createContent() {
        this.fechaPicker = new DatePickerField();
        // The combo is editable, so a type that is not in the supplied list can be typed in.
        this.tipoCombo = GuiUtils.createEditableAutocompletableComboBox();
        this.tipoGroup = new ButtonGroup();
        this.secuencialRadio = GuiUtils.createRadioButton("Asignación de Fecha Secuencial");
        this.fijaRadio = GuiUtils.createRadioButton("Asignación de Fecha Fija");

        // Grouped so that only one assignment mode can be selected at a time.
        this.tipoGroup.add(this.secuencialRadio);
        this.tipoGroup.add(this.fijaRadio);

        for (String tipo : tipos) {
            this.tipoCombo.addItem(tipo);
        }

        final JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[150!]"));
        panel.add(GuiUtils.createSimpleLabel("Fecha para Tomarlas"));
        panel.add(this.fechaPicker, "growx");
        panel.add(GuiUtils.createSimpleLabel("Tipo para Tomarlas"));
        panel.add(this.tipoCombo, "growx, wrap 15");
        panel.add(this.secuencialRadio, "span");
        panel.add(this.fijaRadio, "span, wrap 15");

        panel.add(this.createAcceptCancelPanel(), "span, align center");

        this.fechaPicker.addPropertyChangeListener("date", new ChangeForwarder(this));

        return panel;
    }

    // The type controls are only usable once a date is chosen
    final void updateTipoState() {
        if (this.fechaPicker.getLocalDate() == null) {
            // Clearing the selection makes getTipo return null while no date is set.
            this.tipoCombo.setSelectedIndex(-1);
            this.tipoCombo.setEnabled(false);
            this.secuencialRadio.setEnabled(false);
            this.fijaRadio.setEnabled(false);
        } else {
            // With a date set, the first type is preselected; an empty list leaves no selection at
            // index -1.
            this.tipoCombo.setSelectedIndex(this.tipoCombo.getItemCount() > 0 ? 0 : -1);
            this.tipoCombo.setEnabled(true);
            this.secuencialRadio.setEnabled(true);
            this.fijaRadio.setEnabled(true);
        }
    }

    public boolean open() {
        this.buildLayout();
        // Sequential is the default mode, and clearing the date disables the type controls through
        // updateTipoState.
        this.secuencialRadio.setSelected(true);
        this.fechaPicker.setLocalDate(null);
        this.updateTipoState();
        return this.showDialog();
    }

    public LocalDate getFecha() {
        return this.fechaPicker.getLocalDate();
    }

    public String getTipo() {
        // A blank entry or no selection gives null; because the combo is editable, the result may
        // be typed text.
        return StringUtils.trimToNull((String) this.tipoCombo.getSelectedItem());
    }

    public boolean isSecuencial() {
        return this.secuencialRadio.isSelected();
    }

    @Override
    public void onConfirm() {
        final LocalDate fecha = this.getFecha();
        // An empty date is allowed but treated as removing the scheduled date, so it needs
        // explicit confirmation.
        if (fecha == null) {
            String message = "¿Desea eliminar la fecha para tomar las vacaciones?";
            int choice = JOptionPane.showConfirmDialog(this, message, "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            // OK_OPTION has the same value as YES_OPTION, so OK lets the dialog close. Cancel, or
            // closing the prompt, sets keep-open instead.
            if (choice != JOptionPane.YES_OPTION) {
                this.setKeepOpen(true);
            }
        }
    }
    JComboBox tipoCombo;
    DatePickerField fechaPicker;
    ButtonGroup tipoGroup;
    JRadioButton secuencialRadio;
    JRadioButton fijaRadio;
    List<String> tipos;
}
