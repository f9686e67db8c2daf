/*
 * Builds a form for a service order's serie and folio and, on confirm, looks the order up through
 * CatalogoDao. It refuses an order that does not exist or that already carries a sale id. Callers
 * show the form with reset(), then read getOrder() and getItems(), which hold what the last
 * successful onConfirm() found. createContent() creates the text fields that reset() and
 * onConfirm() use, so it must run before either touches them.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Looks up a service order by serie and folio to charge it at the counter. After a successful
 * confirm it holds the order and its items.
 */
public class ServiceOrderPaymentDialog extends FormDialog {

    /**
     * The same DAO serves both the order lookup and the order's item list.
     */
    CatalogoDao catalogo;
    JTextField serieField;
    JTextField folioField;

    /**
     * Set by onConfirm; it is null after a lookup that found nothing or found an order that was
     * already charged.
     */
    OrdenServicioDto order;
    /**
     * The items of order, sorted by ascending item id. They are only reloaded when a lookup passes
     * both checks.
     */
    List<ProductoOrdenServicioDto> items;

    public ServiceOrderPaymentDialog(Window window, final CatalogoDao catalogo) {
        super(window);
        this.catalogo = catalogo;
        setTitle("Orden de Servicio");
        setFormTitle("Cobrar Orden de Servicio");
        setFormDescription("Indique la serie y folio de la orden de servicio que desea cobrar");
    }

    @Override
    protected JComponent createContent() {
        serieField = GuiUtils.createTextField();
        folioField = GuiUtils.createTextField();
        serieField.setFont(new Font(null, Font.BOLD, 16));
        folioField.setFont(new Font(null, Font.BOLD, 16));

        // The label column takes its natural width and the field column is fixed at 300 pixels;
        // the 15-pixel gap after the folio row sets the buttons apart.
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[300!]"));
        panel.add(GuiUtils.createBoldSizedLabel("Serie", 16));
        panel.add(serieField, "growx, wrap");
        panel.add(GuiUtils.createBoldSizedLabel("Folio", 16));
        panel.add(folioField, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        bindEnterNavigation(serieField, folioField);
        bindEnterNavigation(folioField, getAcceptButton());

        // Folio is parsed as an int on confirm, so typing lets only digits through.
        folioField.addKeyListener(new SoloNumerosKeyListener());

        return panel;
    }

    /**
     * Clears the fields and shows the dialog; returns the result of showDialog.
     */
    public boolean reset() {
        // The fields are only assigned in createContent, so they are null until the form content
        // exists.
        buildLayout();
        serieField.setText(null);
        folioField.setText(null);
        return showDialog();
    }

    public OrdenServicioDto getOrder() {
        return order;
    }

    public List<ProductoOrdenServicioDto> getItems() {
        return items;
    }

    @Override
    public void onConfirm() {
        // Serie is trimmed before matching, so " A " and "A" find the same order.
        final String serie = serieField.getText().trim();
        final int folio = FormUtils.parseIntField(folioField);

        // Both filters must match, so the order is found by serie and folio together.
        final List filtros = new ArrayList<>();
        filtros.add(FilterFactory.eq("e.serie", serie));
        filtros.add(FilterFactory.eq("e.folio", Integer.valueOf(folio)));
        this.order = catalogo.findOrdenServicio(filtros);

        // Throwing here stops onConfirm before the items query, leaving focus and selection on
        // serie for a new attempt.
        if (order == null) {
            serieField.selectAll();
            serieField.requestFocus();
            throw new RuntimeException("No existe orden de servicio con la serie y folio proporcionados");
        }
        // A non-zero ventaId means the order is already linked to a sale. order is cleared first
        // so that getOrder does not hand out the refused order.
        if (order.getVentaId() != 0) {
            order = null;
            serieField.selectAll();
            serieField.requestFocus();
            throw new RuntimeException("La orden de servicio ya fué cobrada en caja");
        }

        // Items are loaded by the found order's id and sorted by ascending item id.
        this.items = catalogo.findProductosOrdenServicio(FilterBuilders.eq("e.orden_id", order.getId()),
                CollectionUtils.toList(Order.asc("e.id")), -1, -1);
    }

}
