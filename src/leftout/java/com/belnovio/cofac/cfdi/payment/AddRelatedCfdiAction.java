/*
 * Swing action labeled "Agregar" whose doAction calls the related-CFDI dialog's addCfdis.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final public class AddRelatedCfdiAction extends DefaultAction
{
	final CfdiRelacionadosDialog owner;

	protected AddRelatedCfdiAction(CfdiRelacionadosDialog owner)
	{
		this.owner = owner;
	}

	/**
	 * init sets only the name, tooltip and icon, and never changes the enabled state.
	 */
	public void init()
	{
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar CFDI relacionado");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_add.png"));
	}

	protected void doAction(ActionEvent actionEvent)
	{
		owner.addCfdis();
	}
}
