/*
 * Dialog that shows payroll report text in a monospaced, read-only area with an Excel export
 * button and a close button. Callers load the company, calculation, CFDIs, records, metadata and
 * PTU identifications through the setters. They then show text with showText or add lines with
 * appendText. exportFile later builds a workbook from whatever the setters stored. reload and
 * setRegistros pass work to SwingInvoker tasks instead of touching components directly.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.Window;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class PtuReportDialog extends FormDialog {

	CatalogoDao service;
	Action exportAction;
	Action closeAction2;

	JTextArea textArea;
	/**
	 * Read once in the constructor from the line.separator system property; appendText puts it
	 * between lines.
	 */
	String lineSeparator;
	EmpresaDto empresa;
	CalculoNominaDto calculo;
	List<CfdiNominaDto> cfdis;
	List<RegistroNominaDto> registros;
	List<MetadatoCalculoNominaDto> metadatos;
	List<IdentificacionPtuDto> identificaciones;
	
	public PtuReportDialog(Window owner, CatalogoDao service) {
		super(owner);
		this.service = service;
		this.lineSeparator = System.getProperty("line.separator");
		// Closing the window hides it instead of disposing it.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}

	@Override
	protected JComponent createContent() {
		textArea = GuiUtils.createTextArea();
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		textArea.setLineWrap(false);

		// Three columns with the middle one growing; the first row grows to hold the text area,
		// followed by a 10dlu gap row and the button row.
		FormLayout layout = new FormLayout("50dlu, 50dlu:grow, 50dlu",
				"12dlu:grow, 10dlu, p");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.setDefaultDialogBorder();

		builder.add(new JScrollPane(GuiUtils.setReadOnly(textArea)), cc.xyw(1, 1, 3, CellConstraints.FILL, CellConstraints.FILL));
		builder.add(GuiUtils.createButton(exportAction = new ExportExcelAction(this)), cc.xy(1, 3));
		JButton cb = GuiUtils.createButton(closeAction2 = new CloseAction(this));
		builder.add(cb, cc.xy(2, 3, CellConstraints.CENTER, CellConstraints.CENTER));
		
		// Escape anywhere in the focused window runs the close action, and because it is the same
		// Action, disabling it in showText also disables Escape.
		KeyStroke escapeKey = KeyStroke.getKeyStroke("pressed ESCAPE");
		cb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKey, "cerrar");
		cb.getActionMap().put("cerrar", closeAction2);

		return builder.getPanel();
	}
	
	@Override
	public void afterLayout() {
		// Sets a fixed size of 800 by 600 pixels once the layout is built.
		setSize(800, 600);
	}
	
	public JTextArea getTextArea() {
		return textArea;
	}
	
	public void setEmpresa(EmpresaDto value) {
		empresa = value;
	}
	
	public void setCalculo(CalculoNominaDto value) {
		calculo = value;
	}
	
	public void setCfdis(List<CfdiNominaDto> values) {
		cfdis = values;
	}
	
	public void setRegistros(List<RegistroNominaDto> values) {
		registros = values;
		// The list is stored first, then a task holding the same list is queued through
		// SwingInvoker.
		SwingInvoker.execute(new EnableOnListTask(this, values));
	}
	
	public void setMetadatos(List<MetadatoCalculoNominaDto> values) {
		metadatos = values;
	}
	
	public void setIdentificaciones(List<IdentificacionPtuDto> values) {
		identificaciones = values;
	}

	public void showText(String text, boolean disableClose) {
		// textArea and closeAction2 are only assigned in createContent, so the layout is built
		// before either is used.
		buildLayout();
		getTextArea().setText(text);
		// Moves the caret to the start so the view opens at the top of the text.
		getTextArea().setCaretPosition(0);
		if (disableClose) {
			getCloseAction2().setEnabled(false);
		}
		showDialog();
	}

	public void appendText(String text) {
		// Reads the current text at call time and waits until it is set, so the next call reads it.
		// A separator is added only when text already exists, so the first line has none.
		StringBuilder buffer = new StringBuilder(textArea.getText());
		if (buffer.length() > 0) {
			buffer.append(lineSeparator);
		}
		buffer.append(text);
		SwingInvoker.invokeAndWait(new ShowTextTask(this, buffer));
	}

	public void reload() {
		SwingInvoker.execute(new EnableButtonTask(this));
	}
	
	final void exportFile() {
		// Does nothing when no records were set or the list is empty.
		if(registros != null && registros.size() > 0) {
			// Employee ids from the records, without repeats and in ascending order, e.g. ids 7,
			// 3, 7 give [3, 7]; these feed one equality filter query.
			List empleadoIds = registros.stream()
					.map(RegistroNominaDto::getEmpleadoId)
					.distinct().sorted().collect(Collectors.toList());
			List empleados = service.findEmpleadosNomina(FilterBuilders.eq("e.id", empleadoIds), null, -1, -1);
			GuiUtils.openFile(PayrollReport.buildPayrollWorkbook(empresa, calculo, empleados, cfdis, registros, metadatos, identificaciones));
		}		
	}
	
	final Action getExportAction() {
		return exportAction;
	}
	
	final Action getCloseAction2() {
		return closeAction2;
	}
}
