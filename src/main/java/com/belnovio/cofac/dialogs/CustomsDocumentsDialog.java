/*
 * Modal form listing the customs documents of one Carta Porte 3.0 merchandise item in a
 * multi-select table. Three buttons are built from action objects that receive this dialog;
 * addDocumento, editDocumento and deleteDocumento are the package-level operations on the table.
 * Each add or edit opens a CustomsDocumentDialog carrying the editable flag and copies its four
 * values into a row only when it returns true. getDocumentos returns the current table rows after
 * the dialog closes.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30DocumentoAduaneroExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;

public class CustomsDocumentsDialog extends FormDialog {

  CartaPorte30MercanciaExtra mercancia;
  /**
   * Passed unchanged to every CustomsDocumentDialog this form opens.
   */
  boolean editable;
  PojoTable<CartaPorte30DocumentoAduaneroExtra> documentosTable;

  public CustomsDocumentsDialog(Window parent, CartaPorte30MercanciaExtra mercancia, boolean editable) {
    super(parent);
    this.mercancia = mercancia;
    this.editable = editable;
    setTitle("Documentos Aduanales");
    setFormTitle("Mercancía: " + mercancia.getDescripcion());
    setFormDescription("Listado de documentos aduanales");
  }

  @Override
  protected JComponent createContent() {
    // Column keys are property names of CartaPorte30DocumentoAduaneroExtra and must match its
    // getters for values to appear.
    documentosTable = new PojoTable<>(CartaPorte30DocumentoAduaneroExtra.class,
        new PojoColumn[]{
            new DefaultPojoColumn("tipoDocumento", "Tipo Documento", "Tipo de documento"),
            new DefaultPojoColumn("numeroPedimento", "No. Pedimento", "Número de pedimento"),
            new DefaultPojoColumn("rfcImportador", "RFC Importador", "RFC del importador"),
            new DefaultPojoColumn("identificador", "Identificador", "Identificador de la documentación aduanera")
        }
        , false, false);
    // Mode 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, letting deleteDocumento act on
    // several rows at once.
    documentosTable.getSelectionModel().setSelectionMode(2);
    documentosTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
    // A null document list on the merchandise is replaced by an empty list, so the table starts
    // empty instead of failing.
    documentosTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(ObjectUtils.firstNonNull(mercancia.getDocuementosAduaneros(), new ArrayList<>())));
    JScrollPane tableScrollPane = new JScrollPane(documentosTable);
    // This must come after the table is wrapped in the scroll pane: its parent is then the
    // viewport, whose background becomes white; before wrapping, getParent is null.
    documentosTable.getParent().setBackground(Color.white);
    final JPanel panel = new JPanel(new MigLayout("insets 10",
        "[]5[]5[]5 [500!,grow]", "[]3[200,grow]15[]"));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddDocumentAction(this))));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyAction(this))));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RemoveQuantityAction(this))), "wrap");
    panel.add(tableScrollPane, "span, grow, wrap");
    panel.add(createAcceptCancelPanel(), "span, growx 0, al c");
    return panel;
  }

  public boolean validateInput() {
    return showDialog();
  }

  /**
   * Rows are read from the table, so the list reflects additions, edits and deletions made in this
   * dialog.
   */
  public List<CartaPorte30DocumentoAduaneroExtra> getDocumentos() {
    return CfdiReportUtils.pojoTableRows(documentosTable);
  }

  final void addDocumento() {
    final CustomsDocumentDialog dialog = new CustomsDocumentDialog(this, editable);
    // Passing null opens the child dialog for a new document; a row is inserted only if it returns
    // true.
    if (dialog.editDocument((CartaPorte30DocumentoAduaneroExtra) null)) {
      final CartaPorte30DocumentoAduaneroExtra option = new CartaPorte30DocumentoAduaneroExtra();
      option.setTipoDocumento(dialog.getDocumentTypeName());
      option.setNumeroPedimento(dialog.getPedimento());
      option.setIdentificador(dialog.getIdentifier());
      option.setRfcImportador(dialog.getRfcImportador());
      documentosTable.getPojoModel().insertPojo(option);
    }
  }

  /**
   * A row must be selected; with several selected, getSelectedRow gives the lowest index. The
   * selected object is changed in place and then replaced at the same row so the table shows the
   * new values.
   */
  final void editDocumento() {
    final int row = documentosTable.getSelectedRow();
    final CartaPorte30DocumentoAduaneroExtra aduanero = documentosTable.getPojoModel().getPojo(row);
    final CustomsDocumentDialog dialog = new CustomsDocumentDialog(this, editable);
    if (dialog.editDocument(aduanero)) {
      aduanero.setTipoDocumento(dialog.getDocumentTypeName());
      aduanero.setNumeroPedimento(dialog.getPedimento());
      aduanero.setIdentificador(dialog.getIdentifier());
      aduanero.setRfcImportador(dialog.getRfcImportador());
      documentosTable.getPojoModel().replacePojo(aduanero, row);
    }
  }

  final void deleteDocumento() {
    SwingHelper.deleteSelectedRows(documentosTable);
  }
}
