/*
 * Abstract settings panel for one document type that ties a stamping switch to its tax and
 * folio-range tables. createContent stacks a title, the stamping checkbox, a stamper combo, a
 * toggle row and a CardLayout panel. Its two cards, taxes and folio ranges, are swapped by the
 * toggles through actionPerformed. Both refreshState and onStampCheckChanged end in
 * refreshStampControls, which reloads or empties both tables and enables or disables the controls
 * together. Subclasses supply the category, stamper key, document type and labels, and the add,
 * edit and delete methods open dialogs, call the config service and patch the table models.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.config.dialogs.EditTaxDialog;
import com.belnovio.cofac.config.dialogs.FolioRangeDialog;
import com.belnovio.cofac.config.dialogs.IepsRetentionDialog;
import com.belnovio.cofac.config.dialogs.IepsTransferDialog;
import com.belnovio.cofac.config.dialogs.IsrRetentionDialog;
import com.belnovio.cofac.config.dialogs.IvaRetentionDialog;
import com.belnovio.cofac.config.dialogs.IvaTaxDialog;
import com.belnovio.cofac.config.dialogs.TaxDialog;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.empresa.ui.ConfigPanelBase;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.springframework.util.Assert;

public abstract class PeriodoNominaService extends ConfigPanelBase implements ActionListener, Observer {
	/**
	 * These card names are shared by addCardToggle, which registers each card, and
	 * showSelectedCard, which shows it. CardLayout.show ignores an unknown name, so both places
	 * must use the same string.
	 */
	protected final String impsPanelKey = "imps_panel";
	protected final String foliosPanelKey = "folios_panel";
	/**
	 * createContent creates this panel before building the toggle row, because addCardToggle adds
	 * the cards to it. Each getter in this class returns null until its create method has run.
	 */
	JPanel cardPanel;
	protected JPanel getCardPanel(){
		return cardPanel;
	}
	
	JToggleButton taxToggle;
	protected JToggleButton getTaxToggle(){
		return taxToggle;
	}
	
	JPanel taxPanel;
	protected JPanel getTaxPanel(){
		return taxPanel;
	}
	
	protected abstract String getTaxSectionTitle();
	
	protected abstract String getCheckBoxLabel();
	
	/**
	 * Key passed to isCategoryEnabled and setCategoryEnabled to read and store whether stamping is
	 * on.
	 */
	protected abstract String getCategory();
	
	/**
	 * Key under which onStamperChanged stores the chosen stamper id and from which
	 * refreshStampControls reads the combo index.
	 */
	protected abstract String getStamperKey();
	
	/**
	 * Filters the taxes and folio ranges loaded from the service and is given to the add and folio
	 * dialogs. New records also get it as their categoria.
	 */
	protected abstract String getDocumentType();
	
	JToggleButton foliosToggle;
	protected JToggleButton getFoliosToggle(){
		return foliosToggle;
	}
	
	JPanel foliosPanel;
	protected JPanel getFoliosPanel(){
		return foliosPanel;
	}
	
	/**
	 * The first addCardToggle creates the group, so both toggles join one group and selecting one
	 * deselects the other.
	 */
	ButtonGroup toggleGroup;
	/**
	 * onStampCheckChanged treats this toggle as the tax card. When it is not selected, the folio
	 * card is assumed to be showing.
	 */
	JToggleButton defaultToggle;

	/**
	 * Java evaluates arguments left to right, so createTaxPanel assigns taxPanel before
	 * getTaxPanel reads it. A null panel is replaced by a new panel with a horizontal BoxLayout,
	 * while a panel passed in keeps its own layout.
	 */
	protected JPanel buildSelectorPanel(JPanel panel) {
		addCardToggle(createTaxPanel(), getTaxPanel(), impsPanelKey);
		addCardToggle(createFoliosPanel(), getFoliosPanel(), foliosPanelKey);
		if (panel == null) {
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		}
		panel.add(getTaxToggle());
		panel.add(Box.createHorizontalStrut(10));
		panel.add(getFoliosToggle());
		return panel;
	}
	
	protected JPanel buildToggleRow(JPanel panel) {
		JPanel toggleRow = buildSelectorPanel(panel);
		toggleRow.add(Box.createHorizontalGlue());
		toggleRow.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 0));
		// This runs after both toggles exist, so the tax toggle starts selected. createContent
		// relies on that when it calls showSelectedCard.
		selectDefaultToggle();
		return toggleRow;
	}
	
	/**
	 * The toggle's action events come back to actionPerformed, which shows the card of the
	 * selected toggle.
	 */
	protected void addCardToggle(AbstractButton toggle, JPanel card, final String cardName) {
		if (toggleGroup == null) {
			toggleGroup = new ButtonGroup();
		}
		toggleGroup.add(toggle);
		toggle.addActionListener(this);
		getCardPanel().add(card, cardName);
	}
	
	protected void selectDefaultToggle() {
		setDefaultToggle(taxToggle);
	}
	
	protected void setDefaultToggle(JToggleButton defaultToggle) {
		this.defaultToggle = defaultToggle;
		// setSelected fires no ActionEvent, so a caller that needs the card switched must call
		// showSelectedCard itself.
		this.defaultToggle.setSelected(true);
	}
	
	protected JToggleButton createTaxPanel() {
		taxToggle = new JToggleButton("Impuestos");
		taxPanel = new JPanel();
		
		final PojoColumn cols[] = {
			new DefaultPojoColumn("nombreUnico", "Nombre Único", "Nombre único para mostrar en la captura de este impuesto"),
			new DefaultPojoColumn("siglas", "Siglas", "Siglas del impuesto para utilizar al generar la factura"),
			new DefaultPojoColumn("descripcion", "Descripción"),
			new DefaultPojoColumn("posicion", "Posición", "Indica el orden en que se mostrarán en la captura de nuevas facturas"),
			new DefaultPojoColumn("porcentaje", "Porcentaje", FormatUtils.PercentNineDecimalsFormat),
			new DefaultPojoColumn("aplicaFisica", "Física", "Indica si el impuesto aplica a personas físicas"),
			new DefaultPojoColumn("aplicaMoral", "Moral", "Indica si el impuesto aplica a personas morales"),
			new DefaultPojoColumn("tipo", "Tipo", "Indica si es Retensión o Traslado"),
			new DefaultPojoColumn("local", "Local", "Indica que no es Retensión de ISR o IVA ni tampoco IVA o IEPS Trasladado"),
			new DefaultPojoColumn("dependeDe", "Depende De", "Indica que éste impuesto será calculado contra el resultado de otro impuesto y no contra el subtotal"),
			new DefaultPojoColumn("predeterminadoEnPartidas", "Predeterminado", "Si grava en partidas, indica si se preselecciona al momento de crear una nueva")
		};
		taxTable = new PojoTable(ImpuestoDto.class, cols, false, false);
		// Several rows can be selected, but editTax and removeTax each act on a single selected
		// row.
		taxTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		taxTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
		
		JScrollPane taxScroller = new JScrollPane(taxTable);
		// getParent returns the viewport only after the JScrollPane has wrapped the table, so this
		// line must follow the scroller's construction. The white background fills the space below
		// the last row.
		taxTable.getParent().setBackground(Color.white);

		JPanel taxActions = new JPanel(new MigLayout("insets 0"));
		taxActions.add(GuiUtils.reporteForm(GuiUtils.createButton(new FederalTaxMenuAction(this))));
		taxActions.add(GuiUtils.reporteForm(GuiUtils.createButton(new ChangeTaxAction(this))));
		taxActions.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteTaxAction(this))));
		taxActions.add(GuiUtils.reporteForm(GuiUtils.createButton(new CopyTaxAction(this))));		

		// Three rows hold the separator, the button row and the scroller, and only the scroller
		// row takes the remaining height.
		taxPanel.setLayout(new MigLayout("insets 10", "[fill,grow]", "[]3[]3[fill,grow]"));
		taxPanel.add(DefaultComponentFactory.getInstance().createSeparator("Definición de Impuestos a Utilizar"), "growx, wrap");
		taxPanel.add(taxActions, "wrap");
		taxPanel.add(taxScroller, "grow");

		return taxToggle;
	}
	
	PojoTable taxTable;
	
	protected JToggleButton createFoliosPanel() {
		foliosToggle = new JToggleButton("Rango de Folios");

		final PojoColumn[] cols = {
			new DefaultPojoColumn("serie", "Serie"),
			new DefaultPojoColumn("folioInicial", "Folio Inicial"),
			new DefaultPojoColumn("folioFinal", "Folio Final"),
			new DefaultPojoColumn("ultimoFolioUsado", "Último", "Último folio utilizado"),
		};

		folioTable = new PojoTable(FoliosCfdiDto.class, cols, false, false);
		folioTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		folioTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
		
		JScrollPane folioScroller = new JScrollPane(folioTable);
		folioTable.getParent().setBackground(Color.white);
		
		// The second row holds four buttons and a separator in the first five columns. The sixth
		// column grows, which keeps the buttons to the left.
		foliosPanel = new JPanel(new MigLayout("insets 0", "[][][][][][fill,grow]", "[]8[]5[fill,grow]"));
		foliosPanel.add(DefaultComponentFactory.getInstance().createSeparator("Listado de rango de folios para la generación de comprobantes"), "span, grow, wrap");
		foliosPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddFolioAction(this))));
		foliosPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		foliosPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditFolioAction(this))));
		foliosPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteFolioAction(this))));
		foliosPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReloadFolioAction(this))), "wrap");
		foliosPanel.add(folioScroller, "span, grow");
		return foliosToggle;
	}
	
	PojoTable folioTable;
	
	JCheckBox stampCheckBox;
	JComboBox stamperCombo;

	@Override
	protected JComponent createContent() {
		// This must exist before buildToggleRow runs, because its addCardToggle calls add the
		// cards into it.
		cardPanel = new JPanel(new CardLayout());
		// Passing null makes buildSelectorPanel create its own horizontal panel.
		final JPanel rowPanel = null;
		JPanel selectorPanel = buildToggleRow(rowPanel);
		
		stampCheckBox = GuiUtils.createCheckBox(getCheckBoxLabel());
		
		stamperCombo = GuiUtils.createComboBox();
		// onStamperChanged stores an item's id, while refreshStampControls selects by index. The
		// two agree because the ids 0, 1 and 2 match the item positions.
		stamperCombo.addItem(new NamedObject(0, "Preguntar por el timbrador"));
		stamperCombo.addItem(new NamedObject(1, "Utilizar servicio del SAT"));
		stamperCombo.addItem(new NamedObject(2, "Utilizar timbres del PAC"));
		
		JPanel stamperPanel = new JPanel(new MigLayout("insets 0", "[]5[180!]"));
		stamperPanel.add(GuiUtils.createSimpleLabel("Timbrador"));
		stamperPanel.add(stamperCombo, "growx");

		JPanel container = new JPanel();
		// Rows 1, 3, 5, 7 and 9 hold the separator, checkbox, stamper panel, toggles and cards,
		// with 3dlu gaps between them. Only the last row grows.
		FormLayout formLayout = new FormLayout("p:grow", "p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p:grow");
		PanelBuilder builder = new PanelBuilder(formLayout, container);
		builder.setDefaultDialogBorder();
		CellConstraints constraints = new CellConstraints();

		builder.addSeparator(getTaxSectionTitle(), constraints.xy(1, 1, "f, f"));
		builder.add(stampCheckBox, constraints.xy(1, 3, "l, c"));
		builder.add(stamperPanel, constraints.xy(1, 5, "l, c"));
		builder.add(selectorPanel, constraints.xy(1, 7, "l, c"));		
		builder.add(cardPanel, constraints.xy(1, 9, "f, f")); 
		
		// The listeners are added after the combo is filled. Adding the first item selects it and
		// fires an item event, and at that point no listener is attached yet.
		stampCheckBox.addActionListener(new CheckBoxListener(this));
		stamperCombo.addItemListener(new StamperComboListener(this));
		// Shows the tax card, because buildToggleRow has already selected the tax toggle.
		showSelectedCard();
				
		return container;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		showSelectedCard();
	}

	/**
	 * This can be called before createContent builds the checkbox, and with no checkbox stamping
	 * counts as off.
	 */
	protected boolean isStampEnabled() {
		if (stampCheckBox != null) {
			return stampCheckBox.isSelected();
		}
		return false;
	}

	@Override
	protected void refreshState() {
		// Without edit rights the checkbox is disabled and forced unchecked, whatever the stored
		// category flag says. refreshStampControls then empties and disables the tables.
		stampCheckBox.setEnabled(getConfigContext().canEdit());
		if (getConfigContext().canEdit()) {
			boolean checked = getTaxService().isCategoryEnabled(getCategory());
			stampCheckBox.setSelected(checked);
		} else {
			stampCheckBox.setSelected(false);			
		}
		refreshStampControls();
	}
	
	/**
	 * Hook for subclasses. Returning false makes onStampCheckChanged undo a check before anything
	 * is stored.
	 */
	protected boolean canEnableStamp() {
		return true;
	}
	
	/**
	 * Steps run in this order: the veto, then saving the flag, then resetting the card, then
	 * refreshing the controls. For example, unchecking while the folio card shows selects the tax
	 * toggle and shows its card before refreshStampControls disables both toggles.
	 */
	protected void onStampCheckChanged() {
		boolean enable = stampCheckBox.isSelected();
		if (enable && !canEnableStamp()) {
			stampCheckBox.setSelected(false);
			return;
		}
		getConfigService().setCategoryEnabled(getCategory(), enable);
		boolean folioRangeSelected = !defaultToggle.isSelected();
		if (!enable && folioRangeSelected) {
			// showSelectedCard is called here because setSelected sends no event to
			// actionPerformed.
			defaultToggle.setSelected(true);
			showSelectedCard();
		}
		refreshStampControls();
	}
	
	protected void onStamperChanged() {
		// A null item, which refreshStampControls sets when stamping is off, stores nothing.
		final NamedObject selecteObject = (NamedObject) this.stamperCombo.getSelectedItem();
		if (selecteObject != null) {
			getConfigService().setStamperId(getStamperKey(), selecteObject.getId());
		}
	}
	
	/**
	 * The combo, both toggles and both tables follow one flag. When it is off, no stamper is
	 * selected and the tables are empty; when it is on, everything is reloaded from the tax
	 * service.
	 */
	protected void refreshStampControls() {
		boolean enabled = isStampEnabled();
		if (!enabled) {
			stamperCombo.setSelectedItem(null);
		} else {
			final int selected = getTaxService().getStamperIndex(getStamperKey());
			stamperCombo.setSelectedIndex(selected);
		}
		stamperCombo.setEnabled(enabled);
		setTaxTableEnabled(enabled);
		setFolioTableEnabled(enabled);
		setFeatureState("genera_cfdi", !enabled, enabled);
	}
	
	protected void setTaxTableEnabled(boolean enabled) {
		// This guard covers calls made before createTaxPanel has built the toggle and table.
		if (getTaxToggle() == null) {
			return;
		}
		taxToggle.setEnabled(enabled);
		taxTable.setEnabled(enabled);
		if (enabled) {
			final List models = getTaxService().getTaxes(getDocumentType());
			// Replacing the data source drops any rows held only in the table and shows what the
			// service returns.
			taxTable.getPojoModel().setDataSource(new LocalListPojoDataSource(models));
		} else {
			taxTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
		}
	}
	
	protected void setFolioTableEnabled(boolean enabled) {
		if (getFoliosToggle() == null) {
			return;
		}
		foliosToggle.setEnabled(enabled);
		folioTable.setEnabled(enabled);
		if (enabled) {
			final List models = getTaxService().getFolioRanges(getDocumentType());
			folioTable.getPojoModel().setDataSource(new LocalListPojoDataSource(models));
		} else {
			folioTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
		}
	}
	
	protected void showSelectedCard() {
		final CardLayout cardLayout = (CardLayout) getCardPanel().getLayout();
		if (getTaxToggle().isSelected()) {
			cardLayout.show(getCardPanel(), impsPanelKey);
		} else {
			cardLayout.show(getCardPanel(), foliosPanelKey);
		}
	}
	
	private int nextTaxPosition() {
		@SuppressWarnings("unchecked")
		List<ImpuestoDto> taxes = SwingTableUtils.getAllPojos(taxTable);
	    // For example, positions 1, 3 and 2 give 4, and an empty table gives 0 + 1 = 1. New taxes
	    // therefore go to the end of the capture order.
	    return taxes.stream().mapToInt(ImpuestoDto::getPosicion).max().orElse(0)+ 1;
	}
	
	/**
	 * The five add methods share one flow and differ only in their dialog. A confirmed dialog
	 * builds the tax, the tax gets the next position, is saved, and only then is inserted, so an
	 * exception from saveTax skips the insert.
	 */
	void addTaxRate() {
		final IvaTaxDialog dialog= new IvaTaxDialog(getOwnerWindow(), getDocumentType());
		if (dialog.showDialog() == true) {
			final ImpuestoDto tax = dialog.buildTax();
			int maxPosition =  nextTaxPosition();
			tax.setPosicion(maxPosition);			
			getConfigService().saveTax(tax);
			taxTable.getPojoModel().insertPojo(tax);
		}
	}
	
	void addTaxRange() {
		final IepsTransferDialog dialog = new IepsTransferDialog(getOwnerWindow(), getDocumentType());
		if (dialog.showDialog() == true) {
			final ImpuestoDto tax = dialog.buildTax();
			int maxPosition =  nextTaxPosition();
			tax.setPosicion(maxPosition);
			getConfigService().saveTax(tax);
			taxTable.getPojoModel().insertPojo(tax);
		}		
	}
	
	void addTaxAmount() {
		final IsrRetentionDialog dialog = new IsrRetentionDialog(getOwnerWindow(), getDocumentType());
		if (dialog.showDialog() == true) {
			final ImpuestoDto tax = dialog.buildTax();
			int maxPosition =  nextTaxPosition();
			tax.setPosicion(maxPosition);
			getConfigService().saveTax(tax);
			taxTable.getPojoModel().insertPojo(tax);
		}		
	}
	
	void addTaxOther() {
		final IvaRetentionDialog dialog = new IvaRetentionDialog(getOwnerWindow(), getDocumentType());
		if (dialog.showDialog() == true) {
			final ImpuestoDto tax = dialog.buildTax();
			int maxPosition =  nextTaxPosition();
			tax.setPosicion(maxPosition);
			getConfigService().saveTax(tax);
			taxTable.getPojoModel().insertPojo(tax);
		}		
	}
	
	void addTaxCustom() {
		final IepsRetentionDialog dialog = new IepsRetentionDialog(getOwnerWindow(), getDocumentType());
		if (dialog.showDialog() == true) {
			final ImpuestoDto tax = dialog.buildTax();
			int maxPosition =  nextTaxPosition();
			tax.setPosicion(maxPosition);
			getConfigService().saveTax(tax);
			taxTable.getPojoModel().insertPojo(tax);
		}		
	}
	
	/**
	 * Builds a zero-percent transfer tax with the next position and this document type before the
	 * dialog sees it. This method calls no saveTax, and it inserts the row only when loadTax
	 * returns true.
	 */
	void addTransferTax() {
		final ImpuestoDto tax = new ImpuestoDto();
		tax.setCategoria(getDocumentType());
		tax.setTipo("Traslado");
		int maxPosition =  nextTaxPosition();
		tax.setPosicion(maxPosition);
		tax.setPorcentaje(NumericUtils.ZERO);
		TaxDialog dialog = new TaxDialog(getOwnerWindow(), getConfigService());
		dialog.setTitle("Agregar Impuesto");
		if (dialog.loadTax(tax)) {
			taxTable.getPojoModel().insertPojo(tax);
		}
	}
	
	void editTax() {
		// The row index is read before the dialog opens, so a confirmed result replaces the same
		// row.
		final int row = taxTable.getSelectedRow();
		final ImpuestoDto displayTax = (ImpuestoDto) taxTable.getSelectedPojo();
		// The dialog gets the object returned by PaymentMapper.map, and on confirm that object
		// replaces the row.
		final ImpuestoDto origTax = PaymentMapper.map(displayTax);
		EditTaxDialog dialog = new EditTaxDialog(getOwnerWindow(), getConfigService());
		dialog.setTitle("Editar Impuesto");
		if (dialog.loadTax(origTax)) {
			taxTable.getPojoModel().replacePojo(origTax, row);
		}
	}
	
	final void removeTax() {
		final ImpuestoDto displayTax = PaymentMapper.map((ImpuestoDto) taxTable.getSelectedPojo());
		final String caption = String.format("¿Desea quitar el impuesto '%s'?", 
			displayTax.getNombreUnico());
		final int res = JOptionPane.showConfirmDialog(getOwnerWindow(), caption, "Quitar Impuesto", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		// The dialog offers OK and Cancel, and OK returns 0, the same value as YES_OPTION. This
		// check therefore passes only on OK.
		if (res != JOptionPane.YES_OPTION) {
			return;
		}
		// The service finds the tax to delete by its category and unique name.
		getConfigService().deleteTax(displayTax.getCategoria(), displayTax.getNombreUnico());
		taxTable.getPojoModel().deletePojo(displayTax);
	}

	/**
	 * Reloads the table from the service, dropping any rows held only in the table.
	 */
	final void refreshFolioTable() {
		final List folios = getTaxService().getFolioRanges(getDocumentType());
		folioTable.getPojoModel().setDataSource(new LocalListPojoDataSource(folios));		
	}
	
	final void addFolioRange() {
		FolioRangeDialog dialog = new FolioRangeDialog(getOwnerWindow(), getConfigService(), getDocumentType());
		dialog.setTitle("Agregar Rango de Folios CFDI");
		dialog.setSubtitle("Rellene la información requerida");
		// open(null) starts an empty range. The row, including the id the dialog returns, is built
		// and inserted only when the dialog is confirmed.
		if (dialog.open(null)) {
			final FoliosCfdiDto newModel = new FoliosCfdiDto();
			newModel.setId(dialog.getId());
			newModel.setCategoria(getDocumentType());
			newModel.setSerie(dialog.getSerie());
			newModel.setFolioInicial(dialog.getFolioInicial());
			newModel.setFolioFinal(dialog.getFolioFinal());
			newModel.setUltimoFolioUsado(dialog.getUltimoFolioUsado());
			folioTable.getPojoModel().insertPojo(newModel);
		}
	}
	
	final void editFolioRange() {
		FoliosCfdiDto origModel = (FoliosCfdiDto) folioTable.getSelectedPojo();
		FolioRangeDialog dialog = new FolioRangeDialog(getOwnerWindow(), getConfigService(), getDocumentType());
		dialog.setTitle("Modificar Rango de Folios CFDI");
		dialog.setSubtitle("Rellene la información requerida");
		// On confirm, the selected row's object is changed in place and updatePojo refreshes its
		// display. On cancel, nothing is touched.
		if (dialog.open(origModel)) {
			origModel.setSerie(dialog.getSerie());
			origModel.setFolioInicial(dialog.getFolioInicial());
			origModel.setFolioFinal(dialog.getFolioFinal());
			origModel.setUltimoFolioUsado(dialog.getUltimoFolioUsado());
			folioTable.getPojoModel().updatePojo(origModel);
		}
	}
	
	final void deleteFolioRange() {
		String caption = String.format("¿Desea eliminar el rango de folios seleccionado?");
		int res = JOptionPane.showConfirmDialog(getOwnerWindow(), caption, "Eliminar Rango de Folios", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (res != JOptionPane.YES_OPTION) {
			return;
		}
		final FoliosCfdiDto origModel = (FoliosCfdiDto) folioTable.getSelectedPojo();
		// The selection is read only after confirmation. Spring's Assert.isTrue throws
		// IllegalArgumentException with this message if any folio has been used, so neither the
		// service nor the table is changed.
		Assert.isTrue(origModel.getUltimoFolioUsado() == 0, "No puede eliminar el rango de folios por que ya fueron utilizados algunos folios");
		getConfigService().deleteFolioRange(origModel.getId());
		folioTable.getPojoModel().deletePojo(origModel);
	}
}
