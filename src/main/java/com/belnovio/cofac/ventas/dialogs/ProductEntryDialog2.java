/*
 * Edits an existing product entry movement. createContent builds the fields and fills them with
 * the movement's warehouse, date, cost and quantity, and the movement's warehouse must be in the
 * given list because it is selected through Optional.get. onConfirm reads the fields back,
 * validates them in a fixed order and only then sends the values to the record service together
 * with the movement's id.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Forma para modificar los datos de una entrada
 */
public class ProductEntryDialog2 extends FormDialog {

    RecordService recordService;

    /**
     * Listado de almacenes para el producto seleccionado
     */
    List<AlmacenProductoDto> warehouses;

    /**
     * Panel para seleccionar almacenes
     */
    AutoCompletePanel<AlmacenProductoDto> warehouseSelector;

    JFormattedTextField dateField;

    BigDecimalTextField costField;
    BigDecimalTextField quantityField;

    ProductoMovimientoDto movement;

    public ProductEntryDialog2(Window parent, RecordService recordService, List<AlmacenProductoDto> warehouses, ProductoMovimientoDto movement) {
        super(parent);
        this.recordService = recordService;
        this.warehouses = warehouses;
        this.movement = movement;
        this.setTitle("Modificar Entrada");
        this.setFormTitle("Entrada para " + movement.getProductoDescripcion());
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {

        // Lists the given warehouses with code, description and consignment columns, turning the
        // chosen item into text through AlmacenProductoTextConverter.
        warehouseSelector = new AutoCompletePanel<>(AlmacenProductoDto.class, warehouses, new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave").setSize("60"),
                new DefaultPojoColumn("descripcion", "Descripcion").setSize("300"),
                new DefaultPojoColumn("consignacion", "Consignación").setSize("80")},
                new AlmacenProductoTextConverter(this));

        dateField = new JFormattedTextField();

        costField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        quantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        // Aplicar el formato a la fecha
        SwingHelper.setDateMask(dateField);

        JPanel panel = new JPanel(new MigLayout("insets 10", "[]10[140!]"));

        panel.add(GuiUtils.createBoldLabel("Almacén (*)"), "r");
        panel.add(this.warehouseSelector, "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Fecha (*)"), "r");
        panel.add(dateField, "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Costo de Compra (*)"), "r");
        panel.add(this.costField, "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Cantidad (*)"), "r");
        panel.add(this.quantityField, "span, growx, wrap 15");

        panel.add(this.createAcceptCancelPanel(), "span, c");

        // Enter moves focus from the warehouse search to the date, then to cost and quantity, and
        // finally to the accept button.
        this.bindEnterNavigation(this.warehouseSelector.getSearchField(), dateField);
        this.bindEnterNavigation(this.dateField, costField);
        this.bindEnterNavigation(this.costField, quantityField);
        this.bindEnterNavigation(this.quantityField, getAcceptButton());

        // Seleccionar el almacén correspondiente
        warehouseSelector.select(warehouses.stream().filter(whp -> whp.getId() == movement.getAlmacenId()).findFirst().get());

        // Restaurar los valores para la modificación
        dateField.setValue(FormatUtils.SimpleDateFormat.format(movement.getFecha()));
        // Cost and quantity are restored from the movement as they are, while the date was written
        // as text in the same format that onConfirm parses.
        costField.setValue(movement.getCosto());
        quantityField.setValue(movement.getCantidad());

        // Editing starts at the cost field rather than at the warehouse.
        costField.requestFocus();
        return panel;
    }

    @Override
    public void onConfirm() {
        AlmacenProductoDto warehouse = warehouseSelector.getValue();
        // The date field holds text, which is parsed back with the same format used to fill it; a
        // null result is reported as a missing date.
        Date date = FormatUtils.parse(FormatUtils.SimpleDateFormat, (String) dateField.getValue());

        BigDecimal cost = costField.getValue();
        BigDecimal quantity = quantityField.getValue();

        // The first failing check throws its message, so nothing is saved until every check
        // passes. A zero or negative amount fails, so a cost of 0 gives "El costo requerido".
        if (warehouse == null) {
            throw new RuntimeException("El almacén es requerido");
        } else if (date == null) {
            throw new RuntimeException("La fecha de movimiento es requerida");
        } else if (cost == null || NumericUtils.lteZero(cost)) {
            throw new RuntimeException("El costo requerido");
        } else if (quantity == null || NumericUtils.lteZero(quantity)) {
            throw new RuntimeException("La cantidad requerida");
        }
        // Passes the movement id, the date and the warehouse id, then quantity before cost.
        recordService.addProductoStock(this.movement.getId(), date, warehouse.getId(), quantity, cost);
    }
}
