/*
 * Edits one SAT postal code in a modal form and sends it to ConfigService. fill either loads an
 * existing record with the code locked or starts a blank entry, then shows the dialog. save checks
 * the two required fields and builds a CodigoPostalSatDto from the trimmed texts. The text fields
 * are created only in buildContent, so it must run before fill or any getter, or they hit null
 * fields.
 */
package com.belnovio.cofac.sat.catalog.postalcode;

import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.main.dialog.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PostalCodeDialog extends BaseDialog {
    /**
     * Receives the saved DTO through savePostalCode.
     */
    ConfigService callback;
    JTextField codigoField;
    JTextField estadoField;
    JTextField municipioField;
    JTextField localidadField;

    public PostalCodeDialog(Window parent, ConfigService configService) {
        super(parent);
        this.callback = configService;
        setTitle("Código Postal");
        setDisplayName("displayName");
        setNote("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent buildContent() {
        codigoField = GuiUtils.createTextField();
        estadoField = GuiUtils.createTextField();
        municipioField = GuiUtils.createTextField();
        localidadField = GuiUtils.createTextField();
        // MigLayout with 10-pixel insets, a label column and a fixed 180-pixel field column;
        // labels are right-aligned, the last field adds a 15-pixel gap and the button panel spans
        // both columns, centered.
        JPanel content = new JPanel(new MigLayout("insets 10", "[][180!]"));
        {
            content.add(GuiUtils.createBoldLabel("Código (*)"), "r");
            content.add(codigoField, "growx, wrap");
            content.add(GuiUtils.createBoldLabel("Clave Estado (*)"), "r");
            content.add(estadoField, "growx, wrap");
            content.add(GuiUtils.createSimpleLabel("Clave Municipio"), "r");
            content.add(municipioField, "growx, wrap");
            content.add(GuiUtils.createSimpleLabel("Clave Localidad"), "r");
            content.add(localidadField, "growx, wrap 15");
            content.add(buildButtonPanel(), "span, c");

            // bindNext links the fields in layout order and ends with the action from
            // createSaveAction.
            bindNext(codigoField, estadoField);
            bindNext(estadoField, municipioField);
            bindNext(municipioField, localidadField);
            bindNext(localidadField, createSaveAction());
        }
        return content;
    }

    /**
     * Clears the form first so a previous record does not leak into it. With a DTO the code is
     * shown read-only and focus goes to the state key; with null the code is editable and focused.
     * Returns whatever showDialog returns.
     */
    public boolean fill(CodigoPostalSatDto dto) {
        clearFields();
        if (dto != null) {
            codigoField.setText(dto.getCodigo());
            estadoField.setText(dto.getClaveEstado());
            municipioField.setText(dto.getClaveMunicipio());
            localidadField.setText(dto.getClaveLocalidad());
            codigoField.setEditable(false);
            estadoField.requestFocus();
        } else {
            codigoField.setEditable(true);
            codigoField.requestFocus();
        }
        return showDialog();
    }

    /**
     * trimToEmpty turns null into "" and strips spaces, so a code of "  " reads as "" here.
     */
    public String getCodigo() {
        return StringUtils.trimToEmpty(codigoField.getText());
    }

    public String getClaveEstado() {
        return StringUtils.trimToEmpty(estadoField.getText());
    }

    public String getClaveMunicipio() {
        return StringUtils.trimToEmpty(municipioField.getText());
    }

    public String getClaveLocalidad() {
        return StringUtils.trimToEmpty(localidadField.getText());
    }

    @Override
    protected void save() {
        // A blank code or state key throws RuntimeException with the message shown to the user;
        // nothing reaches the callback in that case.
        if (getCodigo().length() == 0) {
            throw new RuntimeException("El código es requerido");
        }
        if (StringUtils.trimToEmpty(estadoField.getText()).length() == 0) {
            throw new RuntimeException("La clave de estado es requerida");
        }

        CodigoPostalSatDto dto = new CodigoPostalSatDto();
        dto.setCodigo(getCodigo());
        dto.setClaveEstado(getClaveEstado());
        dto.setClaveMunicipio(getClaveMunicipio());
        dto.setClaveLocalidad(getClaveLocalidad());
        // Municipality and locality may be empty strings, since only code and state key are
        // checked above.
        callback.savePostalCode(dto);
    }
}
