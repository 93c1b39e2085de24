/*
 * Runs the screen for one item, either collecting it (MenuActivity.cAcao equal to "Coletar") or
 * checking it (any other value), from a typed or scanned barcode, a QR reading of the form
 * code/quantity, or a quantity typed into edSEP. When collecting, a reading goes through
 * sepVerificaStatusEntrega and then Separar into GravaSeparacao, while the OK button goes through
 * GravaSep. When checking, both go through Conferencia into GravaCnf. Writes go to the
 * Cursor-based csmobile store and to the JDBC-based MenuActivity.service, which report success as
 * "<OK>". The fields oPRO, oDES and oEMB identify the item in every query, and several steps parse
 * numbers back out of the lbQTD and lbSEP label texts.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.sql.ResultSet;

/**
 * Fields are shared by the listeners set in onCreate and by the AsyncTask inner classes, which
 * read and write oPRO, oDES, oEMB, oSEP and the labels directly, so they act as one mutable state
 * for the screen.
 */
public class SeparaItemActivity extends Activity {

    Button btAdd;
    ImageView imItem;
    EditText edCodeBar, edSEP;
    TextView lbPRO, lbDES, lbSEP, lbQTD;
    /**
     * oPRO, oDES and oEMB are matched against the three key columns in every query. oQTD and oSEP
     * hold numbers as text and are later parsed with Double.valueOf, so they must stay numeric
     * strings. cSqlQtd is the template filled once in onCreate.
     */
    String oPRO, oDES, oEMB, oQTD, oSEP, cCodigoBarra, cCodPed, cIND, cImg = "", cSqlQtd = "";
    /**
     * lIndisponivel is set only by the cbInd dialog and becomes "S" or "N" on the next save.
     * lMsgCance makes the cancelled-order alert appear at most once per activity instance.
     */
    boolean lIndisponivel, lMsgCance;
    Button btLimpar, btSub, btTotal, btOK, btQrCode, btQrCodeReset;
    /**
     * Queried once in onCreate and never refreshed, so Conferencia, ReiniciaCnf and the text
     * watcher all see the quantities as they were when the screen opened.
     */
    Cursor dsSEP;
    /**
     * Set to true only by the QR button just before scanning. The barcode field's editor action
     * and both OK handlers reset it to false, and Separar, Conferencia, GravaCnf and
     * GravaSeparacao branch on it.
     */
    boolean lQrCode;
    Button cbInd;
    /**
     * nQtdDec is the number of decimal places used for every quantity shown or typed. At 0,
     * quantities format as whole numbers, for example "%.0f" gives "3".
     */
    int nQtdQrCode, nQtdDec = 0;
    /**
     * Taken from ListaOS.cItemSel. ProcessaLeitura parses it with Integer.valueOf, and the clear
     * and restart tasks put it into SQL unquoted, so it must be a plain integer string.
     */
    String cNumLote;

