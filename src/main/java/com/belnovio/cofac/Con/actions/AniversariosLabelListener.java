/*
 * Mouse listener that calls showAniversariosDialog on its EmpresasView for each click, whatever
 * the button or click count.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Any click on the label opens the aniversarios dialog.
 */
class AniversariosLabelListener extends MouseAdapter {
	final EmpresasView owner;
	AniversariosLabelListener(final EmpresasView owner) {
		this.owner = owner;
		super();
	}
	@Override
	public void mouseClicked(MouseEvent ev) {
		owner.showAniversariosDialog();
	}
	
}
