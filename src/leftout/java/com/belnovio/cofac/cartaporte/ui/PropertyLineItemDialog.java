/*
 * Extends the generic item dialog with a required property (InmuebleDto) selector for line items.
 * customizePanel fills the combo from the property list given at construction and attaches a
 * PropertySelectionListener to its action events. applySelectedProperty copies the chosen
 * property's rent into the unit price and recomputes the amount as quantity times price.
 * fillFromItem reselects the stored property by id before the base class fills the other fields,
 * and validateFields rejects an empty selection before the base checks run.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.AppHelpers.NamedObjectMapper;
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

public class PropertyLineItemDialog extends ItemDialog {
    List<InmuebleDto> properties;
    /**
     * fillFromItem sets the selected index before it calls setEventEnabled(true), so action events
     * are enabled only after the stored property has been selected.
     */
    ActionEventDisableableComboBox propertyCombo;
    
    public PropertyLineItemDialog(final Window parent, final CatalogoCache dataSource, final List<ImpuestoDto> impuestos, final String tipoComprobante, final List<InmuebleDto> properties, boolean navigationEnabled, boolean amountCalculationOnExclusive) {
        super(parent, dataSource, impuestos, tipoComprobante, navigationEnabled, amountCalculationOnExclusive, false);
        this.properties = properties;
    }

    @Override
    protected void customizePanel(final JPanel panel) {
        propertyCombo = new ActionEventDisableableComboBox(false);
        for(final InmuebleDto dto:this.properties) {
            propertyCombo.addItem(NamedObjectMapper.propertyToNamedObject(dto));
        }
        panel.add(GuiUtils.createSimpleLabel("Inmueble"), "right");
        panel.add(propertyCombo, "span, growx, wrap");
        propertyCombo.addActionListener(new PropertySelectionListener(this));
    }

    // Uses the selected property's rent as unit price and moves the focus on
    final void applySelectedProperty() {
        if (propertyCombo.getSelectedItem() != null) {
            final InmuebleDto propertyDto = getSelectedProperty();
            this.unitPriceField.setPrice(propertyDto.getRenta());
            // Quantity and new unit price each pass through safeBg before they are multiplied. For
            // example, quantity 2 with rent 1500.00 gives an amount of 3000.00.
            this.amountField.setValue(NumericUtils.bgMuliply(NumericUtils.safeBg((BigDecimal)this.quantityField.getValue()), NumericUtils.safeBg(this.unitPriceField.getPrice())));
            // Focus goes to the unit field while it is blank and otherwise straight to the
            // description.
            if (this.unitField.getText().trim().length() == 0) {
                this.unitField.requestFocus();
            }
            else {
                this.descriptionField.requestFocus();
            }
        }
    }
    
    @Override
    public boolean fillFromItem(final PartidaIngresoDto dto, final boolean editable) {
        this.clearFields();
        // Stays -1 when no combo item carries the item's property id, and setSelectedIndex(-1)
        // then clears the selection.
        int selectedIdx = -1;
        for(int i=0; i<propertyCombo.getItemCount(); i++){
            if(((NamedObject)propertyCombo.getItemAt(i)).getId() == dto.getInmuebleId()) {
                selectedIdx = i;
                break;
            }
        }
        propertyCombo.setSelectedIndex(selectedIdx);
        propertyCombo.setEventEnabled(true);
        return super.fillFromItem(dto, editable);
    }

    public InmuebleDto getSelectedProperty() {
        // Requires a selection: with none, getSelectedItem is null and this throws
        // NullPointerException.
        return (InmuebleDto)((NamedObject)propertyCombo.getSelectedItem()).getObject();
    }
    
    @Override
    public void validateFields() {
        if (propertyCombo.getSelectedItem() == null) {
            throw new RuntimeException("El inmueble es requerido");
        }
        super.validateFields();
    }
}
