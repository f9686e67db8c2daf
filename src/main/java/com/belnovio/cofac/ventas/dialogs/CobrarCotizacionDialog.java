/*
 * Asks for the serie and folio of a cotización, loads it with its partidas, and resolves every
 * partida's product code to a catalog product id so the caller can bill it. clearAndShow builds
 * the form, blanks both fields and returns showDialog's result; the results are then read through
 * getCotizacion, getPartidas and getCodigoIds. onConfirm rejects by throwing in four cases: the
 * cotización does not exist, it already has CFDI text, a partida lacks a code, or a partida uses a
 * code missing from the catalog.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.GuiUtils;

import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CobrarCotizacionDialog extends FormDialog {

    CatalogoDao catalogo;
    JTextField serieField;
    JTextField folioField;

    CotizacionDto cotizacion;
    List<PartidaCotizacionDto> partidas;
    /**
     * Maps product code to catalog product id, built in onConfirm from the products whose codes
     * appear in the partidas.
     */
    Map<String, Integer> codigoIds;

    public CobrarCotizacionDialog(Window window, final CatalogoDao catalogo) {
        super(window);
        this.catalogo = catalogo;
        setTitle("Cotización");
        setFormTitle("Cobrar Cotización");
        setFormDescription("Indique la serie y folio de la cotización que desea cobrar");
    }

    @Override
    protected JComponent createContent() {
        serieField = GuiUtils.createTextField();
        folioField = GuiUtils.createTextField();
        serieField.setFont(new Font(null, Font.BOLD, 16));
        folioField.setFont(new Font(null, Font.BOLD, 16));

        final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[300!]"));
        panel.add(GuiUtils.createBoldSizedLabel("Serie", 16));
        panel.add(serieField, "growx, wrap");
        panel.add(GuiUtils.createBoldSizedLabel("Folio", 16));
        panel.add(folioField, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        bindEnterNavigation(serieField, folioField);
        bindEnterNavigation(folioField, getAcceptButton());

        folioField.addKeyListener(new SoloNumerosKeyListener());

        return panel;
    }

    public boolean clearAndShow() {
        buildLayout();
        serieField.setText(null);
        folioField.setText(null);
        return showDialog();
    }

    public CotizacionDto getCotizacion() {
        return cotizacion;
    }

    public List<PartidaCotizacionDto> getPartidas() {
        return partidas;
    }

    public Map<String, Integer> getCodigoIds() {
        return codigoIds;
    }

    @Override
    public void onConfirm() {
        // The trimmed serie and the folio as an Integer are both matched by equality.
        final String serie = serieField.getText().trim();
        final int folio = FormUtils.parseIntField(folioField);

        final List filtros = new ArrayList<>();
        filtros.add(FilterFactory.eq("e.serie", serie));
        filtros.add(FilterFactory.eq("e.folio", Integer.valueOf(folio)));
        this.cotizacion = catalogo.findCotizacion(filtros);

        if (cotizacion == null) {
            serieField.selectAll();
            serieField.requestFocus();
            throw new RuntimeException("No existe orden de servicio con la serie y folio proporcionados");
        }

        // Any non-blank cfdis value counts as already billed; the found cotización is dropped so
        // the getter does not expose it.
        final String cfdis = StringUtils.trimToNull(cotizacion.getCfdis());
        if (cfdis != null) {
            cotizacion = null;
            serieField.selectAll();
            serieField.requestFocus();
            throw new RuntimeException("La cotización ya fué cobrada");
        }

        this.partidas = catalogo.findPartidasCotizacion(cotizacion.getId());

        final List<String> codigos = new ArrayList<>();
        try {
            for (PartidaCotizacionDto p : partidas) {
                if (StringUtils.trimToNull(p.getCodigo()) == null) {
                    throw new RuntimeException("La cotización no se puede vender por que la partida no posee código de producto o servicio: " + p.getDescripcion());
                }
                // The flag passed is true only when the code is not yet collected, so each
                // distinct code is kept once; codes compare exactly, e.g. partidas with "A1",
                // "A1", "B2" yield ["A1", "B2"].
                CfdiReportUtils.addIfNotNullAndFlag(codigos, !codigos.contains(p.getCodigo()), p.getCodigo());
            }
            // One query fetches all needed products by their codes instead of one lookup per
            // partida.
            final List prodfilter = FilterBuilders.eq("e.codigo", codigos);
            final List<ProductoDto> productos = catalogo.findProductos(prodfilter, null, -1, -1);
            // Collectors.toMap throws IllegalStateException if two catalog products share a code,
            // and that exception is also caught below.
            this.codigoIds = productos.stream().collect(Collectors.toMap(ProductoDto::getCodigo, ProductoDto::getId));
            // every partida must refer to a product code present in the catalog
            for (PartidaCotizacionDto p : partidas) {
                if (!codigoIds.containsKey(p.getCodigo())) {
                    throw new RuntimeException("La cotización no se puede puede vender por que la partida indica un código que no existe en el catálogo: " + p.getDescripcion());
                }
            }
        } catch (final RuntimeException re) {
            // Any rejection from the partida checks, including the toMap case, resets cotizacion
            // and partidas before rethrowing, so getCotizacion and getPartidas return null after a
            // failed confirmation.
            cotizacion = null;
            partidas = null;
            throw re;
        }
    }

}
