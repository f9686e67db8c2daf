/*
 * An invoice item dialog for leases that adds a property (inmueble) combo to the base layout. When
 * a property is picked, focusNextInvalidField copies its rent into the unit price, recomputes
 * amount as quantity times price, and moves focus on. fillFromDto resets the fields, preselects
 * the property matching the item's inmuebleId, and only then turns on the combo's events before
 * calling the base fill. validateInput requires a property before the base checks run.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.accounting2.NamedObjectMapper;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JPanel;

public class InmueblePartidaDialog extends InvoiceItemDialog {

    List<InmuebleDto> inmuebles;
    ActionEventDisableableComboBox inmuebleCombo;

    public InmueblePartidaDialog(Window owner, CatalogoCache catalogoCache, List<ImpuestoDto> impuestos, String tipoComprobante, List<InmuebleDto> inmuebles, boolean param800, boolean param802) {
        super(owner, catalogoCache, impuestos,tipoComprobante,param800, param802, false);
        this.inmuebles = inmuebles;
    }


    @Override
    protected void decorateLayout(JPanel p) {

        // Built with its events switched off; fillFromDto switches them on after the preselection.
        inmuebleCombo = new ActionEventDisableableComboBox(false);


        // Load inmuebles

        for (InmuebleDto inmueble : inmuebles) {
            inmuebleCombo.addItem(NamedObjectMapper.propertyToNamedObject(inmueble));
        }

        p.add(GuiUtils.createSimpleLabel("Inmueble"), "right");
        p.add(inmuebleCombo, "span, growx, wrap");


        // Combo action events go to ActionForwardListener with this dialog.
        inmuebleCombo.addActionListener(new ActionForwardListener(this));

    }


    // Takes the rent of the selected property as unit price and recomputes the amount
    final void focusNextInvalidField() {

        if (inmuebleCombo.getSelectedItem() != null) {
            InmuebleDto inmueble = getSelectedInmueble();
            unitPriceField.setValue(inmueble.getRenta());
            // Amount is quantity times the property's rent; for example, quantity 2 and rent 1500
            // give 3000.
            amountField.setValue(NumericUtils.bgMuliply(NumericUtils.safeBg((BigDecimal) quantityField.getValue()), NumericUtils.safeBg(unitPriceField.getValue())));
            // Focus goes to the internal unit when it is blank, otherwise to the description.
            if (internalUnitField.getText().trim().length() == 0) {
                internalUnitField.requestFocus();
            } else {
                descriptionField.requestFocus();
            }
        }
    }

    @Override
    public boolean fillFromDto(PartidaIngresoDto pojo, boolean uuid) {

        resetFields();

        int selectedIndex = -1;
        for (int i = 0; i < inmuebleCombo.getItemCount(); i++) {
            NamedObject no = (NamedObject) inmuebleCombo.getItemAt(i);

            if(no.getId() == pojo.getInmuebleId()){
                selectedIndex = i;
                break;
            }
        }
        // -1 leaves no property selected when no item id matches, and validateInput then rejects
        // the item.
        inmuebleCombo.setSelectedIndex(selectedIndex);
        // Events are enabled only after the stored property is in place, so the preselection is
        // not handled as a user choice.
        inmuebleCombo.setEventEnabled(true);
        return super.fillFromDto(pojo,uuid);
    }

    public InmuebleDto getSelectedInmueble(){
        // Needs a selected item; with none, the cast of a null selection fails before getObject is
        // reached.
        return (InmuebleDto) ((NamedObject)inmuebleCombo.getSelectedItem()).getObject();
    }

    @Override
    public void validateInput() {

        if(inmuebleCombo.getSelectedItem() == null){
            throw new RuntimeException("El inmueble es requerido");
        }

        super.validateInput();
    }
}
