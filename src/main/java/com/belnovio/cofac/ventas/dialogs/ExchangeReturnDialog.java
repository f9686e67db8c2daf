/*
 * Swing dialog that records an exchange or return against an existing sale ticket. The user types
 * a ticket folio, and the sale plus its still-returnable product lines are loaded into a table of
 * DevolverFila rows. Quantities to return are then set per row by typed amounts, whole-sale
 * shortcuts, one-unit steps or a manual dialog. Each row splits its return into a delivered part
 * (real) and a pending-delivery part (virtual), and each of these edit methods ends by re-running
 * recalculateTotals. searchSale must succeed first, since it fills venta, devoluciones and the
 * table and enables the other inputs. onConfirm checks expiry dates, builds DevolverSupport
 * entries, asks for confirmation and saves, keeping the new id for getDevolucionId.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.DevolverFila;
import com.belnovio.cofac.dto.empresa.ventas.support.DevolverSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaPorDevolverSupport;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.PlaceholderTextField;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Form state lives in fields shared by the edit methods: venta and devoluciones are set by
 * searchSale, the table rows carry the per-product return amounts, and idDevolucion changes only
 * when onConfirm runs a save.
 */
public class ExchangeReturnDialog extends FormDialog {

    /**
     * Every read in this dialog goes through this object: the sale lookup, prior returns,
     * returnable products and expiry dates.
     */
    CatalogoDao ventaService;
    /**
     * Used only by onConfirm, to persist the return.
     */
    RecordService devolucionService;
    /**
     * The ids of caja and ventaCaja are passed to saveDevolucion, and ventaCaja's branch id also
     * scopes the ticket search.
     */
    CajaDto caja;
    VentaCajaDto ventaCaja;
    /**
     * Options for the re-entry warehouse combo, shown in list order.
     */
    List<AlmacenProductoDto> almacenes;
    /**
     * Warehouse preselected after a sale loads; zero or a negative value skips the preselection
     * and leaves the combo's default.
     */
    int almacenId;
    JTextField ticketField;
    PlaceholderTextField cantidadField;
    LinkLabel devueltasLink;
    JLabel metodoPagoLabel;
    JComboBox<String> metodoDevolucionCombo;
    JComboBox<NamedObject> almacenCombo;
    PojoTable<DevolverFila> productosTable;
    JLabel totalVentaLabel;
    JLabel totalDevolverLabel;
    /**
     * Expiry dates per support id, filled lazily by editExpiration so each product's dates are
     * queried at most once per dialog.
     */
    Map<Integer, List<LocalDate>> caducidades;

    /**
     * Null until searchSale accepts a sale; onConfirm refuses to save while it is still null.
     */
    VentaDto venta;
    /**
     * Returns already recorded against the loaded sale, ordered by payment date and then date;
     * showReturns displays this list.
     */
    List<VentaDto> devoluciones;
    /**
     * Set only by a save that the user confirmed; it stays 0 if the dialog closes any other way.
     */
    int idDevolucion;
    /**
     * Returnable lines of the loaded sale keyed by support id; Collectors.toMap throws
     * IllegalStateException if two lines share an id.
     */
    Map<Integer, ProductoVentaPorDevolverSupport> supportsById;

    /**
     * Only stores the collaborators and titles; the components are built later in createContent,
     * so none of them exist yet at this point.
     */
    public ExchangeReturnDialog(Window owner, CatalogoDao ventaService, RecordService devolucionService, CajaDto caja, VentaCajaDto ventaCaja, List<AlmacenProductoDto> almacenes, int almacenId) {
        super(owner, false, true);
        this.ventaService = ventaService;
        this.devolucionService = devolucionService;
        this.caja = caja;
        this.ventaCaja = ventaCaja;
        this.almacenes = almacenes;
        this.almacenId = almacenId;
        setTitle("Cambio o Devolución");
        setFormTitle("Cambio o Devolución de Productos");
        setFormDescription("Proporcione la información correspondiente");
    }

