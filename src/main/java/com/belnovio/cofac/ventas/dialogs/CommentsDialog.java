/*
 * Shows a dialog of toggle buttons, one for each comment entry in a JSON object, and returns the
 * entries the user leaves selected. The config object sets the button size. A button starts
 * selected when its "t" text matches the description of one of the given products.
 * getSelectedComments shows the dialog and then reads the buttons list that createContent filled.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.ui.WrapPanel;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.Con.base.FormDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class CommentsDialog extends FormDialog {

	JSONObject config;
	JSONObject comments;
	List<ProductoVentaInfoSupportDto> products;
	List<AmountToggleButton> buttons;
	
	public CommentsDialog(Window owner, JSONObject config, JSONObject comments, List<ProductoVentaInfoSupportDto> products) {
		super(null);
		this.config = config;
		this.comments = comments;
		this.products = products;
		setTitle("Comentarios");
		setFormTitle("Comentarios");
		setFormDescription("Seleccione los comentarios aplicables");
	}

	@Override
	protected JComponent createContent() {
		int buttonWidth = config.optInt("ancho_boton_comentario", 200);
		int buttonHeight = config.optInt("alto_boton_comentario", 50);
		// Without products this stays an empty list, so the contains check below is simply false
		// and every button starts unselected.
		List<String> productNames = Collections.emptyList();
		if(products != null) {
			productNames = products.stream().map((dto) -> { return dto.getDescripcion(); }).collect(Collectors.toList());
		}
		WrapPanel content = new WrapPanel();
		content.setBackground(Color.WHITE);
		buttons = new ArrayList<AmountToggleButton>();
		// Entries are read by string keys "0", "1", … up to length()-1. For example, length 3
		// reads "0", "1" and "2". A gap in the keys makes getJSONObject throw JSONException.
		for(int index = 0; index < comments.length(); index++) {
			JSONObject data = comments.getJSONObject(Integer.toString(index));
			AmountToggleButton button = new AmountToggleButton(this, data);
			// The same size is used as preferred, minimum and maximum, so every button keeps a
			// fixed size (200x50 by default) in the wrap panel.
			button.setSize(new Dimension(buttonWidth,buttonHeight));
			button.setPreferredSize(button.getSize());
			button.setMinimumSize(button.getSize());
			button.setMaximumSize(button.getSize());
			button.setFont(new Font(null, Font.BOLD, button.getFont().getSize()));
			// Pre-selection needs an exact, case-sensitive match between the comment text and a
			// product description.
			button.setSelected(productNames.contains(data.getString("t")));
			content.add(button);
			buttons.add(button);
		}
		JPanel panel = new JPanel(new MigLayout("insets 10, wrap 1, gapy 15", "[825,grow]", "[450,grow]15[]"));
		panel.add(content, "grow, wrap 15");
		panel.add(createAcceptOnlyPanel(), "al c");
		return panel;
	}
	
	public List<JSONObject> getSelectedComments() {
		showDialog();
		List<JSONObject> selected = new ArrayList<JSONObject>();
		// The result follows the order of the comment keys. It holds the same JSON objects passed
		// in, not copies.
		for(AmountToggleButton button : buttons) {
			if(button.isSelected()) {
				selected.add(button.data);
			}
		}
		return selected;
	}
	
}
