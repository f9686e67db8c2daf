/*
 * Dialog for editing a named subproduct as a list of interchangeable product options, each with a
 * quantity and an extra charge. Each row holds a copy of a catalog ProductoDto in which
 * costoCompra carries the extra amount and costoVenta the quantity. loadSubproducto fills the
 * table from a JSON object keyed "0", "1", and so on, with o_pid, o_adi and o_can. The user then
 * adds, changes or removes rows through the picker and Enter chain that calls saveOption.
 * Afterwards, toJson writes the same format back and getOptionsText builds a readable summary.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SubproductoSupport;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class SubproductoDialog extends FormDialog {
  /**
   * Catalog passed in by the caller; it feeds the picker and the id lookups in loadSubproducto and
   * onConfirm.
   */
  List<ProductoDto> products;

  JTextField nameField;
  AutoCompletePanel<ProductoDto> productPicker;
  BigDecimalTextField quantityField;
  BigDecimalTextField extraCostField;
  PojoTable optionsTable;

  public SubproductoDialog(Window parent, List<ProductoDto> products) {
    super(parent);
    this.products = products;
    setTitle("SubProducto");
    setFormDescription("Listado de opciones que componen el SubProducto");
  }

  @Override
  protected JComponent createContent() {
    this.nameField = GuiUtils.createTextField();

    this.productPicker = new AutoCompletePanel<>(ProductoDto.class, products,
      new PojoColumn[]{
        new DefaultPojoColumn("codigo", "Códgo").setSize("100"),
        new DefaultPojoColumn("tipo", "Tipo").setSize("100"),
        new DefaultPojoColumn("descripcion", "Producto").setSize("400"),
        new DefaultPojoColumn("unidad", "Unidad").setSize("100")
      },
      new ProductLabelFormatter(this)
    );
    this.quantityField = GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormatSixDigits);
    this. extraCostField = GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormatSixDigits);

    // The "+Adicional" and "Cantidad" columns read costoCompra and costoVenta, which this dialog
    // uses to store the extra amount and the quantity.
    this.optionsTable = new PojoTable(ProductoDto.class, new PojoColumn[]{
        new DefaultPojoColumn("codigo", "Código", "Código del producto"),
        new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto"),
        new DefaultPojoColumn("costoCompra", "+Adicional", "Importe adicional al vender esta opción", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
        new DefaultPojoColumn("costoVenta", "Cantidad", "Cantidad que se entregará de este producto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
        new DefaultPojoColumn("unidad", "Unidad")
      },false,true);
    optionsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    optionsTable.setPreferredScrollableViewportSize(new Dimension(100,50));
    // Starts with an empty local list so options can be inserted even when no subproduct is
    // loaded.
    optionsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));
    SwingHelper.setPreferredColumnWidths(optionsTable, 100,340,70,70,70);

    JScrollPane scrollPane = new JScrollPane(optionsTable);
    // After the scroll pane is built, the table's parent is its viewport, so the empty area below
    // the rows turns white.
    optionsTable.getParent().setBackground(Color.white);

    // Seven compact rows for name, help and editors, then a 200-pixel table row that grows, then
    // the buttons after a 15-pixel gap.
    JPanel mp = new JPanel(new MigLayout("insets 5", "[]5[100!]5[450!]", "[]2[]2[]2[]2[]2[]2[]2[200,fill,grow]15[]"));

    mp.add(GuiUtils.createBoldLabel("Nombre(*)"), "r");
    mp.add(nameField, "span,growx, wrap 15");

    mp.add(GuiUtils.createSimpleLabel("Para Agregar:"), "r");
    mp.add(GuiUtils.createSimpleLabel("Seleccione el producto, escriba la cantidad y presione enter"),"span, wrap");
    mp.add(GuiUtils.createSimpleLabel("Para Modificar:"), "r");
    mp.add(GuiUtils.createSimpleLabel("Seleccione el producto, escriba los nuevos valores sin cambiar el producto y presione enter"),"span, wrap");
    mp.add(GuiUtils.createSimpleLabel("Para Eliminar:"), "r");
    mp.add(GuiUtils.createSimpleLabel("Seleccione el producto y presione la acción de Quitar"),"span, wrap");

    mp.add(GuiUtils.createBoldLabel("Producto"), "r");
    mp.add(productPicker, "span,growx, wrap");
    mp.add(GuiUtils.createBoldLabel("Cantidad"), "r");
    mp.add(quantityField, "growx, wrap");
    mp.add(GuiUtils.createSimpleLabel("Monto Adicional ($)"), "r");
    mp.add(extraCostField, "growx");

    mp.add(GuiUtils.createButton(new RemoveProductAction(this)), "gapleft 30, wrap");
    mp.add(scrollPane, "span,grow, wrap 15");

    mp.add(createAcceptCancelPanel(), "span, growx 0, al c");

    bindEnterNavigation(this.nameField, this.productPicker.getSearchField());
    bindEnterNavigation(this.productPicker.getSearchField(), this.quantityField);
    bindEnterNavigation(this.quantityField, this.extraCostField);
    // Enter on the last editor saves the option and returns focus to the product search, so
    // options can be entered one after another.
    bindEnterNavigation(this.extraCostField, this.productPicker.getSearchField(), o-> {
      return saveOption();
    });

    // Clicking a single row loads it into the editors for modification; multi-row selections are
    // left for removal.
    optionsTable.getSelectionModel().addListSelectionListener(e -> {
      if(!e.getValueIsAdjusting()){
        if(this.optionsTable.getSelectedRowCount()==1){
          loadSelectedOption();
        }
      }
    });

    return mp;
  }

  /**
   * Selects the catalog entry with the same id rather than the row copy, so the picker shows the
   * catalog object. It then restores the extra amount and quantity from the row's reused fields
   * and focuses quantity, so Enter continues the save chain.
   */
  private void loadSelectedOption() {
    ProductoDto dto = (ProductoDto)optionsTable.getSelectedPojo();
    ProductoDto data = productPicker.getItems().stream().filter(i-> i.getId()== dto.getId()).findFirst().get();
    productPicker.select(data);
    extraCostField.setValue(dto.getCostoCompra());
    quantityField.setValue(dto.getCostoVenta());
    quantityField.requestFocus();
  }

  // Adds, updates or (with a zero quantity) removes the option of the picked product
  private Object saveOption() {
    ProductoDto prod = this.productPicker.getValue();
    BigDecimal extraCost = NumericUtils.safeBg(this.extraCostField.getValue());
    BigDecimal quantity = NumericUtils.safeBg(this.quantityField.getValue());

    // Rows are matched by product id, so each product occupies at most one row.
    int index = -1;
    for(int i=0;i< this.optionsTable.getRowCount();i++){
      ProductoDto p = (ProductoDto)this.optionsTable.getPojoModel().getPojo(i);
      if(p.getId() == prod.getId()){
        index = i;
        break;
      }
    }

    // With quantity 2 and product already listed, that row is updated in place; if it is not
    // listed, a new row is added. A non-positive quantity deletes an existing row and otherwise
    // changes nothing.
    if(NumericUtils.gtZero(quantity)){
      if(index>=0) {
        ProductoDto p = (ProductoDto) this.optionsTable.getPojoModel().getPojo(index);
        p.setCostoCompra(extraCost);
        p.setCostoVenta(quantity);
        this.optionsTable.getPojoModel().replacePojo(p, index);
      }else{
        // A fresh object copies only identity, codes, description and unit, so storing quantity
        // and extra amount never alters the catalog product.
        ProductoDto p = new ProductoDto();
        p.setId(prod.getId());
        p.setCodigo(prod.getCodigo());
        p.setCodigoInterno(prod.getCodigoInterno());
        p.setDescripcion(prod.getDescripcion());
        p.setUnidad(prod.getUnidad());
        p.setCostoCompra(extraCost);
        p.setCostoVenta(quantity);
        this.optionsTable.getPojoModel().insertPojo(p);
      }
    }else{
      if(index>=0){
        this.optionsTable.getPojoModel().deletePojo(index);
      }
    }

    // Clears the editors for the next entry, also after updates and removals.
    this.productPicker.select(null, true);
    this.extraCostField.setValue(NumericUtils.ZERO);
    this.quantityField.setValue(NumericUtils.ZERO);

    return null;
  }

  /**
   * Builds the layout first so the fields exist. With null, an empty form opens. Otherwise, an
   * entry like {"0":{"o_pid":7,"o_adi":0,"o_can":2}} becomes one row for product 7 with quantity
   * 2. Options whose id is not in the catalog are dropped. Returns the showDialog result.
   */
  public boolean loadSubproducto(SubproductoSupport subproducto) {
    buildLayout();
    if(subproducto!=null){
      this.nameField.setText(subproducto.getNombre());
      List<ProductoDto> items = new ArrayList<>();
      for(int i=0;i<subproducto.getOpciones().length();i++){
        // Keys are read as "0" up to length()-1, matching what toJson writes.
        JSONObject item = subproducto.getOpciones().getJSONObject(Integer.toString(i));
        int productId =  item.getInt("o_pid");
        BigDecimal adi =  item.getBigDecimal("o_adi");
        BigDecimal qty =  item.getBigDecimal("o_can");

        ProductoDto prod = this.products.stream().filter(p-> p.getId()==productId).findFirst().orElse(null);
        if(prod!=null){
          ProductoDto p = new ProductoDto();
          p.setId(prod.getId());
          p.setCodigo(prod.getCodigo());
          p.setCodigoInterno(prod.getCodigoInterno());
          p.setDescripcion(prod.getDescripcion());
          p.setUnidad(prod.getUnidad());
          p.setCostoCompra(adi);
          p.setCostoVenta(qty);
          items.add(p);
        }
      }
      optionsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(items));
    }
    return showDialog();
  }

  public String getSubproductoName(){
    return this.nameField.getText().trim();
  }

  /**
   * Joins rows with " o " and prefixes a quantity only when it exceeds one. Quantity 2 of one
   * product plus quantity 1 of another gives the formatted 2 followed by " de " and the first
   * description, then " o " and the second description.
   */
  public String getOptionsText(){
    StringBuilder text = new StringBuilder();
    for(int i=0;i<this.optionsTable.getRowCount();i++){
      ProductoDto p = (ProductoDto)this.optionsTable.getPojoModel().getPojo(i);
      if(text.length()>0)
        text.append(" o ");
      if(NumericUtils.gt(p.getCostoVenta(),NumericUtils.ONE)){
        text.append(FormatUtils.ExcelFormat.format(p.getCostoVenta())).append(" de ");
      }
      text.append(p.getDescripcion());
    }
    return text.toString();
  }

  /**
   * Row order becomes key order "0", "1", and so on, with the same field names that
   * loadSubproducto reads.
   */
  public JSONObject toJson(){
    JSONObject json = new JSONObject();
    for(int i=0;i<this.optionsTable.getRowCount();i++){
      ProductoDto p = (ProductoDto)this.optionsTable.getPojoModel().getPojo(i);
      JSONObject opcion = new JSONObject();
      opcion.put("o_pid", p.getId());
      opcion.put("o_adi", p.getCostoCompra());
      opcion.put("o_can", p.getCostoVenta());
      json.put(Integer.toString(i), opcion);
    }
    return json;
  }

  @Override
  public void onConfirm() {
    if(getSubproductoName().length()==0){
      throw new RuntimeException("Proporcione un nombre para el subproducto");
    }

    if(this.optionsTable.getRowCount()==0){
      throw new RuntimeException("Debe indicar almenos una opción");
    }

    for(int i=0;i<this.optionsTable.getRowCount();i++){
      ProductoDto p = (ProductoDto)this.optionsTable.getPojoModel().getPojo(i);
      ProductoDto prod = this.products.stream().filter(pr-> pr.getId()==p.getId()).findFirst().get();
      if("Paquete".equals(prod.getTipo())){
        JSONObject extra = new JSONObject(prod.getExtra());
        if(extra.getJSONObject("paquete").length()>1){
          throw new RuntimeException("El producto "+p.getDescripcion()+" es de tipo Paquete y tiene más de 1 opción");
        }
      }
    }
  }

  // Deletes from the last selected row backwards so earlier indices stay valid
  /* package */ final void removeSelectedOptions(){
    int[] selectedOptions = this.optionsTable.getSelectedRows();
    // With rows 1 and 3 selected, row 3 is deleted before row 1, relying on getSelectedRows
    // returning indices in ascending order.
    for(int i=selectedOptions.length; i>0 ; i--){
      this.optionsTable.getPojoModel().deletePojo(selectedOptions[i-1]);
    }
  }
}
