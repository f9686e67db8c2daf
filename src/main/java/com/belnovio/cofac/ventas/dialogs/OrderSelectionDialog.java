/*
 * Shows pending temporary tickets in a single-selection table and lets the user open one, start a
 * new order or print one. loadTickets clears the choice flags, fills the table and shows the
 * dialog. selectNew and selectExisting set exclusive flags and then confirm, while printTicket
 * prints the selected row and leaves the dialog open. After it closes, callers read isNewOrder,
 * isExistingOrder and getSelectedTicket to learn what was picked.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.support.TicketPedidoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.springframework.context.ApplicationContext;

public class OrderSelectionDialog extends FormDialog {

    ApplicationContext context;

    CatalogoDao catalogoDao;

    EmpresaDto company;

    /**
     * Exclusive choice flags, set only by selectNew and selectExisting and cleared by loadTickets
     * before each showing.
     */
    boolean newOrder;
    boolean existingOrder;

    PojoTable orderTable;

    /**
     * Assigned each time getAcceptButton builds the accept button.
     */
    JButton button;

    public OrderSelectionDialog(Window parent, ApplicationContext context, CatalogoDao catalogoDao, EmpresaDto company) {
        super(parent);

        this.context = context;
        this.catalogoDao = catalogoDao;

        this.company = company;

        this.setTitle("Pedidos");
        this.setFormTitle("Crear o Seleccionar Pedido");
        this.setFormDescription("Indique si desea agregar una nueva venta o seleccione una en proceso");
    }

    @Override
    protected JComponent createContent() {

        PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("ticket.folio", "Ticket"),
                new DefaultPojoColumn("ticket.creacion", "Creación",
                        CellRendererFactory.of(FormatUtils.HourMinuteSecondFormat)),
                new DefaultPojoColumn("ticket.paraLlevar", "Llev", "Para llevar"),
                new DefaultPojoColumn("ticket.entregaDomicilio", "Ent", "Para entrega a domicilio"),
                new DefaultPojoColumn("ticket.total", "Total",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("ticket.cliente", "Cliente"),
                new DefaultPojoColumn("ticket.domicilioTelefonoCelular", "Celular", "Teléfono celular"),
                new DefaultPojoColumn("domicilio", "Domicilio"),
        };

        // Rows are TicketPedidoSupport wrappers, so the columns prefixed with "ticket." read
        // through the wrapped ticket, while "domicilio" is read from the wrapper itself.
        this.orderTable = new PojoTable(TicketPedidoSupport.class, columns, false, false);
        this.orderTable.setSortingType(PojoTable.SORTING_DISABLED);
        this.orderTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Eight widths for the eight columns in order, from Ticket at 80 to Domicilio at 530.
        SwingHelper.setPreferredColumnWidths(this.orderTable, 80, 80, 40, 40, 60, 200, 100, 530);

        JScrollPane scroll = new JScrollPane(this.orderTable);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Widens the always-visible vertical scroll bar to 35 pixels.
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));
        this.orderTable.getParent().setBackground(Color.white);
        this.orderTable.getTableHeader().setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        this.orderTable.setRowHeight(32);

        final JPanel buttons = new JPanel(new MigLayout("insets 0"));
        buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new TakeAwayOrderAction(this))));
        buttons.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new NuevaVentaDomicilioAction(this))));
        buttons.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintTicketAction(this))));

        // Panel principal del formulario
        JPanel panel = new JPanel(new MigLayout(
                "insets 10",
                "[1024,fill,grow]",
                "[]10[400,fill,grow]15[]")
        );

        panel.add(buttons, "growx 0, al c, wrap");
        panel.add(scroll, "span, grow, wrap");
        panel.add(this.createAcceptCancelPanel(), "growx 0, al c");

        // Bindings adicionales
        this.orderTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new ReloadListener(this));
        // Clears the table's inherited Enter binding, which would otherwise move the selection to
        // the next row.
        this.orderTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");

        // Bindings adicionales para el grid
        SelectionDoubleClickAction selectVentaAction = new SelectionDoubleClickAction(this);

        KeyStroke sSVEKS = KeyStroke.getKeyStroke("pressed ENTER");

        // When the table itself has focus, Enter runs the row selection action instead.
        this.orderTable.getInputMap(JTable.WHEN_FOCUSED).put(sSVEKS, "SeleccionarFila");
        this.orderTable.getActionMap().put("SeleccionarFila", selectVentaAction);

        return panel;
    }

    @Override
    protected Action getAcceptAction() {
        // Keeps the inherited accept behavior and only changes its label and tooltip.
        Action action = super.getAcceptAction();
        action.putValue(Action.NAME, "Seleccionar");
        action.putValue(Action.SHORT_DESCRIPTION, "Abrir el ticket seleccionado");
        return action;
    }

    @Override
    protected JButton getAcceptButton() {
        button = GuiUtils.reporteForm(super.getAcceptButton());
        return button;
    }

    @Override
    protected JButton getCancelButton() {
        return GuiUtils.reporteForm(super.getCancelButton());
    }

    /**
     * True only after selectNew or selectExisting. Confirming with the accept button over a
     * selected row leaves both flags false, so callers then rely on getSelectedTicket.
     */
    public boolean hasSelection() {
        return this.isNewOrder() || this.isExistingOrder();
    }

    public boolean isNewOrder() {
        return newOrder;
    }

    public boolean isExistingOrder() {
        return existingOrder;
    }

    /**
     * Requires a selected row, and the cast relies on the rows being the TicketPedidoSupport
     * wrappers that loadTickets builds.
     */
    public TicketTemporalDto getSelectedTicket() {
        return ((TicketPedidoSupport) this.orderTable.getSelectedPojo()).getTicket();
    }

    /**
     * buildLayout must come first, because orderTable is assigned only in createContent. The flags
     * are cleared so an earlier choice does not carry over. Each ticket is wrapped for display,
     * and the method returns whatever showDialog returns.
     */
    public boolean loadTickets(List<TicketTemporalDto> tickets) {
        this.buildLayout();
        this.newOrder = false;
        this.existingOrder = false;
        this.orderTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(tickets.stream()
                .map(ticketTemporalDto -> new TicketPedidoSupport(ticketTemporalDto))
                .collect(Collectors.toList())));
        return showDialog();
    }

    @Override
    protected void onConfirm() {
        // Passes when a choice flag is set or a row is selected, and otherwise throws with the
        // message "Seleccione un pedido".
        if (!this.hasSelection() && (this.orderTable.getSelectedRowCount() == 0)) {
            throw new RuntimeException("Seleccione un pedido");
        }
    }

    /**
     * Sets the flag before confirming, so onConfirm passes even when no row is selected.
     */
    final void selectNew() {
        this.newOrder = true;
        this.existingOrder = false;
        this.confirm();
    }

    /**
     * Marks an existing order and confirms; onConfirm still passes with no row selected because
     * the flag is set.
     */
    final void selectExisting() {
        this.newOrder = false;
        this.existingOrder = true;
        this.confirm();
    }

    /**
     * Needs a selected row. It renders the temporary ticket text from that row's id and sends it
     * to a printer created from the Spring context, without confirming the dialog.
     */
    final void printTicket() {
        TicketPedidoSupport support = ((TicketPedidoSupport) this.orderTable.getSelectedPojo());
        String text = VentaCfdiHelper.renderTemporaryTicket(this.company, this.catalogoDao, support.getTicket().getId());
        VentaCfdiHelper.createPrinterFromContext(this, this.context, null, text);
    }
}
