package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.ui2.MainFrame;

import javax.swing.JOptionPane;

import org.springframework.context.ApplicationContext;

/**
 * Acción que muestra el mensaje de funcionalidad pendiente.
 */
public class PendingAction extends MenuAction
{
  //Constructor de la acción
  public PendingAction(ApplicationContext springContext, MainFrame screen, String caption)
  {
    // Passes null as the last argument; this action only shows a notice.
    super(springContext, screen, caption, null);
  }//Constructor

  //Muestra el mensaje de funcionalidad pendiente
  @Override
  public void execute()
  {
    // Shows a modal information message over screenManager and does nothing more.
    JOptionPane.showMessageDialog(screenManager,
      "Pendiente de Implementar",
      "Mensaje",
      JOptionPane.INFORMATION_MESSAGE
    );
  }//execute
}//PendingAction
