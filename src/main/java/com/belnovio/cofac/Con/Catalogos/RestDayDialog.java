/*
 * Modal form for choosing rest days of the week with seven check boxes. A caller passes the stored
 * text to selectDays, which ticks the matching boxes and shows the dialog. After acceptance,
 * getSelectedDaysText rebuilds the same comma-separated format, so the text round-trips. onConfirm
 * blocks acceptance until at least one day is ticked.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class RestDayDialog extends FormDialog {

  /**
   * One box per weekday; they exist only after createContent has run, which selectDays triggers
   * through buildLayout.
   */
  JCheckBox lunesBox;
  JCheckBox martesBox;
  JCheckBox miercolesBox;
  JCheckBox juevesBox;
  JCheckBox viernesBox;
  JCheckBox sabadoBox;
  JCheckBox domingoBox;

  public RestDayDialog(Window window) {
    super(window);
    setTitle("Día de Descanso");
    setFormTitle("Capturar Descanso");
    setFormDescription("Indique al menos 1 día");
  }

  @Override
  protected JComponent createContent() {
    lunesBox = GuiUtils.createCheckBox("Lunes");
    martesBox = GuiUtils.createCheckBox("Martes");
    miercolesBox = GuiUtils.createCheckBox("Miercoles");
    juevesBox = GuiUtils.createCheckBox("Jueves");
    viernesBox = GuiUtils.createCheckBox("Viernes");
    sabadoBox = GuiUtils.createCheckBox("Sabado");
    domingoBox = GuiUtils.createCheckBox("Domingo");

    // A single fixed column of 180 pixels; every box wraps onto its own row, and the last row
    // leaves a 15-pixel gap before the buttons.
    JPanel mp = new JPanel(new MigLayout("insets 10","[180!]"));

    mp.add(lunesBox, "gapleft 30,wrap");
    mp.add(martesBox, "gapleft 30,wrap");
    mp.add(miercolesBox, "gapleft 30,wrap");
    mp.add(juevesBox, "gapleft 30,wrap");
    mp.add(viernesBox, "gapleft 30,wrap");
    mp.add(sabadoBox, "gapleft 30,wrap");
    mp.add(domingoBox, "gapleft 30,wrap 15");


    mp.add(createAcceptCancelPanel(),"al c");

    // Enter moves focus from Monday down to Sunday and then to the accept button, so the whole
    // form can be filled from the keyboard.
    bindEnterNavigation(lunesBox, martesBox);
    bindEnterNavigation(martesBox, miercolesBox);
    bindEnterNavigation(miercolesBox, juevesBox);
    bindEnterNavigation(juevesBox, viernesBox);
    bindEnterNavigation(viernesBox, sabadoBox);
    bindEnterNavigation(sabadoBox, domingoBox);
    bindEnterNavigation(domingoBox, getAcceptButton());
    return mp;
  }

  /**
   * Builds the layout first so the boxes exist, then ticks days from text such as "Lunes,
   * Viernes". Splitting on commas gives "Lunes" and " Viernes", and trimming makes both match.
   * Matching is exact, and any token other than the first six names ticks Domingo. Returns
   * whatever showDialog reports.
   */
  public boolean selectDays(String rest){
    buildLayout();
    String[] parts  = StringUtils.split(rest,",");
    for (String part : parts) {
      String name = StringUtils.trimToEmpty(part);
      if("Lunes".equals(name)){
        lunesBox.setSelected(true);
      }else if("Martes".equals(name)){
        martesBox.setSelected(true);
      }else if("Miercoles".equals(name)){
        miercolesBox.setSelected(true);
      }else if("Jueves".equals(name)){
        juevesBox.setSelected(true);
      }else if("Viernes".equals(name)){
        viernesBox.setSelected(true);
      }else if("Sabado".equals(name)){
        sabadoBox.setSelected(true);
      }else{
        domingoBox.setSelected(true);
      }
    }
    return showDialog();
  }

  /**
   * Walks the boxes in fixed Monday-to-Sunday order, adding ", " only once some text exists;
   * ticking Martes and Domingo yields "Martes, Domingo", and ticking nothing yields an empty
   * string.
   */
  public String getSelectedDaysText(){
    StringBuilder days = new StringBuilder();
    if(lunesBox.isSelected()){
      days.append("Lunes");
    }
    if(martesBox.isSelected()){
      if(days.length()> 0 ){
        days.append(", ");
      }
      days.append("Martes");
    }
    if(miercolesBox.isSelected()){
      if(days.length()> 0 ){
        days.append(", ");
      }
      days.append("Miercoles");
    }
    if(juevesBox.isSelected()){
      if(days.length()> 0 ){
        days.append(", ");
      }
      days.append("Jueves");
    }
    if(viernesBox.isSelected()){
      if(days.length()> 0 ){
        days.append(", ");
      }
      days.append("Viernes");
    }
    if(sabadoBox.isSelected()){
      if(days.length()> 0 ){
        days.append(", ");
      }
      days.append("Sabado");
    }
    if(domingoBox.isSelected()){
      if(days.length()> 0 ){
        days.append(", ");
      }
      days.append("Domingo");
    }
    return days.toString();
  }

  @Override
  public void onConfirm() {
    if(lunesBox.isSelected() || martesBox.isSelected() || miercolesBox.isSelected()
      || juevesBox.isSelected() || viernesBox.isSelected() || sabadoBox.isSelected() || domingoBox.isSelected()){
      return;
    }
    throw  new RuntimeException("Seleccione al menos un día de descanso");
  }
}
