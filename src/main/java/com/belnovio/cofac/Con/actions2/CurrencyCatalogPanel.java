/*
 * Currency catalogue built on the pageable table panel. The table shows every currency returned by
 * listMonedas. Add and edit go through CurrencyDialog and then re-read the saved row by its code
 * to refresh the model. Delete asks for confirmation and then removes the currency by its code,
 * first on the service and then from the table. A single text search on e.codigo is offered.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.addenda.attribute.CurrencyDialog;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Currency catalog keyed by codigo; the whole list is loaded in one call.
 */
public class CurrencyCatalogPanel extends PageableTablePanel<MonedaDto> {

  public CurrencyCatalogPanel() {
    super(false);
  }

  @Override
  public String getTitle() {
    return "Global » Catálogo de Monedas";
  }

  @Override
  public String getDescription() {
    return "Maneja el Catálogo de Monedas";
  }

  @Override
  protected String getAddTooltip() {
    return "Agrega una nueva moneda";
  }

  @Override
  protected ImageIcon getAddIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/money_add.png");
  }

  @Override
  protected String getEditTooltip() {
    return "Modificar la información de la moneda seleccionada";
  }

  @Override
  protected ImageIcon getEditIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/money_add.png");
  }

  @Override
  protected String getDeleteTooltip() {
    return "Eliminar la moneda seleccionada";
  }

  @Override
  public ImageIcon getDeleteIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/money_delete.png");
  }

  @Override
  protected PojoTable createTable() {
    // Only the variation column gets an explicit format; the other columns use the defaults of
    // DefaultPojoColumn.
    return new PojoTable(MonedaDto.class, new PojoColumn[]{
      new DefaultPojoColumn("codigo", "Código", "Código ISO 4217"),
      new DefaultPojoColumn("enteros", "Descripción Enteros", "Descripción para mostrar en la parte entera del valor en letra"),
      new DefaultPojoColumn("decimales", "Descripción Decimales", "Descripción para mostrar en la parte decimal del valor en letra"),
      new DefaultPojoColumn("alias", "Alias", "Alias para la moneda separados por coma"),
      new DefaultPojoColumn("noDecimales", "Dec. Soportados", "Cantidad de decimales soportados por la moneda"),
      new DefaultPojoColumn("variacion", "% Variación", "Porcentaje de variación para la moneda",
      FormatUtils.MillionFormatSixDigits)
    }, false, true);
  }

  @Override
  protected List<FilterPropertyWrapper> createSearchOptions() {
    List<FilterPropertyWrapper> entries = new ArrayList<>();
    entries.add(new FilterPropertyWrapper("Código", new TextFilterProperty("e.codigo", this)));
    return entries;
  }

  @Override
  protected int countPojos(List<Filter> filters) {
    return 0;
  }

  @Override
  protected List<MonedaDto> fetchPojos(List<Filter> filters, List<Order> sort, int start, int pageSize) {
    // The filters, sort and paging arguments are ignored; every currency from listMonedas is returned.
    return getCompanyService().listMonedas();
  }

  @Override
  protected void onAdd() {
    // A new dialog is built on each click, holding the company service it saves through.
    CurrencyDialog dialog = new CurrencyDialog(getWindow(), getCompanyService());
    dialog.setTitle("Agregar Moneda");
    // Nothing is passed in for a new currency. The saved row is looked up by the code the dialog
    // returns, so the table shows the stored values.
    if (dialog.fillForm(null)) {
      String codigo = dialog.getCode();
      // Example: after saving code EUR, the dialog reports EUR, the row is read back with
      // findMonedaByCode, and that result is inserted into the model without reloading the list.
      MonedaDto moneda = getCompanyService().findMonedaByCode(codigo);
      this.getTable().getPojoModel().insertPojo(moneda);
    }
  }

  @Override
  protected void onEdit() {
    // The selected currency prefills the dialog, and its code is used afterward to read it back.
    MonedaDto m = getSelectedPojo();
    CurrencyDialog dialog = new CurrencyDialog(getWindow(), getCompanyService());
    dialog.setTitle("Modificar Moneda");
    if (dialog.fillForm(m)) {
      // The row is re-read by code so the table reflects the stored values after the edit.
      m = getCompanyService().findMonedaByCode(m.getCodigo());
      this.getTable().getPojoModel().updatePojo(m);
    }
  }

  @Override
  protected void deleteSelected() {
    // Captured before the confirmation dialog, so the row removed is the one that was selected
    // when delete was pressed.
    MonedaDto moneda = getSelectedPojo();
    // Shows OK and Cancel buttons with a warning icon. The dialog is modal over the panel's
    // window, and closing it counts as a non-OK answer.
    int answer = JOptionPane.showConfirmDialog(getWindow(),
      "¿Desea eliminar la moneda seleccionada?",
      "Confirmación",
      JOptionPane.OK_CANCEL_OPTION,
      JOptionPane.WARNING_MESSAGE);
    // Any answer other than OK leaves the currency untouched.
    if (answer != JOptionPane.OK_OPTION) {
      return;
    }
    // Deletion is by code, not by id. The service call runs before the table row is removed, so a
    // failure there keeps the row.
    getCompanyService().deleteMonedaByCode(moneda.getCodigo());
    // Removes the same object reference that was taken before the dialog opened.
    this.getTable().getPojoModel().deletePojo(moneda);
  }

}
