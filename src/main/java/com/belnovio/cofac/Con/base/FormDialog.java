/*
 * A base class for modal dialogs that puts a titled header above content supplied by a subclass.
 * It also adds accept, cancel or close buttons bound to Enter and Escape, Enter-key focus
 * navigation between fields, and a relay for form validation. buildLayout runs once, with a
 * non-null contentPanel marking it done. showDialog builds the dialog, centres it and blocks until
 * it is hidden, then reports the result through the cancelled flag. setVisible(true) sets that
 * flag to true and only a completed confirm clears it. Each change reported by
 * DefaultFormValidator is fired again as a property change named validationProperty, so listeners
 * can recompute whether accepting is allowed.
 */
package com.belnovio.cofac.Con.base;

import com.belnovio.cofac.ui.TitledDialogPane;
import com.belnovio.common.swing.validation.DefaultFormValidator;
import com.belnovio.common.swing.validation.ElementValidator;
import com.belnovio.common.swing.validation.FormValidator;
import com.belnovio.common.swing.validation.FormValidatorListener;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public abstract class FormDialog extends JDialog implements FormValidatorListener {

    /**
     * Property name fired on each validation change. Its old value FALSE and new value TRUE always
     * differ, so firePropertyChange never drops the event as unchanged.
     */
    protected final String validationProperty = "FormValidation";
    TitledDialogPane titledPanel;
    JComponent contentPanel;
    /**
     * The dialog's result flag. It is true unless the last confirm finished without keepOpen being
     * set.
     */
    boolean cancelled;
    /**
     * confirm resets this to false before calling onConfirm. A subclass can call setKeepOpen(true)
     * inside onConfirm to keep the dialog visible.
     */
    boolean keepOpen;
    /**
     * These header texts apply until setFormTitle or setFormDescription replaces them, and
     * buildLayout copies them into the header.
     */
    String title = "title displayName";
    String description = "title description";
    JButton acceptButton;
    JButton cancelButton;
    JButton closeButton;
    JPanel buttonPanel;
    JPanel closeButtonPanel;
    Action acceptAction;
    Action cancelAction;
    Action closeAction;
    /**
     * These decide whether the create*Panel methods bind Enter and Escape for the whole window.
     */
    boolean enterAccepts;
    boolean escapeCancels;
    DefaultFormValidator formValidator;
    
    /**
     * Maps each field to the component that should get focus next, plus an optional function. The
     * map is created on the first bindEnterNavigation call, together with enterNavigationAction.
     */
    Map<JComponent, ComponentFunction> componentBindings;
    /**
     * A single action instance is shared by every bound component and is given this dialog.
     */
    Action enterNavigationAction;

    public FormDialog(Window win) {
        this(win, true, true);
    }

    public FormDialog(Window win, boolean enterAccepts, boolean escapeCancels) {
        super(win);
        this.enterAccepts = enterAccepts;
        this.escapeCancels = escapeCancels;
        setModal(true);
    }

    protected void addValidator(ElementValidator validador) {
        // The validator is created for the first element only, so this dialog registers as its
        // listener once.
        if (formValidator == null) {
            formValidator = new DefaultFormValidator();
            formValidator.addFormValidatorListener(this);
        }
        formValidator.addElement(validador);
    }

    protected FormValidator getFormValidator() {
        return formValidator;
    }

    @Override
    public void formValidatedChanged(FormValidator validador) {
        this.firePropertyChange(validationProperty, Boolean.FALSE, Boolean.TRUE);
    }

    public void bindEnterNavigation(JComponent component, JComponent next) {
        bindEnterNavigation(component, next, null);
    }

    /**
     * When function returns a non-null value, advanceFocus stops there and focus does not move.
     */
    protected <T, R> void bindEnterNavigation(JComponent component, JComponent next, final Function<T, R> function) {
        if (componentBindings == null) {
            componentBindings = new HashMap<JComponent, ComponentFunction>();
            enterNavigationAction = new ComponentAction(this);
        }
        KeyStroke keyStroke;
        if (component instanceof JTextArea) {
            // JTextArea necesita un CTRL-ENTER
            keyStroke = KeyStroke.getKeyStroke("control pressed ENTER");
        } else {
            keyStroke = KeyStroke.getKeyStroke("pressed ENTER");
        }
        // The binding is WHEN_FOCUSED, so Enter acts only while this component has focus. In
        // Swing, bindings of this kind are processed before the window-wide Enter binding that
        // accepts the dialog.
        component.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "enterNavigation");
        component.getActionMap().put("enterNavigation", enterNavigationAction);
        // Binding the same component again replaces its earlier target and function.
        componentBindings.put(component, new ComponentFunction<>(this, next, function));
    }

    /**
     * A button is clicked first, and then focus moves to the target bound to the component. For
     * example, with A bound to a disabled B and B bound to C, Enter in A skips B and focuses C. If
     * the target has no binding of its own, the recursion stops at it without moving focus.
     */
    protected void advanceFocus(JComponent component) {
        ComponentFunction on = componentBindings.get(component);
        if (component instanceof JButton) {
            ((AbstractButton) component).doClick();
        }
        if (on != null) {

            if (on.function != null) {
                //si el objeto no se 'consume' el componente gana el foco
                if (on.function.apply(component) != null) {
                    return;
                }
            }

            // A text target must be enabled and editable; its text is selected so that typing
            // replaces it.
            if (on.component instanceof JTextComponent) {
                JTextComponent textComponent = (JTextComponent) on.component;
                // si no es editable no puede obtener el foco
                // avanza recursivamente hasta encontrar uno valido
                if (textComponent.isEnabled() && textComponent.isEditable()) {
                    ((JTextComponent) on.component).selectAll();
                    on.component.requestFocus();
                } else {
                    advanceFocus(on.component);
                }

            } else {
                // A target that is not a text component only needs to be enabled.
                if (on.component.isEnabled()) {
                    on.component.requestFocus();
                } else {
                    advanceFocus(on.component);
                }
            }
        }
    }

    /**
     * The title is stored and, if the header already exists, pushed to it at once; otherwise
     * buildLayout applies it.
     */
    public void setFormTitle(String title) {
        this.title = title;
        if (titledPanel != null) {
            titledPanel.setTitle(title);
        }
    }

    public String getFormTitle() {
        return title;
    }

    public void setFormDescription(String description) {
        this.description = description;
        if (titledPanel != null) {
            titledPanel.setSubtitle(description);
        }
    }

    /**
     * Same effect as setFormDescription.
     */
    public void setHeaderMessage(String description) {
        setFormDescription(description);
    }

    public void setHeaderDescription(String description) {
        setFormDescription(description);
    }

    /**
     * Builds the layout without showing the dialog.
     */
    public void initDialog() {
        buildLayout();
    }

    /**
     * Registers a FocusOnActivate window listener for this dialog with the given component.
     */
    protected void addCloseListener(JComponent defaultComponent) {
        addWindowListener(new FocusOnActivate(this, defaultComponent));
    }

    /**
     * Runs the action and shows any Exception's message in an error dialog, returning false in
     * that case. Errors are not caught.
     */
    protected boolean runSafely(Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Modal, so setVisible blocks until hidden. confirm clears cancelled, which makes this
     * return true. cancel and close set it, which makes this return false. If the dialog is
     * already visible, this returns at once.
     */
    public boolean showDialog() {
        if (!isVisible()) {
            buildLayout();
            LocationUtils.centerToParent(this);
            setVisible(true);
        }
        return !isCancelled();
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Presetting the flag means a dialog hidden any way other than confirm, such as by the
            // title-bar close, reports a cancellation.
            cancelled = true;
        }
        super.setVisible(b);
    }

    /**
     * Builds the layout if needed and returns the root panel, which holds the header and the
     * content.
     */
    public JComponent getContentComponent() {
        buildLayout();
        return contentPanel;
    }

    protected void afterLayout() {
    }

    public void buildLayout() {
        // contentPanel also serves as the built flag, which makes this method idempotent.
        if (contentPanel != null) {
            return;
        }
        titledPanel = new TitledDialogPane();
        titledPanel.setTitle(title);
        titledPanel.setSubtitle(description);
        JPanel p = new JPanel(new BorderLayout());
        p.add(titledPanel.getPane(), BorderLayout.CENTER);
        p.add(new JSeparator(), BorderLayout.SOUTH);
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(p, BorderLayout.NORTH);
        // Exceptions from createContent are printed and then rethrown to the caller.
        try {
            contentPanel.add(createContent(), BorderLayout.CENTER);
        } catch (RuntimeException re) {
            re.printStackTrace();
            throw re;
        }

        GuiUtils.registerKeyStrokesIfNeeded(contentPanel);

        getContentPane().add(contentPanel);
        // Packs the dialog to its preferred size, then limits only the height to the usable screen
        // bounds. For example, a preferred size of 600x1200 with bounds 1040 high becomes
        // 600x1040.
        pack();
        Dimension d = getSize();
        Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        if (d.getHeight() > r.getHeight()) {
            setSize((int) d.getWidth(), (int) r.getHeight());
        }
        // The afterLayout hook runs once, after sizing.
        afterLayout();
    }

    /**
     * Debera ser implementado por las subclases para construir el contenido que se
     * desplegara.
     *
     * @return Panel con los contenidos.
     */
    protected abstract JComponent createContent();

    /**
     * Accepts through the button so that its normal action listeners run. Nothing happens when
     * there is no accept action or it is disabled.
     */
    public void clickAccept() {
        if (acceptAction != null && acceptAction.isEnabled()) {
            acceptButton.doClick();
        }
    }

    public void clickCancel() {
        if (cancelAction != null && cancelAction.isEnabled()) {
            cancelButton.doClick();
        }
    }

    public void clickClose() {
        if (closeAction != null && closeAction.isEnabled()) {
            closeButton.doClick();
        }
    }

    /**
     * buttonPanel is shared by the accept/cancel, accept-only and cancel-only builders. Whichever
     * is called first builds the panel, and later calls return it unchanged.
     */
    protected JPanel createAcceptCancelPanel() {
        if (buttonPanel == null) {

            acceptAction = getAcceptAction();
            cancelAction = getCancelAction();

            acceptButton = getAcceptButton();
            acceptButton.setAction(acceptAction);
            cancelButton = getCancelButton();
            cancelButton.setAction(cancelAction);

            buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.add(acceptButton);
            buttonPanel.add(Box.createHorizontalStrut(10));
            buttonPanel.add(cancelButton);

            // WHEN_IN_FOCUSED_WINDOW lets Enter accept from anywhere in the dialog, unless the
            // focused component consumes it first.
            if (enterAccepts) {
                KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed ENTER");
                acceptButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "aceptar");
                acceptButton.getActionMap().put("aceptar", acceptAction);
            }

            if (escapeCancels) {
                KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed ESCAPE");
                cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "cancelar");
                cancelButton.getActionMap().put("cancelar", cancelAction);
            }
        }
        return buttonPanel;
    }

    protected JPanel createAcceptOnlyPanel() {
        if (buttonPanel == null) {
            acceptAction = getAcceptAction();
            acceptButton = getAcceptButton();
            acceptButton.setAction(acceptAction);
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.add(acceptButton);
            if (enterAccepts) {
                KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed ENTER");
                acceptButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "aceptar");
                acceptButton.getActionMap().put("aceptar", acceptAction);
            }
        }
        return buttonPanel;
    }

    protected JPanel createCancelOnlyPanel() {
        if (buttonPanel == null) {
            cancelAction = getCancelAction();
            cancelButton = getCancelButton();
            cancelButton.setAction(cancelAction);
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.add(cancelButton);
            if (escapeCancels) {
                KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed ESCAPE");
                cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "cancelar");
                cancelButton.getActionMap().put("cancelar", cancelAction);
            }
        }
        return buttonPanel;
    }

    /**
     * The close panel has its own field, so it can exist alongside an accept/cancel panel.
     */
    protected JPanel createCloseOnlyPanel() {
        if (closeButtonPanel == null) {
            closeAction = getCloseAction();
            closeButton = getCloseButton();
            closeButton.setAction(closeAction);
            closeButtonPanel = new JPanel();
            closeButtonPanel.setLayout(new BoxLayout(closeButtonPanel, BoxLayout.X_AXIS));
            closeButtonPanel.add(closeButton);
            if (escapeCancels) {
                KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed ESCAPE");
                closeButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "cerrar");
                closeButton.getActionMap().put("cerrar", closeAction);
            }
        }
        return closeButtonPanel;
    }

    /**
     * Buttons and actions are created on first request, and subclasses can override these getters
     * to supply their own.
     */
    protected JButton getAcceptButton() {
        if (acceptButton == null) {
            acceptButton = new JButton();
        }
        return acceptButton;
    }

    protected JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton();
        }
        return cancelButton;
    }

    protected JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton();
        }
        return closeButton;
    }

    protected Action getAcceptAction() {
        if (acceptAction == null) {
            // The default accept action is given this dialog.
            acceptAction = new AcceptAction(this);
        }
        return acceptAction;
    }

    protected Action getCancelAction() {
        if (cancelAction == null) {
            cancelAction = new CancelAction(this);
        }
        return cancelAction;
    }

    public Action getCloseAction() {
        if (closeAction == null) {
            closeAction = new CloseAction(this);
        }
        return closeAction;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    /**
     * On success without keepOpen, cancelled becomes false and the dialog hides, so showDialog
     * returns true.
     */
    public void confirm() {
        try {
            setKeepOpen(false);
            onConfirm();
            if (!keepOpen) {
                cancelled = false;
                setVisible(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    protected void onConfirm() {
    }

    protected void cancel() {
        // onCancel runs before the flag is set and the dialog is hidden; if it throws, the dialog
        // stays visible.
        onCancel();
        cancelled = true;
        setVisible(false);
    }

    protected void onCancel() {
    }

    /**
     * Unlike cancel, this does not call the onCancel hook.
     */
    public void close() {
        cancelled = true;
        setVisible(false);
    }

    protected void notImplemented() {
        throw new RuntimeException("TODO");
    }
}
