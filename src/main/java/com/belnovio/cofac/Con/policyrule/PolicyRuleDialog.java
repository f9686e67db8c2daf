package com.belnovio.cofac.Con.policyrule;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.common.ReglaConceptoPolizaDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PolicyRuleDialog extends FormDialog {

	//
	// Miembros e Inicializador
	//

	Map<String, String> fieldNames;
	/**
	 * Both maps are keyed by the descriptions' keys. fieldNames supplies the checkbox labels, and
	 * fieldDescriptions supplies the values used by the preview.
	 */
	Map<String, Object> fieldDescriptions;

	public PolicyRuleDialog(final Window parent,
			LinkedHashMap<String, NamedDescription> descriptions) {
		super(parent);
		// Collecting into a LinkedHashMap keeps the order of the given descriptions, which is the
		// order in which the field rows are laid out.
		this.fieldNames = descriptions.keySet().stream().collect(Collectors.toMap(a -> a.toString(),
				a -> descriptions.get(a).getName(), (a, b) -> {
					throw new IllegalStateException(String.format("Duplicate key %s", a));
				}, LinkedHashMap::new));
		this.fieldDescriptions = descriptions.keySet().stream()
				.collect(Collectors.toMap(a -> a.toString(), a -> descriptions.get(a).getDescription(),
						(a, b) -> {
							throw new IllegalStateException(String.format("Duplicate key %s", a));
						}, LinkedHashMap::new));
		this.setTitle("Regla para Pólizas/Asientos");
		this.setFormDescription("Los campos con asterico (*) son obligatorios");
	}

	//
	// Componentes GUI
	//

	JComboBox applyToCombo;

	ButtonGroup conditionGroup;
	JRadioButton allRadio, filterRadio;

	/**
	 * fieldTexts is looked up by the same key that each checkbox stores as its action command,
	 * which keeps each checkbox paired with its text.
	 */
	List<JCheckBox> fieldCheckBoxes;
	Map<String, JTextField> fieldTexts;

	JTextField templateField;
	JLabel exampleLabel;

	//
	// Creacion GUI
	//

	@Override
	protected JComponent createContent() {

		this.applyToCombo = GuiUtils.createComboBox(
				CollectionUtils.toList(new String[] { "Póliza", "Asiento" }));
		this.conditionGroup = new ButtonGroup();
		this.conditionGroup.add(this.allRadio = GuiUtils
				.createRadioButton("Todos (aplica cuando ninguna regla de filtrado coincide)"));
		this.conditionGroup
				.add(this.filterRadio = GuiUtils
						.createRadioButton("Filtrado (aplica cuando la regla de igualdad coincide)"));
		this.fieldCheckBoxes = new ArrayList<JCheckBox>();
		this.fieldTexts = new HashMap<String, JTextField>();

		this.templateField = GuiUtils.createTextField();
		this.exampleLabel = GuiUtils.createSimpleLabel("<ejemplo>");

		// There are four columns: labels, checkboxes, a fixed 200-pixel value column and a fixed
		// 300-pixel link column. Each field row skips the label column, so its checkbox, text and
		// link land in columns 1 to 3.
		final JPanel contentPane = new JPanel(new MigLayout("insets 10", "[][][200!][300!]"));

		// 1 -> Combo AplicaPara y Radios de tipo de Aplicacion
		contentPane.add(GuiUtils.createBoldLabel("Aplica Para (*)"), "r");
		contentPane.add(this.applyToCombo, "w 100!, wrap");
		contentPane.add(GuiUtils.createBoldLabel("Condición (*)"), "r");
		contentPane.add(this.allRadio, "span 2, wrap");
		contentPane.add(this.filterRadio, "skip 1, span 2");

		// 2 -> Pares de Palabras llave con su correspondiente valor
		contentPane.add(GuiUtils.createBoldLabel("Palabras Llave Disponibles para la Plantilla"),
				"wrap");
		final LinkClickHandler fieldClickHandler = new LinkClickHandler(this);
		for (final String fnk : this.fieldNames.keySet()) {

			// -- Checkbox que contiene el nombre
			final JCheckBox cb = GuiUtils.createCheckBox(this.fieldNames.get(fnk).toString());
			cb.setActionCommand(fnk);

			// -- Campo de Valor
			final JTextField ft = GuiUtils.createTextField();

			// -- El link con el nombre del campo
			final LinkLabel field = GuiUtils.createLinkLabel(Color.blue);
			// The link text is the raw key, so clicking it appends the key itself to the template.
			field.setText(fnk);
			field.addMouseListener(fieldClickHandler);

			contentPane.add(cb, "skip 1");
			contentPane.add(ft, "growx");
			contentPane.add(field, "al l, wrap");

			this.fieldCheckBoxes.add(cb);
			this.fieldTexts.put(fnk, ft);
		}

		// 3 -> Plantilla y Ejemplo
		contentPane.add(GuiUtils.createBoldLabel("Plantilla (*)"), "r");
		contentPane.add(this.templateField, "span, growx, wrap");
		contentPane.add(GuiUtils.createSimpleLabel("Ejemplo:"), "r");
		contentPane.add(this.exampleLabel, "span, growx, wrap 15");

		// 4 -> Botones
		contentPane.add(this.createAcceptCancelPanel(), "span, c");

		//
		// Foco
		//
		this.bindEnterNavigation(this.applyToCombo, this.allRadio);
		this.bindEnterNavigation(this.allRadio, this.filterRadio);
		this.bindEnterNavigation(this.filterRadio, this.templateField);
		this.bindEnterNavigation(this.templateField, this.getAcceptButton());

		//
		// Manejadores
		//

		// Radios Todos/Filtrado:
		final ActionListener ral = ev -> this.updateFieldsEnabled();

		this.allRadio.setSelected(true);
		this.allRadio.addActionListener(ral);
		this.filterRadio.addActionListener(ral);

		this.updateFieldsEnabled();

		// Checks de Filtrado
		final ActionListener filterln = ev -> this.updateFieldEditable((JCheckBox) ev.getSource());
		this.fieldCheckBoxes.forEach(cb -> cb.addActionListener(filterln));

		// Plantilla
		final KeyReleaseHandler krl = new KeyReleaseHandler(this);
		this.templateField.addKeyListener(krl);

		return contentPane;
	}

	private void updateFieldsEnabled() {

		// Si NO es filtrado, limpiamos checks y texts
		final boolean selected = this.filterRadio.isSelected();
		// Leaving filter mode wipes every checkbox and value so that no stale condition survives.
		// In filter mode the texts stay non-editable until their checkbox is ticked.
		if (!selected) {
			for (final JCheckBox cb : this.fieldCheckBoxes) {
				cb.setSelected(false);
				this.fieldTexts.get(cb.getActionCommand()).setText(null);
				this.fieldTexts.get(cb.getActionCommand()).setEditable(false);
			}
		}

		// Disabled para checks de filtrado
		this.fieldCheckBoxes.forEach(cb -> cb.setEnabled(selected));

	}

	private void updateFieldEditable(JCheckBox field) {
		// Unticking only makes the text read-only and keeps its contents. saveToDto and onConfirm
		// then ignore it, because they look only at ticked boxes.
		this.fieldTexts.get(field.getActionCommand()).setEditable(field.isSelected());
	}

	private void insertKeyword(final LinkLabel label) {
		// The keyword is appended at the end of the template, not at the caret. The preview is
		// refreshed here because a programmatic setText fires no key event.
		this.templateField.setText(this.templateField.getText() + label.getText());
		this.updatePreview();
	}

	final void updatePreview() {
		// The template is passed to replacePlaceholders with fieldDescriptions as the values, so
		// the example is built from descriptions rather than from real record data.
		final String result = FormUtils.replacePlaceholders(this.templateField.getText(),
				this.fieldDescriptions);
		this.exampleLabel.setText(result);
	}

	/**
	 * Carga el DTO en el formulario (si no es nulo) y muestra el dialogo, regresando su
	 * resultado.
	 **/
	public boolean loadDto(final ReglaConceptoPolizaDto dto) {

		// The layout is built before anything else, because the controls set below are null until
		// createContent has created them.
		this.buildLayout();

		if (dto != null) {

			this.applyToCombo.setSelectedItem(dto.getAplicaPara());

			if (dto.getCondicion() == null) {
				this.allRadio.setSelected(true);
			} else {
				// setSelected fires no ActionEvent, so updateFieldsEnabled is called explicitly to
				// enable the checkboxes.
				this.filterRadio.setSelected(true);
				this.updateFieldsEnabled();
				final JSONObject condicion = new JSONObject(dto.getCondicion());
				for (final String condField : condicion.keySet()) {
					// A condition key with no matching checkbox makes get() throw
					// NoSuchElementException.
					this.fieldCheckBoxes.stream()
							.filter(cb -> cb.getActionCommand().equals(condField)).findFirst().get()
							.setSelected(true);
					this.fieldTexts.get(condField).setEditable(true);
					this.fieldTexts.get(condField).setText(condicion.getString(condField));
				}
			}

			this.templateField.setText(dto.getPlantilla());
			this.updatePreview();

		}

		return this.showDialog();
	}

	public ReglaConceptoPolizaDto saveToDto(final ReglaConceptoPolizaDto dto) {

		dto.setAplicaPara((String) this.applyToCombo.getSelectedItem());
		dto.setCondicion(null);
		dto.setPlantilla(this.templateField.getText().trim());

		if (this.filterRadio.isSelected()) {
			final JSONObject filter = new JSONObject();
			for (final JCheckBox cb : this.fieldCheckBoxes) {
				if (cb.isSelected()) {
					// For example, if only the checkbox for key K is ticked and its text holds "
					// 42 ", condicion becomes {"K":"42"}.
					filter.put(cb.getActionCommand(),
							this.fieldTexts.get(cb.getActionCommand()).getText().trim());
				}
			}
			dto.setCondicion(filter.toString());
		}

		return dto;
	}

	@Override
	protected void onConfirm() {

		// Each check throws a RuntimeException with a message for the user, stopping at the first
		// problem found.
		if (this.applyToCombo.getSelectedItem() == null) {
			throw new RuntimeException("Aplica para es inválido");
		}

		if (this.filterRadio.isSelected()) {
			boolean ok = false;
			for (final JCheckBox cb : this.fieldCheckBoxes) {
				if (cb.isSelected()) {
					ok = true;
					final JTextField vf = this.fieldTexts.get(cb.getActionCommand());
					// A ticked field needs a non-blank value. Whitespace-only text counts as empty
					// because trimToNull turns it into null.
					if (StringUtils.trimToNull(vf.getText()) == null) {
						throw new RuntimeException(
								"Indique un valor a coincidir para el campo " + cb.getText());
					}
				}
			}
			if (!ok) {
				throw new RuntimeException(
						"En la condición por filtrado debe indicar al menos un campo");
			}
		}

		if (StringUtils.trimToNull(this.templateField.getText()) == null) {
			throw new RuntimeException("La plantilla no ha sido especificada");
		}

	}

	// Acceso desde el manejador de clicks de los links de palabras llave
	static void onKeywordLink(final PolicyRuleDialog dialog, final LinkLabel label) {
		// This static bridge lets the package-level LinkClickHandler reach the private
		// insertKeyword.
		dialog.insertKeyword(label);
	}
}
