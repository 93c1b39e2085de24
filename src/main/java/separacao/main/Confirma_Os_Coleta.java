/*
 * Lists the non-cancelled orders of the lot chosen in ListaOS and leads from there to the next
 * step. onCreate reads the lot number and sets the header colour. Only in collection mode does it
 * wire the start button to SeparacaoActivity. Tapping an order stores it in the static cPedSel and
 * opens Consulta_Pedido. CarregarPedidos runs the server query off the main thread; in conference
 * mode it first calls CarregaConferencia, so the local mxcnfcfi table holds the lot's items before
 * any order screen opens. A child screen that ends with RESULT_OK closes this screen with
 * RESULT_OK too, and onResume reloads the list once lAlt is true.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Tela entre a lista de lotes e o trabalho: mostra os pedidos do lote escolhido em ListaOS. Na
 * coleta inicia a separação; na conferência carrega antes os itens do lote na tabela local mxcnfcfi.
 */
public class Confirma_Os_Coleta extends Activity {

	/**
	 * Set from the tapped row just before Consulta_Pedido starts; being static, it keeps the last
	 * choice even after this screen is gone.
	 */
	public static String cPedSel = "";
	public static int cCodLot;
	/**
	 * Reload flag read in onResume: when true the order list is queried again and the flag is
	 * cleared. onCreate resets it, so a value left over from an earlier lot does not cause an
	 * extra load.
	 */
	public static boolean lAlt = false;

