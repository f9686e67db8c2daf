/*
 * Edits or creates one currency record: a code chosen from the CurrencyCodes catalog through an
 * autocomplete list, the texts for the integer and decimal parts, aliases, the number of supported
 * decimals and a variation percentage. fillForm builds the layout, loads an existing MonedaDto or
 * leaves the form blank, and shows the dialog. On accept, onConfirm validates the fields,
 * assembles a new MonedaDto and either saves or updates it through DataAccess. The code field set
 * by fillForm is what separates those two paths, and it also fixes the code while editing.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.aux.catalog.CurrencyCodes;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Un dialogo para datos de Moneda
 */
public class CurrencyDialog extends FormDialog {

  DataAccess service;
  /**
   * Non-null only when an existing currency was loaded; it then takes precedence over the list in
   * getCode and makes onConfirm update instead of insert.
   */
  String code;

  AutoCompletePanel<NamedDescription> currencyList;
  JTextField integerPartField;
  JTextField decimalPartField;
  JTextField aliasField;
  JTextField decimalsField;
  BigDecimalTextField variationField;

  /**
   * Crea un nuevo dialogo
   */
  public CurrencyDialog(Window owner, DataAccess service) {
    super(owner);

    this.service = service;

    setTitle("Moneda");
    setFormTitle("displayName");
    setFormDescription("Los campos con asterico (*) son obligatorios");
  }

  /**
   * Contenido
   */
  @Override
  protected JComponent createContent() {
    // The list is built from CurrencyCodes; getCode reads the name of the chosen entry.
    currencyList = new AutoCompletePanel<>(NamedDescription.class, CurrencyCodes.registry.getEntries(),
      new PojoColumn[]{
        new DefaultPojoColumn("name", "Código")
          .setSize("50"),
        new DefaultPojoColumn("description", "Descripción")
          .setSize("300"),
      }, new NamedDescriptionFormatter(this));

    integerPartField = GuiUtils.createTextField();
    decimalPartField = GuiUtils.createTextField();
    aliasField = GuiUtils.createTextField();
    decimalsField = GuiUtils.createTextField();
    variationField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

    // The label column is sized by its content; the three fixed-width columns after it hold the
    // fields and the hint texts.
    JPanel panelCenter = new JPanel(
      new MigLayout("insets 10",
        "[][150!]2[200!]0[150!]")
    );

    panelCenter.add(GuiUtils.createSimpleLabel("Código (*)"), "r");
    panelCenter.add(currencyList, "span 2, growx, wrap");

    panelCenter.add(GuiUtils.createSimpleLabel("Enteros (*)"), "r");
    panelCenter.add(integerPartField, "growx");
    panelCenter.add(GuiUtils.createSimpleLabel("(descripción para la parte entera al convertir a texto)"), "span, l, wrap");

    panelCenter.add(GuiUtils.createSimpleLabel("Decimales (*)"), "r");
    panelCenter.add(decimalPartField, "growx");
    panelCenter.add(GuiUtils.createSimpleLabel("(descripción para la parte decimal al convertir a texto)"), "span, l, wrap");

    panelCenter.add(GuiUtils.createSimpleLabel("Alias"), "r");
    panelCenter.add(aliasField, "span, growx, wrap");
    // skip 1 leaves the label column empty so the hint lines up under its field.
    panelCenter.add(GuiUtils.createSimpleLabel("(diferentes alias para la misma moneda, separados por coma)"), "skip 1, span, l, wrap");

    panelCenter.add(GuiUtils.createSimpleLabel("Decimales Soportados"), "r");
    panelCenter.add(decimalsField, "span, growx, wrap");
    panelCenter.add(GuiUtils.createSimpleLabel("(indica la cantidad de decimales soportados)"), "skip 1, span, l, wrap");

    panelCenter.add(GuiUtils.createSimpleLabel("% Variación"), "r");
    panelCenter.add(variationField, "span, growx, wrap");
    panelCenter.add(GuiUtils.createSimpleLabel("(indica el % de variación para la moneda)"), "skip 1, span, l, wrap 15");


    panelCenter.add(createAcceptCancelPanel(), "span, c");

    // Enter chains the inputs in form order, from the list's search field to the accept button.
    bindEnterNavigation(currencyList.getSearchField(), integerPartField);
    bindEnterNavigation(integerPartField, decimalPartField);
    bindEnterNavigation(decimalPartField, aliasField);
    bindEnterNavigation(aliasField, decimalsField);
    bindEnterNavigation(decimalsField, variationField);
    bindEnterNavigation(variationField, getAcceptButton());

    // habilita el filtro para aceptar solo numeros
    decimalsField.addKeyListener(new SoloNumerosKeyListener());

    return panelCenter;
  }

