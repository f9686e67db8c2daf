/*
 * Builds a form of three numeric fields: the sales fixed fund, the suppliers fixed fund and the
 * exchange rate. onConfirm rejects negative values and then sends all three with the sucursal id
 * to calculateVentaTotales. The returned ids are kept in fields that the caller reads through
 * getCajaId and getMovimientoId after the dialog closes. getTipoCambio reads the field itself, not
 * a saved value.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTitledSeparator;

/**
 * Opens a caja for the sucursal. It takes a fixed fund for sales, a fixed fund for suppliers and
 * the dollar exchange rate, and keeps the ids returned by the service.
 */
public class OpenCashDialog extends FormDialog {

    RecordService servicio;
    int sucursalId;
    BigDecimalTextField fondoVentas;
    BigDecimalTextField tipoCambioField;
    BigDecimalTextField fondoProveedores;

    /**
     * Both ids stay 0 until a confirm has completed.
     */
    int cajaId;
    int movimientoId;

    public OpenCashDialog(Window window, final RecordService servicio, final int sucursalId) {
        super(window);
        this.servicio = servicio;
        this.sucursalId = sucursalId;
        setTitle("Caja para Venta");
        setFormTitle("Abrir Caja");
        setFormDescription("Proporcione la información");
    }

    @Override
    protected JComponent createContent() {
        fondoVentas = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        tipoCambioField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        fondoProveedores = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        // All three inputs use the same bold 16-point font as the labels and separators.
        fondoVentas.setFont(new Font(null, Font.BOLD, 16));
        tipoCambioField.setFont(new Font(null, Font.BOLD, 16));
        fondoProveedores.setFont(new Font(null, Font.BOLD, 16));

        // Two label/field pairs per row, 30 px apart. Each field column is fixed at 100 px.
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[]10[100!] 30 []10[100!]"));
        final JXTitledSeparator tsCajaVenta = new JXTitledSeparator("Caja para Ventas");
        tsCajaVenta.setFont(new Font(null, Font.BOLD, 16));
        // Each separator spans one label-and-field pair, heading the left and right halves.
        panel.add(tsCajaVenta, "span 2");
        final JXTitledSeparator tsCajaCompras = new JXTitledSeparator("Caja para Proveedores");
        tsCajaCompras.setFont(new Font(null, Font.BOLD, 16));
        panel.add(tsCajaCompras, "span 2, wrap");
        panel.add(GuiUtils.createBoldSizedLabel("Fondo Fijo", 16), "al r");
        panel.add(fondoVentas, "growx");
        panel.add(GuiUtils.createBoldSizedLabel("Fondo Fijo", 16), "al r");
        panel.add(fondoProveedores, "growx, wrap");
        // The exchange rate sits alone on the third row, so the right half of that row stays
        // empty.
        panel.add(GuiUtils.createBoldSizedLabel("Precio Dolar", 16), "al r");
        panel.add(tipoCambioField, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        // Enter moves from the sales fund to the exchange rate, then to the suppliers fund in the
        // right column, and finally to Accept. This differs from the visual row order.
        bindEnterNavigation(fondoVentas, tipoCambioField);
        bindEnterNavigation(tipoCambioField, fondoProveedores);
        bindEnterNavigation(fondoProveedores, getAcceptButton());
        addCloseListener(fondoVentas);

        return panel;
    }

    public int getCajaId() {
        return cajaId;
    }

    /**
     * Reads the field on every call, so it reflects the field's current content rather than a
     * value stored at confirm time.
     */
    public BigDecimal getTipoCambio() {
        return NumericUtils.safeBg(tipoCambioField.getValue());
    }

    public int getMovimientoId() {
        return movimientoId;
    }

    @Override
    public void onConfirm() {
        // Zero passes. Only negative amounts are rejected, and each check runs before the service
        // is called.
        final BigDecimal fondoFijo = NumericUtils.safeBg(fondoVentas.getValue());
        if (NumericUtils.ltZero(fondoFijo)) {
            throw new RuntimeException("El saldo inicial es negativo");
        }
        // Reading through getTipoCambio makes the value checked here the same one sent to the
        // service.
        final BigDecimal tipoCambio = getTipoCambio();
        if (NumericUtils.ltZero(tipoCambio)) {
            throw new RuntimeException("El tipo de cambio es negativo");
        }
        // The local variable shadows the field of the same name, which is why the field is reached
        // through this.
        final BigDecimal fondoProveedores = NumericUtils.safeBg(this.fondoProveedores.getValue());
        if (NumericUtils.ltZero(fondoProveedores)) {
            throw new RuntimeException("El saldo inicial para proveedores es negativo");
        }

        // result holds the caja id and the movimiento id
        final int[] result = servicio.calculateVentaTotales(sucursalId, fondoFijo, tipoCambio, fondoProveedores);
        // The ids are stored only when the service call returns. If any check throws, the previous
        // values remain.
        this.cajaId = result[0];
        // An array shorter than two elements would throw here, after the service has already run.
        this.movimientoId = result[1];
    }
}
