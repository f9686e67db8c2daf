/*
 * Panel for editing a product's default carta porte data, kept under the "cartaporte" key of a
 * JSON object, together with a tariff fraction under "comext". A checkbox switches every field on
 * or off. The pickers open catalog dialogs that are built on first use and then reused. load reads
 * the JSON into the fields, save writes them back, and validateInfo checks the fields against the
 * SAT product and unit that the surrounding form exposes through the two suppliers, throwing a
 * RuntimeException with a user message on the first rule that fails.
 */
package com.belnovio.cofac.Con.dialogs.cartaporte;

import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.cofac.ui.ValueSelectorPanel;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class CartaPorteInfoPanel extends JPanel {
  Window owner;
  SatCatalogs sourceDetails;
  /**
   * The suppliers are read only when validateInfo runs, so they reflect the surrounding form's
   * selection at that moment.
   */
  Supplier<ProductoServicioSatDto> productSupplier;
  Supplier<UnidadMedidaSatDto> unitSupplier;

  JCheckBox enabledCheck;

  ValueSelectorPanel<MaterialPeligrosoSatDto> hazmatPicker;
  ValueSelectorPanel<NamedDescription> packagingPicker;
  BigDecimalTextField amountField;
  JComboBox currencyCombo;
  ValueSelectorPanel<FraccionArancelariaSatDto> tariffPicker;

  /**
   * Created on first use by the choose methods and kept for later calls.
   */
  FilterableTableDialog<MaterialPeligrosoSatDto> hazmatDialog;
  FilterableTableDialog<NamedDescription> packagingDialog;
  FilterableTableDialog<FraccionArancelariaSatDto> tariffDialog;

  /**
   * @param sourceDetails catalog values to populate pickers
   * @param productSupplier supplier to obtain the selected product information
   * @param unitSupplier supplier to obtain the selected measurement unit information
   */
  public CartaPorteInfoPanel(Window owner, SatCatalogs sourceDetails,
      Supplier<ProductoServicioSatDto> productSupplier,
      Supplier<UnidadMedidaSatDto> unitSupplier) {
    this.owner = owner;
    this.sourceDetails = sourceDetails;
    this.productSupplier = productSupplier;
    this.unitSupplier = unitSupplier;

    this.enabledCheck = GuiUtils.createCheckBox("Información Predeterminada para Carta Porte");
    // Each picker shows a value as "clave-descripcion" and is given the method that opens its
    // catalog dialog.
    this.hazmatPicker = new ValueSelectorPanel<>((e) -> e.getClave() + "-" + e.getDescripcion(),
        this::chooseHazmat);
    this.packagingPicker = new ValueSelectorPanel<>((e) -> e.getName() + "-" + e.getDescription(),
        this::choosePackaging);
    this.amountField = GuiUtils.createBigDecimal();
    // The leading null entry allows the currency to be left unset.
    this.currencyCombo = GuiUtils.createComboBox(CollectionUtils.toList(null, "MXN", "USD"));
    this.tariffPicker = new ValueSelectorPanel<>((e) -> e.getClave() + "-" + e.getDescripcion(),
        this::chooseTariff);

    setLayout(new MigLayout("insets 5", "[]5[400!]"));

    // Skips the label column so the checkbox sits above the fields.
    add(enabledCheck, "skip 1, wrap");
    add(GuiUtils.createSimpleLabel("Material Peligroso"), "al r");
    add(hazmatPicker, "growx, wrap");
    add(GuiUtils.createSimpleLabel("Embalaje Predeterminado"), "al r");
    add(packagingPicker, "growx, wrap");
    add(GuiUtils.createSimpleLabel("Valor Aproximado"), "al r");
    add(amountField, "w 120!, wrap");
    add(GuiUtils.createSimpleLabel("Moneda del Valor"), "al r");
    add(currencyCombo, "w 120!, wrap");
    add(GuiUtils.createSimpleLabel("Fracción Arancelaria"), "al r");
    add(tariffPicker, "growx, wrap");

    enabledCheck.addActionListener((e) -> updateEnabledState());

    // The checkbox starts unchecked, so this clears and disables every field.
    updateEnabledState();
  }

  private void updateEnabledState() {
    // Unchecking clears every value; checking resets the amount to zero, which load then
    // overwrites with the stored value.
    if (!enabledCheck.isSelected()) {
      hazmatPicker.setValue(null);
      packagingPicker.setValue(null);
      amountField.setValue(null);
      currencyCombo.setSelectedItem(null);
      tariffPicker.setValue(null);
    } else {
      amountField.setValue(NumericUtils.ZERO);
    }
    hazmatPicker.setEnabled(enabledCheck.isSelected());
    packagingPicker.setEnabled(enabledCheck.isSelected());
    amountField.setEnabled(enabledCheck.isSelected());
    currencyCombo.setEnabled(enabledCheck.isSelected());
    tariffPicker.setEnabled(enabledCheck.isSelected());
  }

  public void load(JSONObject info) {
    // The checkbox state comes only from whether "cartaporte" is present.
    enabledCheck.setSelected(info.has("cartaporte"));
    // Needed because setSelected does not fire an ActionEvent, so the listener would not run.
    updateEnabledState();
    if (!enabledCheck.isSelected()) {
      return;
    }
    JSONObject cartaPorte = info.getJSONObject("cartaporte");
    hazmatPicker.setValue(
        findMatching(sourceDetails.getHazardousMaterials(), (e) -> e.getClave(), cartaPorte,
            "matpel"));
    packagingPicker.setValue(
        findMatching(PackagingTypeCatalog.packagingCodesSecondary.getEntries(), (e) -> e.getName(),
            cartaPorte, "emba"));
    // A missing "val" loads as zero.
    amountField.setValue(cartaPorte.optBigDecimal("val", NumericUtils.ZERO));
    currencyCombo.setSelectedItem(cartaPorte.optString("mon"));

    // The tariff is read only when carta porte is enabled, since the method returns above
    // otherwise.
    if (info.has("comext")) {
      JSONObject comext = info.getJSONObject("comext");
      tariffPicker.setValue(
          findMatching(sourceDetails.getTariffFractions(), (e) -> e.getClave(), comext, "fra_ara"));
    }
  }

  private <T> T findMatching(List<T> collection, Function<T, String> keyMapper, JSONObject info,
      String attributeName) {
    // A missing attribute yields null, leaving the picker empty.
    if (!info.has(attributeName)) {
      return null;
    }
    // The catalog key is compared with the stored value using equals, so a stored code that is not
    // in the catalog leaves no match and Optional.get throws NoSuchElementException, making load
    // fail.
    return collection.stream().filter((o) -> keyMapper.apply(o).equals(info.get(attributeName)))
        .findFirst().get();
  }

  /**
   * When the check is off nothing is written, any "cartaporte" already in info stays as it was,
   * and any "comext" is removed, as unchecking clears the tariff.
   */
  public void save(JSONObject info) {
    if (!enabledCheck.isSelected()) {
      info.remove("comext");
      return;
    }
    // A new object replaces any previous "cartaporte" entry completely.
    JSONObject cartaPorte = new JSONObject();
    // With org.json, putting a null value removes the key, so an unset hazmat, packaging, amount
    // or currency leaves that key out, and load then treats it as absent.
    cartaPorte.put("matpel", hazmatPicker.getValue() != null ? hazmatPicker.getValue().getClave() :
        null);
    cartaPorte.put("emba",
        packagingPicker.getValue() != null ? packagingPicker.getValue().getName() : null);
    cartaPorte.put("val", amountField.getValue());
    cartaPorte.put("mon", currencyCombo.getSelectedItem());

    info.put("cartaporte", cartaPorte);

    // "comext" is only written when a tariff is chosen. An existing one is removed otherwise.
    if (tariffPicker.getValue() != null) {
      info.put("comext", new JSONObject().put("fra_ara", tariffPicker.getValue().getClave()));
    } else {
      info.remove("comext");
    }
  }

  /***
   * validate the information has been added if the flag is active
   */
  public void validateInfo() {
    if (!enabledCheck.isSelected()) {
      return;
    }
    // Product and unit are required only while the checkbox is on.
    ProductoServicioSatDto product = productSupplier.get();
    if (product == null) {
      throw new RuntimeException(
          "Seleccione producto SAT cuando habilite el producto para carta porte");
    }
    if (unitSupplier.get() == null) {
      throw new RuntimeException(
          "Seleccione unidad del SAT cuando habilite el producto para carta porte");
    }
    // The selected product must appear, matched by clave, in the carta porte product list.
    ProductoServicioCartaPorteSatDto productCartaPorte = sourceDetails.getCartaPorteProductServices()
        .stream().filter((e) -> e.getClave().equals(product.getClave())).findFirst().orElse(null);
    if (productCartaPorte == null) {
      throw new RuntimeException(
          "El producto del SAT seleccionado no coincide con el listado de productos para carta porte");
    }
    // The product's peligroso flag drives the hazmat rule: "0" forbids a hazmat code and "1"
    // requires one; any other value passes both checks.
    if (productCartaPorte.getPeligroso().equals("0") && hazmatPicker.getValue() != null) {
      throw new RuntimeException(
          "No se debe indicar clave de material peligroso cuando la clave del producto no la requiere para carta porte");
    }
    if (productCartaPorte.getPeligroso().equals("1") && hazmatPicker.getValue() == null) {
      throw new RuntimeException(
          "Se debe indicar clave de material peligroso cuando la clave del producto la requiere para carta porte");
    }

    // A currency is required only when the approximate value is above zero; for example 0 with no
    // currency passes, while 150 with no currency fails.
    if (NumericUtils.gtZero(NumericUtils.safeBg(amountField.getValue()))
        && currencyCombo.getSelectedItem() == null) {
      throw new RuntimeException(
          "Se requiere la moneda del valor aproximado para carta porte");
    }
  }

  private MaterialPeligrosoSatDto chooseHazmat() {
    // The dialog is built once and its layout created before the first show.
    if (hazmatDialog == null) {
      hazmatDialog = new FilterableTableDialog<>(owner, sourceDetails.getHazardousMaterials(),
          MaterialPeligrosoSatDto.class,
          new PojoColumn[]{
              new DefaultPojoColumn("clave", "Clave").setSize("60"),
              new DefaultPojoColumn("descripcion", "Descripción").setSize("500"),
              new DefaultPojoColumn("clase", "Clase").setSize("50"),
              new DefaultPojoColumn("peligroSecundario", "P.S", "Peligro Secundario").setSize("50"),
              new DefaultPojoColumn("nombreTecnico", "N.T.", "Nombre Técnico").setSize("100")
          }, false);
      hazmatDialog.setTitle("Código de Material Peligroso");
      hazmatDialog.setFormTitle("Seleccionar Código de Material Peligroso");
      hazmatDialog.setFormDescription("Seleccione un solo registro");
      hazmatDialog.buildLayout();
    }
    // The selected row is returned when the dialog is accepted; otherwise null, which leaves no
    // value chosen.
    if (hazmatDialog.showWithoutData()) {
      return hazmatDialog.getSelectedPojo();
    }
    return null;
  }

  private NamedDescription choosePackaging() {
    // Same lazy build as chooseHazmat, over the secondary packaging codes.
    if (packagingDialog == null) {
      packagingDialog = new FilterableTableDialog<>(owner,
          PackagingTypeCatalog.packagingCodesSecondary.getEntries(),
          NamedDescription.class,
          new PojoColumn[]{
              new DefaultPojoColumn("name", "Clave").setSize("80"),
              new DefaultPojoColumn("description", "Descripción").setSize("500")
          }, false);
      packagingDialog.setTitle("Código de Tipo de Embalaje");
      packagingDialog.setFormTitle("Seleccionar Código de Tipo de Embalaje");
      packagingDialog.setFormDescription("Seleccione un solo registro");
      packagingDialog.buildLayout();
    }
    if (packagingDialog.showWithoutData()) {
      return packagingDialog.getSelectedPojo();
    }
    return null;
  }

  private FraccionArancelariaSatDto chooseTariff() {
    // Same lazy build as chooseHazmat, over the tariff fraction catalog.
    if (tariffDialog == null) {
      tariffDialog = new FilterableTableDialog<>(owner, sourceDetails.getTariffFractions(),
          FraccionArancelariaSatDto.class,
          new PojoColumn[]{
              new DefaultPojoColumn("clave", "Clave").setSize("100"),
              new DefaultPojoColumn("descripcion", "Descripción").setSize("450"),
              new DefaultPojoColumn("umt", "UMT").setSize("80")
          }, false);
      tariffDialog.setTitle("Código de Fracción Arancelaria");
      tariffDialog.setFormTitle("Seleccionar Código de Fracción Arancelaria");
      tariffDialog.setFormDescription("Seleccione un solo registro");
      tariffDialog.buildLayout();
    }
    if (tariffDialog.showWithoutData()) {
      return tariffDialog.getSelectedPojo();
    }
    return null;
  }
}
