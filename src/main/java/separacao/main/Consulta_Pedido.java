/*
 * Shows the items of one order and lets the user check (mode "Conferir") or collect (mode
 * "Coletar") them; the mode is read from MenuActivity.cAcao throughout. On creation,
 * CarregarDadosPedido rebuilds the local mxipecfi table from remote rows, and CarregaItensPedido
 * then marks each row's display status and binds the list. In check mode, tapping a row runs
 * confVerificaStatusEntrega, which records remote cancellations locally and otherwise opens
 * SeparaItemActivity for request 99; its return reloads the list. Concluding goes through a
 * confirmation and MenuActivity.getVolumes, and an OK result for request 88 runs EnviaConferencia,
 * which writes the results remotely in one batch and closes the screen.
 */
package separacao.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.ResultSet;

public class Consulta_Pedido extends Activity{

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * lbCODPED holds the order code that both CarregarDadosPedido and the row-click handler read
     * back as text, so it has to be filled in before either runs.
     */
    TextView lbCODPED, lbCLIPED, lbNOMREP, h1, h2, h3, btRefazerUltima;
    ListView grItens;
    Button btOk;
    DrawerLayout mDrawerLayout;
    /**
     * Public and static so other classes can read the current order code; the inner task classes
     * declare their own cCodPed fields, which hide this one inside them.
     */
    public static String cCodPed;
    public static View grItemView;
    /**
     * Height of the list's parent, measured once after the first layout; 0 means it has not been
     * measured yet. It is used to put the first row halfway down the list.
     */
    int nHeight = 0;

    /**
     * Runs on the UI thread when a started screen returns; request 99 is the item screen opened by
     * confVerificaStatusEntrega.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 99 the result code is not checked, so the list is rebuilt from the local
        // table whether the item screen saved anything or not.
        if(requestCode == 99 && MenuActivity.cAcao.equals("Conferir")) {
            // CursorAdapter requires a column named _id, so the query supplies a constant 0 for
            // every row.
            Cursor dsCNF = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by cfiqtcipe");
                    CarregaItensPedido(dsCNF);
        }
        else if(requestCode == 99 && MenuActivity.cAcao.equals("Coletar")){
            Cursor dsPRO = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by cfiqtcipe");
                CarregaItensPedido(dsPRO);
        }
        else if(requestCode == 88 && MenuActivity.cAcao.equals("Conferir") && resultCode == RESULT_OK) {
            EnviaConferencia enviaConferencia = new EnviaConferencia();
            enviaConferencia.lConcluido = true;
            enviaConferencia.execute();
        }
    }

    /**
     * Views are looked up and listeners attached before CarregarDadosPedido starts at the end,
     * because that task reads lbCODPED in onPreExecute and fills labels and the list when it
     * finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Apresentar e selecionar tela de confer^ncia ou itens do pedido */
        setContentView(R.layout.frm_consulta_pedido);

        // Keeps the display awake while this screen is in front, so the screen does not turn off
        // during scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* Captura objetos */
        btOk = (Button) findViewById(R.id.confBtConcluir);
        h1 = (TextView) findViewById(R.id.consultaHeader1);
        h2 = (TextView) findViewById(R.id.consultaHeader2);
        h3 = (TextView) findViewById(R.id.consultaHeader3);
        btRefazerUltima = (TextView) findViewById(R.id.consultaRefazerUltima);
        lbCODPED = (TextView) findViewById(R.id.consultaPedCOD);
        lbCLIPED = (TextView) findViewById(R.id.consultaPedCLI);
        grItens = (ListView) findViewById(R.id.consultaPedItens);


        // Example: a selection of "Reserva 1234" becomes "1234". Confirma_Os_Coleta.cPedSel must
        // already be set, or replace throws on null.
        cCodPed = Confirma_Os_Coleta.cPedSel.replace("Reserva", "").trim();
        lbCODPED.setText(cCodPed);
        lbCLIPED.setText("");

        TextView nomRep = (TextView) findViewById(R.id.consultaNOMREP);

        nomRep.setText("Olá " + MenuActivity.cNomRep);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer toggle only forwards the open and close events to its base class; it is
        // registered so that the drawer reports its state changes.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.burger_menu,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        MenuActivity.setNomeSistema(this);

        ImageView ivMenu = (ImageView) findViewById(R.id.consultaMenu);
        // The menu image opens the left drawer that holds the option to redo the last check.
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        LinearLayout lHeader = (LinearLayout) findViewById(R.id.consultaPedHeader);

