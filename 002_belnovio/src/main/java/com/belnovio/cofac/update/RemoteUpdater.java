package com.belnovio.cofac.update;

import com.belnovio.cofac.main.logging.LogAppender;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.update.spi.UpdateStep;
import com.belnovio.common.util.FormatUtils;

import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

/**
 * Updater for remote installs: it builds the license from configuration values and applies no
 * database steps.
 */
public class RemoteUpdater extends UpdaterBase {

    @Override
    public List<UpdateStep> getUpdates() {
        // Always throws, so callers must not ask a remote updater for its steps.
        throw new RuntimeException("Los remotos no aplican actualizaciones");
    }

    /**
     * Runs after Spring has called setApplicationContext, so getContext() is already set here.
     */
    @PostConstruct
    @Override
    public void loadLicense() {
        ConfigService service = (ConfigService) getContext().
                getBean("globalBsiService");
        String name = service.getString("__502__");
        // Both dates must match FullDateTimeSecsFormat.
        Date startDate = FormatUtils.
                parse(FormatUtils.FullDateTimeSecsFormat, service.getString("__504__"));
        Date endDate = FormatUtils.
                parse(FormatUtils.FullDateTimeSecsFormat, service.getString("__505__"));
        int userLimit = service.getInt("__507__");
        int branchLimit = service.getInt("__508__");
        boolean trial = service.getBoolean("__512__");
        boolean suspended = service.getBoolean("__513__");
        boolean offline = service.getBoolean("__514__");
        boolean readOnly = service.getBoolean("__514__");
        setLicense(new LicenseInfo(name, startDate, endDate, userLimit, branchLimit,
                trial, suspended, offline, readOnly));
    }

    /**
     * Accepts and ignores any update code and listener.
     */
    @Override
    public void runUpdate(String clave, LogAppender listener) {
        // do nothing
    }

}
