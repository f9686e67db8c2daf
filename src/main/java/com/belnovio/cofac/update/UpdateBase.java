/*
 * Gives concrete updaters a shared Spring application context and license, while each updater
 * supplies its current and legacy schema task lists, a startup hook, and a handler that takes a
 * result string with a Notifier. The context is stored when Spring calls setApplicationContext,
 * and subclasses reach it through getContext.
 */
package com.belnovio.cofac.update;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.migration.SchemaTaskContract;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Base for updaters: Spring injects the context, and subclasses fill the license in runOnStartup.
 */
public abstract class UpdateBase implements ApplicationContextAware {

    /**
     * Stays null until Spring calls setApplicationContext, so getContext returns null if called
     * before injection.
     */
    private ApplicationContext context;
    private LicenciaDto license;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // The cast throws ClassCastException unless Spring passes an AbstractApplicationContext.
        this.context = (AbstractApplicationContext) applicationContext;
    }

    protected ApplicationContext getContext() {
        return context;
    }

    /**
     * Null until a subclass calls setLicense.
     */
    public LicenciaDto getLicense() {
        return license;
    }

    protected void setLicense(LicenciaDto license) {
        this.license = license;
    }

    public abstract List<SchemaTaskContract> getUpdates();

    public abstract List<SchemaTaskContract> getLegacyUpdates();

    public abstract void runOnStartup();

    public abstract void applyResult(String data, Notifier callback);

}
