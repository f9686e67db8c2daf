/*
 * Form for choosing one concept from the supplied list and entering its amounts, for either a
 * PercepcionDto or a DeduccionDto. The gravado flag is fixed at construction and decides two
 * things: whether createContent lays out a second, exempt amount field, and whether onConfirm adds
 * the two amounts. Callers open it through loadPercepcion or loadDeduccion. Each one builds the
 * layout, fills the fields from an existing row or resets them, and returns showDialog's result.
 * Afterwards getConcepto, getImporteGravado and getImporteExento read what was entered.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.ltZero;
import static com.belnovio.common.util.NumericUtils.lteZero;

public class AgregarConceptoNominaDialog
	extends FormDialog {

	AutoCompletePanel<ConceptoNominaDto> conceptoCombo;

	BigDecimalTextField importeGravado;
	/**
	 * Placed on the panel only when gravado is true. loadPercepcion still writes to it in both
	 * cases.
	 */
	BigDecimalTextField importeExento;
	List<ConceptoNominaDto> conceptos;
	/**
	 * When false, only importeGravado is shown, labelled as a plain "Importe". onConfirm then
	 * checks that field alone.
	 */
	boolean gravado;

	public AgregarConceptoNominaDialog (final Window owner, final List<ConceptoNominaDto> conceptos, final boolean gravado) {
		super(owner);
		this.conceptos = conceptos;
		this.gravado = gravado;

		setTitle("Agregar Concepto");
		setFormDescription("Los campos con asterisco (*) son requeridos");
	}

	@Override
	protected JComponent createContent () {
		conceptoCombo = new AutoCompletePanel<>(ConceptoNominaDto.class, this.conceptos,
											new PojoColumn[] {
												new DefaultPojoColumn("clave", "Clave").setSize("60"),
												new DefaultPojoColumn("descripcion", "Descripción").setSize("400")
											},
				new ConceptoNominaFormatter(AgregarConceptoNominaDialog.this));
		importeGravado = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
		importeExento = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);

		importeGravado.setHorizontalAlignment(SwingConstants.RIGHT);
		importeExento.setHorizontalAlignment(SwingConstants.RIGHT);

		JPanel panel = new JPanel(new MigLayout("insets 10", "[] 5 [100]5[300]"));

		panel.add(GuiUtils.createBoldLabel("Concepto (*)"), "al r");
		panel.add(this.conceptoCombo, "span, growx, wrap");

		if (gravado) {
			panel.add(GuiUtils.createBoldLabel("Importe Gravado (*)"), "al r");
			panel.add(importeGravado, "growx, wrap");
			panel.add(GuiUtils.createSimpleLabel("Importe Exento"), "al r");
			panel.add(importeExento, "growx, wrap");
		} else {
			panel.add(GuiUtils.createBoldLabel("Importe (*)"), "al r");
			panel.add(importeGravado, "growx, wrap");
		}

		panel.add(createAcceptCancelPanel(), "span, align center");

		// Enter moves focus from the concept search field to the first amount. It then moves to
		// the exempt field, if shown, and finally to the accept button.
		bindEnterNavigation(this.conceptoCombo.getSearchField(), this.importeGravado);
		if (gravado) {
			bindEnterNavigation(this.importeGravado, importeExento);
			bindEnterNavigation(this.importeExento, getAcceptButton());
		} else {
			bindEnterNavigation(importeGravado, getAcceptButton());
		}
		return panel;
	}

	public boolean loadPercepcion (final PercepcionDto selected) {
		// Called before any field is touched, because the fields are assigned only inside
		// createContent.
		buildLayout();
		if (selected != null) {
			// Picks the list entry whose clave equals the row's clave. If none matches, get()
			// throws NoSuchElementException. A list entry with a null clave throws
			// NullPointerException from equals.
			conceptoCombo.select(
				conceptos.stream().filter(concepto ->
											  concepto.getClave().equals(selected.getClave())
				).findFirst().get()
			);
			importeGravado.setValue(selected.getImporteGravado());
			importeExento.setValue(selected.getImporteExento());
			// An existing row keeps its concept, so only the amounts can be edited.
			conceptoCombo.setEnabled(false);
		} else {
			// The cast gives the null argument a definite type for select.
			conceptoCombo.select(( ConceptoNominaDto )null);
			importeGravado.setValue(ZERO);
			importeExento.setValue(ZERO);
			conceptoCombo.setEnabled(true);
		}
		return showDialog();
	}

	public boolean loadDeduccion (final DeduccionDto selected) {
		buildLayout();
		if (selected != null) {
			conceptoCombo.select(
				conceptos.stream().filter(concepto ->
											  concepto.getClave().equals(selected.getClave())
				).findFirst().get()
			);
			// Deductions set only the first amount. The exempt field keeps whatever value it last
			// had.
			importeGravado.setValue(selected.getImporteGravado());
			conceptoCombo.setEnabled(false);
		} else {
			conceptoCombo.select(( ConceptoNominaDto )null);
			importeGravado.setValue(ZERO);
			conceptoCombo.setEnabled(true);
		}
		return showDialog();
	}


	public ConceptoNominaDto getConcepto () {
		return conceptoCombo.getValue();
	}

	/**
	 * A cleared field gives null from getValue. It is reported as ZERO, so the arithmetic in
	 * onConfirm never sees null.
	 */
	public BigDecimal getImporteGravado () {
		BigDecimal value = this.importeGravado.getValue();
		if (value != null) {
			return value;
		}
		return ZERO;
	}

	public BigDecimal getImporteExento () {
		BigDecimal value = this.importeExento.getValue();
		if (value != null) {
			return value;
		}
		return ZERO;
	}

	@Override
	public void onConfirm () {
		// A rejection is signalled by throwing RuntimeException with the message text for the
		// user.
		ConceptoNominaDto concepto = getConcepto();
		if (getConcepto() == null) {
			throw new RuntimeException("Seleccione un concepto válido");
		}

		// Subsidy perceptions only have to be non-negative; any other concept must be positive
		boolean allowsNegative = "Percepcion".equals(concepto.getTipo()) &&
				(PerceptionTypeCatalog.employmentSubsidy.getName().equals(concepto.getSatClave())
						|| PerceptionTypeCatalog.operationAnnualBonus.getName().equals(concepto.getSatClave()));

		// With gravado, both amounts are combined through bgAdd and CfdiReportUtils.sumAmounts.
		// Without it, only importeGravado counts.
		BigDecimal amount = gravado ? CfdiReportUtils.sumAmounts(NumericUtils.bgAdd(getImporteGravado(), getImporteExento())) : getImporteGravado();

		// Worked case: a subsidy concept with amount -0.01 is rejected here, while 0 passes. A
		// regular concept with 0 passes this check but fails the next one.
		if (allowsNegative && ltZero(amount)) {
			throw new RuntimeException("La suma del subsidio no puede ser negativa");
		}
		if (!allowsNegative && lteZero(amount)) {
			throw new RuntimeException("El importe del concepto es 0");
		}
	}
}
