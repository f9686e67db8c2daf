/*
 * Edits one ProductoDto in a tabbed dialog. The tabs cover general fields and taxes, kit
 * ingredients, package subproducts, grouped options, comments, the design of a point-of-sale
 * button, dimensions and Carta Porte data. createContent builds every tab. loadProduct then copies
 * the product into the widgets, reads its JSON "extra" text into the tables and design fields,
 * attaches the change listeners and shows the dialog. The type combo decides which tabs and fields
 * are usable through onTypeChanged, which calls onNoSellChanged and onInventoryChanged to keep
 * price, tax and inventory fields consistent. onConfirm validates, rebuilds the parts of "extra"
 * the form owns, writes everything back into the same product object and saves it through the
 * RecordService, together with image and comment-catalog updates.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ComentarioSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.SubproductoSupport;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.EditableComboBoxAutoCompletion;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jidesoft.swing.JideTabbedPane;

import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.cartaporte.SatCatalogs;
import com.belnovio.cofac.Con.dialogs.cartaporte.CartaPorteInfoPanel;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.image.ImageProcessor;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.TaxUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.metal.MetalButtonUI;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All editing state lives in the fields below. The widgets stay null until the tab builders called
 * from createContent have run, so nothing that reads a widget may run before the content is built.
 */
public class ProductForm extends FormDialog {
    AppContext services;
    RecordService productService;
    SatCatalogs catalogs;
    /**
     * Caller-supplied names that fill the unit, section and family combos; each entry becomes one
     * combo item in list order.
     */
    List<String> unitNames;
    List<String> sectionNames;
    List<String> familyNames;
    /**
     * Full product list. The kit, group and package candidates are filtered from it, and
     * loadProduct looks up stored ingredient and option ids in it.
     */
    List<ProductoDto> products;
    JTabbedPane tabs;
    AutoCompletePanel<ProductoServicioSatDto> satProductPicker;
    AutoCompletePanel<UnidadMedidaSatDto> satUnitPicker;
    JTextField codeField;
    JTextField internalCodeField;
    JComboBox unitCombo;
    JTextField descriptionField;
    AutoCompletePanel<CategoriaProductoDto> categoryPicker;
    AutoCompletePanel<GrupoAtributoProductoDto> attributeGroupPicker;
    AutoCompletePanel<PersonaDto> supplierPicker;
    JComboBox typeCombo;
    JComboBox sectionCombo;
    JComboBox familyCombo;
    BigDecimalTextField minField;
    BigDecimalTextField maxField;
    JCheckBox noSellCheck;
    JCheckBox inventoryCheck;
    JCheckBox perishableCheck;
    BigDecimalTextField salePriceField;
    JCheckBox disabledCheck;
    JCheckBox taxIncludedCheck;
    JComboBox inventoryMethodCombo;
    /**
     * Tax checkboxes keyed by the tax's unique name. loadProduct checks them by product tax code,
     * and onConfirm writes the checked names into "imps".
     */
    Map<String, JCheckBox> taxBoxes;
    AutoCompletePanel<ProductoDto> kitProductPicker;
    BigDecimalTextField kitQuantityField;
    PojoTable kitTable;
    PojoTable packageTable;
    AutoCompletePanel<ProductoDto> groupProductPicker;
    BigDecimalTextField groupQuantityField;
    PojoTable groupTable;
    /**
     * Comment catalog shared across products. It stays null until addComment or editComment loads
     * it, and onConfirm writes it back only when it was loaded or the comment table has rows.
     */
    List<String> commentCatalog;
    PojoTable commentTable;
    ImageProcessor imageLoader;
    JCheckBox customColorsCheck;
    JButton backgroundColorButton;
    JButton textColorButton;
    JButton borderColorButton;
    JComboBox fontSizeCombo;
    JCheckBox boldCheck;
    JButton productPreview;
    /**
     * Set by setImage whether an image was picked or cleared; onConfirm calls updateProductoImage
     * only when it is true.
     */
    boolean imageChanged;
    /**
     * The newly picked image file, or null after clearing. onConfirm reads its bytes only when
     * imageChanged is also true.
     */
    File imageFile;
    BigDecimalTextField widthField;
    BigDecimalTextField heightField;
    BigDecimalTextField depthField;
    JComboBox<String> lengthUnitCombo;
    BigDecimalTextField weightField;
    JComboBox<String> weightUnitCombo;
    CartaPorteInfoPanel cartaPorteEditor;
    /**
     * The product being edited. onConfirm writes into this same object; an id of 0 marks a product
     * not yet saved.
     */
    ProductoDto product;

    /**
     * Only stores the collaborators and the product; no widget exists yet. product must not be
     * null, because the kit and group tab builders read its id while filtering candidates.
     */
    public ProductForm(Window parent, AppContext services,
        RecordService productService, SatCatalogs catalogs, List<String> unitNames, List<String> sectionNames,
        List<String> familyNames, List<ProductoDto> products, ProductoDto product) {
        super(parent);
        this.services = services;
        this.productService = productService;
        this.catalogs = catalogs;
        this.unitNames = unitNames;
        this.sectionNames = sectionNames;
        this.familyNames = familyNames;
        this.products = products;
        this.product = product;
        setTitle("Producto");
        setFormDescription("Los campos con asteriscos (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        tabs = new JideTabbedPane();
        // General must be built first. buildDesignTab attaches a key listener to descriptionField,
        // and the Enter binding at the end of this method uses taxIncludedCheck, and both are
        // created in the General tab.
        tabs.addTab("General", null, buildGeneralTab(), "Información General");
        tabs.addTab("Kit/Receta", null, buildKitTab(), "Información de los productos que arman este Kit/Receta");
        tabs.addTab("Paquete", null, buildPackageTab(), "Información de los productos que conforman el paquete");
        tabs.addTab("Agrupador", null, buildGroupTab(), "Listado de productos a elegir como opción");
        tabs.addTab("Comentarios", null, buildCommentsTab(), "Información de comentarios adicionales que pueden llevar los productos que se venden");
        tabs.addTab("Diseño", null, buildDesignTab(), "Diseño del botón de productos para PDV de restaurantes");
        tabs.addTab("Dimensiones", null, buildDimensionsTab(), "Dimensiones del producto");
        tabs.addTab("Carta Porte", null, buildCartaPorteTab(), "Información de la mercancía para el complemento Carta Porte");

        JPanel panel = new JPanel(new MigLayout("insets 5"));
        panel.add(tabs, "wrap 15");
        panel.add(createAcceptCancelPanel(), "al c");

        // Closes the Enter chain started in buildGeneralTab: Enter on the tax-included box moves
        // focus to the accept button.
        bindEnterNavigation(this.taxIncludedCheck, getAcceptButton());
        return panel;
    }

    /**
     * Creates every General-tab widget, fills the fixed combos, lays out the grid and chains Enter
     * from field to field. The SAT, category, attribute-group and supplier pickers take their rows
     * from the catalogs, with the listed columns shown in each drop-down.
     */
    private JPanel buildGeneralTab() {
        satProductPicker = new AutoCompletePanel<>(
            ProductoServicioSatDto.class, this.catalogs.getProductServices(),
            new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave").setSize("100"),
                new DefaultPojoColumn("descripcion", "Descripción").setSize("500")
            },
            new SatProductTextFormatter(this)
        );

        satUnitPicker = new AutoCompletePanel<>(
            UnidadMedidaSatDto.class, catalogs.getUnitMeasures(),
            new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave").setSize("50"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
                new DefaultPojoColumn("descripcion", "Descripción").setSize("500")
            },
            new UnitMeasureLabelFormatter(this)
        );

        codeField = GuiUtils.createTextField();
        internalCodeField = GuiUtils.createTextField();
        unitCombo = GuiUtils.createComboBox();
        descriptionField = GuiUtils.createTextField();
        typeCombo = GuiUtils.createComboBox();
        categoryPicker = new AutoCompletePanel<>(
            CategoriaProductoDto.class, catalogs.getProductCategories(),
            new PojoColumn[]{
                new DefaultPojoColumn("nombre", "Nombre").setSize("300"),
                new DefaultPojoColumn("deshabilitado", "Deshabilitada").setSize("80"),
                new DefaultPojoColumn("padreNombre", "Superior").setSize("300")
            },
            new CategoriaProductoTextFormatter(this)
        );

        attributeGroupPicker = new AutoCompletePanel<>(
            GrupoAtributoProductoDto.class, catalogs.getAttributeGroups(),
            new PojoColumn[]{
                new DefaultPojoColumn("nombre", "Nombre").setSize("200"),
                new DefaultPojoColumn("cache", "Atributos").setSize("400")
            },
            new ProductAttributeGroupTextProvider(this)
        );

