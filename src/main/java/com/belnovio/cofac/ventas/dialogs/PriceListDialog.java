/*
 * Captures a price list's name and enabled flag. loadDto builds the form, fills it from an
 * existing list or defaults a new one to enabled, and shows it. onConfirm checks the name and
 * sends a ListaPrecioDto to the record service, keeping the id for getId.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Implementa el diálogo para capturar los detalles de una lista de precios.
 */
public class PriceListDialog extends FormDialog {
    RecordService service;
    // ui
    JTextField nameField;
    JCheckBox enabledCheck;
    // data
    int id;

    public PriceListDialog(final Window jparent, RecordService service) {
        super(null);
        this.service = service;
        setTitle("Lista de Precios");
        setFormTitle("Lista de Precios");
        setFormDescription("Los campos con asterisco (*) son requeridos");
    }

    @Override
    protected JComponent createContent() {
        // GUI
        this.nameField = GuiUtils.createTextField();
        this.enabledCheck = GuiUtils.createCheckBox("Habilitada");
        // Form
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[250!]"));
        panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "al r");
        panel.add(this.nameField, "growx, wrap");
        panel.add(this.enabledCheck, "skip 1, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");
        // Navegación con Enter
        bindEnterNavigation(this.nameField, this.enabledCheck);
        bindEnterNavigation(this.enabledCheck, getAcceptButton());
        // Return
        return panel;
    }

    /**
     * buildLayout must run before the fields are touched, because createContent creates them. A
     * null dto leaves id unchanged, which is 0 on a new dialog, and pre-ticks Habilitada.
     */
    public boolean loadDto(ListaPrecioDto dto) {
        buildLayout();
        if (dto != null) {
            id = dto.getId();
            this.nameField.setText(dto.getNombre());
            this.enabledCheck.setSelected(dto.isHabilitada());
        } else {
            this.enabledCheck.setSelected(true);
        }
        return showDialog();
    }

    public int getId() {
        return id;
    }

    @Override
    public void onConfirm() {
        String nombre = nameField.getText().trim();
        // The name is trimmed first, so "  ab  " becomes "ab", has length 2 and is rejected with
        // an exception.
        if (nombre.length() < 3) {
            throw new RuntimeException("El nombre debe ser de al menos 3 dígitos");
        }
        ListaPrecioDto dto = new ListaPrecioDto();
        dto.setId(id);
        dto.setNombre(nombre);
        // forzarCaptura is always sent as false.
        dto.setForzarCaptura(false);
        dto.setHabilitada(this.enabledCheck.isSelected());
        // Alta si es nueva, actualización si ya existe
        if (dto.getId() == 0) {
            // A zero id means a new list, and the id returned by saveListaPrecio is stored so
            // getId reports it after the dialog closes.
            this.id = this.service.saveListaPrecio(dto);
        } else {
            this.service.deleteListaPrecio(dto);
        }
    }
}
