/*
 * Tests the lot list that the menu's collect and conference buttons open, against a server
 * database seeded with SQL. Each test writes lots through lote, opens the list through abreLista,
 * and then checks which lots appear, their labels and percentages, and what a tap writes to the
 * server and to the local database. Lots held by another user, already finished, removed, or
 * blocked by a newer server app version are expected to be hidden, refused, or to leave the list
 * empty.
 */
package separacao.main;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListaOSTest extends TesteApp {

	/** Grava no servidor um lote com uma entrega (cficodpet = nBse * 10, pedido nBse * 100). */
	static void lote(int nBse, String cSta, String cStc, int nSep, int nCon, int nQtp, int nQtd, int nQtc) throws Exception {
		// nSep and nCon are the separator and checker codes. The list percentages follow nQtd/nQtp
		// for collection and nQtc/nQtp for conference, so 3 of 4 shows 75% and 1 of 4 shows 25%.
		Servidor.exec("insert into mxbsecfi (cficodbse, cfinljbse, cfidatbse, cfihorbse, cfisupbse, cfiqtpbse, cfiqtdbse, cfiqtcbse, cfistabse, cfistcbse, cfisepbse, cficonbse) values ("
				+ nBse + ", 1, '2026-12-01', '08:30', 3, " + nQtp + ", " + nQtd + ", " + nQtc + ", '" + cSta + "', '" + cStc + "', " + nSep + ", " + nCon + ")");
		// Each lot gets one delivery with reference "Doca nBse", so lote(21) yields delivery 210
		// and order 2100, and the conference test reads both back.
		Servidor.exec("insert into mxpetcfi (cficodpet, cfibsepet, cfipedpet, cfifanpet, cfirprpet) values (" + (nBse * 10) + ", " + nBse + ", " + (nBse * 100) + ", 'Mercado " + nBse + "', 'Doca " + nBse + "')");
	}

	/**
	 * Seeds store 1 and the user row, saves a configuration, opens the menu and clicks the
	 * matching button. Any text other than "Coletar" picks conference. Returns the ListaOS started
	 * from the menu.
	 */
	ListaOS abreLista(String cBotao) throws Exception {
		Servidor.exec("insert into mxlojcfi values (1, 1, 'Loja Centro'); insert into mxrepcfi values (1, 3, 'Bia')");
		salvaConfiguracao("S", "S", "M");
		MenuActivity menu = abreMenu();
		clica(menu, cBotao.equals("Coletar") ? R.id.btMenuColeta : R.id.btMenuConferencia);
		return proxima(menu, ListaOS.class);
	}

	@Test
	public void listaDeColetaComRotulosEPercentuais() throws Exception {
		// Lots 10 and 11 belong to the current user, while lot 12 is held by separator 9 and must
		// not appear, which gives a count of 2.
		lote(10, "D", "D", nCodRep, 0, 4, 0, 0);
		lote(11, "E", "D", nCodRep, 0, 4, 3, 0);
		lote(12, "E", "D", 9, 0, 4, 3, 0);
		ListaOS tela = abreLista("Coletar");

		// Opening the list records the app version in mxvarcfi even though this test inserted no
		// version row.
		assertEquals("1.16", Servidor.valor("select cfivalvar from mxvarcfi where cfirefvar = 'App_Separa' and cfinomvar = 'Versao'"));
		assertEquals("SEPARAÇÃO", texto(tela.findViewById(R.id.frmOS), R.id.lbOS));
		assertEquals(2, ((ListView) tela.findViewById(R.id.grOS)).getCount());
		// The local copy stores the lot status as its label, not as the server's letter E.
		assertEquals("Em coleta", MenuActivity.csmobile.mxGetString(MenuActivity.csmobile.executeQuery("select cfistabse from mxbsecfi where cficodbse = 11"), "cfistabse"));
		// Row 0 is lot 10: delivery 100 and order 1000 come from lote's multipliers, and the
		// stored date is shown as day/month/year.
		assertEquals("100", texto(linha(tela, R.id.grOS, 0), R.id.listaOS_COD));
		assertEquals("1000", texto(linha(tela, R.id.grOS, 0), R.id.listaOS_PED));
		assertEquals("01/12/2026", texto(linha(tela, R.id.grOS, 0), R.id.listaOS_DAT));
		// Lot 10 has 0 of 4 separated, which gives 0%. Lot 11 has 3 of 4, which gives 75%.
		assertEquals("0%", texto(linha(tela, R.id.grOS, 0), R.id.progressPercent));
		assertEquals("75%", texto(linha(tela, R.id.grOS, 1), R.id.progressPercent));

		// Puxar para atualizar recarrega do servidor.
		lote(13, "D", "D", nCodRep, 0, 2, 0, 0);
		// Acts like a pull gesture by setting the refresh flag and running a CarregarOS task
		// directly. The count is read after Aparelho.roda() and includes the new lot 13.
		tela.swipeContainer.setRefreshing(true);
		tela.new CarregarOS().execute();
		Aparelho.roda();
		assertEquals(3, ((ListView) tela.findViewById(R.id.grOS)).getCount());
	}

	@Test
	public void listaDeConferenciaEToqueMarcaOLoteEAbreAConfirmacao() throws Exception {
		// Lot 20 is in conference by the current user with 1 of 4 checked, and lot 21 is waiting.
		// Lot 22 is taken by checker 9 and lot 23 is finished (C), so only two rows show.
		lote(20, "C", "E", 5, nCodRep, 4, 4, 1);
		lote(21, "C", "D", 5, 0, 4, 4, 0);
		lote(22, "C", "D", 5, 9, 4, 4, 0);
		lote(23, "C", "C", 5, 0, 4, 4, 4);
		// Gives delivery 210 (lot 21) one item with 5 requested and 4 separated, plus its product
		// and packaging rows, so confirming lot 21 can build its checking list.
		Servidor.exec("insert into mxipecfi (cfipetipe, cfiproipe, cfidesipe, cfiembipe, cfiqtpipe, cfiqtdipe, cfiqtcipe) values (210, '0001.0001', 'Arroz', 'PCT', 5, 4, 0)");
		Servidor.exec("insert into mxliscfi (cficodlis, cfideslis, cfiemblis, cfibarlis) values ('0001.0001', 'Arroz', 'PCT', '789001'); insert into mxembcfi (cficodemb, cfindqemb) values ('PCT', 0)");
		ListaOS tela = abreLista("Conferir");

		assertEquals("CONFERÊNCIAS", texto(tela.findViewById(R.id.frmOS), R.id.lbOS));
		assertEquals(2, ((ListView) tela.findViewById(R.id.grOS)).getCount());
		assertEquals("25%", texto(linha(tela, R.id.grOS, 0), R.id.progressPercentConf));
		// The row text joins the lot's separated count with its reference.
		assertEquals("4 itens (Doca 21)", texto(linha(tela, R.id.grOS, 1), R.id.listaOS_QTD));

		// Unlike a collection lot, tapping a conference lot writes to the server at once: status E
		// and the current user as checker.
		tocaLinha(tela, R.id.grOS, 1);
		assertEquals("21", ListaOS.cItemSel);
		assertEquals("E 7", Servidor.valor("select cfistcbse || ' ' || cficonbse from mxbsecfi where cficodbse = 21"));

		Confirma_Os_Coleta conf = proxima(tela, Confirma_Os_Coleta.class);
		assertEquals(21, Confirma_Os_Coleta.cCodLot);
		assertEquals(1, ((ListView) conf.findViewById(R.id.confirmaPedidos)).getCount());
		// mxcnfcfi gets one row per item: order, delivery, requested 5, separated 4, barcode and
		// reference. The checked quantity starts at 0, the indicator is empty and the cancellation
		// is null.
		android.database.Cursor ds = MenuActivity.csmobile.executeQuery("select * from mxcnfcfi");
		assertEquals(1, ds.getCount());
		assertEquals(2100, MenuActivity.csmobile.mxGetInteger(ds, "cfipedsep"));
		assertEquals(210, MenuActivity.csmobile.mxGetInteger(ds, "cfipetsep"));
		assertEquals(5.0, MenuActivity.csmobile.mxGetDouble(ds, "cfiqtdsep"), 0);
		assertEquals(4.0, MenuActivity.csmobile.mxGetDouble(ds, "cfiqtssep"), 0);
		assertEquals("789001", MenuActivity.csmobile.mxGetString(ds, "cfibarsep"));
		assertEquals("Doca 21", MenuActivity.csmobile.mxGetString(ds, "cfirprsep"));
		assertEquals(1, MenuActivity.csmobile.executeQuery("select * from mxcnfcfi where cficansep is null and cficnfsep = 0 and cfiindsep = ''").getCount());

		// Um pedido tocado abre o detalhe dele.
		tocaLinha(conf, R.id.confirmaPedidos, 0);
		assertEquals("2100", Confirma_Os_Coleta.cPedSel);
		proxima(conf, Consulta_Pedido.class);

		// Outro conferente, com a lista de antes, é recusado no lote já tomado.
		MenuActivity.nCodRep = 8;
		tocaLinha(tela, R.id.grOS, 1);
		assertEquals("Este pedido já foi selecionado por outro usuário.", mensagem());
		assertEquals("E 7", Servidor.valor("select cfistcbse || ' ' || cficonbse from mxbsecfi where cficodbse = 21"));
	}

	@Test
	public void coletaTocadaAbreAConfirmacaoQueIniciaASeparacao() throws Exception {
		lote(10, "D", "D", nCodRep, 0, 4, 0, 0);
		ListaOS tela = abreLista("Coletar");

		tocaLinha(tela, R.id.grOS, 0);
		// A collection tap leaves the server status at D and writes nothing to mxcnfcfi. Iniciar
		// then starts SeparacaoActivity for a result.
		assertEquals("D", Servidor.valor("select cfistcbse from mxbsecfi where cficodbse = 10"));
		Confirma_Os_Coleta conf = proxima(tela, Confirma_Os_Coleta.class);
		assertEquals(0, MenuActivity.csmobile.executeQuery("select * from mxcnfcfi").getCount());
		clica(conf, R.id.confirmaBtIniciar);
		assertEquals(SeparacaoActivity.class.getName(), shadowOf(conf).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void loteTomadoPorOutroUsuarioERecusado() throws Exception {
		lote(10, "D", "D", nCodRep, 0, 4, 0, 0);
		lote(11, "D", "D", nCodRep, 0, 4, 0, 0);
		ListaOS tela = abreLista("Coletar");

		// Um lote que saiu do servidor com a lista aberta: o toque avisa e a lista recarrega.
		Servidor.exec("delete from mxbsecfi where cficodbse = 11");
		// Lot 11 was deleted while the list still showed it. The tap reports a database error and
		// the list reloads to one row.
		tocaLinha(tela, R.id.grOS, 1);
		assertEquals("Não foi possível consultar a base de dados.", mensagem());
		assertEquals(1, ((ListView) tela.findViewById(R.id.grOS)).getCount());

		// Every lot now has separator 9, so the tap on lot 10 is refused, nothing starts, and the
		// reload leaves no rows.
		Servidor.exec("update mxbsecfi set cfisepbse = 9");
		tocaLinha(tela, R.id.grOS, 0);
		assertEquals("Este pedido já foi selecionado por outro usuário.", mensagem());
		assertNull(shadowOf(tela).getNextStartedActivity());
		assertEquals(0, ((ListView) tela.findViewById(R.id.grOS)).getCount());
	}

	@Test
	public void versaoDoServidorBloqueiaOuEAtualizada() throws Exception {
		lote(10, "D", "D", nCodRep, 0, 4, 0, 0);
		// A server version above the app's blocks loading: a message appears and the list stays
		// empty.
		Servidor.exec("insert into mxvarcfi (cfirefvar, cfinomvar, cfivalvar) values ('App_Separa', 'Versao', '1.20')");
		ListaOS tela = abreLista("Coletar");
		assertEquals("Nova versão do app disponível, atualize para continuar.", mensagem());
		assertEquals(0, ((ListView) tela.findViewById(R.id.grOS)).getCount());

		// With a lower server version the reload goes ahead, and the value is overwritten with the
		// app's 1.16 while mxvarcfi keeps a single row.
		Servidor.exec("update mxvarcfi set cfivalvar = '1.10'");
		tela.new CarregarOS().execute();
		Aparelho.roda();
		assertEquals("1.16", Servidor.valor("select cfivalvar from mxvarcfi"));
		assertEquals(1, ((ListView) tela.findViewById(R.id.grOS)).getCount());
		assertTrue(Servidor.valor("select count(*) from mxvarcfi").equals("1"));
	}
}