        supplierPicker = new AutoCompletePanel<>(
            PersonaDto.class, catalogs.getSuppliers(),
            new PojoColumn[]{
                new DefaultPojoColumn("rfc", "RFC").setSize("120"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("500")
            },
            new PersonaTextFormatter(this));

        sectionCombo = GuiUtils.createComboBox();
        familyCombo = GuiUtils.createComboBox();
        minField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        maxField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        noSellCheck = GuiUtils.createCheckBox("No se Vende");
        inventoryCheck = GuiUtils.createCheckBox("Se Lleva en Inventario");
        perishableCheck = GuiUtils.createCheckBox("Es Perecedero");
        salePriceField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        disabledCheck = GuiUtils.createCheckBox("Deshabilitado");
        taxIncludedCheck = GuiUtils.createCheckBox("El precio ya incluye los impuestos marcados:");
        inventoryMethodCombo = GuiUtils.createComboBox();

        for (String unitName : this.unitNames) {
            this.unitCombo.addItem(unitName);
        }

        // These five type strings are compared literally in onTypeChanged, onConfirm, loadProduct
        // and the candidate filters. A stored product's tipo must equal one of them for
        // setSelectedItem in loadProduct to find it.
        this.typeCombo.addItem("Producto");
        this.typeCombo.addItem("Servicio");
        this.typeCombo.addItem("Kit/Receta");
        this.typeCombo.addItem("Paquete");
        this.typeCombo.addItem("Agrupador");

        for (String section : this.sectionNames) {
            this.sectionCombo.addItem(section);
        }

        for (String family : this.familyNames) {
            this.familyCombo.addItem(family);
        }

        // Inventory valuation methods. onConfirm warns when a perishable Producto uses UEPS.
        this.inventoryMethodCombo.addItem("PEPS");
        this.inventoryMethodCombo.addItem("UEPS");
        this.inventoryMethodCombo.addItem("CPP");

        // Unit, section and family accept typed text as well as listed names. onConfirm reads
        // getSelectedItem and trims it, so a new typed value is accepted and stored.
        new EditableComboBoxAutoCompletion(this.unitCombo);
        this.unitCombo.setEditable(true);
        GuiUtils.makeEditableAutocompletableComboBox(this.typeCombo);
        new EditableComboBoxAutoCompletion(this.sectionCombo);
        this.sectionCombo.setEditable(true);
        new EditableComboBoxAutoCompletion(this.familyCombo);
        this.familyCombo.setEditable(true);
        GuiUtils.makeAutocompletionComboBox(this.inventoryMethodCombo);
        // The map must exist before buildTaxCheckboxes fills it below, and before onNoSellChanged
        // iterates it.
        this.taxBoxes = new HashMap<>();
        JPanel panel = new JPanel(new MigLayout("insets 5", "[][100!]5[85!] 10[][190!]"));
        panel.add(GuiUtils.createBoldLabel("Código (*)"), "r");
        panel.add(this.codeField, "span 2, growx");
        panel.add(GuiUtils.createBoldLabel("Tipo (*)"), "r");
        panel.add(this.typeCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Código Interno"), "r");
        panel.add(this.internalCodeField, "span 2, growx");
        panel.add(GuiUtils.createBoldLabel("Unidad (*)"), "r");
        panel.add(this.unitCombo, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Descripción (*)"), "r");
        panel.add(this.descriptionField, "span, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Grupo de Atributos"), "r");
        panel.add(this.attributeGroupPicker, "span 2, growx");
        panel.add(GuiUtils.createSimpleLabel("Categoria"), "r");
        panel.add(this.categoryPicker, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Proveedor"), "r");
        panel.add(this.supplierPicker, "span, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Sección"), "r");
        panel.add(this.sectionCombo, "span 2, growx");
        panel.add(GuiUtils.createSimpleLabel("Familia"), "r");
        panel.add(this.familyCombo, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("M. Inventario (*)"), "r");
        panel.add(this.inventoryMethodCombo, "growx");
        panel.add(this.noSellCheck, "skip 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Mínimo"), "r");
        panel.add(this.minField, "w 100!");
        panel.add(this.inventoryCheck, "skip 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Máximo"), "r");
        panel.add(this.maxField, "w 100!");
        panel.add(this.perishableCheck, "skip 2, wrap");
        panel.add(GuiUtils.createBoldLabel("Precio Venta (*)"), "r");
        panel.add(this.salePriceField, "w 100!");
        panel.add(this.disabledCheck, "skip 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Clave SAT"), "r");
        panel.add(this.satProductPicker, "span, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Unidad SAT"), "r");
        panel.add(this.satUnitPicker, "span, growx, wrap");
        panel.add(this.taxIncludedCheck, "skip 1, span, wrap");
        // Invoice taxes are split by type: those passing isTrasladoType go in the left column,
        // those passing isRetencionType go in the right. A tax that passes neither test gets no
        // checkbox and can't be assigned here.
        List<ImpuestoDto> trasladoTaxes = this.catalogs
            .getInvoiceTaxes()
            .stream()
            .filter((dto) -> CfdiReportUtils.isTrasladoType(dto.getTipo()))
            .collect(Collectors.toList());
        List<ImpuestoDto> retencionTaxes = this.catalogs
            .getInvoiceTaxes()
            .stream()
            .filter((dto) -> CfdiReportUtils.isRetencionType(dto.getTipo()))
            .collect(Collectors.toList());
        panel.add(buildTaxCheckboxes(taxBoxes, trasladoTaxes), "skip 1, span 2, aligny top");
        panel.add(buildTaxCheckboxes(taxBoxes, retencionTaxes), "span 2, aligny top, wrap");
        // Enter moves focus along this chain in roughly visual order. Editable combos are also
        // bound through their editor component, because that is where keystrokes go while the user
        // types in them.
        bindEnterNavigation(codeField, typeCombo);
        bindEnterNavigation((JComponent) typeCombo.getEditor().getEditorComponent(), internalCodeField);
        bindEnterNavigation(internalCodeField, unitCombo);
        bindEnterNavigation((JComponent) unitCombo.getEditor().getEditorComponent(), descriptionField);
        bindEnterNavigation(descriptionField, attributeGroupPicker.getSearchField());
        bindEnterNavigation(attributeGroupPicker.getSearchField(), categoryPicker.getSearchField());
        bindEnterNavigation(categoryPicker.getSearchField(), supplierPicker.getSearchField());
        bindEnterNavigation(supplierPicker.getSearchField(), sectionCombo);
        bindEnterNavigation(sectionCombo, familyCombo);
        bindEnterNavigation((JComponent) sectionCombo.getEditor().getEditorComponent(), familyCombo);
        bindEnterNavigation(familyCombo, inventoryMethodCombo);
        bindEnterNavigation((JComponent) familyCombo.getEditor().getEditorComponent(), inventoryMethodCombo);
        bindEnterNavigation(inventoryMethodCombo, minField);
        bindEnterNavigation((JComponent) inventoryMethodCombo.getEditor().getEditorComponent(), minField);
        bindEnterNavigation(minField, maxField);
        bindEnterNavigation(maxField, salePriceField);
        bindEnterNavigation(salePriceField, noSellCheck);
        bindEnterNavigation(noSellCheck, inventoryCheck);
        bindEnterNavigation(inventoryCheck, perishableCheck);
        bindEnterNavigation(perishableCheck, disabledCheck);
        bindEnterNavigation(disabledCheck, satProductPicker.getSearchField());
        bindEnterNavigation(satProductPicker.getSearchField(), satUnitPicker.getSearchField());
        bindEnterNavigation(satUnitPicker.getSearchField(), taxIncludedCheck);
        return panel;
    }

    /**
     * Adds one checkbox per tax in a single column, labelled with the unique name and registered
     * under that name in the shared map. Both calls pass the same map, so loadProduct and
     * onConfirm see the boxes of both columns.
     */
    private JPanel buildTaxCheckboxes(Map<String, JCheckBox> boxMap, List<ImpuestoDto> taxes) {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 1"));
        for (ImpuestoDto tax : taxes) {
            JCheckBox checkBox = new JCheckBox(tax.getNombreUnico());
            boxMap.put(tax.getNombreUnico(), checkBox);
            panel.add(checkBox);
        }
        return panel;
    }

    /**
     * Applies the rules of the selected type to the General fields and the extra tabs. It is
     * called by hand from loadProduct and later by the item listener attached there. Producto and
     * Kit/Receta take the else branch; Servicio, Paquete and Agrupador take the first.
     */
    private void onTypeChanged() {
        Object type = this.typeCombo.getSelectedItem();
        // Types without stock: category, attribute group, supplier, section, family, inventory
        // method, min, max and the checkboxes are cleared or reset and then locked.
        if (!"Producto".equals(type) && !"Kit/Receta".equals(type)) {
            this.categoryPicker.select(null);
            this.attributeGroupPicker.select(null);
            this.supplierPicker.select(null);
            this.sectionCombo.setSelectedIndex(-1);
            this.familyCombo.setSelectedIndex(-1);
            this.inventoryMethodCombo.setSelectedIndex(-1);
            // An Agrupador is always marked as not sold, while Servicio and Paquete are marked as
            // sold. The box is disabled a few lines below, so the user cannot change this.
            this.noSellCheck.setSelected("Agrupador".equals(type));
            this.inventoryCheck.setSelected(false);
            this.minField.setValue(null);
            this.maxField.setValue(null);
            this.perishableCheck.setSelected(false);
            // An Agrupador also loses the SAT keys and category. onConfirm does not require SAT
            // keys because noSell is set.
            this.satProductPicker.setEnabled(!"Agrupador".equals(type));
            this.satUnitPicker.setEnabled(!"Agrupador".equals(type));
            this.categoryPicker.setEnabled(!"Agrupador".equals(type));
            this.attributeGroupPicker.setEnabled(false);
            this.supplierPicker.setEnabled(false);
            this.sectionCombo.setEnabled(false);
            this.familyCombo.setEnabled(false);
            this.inventoryMethodCombo.setEnabled(false);
            this.minField.setEnabled(false);
            this.maxField.setEnabled(false);
            this.noSellCheck.setEnabled(false);
            this.inventoryCheck.setEnabled(false);
            this.perishableCheck.setEnabled(false);
            // Paquete keeps its subproduct (2), comment (4) and design (5) tabs. Agrupador keeps
            // only its option list (3), and Servicio keeps none of the extra tabs. The kit,
            // dimensions and Carta Porte tabs are off for all three types.
            this.tabs.setEnabledAt(1, false);
            this.tabs.setEnabledAt(2, "Paquete".equals(type));
            this.tabs.setEnabledAt(3, "Agrupador".equals(type));
            this.tabs.setEnabledAt(4, "Paquete".equals(type));
            this.tabs.setEnabledAt(5, "Paquete".equals(type));
            this.tabs.setEnabledAt(6, false);
            this.tabs.setEnabledAt(7, false);
            // The dependent handlers run again so the forced checkbox states take effect. For
            // example, Agrupador zeroes the price, unchecks every tax and locks them, and the
            // inventory fields stay zeroed and disabled.
            onNoSellChanged();
            onInventoryChanged();
        } else {
            // Producto starts with inventory on and Kit/Receta with it off; the user can change
            // either afterwards. A later type change resets this choice again.
            this.inventoryCheck.setSelected("Producto".equals(type));
            this.satProductPicker.setEnabled(true);
            this.satUnitPicker.setEnabled(true);
            this.categoryPicker.setEnabled(true);
            this.attributeGroupPicker.setEnabled(true);
            this.supplierPicker.setEnabled(true);
            this.sectionCombo.setEnabled(true);
            this.familyCombo.setEnabled(true);
            this.inventoryMethodCombo.setEnabled(true);
            this.minField.setEnabled(true);
            this.maxField.setEnabled(true);
            this.noSellCheck.setEnabled(true);
            this.inventoryCheck.setEnabled(true);
            this.perishableCheck.setEnabled(true);
            // The kit tab is enabled only for Kit/Receta. Comments and design are enabled for both
            // types. Dimensions and Carta Porte are enabled only for Producto, and onConfirm saves
            // those two sections only while their tabs are enabled.
            this.tabs.setEnabledAt(1, "Kit/Receta".equals(type));
            this.tabs.setEnabledAt(2, false);
            this.tabs.setEnabledAt(3, false);
            this.tabs.setEnabledAt(4, true);
            this.tabs.setEnabledAt(5, true);
            this.tabs.setEnabledAt(6, "Producto".equals(type));
            this.tabs.setEnabledAt(7, "Producto".equals(type));
            onNoSellChanged();
            onInventoryChanged();
        }
    }

    /**
     * When the product is not sold, the price becomes zero and the tax-included flag and every tax
     * box are cleared. The price and tax controls are then enabled only while noSell is off.
     * Unchecking noSell re-enables them but does not bring back the old values.
     */
    private void onNoSellChanged() {
        if (this.noSellCheck.isSelected()) {
            this.salePriceField.setValue(NumericUtils.ZERO);
            this.taxIncludedCheck.setSelected(false);
            this.taxBoxes.values().stream().forEach((checkBox) -> checkBox.setSelected(false));
        }

        boolean enable = !this.noSellCheck.isSelected();
        this.salePriceField.setEnabled(enable);
        this.taxIncludedCheck.setEnabled(enable);
        this.taxBoxes.values().stream().forEach((checkBox) -> checkBox.setEnabled(enable));
    }

    /**
     * Without inventory, the method selection is cleared, min and max become zero and perishable
     * is unchecked. The four controls are then usable only while inventory is checked. Because of
     * this, onConfirm needs an inventory method only when inventory is on.
     */
    private void onInventoryChanged() {
        if (!this.inventoryCheck.isSelected()) {
            this.inventoryMethodCombo.setSelectedIndex(-1);
            this.minField.setValue(NumericUtils.ZERO);
            this.maxField.setValue(NumericUtils.ZERO);
            this.perishableCheck.setSelected(false);
        }

        boolean enable = this.inventoryCheck.isSelected();
        this.inventoryMethodCombo.setEnabled(enable);
        this.minField.setEnabled(enable);
        this.maxField.setEnabled(enable);
        this.perishableCheck.setEnabled(enable);
    }

    /**
     * Candidate ingredients exclude the product itself and everything except Producto and
     * Kit/Receta. A kit can contain other kits but not services, packages or groupers. For a new
     * product with id 0, the first filter only drops other entries whose id is also 0.
     */
    private JPanel buildKitTab() {
        List<ProductoDto> availables = this.products
            .stream()
            .filter((dto) -> dto.getId() != this.product.getId())
            .filter((dto) -> "Producto".equals(dto.getTipo()) || "Kit/Receta".equals(dto.getTipo()))
            .collect(Collectors.toList());
        this.kitProductPicker = new AutoCompletePanel<>(
            ProductoDto.class, availables,
            new PojoColumn[]{
                new DefaultPojoColumn("codigo", "Códgo").setSize("100"),
                new DefaultPojoColumn("tipo", "Tipo").setSize("100"),
                new DefaultPojoColumn("descripcion", "Producto").setSize("400"),
                new DefaultPojoColumn("unidad", "Unidad").setSize("100")
            },
            new ProductoDisplayFormatter(this)
        );

        this.kitQuantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        // Rows are ProductoDto copies whose costoVenta holds the ingredient quantity, not a price.
        // The Cantidad column, the quantity editor and the saved "c" value all use that field.
        this.kitTable = new PojoTable(ProductoDto.class, new PojoColumn[]{
            new DefaultPojoColumn("codigo", "Código", "Código del producto"),
            new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto"),
            new DefaultPojoColumn("costoVenta", "Cantidad", "Cantidad requerida de éste producto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("unidad", "Unidad")}, false, true);
        // Multiple selection lets removeKitRows delete several selected rows at once.
        this.kitTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.kitTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        // The table starts on an empty local list; loadProduct inserts the stored ingredients into
        // it later.
        this.kitTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList<>()));
        SwingHelper.setPreferredColumnWidths(this.kitTable, 130, 300, 70, 70);
        JScrollPane pane = new JScrollPane(this.kitTable);
        // getParent is the scroll pane's viewport, which exists only after the table was wrapped
        // on the previous line. Painting it white fills the empty area below the rows.
        this.kitTable.getParent().setBackground(Color.white);
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[100!]5[395!]", "[]2[]2[]2[]2[]2[fill,grow]"));
        panel.add(GuiUtils.createSimpleLabel("Para Agregar:"), "r");
        panel.add(GuiUtils.createSimpleLabel("Escriba el producto, escriba la cantidad y presione enter"), "span 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Para Modificar:"), "r");
        panel.add(GuiUtils.createSimpleLabel("Seleccione el producto, escriba la cantidad y presione enter"), "span 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Para Quitar:"), "r");
        panel.add(GuiUtils.createSimpleLabel("Seleccione el producto y presione la acción Quitar"), "span 2, wrap");
        panel.add(GuiUtils.createBoldLabel("Producto"), "r");
        panel.add(this.kitProductPicker, "span 2, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Cantidad"), "r");
        panel.add(this.kitQuantityField, "w 100!");
        panel.add(GuiUtils.createButton(new RemoveIngredientAction(this)), "gapleft 30, wrap");
        panel.add(pane, "span, grow");
        bindEnterNavigation(this.kitProductPicker.getSearchField(), this.kitQuantityField);
        // Enter in the quantity field runs addKitProduct and sends focus back to the product
        // search, so ingredients can be entered one after another.
        bindEnterNavigation(this.kitQuantityField, this.kitProductPicker.getSearchField(), (value) -> addKitProduct());
        // Selecting exactly one row loads it back into the picker and quantity field for editing.
        // Adjusting events and multi-row selections are ignored, so a drag selection does not
        // reload the row repeatedly.
        this.kitTable.getSelectionModel().addListSelectionListener((evt) -> {
            if (!evt.getValueIsAdjusting() && this.kitTable.getSelectedRowCount() == 1) {
                onKitRowSelected();
            }
        });
        return panel;
    }

    /**
     * Runs when the picker's "elemento" property changes; loadProduct attaches this listener. With
     * a product chosen, the quantity starts at zero and is editable. With none, the field is
     * emptied and locked.
     */
    private void onKitSelectionChanged() {
        boolean enabled = this.kitProductPicker.getValue() != null;
        this.kitQuantityField.setValue(!enabled ? null : NumericUtils.ZERO);
        this.kitQuantityField.setEnabled(enabled);
    }

    /**
     * Finds the chosen product among the table rows by id. A quantity above zero updates that row
     * or appends a new copy. Zero or less deletes an existing row and otherwise does nothing. For
     * example, entering 0 for the ingredient shown at row 2 deletes row 2. The picker is then
     * cleared for the next entry.
     */
    private Object addKitProduct() {
        ProductoDto product = this.kitProductPicker.getValue();
        BigDecimal quantity = NumericUtils.safeBg(this.kitQuantityField.getValue());
        int existingIndex = -1;
        for (int i = 0; i < this.kitTable.getRowCount(); ++i) {
            ProductoDto row = (ProductoDto) this.kitTable.getPojoModel().getPojo(i);
            if (row.getId() == product.getId()) {
                existingIndex = i;
                break;
            }
        }

        if (NumericUtils.gtZero(quantity)) {
            if (existingIndex >= 0) {
                ProductoDto row = (ProductoDto) this.kitTable.getPojoModel().getPojo(existingIndex);
                row.setCostoVenta(quantity);
                this.kitTable.getPojoModel().replacePojo(row, existingIndex);
            } else {
                // The new row copies only identity and display fields, so later quantity edits
                // never touch the shared DTO in products.
                ProductoDto newRow = new ProductoDto();
                newRow.setId(product.getId());
                newRow.setCodigo(product.getCodigo());
                newRow.setCodigoInterno(product.getCodigoInterno());
                newRow.setDescripcion(product.getDescripcion());
                newRow.setUnidad(product.getUnidad());
                newRow.setCostoVenta(quantity);
                this.kitTable.getPojoModel().insertPojo(newRow);
            }
        } else if (existingIndex >= 0) {
            this.kitTable.getPojoModel().deletePojo(existingIndex);
        }

        this.kitProductPicker.select(null, true);
        return null;
    }

    /**
     * Finds the row's product among the picker items by id; get() throws NoSuchElementException if
     * no item has that id. The quantity is set after select, because a change of the picker value
     * resets it to zero through onKitSelectionChanged.
     */
    private void onKitRowSelected() {
        ProductoDto row = (ProductoDto) this.kitTable.getSelectedPojo();
        ProductoDto product = this.kitProductPicker.getItems().stream().filter((dto) -> dto.getId() == row.getId()).findFirst().get();
        this.kitProductPicker.select(product);
        this.kitQuantityField.setValue(row.getCostoVenta());
        this.kitQuantityField.setEnabled(true);
        this.kitQuantityField.requestFocus();
    }

    /**
     * Subproducts are edited through SubproductoDialog from the action buttons, not inline. Each
     * row holds a name, a readable text of its options, and the options JSON that onConfirm
     * stores.
     */
    private JPanel buildPackageTab() {
        this.packageTable = new PojoTable(SubproductoSupport.class, new PojoColumn[]{
            new DefaultPojoColumn("nombre", "Nombre"),
            new DefaultPojoColumn("descripcion", "Opciones")}, false, true);
        this.packageTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.packageTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        this.packageTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList<>()));
        SwingHelper.setPreferredColumnWidths(this.packageTable, 200, 370);
        JScrollPane pane = new JScrollPane(this.packageTable);
        this.packageTable.getParent().setBackground(Color.white);
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[]5[]5[]5[]5[fill,grow]", "[]2[]2[fill,grow]"));
        panel.add(GuiUtils.createSimpleLabel("Listado de Subproductos que componen el Paquete"), "span, wrap 10");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddSubproductAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditSubproductoAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteSubproductAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoveDownAction3(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoveUpAction3(this))), "wrap");
        panel.add(pane, "span, grow");
        this.packageTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new ReloadOnPropertyChangeListener(this));
        return panel;
    }

    /**
     * Uses the same layout and row model as the kit tab, but the candidate options also include
     * Agrupador products. The product itself is still excluded, so a grouper cannot list itself.
     */
    private JPanel buildGroupTab() {
        List<ProductoDto> availables = this.products
            .stream()
            .filter((dto) -> dto.getId() != this.product.getId())
            .filter((dto) -> "Producto".equals(dto.getTipo()) || "Kit/Receta".equals(dto.getTipo()) || "Agrupador".equals(dto.getTipo()))
            .collect(Collectors.toList());
        this.groupProductPicker = new AutoCompletePanel<>(
            ProductoDto.class, availables,
            new PojoColumn[]{
                new DefaultPojoColumn("codigo", "Códgo").setSize("100"),
                new DefaultPojoColumn("tipo", "Tipo").setSize("100"),
                new DefaultPojoColumn("descripcion", "Producto").setSize("400"),
                new DefaultPojoColumn("unidad", "Unidad").setSize("100")
            },
            new ProductoDisplayFormatter(this)
        );

        this.groupQuantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        // As in the kit table, costoVenta in these rows holds the option's quantity, which is
        // saved as "c".
        this.groupTable = new PojoTable(ProductoDto.class, new PojoColumn[]{
            new DefaultPojoColumn("codigo", "Código", "Código del producto"),
            new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto"),
            new DefaultPojoColumn("costoVenta", "Cantidad", "Cantidad requerida de éste producto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("unidad", "Unidad")
        }, false, true);
        this.groupTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.groupTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        this.groupTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList<>()));
        SwingHelper.setPreferredColumnWidths(this.groupTable, 130, 300, 70, 70);
        JScrollPane pane = new JScrollPane(this.groupTable);
        this.groupTable.getParent().setBackground(Color.white);
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[100!]5[395!]", "[]2[]2[]2[]2[]2[fill,grow]"));
        panel.add(GuiUtils.createSimpleLabel("Para Agregar:"), "r");
        panel.add(GuiUtils.createSimpleLabel("Escriba el producto, escriba la cantidad y presione enter"), "span 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Para Modificar:"), "r");
        panel.add(GuiUtils.createSimpleLabel("Seleccione el producto, escriba la cantidad y presione enter"), "span 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Para Quitar:"), "r");
        panel.add(GuiUtils.createSimpleLabel("Seleccione el producto y presione la acción Quitar"), "span 2, wrap");
        panel.add(GuiUtils.createBoldLabel("Producto"), "r");
        panel.add(this.groupProductPicker, "span 2, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Cantidad"), "r");
        panel.add(this.groupQuantityField, "w 100!");
        panel.add(GuiUtils.createButton(new RemoveSubproductAction(this)), "gapleft 30, wrap");
        panel.add(pane, "span, grow");
        bindEnterNavigation(this.groupProductPicker.getSearchField(), this.groupQuantityField);
        bindEnterNavigation(this.groupQuantityField, this.groupProductPicker.getSearchField(), (value) -> addGroupProduct());
        this.groupTable.getSelectionModel().addListSelectionListener((evt) -> {
            if (!evt.getValueIsAdjusting() && this.groupTable.getSelectedRowCount() == 1) {
                onGroupRowSelected();
            }
        });
        return panel;
    }

    /**
     * Group-tab version of onKitSelectionChanged: a chosen product starts the quantity at zero,
     * and no product empties and locks the field.
     */
    private void onGroupSelectionChanged() {
        boolean enabled = this.groupProductPicker.getValue() != null;
        this.groupQuantityField.setValue(!enabled ? null : NumericUtils.ZERO);
        this.groupQuantityField.setEnabled(enabled);
    }

    /**
     * Works like addKitProduct on the group table. A positive quantity inserts or updates the
     * option by product id, and zero or less removes an existing option.
     */
    private Object addGroupProduct() {
        ProductoDto product = this.groupProductPicker.getValue();
        BigDecimal quantity = NumericUtils.safeBg(this.groupQuantityField.getValue());
        int existingIndex = -1;
        for (int i = 0; i < this.groupTable.getRowCount(); ++i) {
            ProductoDto row = (ProductoDto) this.groupTable.getPojoModel().getPojo(i);
            if (row.getId() == product.getId()) {
                existingIndex = i;
                break;
            }
        }

        if (NumericUtils.gtZero(quantity)) {
            if (existingIndex >= 0) {
                ProductoDto row = (ProductoDto) this.groupTable.getPojoModel().getPojo(existingIndex);
                row.setCostoVenta(quantity);
                this.groupTable.getPojoModel().replacePojo(row, existingIndex);
            } else {
                ProductoDto newRow = new ProductoDto();
                newRow.setId(product.getId());
                newRow.setCodigo(product.getCodigo());
                newRow.setCodigoInterno(product.getCodigoInterno());
                newRow.setDescripcion(product.getDescripcion());
                newRow.setUnidad(product.getUnidad());
                newRow.setCostoVenta(quantity);
                this.groupTable.getPojoModel().insertPojo(newRow);
            }
        } else if (existingIndex >= 0) {
            this.groupTable.getPojoModel().deletePojo(existingIndex);
        }

        this.groupProductPicker.select(null, true);
        return null;
    }

    /**
     * Loads the selected option into the picker and quantity field. It throws
     * NoSuchElementException when no picker item matches the row id, and sets the quantity after
     * select so the reset to zero does not overwrite it.
     */
    private void onGroupRowSelected() {
        ProductoDto row = (ProductoDto) this.groupTable.getSelectedPojo();
        ProductoDto product = this.groupProductPicker.getItems().stream().filter((dto) -> dto.getId() == row.getId()).findFirst().get();
        this.groupProductPicker.select(product);
        this.groupQuantityField.setValue(row.getCostoVenta());
        this.groupQuantityField.setEnabled(true);
        this.groupQuantityField.requestFocus();
    }

    /**
     * Each comment row holds a text and an optional extra amount, shown with MillionFormat. Rows
     * are added, edited and reordered only through the action buttons.
     */
    private JPanel buildCommentsTab() {
        this.commentTable = new PojoTable(ComentarioSupport.class, new PojoColumn[]{
            new DefaultPojoColumn("comentario", "Comentario"),
            new DefaultPojoColumn("adicional", "+Adicional", CellRendererFactory.of(FormatUtils.MillionFormat))
        }, false, true);
        this.commentTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.commentTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        this.commentTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList<>()));
        SwingHelper.setPreferredColumnWidths(this.commentTable, 470, 100);
        JScrollPane pane = new JScrollPane(this.commentTable);
        this.commentTable.getParent().setBackground(Color.white);
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[]5[]5[]5[]5[fill,grow]", "[]2[]2[fill,grow]"));
        panel.add(GuiUtils.createSimpleLabel("Listado de comentarios aplicables. Solo para Restaurantes, NO causan movimientos de inventario"), "span, wrap 10");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddCommentAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyCommentAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteCommentAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoveDownAction2(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoveUpAction2(this))), "wrap");
        panel.add(pane, "span, grow");
        this.commentTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new OwnerChangeListener(this));
        return panel;
    }

    /**
     * The preview button's size comes from the point-of-sale configuration entry, and falls back
     * to 150 by 150 when either key is missing. The image loader is built with the same size, so
     * picked images are scaled to match the preview.
     */
    private JPanel buildDesignTab() {
        JSONObject design = VentaCfdiHelper.loadPdvConfigEntry(this.services.getPdvId());
        int width = design.optInt("ancho_boton_producto", 150);
        int height = design.optInt("alto_boton_producto", 150);
        this.imageLoader = new ImageProcessor(width, height, "com/belnovio/cofac/valkyrie/resources/images/32x32/null.png");
        this.customColorsCheck = GuiUtils.createCheckBox("Utilizar colores personalizados");
        this.backgroundColorButton = new JButton();
        this.borderColorButton = new JButton();
        this.textColorButton = new JButton();
        // Font sizes 6 to 28, one item each. The index of a size is the size minus 6, which
        // loadProduct relies on.
        this.fontSizeCombo = GuiUtils.createComboBox(CollectionUtils.toList(6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28));
        this.boldCheck = GuiUtils.createCheckBox("Negrita");
        LinkLabel selectImageLabel = GuiUtils.createLinkLabel(Color.blue);
        selectImageLabel.setText("Clic para asignar imagen (ctrl + clic para quitarla)");
        this.productPreview = VentaCfdiHelper.createProductButton(this.services, this.catalogs.getQueryService(),
            this.product, this.imageLoader, design);
        // Gives each swatch button the Metal UI, which paints its background; the background is
        // the colour shown and later read.
        this.backgroundColorButton.setUI(new MetalButtonUI());
        this.borderColorButton.setUI(new MetalButtonUI());
        this.textColorButton.setUI(new MetalButtonUI());
        // Starting colours of the three swatches. A swatch's background colour is what
        // applyCustomColors, the pickers and onConfirm read as the chosen colour.
        this.backgroundColorButton.setBackground(new Color(16737792));
        this.textColorButton.setBackground(new Color(16777011));
        this.borderColorButton.setBackground(Color.black);
        // Index 6 in the 6 to 28 list is 12, the size that onConfirm treats as the default and
        // does not store.
        this.fontSizeCombo.setSelectedIndex(6);
        JPanel pnlPreview = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[fill,grow]"));
        pnlPreview.setBackground(Color.white);
        pnlPreview.setOpaque(true);
        pnlPreview.add(this.productPreview, "align c, aligny c");
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[50!] 5[]5[50!] 5[]5[50!] 5[]5[50!] 5[fill,grow]", "[]3[]3[]5[250!]5[]"));
        panel.add(GuiUtils.createSimpleLabel("Diseño del botón de producto. Solo para Restaurantes"), "span, wrap 10");
        panel.add(this.customColorsCheck, "span 6, growx");
        panel.add(this.boldCheck, "wrap");
        panel.add(GuiUtils.createSimpleLabel("Color de Fondo"), "r");
        panel.add(this.backgroundColorButton, "grow");
        panel.add(GuiUtils.createSimpleLabel("Color de Borde"), "r");
        panel.add(this.borderColorButton, "grow");
        panel.add(GuiUtils.createSimpleLabel("Color de Letra"), "r");
        panel.add(this.textColorButton, "grow");
        panel.add(GuiUtils.createSimpleLabel("Tamaño de Letra"), "r");
        panel.add(this.fontSizeCombo, "grow, wrap");
        panel.add(pnlPreview, "span, grow, wrap");
        panel.add(selectImageLabel, "span, al c");
        this.customColorsCheck.addActionListener((evt) -> applyCustomColors());
        this.backgroundColorButton.addActionListener((evt) -> pickBackgroundColor());
        this.textColorButton.addActionListener((evt) -> pickTextColor());
        this.borderColorButton.addActionListener((evt) -> pickBorderColor());
        this.fontSizeCombo.addActionListener((evt) -> applyFontSize());
        this.boldCheck.addActionListener((evt) -> applyFontSize());
        selectImageLabel.addMouseListener(new ClickSelectListener(this));
        // This listener goes on descriptionField from the General tab, so this builder must run
        // after buildGeneralTab.
        this.descriptionField.addKeyListener(new AddressKeyAdapter(this));
        return panel;
    }

    /**
     * Shows the trimmed description on the preview button, centred through HTML so long text
     * wraps. A blank description shows a fixed sample text instead.
     */
    final void updatePreviewText() {
        String description = StringUtils.trimToNull(this.descriptionField.getText());
        this.productPreview.setText("<html><center>" + (description != null ? description : "¡Hola Mundo!") + "</center></html>");
    }

    /**
     * Enables the swatches only while custom colours are on, and repaints the preview from the
     * swatches or from fixed grey defaults. The swatches keep their colours while disabled, so
     * turning the option back on restores the previous choice.
     */
    private void applyCustomColors() {
        boolean enable = this.customColorsCheck.isSelected();
        this.backgroundColorButton.setEnabled(enable);
        this.textColorButton.setEnabled(enable);
        this.borderColorButton.setEnabled(enable);
        if (enable) {
            this.productPreview.setBackground(this.backgroundColorButton.getBackground());
            this.productPreview.setForeground(this.textColorButton.getBackground());
            this.productPreview.setBorder(BorderFactory.createLineBorder(this.borderColorButton.getBackground()));
        } else {
            this.productPreview.setBackground(new Color(235, 233, 237));
            this.productPreview.setForeground(Color.black);
            this.productPreview.setBorder(BorderFactory.createLineBorder(new Color(128, 128, 128)));
        }
    }

    /**
     * A cancelled chooser returns null and leaves everything as it was. Otherwise the swatch and
     * the preview background are updated together.
     */
    private void pickBackgroundColor() {
        Color selected = JColorChooser.showDialog(this, "Color de Fondo", this.backgroundColorButton.getBackground());
        if (selected != null) {
            this.backgroundColorButton.setBackground(selected);
            this.productPreview.setBackground(selected);
        }
    }

    /**
     * Same flow as the background picker, applied to the preview's text colour.
     */
    private void pickTextColor() {
        Color selected = JColorChooser.showDialog(this, "Color de Letra", this.textColorButton.getBackground());
        if (selected != null) {
            this.textColorButton.setBackground(selected);
            this.productPreview.setForeground(selected);
        }
    }

    /**
     * The cast to float matters: deriveFont(float) sets the size, while deriveFont(int) sets the
     * style. The second call applies style 1 (bold) or 0 (plain) from the checkbox. For example,
     * size 14 with Negrita checked gives a bold 14-point font.
     */
    private void applyFontSize() {
        Number fontSize = (Number) this.fontSizeCombo.getSelectedItem();
        this.productPreview.setFont(this.productPreview.getFont().deriveFont((float) fontSize.intValue()).deriveFont(this.boldCheck.isSelected() ? 1 : 0));
    }

    /**
     * Same flow as the background picker; the preview gets a line border in the chosen colour.
     */
    private void pickBorderColor() {
        Color selected = JColorChooser.showDialog(this, "Color de Borde", this.borderColorButton.getBackground());
        if (selected != null) {
            this.borderColorButton.setBackground(selected);
            this.productPreview.setBorder(BorderFactory.createLineBorder(selected));
        }
    }

    /**
     * With clearImageOnly, the preview shows what scaleFile returns for a null file and imageFile
     * is dropped, so onConfirm sends null bytes. Otherwise the user picks a file, which must
     * exist, be readable and be at most 102400 bytes. imageChanged is set on entry.
     */
    final void setImage(boolean clearImageOnly) {
        this.imageChanged = true;
        if (clearImageOnly) {
            this.productPreview.setIcon(new ImageIcon(this.imageLoader.scaleFile((File) null)));
            this.imageFile = null;
        } else {
            File file = FileChooserHelper.chooseImage(this);
            if (file == null) {
                return;
            }

            if (file.exists() && file.canRead()) {
                // 102400 is 100 × 1024 bytes, the 100KB in the message. A file of exactly 102400
                // bytes is accepted and one of 102401 is rejected.
                if (file.length() > 102400L) {
                    JOptionPane.showMessageDialog(null,
                        "El archivo seleccionado debe ser igual o menor a 100KB", "Error",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                this.productPreview.setIcon(new ImageIcon(this.imageLoader.scaleFile(file)));
                this.imageFile = file;
            } else {
                JOptionPane.showMessageDialog(null, "El archivo seleccionado no existe o no se puede leer", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Dimension fields keep two decimals. The unit combos begin with a null item so that no unit
     * can be chosen, and onConfirm does not store a null unit.
     */
    private JPanel buildDimensionsTab() {
        this.widthField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        this.heightField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        this.depthField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        this.lengthUnitCombo = GuiUtils.createComboBox(CollectionUtils.toList(null, "Metros", "Centímetros", "Pies", "Pulgadas"));
        this.weightField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        this.weightUnitCombo = GuiUtils.createComboBox(CollectionUtils.toList(null, "Kilogramos", "Gramos", "Libras", "Onzas"))
        ;
        JPanel panel = new JPanel(new MigLayout("insets 5", "[]5[80!] 20 []5[80!]"));
        panel.add(GuiUtils.createSimpleLabel("Dimensiones del producto."), "span, wrap 10");
        panel.add(GuiUtils.createBoldLabel("Medidas"), "span 2, al c");
        panel.add(GuiUtils.createBoldLabel("Peso"), "span 2, al c, wrap");
        panel.add(GuiUtils.createSimpleLabel("Ancho"), "al r");
        panel.add(this.widthField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Peso"), "al r");
        panel.add(this.weightField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Alto"), "al r");
        panel.add(this.heightField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Unidad"), "al r");
        panel.add(this.weightUnitCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Fondo"), "al r");
        panel.add(this.depthField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Unidad"), "al r");
        panel.add(this.lengthUnitCombo, "growx");
        return panel;
    }

    /**
     * The panel receives method references instead of values, so it reads the current SAT product
     * and unit at the time of each call, not as they were when the tab was built.
     */
    private JPanel buildCartaPorteTab() {
        this.cartaPorteEditor = new CartaPorteInfoPanel(this, this.catalogs, this::selectedSatProduct, this::selectedSatUnit);
        return this.cartaPorteEditor;
    }

    private UnidadMedidaSatDto selectedSatUnit() {
        return this.satUnitPicker.getValue();
    }

    private ProductoServicioSatDto selectedSatProduct() {
        return this.satProductPicker.getValue();
    }

    /**
     * Fills the dialog from product, attaches the listeners and shows it, returning showDialog's
     * result. The order of steps matters: values are set first, and the dependent handlers are
     * called by hand at the points where their resets are wanted.
     */
    public boolean loadProduct() {
        // Called before any widget is touched, because every field used below is null until the
        // tab builders have run.
        buildLayout();
        // SAT keys are resolved through the catalog maps. A stored key that is not in the catalog
        // yields null, so nothing is selected.
        if (this.product.getCodigoSat() != null) {
            this.satProductPicker.select(this.catalogs.getProductServicesByKey().get(this.product.getCodigoSat()));
        }

        if (this.product.getUnidadSat() != null) {
            this.satUnitPicker.select(this.catalogs.getUnitMeasuresByKey().get(this.product.getUnidadSat()));
        }

        this.codeField.setText(this.product.getCodigo());
        this.internalCodeField.setText(this.product.getCodigoInterno());
        this.unitCombo.setSelectedItem(this.product.getUnidad());
        this.descriptionField.setText(this.product.getDescripcion());
        this.typeCombo.setSelectedItem(this.product.getTipo());
        // Called by hand because the item listener is only attached further down. It also forces
        // inventory and noSell states, which the stored values below then overwrite.
        onTypeChanged();
        // An id of 0 or less means none. An id that is not among the picker items selects null
        // through orElse.
        if (this.product.getCategoriaId() > 0) {
            this.categoryPicker.select(this.categoryPicker.getItems().stream().filter((dto) -> dto.getId() == this.product.getCategoriaId()).findFirst().orElse(null));
        }

        if (this.product.getGrupoId() > 0) {
            this.attributeGroupPicker.select(this.attributeGroupPicker.getItems().stream().filter((dto) -> dto.getId() == this.product.getGrupoId()).findFirst().orElse(null));
        }

        if (this.product.getProveedorId() > 0) {
            this.supplierPicker.select(this.supplierPicker.getItems().stream().filter((dto) -> dto.getId() == this.product.getProveedorId()).findFirst().orElse(null));
        }

        this.sectionCombo.setSelectedItem(this.product.getSeccion());
        this.familyCombo.setSelectedItem(this.product.getFamilia());
        // Min and max are set before onInventoryChanged, so a product without inventory shows
        // zeros whatever values were stored.
        this.minField.setValue(this.product.getMinimo());
        this.maxField.setValue(this.product.getMaximo());
        // Each checkbox is set and its handler then called explicitly. setSelected fires no action
        // event, and those listeners are not attached yet.
        this.noSellCheck.setSelected(this.product.isNoSeVende());
        onNoSellChanged();
        this.inventoryCheck.setSelected(this.product.isInventario());
        onInventoryChanged();
        this.perishableCheck.setSelected(this.product.isPerecedero());
        // The price is set after onNoSellChanged, so the stored price is kept; a product marked as
        // not sold shows it in the disabled field.
        this.salePriceField.setValue(this.product.getCostoVenta());
        this.disabledCheck.setSelected(this.product.isDeshabilitado());
        this.taxIncludedCheck.setSelected(this.product.isIncluyeImpuestos());
        this.inventoryMethodCombo.setSelectedItem(this.product.getMetodoInventario());
        // Boxes are checked by tax code. Codes without a matching checkbox, such as a tax that is
        // not in the invoice-tax list, are skipped.
        for (String code : TaxUtils.getProductTaxCodes(this.product)) {
            JCheckBox checkBox = this.taxBoxes.get(code);
            if (checkBox != null) {
                checkBox.setSelected(true);
            }
        }

        // Listeners are attached only after the fields hold the stored values, so loading triggers
        // no type or quantity resets. Only SELECTED events count, because changing a combo's
        // selection also fires DESELECTED for the old item.
        this.typeCombo.addItemListener((evt) -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                onTypeChanged();
            }
        });
        this.noSellCheck.addActionListener((evt) -> onNoSellChanged());
        this.inventoryCheck.addActionListener((evt) -> onInventoryChanged());
        this.kitProductPicker.addPropertyChangeListener("elemento", (evt) -> onKitSelectionChanged());
        this.groupProductPicker.addPropertyChangeListener("elemento", (evt) -> onGroupSelectionChanged());
        // Each list in extra is an object keyed "0", "1", ... in row order. The loops read indexes
        // 0 to length minus 1, so the keys must be contiguous. For example,
        // {"kit":{"0":{"aId":7,"c":2.5}}} gives one ingredient row for product 7 with quantity
        // 2.5.
        if (StringUtils.isNotBlank(this.product.getExtra())) {
            JSONObject extra = new JSONObject(this.product.getExtra());
            if ("Kit/Receta".equals(this.product.getTipo()) && extra.has("kit")) {
                JSONObject kit = extra.getJSONObject("kit");

                for (int i = 0; i < kit.length(); ++i) {
                    JSONObject ingredient = kit.getJSONObject(Integer.toString(i));
                    int productId = ingredient.getInt("aId");
                    BigDecimal bigDecimal = ingredient.getBigDecimal("c");
                    // The ingredient's product must be in products, otherwise get() throws. Only
                    // the display fields are copied, and the stored quantity goes into costoVenta.
                    ProductoDto srcDto = this.products.stream().filter((dto) -> dto.getId() == productId).findFirst().get();
                    ProductoDto dto = new ProductoDto();
                    dto.setId(srcDto.getId());
                    dto.setCodigo(srcDto.getCodigo());
                    dto.setCodigoInterno(srcDto.getCodigoInterno());
                    dto.setDescripcion(srcDto.getDescripcion());
                    dto.setUnidad(srcDto.getUnidad());
                    dto.setCostoVenta(bigDecimal);
                    this.kitTable.getPojoModel().insertPojo(dto);
                }
            } else if ("Paquete".equals(this.product.getTipo())) {
                // Subproduct entries hold "n" (name), "d" (options text) and "o" (options object),
                // the same keys onConfirm writes.
                JSONObject paquete = (new JSONObject(this.product.getExtra())).optJSONObject("paquete");

                for (int i = 0; i < paquete.length(); ++i) {
                    JSONObject sub = paquete.getJSONObject(Integer.toString(i));
                    SubproductoSupport dto = new SubproductoSupport();
                    dto.setNombre(sub.getString("n"));
                    dto.setDescripcion(sub.getString("d"));
                    dto.setOpciones(sub.getJSONObject("o"));
                    this.packageTable.getPojoModel().insertPojo(dto);
                }
            } else if ("Agrupador".equals(this.product.getTipo())) {
                JSONObject agru = extra.getJSONObject("agru");

                for (int i = 0; i < agru.length(); ++i) {
                    JSONObject sub = agru.getJSONObject(Integer.toString(i));
                    int productId = sub.getInt("aId");
                    BigDecimal bigDecimal = sub.getBigDecimal("c");
                    ProductoDto srcDto = this.products.stream().filter((dto) -> dto.getId() == productId).findFirst().get();
                    ProductoDto dto = new ProductoDto();
                    dto.setId(srcDto.getId());
                    dto.setCodigo(srcDto.getCodigo());
                    dto.setCodigoInterno(srcDto.getCodigoInterno());
                    dto.setDescripcion(srcDto.getDescripcion());
                    dto.setUnidad(srcDto.getUnidad());
                    dto.setCostoVenta(bigDecimal);
                    this.groupTable.getPojoModel().insertPojo(dto);
                }
            }

            // Comments are read for every type, each with text "t" and optional amount "a".
            if (extra.has("comm")) {
                JSONObject comm = extra.getJSONObject("comm");

                for (int i = 0; i < comm.length(); ++i) {
                    JSONObject each = comm.getJSONObject(Integer.toString(i));
                    ComentarioSupport dto = new ComentarioSupport();
                    dto.setComentario(each.getString("t"));
                    // A missing amount becomes null, which is also how onConfirm leaves it when
                    // there is no amount.
                    dto.setAdicional(each.optBigDecimal("a", null));
                    this.commentTable.getPojoModel().insertPojo(dto);
                }
            }

            // "txb" marks bold only by being present, whatever its value. "txs" holds a size other
            // than 12, and "usar" holds custom colours.
            if (extra.has("dise")) {
                JSONObject dise = extra.getJSONObject("dise");
                if (dise.has("txb")) {
                    this.boldCheck.setSelected(true);
                }

                if (dise.has("txs")) {
                    // the font size choices start at 6
                    this.fontSizeCombo.setSelectedIndex(dise.getInt("txs") - 6);
                }

                // The presence of "usar" means custom colours were on. The three colours are
                // stored as packed RGB ints and rebuilt with new Color(int).
                if (dise.has("usar")) {
                    JSONObject usar = dise.getJSONObject("usar");
                    this.customColorsCheck.setSelected(true);
                    this.backgroundColorButton.setBackground(new Color(usar.getInt("bgc")));
                    this.textColorButton.setBackground(new Color(usar.getInt("fgc")));
                    this.borderColorButton.setBackground(new Color(usar.getInt("borc")));
                }
            }

            // Dimensions use "an", "al" and "fo" for width, height and depth, "um" for the length
            // unit, "pe" for weight and "up" for the weight unit. Missing numbers load as zero.
            if (extra.has("dimen")) {
                JSONObject dimen = extra.getJSONObject("dimen");
                this.widthField.setValue(dimen.optBigDecimal("an", NumericUtils.ZERO));
                this.heightField.setValue(dimen.optBigDecimal("al", NumericUtils.ZERO));
                this.depthField.setValue(dimen.optBigDecimal("fo", NumericUtils.ZERO));
                this.lengthUnitCombo.setSelectedItem(dimen.optString("um", null));
                this.weightField.setValue(dimen.optBigDecimal("pe", NumericUtils.ZERO));
                this.weightUnitCombo.setSelectedItem(dimen.optString("up", null));
            }

            // The Carta Porte panel reads its own part from the same extra object.
            this.cartaPorteEditor.load(extra);
        }

        // A stored image id above 0 is fetched and scaled for the preview. The image is sent again
        // on save only if setImage runs.
        if (this.product.getImagenId() > 0) {
            this.productPreview.setIcon(new ImageIcon(
                this.imageLoader.exportScaled(this.catalogs.getQueryService(),
                    this.services, this.product.getImagenId(), this.product.getImagenNombre())));
        }

        this.codeField.requestFocus();
        return showDialog();
    }

    /**
     * Validates, writes every field into product and saves it. Validation failures throw
     * RuntimeException with the message for the user. Declining the perishable warning sets
     * keep-open and returns without saving. All validation checks run before product is modified.
     */
    @Override
    protected void onConfirm() {
        ProductoServicioSatDto satProduct =
            this.satProductPicker.getValue();
        // When no SAT product is picked, text typed in the search field is accepted if it is
        // exactly a catalog key. Products not sold skip this check entirely and may keep null SAT
        // keys.
        if (satProduct == null && !this.noSellCheck.isSelected()) {
            String code = this.satProductPicker.getText();
            if (!this.catalogs.getProductServicesByKey().containsKey(code)) {
                throw new RuntimeException("La clave del producto/servicio SAT es requerida");
            }
            satProduct = this.catalogs.getProductServicesByKey().get(code);
            this.satProductPicker.select(this.catalogs.getProductServicesByKey().get(code));
        }

        UnidadMedidaSatDto satUnit = this.satUnitPicker.getValue();
        if (satUnit == null && !this.noSellCheck.isSelected()) {
            String code = this.satUnitPicker.getText();
            if (!this.catalogs.getUnitMeasuresByKey().containsKey(code)) {
                throw new RuntimeException("La clave la unidad SAT es requerida");
            }

            satUnit = this.catalogs.getUnitMeasuresByKey().get(code);
            this.satUnitPicker.select(satUnit);
        }

        String code = StringUtils.trimToNull(this.codeField.getText());
        if (code == null) {
            throw new RuntimeException("El código es requerido");
        }
        String internalCode = StringUtils.trimToNull(this.internalCodeField.getText());
        String unit = StringUtils.trimToNull((String) this.unitCombo.getSelectedItem());
        if (unit == null) {
            throw new RuntimeException("La unidad es requerida");
        }

        String description = StringUtils.trimToNull(this.descriptionField.getText());
        if (description == null) {
            throw new RuntimeException("La descripción es requerida");
        }

        String type = (String) this.typeCombo.getSelectedItem();
        if (type == null) {
            throw new RuntimeException("El tipo es requerido");
        }
        boolean isProductType = "Producto".equals(type);
        CategoriaProductoDto category = this.categoryPicker.getValue();
        GrupoAtributoProductoDto atbuteGroup = this.attributeGroupPicker.getValue();
        PersonaDto supplier = this.supplierPicker.getValue();
        String inventoryMethod = (String) this.inventoryMethodCombo.getSelectedItem();
        // The method is required only while inventory is checked; onInventoryChanged clears it
        // otherwise.
        if (this.inventoryCheck.isSelected() && inventoryMethod == null) {
            throw new RuntimeException("El método de inventario es requerido");
        }

        // The Carta Porte panel validates even when its tab is disabled; its data is saved only
        // while tab 7 is enabled.
        this.cartaPorteEditor.validateInfo();
        // Only the Producto type gets this warning. Declining returns before product or extra is
        // touched.
        if (isProductType && this.perishableCheck.isSelected() && "UEPS".equals(inventoryMethod)) {
            if (JOptionPane.showConfirmDialog(this, "Los productos perecederos normalmente se manejan " +
                "con un Inventario PEPS o CPP, ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                setKeepOpen(true);
                return;
            }
        }

        // The stored extra is reparsed and every key this form manages is removed. Sections no
        // longer wanted, such as a kit left after switching to Servicio, disappear, and keys the
        // form does not know pass through unchanged.
        JSONObject extra = StringUtils.isNoneBlank(new CharSequence[]{this.product.getExtra()}) ? new JSONObject(this.product.getExtra()) : new JSONObject();
        extra.remove("imps");
        extra.remove("kit");
        extra.remove("paquete");
        extra.remove("agru");
        extra.remove("comm");
        extra.remove("dise");
        extra.remove("dimen");
        extra.remove("cartaporte");
        JSONArray impuestos = new JSONArray();

        // The map is a HashMap, so the names in "imps" come out in no defined order; loadProduct
        // matches them by name.
        for (String name : this.taxBoxes.keySet()) {
            if (this.taxBoxes.get(name).isSelected()) {
                impuestos.put(name);
            }
        }

        // With no tax checked, "imps" is left out entirely instead of stored empty.
        if (impuestos.length() > 0) {
            extra.put("imps", impuestos);
        }

        // recipe is reused for each section below. amount holds the font size and later the image
        // id returned by the service, and id holds the id of a newly saved product.
        JSONObject recipe;
        int id;
        int amount;
        // Only the section for the current type is written. A type with rows in its table must
        // have at least one row, so a kit, package or grouper cannot be saved empty.
        if ("Kit/Receta".equals(type)) {
            if (this.kitTable.getRowCount() == 0) {
                throw new RuntimeException("No registró ningún ingrediente en el kit/receta");
            }

            recipe = new JSONObject();

            for (int i = 0; i < this.kitTable.getRowCount(); ++i) {
                ProductoDto dto = (ProductoDto) this.kitTable.getPojoModel().getPojo(i);
                // Rows become {"0":{"aId":id,"c":quantity},...} in table order, the same shape
                // that loadProduct reads back.
                recipe.put(Integer.toString(i), new JSONObject().put("aId", dto.getId()).put("c", dto.getCostoVenta()));
            }

            extra.put("kit", recipe);
        } else if ("Paquete".equals(type)) {
            if (this.packageTable.getRowCount() == 0) {
                throw new RuntimeException("No registró ningún subproducto en el paquete");
            }

            recipe = new JSONObject();

            for (int i = 0; i < this.packageTable.getRowCount(); ++i) {
                SubproductoSupport dto = (SubproductoSupport) this.packageTable.getPojoModel().getPojo(i);
                JSONObject sub = new JSONObject();
                sub.put("n", dto.getNombre());
                sub.put("d", dto.getDescripcion());
                sub.put("o", dto.getOpciones());
                recipe.put(Integer.toString(i), sub);
            }

            extra.put("paquete", recipe);
        } else if ("Agrupador".equals(type)) {
            if (this.groupTable.getRowCount() == 0) {
                throw new RuntimeException("No registró ningúna opción de productos en el agrupador");
            }
            recipe = new JSONObject();

            for (int i = 0; i < this.groupTable.getRowCount(); ++i) {
                ProductoDto dto = (ProductoDto) this.groupTable.getPojoModel().getPojo(i);
                recipe.put(Integer.toString(i), new JSONObject().put("aId", dto.getId()).put("c", dto.getCostoVenta()));
            }
            extra.put("agru", recipe);
        }

        // Comments are written whenever the table has rows, for any type.
        if (this.commentTable.getRowCount() > 0) {
            recipe = new JSONObject();

            for (int i = 0; i < this.commentTable.getRowCount(); ++i) {
                ComentarioSupport dto = (ComentarioSupport) this.commentTable.getPojoModel().getPojo(i);
                JSONObject sub = new JSONObject();
                sub.put("t", dto.getComentario());
                // JSONObject.put with a null value removes the key, so a comment without an amount
                // has no "a". loadProduct reads that back as null.
                sub.put("a", dto.getAdicional());
                recipe.put(Integer.toString(i), sub);
            }
            extra.put("comm", recipe);
        }

        // Design settings are stored only when they differ from the defaults. A plain 12-point
        // design with no custom colours writes no "dise" at all.
        recipe = new JSONObject();
        if (this.boldCheck.isSelected()) {
            recipe.put("txb", Boolean.TRUE);
        }

        Number fontSize = (Number) this.fontSizeCombo.getSelectedItem();
        amount = fontSize.intValue();
        // Size 12 is the default selected in buildDesignTab and is not stored. For example, 14
        // stores "txs":14, and loadProduct then selects index 14 - 6 = 8.
        if (amount != 12) {
            recipe.put("txs", fontSize);
        }

        if (this.customColorsCheck.isSelected()) {
            // getRGB includes the alpha bits. new Color(int) in loadProduct ignores them, so
            // colours round-trip as opaque.
            int bgColor = this.backgroundColorButton.getBackground().getRGB();
            int fgColor = this.textColorButton.getBackground().getRGB();
            int borderColor = this.borderColorButton.getBackground().getRGB();
            JSONObject usar = new JSONObject();
            usar.put("bgc", bgColor);
            usar.put("fgc", fgColor);
            usar.put("borc", borderColor);
            recipe.put("usar", usar);
        }

        if (recipe.length() > 0) {
            extra.put("dise", recipe);
        }

        // Dimensions are saved only while tab 6 is enabled, which onTypeChanged allows only for
        // Producto.
        if (this.tabs.isEnabledAt(6)) {
            BigDecimal width = NumericUtils.safeBg(this.widthField.getValue());
            BigDecimal height = NumericUtils.safeBg(this.heightField.getValue());
            BigDecimal depth = NumericUtils.safeBg(this.depthField.getValue());
            String lengthUnit = (String) this.lengthUnitCombo.getSelectedItem();
            BigDecimal weight = NumericUtils.safeBg(this.weightField.getValue());
            String weightUnit = (String) this.weightUnitCombo.getSelectedItem();
            // Width, height and depth are capped at 999, and a value of exactly 999 passes. Weight
            // has no cap here.
            if (NumericUtils.gt(width, NumericUtils.newBg(999))) {
                throw new RuntimeException("El ancho en las dimensiones no puede ser mayor que 999");
            }

            if (NumericUtils.gt(height, NumericUtils.newBg(999))) {
                throw new RuntimeException("El alto en las dimensiones no puede ser mayor que 999");
            }

            if (NumericUtils.gt(depth, NumericUtils.newBg(999))) {
                throw new RuntimeException("El fondo en las dimensiones no puede ser mayor que 999");
            }

            JSONObject dimen = new JSONObject();
            // Zero or negative values are left out. For example, width 0 and height 12.5 in
            // Centímetros give {"al":12.5,"um":"Centímetros"}, and with nothing set "dimen" is not
            // written.
            if (NumericUtils.gtZero(width)) {
                dimen.put("an", width);
            }

            if (NumericUtils.gtZero(height)) {
                dimen.put("al", height);
            }

            if (NumericUtils.gtZero(depth)) {
                dimen.put("fo", depth);
            }
            if (lengthUnit != null) {
                dimen.put("um", lengthUnit);
            }

            if (NumericUtils.gtZero(weight)) {
                dimen.put("pe", weight);
            }

            if (weightUnit != null) {
                dimen.put("up", weightUnit);
            }

            if (dimen.length() > 0) {
                extra.put("dimen", dimen);
            }
        }

        if (this.tabs.isEnabledAt(7)) {
            this.cartaPorteEditor.save(extra);
        }

        // product is modified only from here on, after every check above has passed.
        this.product.setCodigoSat(satProduct != null ? satProduct.getClave() : null);
        this.product.setUnidadSat(satUnit != null ? satUnit.getClave() : null);
        this.product.setCodigo(code);
        this.product.setCodigoInterno(internalCode);
        this.product.setUnidad(unit);
        this.product.setDescripcion(description);
        this.product.setTipo(type);
        // A missing pick is stored as id 0 with a null name, which matches the greater-than-zero
        // checks in loadProduct.
        this.product.setCategoriaId(category != null ? category.getId() : 0);
        this.product.setCategoriaNombre(category != null ? category.getNombre() : null);
        this.product.setGrupoId(atbuteGroup != null ? atbuteGroup.getId() : 0);
        this.product.setGrupoNombre(atbuteGroup != null ? atbuteGroup.getNombre() : null);
        this.product.setProveedorId(supplier != null ? supplier.getId() : 0);
        this.product.setProveedorNombre(supplier != null ? supplier.getNombre() : null);
        this.product.setProveedorRfc(supplier != null ? supplier.getRfc() : null);
        // Section, family and inventory method are stored as empty strings instead of null when
        // blank.
        this.product.setSeccion(StringUtils.trimToEmpty((String) this.sectionCombo.getSelectedItem()));
        this.product.setFamilia(StringUtils.trimToEmpty((String) this.familyCombo.getSelectedItem()));
        this.product.setMinimo(NumericUtils.safeBg(this.minField.getValue()));
        this.product.setMaximo(NumericUtils.safeBg(this.maxField.getValue()));
        this.product.setNoSeVende(this.noSellCheck.isSelected());
        this.product.setInventario(this.inventoryCheck.isSelected());
        this.product.setPerecedero(this.perishableCheck.isSelected());
        this.product.setCostoVenta(NumericUtils.safeBg(this.salePriceField.getValue()));
        this.product.setDeshabilitado(this.disabledCheck.isSelected());
        this.product.setIncluyeImpuestos(this.taxIncludedCheck.isSelected());
        this.product.setMetodoInventario(StringUtils.trimToEmpty(inventoryMethod));
        // An empty extra is stored as null instead of "{}".
        this.product.setExtra(extra.length() > 0 ? extra.toString() : null);
        byte[] bytes = null;
        String fileName = null;
        // Bytes are read only for a newly picked file. A cleared image leaves bytes and name null
        // for the update below.
        if (this.imageChanged && this.imageFile != null) {
            try {
                bytes = FileUtils.readFileToByteArray(this.imageFile);
                fileName = this.imageFile.getName();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // A new product (id 0) is saved first to get its id, which the image update below needs.
        if (this.product.getId() == 0) {
            id = this.productService.saveProducto(this.product);
            this.product.setId(id);
        } else {
            this.productService.deleteProducto(this.product);
        }

        if (this.imageChanged) {
            amount = this.productService.updateProductoImage(this.product.getId(), bytes, fileName);
            this.product.setImagenId(amount);
            this.product.setImagenNombre(fileName);
        }

        // Comments in use are merged into the catalog without duplicates and joined with ';', the
        // same separator that addComment and editComment split on when reading it.
        if (this.commentCatalog != null || this.commentTable.getRowCount() > 0) {
            // merge the comments in use into the stored comment catalog
            List<String> comments = this.commentCatalog != null ? new ArrayList<>(this.commentCatalog) : new ArrayList<>();

            for (int i = 0; i < this.commentTable.getRowCount(); ++i) {
                ComentarioSupport dto = (ComentarioSupport) this.commentTable.getPojoModel().getPojo(i);
                if (!comments.contains(dto.getComentario())) {
                    comments.add(dto.getComentario());
                }
            }

            this.productService.setConfiguracionTexto("__780__", comments.stream().collect(Collectors.joining(";")));
        }
    }

    /**
     * getSelectedRows returns indexes in ascending order, which the reverse loop below relies on.
     */
    final void removeKitRows() {
        int[] rows = this.kitTable.getSelectedRows();

        // delete from the last selected row so the earlier indexes stay valid
        for (int i = rows.length; i > 0; --i) {
            this.kitTable.getPojoModel().deletePojo(rows[i - 1]);
        }
    }

    /**
     * Offers the same candidates as the group tab. The dialog opens empty, and when it is
     * confirmed its name, options text and options JSON become a new row.
     */
    final void addPackageItem() {
        List<ProductoDto> availables = this.products
            .stream()
            .filter((dto) -> dto.getId() != this.product.getId())
            .filter((dto) -> "Producto".equals(dto.getTipo()) || "Kit/Receta".equals(dto.getTipo()) || "Agrupador".equals(dto.getTipo()))
            .collect(Collectors.toList());
        SubproductoDialog dialog = new SubproductoDialog(this, availables);
        dialog.setFormTitle("Agregar Nuevo Subproducto");
        if (dialog.loadSubproducto((SubproductoSupport) null)) {
            SubproductoSupport dto = new SubproductoSupport();
            dto.setNombre(dialog.getSubproductoName());
            dto.setDescripcion(dialog.getOptionsText());
            dto.setOpciones(dialog.toJson());
            this.packageTable.getPojoModel().insertPojo(dto);
        }
    }

    /**
     * Edits the selected row in place and then refreshes it with replacePojo. The dialog title
     * shows the row's current name.
     */
    final void editPackageItem() {
        List<ProductoDto> availables = this.products
            .stream()
            .filter((dto) -> dto.getId() != this.product.getId())
            .filter((dto) -> "Producto".equals(dto.getTipo()) || "Kit/Receta".equals(dto.getTipo()) || "Agrupador".equals(dto.getTipo()))
            .collect(Collectors.toList());

        int row = this.packageTable.getSelectedRow();
        SubproductoSupport dto = (SubproductoSupport) this.packageTable.getPojoModel().getPojo(row);
        SubproductoDialog dialog = new SubproductoDialog(this, availables);
        dialog.setFormTitle("Modificar Subproducto: " + dto.getNombre());
        if (dialog.loadSubproducto(dto)) {
            dto.setNombre(dialog.getSubproductoName());
            dto.setDescripcion(dialog.getOptionsText());
            dto.setOpciones(dialog.toJson());
            this.packageTable.getPojoModel().replacePojo(dto, row);
        }
    }

    /**
     * Deletes only the single row returned by getSelectedRow, even when several rows are selected.
     */
    final void removePackageItem() {
        int row = this.packageTable.getSelectedRow();
        this.packageTable.getPojoModel().deletePojo(row);
    }

    /**
     * Deletes the selected grouper options from the last to the first, so the earlier indexes stay
     * valid.
     */
    final void removeGroupRows() {
        int[] rows = this.groupTable.getSelectedRows();

        for (int i = rows.length; i > 0; --i) {
            this.groupTable.getPojoModel().deletePojo(rows[i - 1]);
        }
    }

    /**
     * Loads the shared catalog on first use, adds the comments already in the table and sorts the
     * list for the dialog. The merged list is a copy, so commentCatalog keeps only the stored
     * entries.
     */
    final void addComment() {
        if (this.commentCatalog == null) {
            this.commentCatalog = CollectionUtils.toList(StringUtils.split(this.catalogs.getQueryService().nombrePorClave("__780__"), ';'));
        }

        List<String> catalog = new ArrayList<>(this.commentCatalog);

        for (int i = 0; i < this.commentTable.getRowCount(); ++i) {
            ComentarioSupport dto = (ComentarioSupport) this.commentTable.getPojoModel().getPojo(i);
            if (!catalog.contains(dto.getComentario())) {
                catalog.add(dto.getComentario());
            }
        }

        Collections.sort(catalog);
        CommentDialog dialog = new CommentDialog(this, catalog);
        dialog.setFormTitle("Agregar Comentario");

        // The dialog reopens after each accepted comment, so several can be added in one go. The
        // loop ends when loadComment returns false.
        while (dialog.loadComment((ComentarioSupport) null)) {
            ComentarioSupport dto = new ComentarioSupport();
            dto.setComentario(dialog.getComment());
            dto.setAdicional(dialog.getAmount());
            this.commentTable.getPojoModel().insertPojo(dto);
        }
    }

    /**
     * Builds the same sorted suggestion list as addComment, then edits the selected row.
     */
    final void editComment() {
        if (this.commentCatalog == null) {
            this.commentCatalog = CollectionUtils.toList(StringUtils.split(this.catalogs.getQueryService().nombrePorClave("__780__"), ';'));
        }

        List<String> catalog = new ArrayList<>(this.commentCatalog);

        for (int i = 0; i < this.commentTable.getRowCount(); ++i) {
            ComentarioSupport dto = (ComentarioSupport) this.commentTable.getPojoModel().getPojo(i);
            if (!catalog.contains(dto.getComentario())) {
                catalog.add(dto.getComentario());
            }
        }

        Collections.sort(catalog);
        int row = this.commentTable.getSelectedRow();
        ComentarioSupport dto = (ComentarioSupport) this.commentTable.getPojoModel().getPojo(row);
        CommentDialog dialog = new CommentDialog(this, catalog);
        dialog.setFormTitle("Modificar Comentario");
        // The object passed to loadComment is the same row as dto, so the dialog starts from its
        // current values. replacePojo then refreshes the changed row.
        if (dialog.loadComment((ComentarioSupport) this.commentTable.getPojoModel().getPojo(row))) {
            dto.setComentario(dialog.getComment());
            dto.setAdicional(dialog.getAmount());
            this.commentTable.getPojoModel().replacePojo(dto, row);
        }
    }

    /**
     * Uses the same last-to-first deletion as removeKitRows, written with direct indexes from
     * length minus 1 down to 0.
     */
    final void removeComments() {
        int[] rows = this.commentTable.getSelectedRows();

        for (int i = rows.length - 1; i >= 0; --i) {
            this.commentTable.getPojoModel().deletePojo(rows[i]);
        }
    }
}
