/*
 * Records an inventory exit (salida) of one product from a warehouse. Enter in the code field runs
 * loadProduct, which finds the product and fills the read-only fields. It also loads the attribute
 * sets of the product's group into attributeList. Changes in the attribute or warehouse list
 * recompute the displayed stock when showStock is set. onConfirm validates the form and sends a
 * ProductoMovimientoDto to movementService, keeping the returned id. clear2 resets the form and
 * shows it again. addAttributeGroup creates a new attribute-value set for the loaded product's
 * group. `product` is the shared state: loadProduct sets it, while updateCost, onConfirm and
 * addAttributeGroup read it.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.PojoSelectDialog;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.LeadingZeroTextField;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Font;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ProductExitDialog extends FormDialog {

    CatalogoDao inventoryService;
    RecordService movementService;
    List<AlmacenProductoDto> warehouseProducts;
    /**
     * Default warehouse entry, selected by clear2 only when no warehouse is chosen; it stays null
     * if no entry has the id given to the constructor.
     */
    AlmacenProductoDto warehouseProduct;

    /**
     * When false, stockField is never created and updateCost returns immediately.
     */
    boolean showStock;
    boolean autoSearch;

    LeadingZeroTextField codeField;
    JTextField internalCodeField;
    JTextField unitField;
    JTextField typeField;
    JTextField descriptionField;
    AutoCompletePanel<EntidadAtributoDto> attributeList;
    AutoCompletePanel<AlmacenProductoDto> warehouseList;
    BigDecimalTextField stockField, costField, quantityField;
    JTextField notesField;

    /**
     * Null until loadProduct succeeds, and reset to null by clear2.
     */
    ProductoDto product;

    /**
     * Id of the recorded movement; 0 after clear2 until onConfirm succeeds.
     */
    int movementId;

    public ProductExitDialog(Window parent, CatalogoDao inventoryService, RecordService movementService, List<AlmacenProductoDto> warehouseProducts, int warehouseProductId, boolean showStock, boolean autoSearch) {
        super(parent, false, true);
        this.inventoryService = inventoryService;
        this.movementService = movementService;
        this.warehouseProducts = warehouseProducts;
        this.showStock = showStock;
        this.autoSearch = autoSearch;

        // The first entry whose id matches becomes the default.
        for (AlmacenProductoDto wpd : warehouseProducts) {
            if (wpd.getId() == warehouseProductId) {
                warehouseProduct = wpd;
                break;
            }
        }

        setTitle("Realizar Salida");
        setFormTitle("SALIDAS del Inventario");
        setFormDescription("Los campos con asteriscos (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        codeField = new LeadingZeroTextField(autoSearch);
        internalCodeField = GuiUtils.createTextField();
        unitField = GuiUtils.createTextField();
        typeField = GuiUtils.createTextField();
        descriptionField = GuiUtils.createTextField();

        // Starts empty; loadProduct fills it with the sets of the product's attribute group.
        attributeList = new AutoCompletePanel(EntidadAtributoDto.class, new ArrayList(), new PojoColumn[]{
                new DefaultPojoColumn("descripcion", "Valores", "Listado de valores que crean un conjunto de atributos").setSize("500")
        }, new AtributoTextConverter(this));

        warehouseList = new AutoCompletePanel(AlmacenProductoDto.class, warehouseProducts, new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave").setSize("60"),
                new DefaultPojoColumn("descripcion", "Descripcion").setSize("300"),
                new DefaultPojoColumn("consignacion", "Consignación").setSize("80")
        }, new ClaveTextFormatter(this));

        // Created only when stock is shown; every later use of stockField is guarded by showStock.
        if (showStock) {
            stockField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        }
        costField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        quantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        notesField = GuiUtils.createTextField();

        // A label column followed by fixed columns of 100, 200 and 200.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!]0[200!]3[200!]"));

        panel.add(GuiUtils.createSimpleLabel("Escriba o lea el código, tambien puede escribir la descripción"), "skip 1, al l, wrap");
        panel.add(GuiUtils.createBoldLabel("Código (*)"), "al r");
        panel.add(codeField, "span 2, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Código Interno"), "al r");
        panel.add(GuiUtils.setReadOnly(internalCodeField), "span 2, growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Unidad (*)"), "al r");
        panel.add(GuiUtils.setReadOnly(unitField), "growx");
        panel.add(GuiUtils.setReadOnly(typeField), "gapleft 10, growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Producto (*)"), "al r");
        panel.add(GuiUtils.setReadOnly(descriptionField), "span, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Atributos"), "al r");
        panel.add(attributeList, "span 2, growx");
        panel.add(GuiUtils.createButton(new RegistrarConjuntoAction(this)), "al l, wrap");

        panel.add(GuiUtils.createBoldLabel("Almacén (*)"), "al r");
        panel.add(warehouseList, "span, growx, wrap");

        if (showStock) {
            panel.add(GuiUtils.createSimpleLabel("Existencia"), "al r");
            panel.add(GuiUtils.setReadOnly(stockField), "growx, wrap");
        }
        panel.add(GuiUtils.createBoldLabel("Precio Unitario (*)"), "al r");
        panel.add(costField, "growx");
        panel.add(GuiUtils.createSimpleLabel("(precio al que se vendió el producto)"), "span, gapleft 5, wrap");
        panel.add(GuiUtils.createBoldLabel("Cantidad (*)"), "al r");
        panel.add(quantityField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Observaciones (*)"), "al r");
        panel.add(notesField, "span, growx, wrap 15");

        panel.add(createAcceptCancelPanel(), "span, al c");

        // Enter on the focused accept button runs the accept action
        KeyStroke quickKey = KeyStroke.getKeyStroke("pressed ENTER");
        getAcceptButton().getInputMap(JComponent.WHEN_FOCUSED).put(quickKey, "aceptar");
        getAcceptButton().getActionMap().put("aceptar", getAcceptAction());

        // The function given for the code field runs loadProduct when Enter is pressed there; the
        // other bindings chain the remaining fields to the accept button.
        bindEnterNavigation(codeField, attributeList.getSearchField(), (Function) -> {
            loadProduct();
            return null;
        });
        bindEnterNavigation(attributeList.getSearchField(), warehouseList.getSearchField());
        bindEnterNavigation(warehouseList.getSearchField(), costField);
        bindEnterNavigation(costField, quantityField);
        bindEnterNavigation(quantityField, notesField);
        bindEnterNavigation(notesField, getAcceptButton());

        // Kept disabled until a product with an attribute group is loaded.
        attributeList.setEnabled(false);
        // Picking a different attribute set or warehouse refreshes the stock figure.
        attributeList.addPropertyChangeListener("elemento", (PropertyChangeEvent evt) -> {
            updateCost();
        });
        warehouseList.addPropertyChangeListener("elemento", (PropertyChangeEvent evt) -> {
            updateCost();
        });
        addCloseListener(codeField);
        return panel;
    }

    private void loadProduct() {
        String code = StringUtils.trimToEmpty(codeField.getText().trim());
        // Codes of two characters or fewer are rejected after trimming: "ab" throws, "abc" is
        // searched. Every search below also requires the product to be enabled (deshabilitado
        // false).
        if (code.length() <= 2) {
            throw new RuntimeException("Escriba más de dos caracteres");
        }
        // Search by code first, then by internal code, then by description
        List<ProductoDto> products = inventoryService.findProductos(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.codigo", code), FilterFactory.eq("e.deshabilitado", Boolean.FALSE)}), CollectionUtils.toList(new Order[]{Order.asc("e.codigo")}), -1, -1);
        if (products.size() == 0) {
            products = inventoryService.findProductos(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.codigointerno", code), FilterFactory.eq("e.deshabilitado", Boolean.FALSE)}), CollectionUtils.toList(new Order[]{Order.asc("e.codigointerno")}), -1, -1);
            if (products.size() == 0) {
                products = inventoryService.findProductos(CollectionUtils.toList(new Filter[]{FilterFactory.con("e.descripcion", code), FilterFactory.eq("e.deshabilitado", Boolean.FALSE)}), CollectionUtils.toList(new Order[]{Order.asc("e.descripcion")}), -1, -1);
            }
        }

        // A single hit is taken directly. Several hits open a picker; when showWithItems returns false
        // the method returns and the earlier product and fields stay as they were.
        ProductoDto product = products.size() == 1 ? products.get(0) : null;
        if (product == null && products.size() > 1) {
            // The picker table uses a 20-point font and a code column fixed at 200 pixels, in an
            // 800x500 dialog.
            PojoTable table = new PojoTable(ProductoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("codigo", "Código"),
                new DefaultPojoColumn("descripcion", "Descripción")
            }, false, true);
            table.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
            table.getTableHeader().setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
            table.setRowHeight(25);
            table.getColumnModel().getColumn(0).setMinWidth(200);
            table.getColumnModel().getColumn(0).setPreferredWidth(200);
            table.getColumnModel().getColumn(0).setMaxWidth(200);
            PojoSelectDialog dlg = new PojoSelectDialog(this, table);
            dlg.setTitle("Seleccionar");
            dlg.setFormTitle("La búsqueda arrojó varios resultados");
            dlg.setFormDescription("Seleccione un resultado");
            dlg.buildLayout();
            dlg.setSize(800, 500);
            if (!dlg.showWithItems(products)) {
                return;
            }
            product = (ProductoDto) dlg.getSelectedPojo();
        }
        // Reached when no search matched, or when the picker confirmed without a selected row.
        if (product == null) {
            throw new RuntimeException("El producto no existe");
        }
        // Only products kept in inventory can have an exit recorded.
        if (!product.isInventario()) {
            throw new RuntimeException("El producto '" + product.getDescripcion() + "' no esta configurado para llevarse en inventario");
        }

        // The earlier product's attribute sets are unselected and removed first, so none of them
        // stays selectable for the new product.
        if (attributeList.getItems().size() > 0) {
            attributeList.select((EntidadAtributoDto) null);
            attributeList.getItems().clear();
        }
        this.product = product;

        // A group id above 0 means the product has attributes. Its sets are loaded ordered by
        // description.
        if (this.product.getGrupoId() > 0) {
            List<EntidadAtributoDto> attributes = inventoryService.findEntidadesAtributo(FilterBuilders.eq("e.grupo_id", Integer.valueOf(this.product.getGrupoId())), CollectionUtils.toList(new Order[]{Order.asc("e.descripcion")}), -1, -1);
            attributeList.getItems().addAll(attributes);
        }

        codeField.setText(this.product.getCodigo());
        internalCodeField.setText(this.product.getCodigoInterno());
        unitField.setText(this.product.getUnidad());
        typeField.setText(this.product.getTipo());
        descriptionField.setText(this.product.getDescripcion());
        attributeList.setEnabled(this.product.getGrupoId() > 0);
        // Refreshes stock only once a warehouse is already chosen; otherwise the warehouse
        // listener does it later.
        if (showStock && warehouseList.getValue() != null) {
            updateCost();
        }
        // Focus skips the attribute search when the product has no attribute group.
        if (this.product.getGrupoId() > 0) {
            attributeList.getSearchField().requestFocus();
        } else {
            warehouseList.getSearchField().requestFocus();
        }
    }

    /**
     * Looks up the stock for the loaded product, the chosen warehouse and the chosen attribute
     * set's JSON. The JSON is null when no set is picked, and the third argument is empty. Without
     * a product or a warehouse, the field shows zero.
     */
    private void updateCost() {
        // The stock field only exists when stock is shown
        if (!showStock) {
            return;
        }
        if (product != null && warehouseList.getValue() != null) {
            EntidadAtributoDto entidadAtributo = attributeList.getValue();
            JSONObject atributos = entidadAtributo != null ? new JSONObject(entidadAtributo.getAtributos()) : null;
            BigDecimal stock = inventoryService.calcularDecimalPorJson(product.getId(), warehouseList.getValue().getId(), "", atributos);
            stockField.setValue(NumericUtils.safeBg(stock));
        } else {
            stockField.setValue(NumericUtils.safeBg(NumericUtils.ZERO));
        }
    }

    /**
     * Calls buildLayout first, since the fields are only created in createContent. A warehouse
     * chosen in an earlier run is kept; otherwise the default entry is selected. Returns the
     * showDialog result, after which getMovementId gives the new movement id.
     */
    public boolean clear2() {
        buildLayout();
        movementId = 0;
        product = null;
        codeField.setText(null);
        internalCodeField.setText(null);
        unitField.setText(null);
        typeField.setText(null);
        descriptionField.setText(null);
        attributeList.select((EntidadAtributoDto) null);
        if (warehouseList.getValue() == null) {
            warehouseList.select(warehouseProduct);
        }
        if (showStock) {
            stockField.setValue(null);
        }
        costField.setValue(null);
        quantityField.setValue(null);
        notesField.setText(null);
        return this.showDialog();
    }

    public int getMovementId() {
        return this.movementId;
    }

    /**
     * Checks run in this order: product, attribute set, warehouse, cost, quantity, notes. Each
     * failed check throws with a message, and the cost, quantity and notes checks first focus the
     * field at fault.
     */
    @Override
    public void onConfirm() {
        if (product == null) {
            throw new RuntimeException("El producto es requerido");
        }

        EntidadAtributoDto entidadAtributo = attributeList.getValue();
        if (product.getGrupoId() > 0 && entidadAtributo == null) {
            // Declining the warning calls setKeepOpen(true) and returns without recording
            // anything.
            if (JOptionPane.showConfirmDialog(this, "El producto está configurado para manejar atributos pero no ha seleccionado ninguno, ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                setKeepOpen(true);
                return;
            }
        }

        AlmacenProductoDto warehouseProduct = warehouseList.getValue();
        if (warehouseProduct == null) {
            throw new RuntimeException("El almacén es requerido");
        }

        BigDecimal costo = NumericUtils.safeBg(costField.getValue());
        // A cost of zero is accepted; only negative costs are rejected.
        if (NumericUtils.ltZero(costo)) {
            costField.requestFocus();
            throw new RuntimeException("El costo debe ser igual o mayor que cero");
        }
        BigDecimal cantidad = NumericUtils.safeBg(quantityField.getValue());
        // Quantity must be strictly positive, so 0 is rejected.
        if (NumericUtils.lteZero(cantidad)) {
            quantityField.requestFocus();
            throw new RuntimeException("La cantidad debe ser mayor que cero");
        }
        String observaciones = StringUtils.trimToEmpty(notesField.getText());
        // Notes must be more than five characters after trimming: "roto" (4) is rejected, "dañado"
        // (6) passes.
        if (observaciones.length() <= 5) {
            notesField.requestFocus();
            throw new RuntimeException("Escriba unas observaciones del motivo de la salida");
        }

        ProductoMovimientoDto movement = new ProductoMovimientoDto();
        movement.setProductoId(this.product.getId());
        // 0 means no attribute set was chosen.
        movement.setEntidadId(entidadAtributo != null ? entidadAtributo.getId() : 0);
        movement.setAlmacenId(warehouseProduct.getId());
        movement.setCosto(costo);
        movement.setCantidad(cantidad);
        movement.setObservaciones(observaciones);
        // Only the first element of the returned array is kept as the movement id.
        this.movementId = movementService.applyProductoMovimiento(movement, false)[0];
    }

    /**
     * Requires a loaded product.
     */
    final void addAttributeGroup() {
        if (this.product == null) {
            throw new RuntimeException("No hay producto seleccionado");
        }

        // Every product attribute is loaded into a map by id; Collectors.toMap throws
        // IllegalStateException if two share an id. The product's grupoAtributos JSON decides
        // which attributes the selector shows.
        Map<Integer, AtributoProductoDto> atributes = inventoryService.findAtributosProducto(null, null, -1, -1).stream().collect(Collectors.toMap((AtributoProductoDto t) -> t.getId(), (AtributoProductoDto u) -> u));
        AttributeSelectorDialog dlg = new AttributeSelectorDialog(this, atributes, new JSONObject(this.product.getGrupoAtributos()));
        dlg.setFormTitle("Grupo: " + this.product.getGrupoNombre());
        // Passing null opens the selector with nothing preselected, and nothing happens unless the
        // user confirms.
        if (dlg.setValues((JSONObject) null)) {
            JSONObject grupoAtributos = dlg.getValues();

            // Rejects a value combination already used in the group, so the same set is not saved
            // twice.
            int count = inventoryService.countEntradasPorJson(this.product.getGrupoId(), grupoAtributos);
            if (count > 0) {
                throw new RuntimeException("El conjunto de valores de atributos ya existe");
            }

            // The new set is saved, read back by its returned id, added to the list and selected.
            int entityId = movementService.saveProductoAttributes(this.product.getGrupoId(), grupoAtributos);
            EntidadAtributoDto selectedEntidadAtributo = inventoryService.findEntidadAtributo(FilterBuilders.byId(entityId));
            this.attributeList.getItems().add(selectedEntidadAtributo);
            this.attributeList.select(selectedEntidadAtributo, true);
        }
    }

}
