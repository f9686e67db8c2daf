package com.belnovio.cofac.update;

import com.belnovio.cofac.main.logging.LogAppender;
import com.belnovio.cofac.update.spi.UpdateStep;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Base for updaters: Spring injects the context, and subclasses fill the license in loadLicense.
 */
public abstract class UpdaterBase implements ApplicationContextAware {

    private ApplicationContext context;
    private LicenseInfo license;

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
    public LicenseInfo getLicense() {
        return license;
    }

    protected void setLicense(LicenseInfo license) {
        this.license = license;
    }

    public abstract List<UpdateStep> getUpdates();

    public abstract void loadLicense();

    public abstract void runUpdate(String updateCode, LogAppender listener);

}
