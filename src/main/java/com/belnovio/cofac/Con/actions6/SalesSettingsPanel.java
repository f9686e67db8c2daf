/*
 * Builds and drives a sales settings form: the terminal choice, the default print mode and
 * printers, restaurant layout sizes in pixels, and a table that assigns printers to each
 * situation. createComponent must run before reloadData, saveSettings or assignPrinter, because
 * they all read the combos, fields and table it creates. reloadData fills the form from the
 * catalog DAO and from this session's point-of-sale config entry, using fixed defaults for keys
 * that are absent. saveSettings rebuilds that entry from the widgets and writes the whole config
 * back. PrinterAssignAction and SaveSettingsAction4 call assignPrinter and saveSettings, and
 * assignPrinter edits table rows in place so that a later save writes the changes.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.config.forms.PrinterSetupDialog;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SituacionImpresoraSupport;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTitledSeparator;
import org.json.JSONArray;
import org.json.JSONObject;

public class SalesSettingsPanel extends SessionAwarePanel {

  /**
   * Holds NamedObject items. Index 0 is a placeholder with id 0, and saveSettings casts the
   * selected item to NamedObject.
   */
  JComboBox terminalCombo;
  /**
   * Holds the strings "Tickets", "Normal" and "Pantalla". The two printer combos below hold
   * printer-name strings, and saveSettings casts each of the three selections to String.
   */
  JComboBox printerTypeCombo;
  JComboBox ticketPrinterCombo;
  JComboBox normalPrinterCombo;
  /**
   * These seven fields accept only the keys let through by the shared SoloNumerosKeyListener.
   * Their text is parsed to int on save.
   */
  JTextField ticketTableWidthField;
  JTextField categoriesWidthField;
  JTextField regresarHeightField;
  JTextField productWidthField;
  JTextField productHeightField;
  JTextField commentWidthField;
  JTextField commentHeightField;
  /**
   * Each row is a SituacionImpresoraSupport object, and reloadData replaces the whole row list.
   */
  PojoTable situationTable;

  @Override
  public String getTitle() {
    return "";
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  protected JComponent createComponent() {
    terminalCombo = GuiUtils.createComboBox();
    printerTypeCombo = GuiUtils.createComboBox();
    ticketPrinterCombo = GuiUtils.createComboBox();
    normalPrinterCombo = GuiUtils.createComboBox();
    this.ticketTableWidthField = GuiUtils.createTextField();
    this.categoriesWidthField = GuiUtils.createTextField();
    this.regresarHeightField = GuiUtils.createTextField();
    this.productWidthField = GuiUtils.createTextField();
    this.productHeightField = GuiUtils.createTextField();
    this.commentWidthField = GuiUtils.createTextField();
    this.commentHeightField = GuiUtils.createTextField();
    // Each column is bound to a property of SituacionImpresoraSupport by name, with the Spanish
    // header shown to the user.
    this.situationTable = new PojoTable(SituacionImpresoraSupport.class, new PojoColumn[] {
        new DefaultPojoColumn("situacion", "Situación"),
        new DefaultPojoColumn("tipoImpresora", "Tipo de Impresora"),
        new DefaultPojoColumn("impresoraTicket", "Impresora Ticket"),
        new DefaultPojoColumn("impresoraNormal", "Impresora Normal")
    }, false, false);
    var jsp3 = new JScrollPane(situationTable);
    // Wrapping the table in the JScrollPane makes the viewport its parent, so this whitens the
    // empty area below short tables. It must come after the JScrollPane is created, because before
    // that the parent is null.
    situationTable.getParent().setBackground(Color.white);
    printerTypeCombo.addItem("Tickets");
    printerTypeCombo.addItem("Normal");
    printerTypeCombo.addItem("Pantalla");
    // The list is changed in place, so it must be mutable. For installed printers [A, B] the
    // combos end up as [Predeterminada, Mostrar dialogo, A, B, No usar]. These fixed strings match
    // the fallbacks in reloadData, which lets setSelectedItem find them.
    var printers = VentaCfdiHelper.listPrinterNames();
    printers.add(0, "Predeterminada");
    printers.add(1, "Mostrar dialogo");
    printers.add("No usar");
    printers.forEach((s) -> {
      ticketPrinterCombo.addItem(s);
      normalPrinterCombo.addItem(s);
    });
    // Layout grid: five fixed columns (60px, then 80px each) separated by 3px gaps, a fixed 200px
    // column, and a final column that grows. Each numeric field sits in the 60px column, and its
    // label spans the next four.
    JPanel s = new JPanel(new MigLayout("insets 5", "[60!]3[80!]3[80!]3[80!]3[80!]3 [200!] [fill,grow]"));
    s.add(new JXTitledSeparator("Configuraciones para Ventas (solo aplican a este equipo)"), "span, growx, wrap 15");
    s.add(GuiUtils.createSimpleLabel("Terminal a utilizar"), "span 3");
    s.add(terminalCombo, "span 3, growx, wrap 10");
    s.add(GuiUtils.createBoldLabel("Periféricos (hardware)"), "span 6");
    // The save button spans three rows vertically and is left-aligned, beside the printer
    // settings.
    s.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveSettingsAction4(this))), "spany 3, growx 0, al l, wrap");
    s.add(GuiUtils.createSimpleLabel("Tipo de impresora a utilizar al realizar una venta"), "span 4");
    s.add(this.printerTypeCombo, "growx, wrap");
    s.add(GuiUtils.createSimpleLabel("Nombre de la impresora para tickets"), "span 4");
    s.add(this.ticketPrinterCombo, "span 2, w 180!, wrap");
    s.add(GuiUtils.createSimpleLabel("Nombre de la impresora normal"), "span 4");
    s.add(this.normalPrinterCombo, "span 2, w 180!, wrap 10");
    s.add(GuiUtils.createBoldLabel("Restaurante"), "span 6, wrap");
    s.add(this.ticketTableWidthField, "growx");
    s.add(GuiUtils.createSimpleLabel("Ancho de la tabla de tickets (en pixeles, 350 default)"), "span 4, wrap");
    s.add(this.categoriesWidthField, "growx");
    s.add(GuiUtils.createSimpleLabel("Ancho del listado de categorias (en pixeles, 200 default)"), "span 4, wrap");
    s.add(this.regresarHeightField, "growx");
    s.add(GuiUtils.createSimpleLabel("Alto del botón 'Regresar' de categorias (en pixeles, 45 default)"), "span 4, wrap");
    s.add(this.productWidthField, "growx");
    s.add(GuiUtils.createSimpleLabel("Ancho de los botones de productos (en pixeles, 150 default)"), "span 4, wrap");
    s.add(this.productHeightField, "growx");
    s.add(GuiUtils.createSimpleLabel("Alto de los botones de productos (en pixeles, 70 default)"), "span 4, wrap");
    s.add(this.commentWidthField, "growx");
    s.add(GuiUtils.createSimpleLabel("Ancho de los botones de comentarios (en pixeles, 200 default)"), "span 4, wrap");
    s.add(this.commentHeightField, "growx");
    s.add(GuiUtils.createSimpleLabel("Alto de los botones de comentarios (en pixeles, 50 default)"), "span 4, wrap 10");
    s.add(GuiUtils.createSimpleLabel("Configuración de las impresoras para las Situaciones"), "span 4");
    // PrinterAssignAction adds a listener to situationTable's selection model as it is set up, so
    // the table must already exist at this point.
    s.add(GuiUtils.createButton(new PrinterAssignAction(this)), "wrap");
    s.add(jsp3, "span 6, h 120!, grow");
    // One listener instance is shared by all seven numeric fields.
    SoloNumerosKeyListener listener = new SoloNumerosKeyListener();
    this.ticketTableWidthField.addKeyListener(listener);
    this.categoriesWidthField.addKeyListener(listener);
    this.regresarHeightField.addKeyListener(listener);
    this.productWidthField.addKeyListener(listener);
    this.productHeightField.addKeyListener(listener);
    this.commentWidthField.addKeyListener(listener);
    this.commentHeightField.addKeyListener(listener);
    return s;
  }

  @Override
  protected void reloadData() {
    // The situation table is not enabled or disabled here, because its assign action checks the
    // session itself.
    boolean enabled = getSession().isActive();
    // The terminal list is cleared on every reload so that repeated reloads do not add terminals
    // twice. When the session is inactive, it stays empty.
    this.terminalCombo.removeAllItems();
    this.terminalCombo.setEnabled(enabled);
    this.printerTypeCombo.setEnabled(enabled);
    this.ticketPrinterCombo.setEnabled(enabled);
    this.normalPrinterCombo.setEnabled(enabled);
    this.ticketTableWidthField.setEnabled(enabled);
    this.categoriesWidthField.setEnabled(enabled);
    this.regresarHeightField.setEnabled(enabled);
    this.productWidthField.setEnabled(enabled);
    this.productHeightField.setEnabled(enabled);
    this.commentWidthField.setEnabled(enabled);
    this.commentHeightField.setEnabled(enabled);
    if (getSession().isActive()) {
      // Fetches terminals that are not disabled, sorted by name in ascending order.
      List<CajaDto> terminales = this.getCatalogoDao().findCajas(
          CollectionUtils.toList(FilterFactory.eq("e.deshabilitada", Boolean.FALSE)),
          CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
      // The situation names come back as a JSON array of strings, which the loop below reads with
      // getString.
      JSONArray situacionesArray = this.getCatalogoDao().jsonArregloPorClave("__737__");
      // The placeholder has id 0, and saveSettings leaves caja_id out when the selected id is not
      // positive.
      this.terminalCombo.addItem(new NamedObject(0, "Seleccionar Terminal"));
      // Each label reads "alias - name (type)". When the terminal has a master terminal id above
      // 0, " | Maestra: <master>" is appended. Example: "Centro - Caja 2 (T) | Maestra: Caja 1".
      terminales.stream().map((dto) -> {
        StringBuilder builder = new StringBuilder(dto.getSucursalAlias());
        builder.append(" - ");
        builder.append(dto.getNombre());
        builder.append(" (");
        builder.append(dto.getTipo());
        builder.append(")");
        if (dto.getCajaMaestraId() > 0) {
          builder.append(" | Maestra: ");
          builder.append(dto.getCajaMaestra());
        }
        return new NamedObject(dto.getId(), builder.toString(), dto);
      }).forEach((item) -> {
        this.terminalCombo.addItem(item);
      });
      // Selecting the placeholder first means an entry without caja_id, or with an id that matches
      // no enabled terminal, shows "Seleccionar Terminal".
      this.terminalCombo.setSelectedIndex(0);
      JSONObject entry = VentaCfdiHelper.loadPdvConfigEntry(getSession().getId());
      if (entry.has("caja_id")) {
        int cajaId = entry.optInt("caja_id");
        // Linear search by id. The first match wins, and if nothing matches, the placeholder stays
        // selected.
        for (int y = 0; y < this.terminalCombo.getItemCount(); y++) {
          NamedObject nob = (NamedObject) this.terminalCombo.getItemAt(y);
          if (nob.getId() == cajaId) {
            this.terminalCombo.setSelectedIndex(y);
            break;
          }
        }
      }
      // Rows are built from the DAO's situation list, not from the saved keys. Saved assignments
      // for names that are no longer listed are never shown, and they are dropped at the next save
      // because saveSettings writes only table rows.
      List<SituacionImpresoraSupport> situaciones = new ArrayList<>();
      JSONObject jobj = entry.optJSONObject("situaciones");
      for (int x = 0; x < situacionesArray.length(); x++) {
        SituacionImpresoraSupport support = new SituacionImpresoraSupport(situacionesArray.getString(x));
        // jobj is null when the entry has no "situaciones" key or its value is not an object, so
        // every row then keeps whatever values its constructor set.
        if (jobj != null && jobj.has(support.getSituacion())) {
          // A key missing from the saved assignment leaves that value null.
          JSONObject objj = jobj.getJSONObject(support.getSituacion());
          support.setTipoImpresora(objj.optString("impresion_predeterminada", null));
          support.setImpresoraTicket(objj.optString("impresora_tickets", null));
          support.setImpresoraNormal(objj.optString("impresora_normal", null));
        }
        situaciones.add(support);
      }
      // Missing keys fall back to "Tickets", "Predeterminada" and "No usar", all of which are
      // items in the combos.
      this.printerTypeCombo.setSelectedItem(entry.optString("impresion_predeterminada", "Tickets"));
      this.ticketPrinterCombo.setSelectedItem(entry.optString("impresora_tickets", "Predeterminada"));
      this.normalPrinterCombo.setSelectedItem(entry.optString("impresora_normal", "No usar"));
      // optInt returns the default only when the key is missing or its value is not a number. A
      // saved "ancho_tabla_tickets": 0 therefore shows 0, not 350.
      this.ticketTableWidthField.setText(Integer.toString(entry.optInt("ancho_tabla_tickets", 350)));
      this.categoriesWidthField.setText(Integer.toString(entry.optInt("ancho_categorias", 200)));
      this.regresarHeightField.setText(Integer.toString(entry.optInt("alto_boton_regresar", 45)));
      this.productWidthField.setText(Integer.toString(entry.optInt("ancho_boton_producto", 150)));
      this.productHeightField.setText(Integer.toString(entry.optInt("alto_boton_producto", 70)));
      this.commentWidthField.setText(Integer.toString(entry.optInt("ancho_boton_comentario", 200)));
      this.commentHeightField.setText(Integer.toString(entry.optInt("alto_boton_comentario", 50)));
      // The table now holds these same row objects, and assignPrinter later changes them in place.
      this.situationTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(situaciones));
    }
  }

  /**
   * Loads the whole stored config, replaces only this session's entry with a freshly built object,
   * and writes everything back. Keys in the old entry that are not produced here are lost.
   */
  final void saveSettings() {
    JSONObject jobj = VentaCfdiHelper.loadPdvConfig();
    JSONObject entry2 = new JSONObject();
    NamedObject nob = (NamedObject) this.terminalCombo.getSelectedItem();
    // When the placeholder (id 0) is selected, caja_id is left out, so the next reload selects the
    // placeholder again.
    if (nob.getId() > 0) {
      entry2.put("caja_id", nob.getId());
    }
    // An empty table leaves out the "situaciones" key entirely, rather than storing an empty
    // object.
    if (this.situationTable.getRowCount() > 0) {
      JSONObject obb = new JSONObject();
      for (int y = 0; y < this.situationTable.getRowCount(); y++) {
        SituacionImpresoraSupport support = (SituacionImpresoraSupport) this.situationTable.getPojoModel().getPojo(y);
        // org.json's put removes a key when the value is null. A row that has no assignments is
        // therefore stored as an empty object, and reloadData reads its three values back as null.
        obb.put(support.getSituacion(), new JSONObject()
            .put("impresion_predeterminada", support.getTipoImpresora())
            .put("impresora_tickets", support.getImpresoraTicket())
            .put("impresora_normal", support.getImpresoraNormal()));
      }
      entry2.put("situaciones", obb);
    }
    entry2.put("impresion_predeterminada", (String) this.printerTypeCombo.getSelectedItem());
    entry2.put("impresora_tickets", (String) this.ticketPrinterCombo.getSelectedItem());
    entry2.put("impresora_normal", (String) this.normalPrinterCombo.getSelectedItem());
    // The result of parsing each field's text is stored as a JSON number. Because the key now
    // exists, reloadData shows it instead of the default.
    entry2.put("ancho_tabla_tickets", CfdiReportUtils.parseIntOrZero(this.ticketTableWidthField.getText()));
    entry2.put("ancho_categorias", CfdiReportUtils.parseIntOrZero(this.categoriesWidthField.getText()));
    entry2.put("alto_boton_regresar", CfdiReportUtils.parseIntOrZero(this.regresarHeightField.getText()));
    entry2.put("ancho_boton_producto", CfdiReportUtils.parseIntOrZero(this.productWidthField.getText()));
    entry2.put("alto_boton_producto", CfdiReportUtils.parseIntOrZero(this.productHeightField.getText()));
    entry2.put("ancho_boton_comentario", CfdiReportUtils.parseIntOrZero(this.commentWidthField.getText()));
    entry2.put("alto_boton_comentario", CfdiReportUtils.parseIntOrZero(this.commentHeightField.getText()));
    // The entry is stored under the session id converted to a string. It replaces any previous
    // entry for that id as a whole.
    jobj.put(Integer.toString(getSession().getId()), entry2);
    VentaCfdiHelper.savePdvConfig(jobj);
    JOptionPane.showMessageDialog(getWindow(), "Las configuraciones han sido guardadas", "Información", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Expects exactly one selected row. PrinterAssignAction is enabled only in that case, and with
   * no selection the cast value would be null.
   */
  final void assignPrinter() {
    var support = (SituacionImpresoraSupport) this.situationTable.getSelectedPojo();
    var dialogSetup = new PrinterSetupDialog(getParentWindow());
    dialogSetup.setFormTitle("Situación: " + support.getSituacion());
    // The dialog's three values are copied onto the row object only when load returns true. They
    // stay in memory until saveSettings writes them.
    if (dialogSetup.load(support)) {
      support.setTipoImpresora(dialogSetup.getPrinterType());
      support.setImpresoraTicket(dialogSetup.getTicketPrinter());
      support.setImpresoraNormal(dialogSetup.getNormalPrinter());
      // The row object was changed directly, not through the table model, so the table's current
      // selection is applied again afterwards to bring the view up to date.
      SwingHelper.reselectSelectedRows(situationTable);
    }
  }
}
