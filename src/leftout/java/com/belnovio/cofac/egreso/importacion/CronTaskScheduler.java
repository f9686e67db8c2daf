/*
 * Runs a fixed set of background jobs on a cron4j scheduler, each job being a task bean taken from
 * the Spring context and paired with a cron pattern. At startup most jobs are registered and the
 * scheduler is then started; it is stopped at shutdown. Most jobs are gated by boolean flags in
 * ConfigService, and a failure while scheduling clears that job's enable flag. The id each
 * successful schedule returns is kept per JobType, so that reschedule can deschedule the old entry
 * before registering a new one.
 */
package com.belnovio.cofac.egreso.importacion;

import com.belnovio.cofac.egreso.BackgroundJobs;
import com.belnovio.cofac.egreso.JobType;
import com.belnovio.cofac.tasks.BackupTask;
import com.belnovio.cofac.tasks.CancellationTask;
import com.belnovio.cofac.tasks.InvoiceExportTask;
import com.belnovio.cofac.tasks.LicenseCheckTask;
import com.belnovio.cofac.tasks.SalesImportTask;
import com.belnovio.cofac.tasks.SatSyncTask;
import com.belnovio.cofac.tasks.UpdateTask;
import com.belnovio.cofac.tasks.UpdateTask2;
import com.belnovio.cofac.tasks.WorkerTask;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.common.util.DateUtils;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.Task;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class CronTaskScheduler extends Scheduler implements BackgroundJobs {

    @Autowired
    private ApplicationContext applicationContext;
    /**
     * Holds the cron4j id of each job type that is currently scheduled. An entry is written only
     * after schedule succeeds, so a disabled or failed job has no entry.
     */
    Map<JobType, String> scheduledJobIds = new HashMap<>();

    public CronTaskScheduler() {
        super();
        // A daemon scheduler thread will not keep the JVM alive on its own, and cron4j accepts
        // this setting only before start.
        setDaemon(true);
    }

    /**
     * Every job is registered before the scheduler starts. Backup validation and cancellation
     * requests are not registered here, only through reschedule.
     */
    @PostConstruct
    public void initSchedules() {
        scheduleLicenseExpiry();
        scheduleBackup();
        scheduleSatImport();
        scheduleVoucherExport();
        scheduleSalesImport();
        scheduleUpdate();
        scheduleCfdiNotifier();
        // The guard avoids calling start on a scheduler that is already running, which cron4j
        // rejects.
        if (!isStarted()) {
            super.start();
        }
    }

    @PreDestroy
    public void shutdownScheduler() {
        if (isStarted()) {
            super.stop();
        }
    }

    /**
     * Drops the old entry first, so a job whose flag is now off stays descheduled. A type missing
     * from the switch is only descheduled.
     */
    @Override
    public void reschedule(final JobType jobType) {
        if (scheduledJobIds.containsKey(jobType)) {
            String jobId = scheduledJobIds.remove(jobType);
            deschedule(jobId);
        }
        switch (jobType) {
            case VENCIMIENTO_LICENCIA:
                scheduleLicenseExpiry();
                break;
            case RESPALDO:
                scheduleBackup();
                break;
            case RESPALDO_VALIDACION:
                scheduleBackupValidation();
                break;
            case IMPORTACION_SAT:
                scheduleSatImport();
                break;
            case EXPORTACION_COMPROBANTES:
                scheduleVoucherExport();
                break;
            case IMPORTACION_VENTAS_OTRO_PDV:
                scheduleSalesImport();
                break;
            case SOLICITUDES_CANCELACION:
                scheduleCancellationRequests();
                break;
            case ACTUALIZACION:
                scheduleUpdate();
                break;
            case CFDI_NOTIFIER:
                scheduleCfdiNotifier();
                break;
        }
    }

    private void scheduleLicenseExpiry() {
        // The pattern fires at a minute twenty minutes from now, in every second hour of the day.
        String id = super.schedule(buildCronExpression(20, 2),
                applicationContext.getBean(UpdateTask.class));
        scheduledJobIds.put(JobType.VENCIMIENTO_LICENCIA, id);
    }

    private void scheduleBackup() {
        try {
            if (!applicationContext.getBean(ConfigService.class).getBoolean("__1100__")) {
                return;
            }
            // The cron pattern comes straight from configuration, so an invalid pattern surfaces
            // as an exception from schedule.
            String id = super.schedule(
                    applicationContext.getBean(ConfigService.class)
                            .getString("__1102__"),
                    applicationContext.getBean(BackupTask.class));
            scheduledJobIds.put(JobType.RESPALDO, id);
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the enable flag makes later calls skip this job instead of failing again.
            applicationContext.getBean(ConfigService.class).setBoolean("__1100__", false);
        }
    }

    private void scheduleBackupValidation() {
        try {
            // Unlike the other gated jobs, this one schedules only while its flag is false.
            if (applicationContext.getBean(ConfigService.class).getBoolean("__1103__")) {
                return;
            }
            // With an interval of 24 hours the loop in buildCronExpression runs once, giving a
            // single daily run five minutes from now.
            String id = super.schedule(buildCronExpression(5, 24),
                    applicationContext.getBean(LicenseCheckTask.class));
            scheduledJobIds.put(JobType.RESPALDO_VALIDACION, id);
        } catch (Exception e) {
            e.printStackTrace();
            applicationContext.getBean(ConfigService.class).setBoolean("__1103__", false);
        }
    }

    private void scheduleSatImport() {
        try {
            if (!applicationContext.getBean(ConfigService.class).getBoolean("__1105__")) {
                return;
            }
            String id = super.schedule(
                    applicationContext.getBean(ConfigService.class)
                            .getString("__1108__"),
                    applicationContext.getBean(SatSyncTask.class));
            scheduledJobIds.put(JobType.IMPORTACION_SAT, id);
        } catch (Exception e) {
            e.printStackTrace();
            applicationContext.getBean(ConfigService.class).setBoolean("__1105__", false);
        }
    }

    private void scheduleVoucherExport() {
        try {
            if (!applicationContext.getBean(ConfigService.class).getBoolean("__1110__")) {
                return;
            }
            String id = super.schedule(
                    applicationContext.getBean(ConfigService.class)
                            .getString("__1114__"),
                    applicationContext.getBean(InvoiceExportTask.class));
            scheduledJobIds.put(JobType.EXPORTACION_COMPROBANTES, id);
        } catch (Exception e) {
            e.printStackTrace();
            applicationContext.getBean(ConfigService.class).setBoolean("__1110__", false);
        }
    }

    private void scheduleSalesImport() {
        try {
            if (!applicationContext.getBean(ConfigService.class).getBoolean("__1120__")) {
                return;
            }
            String id = super.schedule(
                    applicationContext.getBean(ConfigService.class)
                            .getString("__1121__"),
                    applicationContext.getBean(SalesImportTask.class));
            scheduledJobIds.put(JobType.IMPORTACION_VENTAS_OTRO_PDV, id);
        } catch (Exception e) {
            e.printStackTrace();
            applicationContext.getBean(ConfigService.class).setBoolean("__1120__", false);
        }
    }

    private void scheduleCancellationRequests() {
        String id = super.schedule(buildCronExpression(2, 3),
                applicationContext.getBean(CancellationTask.class));
        scheduledJobIds.put(JobType.SOLICITUDES_CANCELACION, id);
    }

    private void scheduleUpdate() {
        try {
            // Also scheduled only while its flag is false, in every fifth hour starting ten
            // minutes from now.
            if (applicationContext.getBean(ConfigService.class).getBoolean("__1005__")) {
                return;
            }
            String id = super.schedule(buildCronExpression(10, 5),
                    applicationContext.getBean(UpdateTask2.class));
            scheduledJobIds.put(JobType.ACTUALIZACION, id);
        } catch (Exception e) {
            e.printStackTrace();
            applicationContext.getBean(ConfigService.class)
                    .setBoolean("__1005__", false);
        }
    }

    private void scheduleCfdiNotifier() {
        // Cron pattern "minute hour day-of-month * *" pointing five minutes from now
        LocalDateTime nextRun = LocalDateTime.now().plusMinutes(5);
        String time = new StringBuilder()
                .append(nextRun.getMinute())
                .append(" ")
                .append(nextRun.getHour())
                .append(" ")
                .append(nextRun.getDayOfMonth())
                .append(" * *")
                .toString();
        // Because month and weekday are wildcards, the task fires again on the same day and time
        // of each following month unless it is rescheduled.
        String id = super.schedule(time,
                applicationContext.getBean(WorkerTask.class));
        scheduledJobIds.put(JobType.CFDI_NOTIFIER, id);
    }

    @Override
    public void runNow() {
        // launch starts the task at once, outside any cron pattern, and does not touch
        // scheduledJobIds.
        super.launch(applicationContext.getBean(WorkerTask.class));
    }

    // Daily cron pattern starting minutesLater minutes from now and repeating every intervalHours hours
    private String buildCronExpression(int minutesLater, int intervalHours) {
        Calendar calendar = DateUtils.getCalendar();
        final Date date = new Date();
        calendar.setTime(date);
        // Adding minutes through Calendar lets the start roll over into the next hour or day.
        calendar.add(Calendar.MINUTE, minutesLater);
        StringBuilder sb = new StringBuilder();
        // Adding whole hours later leaves the minute unchanged, so one minute field serves every
        // listed hour.
        sb.append(calendar.get(Calendar.MINUTE)).append(" ");
        // Integer division gives the run count: 2 gives 12 runs, 5 gives 4 (gaps of 5, 5, 5 and 9
        // hours), and 0 throws ArithmeticException. For example, at 10:55 with 20 and 2 the start
        // is 11:15 and the pattern is "15 11,13,15,17,19,21,23,1,3,5,7,9 * * *".
        int executions = (24 / intervalHours);
        for (int i = 0; i < executions; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(calendar.get(Calendar.HOUR_OF_DAY));
            // Calendar wraps past midnight, so the hour list stays within 0 to 23.
            calendar.add(Calendar.HOUR_OF_DAY, intervalHours);
        }
        sb.append(" * * *");
        return sb.toString();
    }
}
