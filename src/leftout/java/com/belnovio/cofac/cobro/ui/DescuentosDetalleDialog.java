/*
 * Lists the credit rows (CuentaPorPagarCreditoDto) recorded against one cuenta por pagar and lets
 * the user remove the selected row. buildContent loads the rows once from DataService, filtered on
 * e.cuentacredito_id equal to the account id and ordered by creacion ascending, into a local-list
 * table. An EliminarDescuentoAction button calls eliminarDescuento, which asks for confirmation,
 * cancels the row through CrudFacade, removes it from the table and sets confirmado so the caller
 * can tell that data changed.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.cobro.base.BaseDialog;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.helpers.Filters;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class DescuentosDetalleDialog extends BaseDialog {

    DataService dataService;

    CrudFacade facade;

    /**
     * The account whose discounts are listed; its concepto appears in the header and its id is the
     * query filter, so it must be non-null when the dialog is constructed.
     */
    CuentaPorPagarDto cuentaPorPagar;

    PojoTable detalleTable;

    /**
     * Set to true by a removal in eliminarDescuento, cleared by onDescuentoEliminado, and read by
     * callers through isConfirmado.
     */
    boolean confirmado;

    public DescuentosDetalleDialog(
            final Window owner, final DataService dataService, final CrudFacade facade,
            final CuentaPorPagarDto cuentaPorPagar
    ) {
        super(owner);
        this.dataService = dataService;
        this.facade = facade;
        this.cuentaPorPagar = cuentaPorPagar;
        setTitle("Detalle de Descuentos");
        setHeaderTitle("Cuenta: " + cuentaPorPagar.getConcepto());
        setHeaderMessage("Listado de cuentas a las que se aplicó un descuento según la cuenta seleccionada");
    }

    @Override
    protected JComponent buildContent() {
        // The two trailing -1 arguments are passed unchanged to getCuentaPorPagarCreditos; the
        // rows are fetched only here and are not reloaded after a removal.
        final List detalles = this.dataService.getCuentaPorPagarCreditos(
                Filters.filterEq("e.cuentacredito_id",
                        this.cuentaPorPagar.getId()), Order.toList(new Order[]{Order.asc("e.creacion")}), -1, -1);
        this.detalleTable = new PojoTable(
                CuentaPorPagarCreditoDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("cuentaDebitoConcepto", "Cuenta", "Concepto de la cuenta por cobrar"),
                        new DefaultPojoColumn("cuentaDebitoFecha", "Fecha", "Fecha de la cuenta por cobrar", FormatUtils.SimpleDateFormat),
                        new DefaultPojoColumn("importe", "Descuento", "Monto descontado en la moneda original de la cuenta",
                                FormatUtils.MillionFormatSixDigits),
                        new DefaultPojoColumn("cuentaCreditoMoneda", "Moneda", "Moneda original de la cuenta"),
                        new DefaultPojoColumn("cuentaCreditoTipoCambio", "T.C.", "Tipo de cambio", FormatUtils.MillionFormatSixDigits),
                        new DefaultPojoColumn("importe", "Descuento", "Monto descontado en pesos mexicanos",
                                FormatUtils.MillionFormatSixDigits)
                }, false, false
        );
        this.detalleTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // With sorting disabled, the rows keep the ascending creacion order that the query
        // returned.
        this.detalleTable.setSortingType(PojoTable.SORTING_DISABLED);
        this.detalleTable.getPojoModel().setDataSource(new LocalListPojoDataSource(detalles));
        final JScrollPane detallePane = new JScrollPane(this.detalleTable);
        // Because the JScrollPane wraps the table, the table's parent is the scroll pane's
        // viewport; painting it white fills the empty area below the last row.
        this.detalleTable.getParent().setBackground(Color.white);
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[700,fill,grow]",
                "[]2[250,fill,grow]15[]"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarDescuentoAction(this))), "growx 0, wrap");
        panel.add(detallePane, "span, grow, wrap 15");
        panel.add(createClosePanel(), "growx 0, center");
        return panel;
    }

    /**
     * Clears the flag before showing the dialog, so isConfirmado afterwards reports only removals
     * made during this showing.
     */
    public void onDescuentoEliminado() {
        confirmado = false;
        showDialog();
    }

    public boolean isConfirmado() {
        return confirmado;
    }

    final void eliminarDescuento() {
        final int opt = JOptionPane.showConfirmDialog(this, "¿Desea eliminar el descuento seleccionado?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Any answer other than OK, including closing the prompt, leaves both the data and the
        // table untouched.
        if (opt != JOptionPane.OK_OPTION) {
            return;
        }
        final CuentaPorPagarCreditoDto item = (CuentaPorPagarCreditoDto) this.detalleTable.getSelectedPojo();
        // The backend cancellation runs before the row is removed from the model, so if
        // cancelCobroByIdB throws, the row stays visible and confirmado is not set.
        this.facade.cancelCobroByIdB(item.getId());
        this.detalleTable.getPojoModel().deletePojo(item);
        confirmado = true;
    }
}
