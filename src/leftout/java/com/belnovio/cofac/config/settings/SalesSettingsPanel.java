/*
 * Builds a tabbed sales settings screen: one scrolling tab of general options, plus five tabs that
 * each edit one text template. loadConfiguration reads each value by key from the data service,
 * fills the widgets and five tables, and enables controls from the access's editable flag.
 * saveConfiguration checks the widgets first, then writes the same keys through the CRUD facade.
 * Folios, series, default warehouses and connections each live in one JSON object keyed by branch
 * id; their add, edit and delete methods reread that object, change one entry, save it whole, then
 * update the table row. Terminal rows are reloaded from the data service after their dialog
 * closes.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.AlmacenPredeterminadoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.FolioConfig;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;
import com.belnovio.cofac.services.CfdiServices;
import com.belnovio.cofac.empresa.ui.ConfigPanelBase;
import com.belnovio.cofac.ui.config.connection.ConnectionDialog;
import com.belnovio.cofac.config.dialogs.FolioConfigDialog;
import com.belnovio.cofac.config.dialogs.FolioDialog;
import com.belnovio.cofac.config.dialogs.TerminalDialog;
import com.belnovio.cofac.dialogs.SelectionDialog;
import com.belnovio.cofac.ui.template.TemplateBinder;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.util.PanelUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTitledSeparator;
import org.json.JSONObject;

/**
 * loadConfiguration uses every widget and table field without a null check, but only buildContent
 * (through createGeneralPanel and the five template builders) assigns them, so buildContent must
 * have run before the first load.
 */
public class SalesSettingsPanel extends ConfigPanelBase {
    JTabbedPane tabs;
    /**
     * Holds the two strings "Ticket" and "Carta". The selected string itself is what
     * saveConfiguration stores, and loadConfiguration selects it back by equality.
     */
    JComboBox printTypeCombo;
    JComboBox ticketActionCombo;
    JCheckBox addProductsCheck;
    JCheckBox disableInventoryOutCheck;
    JCheckBox enableInventoryCfdiCheck;
    JCheckBox disableVirtualMovesCheck;
    JCheckBox showStockCheck;
    JCheckBox showTotalCheck;
    JCheckBox removeLeadingZerosCheck;
    JCheckBox changeSellerCheck;
    JCheckBox deliveryDateCheck;
    JCheckBox observationsCheck;
    JTextField returnDaysField;
    /**
     * Holds the Integers 1 to 12, so item n sits at index n - 1. loadConfiguration relies on that
     * when it selects by index instead of by value.
     */
    JComboBox returnDaysCombo;
    JCheckBox taxToggleCheck;
    JCheckBox defaultNoTaxCheck;
    JCheckBox printOrdersCheck;
    JCheckBox singleLinePrintCheck;
    JTextField lineLengthField;
    JCheckBox openDrawerCheck;
    /**
     * Holds the Integers 2 and 5. A stored 0 is shown as 2, and an empty selection is saved as 2.
     */
    JComboBox pinConnectorCombo;
    JTextField t1OnField;
    /**
     * Its text is saved under the same key that loadConfiguration reads into its t2On variable.
     * Like t1OnField, it must parse to a value from 0 to 255 or saveConfiguration refuses to save.
     */
    JTextField t2OffField;
    JCheckBox noTaxBreakdownCheck;
    JComboBox importSourceCombo;
    JXDatePicker importStartDatePicker;
    JTextField errorEmailField;
    JComboBox autoCfdiCriteriaCombo;
    JComboBox defaultCustomerCombo;
    JTextField waitDaysField;
    /**
     * Holds NamedObjects whose ids 0, 1 and 2 sit at indices 0, 1 and 2. loadConfiguration uses
     * the stored id directly as an index, so the order must match the ids.
     */
    JComboBox stampingProviderCombo;
    /**
     * Rows are FolioConfig objects parsed from the JSON under "__700__", one per branch id.
     * addFolio, editFolio and deleteFolio keep this table and that JSON in step.
     */
    PojoTable folioTable;
    /**
     * Rows are CajaDto objects read straight from the data service, not parsed from JSON;
     * addTerminal and editTerminal re-read a single row by id after their dialog closes.
     */
    PojoTable terminalTable;
    PojoTable serieTable;
    PojoTable defaultWarehouseTable;
    PojoTable connectionTable;
    /**
     * Each of the five template areas is filled from, and saved to, its own key; its paired label
     * is handed to a TemplateBinder together with the area.
     */
    JTextArea ticketTemplateArea;
    JLabel ticketTemplateLabel;
    JTextArea cobroTemplateArea;
    JLabel cobroTemplateLabel;
    JTextArea corteTemplateArea;
    JLabel corteTemplateLabel;
    JTextArea cfdiTemplateArea;
    JLabel cfdiTemplateLabel;
    JTextArea comandaTemplateArea;
    JLabel comandaTemplateLabel;

    /**
     * Both the title and the help text are empty strings.
     */
    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getHelpText() {
        return "";
    }

    /**
     * Stacks a titled separator above the tab pane. The single column fills the width, and the
     * second row grows after a 10px gap, so the tabs take all remaining height. Only the general
     * tab is wrapped in a scroll pane; each template tab puts its text area inside its own
     * JScrollPane.
     */
    @Override
    protected JComponent buildContent() {
        JPanel panel;
        panel = new JPanel(new MigLayout("insets 5", "[fill,grow]", "[]10[fill,grow]"));
        panel.add(new JXTitledSeparator("Configuraciones para Ventas"), "growx, wrap");

        tabs = new JideTabbedPane();
        tabs.addTab("Configuraciones", PanelUtils.wrapInScrollPane(createGeneralPanel()));
        tabs.addTab("Ticket", this.createTicketPanel());
        tabs.addTab("Abono", this.createCobroPanel());
        tabs.addTab("Corte", this.createCortePanel());
        tabs.addTab("CFDI", this.createCfdiPanel());
        tabs.addTab("Comanda", createComandaPanel());
        panel.add(tabs, "grow");
        return panel;
    }

