/*
 * Collects SQL Server connection settings (server, instance, port, database, user and password).
 * When a CatalogoDao is supplied, it can also test them before acceptance. The show methods fill
 * the fields from defaults, a JSON object or a VentaConexionSupport, all going through
 * showWithValues. Callers read the trimmed results through the getters afterwards. onConfirm and
 * testConnection each reject blank fields by throwing a RuntimeException.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SqlServerConnectionDialog extends FormDialog {

	public SqlServerConnectionDialog(Window owner) {
		this(owner,null);
	}

        /**
         * A null connector hides the test button, and testConnection needs a non-null one.
         */
        public SqlServerConnectionDialog(Window owner,CatalogoDao connector) {
	    super(owner);
	    this.connector=connector;
	    setTitle("Conexión a SQL Server");
	    setFormTitle("Conexión a SQL Server");
	    setFormDescription("Indique los datos de conexión a la base de datos");
	}

	@Override
	protected JComponent createContent() {
		serverField=GuiUtils.createTextField();
		instanceField=GuiUtils.createTextField();
		portField=GuiUtils.createTextField();
		databaseField=GuiUtils.createTextField();
		userField=GuiUtils.createTextField();
		passwordField=GuiUtils.createTextField();

		// Columns are label, a 3dlu gap and a 200dlu field. Rows alternate content and 3dlu gaps,
		// with a 10dlu gap before the button row, which spans all three columns.
		FormLayout layout=new FormLayout(
			"p, 3dlu, 200dlu","p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 10dlu, p"
		);
		PanelBuilder builder=new PanelBuilder(layout);
		CellConstraints cc=new CellConstraints();
		builder.setDefaultDialogBorder();

		builder.addLabel("Servidor", cc.xy(1, 1));
		builder.add(serverField,cc.xy(3, 1));
		builder.addLabel("Instancia", cc.xy(1, 3));
		builder.add(instanceField,cc.xy(3, 3));
		builder.addLabel("Puerto", cc.xy(1, 5));
		builder.add(portField,cc.xy(3, 5));
		builder.addLabel("Base de Datos", cc.xy(1, 7));
		builder.add(databaseField,cc.xy(3, 7));
		builder.addLabel("Usuario", cc.xy(1, 9));
		builder.add(userField,cc.xy(3, 9));
		builder.addLabel("Contraseña", cc.xy(1, 11));
		builder.add(passwordField,cc.xy(3, 11));
		builder.add(createAcceptCancelPanel(),cc.xyw(1, 13, 3, "c, c"));
		return builder.getPanel();
	}

	@Override
	protected JPanel createAcceptCancelPanel() {
	    JPanel panel=super.createAcceptCancelPanel();
	    if( connector!=null){
		// Inserted at indexes 0 and 1, so the test button and a 10-pixel spacer come before the
		// inherited accept and cancel buttons.
		panel.add(GuiUtils.createButton(new TestConnectionAction(this)),0);
		panel.add(Box.createHorizontalStrut(10),1);
	    }
	    return panel;
	}

	public boolean showWithDefaults(){
		// Database and password start empty, so the user must fill them in before onConfirm
		// accepts.
		return showWithValues("localhost","SQLEXPRESS",1433,null,"sa",null);
	}

	public boolean showFromJson(JSONObject o){
		// JSONObject.getString and getInt throw if a key is missing, so the object must carry all
		// six keys.
		return showWithValues(
			o.getString("servidor"),
			o.getString("instancia"),
			o.getInt("puerto"),
			o.getString("base"),
			o.getString("usuari"),
			o.getString("clave")
		);
	}

	public boolean showFromSupport(VentaConexionSupport support){
	    return showWithValues(
		support.getServidor(),
		support.getInstancia(),
		support.getPuerto(),
		support.getBase(),
		support.getUsuario(),
		support.getClave()
	    );
	}

	public boolean showWithValues(
		String server,
		String instance,
		int port,
		String database,
		String user,
		String password
	){
		buildLayout();
		serverField.setText(server);
		instanceField.setText(instance);
		portField.setText(Integer.toString(port));
		databaseField.setText(database);
		userField.setText(user);
		passwordField.setText(password);
		// Focus starts on the database field, which the defaults leave empty.
		databaseField.requestFocus();
		return showDialog();
	}

	public String getServer(){
		return StringUtils.trimToEmpty(serverField.getText());
	}

	public String getInstance(){
		return StringUtils.trimToEmpty(instanceField.getText());
	}

	public int getPort(){
		// A blank port yields 0, and non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		if(StringUtils.trimToEmpty(portField.getText()).length()>0) {
			return Integer.parseInt(portField.getText());
		}
		return 0;
	}

	public String getDatabase(){
		return StringUtils.trimToEmpty(databaseField.getText());
	}

	public String getUser(){
		return StringUtils.trimToEmpty(userField.getText());
	}

	public String getPassword(){
		return StringUtils.trimToEmpty(passwordField.getText());
	}

	@Override
	protected void onConfirm(){
		if( getServer().length()==0) {
			throw new RuntimeException("El servidor es inválido");
		}
		if( getInstance().length()==0) {
			throw new RuntimeException("La instancia es inválida");
		}
		// Called only for that exception, so a non-numeric port is rejected while a blank one
		// passes as 0.
		getPort();
		if( getDatabase().length()==0) {
			throw new RuntimeException("La base de datos es inválida");
		}
		if( getUser().length()==0) {
			throw new RuntimeException("El usuario es inválido");
		}
		if( getPassword().length()==0) {
			throw new RuntimeException("La contraseña es inválida");
		}
	}

	final void testConnection(){
		// trimToNull on the already-trimmed getters turns blank input into null, so every field,
		// including the port, must be non-blank before a test.
		String server=StringUtils.trimToNull(getServer());
		String instance=StringUtils.trimToNull(getInstance());
		String port=StringUtils.trimToNull(portField.getText());
		String database=StringUtils.trimToNull(getDatabase());
		String user=StringUtils.trimToNull(getUser());
		String password=StringUtils.trimToNull(getPassword());
		if( server==null) {
			throw new RuntimeException("El servidor es inválido");
		}
		if( instance==null) {
			throw new RuntimeException("La instancia es inválida");
		}
		if( port==null) {
			throw new RuntimeException("El puerto es inválido");
		}
		if( database==null) {
			throw new RuntimeException("La base es inválida");
		}
		if( user==null) {
				throw new RuntimeException("El usuario es inválido");
		}
		if( password==null) {
			throw new RuntimeException("La clave es inválida");
		}
		// A null result from the connector is treated as success; any other string is shown as the
		// error message.
		String error=connector.construirCadenaCompuesta(server,instance,Integer.parseInt(port), database,user,password);
		if(error==null){
			JOptionPane.showMessageDialog(this, "Conexión exitosa", "Mensaje",JOptionPane.INFORMATION_MESSAGE);
		}else{
			JOptionPane.showMessageDialog(this, error, "Error",JOptionPane.ERROR_MESSAGE);
		}
	}

	CatalogoDao connector;
	JTextField serverField;
	JTextField instanceField;
	JTextField portField;
	JTextField databaseField;
	JTextField userField;
	JTextField passwordField;
}
