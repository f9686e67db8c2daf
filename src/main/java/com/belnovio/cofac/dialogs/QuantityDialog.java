/*
 * Captures a quantity of goods moved from one origin location to one destination, bounded by a
 * maximum. createContent splits the location list by tipo into an origin combo and a destination
 * combo. Each combo item wraps its location with a one-line address label, and Enter moves from
 * origin to destination to quantity to Accept. loadExtra builds the layout, preselects locations
 * and quantity from an existing record when one is given, and shows the dialog. onConfirm requires
 * both locations and a quantity greater than zero and at most maxQuantity, and the getters unwrap
 * the selections.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaCantidadExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class QuantityDialog extends FormDialog {

  /**
   * Holds both origin and destination locations; entries whose tipo matches neither constant
   * appear in no combo.
   */
  List<CartaPorte20UbicacionExtra> locations;
  /**
   * Shown in the form title, used as the default quantity, and enforced by onConfirm.
   */
  BigDecimal maxQuantity;
  JComboBox originCombo;
  JComboBox destinationCombo;
  BigDecimalTextField quantityField;

  public QuantityDialog(Window parent, List<CartaPorte20UbicacionExtra> locations,
      BigDecimal maxQuantity) {
    super(parent);
    this.locations = locations;
    this.maxQuantity = maxQuantity;
    setTitle("Cantidad");
    setFormTitle("Cantidad Tope: " + FormatUtils.MillionFormatSixDigits.format(maxQuantity));
    setFormDescription("Los campos con asterisco (*) son requeridos");
  }

  @Override
  protected JComponent createContent() {
    // Builds "identificador|street No. ext Int. int Col. ...", omitting blank street and number
    // parts; for example, A1 on Reforma 10 with no interior gives "A1|Reforma No. 10 Col. ...".
    Function<CartaPorte20UbicacionExtra, String> labelFn = (u) -> {
      var label = new StringBuilder();
      label
          .append(u.getIdentificador())
          .append("|");

      if (StringUtils.isNotBlank(u.getCalle())) {
        label.append(u.getCalle());
      }
      if (StringUtils.isNotBlank(u.getExterior())) {
        label.append(" No. ").append(u.getExterior());
      }
      if (StringUtils.isNotBlank(u.getInterior())) {
        label.append(" Int. ").append(u.getInterior());
      }

      label
          .append(" Col. ")
          .append(u.getColonia())
          .append(" Loc. ")
          .append(u.getLocalidad())
          .append(", C.P. ").append(u.getCodigoPostal())
          .append(" ")
          .append(u.getMunicipio())
          .append(" ")
          .append(u.getEstado())
          .append(", ")
          .append(u.getPais());
      return label.toString();
    };

    originCombo = GuiUtils
        .createComboBox(
            locations.stream().filter(u -> ConstantsHolder.ORIGEN.equals(u.getTipo()))
                .map(u -> new NamedObject(u.getIdentificador().hashCode(), labelFn.apply(u), u))
                .collect(Collectors.toList()));

    destinationCombo = GuiUtils
        .createComboBox(
            locations.stream().filter(u -> ConstantsHolder.DESTINO.equals(u.getTipo()))
                .map(u -> new NamedObject(u.getIdentificador().hashCode(), labelFn.apply(u), u))
                .collect(Collectors.toList()));

    quantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    // The quantity defaults to the maximum allowed.
    quantityField.setValue(maxQuantity);

    JPanel p = new JPanel(new MigLayout("insets 10",
        "[]5[700!]"));

    p.add(GuiUtils.createBoldLabel("Ubicación Origen (*)"), "al r");
    p.add(originCombo, "growx, wrap");

    p.add(GuiUtils.createBoldLabel("Ubicación Destino (*)"), "al r");
    p.add(destinationCombo, "growx, wrap");

    p.add(GuiUtils.createBoldLabel("Cantidad (*)"), "al r");
    p.add(quantityField, "w 120!, wrap 15");
    p.add(createAcceptCancelPanel(), "span, growx 0, al c");

    bindEnterNavigation(originCombo, destinationCombo);
    bindEnterNavigation(destinationCombo, quantityField);
    bindEnterNavigation(quantityField, getAcceptButton());
    return p;
  }

  public boolean loadExtra(CartaPorte20MercanciaCantidadExtra extra) {
    buildLayout();

    if (extra != null) {

      // Selects the first origin whose identificador equals the record's origen; with no match,
      // the combo keeps its default selection.
      for (int i = 0; i < originCombo.getItemCount(); i++) {
        NamedObject no = (NamedObject) originCombo.getItemAt(i);
        var loc = (CartaPorte20UbicacionExtra) no.getObject();
        var found = loc.getIdentificador().equals(extra.getOrigen());
        if (found) {
          this.originCombo.setSelectedIndex(i);
          break;
        }
      }

      // Same matching as for origin, against the record's destino.
      for (int i = 0; i < destinationCombo.getItemCount(); i++) {
        NamedObject no = (NamedObject) destinationCombo.getItemAt(i);
        var loc = (CartaPorte20UbicacionExtra) no.getObject();
        var found = loc.getIdentificador().equals(extra.getDestino());
        if (found) {
          this.destinationCombo.setSelectedIndex(i);
          break;
        }
      }

      this.quantityField.setValue(extra.getCantidad());
    }

    return this.showDialog();
  }

  public CartaPorte20UbicacionExtra getOrigin() {
    var no = (NamedObject) originCombo.getSelectedItem();
    // Assumes an item is selected, which onConfirm ensures before confirmation.
    return (CartaPorte20UbicacionExtra) no.getObject();
  }

  public CartaPorte20UbicacionExtra getDestination() {
    var no = (NamedObject) destinationCombo.getSelectedItem();
    return (CartaPorte20UbicacionExtra) no.getObject();
  }

  public BigDecimal getQuantity() {
    return this.quantityField.getValue();
  }

  @Override
  protected void onConfirm() {

    if (originCombo.getSelectedItem() == null) {
      throw new RuntimeException("La ubicación de origen es inválida");
    }

    if (destinationCombo.getSelectedItem() == null) {
      throw new RuntimeException("La ubicación destino es inválida");
    }

    // safeBg turns the field value into the BigDecimal checked below.
    var quantity = NumericUtils.safeBg(quantityField.getValue());
    if (NumericUtils.lteZero(quantity)) {
      throw new RuntimeException("La cantidad debe ser mayor que cero");
    }

    // The limit is inclusive; with a maximum of 12.5, 12.5 is accepted and 12.500001 is rejected.
    if (NumericUtils.gt(quantity, maxQuantity)) {
      throw new RuntimeException("La cantidad no puede ser mayor que " + FormatUtils.MillionFormat.format(this.maxQuantity));
    }
  }

}