	ListView grPedidos;
	/**
	 * Order numbers in the same order as the rows on screen, so a row position indexes straight
	 * into it; onPostExecute replaces the whole list.
	 */
	ArrayList<String> aPedidos = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_confirma_os);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The selected text is trimmed before parsing, so " 30 " gives 30, while text that is not
		// an integer throws NumberFormatException here.
		cCodLot = Integer.valueOf(ListaOS.cItemSel.trim());
		lAlt = false;

		LinearLayout lHeader = (LinearLayout) findViewById(R.id.confirmaHeader);
		TextView btIniciar = (TextView) findViewById(R.id.confirmaBtIniciar);
		grPedidos = (ListView) findViewById(R.id.confirmaPedidos);

		((TextView) findViewById(R.id.confirmaTitulo)).setText("Lote " + String.valueOf(cCodLot));

		// The mode string decides both the colour and whether the start button exists; in
		// conference mode the button is hidden and work begins by tapping an order.
		if (MenuActivity.cAcao.equals("Coletar")) {
			lHeader.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
			btIniciar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(Confirma_Os_Coleta.this, SeparacaoActivity.class), 1);
				}
			});
		} else {
			lHeader.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
			btIniciar.setVisibility(View.GONE);
		}

		grPedidos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cPedSel = aPedidos.get(position);
				startActivityForResult(new Intent(Confirma_Os_Coleta.this, Consulta_Pedido.class), 2);
			}
		});

		// Only this first load can refill mxcnfcfi. The reload in onResume builds a task with the
		// default false, so it refreshes the order list and leaves the local conference rows as
		// they are.
		CarregarPedidos carregarPedidos = new CarregarPedidos();
		carregarPedidos.lCarregaConferencia = !MenuActivity.cAcao.equals("Coletar");
		carregarPedidos.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate; because onCreate has just cleared lAlt, this
		// first pass does not start a second load.
		if (lAlt) {
			lAlt = false;
			new CarregarPedidos().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// As conclusões da separação e da conferência devolvem RESULT_OK: volta à lista de lotes.
		if (resultCode == RESULT_OK) {
			// The request code is not checked, so an OK from either child (1, separation, or 2,
			// order query) closes this screen and passes RESULT_OK on to the screen that started
			// it.
			setResult(RESULT_OK);
			finish();
		}
	}

	public class CarregarPedidos extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog progressDialog;
		boolean lCarregaConferencia = false;
		/**
		 * Parallel lists filled on the background thread: aPed holds the bare order numbers and
		 * aTexto the row captions, with the same index for the same order.
		 */
		ArrayList<String> aPed = new ArrayList<String>(), aTexto = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(Confirma_Os_Coleta.this, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Must come before the order query, so the local table is complete by the time the
			// list appears and an order can be tapped.
			if (lCarregaConferencia)
				CarregaConferencia();

			// Skips deliveries with status 'Cance' and sorts by order number. jdbcExecQuery
			// returns null when the query fails, and jdbcIsEmpty treats null as empty, so the list
			// then shows no rows.
			ResultSet rsPET = MenuActivity.service.jdbcExecQuery("select cfipedpet, cfifanpet from mxpetcfi where cfibsepet = ? and cfistapet <> 'Cance' order by cfipedpet", cCodLot);

			if (!MenuActivity.service.jdbcIsEmpty(rsPET)) {
				MenuActivity.service.jdbcTop(rsPET);
				// do-while because jdbcTop has already put the cursor on the first row; jdbcSkip
				// returns false after the last row.
				do {
					// Trimmed on both lists. For order 3000 with name "Mercado Sul" the caption is
					// "Pedido 3000 - Mercado Sul", or just "Pedido 3000" when lShowCliente is off.
					String cPed = MenuActivity.service.jdbcGetString(rsPET, "cfipedpet").trim();
					aPed.add(cPed);
					if (MenuActivity.lShowCliente)
						aTexto.add("Pedido " + cPed + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim());
					else
						aTexto.add("Pedido " + cPed);
				} while (MenuActivity.service.jdbcSkip(rsPET));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null)
				progressDialog.dismiss();

			// The swap happens here on the UI thread, so a tap that comes before the load finishes
			// still indexes the previous list.
			aPedidos = aPed;
			grPedidos.setAdapter(new ArrayAdapter<String>(Confirma_Os_Coleta.this, android.R.layout.simple_list_item_1, aTexto));
		}
	}

	/** Copia os itens das entregas não canceladas do lote para a tabela local da conferência. */
	private void CarregaConferencia() {
		// Clears the whole local table, not just this lot, so it only ever holds the lot being
		// conferred; when the query below fails or finds nothing, the table stays empty.
		MenuActivity.csmobile.executeSQL("delete from mxcnfcfi");

		// The lateral subquery takes at most one mxliscfi row per product (limit 1), and the left
		// join keeps items that have none. Their barcode fields then come back null, which
		// jdbcGetString turns into "" and jdbcGetDouble into 0.
		ResultSet rsIPE = MenuActivity.service.jdbcExecQuery(
				"select a.sr_recno, a.cfipetipe, a.cfiproipe, a.cfidesipe, a.cfiembipe, a.cfiqtpipe, a.cfiqtdipe, a.cfiqtcipe, b.cfipedpet, b.cfibsepet, b.cfiprspet, b.cfirprpet, " +
				"c.cfibarlis, c.cfibaflis, c.cfibpclis, c.cfipctlis, c.cfiqpclis " +
				"from mxipecfi a join mxpetcfi b on a.cfipetipe = b.cficodpet " +
				"left join lateral (select cfibarlis, cfibaflis, cfibpclis, cfipctlis, cfiqpclis from mxliscfi where cficodlis = a.cfiproipe limit 1) c on true " +
				"where b.cfistapet <> 'Cance' and b.cfibsepet = ?", cCodLot);

		if (MenuActivity.service.jdbcIsEmpty(rsIPE))
			return;

		MenuActivity.service.jdbcTop(rsIPE);
		do {
			// Server columns map to local ones by position: cfiqtpipe to cfiqtdsep, cfiqtdipe to
			// cfiqtssep, cfiqtcipe to cficnfsep. Every row starts with cfiindsep '' and cficansep
			// null.
			MenuActivity.csmobile.executeSQL_Prep("insert into mxcnfcfi (cfipedsep, cfipetsep, cfibsepet, cfiprosep, cfidessep, cfiembsep, cfiqtdsep, cfiqtssep, cficnfsep, sr_recno, " +
					"cfibarsep, cfibafsep, cfibpcsep, cfipctsep, cfiqpcsep, cfiprisep, cfirprsep, cfiindsep, cficansep) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'',null)",
					new Object[]{
						MenuActivity.service.jdbcGetString(rsIPE, "cfipedpet"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfipetipe"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfibsepet"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfiproipe"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfidesipe"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfiembipe"),
						MenuActivity.service.jdbcGetDouble(rsIPE, "cfiqtpipe"),
						MenuActivity.service.jdbcGetDouble(rsIPE, "cfiqtdipe"),
						MenuActivity.service.jdbcGetDouble(rsIPE, "cfiqtcipe"),
						MenuActivity.service.jdbcGetString(rsIPE, "sr_recno"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfibarlis"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfibaflis"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfibpclis"),
						MenuActivity.service.jdbcGetDouble(rsIPE, "cfipctlis"),
						MenuActivity.service.jdbcGetDouble(rsIPE, "cfiqpclis"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfiprspet"),
						MenuActivity.service.jdbcGetString(rsIPE, "cfirprpet")});
		} while (MenuActivity.service.jdbcSkip(rsIPE));
	}
}
