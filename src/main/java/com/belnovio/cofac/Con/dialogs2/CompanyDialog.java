/*
 * Adds or edits a company's alias, RFC, legal name and inactive flag. When adding on a non-remote
 * installation, it can pre-fill those fields from a backup archive. chooseBackupFile reads the
 * zip, lets the user pick one company or schema, fills the validators and stores the chosen schema
 * name. Callers read that name through getSchema, together with isBackupSelected and
 * getBackupFile. onConfirm checks the RFC format and, for a backup, that the file is readable,
 * throwing a RuntimeException to reject. The backup widgets exist only when allowBackup is true,
 * so code touching them checks that flag or for null.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.swing.validation.TextFieldLengthValidator;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.querier.Query;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class CompanyDialog extends FormDialog {

	public CompanyDialog(Window owner,boolean add) {
		super(owner);
		// Backup loading is offered only in add mode and only when CfdiReportUtils.isRemoteMethod
		// is false; editing never shows the backup row.
		allowBackup=(add && !CfdiReportUtils.isRemoteMethod());
		setTitle("Empresa");
		if(add) {
			setFormTitle("Agregar Empresa");
		} else {
			setFormTitle("Modificar Empresa");
		}
		setFormDescription("Rellene la información requerida");
	}

	@Override
	protected JComponent createContent() {
		if(allowBackup){
			backupCheckBox=GuiUtils.createCheckBox("Cargar Información desde un Respaldo");
			backupPathField=GuiUtils.createTextField();
		}
		// Length limits are 2 to 256 characters for alias and name, and 12 to 13 for the RFC.
		addValidator(aliasValidator=new TextFieldLengthValidator(2,256));
		addValidator(rfcValidator=new TextFieldLengthValidator(12,13));
		addValidator(nameValidator=new TextFieldLengthValidator(2,256));
		inactiveCheckBox=GuiUtils.createCheckBox("La empresa está inactiva");
		// When a backup may be loaded the inactive box is locked, so a new company created this
		// way stays active.
		if(allowBackup) {
			inactiveCheckBox.setEnabled(false);
		}
		// The four columns hold labels, a 150-pixel field, a 200-pixel field and the search
		// button; the RFC field sits only in the 150-pixel column.
		JPanel panel=new JPanel(new MigLayout("insets 10","[][150!][200!]0[]"));

		if(allowBackup){
			panel.add(backupCheckBox,"skip 1, span, left, wrap");
			panel.add(GuiUtils.setReadOnly(backupPathField),"span 3, growx");
			panel.add(GuiUtils.createButton(new SearchBackupAction(this)),"wrap 10");
		}
		panel.add(GuiUtils.createSimpleLabel("Alias de la Empresa"),"right");
		panel.add(aliasValidator.getComponent(),"span, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("RFC"),"right");
		panel.add(rfcValidator.getComponent(),"growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Razón Social"),"right");
		panel.add(nameValidator.getComponent(),"span, growx, wrap");
		panel.add(inactiveCheckBox,"skip 1, span, wrap 15");
		panel.add(createAcceptCancelPanel(),"span, center");
		if(allowBackup) {
			bindEnterNavigation(backupCheckBox, aliasValidator.getComponent());
		}
		bindEnterNavigation(aliasValidator.getComponent(),rfcValidator.getComponent());
		bindEnterNavigation(rfcValidator.getComponent(),nameValidator.getComponent());
		bindEnterNavigation(nameValidator.getComponent(),inactiveCheckBox);
		bindEnterNavigation(inactiveCheckBox,getAcceptButton());
		addWindowListener(new ActivationListener(this));
		// backupCheckBox is null outside backup mode, hence the check.
		if(backupCheckBox!=null) {
			backupCheckBox.addActionListener(new SelectionListener(this));
		}
		return panel;
	}

	final void focusAlias(){
		aliasValidator.getComponent().requestFocusInWindow();
	}

	final void onBackupToggled(){
		// Deselecting also clears the path and drops the schema, so a previously chosen backup is
		// no longer reported.
		if(backupCheckBox.isSelected()) {
			chooseBackupFile();
		} else {
			backupPathField.setText(null);
			schema=null;
		}
	}

	public boolean showWithCompany(EmpresaDto company){
	    buildLayout();
	    // A null company leaves every field empty and the inactive box unchecked, as used for a
	    // new company.
	    aliasValidator.setObject((company!=null)?company.getAlias():null);
	    rfcValidator.setObject((company!=null)?company.getRfc():null);
	     nameValidator.setObject((company!=null)?company.getNombre():null);
	    inactiveCheckBox.setSelected((company!=null)?company.isInactiva():false);
	    return showDialog();
	}

	public String getAlias(){
		// trimToEmpty turns a null object into "", so these getters never return null.
		return StringUtils.trimToEmpty((String)aliasValidator.getObject());
	}

	public String getRfc(){
		return StringUtils.trimToEmpty((String)rfcValidator.getObject());
	}

	public String getCompanyName(){
		return StringUtils.trimToEmpty((String)nameValidator.getObject());
	}

	public boolean isInactive(){
	    return inactiveCheckBox.isSelected();
	}

	public boolean isBackupSelected(){
		// False whenever the backup widgets were never built.
		return (backupCheckBox!=null)?backupCheckBox.isSelected():false;
	}

	public File getBackupFile(){
		return new File(backupPathField.getText());
	}

	public String getSchema(){
		// Null until a company or schema is picked from a backup.
		return schema;
	}

	@Override
	protected void onConfirm(){
		String rfc=getRfc();
		// Every RFC goes through RfcValidator on top of the 12-to-13 character length validator.
		if(!RfcValidator.isValid(rfc)) {
			throw new RuntimeException("El rfc'".concat(rfc).concat("' tiene formato inválido"));
		}
		if(allowBackup){
			if(isBackupSelected()){
				if(CfdiReportUtils.isRemoteMethod()) {
					throw new RuntimeException("Los clientes remotos de cofac no puede crear empresas apartir de un respaldo");
				}
				File file=getBackupFile();
				// Only a file that both exists and is readable passes.
				if((file.exists() && file.canRead())==false) {
					throw new RuntimeException("El archivo para la carga del respaldo no existe o "
							+ " no se puede leer");
				}
			}
		}
	}

	final void chooseBackupFile(){
		// Nothing changes when the chooser yields no file.
		File file=FileChooserHelper.chooseCfdi(this);
		if(file==null) {
			return;
		}
		// The path is shown before the archive is read, so it stays filled even if reading fails
		// below.
		backupPathField.setText(file.getAbsolutePath());
		ZipFile zipFile=null;
		try{
			zipFile=new ZipFile(file);
			Enumeration<? extends ZipEntry> entries=zipFile.entries();
			ZipEntry entry=zipFile.getEntry("empresas.txt");
			// An empresas.txt entry marks a backup that lists companies; without it, the archive
			// is scanned for schema folders.
			if(entry!=null){
				// backup with a list of companies
				File empresas=File.createTempFile("empresas",null);
				empresas.deleteOnExit();
				InputStream is=zipFile.getInputStream(entry);
				FileOutputStream os=new FileOutputStream(empresas);
				byte[] bytes=new byte[2048];
				for(int b;(b=is.read(bytes))!=-1;){
					os.write(bytes,0,b);
				}
				os.close();
				is.close();
				List<String> list=FileUtils.readLines(empresas,"UTF8");
				List<EmpresaDto> empresaList=new ArrayList<>();
				for(String s:list){
					empresaList.add(CfdiReportUtils.empresaFromString(s));
				}
				Collections.sort(empresaList,new CompanyAliasFunction(this));
				PojoColumn[] columns=new PojoColumn[]{
					new DefaultPojoColumn("alias", "Alias"),
					new DefaultPojoColumn("rfc", "RFC"),
					new DefaultPojoColumn("nombre", "Razón Social")
				};
				// No companies is an error. Exactly one fills the form without asking, and several
				// open a 600x400 table to choose from.
				if(empresaList.size()==0) {
					throw new RuntimeException("Respaldo inválido, no contiene ninguna empresa");
				}
				if(empresaList.size()==1){
					EmpresaDto e=empresaList.get(0);
					this.schema=Query.buildEmpresaSchema(e.getId());
					aliasValidator.setObject(e.getAlias());
					 rfcValidator.setObject(e.getRfc());
					nameValidator.setObject(e.getNombre());
				}else{
					FilterableTableDialog<EmpresaDto> dialog=new FilterableTableDialog<>(
					  this,
					  empresaList,
					  EmpresaDto.class,
					  columns
					);
					dialog.setTitle("Respaldo");
					dialog.setFormTitle("Empresas en el Respaldo");
					dialog.setFormDescription("Seleccione una empresa para cargar su información");
					dialog.buildLayout();
					dialog.setSize(600, 400);
					// Cancelling the table leaves the fields and the schema as they were.
					if(dialog.showWithoutData()){
						EmpresaDto e=dialog.getSelectedPojo();
						this.schema=Query.buildEmpresaSchema(e.getId());
						aliasValidator.setObject(e.getAlias());
						rfcValidator.setObject(e.getRfc());
						nameValidator.setObject(e.getNombre());
					}
				}
			}else{
				// backup with schema folders
				String regex="pg_backup/schemas/cofac_[0-9]{1,10}/$";
				Pattern pattern=Pattern.compile(regex);
				List<String> schemaList=new ArrayList<>();
				while(entries.hasMoreElements()){
					ZipEntry e=entries.nextElement();
					String zipEntryName=e.getName();
					Matcher matcher=pattern.matcher(zipEntryName);
					if(matcher.find()) {
						String schema=zipEntryName;
						schemaList.add(StringUtils.substring(schema, 18, schema.length()-1));
					}
				}
				if(schemaList.size()==0) {
					throw new RuntimeException("Archivo de respaldo inválido, no contiene información que provenga de CoFac");
				}
				ListSelectorDialog<String> listSelectorDialog=new ListSelectorDialog<String>(this,schemaList);
				listSelectorDialog.setTitle("Respaldo");
				listSelectorDialog.setFormTitle("Schemas en el Respaldo");
				listSelectorDialog.setFormDescription("Seleccione un schema para cargar su información");
				// Only a confirmed selection replaces schema; this branch does not fill the form
				// fields.
				if(listSelectorDialog.showSelector()){
					schema=listSelectorDialog.getSelected();
				}
			}
		}catch(Exception x){
			x.printStackTrace();
			// RuntimeExceptions, including the messages thrown above, are rethrown unchanged,
			// while checked ones such as an IOException from ZipFile are wrapped.
			if(x instanceof RuntimeException) {
				throw (RuntimeException)x;
			}
			throw new RuntimeException(x);
		}finally{
			// The zip is closed on every path, and a failure while closing is ignored.
			if(zipFile!=null){
				try{
					zipFile.close();
				}catch(IOException e){
					//do nothing
				}
			}
		}
	}

	//DATA
	String schema;
	boolean allowBackup;
	JCheckBox backupCheckBox;
	JTextField backupPathField;
	TextFieldLengthValidator aliasValidator;
	TextFieldLengthValidator rfcValidator;
	TextFieldLengthValidator nameValidator;
	JCheckBox inactiveCheckBox;
}
