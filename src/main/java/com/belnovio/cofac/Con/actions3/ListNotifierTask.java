package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.dialogs.SingleTableDialog;

import java.util.List;

/**
 * Runnable that hands a loaded list to the dialog when run; owner is kept but not read here.
 */
class ListNotifierTask implements Runnable
{
    final SingleTableDialog dialog;
    final List list;
    final Runnable owner;

    ListNotifierTask(Runnable owner, SingleTableDialog dialog, List list)
    {
        this.owner = owner;
        this.dialog = dialog;
        this.list = list;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run()
    {
        // The list reference is handed over as received.
        this.dialog.showWithItems(this.list);
    }
}
