/*
 * Builds a settings panel whose checkbox switches invoice tax and folio-range configuration on or
 * off for one category, with two toggle buttons flipping a CardLayout between a taxes table and a
 * folio ranges table. createComponent must run first: it creates cardPanel and builds both tabs
 * through buildSelectorPanel, and only after that can the state methods reach the toggles and
 * tables. reloadData and onCheckBoxChanged both end in updateState, which fills or empties both
 * tables from the catalog DAO and fires the genera_cfdi boolean change. Subclasses supply the
 * titles, the category stored by the checkbox and the catalog key used to list and tag taxes and
 * folio ranges. The add, edit and remove methods open modal dialogs and update the table rows in
 * place rather than reloading.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.config.forms.FolioRangeDialog;
import com.belnovio.cofac.Con.config.forms.IepsRetentionDialog;
import com.belnovio.cofac.Con.config.forms.IepsTransferForm;
import com.belnovio.cofac.Con.config.forms.IsrRetentionDialog;
import com.belnovio.cofac.Con.config.forms.IvaRetentionForm;
import com.belnovio.cofac.Con.config.forms.TaxEditDialog;
import com.belnovio.cofac.Con.config.forms.TaxFormDialog;
import com.belnovio.cofac.Con.config.forms.VatTaxDialog;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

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
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.springframework.util.Assert;

public abstract class ImpuestosFoliosPanel extends SessionAwarePanel implements ActionListener, Observer {

  /**
   * Card keys used both when registering the pages and when showing them, so the layout finds each
   * page by this exact string.
   */
  protected final String impuestosCardName = "imps_panel";

  protected final String foliosCardName = "folios_panel";

  JPanel cardPanel;

  JPanel taxesPanel;

  JPanel foliosPanel;

  JToggleButton taxesToggle;

  JToggleButton foliosToggle;

  ButtonGroup toggleGroup;

  /**
   * Set to the taxes toggle by buildSelectorPanel and not changed when the user clicks a toggle;
   * onCheckBoxChanged reselects it when the checkbox is cleared.
   */
  JToggleButton selectedToggle;

  /**
   * Null until createComponent runs, so isCheckBoxSelected returns false before then and
   * reloadData must not be called earlier.
   */
  JCheckBox enableCheckBox;

  PojoTable taxesTable;

  PojoTable foliosTable;

  protected JPanel getCardPanel() {
    return cardPanel;
  }

  protected JToggleButton getTaxesToggle() {
    return taxesToggle;
  }

  protected JPanel getTaxesPanel() {
    return taxesPanel;
  }

  protected JToggleButton getFoliosToggle() {
    return foliosToggle;
  }

  protected JPanel getFoliosPanel() {
    return foliosPanel;
  }

  protected abstract String getTaxesTitle();

  protected abstract String getTaxesLabel();

  protected abstract String getCategory();

  protected abstract String getCatalogKey();

  protected JPanel buildSelectorPanel(final JPanel selectorPanel) {
    // addToggleButtons creates both tabs first, so selectTaxesToggle below finds a non-null taxes
    // toggle and the taxes tab starts selected.
    JPanel propertySelectorPanel = addToggleButtons(selectorPanel);
    propertySelectorPanel.add(Box.createHorizontalGlue());
    propertySelectorPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 0));
    selectTaxesToggle();
    return propertySelectorPanel;
  }

  protected JPanel addToggleButtons(final JPanel selectorPanel) {
    // Arguments evaluate left to right, so createTaxesTab assigns taxesPanel before getTaxesPanel
    // reads it; swapping them would hand null to the card panel.
    registerCard(createTaxesTab(), getTaxesPanel(), impuestosCardName);
    registerCard(createFoliosTab(), getFoliosPanel(), foliosCardName);
    JPanel propertySelectorPanel = selectorPanel;
    // With null, as createComponent passes, a new horizontal BoxLayout panel holds the toggles; a
    // panel passed in keeps its own layout.
    if (propertySelectorPanel == null) {
      propertySelectorPanel = new JPanel();
      propertySelectorPanel.setLayout(new BoxLayout(propertySelectorPanel, BoxLayout.X_AXIS));
    }
    propertySelectorPanel.add(getTaxesToggle());
    propertySelectorPanel.add(Box.createHorizontalStrut(10));
    propertySelectorPanel.add(getFoliosToggle());
    return propertySelectorPanel;
  }

  protected void registerCard(final AbstractButton button, final JPanel cardPanel,
      final String cardName) {
    // The group is created on the first registration and shared by later ones, which makes the
    // toggles mutually exclusive.
    if (toggleGroup == null) {
      toggleGroup = new ButtonGroup();
    }
    toggleGroup.add(button);
    button.addActionListener(this);
    // The parameter hides the cardPanel field, so the field is reached through getCardPanel while
    // the parameter is the page being added.
    getCardPanel().add(cardPanel, cardName);
  }

  protected void selectTaxesToggle() {
    setSelectedToggle(taxesToggle);
  }

  protected void setSelectedToggle(final JToggleButton toggle) {
    selectedToggle = toggle;
    selectedToggle.setSelected(true);
  }

  protected JToggleButton createTaxesTab() {
    taxesToggle = new JToggleButton("Impuestos");
    taxesPanel = new JPanel();
    // The array length must equal the eleven slots filled below; an unfilled slot would leave a
    // null column.
    final PojoColumn[] columns = new PojoColumn[11];
    columns[0] = new DefaultPojoColumn("nombreUnico", "Nombre Único",
        "Nombre único para mostrar en la captura de este impuesto");
    columns[1] = new DefaultPojoColumn("siglas", "Siglas",
        "Siglas del impuesto para utilizar al generar la factura");
    columns[2] = new DefaultPojoColumn("descripcion", "Descripción");
    columns[3] = new DefaultPojoColumn("posicion", "Posición",
        "Indica el orden en que se mostrarán en la captura de nuevas facturas");
    columns[4] = new DefaultPojoColumn("porcentaje", "Porcentaje",
        CellRendererFactory.of(FormatUtils.PercentNineDecimalsFormat));
    columns[5] = new DefaultPojoColumn("aplicaFisica", "Física",
        "Indica si el impuesto aplica a personas físicas");
    columns[6] = new DefaultPojoColumn("aplicaMoral", "Moral",
        "Indica si el impuesto aplica a personas morales");
    columns[7] = new DefaultPojoColumn("tipo", "Tipo", "Indica si es Retención o Traslado");
    columns[8] = new DefaultPojoColumn("local", "Local",
        "Indica que no es Retensión de ISR o IVA ni tampoco IVA o IEPS Trasladado");
    columns[9] = new DefaultPojoColumn("dependeDe", "Depende De",
        "Indica que éste impuesto será calculado contra el resultado de otro impuesto y no contra el subtotal");
    columns[10] = new DefaultPojoColumn("predeterminadoEnPartidas", "Predeterminado",
        "Si grava en partidas, indica si se preselecciona al momento de crear una nueva");
    taxesTable = new PojoTable(ImpuestoDto.class, columns, false, false);
    taxesTable.setSelectionMode(2);
    // A tiny preferred viewport keeps the table from claiming space, leaving its size to the grow
    // constraints of the surrounding layout.
    taxesTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
    final JScrollPane scrollPane = new JScrollPane(taxesTable);
    // JScrollPane places the table in its viewport, so the parent is that viewport and the area
    // below the rows turns white; this works only after the scroll pane exists.
    taxesTable.getParent().setBackground(Color.white);
    final JPanel buttonsContainer = new JPanel(new MigLayout("insets 0"));
    buttonsContainer.add(
        com.belnovio.common.util.GuiUtils.reporteForm(GuiUtils.createButton(new AddFederalTaxMenuAction(this))));
    buttonsContainer
        .add(com.belnovio.common.util.GuiUtils.reporteForm(GuiUtils.createButton(new AddLocalTaxAction(this))));
    buttonsContainer
        .add(com.belnovio.common.util.GuiUtils.reporteForm(GuiUtils.createButton(new EditTaxAction(this))));
    buttonsContainer
        .add(com.belnovio.common.util.GuiUtils.reporteForm(GuiUtils.createButton(new RemoveTaxAction(this))));
    // One stretching column and three rows: separator, buttons, then the scroll pane, which takes
    // the remaining height.
    taxesPanel.setLayout(new MigLayout("insets 10", "[fill,grow]", "[]3[]3[fill,grow]"));
    taxesPanel.add(
        DefaultComponentFactory.getInstance().createSeparator("Definición de Impuestos a Utilizar"),
        "growx, wrap");
    taxesPanel.add(buttonsContainer, "wrap");
    taxesPanel.add(scrollPane, "grow");
    return taxesToggle;
  }

  protected JToggleButton createFoliosTab() {
    foliosToggle = new JToggleButton("Rango de Folios");
    PojoColumn[] columns;
    columns = new PojoColumn[]{new DefaultPojoColumn("serie", "Serie"),
        new DefaultPojoColumn("folioInicial", "Folio Inicial"),
        new DefaultPojoColumn("folioFinal", "Folio Final"),
        new DefaultPojoColumn("ultimoFolioUsado", "Último", "Último folio utilizado")};
    foliosTable = new PojoTable(FoliosCfdiDto.class, columns, false, false);
    foliosTable.setSelectionMode(2);
    foliosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
    final JScrollPane scrollPane = new JScrollPane(foliosTable);
    foliosTable.getParent().setBackground(Color.white);
    // Five content-sized columns hold the refresh button, the vertical separator and three
    // buttons; the sixth, growing column stays empty on that row and gives the spanning header and
    // table their width.
    foliosPanel = new JPanel(new MigLayout("insets 0", "[][][][][][fill,grow]", "[]8[]5[fill,grow]"));
    foliosPanel.add(DefaultComponentFactory.getInstance()
        .createSeparator("Listado de rango de folios para la generación de comprobantes"), "span, grow, wrap");
    foliosPanel.add(com.belnovio.common.util.GuiUtils.reporteForm(GuiUtils.createButton(new RefreshFoliosAction(this))));
    foliosPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    foliosPanel.add(com.belnovio.common.util.GuiUtils.reporteForm(GuiUtils.createButton(new AddFolioRangeAction(this))));
    foliosPanel
        .add(com.belnovio.common.util.GuiUtils.reporteForm(GuiUtils.createButton(new EditFolioRangeAction(this))));
    foliosPanel.add(com.belnovio.common.util.GuiUtils.reporteForm(GuiUtils.createButton(new DeleteFolioRangeAction(this))),
        "wrap");
    foliosPanel.add(scrollPane, "span, grow");
    return foliosToggle;
  }

  @Override
  protected JComponent createComponent() {
    // Must exist before buildSelectorPanel, since registering each card adds its page to this
    // panel.
    cardPanel = new JPanel(new CardLayout());
    final JPanel selectorPanel = buildSelectorPanel(null);
    enableCheckBox = GuiUtils.createCheckBox(getTaxesLabel());
    final JPanel contentPanel = new JPanel(
        new MigLayout("insets 10, wrap 1", "fill,grow", "[]3[]3[]3[fill,grow]"));
    contentPanel.add(DefaultComponentFactory.getInstance().createTitle(getTaxesTitle()), "growx");
    contentPanel.add(enableCheckBox, "al l");
    contentPanel.add(selectorPanel, "al l");
    contentPanel.add(cardPanel, "grow");
    enableCheckBox.addActionListener(new ReloadActionListener(this));
    // The taxes toggle is already selected here, so the taxes card is shown first.
    showSelectedCard();
    return contentPanel;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Fired by either toggle; showSelectedCard reads the toggle state rather than the event
    // source.
    showSelectedCard();
  }

  protected boolean isCheckBoxSelected() {
    if (enableCheckBox != null) {
      return enableCheckBox.isSelected();
    }
    return false;
  }

  @Override
  protected void reloadData() {
    // Without edit rights the box is disabled and forced off, which empties both tables through
    // updateState; with rights its state comes from whether the catalog holds the category key.
    enableCheckBox.setEnabled(getSession().canEdit());
    if (getSession().canEdit()) {
      enableCheckBox.setSelected(getCatalogoDao().existePorClave(getCategory()));
    }else {
    enableCheckBox.setSelected(false);
  }
    updateState();
  }

  protected boolean isAllowed() {
    return true;
  }

  protected void onCheckBoxChanged() {
    final boolean selected = enableCheckBox.isSelected();
    // isAllowed is true here; a subclass returning false makes a tick undo itself before anything
    // is stored.
    if (selected && !isAllowed()) {
      enableCheckBox.setSelected(false);
      return;
    }
    // The new value is persisted under the category before the tables are refreshed.
    getRecordService().setConfiguracionBoolean(getCategory(), selected);
    // Since selectedToggle normally stays the taxes toggle, clearing the box while the folios card
    // shows switches back to the taxes card.
    if (!selected && !selectedToggle.isSelected()) {
      selectedToggle.setSelected(true);
      showSelectedCard();
    }
    updateState();
  }

  protected void updateState() {
    final boolean activated = isCheckBoxSelected();
    setTaxesEnabled(activated);
    setFoliosEnabled(activated);
    // The old value is always the negation of the new one, so every call passes differing values,
    // for example false to true when the box is ticked.
    fireBooleanChange("genera_cfdi", !activated, activated);
  }

  protected void setTaxesEnabled(final boolean activated) {
    // Returns early while the tab has not been built, which is the case before createComponent
    // runs.
    if (getTaxesToggle() == null) {
      return;
    }
    taxesToggle.setEnabled(activated);
    taxesTable.setEnabled(activated);
    if (activated) {
      // Taxes are listed by the catalog key, not the category stored by the checkbox; when
      // deactivated the table gets an empty list instead.
      final List taxes = getCatalogoDao().listImpuestosPorClave(getCatalogKey());
      taxesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(taxes));
    } else {
      taxesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
    }
  }

  protected void setFoliosEnabled(final boolean activated) {
    if (getFoliosToggle() == null) {
      return;
    }
    foliosToggle.setEnabled(activated);
    foliosTable.setEnabled(activated);
    if (activated) {
      // Same pattern for folio ranges: listed by the catalog key when active, an empty list
      // otherwise.
      final List taxes = getCatalogoDao().listFoliosCfdiPorClave(getCatalogKey());
      foliosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(taxes));
    } else {
      foliosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
    }
  }

  protected void showSelectedCard() {
    // Only two outcomes: the taxes card when its toggle is selected, the folios card in every
    // other case.
    if (getTaxesToggle().isSelected()) {
      ((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), impuestosCardName);
    } else {
      ((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), foliosCardName);
    }
  }

  // One past the highest position currently in the taxes table
  private int nextPosition() {
    // Example: positions 2, 5 and 3 give 6; an empty table gives orElse 0 plus 1, so the first tax
    // gets position 1.
    return SwingHelper.<ImpuestoDto>getPojos2(taxesTable).stream().mapToInt(ImpuestoDto::getPosicion).max().orElse(0) + 1;
  }

  final void addIvaTrasladado() {
    VatTaxDialog dialog = new VatTaxDialog(getWindow(), getCatalogKey());
    // Only when the dialog is confirmed: the dialog's tax gets the next position, overriding any
    // it set, is saved through the record service and then appended to the table without a reload.
    // The four methods below follow the same steps with their own dialogs.
    if (dialog.showDialog()) {
      ImpuestoDto dto = dialog.buildImpuesto();
      dto.setPosicion(nextPosition());
      getRecordService().saveImpuesto(dto);
      taxesTable.getPojoModel().insertPojo(dto);
    }
  }

  final void addIepsTrasladado() {
    IepsTransferForm dialog = new IepsTransferForm(getWindow(), getCatalogKey());
    if (dialog.showDialog()) {
      ImpuestoDto dto = dialog.buildImpuesto();
      dto.setPosicion(nextPosition());
      getRecordService().saveImpuesto(dto);
      taxesTable.getPojoModel().insertPojo(dto);
    }
  }

  final void addIsrRetenido() {
    IsrRetentionDialog dialog = new IsrRetentionDialog(getWindow(), getCatalogKey());
    if (dialog.showDialog()) {
      ImpuestoDto dto = dialog.buildImpuesto();
      dto.setPosicion(nextPosition());
      getRecordService().saveImpuesto(dto);
      taxesTable.getPojoModel().insertPojo(dto);
    }
  }

  final void addIvaRetenido() {
    IvaRetentionForm dialog = new IvaRetentionForm(getWindow(), getCatalogKey());
    if (dialog.showDialog()) {
      ImpuestoDto dto = dialog.buildImpuesto();
      dto.setPosicion(nextPosition());
      getRecordService().saveImpuesto(dto);
      taxesTable.getPojoModel().insertPojo(dto);
    }
  }

  final void addIepsRetenido() {
    IepsRetentionDialog dialog = new IepsRetentionDialog(getWindow(), getCatalogKey());
    if (dialog.showDialog()) {
      ImpuestoDto dto = dialog.buildImpuesto();
      dto.setPosicion(nextPosition());
      getRecordService().saveImpuesto(dto);
      taxesTable.getPojoModel().insertPojo(dto);
    }
  }

  private void addDefaultTransferTax() {
    // Prefills a transfer (Traslado) tax with zero percent and the next position for the generic
    // edit dialog; the row is inserted only when loadImpuesto returns true.
    ImpuestoDto dto = new ImpuestoDto();
    dto.setCategoria(getCatalogKey());
    dto.setTipo("Traslado");
    dto.setPosicion(nextPosition());
    dto.setPorcentaje(NumericUtils.ZERO);
    TaxEditDialog dialog = new TaxEditDialog(getWindow(), getRecordService());
    dialog.setFormTitle("Agregar Impuesto");
    if (dialog.loadImpuesto(dto)) {
      taxesTable.getPojoModel().insertPojo(dto);
    }
  }

  final void editImpuesto() {
    // The index is read before the modal dialog opens and is used to replace that row with the
    // object from DtoCopier once loadTax returns true.
    final int index = taxesTable.getSelectedRow();
    ImpuestoDto dto = DtoCopier.copyImpuesto(((ImpuestoDto) taxesTable.getSelectedPojo()));
    TaxFormDialog dialog = new TaxFormDialog(getWindow(), getRecordService());
    dialog.setFormTitle("Editar Impuesto");
    if (dialog.loadTax(dto)) {
      taxesTable.getPojoModel().replacePojo(dto, index);
    }
  }

  final void removeTax() {
    final ImpuestoDto dto = DtoCopier.copyImpuesto(((ImpuestoDto) taxesTable.getSelectedPojo()));
    // JOptionPane.OK_OPTION and YES_OPTION share a value, so pressing OK proceeds while cancelling
    // or closing the dialog returns early.
    if (JOptionPane.showConfirmDialog(getWindow(),
        "¿Desea quitar el impuesto '" + dto.getNombreUnico() + "'?", "Quitar Impuesto",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    // The stored tax is deleted by category and unique name, and the table row by its position.
    getRecordService().deleteConfiguracionTexto(dto.getCategoria(), dto.getNombreUnico());
    taxesTable.getPojoModel().deletePojo(taxesTable.getSelectedRow());
  }

  final void reloadFolios() {
    // Reloads the folio list from storage by catalog key regardless of the checkbox state.
    final List foliosCfdi = getCatalogoDao().listFoliosCfdiPorClave(getCatalogKey());
    foliosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(foliosCfdi));
  }

  final void addFolioRange() {
    final FolioRangeDialog dialog = new FolioRangeDialog(getWindow(), getRecordService(),
        getCatalogKey());
    dialog.setFormTitle("Agregar Rango de Folios CFDI");
    dialog.setFormDescription("Rellene la información requerida");
    // A null folio opens the dialog for a new range; when it returns true a new row is built from
    // the dialog's values, tagged with the catalog key and appended.
    if (dialog.loadFolio(null)) {
      final FoliosCfdiDto rangoDeFolio = new FoliosCfdiDto();
      rangoDeFolio.setId(dialog.getFolioId());
      rangoDeFolio.setCategoria(getCatalogKey());
      rangoDeFolio.setSerie(dialog.getSerie());
      rangoDeFolio.setFolioInicial(dialog.getInitialFolio());
      rangoDeFolio.setFolioFinal(dialog.getFinalFolio());
      rangoDeFolio.setUltimoFolioUsado(dialog.getLastUsedFolio());
      foliosTable.getPojoModel().insertPojo(rangoDeFolio);
    }
  }

  final void editFolioRange() {
    // Unlike editImpuesto, the selected row object itself goes to the dialog, and this method
    // writes the dialog's values into it only after loadFolio returns true, then refreshes it with
    // updatePojo.
    final FoliosCfdiDto rangoDeFolio = ((FoliosCfdiDto) foliosTable.getSelectedPojo());
    final FolioRangeDialog dialog = new FolioRangeDialog(getWindow(), getRecordService(),
        getCatalogKey());
    dialog.setFormTitle("Modificar Rango de Folios CFDI");
    dialog.setFormDescription("Rellene la información requerida");
    if (dialog.loadFolio(rangoDeFolio)) {
      rangoDeFolio.setSerie(dialog.getSerie());
      rangoDeFolio.setFolioInicial(dialog.getInitialFolio());
      rangoDeFolio.setFolioFinal(dialog.getFinalFolio());
      rangoDeFolio.setUltimoFolioUsado(dialog.getLastUsedFolio());
      foliosTable.getPojoModel().updatePojo(rangoDeFolio);
    }
  }

  final void removeFolioRange() {
    // Confirmation comes first; the used-folio check below runs only after the user agrees.
    if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el rango de folios seleccionado?",
        "Eliminar Rango de Folios", JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    final FoliosCfdiDto rangoDeFolios = ((FoliosCfdiDto) foliosTable.getSelectedPojo());
    // A range whose folios were already used cannot be removed
    Assert.isTrue(rangoDeFolios.getUltimoFolioUsado() == 0,
        "No puede eliminar el rango de folios por que ya fueron utilizados algunos folios");
    getRecordService().printReciboPago(rangoDeFolios.getId());
    // The row is removed by object, not by index as in removeTax.
    foliosTable.getPojoModel().deletePojo(rangoDeFolios);
  }
}
