/*
 * One row of the year-closing screen: a year label, a read-only status field, close and reopen
 * year buttons, and twelve month buttons. Each month button holds its own close and reopen period
 * actions. A year status change goes through setStatus, which enables or disables the months and
 * refreshes the year actions. A month change goes through setMonthStatus, which delegates to
 * MonthClosing and refreshes that month's button.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.util.GuiUtils;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final class EjercicioPanel extends JPanel {

	final MonthClosing owner;
	StatusEjercicioDto ejercicio;	
	JTextField statusField;
	MesButton[] mesButtons;
	CerrarEjercicioAction cerrarAction;
	ReabrirEjercicioAction reabrirAction;
	
	EjercicioPanel(MonthClosing owner, StatusEjercicioDto ejercicio, LicenseInfo license) {
		super();
		this.owner = owner;
		this.ejercicio = ejercicio;	
		this.statusField = GuiUtils.createTextField();
		// Index 0 holds month 1; callers pass 1-based months.
		this.mesButtons = new MesButton[12];
		// Column constraints: four fixed header columns, a 15-pixel gap, then twelve fixed
		// 60-pixel month columns.
		setLayout(new MigLayout("insets 0", "[30!][60!][28!][28!]15[60!][60!][60!][60!][60!][60!][60!][60!][60!][60!][60!][60!]"));	
		add(GuiUtils.createSimpleLabel(Integer.toString(ejercicio.getId())), "align left");
		JTextField ___status = GuiUtils.setReadOnly(statusField);
		add(___status, "grow");
		
		// The actions are kept in fields because setStatus refreshes them later.
		JButton ___button = GuiUtils.createButton(cerrarAction = new CerrarEjercicioAction(owner, this, license));
		add(___button);
		___button = GuiUtils.createButton(reabrirAction = new ReabrirEjercicioAction(owner, this, license));
		add(___button);
		
		for (int index = 1; index <= 12; index++) {
			mesButtons[index - 1] = new MesButton(owner, this, index, 
				new CerrarPeriodoAction(owner, this, index, license),
				new ReabrirPeriodoAction(owner, this, index, license));
			add(mesButtons[index - 1], "width 60!");
		}		
		// Called last because it touches every month button and both year actions, which must all
		// exist by now.
		setStatus(ejercicio.getStatus());		
	}
	
	void setStatus(String status) {
		this.ejercicio.setStatus(status);
		this.statusField.setText(status);
		// Only "Abierto" enables the month buttons; any other status, null included, disables all
		// twelve.
		final boolean enabled = "Abierto".equals(status);
		for (MesButton mesButton : mesButtons) {
			mesButton.setEnabled(enabled);
		}
		this.cerrarAction.refreshEnabled();
		this.reabrirAction.refreshEnabled();
	}
	
	void setMonthStatus(int mes, String status) {
		// The owner applies the status before the button lookup, so a mes outside 1 to 12 is
		// applied and then throws ArrayIndexOutOfBoundsException; for example, mes 12 maps to
		// mesButtons[11].
		this.owner.applyMonthStatus(this, mes, status);
		this.mesButtons[mes - 1].refreshText();
		
	}
}
