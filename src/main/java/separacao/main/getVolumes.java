/*
 * Lets the user enter the number of volumes for an order and saves it on the server.
 * MenuActivity.getVolumes starts it with the order code in "ped" and the type in "tip". onCreate
 * then runs carregaVolume, which queries the order's items in the background and afterwards sets
 * the field to 0. Confirm rejects empty or zero input and runs gravarVolume, which writes the
 * count to mxpetcfi and returns RESULT_OK. Both tasks use MenuActivity.service and ShowProgress,
 * so MenuActivity must have been created first.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.sql.ResultSet;

public class getVolumes extends Activity
{
	TextView btVoltar,btConfir;
	EditText edVolume;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
		setContentView(R.layout.frm_volumes);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
    	btVoltar = (TextView) findViewById(R.id.volumesCancelar);
    	btConfir = (TextView) findViewById(R.id.volumesConfirmar);
    	edVolume = (EditText) findViewById(R.id.editVolumes);
    	
		Bundle extras = getIntent().getExtras();
		if (extras!=null){
			cCodPed = extras.getString("ped");
			cTipoOpe = extras.getString("tip");
		}

		// Started after the extras are read, because doInBackground builds its query from cCodPed.
		new carregaVolume().execute((Void) null);		
		
    	edVolume.setOnEditorActionListener(new OnEditorActionListener() {
    		
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                	btConfir.performClick();
                    return true;
                }
                return false;
            }
		});
    		
    	btVoltar.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});    	

    	btConfir.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				// Blank text or a value equal to zero shows an alert and keeps the screen open;
				// "0.0" is rejected, while "3" goes on to saving.
				if (edVolume.getText().toString().trim().equals("") || Double.valueOf(edVolume.getText().toString().trim()) == 0)
				{
					new mxAlert(getVolumes.this,"Informe a quantidade de volumes.").Show();
					return;
				}
				else
					new gravarVolume().execute((Void) null);
			}
		});    	
    }
	
	public class carregaVolume extends AsyncTask<Void, Integer, Void>
	{
		 private ProgressDialog progressDialog;
		 
		 ResultSet dsVOL;
		 
		 @Override
		 protected void onPreExecute()
		 {
			 super.onPreExecute();
			 
			 progressDialog = MenuActivity.ShowProgress(getVolumes.this, false);
		 }
		 
		@Override
		protected Void doInBackground(final Void... args) 
		{
			// A missing or non-numeric order code skips the query and leaves dsVOL null.
			String cPed = valorNumerico(cCodPed);
			if (cPed == null)
				return null;
			
			String cSql = "select a.cfiqtdipe as cfiqtdipe, a.cfiqtcipe as cfiqtcipe, " +
						  "b.cfipctlis as cfipctlis from mxipecfi a, mxliscfi b " +
						  "where a.cfiproipe = b.cficodlis and " +
						  "a.cfidesipe = b.cfideslis and " +
						  "a.cfiembipe = b.cfiemblis and " +
						  "a.cfipetipe = (select cficodpet from mxpetcfi where cfibsepet = " + cPed + ")" + " and " +
						  "a.cfiqtdipe > 0";
			
			dsVOL = MenuActivity.service.jdbcExecQuery(cSql);
			return null;
		}
		protected void onPostExecute(final Void unused) 
		{
			if (progressDialog!=null)
			{
				progressDialog.dismiss();
			}
			if (MenuActivity.service.jdbcIsEmpty(dsVOL))
			{
				edVolume.setText(String.valueOf(0));
			}
			else
				edVolume.setText(String.valueOf(0));
		}
	}
	
	/**
	 * Packages needed for nQtdLis units at cfipctlis units each: the truncated quotient, plus one
	 * on a remainder. For 10 units in packages of 4, 10/4 = 2.5 truncates to 2, plus 1 gives 3; 12
	 * units gives exactly 3. A package size of 0 returns the quantity, truncated.
	 */
	private int lisQtdPacote(ResultSet cdsQrc,double nQtdLis)
	{
		double ncfipctlis = MenuActivity.service.jdbcGetDouble(cdsQrc, "cfipctlis");
		double nQtdPct;
		
		if (ncfipctlis == 0)
			return intValue(nQtdLis);
		else
			nQtdPct=Trunca(nQtdLis/ncfipctlis,0);
		
		//Soma um pacote quando a divisão não é exata
		return intValue(nQtdPct) + iif((intValue(nQtdPct) - (nQtdLis/ncfipctlis) == 0),0,1);
	}
	
	private int Trunca(Double dVal, int nPos)
    {	
        return dVal.intValue();
    }
    
    private Integer intValue(Double dVal)
    {
    	return dVal.intValue();
    }
	private int iif(boolean tCompara,int nRetorno1,int nRetorno2) {
		if (tCompara)
			return nRetorno1;
		else
			return nRetorno2;
	}
	
	/**
	 * Returns the trimmed text when it is an optionally signed decimal number, otherwise null; "
	 * 42 " gives "42", ".5" and "3." pass, and "1e3" or "" give null.
	 */
	private static String valorNumerico(String cValor)
	{
		if (cValor == null)
			return null;
		String cNum = cValor.trim();
		return cNum.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)") ? cNum : null;
	}
	
	  String cCodPed;
	  /**
	   * Defaults to "S"; replaced by the "tip" extra whenever the intent has extras.
	   */
	  String cTipoOpe="S";
	  
	  public class gravarVolume extends AsyncTask<Void, Integer, Void>
		{
			 private ProgressDialog progressDialog;
			 String cQtd;
			 
			 @Override
			 protected void onPreExecute()
			 {
				 super.onPreExecute();
				 progressDialog = MenuActivity.ShowProgress(getVolumes.this, false);
				 
				 // The text is read here on the UI thread, because doInBackground must not touch
				 // views.
				 cQtd = edVolume.getText().toString();
			 }
			 
			@Override
			protected Void doInBackground(final Void... args) 
			{
				String cQtdNum = valorNumerico(cQtd);
				String cPed = valorNumerico(cCodPed);
				
				// When either value fails valorNumerico, no update is sent, yet onPostExecute
				// still returns RESULT_OK.
				if (cQtdNum != null && cPed != null)
				{
					String cSql="update mxpetcfi set cfiqtspet = " + cQtdNum + " where cfibsepet = " + cPed;
					
					MenuActivity.service.jdbcExecSQL(cSql);
				}
					
				return null;
			}
			protected void onPostExecute(final Void unused) 
			{
				if (progressDialog!=null)
				{
					progressDialog.dismiss();
				}
				Intent intRet = new Intent();
				
				setResult(RESULT_OK,intRet); 
				finish();
			}
		}
}
