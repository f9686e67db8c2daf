/*
 * Keeps a cron4j schedule of background jobs, each tied to a TaskType, and rebuilds a job's entry
 * when a TaskListener event names its type. init schedules the initial set and starts the daemon
 * scheduler. onTask removes the entry recorded in scheduledIds and schedules a fresh one, so
 * fixed-interval times are recomputed from the current time. Several jobs depend on settings read
 * through DataAccess, and if scheduling throws, the related flag is set to false. Task beans are
 * fetched from the Spring context each time a job is scheduled.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.pdvimport.BackupSetupTask;
import com.belnovio.cofac.pdvimport.BackupTask;
import com.belnovio.cofac.services.tasks.ExportacionComprobantesTask;
import com.belnovio.cofac.pdvimport.CancellationSyncTask;
import com.belnovio.cofac.pdvimport.CfdiImportTask;
import com.belnovio.cofac.pdvimport.DatabaseMaintenanceTask;
import com.belnovio.cofac.pdvimport.LicenseCheckTask;
import com.belnovio.cofac.pdvimport.SalesImportTask;
import com.belnovio.cofac.pdvimport.UpdateTask;
import com.belnovio.cofac.facade2.TaskListener;
import com.belnovio.cofac.facade2.TaskType;
import com.belnovio.cofac.report.DataAccess;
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

public class CronScheduler extends Scheduler implements TaskListener {
	@Autowired
	private ApplicationContext context;
	/**
	 * Maps each type to the cron4j id of its current entry, so rescheduling can remove the old
	 * entry instead of adding a second one.
	 */
	Map<TaskType, String> scheduledIds = new HashMap<>();

	public CronScheduler() {
		super();
		// Daemon threads, so the scheduler alone does not keep the JVM running.
		setDaemon(true);
	}

	@PostConstruct
	public void init() {
		// Backup validation and cancellation requests are not scheduled here; they start only
		// through onTask.
		scheduleLicenseExpiry();
		scheduleBackup();
		scheduleSatImport();
		scheduleExport();
		scheduleSalesImport();
		scheduleUpdates();
		scheduleCfdiNotifier();
		if (!isStarted())
			start();
	}

	@PreDestroy
	public void destroy() {
		if (isStarted())
			stop();
	}

	@Override
	public void onTask(final TaskType taskType) {
		// The old entry is removed even for types the switch ignores, so such an event only
		// cancels that entry.
		if (scheduledIds.containsKey(taskType))
			deschedule(scheduledIds.remove(taskType));
		switch (taskType) {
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
			scheduleExport();
			break;
		case IMPORTACION_VENTAS_OTRO_PDV:
			scheduleSalesImport();
			break;
		case SOLICITUDES_CANCELACION:
			scheduleCancelRequests();
			break;
		case ACTUALIZACION:
			scheduleUpdates();
			break;
		case CFDI_NOTIFIER:
			scheduleCfdiNotifier();
			break;
		default:
			break;
		}
	}

	private void scheduleLicenseExpiry() {
		final String id = schedule(buildCronExpression(20, 2), (Task) context.getBean(LicenseCheckTask.class));
		scheduledIds.put(TaskType.VENCIMIENTO_LICENCIA, id);
	}

	private void scheduleBackup() {
		try {
			// Scheduled only when this setting exists; the cron expression comes from another
			// setting, and if cron4j rejects it, the enabling flag is switched off.
			if (!context.getBean(DataAccess.class).existsByName("__1100__"))
				return;
			final String id = schedule(
					context.getBean(DataAccess.class).findNameToken("__1102__"), (Task) context.getBean(BackupTask.class));
			scheduledIds.put(TaskType.RESPALDO, id);
		} catch (final Exception e) {
			e.printStackTrace();
			context.getBean(DataAccess.class).setFlag("__1100__", false);
		}
	}

	private void scheduleBackupValidation() {
		try {
			// The test is reversed here: the setting's presence skips scheduling.
			if (context.getBean(DataAccess.class).existsByName("__1103__"))
				return;
			final String id = schedule(buildCronExpression(5, 24), (Task) context.getBean(BackupSetupTask.class));
			scheduledIds.put(TaskType.RESPALDO_VALIDACION, id);
		} catch (final Exception e) {
			e.printStackTrace();
			context.getBean(DataAccess.class).setFlag("__1103__", false);
		}
	}

	private void scheduleSatImport() {
		try {
			if (!context.getBean(DataAccess.class).existsByName("__1105__"))
				return;
			final String id = schedule(
					context.getBean(DataAccess.class).findNameToken("__1108__"), (Task) context.getBean(CfdiImportTask.class));
			scheduledIds.put(TaskType.IMPORTACION_SAT, id);
		} catch (final Exception e) {
			e.printStackTrace();
			context.getBean(DataAccess.class).setFlag("__1105__", false);
		}
	}

	private void scheduleExport() {
		try {
			if (!context.getBean(DataAccess.class).existsByName("__1110__"))
				return;
			final String id = schedule(
					context.getBean(DataAccess.class).findNameToken("__1114__"), (Task) context.getBean(ExportacionComprobantesTask.class));
			scheduledIds.put(TaskType.EXPORTACION_COMPROBANTES, id);
		} catch (final Exception e) {
			e.printStackTrace();
			context.getBean(DataAccess.class).setFlag("__1110__", false);
		}
	}

	private void scheduleSalesImport() {
		try {
			if (!context.getBean(DataAccess.class).existsByName("__1120__"))
				return;
			final String id = schedule(
					context.getBean(DataAccess.class).findNameToken("__1121__"), (Task) context.getBean(SalesImportTask.class));
			scheduledIds.put(TaskType.IMPORTACION_VENTAS_OTRO_PDV, id);
		} catch (final Exception e) {
			e.printStackTrace();
			context.getBean(DataAccess.class).setFlag("__1120__", false);
		}
	}

	private void scheduleCancelRequests() {
		final String id = schedule(buildCronExpression(20, 4), (Task) context.getBean(CancellationSyncTask.class));
		scheduledIds.put(TaskType.SOLICITUDES_CANCELACION, id);
	}

	private void scheduleUpdates() {
		try {
			// The test is reversed here as well: the setting's presence skips scheduling.
			if (context.getBean(DataAccess.class).existsByName("__1005__"))
				return;
			final String id = schedule(buildCronExpression(10, 5), (Task) context.getBean(UpdateTask.class));
			scheduledIds.put(TaskType.ACTUALIZACION, id);
		} catch (final Exception e) {
			e.printStackTrace();
			context.getBean(DataAccess.class).setFlag("__1005__", false);
		}
	}
	private void scheduleCfdiNotifier() {
		// Builds minute, hour and day of month five minutes ahead, with any month and weekday. For
		// example, 13:58 on the 7th gives "3 14 7 * *", which fires then and again at that day and
		// time in later months.
		final LocalDateTime cron = LocalDateTime.now().plusMinutes(5);
		final StringBuilder buffer = new StringBuilder();
		buffer.append(cron.getMinute()).append(" ");
		buffer.append(cron.getHour()).append(" ");
		buffer.append(cron.getDayOfMonth()).append(" * *");
		final String id = schedule(buffer.toString(), (Task) context.getBean(DatabaseMaintenanceTask.class));
		scheduledIds.put(TaskType.CFDI_NOTIFIER, id);
	}

	@Override
	public void onDone() {
		// Runs DatabaseMaintenanceTask at once, outside its cron entry.
		launch((Task) context.getBean(DatabaseMaintenanceTask.class));
	}

	// minuto actual + startMin, repetido cada everyHours horas durante el dia
	private String buildCronExpression(final int startMin, final int everyHours) {
		// For example, at 13:45 with startMin 20 and everyHours 4, the start is 14:05 and times is
		// 6, giving "5 14,18,22,2,6,10 * * *". Calendar rolls past midnight, so the hours wrap.
		// everyHours 24 gives one hour, and 5 gives 24/5 = 4 hours.
		final Calendar calendar = DateUtils.getCalendar();
		calendar.setTime(new Date());
		calendar.add(Calendar.MINUTE, startMin);
		final StringBuilder buffer = new StringBuilder();
		buffer.append(calendar.get(Calendar.MINUTE)).append(" ");
		int times = 24 / everyHours;
		for (int i = 0; i < times; i++) {
			if (i > 0)
				buffer.append(",");
			buffer.append(calendar.get(Calendar.HOUR_OF_DAY));
			calendar.add(Calendar.HOUR_OF_DAY, everyHours);
		}
		buffer.append(" * * *");
		return buffer.toString();
	}

}