  /**
   * Llena los campos con informacion de una moneda que se va a editar o nada si es una moneda nueva
   */
  public boolean fillForm(MonedaDto currency) {
    buildLayout();

    if (currency != null) {
      code = currency.getCodigo();
      // The stored code is looked up by name in CurrencyCodes to preselect the matching list
      // entry.
      currencyList.select(CurrencyCodes.registry.findByName(currency.getCodigo()));
      integerPartField.setText(currency.getEnteros());
      decimalPartField.setText(currency.getDecimales());
      aliasField.setText(currency.getAlias());
      // The int count is shown as text because this is a plain text field; onConfirm parses it
      // back.
      decimalsField.setText(Integer.toString(currency.getNoDecimales()));
      variationField.setValue(currency.getVariacion());

      // No puede editar el codigo
      currencyList.setEnabled(false);
      // Focus goes to the alias field because the code list is disabled; a new currency starts in
      // the search field instead.
      aliasField.requestFocus();
    } else {
      currencyList.getSearchField().requestFocus();
    }

    return this.showDialog();
  }

  public String getCode() {
    // A code preset by fillForm wins; otherwise the name of the list's chosen entry is returned,
    // or null when nothing is chosen, which onConfirm rejects.
    if (code != null) {
      return code;
    }
    return this.currencyList.getValue() != null ? this.currencyList.getValue().getName() : null;
  }


  /**
   * Cuando se acepta
   */
  @Override
  protected void onConfirm() {
    String codeValue = this.getCode();

    if (codeValue == null) {
      throw new RuntimeException("El código es requerido");
    }

    String integerValue = StringUtils.trimToEmpty(integerPartField.getText());
    String decimalsValue = StringUtils.trimToEmpty(decimalPartField.getText());
    String aliasesValue = StringUtils.trimToEmpty(aliasField.getText());
    // An empty field counts as zero decimals; any other text goes to Integer.parseInt, which
    // throws NumberFormatException for non-digits or for values beyond int range such as
    // 3000000000.
    int decimals = decimalsField.getText().trim().length() > 0 ? Integer.parseInt(decimalsField.getText().trim()) : 0;

    java.math.BigDecimal variation = NumericUtils.safeBg(variationField.getValue());

    // A variation of zero passes; only a negative value is rejected.
    if (NumericUtils.ltZero(variation)) {
      throw new RuntimeException("El % de variación no puede ser negativo");
    }

    // Arma la entidad con la informacion proporcionada;
    // un codigo original nulo indica una insercion

    MonedaDto currency = new MonedaDto();
    currency.setCodigo(codeValue);
    currency.setEnteros(integerValue);
    currency.setDecimales(decimalsValue);
    currency.setAlias(aliasesValue);
    currency.setNoDecimales(decimals);
    currency.setVariacion(variation);

    // code is still null for a new currency, so the record is inserted; a loaded currency keeps
    // its code and is updated.
    if (code == null) {
      service.saveMoneda(currency);
    } else {
      service.updateMoneda(currency);
    }
  }
}
