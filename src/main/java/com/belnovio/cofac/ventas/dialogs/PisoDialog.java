/*
 * Edits a floor record made of a name, a description, a disabled flag and display properties
 * stored as a short-keyed JSON string. load builds the form, fills it from an existing record or
 * keeps the defaults, then shows the dialog. onConfirm validates the fields, packs them back into
 * JSON and saves a new record or updates the existing one through the record service. The colour
 * buttons' backgrounds hold the chosen colours. A preview label mirrors the background, border
 * colour, border width and rounding.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PisoDialog extends FormDialog {

	RecordService service;
	JTextField nameField;
	JTextField descriptionField;
	JCheckBox enabledCheck;
	JCheckBox fixedColorCheck;
	JTextField widthField;
	JTextField heightField;
	JButton backgroundButton;
	JButton borderColorButton;
	JComboBox borderWidthBox;
	JCheckBox roundedCheck;
	JLabel previewLabel;
	/**
	 * 0 means a new record. It is set from a loaded record, or from the id returned when a new
	 * record is saved.
	 */
	int recordId;

	public PisoDialog(Window owner, RecordService service) {
		super(owner);
		this.service = service;
		setTitle("Piso");
		setFormTitle("displayName");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}
	
	@Override
	protected JComponent createContent() {
		nameField = GuiUtils.createTextField();
		descriptionField = GuiUtils.createTextField();
		enabledCheck = GuiUtils.createCheckBox("Esta Deshabilitado");
		fixedColorCheck = GuiUtils.createCheckBox("Utilizar un color fijo de fondo en lugar de una imagen");
		widthField = GuiUtils.createTextField();
		heightField = GuiUtils.createTextField();
		backgroundButton = new JButton();
		borderColorButton = new JButton();
		// Items are 0 to 9, so the selected index equals the border width in pixels. onConfirm
		// stores the index and load restores it by index.
		borderWidthBox = GuiUtils.createComboBox(CollectionUtils.toList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
		roundedCheck = GuiUtils.createCheckBox("Borde Redondeado");
		previewLabel = GuiUtils.createSimpleLabel();
		//Init
		widthField.setText("800");
		heightField.setText("450");
		backgroundButton.setBackground(Color.WHITE);
		borderColorButton.setBackground(Color.BLACK);
		borderWidthBox.setSelectedIndex(1);
		roundedCheck.setSelected(false);
		previewLabel.setBackground(Color.WHITE);
		previewLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1, false));
		previewLabel.setOpaque(true);
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[100!]0[]5[150!]"));
		panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
		panel.add(nameField, "span 2, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Descripción"), "r");
		panel.add(descriptionField, "span, growx, wrap");
		panel.add(enabledCheck, "skip 1, span, growx, wrap");
		panel.add(fixedColorCheck, "skip 1, span, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Ancho (en pixeles)"), "r");
		panel.add(widthField, "w 50!");
		panel.add(GuiUtils.createSimpleLabel("Alto (en pixeles)"), "r");
		panel.add(heightField, "w 50!, wrap");
		panel.add(GuiUtils.createSimpleLabel("Color de Fondo"), "r");
		panel.add(backgroundButton, "w 50!, growy");
		panel.add(GuiUtils.createSimpleLabel("Color de Borde"), "r");
		panel.add(borderColorButton, "w 50!, growy, wrap");
		panel.add(GuiUtils.createSimpleLabel("Tamaño de Borde"), "skip 2, r");
		panel.add(borderWidthBox, "w 50!, wrap");
		panel.add(roundedCheck, "skip 3, span, growx, wrap");
		panel.add(previewLabel, "span, w 100!, h 100!, al c, aligny c, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, align center");
		bindEnterNavigation(nameField,descriptionField);
		bindEnterNavigation(descriptionField, enabledCheck);
		bindEnterNavigation(enabledCheck, fixedColorCheck);
		bindEnterNavigation(fixedColorCheck, widthField);
		bindEnterNavigation(widthField, heightField);
		bindEnterNavigation(heightField, backgroundButton);
		bindEnterNavigation(backgroundButton, borderColorButton);
		bindEnterNavigation(borderColorButton, borderWidthBox);
		bindEnterNavigation(borderWidthBox, roundedCheck);
		bindEnterNavigation(roundedCheck, getAcceptButton());
		// An ActionListener fires only on user clicks, not on setSelected. That is why load calls
		// toggleFixedColorFields itself.
		fixedColorCheck.addActionListener((event) -> toggleFixedColorFields());
		widthField.addKeyListener(new SoloNumerosKeyListener());
		heightField.addKeyListener(new SoloNumerosKeyListener());
		backgroundButton.addActionListener((event) -> chooseBackgroundColor());
		borderColorButton.addActionListener((event) -> chooseBorderColor());
		// A selection change fires both DESELECTED and SELECTED events. Reacting only to SELECTED
		// rebuilds the border once.
		borderWidthBox.addItemListener((event) -> {
			if(event.getStateChange() == ItemEvent.SELECTED) { updateBorderPreview(); }
		});
		roundedCheck.addActionListener((event) -> updateBorderPreview());
		return panel;
	}
	
	/**
	 * Only the size, colour and border controls follow the check box. Name, description and the
	 * disabled flag stay editable, and the preview is hidden while the box is unchecked.
	 */
	private void toggleFixedColorFields() {
		boolean enabled = fixedColorCheck.isSelected();
		widthField.setEnabled(enabled);
		heightField.setEnabled(enabled);
		backgroundButton.setEnabled(enabled);
		borderColorButton.setEnabled(enabled);
		borderWidthBox.setEnabled(enabled);
		roundedCheck.setEnabled(enabled);
		previewLabel.setVisible(enabled);
	}
	
	private void chooseBackgroundColor() {
		// showDialog returns null on cancel, and the previous colour is then kept.
		Color color = JColorChooser.showDialog(this, "Color de Fondo", backgroundButton.getBackground());
		if(color != null) {
			backgroundButton.setBackground(color);
			previewLabel.setBackground(color);
		}
	}
	
	private void chooseBorderColor() {
		Color color = JColorChooser.showDialog(this, "Color de Borde", borderColorButton.getBackground());
		if(color != null) {
			borderColorButton.setBackground(color);
			// The colour is part of the line border, so the whole border is rebuilt.
			updateBorderPreview();
		}
	}
	
	private void updateBorderPreview() {
		Color background = borderColorButton.getBackground();
		Number borderWidth = (Number) borderWidthBox.getSelectedItem();
		// Width 0 removes the border. Otherwise, for example, width 3 with rounding checked gives
		// a 3-pixel rounded border in the chosen colour.
		if(borderWidth == null || borderWidth.intValue() == 0) {
			previewLabel.setBorder(null);
		} else {
			previewLabel.setBorder(BorderFactory.createLineBorder(background, borderWidth.intValue(), roundedCheck.isSelected()));
		}
	}
	
	/**
	 * With a null record the defaults stay and recordId keeps its current value. The properties
	 * string must contain every key read below, or getBoolean/getInt throws JSONException. A
	 * "bors" value outside 0 to 9 makes setSelectedIndex throw IllegalArgumentException.
	 */
	public boolean load(PisoVentaDto record) {
		buildLayout();
		if(record != null) {
			recordId = record.getId();
			nameField.setText(record.getNombre());
			descriptionField.setText(record.getDescripcion());
			enabledCheck.setSelected(record.isDeshabilitado());
			JSONObject json = new JSONObject(record.getPropiedades());
			fixedColorCheck.setSelected(json.getBoolean("usar"));
			widthField.setText(Integer.toString(json.getInt("wid")));
			heightField.setText(Integer.toString(json.getInt("hei")));
			// Colours are restored from the ints written by getRGB in onConfirm.
			backgroundButton.setBackground(new Color(json.getInt("bgc")));
			borderColorButton.setBackground(new Color(json.getInt("borc")));
			borderWidthBox.setSelectedIndex(json.getInt("bors"));
			roundedCheck.setSelected(json.getBoolean("borr"));
			previewLabel.setBackground(backgroundButton.getBackground());
			// Setting the rounded check or an unchanged width index fires no listener, so the
			// preview border is refreshed explicitly.
			updateBorderPreview();
		}
		// Runs for new and loaded records alike, so the enabled controls and the preview
		// visibility match the check box before the dialog appears.
		toggleFixedColorFields();
		nameField.requestFocus();
		return showDialog();
	}

	public int getRecordId() {
		return recordId;
	}

	@Override
	public void onConfirm() {
		String key = StringUtils.trimToNull(nameField.getText());
		String desc = StringUtils.trimToEmpty(descriptionField.getText());
		// trimToNull turns a blank or whitespace-only name into null, so the form is rejected with
		// this message.
		if(key == null) { throw new RuntimeException("La clave es requerida"); }
		boolean fixed = fixedColorCheck.isSelected();
		int width = FormUtils.parseIntField(widthField);
		// A negative width is an error only when the fixed colour is on. Otherwise it becomes 100;
		// for example, -1 with the box unchecked is stored as 100. Height follows the same rule.
		if(fixed && width < 0) { throw new RuntimeException(); }
		if(!fixed && width < 0) { width = 100; }
		int height = FormUtils.parseIntField(heightField);
		if(fixed && height < 0) { throw new RuntimeException(); }
		if(!fixed && height < 0) { height = 100; }
		// getRGB packs the colour into one int, which load turns back with new Color(int).
		int bgColor = backgroundButton.getBackground().getRGB();
		int borColor = borderColorButton.getBackground().getRGB();
		// The index is the border width, because the items are 0 to 9.
		int borSize = borderWidthBox.getSelectedIndex();
		JSONObject json = new JSONObject();
		json.put("usar", fixed);
		json.put("wid", width);
		json.put("hei", height);
		json.put("bgc", bgColor);
		json.put("borc", borColor);
		json.put("bors", borSize);
		json.put("borr", roundedCheck.isSelected());
		PisoVentaDto record = new PisoVentaDto();
		record.setId(recordId);
		record.setNombre(key);
		record.setDescripcion(desc);
		record.setDeshabilitado(enabledCheck.isSelected());
		record.setPropiedades(json.toString());
		// Id 0 saves a new record and keeps the returned id, so a later confirm on the same dialog
		// updates that record instead of saving another.
		if(record.getId() == 0) {
			this.recordId = service.savePisoVentaImage(record, null, null);
		} else {
			service.updatePisoVentaImage(record, null, null);
		}
	}
}