    /**
     * Creates every general-tab widget, the five configuration tables and their button rows, then
     * lays them on a MigLayout grid. Listeners are attached only at the end, after all combo items
     * have been added. This means the automatic selection of each combo's first added item fires
     * no listener while the panel is still being built.
     */
    private JPanel createGeneralPanel() {
        JPanel panel, boxFactory;
        LinkLabel notesLabel;
        // Columns: one fixed 40px column for short fields, four fixed 80px columns, a fixed 200px
        // column and a final growing column. Most rows span the first six, leaving the last column
        // as slack.
        panel = new JPanel(new MigLayout("insets 5", "[40!]3[80!]3[80!]3[80!]3[80!]3 [200!] [fill,grow]"));
        printTypeCombo = GuiUtils.createComboBox();
        ticketActionCombo = GuiUtils.createComboBox();
        addProductsCheck = GuiUtils.createCheckBox("Agregar productos al catálogo cuando no existan (no aplica a restaurantes)");
        disableInventoryOutCheck = GuiUtils.createCheckBox("Deshabilitar salida de inventario con cada venta de mostrador (PDV)");
        enableInventoryCfdiCheck = GuiUtils.createCheckBox("Habilitar salida/entrada de inventario cuando se hacen CFDI's de forma directa");
        disableVirtualMovesCheck = GuiUtils.createCheckBox("Deshabilitar la creación de movimientos virtuales si no hay existencia cuando se vende");
        showStockCheck = GuiUtils.createCheckBox("Mostrar la existencia del producto durante el proceso de venta (no aplica a restaurantes)");
        showTotalCheck = GuiUtils.createCheckBox("Mostrar el total en las ventas cuando el cajero las consulte (no aplica a restaurantes)");
        removeLeadingZerosCheck = GuiUtils.createCheckBox("Eliminar ceros a la izquierda del código escaneado (no recomendado)");
        changeSellerCheck = GuiUtils.createCheckBox("Poder cambiar el vendedor/cajero cuando se realiza una venta");
        deliveryDateCheck = GuiUtils.createCheckBox("Poder capturar fecha de entrega al pagar (no aplica a restaurantes)");
        observationsCheck = GuiUtils.createCheckBox("Poder capturar observaciones al pagar (no aplica a restaurantes)");
        returnDaysField = GuiUtils.createTextField();
        // Only these twelve values can be chosen, which bounds what saveConfiguration stores under
        // "__702__".
        returnDaysCombo = GuiUtils.createComboBox(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        taxToggleCheck = GuiUtils.createCheckBox("Poder modificar si las ventas se realizan con o sin impuestos (solo restaurantes)");
        defaultNoTaxCheck = GuiUtils.createCheckBox("De manera predeterminada las ventas no incluyen impuestos (solo restaurantes)");
        printOrdersCheck = GuiUtils.createCheckBox("Imprimir comandas en sus respectivas situaciones (solo restaurantes)");
        singleLinePrintCheck = GuiUtils.createCheckBox("Imprimir utilizando una línea corrida, por que algunas impresoras hacen un salto de línea muy espacioso (aplica solo en impresora de Tickets)");
        lineLengthField = GuiUtils.createTextField();
        openDrawerCheck = GuiUtils.createCheckBox("Abrir cajón de dinero al vender, abonar o hacer ingresos y egresos");
        pinConnectorCombo = GuiUtils.createComboBox(Arrays.asList(2, 5));
        t1OnField = GuiUtils.createTextField();
        t2OffField = GuiUtils.createTextField();
        noTaxBreakdownCheck = GuiUtils.createCheckBox("No desglosar impuestos");
        importSourceCombo = GuiUtils.createComboBox();
        // Starts with no date. loadConfiguration later sets the stored date, which may also be
        // null.
        importStartDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        errorEmailField = GuiUtils.createTextField();
        autoCfdiCriteriaCombo = GuiUtils.createComboBox();
        defaultCustomerCombo = GuiUtils.createComboBox();
        waitDaysField = GuiUtils.createTextField();
        stampingProviderCombo = GuiUtils.createComboBox();
        // Folios...
        folioTable = new PojoTable(FolioConfig.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("tienda", "Tienda", "Indica la tienda para la cual aplica este folio"),
                        new DefaultPojoColumn("fijo", "Fijo", "Valor alfabético fijo al inicio del folio"),
                        new DefaultPojoColumn("anioCuatro", "Con Año 4", "Indica que se agregará el año con 4 caracteres"),
                        new DefaultPojoColumn("anioDos", "Con Año 2", "Indica que se agregará el año con 2 caracteres"),
                        new DefaultPojoColumn("mes", "Co Mes", "Indica que se agregará el mes con 2 caracteres"),
                        new DefaultPojoColumn("posiciones", "Posiciones", "Indica el número de caracteres en los que se generará el número consecutivo")
                },
                false,
                true);
        // Sorting is disabled, so rows keep the order of the list given to the data source.
        folioTable.setSortingType(PojoTable.SORTING_DISABLED);
        // Several rows may be selected at once. The edit and delete methods act only on the single
        // object that getSelectedPojo returns.
        folioTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A 500 by 100 preferred viewport keeps each table short inside the already scrolling
        // general tab.
        folioTable.setPreferredScrollableViewportSize(new Dimension(500, 100));
        JScrollPane scrollPane = new JScrollPane(folioTable);
        // This runs after the JScrollPane is built, because only then is the table's parent the
        // scroll pane's viewport. Painting that viewport white fills the area below the last row.
        folioTable.getParent().setBackground(Color.WHITE);
        // Terminales...
        terminalTable = new PojoTable(CajaDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("sucursalAlias", "Sucursal"),
                        new DefaultPojoColumn("nombre", "Nombre", "Nombre o identificador de la terminal"),
                        new DefaultPojoColumn("tipo", "Tipo", "Indica si ésta terminal se utilizará para crear ventas o remisiones"),
                        new DefaultPojoColumn("soloPreventa", "Preventa", "Indica si esta terminal solo realizará preventas (no realizará cobros al cliente)"),
                        new DefaultPojoColumn("modificarPrecio", "Precios", "Indica que se permite modificar los precios de los productos directo en las ventas"),
                        new DefaultPojoColumn("permitirDescuentos", "Descuentos", "Se permite capturar descuentos en las ventas"),
                        new DefaultPojoColumn("variosVendedores", "Varios", "Indica que varias personas pueden acceder al control de la caja"),
                        new DefaultPojoColumn("cajaMaestra", "Maestra", "Indica una caja maestra a donde se cargará la venta, pero siendo ésta caja donde se cobra"),
                        new DefaultPojoColumn("deshabilitada", "Deshabilitada", "Indica que no se puede utilizar")
                },
                false,
                true);
        // Same setup as the folio table. The columns include the branch alias, so the rows loaded
        // in loadConfiguration are ordered by branch alias and then by name.
        terminalTable.setSortingType(PojoTable.SORTING_DISABLED);
        terminalTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        terminalTable.setPreferredScrollableViewportSize(new Dimension(500, 100));
        JScrollPane scrollPane1 = new JScrollPane(terminalTable);
        terminalTable.getParent().setBackground(Color.WHITE);
        // Series...
        serieTable = new PojoTable(SerieConfig.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("tienda", "Sucursal", "Sucursal donde aplicarán las series"),
                        new DefaultPojoColumn("serieClientesContado", "SC Cont", "Serie a utilizar en cfdis emitidos a clientes de contado"),
                        new DefaultPojoColumn("seriePublicoContado", "SP Cont", "Serie a utilizar en cfdis emitidos al público en general de contado"),
                        new DefaultPojoColumn("serieClientesCredito", "SC Cred", "Serie a utilizar en cfdis emitidos a clientes a crédito")
                },
                false,
                true);
        // Rows are SerieConfig objects parsed from the JSON under "__717__", with one entry per
        // branch id, as addSerie writes them.
        serieTable.setSortingType(PojoTable.SORTING_DISABLED);
        serieTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        serieTable.setPreferredScrollableViewportSize(new Dimension(500, 100));
        JScrollPane scrollPane2 = new JScrollPane(serieTable);
        serieTable.getParent().setBackground(Color.WHITE);
        // almacenes...
        defaultWarehouseTable = new PojoTable(AlmacenPredeterminadoSupport.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("sucursal", "Sucursal", "Sucursal donde aplicará el almacén predeterminado"),
                        new DefaultPojoColumn("almacen", "Almacén", "Almacén a utilizar de manera predeterminada")
                },
                false,
                true);
        // Rows are not parsed by ExtraJsonParser. loadConfiguration builds them itself by joining
        // the stored branch-to-warehouse ids against the loaded branch and warehouse lists.
        defaultWarehouseTable.setSortingType(PojoTable.SORTING_DISABLED);
        defaultWarehouseTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        defaultWarehouseTable.setPreferredScrollableViewportSize(new Dimension(500, 100));
        JScrollPane scrollPane3 = new JScrollPane(defaultWarehouseTable);
        defaultWarehouseTable.getParent().setBackground(Color.WHITE);
        // conexiones...
        connectionTable = new PojoTable(VentaConexionSupport.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("tienda", "Tienda", "Indica la tienda para la cual aplica esta conexión"),
                        new DefaultPojoColumn("servidor", "Servidor"),
                        new DefaultPojoColumn("instancia", "Instancia"),
                        new DefaultPojoColumn("puerto", "Puerto"),
                        new DefaultPojoColumn("base", "Base"),
                        new DefaultPojoColumn("usuario", "Usuario")
                },
                false,
                true);
        // Rows come from the JSON under "__751__", parsed by ExtraJsonParser.parseConexiones.
        // addConnection and editConnection write each entry with the field names they put.
        connectionTable.setSortingType(PojoTable.SORTING_DISABLED);
        connectionTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        connectionTable.setPreferredScrollableViewportSize(new Dimension(500, 100));
        JScrollPane scrollPane4 = new JScrollPane(connectionTable);
        connectionTable.getParent().setBackground(Color.WHITE);
        // setup
        printTypeCombo.addItem("Ticket");
        // These strings are both the display text and the stored value. saveConfiguration writes
        // the selected string, and loadConfiguration selects by equality, so changing a label here
        // stops previously saved values from matching.
        printTypeCombo.addItem("Carta");
        ticketActionCombo.addItem("Imprimir");
        ticketActionCombo.addItem("Preguntar");
        ticketActionCombo.addItem("No Imprimir");
        // "No habilitado" is also the fallback used by updateImportFieldsState, loadConfiguration
        // and saveConfiguration. It is compared literally in each place, so all four spellings
        // must stay identical.
        importSourceCombo.addItem("No habilitado");
        importSourceCombo.addItem("FronRest");
        // "Sin Creacion" and "Por Dia" are compared literally in updateAutoCfdiFieldsState and
        // used as the fallback when nothing is selected, so their text must match those
        // comparisons exactly.
        autoCfdiCriteriaCombo.addItem("Sin Creacion");
        autoCfdiCriteriaCombo.addItem("Por Mes");
        autoCfdiCriteriaCombo.addItem("Por Dia");
        // The ids given here, 0, 1 and 2, are what saveConfiguration stores. Because
        // loadConfiguration selects by index, each NamedObject must be added at the index equal to
        // its id.
        stampingProviderCombo.addItem(new NamedObject(0, "Utilizar predeterminado"));
        stampingProviderCombo.addItem(new NamedObject(1, "Utilizar servicio del SAT"));
        stampingProviderCombo.addItem(new NamedObject(2, "Utilizar timbres del PAC"));
        // Each button row is a zero-inset MigLayout with three cells 5px apart. Each button's
        // action object is given this panel.
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddFolioListener(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditFolioAction2(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteFolioListener(this))));
        JPanel buttonPanel1 = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
        buttonPanel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddTerminalAction(this))));
        buttonPanel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyTaxAction(this))));
        buttonPanel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteTerminalListener(this))));
        JPanel buttonPanel2 = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
        buttonPanel2.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddSerieListener(this))));
        buttonPanel2.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditBranchAction(this))));
        buttonPanel2.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteSerieListener(this))));
        JPanel buttonPanel3 = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
        buttonPanel3.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddWarehouseListener(this))));
        buttonPanel3.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditWarehouseListener(this))));
        buttonPanel3.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteWarehouseListener(this))));
        JPanel buttonPanel4 = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
        buttonPanel4.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddConnectionListener(this))));
        buttonPanel4.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditConnectionAction(this))));
        buttonPanel4.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteConnectionListener(this))));
        // panel...
        panel.add(GuiUtils.createSimpleLabel("Tipo de Impresión para un CFDI"), "span 4");
        panel.add(printTypeCombo, "growx");
        // The save button skips the 200px column, spans 17 rows and keeps its natural width (growx
        // 0). It therefore sits left-aligned beside the first block of options instead of
        // stretching to the row height.
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveConfigListener(this))), "skip 1, spany 17, growx 0, al l, wrap");
        panel.add(GuiUtils.createSimpleLabel("Acción con el ticket al realizar una venta"), "span 4");
        panel.add(ticketActionCombo, "growx, wrap");
        panel.add(addProductsCheck, "span 6, wrap");
        panel.add(disableInventoryOutCheck, "span 6, wrap");
        notesLabel = GuiUtils.createLinkLabel(Color.BLUE);
        notesLabel.setText("Ver Notas...");
        // The inventory-for-CFDI checkbox and its notes link share one cell through this small
        // panel. The panel is added after disableVirtualMovesCheck, so on screen that option
        // appears first.
        boxFactory = new JPanel(new MigLayout("insets 0", "[]5[]"));
        boxFactory.add(enableInventoryCfdiCheck);
        boxFactory.add(notesLabel);
        panel.add(disableVirtualMovesCheck, "span 6, wrap");
        panel.add(boxFactory, "span 6, wrap");
        panel.add(showStockCheck, "span 6, wrap");
        panel.add(showTotalCheck, "span 6, wrap");
        panel.add(removeLeadingZerosCheck, "span 6, wrap");
        panel.add(changeSellerCheck, "span 6, wrap");
        panel.add(deliveryDateCheck, "span 6, wrap");
        panel.add(observationsCheck, "span 6, wrap");
        // A short field and its label share one row: the field takes the 40px first column and the
        // label spans the remaining five.
        panel.add(returnDaysField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Días límite para devolver una venta"), "span 5, wrap");
        panel.add(returnDaysCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Meses a buscar las ventas históricas en pedidos (solo restaurantes)"), "span 5, wrap");
        panel.add(taxToggleCheck, "span 6, wrap");
        panel.add(defaultNoTaxCheck, "span 6, wrap");
        panel.add(printOrdersCheck, "span 6, wrap");
        panel.add(singleLinePrintCheck, "span 6, wrap");
        panel.add(lineLengthField, "growx");
        panel.add(GuiUtils.createSimpleLabel("(numero de caracteres por línea, recomendado 32 para 58mm y 42|44 para 80mm)"), "span 5, wrap");
        panel.add(openDrawerCheck, "span 6, wrap");
        panel.add(pinConnectorCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Indique el conector PIN"), "span 5, wrap");
        panel.add(t1OnField, "growx");
        // The 0 to 255 range shown in this label is the same range saveConfiguration enforces for
        // both T1 and T2 before saving anything.
        panel.add(GuiUtils.createSimpleLabel("Valor para T1 ON (desde 0 hasta 255 - 0 para predeterminado)"), "span 5, wrap");
        panel.add(t2OffField, "growx");
        // "wrap 10" leaves a 10px gap before the CFDI section heading that follows.
        panel.add(GuiUtils.createSimpleLabel("Valor para T2 OFF (desde 0 hasta 255 - 0 para predeterminado)"), "span 5, wrap 10");
        panel.add(GuiUtils.createBoldLabel("CFDI al Público"), "span 6, wrap");
        // "skip 1" leaves the 40px column empty, indenting the option under its bold heading.
        panel.add(noTaxBreakdownCheck, "skip 1, span 5, wrap");
        panel.add(GuiUtils.createBoldLabel("Importar ventas desde otro PDV (no usar CoFac)"), "span 6, wrap");
        panel.add(importSourceCombo, "skip 1, span 2, growx");
        panel.add(GuiUtils.createSimpleLabel("Fuente de las ventas"), "span 3, wrap");
        panel.add(importStartDatePicker, "skip 1, span 2, growx");
        panel.add(GuiUtils.createSimpleLabel("Fecha de inicio para las ventas"), "span 2, wrap");
        panel.add(errorEmailField, "skip 1, span 3, growx");
        // A bare "span" runs the label to the last column, so a long label cannot push the fixed
        // columns wider.
        panel.add(GuiUtils.createSimpleLabel("Correo para notificar los errores en la importación "), "span, wrap");
        panel.add(GuiUtils.createBoldLabel("Creación de CFDI al público automáticamente"), "span 6, wrap");
        panel.add(autoCfdiCriteriaCombo, "skip 1, span 2, growx");
        panel.add(GuiUtils.createSimpleLabel("Criterio"), "span 3, wrap");
        panel.add(defaultCustomerCombo, "skip 1, span 2, growx");
        panel.add(GuiUtils.createSimpleLabel("Cliente predeterminado"), "span 3, wrap");
        panel.add(waitDaysField, "skip 1, span 2, growx");
        panel.add(GuiUtils.createSimpleLabel("Días de espera"), "span 3, wrap");
        panel.add(stampingProviderCombo, "skip 1, span 3, growx");
        panel.add(GuiUtils.createSimpleLabel("Timbrador"), "span 2, wrap");
        // The separator spans every column, dividing the simple options above from the table
        // sections below.
        panel.add(new JSeparator(), "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Configuración de Terminales de Acceso a las Ventas de Mostrador"), "span, wrap");
        panel.add(buttonPanel1, "span, al l, wrap");
        panel.add(scrollPane1, "span 6, growx, wrap 15");
        // Puts the folio and series sections side by side in fixed 351px and 211px columns.
        // Headings go on the first row, button rows on the second and tables on the third.
        JPanel _panel;
        _panel = new JPanel(new MigLayout("insets 0", "[351!]3[211!]"));
        _panel.add(GuiUtils.createBoldLabel("Configurar Folios de los Tickets"));
        _panel.add(GuiUtils.createBoldLabel("Configurar Series"), "wrap");
        _panel.add(buttonPanel, "al l");
        _panel.add(buttonPanel2, "al l, wrap");
        _panel.add(scrollPane, "growx");
        _panel.add(scrollPane2, "growx");
        // The nested panel spans the same six columns as the single tables, so the paired tables
        // line up with the full-width ones.
        panel.add(_panel, "span 6, grow, wrap 15");
        panel.add(GuiUtils.createBoldLabel("Configurar Almacenes Predeterminados para las Sucursales"), "span, wrap");
        panel.add(buttonPanel3, "span, al l, wrap");
        panel.add(scrollPane3, "span 6, growx, wrap 15");
        panel.add(GuiUtils.createBoldLabel("Configurar las Conexiónes a Otros Sistemas Puntos de Venta (revisar soporte)"), "span, wrap");
        panel.add(buttonPanel4, "span, al l, wrap");
        panel.add(scrollPane4, "span 6, growx, wrap 15");
        // setup behaviors
        importSourceCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                this.updateImportFieldsState();
            }
        });
        // Same SELECTED-only filter as the import combo. Switching criteria immediately changes
        // which of the customer, wait-days and provider controls are usable.
        autoCfdiCriteriaCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                this.updateAutoCfdiFieldsState();
            }
        });
        // Clicking the "Ver Notas..." link is handled by a listener that receives this panel.
        notesLabel.addMouseListener(new InventoryRulesNotesListener(this));
        // Each click on a checkbox recomputes the enabled state of the controls that depend on it.
        // The same helpers are called from loadConfiguration.
        taxToggleCheck.addActionListener(e -> this.updateTaxToggleState());
        singleLinePrintCheck.addActionListener(e -> this.updateLineLengthState());
        openDrawerCheck.addActionListener(e -> this.updateDrawerFieldsState());
        return panel;
    }

    /**
     * The default-no-tax box is usable only when the panel is editable and the tax toggle is
     * checked. For example, editable with the toggle cleared leaves it disabled. setEnabled does
     * not change its checked state, and saveConfiguration saves that state either way.
     */
    private void updateTaxToggleState() {
        defaultNoTaxCheck.setEnabled(this.getAccess().isEditable() && taxToggleCheck.isSelected());
    }

    /**
     * The line-length field is usable only when editable and single-line printing is checked.
     * saveConfiguration requires a value above zero only in that same case.
     */
    private void updateLineLengthState() {
        lineLengthField.setEnabled(this.getAccess().isEditable() && singleLinePrintCheck.isSelected());
    }

    /**
     * One flag drives all three drawer controls: the pin combo and both timing fields follow the
     * editable flag ANDed with the open-drawer checkbox.
     */
    private void updateDrawerFieldsState() {
        boolean enableBox = this.getAccess().isEditable() && openDrawerCheck.isSelected();
        pinConnectorCombo.setEnabled(enableBox);
        t1OnField.setEnabled(enableBox);
        t2OffField.setEnabled(enableBox);
    }

    /**
     * Builds the layout shared by all five template tabs. On the left is a 650px-wide, 500px-high
     * monospaced text area. On the right are a save button, the status label and a download
     * button. The TemplateBinder is not kept in a field; it only receives the area and the label.
     */
    private JPanel createTicketPanel() {
        ticketTemplateArea = new JTextArea();
        ticketTemplateArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        ticketTemplateLabel = GuiUtils.createSimpleLabel();
        JPanel panel = new JPanel(new MigLayout("insets 5", "[650!] [fill,grow]"));
        panel.add(GuiUtils.createBoldLabel("Plantilla del Ticket (utiliza Velocity Template Engine)"), "span, wrap");
        panel.add(new JScrollPane(ticketTemplateArea), "h 500!, grow");
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveSettingsAction(this))), "wrap");
        buttonPanel.add(ticketTemplateLabel, "wrap 20");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadPrintFormatAction(this))));
        panel.add(buttonPanel, "aligny top");
        new TemplateBinder(ticketTemplateArea, ticketTemplateLabel);
        return panel;
    }

    /**
     * Same layout as the ticket tab. saveCobroTemplate stores this area under "__718__", and
     * downloadCobroTemplate replaces it with the "TicketCobro" template.
     */
    private JPanel createCobroPanel() {
        cobroTemplateArea = new JTextArea();
        cobroTemplateArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        cobroTemplateLabel = GuiUtils.createSimpleLabel();
        JPanel panel = new JPanel(new MigLayout("insets 5", "[650!] [fill,grow]"));
        panel.add(GuiUtils.createBoldLabel("Plantilla del Abono/Cobro (utiliza Velocity Template Engine)"), "span, wrap");
        panel.add(new JScrollPane(cobroTemplateArea), "h 500!, grow");
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveSettingsActionB(this))), "wrap");
        buttonPanel.add(cobroTemplateLabel, "wrap 20");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadCobroListener(this))));
        panel.add(buttonPanel, "aligny top");
        new TemplateBinder(cobroTemplateArea, cobroTemplateLabel);
        return panel;
    }

    /**
     * Same layout again. saveCorteTemplate stores this area under "__725__", and
     * downloadCorteTemplate pulls "TicketCorte".
     */
    private JPanel createCortePanel() {
        corteTemplateArea = new JTextArea();
        corteTemplateArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        corteTemplateLabel = GuiUtils.createSimpleLabel();
        JPanel panel = new JPanel(new MigLayout("insets 5", "[650!] [fill,grow]"));
        panel.add(GuiUtils.createBoldLabel("Plantilla para el Corte de Caja (utiliza Velocity Template Engine)"), "span, wrap");
        panel.add(new JScrollPane(corteTemplateArea), "h 500!, grow");
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveCorteListener(this))), "wrap");
        buttonPanel.add(corteTemplateLabel, "wrap 20");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadCorteListener(this))));
        panel.add(buttonPanel, "aligny top");
        new TemplateBinder(corteTemplateArea, corteTemplateLabel);
        return panel;
    }

    /**
     * Same layout. saveCfdiTemplate stores this area under "__729__", and downloadCfdiTemplate
     * pulls "TicketCfdi".
     */
    private JPanel createCfdiPanel() {
        cfdiTemplateArea = new JTextArea();
        cfdiTemplateArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        cfdiTemplateLabel = GuiUtils.createSimpleLabel();
        JPanel panel = new JPanel(new MigLayout("insets 5", "[650!] [fill,grow]"));
        panel.add(GuiUtils.createBoldLabel("Plantilla para la Factura Electrónica (utiliza Velocity Template Engine)"), "span, wrap");
        panel.add(new JScrollPane(cfdiTemplateArea), "h 500!, grow");
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveCfdiListener(this))), "wrap");
        buttonPanel.add(cfdiTemplateLabel, "wrap 20");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadPrintFormatActionB(this))));
        panel.add(buttonPanel, "aligny top");
        new TemplateBinder(cfdiTemplateArea, cfdiTemplateLabel);
        return panel;
    }

    /**
     * Same layout. saveComandaTemplate stores this area under "__719__", and
     * downloadComandaTemplate pulls "TicketComanda".
     */
    private JPanel createComandaPanel() {
        comandaTemplateArea = new JTextArea();
        comandaTemplateArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        comandaTemplateLabel = GuiUtils.createSimpleLabel();
        JPanel panel = new JPanel(new MigLayout("insets 5", "[650!] [fill,grow]"));
        panel.add(GuiUtils.createBoldLabel("Plantilla para Comanda (utiliza Velocity Template Engine)"), "span, wrap");
        panel.add(new JScrollPane(comandaTemplateArea), "h 500!, grow");
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveComandaListener(this))), "wrap");
        buttonPanel.add(comandaTemplateLabel, "wrap 20");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadPrintFormatActionC(this))));
        panel.add(buttonPanel, "aligny top");
        new TemplateBinder(comandaTemplateArea, comandaTemplateLabel);
        return panel;
    }

    /**
     * A null selection counts as "No habilitado". Any other source, for example "FronRest",
     * enables the start date and makes the error email editable. The email field uses setEditable
     * here, while loadConfiguration sets its enabled flag, so these are two separate properties of
     * that field.
     */
    private void updateImportFieldsState() {
        String source;
        source = (String) importSourceCombo.getSelectedItem();
        if (source == null) {
            source = "No habilitado";
        }
        importStartDatePicker.setEnabled(!source.equals("No habilitado"));
        errorEmailField.setEditable(!source.equals("No habilitado"));
    }

    /**
     * Customer and stamping provider follow any criterion other than "Sin Creacion", while wait
     * days follow only "Por Dia". For example, "Por Mes" enables the customer and provider but
     * disables wait days. Unlike the tax, line and drawer helpers, this one does not consult the
     * editable flag.
     */
    private void updateAutoCfdiFieldsState() {
        String criteria;
        criteria = (String) autoCfdiCriteriaCombo.getSelectedItem();
        if (criteria == null) {
            criteria = "Sin Creacion";
        }
        defaultCustomerCombo.setEnabled(!criteria.equals("Sin Creacion"));
        waitDaysField.setEnabled(criteria.equals("Por Dia"));
        stampingProviderCombo.setEnabled(!criteria.equals("Sin Creacion"));
    }

    /**
     * Works in two passes. First, every control takes the access's editable flag, and the
     * selection widgets are reset. Then, only when editable, each stored value is read, defaulted
     * where unset and pushed into the widgets, tables and template areas. When not editable, the
     * five tables are emptied while the other widgets keep their previous content, now disabled.
     */
    @Override
    protected void loadConfiguration() {
        boolean enabled;
        enabled = this.getAccess().isEditable();
        // general
        printTypeCombo.setEnabled(enabled);
        ticketActionCombo.setEnabled(enabled);
        addProductsCheck.setEnabled(enabled);
        disableInventoryOutCheck.setEnabled(enabled);
        enableInventoryCfdiCheck.setEnabled(enabled);
        disableVirtualMovesCheck.setEnabled(enabled);
        showStockCheck.setEnabled(enabled);
        showTotalCheck.setEnabled(enabled);
        removeLeadingZerosCheck.setEnabled(enabled);
        changeSellerCheck.setEnabled(enabled);
        deliveryDateCheck.setEnabled(enabled);
        observationsCheck.setEnabled(enabled);
        returnDaysField.setEnabled(enabled);
        returnDaysCombo.setEnabled(enabled);
        taxToggleCheck.setEnabled(enabled);
        // Called here so the dependent box follows the editable flag before any data arrives. It
        // runs again near the end, once the toggle holds its stored value.
        this.updateTaxToggleState();
        printOrdersCheck.setEnabled(enabled);
        singleLinePrintCheck.setEnabled(enabled);
        this.updateLineLengthState();
        openDrawerCheck.setEnabled(enabled);
        this.updateDrawerFieldsState();
        noTaxBreakdownCheck.setEnabled(enabled);
        importSourceCombo.setEnabled(enabled);
        importStartDatePicker.setEnabled(enabled);
        errorEmailField.setEnabled(enabled);
        autoCfdiCriteriaCombo.setEnabled(enabled);
        defaultCustomerCombo.setEnabled(enabled);
        waitDaysField.setEnabled(enabled);
        stampingProviderCombo.setEnabled(enabled);
        // print format
        ticketTemplateArea.setEnabled(enabled);
        cobroTemplateArea.setEnabled(enabled);
        corteTemplateArea.setEnabled(enabled);
        cfdiTemplateArea.setEnabled(enabled);
        comandaTemplateArea.setEnabled(enabled);
        // A non-editable JComboBox ignores setSelectedItem for a value it does not contain.
        // Clearing first means a missing or unknown stored action leaves no selection, which
        // saveConfiguration then rejects as required.
        ticketActionCombo.setSelectedIndex(-1);
        // Selecting index 0 fires the item listener only if a different item was selected. That is
        // why updateImportFieldsState is also called directly once the stored source has been
        // selected.
        importSourceCombo.setSelectedIndex(0);
        autoCfdiCriteriaCombo.setSelectedIndex(0);
        // Emptied on every load so that repeated loads do not append the customer list again.
        defaultCustomerCombo.removeAllItems();
        if (this.getAccess().isEditable()) {
            DataService dataService;
            JSONObject jsonFolios, jsonSeries;
            String printType, ticketAction, importSource, autoCfdiCriteria, ticketTemplate, cobroTemplate,
                    corteTemplate, cfdiTemplate, comandaTemplate;
            boolean addProducts, disableInventoryOut, enableInventoryCfdi, disableVirtualMoves, showStock, showTotal,
                    removeLeadingZeros, changeSeller, deliveryDate, observations, taxToggle, defaultNoTax, printOrders,
                    singleLinePrint, openDrawer, noTaxBreakdown;
            int returnDays, returnDaysCfg, t1On, t2On, pinConnector, lineLength, autoCfdiWaitDays, customerId,
                    stampingProviderId;
            List terminals, customers;
            List<SucursalDto> branches;
            List<AlmacenProductoDto> warehouses;
            JSONObject jsonAlmacenes, jsonConexiones;
            Date importStartDate;
            String importErrorEmail;
            dataService = this.getDataService();
            // Each setting lives under its own key, and saveConfiguration writes the same keys.
            // Renaming a key means changing it in both methods, and in the add, edit and delete
            // methods for the JSON ones.
            jsonFolios = dataService.getJson("__700__");
            jsonSeries = dataService.getJson("__717__");
            printType = StringUtils.trimToNull(dataService.getString("__716__"));
            ticketAction = StringUtils.trimToNull(dataService.getString("__701__"));
            addProducts = dataService.getBoolean("__704__");
            disableInventoryOut = dataService.getBoolean("__705__");
            enableInventoryCfdi = dataService.getBoolean("__711__");
            disableVirtualMoves = dataService.getBoolean("__710__");
            showStock = dataService.getBoolean("__703__");
            showTotal = dataService.getBoolean("__708__");
            removeLeadingZeros = dataService.getBoolean("__720__");
            changeSeller = dataService.getBoolean("__730__");
            deliveryDate = dataService.getBoolean("__733__");
            observations = dataService.getBoolean("__734__");
            returnDays = dataService.getInt("__715__");
            // Stored separately from the text-field value above; this one drives the 1-to-12
            // combo.
            returnDaysCfg = dataService.getInt("__702__");
            taxToggle = dataService.getBoolean("__735__");
            defaultNoTax = dataService.getBoolean("__736__");
            printOrders = dataService.getBoolean("__726__");
            singleLinePrint = dataService.getBoolean("__713__");
            lineLength = dataService.getInt("__714__");
            openDrawer = dataService.getBoolean("__712__");
            pinConnector = dataService.getInt("__722__");
            t1On = dataService.getInt("__723__");
            t2On = dataService.getInt("__724__");
            noTaxBreakdown = dataService.getBoolean("__709__");
            // Terminals come back sorted by branch alias, then by terminal name, which is the
            // order the terminal table shows.
            terminals = dataService.getCajas(null, Order.toList(Order.asc("s.alias"), Order.asc("e.nombre")), -1, -1);
            importSource = StringUtils.trimToNull(dataService.getString("__750__"));
            jsonAlmacenes = dataService.getJson("__707__");
            jsonConexiones = dataService.getJson("__751__");
            importStartDate = dataService.getDate("__752__");
            importErrorEmail = dataService.getString("__757__");
            autoCfdiCriteria = StringUtils.trimToNull(dataService.getString("__753__"));
            customerId = dataService.getInt("__755__");
            autoCfdiWaitDays = dataService.getInt("__754__");
            stampingProviderId = dataService.getInt("__756__");
            ticketTemplate = dataService.getString("__721__");
            cobroTemplate = dataService.getString("__718__");
            corteTemplate = dataService.getString("__725__");
            cfdiTemplate = dataService.getString("__729__");
            comandaTemplate = dataService.getString("__719__");
            // A 0 is treated as unset and shown as 3. The combo index is the value minus one, so 3
            // selects index 2, the item 3. A stored value must lie between 1 and 12 for that index
            // to exist.
            if (returnDaysCfg == 0) {
                returnDaysCfg = 3;
            }
            // The same literal fallbacks as the combos' first items. selecting them below lands on
            // index 0.
            if (importSource == null) {
                importSource = "No habilitado";
            }
            if (autoCfdiCriteria == null) {
                autoCfdiCriteria = "Sin Creacion";
            }
            // The branch list includes the "Tienda Matriz" entry prepended by loadBranches, so a
            // warehouse entry stored under that entry's id can still be matched.
            branches = this.loadBranches();
            warehouses = dataService.getAlmacenes(null, Order.toList(Order.asc("e.clave")), -1, -1);
            // Only persons flagged as clients whose rfc equals the fixed value in this filter are
            // offered, sorted by name.
            customers = dataService.getPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", Boolean.TRUE),
                    FilterFactory.eq("e.rfc", "XAXX010101000")), Order.toList(Order.asc("e.nombre")), -1, -1);
            printTypeCombo.setSelectedItem(printType);
            ticketActionCombo.setSelectedItem(ticketAction);
            addProductsCheck.setSelected(addProducts);
            disableInventoryOutCheck.setSelected(disableInventoryOut);
            enableInventoryCfdiCheck.setSelected(enableInventoryCfdi);
            disableVirtualMovesCheck.setSelected(disableVirtualMoves);
            showStockCheck.setSelected(showStock);
            showTotalCheck.setSelected(showTotal);
            removeLeadingZerosCheck.setSelected(removeLeadingZeros);
            changeSellerCheck.setSelected(changeSeller);
            deliveryDateCheck.setSelected(deliveryDate);
            observationsCheck.setSelected(observations);
            returnDaysField.setText(Integer.toString(returnDays));
            // Worked case: a stored 7 selects index 6, which holds the Integer 7.
            returnDaysCombo.setSelectedIndex(returnDaysCfg - 1);
            taxToggleCheck.setSelected(taxToggle);
            defaultNoTaxCheck.setSelected(defaultNoTax);
            printOrdersCheck.setSelected(printOrders);
            singleLinePrintCheck.setSelected(singleLinePrint);
            lineLengthField.setText(Integer.toString(lineLength));
            openDrawerCheck.setSelected(openDrawer);
            // A 0 maps to 2. Any other value is selected by Integer equality, so only 2 and 5 can
            // match; other values leave the previous selection in place.
            pinConnectorCombo.setSelectedItem(pinConnector == 0 ? 2 : pinConnector);
            t1OnField.setText(Integer.toString(t1On));
            t2OffField.setText(Integer.toString(t2On));
            noTaxBreakdownCheck.setSelected(noTaxBreakdown);
            importSourceCombo.setSelectedItem(importSource);
            // Called directly because setSelectedItem fires no SELECTED event when the stored
            // source equals the one already selected after the reset above.
            this.updateImportFieldsState();
            importStartDatePicker.setDate(importStartDate);
            errorEmailField.setText(importErrorEmail);
            autoCfdiCriteriaCombo.setSelectedItem(autoCfdiCriteria);
            this.updateAutoCfdiFieldsState();
            // Wraps each customer in a NamedObject and remembers the one whose id equals the
            // stored id. If none matches, null is selected, which clears the selection that the
            // first addItem set, and saveConfiguration then stores 0.
            NamedObject customerOption;
            customerOption = null;
            for (PersonaDto customer : (List<PersonaDto>) customers) {
                NamedObject option = new NamedObject(customer.getId(), customer.getNombre());
                if (customer.getId() == customerId) {
                    customerOption = option;
                }
                defaultCustomerCombo.addItem(option);
            }
            defaultCustomerCombo.setSelectedItem(customerOption);
            waitDaysField.setText(Integer.toString(autoCfdiWaitDays));
            // The stored id doubles as the index, e.g. 2 selects "Utilizar timbres del PAC".
            stampingProviderCombo.setSelectedIndex(stampingProviderId);
            folioTable.getPojoModel().setDataSource(new LocalListPojoDataSource(
                    ExtraJsonParser.parseFolios(jsonFolios)));
            terminalTable.getPojoModel().setDataSource(new LocalListPojoDataSource(terminals));
            serieTable.getPojoModel().setDataSource(new LocalListPojoDataSource(
                    ExtraJsonParser.parseSeries(jsonSeries)));
            // the stored JSON maps a branch id to a warehouse id
            List<AlmacenPredeterminadoSupport> warehousesSupport;
            warehousesSupport = new ArrayList<>();
            // For each entry, the key is parsed as the branch id and its value read as the
            // warehouse id; for example {"4": 12} yields branch 4 and warehouse 12. An entry whose
            // branch or warehouse is not in the loaded lists is left out of the table, but stays
            // in the stored JSON because this loop never writes it back.
            for (String key : jsonAlmacenes.keySet()) {
                int sucursalId, almacenId;
                SucursalDto sucursal;
                AlmacenProductoDto almacen;
                sucursalId = Integer.parseInt(key);
                almacenId = jsonAlmacenes.getInt(key);
                sucursal = branches.stream()
                        .filter(dto -> dto.getId() == sucursalId)
                        .findFirst()
                        .orElse(null);
                almacen = warehouses.stream()
                        .filter(dto -> dto.getId() == almacenId)
                        .findFirst()
                        .orElse(null);
                if (sucursal != null && almacen != null) {
                    AlmacenPredeterminadoSupport support;
                    support = new AlmacenPredeterminadoSupport();
                    support.setSucursalId(sucursal.getId());
                    support.setSucursal(sucursal.getAlias());
                    support.setAlmacenId(almacen.getId());
                    // Same "clave - descripcion" text that addDefaultWarehouse and
                    // editDefaultWarehouse build, so loaded and edited rows look alike.
                    support.setAlmacen(almacen.getClave() + " - " + almacen.getDescripcion());
                    warehousesSupport.add(support);
                }
            }
            defaultWarehouseTable.getPojoModel().setDataSource(new LocalListPojoDataSource(warehousesSupport));
            connectionTable.getPojoModel().setDataSource(new LocalListPojoDataSource(
                    ExtraJsonParser.parseConexiones(jsonConexiones)));
            ticketTemplateArea.setText(ticketTemplate);
            cobroTemplateArea.setText(cobroTemplate);
            corteTemplateArea.setText(corteTemplate);
            cfdiTemplateArea.setText(cfdiTemplate);
            comandaTemplateArea.setText(comandaTemplate);
            // The second run of the three helpers, now that the checkboxes hold their stored
            // values, so each dependent control reflects the loaded data.
            this.updateTaxToggleState();
            this.updateLineLengthState();
            this.updateDrawerFieldsState();
        } else {
            // Without edit access, nothing is read. The tables get empty lists so no earlier rows
            // stay visible.
            folioTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
            terminalTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
            serieTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
            defaultWarehouseTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
            connectionTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
        }
    }

    /**
     * Reads and checks every widget before the first save call. A failed check throws a
     * RuntimeException with a Spanish message, and at that point nothing has been written. Only
     * after all checks pass does it write each key in turn and show a confirmation dialog.
     */
    final void saveConfiguration() {
        String printType, ticketAction, importSource, autoCfdiCriteria;
        int returnDays, returnDaysCfg, pinConnector, t1On, t2On, lineLength, autoCfdiWaitDays, stampingProviderId;
        NamedObject customer, stampingProvider;
        printType = (String) printTypeCombo.getSelectedItem();
        // Both combo values are required. ticketActionCombo is left empty by loadConfiguration
        // whenever the stored value was missing or unknown.
        if (printType == null) {
            throw new RuntimeException("el tipo de impresión para el CFDI es requerido");
        }
        ticketAction = (String) ticketActionCombo.getSelectedItem();
        if (ticketAction == null) {
            throw new RuntimeException("La acción predeterminada es requerida");
        }
        // A blank field saves 0. Non-numeric text makes Integer.parseInt throw
        // NumberFormatException here, still before any save.
        returnDays = 0;
        if (StringUtils.trimToNull(returnDaysField.getText()) != null) {
            returnDays = Integer.parseInt(returnDaysField.getText().trim());
        }
        // The combo always holds Numbers, so a selection converts directly to its int value.
        returnDaysCfg = ((Number) returnDaysCombo.getSelectedItem()).intValue();
        lineLength = CurrencyUtils.parseInt(lineLengthField.getText());
        // The length is required only while single-line printing is on. For example, 0 with the
        // box checked is rejected, while 0 with it cleared is saved unchanged.
        if (singleLinePrintCheck.isSelected() && lineLength <= 0) {
            throw new RuntimeException("El valor del tamaño de la línea debe ser mayor que cero cuando imprimir en una sola línea corrida esta activado");
        }
        // Falls back to 2 when nothing is selected, matching the 0-to-2 mapping in
        // loadConfiguration.
        pinConnector = 2;
        if (pinConnectorCombo.getSelectedItem() != null) {
            pinConnector = ((Number) pinConnectorCombo.getSelectedItem()).intValue();
        }
        t1On = CurrencyUtils.parseInt(t1OnField.getText());
        // Both timing values must lie from 0 to 255 inclusive. For example, 255 passes, 256 or -1
        // throws, and 0 passes.
        if (t1On < 0 || t1On > 255) {
            throw new RuntimeException("El valor T1 ON para abrir el cajón del dinero debe estar entre 0 y 255");
        }
        t2On = CurrencyUtils.parseInt(t2OffField.getText());
        if (t2On < 0 || t2On > 255) {
            throw new RuntimeException("El valor T2 OFF para abrir el cajón del dinero debe estar entre 0 y 255");
        }
        // A null selection is saved as the literal fallback, so loadConfiguration will find a
        // matching item on the next load.
        importSource = (String) importSourceCombo.getSelectedItem();
        if (importSource == null) {
            importSource = "No habilitado";
        }
        autoCfdiCriteria = (String) autoCfdiCriteriaCombo.getSelectedItem();
        if (autoCfdiCriteria == null) {
            autoCfdiCriteria = "Sin Creacion";
        }
        // This may be null when no customer matched or none exists; it is saved as 0 further down.
        customer = (NamedObject) defaultCustomerCombo.getSelectedItem();
        autoCfdiWaitDays = 0;
        // Same blank-means-zero rule as the return days field, with the same parse failure on
        // non-numeric text.
        if (StringUtils.trimToNull(waitDaysField.getText()) != null) {
            autoCfdiWaitDays = Integer.parseInt(waitDaysField.getText().trim());
        }
        // The selected NamedObject's id is stored, not its index. Since the ids equal the indices,
        // loadConfiguration's index-based selection reads it back correctly.
        stampingProviderId = 0;
        stampingProvider = (NamedObject) stampingProviderCombo.getSelectedItem();
        if (stampingProvider != null) {
            stampingProviderId = stampingProvider.getId();
        }
        // 1o - Configurations
        CrudFacade crudFacade;
        crudFacade = this.getCrudFacade();
        // From here on the keys mirror loadConfiguration one for one. Each save is a separate
        // facade call with a String, boolean, int or Date value.
        crudFacade.save("__716__", printType);
        crudFacade.save("__701__", ticketAction);
        crudFacade.save("__704__", addProductsCheck.isSelected());
        crudFacade.save("__705__", disableInventoryOutCheck.isSelected());
        crudFacade.save("__711__", enableInventoryCfdiCheck.isSelected());
        crudFacade.save("__710__", disableVirtualMovesCheck.isSelected());
        crudFacade.save("__703__", showStockCheck.isSelected());
        crudFacade.save("__708__", showTotalCheck.isSelected());
        crudFacade.save("__720__", removeLeadingZerosCheck.isSelected());
        crudFacade.save("__730__", changeSellerCheck.isSelected());
        crudFacade.save("__733__", deliveryDateCheck.isSelected());
        crudFacade.save("__734__", observationsCheck.isSelected());
        crudFacade.save("__715__", returnDays);
        crudFacade.save("__702__", returnDaysCfg);
        crudFacade.save("__735__", taxToggleCheck.isSelected());
        crudFacade.save("__736__", defaultNoTaxCheck.isSelected());
        crudFacade.save("__726__", printOrdersCheck.isSelected());
        crudFacade.save("__713__", singleLinePrintCheck.isSelected());
        crudFacade.save("__714__", lineLength);
        crudFacade.save("__712__", openDrawerCheck.isSelected());
        crudFacade.save("__722__", pinConnector);
        crudFacade.save("__723__", t1On);
        crudFacade.save("__724__", t2On);
        crudFacade.save("__709__", noTaxBreakdownCheck.isSelected());
        crudFacade.save("__750__", importSource);
        // The picker's date may be null when none was chosen; it is passed through unchanged.
        crudFacade.save("__752__", importStartDatePicker.getDate());
        // JTextField.getText returns an empty string rather than null for an empty field, so trim
        // is always callable here.
        crudFacade.save("__757__", errorEmailField.getText().trim());
        crudFacade.save("__753__", autoCfdiCriteria);
        crudFacade.save("__754__", autoCfdiWaitDays);
        crudFacade.save("__755__", (customer != null ? customer.getId() : 0));
        crudFacade.save("__756__", stampingProviderId);
        // Shown only after every save call above has returned without throwing.
        JOptionPane.showMessageDialog(this.getParentWindow(), "Las configuraciones han sido guardadas", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Stores the area's text as is, with no check and no confirmation dialog, under the key that
     * loadConfiguration reads back into the ticket area.
     */
    final void saveTicketTemplate() {
        this.getCrudFacade().save("__721__", this.ticketTemplateArea.getText());
    }

    /**
     * Replaces both the ticket area and its stored value with the "TicketVenta" template,
     * discarding any unsaved edits.
     */
    final void downloadTicketTemplate() {
        this.downloadTemplate("TicketVenta", "__721__", ticketTemplateArea);
    }

    /**
     * Stores the payment template area's raw text under "__718__".
     */
    final void saveCobroTemplate() {
        this.getCrudFacade().save("__718__", this.cobroTemplateArea.getText());
    }

    final void downloadCobroTemplate() {
        this.downloadTemplate("TicketCobro", "__718__", cobroTemplateArea);
    }

    /**
     * Stores the cash-cut template area's raw text under "__725__".
     */
    final void saveCorteTemplate() {
        this.getCrudFacade().save("__725__", this.corteTemplateArea.getText());
    }

    final void downloadCorteTemplate() {
        this.downloadTemplate("TicketCorte", "__725__", corteTemplateArea);
    }

    /**
     * Stores the CFDI template area's raw text under "__729__".
     */
    final void saveCfdiTemplate() {
        this.getCrudFacade().save("__729__", this.cfdiTemplateArea.getText());
    }

    final void downloadCfdiTemplate() {
        this.downloadTemplate("TicketCfdi", "__729__", cfdiTemplateArea);
    }

    /**
     * Stores the comanda template area's raw text under "__719__".
     */
    final void saveComandaTemplate() {
        this.getCrudFacade().save("__719__", this.comandaTemplateArea.getText());
    }

    final void downloadComandaTemplate() {
        this.downloadTemplate("TicketComanda", "__719__", comandaTemplateArea);
    }

    /**
     * Fetches the named template through CfdiServices, shows it in the area and saves it at once
     * under the given key. The stored template therefore changes without pressing save, and
     * unsaved edits in the area are lost. The info dialog appears only after the fetch and the
     * save both return.
     */
    private void downloadTemplate(String templateName, String templateKey, JTextArea textArea) {
        String template;
        template = this.getService(CfdiServices.class).fetchTemplate(templateName);
        textArea.setText(template);
        this.getCrudFacade().save(templateKey, template);
        JOptionPane.showMessageDialog(this.getParentWindow(), "Plantilla descargada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Prepends a new SucursalDto with alias "Tienda Matriz" at index 0, so it appears first in
     * every branch selector. Its id is whatever SucursalDto's constructor leaves. The list
     * returned by getSucursales must accept add(0, ...), and each call builds a fresh entry.
     */
    private List<SucursalDto> loadBranches() {
        List<SucursalDto> branches;
        branches = this.getDataService().getSucursales(null, Order.toList(Order.asc("e.alias")), -1, -1);
        SucursalDto matrix = new SucursalDto();
        matrix.setAlias("Tienda Matriz");
        branches.add(0, matrix);
        return branches;
    }

    /**
     * Lets the user pick a branch, rejects it if its id already has a folio entry, then opens
     * FolioDialog with null for a new config. On confirm, the branch id and alias are stamped on
     * the result, which is written as a short-keyed JSON entry. The whole object is saved and the
     * row inserted. Cancelling either dialog changes nothing.
     */
    final void addFolio() {
        List<SucursalDto> branches;
        PojoTable branchTable;
        SelectionDialog<SucursalDto> selectionDialog;
        branches = this.loadBranches();
        branchTable = new PojoTable(SucursalDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("alias", "Tienda")
                },
                false,
                true);
        branchTable.setSortingType(PojoTable.SORTING_DISABLED);
        branchTable.getPojoModel().setDataSource(new LocalListPojoDataSource(branches));
        selectionDialog = new SelectionDialog<>(this.getParentWindow(), branchTable);
        selectionDialog.setTitle("Selector de Tienda");
        selectionDialog.setHeaderText("Configurar Folio");
        selectionDialog.setMessageText("Seleccione la tienda");
        selectionDialog.buildDialog();
        selectionDialog.setSize(300, 400);
        if (selectionDialog.showDialog()) {
            SucursalDto branch;
            JSONObject jsonFolios;
            branch = selectionDialog.getSelectedItem();
            jsonFolios = this.getDataService().getJson("__700__");
            // The check runs against freshly read JSON, with the branch id as a string key; for
            // example, branch 7 is looked up as "7".
            if (jsonFolios.has(Integer.toString(branch.getId()))) {
                throw new RuntimeException("La tienda ya fué agregada a la configuración del folio, modifíquela en lugar de agregar");
            }
            FolioDialog dialog;
            dialog = new FolioDialog(this.getParentWindow());
            dialog.setHeaderText(branch.getAlias());
            if (dialog.open(null)) {
                FolioConfig fc;
                JSONObject jsonFolio;
                fc = dialog.getFolioConfig();
                fc.setId(branch.getId());
                fc.setTienda(branch.getAlias());
                // These short keys must stay identical to the ones editFolio writes, so both paths
                // store entries in the same shape.
                jsonFolio = new JSONObject();
                jsonFolio.put("t", fc.getTienda());
                jsonFolio.put("f", fc.getFijo());
                jsonFolio.put("fss", fc.isFijoSep());
                jsonFolio.put("ca4", fc.isAnioCuatro());
                jsonFolio.put("ca2", fc.isAnioDos());
                jsonFolio.put("cass", fc.isAnioSep());
                jsonFolio.put("cm", fc.isMes());
                jsonFolio.put("cmss", fc.isMesSep());
                jsonFolio.put("p", fc.getPosiciones());
                // put replaces an existing entry or adds a new one for this branch id. Saving the
                // whole object keeps every other branch's folio entry as stored.
                jsonFolios.put(Integer.toString(fc.getId()), jsonFolio);
                this.getCrudFacade().save("__700__", jsonFolios);
                // The row is inserted only after the save call returns.
                this.folioTable.getPojoModel().insertPojo(fc);
            }
        }
    }

    /**
     * Opens FolioDialog on the selected row's config. On confirm, it rebuilds that branch's entry
     * from the dialog's result, keeping the store name from the selected row, and saves the whole
     * object keyed by the selected folio's id.
     */
    final void editFolio() {
        FolioConfig folio;
        FolioDialog dialog;
        folio = (FolioConfig) this.folioTable.getSelectedPojo();
        dialog = new FolioDialog(this.getParentWindow());
        dialog.setHeaderText(folio.getTienda());
        if (dialog.open(folio)) {
            JSONObject jsonFolios;
            FolioConfig fc;
            JSONObject jsonFolio;
            jsonFolios = this.getDataService().getJson("__700__");
            fc = dialog.getFolioConfig();
            jsonFolio = new JSONObject();
            jsonFolio.put("t", folio.getTienda());
            jsonFolio.put("f", fc.getFijo());
            jsonFolio.put("fss", fc.isFijoSep());
            jsonFolio.put("ca4", fc.isAnioCuatro());
            jsonFolio.put("ca2", fc.isAnioDos());
            jsonFolio.put("cass", fc.isAnioSep());
            jsonFolio.put("cm", fc.isMes());
            jsonFolio.put("cmss", fc.isMesSep());
            jsonFolio.put("p", fc.getPosiciones());
            jsonFolios.put(Integer.toString(folio.getId()), jsonFolio);
            this.getCrudFacade().save("__700__", jsonFolios);
            this.folioTable.getPojoModel().updatePojo(folio);
        }
    }

    /**
     * JOptionPane.OK_OPTION and YES_OPTION are both 0, so pressing OK passes this check, while
     * Cancel or closing the dialog returns. The entry keyed by the selected folio's id is then
     * removed, the object saved and the row deleted.
     */
    final void deleteFolio() {
        FolioConfig folio;
        JSONObject jsonFolios;
        if (JOptionPane.showConfirmDialog(this.getParentWindow(), "¿Desea eliminar la configuración seleccionada?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        folio = (FolioConfig) this.folioTable.getSelectedPojo();
        jsonFolios = this.getDataService().getJson("__700__");
        jsonFolios.remove(Integer.toString(folio.getId()));
        this.getCrudFacade().save("__700__", jsonFolios);
        this.folioTable.getPojoModel().deletePojo(folio);
    }

    /**
     * Gives TerminalDialog the CRUD facade, the branch list and every existing terminal sorted by
     * name. On confirm, the id reported by the dialog is used to re-read the full CajaDto, which
     * becomes the new row.
     */
    final void addTerminal() {
        List<SucursalDto> branches;
        List cajas;
        TerminalDialog dialog;
        branches = this.loadBranches();
        cajas = this.getDataService().getCajas(null, Order.toList(Order.asc("e.nombre")), -1, -1);
        dialog = new TerminalDialog(this.getParentWindow(), this.getCrudFacade(), branches, cajas);
        dialog.setHeaderText("Agregar Terminal");
        if (dialog.open(null)) {
            int id;
            CajaDto terminal;
            id = dialog.getCajaId();
            terminal = this.getDataService().getCaja(
                    FilterFactory.toList(
                            FilterFactory.eq("e.id", id)));
            this.terminalTable.getPojoModel().insertPojo(terminal);
        }
    }

    /**
     * Passes every terminal except the selected one, filtered out with not_eq on its id, so the
     * dialog's list of other terminals never contains the one being edited.
     */
    final void editTerminal() {
        CajaDto selected;
        List<SucursalDto> branches;
        List cajas;
        TerminalDialog dialog;
        selected = (CajaDto) this.terminalTable.getSelectedPojo();
        branches = this.loadBranches();
        cajas = this.getDataService().getCajas(Arrays.asList(FilterFactory.not_eq("e.id", selected.getId())),
                Order.toList(Order.asc("e.nombre")), -1, -1);
        dialog = new TerminalDialog(this.getParentWindow(), this.getCrudFacade(), branches, cajas);
        dialog.setHeaderText("Modificar Terminal");
        if (dialog.open(selected)) {
            CajaDto terminal;
            terminal = this.getDataService().getCaja(
                    FilterFactory.toList(
                            FilterFactory.eq("e.id", selected.getId())));
            // The row is replaced with the data service's current copy, read by the selected
            // terminal's id.
            this.terminalTable.getPojoModel().updatePojo(terminal);
        }
    }

    /**
     * No JSON is involved for terminals: the selected id goes to the facade's closeCajaById, and
     * then the row is removed. Confirmation follows the same OK-equals-YES rule as deleteFolio.
     */
    final void deleteTerminal() {
        CajaDto caja;
        if (JOptionPane.showConfirmDialog(this.getParentWindow(), "¿Desea eliminar la terminal seleccionada?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        caja = (CajaDto) this.terminalTable.getSelectedPojo();
        this.getCrudFacade().closeCajaById(caja.getId());
        this.terminalTable.getPojoModel().deletePojo(caja);
    }

    /**
     * Mirrors addFolio: same branch picker and same duplicate check, but against "__717__". The
     * SerieConfig is built here from FolioConfigDialog's three series getters and stored under
     * keys "t", "c", "p" and "cc".
     */
    final void addSerie() {
        List<SucursalDto> branches;
        PojoTable branchTable;
        SelectionDialog<SucursalDto> selectionDialog;
        branches = this.loadBranches();
        branchTable = new PojoTable(SucursalDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("alias", "Tienda")
                },
                false,
                true);
        branchTable.setSortingType(PojoTable.SORTING_DISABLED);
        branchTable.getPojoModel().setDataSource(new LocalListPojoDataSource(branches));
        selectionDialog = new SelectionDialog<>(this.getParentWindow(), branchTable);
        selectionDialog.setTitle("Selector de Tienda");
        selectionDialog.setHeaderText("Configurar Serie");
        selectionDialog.setMessageText("Seleccione la tienda");
        selectionDialog.buildDialog();
        selectionDialog.setSize(300, 400);
        if (selectionDialog.showDialog()) {
            SucursalDto branch;
            JSONObject jsonSeries;
            branch = selectionDialog.getSelectedItem();
            jsonSeries = this.getDataService().getJson("__717__");
            if (jsonSeries.has(Integer.toString(branch.getId()))) {
                throw new RuntimeException("La tienda ya fué agregada a la configuración de serie, modifíquela en lugar de agregar");
            }
            FolioConfigDialog dialog;
            dialog = new FolioConfigDialog(this.getParentWindow());
            dialog.setHeaderText(branch.getAlias());
            if (dialog.open(null)) {
                SerieConfig ser;
                JSONObject jsonSerie;
                ser = new SerieConfig();
                ser.setId(branch.getId());
                ser.setTienda(branch.getAlias());
                ser.setSerieClientesContado(dialog.getSerieClientesContado());
                ser.setSeriePublicoContado(dialog.getSeriePublicoContado());
                ser.setSerieClientesCredito(dialog.getSerieClientesCredito());
                jsonSerie = new JSONObject();
                jsonSerie.put("t", ser.getTienda());
                jsonSerie.put("c", ser.getSerieClientesContado());
                jsonSerie.put("p", ser.getSeriePublicoContado());
                jsonSerie.put("cc", ser.getSerieClientesCredito());
                jsonSeries.put(Integer.toString(ser.getId()), jsonSerie);
                this.getCrudFacade().save("__717__", jsonSeries);
                this.serieTable.getPojoModel().insertPojo(ser);
            }
        }
    }

    /**
     * Copies the dialog's three series values into the selected SerieConfig itself, so the
     * updatePojo call further down refreshes a row that already holds the new values. The JSON
     * entry is rebuilt with the same four keys that addSerie uses.
     */
    final void editSerie() {
        SerieConfig serie;
        FolioConfigDialog dialog;
        serie = (SerieConfig) this.serieTable.getSelectedPojo();
        dialog = new FolioConfigDialog(this.getParentWindow());
        dialog.setHeaderText(serie.getTienda());
        if (dialog.open(serie)) {
            JSONObject jsonSeries;
            JSONObject jsonSerie;
            jsonSeries = this.getDataService().getJson("__717__");
            serie.setSerieClientesContado(dialog.getSerieClientesContado());
            serie.setSeriePublicoContado(dialog.getSeriePublicoContado());
            serie.setSerieClientesCredito(dialog.getSerieClientesCredito());
            jsonSerie = new JSONObject();
            jsonSerie.put("t", serie.getTienda());
            jsonSerie.put("c", serie.getSerieClientesContado());
            jsonSerie.put("p", serie.getSeriePublicoContado());
            jsonSerie.put("cc", serie.getSerieClientesCredito());
            jsonSeries.put(Integer.toString(serie.getId()), jsonSerie);
            this.getCrudFacade().save("__717__", jsonSeries);
            this.serieTable.getPojoModel().updatePojo(serie);
        }
    }

    /**
     * Same confirm-then-remove sequence as deleteFolio, applied to the serie's id under "__717__".
     */
    final void deleteSerie() {
        SerieConfig serie;
        JSONObject jsonSeries;
        if (JOptionPane.showConfirmDialog(this.getParentWindow(), "¿Desea eliminar la configuración seleccionada?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        serie = (SerieConfig) this.serieTable.getSelectedPojo();
        jsonSeries = this.getDataService().getJson("__717__");
        jsonSeries.remove(Integer.toString(serie.getId()));
        this.getCrudFacade().save("__717__", jsonSeries);
        this.serieTable.getPojoModel().deletePojo(serie);
    }

    /**
     * Uses two selections in a row, first a branch and then a warehouse. Unlike folios, the JSON
     * value is just the warehouse id. For example, choosing warehouse 9 for branch 3 stores "3":
     * 9, and the row text is built in the same "clave - descripcion" form as in loadConfiguration.
     */
    final void addDefaultWarehouse() {
        List<SucursalDto> branches;
        PojoTable branchTable;
        SelectionDialog<SucursalDto> selectionDialog;
        branches = this.loadBranches();
        branchTable = new PojoTable(SucursalDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("alias", "Tienda")
                },
                false,
                true);
        branchTable.setSortingType(PojoTable.SORTING_DISABLED);
        branchTable.getPojoModel().setDataSource(new LocalListPojoDataSource(branches));
        selectionDialog = new SelectionDialog<>(this.getParentWindow(), branchTable);
        selectionDialog.setTitle("Selector de Tienda");
        selectionDialog.setHeaderText("Configurar Almacén Predeterminado");
        selectionDialog.setMessageText("Seleccione la tienda");
        selectionDialog.buildDialog();
        selectionDialog.setSize(300, 400);
        if (selectionDialog.showDialog()) {
            SucursalDto branch;
            JSONObject jsonAlmacenes;
            branch = selectionDialog.getSelectedItem();
            jsonAlmacenes = this.getDataService().getJson("__707__");
            if (jsonAlmacenes.has(Integer.toString(branch.getId()))) {
                throw new RuntimeException("La tienda ya fué configurada con el almacén predeterminado para ventas, modifíquela en lugar de agregar");
            }
            List<AlmacenProductoDto> almacenes;
            PojoTable almacenTable;
            SelectionDialog<AlmacenProductoDto> almacenDialog;
            // Warehouses are loaded only after the branch passes the duplicate check, sorted by
            // clave.
            almacenes = this.getDataService().getAlmacenes(null, Order.toList(Order.asc("e.clave")), -1, -1);
            almacenTable = new PojoTable(AlmacenProductoDto.class,
                    new PojoColumn[]{
                            new DefaultPojoColumn("clave", "Clave"),
                            new DefaultPojoColumn("descripcion", "Descripción")
                    },
                    false,
                    true);
            almacenTable.setSortingType(PojoTable.SORTING_DISABLED);
            almacenTable.getPojoModel().setDataSource(new LocalListPojoDataSource(almacenes));
            almacenDialog = new SelectionDialog<>(this.getParentWindow(), almacenTable);
            almacenDialog.setTitle("Selector de Almacén");
            almacenDialog.setHeaderText("Configurar Almacén Predeterminado");
            almacenDialog.setMessageText("Seleccione el almacén");
            almacenDialog.buildDialog();
            almacenDialog.setSize(300, 400);
            if (almacenDialog.showDialog()) {
                AlmacenProductoDto almacen;
                AlmacenPredeterminadoSupport support;
                almacen = almacenDialog.getSelectedItem();
                jsonAlmacenes.put(Integer.toString(branch.getId()), almacen.getId());
                this.getCrudFacade().save("__707__", jsonAlmacenes);
                support = new AlmacenPredeterminadoSupport();
                support.setSucursalId(branch.getId());
                support.setSucursal(branch.getAlias());
                support.setAlmacenId(almacen.getId());
                support.setAlmacen(almacen.getClave() + " - " + almacen.getDescripcion());
                this.defaultWarehouseTable.getPojoModel().insertPojo(support);
            }
        }
    }

    /**
     * Picks a new warehouse for the selected branch. Choosing the warehouse it already has returns
     * early without saving. Otherwise the branch's entry is overwritten, and the selected row
     * object is updated in place and refreshed.
     */
    final void editDefaultWarehouse() {
        AlmacenPredeterminadoSupport selected;
        List<AlmacenProductoDto> almacenes;
        PojoTable almacenTable;
        SelectionDialog<AlmacenProductoDto> almacenDialog;
        selected = (AlmacenPredeterminadoSupport) this.defaultWarehouseTable.getSelectedPojo();
        almacenes = this.getDataService().getAlmacenes(null, Order.toList(Order.asc("e.clave")), -1, -1);
        almacenTable = new PojoTable(AlmacenProductoDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave"),
                        new DefaultPojoColumn("descripcion", "Descripción")
                },
                false,
                true);
        almacenTable.setSortingType(PojoTable.SORTING_DISABLED);
        almacenTable.getPojoModel().setDataSource(new LocalListPojoDataSource(almacenes));
        almacenDialog = new SelectionDialog<>(this.getParentWindow(), almacenTable);
        almacenDialog.setTitle("Selector de Almacén");
        almacenDialog.setHeaderText("Configurar Almacén Predeterminado");
        almacenDialog.setMessageText("Seleccione el almacén");
        almacenDialog.buildDialog();
        almacenDialog.setSize(300, 400);
        if (almacenDialog.showDialog()) {
            AlmacenProductoDto almacen;
            JSONObject jsonAlmacenes;
            almacen = almacenDialog.getSelectedItem();
            if (selected.getAlmacenId() == almacen.getId()) {
                return;
            }
            jsonAlmacenes = this.getDataService().getJson("__707__");
            jsonAlmacenes.put(Integer.toString(selected.getSucursalId()), almacen.getId());
            this.getCrudFacade().save("__707__", jsonAlmacenes);
            selected.setAlmacenId(almacen.getId());
            selected.setAlmacen(almacen.getClave() + " - " + almacen.getDescripcion());
            this.defaultWarehouseTable.getPojoModel().updatePojo(selected);
        }
    }

    /**
     * Removes the entry keyed by the selected row's branch id, saves the object and deletes the
     * row, after the same OK-equals-YES confirmation used elsewhere.
     */
    final void deleteDefaultWarehouse() {
        AlmacenPredeterminadoSupport selected;
        JSONObject jsonAlmacenes;
        if (JOptionPane.showConfirmDialog(this.getParentWindow(), "¿Desea eliminar el almacén predeterminado configurado?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        selected = (AlmacenPredeterminadoSupport) this.defaultWarehouseTable.getSelectedPojo();
        jsonAlmacenes = this.getDataService().getJson("__707__");
        jsonAlmacenes.remove(Integer.toString(selected.getSucursalId()));
        this.getCrudFacade().save("__707__", jsonAlmacenes);
        this.defaultWarehouseTable.getPojoModel().deletePojo(selected);
    }

    /**
     * Same branch-picker flow as addFolio, checked against "__751__". ConnectionDialog.openNew
     * gathers the connection fields, which are copied into a VentaConexionSupport and a JSON
     * entry, saved whole and inserted as a row.
     */
    final void addConnection() {
        List<SucursalDto> branches;
        PojoTable branchTable;
        SelectionDialog<SucursalDto> selectionDialog;
        branches = this.loadBranches();
        branchTable = new PojoTable(SucursalDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("alias", "Tienda")
                },
                false,
                true);
        branchTable.setSortingType(PojoTable.SORTING_DISABLED);
        branchTable.getPojoModel().setDataSource(new LocalListPojoDataSource(branches));
        selectionDialog = new SelectionDialog<>(this.getParentWindow(), branchTable);
        selectionDialog.setTitle("Selector de Tienda");
        selectionDialog.setHeaderText("Configurar Folio");
        selectionDialog.setMessageText("Seleccione la tienda");
        selectionDialog.buildDialog();
        selectionDialog.setSize(300, 400);
        if (selectionDialog.showDialog()) {
            SucursalDto branch;
            JSONObject jsonConnections;
            branch = selectionDialog.getSelectedItem();
            jsonConnections = this.getDataService().getJson("__751__");
            if (jsonConnections.has(Integer.toString(branch.getId()))) {
                throw new RuntimeException("La tienda ya tiene registrada su conexión, modifíquela en lugar de agregar");
            }
            ConnectionDialog dialog;
            dialog = new ConnectionDialog(this.getParentWindow(), this.getDataService());
            dialog.setHeaderText(branch.getAlias());
            if (dialog.openNew()) {
                VentaConexionSupport con;
                JSONObject jsonCon;
                con = new VentaConexionSupport();
                con.setId(branch.getId());
                con.setTienda(branch.getAlias());
                con.setServidor(dialog.getServidor());
                con.setInstancia(dialog.getInstancia());
                con.setPuerto(dialog.getPuerto());
                con.setBase(dialog.getBase());
                con.setUsuario(dialog.getUsuario());
                con.setClave(dialog.getClave());
                // These JSON field names must stay identical to the ones editConnection writes for
                // the same entry.
                jsonCon = new JSONObject();
                jsonCon.put("tienda", con.getTienda());
                jsonCon.put("servidor", con.getServidor());
                jsonCon.put("instancia", con.getInstancia());
                jsonCon.put("puerto", con.getPuerto());
                jsonCon.put("base", con.getBase());
                jsonCon.put("usuari", con.getUsuario());
                jsonCon.put("clave", con.getClave());
                jsonConnections.put(Integer.toString(con.getId()), jsonCon);
                this.getCrudFacade().save("__751__", jsonConnections);
                this.connectionTable.getPojoModel().insertPojo(con);
            }
        }
    }

    /**
     * Copies the dialog's values into the selected VentaConexionSupport in place, rebuilds its
     * JSON entry with the same names addConnection uses, saves the whole object and refreshes the
     * row.
     */
    final void editConnection() {
        VentaConexionSupport con;
        ConnectionDialog dialog;
        con = (VentaConexionSupport) this.connectionTable.getSelectedPojo();
        dialog = new ConnectionDialog(this.getParentWindow(), this.getDataService());
        dialog.setHeaderText(con.getTienda());
        if (dialog.open(con)) {
            JSONObject jsonConnections;
            JSONObject jsonCon;
            jsonConnections = this.getDataService().getJson("__751__");
            con.setServidor(dialog.getServidor());
            con.setInstancia(dialog.getInstancia());
            con.setPuerto(dialog.getPuerto());
            con.setBase(dialog.getBase());
            con.setUsuario(dialog.getUsuario());
            con.setClave(dialog.getClave());
            jsonCon = new JSONObject();
            jsonCon.put("tienda", con.getTienda());
            jsonCon.put("servidor", con.getServidor());
            jsonCon.put("instancia", con.getInstancia());
            jsonCon.put("puerto", con.getPuerto());
            jsonCon.put("base", con.getBase());
            jsonCon.put("usuari", con.getUsuario());
            jsonCon.put("clave", con.getClave());
            jsonConnections.put(Integer.toString(con.getId()), jsonCon);
            this.getCrudFacade().save("__751__", jsonConnections);
            this.connectionTable.getPojoModel().updatePojo(con);
        }
    }

    /**
     * Removes the entry keyed by the selected connection's id, saves the object, then deletes the
     * row. It proceeds only when the confirmation returns OK, which equals YES_OPTION.
     */
    final void deleteConnection() {
        VentaConexionSupport con;
        JSONObject jsonConnecitons;
        if (JOptionPane.showConfirmDialog(this.getParentWindow(), "¿Desea eliminar la conexión seleccionada?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        con = (VentaConexionSupport) this.connectionTable.getSelectedPojo();
        jsonConnecitons = this.getDataService().getJson("__751__");
        jsonConnecitons.remove(Integer.toString(con.getId()));
        this.getCrudFacade().save("__751__", jsonConnecitons);
        this.connectionTable.getPojoModel().deletePojo(con);
    }
}
