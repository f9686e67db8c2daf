/*
 * Swing action that labels itself in Spanish with a silk icon and, when triggered, asks its owning
 * CfdiDialog to add related CFDIs.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddRelatedCfdiAction2 extends DefaultAction {
    
    final CfdiDialog owner;
    
    protected AddRelatedCfdiAction2(CfdiDialog owner) {
	this.owner = owner;
    }
    
    public void init() {
	putValue(NAME, "Agregar");
	putValue(SHORT_DESCRIPTION, "Agregar CFDIs relacionados");
	putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_add.png"));
    }
    
    protected void doAction(final ActionEvent e) {
	// All the work happens in the dialog; this action only forwards the event.
	owner.addRelatedCfdi();
    }
}
