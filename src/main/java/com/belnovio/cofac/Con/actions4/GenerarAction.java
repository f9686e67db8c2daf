/*
 * Licensed action that asks a ContabilidadElectronicaPanel to generate the electronic-accounting
 * files. initialize only sets the label, tooltip and icon, and perform delegates to
 * generarArchivos.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class GenerarAction extends com.belnovio.cofac.ui.LicensedAction
{
	final ContabilidadElectronicaPanel owner;

	GenerarAction(ContabilidadElectronicaPanel owner)
	{
		this.owner=owner;
		// The license comes from the owner's application context, so the owner must already have
		// that context when this action is built.
		super(owner.getAppContext().getLicense());
	}

	@Override
	public void initialize()
	{
		putValue(Action.NAME, "Generar");
		putValue(Action.SHORT_DESCRIPTION, "Generar los archivos de la contabilidad electr\u00f3nica");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
	}

	@Override
	protected void perform(ActionEvent e)
	{
		owner.generarArchivos();
	}
}
