/*
 * Runs the item screen of a picking and checking flow. Per-item rows live in a local database
 * reached through MenuActivity.csmobile, which returns Android cursors, and quantities are
 * mirrored to a remote database through MenuActivity.service. onCreate wires the quantity field
 * and buttons and starts carregaVolume to show the order's volume count. Separar, reached from
 * sepVerificaStatusEntrega after cancelled deliveries are checked, resolves a scanned barcode and
 * hands the quantity to GravaSeparacao, while the OK button runs GravaCnf to record the typed
 * checked amount. Label texts and the o-prefixed fields are the state these steps share, so labels
 * are parsed back into numbers.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.ResultSet;

public class SeparaItem_volumes_Activity extends Activity {

	EditText edCodeBar,  edSEP;
	CheckBox cbInd;
	ImageView btOK;
	Button btAdd, btSub;
	DrawerLayout mDrawerLayout;
	TextView lbPRO,lbDES,lbQTD,lbSEP,lbInd;
	/**
	 * oPRO, oDES and oEMB hold the product, description and packaging of the item last resolved by
	 * Separar, and later updates key their SQL on these three values. cCodPed is the order code
	 * from the intent with "Reserva" stripped. cNumLote is the batch code taken from
	 * ListaOS.cItemSel when the screen opens.
	 */
	String cCodigoBarra, oPRO,oDES,oEMB,oQTD,oSEP,cNumLote,cCodPed;
	String cImg = "",cSqlImg="";
	/**
	 * Set once the cancelled-delivery alert has been shown, so sepVerificaStatusEntrega warns only
	 * once per screen.
	 */
	boolean lMsgCance;
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.separaitem_volumes);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		lMsgCance = false;
		// The launching intent must carry extras with a "CODPED" string; carregaVolume later
		// queries the server by this trimmed value.
		cCodPed = getIntent().getExtras().getString("CODPED").replace("Reserva", "").trim();
		((LinearLayout)findViewById(R.id.frmColetaItem)).setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
		lbQTD = (TextView)findViewById(R.id.separaitemQTD);
		lbSEP = (TextView)findViewById(R.id.separaitemQTS);
		edSEP = (EditText)findViewById(R.id.separaitemSEP);
		btOK  = (ImageView)findViewById(R.id.separaitemOK);
		btAdd = (Button)findViewById(R.id.separaitemAdd);
		btSub = (Button)findViewById(R.id.separaitemSub);		
		cNumLote = ListaOS.cItemSel;
		((TextView)findViewById(R.id.separaItemUSU)).setText("Olá " + MenuActivity.cNomRep);		

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.burger_menu, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		ImageView btMenu = (ImageView)findViewById(R.id.separaItemMenu);
		MenuActivity.setNomeSistema(this);
		btMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
		edSEP.requestFocus();

		// Pressing Done on the soft keyboard is routed through the OK button, so both paths share
		// the same checks.
		edSEP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					btOK.performClick();
					return true;
				}
				return false;
			}
		});
		btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sem produto lido (oPRO) não há o que conferir.
				if (edSEP.getText().toString().trim().equals("") || oPRO == null) return;

				// In mode "M", the typed amount plus the already checked amount (read from the
				// "Conferido :" second line of lbSEP) may not exceed the separated figure parsed
				// from the same label. For example, 3 typed plus 5 checked against 7 separated is
				// refused with an error sound.
				if(MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M") &&
						(Integer.valueOf(edSEP.getText().toString()) + Integer.valueOf(lbSEP.getText().toString().split("\n")[1].replace("Conferido :", "").trim()) > Integer.valueOf(lbSEP.getText().toString().replace("Separado:", "").trim()))){
					new mxAlert(SeparaItem_volumes_Activity.this, "Quantidade acima do sepadado.").Show();
					MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
					return;
				}
				// Every other case saves the check in the background.
				new GravaCnf().execute();
			}
		});
		// Steps the typed quantity up by one; an empty field is left alone.
		btAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (edSEP.getText().toString().trim().equals("")) return;
				edSEP.setText(String.valueOf(Integer.valueOf(edSEP.getText().toString()) + 1));
			}
		});
		btSub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Decrements only while the value is above zero, so this button never drives the
				// field negative.
				if(!edSEP.getText().toString().trim().equals("") && Integer.valueOf(edSEP.getText().toString()) > 0){
					edSEP.setText(String.valueOf(Integer.valueOf(edSEP.getText().toString()) - 1));
				}
			}
		});
		edSEP.selectAll();
		// Loads the volume count independently of the scan flow.
		new carregaVolume().execute();
	}

	/**
	 * Reads the number of volumes of the order from the server and shows it in lbQTD.
	 */
	public class carregaVolume extends AsyncTask<Void,Integer,Void>{
		ProgressDialog progressDialog;
		ResultSet dsVOL;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = MenuActivity.ShowProgress(SeparaItem_volumes_Activity.this, false);
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Rows whose status is 'Cance' are excluded. cCodPed is concatenated unquoted, so it
			// must be numeric text.
			dsVOL = MenuActivity.service.jdbcExecQuery("select cfiqtdpet from mxpetcfi where cfistapet <> 'Cance' and cfipedpet = " + cCodPed);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null)progressDialog.dismiss();

			// When no row comes back the label shows zero. Separar later overwrites lbQTD with the
			// "Quantidade:" form, which GravaSeparacao parses.
			if(MenuActivity.service.jdbcIsEmpty(dsVOL)) lbQTD.setText("Volumes: 0");
			else lbQTD.setText("Volumes: " + MenuActivity.service.jdbcGetString(dsVOL,"cfiqtdpet"));
		}
	}

	/**
	 * Resolves a scanned barcode against the unit, box and pack barcode columns of the local rows.
	 * It works out how many units one scan stands for, picks the pending row group to charge and
	 * starts GravaSeparacao. Each path that doesn't return early ends by clearing the barcode
	 * field for the next scan.
	 */
	public void Separar(String codBar){
		String cSQL = "select * from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'";
		cSQL = cSQL.replace("<bar>",codBar);
		Cursor dsSQL = MenuActivity.csmobile.executeQuery(cSQL);
		if(dsSQL.getCount() <= 0){
			edCodeBar.setText("");
			return;
		}
		// A unit barcode counts as 1. A cfibafsep match takes cfipctsep units and a cfibpcsep
		// match takes cfiqpcsep units, the latter winning when the same code sits in both columns.
		int qtdSep = 1;
		if(codBar.equals(MenuActivity.csmobile.mxGetString(dsSQL, "cfibafsep"))) qtdSep = MenuActivity.csmobile.mxGetInteger(dsSQL, "cfipctsep");
		if(codBar.equals(MenuActivity.csmobile.mxGetString(dsSQL, "cfibpcsep"))){
			qtdSep = MenuActivity.csmobile.mxGetInteger(dsSQL, "cfiqpcsep");
		}
		// Only rows with cfiqtssep below cfiqtdsep still need picking. Limit 1 takes one of them
		// just to learn the item's product, description and packaging.
		cSQL = "select cfiprosep,cfidessep,cfiembsep from mxsepcfi where cfiqtssep < cfiqtdsep and (cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>')";
		cSQL = cSQL.replace("<bar>", codBar) + " limit 1";
		Cursor dsPend = MenuActivity.csmobile.executeQuery(cSQL);
		// With nothing pending, the labels show totals over all matching rows and the user is told
		// the item is fully separated; nothing is written.
		if(dsPend.getCount() <= 0){
			cSQL = "select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'";
			cSQL = cSQL.replace("<bar>", codBar);
			Cursor dsItem = MenuActivity.csmobile.executeQuery(cSQL);
			oPRO = MenuActivity.csmobile.mxGetString(dsSQL, "cfiprosep");
			oDES = MenuActivity.csmobile.mxGetString(dsSQL, "cfidessep");
			oEMB = MenuActivity.csmobile.mxGetString(dsSQL, "cfiembsep");
			oQTD = MenuActivity.csmobile.mxGetString(dsItem, "total");
			oSEP = MenuActivity.csmobile.mxGetString(dsItem, "separado");
			lbDES.setText(oDES + " - " + oEMB);				
			lbPRO.setText(oPRO);
			lbQTD.setText("Quantidade: " + oQTD);
			lbSEP.setText("Separado: " + oSEP);
			new mxAlert(SeparaItem_volumes_Activity.this, "Este item já foi separado na sua totalidade.").Show();
			MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
		}else{
			String cPro = MenuActivity.csmobile.mxGetString(dsPend, "cfiprosep");
			String cDes = MenuActivity.csmobile.mxGetString(dsPend, "cfidessep");
			String cEmb = MenuActivity.csmobile.mxGetString(dsPend, "cfiembsep");
			// Rows with a blank cficorsep are tried first, and dsTot sums what those rows still
			// lack.
			cSQL = "select * from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
			cSQL = cSQL.replace("<pro>", cPro).replace("<des>", cDes).replace("<emb>", cEmb);
			Cursor dsItem = MenuActivity.csmobile.executeQuery(cSQL);
			cSQL = "select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
			cSQL = cSQL.replace("<pro>", cPro).replace("<des>", cDes).replace("<emb>", cEmb);
			Cursor dsTot = MenuActivity.csmobile.executeQuery(cSQL);
			// Only when no blank-cficorsep row is pending are the rows with a non-blank cficorsep
			// used instead.
			if(dsItem.getCount() <= 0){
				cSQL = "select * from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
				cSQL = cSQL.replace("<pro>", cPro).replace("<des>", cDes).replace("<emb>", cEmb);
				dsItem = MenuActivity.csmobile.executeQuery(cSQL);
				cSQL = "select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
				cSQL = cSQL.replace("<pro>", cPro).replace("<des>", cDes).replace("<emb>", cEmb);
				dsTot = MenuActivity.csmobile.executeQuery(cSQL);
			}
			if(dsItem.getCount() > 0){
				dsItem.moveToFirst();
				dsTot.moveToFirst();
				oPRO = MenuActivity.csmobile.mxGetString(dsItem, "cfiprosep");
				oDES = MenuActivity.csmobile.mxGetString(dsItem, "cfidessep");
				oEMB = MenuActivity.csmobile.mxGetString(dsItem, "cfiembsep");
				// Totals for the whole item, cancelled quantity included, decide whether this scan
				// still fits.
				cSQL = "select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado, sum(cficansep) as cancelado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
				cSQL = cSQL.replace("<pro>", cPro).replace("<des>", oDES).replace("<emb>", oEMB);
				Cursor dsCnf = MenuActivity.csmobile.executeQuery(cSQL);

				// The quantity shown is total minus cancelled.
				oQTD = String.valueOf(MenuActivity.csmobile.mxGetInteger(dsCnf, "total") - MenuActivity.csmobile.mxGetInteger(dsCnf, "cancelado"));
				oSEP = String.valueOf(qtdSep);
				// A pack or box scan is refused when it covers more units than remain. With total
				// 10, cancelled 2 and separated 5, only 3 remain, so a box barcode worth 6 shows
				// the open-the-package alert and nothing is written.
				if(MenuActivity.csmobile.mxGetInteger(dsCnf, "total") - MenuActivity.csmobile.mxGetInteger(dsCnf, "cancelado") - MenuActivity.csmobile.mxGetInteger(dsCnf, "separado") < qtdSep){
					edCodeBar.setText("");
					new mxAlert(SeparaItem_volumes_Activity.this, "É necessário abrir a embalagem para trabalhar por unidade. [" + MenuActivity.csmobile.mxGetString(dsItem, "cfidessep") + "]").Show();
					MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
					return;
				}
				// The label is written and then read back, so nTotSep starts from the stored
				// separated sum. Adding qtdSep shows the amount after this scan: 5 separated plus
				// a unit scan displays 6.
				lbSEP.setText("Separado: " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsCnf, "separado")));
				int nTotSep = Integer.valueOf(lbSEP.getText().toString().replace("Separado:","").trim());
				nTotSep += qtdSep;				
				lbDES.setText(oDES + " - " + oEMB);
				lbPRO.setText(oPRO);
				lbQTD.setText("Quantidade: " + oQTD);
				lbSEP.setText("Separado: " + String.valueOf(nTotSep));


				// Fields are set before execute because the task reads them in doInBackground. The
				// write distributes nQts, the scanned unit count.
				GravaSeparacao gravaSeparacao = new GravaSeparacao();
				gravaSeparacao.cPed = MenuActivity.csmobile.mxGetString(dsSQL, "cfipedsep");
				gravaSeparacao.cPro = oPRO;
				gravaSeparacao.cDes = oDES;
				gravaSeparacao.cEmb = oEMB;
				gravaSeparacao.nQtd = Integer.valueOf(oQTD);
				gravaSeparacao.nQts = qtdSep;
				gravaSeparacao.execute();

			}else{
				// When neither group has pending rows, the labels show the item's overall totals
				// and the user is told it is already fully collected.
				cSQL = "select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
				cSQL = cSQL.replace("<pro>", cPro).replace("<des>", cDes).replace("<emb>", cEmb);
				dsTot = MenuActivity.csmobile.executeQuery(cSQL);
				oPRO = MenuActivity.csmobile.mxGetString(dsSQL, "cfiprosep");
				oDES = MenuActivity.csmobile.mxGetString(dsSQL, "cfidessep");
				oEMB = MenuActivity.csmobile.mxGetString(dsSQL, "cfiembsep");
				oQTD = MenuActivity.csmobile.mxGetString(dsTot, "total");
				oSEP = MenuActivity.csmobile.mxGetString(dsTot, "separado");
				lbDES.setText(oDES + " - " + oEMB);				
				lbPRO.setText(oPRO);
				lbQTD.setText("Quantidade: " + oQTD);
				lbSEP.setText("Separado: " + oSEP);
				new mxAlert(SeparaItem_volumes_Activity.this, "Este item já foi coletado na sua totalidade.").Show();
				MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
			}
		}
		// Clears the barcode field for the next scan after each path that doesn't return early.
		edCodeBar.setText("");
	}

	private String ProcuraTintometrico(String codigo){
		return "";
	}

	/**
	 * Runs the GravaSeparacao write off the UI thread and afterwards decides whether the screen
	 * closes. cInd defaults to "N" and is stored as the flag on each row of the item.
	 */
	public class GravaSeparacao extends AsyncTask<Void, Integer, Void> {
		ProgressDialog progressDialog;
		String cErro = "";
		public String cPed, cPro,cDes,cEmb,cInd = "N";
		public int nQtd,nQts;

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(SeparaItem_volumes_Activity.this, false);
		}		
		@Override
		protected Void doInBackground(Void... args0) {
			cErro = GravaSeparacao(cPro,cDes,cEmb,nQts,cInd);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null)progressDialog.dismiss();
			// Any result other than the literal "<OK>" is error text from the write; it is shown
			// as is and the screen stays open.
			if(!cErro.equals("<OK>")){
				new mxAlert(SeparaItem_volumes_Activity.this, cErro).Show();
				return;
			}
			// In mode "M" the screen always closes. The confirm sound plays only when separated
			// plus typed equals the quantity label.
			if(MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")) {
				Integer nCnf = Integer.valueOf(lbSEP.getText().toString().replace("Separado:","").trim()) + Integer.valueOf(edSEP.getText().toString());
				if(lbQTD.getText().toString().replace("Quantidade:", "").trim().equals(String.valueOf(nCnf))) MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.confirm);
				SeparaItem_volumes_Activity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				SeparaItem_volumes_Activity.this.finish();
			}else{
				// Otherwise the screen closes only once the separated label reaches the quantity
				// label, such as "Separado: 12" against "Quantidade: 12", or when cInd is "S".
				// Below that, it stays open for the next scan.
				Integer nCnf = Integer.valueOf(lbSEP.getText().toString().replace("Separado:", "").trim());
				if(lbQTD.getText().toString().replace("Quantidade:", "").trim().equals(String.valueOf(nCnf)) || (cInd != null && cInd.equals("S"))){
					MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.confirm);
					SeparaItem_volumes_Activity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					SeparaItem_volumes_Activity.this.finish();
                }
			}
		}
	}

	/**
	 * Records the checked quantity for the current item on the server and then locally, and closes
	 * the screen on success.
	 */
	public class GravaCnf extends AsyncTask<Void, Integer, Void> {
		ProgressDialog progressDialog ;
		String cCnf="",cPro= "",cDes= "",cEmb = "",cErro="";		

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(SeparaItem_volumes_Activity.this, false);
			// The field and item values are copied here on the UI thread because doInBackground
			// runs on a worker thread. This also fixes the item against later changes to the
			// o-prefixed fields.
			cCnf = edSEP.getText().toString();
			cPro = oPRO;
			cDes = oDES;
			cEmb = oEMB;

		}		
		@Override
		protected Void doInBackground(Void... args0) {
			String cSql = "",cPet="";
			Cursor dsPed;
			// Looks up the delivery code of the order held in Consulta_Pedido.cCodPed; it fills
			// the <pet> placeholder below.
			dsPed = MenuActivity.csmobile.executeQuery("select cfipetsep from mxcnfcfi where cfipedsep = " + Consulta_Pedido.cCodPed + " limit 1");
			String cBat  = ListaOS.cItemSel.trim();
			cPet =MenuActivity.csmobile.mxGetString(dsPed, "cfipetsep");
			dsPed.close();
			// Mode "M" adds the typed amount to the server's checked quantity, while other modes
			// mark the whole planned quantity as checked. Both stamp the batch with the current
			// date, time and status 'E'.
			if(MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")){
				cSql = "begin transaction;" +
						"update mxbsecfi set cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cBat +";" +
						"update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtcipe + <cnf> where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
				cSql = cSql.replace("<cnf>",cCnf);
			}else {
				cSql = "begin transaction;" +
						"update mxbsecfi set cfiqtcbse = cfiqtpbse, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cBat +";" +
						"update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtdipe where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
			}
			cSql = cSql.replace("<pet>",cPet).replace("<pro>",cPro).replace("<des>",cDes).replace("<emb>",cEmb);
			// Both statements run on a connection left open, so the rollback or commit below
			// applies to the same transaction.
			cErro = MenuActivity.service.jdbcExecSqlAndNotCloseConn(cSql);
			// On failure the transaction is rolled back and the local tables are not touched;
			// cErro keeps the error for onPostExecute.
			if(!cErro.equals("<OK>")) {
				MenuActivity.service.jdbcExecSQL("rollback");
				return null;
			}else{
				cErro = MenuActivity.service.jdbcExecSQL("commit");
			}
			// The local records follow only after the commit. Mode "M" adds the amount, and other
			// modes copy the separated quantity into the checked one.
			if(MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")){
				cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cficnfsep + <cnf> where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
			}else{
				cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cfiqtssep where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
			}
			cSql = cSql.replace("<ped>",Consulta_Pedido.cCodPed).replace("<pro>",cPro).replace("<des>",cDes).replace("<emb>",cEmb).replace("<cnf>",cCnf);
			MenuActivity.csmobile.executeSQL(cSql);
			if(MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")){
				cSql = "update mxipecfi set cfiqtcipe = cfiqtcipe + <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
			}else{
				cSql = "update mxipecfi set cfiqtcipe = <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
			}
			cSql = cSql.replace("<pro>",cPro).replace("<des>",cDes).replace("<emb>",cEmb).replace("<cnf>",cCnf);
			MenuActivity.csmobile.executeSQL(cSql);
			// The batch's checked total on the server is rebuilt from the sum of cficnfsep over
			// every local mxcnfcfi row. That call's result does not change cErro, which still
			// holds the commit result.
			cSql = "select sum(cficnfsep) as cnf from mxcnfcfi";
			Cursor dsCnf = MenuActivity.csmobile.executeQuery(cSql);
			String cQuery = "update mxbsecfi set cfiqtcbse = <cnf> where cficodbse = " + cBat;
			String cnf = MenuActivity.csmobile.mxGetString(dsCnf, "cnf");
			dsCnf.close();
			cQuery = cQuery.replace("<cnf>", cnf);
			MenuActivity.service.jdbcExecSQL(cQuery);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null)progressDialog.dismiss();
			if(!cErro.equals("<OK>")){
				new mxAlert(SeparaItem_volumes_Activity.this, cErro).Show();
				return;
			}
			// Confirma_Os_Coleta.lAlt is set only on success, before the screen closes.
			Confirma_Os_Coleta.lAlt = true;
			SeparaItem_volumes_Activity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			SeparaItem_volumes_Activity.this.finish();
		}
	}

	// Spreads the quantity over the pending rows of the item and sends the updates to the server
	private String GravaSeparacao(String cPro,String cDes, String cEmb, int nQtd, String cInd){
		// Every local row of the item gets the flag cInd, exibir = 1 and today's date before any
		// quantity is split. This happens even when nQtd is negative and the method returns at
		// once.
		String cSQL = "update mxsepcfi set cfiindsep = '" + cInd + "', exibir = 1, cfidatsep = date('now') where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
		cSQL = cSQL.replace("<pro>",cPro).replace("<des>",cDes).replace("<emb>",cEmb);
		MenuActivity.csmobile.executeSQL(cSQL);
		if(nQtd < 0) return "<OK>";
		// Rows with a non-null cficansep are skipped, so rows touched by a cancellation take no
		// more quantity here.
		Cursor dsQtd = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cficansep is null and  cfiprosep = '" + cPro + "' and cfidessep = '" + cDes + "' and cfiembsep = '" + cEmb + "'");
		dsQtd.moveToFirst();
		String cSqlIpe = "";
		String cSqlSep = "";
		// Each row takes what it still lacks. With pending amounts 2 and 5 and nQtd 4, the first
		// row gets 2, nQtd drops to 2, the second row gets 2 and the loop stops. Quantity beyond
		// the sum of all pending amounts is not written.
		do{
			int nTem = MenuActivity.csmobile.mxGetInteger(dsQtd, "cfiqtdsep") - MenuActivity.csmobile.mxGetInteger(dsQtd, "cfiqtssep");
			if(nTem > 0){
				if(nTem >= nQtd){
					// The server rows of mxipecfi are addressed by the local row's sr_recno, so
					// local and server rows must share those values. The batch row is addressed by
					// cfinoscfg from the configuration.
					cSqlIpe += "update mxipecfi set cfiqtdipe = cfiqtdipe + " + String.valueOf(nQtd) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsQtd, "sr_recno")) + ";";
					cSqlIpe += "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQtd) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
					cSqlSep += "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nQtd) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsQtd, "sr_recno")) + ";";
					break;
				}else{
					nQtd = nQtd - nTem;
					cSqlIpe += "update mxipecfi set cfiqtdipe = cfiqtdipe + " + String.valueOf(nTem) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsQtd, "sr_recno")) + ";";
					cSqlIpe += "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nTem) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
					cSqlSep += "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nTem) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsQtd, "sr_recno")) + ";";
				}
			}
		}while(dsQtd.moveToNext());
		// Server statements run first as one batch. The local cfiqtssep increments run one by one
		// only if the server answered "<OK>", so a server error leaves the local rows unchanged
		// and its text is returned.
		if(!cSqlIpe.trim().equals("")) {
			String cAux = MenuActivity.service.jdbcExecSQL(cSqlIpe);
			if(cAux.equals("<OK>")){
				for(int nX = 0; nX <= cSqlSep.split(";").length-1;nX++){
					MenuActivity.csmobile.executeSQL(cSqlSep.split(";")[nX]);
				}
			}
			return cAux;
		}
		return "<OK>";
	}

	/**
	 * Checks the server for cancelled deliveries touching the local rows before a scan is
	 * processed. Callers set cContext and the scanned code in edCodeBar, and pass an Integer as
	 * the first execute argument.
	 */
	public class sepVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {
		public Context cContext;
		ProgressDialog progressDialog;
		ResultSet dsCance;
		public String codbar = "",cCodPed="";
		boolean lRet;
		public View view;
		int nCodBse;

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(cContext, false);
		}

		@Override
		protected Void doInBackground(Object... args0) {
			// The first argument must be an Integer, otherwise this cast throws.
			nCodBse = (Integer) args0[0];
			Cursor dsPets = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
			dsPets.moveToFirst();
			String cPets = "";
			for(int nx = 0;nx <= dsPets.getCount()-1;nx++){
				cPets += MenuActivity.csmobile.mxGetString(dsPets, "cfipetsep") + ",";
				dsPets.moveToNext();
			}
			// The trailing "0" keeps the IN list valid: codes 12 and 15 become "12,15,0", and no
			// local rows give just "0".
			cPets = cPets + "0";
			dsCance = MenuActivity.service.jdbcExecQuery("select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in (" + cPets + "))");
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			double nQtdCance = 0;
			if(progressDialog != null)progressDialog.dismiss();
			// For each cancelled delivery line, its planned quantity is added to nQtdCance and
			// stored as cficansep on the local rows of that product and delivery.
			if(!MenuActivity.service.jdbcIsEmpty(dsCance)){
				MenuActivity.service.jdbcTop(dsCance);
				do{
					if(MenuActivity.service.jdbcEof(dsCance)) break;
					nQtdCance += Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
					MenuActivity.csmobile.executeSQL("update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>",MenuActivity.service.jdbcGetString(dsCance, "cfiproipe")) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));
				}while(MenuActivity.service.jdbcSkip(dsCance));
			}
			boolean lSepara = true;
			// Scanning stays allowed only if the item's unpicked quantity exceeds its cancelled
			// quantity. With qtd 10, sep 4 and can 6, 6 is not above 6, so the scan is blocked.
			if(nQtdCance > 0){
				String cPro = lbPRO.getText().toString();
				Cursor dsSep 	= MenuActivity.csmobile.executeQuery("select sum(cficansep) as can, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as sep from mxsepcfi where cfiprosep = '<pro>'".replace("<pro>",cPro));
				int nTemCance = MenuActivity.csmobile.mxGetInteger(dsSep, "qtd") - MenuActivity.csmobile.mxGetInteger(dsSep, "sep");
				lSepara = nTemCance > MenuActivity.csmobile.mxGetInteger(dsSep, "can");
			}
			// The cancel alert appears once per screen through lMsgCance, whether or not the scan
			// goes on to Separar.
			if(lSepara){
				if(nQtdCance > 0){
					if(!lMsgCance){
						new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
						MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
						lMsgCance = true;
					}
				}
				Separar(edCodeBar.getText().toString());
			}else{
				if(!lMsgCance){
					new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
					MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
					lMsgCance = true;
				}
			}
		}
	}

	/**
	 * Undoes the separation of the current item (oPRO, oDES, oEMB) in batch cNumLote, on the
	 * server and locally.
	 */
	public class limpaSeparacao extends AsyncTask<Object, Integer, Void> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(Object... args0) {
			// The separated sum must be read before the local reset below zeroes cfiqtssep,
			// because it is subtracted from the batch total on the server.
			Cursor ds = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as qtd from mxsepcfi where cfiprosep = '" + oPRO + "' and cfidessep = '" + oDES + "' and cfiembsep = '" + oEMB + "'");
			if(ds.getCount() > 0) MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfiqtdbse = cfiqtdbse - " + String.valueOf(MenuActivity.csmobile.mxGetDouble(ds, "qtd")) + " where cficodbse = " + cNumLote);
			MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiindsep = '', cfiqtssep = 0, exibir = 1, cfidatsep = '' where cfiprosep = '" + oPRO + "' and cfidessep = '" + oDES + "' and cfiembsep = '" + oEMB + "'");
			// Server item rows are reset only for deliveries belonging to batch cNumLote.
			MenuActivity.service.jdbcExecSQL("update mxipecfi set cfiqtdipe = 0, cfidseipe = null, cfihseipe = '' where cfiproipe = '" + oPRO + "' and cfidesipe = '" + oDES + "' and cfiembipe = '" + oEMB + "' and cfipetipe in (select cficodpet from mxpetcfi where cfibsepet = " + cNumLote + ")");
			return null;
		}
	}


}
