/*
 * Android screen for viewing and changing the local mxcfgcfi configuration: server IP, database
 * name, two S/N options and an entry mode chosen with three radio buttons. Pressing OK, or Done on
 * the database field, checks that IP and database are filled, then the atConfig task checks on the
 * server, through jdbcMaxLib, that the system allows this app. On success it updates or inserts
 * the local row, rebuilds MenuActivity's shared service, config cursor and flags, and closes the
 * screen. dsCFG is opened in onCreate, read again when saving, and closed in onDestroy.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.sql.ResultSet;

public class Config extends Activity {

	/**
	 * Local config cursor; its row count decides whether a save updates or inserts, so it must
	 * stay open until the task finishes.
	 */
	Cursor dsCFG = null;
	mxBD csmobile = null;
	ImageView btOk;
	EditText edNIP, edNDB;
	CheckBox cbColeta, cbConfere;
	RadioButton rbLeitor, rbManual, rbAmbos;
	Button btAtuApp;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		csmobile = new mxBD(this);

		dsCFG = csmobile.executeQuery("select * from mxcfgcfi");

		btOk = (ImageView) findViewById(R.id.btConfigOk);
		edNIP = (EditText) findViewById(R.id.edConfigNIP);
		edNDB = (EditText) findViewById(R.id.edConfigNDB);
		cbColeta = (CheckBox) findViewById(R.id.configCbColeta);
		cbConfere = (CheckBox) findViewById(R.id.configCbConfere);
		rbLeitor = (RadioButton) findViewById(R.id.configRbLeitor);
		rbManual = (RadioButton) findViewById(R.id.configRbManual);
		rbAmbos = (RadioButton) findViewById(R.id.configRbAmbos);
		btAtuApp = (Button) findViewById(R.id.configAtualizarApp);
		
		if(MenuActivity.density != 1.0){
			if(MenuActivity.density >= 2.0){
				
			}
		}
		
		edNDB.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Done on the keyboard runs the same validation and save as the OK button.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	btOk.performClick();
	                return true;
	            }
	            return false;
	        }
	    });		
		
		// With no local row, the fields keep their layout defaults.
		if (dsCFG.getCount() > 0){
			edNIP.setText(csmobile.mxGetString(dsCFG, "cfinipcfg"));
			edNDB.setText(csmobile.mxGetString(dsCFG, "cfindbcfg"));
			
			if (csmobile.mxGetString(dsCFG, "cficolcfg").equals("S")){
				cbColeta.setChecked(true);
			}else{
				cbColeta.setChecked(false);
			}
			if (csmobile.mxGetString(dsCFG, "cficnfcfg").equals("S")){
				cbConfere.setChecked(true);
			}else{
				cbConfere.setChecked(false);
			}
			
			// cfitipcfg maps L to the reader button and A to the both button; any other stored
			// value selects manual.
			if (csmobile.mxGetString(dsCFG, "cfitipcfg").equals("L")){
				rbLeitor.setChecked(true);
				rbManual.setChecked(false);
				rbAmbos.setChecked(false);
			}else if (csmobile.mxGetString(dsCFG, "cfitipcfg").equals("A")){
				rbLeitor.setChecked(false);
				rbManual.setChecked(false);
				rbAmbos.setChecked(true);
			}else{
				rbLeitor.setChecked(false);
				rbManual.setChecked(true);
				rbAmbos.setChecked(false);
			}
		}
		
		// Each of the three click listeners checks its own button and clears the other two, so
		// exactly one entry mode stays selected.
		rbLeitor.setOnClickListener(new OnClickListener() 
		   { 
	    		@Override
	    		public void onClick(View v) 
	    		{
	    			rbLeitor.setChecked(true);
	    			rbManual.setChecked(false);
	    			rbAmbos.setChecked(false);
	    		}
		   });
		
		rbManual.setOnClickListener(new OnClickListener() 
		   { 
	    		@Override
	    		public void onClick(View v) 
	    		{
	    			rbLeitor.setChecked(false);
	    			rbManual.setChecked(true);
	    			rbAmbos.setChecked(false);
	    		}
		   });
		
		rbAmbos.setOnClickListener(new OnClickListener() 
		   { 
	    		@Override
	    		public void onClick(View v) 
	    		{
	    			rbLeitor.setChecked(false);
	    			rbManual.setChecked(false);
	    			rbAmbos.setChecked(true);
	    		}
		   });		
		
		btOk.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Trimming makes a field holding only spaces count as empty.
				if ( edNIP.getText().toString().trim().equals("") ){
					new mxAlert(Config.this, "Endereço IP obrigatório.").Show();
				}else if ( edNDB.getText().toString().trim().equals("") ){
					new mxAlert(Config.this, "Banco de dados obrigatório.").Show();
				}else{
					new atConfig().execute();
				}
			}
			
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dsCFG.close();
	}
	
	/**
	 * Runs the server checks off the UI thread; doInBackground stores the result sets in fields
	 * that onPostExecute reads.
	 */
	private class atConfig extends AsyncTask<Void, Integer, Void> {
		
		ResultSet soAux = null;
		ResultSet soCFG = null;
		
		jdbcMaxLib service;
		String cNIP, cNDB;

		@Override
		protected void onPreExecute() {
			// The inputs are captured here on the UI thread so doInBackground does not touch the
			// views.
			progressDialog = MenuActivity.ShowProgress(Config.this, true);
			
			cNIP = edNIP.getText().toString().trim();
			cNDB = edNDB.getText().toString().trim();
		}

		@Override
		protected Void doInBackground(Void... values) {
			/*Verifica se o sistema esta configurado */
			service = new jdbcMaxLib();
			service.cNIP = cNIP;
			service.cDB = cNDB;
			if (!service.cNIP.replace(".", "#").split("#")[0].equals("192"))
				service.cPorta = "1988";
			
			// A null result is taken to mean the server was unreachable; otherwise the CFIUCACFG
			// row's cfivalcfg must be "S".
			soAux = service.jdbcExecQuery("select * from mxcfgcfi where cficmpcfg = 'CFIUCACFG'");
			
			//Busca configurações que podem ser utilizadas por padrao.
			soCFG = service.jdbcExecQuery("select * from mxcfgcfi where cficmpcfg in ('CFIECSCFG','CFIMDSCFG')");
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog!=null) 
				progressDialog.dismiss();
			
			String Msg = "";
			// An empty Msg means both checks passed.
			if (soAux == null)
				Msg = "Endereço IP inválido.";
			else if (!service.jdbcGetString(soAux, "cfivalcfg").trim().equals("S"))
				Msg = "Sistema não configurado para utilização deste app.";
			
			
			if (Msg.trim().equals("")){ //Se nao encontrou mensagem de errro then salva as configurações.
				String SQL = "";
					
				// The update has no WHERE clause, so it rewrites every local row; the insert sets
				// cfinoscfg and cfinoacfg to 0.
				if ( dsCFG.getCount() > 0 )
					SQL = "update mxcfgcfi set cfinipcfg = '<NIP>', cfindbcfg = '<NDB>', cficolcfg = '<col>', cficnfcfg = '<cnf>', cfitipcfg = '<TIP>'";
				else
					SQL = "insert into mxcfgcfi (cfinipcfg, cfindbcfg, cficolcfg, cficnfcfg, cfinoscfg, cfinoacfg, cfitipcfg) values ('<NIP>','<NDB>','<col>','<cnf>', 0, 0, '<TIP>')";
				
				// Single quotes are doubled to keep the SQL literal intact, so "a'b" becomes
				// "a''b".
				SQL = SQL.replace("<NIP>", edNIP.getText().toString().trim().replace("'", "''"));
				SQL = SQL.replace("<NDB>", edNDB.getText().toString().trim().replace("'", "''"));
				
				if (cbColeta.isChecked())
					SQL = SQL.replace("<col>", "S");
				else
					SQL = SQL.replace("<col>", "N");
				if (cbConfere.isChecked())
					SQL = SQL.replace("<cnf>", "S");
				else
					SQL = SQL.replace("<cnf>", "N");
				// Uses the same letters that onCreate reads back: L, A, or M for manual.
				if (rbLeitor.isChecked()) 
					SQL = SQL.replace("<TIP>", "L");
				else if (rbAmbos.isChecked())
					SQL = SQL.replace("<TIP>", "A");
				else
					SQL = SQL.replace("<TIP>", "M");
				
				csmobile.executeSQL(SQL);
				
				// Replaces the connection that the rest of the app shares, applying the same port
				// rule as the check.
				MenuActivity.service = new jdbcMaxLib();
				MenuActivity.service.cNIP = edNIP.getText().toString().trim();
				MenuActivity.service.cDB = edNDB.getText().toString().trim();
				if (!MenuActivity.service.cNIP.replace(".", "#").split("#")[0].equals("192"))
					MenuActivity.service.cPorta = "1988";
				
				// Each server row names, in CFICMPCFG, which local column gets its CFIVALCFG
				// value; rows with other names are ignored.
				if (soCFG != null){
					service.jdbcTop(soCFG);
					while ( !service.jdbcEof(soCFG) ) //Atualiza nas configurações locais quais configurações que devem ser usadas por padrao. (Servidor)
					{
						if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIECSCFG"))
							csmobile.executeSQL("update mxcfgcfi set cfiecscfg = '".concat(service.jdbcGetString(soCFG, "CFIVALCFG").trim().replace("'", "''")).concat("'"));
						if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIMDSCFG"))
							csmobile.executeSQL("update mxcfgcfi set cfimdscfg = '".concat(service.jdbcGetString(soCFG, "CFIVALCFG").trim().replace("'", "''")).concat("'"));
						
						// The loop stops either at jdbcEof or when jdbcSkip cannot advance.
						if (!service.jdbcSkip(soCFG)) //Continua para o proximo registro e caso nao tenha, ira parar o loop.
								break;
					}
				}
				
				// Reopening the cursor lets MenuActivity see the saved values: lShowCliente is
				// true only when cfiecscfg is "S", and lConfereQtde only when cfimdscfg is "Q".
				MenuActivity.dsCFG.close();
				MenuActivity.dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
				MenuActivity.lShowCliente = csmobile.mxGetString(MenuActivity.dsCFG, "cfiecscfg").trim().equals("S");
				MenuActivity.lConfereQtde = csmobile.mxGetString(MenuActivity.dsCFG, "cfimdscfg").trim().equals("Q");
				
				Config.this.finish();
			}else{
				// On failure the screen stays open for correction; on both paths the verification
				// connection is closed next.
				new mxAlert(Config.this, Msg).Show();
			}
			// Fecha a conexão da verificação, com as consultas dela.
			service.fechaConexao();
		}

		/**
		 * Set in onPreExecute and dismissed in onPostExecute only if it is not null.
		 */
		private ProgressDialog progressDialog;
	}

}
