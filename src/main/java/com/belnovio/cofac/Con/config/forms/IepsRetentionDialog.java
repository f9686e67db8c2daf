/*
 * Modal form for adding a withheld IEPS tax at one rate from a fixed list. createContent builds
 * the rate combo, a read-only unique-name field and an include-rate checkbox, and wires both
 * controls so the name is rebuilt through CfdiReportUtils.taxDisplayName whenever either changes.
 * After acceptance the caller gets a new ImpuestoDto from buildImpuesto, carrying the
 * constructor's category, the selected rate and the displayed name.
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

public class IepsRetentionDialog extends FormDialog {
	/**
	 * Copied unchanged into each ImpuestoDto that buildImpuesto creates.
	 */
	String category;
	JComboBox<BigDecimal> rateCombo;
	JTextField uniqueNameField;
	JCheckBox includeRateCheckBox;

	public IepsRetentionDialog(Window parent, String category) {
		super(parent);
		this.category = category;
		setTitle("Impuestos");
		setFormTitle("Agregar IEPS Retenido por Tasa");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		// Each NamedObject pairs an id, a two-decimal label and the BigDecimal rate, which is read
		// back through getObject. The leading-zero literals 06 and 07 are octal but still equal 6
		// and 7.
		rateCombo = GuiUtils.createComboBox(CollectionUtils.toList(//
				new NamedObject(06, "06.00", NumericUtils.newBg(06)), //
				new NamedObject(07, "07.00", NumericUtils.newBg(07)), //
				new NamedObject(8, "08.00", NumericUtils.newBg(8)), //
				new NamedObject(9, "09.00", NumericUtils.newBg(9)), //
				new NamedObject(25, "25.00", NumericUtils.newBg(25)), //
				new NamedObject(265, "26.50", NumericUtils.newBg(26.5)), //
				new NamedObject(30, "30.00", NumericUtils.newBg(30)), //
				new NamedObject(304, "30.40", NumericUtils.newBg(30.4)), //
				new NamedObject(50, "50.00", NumericUtils.newBg(50)), //
				new NamedObject(53, "53.00", NumericUtils.newBg(53)), //
				new NamedObject(160, "160.00", NumericUtils.newBg(160))//
		));
		uniqueNameField = GuiUtils.createTextField();
		includeRateCheckBox = GuiUtils.createCheckBox("(incluir tasa)");

		String columnSpecs = "[120!]5[250!]";
		JPanel panel = new JPanel(new MigLayout("insets 10", columnSpecs));

		panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
		panel.add(rateCombo, "w 60!, wrap");

		panel.add(GuiUtils.createBoldLabel("Nombre Unico"), "al r");
		// Never typed into. In this class only updateUniqueName writes its text.
		panel.add(GuiUtils.setReadOnly(uniqueNameField), "split 2, w 100!, growx");
		panel.add(includeRateCheckBox, "al l, wrap");

		panel.add(GuiUtils.createSimpleLabel("Nota: utilize 'incluir tasa' cuando maneje más de 1 tasa de retención"), "span, al l, wrap 15");

		panel.add(createAcceptCancelPanel(), "span, growx 0, al c");

		// --------------------------------------------------------------------
		// ----------------------- Vincula EVENTOS ----------------------------
		// --------------------------------------------------------------------
		bindEnterNavigation(rateCombo, getAcceptButton());

		// --------------------------------------------------------------------
		// ----- inicializa controles -----------------------------------------
		// --------------------------------------------------------------------

		rateCombo.addItemListener(e -> {
			// An item change fires both DESELECTED and SELECTED events, so reacting only to
			// SELECTED rebuilds the name once per change.
			if (ItemEvent.SELECTED == e.getStateChange()) {
				updateUniqueName();
			}
		});
		includeRateCheckBox.addActionListener(e -> updateUniqueName());
		// Fills the name once at build time, because the listeners above react only to later
		// changes.
		updateUniqueName();
		return panel;
	}

	/**
	 * Passes the rate to taxDisplayName only when "incluir tasa" is checked and null otherwise.
	 * For example, rate 26.50 produces a name with or without the rate depending on the box.
	 */
	private void updateUniqueName() {
		NamedObject no = (NamedObject) rateCombo.getSelectedItem();
		BigDecimal tasa = (BigDecimal) no.getObject();
		uniqueNameField.setText(CfdiReportUtils.taxDisplayName("Retension", "IEPS", //
				includeRateCheckBox.isSelected() ? tasa : null));
	}

	/**
	 * Relies on a selected rate, which onConfirm enforces. The result is always a non-local
	 * withholding at position 0 that applies to legal entities (moral) but not to individuals, and
	 * is not a default on line items.
	 */
	public ImpuestoDto buildImpuesto() {
		NamedObject no = (NamedObject) rateCombo.getSelectedItem();
		BigDecimal tasa = (BigDecimal) no.getObject();

		ImpuestoDto impuesto = new ImpuestoDto();
		impuesto.setCategoria(category);
		impuesto.setNombreUnico(uniqueNameField.getText());
		impuesto.setSiglas("IEPS");
		impuesto.setDescripcion("IMPUESTO ESPECIAL SOBRE PRODUCCIÓN Y SERVICIOS");
		impuesto.setPosicion(0);
		impuesto.setPorcentaje(tasa);
		impuesto.setTipo("Retension");
		impuesto.setAplicaFisica(false);
		impuesto.setAplicaMoral(true);
		impuesto.setLocal(false);
		impuesto.setDependeDe(null);
		impuesto.setPredeterminadoEnPartidas(false);
		return impuesto;
	}

	@Override
	protected void onConfirm() {
		NamedObject no = (NamedObject) rateCombo.getSelectedItem();
		if (no == null) {
			throw new RuntimeException("Seleccione una tasa válida");
		}
	}
}
