/*
 * Modal form that edits one ProductoDto across three tabs: general data with SAT keys and taxes,
 * dimensions, and carta porte. loadProduct() builds the widgets, fills them from the product and
 * from its JSON extra text, then shows the dialog. onConfirm() validates the input, rebuilds the
 * taxes, dimensions and carta porte sections of extra, writes every value back onto the same
 * object and stores it through productService. The selected type decides which tabs are enabled,
 * and that enabled state decides what is saved.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.cartaporte.CartaPorteInfoPanel;
import com.belnovio.cofac.Con.dialogs.cartaporte.SatCatalogs;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.EditableComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductEditDialog extends FormDialog {
    RecordService productService;
    SatCatalogs catalog;
    /**
     * These names fill the unit combo. Because the combo is editable, a unit outside this list can
     * still be typed.
     */
    List<String> unitNames;

    JTabbedPane tabs;

    AutoCompletePanel<ProductoServicioSatDto> satProductPicker;
    AutoCompletePanel<UnidadMedidaSatDto> satUnitPicker;
    JTextField codeField;
    JTextField internalCodeField;
    JComboBox unitCombo;
    JTextField descriptionField;
    JComboBox typeCombo;
    BigDecimalTextField priceField;
    JCheckBox disabledCheck;
    JCheckBox taxesIncludedCheck;
    /**
     * Tax checkboxes are keyed by each tax's unique name. Loading looks boxes up here to tick
     * saved taxes, and saving lists the ticked keys. If two taxes share a name, only the last box
     * stays in the map.
     */
    Map<String, JCheckBox> taxCheckBoxes;

    BigDecimalTextField widthField;
    BigDecimalTextField heightField;
    BigDecimalTextField depthField;
    JComboBox<String> depthUnitCombo;
    BigDecimalTextField weightField;
    JComboBox<String> weightUnitCombo;

    CartaPorteInfoPanel cartaPorteTab;

    /**
     * The product is edited in place. onConfirm overwrites its fields and, for a new product, its
     * id.
     */
    ProductoDto product;

    /**
     * The constructor only stores collaborators. The widgets are created later by the create*
     * methods.
     */
    public ProductEditDialog(Window owner, RecordService productService, SatCatalogs catalog, List<String> unitNames, ProductoDto product) {
        super(owner);
        this.productService = productService;
        this.catalog = catalog;
        this.unitNames = unitNames;
        this.product = product;
        setTitle("Producto");
        setFormDescription("Los campos con asteriscos (*) son obligatorios");
    }

    /**
     * Tab order matters because onTypeChanged and onConfirm refer to Dimensiones and Carta Porte
     * by indexes 1 and 2. The Enter binding from the taxes-included box to the accept button sits
     * here, after createGeneralTab has created that box.
     */
    @Override
    protected JComponent createContent() {
        tabs = new JideTabbedPane();
        tabs.addTab("General", null, createGeneralTab(), "Información General");
        tabs.addTab("Dimensiones", null, createDimensionsTab(), "Dimensiones del producto");
        tabs.addTab("Carta Porte", null, createCartaPorteTab(), "Información de la mercancía para el complemento Carta Porte");
        JPanel p = new JPanel(new MigLayout("insets 5"));
        p.add(tabs, "wrap 15");
        p.add(createAcceptCancelPanel(), "al c");
        bindEnterNavigation(taxesIncludedCheck, getAcceptButton());
        return p;
    }

    /**
     * Builds the general tab and its Enter-key focus chain: code, type, internal code, unit,
     * description, price, disabled, SAT product search, SAT unit search, taxes-included, then the
     * accept button.
     */
    private JPanel createGeneralTab() {
        satProductPicker = new AutoCompletePanel<>(ProductoServicioSatDto.class, catalog.getProductServices(),
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave").setSize("100"),
                        new DefaultPojoColumn("descripcion", "Descripción").setSize("500"),
                },
                new SatProductTextFormatter(this)
        );
        satUnitPicker = new AutoCompletePanel<>(UnidadMedidaSatDto.class, catalog.getUnitMeasures(),
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave").setSize("50"),
                        new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
                        new DefaultPojoColumn("descripcion", "Descripción").setSize("500")
                },
                new UnitOfMeasureFormatter(this)
        );
        codeField = GuiUtils.createTextField();
        internalCodeField = GuiUtils.createTextField();
        unitCombo = GuiUtils.createComboBox();
        descriptionField = GuiUtils.createTextField();
        typeCombo = GuiUtils.createComboBox();
        priceField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        disabledCheck = GuiUtils.createCheckBox("Deshabilitado");
        taxesIncludedCheck = GuiUtils.createCheckBox("El precio ya incluye los impuestos marcados");

        for (String unit : unitNames)
            unitCombo.addItem(unit);
        typeCombo.addItem("Producto");
        typeCombo.addItem("Servicio");
        new EditableComboBoxAutoCompletion(unitCombo);
        // The editable unit combo lets the user type a unit that is not in unitNames. For this
        // reason onConfirm casts the selected item to String and checks it for null.
        unitCombo.setEditable(true);
        GuiUtils.makeEditableAutocompletableComboBox(typeCombo);

        taxCheckBoxes = new HashMap<>();

        // The layout has five columns: a label; two fixed columns of 100 and 85 that the code
        // fields span together; a second label; and a fixed 190 column for type and unit.
        JPanel p = new JPanel(new MigLayout("insets 5","[][100!]5[85!] 10[][190!]"));
        p.add(GuiUtils.createBoldLabel("Código (*)"), "r");
        p.add(codeField, "span 2, growx");
        p.add(GuiUtils.createBoldLabel("Tipo (*)"), "r");
        p.add(typeCombo, "growx, wrap");

        p.add(GuiUtils.createSimpleLabel("Código Interno"), "r");
        p.add(internalCodeField, "span 2, growx");
        p.add(GuiUtils.createBoldLabel("Unidad (*)"), "r");
        p.add(unitCombo, "growx, wrap");

        p.add(GuiUtils.createBoldLabel("Descripción (*)"), "r");
        p.add(descriptionField, "span, growx, wrap");
        p.add(GuiUtils.createBoldLabel("Precio Venta (*)"), "r");
        p.add(priceField, "w 100!");
        p.add(disabledCheck, "skip 2, wrap");
        p.add(GuiUtils.createSimpleLabel("Clave SAT"), "r");
        p.add(satProductPicker, "span, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Unidad SAT"), "r");
        p.add(satUnitPicker, "span, growx, wrap");

        p.add(taxesIncludedCheck, "skip 1, span, wrap");

        // Impuestos
        List<ImpuestoDto> traslados = catalog.getInvoiceTaxes().stream()
                .filter(x -> CfdiReportUtils.isTrasladoType(x.getTipo()))
                .collect(Collectors.toList());
        List<ImpuestoDto> retenciones = catalog.getInvoiceTaxes().stream()
                .filter(x -> CfdiReportUtils.isRetencionType(x.getTipo()))
                .collect(Collectors.toList());
        p.add(createTaxPanel(taxCheckBoxes, traslados), "skip 1, span 2, aligny top");
        p.add(createTaxPanel(taxCheckBoxes, retenciones), "span 2, aligny top, wrap");

        bindEnterNavigation(codeField, typeCombo);
        // An editable combo receives keystrokes in its editor component, so Enter is bound there
        // rather than on the combo itself.
        bindEnterNavigation((JComponent)typeCombo.getEditor().getEditorComponent(), internalCodeField);
        bindEnterNavigation(internalCodeField, unitCombo);
        bindEnterNavigation((JComponent)unitCombo.getEditor().getEditorComponent(), descriptionField);
        bindEnterNavigation(descriptionField, priceField);
        bindEnterNavigation(priceField, disabledCheck);
        bindEnterNavigation(disabledCheck, satProductPicker.getSearchField());
        bindEnterNavigation(satProductPicker.getSearchField(), satUnitPicker.getSearchField());
        bindEnterNavigation(satUnitPicker.getSearchField(), taxesIncludedCheck);

        return p;
    }

    /**
     * Adds one checkbox per tax to a single fixed 150-wide column and registers it in checkBoxes
     * under the tax's unique name. That name is the key that load and save use.
     */
    private JPanel createTaxPanel(Map<String,JCheckBox> checkBoxes, List<ImpuestoDto> taxes) {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap 1","[150!]"));
        for(ImpuestoDto imp : taxes){
            JCheckBox ck = new JCheckBox(imp.getNombreUnico());
            checkBoxes.put(imp.getNombreUnico(), ck);
            p.add(ck, "left, gapleft 40");
        }
        return p;
    }

    /**
     * Dimensiones and Carta Porte are enabled only when the selected text equals "Producto"
     * exactly. "Servicio", or any other typed value, disables both tabs.
     */
    private void onTypeChanged() {
        Object type = typeCombo.getSelectedItem();
        tabs.setEnabledAt(1, "Producto".equals(type));
        tabs.setEnabledAt(2, "Producto".equals(type));
    }

    private JPanel createDimensionsTab() {
        widthField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        heightField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        depthField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        // The leading null gives an empty first choice. onConfirm treats it as no unit and leaves
        // "um" (or "up" for weight) out.
        depthUnitCombo = GuiUtils.createComboBox(CollectionUtils.toList(
                null, "Metros", "Centímetros", "Pies", "Pulgadas"
        ));
        weightField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        weightUnitCombo = GuiUtils.createComboBox(CollectionUtils.toList(
                null, "Kilogramos", "Gramos", "Libras", "Onzas"
        ));

        JPanel p = new JPanel(new MigLayout("insets 5", "[]5[80!] 20 []5[80!]"));
        p.add(GuiUtils.createSimpleLabel("Dimensiones del producto."), "span, wrap 10");

        p.add(GuiUtils.createBoldLabel("Medidas"), "span 2, al c");
        p.add(GuiUtils.createBoldLabel("Peso"), "span 2, al c, wrap");

        p.add(GuiUtils.createSimpleLabel("Ancho"), "al r");
        p.add(widthField, "growx");
        p.add(GuiUtils.createSimpleLabel("Peso"), "al r");
        p.add(weightField, "growx, wrap");

        p.add(GuiUtils.createSimpleLabel("Alto"), "al r");
        p.add(heightField, "growx");
        p.add(GuiUtils.createSimpleLabel("Unidad"), "al r");
        p.add(weightUnitCombo, "growx, wrap");

        p.add(GuiUtils.createSimpleLabel("Fondo"), "al r");
        p.add(depthField, "growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Unidad"), "al r");
        p.add(depthUnitCombo, "growx");

        return p;
    }

    /**
     * The panel gets method references rather than values, so it always sees the pickers' current
     * selection instead of the selection at construction time.
     */
    private JPanel createCartaPorteTab() {
        cartaPorteTab = new CartaPorteInfoPanel(this, catalog,
                this::getSatProduct,
                this::getSatUnit
        );
        return cartaPorteTab;
    }

    private ProductoServicioSatDto getSatProduct() {
        return satProductPicker.getValue();
    }

    private UnidadMedidaSatDto getSatUnit() {
        return satUnitPicker.getValue();
    }

    /**
     * Fills every widget from product, then shows the dialog and returns whatever showDialog()
     * returns.
     */
    public boolean loadProduct() {
        // Every widget field is null until the create* methods run, so the layout is built before
        // any widget is filled.
        buildLayout();
        // The saved key is looked up in the catalog map. A key that is missing from the map gives
        // null to select().
        if (product.getCodigoSat() != null)
            satProductPicker.select(catalog.getProductServicesByKey().get(product.getCodigoSat()));
        if (product.getUnidadSat() != null)
            satUnitPicker.select(catalog.getUnitMeasuresByKey().get(product.getUnidadSat()));
        codeField.setText(product.getCodigo());
        internalCodeField.setText(product.getCodigoInterno());
        unitCombo.setSelectedItem(product.getUnidad());
        descriptionField.setText(product.getDescripcion());
        typeCombo.setSelectedItem(product.getTipo());
        priceField.setValue(product.getCostoVenta());
        disabledCheck.setSelected(product.isDeshabilitado());
        taxesIncludedCheck.setSelected(product.isIncluyeImpuestos());
        // Saved tax codes with no matching checkbox are ignored. Because onConfirm rebuilds "imps"
        // only from checkboxes, such codes are not written back.
        for (String tax : TaxUtils.getProductTaxCodes(product)) {
            JCheckBox ck = taxCheckBoxes.get(tax);
            if (ck != null)
                ck.setSelected(true);
        }

        // The listener is attached after the saved type is set, so the explicit onTypeChanged()
        // call below is what applies the initial tab state.
        typeCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                onTypeChanged();
        });
        onTypeChanged();

        // With a blank extra, neither the dimensions nor the carta porte panel is loaded, and both
        // keep their empty defaults.
        if (StringUtils.isNotBlank(product.getExtra())) {
            JSONObject extra = new JSONObject(product.getExtra());

            // Missing numbers default to zero, and missing units default to null, which is the
            // empty first combo entry.
            if (extra.has("dimen")) {
                JSONObject dimen = extra.getJSONObject("dimen");
                widthField.setValue(dimen.optBigDecimal("an", NumericUtils.ZERO));
                heightField.setValue(dimen.optBigDecimal("al", NumericUtils.ZERO));
                depthField.setValue(dimen.optBigDecimal("fo", NumericUtils.ZERO));
                depthUnitCombo.setSelectedItem(dimen.optString("um", null));
                weightField.setValue(dimen.optBigDecimal("pe", NumericUtils.ZERO));
                weightUnitCombo.setSelectedItem(dimen.optString("up", null));
            }

            cartaPorteTab.load(extra);
        }
        satProductPicker.getSearchField().requestFocus();
        return showDialog();
    }

    /**
     * Validates all required input and throws a RuntimeException carrying the message for the
     * first failure. The product's fields change only after every check has passed, including the
     * carta porte check.
     */
    @Override
    protected void onConfirm() {
        ProductoServicioSatDto satProduct = satProductPicker.getValue();
        // If no item was picked, the typed text is tried as an exact catalog key. A valid key
        // typed by hand is accepted and then selected in the picker; any other text fails.
        if (satProduct == null) {
            String key = satProductPicker.getText();
            if (!catalog.getProductServicesByKey().containsKey(key))
                throw new RuntimeException("La clave del producto/servicio SAT es requerida");
            satProduct = catalog.getProductServicesByKey().get(key);
            satProductPicker.select(catalog.getProductServicesByKey().get(key));
        }
        UnidadMedidaSatDto satUnit = satUnitPicker.getValue();
        if (satUnit == null) {
            String key = satUnitPicker.getText();
            if (!catalog.getUnitMeasuresByKey().containsKey(key))
                throw new RuntimeException("La clave la unidad SAT es requerida");
            satUnit = catalog.getUnitMeasuresByKey().get(key);
            satUnitPicker.select(satUnit);
        }
        // trimToNull turns empty or whitespace-only text into null, so "   " fails the same way as
        // an empty field.
        String code = StringUtils.trimToNull(codeField.getText());
        if (code == null)
            throw new RuntimeException("El código es requerido");

        String internalCode = StringUtils.trimToNull(internalCodeField.getText());

        String unit = StringUtils.trimToNull((String) unitCombo.getSelectedItem());
        if (unit == null)
            throw new RuntimeException("La unidad es requerida");

        String description = StringUtils.trimToNull(descriptionField.getText());
        if (description == null)
            throw new RuntimeException("La descripción es requerida");

        // The type is not trimmed. Whatever text was typed is stored as-is, and onTypeChanged
        // compares it exactly.
        String type = (String) typeCombo.getSelectedItem();
        if (type == null)
            throw new RuntimeException("El tipo es requerido");

        cartaPorteTab.validateInfo();

        // Starting from the existing extra keeps keys this dialog does not manage. Its own three
        // sections are removed and rebuilt, so unticking every tax removes "imps" entirely.
        JSONObject extra = StringUtils.isNoneBlank(product.getExtra()) ?
                new JSONObject(product.getExtra()) :
                new JSONObject();
        extra.remove("imps");
        extra.remove("dimen");
        extra.remove("cartaporte");

        JSONArray taxesJson = new JSONArray();
        // HashMap iteration has no fixed order, so the tax names in "imps" may come out in any
        // order.
        for(String key : taxCheckBoxes.keySet()){
            if(taxCheckBoxes.get(key).isSelected()){
                taxesJson.put(key);
            }
        }

        if (taxesJson.length() > 0) {
            extra.put("imps", taxesJson);
        }
        // A tab's data is saved only while the tab is enabled. For example, a product switched to
        // "Servicio" loses its earlier "dimen" and "cartaporte", because both were removed above.
        if (tabs.isEnabledAt(1)) {
            BigDecimal width = NumericUtils.safeBg(widthField.getValue());
            BigDecimal height = NumericUtils.safeBg(heightField.getValue());
            BigDecimal depth = NumericUtils.safeBg(depthField.getValue());
            String depthUnit = (String) depthUnitCombo.getSelectedItem();
            BigDecimal weight = NumericUtils.safeBg(weightField.getValue());
            String weightUnit = (String) weightUnitCombo.getSelectedItem();
            JSONObject dimen = new JSONObject();
            // Only positive values and chosen units are stored. Width 0 and height 12.5 with no
            // units give {"al":12.5}. If nothing qualifies, "dimen" is left out.
            if (NumericUtils.gtZero(width))
                dimen.put("an", width);
            if (NumericUtils.gtZero(height))
                dimen.put("al", height);
            if (NumericUtils.gtZero(depth))
                dimen.put("fo", depth);
            if (depthUnit != null)
                dimen.put("um", depthUnit);
            if (NumericUtils.gtZero(weight))
                dimen.put("pe", weight);
            if (weightUnit != null)
                dimen.put("up", weightUnit);
            if (dimen.length() > 0)
                extra.put("dimen", dimen);
        }
        if (tabs.isEnabledAt(2))
            cartaPorteTab.save(extra);

        product.setCodigoSat(satProduct.getClave());
        product.setUnidadSat(satUnit.getClave());
        product.setCodigo(code);
        product.setCodigoInterno(internalCode);
        product.setUnidad(unit);
        product.setDescripcion(description);
        product.setTipo(type);
        product.setCostoVenta(NumericUtils.safeBg(priceField.getValue()));
        product.setDeshabilitado(disabledCheck.isSelected());
        product.setIncluyeImpuestos(taxesIncludedCheck.isSelected());
        // An extra with no keys left is stored as null rather than as "{}".
        product.setExtra(extra.length() > 0 ? extra.toString() : null);
        // A zero id marks a product that has not been stored yet. The id returned by saveProducto
        // is written back onto the product.
        if (product.getId() == 0) {
            int id = productService.saveProducto(product);
            product.setId(id);
        } else {
            productService.deleteProducto(product);
        }
    }
}
