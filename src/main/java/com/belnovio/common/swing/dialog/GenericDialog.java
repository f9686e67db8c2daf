/*
 * Base class for modal dialogs: a subclass supplies the body through createBody, and
 * simpleShowDialog builds the content once, shows the dialog and, once the modal call returns,
 * reports whether accept finished. Every show starts with cancelled set to true, and only
 * preAccept clears it, so any other way of hiding the dialog reads as a cancel. Buttons and
 * actions are created lazily and wired into panels that bind Enter to accept and Escape to cancel
 * or close. An optional form validator enables and disables the accept action through the
 * FORM_VALIDATION property event. A map of Enter-key targets moves focus from field to field.
 */
package com.belnovio.common.swing.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.swing.validation.DefaultFormValidator;
import com.belnovio.common.swing.validation.ElementValidator;
import com.belnovio.common.swing.validation.FormValidator;
import com.belnovio.common.swing.validation.FormValidatorListener;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * Clase base para la construccion de dialogos con 2 botones Aceptar y Cancelar.
 */
public abstract class GenericDialog extends JDialog implements FormValidatorListener
{
    /**
     * Property name that formValidatedChanged fires and that AceptarAction listens to, so the two
     * must use this same field.
     */
    protected final String FORM_VALIDATION = "FormValidation";

    /**
     * Root panel built by crearContenido; once it is non-null the content counts as built and is
     * never rebuilt.
     */
    JComponent component;

    /**
     * Flag indicando si el dialogo fue cancelado.
     */
    boolean cancelled;

    /**
     * Indica si el evento de accept fue cancelado. Pudiera ser necesario cancelar
     * este evento despues de hacer comprobaciones en el dialogo
     */

    boolean acceptCancelled;


    /**
     * Buttons are filled in lazily by the get*Button methods and given their actions by the panel
     * builders below.
     */
    JButton acceptButton;
    JButton cancelButton;
    JButton closeButton;
    JPanel actionPanel;
    JPanel closeActionPanel;

    Action acceptAction;
    Action cancelAction;
    Action closeAction;

    /**
     * Stays null until the first addElementValidator call; while it is null the accept action is
     * always enabled.
     */
    DefaultFormValidator formValidator;


    /**
     * Maps each registered component to the component that Enter should move to, plus an optional
     * callback.
     */
    Map<JComponent, TargetNav> enterNavigation;
    /**
     * Single action shared by all registered components; it finds which one was used from the
     * event source.
     */
    Action enterAction;


    /**
     * Constructor de la clase
     *
     * @param parent Ventana padre
     */
    public GenericDialog(Window parent)
    {
        super(parent);
        // Because the dialog is modal, setVisible(true) blocks until the dialog is hidden, which
        // lets simpleShowDialog read the result right after the call.
        setModal(true);
    }

    //======================================
    //  Metodos para validacion del formulario
    //======================================

    protected void addElementValidator(ElementValidator elementValidator)
    {
        // The validator is created on first use, with this dialog as its listener so validity
        // changes come back through formValidatedChanged.
        if(this.formValidator == null)
        {
            this.formValidator = new DefaultFormValidator();
            formValidator.addFormValidatorListener(this);
        }

        formValidator.addElement(elementValidator);
    }


    protected FormValidator getFormValidator()
    {
        return this.formValidator;
    }

    @Override
    public void formValidatedChanged(FormValidator formValidator)
    {
        // FALSE and TRUE always differ, so firePropertyChange delivers every call; the values
        // carry no meaning, and listeners ask the validator again.
        firePropertyChange(this.FORM_VALIDATION, Boolean.FALSE, Boolean.TRUE);
    }

    //======================================
    //  Metodos para navegacion con enter
    //======================================

    protected void addToEnterNavigation(JComponent component, JComponent nextComponent)
    {
        addToEnterNavigation(component,nextComponent,null);
    }

