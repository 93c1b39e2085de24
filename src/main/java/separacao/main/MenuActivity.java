/*
 * Serves as the app's main menu and as a holder of shared static state and helpers used across
 * screens. onCreate opens the local database wrapper, builds the remote JDBC client from the host
 * and database name in the local configuration table, and reads behaviour flags. It also wires six
 * views that set cAcao to "Coletar" or "Conferir" before starting ListaOS, and onResume enables or
 * disables them from the same configuration cursor. The static helpers rely on csmobile, service
 * and dsCFG, so they need onCreate to have run first. A timer started by CriaTimerTipo1 polls the
 * server for released orders and posts notifications.
 */
package separacao.main;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MenuActivity extends Activity 
{
	//OBJETOS E CONSTANTES GLOBAIS
	public static Typeface fontLista,fontTitulo,fontBotoes;
	/**
	 * Cursor over the local mxcfgcfi table, opened in onCreate and kept open; onCreate, onResume
	 * and VerificaOsPendente read configuration fields from it by column name.
	 */
	public static Cursor dsCFG;
	/**
	 * Local database wrapper created in onCreate; static helpers that touch local tables hit a
	 * null reference if called before a MenuActivity has been created.
	 */
	public static mxBD csmobile;
	/**
	 * Remote JDBC client; onCreate sets its host, database name and, for hosts outside 192, its
	 * port before any remote query is made.
	 */
	public static jdbcMaxLib service;
	/**
	 * Representative code and name passed in by the launching screen; both keep these defaults
	 * when the intent carries no extras.
	 */
	public static Integer nCodRep=0;
	public static String cNomRep="";
	/**
	 * Name and version are joined by setNomeSistema into the label shown on screens.
	 */
	public static String cNomeSistema="Separação";
	public static String cVersaoSistema = "1.16";
	public static String cRefSistema = "App_Separa";
	public static String cVarSistema = "Versao";
	/**
	 * Set to "Coletar" or "Conferir" by the menu views just before ListaOS is started.
	 */
	public static String cAcao;
	/**
	 * Display density factor copied in onCreate, e.g. 1.5 on a 240 dpi screen.
	 */
	public static double density;
	public static boolean lUtilizaPrisma=false;
	public static boolean lShowCliente=true;
	/**
	 * Set in onCreate: true when cfimdscfg trims to "Q" or cfitipcfg equals "L" exactly.
	 */
	public static boolean lConfereQtde=false;
	/**
	 * Tolerance factor for ValidQtdSep: 1.10 lets a separated quantity exceed the located one by
	 * up to 10%.
	 */
	public static double nMargemSep=1.10;
	public static int nQtdQrCodeAux=5;
	/**
	 * Last dialog built by ShowProgress; each call replaces it, so only the most recent one is
	 * reachable here.
	 */
	static ProgressDialog progressDialog;
	
	//Referência pros elementos
	TextView btSeparar,btConfere,btSeparar2,btConfere2,lbTitulo,lbUser;
	/**
	 * Wrapper layouts of the collect and check buttons; onResume toggles them together with the
	 * matching text views, and all three views of an action start the same screen.
	 */
	LinearLayout btSeparar3,btConfere3;
	ImageView btConfig;
	
	//Atualização de OS pendentes
	Runnable runTask;
	/**
	 * Created together with runTask on the first CriaTimerTipo1 call and reused by each reschedule
	 * in VerificaOsPendente.
	 */
	private ScheduledExecutorService scheduleTaskExecutor;
	
	//Métodos Globais
	public static void setNomeSistema(Activity Form)
	{
		// The layout must contain R.id.nomeSistema; each call appends another white label to it.
		LinearLayout layNomeSistema = (LinearLayout) Form.findViewById(R.id.nomeSistema);
		
		TextView lbNomeSistema = new TextView(Form);
		
		lbNomeSistema.setText(cNomeSistema + " " + cVersaoSistema);
		lbNomeSistema.setTextColor(Color.WHITE);
		lbNomeSistema.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		layNomeSistema.addView(lbNomeSistema);
	}
	/**
	 * Undoes the most recent local check. It resets that item on the server and, only when the
	 * server answers "<OK>", clears the local row and returns its sr_recno as text. With no
	 * checked rows, or any other server answer, it returns an empty string.
	 */
	public static String RefazerUltimaConferencia()
	{
		String cRetorno="";
		
		// Allows network work on the calling thread, since the JDBC call below runs synchronously
		// here.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		  
		// Only rows with a checked quantity, ordered by check date then time, so the last row is
		// the latest check.
		Cursor dsLastConf = csmobile.executeQuery("select * from mxcnfcfi where cficnfsep > 0 order by cfidatsep, cfihorsep");
		
		if (dsLastConf!=null && dsLastConf.getCount()>0)
		{
			dsLastConf.moveToLast();
			//Estórno do item no servidor
			cRetorno = String.valueOf(csmobile.mxGetInteger(dsLastConf, "sr_recno"));
			// Two statements in one batch: reset the item's checked quantity and time, then
			// subtract the same quantity from the order total. Example: sr_recno 45, cficnfsep 3,
			// cfibsepet 120 gives "... where SR_RECNO = 45;" and "cfiqtcbse = cfiqtcbse - 3 where
			// cficodbse = 120;".
			String cSql = "update mxipecfi set cfiqtcipe = 0, cfidtcipe = null, cfihrcipe = '' where SR_RECNO = <rec>;" +
						  "update mxbsecfi set cfiqtcbse = cfiqtcbse - <qtc> where cficodbse = <bse>;";
			
			cSql = cSql.replace("<bse>", String.valueOf(csmobile.mxGetInteger(dsLastConf, "cfibsepet")))
					   .replace("<rec>", String.valueOf(csmobile.mxGetInteger(dsLastConf, "sr_recno")))
					   .replace("<qtc>", csmobile.mxGetString(dsLastConf, "cficnfsep"));
			// All needed values are already copied into cSql and cRetorno, so the cursor can be
			// closed before the remote call.
			dsLastConf.close();
			
			if (service.jdbcExecSQL(cSql).equals("<OK>"))
			{
				// The local reset happens only after the server confirms, so a failed remote call
				// leaves the local row checked for another attempt.
				csmobile.executeSQL("update mxcnfcfi set cficnfsep = 0, cfidatsep = '', cfihorsep = '' where sr_recno = " + cRetorno);				
				return cRetorno;
			}
		}
		return "";
	}
	/**
	 * Opens the volume entry screen for order cCodPed with request code 88, so the result reaches
	 * the caller's onActivityResult; context must be an Activity because of the cast.
	 */
	public static void getVolumes(Context context, String cCodPed,String cTipOps)
	{
		Intent getVolForm = new Intent(context,getVolumes.class);
		
		getVolForm.putExtra("ped",cCodPed);
		getVolForm.putExtra("tip",cTipOps);
		
		((Activity) context).startActivityForResult(getVolForm, 88);
	}
	//Métodos para pegar e mostrar imagem do produto diretamente do banco de dados
	public static final Bitmap Bytes2Bitmap(byte[] bytes) {
        // Null or empty input yields null without decoding; otherwise BitmapFactory decodes the
        // bytes and returns null if they are not a decodable image.
        return bytes == null || bytes.length == 0 ? null : BitmapFactory
                .decodeStream(new ByteArrayInputStream(bytes));
    }
	/**
	 * Copies the product's image rows from the server's mximacfi into the local table of the same
	 * name, where MakeImg looks them up. Exceptions are printed and swallowed, keeping rows
	 * inserted before the failure.
	 */
	public static void getImg(String cCodPro)
	{
		// Only rows with cfiseqima = 1 are fetched.
		String cSqlImagem = "select cficodima,cfidirima,cfibinima from mximacfi where cficodima='" + cCodPro + "' and cfiseqima=1";
		ResultSet dsImagem = service.jdbcExecQuery(cSqlImagem);
		
		if(!service.jdbcIsEmpty(dsImagem))
		{
			try {
				service.jdbcTop(dsImagem);
				
				do
				{
					//Insere registro LOCAL
					String cSql = "insert into mximacfi (cficodima,cfidirima,cfibinima) values (?,?,?)";
					
					// The blob is bound as a prepared-statement parameter instead of being written
					// into the SQL text.
					csmobile.executeSQL_Prep(cSql, new Object[]{dsImagem.getString("cficodima"),
							dsImagem.getString("cfidirima"),
							dsImagem.getBytes("cfibinima")});
					
				} while(service.jdbcSkip(dsImagem));
			} catch (Exception e) {e.printStackTrace();}			
		}
	}
	public static void MakeImg(Context context,ImageView imgProd,String cCodPro)
	{
		// Codes of exactly nine characters containing a dot, after trimming, are looked up in the
		// local image table; e.g. "12345.678" takes this branch, while "imagens|foto.jpg" goes to
		// the file branch.
		if (cCodPro.trim().length()==9 && cCodPro.contains("."))
		{
			Cursor csImagem = csmobile.executeQuery("select cfibinima from mximacfi where cficodima = '" + cCodPro.trim() + "'");
			
			// When mxEof reports a row, column 0 holds the image blob; otherwise the placeholder
			// drawable is shown.
			if (!csmobile.mxEof(csImagem))
			{
				byte[] mFoto = csImagem.getBlob(0);
				imgProd.setImageBitmap(Bytes2Bitmap(mFoto));				
			}
			else
				imgProd.setImageDrawable(context.getResources().getDrawable(R.drawable.indisponivel2));				
			csImagem.close();
		}
		else // DEMAIS SISTEMAS, MANTÉM COMO ERA
		{
			// Treats the value as a file name in the app's databases folder once the "imagens|"
			// prefix is removed; e.g. "imagens|foto.jpg" becomes
			// /data/data/Separacao.main/databases/foto.jpg.
			cCodPro = cCodPro.replace("imagens|", "");
			
			// With an empty name the relative path "indisponivel.jpg" is checked instead, and the
			// placeholder is shown if that file does not exist.
			String cURL = "indisponivel.jpg";
			
			if (!cCodPro.trim().equals(""))
			{
				cURL = "/data/data/Separacao.main/databases/" + cCodPro.trim();
			}
			
			File fl = new File(cURL);
			
			try 
			{
				if (!fl.exists())
					imgProd.setImageDrawable(context.getResources().getDrawable(R.drawable.indisponivel2));
				else
					imgProd.setImageBitmap(BitmapFactory.decodeFile(cURL));
				
			} 
			catch (OutOfMemoryError e) 
			{
				// Retries at one eighth of width and height, i.e. 1/64 of the pixels, when the
				// full-size decode runs out of memory.
				BitmapFactory.Options options=new BitmapFactory.Options();
			    options.inSampleSize = 8;
			    
				 imgProd.setImageBitmap(BitmapFactory.decodeFile(cURL,options));
			}
		}		
	}

	//MÉTODOS DE INICIALIZAÇÃO
	@Override
	public void onResume(){
		super.onResume();
		
		// Each action's three views follow one configuration flag: "S" enables them with white
		// text, anything else disables them with whitesmoke text. Nothing changes when the
		// configuration cursor is null or empty.
		if (dsCFG!=null && dsCFG.getCount()>0)
		{
			if (csmobile.mxGetString(dsCFG, "cficolcfg").equals("S"))
			{
				btSeparar.setEnabled(true);
				btSeparar2.setEnabled(true);
				btSeparar3.setEnabled(true);
				btSeparar.setTextColor(Color.WHITE);
				btSeparar2.setTextColor(Color.WHITE);
			}
			else
			{
				btSeparar.setEnabled(false);
				btSeparar2.setEnabled(false);
				btSeparar3.setEnabled(false);
				btSeparar.setTextColor(getResources().getColor(R.color.whitesmoke));
				btSeparar2.setTextColor(getResources().getColor(R.color.whitesmoke));
			}
			
			if (csmobile.mxGetString(dsCFG, "cficnfcfg").equals("S"))
			{
				btConfere.setEnabled(true);
				btConfere2.setEnabled(true);
				btConfere3.setEnabled(true);
				btConfere.setTextColor(Color.WHITE);
				btConfere2.setTextColor(Color.WHITE);			
			}
			else
			{
				btConfere.setEnabled(false);
				btConfere2.setEnabled(false);
				btConfere3.setEnabled(false);
				btConfere.setTextColor(getResources().getColor(R.color.whitesmoke));
				btConfere2.setTextColor(getResources().getColor(R.color.whitesmoke));
			}
		}	
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.menu);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	    
	    Bundle extras = getIntent().getExtras();
		if (extras!=null){
			nCodRep = extras.getInt("nCodRep");
			cNomRep = extras.getString("cNomRep");
		}  
		
		// Order matters: the local wrapper must exist before dsCFG is queried, and service must
		// exist before its connection fields are filled from dsCFG.
		csmobile = new mxBD(this);
		
		service = new jdbcMaxLib();
		
		dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
		
		service.cNIP = csmobile.mxGetString(dsCFG, "cfinipcfg");
		service.cDB = csmobile.mxGetString(dsCFG, "cfindbcfg");
		
		lShowCliente = csmobile.mxGetString(dsCFG, "cfiecscfg").trim().equals("S");
		
		lConfereQtde = csmobile.mxGetString(dsCFG, "cfimdscfg").trim().equals("Q") || csmobile.mxGetString(dsCFG, "cfitipcfg").equals("L");
		
		if (!service.cNIP.replace(".", "#").split("#")[0].equals("192"))
			service.cPorta="1988";
	    
		fontTitulo = Typeface.createFromAsset(getAssets(), "raleway_medium.ttf");
		fontBotoes = Typeface.createFromAsset(getAssets(), "bebasneue_bold.otf");
	    fontLista =  Typeface.createFromAsset(getAssets(), "segoerg.ttf");
	    
	    btSeparar = (TextView) findViewById(R.id.btMenuColeta);
	    btConfere = (TextView) findViewById(R.id.btMenuConferencia);
	    btSeparar2 = (TextView) findViewById(R.id.btMenuColeta2);
	    btConfere2 = (TextView) findViewById(R.id.btMenuConferencia2);
	    btSeparar3 = (LinearLayout) findViewById(R.id.btMenuColeta3);
	    btConfere3 = (LinearLayout) findViewById(R.id.btMenuConferencia3);
	    
	    TextView btRodape = (TextView) findViewById(R.id.menuRodape);
	    btRodape.setTypeface(fontTitulo);
	    
	    btSeparar2.setTypeface(fontTitulo);
	    btSeparar.setTypeface(fontBotoes);
	    
	    btConfere2.setTypeface(fontTitulo);
	    btConfere.setTypeface(fontBotoes);

	    density = getResources().getDisplayMetrics().density;
	    
	    btConfig = (ImageView) findViewById(R.id.btMenuGarcom_Config);
	    
	    // All six collect and check views act alike: each sets cAcao to its action and starts
	    // ListaOS with request code 0, which onActivityResult does not handle.
	    btSeparar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				cAcao="Coletar";
				Class<?> cClass = ListaOS.class;
				Intent gSegMenu = new Intent(MenuActivity.this,cClass);
				startActivityForResult(gSegMenu, 0);				
			}
		});

	    btConfere.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			cAcao="Conferir";
			Class<?> cClass = ListaOS.class;
			Intent gSegMenu = new Intent(MenuActivity.this,cClass);
			startActivityForResult(gSegMenu, 0);				
		}
	});
	    
	    btSeparar2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				cAcao="Coletar";
				Class<?> cClass = ListaOS.class;
				Intent gSegMenu = new Intent(MenuActivity.this,cClass);
				startActivityForResult(gSegMenu, 0);				
			}
		});

	    btConfere2.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			cAcao="Conferir";
			Class<?> cClass = ListaOS.class;
			Intent gSegMenu = new Intent(MenuActivity.this,cClass);
			startActivityForResult(gSegMenu, 0);				
		}
	});
	    
	    btSeparar3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				cAcao="Coletar";
				Class<?> cClass = ListaOS.class;
				Intent gSegMenu = new Intent(MenuActivity.this,cClass);
				startActivityForResult(gSegMenu, 0);				
			}
		});

	    btConfere3.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			cAcao="Conferir";
			Class<?> cClass = ListaOS.class;
			Intent gSegMenu = new Intent(MenuActivity.this,cClass);
			startActivityForResult(gSegMenu, 0);				
		}
	});

	    btConfig.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(MenuActivity.this, Config.class));
			}
		});
	}
	/**
	 * Needs a rooted device: it runs su, writes shutdown and exit to the shell's input and blocks
	 * until the shell ends; errors are only printed.
	 */
	void shutdown_sys() {
	    try {
			Process proc = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(proc.getOutputStream());
			os.writeBytes("shutdown\nexit\n");
			os.flush();
			proc.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	//MÉTODOS DE TELA
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request 999 ending with anything but RESULT_OK closes the menu; results for codes 0 and
        // 88 pass through untouched.
        if (requestCode==999){
        	if (resultCode!=RESULT_OK)
        		finish();
        }
	}
	//Cria o timer que, após 1000 ms, chama o método VerificaOsPendente()
	private void CriaTimerTipo1(){
		
		// The null check creates the executor and runnable only once. The runnable is scheduled a
		// single time here, and VerificaOsPendente schedules it again at its end, giving a poll
		// one second after each pass finishes.
		if(runTask == null){
			scheduleTaskExecutor= Executors.newScheduledThreadPool(5);
			runTask = new Runnable() {
				
				@Override
				public void run() {
					VerificaOsPendente();
				}
			};	
			scheduleTaskExecutor.schedule(runTask, 1000, TimeUnit.MILLISECONDS);
		}		
	}
	/**
	 * Builds a non-cancelable spinner with the wait message, stores it in progressDialog and
	 * returns it, or returns null when building or showing throws; getVolumes checks for null
	 * before dismissing.
	 */
	public static ProgressDialog ShowProgress(Context context,boolean msgEspecifica,Integer... msgTempo){
		
		int nTempo;
		
		if(msgTempo.length > 0)
			nTempo = msgTempo[0]; 
		
		String msg = "Por favor aguarde ...";	
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setInverseBackgroundForced(true);
		progressDialog.setCancelable(false);
		
		try {
			LinearLayout layout=new LinearLayout(context);
	    	
	    	LinearLayout.LayoutParams layout_weight1=new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);


		       SpannableString ss2 = new SpannableString(msg);

		       DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			   float density= metrics.density;
			   // Density 1.0 enlarges the text 1.5 times, 1.5 keeps normal size, and any other
			   // density adds no size span.
			   if (density == 1.0) {
				   //tamanho 1.5x se for baixa densidade
				   ss2.setSpan(new RelativeSizeSpan(1.5f), 0, ss2.length(), 0);
			   }
			   if (density == 1.5) {
				   //tamanho 1x se for alta densidade
				   ss2.setSpan(new RelativeSizeSpan(1f), 0, ss2.length(), 0);
			   }
			   ss2.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.preto)), 0, ss2.length(), 0);
			   
		       
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(ss2);
				progressDialog.show();				
				
				progressDialog.addContentView(layout, layout_weight1);
		} catch (Exception e) {
			e.printStackTrace();
			progressDialog = null;
		}
		
		return progressDialog;	
	}
	public static void TocaSom(Context context,int mRaw)
	{
		// Each call creates a separate player for the raw resource and releases it in its own
		// completion listener.
		MediaPlayer mp = MediaPlayer.create(context,mRaw);
		// Cada som libera o seu player ao terminar.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) { mp.release(); }
		});
		mp.start();
	}
	public static String FormataData(String mData,String mSepara){
		// Reverses the three parts split by mSepara into day/month/year order, e.g. "AAAA-MM-DD"
		// with "-" becomes "DD/MM/AAAA". mSepara is a regex, and input with fewer than three parts
		// throws.
		return mData.split(mSepara)[2] + "/" + mData.split(mSepara)[1] + "/" + mData.split(mSepara)[0];
	}

	/**
	 * Returns, without running it, an insert into mxmpecfi for order nPetMpe and text cComMpe. The
	 * text starts with a semicolon, so it can follow another statement in one batch.
	 */
	public static String GrvMpe(String cComMpe,int nPetMpe)
	{
		// The not-exists clause makes the insert add nothing when this order, store number and
		// text already have a row.
		String cSql=";insert into mxmpecfi (cficodmpe,cficplmpe,cfipetmpe,cfinljmpe,cfistampe,cfidatmpe,cfihormpe) select <cod>," +
	        	    "'<cpl>',<pet>,<nlj>,<sta>,<dat>,<hor> where not exists (select sr_recno from mxmpecfi where cfipetmpe=" +
	        	    String.valueOf(nPetMpe) + " and cfinljmpe=(SELECT TRIM(CFIVALCFG)::INT FROM MXCFGCFI WHERE CFICMPCFG='CFINLJCFG') and cficplmpe='" + cComMpe + "');";
		
		// The new code is the order's highest cficodmpe plus one: 3 becomes 4, and an order with
		// no rows gets 1. The store number comes from the CFINLJCFG entry of MXCFGCFI, the status
		// from mxpetcfi, and date and time from now().
		cSql=cSql.replace("<cod>", "(SELECT COALESCE(MAX(CFICODMPe),0)+1 FROM MXMPeCFI WHERE CFIPETMPE=" + 
							   		String.valueOf(nPetMpe) + ")")
				.replace("<cpl>", cComMpe)
				.replace("<pet>", String.valueOf(nPetMpe))
				.replace("<nlj>", "(SELECT TRIM(CFIVALCFG)::INT FROM MXCFGCFI WHERE CFICMPCFG='CFINLJCFG')")
				.replace("<sta>", "(select cfistapet from mxpetcfi where cficodpet=" + String.valueOf(nPetMpe) + 
							   	  " and cfinljpet=(SELECT TRIM(CFIVALCFG)::INT FROM MXCFGCFI WHERE CFICMPCFG='CFINLJCFG'))")
				.replace("<dat>", "now()")
				.replace("<hor>", "to_char(now(),'hh24:MI:ss')");
				;
		
		return cSql;
	}
	/**
	 * Accepts a separated quantity up to the located one times nMargemSep: with 10 located and
	 * 1.10, 11 passes (10*1.10 is slightly above 11 in floating point) and 11.5 fails.
	 */
	public static boolean ValidQtdSep(double nQtdSep,double nQtdLoc)
	{
		if (nQtdSep > (nQtdLoc * nMargemSep))
			return false;
		else
			return true;
	}
	/**
	 * Runs on the executor thread. It finds server orders for this device's separator (cfirepcfg)
	 * with status L and posts one notification per row that reopens MenuActivity. It then switches
	 * those orders to N, so the next pass does not notify them again.
	 */
	private void VerificaOsPendente()
	{
		String cSql = "select * from mxbsecfi where cfisepbse = " + csmobile.mxGetString(dsCFG, "cfirepcfg") + " and cfistabse = 'L'";
		ResultSet dsOsPendente = service.jdbcExecQuery(cSql);

		if (!service.jdbcIsEmpty(dsOsPendente))
		{
			service.jdbcTop(dsOsPendente);
			do
			{
				// The request code and notification id both come from the current time cast to
				// int, so notifications posted in different milliseconds do not replace each
				// other.
				PendingIntent pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),new Intent(this, MenuActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
				
				Notification noti = new NotificationCompat.Builder(getApplicationContext())
		        .setSmallIcon(android.R.drawable.ic_dialog_email)
		        .setContentTitle("Coleta OS nº "+ service.jdbcGetString(dsOsPendente, "cficodbse"))
		        .setContentIntent(pi)
		        .setContentText("Os itens pendentes já estão disponíveis.")
		        .setAutoCancel(true)
		        .setVibrate(new long[] {1000, 1000, 2000})
		        .build();
				
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.notify((int) System.currentTimeMillis(), noti);
				//Atualiza a OS
				cSql = "update mxbsecfi set cfistabse = 'N' where cfistabse = 'L' and cfisepbse = " + csmobile.mxGetString(dsCFG, "cfirepcfg");
				service.jdbcExecSQL(cSql);
			}
			while(service.jdbcSkip(dsOsPendente));			
		}
		
		// Rescheduling here keeps the one-second polling loop going; it is queued only after this
		// pass completes, so one pass ends before the next starts.
		scheduleTaskExecutor.schedule(runTask, 1000, TimeUnit.MILLISECONDS);
	}
}
