/*
 * Form dialog that shows one EgresoDto's taxes in a TaxPanel with accept and cancel buttons. The
 * tax rows come from the egreso's stored tax list, and the amounts come from the JSON the caller
 * passes to setImpuestos, which builds the layout, fills the panel and shows the dialog.
 * getImpuestos then returns the panel's current values as JSON.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.base.TaxPanel;

import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class TaxesDialog extends FormDialog{

	EgresoDto egreso;

	TaxPanel impuestosPanel;

	public TaxesDialog(final Window aparent, final EgresoDto aEgreso){
		super(aparent);
		this.egreso=aEgreso;
		setTitle("Impuestos");
		setFormTitle("Impuestos del CFDI: "+CfdiReportUtils.egresoLabel(aEgreso));
		setFormDescription("Factor: "+aEgreso.getPersonaNombre());
	}

	@Override
	protected JComponent createContent(){
		// The egreso's impuestos JSON decides which tax rows exist; no amounts are set here.
		final List<CfdiImpuestoDto> impuestos=TaxUtils.parseTaxListJson(egreso.getImpuestos());
		this.impuestosPanel=new TaxPanel(impuestos);

		final JPanel pnlAddImpuestos=new JPanel(new MigLayout("insets 10"));
		pnlAddImpuestos.add(this.impuestosPanel, "wrap 15");
		pnlAddImpuestos.add(createAcceptCancelPanel(), "al c");

		return pnlAddImpuestos;
	}

	public boolean setImpuestos(final JSONObject jsonTaxes){
		// impuestosPanel is assigned only in createContent, so the layout is built before values
		// are pushed into the panel.
		buildLayout();
		impuestosPanel.setValues(jsonTaxes);
		return showDialog();
	}

	/**
	 * Valid only after setImpuestos, because the panel is created while the layout is being built.
	 */
	public JSONObject getImpuestos(){
		return impuestosPanel.getValues();
	}

}