    @Override
    protected JComponent createContent() {
        // Builds every input and the product table, lays them out in four stacked panels, and
        // binds the keyboard. The quantity, method and warehouse inputs start disabled.
        ticketField = GuiUtils.createTextField();
        ticketField.setFont(new Font("SansSerif", Font.PLAIN, 15));
        cantidadField = new PlaceholderTextField("* = todo lo entregado");
        cantidadField.setFont(new Font("SansSerif", Font.PLAIN, 15));
        devueltasLink = GuiUtils.createLinkLabel("0", Color.blue);
        devueltasLink.setFont(new Font("SansSerif", Font.PLAIN, 15));
        metodoPagoLabel = GuiUtils.createBoldSizedLabel("", 15);
        metodoDevolucionCombo = GuiUtils.createComboBox();
        metodoDevolucionCombo.setFont(new Font("SansSerif", Font.PLAIN, 15));
        GuiUtils.makeAutocompletionComboBox(metodoDevolucionCombo);
        almacenCombo = GuiUtils.createComboBox(almacenes.stream().map(NamedObjectFactory::almacenProductoNamedObject).collect(Collectors.toList()));
        almacenCombo.setFont(new Font("SansSerif", Font.PLAIN, 15));
        GuiUtils.makeAutocompletionComboBox(almacenCombo);
        totalVentaLabel = GuiUtils.createColoredBoldSizedLabel("$0.00", Color.blue, 26);
        totalDevolverLabel = GuiUtils.createBoldSizedLabel("$0.00", 26);
        // Started empty here, so the expiry cache is tied to this dialog's component build.
        caducidades = new HashMap<>();

        // Column order matters: the widths below are set by index, so 1 to 6 map to Vendido
        // through Caducidad, and inserting a column shifts them.
        List<PojoColumn> columnas = new ArrayList<>();
        // The support.* columns read from the row's support object (the sale line), while
        // devolverTotal and caducidad read values kept on the row itself.
        columnas.add(new DefaultPojoColumn("support.productoDescripcion", "Producto", "Descripción del producto", new ReturnRowRenderer(this)));
        columnas.add(new DefaultPojoColumn("support.vendido", "Vendido", "Cantidad total vendida (entregada + por entregar)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn("support.total", "Importe ($)", "Importe total vendido", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn("support.real", "Devolver / Entregado", "Cantidad a devolver sobre lo entregado", new ReturnCellRenderer2(this)));
        columnas.add(new DefaultPojoColumn("support.virtual", "Devolver / Por Entregar", "Cantidad a devolver sobre lo pendiente de entregar", new ReturnCellRenderer(this)));
        columnas.add(new DefaultPojoColumn("devolverTotal", "Importe ($)", "Importe total vendido por devolver", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn("caducidad", "Caducidad", "Fecha de caducidad cuando el producto es perecedero", new CellRendererFactory.DatetimeFormatCellRenderer(LocalDateUtils.SimpleDateFormat, 0)));
        // Sorting is disabled because the edit methods address rows by view index through getPojo
        // and replacePojo, which would go wrong if view and model order ever differed.
        productosTable = new PojoTable<>(DevolverFila.class, columnas.toArray(new PojoColumn[columnas.size()]), false, false, true);
        productosTable.setSortingType(PojoTable.SORTING_DISABLED);
        productosTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        productosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        productosTable.setFont(new Font("SansSerif", Font.PLAIN, 16));
        productosTable.setRowHeight(40);
        productosTable.setShowVerticalLines(false);
        SwingHelper.setColumnWidth(productosTable.getColumnModel().getColumn(1), 80);
        SwingHelper.setColumnWidth(productosTable.getColumnModel().getColumn(2), 80);
        SwingHelper.setColumnWidth(productosTable.getColumnModel().getColumn(3), 180);
        SwingHelper.setColumnWidth(productosTable.getColumnModel().getColumn(4), 180);
        SwingHelper.setColumnWidth(productosTable.getColumnModel().getColumn(5), 80);
        SwingHelper.setColumnWidth(productosTable.getColumnModel().getColumn(6), 100);
        Color bg = UIManager.getColor("Table.background");
        // The selection colour and the table background are handed to the row colorer, which draws
        // the row highlight with them.
        Color selectedColor = new Color(10066431);
        productosTable.setCellColorer(new SeleccionColorer(this, selectedColor, bg));

        JScrollPane pane = new JScrollPane(productosTable);
        // The viewport, which is the table's parent once the scroll pane wraps it, gets a white
        // background so the area below the last row is not grey.
        productosTable.getParent().setBackground(Color.white);

        //toolbar
        JButton devolverButton = GuiUtils.createButton(new ReturnAllAction(this));
        JButton reestablecerButton = GuiUtils.createButton(new ReestablecerAction(this));
        JButton agregarRealButton = GuiUtils.createButton(new IncreaseReturnAction(this));
        JButton restarRealButton = GuiUtils.createButton(new DecrementReturnAction(this));
        JButton agregarVirtualButton = GuiUtils.createButton(new IncrementReturnAction(this));
        JButton restarVirtualButton = GuiUtils.createButton(new DecreaseDeliveryAction(this));
        JButton asignarManualButton = GuiUtils.createButton(new AssignAction(this));
        JButton asignarVigenciaButton = GuiUtils.createButton(new ExpirationDateAction(this));

        devolverButton.setFont(new Font("SansSerif", Font.PLAIN, 15));
        reestablecerButton.setFont(new Font("SansSerif", Font.PLAIN, 15));
        agregarRealButton.setFont(new Font("SansSerif", Font.PLAIN, 15));
        restarRealButton.setFont(new Font("SansSerif", Font.PLAIN, 15));
        agregarVirtualButton.setFont(new Font("SansSerif", Font.PLAIN, 15));
        restarVirtualButton.setFont(new Font("SansSerif", Font.PLAIN, 15));
        asignarManualButton.setFont(new Font("SansSerif", Font.PLAIN, 15));
        asignarVigenciaButton.setFont(new Font("SansSerif", Font.PLAIN, 15));

        // Two rows of six columns: the first row holds the ticket field and the captions, the
        // second holds the quantity field, the returns link, the sale method, the return method
        // combo and the warehouse combo.
        JPanel filtroPanel = new JPanel(new MigLayout("insets 0", "[170!]5[160!] 5 [100!] 5 [220!] 10 [250!] 10 [250!]"));
        filtroPanel.add(ticketField, "growx");
        filtroPanel.add(GuiUtils.createSimpleSizedLabel("No. de Ticket", 15), "al l");
        filtroPanel.add(GuiUtils.createSimpleSizedLabel("Devoluciones", 15), "al l");
        filtroPanel.add(GuiUtils.createSimpleSizedLabel("Método de Pago de la Venta", 15), "al c");
        filtroPanel.add(GuiUtils.createSimpleSizedLabel("Método de Pago de la Devolución", 15), "al c");
        filtroPanel.add(GuiUtils.createSimpleSizedLabel("Almacén de Reingreso", 15), "al c, wrap");
        filtroPanel.add(cantidadField, "growx");
        filtroPanel.add(GuiUtils.createSimpleSizedLabel("Cantidad a Devolver", 15), "al l");
        filtroPanel.add(devueltasLink, "al c");
        filtroPanel.add(metodoPagoLabel, "al c");
        filtroPanel.add(metodoDevolucionCombo, "growx");
        filtroPanel.add(almacenCombo, "growx");

        // The first two buttons sit on the left, and push moves the six row-level step and assign
        // buttons to the right.
        JPanel accionesPanel = new JPanel(new MigLayout("insets 0", "[]5[] push []5[]5[]5[]5[]5[]"));
        accionesPanel.add(GuiUtils.reporteForm(devolverButton));
        accionesPanel.add(GuiUtils.reporteForm(reestablecerButton));
        accionesPanel.add(GuiUtils.reporteForm(agregarRealButton));
        accionesPanel.add(GuiUtils.reporteForm(restarRealButton));
        accionesPanel.add(GuiUtils.reporteForm(agregarVirtualButton));
        accionesPanel.add(GuiUtils.reporteForm(restarVirtualButton));
        accionesPanel.add(GuiUtils.reporteForm(asignarManualButton));
        accionesPanel.add(GuiUtils.reporteForm(asignarVigenciaButton));

        JPanel totalesPanel = new JPanel(new MigLayout("insets 0", "[200!] push [200!]"));
        totalesPanel.add(GuiUtils.createSimpleSizedLabel("Total de la Venta", 15), "al r");
        totalesPanel.add(GuiUtils.createSimpleSizedLabel("Total a Devolver", 15), "al r, wrap");
        totalesPanel.add(totalVentaLabel, "al r");
        totalesPanel.add(totalDevolverLabel, "al r");

        // The third row (the table) is the only one that grows vertically, with a 300-pixel base
        // height.
        JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[900,grow]",
                "[]5[]5[300,grow]5[]15[]"));
        mainPanel.add(filtroPanel, "al l, wrap");
        mainPanel.add(accionesPanel, "growx, wrap");
        mainPanel.add(pane, "grow, wrap");
        mainPanel.add(totalesPanel, "growx, wrap");
        mainPanel.add(createAcceptCancelPanel(), "al c");

        KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");
        KeyStroke arribaKey = KeyStroke.getKeyStroke("pressed UP");
        KeyStroke abajoKey = KeyStroke.getKeyStroke("pressed DOWN");
        KeyStroke f3Key = KeyStroke.getKeyStroke("pressed F3");
        KeyStroke f4Key = KeyStroke.getKeyStroke("pressed F4");
        KeyStroke f5Key = KeyStroke.getKeyStroke("pressed F5");
        KeyStroke f6Key = KeyStroke.getKeyStroke("pressed F6");
        KeyStroke f7Key = KeyStroke.getKeyStroke("pressed F7");
        KeyStroke f8Key = KeyStroke.getKeyStroke("pressed F8");
        KeyStroke f9Key = KeyStroke.getKeyStroke("pressed F9");
        KeyStroke f10Key = KeyStroke.getKeyStroke("pressed F10");

        // ENTER in the ticket field triggers the sale lookup action; in the quantity field it
        // triggers a separate action bound under the CantidadScan key.
        ticketField.getInputMap(JTextField.WHEN_FOCUSED).put(enterKey, "VentaScan");
        cantidadField.getInputMap(JTextField.WHEN_FOCUSED).put(enterKey, "CantidadScan");
        // The arrow and function keys are registered WHEN_IN_FOCUSED_WINDOW, so they fire from
        // anywhere in the dialog, not just from the quantity field.
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(arribaKey, "RowSelectedUp");
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(abajoKey, "RowSelectedDown");
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(f3Key, "Devolver");
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(f4Key, "Reestablecer");
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(f5Key, "AgregarReal");
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(f6Key, "RestarReal");
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(f7Key, "AgregarVirtual");
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(f8Key, "RestarVirtual");
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(f9Key, "AsignarManualmente");
        cantidadField.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW).put(f10Key, "AsignarVigencia");
        getAcceptButton().getInputMap(JButton.WHEN_FOCUSED).put(enterKey, "Aceptar");
        ticketField.getActionMap().put("VentaScan", new RefreshAction4(this));
        cantidadField.getActionMap().put("CantidadScan", new SetFirstModeAction(this));
        cantidadField.getActionMap().put("RowSelectedUp", new SetSecondModeAction(this));
        cantidadField.getActionMap().put("RowSelectedDown", new EnableAction(this));
        // The function keys map to the buttons' own Action objects, so a key and its button share
        // the same action instance and its enabled state.
        cantidadField.getActionMap().put("Devolver", devolverButton.getAction());
        cantidadField.getActionMap().put("Reestablecer", reestablecerButton.getAction());
        cantidadField.getActionMap().put("AgregarReal", agregarRealButton.getAction());
        cantidadField.getActionMap().put("RestarReal", restarRealButton.getAction());
        cantidadField.getActionMap().put("AgregarVirtual", agregarVirtualButton.getAction());
        cantidadField.getActionMap().put("RestarVirtual", restarVirtualButton.getAction());
        cantidadField.getActionMap().put("AsignarManualmente", asignarManualButton.getAction());
        cantidadField.getActionMap().put("AsignarVigencia", asignarVigenciaButton.getAction());
        // ENTER on the focused accept button runs a fresh accept action, because getAcceptAction
        // builds a new instance on each call.
        getAcceptButton().getActionMap().put("Aceptar", getAcceptAction());
        // These inputs stay disabled until searchSale loads a sale and enables them, so no
        // quantity or method can be chosen before a ticket exists.
        cantidadField.setEnabled(false);
        metodoDevolucionCombo.setEnabled(false);
        almacenCombo.setEnabled(false);
        return mainPanel;
    }

