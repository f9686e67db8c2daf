/*
 * Startup updater for remote installs that leaves the local database alone: it runs no schema
 * tasks, no backup and no version bookkeeping. Its PostConstruct step only loads the license
 * through DataAccess.findLicencia and passes it to setLicense. Both task lists throw instead of
 * returning steps.
 */
package com.belnovio.cofac.update;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.migration.SchemaTaskContract;
import com.belnovio.cofac.report.DataAccess;

import java.util.List;

import javax.annotation.PostConstruct;

/**
 * Updater for remote installs: it takes the license that the server has checked and applies no
 * database steps.
 */
public class RemoteUpdate extends UpdateBase {

    @Override
    public List<SchemaTaskContract> getUpdates() {
        // Always throws, so callers must not ask a remote updater for its steps.
        throw new RuntimeException("Los remotos no aplican actualizaciones");
    }

    @Override
    public List<SchemaTaskContract> getLegacyUpdates() {
        // Same refusal as getUpdates, for the legacy list.
        throw new RuntimeException("Los remotos no aplican actualizaciones");
    }

    /**
     * Runs after Spring has called setApplicationContext, so getContext() is already set here.
     */
    @PostConstruct
    @Override
    public void runOnStartup() {
        DataAccess service = getContext().getBean(DataAccess.class);
        setLicense(service.findLicencia());
    }

    /**
     * Accepts and ignores any license data and callback: licenses are registered on the server.
     */
    @Override
    public void applyResult(String data, Notifier callback) {
        // do nothing
    }

}
