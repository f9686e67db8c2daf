/*
 * Prompts for a remisión folio, looks it up for one sucursal, and on success keeps the sale and
 * its product lines for the caller to read through getRemision and getProductos. The caller calls
 * open with the ids already in the sale in progress; open builds the form, resets the field and
 * returns the result of showDialog. onConfirm does the work: it validates the folio and queries
 * the catalog. It rejects missing, non-pending or already added remisiones by throwing with a
 * message, and only then loads the product lines.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.GuiUtils;

import java.awt.Font;
import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AgregarRemisionDialog extends FormDialog {

    CatalogoDao catalogo;
    int sucursalId;
    JTextField folioField;
    /**
     * Ids of remisiones already in the sale; set by open and read by onConfirm, so open must run
     * before any confirmation.
     */
    Set<Integer> idsAgregados;

    VentaDto remision;
    List<ProductoVentaDto> productos;

    public AgregarRemisionDialog(Window window, final CatalogoDao catalogo, final int sucursalId) {
        super(window);
        this.catalogo = catalogo;
        this.sucursalId = sucursalId;
        setTitle("Agregar Remisión");
        setFormTitle("Buscar y Agregar Remisión");
        setFormDescription("Indique el folio de la remisión que desea agregar a la venta en proceso");
    }

    @Override
    protected JComponent createContent() {
        folioField = GuiUtils.createTextField();
        folioField.setFont(new Font(null, Font.BOLD, 16));

        final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[300!]"));
        panel.add(GuiUtils.createBoldSizedLabel("Folio de Remisión", 16));
        panel.add(folioField, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        bindEnterNavigation(folioField, getAcceptButton());

        return panel;
    }

    public boolean open(final Set<Integer> ids) {
        buildLayout();
        this.idsAgregados = ids;
        folioField.setText(null);
        folioField.requestFocus();
        return showDialog();
    }

    public VentaDto getRemision() {
        return remision;
    }

    public List<ProductoVentaDto> getProductos() {
        return productos;
    }

    @Override
    public void onConfirm() {
        final String folio = StringUtils.trimToNull(folioField.getText());
        // Blank input and folios shorter than three characters after trimming are rejected before
        // any query; for example " 12 " becomes "12" and fails.
        if(folio == null || folio.length() < 3) {
            folioField.requestFocus();
            throw new RuntimeException("Escriba un folio válido");
        }
        // The match is limited to this sucursal (the store's own, 0, is a NULL sucursal_id), the
        // exact folio, and rows flagged as remisión.
        final List filters = FilterBuilders.eqOrNull("e.sucursal_id", sucursalId);
        filters.add(FilterFactory.eq("e.folio", folio));
        filters.add(FilterFactory.eq("e.remision", Boolean.TRUE));

        this.remision = catalogo.findVenta(filters);
        if (remision == null) {
            folioField.selectAll();
            folioField.requestFocus();
            throw new RuntimeException("No existe remisión con el folio proporcionado");
        }

        if (!"Pendiente".equals(remision.getStatus())) {
            // Only a status exactly equal to "Pendiente" passes; clearing remision keeps
            // getRemision from returning a remisión that failed this check.
            remision = null;
            folioField.selectAll();
            folioField.requestFocus();
            throw new RuntimeException("La remisión ya no se encuentra pendiente");
        }

        // Compared by id against the set passed to open, so the same remisión cannot be added
        // twice to one sale.
        if (idsAgregados.contains(remision.getId())) {
            remision = null;
            folioField.selectAll();
            folioField.requestFocus();
            throw new RuntimeException("La remisión ya fué agregada");
        }

        // Reached only after every check passes; loads the lines whose venta_id is the accepted
        // remisión's id.
        this.productos = catalogo.findProductosVenta(FilterBuilders.eq("e.venta_id", Integer.valueOf(remision.getId())), null, -1, -1);
    }

}
