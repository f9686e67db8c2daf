/*
 * Runnable that replaces the owner panel's importState with a new ImportState carrying a
 * wait-for-cancellation message, then shows it.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.ui.modules.common.ImportState;

class CancelWaitMessageTask implements Runnable {
    final SatImportPanel owner;

    CancelWaitMessageTask(SatImportPanel importpanel) {
        owner = importpanel;
    }

    @Override
    public void run() {
        owner.importState = new ImportState("Mensaje", "Espere hasta que el proceso cancele", 16);
        owner.importState.show();
    }
}
