/*
 * Runs the picking screen for one delivery lot. On creation, DownloadItensOS copies the lot's
 * items from the server database into the local mxsepcfi table, after backing up the previous
 * rows. CarregaItens then ranks and lists the items, and AtualizaSta counts progress. Tapping a
 * row or scanning a barcode runs sepVerificaStatusEntrega, which pulls cancellations from the
 * server and then opens SeparaItemActivity for that product. Concluding walks a chain of result
 * screens through getPrisma and onActivityResult and ends in ConcluirColeta, which writes statuses
 * to the server and restores the backed-up local rows. The dsSEP cursor, cCanceAux and the
 * nSep/nCan/nTot counters are shared between these steps and the inner tasks.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SeparacaoActivity extends Activity {

	/**
	 * Used with nPosGrid when onResume restores the scroll position: row nPosGrid is placed at
	 * half this height from the top, and the restore only runs while this value is positive.
	 */
	int nHeight = 0;
	mxBD csmobile;
	ListView grItens;
	TextView btConcluir, lbTitulo, lbTitulo2, lbSta2, lbUser;
	EditText edCodeBar;
	String cNumLote, cPrisma;
	DrawerLayout mDrawerLayout;
	/**
	 * Set by the long-click handler and cleared by the next item click, so a long press does not
	 * also run the status check and open the item.
	 */
	boolean lLongClick;
	int colorFundoLinha;
	int nPosGrid = 0;
	/**
	 * Read quantity for a barcode scan, copied from MenuActivity.nQtdQrCodeAux at each scan and
	 * passed to the status task as nQtdLeitura.
	 */
	int nQtdQrCode;
	@Override
	public void onBackPressed() { finish(); }

	@Override
	public void onResume(){
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		iSepItem = null;
		if (
			(MenuActivity.csmobile.mxGetInteger(MenuActivity.dsCFG, "cfinoscfg") > 0)
			&&
			(MenuActivity.csmobile.mxGetInteger(MenuActivity.dsCFG, "cfinoscfg") == Integer.valueOf(ListaOS.cItemSel.trim()))
		){
            CarregaItens();
            AtualizaSta();
            if (nHeight > 0 && nPosGrid >= 0) {
                grItens.setSelectionFromTop(nPosGrid, (nHeight / 2));
            }
        }
	}

	/**
	 * Counters of display groups, not table rows, filled by AtualizaSta and read by the conclude
	 * button; they keep their previous values when the table is empty.
	 */
	double nSep, nCan, nTot;
	Intent iSepItem;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == 999){
			if (resultCode == RESULT_OK){
				ConcluirColeta csConcluirColeta = new ConcluirColeta();
				// The reference typed on the reference screen is written to every non-cancelled
				// delivery by ConcluirColeta.
				csConcluirColeta.cRefere = data.getStringExtra("REFERENCIA");
				csConcluirColeta.execute();
			} else getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else if (requestCode == 888){
			if (resultCode == RESULT_OK){
				// volume
				String cPissma = data.getStringExtra("PRISMA");
				String cCodPed = data.getStringExtra("CODPED");

				// Stores the prism on every local row of the returned order. This takes the order
				// out of getPrisma's "cfiprisep is null" query, so the next getPrisma call asks
				// for another order or, once none remain, for the reference.
				MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiprisep = " + "'" + sqlTexto(cPissma) + "'" + " where cfipedsep = " + cCodPed);

				getPrisma(this);

			} else getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else if (requestCode == 88){
			if (resultCode == RESULT_OK){
				getPrisma(this);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// O toque longo consulta o estoque no servidor a partir da linha principal.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		lLongClick = false;
		setContentView(R.layout.main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		csmobile = new mxBD(this);
		grItens = (ListView) findViewById(R.id.grMainItens);
		lbSta2 = (TextView) findViewById(R.id.lbSta2);
		btConcluir = (TextView) findViewById(R.id.coletaBtConcluir);
		edCodeBar = (EditText) findViewById(R.id.edCodigoBarras);
		lbTitulo = (TextView) findViewById(R.id.coletaLbTitulo);
		lbTitulo2 = (TextView) findViewById(R.id.coletaLbTitulo2);
        grItens.setClickable(false);
        grItens.setFocusable(false);
        grItens.setFocusableInTouchMode(false);

        // Must be a numeric lot number, because it is passed through Integer.valueOf when the
        // status task starts.
        cNumLote = ListaOS.cItemSel;

		lbTitulo.setText("Entrega " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ListaOS.dsBSE, "cfipetbse")));
		((TextView) findViewById(R.id.coletaLbUser)).setText("Olá " + MenuActivity.cNomRep);

        MenuActivity.setNomeSistema(this);

		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		// The drawer is opened from the mainMenu image below; these overrides only forward to the
		// default toggle behaviour.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.burger_menu, R.string.drawer_open, R.string.drawer_close) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		((ImageView) findViewById(R.id.mainMenu)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		btConcluir.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
                // Counts are refreshed first so the check sees the current table. Example: 10
                // groups with 7 separated and 2 cancelled gives 9 < 10, which blocks. With 3
                // cancelled it passes but asks for confirmation, because cancelled goods must be
                // returned.
                AtualizaSta();
                if ((nSep + nCan) < nTot){
					mxAlert csAlert = new mxAlert(SeparacaoActivity.this, "Ainda não foram separados todos os produtos deste pedido.");
					csAlert.Show();
				} else {
					if (nCan > 0){
						mxAlert csAlert = new mxAlert(SeparacaoActivity.this, "Existem itens cancelados que devem ser devolvidos, confirma a conclusão da coleta ?");
						csAlert.setButtonNo("Não");
						csAlert.setButtonYes("Sim", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ConcluirSeparacao();
							}
						});
						csAlert.ShowMsg(getResources().getDrawable(R.drawable.help2));
					} else {
						ConcluirSeparacao();
					}
				}
			}
		});
		
		grItens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// The status task reads product, quantities and labels from the tapped row's
				// views, so the row view travels with the task.
				if (!lLongClick){
					sepVerificaStatusEntrega csStatusEntrega = new sepVerificaStatusEntrega();
					csStatusEntrega.cContext = SeparacaoActivity.this;
					csStatusEntrega.view = view;
					csStatusEntrega.execute(Integer.valueOf(cNumLote));
				}
				lLongClick = false;
			}
		});

		grItens.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {

				TextView listPRO, listDES, listEMB, listEST, listEST2;
				listPRO  = (TextView) view.findViewById(R.id.listPRO);
				listDES  = (TextView) view.findViewById(R.id.listDES);
				listEMB  = (TextView) view.findViewById(R.id.listEMB);
				listEST  = (TextView) view.findViewById(R.id.listEST);
				listEST2 = (TextView) view.findViewById(R.id.listEST2);

				String cPro = listPRO.getText().toString(), cDes = listDES.getText().toString(), cEmb = listEMB.getText().toString();

				// The row is matched on the server by the texts shown in its product, description
				// and packing views. Each text has its quotes doubled before being placed into the
				// literal.
				ResultSet dsLis = MenuActivity.service.jdbcExecQuery(
						"select cfiestlis, current_date as data, current_time as hora from mxliscfi where cficodlis = '<COD>' and cfideslis = '<DES>' and cfiemblis = '<EMB>'"
						.replace("<COD>", sqlTexto(cPro))
						.replace("<DES>", sqlTexto(cDes))
						.replace("<EMB>", sqlTexto(cEmb))
				);

				if (!MenuActivity.service.jdbcIsEmpty(dsLis)){
					// Stock is shown with three decimals next to the server's current date and
					// time. An empty result shows an alert instead.
					listEST.setText(String.format("%.3f", Double.valueOf(MenuActivity.service.jdbcGetString(dsLis, "cfiestlis"))));
					listEST2.setText(" em " + MenuActivity.service.jdbcGetString(dsLis, "data") + " as " + MenuActivity.service.jdbcGetString(dsLis, "hora"));
				} else {
					mxAlert csAlert = new mxAlert(SeparacaoActivity.this, "Não foi possível consultar a base de dados.");
					csAlert.Show();
				}

				// Returning false leaves the press unconsumed, so an item click may still follow;
				// the flag turns that click into a no-op.
				lLongClick = true;
				return false;
			}
		});

		// Barcode scanning is wired only when the configuration type cfitipcfg is "L".
		if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("L")){
			edCodeBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					String cBarPro2 = edCodeBar.getText().toString();
					// A scan matches if it equals any of the three barcode columns. Quotes are
					// doubled inline, the same way sqlTexto does it.
					Cursor dsAux = MenuActivity.csmobile.executeQuery(
						"select * from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'"
						.replace("<bar>", cBarPro2.replace("'", "''"))
					);
					if (dsAux.getCount() <= 0) {
						mxAlert csAlert = new mxAlert(SeparacaoActivity.this, "Produto não encontrado neste pedido.");
						csAlert.Show();
					} else {
						nQtdQrCode = MenuActivity.nQtdQrCodeAux;

						sepVerificaStatusEntrega csStatusEntrega = new sepVerificaStatusEntrega();
						csStatusEntrega.cContext = SeparacaoActivity.this;
						csStatusEntrega.codbar = cBarPro2;
						csStatusEntrega.nQtdLeitura = nQtdQrCode;
						csStatusEntrega.execute(Integer.valueOf(cNumLote));
					}
					dsAux.close();
					// Clearing the field lets the next scan start empty, and returning false
					// leaves the editor action to its default handling.
					edCodeBar.setText("");
					return false;
				}
			});
		}
		
		// Every creation of the activity downloads the lot again from the server.
		DownloadItensOS csDownloadItensOS = new DownloadItensOS();
		csDownloadItensOS.execute();
	}
	
	private void ConcluirSeparacao(){
		MenuActivity.csmobile.executeQuery("select count(*) as qtd from mxsepcfi where cfiindsep = 'S'");
		MenuActivity.csmobile.executeQuery("select count(*) as qtd from mxsepcfi");

		// Conclusion continues in MenuActivity.getVolumes, called with the selected lot and flag
		// "S".
		MenuActivity.getVolumes(this, ListaOS.cItemSel, "S");
	}

	/**
	 * Picks one order that still has no prism, is not cancelled (cficansep null) and is not
	 * flagged "S". If none is left or prisms are disabled, it opens the reference screen (999);
	 * otherwise it opens the prism screen for that order (888). Example: orders 10 and 11 without
	 * prism give prism 10, prism 11, then the reference.
	 */
	private void getPrisma(Context context){
		Cursor dsSepAux = MenuActivity.csmobile.executeQuery("select distinct cfipedsep from mxsepcfi where cficansep is null and cfiprisep is null and cfiindsep <> 'S' limit 1");

		if ((dsSepAux.getCount() <= 0) || !MenuActivity.lUtilizaPrisma) {
			Intent vLibera = new Intent(context, getReferencia.class);
			startActivityForResult(vLibera, 999);
		} else {
			Intent vLibera = new Intent(context, getPrisma.class);
			vLibera.putExtra("CODPED", MenuActivity.csmobile.mxGetString(dsSepAux, "cfipedsep"));
			startActivityForResult(vLibera, 888);
		}
	}

	/**
	 * Doubles single quotes so the value can sit inside a quoted SQL literal, for example D'AGUA
	 * becomes D''AGUA. Null is returned as null.
	 */
	private static String sqlTexto(String cValor){
		return cValor == null ? null : cValor.replace("'", "''");
	}
	
	private void AtualizaSta(){
        // Reassigns the dsSEP field. The list adapter keeps the cursor it was built with, so this
        // does not change what the list shows.
        dsSEP = csmobile.executeQuery("select 0 as _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,cfiindsep,sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep, sum(cficansep) as cficansep, cfiestsep, cfiindsep from mxsepcfi group by _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,cfiindsep order by exibir");
        if (dsSEP.getCount() > 0) {
            nSep = 0;
            nCan = 0;
            dsSEP.moveToFirst();
            do {
                // A group counts as separated when its summed separated quantity reaches the
                // required one, or when it is flagged "S" even if short. Example: groups (5 of 5),
                // (flag S, 0 of 3) and (2 of 4) give nSep 2 and the label "2 / 3". A cancelled
                // group adds to nCan, and to nSep as well if it is separated.
                if (csmobile.mxGetDouble(dsSEP, "cfiqtssep") >= csmobile.mxGetDouble(dsSEP, "cfiqtdsep")){
                    nSep++;
                } else if (csmobile.mxGetString(dsSEP, "cfiindsep").equals("S")){
                    nSep++;
                }
                if (csmobile.mxGetDouble(dsSEP, "cficansep") > 0) nCan++;
            } while (dsSEP.moveToNext());
            nTot = dsSEP.getCount();
            lbSta2.setText("Itens separados: " + String.format("%.0f", nSep) + " / " + String.format("%.0f", nTot));
            lbTitulo.setText("Entrega " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ListaOS.dsBSE, "cfipetbse")));
        }
    }

    /**
     * Shared by AtualizaSta and CarregaItens and replaced by each of them; it is distinct from the
     * ResultSet of the same name inside DownloadItensOS.
     */
    Cursor dsSEP;
	
	/**
	 * Ranks each product/description/packing key in the exibir column, then builds the list
	 * ordered by that rank. Pending keys (0) come first, partly or over-separated keys (1) next,
	 * and fully separated keys (2) last.
	 */
	private void CarregaItens(){
		colorFundoLinha = Color.WHITE;
		// Every rank goes back to 0 first, so a key that is no longer separated drops back to the
		// top.
		csmobile.executeSQL("update mxsepcfi set exibir = 0");
		dsSEP = csmobile.executeQuery("select distinct cfiprosep, cfidessep, cfiembsep from mxsepcfi order by cfilocsep,cfiprosep,cfidessep,cfiembsep,exibir desc");
		for (int i = 0;i <= (dsSEP.getCount()-1);i++){
			Cursor CurSep = csmobile.executeQuery("select cfiqtdsep,cfiqtssep from mxsepcfi where cfiprosep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiprosep")) + "' and cfidessep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfidessep")) + "' and cfiembsep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiembsep")) + "'");
			if (CurSep.getCount() > 0){
				// Rank 2 needs a separated quantity above zero and equal to the required one. Any
				// other positive separated quantity gives rank 1. Example: 5 of 5 is 2, 3 of 5 or
				// 6 of 5 is 1, and 0 of 5 stays 0.
				if (
					(csmobile.mxGetDouble(CurSep, "cfiqtssep") > 0)
					&&
					(csmobile.mxGetDouble(CurSep, "cfiqtssep") == csmobile.mxGetDouble(CurSep, "cfiqtdsep"))
				){
					String cSql = "update mxsepcfi set exibir = 2 where cfiprosep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiprosep")) + "' and cfidessep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfidessep")) + "' and cfiembsep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiembsep")) + "'";
					csmobile.executeSQL(cSql);
				} else if (
					(csmobile.mxGetDouble(CurSep, "cfiqtssep") > 0)
					&&
					(csmobile.mxGetDouble(CurSep, "cfiqtssep") != csmobile.mxGetDouble(CurSep, "cfiqtdsep"))
				){
					String cSql = "update mxsepcfi set exibir = 1 where cfiprosep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiprosep")) + "' and cfidessep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfidessep")) + "' and cfiembsep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiembsep")) + "'";
					csmobile.executeSQL(cSql);
				}
			}
			dsSEP.moveToNext();
        }
        // The constant _id column is there because CursorAdapter requires one. Grouping by
        // cfindqsep keeps the per-packing decimal count available for formatting.
        dsSEP = csmobile.executeQuery("select 0 as _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep, sum(cficansep) as cficansep, cfiestsep, cfiindsep, cfindqsep from mxsepcfi group by _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,cfindqsep order by exibir");
        CursorAdapter dsSep2 = new CursorAdapter(this, dsSEP) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                return inflater.inflate(R.layout.lista_separacao, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Find fields to populate in inflated template
                TextView listPRO, listDES, listEMB, listLOC, listSEP, listQTD, listHSEP, listEST, listEST3, textView4, listQtdCan, textViewCan;
                ImageView listIMG;
                Button listSTA;
                listPRO = (TextView) view.findViewById(R.id.listPRO);
                listDES = (TextView) view.findViewById(R.id.listDES);
                listEMB = (TextView) view.findViewById(R.id.listEMB);
                listLOC = (TextView) view.findViewById(R.id.listLOC);
                listSEP = (TextView) view.findViewById(R.id.listSEP);
                listQTD = (TextView) view.findViewById(R.id.listQTD);
                listHSEP = (TextView) view.findViewById(R.id.listHSEP);
                listSTA = (Button) view.findViewById(R.id.listSTA);
                listEST = (TextView) view.findViewById(R.id.listEST);
                listIMG = (ImageView) view.findViewById(R.id.listIMG);
                listEST3 = (TextView) view.findViewById(R.id.listEST3);
                textView4 = (TextView) view.findViewById(R.id.textView4);
                listQtdCan = (TextView) view.findViewById(R.id.listQtdCan);
                textViewCan = (TextView) view.findViewById(R.id.textViewCan);

                // cfindqsep sets the decimals. Example: 2 decimals and 3.5 give "%.2f" and "3.50".
                // A locale that prints "3,50" is normalised to a dot.
                String cTextSep = "%." + String.valueOf(csmobile.mxGetInteger(cursor, "cfindqsep")) + "f", cSepa = String.format(cTextSep, csmobile.mxGetDouble(cursor, "cfiqtssep")).replace(",", ".");

                listPRO.setText(csmobile.mxGetString(cursor, "cfiprosep").trim());
                listDES.setText(csmobile.mxGetString(cursor, "cfidessep").trim());
                listEMB.setText(csmobile.mxGetString(cursor, "cfiembsep").trim());
                listLOC.setText(csmobile.mxGetString(cursor, "cfilocsep").trim());
                listQTD.setText(String.format("%." + String.valueOf(csmobile.mxGetInteger(cursor, "cfindqsep")) + "f", csmobile.mxGetDouble(cursor, "cfiqtdsep")).replace(",", "."));
                listQtdCan.setText(String.format("%." + String.valueOf(csmobile.mxGetInteger(cursor, "cfindqsep")) + "f", csmobile.mxGetDouble(cursor, "cficansep")).replace(",", "."));
                listSEP.setText(cSepa + "/");
                listEST.setText(String.format("%." + String.valueOf(csmobile.mxGetInteger(cursor, "cfindqsep")) + "f", csmobile.mxGetDouble(cursor, "cfiestsep")).replace(",", "."));

                String cLocal = listLOC.getText().toString().trim();
                // A blank location is shown as "Não definida".
                if (cLocal.equals("")) listLOC.setText("Não definida");

                double nQtdCan = csmobile.mxGetDouble(cursor, "cficansep");

                // The cancelled quantity and its caption appear only when something on the line
                // was cancelled.
                if (nQtdCan > 0){
                    listQtdCan.setVisibility(view.VISIBLE);
                    textViewCan.setVisibility(view.VISIBLE);
                } else {
                    listQtdCan.setVisibility(view.INVISIBLE);
                    textViewCan.setVisibility(view.INVISIBLE);
                }

                String cExibindo = csmobile.mxGetString(cursor, "exibir").trim();
                String cDatSep = csmobile.mxGetString(cursor, "cfidatsep").trim();

                // Defaults are reset on every bind because CursorAdapter recycles row views, and a
                // recycled row could keep the previous row's icon or visibility.
                view.setBackgroundColor(Color.WHITE);

                listHSEP.setVisibility(view.GONE);
                listSTA.setVisibility(view.INVISIBLE);
                listSEP.setVisibility(view.VISIBLE);
                listIMG.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));

                // Icons are tested in order: red when flagged "S", grey when nothing is separated,
                // green when the separated quantity lies between the required quantity and
                // required × nMargemSep, and orange when it differs otherwise. Example with margin
                // 1.1 and required 10: 10.5 is green, 12 and 4 are orange.
                if (csmobile.mxGetString(cursor, "cfiindsep").equals("S")){
                    listSEP.setVisibility(view.VISIBLE);
                    listIMG.setImageDrawable(getResources().getDrawable(R.drawable.red_check));
                } else if (
                    (!csmobile.mxGetString(cursor, "cfiindsep").equals("S"))
                    && (csmobile.mxGetDouble(cursor, "cfiqtssep") == 0)
                ){
                    listSEP.setVisibility(view.VISIBLE);
                    listIMG.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
                } else if (
                    (csmobile.mxGetDouble(cursor, "cfiqtssep") > 0)
                    && ( csmobile.mxGetDouble(cursor, "cfiqtssep") >= csmobile.mxGetDouble(cursor, "cfiqtdsep") )
                    && ( csmobile.mxGetDouble(cursor, "cfiqtssep") <= (csmobile.mxGetDouble(cursor, "cfiqtdsep") * MenuActivity.nMargemSep) )
                ){
                    listSEP.setVisibility(view.VISIBLE);
                    listIMG.setImageDrawable(getResources().getDrawable(R.drawable.green_check));
                } else if (
                    (csmobile.mxGetDouble(cursor, "cfiqtssep") > 0)
                    && ( csmobile.mxGetDouble(cursor, "cfiqtssep") != csmobile.mxGetDouble(cursor, "cfiqtdsep") )
                ){
                    listSEP.setVisibility(view.VISIBLE);
                    listIMG.setImageDrawable(getResources().getDrawable(R.drawable.orange_check));
                }

                final ImageView listImgPro = (ImageView) view.findViewById(R.id.listImgPro);
                MenuActivity.MakeImg(SeparacaoActivity.this, listImgPro, csmobile.mxGetString(cursor, "cfiprosep"));

                // Fixed text sizes apply only for densities 1 and 1.5; other densities keep the
                // layout's sizes.
                if (MenuActivity.density == 1){
                    listPRO.setTextSize(20);
                    listDES.setTextSize(20);
                    listEMB.setTextSize(20);
                    listQTD.setTextSize(18);
                    listLOC.setTextSize(18);
                    listSEP.setTextSize(18);
                    listSTA.setTextSize(18);
                    listEST.setTextSize(18);
                    listEST3.setTextSize(18);
                    textView4.setTextSize(18);
                    listQtdCan.setTextSize(18);
                    textViewCan.setTextSize(18);
                } else if (MenuActivity.density == 1.5) {
                    listPRO.setTextSize(12);
                    listDES.setTextSize(12);
                    listEMB.setTextSize(12);
                    listQTD.setTextSize(12);
                    listLOC.setTextSize(12);
                    listSEP.setTextSize(12);
                    listSTA.setTextSize(12);
                    listEST.setTextSize(12);
                    listEST3.setTextSize(12);
                    textView4.setTextSize(12);
                    listQtdCan.setTextSize(12);
                    textViewCan.setTextSize(12);
                }
            }
        };
        // Each call installs a new adapter over the freshly queried cursor.
        grItens.setAdapter(dsSep2);
	}

	/**
	 * Replaces the local copy of the lot with the server's current items. The previous local rows
	 * are kept in mxsepcfi_bkp, and the previous lot number in cfinoacfg, so that ConcluirColeta
	 * can restore them.
	 */
	public class DownloadItensOS extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog progressDialog;
		private String cErro;

		/**
		 * This dsSEP is a server ResultSet and hides the activity's Cursor field of the same name
		 * inside the task.
		 */
		ResultSet dsIMA, dsSEP;
		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(SeparacaoActivity.this, false);
		}

		@Override
		protected void onPostExecute(Void result) {

			progressDialog.dismiss();
			// cErro is always set at the start of doInBackground, so it is non-null here. The list
			// is loaded even after an error, from whatever local rows exist.
			if (!cErro.equals(""))
				new mxAlert(SeparacaoActivity.this, cErro).Show();
			CarregaItens();
			
			AtualizaSta();
		}

		@Override
		protected Void doInBackground(Void... params) {

			cErro = "";

			try {
				// The current lot moves into cfinoacfg and cfinoscfg becomes 0 until the download
				// completes, which keeps onResume from reloading half-filled data.
				MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoacfg = cfinoscfg");
				MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoscfg = 0");

				MenuActivity.csmobile.executeSQL("drop table if exists mxsepcfi_bkp");
				// The backup is rebuilt from scratch on each download, so only the most recent
				// previous contents survive.
				MenuActivity.csmobile.executeSQL("CREATE TABLE mxsepcfi_bkp AS SELECT * FROM mxsepcfi");
				
				String cNCar = ListaOS.cItemSel.trim();

				SeparacaoActivity.this.csmobile.executeSQL("delete from mxsepcfi");
				SeparacaoActivity.this.csmobile.executeSQL("delete from mximacfi");

	    		// Fetches the items of this lot's deliveries in status "Lote". Packing, barcodes,
	    		// stock and decimal count come from subqueries that each take one matching row.
	    		dsSEP = MenuActivity.service.jdbcExecQuery(
					"select a.cfistaipe, a.cfiqtpipe, a.cfiqtdipe, a.cficoripe, a.cfipetipe, a.cfiproipe, a.cfidesipe, a.cfiembipe, (select c.cfilocEST from mxESTcfi c where a.cfiproipe = c.cfiPROEST AND C.CFITESEST = A.CFITESIPE limit 1) as cfisepipe, (a.cfiqtpipe - a.cfiqtdipe) as cfiqtdipe, a.sr_recno, " +
					"(select c.cfimaqlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfimaqlis, b.cfibsepet, (select c.cfibarlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibarlis, " +
					"(select c.cfiestlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiestlis, (select c.cfibaflis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibaflis, " +
					"(select c.cfibpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibpclis, (select c.cfipctlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfipctlis, " +
					"(select c.cfiqpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiqpclis, " +
					"b.cfipedpet, " +
					"(select cfindqemb from mxembcfi where cficodemb=(select cfiemblis from mxliscfi where cficodlis=a.cfiproipe)) as cfindqemb " +
	    			"from mxipecfi a, mxpetcfi b where a.cfipetipe = b.cficodpet and b.cfist2pet = 'Lote' and b.cfibsepet = " + cNCar
				);
	    		if (dsSEP == null) cErro = "Falha na comunicação com o banco de dados.";
	    		
	    		// A null or empty result inserts nothing but still marks the lot as loaded below.
	    		if ((!cErro.trim().equals("")) || (MenuActivity.service.jdbcIsEmpty(dsSEP)))
	    		{}
	    		else
	    		{
					String cCodPetAux = "", cMpe = "";
	    			MenuActivity.service.jdbcTop(dsSEP);
        			do
        			{
						final String cCor = MenuActivity.service.jdbcGetString(dsSEP, "cficoripe");
						String cCodBarA = MenuActivity.service.jdbcGetString(dsSEP, "cfibarlis");
						String cCodPed = MenuActivity.service.jdbcGetString(dsSEP, "cfipedpet");
						cCodPetAux = MenuActivity.service.jdbcGetString(dsSEP, "cfipetipe");
						String cDesAux = "";

						// A colour code swaps in the colour variant's barcode, and the variant's
						// description is appended to the item description.
						if (!cCor.trim().equals("")){
							ResultSet dsCov = MenuActivity.service.jdbcExecQuery("select cfibarlis,cfideslis from mxliscfi where cficodlis in (select cfiprocov from mxcovcfi where cfidoccov = '" + sqlTexto(cCodPed) + "' and cficodcov = '" + sqlTexto(cCor) + "'" + " limit 1)");
							cCodBarA = MenuActivity.service.jdbcGetString(dsCov, "cfibarlis");
							cDesAux = MenuActivity.service.jdbcGetString(dsCov, "cfideslis");
						}

						// Text placeholders are quoted and escaped, while numeric ones are
						// inserted bare with decimal commas turned into dots; cfidatsep starts
						// empty.
						String cInsert = "insert into mxsepcfi (cficorsep, cfibpcsep, cfibarsep, cfipedsep, cfipetsep, cfiprosep, cfidessep, cfiembsep, cfilocsep, cfiqtdsep, sr_recno, cfibsepet, cfiestsep, cfibafsep, cfipctsep, cfidatsep, cfiqtssep, cficnfsep, cfiqpcsep, cfiindsep, cfindqsep) values ('<cor>', '<bpc>', '<bar>', <ped>, <pet>, '<pro>', '<des>', '<emb>', '<loc>', <qtd>, <recno>, <bse>, <est>, '<baf>', <pct>, '', <qts>, 0, <qpc>, '<ind>', <ndq>)";

						if (cDesAux.trim().equals("")){
							cInsert = cInsert.replace("<des>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfidesipe")));
						} else {
							cInsert = cInsert.replace("<des>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfidesipe").trim() + " - " + cDesAux.trim()));
						}

						cInsert = cInsert.replace("<cor>", sqlTexto(cCor.trim())).replace("<bar>", sqlTexto(cCodBarA)).replace("<ped>", cCodPed).replace("<bpc>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfibpclis"))).replace("<baf>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfibaflis"))).replace("<pet>", MenuActivity.service.jdbcGetString(dsSEP, "cfipetipe")).replace("<pro>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfiproipe"))).replace("<emb>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfiembipe"))).replace("<qtd>", MenuActivity.service.jdbcGetString(dsSEP, "cfiqtpipe").replace(",", ".")).replace("<recno>", MenuActivity.service.jdbcGetString(dsSEP, "sr_recno").replace(",", ".")).replace("<bse>", MenuActivity.service.jdbcGetString(dsSEP, "cfibsepet").replace(",", ".")).replace("<est>", MenuActivity.service.jdbcGetString(dsSEP, "cfiestlis").replace(",", ".")).replace("<pct>", MenuActivity.service.jdbcGetString(dsSEP, "cfipctlis").replace(",", ".")).replace("<qpc>", MenuActivity.service.jdbcGetString(dsSEP, "cfiqpclis").replace(",", ".")).replace("<qts>", MenuActivity.service.jdbcGetString(dsSEP, "cfiqtdipe").replace(",", "."));

						// When cfimaqlis is "S", the product code itself is stored as the
						// location; otherwise the stock location from mxESTcfi is used.
						if (MenuActivity.service.jdbcGetString(dsSEP, "cfimaqlis").equals("S")){ cInsert = cInsert.replace("<loc>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfiproipe")));
						} else cInsert = cInsert.replace("<loc>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfisepipe"))); // localizacao

						// Server status "SepaP" becomes flag "S", which AtualizaSta and the row
						// icon treat as done.
						if (MenuActivity.service.jdbcGetString(dsSEP, "cfistaipe").equals("SepaP")){
							cInsert = cInsert.replace("<ind>", "S");
						} else cInsert = cInsert.replace("<ind>", "N");

						cInsert = cInsert.replace("<ndq>", MenuActivity.service.jdbcGetString(dsSEP, "cfindqemb"));

	    				SeparacaoActivity.this.csmobile.executeSQL(cInsert);
        				
        				MenuActivity.getImg(MenuActivity.service.jdbcGetString(dsSEP, "cfiproipe"));
        				// One movement entry is appended per inserted row, and all of them are
        				// sent to the server in a single call after the loop.
        				cMpe += MenuActivity.GrvMpe("3 - Pedido em separação", Integer.valueOf(cCodPetAux));
        			} while(MenuActivity.service.jdbcSkip(dsSEP));
        			MenuActivity.service.jdbcExecSQL(cMpe);
	    		}

				// Setting cfinoscfg to the lot only at this point is what lets onResume reload the
				// list afterwards.
				MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoscfg = " + cNCar);
	    		// On the server, the lot moves from status "D" to "E" with its start date and
	    		// time; the update matches only lots still in "D".
	    		MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfidinbse = current_date, cfihinbse = substr(current_time::text,1,8), cfistabse = 'E' where cfistabse = 'D' and cficodbse = " + cNCar);
	    		// dsCFG is re-read so later reads of cfinoscfg see the new value.
	    		MenuActivity.dsCFG = MenuActivity.csmobile.executeQuery("select * from mxcfgcfi");

	    	} catch (Exception e) {
				// Some exceptions have no message, so the exception's toString is used instead.
				cErro = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return null;
		}

	}

	/**
	 * With codbar empty, the task works from a tapped row's view; with a barcode, it works from
	 * local rows matching the barcode and sends the read quantity.
	 */
	public class sepVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {

		ProgressDialog progressDialog;
		public Context cContext;
		ResultSet dsCance;
		public View view;
		boolean lRet;
		int nCodBse;
		public String codbar = "", cCodPed = "";
		public int nQtdLeitura = 1;

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(cContext, false);
		}

		@Override
		protected Void doInBackground(Object... params) {

			nCodBse = (Integer) params[0];

			Cursor dsPet = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
			dsPet.moveToFirst();

			String cPedidos = "";
			for (int i = 0;i <= (dsPet.getCount() - 1);i++){
				cPedidos = cPedidos + MenuActivity.csmobile.mxGetString(dsPet, "cfipetsep") + ",";
				dsPet.moveToNext();
			}
			// The trailing 0 keeps the IN list valid even with no local deliveries. Example:
			// deliveries 15 and 16 give "15,16,0".
			cPedidos = cPedidos + "0";

			// Returns the items of those local deliveries that the server now marks as cancelled.
			String cIn = "select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in (" + cPedidos + "))";

			dsCance = MenuActivity.service.jdbcExecQuery(cIn);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (progressDialog != null){
				progressDialog.dismiss();
			}

			String cPetCance = "";
			double nQtdCance = 0;

			if (MenuActivity.service.jdbcIsEmpty(dsCance)){
			} else {
				MenuActivity.service.jdbcTop(dsCance);
				do {
					// The end-of-data check inside the loop stops before reading past the last
					// row.
					if (MenuActivity.service.jdbcEof(dsCance)) break;
					nQtdCance = nQtdCance + Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
					// Writes the cancelled quantity onto the local rows for that product in that
					// delivery.
					MenuActivity.csmobile.executeSQL("update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>", sqlTexto(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe"))) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));
					// cCanceAux is a pipe-separated list of deliveries already announced. Example:
					// with "15|", delivery 15 is found as "|15|" and not announced again.
					if (!("|" + cCanceAux).contains("|" + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe") + "|")) {
						cPetCance = MenuActivity.service.jdbcGetString(dsCance, "cfipetipe");
					}
				} while (MenuActivity.service.jdbcSkip(dsCance));
			}
			// The list is reloaded so the cancelled quantities and row icons show up.
			if (nQtdCance > 0){
				CarregaItens();
			}

			String cDescri, cProdut, cEmbala, cQTD = "", cSep = "";

			if (codbar.trim() == ""){
				TextView listDES, listPRO, listEMB, listQTD, listSEP;
				listDES  = (TextView) view.findViewById(R.id.listDES);
				listPRO  = (TextView) view.findViewById(R.id.listPRO);
				listEMB  = (TextView) view.findViewById(R.id.listEMB);
				listQTD  = (TextView) view.findViewById(R.id.listQTD);
				listSEP  = (TextView) view.findViewById(R.id.listSEP);

				cDescri = listDES.getText().toString(); cProdut = listPRO.getText().toString(); cEmbala = listEMB.getText().toString();
				cQTD = listQTD.getText().toString();
				cSep = listSEP.getText().toString();
			} else {
				Cursor dsOut = MenuActivity.csmobile.executeQuery(
					"select cfidessep, cfiprosep, cfiembsep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi where cfibarsep = '<bar>' or cfibpcsep = '<bar>' or cfibafsep = '<bar>'"
					.replace("<bar>", codbar.replace("'", "''"))
				);

				cDescri = MenuActivity.csmobile.mxGetString(dsOut, "cfidessep"); cProdut = MenuActivity.csmobile.mxGetString(dsOut, "cfiprosep"); cEmbala = MenuActivity.csmobile.mxGetString(dsOut, "cfiembsep");
				cQTD = MenuActivity.csmobile.mxGetString(dsOut, "cfiqtdsep");
				cSep = MenuActivity.csmobile.mxGetString(dsOut, "cfiqtssep");
			}

			// Strips the label suffixes that the row views add, such as "/" and "/ Conferido". The
			// literal "New Text" is read as zero.
			Double nTotal = Double.valueOf(cQTD.replace("/ Conferido", "").trim());
			Double nQtdSep = Double.valueOf(cSep.replace("/", "").replace("New Text", "0"));

			boolean lContinua = true;
			// Example: required 10, separated 6 and cancelled 4 gives 4 > 4, which is false and
			// stops with an error sound. With cancelled 3 it continues and passes 7.0 as the
			// quantity to separate.
			if (nQtdCance > 0){ // recarrega a qtd
				Cursor dsOut = MenuActivity.csmobile.executeQuery(
						"select sum(cficansep) as can, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as sep from mxsepcfi where cfiprosep = '<pro>'"
								.replace("<pro>", sqlTexto(cProdut))
				);
				double nQtdAux = MenuActivity.csmobile.mxGetDouble(dsOut, "qtd"),
						nQtsAux = MenuActivity.csmobile.mxGetDouble(dsOut, "sep"),
						nQtcAux = MenuActivity.csmobile.mxGetDouble(dsOut, "can");
				// nQtdCance sums cancellations across every delivery of the lot, so this
				// product-level recheck also runs when only other products were cancelled.
				if (!((nQtdAux - nQtsAux) > nQtcAux)) lContinua = false;
				cQTD = String.valueOf(nQtdAux - nQtcAux);
			}

			if (!lContinua){
				if (!cPetCance.equals("")){
					cCanceAux += cPetCance + "|";
					mxAlert csAlert = new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.");
					csAlert.Show();
				}
				MenuActivity.TocaSom(SeparacaoActivity.this, R.raw.error);
			} else {
				if (nQtdCance > 0){
					if (!cPetCance.equals("")){
						cCanceAux += cPetCance + "|";
						mxAlert csAlert = new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.");
						csAlert.Show();
					}
					MenuActivity.TocaSom(SeparacaoActivity.this, R.raw.error);
				}

				Intent iSepItem = new Intent(cContext, SeparaItemActivity.class);
				iSepItem.putExtra("PROITE", cProdut);
				iSepItem.putExtra("DESITE", cDescri);
				iSepItem.putExtra("EMBITE", cEmbala);
				iSepItem.putExtra("QTDSEP", cQTD);
				iSepItem.putExtra("CODPED", cCodPed);
				iSepItem.putExtra("CODBAR", codbar);
				// QTSSEP is a String when the row was tapped and an int for scans, so the
				// receiving screen must accept both.
				if (codbar.trim() == ""){
					iSepItem.putExtra("QTSSEP", cSep);
				} else {
					iSepItem.putExtra("QTSSEP", nQtdLeitura);
				}

				// Started without a result code; onResume reloads the list when the user comes
				// back.
				cContext.startActivity(iSepItem);
			}
		}
	}
	
	/**
	 * Marks the whole lot as unavailable ("I") on the server and records a "Produto indisponível"
	 * movement for each local delivery, all in one batch.
	 */
	public class ItemIndisponivel extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog progressDialog;
		String cErro = "";

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(SeparacaoActivity.this, false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			Cursor dsAux = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");

			String cSql = "update mxbsecfi set cfistabse = 'I' where cficodbse = " + ListaOS.cItemSel.trim() + ";";

			while (!MenuActivity.csmobile.mxEof(dsAux)){
				// Each movement code is one past the highest code already stored for that
				// delivery, starting at 1 when none exist. The store number is read from the
				// server configuration.
				cSql = cSql + "insert into mxmpecfi (cficodmpe,cficplmpe,cfipetmpe,cfinljmpe,cfistampe,cfidatmpe,cfihormpe) values ((select coalesce(max(cficodmpe),0)+1 from mxmpecfi where cfipetmpe = " + MenuActivity.csmobile.mxGetString(dsAux, "cfipetsep") + "), 'Produto indisponível', " + MenuActivity.csmobile.mxGetString(dsAux, "cfipetsep") + ", (select trim(cfivalcfg)::int from mxcfgcfi where cficmpcfg = 'CFINLJCFG'), 'Lote', current_date, substr(current_time::text,1,8));";
				if (!dsAux.moveToNext()) break;
			}

			cErro = MenuActivity.service.jdbcExecSQL(cSql);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// jdbcExecSQL reports success with the text "<OK>"; any other text is shown as the
			// error.
			if (cErro.equals("<OK>")){
				Intent i = new Intent();
				setResult(RESULT_OK, i);
				finish();
			} else {
				mxAlert csAlert = new mxAlert(SeparacaoActivity.this, cErro);
				csAlert.Show();
			}
		}
	}

    /**
     * Deliveries already announced as cancelled, separated by "|"; the list lasts as long as the
     * activity.
     */
    String cCanceAux= "";

    /**
     * Closes the lot on the server. It then puts back the local configuration and mxsepcfi rows
     * that DownloadItensOS saved.
     */
    public class ConcluirColeta extends AsyncTask<Void, Integer, Void> {

		ProgressDialog progressDialog;
		String cErro = "";
		public String cRefere = "";
		
		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(SeparacaoActivity.this, false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			String cSql = "", cCodPet = "";
			String cNC = MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg");

			ResultSet dsCan = MenuActivity.service.jdbcExecQuery("select count(*) as qtd from mxpetcfi where cfistapet <> 'Cance' and cfibsepet = " + cNC);

			if (dsCan == null) cErro = "Falha na comunicação com o banco de dados.";
			else {
				// With no non-cancelled delivery left in the lot, the lot gets status "I";
				// otherwise it gets "C". In both cases the finish date and time are recorded.
				if ((dsCan == null) || (Integer.valueOf(MenuActivity.service.jdbcGetString(dsCan, "qtd")) <= 0)){
					cSql = cSql + "update mxbsecfi set cfidfibse = current_date, cfihfibse = substr(current_time::text,1,8), cfistabse = 'I' where cficodbse = " + cNC + ";";
				} else {
					cSql = cSql + "update mxbsecfi set cfidfibse = current_date, cfihfibse = substr(current_time::text,1,8), cfistabse = 'C' where cficodbse = " + cNC + ";";
				}

	            // One group per order and delivery. Each delivery gets the reference, plus the
	            // prism when that order has one, and a "4 - Pedido em conferência" movement.
	            Cursor dsSepAux = MenuActivity.csmobile.executeQuery("select cfipedsep, cfipetsep, cfiprisep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi group by cfipedsep, cfipetsep");
				dsSepAux.moveToFirst();
				for (int i = 0;i <= (dsSepAux.getCount() - 1);i++){
					cCodPet = MenuActivity.csmobile.mxGetString(dsSepAux, "cfipetsep");
					// Writes into the activity's shared cPrisma field.
					cPrisma = MenuActivity.csmobile.mxGetString(dsSepAux, "cfiprisep");
					if (cPrisma.trim().equals("")){
						cSql = cSql + "update mxpetcfi set cfirprpet = '" + sqlTexto(this.cRefere) + "' where cfistapet <> 'Cance' and cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsSepAux, "cfipetsep")) + ";";
					} else {
						cSql = cSql + "update mxpetcfi set cfirprpet = '" + sqlTexto(this.cRefere) + "', cfiprspet = '" + sqlTexto(cPrisma) + "' where cfistapet <> 'Cance' and cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsSepAux, "cfipetsep")) + ";";
					}

					cSql = cSql + MenuActivity.GrvMpe("4 - Pedido em conferência", Integer.valueOf(cCodPet));
					dsSepAux.moveToNext();
				}

				// All statements go to the server in a single call, and the local state is
				// restored only when it answers "<OK>".
				cErro = MenuActivity.service.jdbcExecSQL(cSql);
				if (cErro.equals("<OK>")){
					// cfinoscfg takes back the lot saved in cfinoacfg, and mxsepcfi gets the
					// backed-up rows again. The restored lot differs from the one just closed, so
					// onResume will not reload this screen.
					MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoscfg = cfinoacfg");
					MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoacfg = 0");
					MenuActivity.csmobile.executeSQL("delete from mxsepcfi");
					MenuActivity.csmobile.executeSQL("insert into mxsepcfi select * from mxsepcfi_bkp");
					MenuActivity.csmobile.executeSQL("delete from mxsepcfi_bkp");
					MenuActivity.dsCFG = MenuActivity.csmobile.executeQuery("select * from mxcfgcfi");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null) progressDialog.dismiss();

			if (cErro.trim().equals("<OK>")){
				Intent i = new Intent();
				setResult(RESULT_OK, i);
				finish();
			} else {
				mxAlert csAlert = new mxAlert(SeparacaoActivity.this, cErro);
				csAlert.Show();
			}
			
		}
		
	}

	public static Bitmap getImageBitmap(String url, String cArq) {
		URL imageUrl = null;
		Bitmap bm = null;

		boolean lWWW = false;
		if (url.contains("www.")){
			lWWW = true;
		}

		String cUrl = "", cUrlAux = "smb://";
		if (!lWWW){
			cUrlAux = cUrlAux + MenuActivity.service.cNIP;
			cUrl = url.substring(url.indexOf(":8088"));
		} else cUrlAux = "";

		try {
			URLConnection conn= null;
			SmbFile smbimg = null;

			boolean lExiste = true;

			if (lWWW){
				imageUrl = new URL(url);
				conn = imageUrl.openConnection();
				conn.connect();
				lExiste = true;
			} else {
				String domain = null;
				String username = "postgres";
				String password = "SMB_PASSWORD";
				NtlmPasswordAuthentication smbAuth = new NtlmPasswordAuthentication(domain, username, password);
				smbimg = new SmbFile (cUrlAux + cUrl.replace(":8088", ""), smbAuth);
				lExiste = smbimg.exists();
			}
			if (lExiste) {
				BufferedInputStream bis = null;
				if (lWWW) {
					InputStream is = conn.getInputStream();
					bis = new BufferedInputStream(is);
				} else {
					bis = new BufferedInputStream(smbimg.getInputStream());
				}
				// The file is written only when cArq is given and does not exist yet, so an
				// existing copy is never overwritten.
				if (!cArq.trim().equals("")){
					File arq = new File(cArq);
					if (!arq.exists()) {
						FileOutputStream fOut = new FileOutputStream(cArq);

						byte[] buffer = new byte[1024];
						int len = 0;
						// The stream is copied in 1 KB chunks until read returns no more bytes.
						while ((len = bis.read(buffer)) > 0) {
							fOut.write(buffer, 0, len);
						}
						fOut.flush();
						fOut.close();
					}
				}
				bis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
}
