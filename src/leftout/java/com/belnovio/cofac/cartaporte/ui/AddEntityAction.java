/*
 * Defines the Agregar action, which calls the editor's addEntity. It is enabled only for certain
 * INE process and committee choices read from the owner panel's widgets, and is handed to a
 * listener on the owner's "ine" property changes.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddEntityAction extends DefaultAction {
	final IngresoEditorPanel owner;
	protected AddEntityAction(IngresoEditorPanel owner) {
		this.owner=owner;
	}
	@Override
	public void init() {
		setEnabled(checkEnabled());		
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar entidad");        
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
        owner.addPropertyChangeListener("ine",new PropertyChangeEnabler(this));
	}

    @Override
	protected boolean checkEnabled() {
    	// Ordinario needs a selected committee other than Ejecutivo Nacional, so Ordinario with
    	// that committee or with none gives false. Precampaña or Campaña always gives true. Any
    	// other process, or an unchecked box, gives false.
    	if (owner.habilitarIne.isSelected()) {
    		String proceso=(String)owner.procesoIneCombo.getSelectedItem();
    		if ("Ordinario".equals(proceso))  {
                String comite=(String)owner.comiteIneCombo.getSelectedItem();
                return comite!=null && !"Ejecutivo Nacional".equals(comite);    			
    		} else if ("Precampaña".equals(proceso)||"Campaña".equals(proceso)) {
    			return true;
    		}    		
    	}
    	return false;
	}
	@Override
	protected void doAction(ActionEvent e) {
		owner.addEntity();		
	}
}
