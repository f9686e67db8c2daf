/*
 * Asks which cancellation reason applies to payroll CFDIs, offering three reasons from
 * CancelReasonCatalog. The constructors differ only in header text: one for several selected
 * CFDIs, one for a whole payroll period, and one for a severance or indemnification. After
 * isConfirmed returns true, callers read getSelectedMotive.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class CancelMotiveDialog extends FormDialog {

	CatalogoDao service;
	ButtonGroup motiveGroup;
	JRadioButton sameEmployeeRadio;
	JRadioButton otherEmployeeRadio;
	JRadioButton cancelledRadio;

	public CancelMotiveDialog(Window owner, CatalogoDao service) {
		super(owner);
		this.service = service;
		setTitle("Motivo de Cancelación");
		setFormTitle("Cancelar CFDI's de Nómina");
		setFormDescription("Varios CFDI's seleccionados");
	}

	/**
	 * The header names the payroll's period, year and periodicity.
	 */
	public CancelMotiveDialog(Window owner, CatalogoDao service, CalculoNominaDto nomina) {
		super(owner);
		this.service = service;
		setTitle("Motivo de Cancelación");
		setFormTitle("Cancelar Todos los CFDI's de Nómina");
		setFormDescription("Periodo "+FormatUtils.TwoDigitsFormat.format(nomina.getPeriodo())+
				", del "+nomina.getAnio()+" "+nomina.getPeriodicidad());
	}

	/**
	 * The title reads Indemnización or Finiquito depending on the dto's isIndemnizacion flag.
	 */
	public CancelMotiveDialog(Window owner, CatalogoDao service, CalculoFiniquitoDto dto) {
		super(owner);
		this.service = service;
		setTitle("Motivo de Cancelación");
		setFormTitle("Cancelar "+(dto.isIndemnizacion()?"Indemnización":"Finiquito"));
		setFormDescription("Para "+dto.getPersonaNombre());
	}

	@Override
	protected JComponent createContent() {
		// Grouping the buttons keeps exactly one reason selected at a time.
		motiveGroup = new ButtonGroup();
		motiveGroup.add(sameEmployeeRadio = GuiUtils.createRadioButton(
				CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName()+
				" - El CFDI contiene errores y se refacturará, pero es el mismo Empleado"));
		motiveGroup.add(otherEmployeeRadio = GuiUtils.createRadioButton(
				CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED.getName()+
				" - El CFDI contiene errores y se refacturará, pero es otro Empleado"));
		motiveGroup.add(cancelledRadio = GuiUtils.createRadioButton(
				CancelReasonCatalog.OPERATION_NOT_CARRIED_OUT.getName()+
				" - No se realizó la operación y ya no se refacturará"));

		JPanel panel = new JPanel(new MigLayout("insets 10","[]"));
		panel.add(sameEmployeeRadio,"wrap");
		// These explanatory lines are indented under the same-employee option, which they
		// describe.
		panel.add(GuiUtils.createSimpleLabel("(Esto desvinculará el cálculo de nómina del cfdi de nómina para que se pueda recalcular."),"gapleft 30, wrap");
		panel.add(GuiUtils.createSimpleLabel("Hace lo cambios necesarios y vuelve a generar el cálculo de nómina, posteriormente entra a"),"gapleft 30, wrap");
		panel.add(GuiUtils.createSimpleLabel("comprobantes emitidos para cancelar el cfdi de nómina indicando como sustitución el nuevo creado."),"gapleft 30, wrap");
		panel.add(GuiUtils.createSimpleLabel("No olvidar agregar como cfdi relacionado con tipo 04-Sustitución el cfdi de nómina que vamos a cancelar en el nuevo)"),"gapleft 30, wrap 10");
		panel.add(otherEmployeeRadio,"wrap 10");
		panel.add(cancelledRadio,"wrap 15");
		panel.add(createAcceptCancelPanel(), "span, growx 0, al c");
		bindEnterNavigation(sameEmployeeRadio,otherEmployeeRadio);
		bindEnterNavigation(otherEmployeeRadio,cancelledRadio);
		bindEnterNavigation(cancelledRadio,getAcceptButton());
		// The default selection is the unrelated-errors reason, so accepting without touching
		// anything returns that reason.
		otherEmployeeRadio.setSelected(true);
		return panel;
	}

	public boolean isConfirmed() {
		return showDialog();
	}

	/**
	 * The first two buttons are checked in order; if neither is selected, the result falls back to
	 * OPERATION_NOT_CARRIED_OUT.
	 */
	public String getSelectedMotive() {
		return sameEmployeeRadio.isSelected()?
				CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName():
					otherEmployeeRadio.isSelected()?
							CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED.getName():
								CancelReasonCatalog.OPERATION_NOT_CARRIED_OUT.getName();
	}

	@Override
	public void onConfirm() {
		String motive = getSelectedMotive();
		// Only the same-employee reason needs an extra confirmation. Any answer other than OK
		// keeps the dialog open, and every other reason is accepted as is.
		if(CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName().equals(motive)){
			if(0!=JOptionPane.showConfirmDialog(this, 
					"<html>Indico motivo 01 en lugar de 02 <br>Usted tendrá que cancelar los cfdis manualmente en la pantalla de Comprobantes Emitidos, ¿Continuar?</html>", 
					"Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)) {
				setKeepOpen(true);
			}
		}
	}

}
