/*
 * Modal dialog that records an asset's disposal: loadDate clears the form, pre-fills the date and
 * shows the dialog. On accept, the date and the trimmed reason are checked and then passed with
 * the asset id to service.registerFechaTexto.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.main.TaxLabels.BaseDialog;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class AssetDisposalDialog extends BaseDialog {

    CrudFacade service;
    ActivoFijoDto asset;

    JXDatePicker datePicker;
    JTextField reasonField;

    public AssetDisposalDialog(Window parent, CrudFacade service, ActivoFijoDto asset) {
        super(parent);

        this.service = service;
        this.asset = asset;

        setTitle("Baja de Activo Fijo");
        setHeader("Activo: " + asset.getFolio());
        setInstructions("Indique la fecha y el motivo");
    }

    @Override
    protected JComponent createContentPanel() {
        datePicker = GuiUtils.createDatePicker();
        reasonField = GuiUtils.createTextField();

        // Three columns: the labels, then a fixed 80-pixel column holding the date picker, then a
        // fixed 170-pixel column that the reason field spans into together with the date column.
        JPanel content = new JPanel(new MigLayout("insets 10", "[]5[80!]0[170!]"));

        content.add(GuiUtils.createBoldLabel("Fecha (*)"), "al r");
        content.add(datePicker, "growx, wrap");
        content.add(GuiUtils.createBoldLabel("Motivo (*)"), "al r");
        content.add(reasonField, "span, growx, wrap 15");

        content.add(createButtonPanel(), "span, al c");

        return content;
    }

    public boolean loadDate(Date date) {
        reset();

        datePicker.setDate(date);

        return showDialog();
    }

    @Override
    protected void onAccept() {
        // Failures are signalled by throwing with the message to show; the reason check also
        // guarantees getText() is non-null before the trim below.
        if (datePicker.getDate() == null)
            throw new RuntimeException("Indique la fecha de baja");
        if (StringUtils.trimToNull(reasonField.getText()) == null)
            throw new RuntimeException("Proporcione un motivo");

        service.registerFechaTexto(asset.getId(), datePicker.getDate(), reasonField.getText().trim());
    }

}
