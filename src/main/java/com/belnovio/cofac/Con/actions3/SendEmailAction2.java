package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Email action whose enabled state follows the panel session, observable changes and the row
 * selection.
 */
final class SendEmailAction2 extends LicensedAction implements Observer
{
    final PayrollImportPanel owner;

    SendEmailAction2(PayrollImportPanel panel)
    {
        // The owner is set first because the base constructor initializes the action.
        this.owner = panel;
        super(panel.getAppContext().getLicencia());
    }

    /**
     * @see com.belnovio.cofac.ui.LicensedAction#initialize()
     */
    @Override
    protected void initialize()
    {
        // Set the initial state before any listener fires.
        this.setEnabled(this.isEnabledAfterAction());
        // Registers for observable updates, which re-run the enabled check in update().
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Enviar");
        this.putValue(Action.SHORT_DESCRIPTION, "Enviar los archivos al correo electrónico del empleado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));

        // Selection changes re-run the check too, so the button follows the row selection.
        owner.getTable().getSelectionModel()
                .addListSelectionListener(new SendEmailSelectionListener(this));
    }

    /**
     * @see com.belnovio.cofac.ui.LicensedAction#isEnabledAfterAction()
     */
    @Override
    protected boolean isEnabledAfterAction()
    {
        // Needs an active session and at least one selected row.
        return (this.owner.getSession().isActive()
        && this.owner.getTable().getSelectedRowCount() > 0);
    }

    /**
     * @see com.belnovio.cofac.ui.LicensedAction#perform(ActionEvent)
     */
    @Override
    protected void perform(ActionEvent e)
    {
        this.owner.sendEmail();
    }

    /**
     * @see Observer#update(Observable, Object)
     */
    @Override
    public void update(Observable o, Object arg)
    {
        this.setEnabled(this.isEnabledAfterAction());
    }
}
