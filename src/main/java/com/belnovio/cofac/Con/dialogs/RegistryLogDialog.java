/*
 * Modal window that shows a growing log of progress messages pushed through onMessage, with a
 * close button placed below. Its own window close control is ignored, so it can only be dismissed
 * through closeAction, which enableClose turns on from any thread. The layout, and with it logArea
 * and closeAction, exists only after showDialog runs buildLayout, so messages must not arrive
 * before that.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.metadata.index.ScriptSink;
import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;

import java.awt.Dialog;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class RegistryLogDialog
  extends JDialog
  implements Notifier, ScriptSink
{
  JTextArea logArea;
  /**
   * Platform line separator put between messages in the log.
   */
  String lineSeparator;
  Action closeAction;
  JPanel buttonPanel;
  
  public RegistryLogDialog()
  {
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    
    setTitle("Registro de Actualización");
    this.lineSeparator = System.getProperty("line.separator");
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
  }
  
  private void buildLayout()
  {
    this.logArea = GuiUtils.createTextArea();
    
    JPanel panel = new JPanel(new MigLayout("insets 10", "[600!]", "[400!]10[]"));
    JScrollPane logScroller = new JScrollPane(GuiUtils.setReadOnly(this.logArea));
    panel.add(logScroller, "grow, wrap");
    
    JPanel bottomPanel = createButtonPanel();
    panel.add(bottomPanel, "center");
    getContentPane().add(panel);
    pack();
  }
  
  protected JPanel createButtonPanel()
  {
    // The panel and its action are created once and reused, so getCloseAction returns that same
    // action after the first build and null before it.
    if (this.buttonPanel == null)
    {
      this.closeAction = new CloseAction2(this);
      JButton okButton = GuiUtils.createButton(this.closeAction);
      this.buttonPanel = new JPanel();
      
      this.buttonPanel.setLayout(new BoxLayout(this.buttonPanel, BoxLayout.X_AXIS));
      this.buttonPanel.add(okButton);
    }
    return this.buttonPanel;
  }
  
  public JTextArea getLogArea()
  {
    return this.logArea;
  }
  
  final Action getCloseAction()
  {
    return this.closeAction;
  }
  
  public void showDialog()
  {
    buildLayout();
    LocationUtils.centerToParent(this);
    setVisible(true);
  }
  
  @Override
  public void onMessage(String text)
  {
    // Rebuilds the full text each time: the separator is added only when text already exists, so
    // the first message has no leading blank line.
    StringBuilder sb = new StringBuilder(this.logArea.getText());
    if (sb.length() > 0) {
      sb.append(this.lineSeparator);
    }
    sb.append(text);
    // invokeAndWait makes the calling thread wait until the text is set on the event thread.
    SwingInvoker.invokeAndWait(new TextSetter(this, sb));
  }
  
  public void enableClose()
  {
    SwingInvoker.runSafely(new EnableButtonTask(this));
  }
  
  protected void closeDialog()
  {
    setVisible(false);
  }
  
  protected void onNotImplemented()
  {
    throw new RuntimeException("TODO");
  }
}
