/*
 * Dialog for editing the date-time and traveled distance of one carta porte 2.0 location.
 * createContent pre-fills both fields from the location, and onConfirm checks them. Callers then
 * read the edited values through getDateTime and getDistance, because the dialog never writes them
 * back into the location. For an origin location, the distance field is disabled and left out of
 * the layout, and its label reads as a departure instead of an arrival.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EditLocationDialog extends FormDialog   {
  /**
   * Read to pre-fill the form, build the titles and decide origin or destination rules; it is
   * never modified here.
   */
  CartaPorte20UbicacionExtra location;
  DateTimePanel2 dateTimePicker;
  BigDecimalTextField distanceField;
    /**
     * Constructor de EditLocationDialog.
   * @param owner
   * @param location
   */
  public EditLocationDialog(Window owner, CartaPorte20UbicacionExtra location){
    super(owner);
    this.location = location;
    
    setTitle("Modificar Ubicación " + location.getTipo());
    setFormTitle("Modificar Ubicación: "+ location.getIdentificador());
    setFormDescription("Proporcione la información requerida");
  }
  
    /**
     * {@inheritDoc}
     */
  @Override
  protected JComponent createContent() {
    dateTimePicker = new DateTimePanel2();
    distanceField = GuiUtils.createBigDecimal();
    
    dateTimePicker.setDateTime(location.getFecha());
    distanceField.setValue(location.getDistancia());
    // Origin is decided by matching the location type against ConstantsHolder.ORIGEN.
    boolean origin =ConstantsHolder.ORIGEN.equals(location.getTipo());
    if(origin) {
      distanceField.setEnabled(false);
    }
    
    // Two columns: a right-aligned label and a fixed 170px field.
    JPanel main = new JPanel(new MigLayout("insets 10","[]5[170!]"));
    main.add(GuiUtils.createBoldLabel(origin ? "Fecha y Hora de Salida (*)" : "Fecha y Hora de Llegada (*)"),"al r");
    main.add(dateTimePicker,"growx, wrap");
    if(!origin) {
      main.add(GuiUtils.createBoldLabel("Distancia Recorrida en KM (*)"),"al r");
      main.add(distanceField,"w 120!, wrap");
    }
    main.add(createAcceptCancelPanel(),"span, growx 0, gaptop 15, al c");
    
    // Enter moves focus from the date editor to the time field, then to distance, then to the
    // accept button.
    bindEnterNavigation(dateTimePicker.getDatePicker().getEditor(), dateTimePicker.getTimeField()); 
    bindEnterNavigation(dateTimePicker.getTimeField(), distanceField); 
    bindEnterNavigation(distanceField, getAcceptButton());
    return main;
  }
        
  public boolean showForm() {
    return showDialog();
  }
  
  public LocalDateTime getDateTime() {
    return dateTimePicker.getLocalDateTime();
  }
  
  public BigDecimal getDistance() {
    // The raw field value goes through NumericUtils.safeBg before being returned.
    return NumericUtils.safeBg(distanceField.getValue());
  }

    /**
     * Sobreescribe el método onConfirm.
     */
  @Override
  protected void onConfirm() {
    // Any location needs a valid date-time. Only a DESTINO location also needs a distance greater
    // than zero, so origin and other types skip the distance check.
    if(dateTimePicker.getLocalDateTime() == null)
      throw new RuntimeException("La Fecha y Hora es inválida");
    if(ConstantsHolder.DESTINO.equals(location.getTipo()) && NumericUtils.lteZero(
            NumericUtils.safeBg(distanceField.getValue())))
      throw new RuntimeException("La distancia recorrida debe ser mayor que cero");
  }
  
 
}
