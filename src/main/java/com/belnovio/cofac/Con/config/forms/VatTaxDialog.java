/*
 * Modal form for adding a transferred IVA tax, either exempt or at rate 0, 8 or 16. Ticking the
 * exempt checkbox clears and disables the rate combo and switches the generated unique name to its
 * exempt form. buildImpuesto follows the same switch: it returns a TrasladoExento DTO at zero
 * percent or a Traslado DTO with the selected rate. Both kinds are non-local, apply to individuals
 * and legal entities, and are defaults on line items.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class VatTaxDialog extends FormDialog {
	String category;
	JCheckBox exemptCheck;
	JComboBox<BigDecimal> rateCombo;
	JTextField uniqueNameField;
	JCheckBox includeRateCheckBox;

	public VatTaxDialog(Window parent, String category) {
		super(parent);
		this.category = category;
		setTitle("Impuestos");
		setFormTitle("Agregar IVA Trasladado por Tasa");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		exemptCheck = GuiUtils.createCheckBox("Es IVA Exento");
		rateCombo = GuiUtils.createComboBox(CollectionUtils.toList(//
				new NamedObject(0, "00.00", NumericUtils.newBg(0)), //
				new NamedObject(8, "08.00", NumericUtils.newBg(8)), //
				new NamedObject(16, "16.00", NumericUtils.newBg(16))//
		));
		uniqueNameField = GuiUtils.createTextField();
		includeRateCheckBox = GuiUtils.createCheckBox("(incluir tasa)");

		String columnSpecs = "[120!]5[250!]";
		JPanel panel = new JPanel(new MigLayout("insets 10", columnSpecs));

		panel.add(exemptCheck, "skip 1, wrap");
		panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
		panel.add(rateCombo, "w 60!, wrap");

		panel.add(GuiUtils.createBoldLabel("Nombre Unico"), "al r");
		panel.add(GuiUtils.setReadOnly(uniqueNameField), "split 2, w 100!, growx");
		panel.add(includeRateCheckBox, "al l, wrap 15");

		panel.add(createAcceptCancelPanel(), "span, growx 0, al c");

		// --------------------------------------------------------------------
		// ----------------------- Vincula EVENTOS ----------------------------
		// --------------------------------------------------------------------
		bindEnterNavigation(exemptCheck, rateCombo);
		bindEnterNavigation(rateCombo, getAcceptButton());

		// --------------------------------------------------------------------
		// ----- inicializa controles -----------------------------------------
		// --------------------------------------------------------------------
		includeRateCheckBox.setSelected(true);
		includeRateCheckBox.setEnabled(false);

		exemptCheck.addActionListener(e -> {
			onExemptChanged();
		});
		// Applied once at build so the combo state and the name match the initial unchecked state,
		// with the first rate (0) selected.
		onExemptChanged();

		rateCombo.addItemListener(e -> {
			if (ItemEvent.SELECTED == e.getStateChange()) {
				updateUniqueName();
			}
		});

		updateUniqueName();
		return panel;
	}

	/**
	 * Exempt clears the selection; leaving exempt resets to index 0 (rate 0) rather than the
	 * earlier rate. The direct updateUniqueName call is needed because clearing fires only a
	 * DESELECTED event, which the item listener ignores, and during createContent the listener is
	 * attached only after the first call.
	 */
	private void onExemptChanged() {
		if (exemptCheck.isSelected()) {
			rateCombo.setSelectedItem(null);
		} else {
			rateCombo.setSelectedIndex(0);
		}
		rateCombo.setEnabled(!exemptCheck.isSelected());
		updateUniqueName();
	}

	/**
	 * The exempt branch ignores the combo, which is empty in that state; the other branch needs a
	 * selection to read the rate.
	 */
	private void updateUniqueName() {
		if (exemptCheck.isSelected()) {
			uniqueNameField.setText(CfdiReportUtils.taxDisplayName("TrasladoExento", "IVA", (BigDecimal) null));
		} else {
			NamedObject no = (NamedObject) rateCombo.getSelectedItem();
			BigDecimal tasa = (BigDecimal) no.getObject();
			uniqueNameField.setText(CfdiReportUtils.taxDisplayName("Traslado", "IVA", //
					includeRateCheckBox.isSelected() ? tasa : null));
		}
	}

	public ImpuestoDto buildImpuesto() {
		// The exempt DTO records zero percent and never reads the combo, which is cleared in that
		// state.
		if (exemptCheck.isSelected()) {
			ImpuestoDto impuesto = new ImpuestoDto();
			impuesto.setCategoria(category);
			impuesto.setNombreUnico(uniqueNameField.getText());
			impuesto.setSiglas("IVA");
			impuesto.setDescripcion("IMPUESTO AL VALOR AGREGADO");
			impuesto.setPosicion(0);
			impuesto.setPorcentaje(NumericUtils.ZERO);
			impuesto.setTipo("TrasladoExento");
			impuesto.setAplicaFisica(true);
			impuesto.setAplicaMoral(true);
			impuesto.setLocal(false);
			impuesto.setDependeDe(null);
			impuesto.setPredeterminadoEnPartidas(true);
			return impuesto;
		}

		NamedObject no = (NamedObject) rateCombo.getSelectedItem();
		BigDecimal tasa = (BigDecimal) no.getObject();

		ImpuestoDto impuesto = new ImpuestoDto();
		impuesto.setCategoria(category);
		impuesto.setNombreUnico(uniqueNameField.getText());
		impuesto.setSiglas("IVA");
		impuesto.setDescripcion("IMPUESTO AL VALOR AGREGADO");
		impuesto.setPosicion(0);
		impuesto.setPorcentaje(tasa);
		impuesto.setTipo("Traslado");
		impuesto.setAplicaFisica(true);
		impuesto.setAplicaMoral(true);
		impuesto.setLocal(false);
		impuesto.setDependeDe(null);
		impuesto.setPredeterminadoEnPartidas(true);
		return impuesto;
	}

	@Override
	protected void onConfirm() {
		// No rate is required when exempt, because the exempt branch of buildImpuesto does not
		// read the combo.
		if (exemptCheck.isSelected()) {
			return;
		}
		NamedObject no = (NamedObject) rateCombo.getSelectedItem();
		if (no == null) {
			throw new RuntimeException("Seleccione una tasa válida");
		}
	}
}
