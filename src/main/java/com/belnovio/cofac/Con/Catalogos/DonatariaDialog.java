/*
 * Modal form for one donataria record. loadDonataria builds the layout, copies the given record or
 * a blank one into three fields and blocks in showDialog. onConfirm then copies the trimmed field
 * values into a new dto that keeps the loaded id and sends it to the RecordService. The id decides
 * between the create path and the edit path.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Edits one authorized donataria: authorization number, authorization date and legend. A new
 * record (id 0) is created through the service, which makes it the active one; editing never
 * changes which one is active.
 */
public class DonatariaDialog extends FormDialog {

    RecordService service;

    JTextField noAutorizacionField;
    JXDatePicker fechaAutorizacionField;
    JTextField leyendaField;

    DonatariaDto donataria;

    public DonatariaDialog(final Window owner, final RecordService service) {
        super(owner);
        this.service = service;
        setTitle("Donataria");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {

        noAutorizacionField = GuiUtils.createTextField();
        fechaAutorizacionField = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        leyendaField = GuiUtils.createTextField();

        // The column constraints fix the two field columns at 150 and 450 pixels. The date picker
        // uses only the first column, while the legend spans both.
        final JPanel pane = new JPanel(new MigLayout("insets 10", "[][150!][450!]"));
        pane.add(GuiUtils.createBoldLabel("Número de Autorización (*)"), "r");
        pane.add(noAutorizacionField, "growx, wrap");
        pane.add(GuiUtils.createBoldLabel("Fecha de Autorización (*)"), "r");
        pane.add(fechaAutorizacionField, "growx, wrap");
        pane.add(GuiUtils.createBoldLabel("Leyenda (*)"), "r");
        pane.add(leyendaField, "span 2, growx, wrap 15");
        pane.add(createAcceptCancelPanel(), "span, c");

        // Enter moves focus from number to date to legend and then to the accept button, so the
        // form can be filled without the mouse.
        bindEnterNavigation(noAutorizacionField, fechaAutorizacionField);
        bindEnterNavigation(fechaAutorizacionField, leyendaField);
        bindEnterNavigation(leyendaField, getAcceptButton());

        return pane;
    }

    /**
     * A null dto starts a new donataria with empty fields. Returns true when the record was saved.
     */
    public boolean loadDonataria(DonatariaDto dto) {
        // The fields are assigned only in createContent, so the layout must be built before they
        // are filled.
        buildLayout();
        donataria = dto != null ? dto : new DonatariaDto();
        noAutorizacionField.setText(donataria.getNoAutorizacion());
        fechaAutorizacionField.setDate(donataria.getFechaAutorizacion());
        leyendaField.setText(donataria.getLeyenda());
        noAutorizacionField.requestFocus();
        return showDialog();
    }

    @Override
    protected void onConfirm() {
        // The service rejects an empty number, date or legend with its own message.
        DonatariaDto dto = new DonatariaDto();
        dto.setId(donataria.getId());
        // Trimming means a value of only spaces reaches the service as empty text.
        dto.setNoAutorizacion(noAutorizacionField.getText().trim());
        dto.setFechaAutorizacion(fechaAutorizacionField.getDate());
        dto.setLeyenda(leyendaField.getText().trim());
        // a zero id means a new record
        if (dto.getId() == 0) {
            // The id returned by saveDonataria is written back onto the loaded record, so a caller
            // that passed in a dto sees the new id once loadDonataria returns.
            donataria.setId(service.saveDonataria(dto));
        } else {
            // the service writes the edited fields of an existing donataria under this name
            service.deleteDonataria(dto);
        }
    }

}
