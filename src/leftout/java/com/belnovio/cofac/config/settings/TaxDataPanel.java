/*
 * Swing configuration panel for a company's fiscal data, tax regimes, fiscal address, contact
 * details and logo, reading values from getSettings and writing them to getConfig under fixed
 * keys. buildPanel creates every component and lays them out with MigLayout, and it must run
 * before loadData, which dereferences those components. loadData then fills them from settings
 * when the context is editable, or blanks them when it is not. Selecting or clearing a logo
 * changes only the preview and the pending logoFile, and nothing reaches the config until saveData
 * runs. saveData writes or removes the logo first and then stores the other fields. The regimes
 * list is edited through addRegimen and removeRegimen and is stored as a JSON object keyed by
 * one-based position.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.payroll.catalog.CatalogLookup;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.catalogs.sat.RegimenFiscalEmpresaCatalog;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.RfcValidator;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dialogs.ListSelectionDialog;
import com.belnovio.cofac.empresa.ui.ConfigPanelBase;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.xml.bind.DatatypeConverter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class TaxDataPanel extends ConfigPanelBase {

	/**
	 * Shown read-only. saveData only validates its text and never stores it, and addRegimen uses
	 * its length to choose which regime catalog to offer.
	 */
	JTextField rfcField;
	JTextField businessNameField;
	/**
	 * Holds the keys produced by ConceptRegistry.keyOf; loadData, addRegimen and removeRegimen
	 * cast its model to DefaultListModel to change it.
	 */
	JList<String> regimesList;
	JTextField activityField;
	JXDatePicker startDatePicker;
	JTextField curpField;
	JTextField legalRepField;
	JTextField streetField;
	JTextField extNumberField;
	JTextField intNumberField;
	JTextField colonyField;
	JTextField localityField;
	JTextField referenceField;
	JTextField municipalityField;
	JComboBox stateComboBox;
	JTextField countryField;
	JTextField postalCodeField;
	JTextField phoneField;
	JTextField emailField;
	JTextField websiteField;

	/**
	 * Side in pixels of the square logo preview; showLogo shrinks larger images to fit inside it
	 * and never enlarges smaller ones.
	 */
	static final int LOGO_SIZE = 250;

	JPanel logoPanel;
	/**
	 * Its component name holds the absolute path of the logo being shown, or null when the
	 * placeholder is shown; saveData reads it to tell a cleared logo apart from a pending file.
	 */
	JLabel logoLabel;
	JLabel logoSizeLabel;
	/**
	 * Pending logo change: null means no change, an existing readable file means store it, and the
	 * non-existent placeholder set by clearLogo means remove the stored logo. loadData and a
	 * successful save reset it to null.
	 */
	File logoFile;

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	protected JComponent buildPanel() {
		rfcField = GuiUtils.createTextField();
		businessNameField = GuiUtils.createTextField();
		regimesList = GuiUtils.createToolTipedList();
		activityField = GuiUtils.createTextField();
		startDatePicker = GuiUtils.createDatePicker();
		curpField = GuiUtils.createTextField();
		legalRepField = GuiUtils.createTextField();
		streetField = GuiUtils.createTextField();
		extNumberField = GuiUtils.createTextField();
		intNumberField = GuiUtils.createTextField();
		colonyField = GuiUtils.createTextField();
		localityField = GuiUtils.createTextField();
		referenceField = GuiUtils.createTextField();
		municipalityField = GuiUtils.createTextField();
		stateComboBox = GuiUtils.createComboBox(CatalogLookup.getRegistry().getDescriptions());
		GuiUtils.makeAutocompletionComboBox(stateComboBox);
		countryField = GuiUtils.createTextField();
		postalCodeField = GuiUtils.createTextField();
		phoneField = GuiUtils.createTextField();
		emailField = GuiUtils.createTextField();
		websiteField = GuiUtils.createTextField();

		logoPanel = new JPanel();
		logoLabel = GuiUtils.createSimpleLabel();
		logoSizeLabel = GuiUtils.createSimpleLabel();

		// Starts unnamed so that the empty preview counts as having no logo until showLogo sets a
		// path.
		logoLabel.setName(null);
		logoLabel.setToolTipText("Clic para seleccionar el archivo");

		logoPanel.setBackground(Color.white);
		logoPanel.add(logoLabel);
		// Fixing both the minimum and maximum size keeps the preview a LOGO_SIZE square no matter
		// how large or small the image is.
		logoPanel.setMaximumSize(new Dimension(LOGO_SIZE, LOGO_SIZE));
		logoPanel.setMinimumSize(new Dimension(LOGO_SIZE, LOGO_SIZE));
		logoPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		LinkLabel clearLogoLink = GuiUtils.createLinkLabel("Quitar Logo", Color.blue);

		JPanel logoColumn = new JPanel();
		logoColumn.setLayout(new BoxLayout(logoColumn, BoxLayout.Y_AXIS));
		logoColumn.add(GuiUtils.centerX(new JLabel("Archivo Logo")));
		logoColumn.add(Box.createVerticalStrut(2));
		logoColumn.add(logoPanel);
		logoColumn.add(Box.createVerticalStrut(2));
		logoColumn.add(GuiUtils.centerX(logoSizeLabel));
		logoColumn.add(Box.createVerticalStrut(15));
		logoColumn.add(GuiUtils.centerX(clearLogoLink));

		// Five columns: a label, a 170 px field, a 50 px label, another 170 px field and the 230
		// px logo column; a field with "span 3" in the second column covers both field columns and
		// the short label column between them.
		JPanel form = new JPanel(new MigLayout("insets 10",
				"[]4[170!] 10 [50!]5[170!] 30 [230!]"));
		form.add(DefaultComponentFactory.getInstance().createSeparator("Datos Fiscales"), "span 4, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("RFC"), "r");
		form.add(GuiUtils.setReadOnly(rfcField), "span 2, growx");
		// The save button fills the fourth column across two rows, so it sits beside both the RFC
		// and the business name fields, which each span only two columns.
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveAction2(this))), "span 1 2, r");
		// Spanning 18 rows keeps the logo column to the right of every form row below it, so the
		// other rows wrap after four columns.
		form.add(logoColumn, "span 1 18, grow, wrap");
		form.add(GuiUtils.createSimpleLabel("Razón Social"), "r");
		form.add(GuiUtils.setReadOnly(businessNameField), "span 2, growx, wrap");

		JPanel regimenButtons = new JPanel(new MigLayout("insets 0"));
		regimenButtons.add(GuiUtils.createSimpleLabel("Regímenes Fiscales"), "al r, wrap");
		regimenButtons.add(GuiUtils.createButton(new AddRegimenAction(this)), "al r, wrap");
		regimenButtons.add(GuiUtils.createButton(new RemoveRegimenAction(this)), "al r, wrap");
		// The label and the add and remove buttons are stacked in one cell to the left of the
		// fixed-height regime list.
		form.add(regimenButtons, "grow");
		form.add(new JScrollPane(regimesList), "span 3, growx, h 80!, wrap");

		form.add(GuiUtils.createSimpleLabel("Actividad"), "r");
		form.add(activityField, "span 3, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Inicio Actividades"), "r");
		form.add(startDatePicker, "growx, wrap");
		form.add(GuiUtils.createSimpleLabel("CURP"), "r");
		form.add(curpField, "growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Representante Legal"), "r");
		form.add(legalRepField, "span 3, growx, wrap 20");
		form.add(DefaultComponentFactory.getInstance().createSeparator("Domicilio Fiscal"), "span 4, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Calle"), "r");
		form.add(streetField, "span 3, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Num Ext"), "r");
		form.add(extNumberField, "growx");
		form.add(GuiUtils.createSimpleLabel("Num Int"), "r");
		form.add(intNumberField, "growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Colonia"), "r");
		form.add(colonyField, "span 3, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Localidad"), "r");
		form.add(localityField, "span 3, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Referencia"), "r");
		form.add(referenceField, "span 3, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Municipio"), "r");
		form.add(municipalityField, "growx");
		form.add(GuiUtils.createSimpleLabel("Estado"), "r");
		form.add(stateComboBox, "growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Código Postal"), "r");
		form.add(postalCodeField, "growx");
		form.add(GuiUtils.createSimpleLabel("País"), "r");
		form.add(countryField, "growx, wrap 20");

		form.add(DefaultComponentFactory.getInstance().createSeparator("Información General"), "span 4, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Teléfono"), "r");
		form.add(phoneField, "growx");
		form.add(GuiUtils.createSimpleLabel("Correo"), "r");
		form.add(emailField, "growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Sitio Web"), "r");
		form.add(websiteField, "span 3, growx, wrap");

		LogoSelectListener logoSelectListener = new LogoSelectListener(this);
		ClickListener clearLogoListener = new ClickListener(this);

		// The label has a tooltip, so Swing delivers clicks over it to the label rather than to
		// the panel; registering the listener on both catches clicks on the image and on the empty
		// area around it.
		logoPanel.addMouseListener(logoSelectListener);
		logoLabel.addMouseListener(logoSelectListener);
		clearLogoLink.addMouseListener(clearLogoListener);

		return SwingTableUtils.wrapInScrollPane(form);
	}

	/**
	 * Returns silently when the context is not editable or the chooser returns null, and throws
	 * for a path that does not exist. Only the preview and logoFile change here; the config is
	 * untouched until saveData runs.
	 */
	final void selectLogo() {
		if (!getContext().isEditable()) {
			return;
		}
		File file = FileChooserUtils.chooseFile(getParentFrame());
		if (file == null) {
			return;
		}
		if (file.exists()) {
			showLogo(file);
			logoFile = file;
		} else {
			throw new RuntimeException("El archivo seleccionado no existe");
		}
	}

	/**
	 * Clears the preview and sets the pending logo to a path that is not expected to exist, so
	 * saveData removes the stored logo instead of writing one.
	 */
	final void clearLogo() {
		if (!getContext().isEditable()) {
			return;
		}
		showLogo((File) null);
		logoFile = new File("non-existant-file.cofac");
	}

	/**
	 * Shows the image scaled to fit LOGO_SIZE without enlarging it, or a placeholder when the file
	 * is null. Example: a 500x250 image gives scale min(1, min(0.5, 1)) = 0.5 and is shown at
	 * 250x125, while a 100x80 image keeps scale 1 and is not rescaled. The size label always
	 * reports the original dimensions.
	 */
	private void showLogo(final File file) {
		if (file != null) {
			Image image = Toolkit.getDefaultToolkit().createImage(file.getAbsolutePath());
			ImageIcon icon = new ImageIcon(image);
			double w = icon.getIconWidth();
			double h = icon.getIconHeight();
			double scale = Math.min(1.0, Math.min(LOGO_SIZE/w, LOGO_SIZE/h));
			if (scale < 1) {
				image = image.getScaledInstance((int)(w*scale), (int)(h*scale), Image.SCALE_DEFAULT);
				icon = new ImageIcon(image);
			}

			logoLabel.setIcon(icon);
			logoLabel.setText(null);
			logoLabel.setName(file.getAbsolutePath());
			logoSizeLabel.setText(String.format("Tamaño Real (%s x %s)", (int)w, (int)h));
		} else {
			logoLabel.setIcon(null);
			logoLabel.setText("Seleccionar Archivo...");
			logoLabel.setName(null);
			logoSizeLabel.setText(null);
		}
	}

	/**
	 * Keys are one-based positions as strings: a list holding A then B becomes {"1": A, "2": B},
	 * which is the form loadData reads back until the first missing index.
	 */
	private JSONObject regimesToJson() {
		JSONObject json = new JSONObject();
		for (int i=0; i<regimesList.getModel().getSize(); i++) {
			json.put(Integer.toString(i+1), regimesList.getModel().getElementAt(i));
		}
		return json;
	}

	/**
	 * Order matters: the logo is handled first, then the RFC is validated, then the other fields
	 * are written. An invalid RFC therefore throws after any logo keys have been written but
	 * before any other field is stored or the success dialog appears.
	 */
	final void saveData() {
		// An existing, readable file is read in full, Base64-encoded and stored with its simple
		// name. logoFile is cleared only when this succeeds, so after an IOException the change
		// stays pending for the next save.
		if (logoFile != null && logoFile.exists() && logoFile.canRead()) {
			try {
				byte[] data = FileUtils.readFileToByteArray(logoFile);
				String base64 = DatatypeConverter.printBase64Binary(data);
				String filename = CofacUtils.getSimpleName(logoFile.getName());
				getConfig().put("__020__", base64);
				getConfig().put("__022__", filename);
				logoFile = null;
			} catch(IOException ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(getParentFrame(),
						"Ocurrió un error al guardar el logo, por favor seleccionelo nuevamente",
						"Error", JOptionPane.ERROR_MESSAGE);			}
		} else if (logoFile != null && logoLabel.getName() == null) {
			getConfig().put("__020__", (String) null);
			getConfig().put("__022__", (String) null);
			logoFile = null;
		}

		// Only a non-blank RFC is checked: trimToNull turns blank text into null, whose length is
		// 0, so an empty field skips validation.
		if (StringUtils.length(StringUtils.trimToNull(rfcField.getText()))>0) {
			if (!RfcValidator.isValid(rfcField.getText().trim())) {
				throw new RuntimeException("El RFC no tiene el formato válido");
			}
		}

		getConfig().put("__002__", regimesToJson());
		// trimToEmpty stores missing or blank text as an empty string, never as null.
		getConfig().put("__024__", StringUtils.trimToEmpty(activityField.getText()));
		// The picker's date is stored as it is, including null when no date is chosen.
		getConfig().put("__025__", startDatePicker.getDate());
		getConfig().put("__005__", StringUtils.trimToEmpty(curpField.getText()));
		getConfig().put("__027__", StringUtils.trimToEmpty(legalRepField.getText()));
		getConfig().put("__007__", StringUtils.trimToEmpty(streetField.getText()));
		getConfig().put("__008__", StringUtils.trimToEmpty(extNumberField.getText()));
		getConfig().put("__009__", StringUtils.trimToEmpty(intNumberField.getText()));
		getConfig().put("__010__", StringUtils.trimToEmpty(colonyField.getText()));
		getConfig().put("__011__", StringUtils.trimToEmpty(localityField.getText()));
		getConfig().put("__012__", StringUtils.trimToEmpty(referenceField.getText()));
		getConfig().put("__013__", StringUtils.trimToEmpty(municipalityField.getText()));
		// A null combo selection is stored as an empty string, like the text fields.
		getConfig().put("__014__", StringUtils.trimToEmpty((String)stateComboBox.getSelectedItem()));
		getConfig().put("__015__", StringUtils.trimToEmpty(countryField.getText()));
		getConfig().put("__016__", StringUtils.trimToEmpty(postalCodeField.getText()));
		getConfig().put("__017__", StringUtils.trimToEmpty(phoneField.getText()));
		getConfig().put("__018__", StringUtils.trimToEmpty(emailField.getText()));
		getConfig().put("__019__", StringUtils.trimToEmpty(websiteField.getText()));

		JOptionPane.showMessageDialog(getParentFrame(), "Los datos han sido guardados",
				"Información", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Sets each component's editability from the context, then fills the fields from getSettings
	 * when editable or blanks them all when not. In both cases the pending logoFile is dropped.
	 */
	@Override
	protected void loadData() {
		// RFC, business name and the regime list are enabled or disabled, while the other
		// components stay enabled and only switch editability.
		rfcField.setEnabled(getContext().isEditable());
		businessNameField.setEnabled(getContext().isEditable());
		regimesList.setEnabled(getContext().isEditable());
		activityField.setEditable(getContext().isEditable());
		startDatePicker.setEditable(getContext().isEditable());
		curpField.setEditable(getContext().isEditable());
		legalRepField.setEditable(getContext().isEditable());
		streetField.setEditable(getContext().isEditable());
		extNumberField.setEditable(getContext().isEditable());
		intNumberField.setEditable(getContext().isEditable());
		colonyField.setEditable(getContext().isEditable());
		localityField.setEditable(getContext().isEditable());
		referenceField.setEditable(getContext().isEditable());
		municipalityField.setEditable(getContext().isEditable());
		stateComboBox.setEditable(getContext().isEditable());
		countryField.setEditable(getContext().isEditable());
		postalCodeField.setEditable(getContext().isEditable());
		phoneField.setEditable(getContext().isEditable());
		emailField.setEditable(getContext().isEditable());
		websiteField.setEditable(getContext().isEditable());

		((DefaultListModel)regimesList.getModel()).clear();

		// The regime list was cleared just before this point, so each load rebuilds it from
		// settings instead of appending to earlier entries.
		if (getContext().isEditable()) {
			String rfc = getSettings().getString("__004__");

			rfcField.setText(rfc);
			businessNameField.setText(getSettings().getString("__003__"));
			JSONObject regimens = getSettings().getJson("__002__");
			// Keys are read from "1" upward and reading stops at the first missing index. Codes
			// the catalog cannot find are skipped, so {"1": known, "2": unknown, "3": known}
			// yields two entries.
			int i = 1;
			while (regimens.has(Integer.toString(i))) {
				NamedDescription regimen = RegimenFiscalEmpresaCatalog.Lookup.find(regimens.getString(Integer.toString(i++)));
				if (regimen != null) {
					((DefaultListModel)regimesList.getModel()).addElement(ConceptRegistry.keyOf(regimen));
				}
			}
			activityField.setText(getSettings().getString("__024__"));
			startDatePicker.setDate(getSettings().getDate("__025__"));
			curpField.setText(getSettings().getString("__005__"));
			legalRepField.setText(getSettings().getString("__027__"));
			streetField.setText(getSettings().getString("__007__"));
			extNumberField.setText(getSettings().getString("__008__"));
			intNumberField.setText(getSettings().getString("__009__"));
			colonyField.setText(getSettings().getString("__010__"));
			localityField.setText(getSettings().getString("__011__"));
			referenceField.setText(getSettings().getString("__012__"));
			municipalityField.setText(getSettings().getString("__013__"));
			String regimenKey = getSettings().getString("__014__");
			// The stored value is selected only if the registry can find it; otherwise the
			// selection is cleared.
			stateComboBox.setSelectedItem(CatalogLookup.getRegistry().find(regimenKey) != null ? regimenKey : null);
			countryField.setText(getSettings().getString("__015__"));
			postalCodeField.setText(getSettings().getString("__016__"));
			phoneField.setText(getSettings().getString("__017__"));
			emailField.setText(getSettings().getString("__018__"));
			websiteField.setText(getSettings().getString("__019__"));

			// The stored Base64 data and name are turned into a temporary file for the preview.
			// This local variable shadows the logoFile field, so showing the stored logo does not
			// create a pending change.
			File logoFile = CofacUtils.base64ToTempFile(
					getSettings().getString("__020__"),
					getSettings().getString("__022__"));
			showLogo(logoFile);
		} else {
			rfcField.setText(null);
			businessNameField.setText(null);
			activityField.setText(null);
			startDatePicker.setDate(null);
			curpField.setText(null);
			legalRepField.setText(null);
			streetField.setText(null);
			extNumberField.setText(null);
			intNumberField.setText(null);
			colonyField.setText(null);
			localityField.setText(null);
			referenceField.setText(null);
			municipalityField.setText(null);
			stateComboBox.setSelectedItem(null);
			countryField.setText(null);
			postalCodeField.setText(null);
			phoneField.setText(null);
			emailField.setText(null);
			websiteField.setText(null);
			showLogo((File)null);
		}
		// Resetting the field after every load discards any logo that was picked or cleared but
		// not saved.
		logoFile = null;
	}

	/**
	 * The RFC length, measured without trimming, picks the catalog: 12 characters offers the
	 * persona moral regimes, and any other length, such as 13, offers the persona fisica ones.
	 * When reset returns false nothing is added. A regime whose name is already in the list throws
	 * instead of being added twice.
	 */
	final void addRegimen() {
		List<NamedDescription> entries = rfcField.getText().length() == 12 ?
			RegimenFiscalEmpresaCatalog.getPersonaMoral()
				.stream()
				.map(v -> new NamedDescription(v.getName(), v.getDescription(), true))
				.collect(Collectors.toList())
			: RegimenFiscalEmpresaCatalog.getPersonaFisica()
				.stream()
				.map(v -> new NamedDescription(v.getName(), v.getDescription(), true))
				.collect(Collectors.toList());

		ListSelectionDialog<NamedDescription> dialog =
				new ListSelectionDialog<>(getParentFrame(), entries, null, null, null, 600, 300);
		dialog.setTitle("Regímenes Fiscales");
		dialog.setPrompt("Selector de Régimen Fiscal");
		dialog.setValidationMessage("El régimen fiscal es requerido");
		if (dialog.reset()) {
			NamedDescription selected = dialog.getSelectedItem();
			// Each stored key is looked up in the catalog again so that it can be compared by name
			// with the chosen entry.
			for (int i=0; i<regimesList.getModel().getSize(); i++) {
				String ee = regimesList.getModel().getElementAt(i);
				NamedDescription e = RegimenFiscalEmpresaCatalog.Lookup.find(ee);
				if (e.getName().equals(selected.getName())) {
					throw new RuntimeException("El régimen fiscal seleccionado ya fue agregado: "
							+ selected.getDescription());
				}
			}
			((DefaultListModel)regimesList.getModel()).addElement(ConceptRegistry.keyOf(selected));
		}
  }

	/**
	 * Removes the list entry at the current selected index.
	 */
	final void removeRegimen() {
		int idxSelected = regimesList.getSelectedIndex();
		((DefaultListModel) regimesList.getModel()).remove(idxSelected);
	}
}
