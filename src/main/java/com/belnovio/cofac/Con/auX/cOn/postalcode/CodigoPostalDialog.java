/*
 * Creates or edits one postal code record. fillForm calls buildLayout, loads an existing record
 * when one is given, and returns the result of showDialog. onConfirm validates the required inputs
 * and then saves a new CodigoPostalSatDto through the DataAccess service. The widget fields are
 * assigned only in createContent, so the getters and onConfirm can run only after that method has
 * built them.
 */
package com.belnovio.cofac.Con.auX.cOn.postalcode;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CodigoPostalDialog extends FormDialog {

    DataAccess service;
    public CodigoPostalDialog(Window parent, DataAccess service) {
        super(parent);
        this.service = service;
        setTitle("Código Postal");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }
    
    JTextField codigoField;
    JTextField estadoField;
    JTextField municipioField;
    JTextField localidadField;
    /**
     * Its items are NamedObject entries with ids 0, 1 and 2 rather than Integers, so getEstimulo
     * casts the selection to NamedObject.
     */
    JComboBox<Integer> estimuloCombo;
    /**
     * veranoCombo and inviernoCombo each offer -5, -6 and -7 in that order, and getDhv and getDhi
     * unbox the selected value.
     */
    JComboBox<Integer> veranoCombo;
    JComboBox<Integer> inviernoCombo;
    
    @Override
    protected JComponent createContent() {

        codigoField = GuiUtils.createTextField();
        estadoField = GuiUtils.createTextField();
        municipioField = GuiUtils.createTextField();
        localidadField = GuiUtils.createTextField();
        estimuloCombo = GuiUtils.createComboBox(Arrays.asList(
                new NamedObject(0, "Sin Estimulo"), 
                new NamedObject(1, "Franja Norte"),
                new NamedObject(2, "Franja Sur")
        ));
        veranoCombo = GuiUtils.createComboBox(Arrays.asList(-5, -6, -7));
        inviernoCombo = GuiUtils.createComboBox(Arrays.asList(-5, -6, -7));
        
        // Two columns: labels aligned right by "r", and fields fixed at exactly 180 pixels by
        // "180!".
        JPanel formPanel = new JPanel(new MigLayout("insets 10", "[][180!]"));
        
        // Bold labels with (*) mark exactly the inputs that onConfirm requires; the municipio and
        // localidad keys use simple labels and may stay empty.
        formPanel.add(GuiUtils.createBoldLabel("Código (*)"), "r");
        formPanel.add(codigoField, "growx, wrap");
        
        formPanel.add(GuiUtils.createBoldLabel("Clave Estado (*)"), "r");
        formPanel.add(estadoField, "growx, wrap");
        
        formPanel.add(GuiUtils.createSimpleLabel("Clave Municipio"), "r");
        formPanel.add(municipioField, "growx, wrap");
        
        formPanel.add(GuiUtils.createSimpleLabel("Clave Localidad"), "r");
        formPanel.add(localidadField, "growx, wrap");
        
        formPanel.add(GuiUtils.createBoldLabel("Estimulo Fronterizo (*)"), "r");
        formPanel.add(estimuloCombo, "growx, wrap");
        
        formPanel.add(GuiUtils.createBoldLabel("Dif. Horario Verano (*)"), "r");
        formPanel.add(veranoCombo, "growx, wrap");
        
        formPanel.add(GuiUtils.createBoldLabel("Dif. Horario Invierno (*)"), "r");
        // "wrap 15" leaves a 15-pixel gap before the button row, which spans all columns and is
        // centered.
        formPanel.add(inviernoCombo, "growx, wrap 15");
        
        formPanel.add(createAcceptCancelPanel(), "span, c");
        
        bindEnterNavigation(codigoField, estadoField);
        bindEnterNavigation(estadoField, municipioField);
        bindEnterNavigation(municipioField, localidadField);
        bindEnterNavigation(municipioField, estimuloCombo);
        bindEnterNavigation(estimuloCombo, veranoCombo);
        bindEnterNavigation(veranoCombo, inviernoCombo);
        bindEnterNavigation(inviernoCombo, getAcceptButton());
        
        return formPanel;
    }

    public boolean fillForm(CodigoPostalSatDto datos) {
        
        buildLayout();

        if(datos != null) {
            codigoField.setText(datos.getCodigo());
            estadoField.setText(datos.getClaveEstado());
            municipioField.setText(datos.getClaveMunicipio());
            localidadField.setText(datos.getClaveLocalidad());
            // This selects by position, which works because ids 0 to 2 sit at positions 0 to 2; an
            // eff of 3 would make setSelectedIndex throw IllegalArgumentException.
            estimuloCombo.setSelectedIndex(datos.getEff());
            // Both offset combos select by value, so a dhv of -6 picks the second entry.
            veranoCombo.setSelectedItem(datos.getDhv());
            inviernoCombo.setSelectedItem(datos.getDhi());
            // An existing record keeps its code: the field becomes read-only and focus starts at
            // the state key instead.
            codigoField.setEditable(false);
            estadoField.requestFocus();
        } else {
            codigoField.requestFocus();
        }
        
        return showDialog();
    }
    
    public String getCodigo() {
        // Each text getter trims to empty, so a null or blank field yields "" and " 08000 " yields
        // "08000".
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
    
    public int getEstimulo() {
        // A missing selection would make this throw NullPointerException; onConfirm checks for
        // index -1 first.
        return ((NamedObject)estimuloCombo.getSelectedItem()).getId();
    }

    public int getDhv() {
        // Unboxing a null selection would throw here too, which the index checks in onConfirm
        // prevent.
        return (Integer) veranoCombo.getSelectedItem();
    }
    
    public int getDhi() {
        return (Integer) inviernoCombo.getSelectedItem();
    }

    @Override
    protected void onConfirm() {
        
        // Checks run in form order and stop at the first failure with a RuntimeException carrying
        // the message. Nothing is saved unless all of them pass.
        if(getCodigo().length() == 0) {
            throw new RuntimeException("El código es requerido");
        }
        if(StringUtils.trimToEmpty(estadoField.getText()).length() == 0) {
            throw new RuntimeException("La clave de estado es requerida");
        }
        if(estimuloCombo.getSelectedIndex() == -1) {
            throw new RuntimeException("El estímulo fronterizo es requerido");
        }
        if(veranoCombo.getSelectedIndex() == -1) {
            throw new RuntimeException("La diferencia en el horario de verano es requerido");
        }
        if(inviernoCombo.getSelectedIndex() == -1) {
            throw new RuntimeException("La diferencia en el horario de invierno es requerido");
        }

        // Built only after validation, so code and state key are non-empty, while municipio and
        // localidad may be "".
        CodigoPostalSatDto postal = new CodigoPostalSatDto();
        postal.setCodigo(getCodigo());
        postal.setClaveEstado(getClaveEstado());
        postal.setClaveMunicipio(getClaveMunicipio());
        postal.setClaveLocalidad(getClaveLocalidad());
        postal.setEff(getEstimulo());
        postal.setDhv(getDhv());
        postal.setDhi(getDhi());
        
        // Saving is the last step; any exception from saveCodigoPostal propagates out of
        // onConfirm.
        service.saveCodigoPostal(postal);
    }
}
