/*
 * Runnable that, when run, opens the given SingleTableDialog filled with the given list of items.
 * It also holds a reference to the CfdiImportTask that creates it.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.dialogs.SingleTableDialog;

import java.util.List;

class ListTask implements Runnable {

    ListTask(CfdiImportTask owner, SingleTableDialog service, List items1) {
        this.owner = owner;
        this.service = service;
        this.items = items1;
    }

    final CfdiImportTask owner;
    final SingleTableDialog service;
    final List items;

    @Override
    public void run() {
        service.showWithItems(items);
    }
}
