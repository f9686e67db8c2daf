/*
 * Runs the bulk SAT download for each selected company and reports progress through the
 * SatImportPanel controller's label setters. For each company it selects the company, reads its
 * connection settings and loads the CFDIs already stored for the date range. It then authenticates
 * one SatDownloader and, for issued and/or received documents, requests metadata, polls until the
 * request is ready, downloads the packages, imports unseen XMLs and updates stored statuses that
 * changed. Errors go to the controller's emitErrors and receivedErrors lists, a company-level
 * failure marks only that company's label, and cancellation stops the whole loop. The final block
 * stops the timer and queues the Swing follow-up tasks.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cfdi.exception.PendingRequestException;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.sat.download.CfdiMetadata;
import com.belnovio.cfdi.sat.download.SatDownloader;
import com.belnovio.cfdi.sat.model.LicenseManager;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.global.support.EmpresaDescargaMasivaDtoSupport;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.helpers.ErrorFormatter;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.util.task.CancelledException;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JLabel;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

class CfdiDownloadTask implements Runnable {
	@Override
	public void run()
	{
		// The half-second pause happens before any work, and an interruption is only printed, so
		// the run continues.
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			// Both error lists are replaced at the start of every run, so the totals in the final
			// block count only this run.
			this.controller.emitErrors = new ArrayList<>();
			this.controller.receivedErrors = new ArrayList<>();
			for (EmpresaDescargaMasivaDtoSupport company : this.controller.selectedCompanies) {
				// checkNotCancelled throws CancelledException, which passes the per-company
				// handler unchanged and ends the whole run at the outer catch.
				this.controller.checkNotCancelled();
				JLabel label = (JLabel)this.listLabels.get(company.getId());
				this.controller.setLabelColor(label, this.runningColor);
				String error = null;
				try {
					// The company is selected before its settings and stored CFDIs are read. The
					// finally block releases it on every exit path, including the continue below
					// and any thrown error.
					this.controller.selectionOwner().select(company.getId());
					String connection = StringUtils.trimToNull(this.controller.satService().getSetting("__045__"));
					// A missing or blank setting, or "Ignorar", skips the company. The finally
					// block still runs with no error, so its label turns to the ok color with
					// "Terminado".
					if (connection == null || "Ignorar".equals(connection)) {
						continue;
					}
					// Any value other than "Con Fiel" becomes a company-level error shown on that
					// company's label.
					if (!"Con Fiel".equals(connection)) {
						throw new RuntimeException("La empresa no está configuarada para conexión con FIEL");
					}
					// This RFC is later compared with each imported XML's issuer or receiver RFC.
					String rfc = StringUtils.trimToNull(this.controller.satService().getSetting("__004__"));
					String fielCertificate = StringUtils.trimToNull(this.controller.satService().getSetting("__041__"));
					String fielKey = StringUtils.trimToNull(this.controller.satService().getSetting("__043__"));
					String fielPassword = StringUtils.trimToNull(this.controller.satService().getSetting("__044__"));
					this.controller.setLabelText(label, "Consultando información actual en el sistema ...");
					Map existingIssued = null;
					if (this.downloadIssued) {
						// The row maps are expected to hold an entry for every selected company id
						// whenever the matching download flag is set.
						CompanyRow row = (CompanyRow)this.issuedRows.get(company.getId());
						List<CfdiStatusDto> issued = this.controller.satService().findIssued(this.startDate, this.endDate);
						this.controller.setLabelText(row.existingCountLabel, Integer.toString(issued.size()));
						// Stored CFDIs are keyed by UUID to decide which downloaded XMLs are new
						// and which stored ones need a status update. Collectors.toMap throws
						// IllegalStateException on a repeated UUID, which fails this company.
						existingIssued = (Map)issued.stream().collect(Collectors.toMap(dto -> {
							return dto.getUuid();
						}, (dto) -> {
							return dto;
						}));
					}
					Map existingReceived = null;
					if (this.downloadReceived) {
						CompanyRow row = (CompanyRow)this.receivedRows.get(company.getId());
						List<CfdiStatusDto> received = this.controller.satService().findReceived(this.startDate, this.endDate);
						this.controller.setLabelText(row.existingCountLabel, Integer.toString(received.size()));
						existingReceived = (Map)received.stream().collect(Collectors.toMap((dto) -> {
							return dto.getUuid();
						}, (dto) -> {
							return dto;
						}));
					}
					this.controller.checkNotCancelled();
					this.controller.setLabelText(label, "Generando token de acceso a los servicios web del SAT");
					// A single authenticated downloader serves every request for this company,
					// issued and received alike.
					SatDownloader downloader = (new SatDownloader(rfc)).withCredentials(fielCertificate, fielKey, fielPassword);
					downloader.authenticate();
					if (this.downloadIssued) {
						this.controller.checkNotCancelled();
						CompanyRow row = (CompanyRow)this.issuedRows.get(company.getId());
						this.controller.setLabelText(label, "Buscando Metadatos para CFDI's Emitidos ...");
						downloader.requestIssuedMetadata(this.fromDateTime, this.toDateTime);
						// poll until the request is ready; setting the counter to 500 ends the loop
						for (int attempt = 1; attempt <= 120; ++attempt) {
							// The label shows the request id and the attempt number, for example
							// "(3)" on the third check, with about one second between checks.
							this.controller.setLabelText(label, "Solicitud (" + downloader.getRequestId() + ") de CFDI's Emitidos atendida, esperando se encuentre disponible (" + attempt + ") ...");
							try {
								this.controller.checkNotCancelled();
								downloader.checkStatus();
								attempt = 500;
							} catch (PendingRequestException e) {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e1) {
								}
							}
						}
						this.controller.checkNotCancelled();
						this.controller.setLabelText(row.metadataPackagesLabel, Integer.toString(downloader.getPackageCount()));
						// Each downloaded package reports its number and progress to the company
						// label through this callback.
						downloader.downloadPackages((packageNumber, progress) -> {
							this.controller.setLabelText(label, "Descargando Paquete(" + packageNumber + ") de Metadatos " + progress + " para CFDI's Emitidos...");
						});
						List<CfdiMetadata> metadata = downloader.getMetadata();
						// Metadata is indexed by UUID so that each imported XML can take its
						// status and cancellation date from it.
						Map metadataByUuid = (Map)metadata.stream().collect(Collectors.toMap((item) -> {
							return item.getUuid();
						}, (item) -> {
							return item;
						}));
						this.controller.checkNotCancelled();
						this.controller.setLabelText(label, "Buscando CFDI's Emitidos ...");
						downloader.requestIssuedCfdi(this.fromDateTime, this.toDateTime);
						// This uses the same polling as the metadata request: at most 120 status
						// checks, with a one-second sleep after each pending answer.
						for (int attempt = 1; attempt <= 120; ++attempt) {
							this.controller.setLabelText(label, "Solicitud (" + downloader.getRequestId() + ") de CFDI's Emitidos atendida, esperando se encuentre disponible (" + attempt + ") ...");
							try {
								this.controller.checkNotCancelled();
								downloader.checkStatus();
								attempt = 500;
							} catch (PendingRequestException e) {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e1) {
								}
							}
						}
						this.controller.checkNotCancelled();
						this.controller.setLabelText(row.cfdiPackagesLabel, Integer.toString(downloader.getPackageCount()));
						downloader.downloadPackages((packageNumber, progress) -> {
							this.controller.setLabelText(label, "Descargando Paquete(" + packageNumber + ") " + progress + " para CFDI's Emitidos...");
						});
						// cfdiPackagesReadyLabel is set only after downloadPackages returns, while
						// cfdiPackagesLabel was set from the count before the download.
						this.controller.setLabelText(row.cfdiPackagesReadyLabel, Integer.toString(downloader.getPackageCount()));
						this.controller.setLabelText(label, "Importando CFDi's Emitidos...");
						int imported = 0;
						int failed = 0;
						int updated = 0;
						// Every entry of every package zip is read whole into a byte array, and
						// those same bytes are both parsed and stored.
						for (File packageFile : downloader.getPackages()) {
							ZipFile zipFile = null;
							try {
								zipFile = new ZipFile(packageFile);
								Enumeration entries = zipFile.entries();
								while (entries.hasMoreElements()) {
									ZipEntry entry = (ZipEntry)entries.nextElement();
									InputStream input = zipFile.getInputStream(entry);
									byte[] xml = IOUtils.toByteArray(input);
									IOUtils.closeQuietly(input);
									LicenseManager cfdi;
									FacturacionIngresoDto dto;
									// Parsing, conversion and the issuer RFC check share one
									// handler. A failure in any of them adds an alias-prefixed
									// message to emitErrors, counts one failure and moves on to
									// the next entry.
									try {
										this.controller.checkNotCancelled();
										cfdi = CfdiXml.readCfdi(new ByteArrayInputStream(xml));
										dto = CfdiSatHelper.toIncomeDto(cfdi);
										if (!rfc.equals(cfdi.getEmisor().getRfc())) {
											throw new RuntimeException("El RFC [" + cfdi.getEmisor().getRfc() + "] del emisor es diferente al RFC [" + rfc + "] del contribuyente");
										}
									} catch (Exception e) {
										this.controller.emitErrors.add(company.getAlias() + ": " + ErrorFormatter.errorMessage(e));
										++failed;
										continue;
									}
									// Only UUIDs not yet stored are inserted; stored ones are
									// handled by the status pass after the packages.
									if (!existingIssued.containsKey(dto.getUuid())) {
										CfdiMetadata item = (CfdiMetadata)metadataByUuid.get(dto.getUuid());
										dto.setStatus(item.getStatus());
										if (item.getCancellationDate() != null) {
											dto.setFechaCancelacion(LocalDateUtils.fromLocalDateTime(item.getCancellationDate()));
										}
										String fileName = (item.getUuid() + ".xml");
										// The XML is stored first so that its id can be set on the
										// DTO. If saving the DTO then fails, the stored XML is
										// deleted again, and a failure to delete is only printed.
										int xmlId = this.controller.cfdiRepository().storeXml(fileName, xml);
										dto.setXmlId(xmlId);
										try {
											this.controller.cfdiRepository().saveCfdi(dto);
											++imported;
										} catch (Exception e) {
											e.printStackTrace();
											this.controller.emitErrors.add(company.getAlias() + " [" + item.getRfc() + "]" + item.getUuid() + ": " + ErrorFormatter.errorMessage(e));
											++failed;
											try {
												this.controller.cfdiRepository().deleteXml(xmlId);
											} catch (Exception e1) {
												e1.printStackTrace();
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								IOUtils.closeQuietly(zipFile);
							}
							// The counters are not reset per package. After two packages with 5
							// and 3 new CFDIs, the label reads 8.
							this.controller.setLabelText(row.importedLabel, Integer.toString(imported));
							this.controller.setLabelText(row.failedLabel, Integer.toString(failed));
						}
						this.controller.setLabelText(label, "Actualizando CFDI's Emitidos que lo requiren ...");
						// A stored CFDI is updated only when its stored status differs from the
						// metadata status. The cancellation date falls back to the current time
						// when the metadata has none.
						for (CfdiMetadata item : metadata) {
							if (existingIssued.containsKey(item.getUuid())) {
								CfdiStatusDto existing = (CfdiStatusDto)existingIssued.get(item.getUuid());
								if (!existing.getStatus().equals(item.getStatus())) {
									LocalDateTime cancellationDate = item.getCancellationDate();
									if (cancellationDate == null) {
										cancellationDate = LocalDateTime.now();
									}
									try {
										this.controller.cfdiRepository().updateIssuedStatus(existing.getId(), item.getStatus(), LocalDateUtils.fromLocalDateTime(cancellationDate));
										// A failed update only adds a message and is not counted,
										// so updatedLabel shows successful updates alone.
										++updated;
									} catch (Exception e) {
										this.controller.emitErrors.add(company.getAlias() + " [" + item.getRfc() + "]" + item.getUuid() + ": " + ErrorFormatter.errorMessage(e));
									}
								}
							}
						}
						this.controller.setLabelText(row.updatedLabel, Integer.toString(updated));
					}
					// Received CFDIs follow the same steps as issued ones, but with the received
					// requests, the receiver RFC check, expense DTOs and receivedErrors for parse
					// and save failures.
					if (this.downloadReceived) {
						this.controller.checkNotCancelled();
						CompanyRow row = (CompanyRow)this.receivedRows.get(company.getId());
						this.controller.setLabelText(label, "Buscando Metadatos para CFDI's Recibidos ...");
						downloader.requestReceivedMetadata(this.fromDateTime, this.toDateTime);
						for (int attempt = 1; attempt <= 120; ++attempt) {
							this.controller.setLabelText(label, "Solicitud (" + downloader.getRequestId() + ") de CFDI's Recibidos atendida, esperando se encuentre disponible (" + attempt + ") ...");
							try {
								this.controller.checkNotCancelled();
								downloader.checkStatus();
								attempt = 500;
							} catch (PendingRequestException e) {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e1) {
								}
							}
						}
						this.controller.checkNotCancelled();
						this.controller.setLabelText(row.metadataPackagesLabel, Integer.toString(downloader.getPackageCount()));
						downloader.downloadPackages((packageNumber, progress) -> {
							this.controller.setLabelText(label, "Descargando Paquete(" + packageNumber + ") de Metadatos " + progress + " para CFDI's Recibidos...");
						});
						List<CfdiMetadata> metadata = downloader.getMetadata();
						Map metadataByUuid = (Map)metadata.stream().collect(Collectors.toMap((item) -> {
							return item.getUuid();
						}, Function.identity()));
						this.controller.checkNotCancelled();
						this.controller.setLabelText(label, "Buscando CFDI's Recibidos ...");
						downloader.requestReceivedCfdi(this.fromDateTime, this.toDateTime);
						for (int attempt = 1; attempt <= 120; ++attempt) {
							this.controller.setLabelText(label, "Solicitud (" + downloader.getRequestId() + ") de CFDI's Recibidos atendida, esperando se encuentre disponible (" + attempt + ") ...");
							try {
								this.controller.checkNotCancelled();
								downloader.checkStatus();
								attempt = 500;
							} catch (PendingRequestException e) {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e1) {
								}
							}
						}
						this.controller.checkNotCancelled();
						this.controller.setLabelText(row.cfdiPackagesLabel, Integer.toString(downloader.getPackageCount()));
						downloader.downloadPackages((packageNumber, progress) -> {
							this.controller.setLabelText(label, "Descargando Paquete(" + packageNumber + ") " + progress + " para CFDI's Recibidos...");
						});
						this.controller.setLabelText(row.cfdiPackagesReadyLabel, Integer.toString(downloader.getPackageCount()));
						this.controller.setLabelText(label, "Importando CFDi's Recibidos...");
						int imported = 0;
						int failed = 0;
						int updated = 0;
						for (File packageFile : downloader.getPackages()) {
							ZipFile zipFile = null;
							try {
								zipFile = new ZipFile(packageFile);
								Enumeration entries = zipFile.entries();
								while (entries.hasMoreElements()) {
									ZipEntry entry = (ZipEntry)entries.nextElement();
									InputStream input = zipFile.getInputStream(entry);
									byte[] xml = IOUtils.toByteArray(input);
									IOUtils.closeQuietly(input);
									LicenseManager cfdi;
									FacturacionEgresoDto dto;
									try {
										this.controller.checkNotCancelled();
										cfdi = CfdiXml.readCfdi(new ByteArrayInputStream(xml));
										dto = CfdiSatHelper.toExpenseDto(cfdi);
										// Here the receiver's RFC, not the issuer's, must match
										// the company RFC.
										if (!rfc.equals(cfdi.getReceptor().getRfc())) {
											throw new RuntimeException("El RFC [" + cfdi.getReceptor().getRfc() + "] del receptor es diferente al RFC [" + rfc + "] del contribuyente");
										}
									} catch (Exception e) {
										this.controller.receivedErrors.add(company.getAlias() + ": " + ErrorFormatter.errorMessage(e));
										++failed;
										continue;
									}
									if (!existingReceived.containsKey(dto.getUuid())) {
										CfdiMetadata item = (CfdiMetadata)metadataByUuid.get(dto.getUuid());
										dto.setStatus(item.getStatus());
										if (item.getCancellationDate() != null) {
											dto.setFechaCancelacion(LocalDateUtils.fromLocalDateTime(item.getCancellationDate()));
										}
										String fileName = (item.getUuid() + ".xml");
										int xmlId = this.controller.cfdiRepository().storeXml(fileName, xml);
										dto.setXmlId(xmlId);
										try {
											this.controller.cfdiRepository().saveExpenseCfdi(dto);
											++imported;
										} catch (Exception e) {
											e.printStackTrace();
											this.controller.receivedErrors.add(company.getAlias() + " [" + item.getRfc() + "]" + item.getUuid() + ": " + ErrorFormatter.errorMessage(e));
											++failed;
											try {
												this.controller.cfdiRepository().deleteXml(xmlId);
											} catch (Exception e1) {
												e1.printStackTrace();
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								IOUtils.closeQuietly(zipFile);
							}
							this.controller.setLabelText(row.importedLabel, Integer.toString(imported));
							this.controller.setLabelText(row.failedLabel, Integer.toString(failed));
						}
						this.controller.setLabelText(label, "Actualizando CFDI's Recibidos que lo requiren ...");
						for (CfdiMetadata item : metadata) {
							if (existingReceived.containsKey(item.getUuid())) {
								CfdiStatusDto existing = (CfdiStatusDto)existingReceived.get(item.getUuid());
								if (!existing.getStatus().equals(item.getStatus())) {
									LocalDateTime cancellationDate = item.getCancellationDate();
									if (cancellationDate == null) {
										cancellationDate = LocalDateTime.now();
									}
									try {
										this.controller.cfdiRepository().updateReceivedStatus(existing.getId(), item.getStatus(), LocalDateUtils.fromLocalDateTime(cancellationDate));
										++updated;
									} catch (Exception e) {
										this.controller.emitErrors.add(company.getAlias() + " [" + item.getRfc() + "]" + item.getUuid() + ": " + ErrorFormatter.errorMessage(e));
									}
								}
							}
						}
						this.controller.setLabelText(row.updatedLabel, Integer.toString(updated));
					}
				} catch (CancelledException e) {
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
					error = ErrorFormatter.errorMessage(e);
				} finally {
					if (error == null) {
						this.controller.setLabelColor(label, this.okColor);
						this.controller.setLabelText(label, "Terminado");
					} else {
						this.controller.setLabelColor(label, this.errorColor);
						this.controller.setLabelText(label, error);
					}
					this.controller.selectionOwner().release();
				}
			}
		} catch (CancelledException e) {
			// Cancellation ends the run quietly. The outer finally still stops the timer and
			// queues the follow-up tasks.
			return;
		} finally {
			this.controller.elapsedTimer.stop();
			if (this.controller.emitErrors.size() <= 0 && this.controller.receivedErrors.size() <= 0) {
				this.controller.errorLabel.setCursor(Cursor.getDefaultCursor());
			} else {
				// The two sizes are added as ints before the text is appended, so 2 issued and 1
				// received errors show "3 Errores".
				this.controller.setLabelText(this.controller.errorLabel, this.controller.emitErrors.size() + this.controller.receivedErrors.size() + " Errores");
				this.controller.setLabelColor(this.controller.errorLabel, Color.red);
				this.controller.errorLabel.setCursor(Cursor.getPredefinedCursor(12));
				// ErrorsFoundTask is queued only when some error was collected.
				// DownloadFinishedTask is queued every time, and ImportStateCleanupTask only when
				// the controller holds an importState.
				SwingInvoker.invokeLater(new ErrorsFoundTask(this));
			}
			SwingInvoker.invokeLater(new DownloadFinishedTask(this));
			if (this.controller.importState != null) {
				SwingInvoker.invokeLater(new ImportStateCleanupTask(this));
			}
		}
	}
	/**
	 * The label and row maps are keyed by company id, matching the getId lookups in run. startDate
	 * and endDate bound the stored-CFDI queries, while fromDateTime and toDateTime bound the SAT
	 * requests.
	 */
	CfdiDownloadTask(SatImportPanel controller, Map listLabels, Color runningColor, boolean downloadIssued, Map issuedRows, Date startDate, Date endDate, boolean downloadReceived, Map receivedRows, LocalDateTime fromDateTime, LocalDateTime toDateTime, Color okColor, Color errorColor) {
		this.controller = controller;
		this.listLabels = listLabels;
		this.runningColor = runningColor;
		this.downloadIssued = downloadIssued;
		this.issuedRows = issuedRows;
		this.startDate = startDate;
		this.endDate = endDate;
		this.downloadReceived = downloadReceived;
		this.receivedRows = receivedRows;
		this.fromDateTime = fromDateTime;
		this.toDateTime = toDateTime;
		this.okColor = okColor;
		this.errorColor = errorColor;
	}
	final SatImportPanel controller;
	final Map listLabels;
	final Color runningColor;
	final boolean downloadIssued;
	final Map issuedRows;
	final Date startDate;
	final Date endDate;
	final boolean downloadReceived;
	final Map receivedRows;
	final LocalDateTime fromDateTime;
	final LocalDateTime toDateTime;
	final Color okColor;
	final Color errorColor;
}
