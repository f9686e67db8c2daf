/*
 * Contract for a Swing view: lifecycle callbacks, the component it displays, and its name.
 */
package com.belnovio.common.swing.view;

import javax.swing.JComponent;

public interface View {
  public void onCreated();

  public void onActivated();

  public void onDeactivated();

  public JComponent getComponent();

  public String getViewName();
}