    /**
     * Overridden so the accept path uses this dialog's own action class; each call returns a new
     * instance.
     */
    @Override
    protected Action getAcceptAction() {
        return new AcceptAction4(this);
    }    


    /**
     * Returns the id produced by saveDevolucion in onConfirm. It stays 0 when the dialog is
     * cancelled, or when the save is declined at the confirmation prompt.
     */
    public int getDevolucionId() {
        return idDevolucion;
    }

    /**
     * Loads a sale by ticket folio and prepares the whole form. It rejects folios of fewer than
     * three characters, and rejects sales that are missing, cancelled or themselves a return. It
     * then loads prior returns, offers the return methods, fills the table with returnable lines,
     * enables the inputs and locks the ticket field. Any failure is reported by throwing a
     * RuntimeException with a user-facing message.
     */
    void searchSale() {
        // trimToEmpty turns null or blank input into "", which then fails the length check below.
        String text = StringUtils.trimToEmpty(ticketField.getText());
        if (text.length() < 3) {
            throw new RuntimeException("Escriba más de dos caracteres");
        }
        List<Filter> filtros = CollectionUtils.toList(FilterFactory.eq("e.folio", text));
        // A branch id of 0 means the register belongs to no branch, so the search matches sales
        // whose branch column is null instead of comparing against 0.
        if (ventaCaja.getSucursalId() == 0) {
            filtros.add(FilterFactory.isNull("c.sucursal_id"));
        } else {
            filtros.add(FilterFactory.eq("c.sucursal_id", ventaCaja.getSucursalId()));
        }
        venta = ventaService.findVenta(filtros);
        if (venta == null) {
            throw new RuntimeException("La venta no existe con el ticket: " + text);
        }
        if ("Cancelada".equals(venta.getStatus())) {
            throw new RuntimeException("La venta con ticket " + text + " ya fué cancelada");
        }
        if ("Devolución".equals(venta.getTipo())) {
            throw new RuntimeException("La venta con ticket " + text + " es de tipo devolución");
        }
        // The same filter list is reused: it is cleared and then refilled so it matches returns
        // whose devuelta_id points at this sale.
        filtros.clear();
        filtros.add(FilterFactory.eq("e.devuelta_id", venta.getId()));
        devoluciones = ventaService.findVentas(filtros, Orders.on().asc("e.fechapago").asc("e.fecha").get(), -1, -1);
        devueltasLink.setText(Integer.toString(devoluciones.size()));
        // The click handler on the count link is attached only when at least one return exists; a
        // count of 0 stays inert.
        if (devoluciones.size() > 0) {
            devueltasLink.addMouseListener(new ClickHandler(this));
        }
        metodoPagoLabel.setText(venta.getMetodoPago());
        List<String> metodos;
        // A credit sale can only be refunded to credit. Any other sale may be refunded in cash,
        // nominative cheque or electronic transfer.
        if ("Crédito".equals(venta.getMetodoPago())) {
            metodos = Arrays.asList("Crédito");
        } else {
            metodos = Arrays.asList(PaymentFormCatalog.cash.getDescription(), PaymentFormCatalog.nominativeCheck.getDescription(), PaymentFormCatalog.electronicFundsTransfer.getDescription());
        }
        for (String string : metodos) {
            metodoDevolucionCombo.addItem(string);
        }
        // Preselects the sale's own method if it is offered. For example, a card sale is not in
        // the list, so cash is selected.
        metodoDevolucionCombo.setSelectedItem(metodos.contains(venta.getMetodoPago()) ? venta.getMetodoPago() : PaymentFormCatalog.cash.getDescription());
        // products of the sale that can still be returned
        List<ProductoVentaPorDevolverSupport> productos = ventaService.findProductosVentaPorDevolver(venta.getId());
        supportsById = productos.stream().collect(Collectors.toMap(ProductoVentaPorDevolverSupport::getId, Function.identity()));
        List<DevolverFila> filas = productos.stream().map(p -> new DevolverFila(p)).collect(Collectors.toList());
        productosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(filas));
        // Selects the first row so quantity entry can start at once.
        productosTable.setRowSelectionInterval(0, 0);
        totalVentaLabel.setText("$" + FormatUtils.MillionFormatSixDigits.format(venta.getTotal()));
        // Tells property listeners that a sale is now loaded; the old value is passed as null.
        firePropertyChange("venta", null, venta);
        // Locks the ticket so the loaded sale cannot change under the rows being edited.
        ticketField.setEditable(false);
        cantidadField.setEnabled(true);
        metodoDevolucionCombo.setEnabled(true);
        almacenCombo.setEnabled(true);
        cantidadField.requestFocus();
        // Selects the combo item whose id equals the configured warehouse; if none matches, the
        // current selection is kept.
        if (almacenId > 0) {
            for (int i = 0; i < almacenCombo.getItemCount(); i++) {
                if (almacenCombo.getItemAt(i).getId() == almacenId) {
                    almacenCombo.setSelectedIndex(i);
                    break;
                }

            }
        }
    }

    /**
     * Applies the typed quantity to the selected row, then moves to the next row and clears the
     * field for the next entry. "*" returns everything available on the row. A number must be
     * between 0 and real plus virtual, and discounted lines accept only the full amount. The
     * number is split pending-first: with virtual 3 and real 5, entering 4 returns 3 pending and 1
     * delivered, while entering 2 returns 2 pending and 0 delivered.
     */
    void applyQuantity() {
        String text = StringUtils.trimToEmpty(cantidadField.getText());
        if (text.length() == 0) {
            throw new RuntimeException("Escriba una cantidad");
        }
        int selectedRow = productosTable.getSelectedRow();
        // With no row selected, the input is kept selected for retyping and a beep is the only
        // feedback.
        if (selectedRow < 0) {
            cantidadField.selectAll();
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        DevolverFila fila = productosTable.getPojoModel().getPojo(selectedRow);
        if (StringUtils.equals("*", text)) {
            fila.setDevolverReal(fila.getSupport().getReal());
            fila.setDevolverVirtual(fila.getSupport().getVirtual());
            // Keeps the invariant devolverVendido = devolverReal + devolverVirtual, which
            // recalculateTotals and onConfirm depend on.
            fila.setDevolverVendido(NumericUtils.bgAdd(fila.getDevolverReal(), fila.getDevolverVirtual()));
        } else if (text.length() > 0) {
            BigDecimal devolver;
            try {
                devolver = NumericUtils.newBg(text);
            } catch (NumberFormatException nfex) {
                cantidadField.requestFocus();
                throw new RuntimeException("La cantidad a devolver es inválida: " + text);
            }
            if (NumericUtils.ltZero(devolver)) {
                cantidadField.requestFocus();
                throw new RuntimeException("La cantidad a devolver es negativa");
            }
            BigDecimal disponiblePorDevolver = NumericUtils.bgAdd(fila.getSupport().getReal(), fila.getSupport().getVirtual());
            if (NumericUtils.gt(devolver, disponiblePorDevolver)) {
                cantidadField.requestFocus();
                String fmt = "La cantidad a devolver %s es mayor a lo disponible por devolver %s (suma de lo entregado y por entregar)";
                throw new RuntimeException(String.format(fmt, FormatUtils.MillionFormatSixDigits.format(devolver), FormatUtils.MillionFormatSixDigits.format(disponiblePorDevolver)));
            }
            // With a discount, the only allowed value is exactly real plus virtual; 0 is also
            // rejected unless nothing at all is available.
            if (NumericUtils.gtZero(fila.getSupport().getDescuento())) {
                if (NumericUtils.ne(devolver, disponiblePorDevolver)) {
                    throw new RuntimeException("El producto tiene un descuento aplicado, por lo que solo se permite devolver completo");
                }
            }
            fila.setDevolverVendido(devolver);
            // When nothing is pending, this block is skipped and devolverVirtual keeps its earlier
            // value, while the whole amount goes to the delivered part.
            if (NumericUtils.gtZero(fila.getSupport().getVirtual())) {
                if (NumericUtils.gt(devolver, fila.getSupport().getVirtual())) {
                    fila.setDevolverVirtual(fila.getSupport().getVirtual());
                    devolver = NumericUtils.bgDel(devolver, fila.getDevolverVirtual());
                } else {
                    fila.setDevolverVirtual(devolver);
                    devolver = NumericUtils.ZERO;
                }
            }
            fila.setDevolverReal(devolver);
        }
        // An expiry date only matters when delivered goods come back, so it is dropped once the
        // delivered return reaches zero.
        if (fila.getCaducidad() != null && NumericUtils.eqZero(fila.getDevolverReal())) {
            fila.setCaducidad(null);
        }
        productosTable.getPojoModel().replacePojo(fila, selectedRow);
        recalculateTotals();
        // false means no beep when the last row is already selected.
        moveSelectionDown(false);
        cantidadField.setText(null);
        cantidadField.requestFocus();
    }

    /**
     * Moves the selection up one row and scrolls it into view. It beeps on the first row and does
     * nothing when no row is selected.
     */
    void selectPreviousRow() {
        int selectedRow = productosTable.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }
        if (selectedRow > 0) {
            productosTable.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
            productosTable.scrollRectToVisible(new Rectangle(productosTable.getCellRect(selectedRow - 1, 0, true)));
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Moves the selection down one row and scrolls it into view. On the last row it beeps only
     * when andBeep is true, and it does nothing when no row is selected.
     */
    void moveSelectionDown(boolean andBeep) {
        int selectedRow = productosTable.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }
        if (selectedRow < productosTable.getRowCount() - 1) {
            productosTable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
            productosTable.scrollRectToVisible(new Rectangle(productosTable.getCellRect(selectedRow + 1, 0, true)));
        } else if (andBeep) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Sets every row to return all of its delivered and pending quantity, then recalculates totals
     * once after the loop. Existing expiry dates are kept.
     */
    void returnAll() {
        for (int i = 0; i < productosTable.getRowCount(); i++) {
            DevolverFila fila = productosTable.getPojoModel().getPojo(i);
            fila.setDevolverReal(fila.getSupport().getReal());
            fila.setDevolverVirtual(fila.getSupport().getVirtual());
            fila.setDevolverVendido(NumericUtils.bgAdd(fila.getDevolverReal(), fila.getDevolverVirtual()));
            productosTable.getPojoModel().replacePojo(fila, i);
        }
        recalculateTotals();
        cantidadField.requestFocus();
    }

    /**
     * Sets every row's return to zero and recalculates totals, so the total label reads $0. Expiry
     * dates already set on rows are left as they are.
     */
    void clearReturns() {
        for (int i = 0; i < productosTable.getRowCount(); i++) {
            DevolverFila fila = productosTable.getPojoModel().getPojo(i);
            fila.setDevolverReal(NumericUtils.ZERO);
            fila.setDevolverVirtual(NumericUtils.ZERO);
            fila.setDevolverVendido(NumericUtils.ZERO);
            productosTable.getPojoModel().replacePojo(fila, i);
        }
        recalculateTotals();
        cantidadField.requestFocus();
    }

    /**
     * Shows the prior returns loaded by searchSale in a separate sortable table. It shows only
     * what was fetched at search time, not returns saved later.
     */
    void showReturns() {
        PojoTable table = new PojoTable(VentaDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("folio", "Ticket", "Número de ticket"),
                    new DefaultPojoColumn("fecha", "Fecha", "Fecha en que se realizó la devolución", new CellRendererFactory.FormatCellRenderer(FormatUtils.FullDateTimeFormat, 0)),
                    new DefaultPojoColumn("metodoPago", "Método", "Método de pago"),
                    new DefaultPojoColumn("total", "Total", "Importe total devuelto", CellRendererFactory.of(FormatUtils.MillionFormat)),
                    new DefaultPojoColumn("productos", "Productos", "Productos devueltos")
                },
                false, true);
        table.setSortingType(PojoTable.SORTING_ENABLED);
        // The INTERNAL sort type is used here, while the main product table disables sorting
        // entirely.
        table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
        table.getPreferredScrollableViewportSize().setSize(100, 50);
        table.setFont(new Font("SansSerif", Font.PLAIN, 16));
        table.getTableHeader().setFont(new Font("SansSerif", Font.PLAIN, 16));
        table.setRowHeight(40);
        SingleTableDialog dialog = new SingleTableDialog(this, table);
        dialog.setTitle("Devoluciones");
        dialog.setFormTitle("Devoluciones");
        dialog.setFormDescription("Listado de devoluciones realizadas");
        dialog.buildLayout();
        dialog.setSize(700, 500);
        dialog.showWithItems(devoluciones);
    }

    /**
     * Steps the delivered return of the selected row up by one unit; the bounds and the discount
     * rule are enforced in adjustRealQuantity.
     */
    void addRealQuantity() {
        int rowIndex = productosTable.getSelectedRow();
        DevolverFila fila = productosTable.getPojoModel().getPojo(rowIndex);
        adjustRealQuantity(fila, rowIndex, true);
    }

    void subtractRealQuantity() {
        int rowIndex = productosTable.getSelectedRow();
        DevolverFila fila = productosTable.getPojoModel().getPojo(rowIndex);
        adjustRealQuantity(fila, rowIndex, false);
    }

    /**
     * Steps the pending return of the selected row up by one unit; the bounds and the discount
     * rule are enforced in adjustVirtualQuantity.
     */
    void addVirtualQuantity() {
        int rowIndex = productosTable.getSelectedRow();
        DevolverFila fila = productosTable.getPojoModel().getPojo(rowIndex);
        adjustVirtualQuantity(fila, rowIndex, true);
    }

    void subtractVirtualQuantity() {
        int rowIndex = productosTable.getSelectedRow();
        DevolverFila fila = productosTable.getPojoModel().getPojo(rowIndex);
        adjustVirtualQuantity(fila, rowIndex, false);
    }

    /**
     * Lets the user type the delivered and pending amounts in a separate dialog seeded with the
     * row's current values. The row changes only if that dialog is accepted, and then
     * devolverVendido is recomputed and the expiry date is dropped when the delivered part is
     * zero.
     */
    void assignManually() {
        int rowIndex = productosTable.getSelectedRow();
        DevolverFila fila = productosTable.getPojoModel().getPojo(rowIndex);
        ReturnQuantityDialog dialog = new ReturnQuantityDialog(this, fila.getSupport(), fila.getDevolverReal(), fila.getDevolverVirtual());
        if (dialog.openDialog()) {
            fila.setDevolverReal(dialog.getReturnDelivered());
            fila.setDevolverVirtual(dialog.getReturnPending());
            fila.setDevolverVendido(NumericUtils.bgAdd(fila.getDevolverReal(), fila.getDevolverVirtual()));
            if (fila.getCaducidad() != null) {
                if (NumericUtils.eqZero(fila.getDevolverReal())) {
                    fila.setCaducidad(null);
                }
            }
            productosTable.getPojoModel().replacePojo(fila, rowIndex);
            recalculateTotals();
        }
    }

    /**
     * Moves devolverReal by one unit. Results below zero or above the row's delivered quantity are
     * ignored silently. On a discounted line, the new total must be zero or the full quantity; for
     * example, with real 2, virtual 1 and devolverVirtual 1, adding to reach real 1 gives 2 out of
     * 3 and throws.
     */
    private void adjustRealQuantity(DevolverFila fila, int rowIndex, boolean add) {
        BigDecimal realValor = fila.getDevolverReal();
        BigDecimal calculado = add ? CfdiReportUtils.sumAmounts(realValor, NumericUtils.ONE) : CfdiReportUtils.subtractAmounts(realValor, NumericUtils.ONE);
        if (NumericUtils.gt(calculado, fila.getSupport().getReal()) || NumericUtils.lt(calculado, NumericUtils.ZERO)) {
            return;
        }
        if (NumericUtils.gtZero(fila.getSupport().getDescuento())
                && NumericUtils.gtZero(NumericUtils.bgAdd(calculado, fila.getDevolverVirtual()))
                && NumericUtils.ne(NumericUtils.bgAdd(calculado, fila.getDevolverVirtual()), NumericUtils.bgAdd(fila.getSupport().getReal(), fila.getSupport().getVirtual()))) {
            throw new RuntimeException("El producto tiene un descuento aplicado, por lo que solo se permite devolver completo");
        }
        fila.setDevolverReal(calculado);
        fila.setDevolverVendido(NumericUtils.bgAdd(fila.getDevolverReal(), fila.getDevolverVirtual()));
        if (fila.getCaducidad() != null) {
            if (NumericUtils.eqZero(fila.getDevolverReal())) {
                fila.setCaducidad(null);
            }
        }
        productosTable.getPojoModel().replacePojo(fila, rowIndex);
        recalculateTotals();
        // The property change fires only if the edited row is still the selected one, so listeners
        // track the row being shown.
        if (rowIndex == productosTable.getSelectedRow()) {
            firePropertyChange("devolverReal", null, fila.getDevolverReal());
        }
    }

    /**
     * Pending counterpart of adjustRealQuantity, with the same bounds against the row's pending
     * quantity and the same discount rule on the combined total. Unlike the delivered path, it
     * does not touch the expiry date, because onConfirm checks expiry only for delivered returns.
     */
    private void adjustVirtualQuantity(DevolverFila fila, int rowIndex, boolean add) {
        BigDecimal virtualValor = fila.getDevolverVirtual();
        BigDecimal calculado = add ? CfdiReportUtils.sumAmounts(virtualValor, NumericUtils.ONE) : CfdiReportUtils.subtractAmounts(virtualValor, NumericUtils.ONE);
        if (NumericUtils.gt(calculado, fila.getSupport().getVirtual()) || NumericUtils.lt(calculado, NumericUtils.ZERO)) {
            return;
        }
        if (NumericUtils.gtZero(fila.getSupport().getDescuento())
                && NumericUtils.gtZero(NumericUtils.bgAdd(fila.getDevolverReal(), calculado))
                && NumericUtils.ne(NumericUtils.bgAdd(fila.getDevolverReal(), calculado), NumericUtils.bgAdd(fila.getSupport().getReal(), fila.getSupport().getVirtual()))) {
            throw new RuntimeException("El producto tiene un descuento aplicado, por lo que solo se permite devolver completo");
        }
        fila.setDevolverVirtual(calculado);
        fila.setDevolverVendido(NumericUtils.bgAdd(fila.getDevolverReal(), fila.getDevolverVirtual()));
        productosTable.getPojoModel().replacePojo(fila, rowIndex);
        recalculateTotals();
    }

    /**
     * Recomputes each row's devolverTotal and sums them into the "Total a Devolver" label. A full
     * return reuses the sale line's stored total exactly. A partial return is rebuilt from price
     * times quantity plus each tax. A zero return contributes 0.
     */
    private void recalculateTotals() {
        BigDecimal total = NumericUtils.ZERO;
        for (int i = 0; i < productosTable.getRowCount(); i++) {
            DevolverFila fila = productosTable.getPojoModel().getPojo(i);
            fila.setDevolverTotal(NumericUtils.ZERO);
            // The comparison uses devolverVendido, so a row counts as full only when real and
            // pending together equal the quantity sold.
            if (NumericUtils.eq(fila.getSupport().getVendido(), fila.getDevolverVendido())) {
                fila.setDevolverTotal(fila.getSupport().getTotal());
            } else {
                if (NumericUtils.gtZero(fila.getDevolverVendido())) {
                    // partial return: rounded subtotal plus each tax rounded on its own
                    BigDecimal subtotal = CfdiReportUtils.round2(NumericUtils.bgMuliply(fila.getDevolverVendido(), fila.getSupport().getPrecio()));
                    // The impuestos JSON keys come back as a raw Set, hence the double cast. Each
                    // tax entry's "por" value is applied to the already rounded subtotal.
                    for (String k : (Set<String>) (Set) fila.getImpuestosJson().keySet()) {
                        // Each tax is rounded on its own before being added. For example, a tax of
                        // 3.2016 adds 3.20, so the row total can differ from rounding the sum
                        // once.
                        BigDecimal taxTot = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(subtotal, fila.getImpuestosJson().getJSONObject(k).getBigDecimal("por")));
                        fila.setDevolverTotal(NumericUtils.bgAdd(fila.getDevolverTotal(), taxTot));
                    }
                    fila.setDevolverTotal(NumericUtils.bgAdd(fila.getDevolverTotal(), subtotal));
                }
            }
            total = NumericUtils.bgAdd(total, fila.getDevolverTotal());
        }
        totalDevolverLabel.setText("$" + FormatUtils.MillionFormatSixDigits.format(total));
    }

    /**
     * Opens the expiry date editor for the selected row.
     */
    void assignExpiration() {
        int rowIndex = productosTable.getSelectedRow();
        DevolverFila fila = productosTable.getPojoModel().getPojo(rowIndex);
        editExpiration(fila, rowIndex);
    }

    /**
     * Loads the sale line's possible expiry dates once and caches them by support id. It then
     * offers them together with the row's delivered return and current date. The row is updated
     * only when the selector reports a choice.
     */
    private void editExpiration(DevolverFila fila, int rowIndex) {
        if (!caducidades.containsKey(fila.getSupport().getId())) {
            List<LocalDate> fechas = ventaService.listFechasVenta(fila.getSupport().getId());
            caducidades.put(fila.getSupport().getId(), fechas);
        }
        ExpiryDateDialog dialog = new ExpiryDateDialog(this, fila.getSupport().getProductoDescripcion(), fila.getDevolverReal(), fila.getCaducidad(), caducidades.get(fila.getSupport().getId()));
        if (dialog.showSelector()) {
            fila.setCaducidad(dialog.getSelectedDate());
            productosTable.getPojoModel().replacePojo(fila, rowIndex);
        }
    }

    @Override
    protected void onConfirm() {

        if (venta == null) {
            ticketField.requestFocus();
            throw new RuntimeException("No hay indicado el ticket a devolver");
        }

        //validate
        List<DevolverFila> pojos = productosTable.getPojoModel().getPojos();
        // Expiry is required only when delivered units come back, the line is linked to a movement
        // or a pending-delivery record, and the product is perishable.
        for (DevolverFila fila : pojos) {
            if (NumericUtils.gtZero(fila.getDevolverReal())) {
                if (fila.getSupport().getMovimientoId() > 0 || fila.getSupport().getVirtualId() > 0) {
                    if (fila.getSupport().isProductoPerecedero()) {
                        if (fila.getCaducidad() == null) {
                            throw new RuntimeException("El producto es perecedero y no tiene fecha de caducidad: " + fila.getSupport().getProductoDescripcion());
                        }
                    }
                }
            }
        }

        // Only rows with a non-zero combined return are sent, each carrying its support id,
        // delivered and pending amounts, and expiry date.
        List<DevolverSupport> devoluciones = pojos.stream()
                .filter(i -> NumericUtils.gtZero(i.getDevolverVendido()))
                .map(f -> new DevolverSupport(f.getSupport().getId(), f.getDevolverReal(), f.getDevolverVirtual(), f.getCaducidad()))
                .collect(Collectors.toList());
        if (devoluciones.size() == 0) {
            throw new RuntimeException("No hay productos a devolver");
        }
        String metodoPago = (String) metodoDevolucionCombo.getSelectedItem();
        if (metodoPago == null) {
            throw new RuntimeException("Seleccione un método de pago válido para la devolución");
        }
        // The warehouse is read from the combo, not the almacenId field; 0 is sent when nothing is
        // selected.
        int almacenId = 0;
        if (almacenCombo.getSelectedIndex() >= 0) {
            almacenId = almacenCombo.getItemAt(almacenCombo.getSelectedIndex()).getId();
        }
        // The prompt reuses the label text, so it shows the total as last computed by
        // recalculateTotals.
        int opted = JOptionPane.showConfirmDialog(this, "¿Desea devolver " + totalDevolverLabel.getText() + "?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (opted != JOptionPane.OK_OPTION) {
            // Declining keeps the dialog open with all edits intact, so the user can adjust and
            // accept again.
            setKeepOpen(true);
            return;
        }
        idDevolucion = devolucionService.saveDevolucion(venta.getId(), devoluciones, metodoPago, caja.getId(), ventaCaja.getId(), almacenId);
    }
}