        // Collect mode gets a blue header, hides the redo option and never gives btOk a listener;
        // check mode gets a red header and wires both actions.
        if(MenuActivity.cAcao.equals("Coletar")){
            lHeader.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
            btRefazerUltima.setVisibility(View.GONE);
        }
        else{
            lHeader.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
            btRefazerUltima.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-empty return from RefazerUltimaConferencia reloads the whole order
                    // from the remote source; with an empty return nothing is reloaded. The drawer
                    // is closed in both cases.
                    String cRet = MenuActivity.RefazerUltimaConferencia();
                    if (!cRet.equals("")){
                        CarregarDadosPedido carregarDadosPedido = new CarregarDadosPedido();
                        carregarDadosPedido.execute();
                    }

                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            });

            btOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConcluirConferencia();
                }
            });
        }

        // Taps only act in check mode. The tapped row view is handed to the task so that it can
        // read product, description and packaging from the row's text views.
        grItens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (MenuActivity.cAcao.equals("Conferir")) {
                    confVerificaStatusEntrega cnf = new confVerificaStatusEntrega();
                    cnf.cContext = Consulta_Pedido.this;
                    cnf.view = view;
                    cnf.cCodPed = lbCODPED.getText().toString();
                    // The value passed here is cast to int in doInBackground, so
                    // Confirma_Os_Coleta.cCodLot must hold an Integer.
                    cnf.execute(Confirma_Os_Coleta.cCodLot);
                }
            }
        });

        CarregarDadosPedido carregarDadosPedido = new CarregarDadosPedido();
        carregarDadosPedido.execute();
    }

    /**
     * Refuses to conclude while any local mxcnfcfi row has a null cancelled quantity, zero checked
     * quantity and an empty indicator. In that case it alerts and plays the error sound; otherwise
     * it asks for confirmation. "Sim" hands the base code and "C" to MenuActivity.getVolumes, and
     * "Não" just closes the dialog.
     */
    private void ConcluirConferencia(){

        Cursor dsCHK = MenuActivity.csmobile.executeQuery("select cficnfsep as cnf from mxcnfcfi where cficansep is null and cficnfsep = 0 and cfiindsep = ''");
        if (dsCHK.getCount() > 0) {
            mxAlert x = new mxAlert(this, "Ainda não foram conferidos todos produtos deste pedido.");
            x.Show();
            MenuActivity.TocaSom(this, R.raw.error);
            return;
        }

        // The Holo light dialog theme is applied through a wrapper context so the dialog looks the
        // same whatever the activity's own theme is.
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);

        alert.setMessage("Confirma a conclusão desta conferência ?");
        alert.setTitle("Concluir conferência");
        alert.setPositiveButton("Sim",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MenuActivity.getVolumes(Consulta_Pedido.this, ListaOS.cItemSel, "C");
                    }
                });

        alert.setNegativeButton("Não",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alert.create().show();
    }

    /**
     * Doubles single quotes so that a value can sit inside a single-quoted SQL literal, for
     * example D'AGUA becomes D''AGUA. A null input returns null, which then becomes the text
     * "null" when it is concatenated.
     */
    private static String textoSql(String cValor) {
        if (cValor == null)
            return null;
        return cValor.replace("'", "''");
    }

    /**
     * Takes ownership of dsPed and closes it, so callers must not use it afterwards. For each row
     * it sums cfiqtcipe and cfiqtdipe over all local rows with the same product, description and
     * packaging. It sets exibir to 2 when the sums are equal and positive, to 1 when they differ
     * and cfiqtcipe is positive, and leaves exibir untouched when cfiqtcipe is zero.
     */
    private void CarregaItensPedido(Cursor dsPed){

        /* Marca itens totalmente conferidos (exibir = 2) ou parcialmente conferidos (exibir = 1) */
        for(int nX=0;nX<=dsPed.getCount() - 1;nX++){
            // Because the sums are taken over every matching row, rows for the same product from
            // different delivery orders get the same mark. Example: rows with cfiqtcipe 3 and 2
            // and cfiqtdipe 5 and 0 both get exibir 2, since 5 equals 5.
            Cursor dsEST = MenuActivity.csmobile.executeQuery("select sum(cfiqtcipe) as cfiqtcipe, sum(cfiqtdipe) as cfiqtdipe from mxipecfi where cfiproipe = '" +
                    textoSql(MenuActivity.csmobile.mxGetString(dsPed, "cfiproipe")) + "' and cfidesipe = '" +
                    textoSql(MenuActivity.csmobile.mxGetString(dsPed, "cfidesipe")) + "' and cfiembipe = '" +
                    textoSql(MenuActivity.csmobile.mxGetString(dsPed, "cfiembipe")) + "'");

            if (MenuActivity.csmobile.mxGetDouble(dsEST, "cfiqtcipe") > 0 && (MenuActivity.csmobile.mxGetDouble(dsEST, "cfiqtcipe") == MenuActivity.csmobile.mxGetDouble(dsEST, "cfiqtdipe"))) {
                String updSQL = "update mxipecfi set exibir = 2 where cfiproipe = '" +
                        textoSql(MenuActivity.csmobile.mxGetString(dsPed, "cfiproipe")) + "' and cfidesipe = '" +
                        textoSql(MenuActivity.csmobile.mxGetString(dsPed, "cfidesipe")) + "' and cfiembipe = '" +
                        textoSql(MenuActivity.csmobile.mxGetString(dsPed, "cfiembipe")) + "'";
                MenuActivity.csmobile.executeSQL(updSQL);
            }
            else if (MenuActivity.csmobile.mxGetDouble(dsEST, "cfiqtcipe") > 0 && (MenuActivity.csmobile.mxGetDouble(dsEST, "cfiqtcipe") != MenuActivity.csmobile.mxGetDouble(dsEST, "cfiqtdipe"))) {
                String updSQL = "update mxipecfi set exibir = 1 where cfiproipe = '" +
                        textoSql(MenuActivity.csmobile.mxGetString(dsPed, "cfiproipe")) + "' and cfidesipe = '" +
                        textoSql(MenuActivity.csmobile.mxGetString(dsPed, "cfidesipe")) + "' and cfiembipe = '" +
                        textoSql(MenuActivity.csmobile.mxGetString(dsPed, "cfiembipe")) + "'";
                MenuActivity.csmobile.executeSQL(updSQL);
                }
            dsEST.close();
            dsPed.moveToNext();
            }
        dsPed.close();

        // The list is re-queried after the updates and ordered by exibir, so partially matched
        // rows (1) come before fully matched ones (2).
        Cursor dsCNF = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by exibir");
        dsCNF.moveToFirst();

        // The previous adapter's cursor is closed before the new adapter replaces it, so repeated
        // reloads do not leave cursors open.
        if (grItens.getAdapter() != null)
            ((CursorAdapter) grItens.getAdapter()).getCursor().close();
        grItens.setAdapter(new CursorAdapter(this, dsCNF) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(parent.getContext()).inflate(R.layout.lista_separacao, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView txtPro = (TextView) view.findViewById(R.id.listPRO);
                TextView txtDes = (TextView) view.findViewById(R.id.listDES);
                TextView txtEmb = (TextView) view.findViewById(R.id.listEMB);
                TextView txtQtd = (TextView) view.findViewById(R.id.listQTD);
                TextView txtLoc = (TextView) view.findViewById(R.id.listLOC);
                TextView txtEst = (TextView) view.findViewById(R.id.listEST);
                TextView txtSep = (TextView) view.findViewById(R.id.listSEP);
                TextView txtEst2 = (TextView) view.findViewById(R.id.listEST2);
                TextView txtEst3 = (TextView) view.findViewById(R.id.listEST3);
                TextView txtTextView4 = (TextView) view.findViewById(R.id.textView4);
                ImageView imgStatus = (ImageView) view.findViewById(R.id.listIMG);
                TextView txtQtdCan = (TextView) view.findViewById(R.id.listQtdCan);
                TextView txtCan = (TextView) view.findViewById(R.id.textViewCan);

                // The cancelled-quantity labels appear only when cficansep is above zero.
                if (MenuActivity.csmobile.mxGetInteger(cursor, "cficansep") > 0){
                    txtQtdCan.setVisibility(View.VISIBLE);
                    txtCan.setVisibility(View.VISIBLE);
                }
                else{
                    txtQtdCan.setVisibility(View.GONE);
                    txtCan.setVisibility(View.GONE);
                }

                txtPro.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiproipe"));
                txtDes.setText(MenuActivity.csmobile.mxGetString(cursor, "cfidesipe"));
                txtEmb.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiembipe"));

                ImageView imgPro = (ImageView) view.findViewById(R.id.listImgPro);
                MenuActivity.MakeImg(Consulta_Pedido.this, imgPro, MenuActivity.csmobile.mxGetString(cursor, "cfiproipe"));

                txtLoc.setVisibility(View.GONE);
                txtEst.setVisibility(View.GONE);
                txtEst2.setVisibility(View.GONE);
                txtEst3.setVisibility(View.GONE);
                txtSep.setVisibility(View.GONE);

                // cfindqipe sets the number of decimals, and commas become dots for locales that
                // use a decimal comma. Example: cfindqipe 2 and cfiqtdipe 3.5 give "3.50". Check
                // mode shows cfiqtdipe/cfiqtcipe, and collect mode shows cfiqtpipe/cfiqtdipe.
                if(MenuActivity.cAcao.equals("Conferir")){
                    txtQtd.setText("Quantidade " +
                            String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursor, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(cursor, "cfiqtdipe")).
                                    replace(",", ".") + "/" +
                                    String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursor, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(cursor, "cfiqtcipe")).
                                            replace(",", "."));
                }
                else{
                    txtQtd.setText("Quantidade " +
                            String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursor, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(cursor, "cfiqtpipe")).
                                    replace(",", ".") + "/" +
                                    String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursor, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(cursor, "cfiqtdipe")).
                                            replace(",", "."));
                }

                txtTextView4.setVisibility(View.GONE);

                // Text sizes are set only for densities of exactly 1 and 1.5; on any other density
                // the sizes from the layout are kept.
                if(MenuActivity.density == 1){
                    txtPro.setTextSize(20);
                    txtDes.setTextSize(20);
                    txtEmb.setTextSize(20);
                    txtQtd.setTextSize(18);
                    txtTextView4.setTextSize(18);
                    txtTextView4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                else if(MenuActivity.density == 1.5){
                    txtPro.setTextSize(12);
                    txtDes.setTextSize(10);
                    txtEmb.setTextSize(10);
                    txtQtd.setTextSize(12);
                    txtTextView4.setTextSize(12);
                    txtTextView4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                // The icon starts grey. It is red when cfiindipe is "S", green when cfiqtcipe is
                // positive and equal to cfiqtdipe, and orange when cfiqtcipe is positive and
                // different; these comparisons use integer reads. Collect mode hides the icon.
                if (MenuActivity.cAcao.equals("Conferir")){
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
                    if (MenuActivity.csmobile.mxGetString(cursor, "cfiindipe").equals("S"))
                        imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.red_check));
                    else
                    if (MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcipe") > 0 && MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcipe") == MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdipe"))
                        imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.green_check));
                    else
                    if (MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcipe") > 0 && MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcipe") != MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdipe"))
                        imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.orange_check));
                }
                else{
                    imgStatus.setVisibility(View.GONE);
                }
            }
        });

        // The listener removes itself on its first call, so it runs once per load. On the first
        // load it stores the parent's height and places row 0 that far down halved; for example, a
        // parent of 800 pixels puts row 0 at 400 pixels. Later loads use the stored height
        // directly.
        final LinearLayout parent = (LinearLayout) grItens.getParent();
        ViewTreeObserver observer = parent.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (nHeight == 0) {
                nHeight = parent.getMeasuredHeight();
                grItens.setSelectionFromTop(0, nHeight / 2);
            }
        }
        });

        if (nHeight > 0) {
            grItens.setSelectionFromTop(0, nHeight / 2);
        }
    }

    /**
     * The caller sets view, codbar, cCodPed and cContext before execute. An empty codbar makes the
     * task take the product from the tapped row; otherwise the local lookup is done by barcode.
     */
    public class confVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {
        public View view;
        public String codbar = "";
        public String cCodPed = "";
        public Context cContext;
        public boolean lStartActivity = true;

        ProgressDialog progressDialog;
        boolean lRet;
        int nCodBse;
        ResultSet dsCance;

        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(cContext, false);
        }

        @Override
        protected Void doInBackground(Object... params) {
            // The single parameter is unboxed as an int, and it selects the delivery orders whose
            // cfibsepet matches it.
            nCodBse = (int)params[0];

            // Fetches the item rows of every delivery order with status 'Cance' that has that
            // cfibsepet. Only the query runs off the UI thread; the rows are read in
            // onPostExecute.
            dsCance = MenuActivity.service.jdbcExecQuery(
                        "select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in " +
                        "(select cficodpet from mxpetcfi where cfistapet = 'Cance' and cfibsepet = " + String.valueOf(nCodBse) + ")");

            return null;
        }

        protected void onPostExecute(Void result) {
            if(progressDialog!=null)
                progressDialog.dismiss();

            double nCan = 0;

            // Each cancelled row adds its quantity to nCan and writes it into cficansep of
            // mxsepcfi (collect) or mxcnfcfi (check), matched by product and delivery order.
            // Example: delivery order 57, product A1, quantity 3 in check mode gives "update
            // mxcnfcfi set cficansep = 3 where cfiprosep = 'A1' and cfipetsep = 57".
            if (!MenuActivity.service.jdbcIsEmpty(dsCance)) {
                MenuActivity.service.jdbcTop(dsCance);

                while(!MenuActivity.service.jdbcEof(dsCance)){
                    nCan += Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));

                    String updSql = "update <tab> set cficansep = <can> where cfiprosep = '<pro>' and cfipetsep = ".
                            replace("<tab>", MenuActivity.cAcao.equals("Coletar")?"mxsepcfi":"mxcnfcfi").
                            replace("<can>", MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe")).
                            replace("<pro>", textoSql(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe"))) +
                            MenuActivity.service.jdbcGetString(dsCance, "cfipetipe");

                    MenuActivity.csmobile.executeSQL(updSql);

                    // The loop also ends when jdbcSkip reports that there is no next row.
                    if (!MenuActivity.service.jdbcSkip(dsCance))
                        break;
                }
            }

            // Any positive cancelled total reloads the order, alerts the user and returns before
            // the item screen is opened.
            if(nCan > 0){
                CarregarDadosPedido c = new CarregarDadosPedido();
                c.execute();

                mxAlert al = new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.");
                al.Show();
                MenuActivity.TocaSom(Consulta_Pedido.this, R.raw.error);
                return;
            }

            String cDes, cPro, cEmb, cQtd, cSep;
            Cursor csSep;

            if(codbar.trim() == ""){
                TextView tDes, tPro, tEmb, tQtd, tSep;

                tDes = (TextView) view.findViewById(R.id.listDES);
                tPro = (TextView) view.findViewById(R.id.listPRO);
                tEmb = (TextView) view.findViewById(R.id.listEMB);
                tQtd = (TextView) view.findViewById(R.id.listQTD);
                tSep = (TextView) view.findViewById(R.id.listSEP);

                cDes = tDes.getText().toString();
                cPro = tPro.getText().toString();
                cEmb = tEmb.getText().toString();
                cQtd = tQtd.getText().toString();
                cSep = tSep.getText().toString();

                // The totals are re-read from the local table instead of the row text. In check
                // mode the query aliases sum(cfiqtssep) as cfiqtdsep and sum(cficnfsep) as
                // cfiqtssep, so the same two extras carry mxcnfcfi's values.
                if (MenuActivity.cAcao.equals("Coletar")) {
                    csSep = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi where cfiprosep='<pro>' and cfidessep='<des>' and cfiembsep='<emb>'".
                            replace("<des>", textoSql(cDes)).
                            replace("<pro>", textoSql(cPro)).
                            replace("<emb>", textoSql(cEmb)));
                    cQtd = MenuActivity.csmobile.mxGetString(csSep, "cfiqtdsep");
                    cSep = MenuActivity.csmobile.mxGetString(csSep, "cfiqtssep");
                } else {
                    csSep = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtssep) as cfiqtdsep, sum(cficnfsep) as cfiqtssep from mxcnfcfi where cfiprosep='<pro>' and cfidessep='<des>' and cfiembsep='<emb>'".
                            replace("<des>", textoSql(cDes)).
                            replace("<pro>", textoSql(cPro)).
                            replace("<emb>", textoSql(cEmb)));
                    cQtd = MenuActivity.csmobile.mxGetString(csSep, "cfiqtdsep");
                    cSep = MenuActivity.csmobile.mxGetString(csSep, "cfiqtssep");
                }
            }
            else{
                // A barcode is matched against any of three barcode columns of mxsepcfi in both
                // modes, and product, description and packaging are taken from the result.
                csSep = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi where cfibarsep = '<bar>' or cfibpcsep = '<bar>' or cfibafsep = '<bar>'".
                        replace("<bar>", textoSql(codbar)));
                cDes = MenuActivity.csmobile.mxGetString(csSep, "cfidessep");
                cPro = MenuActivity.csmobile.mxGetString(csSep, "cfiprosep");
                cEmb = MenuActivity.csmobile.mxGetString(csSep, "cfiembsep");
                cQtd = MenuActivity.csmobile.mxGetString(csSep, "cfiqtdsep");
                cSep = MenuActivity.csmobile.mxGetString(csSep, "cfiqtssep");
            }

            // The extras are the product identity, the two totals, the order code and the barcode;
            // the item screen returns through request 99 to onActivityResult.
            Intent it = new Intent(cContext, SeparaItemActivity.class);
            it.putExtra("PROITE", cPro);
            it.putExtra("DESITE", cDes);
            it.putExtra("EMBITE", cEmb);
            it.putExtra("QTDSEP", cQtd);
            it.putExtra("QTSSEP", cSep);
            it.putExtra("CODPED", cCodPed);
            it.putExtra("CODBAR", codbar);

            startActivityForResult(it, 99);

        }
    }

    /**
     * Rebuilds the local mxipecfi table from the remote source each time it runs. onPreExecute
     * reads the order code from lbCODPED on the UI thread so that doInBackground never touches
     * views.
     */
    public class CarregarDadosPedido extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;

        private String cCodPed;
        ResultSet rsIPE, rsPET;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = MenuActivity.ShowProgress(Consulta_Pedido.this, false);

            cCodPed = lbCODPED.getText().toString();
        }

        protected Void doInBackground(Void... args) {
            // Dropping and recreating the table discards earlier exibir marks and counts. The
            // mxipecfi changed later by EnviaConferencia is the remote table reached through
            // MenuActivity.service, not this local copy.
            MenuActivity.csmobile.executeSQL("drop table if exists mxipecfi");
            MenuActivity.csmobile.executeSQL("CREATE TABLE mxipecfi (" +
                    "    cfipetipe integer," +
                    "    cfiproipe text," +
                    "    cfidesipe text," +
                    "    cfiembipe text," +
                    "    cfiindipe text," +
                    "    cfiqtcipe Double," +
                    "    cfiqtdipe Double," +
                    "    cfiqtpipe Double," +
                    "    exibir    integer," +
                    "    cfindqipe integer)");

            // The order code is spliced into the SQL unquoted, so it must be numeric. cPet is the
            // cficodpet read from this result and selects which delivery order's items are loaded.
            rsPET = MenuActivity.service.jdbcExecQuery("select cficlipet, cfifanpet, cficodpet, cfiprspet, cfirprpet, cfipedpet from mxpetcfi " +
                            "where cfipedpet = "  + cCodPed);

            String cPet = MenuActivity.service.jdbcGetString(rsPET, "cficodpet");
            Cursor csInd;
            // Both modes fetch items whose cfiqtpipe is above zero for that delivery order.
            // cfindqipe is looked up through mxliscfi and mxembcfi from the product code, and it
            // later sets the decimals shown.
            if(MenuActivity.cAcao.equals("Coletar")) {
                rsIPE = MenuActivity.service.jdbcExecQuery("select cfipetipe,cfiproipe,cfidesipe,cfiembipe,cfiqtpipe,cfiqtcipe,cfiqtdipe, " +
                        "(select cfindqemb from mxembcfi where cficodemb = (select cfiemblis from mxliscfi where cficodlis = cfiproipe)) as cfindqipe from mxipecfi where cfiqtpipe > 0 and cfipetipe = " + cPet);
            }else {
                rsIPE = MenuActivity.service.jdbcExecQuery("select cfipetipe,cfiproipe,cfidesipe,cfiembipe,cfiqtpipe,cfiqtcipe,cfiqtdipe, " +
                        "(select cfindqemb from mxembcfi where cficodemb = (select cfiemblis from mxliscfi where cficodlis = cfiproipe)) as cfindqipe from mxipecfi where cfiqtpipe > 0 and cfipetipe = " + cPet);
            }

            if(!MenuActivity.service.jdbcIsEmpty(rsIPE)){
                MenuActivity.service.jdbcTop(rsIPE);
                String cIndipe = "";

                do {
                    // Decimal commas are turned into dots so that the values work as SQL numeric
                    // literals; for example "2,5" becomes "2.5".
                    String cPedipe = MenuActivity.service.jdbcGetString(rsIPE, "cfipetipe").replace(",", ".");
                    String cProipe = MenuActivity.service.jdbcGetString(rsIPE, "cfiproipe");
                    String cDesipe = MenuActivity.service.jdbcGetString(rsIPE, "cfidesipe");
                    String cEmbipe = MenuActivity.service.jdbcGetString(rsIPE, "cfiembipe");
                    cIndipe = "";

                    // In check mode only, cfiindsep from the local mxcnfcfi row for the same
                    // delivery order and product is copied into cfiindipe, which drives the red
                    // icon. Collect mode stores an empty string.
                    if(MenuActivity.cAcao.equals("Conferir")) {
                        csInd = MenuActivity.csmobile.executeQuery("select cfiindsep from mxcnfcfi where cfipetsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".
                                replace("<ped>", cPedipe).
                                replace("<pro>", textoSql(cProipe)).
                                replace("<des>", textoSql(cDesipe)).
                                replace("<emb>", textoSql(cEmbipe)));

                        if (csInd.getCount() > 0) {
                            cIndipe = MenuActivity.csmobile.mxGetString(csInd, "cfiindsep");
                        }
                    }

                    // exibir is not inserted, so it stays null until CarregaItensPedido marks the
                    // row.
                    String insSql = "insert into mxipecfi (cfiindipe,cfipetipe,cfiproipe,cfidesipe,cfiembipe,cfiqtpipe,cfiqtcipe,cfiqtdipe,cfindqipe) values ('<ind>',<pet>,'<pro>','<des>','<emb>',<qtp>,<qtc>,<qtd>,<ndq>)".
                            replace("<pet>", cPedipe).
                            replace("<pro>", textoSql(cProipe)).
                            replace("<des>", textoSql(cDesipe)).
                            replace("<emb>", textoSql(cEmbipe)).
                            replace("<ind>", textoSql(cIndipe)).
                            replace("<qtp>", MenuActivity.service.jdbcGetString(rsIPE, "cfiqtpipe").replace(",", ".")).
                            replace("<qtc>", MenuActivity.service.jdbcGetString(rsIPE, "cfiqtcipe").replace(",", ".")).
                            replace("<qtd>", MenuActivity.service.jdbcGetString(rsIPE, "cfiqtdipe").replace(",", ".")).
                            replace("<ndq>", MenuActivity.service.jdbcGetString(rsIPE, "cfindqipe").replace(",", "."));

                    MenuActivity.csmobile.executeSQL(insSql);
                    MenuActivity.getImg(cProipe);
                } while (MenuActivity.service.jdbcSkip(rsIPE));
            }

        return null;
        }

        /**
         * h3 is always made visible. When the client is hidden, h3 shows cfiregsep from the local
         * mxcnfcfi for this order.
         */
        protected void onPostExecute(Void result) {
            if(progressDialog!=null)
                progressDialog.dismiss();

            h3.setVisibility(View.VISIBLE);

            if (!MenuActivity.lShowCliente) {
                Cursor ds = MenuActivity.csmobile.executeQuery("select cfiregsep from mxcnfcfi where cfipedsep = " + MenuActivity.service.jdbcGetString(rsPET, "cfipedpet"));
                h3.setText(MenuActivity.csmobile.mxGetString(ds, "cfiregsep"));
            }

            // In check mode the client label gets the client and fantasy name (if shown), a Prisma
            // line when lUtilizaPrisma, and the Local line. Collect mode shows only the client
            // line. In the remaining cases the label keeps its previous text.
            if(!MenuActivity.service.jdbcIsEmpty(rsPET)){
                if(MenuActivity.cAcao.equals("Conferir")) {
                    if (MenuActivity.lShowCliente) {
                        if (MenuActivity.lUtilizaPrisma)
                            lbCLIPED.setText(MenuActivity.service.jdbcGetString(rsPET, "cficlipet").trim() + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim() + "\nPrisma " + MenuActivity.service.jdbcGetString(rsPET, "cfiprspet").trim() + "\n" +
                                    "Local " + MenuActivity.service.jdbcGetString(rsPET, "cfirprpet").trim());
                        else
                            lbCLIPED.setText(MenuActivity.service.jdbcGetString(rsPET, "cficlipet").trim() + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim() + "\n" +
                                    "Local " + MenuActivity.service.jdbcGetString(rsPET, "cfirprpet").trim());
                    } else {
                        if (MenuActivity.lUtilizaPrisma)
                            lbCLIPED.setText("Prisma " + MenuActivity.service.jdbcGetString(rsPET, "cfiprspet").trim() + "\n" +
                                    "Local " + MenuActivity.service.jdbcGetString(rsPET, "cfirprpet").trim());
                    }
                }else{
                    if (MenuActivity.lShowCliente)
                        lbCLIPED.setText(MenuActivity.service.jdbcGetString(rsPET, "cficlipet").trim() + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim());
                }
            }
            // The freshly loaded rows go to CarregaItensPedido ordered by cfiqtcipe; that method
            // closes this cursor.
            Cursor dsPED = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by cfiqtcipe");
            CarregaItensPedido(dsPED);
        }
    }

    /**
     * lConcluido is set by the caller, and true means the check is final. cErro starts at "<OK>",
     * and any other value is shown to the user instead of closing the screen.
     */
    public class EnviaConferencia extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        private boolean lCompleto;
        public boolean lConcluido;
        String cErro = "<OK>";

        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(Consulta_Pedido.this, false);
        }

        @Override
        protected Void doInBackground(Void... args) {
            lCompleto = false;
            String cPet = "";
            int nMpe = 0;
            ResultSet dsBse;

            // A final check is refused while any local mxcnfcfi row has zero cancelled, zero
            // checked and an empty indicator.
            if (lConcluido) {
                Cursor dsPetNor = MenuActivity.csmobile.executeQuery("select cficnfsep, sr_recno from mxcnfcfi where cficansep = 0 and cficnfsep = 0 and cfiindsep = ''");
                if (dsPetNor.getCount() > 0) {
                    cErro = "Ainda não foram conferidos todos produtos deste pedido.";
                    return null;
                }
            }

            // The remote status of base ListaOS.cItemSel decides the outcome. With 'E' or 'D' the
            // results are written; with 'C' nothing is written; with any other status nothing is
            // written either, and cErro stays "<OK>", so the screen still closes with RESULT_OK.
            String cBse = ListaOS.cItemSel.trim();
            dsBse = MenuActivity.service.jdbcExecQuery("select cfistcbse from mxbsecfi where cficodbse = " + cBse);

            if (MenuActivity.service.jdbcGetString(dsBse, "cfistcbse").equals("E") || MenuActivity.service.jdbcGetString(dsBse, "cfistcbse").equals("D")) {
                lCompleto = true;

                // All statements are appended to one semicolon-separated string and sent in a
                // single jdbcExecSQL call at the end, so nothing changes remotely before that
                // call. Each local checked quantity is copied to the remote cfiqtcipe by sr_recno,
                // and nMpe sums those quantities as integers.
                Cursor dsCNF = MenuActivity.csmobile.executeQuery("select cficnfsep, sr_recno from mxcnfcfi");
                dsCNF.moveToFirst();

                String updIpe = "";

                while (!MenuActivity.csmobile.mxEof(dsCNF)) {
                    String cQtc = MenuActivity.csmobile.mxGetString(dsCNF, "cficnfsep").replace(",", ".");
                    String cSrr = MenuActivity.csmobile.mxGetString(dsCNF, "sr_recno").replace(",", ".");

                    updIpe += "update mxipecfi set cfiqtcipe = <qtc> where sr_recno = <rec>;".
                            replace("<qtc>", cQtc).
                            replace("<rec>", cSrr);

                    nMpe += MenuActivity.csmobile.mxGetInteger(dsCNF, "cficnfsep");
                    dsCNF.moveToNext();
                }

                // Totals are grouped per order and delivery order. Delivery orders that the remote
                // source lists as 'Cance' are skipped.
                Cursor dsPetCnf = MenuActivity.csmobile.executeQuery("select cfipedsep, cfipetsep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, sum(cficnfsep) as cnf, sum(cficansep) as can from mxcnfcfi group by cfipedsep, cfipetsep");
                dsPetCnf.moveToFirst();

                while (!MenuActivity.csmobile.mxEof(dsPetCnf)) {
                    ResultSet dsPetCnfReal = MenuActivity.service.jdbcExecQuery("select cfistapet from mxpetcfi where cficodpet = " + MenuActivity.csmobile.mxGetString(dsPetCnf, "cfipetsep"));

                    if (!MenuActivity.service.jdbcGetString(dsPetCnfReal, "cfistapet").equals("Cance")) {
                        cPet = MenuActivity.csmobile.mxGetString(dsPetCnf, "cfipetsep");

                        // Example with qtd 10: cnf 10 sets 'Separ'/'Confe'. cnf 4 sets 'SepaP',
                        // and each item is marked 'SepaP' or 'Separ' by comparing its planned and
                        // done quantities. cnf 0 resets the delivery order to 'Digit', detaches it
                        // from the base and logs 'Produto indisponível' with the next mxmpecfi
                        // code for that delivery order.
                        if (MenuActivity.csmobile.mxGetDouble(dsPetCnf, "qtd") != MenuActivity.csmobile.mxGetDouble(dsPetCnf, "cnf")) {
                            if (MenuActivity.csmobile.mxGetDouble(dsPetCnf, "cnf") > 0) {
                                updIpe += "update mxpetcfi set cfistapet = 'SepaP', cfist2pet = 'Confe' where cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsPetCnf, "cfipetsep")) + ";";
                                updIpe += "update mxipecfi set cfistaipe = 'SepaP' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsPetCnf, "cfipetsep")) + " and cfiqtpipe > cfiqtdipe;";
                                updIpe += "update mxipecfi set cfistaipe = 'Separ' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsPetCnf, "cfipetsep")) + " and cfiqtdipe >= cfiqtpipe;";
                            } else {
                                updIpe += "update mxpetcfi set cfirprpet = '', cfistapet = 'Digit', cfist2pet = '', cfidvgpet = 'I', cfibsepet = 0 where cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsPetCnf, "cfipetsep")) + ";";
                                updIpe += "update mxipecfi set cfistaipe = 'Digit' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsPetCnf, "cfipetsep")) + ";";
                                updIpe += "insert into mxmpecfi (cficodmpe,cficplmpe,cfipetmpe,cfinljmpe,cfistampe,cfidatmpe,cfihormpe) values ((select coalesce(max(cficodmpe),0)+1 from mxmpecfi where cfipetmpe = <ped>), 'Produto indisponível', <ped2>, (select trim(cfivalcfg)::int from mxcfgcfi where cficmpcfg = 'CFINLJCFG'), 'Lote', current_date, substr(current_time::text,1,8));".
                                        replace("<ped>", String.valueOf(MenuActivity.csmobile.mxGetInteger(dsPetCnf, "cfipetsep"))).
                                        replace("<ped2>", String.valueOf(MenuActivity.csmobile.mxGetInteger(dsPetCnf, "cfipetsep")));
                            }
                        } else {
                            updIpe += "update mxpetcfi set cfistapet = 'Separ', cfist2pet = 'Confe' where cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsPetCnf, "cfipetsep")) + ";";
                            updIpe += "update mxipecfi set cfistaipe = 'Separ' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsPetCnf, "cfipetsep")) + ";";
                        }

                        // For a final check, the statement returned by GrvMpe for each
                        // non-cancelled delivery order is appended.
                        if (lConcluido)
                            updIpe += MenuActivity.GrvMpe("5 - Liberado para faturamento", Integer.valueOf(cPet));
                    }

                    if (!dsPetCnf.moveToNext())
                        break;
                }

                // The base is first set to 'E'. For a final check, a later statement in the same
                // batch sets 'C' with the current date, time and nMpe; otherwise only nMpe is
                // stored.
                updIpe += "update mxbsecfi set cfistcbse = 'E' where cficodbse = " + cBse + ";";

                if (lConcluido) {

                    updIpe += "update mxbsecfi set cfidfcbse = current_date, cfihfcbse = substr(current_time::text,1,8), cfistcbse = 'C', " +
                            "cfiqtcbse = <qtd> where cficodbse = <bse>".
                                    replace("<bse>", cBse).
                                    replace("<qtd>", String.valueOf(nMpe));
                } else
                    updIpe += "update mxbsecfi set cfiqtcbse = <qtd> where cficodbse = <bse>".
                            replace("<bse>", cBse).
                            replace("<qtd>", String.valueOf(nMpe));

                // Only a return of exactly "<OK>" lets onPostExecute close the screen.
                cErro = MenuActivity.service.jdbcExecSQL(updIpe);
        }
        else if (MenuActivity.service.jdbcGetString(dsBse, "cfistcbse").equals("C"))
            lCompleto = true;

        return null;
    }

        /**
         * On error the alert is shown and the activity stays open. On success RESULT_OK is
         * returned to the screen that started this one, and this screen closes.
         */
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            if (!cErro.equals("<OK>")) {
                new mxAlert(Consulta_Pedido.this, cErro).Show();
                return;
            }

            Intent it = new Intent();
            setResult(Activity.RESULT_OK, it);

            Consulta_Pedido.this.finish();
        }
    }

}
