/*
 * Lets the user choose which payment attributes of CFDI records to replace: series, payment form,
 * conditions, method and account. Each attribute has a check box paired with a text field. While
 * the box is unchecked, the field is read-only and shows a placeholder; while it is checked, the
 * field is cleared for input. showForNew resets every pair before showing the dialog. onConfirm
 * validates only the checked attributes and uses the catalog to confirm that a chosen series has
 * folios. Callers read the results through the trimmed getters.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ModificarPagoDialog extends FormDialog {

    /**
     * The catalog is kept only for validating the series in onConfirm.
     */
    public ModificarPagoDialog(final Window parent, final CatalogoDao catalogo) {
        super(parent);
        this.catalogo = catalogo;
        this.setTitle("Modifcar Información de Pago");
        this.setFormTitle("Modifcar Información de Pago");
        this.setFormDescription("Indique los valores de pago asignados a los CFDI");
    }

    @Override
    protected JComponent createContent() {
        this.cambiarSerie = GuiUtils.createCheckBox("Cambiar Serie");
        this.cambiarFormaPago = GuiUtils.createCheckBox("Cambiar Forma de Pago");
        this.cambiarCondiciones = GuiUtils.createCheckBox("Cambiar Condiciones de Pago");
        this.cambiarMetodoPago = GuiUtils.createCheckBox("Cambiar Método de Pago");
        this.cambiarCuenta = GuiUtils.createCheckBox("Cambiar Cuenta de Pago");
        this.serieField = GuiUtils.createTextField();
        this.formaPagoField = GuiUtils.createTextField();
        this.condicionesField = GuiUtils.createTextField();
        this.metodoField = GuiUtils.createTextField();
        this.cuentaField = GuiUtils.createTextField();

        // Two columns: right-aligned check boxes, and fields fixed at 250 pixels.
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[align r][250!]"));
        panel.add(this.cambiarSerie);
        panel.add(this.serieField, "growx, wrap");
        panel.add(this.cambiarFormaPago);
        panel.add(this.formaPagoField, "growx, wrap");
        panel.add(this.cambiarCondiciones);
        panel.add(this.condicionesField, "growx, wrap");
        panel.add(this.cambiarMetodoPago);
        panel.add(this.metodoField, "growx, wrap");
        panel.add(this.cambiarCuenta);
        panel.add(this.cuentaField, "growx, wrap");
        panel.add(this.createAcceptCancelPanel(), "span, align c");

        // Each check box gets its own listener object built from this dialog.
        this.cambiarSerie.addActionListener(new ActionForwarder4(this));
        this.cambiarFormaPago.addActionListener(new ActionForwarder(this));
        this.cambiarCondiciones.addActionListener(new ActionHandler(this));
        this.cambiarMetodoPago.addActionListener(new ActionForwarder3(this));
        this.cambiarCuenta.addActionListener(new ForwardingActionListener4(this));
        return panel;
    }

    /**
     * Each toggle method pairs one check box with its field and delegates to toggleField.
     */
    final void toggleSerie() {
        this.toggleField(this.cambiarSerie, this.serieField);
    }

    final void toggleFormaPago() {
        this.toggleField(this.cambiarFormaPago, this.formaPagoField);
    }

    final void toggleCondiciones() {
        this.toggleField(this.cambiarCondiciones, this.condicionesField);
    }

    final void toggleMetodo() {
        this.toggleField(this.cambiarMetodoPago, this.metodoField);
    }

    final void toggleCuenta() {
        this.toggleField(this.cambiarCuenta, this.cuentaField);
    }

    // The field is only editable while its check box is selected
    private void toggleField(final JCheckBox box, final JTextField field) {
        // When unchecked, the field shows the placeholder, which is also what the matching getter
        // then returns. When checked, the field is emptied so the placeholder never carries over
        // as input.
        if (!box.isSelected()) {
            field.setText("<Utilizar Actual>");
        } else {
            field.setText("");
        }
        field.setEditable(box.isSelected());
    }

    public boolean showForNew() {
        // Runs first because the boxes and fields are only assigned in createContent.
        this.buildLayout();
        // setSelected fires no ActionEvent, so the toggles below are called explicitly to put
        // every field into its unchecked state.
        this.cambiarSerie.setSelected(false);
        this.cambiarFormaPago.setSelected(false);
        this.cambiarCondiciones.setSelected(false);
        this.cambiarMetodoPago.setSelected(false);
        this.cambiarCuenta.setSelected(false);
        this.toggleSerie();
        this.toggleFormaPago();
        this.toggleCondiciones();
        this.toggleMetodo();
        this.toggleCuenta();
        return this.showDialog();
    }

    public String getSerie() {
        // The text is trimmed to empty rather than null; while the box is unchecked, this returns
        // the placeholder text.
        return StringUtils.trimToEmpty(this.serieField.getText());
    }

    public String getFormaPago() {
        return StringUtils.trimToEmpty(this.formaPagoField.getText());
    }

    public String getCondiciones() {
        return StringUtils.trimToEmpty(this.condicionesField.getText());
    }

    public String getMetodoPago() {
        return StringUtils.trimToEmpty(this.metodoField.getText());
    }

    public String getCuenta() {
        return StringUtils.trimToEmpty(this.cuentaField.getText());
    }

    @Override
    public void onConfirm() {
        // Only checked attributes are validated, in display order, and the first failure throws
        // with its message.
        if (this.cambiarSerie.isSelected()) {
            String serie = this.getSerie();
            // The series is accepted only if the catalog returns a folio range for it under the
            // "Nómina" type; a null result rejects it.
            if (this.catalogo.findFoliosCfdiPorRango("Nómina", serie) == null) {
                throw new RuntimeException("No existe la serie o no existen folios disponibles para la serie indicada");
            }
        }
        if (this.cambiarFormaPago.isSelected()) {
            String formaPago = this.getFormaPago();
            // Whitespace-only input is trimmed to empty and rejected, e.g. "  " becomes "".
            if (formaPago.length() == 0) {
                throw new RuntimeException("La forma de pago es requerida");
            }
        }
        if (this.cambiarCondiciones.isSelected()) {
            String condiciones = this.getCondiciones();
            if (condiciones.length() == 0) {
                throw new RuntimeException("Las condiciones de pago son requeridas");
            }
        }
        if (this.cambiarMetodoPago.isSelected()) {
            String metodo = this.getMetodoPago();
            if (metodo.length() == 0) {
                throw new RuntimeException("El método de pago es requerido");
            }
        }
    }
    CatalogoDao catalogo;
    JCheckBox cambiarSerie;
    JCheckBox cambiarFormaPago;
    JCheckBox cambiarCondiciones;
    JCheckBox cambiarMetodoPago;
    JCheckBox cambiarCuenta;
    JTextField serieField;
    JTextField formaPagoField;
    JTextField condicionesField;
    JTextField metodoField;
    JTextField cuentaField;

}
