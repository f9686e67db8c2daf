package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CofacCatalogSync;

/**
 * Downloads one SAT catalog off the calling thread. listener.hideProgress runs whether the download
 * succeeds or fails.
 */
class CatalogLoadTask implements Runnable {
    final CatalogPanel catalog;
    final SatCatalog target;
    final ProgressDialog listener;

    CatalogLoadTask(CatalogPanel catalog, SatCatalog target, ProgressDialog listener) {
        this.catalog = catalog;
        this.target = target;
        this.listener = listener;
    }

    @Override
    public void run() {
        try{
            // Half-second pause before downloading. An interrupt only ends the pause early; the
            // download still starts.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            //empty
        }
        try{
            CofacCatalogSync.downloadCatalog(catalog.getAppService(),target,listener);
        } catch (CofacException ex) {
            //empty
        } catch (Exception e) {
            // A CofacException is dropped above. Anything else is rethrown unchecked, after
            // hideProgress has run.
            throw new RuntimeException(e);
        } finally {
            listener.hideProgress();
        }
    }
}
