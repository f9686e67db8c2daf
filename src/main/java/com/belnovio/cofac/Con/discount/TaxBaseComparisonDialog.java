/*
 * Shows a CFDI's subtotal and total as read-only fields beside a tax panel, and on confirm
 * compares the panel's ISR and IVA bases with the subtotal. Callers use loadImpuestos, which
 * builds the layout, fills the fields and panel, and returns the result of showDialog. They then
 * read the panel's values through toJson. Each mismatch asks for confirmation, and declining sets
 * keep-open and stops the confirm.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.base.TaxPanel;
import com.belnovio.cofac.dto.empresa.bancos.support.DistribucionImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class TaxBaseComparisonDialog extends FormDialog {
	BigDecimalTextField subtotalField;
	BigDecimalTextField totalField;
	TaxPanel impuestosPanel;

	/**
	 * The tax panel is created here from the given list, before createContent places it in the
	 * layout.
	 */
	public TaxBaseComparisonDialog(Window source, List<CfdiImpuestoDto> impuestos) {
		super(source);
		impuestosPanel = new TaxPanel(impuestos);
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}
	
	@Override
	protected JComponent createContent() {
		subtotalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		
		JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[200!]5[120!]0[100!]", "[]2[]2[fill,grow]"));
		mainPanel.add(GuiUtils.createSimpleLabel("Subtotal en el CFDI"), "al r");
		mainPanel.add(GuiUtils.setReadOnly(subtotalField), "growx, wrap");
		mainPanel.add(GuiUtils.createSimpleLabel("Total en el CFDI"), "al r");
		mainPanel.add(GuiUtils.setReadOnly(totalField), "growx, wrap");
		mainPanel.add(impuestosPanel, "span, grow, wrap 15");
		mainPanel.add(createAcceptCancelPanel(),"span, al c");
		
		return mainPanel;
	}

	/**
	 * buildLayout must come first, because the subtotal and total fields are created only in
	 * createContent; setting them earlier would hit null fields.
	 */
	public boolean loadImpuestos(DistribucionImpuestos impuestos) {
		buildLayout();
		subtotalField.setValue(impuestos.getSubtotal());
		totalField.setValue(impuestos.getTotal());
		impuestosPanel.setValues(impuestos.getJson());
		return showDialog();
	}

	/**
	 * Reflects whatever the user entered in the panel, so it should be read after loadImpuestos
	 * returns.
	 */
	public JSONObject toJson() {
		return impuestosPanel.getValues();
	}

	@Override
	protected void onConfirm() {
		// ISR is checked before IVA. For example, with subtotal 1000, ISR base 1000 and IVA bases
		// summing to 950, only the IVA prompt appears. Cancelling it calls setKeepOpen(true) and
		// returns.
		BigDecimal subtotal = subtotalField.getValue();
		BigDecimal isrAmount = impuestosPanel.getIsrAmount();
		BigDecimal ivaAmount = impuestosPanel.getIvaAmount();
		// Warns on any difference, higher or lower, between the subtotal and the ISR base. Example:
		// subtotal 1000 with ISR base 900 or 1100 prompts.
		if (NumericUtils.ne(subtotal, isrAmount)) {
			if (JOptionPane.showConfirmDialog(this, "La base para ISR es diferente del subtotal, ¿Desea continuar?",
					"Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				setKeepOpen(true);
				return;
			}
		}
		if (NumericUtils.ne(subtotal, ivaAmount)) {
			if (JOptionPane.showConfirmDialog(this,
					"La sumatoria de las bases para IVA es diferente del subtotal, ¿Desea continuar?", "Confirmación",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				setKeepOpen(true);
				return;
			}
		}
	}
}