    protected <T,R> void addToEnterNavigation(JComponent component, JComponent nextComponent, Function<T,R> callback)
    {
        // The first registration creates both the map and the shared action that every component
        // will use.
        if(this.enterNavigation == null)
        {
            this.enterNavigation = new HashMap<>();

            enterAction = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveFocus((JComponent)e.getSource());
                }
            };
        }

        KeyStroke keyStroke;

        // A JTextArea gets Ctrl+Enter because plain Enter inserts a newline there; every other
        // component uses plain Enter.
        if(component instanceof JTextArea)
            keyStroke = KeyStroke.getKeyStroke("control pressed ENTER");
        else
            keyStroke = KeyStroke.getKeyStroke("pressed ENTER");

        // The binding is WHEN_FOCUSED, so it fires only while this component has focus and takes
        // precedence over the window-wide Enter binding for accept; registering the same component
        // again replaces its target.
        component.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "enterNavigation");
        component.getActionMap().put("enterNavigation", enterAction);

        enterNavigation.put(component, new TargetNav(nextComponent,callback));


    }

    /**
     * Moves focus from the given component to its registered target, skipping any target that
     * can't take focus at the moment.
     */
    protected void moveFocus(JComponent component)
    {
        TargetNav targetNav = this.enterNavigation.get(component);
        // A button used as the source is clicked first, and navigation then carries on to its
        // target.
        if(component instanceof JButton)
        {
            ((AbstractButton)component).doClick();
        }

        if(targetNav != null)
        {
            Object reusult = null;

            // The callback receives the source component; any non-null result stops navigation
            // here, so the callback can veto the move or place focus itself.
            if(targetNav.callback != null)
                reusult = targetNav.callback.apply(component);

            if(reusult == null)
            {
                // A text target is accepted only if it is enabled and editable; its text is
                // selected so that typing replaces it.
                if(targetNav.component instanceof JTextComponent)
                {
                    JTextComponent next = (JTextComponent)targetNav.component;
                    if(next.isEnabled() && next.isEditable())
                    {
                        ((JTextComponent)targetNav.component).selectAll();
                        targetNav.component.requestFocus();
                    }
                    else
                    {
                        // The skipped target's own entry is used next, e.g. A→B, B→C with B not
                        // editable: Enter in A lands on C. If the skipped target has no entry,
                        // focus stays where it was.
                        moveFocus(targetNav.component);
                    }

                }
                else
                {
                    if(targetNav.component.isEnabled())
                    {
                        targetNav.component.requestFocus();
                    }
                    else
                    {
                        moveFocus(targetNav.component);
                    }

                }
            }
        }


    }

    /**
     * Navigation target paired with an optional callback that runs before focus moves.
     */
    private final class TargetNav<T,R>
    {
        JComponent component;
        Function<T,R> callback;

        TargetNav(JComponent component, Function<T,R> callback)
        {
            this.component = component;
            this.callback = callback;
        }
    }

    //======================================
    //  Metodos publicos de showDialog
    //======================================

    /**
     * Despliega un dialogo.
     *
     * @return true si se pulso aceptar, false si se cancelo o cerro.
     */
    public boolean simpleShowDialog()
    {
        // Builds the content on first use, then shows the dialog and blocks; the result is true
        // only if preAccept completed without a veto.
        crearContenido();
        LocationUtils.centerToParent(this);
        this.setVisible(true);
        return !isCancelled();
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Every show resets to cancelled, so closing through the window frame or any route other
        // than preAccept reports a cancel.
        if (visible)
            this.cancelled = true;

        super.setVisible(visible);
    }

    public JComponent getContenido()
    {
        crearContenido();
        return component;
    }

    protected void afterCreation()
    {
    }

    /**
     * Safe to call repeatedly: after the first build the early return keeps the body from being
     * created again.
     */
    public void crearContenido()
    {
        if (this.component != null)
            return;


        this.component = new JPanel(new BorderLayout());

        try
        {
            // If createBody throws, the exception is printed and the empty panel is still added
            // and packed.
            this.component.add(createBody(), BorderLayout.CENTER);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        GuiUtils.registerKeyStrokesIfNeeded(this.component);


        this.getContentPane().add(this.component);
        // pack runs after the body is added so the size fits it; afterCreation runs last, once the
        // components exist and are sized.
        pack();


        afterCreation();
    }

    /**
     * En este metodo va todo el codigo que escribe en los componentes gráficos
     */
    protected abstract JComponent createBody();

    /**
     * Ejecuta la acción del boton aceptar.
     */
    protected void ejecutarAceptar()
    {
        // Going through doClick presses the button and runs its action; the enabled check means a
        // form that is invalid under the validator can't be accepted this way.
        if (acceptAction != null && acceptAction.isEnabled())
            acceptButton.doClick();
    }

    /**
     * Ejecuta la acción del boton cancelar.
     */
    protected void ejecutarCancelar()
    {
        if (cancelAction != null && cancelAction.isEnabled())
            cancelButton.doClick();
    }

    /**
     * Ejecuta la acción del boton cerrar.
     */
    protected void ejecutarCerrar()
    {
        if (closeAction != null && closeAction.isEnabled())
               closeButton.doClick();
    }

    //======================================
    //  Metodos para botones y paneles de acciones
    // ======================================

    protected JPanel getActionPanel()
    {
        // Built only once; actionPanel is shared with getOkPanel and getCancelPanel, so whichever
        // of the three runs first builds the panel, and later calls to any of them return that
        // same panel.
        if (actionPanel == null)
        {
            acceptAction = getAcceptAction();
            cancelAction= getCancelAction();
            acceptButton = getAcceptButton();
            acceptButton.setAction(acceptAction);
            cancelButton = getCancelButton();
            cancelButton.setAction(cancelAction);
            actionPanel = new JPanel();
            actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.X_AXIS));
            actionPanel.add(acceptButton);
            actionPanel.add(Box.createHorizontalStrut(10));
            actionPanel.add(cancelButton);


            KeyStroke enter = KeyStroke.getKeyStroke("pressed ENTER");
            KeyStroke escape = KeyStroke.getKeyStroke("pressed ESCAPE");

            // WHEN_IN_FOCUSED_WINDOW makes Enter accept and Escape cancel whichever component has
            // focus, unless that component binds the key itself.
            acceptButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(enter, "aceptar");
            acceptButton.getActionMap().put("aceptar", acceptAction);

            cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "cancelar");
            cancelButton.getActionMap().put("cancelar", cancelAction);
        }

        return actionPanel;
    }


    /**
     * Variant with only the accept button, bound to Enter.
     */
    protected JPanel getOkPanel()
    {
        if (actionPanel == null)
        {
            acceptAction = getAcceptAction();
            acceptButton = getAcceptButton();
            acceptButton.setAction(acceptAction);
            actionPanel = new JPanel();
            actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.X_AXIS));
            actionPanel.add(acceptButton);

            KeyStroke enter = KeyStroke.getKeyStroke("pressed ENTER");
            acceptButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(enter, "aceptar");
            acceptButton.getActionMap().put("aceptar", acceptAction);
        }

        return actionPanel;
    }

    /**
     * Variant with only the cancel button, bound to Escape.
     */
    protected JPanel getCancelPanel()
    {
        if (actionPanel == null)
        {
            cancelAction= getCancelAction();
            cancelButton = getCancelButton();
            cancelButton.setAction(cancelAction);
            actionPanel = new JPanel();
            actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.X_AXIS));
            actionPanel.add(cancelButton);

            KeyStroke escape = KeyStroke.getKeyStroke("pressed ESCAPE");
            cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "cancelar");
            cancelButton.getActionMap().put("cancelar", cancelAction);
        }

        return actionPanel;
    }


    /**
     * Kept in its own field, so it can exist next to actionPanel; Escape triggers close.
     */
    protected JPanel getCloseActionPanel()
    {
        if (closeActionPanel == null)
        {
            closeAction = getCloseAction();
            closeButton = getCloseButton();
            closeButton.setAction(closeAction);
            closeActionPanel = new JPanel();
            closeActionPanel.setLayout(new BoxLayout(closeActionPanel, BoxLayout.X_AXIS));
            closeActionPanel.add(closeButton);


  
            KeyStroke escape = KeyStroke.getKeyStroke("pressed ESCAPE");
            closeButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "cerrar");
            closeButton.getActionMap().put("cerrar", closeAction);
        }

        return closeActionPanel;
    }

    /**
     * The lazy getters let a subclass override them to supply its own buttons or actions, which
     * the panel builders then use.
     */
    protected JButton getAcceptButton()
    {
        if (acceptButton == null)
            acceptButton = new JButton();
        return acceptButton;
    }

    protected JButton getCancelButton()
    {
        if (cancelButton == null)
            cancelButton = new JButton();
        return cancelButton;
    }

    protected JButton getCloseButton()
    {
        if (closeButton == null)
            closeButton = new JButton();
        return closeButton;
    }


    protected Action getAcceptAction()
    {
        if (acceptAction == null)
            acceptAction = new AceptarAction();
        return acceptAction;
    }

    protected Action getCancelAction()
    {
        if (cancelAction == null)
            cancelAction = new CancelarAction();
        return cancelAction;
    }

    protected Action getCloseAction()
    {
        if (closeAction == null)
            closeAction = new CloseAction();
        return closeAction;
    }

    /**
     * Indica si se presiono cancelar o cerro el dialogo.
     *
     * @return Verdadero si se presiono cancelar o cerro el dialogo.
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setAcceptCancelled(boolean acceptCancelled)
    {
        this.acceptCancelled = acceptCancelled;
    }


    /**
     * The veto flag is reset first so that a veto from an earlier attempt doesn't carry over;
     * doAccept can call setAcceptCancelled(true) to keep the dialog open. This is the only place
     * where cancelled becomes false. An exception is printed and shown in an error dialog, and the
     * dialog stays open.
     */
    protected void preAccept()
    {
        try
        {
            setAcceptCancelled(false);
            doAccept();
            if (!acceptCancelled)
            {
                this.cancelled = false;
                this.setVisible(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }

    }

    protected  void doAccept()
    {
        
    }

    /**
     * doCancel runs before the dialog hides; unlike accept, there is no veto and exceptions are
     * not caught.
     */
    protected  void preCancel()
    {
        doCancel();
        this.cancelled = true;
        this.setVisible(false);
    }

    protected  void doCancel()
    {

    }

    /**
     * Hides the dialog as cancelled, with no subclass hook.
     */
    protected void onClose()
    {
        this.cancelled = true;
        this.setVisible(false);
    }

  
    protected class AceptarAction extends DefaultAction {

        public AceptarAction() {

        }

        @Override
        protected void init()
        {
            putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/common/resources/images/16/ok.png"));
            putValue(NAME, "Aceptar");
            putValue(SHORT_DESCRIPTION, "Aceptar");

            // The validator is looked for when init runs; only then is the enabled state tracked,
            // so validators added later have no listener here.
            if(getFormValidator() != null)
            {
                setEnabled(checkEnabled());
                GenericDialog.this.addPropertyChangeListener(FORM_VALIDATION, new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        setEnabled(checkEnabled());
                    }
                });
            }
        }

        @Override
        protected boolean checkEnabled()
        {
            // With no validator the action is always enabled.
            if(getFormValidator()!=null)
            {
                return getFormValidator().isValid();
            }
            return true;
        }

        @Override
        protected void doAction(ActionEvent actionEvent) {
            preAccept();
        }
    }

    protected class CancelarAction extends DefaultAction
    {

        public CancelarAction()
        {

        }

        @Override
        protected void init()
        {
            putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/common/resources/images/16/cancel.png"));
            putValue(NAME, "Cancelar");
            putValue(SHORT_DESCRIPTION, "Cancelar");

        }

        @Override
        protected void doAction(ActionEvent actionEvent) {
            preCancel();
        }
    }


    protected class CloseAction extends DefaultAction
    {

        public CloseAction()
        {

        }

        @Override
        protected void init()
        {
            putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/common/resources/images/16/close.png"));
            putValue(NAME, "Cerrar");
            putValue(SHORT_DESCRIPTION, "Cerrar");

        }

        @Override
        protected void doAction(ActionEvent actionEvent) {
            onClose();
        }
    }

    protected void TODO()
    {
        throw new RuntimeException("TODO");
    }

}
