/*
 * Dialog for one employee's vacation in a given year. It shows entitled days, elapsed days, the
 * accrued proportion, days paid and days remaining above a table of vacation payments. The table
 * is filled from the payments list passed in. Every add or delete goes through the table's pojo
 * model and then calls refreshTotals, which rebuilds paid and remaining from the table rows. The
 * buttons to add or delete payments appear only when a CrudFacade is given.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.ui.dialogs.BaseDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class VacationDialog extends BaseDialog {

	/**
	 * Stores the collaborators and sets the title texts; employee must be non-null because its
	 * number, name and periodicity make up the subheader. The widgets are created later in
	 * buildContent, so they stay null until then.
	 */
	public VacationDialog(Window owner,
			DataService service,
			CrudFacade crudFacade,
			int year,
			EmpleadoNominaDto employee,
			VacacionesDto vacation,
			List<PagoVacacionesDto> payments) {
		super(owner);
		this.service = service;
		this.facade = crudFacade;
		this.year = year;
		this.employee = employee;
		this.vacation = vacation;
		this.payments = payments;
		setTitle("Vacaciones");
		setHeader("Administraci\u00f3n de Vacaciones del " + year);
		setSubheader("Empleado: " + employee.getNumero() + ", " + employee.getPersonaNombre() + " ("
				+ employee.getPeriodicidad() + ")");
	}
	
	DataService service;
	
	/**
	 * May be null, and then buildContent adds no payment buttons; the add dialogs receive it, and
	 * deleteSelectedPayments calls it directly.
	 */
	CrudFacade facade;
	
	int year;
	
	EmpleadoNominaDto employee;
	
	VacacionesDto vacation;
	
	/**
	 * Rows shown in the payment table; their diasPago values are what refreshTotals adds up.
	 */
	List<PagoVacacionesDto> payments;
	
	BigDecimalTextField vacationDays;
	
	JTextField elapsedField;
	
	BigDecimalTextField accruedField;
	
	BigDecimalTextField paidField;
	
	BigDecimalTextField remainingField;
	
	PojoTable paymentTable;
	
	@Override
	protected JComponent buildContent() {
		vacationDays = GuiUtils.createBigDecimal(2, 0, FormatUtils.TwoDigitsFormat);
		elapsedField = GuiUtils.createTextField();
		accruedField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
		paidField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
		remainingField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
		paymentTable = new PojoTable(PagoVacacionesDto.class, new PojoColumn[] {
				new DefaultPojoColumn("tipoPago", "Tipo", "Tipo de Pago"),
				new DefaultPojoColumn("fechaInicio", "Fecha Inicio", "Fecha de inicio de las vacaciones o fecha de pago de vacaciones trabajadas",
						FormatUtils.SimpleDateFormat),
				new DefaultPojoColumn("fechaTermino", "Fecha T\u00e9rmino", "Fecha de t\u00e9rmino de las vacaciones", FormatUtils.SimpleDateFormat),
				new DefaultPojoColumn("diasPago", "D\u00edas", "D\u00edas a Pagar", FormatUtils.TwoDigitsTwoDecimalsFormat),
				new DefaultPojoColumn("importePago", "Importe", "Importe pagado", FormatUtils.MillionFormat),
				new DefaultPojoColumn("calculoPagoPeriodo", "N\u00f3mina", "Indica el periodo de n\u00f3mina que pag\u00f3 las vacaciones")
		}, false, true);
		// Multiple interval selection lets deleteSelectedPayments remove several payments that are
		// not next to each other after a single confirmation.
		paymentTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		paymentTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
		paymentTable.getPojoModel().setDataSource(new LocalListPojoDataSource(payments));
		JScrollPane tablePanel = new JScrollPane(paymentTable);
		// getParent is the viewport created by the JScrollPane constructor above, so this line
		// must come after it; it paints the empty area below the rows white.
		paymentTable.getParent().setBackground(Color.white);
		// Ten columns: five preferred-width columns separated by four 5dlu gaps, then one growing
		// column. The rows hold the labels, the fields, the action buttons, the growing table and
		// the button bar.
		FormLayout layout = new FormLayout(
				"p, 5dlu, p, 5dlu, p, 5dlu, p, 5dlu, p, 100dlu:grow",
    			"p, 2dlu, p, 5dlu, p, 2dlu, 100dlu:grow, 5dlu, p");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
    	CellConstraints cc = new CellConstraints();
    	builder.add(GuiUtils.createSimpleLabel("D\u00edas de Vacaciones"), cc.xy(1, 1, "c, c"));
    	builder.add(GuiUtils.createSimpleLabel("D\u00edas Transcurridos"), cc.xy(3, 1, "c, c"));
    	builder.add(GuiUtils.createSimpleLabel("Proporci\u00f3n Devengada"), cc.xy(5, 1, "c, c"));
    	builder.add(GuiUtils.createSimpleLabel("D\u00edas Pagados"), cc.xy(7, 1, "c, c"));
    	builder.add(GuiUtils.createSimpleLabel("D\u00edas Restantes"), cc.xy(9, 1, "c, c"));
    	
    	// All five value fields are read-only; they are filled from the vacation record and by
    	// refreshTotals, never by the user.
    	builder.add(GuiUtils.setReadOnly(vacationDays), cc.xy(1, 3, "f, f"));
    	builder.add(GuiUtils.setReadOnly(elapsedField), cc.xy(3, 3, "f, f"));
    	builder.add(GuiUtils.setReadOnly(accruedField), cc.xy(5, 3, "f, f"));
    	builder.add(GuiUtils.setReadOnly(paidField), cc.xy(7, 3, "f, f"));
    	builder.add(GuiUtils.setReadOnly(remainingField), cc.xy(9, 3, "f, f"));
    	
    	// Without a facade, row 5 stays empty and the dialog offers no way to add or delete
    	// payments.
    	if (this.facade != null) {
	    	JPanel actions = new JPanel();
	    	actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
	    	actions.add(GuiUtils.reporteForm(new JButton(new AutoPaymentsAction(this))));
	    	actions.add(Box.createHorizontalStrut(10));
	    	actions.add(GuiUtils.reporteForm(new JButton(new WorkedVacationAction(this))));
	    	actions.add(Box.createHorizontalStrut(10));
	    	actions.add(GuiUtils.reporteForm(new JButton(new CancelarVacacionesAction(this))));
	    	builder.add(actions, cc.xyw(1, 5, 10, "l, c"));
    	}
    	
    	// The table spans all ten columns in row 7, the only growing row, so it takes up any extra
    	// height.
    	builder.add(tablePanel, cc.xyw(1, 7, 10, "f, f"));
    	builder.add(buildButtonPanel(), cc.xyw(1, 9, 10, "c, c"));
    	// The fields are filled only after they are created and before refreshTotals, which reads
    	// accruedField; the elapsed field shows text such as "120 de 365".
    	vacationDays.setValue(NumericUtils.newBg(vacation.getDiasVacaciones()));
    	elapsedField.setText(vacation.getDiasDevengados() + " de 365");
    	accruedField.setValue(vacation.getProporcionDiasDevengados());
    	refreshTotals();
		return builder.getPanel();
	}
	
	/**
	 * Adds up diasPago over every row of the table model with NumericUtils.bgAdd, starting from
	 * ZERO, and shows the sum as days paid. It then sets remaining from the accrued value and that
	 * sum with NumericUtils.bgDel. The selection does not affect the totals.
	 */
	private void refreshTotals() {
		BigDecimal accrued = (BigDecimal) accruedField.getValue();
    	BigDecimal paid = NumericUtils.ZERO;
    	for (int i = 0; i < paymentTable.getRowCount(); i++) {
    		PagoVacacionesDto pt = (PagoVacacionesDto) paymentTable.getPojoModel().getPojo(i);
    		paid = NumericUtils.bgAdd(paid, pt.getDiasPago());
    	}
    	paidField.setValue(paid);
    	remainingField.setValue(NumericUtils.bgDel(accrued, paid));
	}
	
	/**
	 * The available days offered to the auto-payment dialog come from the entitled days in
	 * vacationDays and the days paid, not from the accrued proportion that remainingField uses. On
	 * confirm, each returned payment is inserted and the totals are refreshed once; on cancel
	 * nothing changes.
	 */
	final void addAutoPayments() {
		BigDecimal daysAvailable = NumericUtils.bgDel((BigDecimal) vacationDays.getValue(), (BigDecimal) paidField.getValue());
		AutoPaymentDialog autoPayPanel = new AutoPaymentDialog(this, facade, vacation.getId(), employee, year, daysAvailable);
		if (autoPayPanel.showAndConfirm()) {
			for (PagoVacacionesDto pt : autoPayPanel.getPayments()) {
				paymentTable.getPojoModel().insertPojo(pt);
			}
			refreshTotals();
		}
	}
	
	/**
	 * Works like addAutoPayments, but the manual dialog returns a single payment, which is
	 * inserted before the totals are refreshed.
	 */
	final void addManualPayment() {
		BigDecimal daysAvailable = NumericUtils.bgDel((BigDecimal) vacationDays.getValue(), (BigDecimal) paidField.getValue());
		ManualPaymentDialog manualPayPanel = new ManualPaymentDialog(this, facade, vacation.getId(), employee, year, daysAvailable);
		if (manualPayPanel.showAndConfirm()) {
			PagoVacacionesDto pt = manualPayPanel.getPayment();
			paymentTable.getPojoModel().insertPojo(pt);
			refreshTotals();
		}
	}
	
	final void deleteSelectedPayments() {
		// Any answer other than OK, including closing the prompt, returns without touching the
		// facade or the table.
		if (JOptionPane.showConfirmDialog(
				this,
				"\u00bfDesea eliminar los pagos de vacaciones seleccionados?",
				"Confirmaci\u00f3n",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// Each selected payment is cancelled through the facade before its row is removed. If a
		// cancellation throws, the rows handled so far are already gone, the rest stay in the
		// table, and the totals are not refreshed.
		for (PagoVacacionesDto pt : (List<PagoVacacionesDto>) (List) paymentTable.getSelectedPojos()) {
			facade.cancelPagoVacacionesById(pt.getId());
			paymentTable.getPojoModel().deletePojo(pt);
		}
		// Totals are recomputed once, after all the deletions.
		refreshTotals();
	}

}
