/*
 * Records one inventory entry for a product. The user types a code, and searchProduct resolves it
 * to a product: exact code first, then internal code, then a match on description. It offers a
 * picker when several products match, and a creation form when none match and creation is allowed.
 * A found product fills the read-only fields and loads its attribute sets. When showStock is set,
 * refreshStock recomputes stock, and the recipe cost for Kit/Receta products, each time the
 * attribute or warehouse selection changes. reset clears the form and shows the dialog; onConfirm
 * validates the input and saves a movement whose id getMovementId returns.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.Catalogos.ProductForm;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.PojoSelectDialog;
import com.belnovio.cofac.Con.dialogs.cartaporte.SatCatalogs;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.LeadingZeroTextField;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingHelper;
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

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductEntryDialog extends FormDialog{
    AppContext context;
    CatalogoDao productQuerier;
    RecordService movementService;
    SatCatalogs taxService;
    /**
     * Copied into every saved movement as its cash register id (setVentaCajaId).
     */
    int cashRegisterId;
    /**
     * When true, a code that matches no product opens the product creation form instead of
     * failing.
     */
    boolean canCreateProduct;
    List<AlmacenProductoDto> warehouses;
    /**
     * First warehouse whose id equals the constructor's preselectedId; stays null if none matches.
     * reset selects it only while no warehouse is chosen.
     */
    AlmacenProductoDto preselectedWarehouse;
    /**
     * stockField is only created when this is true, and refreshStock is only reached under this
     * flag, so stockField is never touched otherwise.
     */
    boolean showStock;
    /**
     * Only passed to the code field's constructor; nothing else here reads it.
     */
    boolean showCost;
    /**
     * Sent with each movement to saveProductoMovimiento.
     */
    boolean fromPurchase;
    
    LeadingZeroTextField codeField;
    JTextField internalCodeField;
    JTextField unitField;
    JTextField typeField;
    JTextField descriptionField;
    AutoCompletePanel<EntidadAtributoDto> attributesList;
    AutoCompletePanel<AlmacenProductoDto> warehouseList;
    BigDecimalTextField stockField;
    JFormattedTextField dateField;
    JFormattedTextField expiryField;
    BigDecimalTextField unitCostField;
    
    JLabel costLabel;
    
    BigDecimalTextField quantityField;
    JTextField notesField;
    
    /**
     * Null until searchProduct succeeds and again after reset; onConfirm and addAttributeGroup
     * both refuse to run without it.
     */
    ProductoDto selectedProduct;
    /**
     * Id returned by the last save; reset sets it to 0, so it stays 0 when the dialog is
     * cancelled.
     */
    int movementId;

    public ProductEntryDialog(Window parent, AppContext context, CatalogoDao productQuerier,
                              RecordService movementService, SatCatalogs taxService,
                              int cashRegisterId, boolean canCreateProduct, 
                              List<AlmacenProductoDto> warehouses, int preselectedId, boolean showStock, 
                              boolean showCost, boolean fromPurchase) {
        super(parent, false, true);
        this.context = context;
        this.productQuerier = productQuerier;
        this.movementService = movementService;
        this.taxService = taxService;
        this.cashRegisterId = cashRegisterId;
        this.canCreateProduct = canCreateProduct;
        this.warehouses = warehouses;
        this.showStock = showStock;
        this.showCost = showCost;
        this.fromPurchase = fromPurchase;
        // Picks the first warehouse with the requested id and stops there.
        for(AlmacenProductoDto dto : warehouses){
            if(dto.getId() == preselectedId){
                preselectedWarehouse = dto;
                break;
            }
        }
        setTitle("Realizar Entrada");
        setFormTitle("ENTRADAS al Inventario");
        setFormDescription("Los campos con asteriscos (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        codeField = new LeadingZeroTextField(showCost);
        internalCodeField = GuiUtils.createTextField();
        unitField = GuiUtils.createTextField();
        typeField = GuiUtils.createTextField();
        descriptionField = GuiUtils.createTextField();
        // Starts empty; searchProduct fills it with the attribute sets of the chosen product's
        // group.
        attributesList = new AutoCompletePanel<>(EntidadAtributoDto.class, new ArrayList<>(), new PojoColumn[]{
            new DefaultPojoColumn("descripcion", "Valores", "Listado de valores que crean un conjunto de atributos").setSize("500")
        }, new AttributeTextProvider(this));
        
        warehouseList = new AutoCompletePanel<>(AlmacenProductoDto.class, warehouses, new PojoColumn[]{
            new DefaultPojoColumn("clave", "Clave").setSize("60"),
            new DefaultPojoColumn("descripcion", "Descripcion").setSize("300"),
            new DefaultPojoColumn("consignacion", "Consignación").setSize("80")
        }, new ProductKeyTextProvider(this));
        // Left null when stock is hidden.
        if(showStock){
            stockField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        }
        dateField = new JFormattedTextField();
        expiryField = new JFormattedTextField();
        unitCostField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        costLabel = GuiUtils.createSimpleLabel("(costo unitario por compra o producción)");
        quantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        notesField = GuiUtils.createTextField();
        
        // The mask follows the dd/mm/yyyy hh:mm hint shown beside the field, and onConfirm parses
        // the text with FullDateTimeFormat.
        SwingHelper.setMask(dateField, "##/##/#### ##:##");
        SwingHelper.setDateMask(expiryField);

        // A label column, then fixed columns of 100, 200 and 200 pixels.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!]0[200!]3[200!]"));
        panel.add(GuiUtils.createSimpleLabel("Escriba o lea el código, tambien puede escribir la descripción"), "skip 1, span, al l, wrap");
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
        panel.add(attributesList, "span 2, growx");
        panel.add(GuiUtils.createButton(new RegisterSetAction(this)), "al l, wrap");
        panel.add(GuiUtils.createBoldLabel("Almacén (*)"), "al r");
        panel.add(warehouseList, "span, growx, wrap");
        if(showStock){
            panel.add(GuiUtils.createSimpleLabel("Existencia"), "al r");
            panel.add(GuiUtils.setReadOnly(stockField), "growx, wrap");
        }
        panel.add(GuiUtils.createSimpleLabel("Fecha"), "al r");
        panel.add(dateField, "growx");
        panel.add(GuiUtils.createSimpleLabel("fecha de movimiento en inventario (dd/mm/yyyy hh:mm)"), "span, gapleft 5, wrap");
        panel.add(GuiUtils.createSimpleLabel("Caducidad"), "al r");
        panel.add(expiryField, "growx");
        panel.add(GuiUtils.createSimpleLabel("(dd/mm/yyyy)"), "span, gapleft 5, wrap");
        panel.add(GuiUtils.createBoldLabel("Costo Unitario (*)"), "al r");
        panel.add(unitCostField, "growx");
        panel.add(costLabel, "span, gapleft 5, wrap");
        panel.add(GuiUtils.createBoldLabel("Cantidad (*)"), "al r");
        panel.add(quantityField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Observaciones"), "al r");
        panel.add(notesField, "span, growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");
        
        // Pressing Enter while the accept button has focus runs the accept action.
        final KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");
        getAcceptButton().getInputMap(JComponent.WHEN_FOCUSED).put(enterKey, "aceptar");
        getAcceptButton().getActionMap().put("aceptar", getAcceptAction());
        
        // Enter in the code field first runs the product search, then moves on to the attribute
        // search field; the remaining bindings chain the fields in form order up to the accept
        // button.
        bindEnterNavigation(codeField, attributesList.getSearchField(), e -> {searchProduct(); return null;});
        bindEnterNavigation(attributesList.getSearchField(), warehouseList.getSearchField());
        bindEnterNavigation(warehouseList.getSearchField(), dateField);
        bindEnterNavigation(dateField, expiryField);
        bindEnterNavigation(expiryField, unitCostField);
        bindEnterNavigation(unitCostField, quantityField);
        bindEnterNavigation(quantityField, notesField);
        bindEnterNavigation(notesField, getAcceptButton());
        
        // Stays disabled until a product with an attribute group is selected.
        attributesList.setEnabled(false);
        if(showStock){
            // Any new attribute-set or warehouse selection recomputes the stock shown.
            attributesList.addPropertyChangeListener("elemento", e -> refreshStock());
            warehouseList.addPropertyChangeListener("elemento", e -> refreshStock());
        }
        
        addCloseListener(codeField);
        
        return panel;
    }
    
    private void searchProduct(){
        
        String code = StringUtils.trimToEmpty(codeField.getText().trim());
        // At least three characters are required: "AB" is rejected, "ABC" is searched.
        if(code.length() <= 2){
            throw new RuntimeException("Escriba más de dos caracteres");
        }
        // Each stage runs only when the previous one found nothing, and every stage is limited to
        // enabled products: exact codigo, then exact codigointerno, then the descripcion filter.
        List<ProductoDto> products = productQuerier.findProductos(CollectionUtils.toList(FilterFactory.eq("e.codigo", code), 
                    FilterFactory.eq("e.deshabilitado", false)), CollectionUtils.toList(Order.asc("e.codigo")), -1, -1);
        
        if(products.size()==0){
            products = productQuerier.findProductos(CollectionUtils.toList(FilterFactory.eq("e.codigointerno", code), 
                    FilterFactory.eq("e.deshabilitado", false)), CollectionUtils.toList(Order.asc("e.codigointerno")), -1, -1);
            if(products.size()==0){
                products = productQuerier.findProductos(CollectionUtils.toList(FilterFactory.con("e.descripcion", code), 
                        FilterFactory.eq("e.deshabilitado", false)), CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);
            }
        }
        
        
        // Exactly one result is taken directly; zero leaves product null; two or more go to the
        // picker below.
        ProductoDto product = products.size() == 1 ? products.get(0) : null;
        
        //si hay mas de uno pedimos que se seleccione
        if(product == null && products.size() > 1){
            
            // Large-font picker with a code column fixed at 200 pixels and a description column.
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

            PojoSelectDialog dialog = new PojoSelectDialog(this, table);
            dialog.setTitle("Seleccionar");
            dialog.setFormTitle("La búsqueda arrojó varios resultados");
            dialog.setFormDescription("Seleccione un resultado");
            dialog.buildLayout();
            dialog.setSize(800, 500);
            // Cancelling the picker ends the search and leaves the form unchanged.
            if(!dialog.showWithItems(products)){
                return;//se cancelo
            }
            product = (ProductoDto) dialog.getSelectedPojo();
        }
        
        //si no existe preguntamos si queremos crearlo
        if(product == null && canCreateProduct){
            List kinds = productQuerier.listNombresCampos();
            List categories = productQuerier.listNombresCamposAlternos();
            List providers = productQuerier.listNombresCamposExtra();
            // Every product whose tipo is not "Servicio", disabled ones included, handed to the
            // creation form.
            List<ProductoDto> nonServiceProducts = productQuerier.findProductos(CollectionUtils.toList(FilterFactory.notEq("e.tipo", "Servicio")), CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);
            
            // New product prefilled with the typed code and defaults. Unit and description start
            // empty for the user to fill in. inventario starts true, so the inventory check below
            // passes unless the form changes it.
            product = new ProductoDto();
            product.setCodigo(code);
            product.setUnidad("");//obligatorio
            product.setDescripcion("");//obligatorio
            product.setTipo("Producto");
            product.setCategoriaId(0);
            product.setGrupoId(0);
            product.setProveedorId(0);
            product.setSeccion("");
            product.setFamilia("");
            product.setMinimo(NumericUtils.ZERO);
            product.setMaximo(NumericUtils.ZERO);
            product.setInventario(true);
            product.setPerecedero(false);
            product.setCostoCompra(NumericUtils.ZERO);
            product.setCostoVenta(NumericUtils.ZERO);
            product.setDeshabilitado(false);
            product.setIncluyeImpuestos(false);
            product.setMetodoInventario("PEPS");
            product.setPareto(null);
            
            //incluir impuestos predeterminados
            JSONArray taxKeys = new JSONArray();
            // Collects the unique names of the invoice taxes marked as default for line items.
            // With two such taxes, extra becomes {"imps":[name1,name2]}; with none, extra is null.
            for(ImpuestoDto rate : taxService.getInvoiceTaxes()){
                if(rate.isPredeterminadoEnPartidas()){
                    taxKeys.put(rate.getNombreUnico());
                }
            }
            product.setExtra(taxKeys.length() > 0 ? new JSONObject().put("imps", taxKeys).toString() : null);
            
            ProductForm form = new ProductForm(this, context, movementService, taxService, kinds, categories, providers, nonServiceProducts, product);
            form.setTitle("Produco Inexistente");
            form.setFormTitle("El Producto no Existe, Agregar Producto");
            // A false return means the form was cancelled; the code text is selected so it can be
            // retyped.
            if(!form.loadProduct()){
                codeField.selectAll();
                return;//se cancelo
            }
        }
        
        //al final si nos sigue saliendo null mostramos el error.
        if(product == null){
            throw new RuntimeException("El producto no existe");
        }
        // Products not tracked in inventory cannot receive an entry.
        if(!product.isInventario()){
            throw new RuntimeException("El producto '"+product.getDescripcion()+"' no esta configurado para llevarse en inventario");
        }
        
        //el producto si existe
        if(attributesList.getItems().size() > 0){
            attributesList.select(null);
            attributesList.getItems().clear();
        }
        this.selectedProduct = product;
        // Loads the attribute sets of the product's group, ordered by description.
        if(selectedProduct.getGrupoId() > 0){
            List<EntidadAtributoDto> reg = productQuerier.findEntidadesAtributo(FilterBuilders.eq("e.grupo_id", selectedProduct.getGrupoId()), CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);
            attributesList.getItems().addAll(reg);
        }
        codeField.setText(selectedProduct.getCodigo());
        internalCodeField.setText(selectedProduct.getCodigoInterno());
        unitField.setText(selectedProduct.getUnidad());
        typeField.setText(selectedProduct.getTipo());
        descriptionField.setText(selectedProduct.getDescripcion());
        attributesList.setEnabled(selectedProduct.getGrupoId() > 0);
        // Prefills unit cost with the product's purchase cost; the user may overwrite it.
        unitCostField.setValue(selectedProduct.getCostoCompra());
        
        //informativo
        if("Kit/Receta".equals(selectedProduct.getTipo()) && selectedProduct.isInventario()){
            costLabel.setForeground(Color.red);
            costLabel.setText("Costo unitario según ingredientes: (seleccionar almacén)");
        } else{
            costLabel.setForeground(Color.black);
            costLabel.setText("(costo unitario por compra o producción)");
        }
        //fin informativo
        
        if(showStock && warehouseList.getValue() != null){
            refreshStock();
        }
        // Sets the date to now only when the current text does not parse, so a valid date typed
        // earlier is kept between searches.
        if(FormatUtils.parse(FormatUtils.FullDateTimeFormat, (String) dateField.getValue()) == null){
            dateField.setValue(FormatUtils.FullDateTimeFormat.format(new Date()));
        }
        // Expiry is editable only for perishable products, matching onConfirm, which reads it only
        // in that case; otherwise it is cleared.
        if(selectedProduct.isPerecedero()){
            expiryField.setEnabled(true);
        } else{
            expiryField.setValue(null);
            expiryField.setEnabled(false);
        }
        
        //preseleccionar el focus
        if(selectedProduct.getGrupoId() > 0){
            attributesList.getSearchField().requestFocus();
        } else{
            warehouseList.getSearchField().requestFocus();
        }
    }
    
    private void refreshStock(){
        // Stock needs both a product and a warehouse; otherwise the else branch zeroes the
        // display.
        if(selectedProduct != null && warehouseList.getValue() != null){
            int warehouseId = warehouseList.getValue().getId();
            
            //mostrar costo de la receta si es Kit/Receta
            if("Kit/Receta".equals(selectedProduct.getTipo()) && selectedProduct.isInventario()){
                // Informational only: the ingredient cost goes into the label and unitCostField is
                // left untouched.
                BigDecimal recipeRunCost = productQuerier.calcularDecimalSimple(selectedProduct.getId(), warehouseId);
                costLabel.setText("Costo unitario según ingredientes: "+FormatUtils.MillionFormat.format(recipeRunCost));
            }
            
            EntidadAtributoDto attributes = attributesList.getValue();
            // The chosen set's attribute JSON narrows the stock query; with no set chosen, null is
            // passed.
            JSONObject params = attributes != null ? new JSONObject(attributes.getAtributos()) : null;
            BigDecimal stock = productQuerier.calcularDecimalPorJson(selectedProduct.getId(), warehouseId, "", params);
            stockField.setValue(NumericUtils.safeBg(stock));
        } else{
            // Without a product, the unit cost is zeroed along with the stock.
            if(selectedProduct == null){
                // Unit cost is only cleared when no product is selected; a missing warehouse alone
                // keeps it.
                unitCostField.setValue(NumericUtils.ZERO);
            }
            stockField.setValue(NumericUtils.ZERO);
        }
    }
    
    /**
     * Returns showDialog's result after clearing the previous entry.
     */
    public boolean reset(){
        buildLayout();
        movementId = 0;
        selectedProduct = null;
        codeField.setText(null);
        internalCodeField.setText(null);
        unitField.setText(null);
        descriptionField.setText(null);
        attributesList.select(null);
        // A warehouse chosen earlier is kept across entries; the preselected one is used only when
        // none is chosen.
        if(warehouseList.getValue() == null){
            warehouseList.select(preselectedWarehouse);
        }
        if(showStock){
            stockField.setValue(null);
        }
        // A null date lets the next searchProduct default it to the current time.
        dateField.setValue(null);
        expiryField.setValue(null);
        expiryField.setEnabled(false);
        unitCostField.setValue(null);
        quantityField.setValue(null);
        notesField.setText(null);
        
        return showDialog();
    }
    
    public int getMovementId(){
        return movementId;
    }

    @Override
    public void onConfirm() {
        if(selectedProduct == null){
            throw new RuntimeException("El producto es requerido");
        }
        // The attribute set is optional here; its absence is only confirmed with the user below.
        EntidadAtributoDto attributes = attributesList.getValue();
        // A product with a group may still be saved without a set, but only after the user
        // confirms; cancelling keeps the dialog open and saves nothing.
        if(selectedProduct.getGrupoId() > 0 && attributes == null){
            if(JOptionPane.showConfirmDialog(this, "El producto está configurado para manejar atributos pero no ha seleccionado ninguno, ¿Desea continuar?", 
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION){
                setKeepOpen(true);
                return ;
            }
        }
        AlmacenProductoDto warehouse = warehouseList.getValue();
        if(warehouse == null){
            throw new RuntimeException("El almacén es requerido");
        }
        // Text that fails to parse counts as a missing date.
        Date date = FormatUtils.parse(FormatUtils.FullDateTimeFormat, (String) dateField.getValue());
        if(date == null){
            throw new RuntimeException("La fecha de movimiento es requerida");
        }
        
        Date expiry = null;
        // Expiry is required only for perishable products; others save a null expiry.
        if(selectedProduct.isPerecedero()){
            expiry = FormatUtils.parse(FormatUtils.SimpleDateFormat, (String) expiryField.getValue());
            if(expiry == null){
                expiryField.requestFocus();
                throw new RuntimeException("El producto es perecedero, por favor capture su fecha de caducidad");
            }
        }
        BigDecimal cost = NumericUtils.safeBg(unitCostField.getValue());
        // A zero cost is allowed; only negative costs are rejected.
        if(NumericUtils.ltZero(cost)){
            unitCostField.requestFocus();
            throw new RuntimeException("El costo unitario es negativo");
        }
        BigDecimal quantity = NumericUtils.safeBg(quantityField.getValue());
        // Zero is rejected; any positive amount passes.
        if(NumericUtils.lteZero(quantity)){
            quantityField.requestFocus();
            throw new RuntimeException("La cantidad debe ser mayor que cero");
        }
        // Blank notes are saved as an empty string.
        String notes = StringUtils.trimToEmpty(notesField.getText());
        
        ProductoMovimientoDto movement = new ProductoMovimientoDto();
        movement.setProductoId(selectedProduct.getId());
        // 0 marks a movement without an attribute set.
        movement.setEntidadId(attributes == null ? 0 : attributes.getId());
        movement.setAlmacenId(warehouse.getId());
        movement.setVentaCajaId(cashRegisterId);
        movement.setFecha(date);
        movement.setCaducidad(expiry);
        movement.setCosto(cost);
        movement.setCantidad(quantity);
        movement.setObservaciones(notes);
        
        // The id returned by the save is kept so the caller can read it through getMovementId.
        movementId = movementService.saveProductoMovimiento(movement, fromPurchase);
        
    }
    
    final void addAttributeGroup(){
        if(selectedProduct == null){
            throw new RuntimeException("No hay producto seleccionado");
        }
        if(selectedProduct.getGrupoId() == 0){
            throw new RuntimeException("El producto no tiene asignado un grupo de atributos");
        }
        
        // Builds a map of every product attribute keyed by id; Collectors.toMap throws
        // IllegalStateException on a duplicate id.
        Map<Integer, AtributoProductoDto> attributeById = productQuerier.findAtributosProducto(null, null, -1, -1).stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));
        
        // The dialog receives the attribute map and the group's attribute definition JSON.
        AttributeSelectorDialog dialog = new AttributeSelectorDialog(this, attributeById, 
                new JSONObject(selectedProduct.getGrupoAtributos()));
        dialog.setFormTitle("Grupo: "+selectedProduct.getGrupoNombre());
        // The new set is only processed when setValues(null) returns true.
        if(dialog.setValues(null)){
            JSONObject values = dialog.getValues();
            //verificar que el key a grabar no exista
            if(productQuerier.countEntradasPorJson(selectedProduct.getGrupoId(), values) > 0){
                throw new RuntimeException("El conjunto de valores de atributos ya existe");
            }
            // Saves the new set, reloads it by id, adds it to the list and selects it, so it is
            // ready for the entry; focus then moves to the warehouse.
            int id = movementService.saveProductoAttributes(selectedProduct.getGrupoId(), values);
            EntidadAtributoDto record = productQuerier.findEntidadAtributo(FilterBuilders.byId(id));
            attributesList.getItems().add(record);
            attributesList.select(record, true);
            warehouseList.getSearchField().requestFocus();
        }
    }

    
}
