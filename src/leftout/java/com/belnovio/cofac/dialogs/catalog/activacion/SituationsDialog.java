/*
 * Dialog that assigns one situation, or none, to a batch of products, stored under the "situ" key
 * of each product's extra JSON. The situation names are a JSON array read from the data service
 * under the key "__737__"; addSituation and removeSituation write that array back through the
 * product service and keep the combo in step. loadCurrentSituation preselects the first product's
 * situation and shows the dialog; save writes the choice into each product whose value differs and
 * hands the changed product to the product service.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.cofac.dialogs.ConceptoDialog;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.querier.Helper;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class SituationsDialog extends BaseDialog {

	DataService service;

	CrudFacade productService;

	List<ProductoDto> products;

	JComboBox situationCombo;

	public SituationsDialog(Window parent, DataService service, CrudFacade productService, List<ProductoDto> products) {		
		super(parent);
		this.service = service;
		this.productService = productService;
		this.products = products;
		setTitle("Situaciones");
		setSubtitle("Asignar situaciones a " + Integer.toString(products.size()) + " productos  (aplica solo a restaurantes)");
		setMessage("Los campos con asterico (*) son obligatorios");
	}
	
	@Override
	protected JComponent createContent() {

		// Item 0 is the "<Sin Situación>" placeholder, so array entry i sits at combo index i+1.
		JSONArray situations = service.getJsonArray("__737__");
		
		situationCombo = GuiUtils.createComboBox();
		situationCombo.addItem("<Sin Situaci\u00f3n>");
		for (int i=0; i<situations.length(); i++)
			situationCombo.addItem(situations.getString(i));

		JPanel panel = new JPanel(new MigLayout("insets 10","[][200!][][]"));
		
		panel.add(GuiUtils.createBoldLabel("Indicar Situaci\u00f3n (*)"),"r");
		panel.add(situationCombo,"growx");
		panel.add(GuiUtils.createButton(new AddSituationAction(this)));
		panel.add(GuiUtils.createButton(new RemoveSituationAction(this)),"wrap 15");
		
		panel.add(createButtonPanel(), "span, growx 0, al c");
		
		chainFocus(situationCombo, getConfirmButton());

		return panel;
	}
	
	/**
	 * Expects at least one product: only the first product's extra is read, and an empty list
	 * makes get(0) throw. If its situ matches no combo item, sitIndex stays -1 and the selection
	 * is cleared, so save then rejects the dialog.
	 */
	public boolean loadCurrentSituation() {
		
		clearFields();
		
		final JSONObject extra = ExtraJsonParser.parse(products.get(0).getExtra());
		
		if (extra.has("situ")) {
			final String situ = extra.getString("situ");
			int sitIndex = -1;
			for (int s=0; s<situationCombo.getItemCount(); s++)
				if (situationCombo.getItemAt(s).equals(situ)) {
					sitIndex=s;
					break;
				}
			situationCombo.setSelectedIndex(sitIndex);
		}
		
		return showDialog();
	}

	@Override
	protected void save() {

		if (situationCombo.getSelectedItem()==null)
			throw new RuntimeException("Seleccione una situaci\u00f3n");
		
		// Index 0 means no situation and maps to null, which removes the key rather than storing
		// the placeholder text.
		final String selectedSituation = situationCombo.getSelectedIndex()==0 ? null : (String) situationCombo.getSelectedItem();
		
		for (ProductoDto product : products) {

			JSONObject extra = ExtraJsonParser.parse(product.getExtra());
				
			// Products that already hold the chosen value are skipped; choosing the placeholder,
			// for example, leaves products without a situ untouched.
			if (Helper.isDiff(extra.optString("situ",null), selectedSituation)) {
				
				if (selectedSituation!=null)
					extra.put("situ",selectedSituation);
				else
					extra.remove("situ");
				product.setExtra(extra.toString());
				productService.deleteProducto(product);								
			} // fi
		} // next
	} // save

	/**
	 * The duplicate check re-reads the array from the service and uses exact, case-sensitive
	 * equals; a match throws before anything is saved. Otherwise the value is appended, the whole
	 * array is written back under the same key, and the new combo item becomes the selection.
	 */
	final void addSituation() {
		ConceptoDialog conceptoDlg = new ConceptoDialog(this, 3, 0);
		conceptoDlg.setTitle("Situaci\u00f3n");
		conceptoDlg.setSubtitle("Nueva Situaci\u00f3n");
		conceptoDlg.setMessage("Capture la informaci\u00f3n solicitada");
		conceptoDlg.showDialog();
		if (conceptoDlg.isConfirmed()) {
			String newSituation = conceptoDlg.getInputValue();
			
			JSONArray situations = service.getJsonArray("__737__");
			
			for (int i=0; i<situations.length(); i++)
				if (situations.getString(i).equals(newSituation))
					throw new RuntimeException("La situaci\u00f3n ya existe");
			situations.put(newSituation);
			
			productService.updateJsonArrayByKey("__737__", situations);
			situationCombo.addItem(newSituation);
			situationCombo.setSelectedIndex(situationCombo.getItemCount()-1);
		}

	}

	final void removeSituation() {
		final int i = situationCombo.getSelectedIndex();
		final String situ = (String) situationCombo.getItemAt(i);

		// OK_OPTION and YES_OPTION share the value 0, so pressing OK proceeds, while cancelling or
		// closing the dialog returns early.
		if (JOptionPane.showConfirmDialog(this,
				"\u00bfEliminar la situaci\u00f3n '" + situ + "'?",
				"Confirmaci\u00f3n",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)
		{
			return;
		}

		JSONArray situations = service.getJsonArray("__737__");

		// Only the first matching entry is removed; if none matches, the array is written back
		// unchanged.
		for (int x=0;x<situations.length(); x++)
			if (situations.getString(x).equals(situ)) {
				situations.remove(x);
				break;
			}
		
		productService.updateJsonArrayByKey("__737__", situations);

		// The combo item is removed at the index captured before the confirmation, and the
		// placeholder is then selected.
		situationCombo.removeItemAt(i);
		situationCombo.setSelectedIndex(0);

	}

} // SituationsDialog
