/*
 * Form dialog for a payable record that edits its concept, date and optional comments and shows
 * its CFDI total, currency and MXN total as read-only. A caller runs loadCuenta, which builds the
 * layout, copies the DTO into the fields and shows the dialog. On confirm, onConfirm validates the
 * input and then creates or updates the record through RecordService. After confirmation,
 * getCuentaId returns the id of the record that was created or updated.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class CuentaPorPagarDialog extends FormDialog {

    /**
     * Taken from the loaded DTO; it is the source of a new record only when egresoIds is null.
     */
    int egresoId;
    JTextField conceptoField;
    JXDatePicker fechaPicker;
    JTextArea comentariosArea;
    BigDecimalTextField totalCfdiField;
    JTextField monedaField;
    BigDecimalTextField amountField;
    BigDecimalTextField totalMxnField;
    RecordService service;
    /**
     * This is null when built with the two-argument constructor; when it is set, a new record is
     * created from this list instead of egresoId.
     */
    List<Integer> egresoIds;
    /**
     * A value of 0 marks a record that does not exist yet; after a create it holds the id the
     * service returned.
     */
    int cuentaId;

    public CuentaPorPagarDialog(Window owner, RecordService service) {
        this(owner, service, null);
    }

    public CuentaPorPagarDialog(Window owner, RecordService service, List<Integer> egresoIds) {
        super(owner);
        this.service = service;
        this.egresoIds = egresoIds;

        setTitle("Cuenta por Pagar");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        conceptoField = GuiUtils.createTextField();
        fechaPicker = GuiUtils.createDatePicker();
        comentariosArea = GuiUtils.createTextArea();
        totalCfdiField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        monedaField = GuiUtils.createTextField();
        totalMxnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        // There are three columns: right-aligned labels, a fixed 80 px column and a fixed 320 px
        // column, with gaps of 3 and 2 px. The currency field sits in the third column beside the
        // CFDI total.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[80!]2[320!]"));
        panel.add(GuiUtils.createBoldLabel("Concepto (*)"), "al r");
        panel.add(conceptoField, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Fecha (*)"), "al r");
        panel.add(fechaPicker, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Comentarios"), "al r");
        panel.add(new JScrollPane(comentariosArea), "span, h 53!, grow, wrap");
        panel.add(GuiUtils.createSimpleLabel("Total en el CFDI"), "al r");
        // The totals are display-only; onConfirm never reads them, so only concept, date and
        // comments reach the service.
        panel.add(GuiUtils.setReadOnly(totalCfdiField), "growx");
        panel.add(GuiUtils.setReadOnly(monedaField), "w 50!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Total en MXN"), "al r");
        panel.add(GuiUtils.setReadOnly(totalMxnField), "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");
        return panel;
    }

    public boolean loadCuenta(CuentaPorPagarDto cuenta) {
        // The fields are only assigned in createContent, so the layout must be built before the
        // values below are written.
        buildLayout();

        // Copying the id here sends a DTO with id 0 down the create path and any other id down the
        // update path.
        this.cuentaId = cuenta.getId();
        this.egresoId = cuenta.getEgresoId();
        conceptoField.setText(cuenta.getConcepto());
        fechaPicker.setDate(cuenta.getFecha());
        comentariosArea.setText(cuenta.getComentarios());
        totalCfdiField.setValue(cuenta.getTotal());
        monedaField.setText(cuenta.getMoneda());
        totalMxnField.setValue(cuenta.getTotalMxn());

        // Focus is requested before showDialog, so the concept field is the first to receive
        // input.
        conceptoField.requestFocus();
        return showDialog();
    }

    public int getCuentaId() {
        return cuentaId;
    }

    @Override
    protected void onConfirm() {
        // trimToNull turns an empty or whitespace-only concept into null, so "   " is rejected the
        // same way as an empty field.
        String concepto = StringUtils.trimToNull(conceptoField.getText());
        if(concepto == null) {
            // Throwing stops onConfirm before any service call, so nothing is saved.
            throw new RuntimeException("El concepto es requerido");
        }

        Date fecha = fechaPicker.getDate();
        if(fecha == null) {
            throw new RuntimeException("La fecha es requerida");
        }

        // Comments are optional, and blank text is sent as null.
        String comentarios = StringUtils.trimToNull(comentariosArea.getText());
        // The create branch picks the list-based call when egresoIds was supplied; otherwise it
        // uses the single egresoId.
        if(cuentaId == 0) {
            if(egresoIds == null) {
                cuentaId = service.listMovimientosPorFecha(egresoId, fecha, concepto, comentarios);
            } else {
                cuentaId = service.listIdsPorFecha(egresoIds, fecha, concepto, comentarios);
            }
        } else {
            service.setMovimientoFecha(cuentaId, fecha, concepto, comentarios);
        }
    }
}
