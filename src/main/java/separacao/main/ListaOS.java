/*
 * Lists the orders for separation or for conference (chosen by MenuActivity.cAcao), taken from the
 * server through MenuActivity.service and shown from a local copy kept through
 * MenuActivity.csmobile. CarregarOS runs on every resume and pull-to-refresh: it checks the app
 * version row, then queries the orders in the background. On the UI thread, CarregaCursorOS
 * rebuilds the local table and CarregaOS binds a CursorAdapter over it. A tap maps the row to its
 * order code, and VerificaOS checks on the server that this user may take the order before
 * Confirma_Os_Coleta is opened. The tapped order is kept in public static fields.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.ResultSet;

public class ListaOS extends Activity {

	/**
	 * List whose adapter CarregaOS replaces on every load.
	 */
	ListView grOS;
	/**
	 * Local query over mxbsecfi that the adapter reads; CarregaCursorOS closes and replaces it on
	 * each load.
	 */
	Cursor cursorOS;
	/**
	 * Server result written by CarregarOS on its background thread and read in its onPostExecute;
	 * a run that ends with an error leaves the previous value.
	 */
	ResultSet rsBSE; 
	/**
	 * Lookup cursor of the last tap, closed before the next tap opens a new one.
	 */
	public static Cursor dsBSE;
	
	public static int requestCode;
	int nItemSel;
	public static String cItemSel;
	/**
	 * Row view of the last tapped order.
	 */
	public static View vItemSel;
	
	int corFundo;
	DrawerLayout mDrawerLayout;
	/**
	 * Pull-to-refresh container; its spinner is stopped in CarregarOS.onPostExecute.
	 */
	SwipeRefreshLayout swipeContainer;

	public static boolean lExibirPedidos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_lista_ordem_de_servico);
		// Keeps the screen on while this list is showing.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Static fields outlive an activity instance in the same process, so the selection is
		// reset on each create.
		requestCode = 0;
		nItemSel = 0;
		cItemSel = "";
		
		corFundo = getResources().getColor(R.color.grey);
		
		final LinearLayout frmOS = (LinearLayout)findViewById(R.id.frmOS);
		final TextView lbOS = (TextView)findViewById(R.id.lbOS);
		final ImageView btDownLoad = (ImageView)findViewById(R.id.btDownLoad);

		TextView lbUser = (TextView) findViewById(R.id.lbUser);
		// Greets the user with MenuActivity.cNomRep.
		lbUser.setText("Olá " + MenuActivity.cNomRep);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// abrir o menu lateral pelo icone
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.burger_menu, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		// The menu icon opens the drawer from the left edge, the same side the toggle manages.
		final ImageView btMenu = ((ImageView) findViewById(R.id.osMenu));
		btMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		// Registers the toggle so drawer open and close events reach it.
		mDrawerLayout.setDrawerListener(drawerToggle);
		
		MenuActivity.setNomeSistema(this);
		
	    swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
	    // Configure a atualização do OnRefreshListener puxar para atualizar
	    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	// Each pull starts a new load; the spinner keeps turning until that load's
	        	// onPostExecute.
	        	new CarregarOS().execute();
	        }
	    });
	    
	    // Cores que podem ser usadas no indicador de progresso ao atualizar conteúdo
	    swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
	            android.R.color.holo_green_light,
	            android.R.color.holo_orange_light,
	            android.R.color.holo_red_light);		
		
		grOS = (ListView)findViewById(R.id.grOS);
		grOS.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// listaOS_COD shows cfipetbse in bold, as set in bindView, not the order code
					// itself.
					TextView textView = (TextView)view.findViewById(R.id.listaOS_COD);
					
					nItemSel = position;
					cItemSel = textView.getText().toString();
					vItemSel = view;
					
					// This query reads the local copy of mxbsecfi built in CarregaCursorOS, so it
					// only finds rows after a load. The tapped row shows cfipetbse, with any
					// "Código" label stripped. The query maps that value back to cficodbse, which
					// replaces cItemSel before VerificaOS reads it. The previous tap's cursor is closed.
					if (dsBSE != null) dsBSE.close();
					dsBSE = MenuActivity.csmobile.executeQuery("select cficodbse,cfipetbse from mxbsecfi where cfipetbse = "+cItemSel.replace("Código", "").trim());
					cItemSel = String.valueOf(MenuActivity.csmobile.mxGetInteger(dsBSE,"cficodbse"));
					
					// Scrolls so the tapped row's top sits halfway down the list.
					grOS.setSelectionFromTop(position, grOS.getHeight() / 2);
					// VerificaOS reads cItemSel, which by now holds cficodbse.
					new VerificaOS().execute();
					
				}
			}
		);
		
		// "Coletar" gives the blue separation screen; any other action gives the red conference
		// screen.
		if (MenuActivity.cAcao.equals("Coletar")) {
			frmOS.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
			lbOS.setText("SEPARAÇÃO");
		} else {
			frmOS.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
			lbOS.setText("CONFERÊNCIAS");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onCreate doesn't load, so this is also the first load, and it reloads on return from
		// Confirma_Os_Coleta so that orders taken or finished elsewhere show.
		new CarregarOS().execute();
	}
	
	/**
	 * onPreExecute shows a dialog, doInBackground does the server work, and onPostExecute fills
	 * the local table and the adapter on the UI thread.
	 */
	public class CarregarOS extends AsyncTask<Void, Integer, Void>{
	    
		private ProgressDialog progressDialog;
		private String			cErro;

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(ListaOS.this,false);
		}
	    @Override
	    protected Void doInBackground(Void... params) {

			// Reset on each run because onPostExecute decides between alert and load by this value
			// alone.
			cErro = "";
	    	
	    	try {
				// The app version is kept as one row keyed by cRefSistema and cVarSistema.
				ResultSet rsGen = MenuActivity.service.jdbcExecQuery("select * from mxvarcfi where cfirefvar='" + MenuActivity.cRefSistema + "' and cfinomvar='" + MenuActivity.cVarSistema + "'");
		    	// With no row yet, the current version is stored (type 'C', size 10) and the
		    	// orders are loaded.
		    	if (MenuActivity.service.jdbcIsEmpty(rsGen)) {
		    		MenuActivity.service.jdbcExecSQL("insert into mxvarcfi(cfirefvar,cfinomvar,cfivalvar,cfitipvar,cfitamvar) values ('" + MenuActivity.cRefSistema + "','" + MenuActivity.cVarSistema + "','" + MenuActivity.cVersaoSistema + "','C',10)");
		    		rsBSE = getRsBSE();
		    	} else { 
		      		// Versions compare as decimal numbers: with app 1.5 and server 1.6 the load is
		      		// refused; with app 1.7 the server row is raised to 1.7 and the load goes on;
		      		// equal values just load. "1.10" parses to 1.1 and so ranks below "1.9".
		      		if(Double.valueOf(MenuActivity.cVersaoSistema) < Double.valueOf(MenuActivity.service.jdbcGetString(rsGen, "cfivalvar"))){
						cErro = "Nova versão do app disponível, atualize para continuar.";
		    		} else {
		    			if(Double.valueOf(MenuActivity.cVersaoSistema) > Double.valueOf(MenuActivity.service.jdbcGetString(rsGen, "cfivalvar"))){
		    				MenuActivity.service.jdbcExecSQL("update mxvarcfi set cfivalvar='" + MenuActivity.cVersaoSistema + "' where cfirefvar='" + MenuActivity.cRefSistema + "' and cfinomvar='" + MenuActivity.cVarSistema + "'");    				
		    			} 

						rsBSE = getRsBSE();
					}
		    	}
	    	} catch (Exception e) {
	    		// Any failure in this task, including a version that doesn't parse, ends here. Its
	    		// message (or, without one, the exception itself) is shown instead of the list being
	    		// loaded.
	    		cErro = e.getMessage() != null ? e.getMessage() : e.toString();
			}
	    	
	    	return null;	    	
	    }

		@Override
	    protected void onPostExecute(Void result) {
			// remove a caixa de diálogo de progresso
			progressDialog.dismiss(); 	
			// Stops the pull spinner, whether this load came from a pull or from onResume.
			swipeContainer.setRefreshing(false);
			
			if (cErro.trim() != ""){
				new mxAlert(ListaOS.this,cErro).Show();
			} else{
				// Must run before CarregaOS, because the adapter is built over the cursorOS this
				// call creates.
				CarregaCursorOS(rsBSE);
				CarregaOS();	
			}
	    }
	}
	
	/**
	 * Builds the server query for the current action and runs it. Separation lists orders in
	 * status 'D' or 'E' assigned to this user as separator, ordered by cfiordbse then code, at
	 * most 99, with an empty cfirprbse. Conference lists orders in status 'C' not yet conferred
	 * ('C' in cfistcbse) whose conferrer is this user or 0, ordered by code. Each subquery takes
	 * the first matching store, supervisor or mxpetcfi row.
	 */
	private ResultSet getRsBSE(){

		String cSQL = "";
		if (MenuActivity.cAcao.equals("Coletar")) {
			cSQL = "(select *,(select cfinomloj from mxlojcfi where cficodloj = mxbsecfi.cfinljbse limit 1) as cfilojbse, (select cfinomrep from mxrepcfi where cficodrep = mxbsecfi.cfisupbse limit 1) as cfinsubse,(select cfifanpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfifanbse, (select cficodpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipetbse, (select cfipedpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipedbse, '' as cfirprbse from mxbsecfi where cfistabse in ('D','E') and cfisepbse = <codrep> order by cfiordbse, cficodbse limit 99)";
		} else {
			cSQL = "select *,(select cfinomloj from mxlojcfi where cficodloj = mxbsecfi.cfinljbse limit 1) as cfilojbse,(select cfinomrep from mxrepcfi where cficodrep = mxbsecfi.cfisupbse limit 1) as cfinsubse,(select cfifanpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfifanbse, (select cficodpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipetbse, (select cfipedpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipedbse, (select cfirprpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfirprbse from mxbsecfi where cfistabse = 'C' and cfistcbse <> 'C' and (cficonbse = <codrep> or cficonbse = 0) order by cficodbse";
		}

		// The placeholder gets the user code, e.g. 12 gives "cfisepbse = 12".
		cSQL = cSQL.replace("<codrep>", String.valueOf(MenuActivity.nCodRep));

		return MenuActivity.service.jdbcExecQuery(cSQL);
	}
	
	/**
	 * Copies the server rows into a fresh local mxbsecfi, turning status codes into labels, then
	 * reopens cursorOS. The local cfinljbse and cfisupbse columns receive the store and supervisor
	 * names (cfilojbse, cfinsubse), not codes.
	 */
	private void CarregaCursorOS(ResultSet rsBSE){
		String cSQL;
		String cStaBSE;
		String cStcBSE;
		
		//cria a tabela para a consulta	
		MenuActivity.csmobile.executeSQL("drop table if exists mxbsecfi");
		MenuActivity.csmobile.executeSQL("CREATE TABLE mxbsecfi ( "+ 
											"   cficodbse integer,"+
											"   cfinljbse text,"+
											"   cfidatbse text,"+
											"   cfihorbse text,"+
											"   cfisupbse text,"+
											"   sr_recno integer,"+
											"   cfiqtpbse Double,"+
											"   cfiqtdbse Double,"+
											"   cfiqtcbse Double,"+
											"   cfivolbse integer,"+
											"   cfistabse text,"+
											"   cfistcbse text,"+
											"   cfifanbse text,"+
											"   cfirprbse text,"+
											"   cfipetbse integer,"+
											"   cfipedbse integer"+
											")");		
		
		// With no result the new table stays empty and cursorOS is left as it was.
		if (rsBSE == null){
			return;
		}
		
		if (!MenuActivity.service.jdbcIsEmpty(rsBSE)) {
			
			// Starts at the first row; the loop runs until jdbcSkip returns false.
			MenuActivity.service.jdbcTop(rsBSE);
			do {
				cStaBSE = MenuActivity.service.jdbcGetString(rsBSE,"cfistabse");
				cStcBSE = MenuActivity.service.jdbcGetString(rsBSE,"cfistcbse");
				// Labels are stored in place of codes, and bindView compares these labels, e.g.
				// 'E' becomes "Em coleta" and gets the orange bar. A code not listed here is
				// stored unchanged.
				if (cStaBSE.equals("D")){
					cStaBSE = "Digitado";
				} else if (cStaBSE.equals("E")) {
					cStaBSE = "Em coleta";
				} else if (cStaBSE.equals("C")){
					cStaBSE = "Separado";
				} else if (cStaBSE.equals("F") || cStaBSE.equals("L") || cStaBSE.equals("N")){
					cStaBSE = "Separado com erros";
				}
				// Conference codes get their own labels; bindView treats any value other than
				// "Digitado" or "Conferido" as in progress.
				if (cStcBSE.equals("D")){
					cStcBSE = "Digitado";		
				} else if (cStcBSE.equals("E")){
					cStcBSE = "Em conferência";		
				} else if (cStcBSE.equals("C")) {
					cStcBSE = "Conferido";
				}
				
				// os textos têm as aspas simples duplicadas para não quebrar o comando SQL
				cSQL = "insert into mxbsecfi (cficodbse,cfinljbse,cfidatbse,cfihorbse,cfisupbse,cfistabse,cfistcbse,sr_recno,cfiqtpbse,cfiqtdbse,cfiqtcbse,cfivolbse,cfifanbse,cfipetbse,cfirprbse,cfipedbse) values ("+
						 "<cod>,'<nlj>','<dat>','<hor>','<sup>','<sta>','<stc>',<rec>,<qtp>,<qtd>,<qtc>,<vol>,'<fan>',<pet>,'<rpr>',<ped>)";
				// Numeric values have a comma turned into a dot, so "3,5" is written as 3.5 in the
				// SQL.
				cSQL = cSQL.replace("<cod>", MenuActivity.service.jdbcGetString(rsBSE,"cficodbse").replace(",", "."));
				cSQL = cSQL.replace("<nlj>", MenuActivity.service.jdbcGetString(rsBSE,"cfilojbse").replace("'", "''"));
				cSQL = cSQL.replace("<dat>", MenuActivity.service.jdbcGetString(rsBSE,"cfidatbse").replace("'", "''"));
				cSQL = cSQL.replace("<hor>", MenuActivity.service.jdbcGetString(rsBSE,"cfihorbse").replace("'", "''"));
				cSQL = cSQL.replace("<sup>", MenuActivity.service.jdbcGetString(rsBSE,"cfinsubse").replace("'", "''"));
				cSQL = cSQL.replace("<rec>", MenuActivity.service.jdbcGetString(rsBSE,"sr_recno").replace(",", "."));
				cSQL = cSQL.replace("<qtp>", MenuActivity.service.jdbcGetString(rsBSE,"cfiqtpbse").replace(",", "."));
				cSQL = cSQL.replace("<qtd>", MenuActivity.service.jdbcGetString(rsBSE,"cfiqtdbse").replace(",", "."));
				cSQL = cSQL.replace("<qtc>", MenuActivity.service.jdbcGetString(rsBSE,"cfiqtcbse").replace(",", "."));
				cSQL = cSQL.replace("<sta>", cStaBSE.replace("'", "''"));
				cSQL = cSQL.replace("<stc>", cStcBSE.replace("'", "''"));
				cSQL = cSQL.replace("<vol>", MenuActivity.service.jdbcGetString(rsBSE,"cfivolbse").replace(",", "."));
				cSQL = cSQL.replace("<fan>", MenuActivity.service.jdbcGetString(rsBSE,"cfifanbse").trim().replace("'", "''"));
				// The order and request numbers go in unquoted, into integer columns.
				cSQL = cSQL.replace("<pet>", MenuActivity.service.jdbcGetString(rsBSE,"cfipetbse").trim());
				cSQL = cSQL.replace("<rpr>", MenuActivity.service.jdbcGetString(rsBSE,"cfirprbse").trim().replace("'", "''"));
				cSQL = cSQL.replace("<ped>", MenuActivity.service.jdbcGetString(rsBSE,"cfipedbse").trim());
				
				MenuActivity.csmobile.executeSQL(cSQL);
				
			} while (MenuActivity.service.jdbcSkip(rsBSE));
		}
		
	    //set the cursor record source
		if (cursorOS != null) cursorOS.close();
		// CursorAdapter needs an _id column, so a constant 0 is given; every row has the same id.
		cursorOS = MenuActivity.csmobile.executeQuery("select 0 as _id, *  from mxbsecfi");
	
	}
	
	/**
	 * Builds a new adapter over the current cursorOS and sets it on the list; called after each
	 * load and before opening the next screen.
	 */
	private void CarregaOS(){

	    // populate the cursor adapter
	    CursorAdapter cursorAdapter = new CursorAdapter(this, cursorOS) {

	        @Override
	        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
	            return LayoutInflater.from(parent.getContext()).inflate(R.layout.lista_ordem_de_servico, parent, false);
	        }

	        @Override
	        public void bindView(final View view, final Context context, final Cursor cursor) {
	        	
	        	// Rows are recycled, so background, colors, texts and bars are set on every bind
	        	// rather than trusting the previous row.
	        	view.setBackgroundColor(Color.WHITE);
	        	
	        	TextView txtCod = (TextView)view.findViewById(R.id.listaOS_COD);
	        	TextView txtPed = (TextView)view.findViewById(R.id.listaOS_PED);
				TextView txtDat = (TextView)view.findViewById(R.id.listaOS_DAT);
				TextView txtHor = (TextView)view.findViewById(R.id.listaOS_HOR);
				TextView txtQtd = (TextView)view.findViewById(R.id.listaOS_QTD);
				TextView txtFan = (TextView)view.findViewById(R.id.listaOS_FAN);
	        	TextView txtPercent = (TextView)view.findViewById(R.id.progressPercent);
				TextView txtPercentConf = (TextView)view.findViewById(R.id.progressPercentConf);

				RelativeLayout painelConf = (RelativeLayout) view.findViewById(R.id.painelConf);
				RelativeLayout painelColeta = (RelativeLayout) view.findViewById(R.id.painelColeta);

				// The conference panel is hidden in separation mode; its visibility also picks the
				// panel size further down.
				if (MenuActivity.cAcao.equals("Coletar")) {
					painelConf.setVisibility(View.GONE);
				}

	        	if (MenuActivity.lShowCliente) {
					txtFan.setVisibility(View.VISIBLE);
				} else {
					txtFan.setVisibility(View.GONE);
				}
	        	
	        	txtQtd.setTextColor(getResources().getColor(R.color.separacao_cinza_escuro));
	        	txtCod.setTextColor(getResources().getColor(R.color.separacao_cinza_escuro));
	        	txtDat.setTextColor(getResources().getColor(R.color.separacao_cinza_medio));
				txtHor.setTextColor(getResources().getColor(R.color.separacao_cinza_medio));
				
				if (MenuActivity.cAcao.equals("Coletar")) {
					// e.g. 12 requested items show "12 itens", and in conference mode "12 itens
					// (name)" with cfirprbse.
					txtQtd.setText(MenuActivity.csmobile.mxGetString(cursor,"cfiqtpbse").trim() + " itens");
				} else {
					txtQtd.setText(MenuActivity.csmobile.mxGetString(cursor,"cfiqtpbse").trim() + " itens" +" (" + MenuActivity.csmobile.mxGetString(cursor,"cfirprbse").trim() + ")");
				}
				txtCod.setText(Html.fromHtml("<b>"+MenuActivity.csmobile.mxGetString(cursor,"cfipetbse").trim()+"</b>"));
				txtPed.setText(Html.fromHtml("<b>"+MenuActivity.csmobile.mxGetString(cursor,"cfipedbse").trim()+"</b>"));
				txtFan.setText(MenuActivity.csmobile.mxGetString(cursor,"cfifanbse").trim());

				txtDat.setText(Html.fromHtml(MenuActivity.FormataData(MenuActivity.csmobile.mxGetString(cursor,"cfidatbse").trim(),"-")));
				txtHor.setText(Html.fromHtml("as "+MenuActivity.csmobile.mxGetString(cursor,"cfihorbse").trim()));
	        	
				ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
				ProgressBar progressBarConf = (ProgressBar)view.findViewById(R.id.progressBarConf);
	        	
	        	// Both bars start from 0 of 100 so that a recycled row doesn't keep the last row's
	        	// progress.
	        	txtPercent.setText("0%");
	        	progressBar.setProgress(0);
				progressBar.setMax(100);

				txtPercentConf.setText("0%");
				progressBarConf.setProgress(0);
				progressBarConf.setMax(100);
	        	
				// Counts are read as doubles so the ratios below aren't integer division: 7
				// separated of 8 requested is 87.5, rounded to "88%".
				double nQtdSep = MenuActivity.csmobile.mxGetInteger(cursor,"cfiqtdbse");
				double nQtdPed = MenuActivity.csmobile.mxGetInteger(cursor,"cfiqtpbse");
				double nQtdCnf = MenuActivity.csmobile.mxGetInteger(cursor,"cfiqtcbse");
				
				Drawable drawable = null;
				
	        	// The separation bar's drawable and text color follow the status label; "Digitado"
	        	// keeps the layout's default drawable.
	        	if (MenuActivity.csmobile.mxGetString(cursor,"cfistabse").equals("Separado com erros")) {
	            	drawable = getResources().getDrawable(R.drawable.progress_vermelho);
	            	txtPercent.setTextColor(getResources().getColor(R.color.separacao_vermelho_escuro));
	        	}
	        	if (MenuActivity.csmobile.mxGetString(cursor,"cfistabse").equals("Separado")){
	            	drawable = getResources().getDrawable(R.drawable.progress_verde);
	            	txtPercent.setTextColor(getResources().getColor(R.color.separacao_verde));
	        	}
				if (MenuActivity.csmobile.mxGetString(cursor,"cfistabse").equals("Em coleta")){
	            	drawable = getResources().getDrawable(R.drawable.progress_laranja);
	            	txtPercent.setTextColor(getResources().getColor(R.color.separacao__laranja_claro));
	        	}
				if (drawable != null)	{
		        	// The new drawable takes the old one's bounds so it draws at the bar's current
		        	// size.
		        	drawable.setBounds(progressBar.getProgressDrawable().getBounds());
		            progressBar.setProgressDrawable(drawable);					
				}

	        	if (MenuActivity.csmobile.mxGetString(cursor,"cfistabse").equals("Digitado")){	            	
		        	progressBar.setProgress(0);
		        	txtPercent.setText("0%");
	            	txtPercent.setTextColor(getResources().getColor(R.color.separacao_cinza_claro));	        		        		
	        	} else if (MenuActivity.csmobile.mxGetString(cursor,"cfistabse").equals("Separado")) {
	        		if (nQtdSep <= 0) {
	        			progressBar.setProgress(0);
		        		txtPercent.setText("0%");
		            	txtPercent.setTextColor(getResources().getColor(R.color.separacao_cinza_claro));	        		        		
			        } else{
			        	// The bar uses the raw counts, e.g. max 8 with progress 7, while the text
			        	// shows the rounded percentage.
			        	progressBar.setMax(MenuActivity.csmobile.mxGetInteger(cursor,"cfiqtpbse"));
			        	progressBar.setProgress(MenuActivity.csmobile.mxGetInteger(cursor,"cfiqtdbse"));        			
		        		txtPercent.setText(String.valueOf(Math.round((nQtdSep / nQtdPed) * 100)) + "%");
			        }        			
	        	} else if (MenuActivity.csmobile.mxGetString(cursor,"cfistabse").equals("Em coleta") || MenuActivity.csmobile.mxGetString(cursor,"cfistabse").equals("Separado com erros")) {
	        		if (nQtdSep <= 0) {
	        			progressBar.setProgress(0);
		        		txtPercent.setText("0%");
		            	txtPercent.setTextColor(getResources().getColor(R.color.separacao_cinza_claro));	        		        		
			        } else{
			        	progressBar.setMax(MenuActivity.csmobile.mxGetInteger(cursor,"cfiqtpbse"));
			        	progressBar.setProgress(MenuActivity.csmobile.mxGetInteger(cursor,"cfiqtdbse"));        			
		        		txtPercent.setText(String.valueOf(Math.round((nQtdSep / nQtdPed) * 100)) + "%");
			        }        			
				}

				// The conference bar is green when conferred, orange while in progress and grey
				// when typed; the same drawable variable is reassigned so the separation drawable
				// isn't reused here.
				if (MenuActivity.csmobile.mxGetString(cursor,"cfistcbse").equals("Conferido")){
					drawable = getResources().getDrawable(R.drawable.progress_verde);
					txtPercentConf.setTextColor(getResources().getColor(R.color.separacao_verde));
				} else if (!MenuActivity.csmobile.mxGetString(cursor,"cfistcbse").equals("Digitado")) {
					drawable = getResources().getDrawable(R.drawable.progress_laranja);
					txtPercentConf.setTextColor(getResources().getColor(R.color.separacao__laranja_claro));
				} else {
					txtPercentConf.setTextColor(getResources().getColor(R.color.separacao_cinza_claro));
					drawable = null;
				}
				if (drawable != null) {
					drawable.setBounds(progressBarConf.getProgressDrawable().getBounds());
					progressBarConf.setProgressDrawable(drawable);
				}

				if (MenuActivity.csmobile.mxGetString(cursor,"cfistcbse").equals("Digitado")){
					progressBarConf.setProgress(0);
					txtPercentConf.setText("0%");
				} else if (MenuActivity.csmobile.mxGetString(cursor,"cfistcbse").equals("Conferido")) {
					progressBarConf.setProgress(100);
					txtPercentConf.setText("100%");
				} else {
					if (nQtdSep <= 0) {
						progressBarConf.setProgress(0);
						txtPercentConf.setText("0%");
					} else {
						// In progress it shows conferred against separated, e.g. 3 of 6 gives 50%.
						progressBarConf.setMax(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdbse"));
						progressBarConf.setProgress(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcbse"));
						txtPercentConf.setText(String.valueOf(Math.round((nQtdCnf / nQtdSep) * 100)) + "%");
					}
				}

				// Text sizes (in sp) are picked for densities of exactly 1.0, 1.5 and 2 or
				// anything above 2; other densities keep the layout's sizes.
				if (MenuActivity.density == 1.0) {
					txtDat.setTextSize(18);
					txtHor.setTextSize(18);
					txtPercentConf.setTextSize(22);
					txtPercent.setTextSize(22);
				} else if (MenuActivity.density == 1.5) {
					txtDat.setTextSize(12);
					txtHor.setTextSize(12);
					txtPercentConf.setTextSize(12);
					txtPercent.setTextSize(12);
				} else if (MenuActivity.density == 2) {
					txtDat.setTextSize(10);
					txtHor.setTextSize(10);
					txtPercentConf.setTextSize(16);
					txtPercent.setTextSize(16);
				} else if (MenuActivity.density > 2) {
					txtDat.setTextSize(10);
					txtHor.setTextSize(10);
					txtPercentConf.setTextSize(16);
					txtPercent.setTextSize(16);
				}

				// Side in pixels of the square status panels, smaller when both panels show. e.g.
				// density 2 with the conference panel visible gives 130 by 130; an unmatched
				// density leaves 0.
				int lLayout = 0;

				if (MenuActivity.density == 1.0){
					if (painelConf.getVisibility() == View.VISIBLE){
						lLayout = 35;
					} else {
						lLayout = 70;
					}
				} else if (MenuActivity.density == 1.5){
					if (painelConf.getVisibility() == View.VISIBLE){
						lLayout = 90;
					} else {
						lLayout = 120;
					}
				} else if (MenuActivity.density == 2){
					if (painelConf.getVisibility() == View.VISIBLE){
						lLayout = 130;
					} else {
						lLayout = 150;
					}
				} else if (MenuActivity.density > 2){
					if (painelConf.getVisibility() == View.VISIBLE){
						lLayout = 180;
					} else {
						lLayout = 200;
					}
				}

				painelColeta.setLayoutParams(new LinearLayout.LayoutParams(lLayout, lLayout));
				painelConf.setLayoutParams(new LinearLayout.LayoutParams(lLayout, lLayout));
	        }
	    };
	    
	    // set the list adapter
	    grOS.setAdapter(cursorAdapter);		

	}
	
	/**
	 * Checks on the server who holds the tapped order and, in conference mode, claims it before
	 * the detail screen opens. A new instance is made for each tap, so cErro starts empty each
	 * time.
	 */
	public class VerificaOS extends AsyncTask<Void, Integer, Void>{
		
		private ProgressDialog progressDialog;
		ResultSet rsConf;
		private String			cErro = "";
 
		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(ListaOS.this,false);
		}
 
		@Override
		protected Void doInBackground(Void... params) {
			// Both queries alias the owner column as cfirepbse: the separator for separation, the
			// conferrer otherwise.
			if (MenuActivity.cAcao.equals("Coletar")) {
				rsConf = MenuActivity.service.jdbcExecQuery("select cfisepbse as cfirepbse from mxbsecfi where cficodbse = "+cItemSel.trim());
			} else {
				rsConf = MenuActivity.service.jdbcExecQuery("select cficonbse as cfirepbse from mxbsecfi where cficodbse = "+cItemSel.trim());
			}
			int nRepConf = MenuActivity.nCodRep;
			// The owner value from the server must be numeric, and 0 means the order has no owner
			// yet. A blank one (the order is gone, has no owner value or the query failed) is
			// reported and the list reloads.
			int nRep;
			try {
				nRep = Integer.valueOf(MenuActivity.service.jdbcGetString(rsConf,"cfirepbse"));
			} catch (NumberFormatException e) {
				cErro = "Não foi possível consultar a base de dados.";
				return null;
			}
			
			// With user 12, an owner of 0 or 12 passes and 15 is refused. Separation writes
			// nothing to the server.
			if (nRep != 0){
				if (nRepConf != nRep) {					
					cErro = "Este pedido já foi selecionado por outro usuário.";
					return null;
				}
			}
				
			if (!MenuActivity.cAcao.equals("Coletar") && cErro.trim().equals("") ) {
				// Only in conference mode is the order marked 'E' on the server, and claimed for
				// this user so that another one is refused. CarregaCursorOS shows that code as
				// "Em conferência".
				MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfistcbse = 'E', cficonbse = " + MenuActivity.nCodRep + " where cficodbse = "+cItemSel.trim());
			}			

			return null;
		}
 
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			
			if (cErro.trim().equals("")) {
				// The list is rebuilt before leaving. The Intent carries no extras; the chosen
				// order stays in the static fields.
				CarregaOS();
				Intent pInt = new Intent(ListaOS.this,Confirma_Os_Coleta.class);
				startActivity(pInt);
			} else {
				// After a rejected tap the message shows and the list is reloaded from the server,
				// so the order's new state shows.
				new mxAlert(ListaOS.this, cErro).Show();
				new CarregarOS().execute();
			}
		}
	}
	
}
