/*
 * Adds a related entry through the owner's addRelated. init sets its label and icon and registers
 * an IneChangeListener on the owner's "ine" property. The enabled state comes from the owner's
 * relation check box and its type and subtype combos.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Agrega una entidad.
 */
public final class AddRelatedAction extends DefaultAction {

	/**
	 * Padre
	 */
	final CfdiDialog owner;
    
	/**
	 * Contructor primario.
	 */
	protected AddRelatedAction(CfdiDialog ventana) {
		super();
		owner = ventana;
	}
	
    public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar entidad");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
		owner.addPropertyChangeListener("ine", new IneChangeListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Example: with the box checked, "Ordinario" with subtype "Ejecutivo Nacional" or no
		// subtype gives false, and "Campaña" gives true. Any other type, a null type or an
		// unchecked box gives false.
		if(owner.relacionCheckBox.isSelected()) {
			String value = (String)owner.tipoRelacionCombo.getSelectedItem();
			if("Ordinario".equals(value)) {
				value = (String)owner.subtipoRelacionCombo.getSelectedItem();
				return value!=null && !"Ejecutivo Nacional".equals(value);
			} else {
				if("Precampaña".equals(value) || "Campaña".equals(value)) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		return false;
	}
	
	protected void doAction(ActionEvent event) {
		owner.addRelated();
	}
}
