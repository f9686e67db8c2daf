package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.dialogs.SingleTableDialog;

import java.util.List;

/**
 * When run, passes the rows to the dialog in a single showWithItems call; the parent task is only
 * stored.
 */
class ImportTask2 implements Runnable {
    ImportTask2(FileImportTask options, SingleTableDialog client, List rows) {
        this.parent = options;
        this.client = client;
        this.rows = rows;
    }

    @Override
    public void run() {
        this.client.showWithItems(this.rows);
    }

    final SingleTableDialog client;
    final List rows;
    final FileImportTask parent;
}