    DrawerLayout mDrawerLayout;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only results that come back after the QR button set lQrCode are handled. A cancelled scan or
     * a result while lQrCode is false does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (lQrCode) {
            if (resultCode == RESULT_OK) {

                String contents = intent.getStringExtra("SCAN_RESULT");
                // A leitura é "código/quantidade"; sem a quantidade não é uma leitura deste app.
                if (!contents.contains("/"))
                    return;
                // For the reading "7891/5" the code is "7891" and the quantity "5". Any further
                // "/" segments are ignored.
                String cContents = contents.split("/")[0];
                String qtd = contents.split("/")[1];

                Cursor dsQrCode;

                // Shows the raw reading before validation, so the user sees what was scanned even
                // if it is rejected below.
                Toast.makeText(getApplicationContext(), contents, Toast.LENGTH_LONG).show();

                // Collection looks the code up in mxsepcfi and checking looks it up in mxcnfcfi.
                // The code is escaped with sqlEscapeString, so quotes in the reading stay inside
                // the literal.
                if (MenuActivity.cAcao.equals("Coletar")) {
                    dsQrCode = MenuActivity.csmobile.executeQuery("select cfiprosep from mxsepcfi where cfibarsep = " + DatabaseUtils.sqlEscapeString(cContents) + " limit 1");
                } else {
                    dsQrCode = MenuActivity.csmobile.executeQuery("select cfiprosep from mxcnfcfi where cfibarsep = " + DatabaseUtils.sqlEscapeString(cContents) + " limit 1");
                }

                // A code found in neither table is dropped with no message.
                if (dsQrCode.getCount() > 0) {
                    // A QR code for another product is rejected here, before any quantity is
                    // stored.
                    if (!oPRO.equals(dsQrCode.getString(0))) {
                        mxAlert Msg = new mxAlert(SeparaItemActivity.this, "Leitura não corresponde a este produto.");
                        Msg.setButtonNo("OK");
                        Msg.Show();
                        return;
                    }

                    // The quantity goes through the static MenuActivity.nQtdQrCodeAux, which
                    // ProcessaLeitura copies for collection and Conferencia reads for checking.
                    // Integer.valueOf accepts only whole numbers here.
                    MenuActivity.nQtdQrCodeAux = Integer.valueOf(qtd);

                    // The code is put into edCodeBar because the collection path reads it back
                    // from that field in sepVerificaStatusEntrega.onPostExecute.
                    edCodeBar.setText(cContents);
                    ProcessaLeitura();
                }
            }
        }
    }

    /**
     * Sends a reading to the flow for the current mode. Collection is asynchronous and reaches
     * Separar only after the cancelled-order check finishes. Checking calls Conferencia at once on
     * the UI thread.
     */
    private void ProcessaLeitura() {
        if (MenuActivity.cAcao.equals("Coletar")) {
            // Copied even for keyboard readings. Separar then ignores the value when lQrCode is
            // false and uses the package quantity instead.
            nQtdQrCode = MenuActivity.nQtdQrCodeAux;

            sepVerificaStatusEntrega VerificaSts = new sepVerificaStatusEntrega();
            VerificaSts.cContext = SeparaItemActivity.this;
            VerificaSts.nQtdLeitura = nQtdQrCode;
            // cNumLote becomes params[0] of the task, so a non-integer value throws here before
            // the task starts.
            VerificaSts.execute(Integer.valueOf(cNumLote));

        } else {
            Conferencia();

        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lets the main thread make network calls, which the JDBC decimal-places query
        // further down in onCreate relies on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.separaitem);
        // Keeps the display on while the screen is open, for continuous scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lMsgCance = false;

        // CODBAR is used only for collection, to start Separar straight away. QTSSEP read as an
        // int is the quantity passed to that first Separar call.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            cCodigoBarra = extras.getString("CODBAR");
            nQtdQrCode = extras.getInt("QTSSEP");
        }

        LinearLayout frmColeta = (LinearLayout) findViewById(R.id.frmColetaItem);

        // Background color marks the mode: dark blue when collecting, dark red when checking.
        if (MenuActivity.cAcao.equals("Coletar"))
            frmColeta.setBackgroundColor(SeparaItemActivity.this.getResources().getColor(R.color.separacao_azul_escuro));
        else
            frmColeta.setBackgroundColor(SeparaItemActivity.this.getResources().getColor(R.color.separacao_vermelho_escuro));

        edCodeBar = (EditText) findViewById(R.id.edCodigoBarrasItem);
        lbPRO = (TextView) findViewById(R.id.separaitemPRO);
        lbDES = (TextView) findViewById(R.id.separaitemDES);
        lbQTD = (TextView) findViewById(R.id.separaitemQTD);
        edSEP = (EditText) findViewById(R.id.separaitemSEP);
        lbSEP = (TextView) findViewById(R.id.separaitemQTS);
        btOK = (Button) findViewById(R.id.separaitemOK);
        btAdd = (Button) findViewById(R.id.separaitemAdd);
        btSub = (Button) findViewById(R.id.separaitemSub);
        btLimpar = (Button) findViewById(R.id.separaitemLimpar);
        btTotal = (Button) findViewById(R.id.separaitemTotal);
        cbInd = (Button) findViewById(R.id.separaitemCbIndisponivel);
        btQrCode = (Button) findViewById(R.id.separaitemQrCode);
        btQrCodeReset = (Button) findViewById(R.id.separaitemQrCodeReset);

        // Read once here. ReiniciaCnf reads ListaOS.cItemSel again before using it.
        cNumLote = ListaOS.cItemSel;

        TextView lbUsu = (TextView) findViewById(R.id.separaItemUSU);
        lbUsu.setText("Olá " + MenuActivity.cNomRep);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle only forwards open and close events to its base class. The drawer itself is
        // opened by the menu image below.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.burger_menu,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {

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

        ImageView imMenu = (ImageView) findViewById(R.id.separaItemMenu);

        MenuActivity.setNomeSistema(SeparaItemActivity.this);

        imMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // In configuration "M" the quantity field and the +/- buttons are shown and focused. In
        // "L" they are hidden and the OK button is also removed further down. Any other value
        // keeps the layout's visibility but still focuses the barcode field with the keyboard
        // hidden.
        if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")) {
            btAdd.setVisibility(View.VISIBLE);
            btSub.setVisibility(View.VISIBLE);
            edSEP.setVisibility(View.VISIBLE);
            edSEP.requestFocus();
        } else {
            if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("L")) {
                btAdd.setVisibility(View.INVISIBLE);
                btSub.setVisibility(View.INVISIBLE);
                edSEP.setVisibility(View.INVISIBLE);
            }
            edCodeBar.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }


        // When collecting with a barcode passed in, the item comes from Separar instead of the
        // extras. If Separar finds no row, oPRO stays null and onCreate returns early, so none of
        // the listeners below are attached.
        if (MenuActivity.cAcao.equals("Coletar") && !cCodigoBarra.trim().equals("")) {
            Separar(cCodigoBarra, nQtdQrCode);

            if (oPRO == null) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                return;
            }
        } else {
            // Otherwise the item identity and its quantities come from the extras, with any "/"
            // removed from the quantity texts so they parse as numbers.
            cCodPed = extras.getString("CODPED");
            oDES = extras.getString("DESITE");
            oPRO = extras.getString("PROITE");
            oEMB = extras.getString("EMBITE");

            if (MenuActivity.cAcao.equals("Coletar")) {
                oQTD = extras.getString("QTDSEP").replace("/", "");
                oSEP = extras.getString("QTSSEP").replace("/", "");

                lbSEP.setText("Separado: " + oSEP);

            } else  {
                oQTD = extras.getString("QTDSEP").replace("/", "");

                oSEP = extras.getString("QTSSEP").replace("/", "");
            }
        }

        // Reads the decimal places of the item's packaging through the list table. A null result
        // keeps nQtdDec at 0.
        ResultSet ds = MenuActivity.service.jdbcExecQuery("select cfindqemb from mxembcfi where cficodemb = (select cfiemblis from mxliscfi where cficodlis = '" + oPRO + "')");

        if (ds != null) {
            // For example, cfindqemb "2" gives nQtdDec 2, so zero formats as "0.00". The
            // comma-to-dot replace covers locales that format decimals with a comma, so
            // Double.valueOf can read the text back.
            nQtdDec = Integer.valueOf(MenuActivity.service.jdbcGetString(ds, "cfindqemb"));

            edSEP.setText(String.format("%." + String.valueOf(nQtdDec) + "f", Double.valueOf(0)).replace(",", "."));
            edSEP.selectAll();
        }

        // Atualiza textbox Separado
        if (MenuActivity.cAcao.equals("Coletar")) {
            if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")) {
                lbSEP.setText("Separado: " + oSEP);
            }
        }

        // Consulta as quantidades do item
          if (MenuActivity.cAcao.equals("Coletar"))  {
             // The templates use <pro>, <des>, <emb> and <ped> placeholders, filled by plain text
             // replacement. <ped> goes in unquoted, so cCodPed must be numeric.
             cSqlQtd = "select cfiqtssep, cficansep from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' limit 1";
         } else {
             cSqlQtd = "select cfiqtssep, cfiqtdsep, cficnfsep from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' limit 1".replace("<ped>",cCodPed);
        }
 
         // With configuration "L" there is no OK button, so only readings can save.
         if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("L"))
             btOK.setVisibility(View.GONE);

        cSqlQtd = cSqlQtd.replace("<pro>", oPRO);
        cSqlQtd = cSqlQtd.replace("<des>", oDES);
        cSqlQtd = cSqlQtd.replace("<emb>", oEMB);

        dsSEP = MenuActivity.csmobile.executeQuery(cSqlQtd);

        // fromHtml renders any markup in the description. In checking mode it also turns the
        // "<br>" in lbSEP into a line break, which btTotal later splits on.
        lbDES.setText(Html.fromHtml(oDES + " - " + oEMB));
        lbPRO.setText(oPRO);

        imItem = (ImageView) findViewById(R.id.separaItemImg);
        MenuActivity.MakeImg(SeparaItemActivity.this, imItem, oPRO);

        // The "Vendido: " prefix is stripped and the rest parsed as a number by the OK handlers
        // and GravaSeparacao, so this label must keep the form "Vendido: <number>".
        if (MenuActivity.cAcao.equals("Coletar"))
            lbQTD.setText(Html.fromHtml("Vendido: " + oQTD));
        else {
            lbQTD.setText(Html.fromHtml("Vendido: " + String.format("%." + String.valueOf(nQtdDec) + "f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtdsep")).replace(",", ".")));
            lbSEP.setText(Html.fromHtml("Separado  : " + String.format("%." + String.valueOf(nQtdDec) + "f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")).replace(",", ".") + "<br>Conferido : " + String.format("%." + String.valueOf(nQtdDec) + "f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cficnfsep")).replace(",", ".")));
        }

        // Only densities exactly 1.0, exactly 1.5 or above 2 change text sizes. Any other density,
        // such as exactly 2.0, keeps the layout sizes.
        if (MenuActivity.density == 1.0) {
            lbDES.setTextSize(24);
            lbPRO.setTextSize(22);
        } else {
            if (MenuActivity.density == 1.5) {
                lbDES.setTextSize(14);
                lbPRO.setTextSize(14);
            } else {
                if (MenuActivity.density > 2) {
                    lbDES.setTextSize(14);
                    lbPRO.setTextSize(12);
                    lbSEP.setTextSize(16);
                    lbQTD.setTextSize(16);
                    btQrCode.setTextSize(12);
                    btTotal.setTextSize(12);
                    btLimpar.setTextSize(12);
                }
            }
        }

        // Only sets lIndisponivel. Nothing is saved until the next OK or reading turns it into "S"
        // or "N".
        cbInd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mxAlert Msg = new mxAlert(SeparaItemActivity.this, "Este item está indisponível ?");

                Msg.setButtonNo2("Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lIndisponivel = false;
                        mDrawerLayout.closeDrawers();
                    }
                });

                Msg.setButtonYes("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lIndisponivel = true;
                        mDrawerLayout.closeDrawers();
                    }
                });

                Msg.Show();

            }
        });

        // Any editor action on the barcode field runs a keyboard reading. Clearing lQrCode first
        // makes Separar use the package quantity. Returning false lets the default handling go on
        // as well.
        edCodeBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                lQrCode = false;

                ProcessaLeitura();

                return false;
            }

        });

        edSEP.addTextChangedListener(new TextWatcher() {


            @Override
            public void afterTextChanged(Editable s) {
                // Blank or "." alone is skipped so Double.valueOf never gets an empty string.
                if (edSEP.getText().toString().trim().replace(".", "").equals(""))
                    return;

                if (MenuActivity.cAcao.equals("Coletar")) {
                    // The collection label adds the typed amount to oSEP. For example, oSEP "3",
                    // typed "2" and nQtdDec 0 show "Separado: 5". GravaSeparacao later parses this
                    // label to decide the confirm sound.
                    double nQtd = Double.valueOf(oSEP) + Double.valueOf(edSEP.getText().toString());

                    lbSEP.setText("Separado: " +  String.format("%." + String.valueOf(nQtdDec) + "f", nQtd).replace(",","."));
                } else {
                    // When checking, the label adds the typed amount to the stored conferido sum
                    // for this item and Consulta_Pedido.cCodPed, while the Separado line stays on
                    // the value read at startup.
                    Cursor dsAux = MenuActivity.csmobile.executeQuery("select sum(cficnfsep) as conferido from mxcnfcfi where cfiprosep = '" + oPRO + "' and cfidessep = '" + oDES + "' and cfiembsep = '" + oEMB + "' and cfipedsep = " + Consulta_Pedido.cCodPed);
                    double nQtd = MenuActivity.csmobile.mxGetDouble(dsAux, "conferido") + Double.valueOf(edSEP.getText().toString());
                    dsAux.close();

                    lbSEP.setText(Html.fromHtml("Separado  : " + String.format("%." + String.valueOf(nQtdDec) + "f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")).replace(",", ".") + "<br>Conferido : " + String.format("%." + String.valueOf(nQtdDec) + "f", nQtd).replace(",", ".")));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Keeps at most nQtdDec digits after the point by dropping the last character. For
            // example, with nQtdDec 2, "1.234" becomes "1.23". The setText call fires the watcher
            // again, but the second pass is within the limit and does nothing.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String oValor = edSEP.getText().toString().trim();

                if (oValor.contains(".")) {
                    if (oValor.split("\\.").length > 1)
                        if (oValor.split("\\.")[1].length() > nQtdDec) {
                            edSEP.setText(oValor.substring(0, oValor.length() - 1));
                            edSEP.setSelection(edSEP.getText().length());
                        }
                }
            }
        });

        // The keyboard's Done action works as a press of OK.
        edSEP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btOK.performClick();
                    return true;
                }
                return false;
            }
        });

        // The QR button is hidden in configuration "M" and shown otherwise. The reset button's
        // label follows the mode.
        if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")) {
            btQrCode.setVisibility(View.GONE);
        } else {

            btQrCode.setVisibility(View.VISIBLE);

            if (MenuActivity.cAcao.equals("Coletar"))
                btQrCodeReset.setText("Recomeçar coleta");
            else
                btQrCodeReset.setText("Recomeçar conferência");

            btQrCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Set before launching the scanner so onActivityResult accepts the result.
                    // Only QR_CODE is asked for, with no beep.
                    lQrCode = true;

                    IntentIntegrator scanIntegrator = new IntentIntegrator(SeparaItemActivity.this);

                    scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                    scanIntegrator.setBeepEnabled(false);
                    scanIntegrator.initiateScan();
                }
            });

        }

        // After confirmation, collection runs limpaSeparacao and checking runs ReiniciaCnf. Both
        // reset oSEP to "0" on success.
        btQrCodeReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mxAlert Msg;
                if (MenuActivity.cAcao.equals("Coletar"))
                    Msg = new mxAlert(SeparaItemActivity.this, "Deseja reiniciar a separação deste produto ?");
                else
                    Msg = new mxAlert(SeparaItemActivity.this, "Deseja reiniciar a conferência deste produto ?");

                Msg.setButtonNo2("Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDrawerLayout.closeDrawers();
                    }
                });

                Msg.setButtonYes("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MenuActivity.cAcao.equals("Coletar")) {
                            new limpaSeparacao().execute();
                        }
                        else {
                            new ReiniciaCnf().execute();
                        }

                        mDrawerLayout.closeDrawers();
                    }
                });

                Msg.Show();
            }
        });

        if (MenuActivity.cAcao.equals("Coletar")) {
            double nQtdQts = MenuActivity.csmobile.mxGetDouble(dsSEP, "cficansep");

            if (!oSEP.trim().replace("/", "").equals("") && !oSEP.replace("/", "").equals("0")) {
                double nQtd = Double.valueOf(oQTD);
                double nQts = Double.valueOf(oSEP.replace("/", ""));
            } else {
                double nQtd = Double.valueOf(oQTD);
            }

            // OK in collection mode saves the typed quantity through GravaSep, asking first when
            // the quantity check fails.
            btOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    lQrCode = false;

                    // Verifica se campo Sep está em branco (ou só com o ponto). Se estiver sair da rotina sem fazer nada.
                    if (edSEP.getText().toString().trim().replace(".", "").equals(""))
                        return;

                    // cIND is a field because GravaSep reads it after this handler returns,
                    // including from the dialog's Confirm callback.
                    cIND = "";

                    if (lIndisponivel)
                        cIND = "S";
                    else
                        cIND = "N";

                    //Valida a quantidade maxima de itens separados em comparativo a quantidade vendida
                    if (!lQrCode) {
                        // Sums over every row of the item, so the check compares the typed amount
                        // plus everything already separated.
                        Cursor ds = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado, sum(cficansep) as cancelado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", oPRO).replace("<des>", oDES).replace("<emb>", oEMB));

                        // The limit is read back from the lbQTD label. If ValidQtdSep returns
                        // false, the user may cancel or confirm, and confirming saves the same
                        // quantity anyway.
                        if (!MenuActivity.ValidQtdSep(Double.valueOf(edSEP.getText().toString()) + MenuActivity.csmobile.mxGetDouble(ds, "separado"), Double.valueOf(lbQTD.getText().toString().replace("Vendido:", "").trim()))) {
                            
                            mxAlert Msg = new mxAlert(SeparaItemActivity.this, "Quantidade acima do solicitado.");
                            Msg.setButtonNo("Cancelar");
                            Msg.setButtonYes("Confirmar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // edSEP is read again when Confirm is pressed, so an edit made
                                    // while the dialog was open is what gets saved.
                                    GravaSep(Double.valueOf(edSEP.getText().toString()));
                                }
                            });

                            Msg.Show();
                        } else
                            GravaSep(Double.valueOf(edSEP.getText().toString()));
                    } else {
                        double nQtdSep = Double.valueOf(lbSEP.getText().toString().replace("Separado:", "").trim());

                        if ((cIND.equals("S") && nQtdSep == 0) || cIND.equals("N")) {
                            GravaSep(0);
                        }
                    }

                }
            });

        } else {

            // The unavailable button is made visible only in checking mode.
            cbInd.setVisibility(View.VISIBLE);

            btOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    lQrCode = false;

                    // Verifica se campo cnf está em branco (ou só com o ponto). Se estiver sair da rotina sem fazer nada.
                    if (edSEP.getText().toString().trim().replace(".", "").equals(""))
                        return;

                    //Valida a quantidade maxima de itens conferidos em comparativo a quantidade vendida
                    Cursor ds = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cficnfsep) as conferido, sum(cficansep) as cancelado from mxcnfcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", oPRO).replace("<des>", oDES).replace("<emb>", oEMB));

                    if (!MenuActivity.ValidQtdSep(Double.valueOf(edSEP.getText().toString()) + MenuActivity.csmobile.mxGetDouble(ds, "conferido"), Double.valueOf(lbQTD.getText().toString().replace("Vendido:", "").trim()))) {

                        mxAlert Msg = new mxAlert(SeparaItemActivity.this, "Quantidade acima do solicitado.");
                        Msg.setButtonNo("Cancelar");
                        Msg.setButtonYes("Confirmar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Conferencia validates the quantity again and starts GravaCnf,
                                // whether reached through this confirmation or directly.
                                Conferencia();

                            }
                        });

                        Msg.Show();

                    } else
                        Conferencia();

                }
            });
        }

        btAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edAdd(1);
            }
        });

        btSub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Decrement is allowed only when the field holds a number above zero. A blank
                // field would make Double.valueOf fail.
                if (!edSEP.getText().toString().trim().replace(".", "").equals("") && Double.valueOf(edSEP.getText().toString()) > 0) {
                    edAdd(-1);
                }
            }
        });

        btLimpar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resets to zero with the item's decimal places, for example "0.00" when nQtdDec
                // is 2, and selects it so the next key press replaces it.
                edSEP.setText(String.format("%." + String.valueOf(nQtdDec) + "f", Double.valueOf(0)).replace(",", "."));
                edSEP.selectAll();
            }
        });

        btTotal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fills in the remainder to collect, taken from the label. For example, "Vendido:
                // 10" with oSEP "4" gives "6".
                if (MenuActivity.cAcao.equals("Coletar")) {
                    String cQTD = lbQTD.getText().toString().replace("Vendido", "").replace(":", "").trim();

                    double nQtd = Double.valueOf(cQTD);
                    double nQts = Double.valueOf(oSEP);

                    edSEP.setText(String.format("%." + String.valueOf(nQtdDec) + "f", nQtd - nQts).replace(",", "."));
                } else {
                    // When checking, the first rendered line of lbSEP (before the line break made
                    // from "<br>") holds the separated amount, and oSEP is subtracted from it.
                    String cQSE = lbSEP.getText().toString().split("\n")[0].replace("Separado", "").replace(":", "").trim();

                    double nQtd = Double.valueOf(cQSE);
                    double nQts = Double.valueOf(oSEP);

                    edSEP.setText(String.format("%." + String.valueOf(nQtdDec) + "f", nQtd - nQts).replace(",", "."));
                }

                edSEP.selectAll();

            }
        });

        // Selecting the text makes the first typed digit replace the preset zero.
        edSEP.selectAll();

    }

    /**
     * Adds i to the field and reformats it with nQtdDec decimals. For example, with nQtdDec 1,
     * "2.5" plus 1 gives "3.5". A blank field is left unchanged.
     */
    private void edAdd(int i) {
        if (!edSEP.getText().toString().trim().replace(".", "").equals("")) {
            edSEP.setText(String.format("%." + String.valueOf(nQtdDec) + "f", Double.valueOf(edSEP.getText().toString()) + i).replace(",","."));

            edSEP.selectAll();
        }
    }

    /**
     * Saves a checking reading. A typed zero without the unavailable flag is ignored. A zero with
     * the flag marks the item unavailable in the csmobile store, then GravaCnf still runs with
     * quantity "0.0".
     */
    private void Conferencia() {
        //Verifica se campo cnf está em branco. Se estiver sair da rotina sem fazer nada.
        if (edSEP.getText().toString().trim().equals(""))
            return;

        String cIndAux = "";

        if (lIndisponivel)
            cIndAux = "S";
        else
            cIndAux = "N";

        double nQtd;

        // Only the keyboard path stops on zero. The QR path takes its quantity from nQtdQrCodeAux,
        // not from the field.
        if (!lQrCode && Double.valueOf(edSEP.getText().toString().trim()) == 0 && cIndAux.equals("N"))
            return;

        if (!lQrCode) {
            nQtd = Double.valueOf(edSEP.getText().toString());

            if (nQtd == 0 && cIndAux.equals("S")) {
                MenuActivity.csmobile.executeSQL("update mxcnfcfi set cfiindsep = 'S', exibir = 1, cficnfsep = 0, cfidatsep = '' where cfiprosep = '" + oPRO + "' and cfidessep = '" + oDES + "' and cfiembsep = '" + oEMB + "' and cfipedsep = " + cCodPed);
                MenuActivity.csmobile.executeSQL("update mxipecfi set cfiindipe = 'S' where cfiproipe = '" + oPRO + "' and cfidesipe = '" + oDES + "' and cfiembipe = '" + oEMB + "'");
            }
        } else {
            if (lQrCode) {
                nQtd = MenuActivity.nQtdQrCodeAux;
            } else {
                nQtd = Double.valueOf(edSEP.getText().toString());
            }

            if (nQtd == 0 && cIndAux.equals("S")) {
                MenuActivity.csmobile.executeSQL("update mxcnfcfi set cfiindsep = 'S', exibir = 1, cficnfsep = 0, cfidatsep = '' where cfiprosep = '" + oPRO + "' and cfidessep = '" + oDES + "' and cfiembsep = '" + oEMB + "' and cfipedsep = " + cCodPed);
                MenuActivity.csmobile.executeSQL("update mxipecfi set cfiindipe = 'S' where cfiproipe = '" + oPRO + "' and cfidesipe = '" + oDES + "' and cfiembipe = '" + oEMB + "'");
            } else {
                // A QR quantity above the separated amount read at startup from dsSEP is refused
                // with an alert and the error sound, and nothing is saved. Typed quantities do not
                // reach this check.
                if (nQtd > MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")) {
                    mxAlert Msg = new mxAlert(SeparaItemActivity.this, "Quantidade acima do coletado.");
                    Msg.Show();

                    MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.error);

                    return;
                }
            }
        }

        GravaCnf GrvCnf = new GravaCnf();
        // String.valueOf on a double gives text such as "3.0", which GravaCnf puts into its SQL as
        // is.
        GrvCnf.cCnf = String.valueOf(nQtd);
        GrvCnf.cIndAux = cIndAux;
        GrvCnf.execute();

    }

    /**
     * A typed zero with cIND "N" clears the item's separation instead of writing zero. Any other
     * amount is written by GravaSeparacao. cIND must already be set by the OK handler.
     */
    private void GravaSep(double nQts) {
        if (Double.valueOf(edSEP.getText().toString().trim()) == 0 && cIND.equals("N")) {
            new limpaSeparacao().execute();
        } else {
            GravaSeparacao GrvSep = new GravaSeparacao();
            GrvSep.cPro = oPRO;
            GrvSep.cDes = oDES;
            GrvSep.cEmb = oEMB;
            GrvSep.nQts = nQts;
            GrvSep.cInd = cIND;
            GrvSep.execute();
        }
    }

    /**
     * Writes a checking result first to the JDBC service inside a transaction, then mirrors it
     * into the csmobile store. The item key is copied from the activity fields in onPreExecute, on
     * the UI thread, before the background step starts.
     */
    public class GravaCnf extends AsyncTask<Void, Integer, Void> {
        String cCnf = "", cPro = "", cDes = "", cEmb = "", cErro = "", cIndAux = "N", cCnfBse = "0", cSepBse = "0";
        ProgressDialog progressDialog;
        Cursor dsCnfAux;

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(SeparaItemActivity.this, false);

            cPro = oPRO;
            cDes = oDES;
            cEmb = oEMB;

        }

        protected Void doInBackground(Void... params) {
            // cfipetsep of the current order is needed to target that order's mxipecfi rows on the
            // service.
            String strSQL = "select cfipetsep from mxcnfcfi where cfipedsep = " + Consulta_Pedido.cCodPed + " limit 1";
            Cursor dsAux = MenuActivity.csmobile.executeQuery(strSQL);

            String cProSql = "";
            String cCodBse = ListaOS.cItemSel.trim();

            String cPet = MenuActivity.csmobile.mxGetString(dsAux, "cfipetsep");

            // The keyboard path adds to the checked quantity, while an unavailable item overwrites
            // it. A QR reading sets both checked quantities to their full planned columns
            // (cfiqtcbse from cfiqtpbse, cfiqtcipe from cfiqtdipe).
            if (!lQrCode) {
                if (cIndAux.equals("S")) {
                    cProSql = "begin transaction;" +
                            "update mxbsecfi set cficonbse = <con>, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cCodBse + ";" +
                            "update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = <cnf> where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
                } else {
                    cProSql = "begin transaction;" +
                            "update mxbsecfi set cficonbse = <con>, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cCodBse + ";" +
                            "update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtcipe + <cnf> where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
                }

                cProSql = cProSql.replace("<cnf>", cCnf);

            } else {
                cProSql = "begin transaction;" +
                        "update mxbsecfi set cficonbse = <con>, cfiqtcbse = cfiqtpbse, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cCodBse + ";" +
                        "update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtdipe where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
            }

            // Placeholders are filled by text replacement after the branch, so every template must
            // use the same tokens. <con> takes the operator code MenuActivity.nCodRep.
            cProSql = cProSql.replace("<pet>", cPet);
            cProSql = cProSql.replace("<pro>", cPro);
            cProSql = cProSql.replace("<des>", cDes);
            cProSql = cProSql.replace("<emb>", cEmb);
            cProSql = cProSql.replace("<con>", String.valueOf(MenuActivity.nCodRep));

            // The script starts with begin transaction and is ended only by the commit or rollback
            // issued next, depending on whether the result is "<OK>".
            cErro = MenuActivity.service.jdbcExecSqlAndNotCloseConn(cProSql);

            if (cErro.equals("<OK>")) {
                // The commit's own result replaces cErro, so onPostExecute reports a failed commit
                // as an error.
                cErro = MenuActivity.service.jdbcExecSQL("commit");

                // After the commit, the local mxcnfcfi row for this order is changed the same way
                // as on the service: added, overwritten for unavailable, or set to the separated
                // amount for QR.
                if (!lQrCode) {
                    if (cIndAux.equals("S")) {
                        cProSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = <cnf>, cfiindsep='S' where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                    } else {
                        cProSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cficnfsep + <cnf> where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                    }
                } else {
                    cProSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cfiqtssep where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                }

                cProSql = cProSql.replace("<ped>", Consulta_Pedido.cCodPed);
                cProSql = cProSql.replace("<pro>", cPro);
                cProSql = cProSql.replace("<des>", cDes);
                cProSql = cProSql.replace("<emb>", cEmb);
                cProSql = cProSql.replace("<cnf>", cCnf);

                MenuActivity.csmobile.executeSQL(cProSql);

                if (!lQrCode) {
                    if (cIndAux.equals("S")) {
                        cProSql = "update mxipecfi set cfiqtcipe = <cnf>, cfiindipe='S' where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                    } else {
                        cProSql = "update mxipecfi set cfiqtcipe = cfiqtcipe + <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                    }
                } else {
                    cProSql = "update mxipecfi set cfiqtcipe = <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                }

                cProSql = cProSql.replace("<pro>", cPro);
                cProSql = cProSql.replace("<des>", cDes);
                cProSql = cProSql.replace("<emb>", cEmb);
                cProSql = cProSql.replace("<cnf>", cCnf);

                MenuActivity.csmobile.executeSQL(cProSql);

                // cCnfBse first holds the conferido sum over the whole local mxcnfcfi table, which
                // becomes cfiqtcbse of the batch on the service.
                dsCnfAux = MenuActivity.csmobile.executeQuery("select sum(cficnfsep) as cnf, sum(cfiqtssep) as sep from mxcnfcfi");

                cCnfBse = MenuActivity.csmobile.mxGetString(dsCnfAux, "cnf");

                cProSql = "update mxbsecfi set cfiqtcbse = <cnf> where cficodbse = " + cCodBse;
                cProSql = cProSql.replace("<cnf>", cCnfBse);

                MenuActivity.service.jdbcExecSQL(cProSql);

                // cCnfBse and cSepBse are then reloaded with the totals of this item alone, and
                // onPostExecute compares them for the confirm sound.
                cProSql = "select sum(cficnfsep) as cnf, sum(cfiqtssep) as sep from mxcnfcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
                cProSql = cProSql.replace("<pro>", cPro);
                cProSql = cProSql.replace("<des>", cDes);
                cProSql = cProSql.replace("<emb>", cEmb);

                dsCnfAux = MenuActivity.csmobile.executeQuery(cProSql);

                cCnfBse = MenuActivity.csmobile.mxGetString(dsCnfAux, "cnf");
                cSepBse = MenuActivity.csmobile.mxGetString(dsCnfAux, "sep");
            } else
                MenuActivity.service.jdbcExecSQL("rollback");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On success the flag on Confirma_Os_Coleta is raised and the screen closes. The
            // confirm sound plays only when checked reaches separated, for example 5 checked of 5
            // separated.
            if (cErro.equals("<OK>")) {

                Confirma_Os_Coleta.lAlt = true;

                if (Double.valueOf(cCnfBse) >= Double.valueOf(cSepBse))
                    MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.confirm);

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                finish();
            } else
                new mxAlert(SeparaItemActivity.this, cErro).Show();

        }
    }

    private String ProcuraTintometrico(String cSEP) {
        String cAux = "";

        return cAux;
    }

    /**
     * Collects one barcode reading. It finds the item by any of the three barcode columns, works
     * out the quantity, picks a row still pending and saves through GravaSeparacao, or shows that
     * nothing is left to collect.
     */
    public void Separar(String cCodBarra, double nQtd) {

        // Verifica se é embalagem falsa ou de conteudo e qual a quantidade por caixa
        String cBarSql = DatabaseUtils.sqlEscapeString(cCodBarra);
        Cursor ds = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cfibarsep = <bar> or cfibafsep = <bar> or cfibpcsep = <bar>".replace("<bar>", cBarSql));

        // An unknown code just clears the field. oPRO is not touched, which onCreate relies on to
        // detect a failed first reading.
        if (ds.getCount() <= 0) {
            edCodeBar.setText("");

            return;
        }

        // A match on cfibafsep counts cfipctsep units per reading, and a match on cfibpcsep counts
        // cfiqpcsep. Any other match counts 1. For example, cfipctsep 12 makes one scan count 12.
        double nQtdCx = cCodBarra.equals(MenuActivity.csmobile.mxGetString(ds, "cfibafsep")) ? MenuActivity.csmobile.mxGetDouble(ds, "cfipctsep") : 1;

        if (cCodBarra.equals(MenuActivity.csmobile.mxGetString(ds, "cfibpcsep"))) {
            // Aqui tem que tratar a embalagem do peso - Pedir que seja passado o peso da embalagem
            nQtdCx = MenuActivity.csmobile.mxGetDouble(ds, "cfiqpcsep");
        }

        // Keyboard readings always use the package quantity. Only QR readings keep the quantity
        // passed in.
        if (!this.lQrCode)
            nQtd = nQtdCx;

        // Looks for any matching row with separated below ordered. If there is none, the item is
        // shown with its totals and an error sound, and nothing is written.
        Cursor cItemSep = MenuActivity.csmobile.executeQuery(("select cfiprosep,cfidessep,cfiembsep " +
                "  from mxsepcfi " +
                " where cfiqtssep < cfiqtdsep " +
                "   and (cfibarsep = <bar> " +
                "    or cfibafsep = <bar> " +
                "    or cfibpcsep = <bar>)").replace("<bar>", cBarSql) + " limit 1");

        if (cItemSep.getCount() <= 0) {
            // Melhorar esta consulta para trazer pego o total geral dos itens relacionados ao codigo de barras
            Cursor ds2 = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfibarsep = <bar> or cfibafsep = <bar> or cfibpcsep = <bar>".replace("<bar>", cBarSql));

            oPRO = MenuActivity.csmobile.mxGetString(ds, "cfiprosep");
            oDES = MenuActivity.csmobile.mxGetString(ds, "cfidessep");
            oEMB = MenuActivity.csmobile.mxGetString(ds, "cfiembsep");

            oQTD = MenuActivity.csmobile.mxGetString(ds2, "total");
            oSEP = MenuActivity.csmobile.mxGetString(ds2, "separado");

            lbDES.setText(oDES + " - " + oEMB);
            lbPRO.setText(oPRO);
            lbQTD.setText("Vendido: " + oQTD);
            lbSEP.setText("Separado: " + oSEP);

            mxAlert Msg = new mxAlert(SeparaItemActivity.this, "Este item já foi coletado na sua totalidade.");
            Msg.Show();

            MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.error);
        } else {
            if (imItem == null) {
                imItem = (ImageView) findViewById(R.id.separaItemImg);
            }

            MenuActivity.MakeImg(SeparaItemActivity.this, imItem, MenuActivity.csmobile.mxGetString(ds, "cfiprosep"));

            String cProSep = MenuActivity.csmobile.mxGetString(cItemSep, "cfiprosep");
            String cDesSep = MenuActivity.csmobile.mxGetString(cItemSep, "cfidessep");
            String cEmbSep = MenuActivity.csmobile.mxGetString(cItemSep, "cfiembsep");

            // Procura primeiro itens pendentes sem separador (cficorsep vazio)
            Cursor ds3 = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProSep).replace("<des>", cDesSep).replace("<emb>", cEmbSep));
            Cursor ds4 = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProSep).replace("<des>", cDesSep).replace("<emb>",cEmbSep));

            // Sem itens sem separador, procura os itens com separador
            if (ds3.getCount() <= 0) {
                ds3 = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProSep).replace("<des>", cDesSep).replace("<emb>",cEmbSep));
                ds4 = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProSep).replace("<des>", cDesSep).replace("<emb>", cEmbSep));
            }

            // Fields are loaded from the first pending row found by the search above, rows without
            // cficorsep first.
            if (ds3.getCount() > 0) {
                ds3.moveToFirst();
                ds4.moveToFirst();

                //Se encontrar item, traz informações
                oPRO = MenuActivity.csmobile.mxGetString(ds3, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(ds3, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(ds3, "cfiembsep");

                Cursor ds2 = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado, sum(cficansep) as cancelado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProSep).replace("<des>", oDES).replace("<emb>", oEMB));

                // The target excludes cancelled units. For example, total 10 and cancelled 2 give
                // oQTD "8.0". oSEP becomes this reading's quantity alone.
                oQTD = String.valueOf(MenuActivity.csmobile.mxGetDouble(ds2, "total") - MenuActivity.csmobile.mxGetDouble(ds2, "cancelado"));
                oSEP = String.valueOf(nQtd);

                // The label shows this reading plus what was already separated. For example, 3
                // scanned on top of 4 gives "Separado: 7.0", which GravaSeparacao.onPostExecute
                // parses.
                double nQtdAux = nQtd + MenuActivity.csmobile.mxGetDouble(ds2, "separado");

                // The reading is checked against what is still open, total minus cancelled minus
                // separated. For example, 10 - 2 - 4 leaves 4. When ValidQtdSep returns false, the
                // user may confirm to save anyway.
                if (!MenuActivity.ValidQtdSep(nQtd, MenuActivity.csmobile.mxGetDouble(ds2, "total") - MenuActivity.csmobile.mxGetDouble(ds2, "cancelado") - MenuActivity.csmobile.mxGetDouble(ds2, "separado"))) {
                    mxAlert Msg = new mxAlert(SeparaItemActivity.this, "Quantidade acima do solicitado.");
                    Msg.setButtonNo("Cancelar");

                    // Copied into a final local so the dialog callback can use the quantity after
                    // Separar returns.
                    final double nQtdGrv = nQtd;
                    Msg.setButtonYes("Confirmar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            lbDES.setText(oDES + " - " + oEMB);
                            lbPRO.setText(oPRO);
                            lbQTD.setText("Vendido: " + oQTD);
                            lbSEP.setText("Separado: " + String.valueOf(nQtdAux));

                            GravaSeparacao GrvSep = new GravaSeparacao();
                            GrvSep.cPed = MenuActivity.csmobile.mxGetString(ds, "cfipedsep");
                            GrvSep.cPro = oPRO;
                            GrvSep.cDes = oDES;
                            GrvSep.cEmb = oEMB;
                            GrvSep.nQtd = Double.valueOf(oQTD);
                            GrvSep.nQts = nQtdGrv;
                            GrvSep.execute();
                        }
                    });

                    Msg.Show();
                } else {
                    lbDES.setText(oDES + " - " + oEMB);
                    lbPRO.setText(oPRO);
                    lbQTD.setText("Vendido: " + oQTD);
                    lbSEP.setText("Separado: " + String.valueOf(nQtdAux));

                    GravaSeparacao GrvSep = new GravaSeparacao();
                    GrvSep.cPed = MenuActivity.csmobile.mxGetString(ds, "cfipedsep");
                    GrvSep.cPro = oPRO;
                    GrvSep.cDes = oDES;
                    GrvSep.cEmb = oEMB;
                    GrvSep.nQtd = Double.valueOf(oQTD);
                    GrvSep.nQts = nQtd;
                    GrvSep.execute();
                }
            } else {
                // Pending rows exist for the barcode but none for the chosen product key, so the
                // totals are shown with an "already separated" alert and nothing is saved.
                Cursor ds2 = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProSep).replace("<des>", cDesSep).replace("<emb>", cEmbSep));

                oPRO = MenuActivity.csmobile.mxGetString(ds, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(ds, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(ds, "cfiembsep");

                oQTD = MenuActivity.csmobile.mxGetString(ds2, "total");
                oSEP = MenuActivity.csmobile.mxGetString(ds2, "separado");

                lbDES.setText(oDES + " - " + oEMB);
                lbPRO.setText(oPRO);
                lbQTD.setText("Vendido: " + oQTD);
                lbSEP.setText("Separado: " + oSEP);

                mxAlert Msg = new mxAlert(SeparaItemActivity.this, "Este item já foi separado na sua totalidade.");
                Msg.Show();

                MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.error);
            }
        }

        // Cleared on every path that gets this far, so the next scan starts with an empty field.
        edCodeBar.setText("");
    }

    /**
     * Returns "<OK>" or the service's error text. It marks every row of the item with cInd, then
     * spreads nQts over the rows that have no cancellation. The service script goes first, and the
     * matching local mxsepcfi updates run only if the service returns "<OK>".
     */
    private String GravaSeparacao(String cPro, String cDes, String cEmb, double nQts, String cInd) {
        String cProSql = ("update mxsepcfi set cfiindsep = '" + cInd + "', exibir = 1, cfidatsep = date('now') where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'").replace("<pro>", cPro).replace("<des>", cDes).replace("<emb>", cEmb);

        MenuActivity.csmobile.executeSQL(cProSql);

        // "S" (unavailable) gives status "SepaP". Anything else, including null, gives "Digit".
        String cStatus = cInd != null && cInd.equals("S") ? "SepaP" : "Digit";

        Cursor ds = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cficansep is null and  cfiprosep = '" + cPro + "' and cfidessep = '" + cDes + "' and cfiembsep = '" + cEmb + "'");
        ds.moveToFirst();

        String cProAux;

        // Atualiza itens e gera percorrencia com base no produto
        if (ds.getCount() == 1) {
            cProSql = "update mxipecfi set cfistaipe = '" + cStatus + "', cfiqtdipe = cfiqtdipe + " + String.valueOf(nQts) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ds, "sr_recno")) + ";";
            cProSql = cProSql + "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQts) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
            cProAux = "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nQts) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ds, "sr_recno")) + ";";
        } else {
            cProSql = "";
            cProAux = "";

            do {
                double nQtdAux = MenuActivity.csmobile.mxGetDouble(ds, "cfiqtdsep") - MenuActivity.csmobile.mxGetDouble(ds, "cfiqtssep");

                // A última linha fica com o que passar do pendente das outras.
                if (nQtdAux > 0 || ds.isLast()) {
                    if (nQtdAux >= nQts || ds.isLast()) {
                        cProSql = cProSql + "update mxipecfi set cfistaipe = '" + cStatus + "', cfiqtdipe = cfiqtdipe + " + String.valueOf(nQts) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ds, "sr_recno")) + ";";
                        cProSql = cProSql + "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQts) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
                        cProAux = cProAux + "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nQts) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ds, "sr_recno")) + ";";

                        break;
                    } else {
                        nQts = nQts - nQtdAux;
                        cProSql = cProSql + "update mxipecfi set cfistaipe = '" + cStatus + "', cfiqtdipe = cfiqtdipe + " + String.valueOf(nQtdAux) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ds, "sr_recno")) + ";";
                        cProSql = cProSql + "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQtdAux) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
                        cProAux = cProAux + "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nQtdAux) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ds, "sr_recno")) + ";";
                    }
                }
            } while (ds.moveToNext());
        }

        if (!cProSql.trim().equals("")) {
            cProSql = MenuActivity.service.jdbcExecSQL(cProSql);

            if (cProSql.equals("<OK>")) {
                // Local statements run one at a time, split on ";". The empty piece after the
                // final ";" is dropped by split.
                for(int i = 0; i <= (cProAux.split(";").length -1); i++){
                    MenuActivity.csmobile.executeSQL(cProAux.split(";")[i]);
                }
            }
        } else
            cProSql = "<OK>";

        return cProSql;
    }

    /**
     * Before a collection reading is processed, marks cancelled order lines in the local rows and
     * decides whether the product can still be collected. The background step only queries. The
     * local updates, the alerts and the call to Separar all run in onPostExecute, on the UI
     * thread.
     */
    public class sepVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {
        public String codbar = "", cCodPed = "";
        public Context cContext;
        ProgressDialog progressDialog;
        ResultSet dsCance;
        boolean lRet;
        int nCodBse;
        public int nQtdLeitura = 1;
        public View view;

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(cContext, false);
        }

        protected Void doInBackground(Object... params) {
            nCodBse = (Integer) params[0];

            String cPet = "";

            // Builds an IN list from the local cfipetsep values with a trailing "0", so the list
            // is never empty. For example, values 15 and 22 give "15,22,0".
            Cursor ds = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
            ds.moveToFirst();

            for (int i = 0; i <= (ds.getCount() - 1); i++) {
                cPet += MenuActivity.csmobile.mxGetString(ds, "cfipetsep") + ",";

                ds.moveToNext();
            }

            cPet = cPet + "0";

            dsCance = MenuActivity.service.jdbcExecQuery("select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in (" + cPet + "))");

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            double qtd = 0;
            int nQtdPro = 0;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (!MenuActivity.service.jdbcIsEmpty(dsCance)) {
                MenuActivity.service.jdbcTop(dsCance);

                while (!MenuActivity.service.jdbcEof(dsCance)) {
                    // qtd adds up all cancelled quantities, and each cancelled line's cfiqtpipe is
                    // stored as cficansep on the matching local product rows.
                    qtd += Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));

                    MenuActivity.csmobile.executeSQL("update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>", MenuActivity.service.jdbcGetString(dsCance, "cfiproipe")) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));

                    if (!MenuActivity.service.jdbcSkip(dsCance))
                        break;
                }
            }

            // With cancellations, the product on lbPRO may still be collected only if its pending
            // amount exceeds the cancelled amount. For example, ordered 10, separated 3, cancelled
            // 6 gives 7 > 6, which allows it, while separated 4 gives 6, which blocks it. Without
            // cancellations, collection is always allowed.
            if (qtd > 0) {
                String cPro = lbPRO.getText().toString();

                Cursor dsAux = MenuActivity.csmobile.executeQuery("select sum(cficansep) as can, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as sep from mxsepcfi where cfiprosep = '<pro>'".replace("<pro>", cPro));

                if ((MenuActivity.csmobile.mxGetDouble(dsAux, "qtd") - MenuActivity.csmobile.mxGetDouble(dsAux, "sep")) > MenuActivity.csmobile.mxGetDouble(dsAux, "can"))
                    nQtdPro = 1;
            } else
                nQtdPro = 1;

            if (nQtdPro != 0) {
                // The alert shows only once per screen because of lMsgCance. After it, blocked
                // readings are refused with no message.
                if (qtd > 0 && !lMsgCance) {
                    new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
                    MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.error);
                    lMsgCance = true;
                }

                // The reading is taken from edCodeBar, which onActivityResult filled for QR scans.
                Separar(edCodeBar.getText().toString(), nQtdLeitura);

            } else {
                if (!lMsgCance) {
                    new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
                    MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.error);
                    lMsgCance = true;
                }
            }
        }
    }

    /**
     * Clears a collection: takes the item's separated total off the batch on the service, zeroes
     * the local rows and zeroes the service's lines for the batch's orders.
     */
    public class limpaSeparacao extends AsyncTask<Object, Integer, Void> {
        boolean lErro;

        @Override
        protected void onPreExecute() {
            lErro = false;
        }

        protected Void doInBackground(Object... params) {
            try {
                // The sum has to be read before the local rows are zeroed, or the batch would be
                // reduced by zero.
                Cursor dsSep = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as qtd from mxsepcfi where cfiprosep = '" + oPRO + "' and cfidessep = '" + oDES + "' and cfiembsep = '" + oEMB + "'");

                if (dsSep.getCount() > 0) {
                    MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfiqtdbse = cfiqtdbse - " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsSep, "qtd")) + " where cficodbse = " + cNumLote);
                }

                MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiindsep = '', cfiqtssep = 0, exibir = 1, cfidatsep = '' where cfiprosep = '" + oPRO + "' and cfidessep = '" + oDES + "' and cfiembsep = '" + oEMB + "'");

                MenuActivity.service.jdbcExecSQL("update mxipecfi set cfiqtdipe = 0, cfidseipe = null, cfihseipe = '' where cfiproipe = '" + oPRO + "' and cfidesipe = '" + oDES + "' and cfiembipe = '" + oEMB + "' and cfipetipe in (select cficodpet from mxpetcfi where cfibsepet = " + cNumLote + ")");

            } catch (Exception e) {
                lErro = true;
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            if (!lErro) {
                // Zeroes cfiqtssep for every local row of the product, whatever its description or
                // packaging, then resets the label and oSEP so later totals start from zero.
                MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiqtssep=0 where cfiprosep='" + oPRO + "'");

                lbSEP.setText("Separado: 0");

                oSEP = "0";
            }
        }

    }

    /**
     * Clears a check for the item within order Consulta_Pedido.cCodPed, on the service first, then
     * locally once the service returns "<OK>".
     */
    public class ReiniciaCnf extends AsyncTask<Object, Integer, Void> {
        String cErro = "<OK>";

        protected void onPreExecute() {

        }

        protected Void doInBackground(Object... params) {
            try {
                cNumLote = ListaOS.cItemSel;

                Cursor dsSep = MenuActivity.csmobile.executeQuery("select sum(cficnfsep) as qtd from mxcnfcfi where cfiprosep = '" + oPRO + "' and cfidessep = '" + oDES + "' and cfiembsep = '" + oEMB + "' and cfipedsep = " + Consulta_Pedido.cCodPed);

                // The service script takes the item's checked sum off cfiqtcbse of the batch and
                // clears the checked fields of the order's lines.
                if (dsSep.getCount() > 0) {
                    //Zera quantidades de bsecfi  e ipecfi
                    cErro = MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfiqtcbse = cfiqtcbse - " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsSep, "qtd")) + " where cficodbse = " + cNumLote + ";" +
                            "update mxipecfi set cfiqtcipe = 0, cfidtcipe = null, cfihrcipe = '' where cfiproipe = '" + oPRO + "' and cfidesipe = '" + oDES + "' and cfiembipe = '" + oEMB + "' and cfipetipe in (select cficodpet from mxpetcfi where cfipedpet = " + Consulta_Pedido.cCodPed + ")");

                } else cErro = "Não encontrado";

            } catch (Exception ex) {
                // An exception's message becomes cErro, so the local reset and the label update
                // are both skipped.
                cErro = ex.getMessage();
            }

            if (cErro.trim().equals("<OK>")) {
                MenuActivity.csmobile.executeSQL("update mxcnfcfi set cfiindsep = '', cficnfsep = 0, exibir = 1, cfidatsep = '' where cfiprosep = '" + oPRO + "' and cfidessep = '" + oDES + "' and cfiembsep = '" + oEMB + "' and cfipedsep = " + Consulta_Pedido.cCodPed);
                MenuActivity.csmobile.executeSQL("update mxipecfi set cfiqtcipe = 0 where cfiproipe = '" + oPRO + "' and cfidesipe = '" + oDES + "' and cfiembipe = '" + oEMB + "'");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (cErro.trim().equals("<OK>")) {
                // The label keeps the separated amount from the startup cursor and shows checked
                // as 0. The value comes from String.valueOf, not nQtdDec formatting, so 5 shows as
                // "5.0".
                lbSEP.setText(Html.fromHtml("Separado  : " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")) + "<br>Conferido : 0"));

                oSEP = "0";
            }
        }

    }

    /**
     * Runs GravaSeparacao off the UI thread with the fields set by the caller. cInd defaults to
     * "N" when the caller does not set it, as in Separar.
     */
    public class GravaSeparacao extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        public String cPro, cDes, cEmb, cInd = "N", cPed;
        public double nQts, nQtd;
        String cErro = "";

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(SeparaItemActivity.this, false);
        }

        protected Void doInBackground(Void... params) {
            cErro = GravaSeparacao(cPro, cDes, cEmb, nQts, cInd);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A non-"<OK>" result is shown in an alert and the screen stays open.
            if (cErro.equals("<OK>")) {

                // Typed saves always close the screen, with the confirm sound when the label's
                // separated amount reaches the sold amount.
                if (!lQrCode) {
                    // O rótulo já soma o que foi digitado.
                    double nSep = Double.valueOf(lbSEP.getText().toString().replace("Separado:", "").trim());

                    String cVen = lbQTD.getText().toString().replace("Vendido:", "").trim();

                    if (nSep >= Double.valueOf(cVen))
                        MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.confirm);

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    finish();

                } else {

                    // After a QR reading the screen stays open for more scans until the separated
                    // amount reaches the sold amount or the item is marked unavailable.
                    double nSep = Double.valueOf(lbSEP.getText().toString().replace("Separado:", "").trim());

                    String cVen = lbQTD.getText().toString().replace("Vendido:", "").trim();

                    if (nSep >= Double.valueOf(cVen) || cInd != null && cInd.equals("S")) {
                        MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.confirm);

                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        finish();
                    }
                }
            } else
                new mxAlert(SeparaItemActivity.this, cErro).Show();

        }
    }


}
