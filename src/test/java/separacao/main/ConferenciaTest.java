/*
 * Robolectric tests that drive the conference flow through the real screens, against a PostgreSQL
 * server (Servidor) and the device's local database (local). Each test seeds one separated lot
 * with loteSeparado and reaches the order detail with abrePedido. It then confers items through
 * SeparaItemActivity and checks, after each step, both the server rows and the local mxcnfcfi
 * copy. Item rows are found by product code text, so the helpers do not depend on the order of the
 * rows.
 */
package separacao.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conferência de um lote separado, do menu à liberação para faturamento (jobs 10, 11, 12, 13 e 15). */
@RunWith(RobolectricTestRunner.class)
public class ConferenciaTest extends TesteApp {

	/**
	 * Lote 30 separado ('C') de um pedido (3000, entrega 300) com três itens: Arroz 5 pedidos / 4
	 * separados, Feijão 3/3 e Óleo 2/2 (já com nQtcOleo conferidos).
	 */
	static void loteSeparado(int nQtcOleo) throws Exception {
		// The lot totals match the items: 10 requested = 5+3+2 and 9 separated = 4+3+2, while the
		// conferred total equals nQtcOleo because only Oil has a preset value.
		Servidor.exec("insert into mxbsecfi (cficodbse, cfinljbse, cfisupbse, cfiqtpbse, cfiqtdbse, cfiqtcbse, cfistabse, cfistcbse, cfisepbse, cficonbse) values (30, 1, 3, 10, 9, " + nQtcOleo + ", 'C', 'D', 5, 0)");
		// One delivery, with status 'Separ' and reference place 'Doca 3', which the order header
		// shows as "Local Doca 3".
		Servidor.exec("insert into mxpetcfi (cficodpet, cfibsepet, cfipedpet, cficlipet, cfifanpet, cfirprpet, cfistapet) values (300, 30, 3000, '12', 'Mercado Sul', 'Doca 3', 'Separ')");
		Servidor.exec("insert into mxipecfi (cfipetipe, cfiproipe, cfidesipe, cfiembipe, cfiqtpipe, cfiqtdipe, cfiqtcipe) values "
				+ "(300, '0001.0001', 'Arroz', 'PCT', 5, 4, 0), (300, '0002.0002', 'Feijao', 'UN', 3, 3, 0), (300, '0003.0003', 'Oleo', 'CX', 2, 2, " + nQtcOleo + ")");
		// Each product gets its own barcode; the QR test reads Rice's 789001 on the Beans screen
		// to reach the mismatch message.
		Servidor.exec("insert into mxliscfi (cficodlis, cfideslis, cfiemblis, cfibarlis) values ('0001.0001', 'Arroz', 'PCT', '789001'), ('0002.0002', 'Feijao', 'UN', '789002'), ('0003.0003', 'Oleo', 'CX', '789003')");
		Servidor.exec("insert into mxembcfi (cficodemb, cfindqemb) values ('PCT', 0), ('UN', 0), ('CX', 0)");
		// Only Rice has an image; the first test checks that exactly one copy of it exists in the
		// local database.
		Servidor.exec("insert into mximacfi (cficodima, cfidirima, cfibinima) values ('0001.0001', 'arroz.png', decode('" + cPNG + "', 'base64'))");
	}

	/** Do menu ao detalhe do pedido: Conferência, toque no lote, toque no pedido. */
	Consulta_Pedido abrePedido(String cTip) throws Exception {
		// The update sets cfiecscfg to 'S' before the lot opens; cTip is the input mode, and with
		// "L" the item screen shows the QR button.
		tocaLinha(abreLote(R.id.btMenuConferencia, cTip, "update mxcfgcfi set cfiecscfg = 'S'"), R.id.confirmaPedidos, 0);
		return proxima(conf, Consulta_Pedido.class);
	}

	/**
	 * Looks the row up by the product code text instead of by index, and fails with that code when
	 * the product is not listed.
	 */
	static int posicao(Consulta_Pedido cons, String cPro) {
		ListView lv = cons.findViewById(R.id.consultaPedItens);
		for (int i = 0; i < lv.getCount(); i++)
			if (texto(linha(cons, R.id.consultaPedItens, i), R.id.listPRO).equals(cPro))
				return i;
		throw new AssertionError("item " + cPro + " fora da lista");
	}

	static View item(Consulta_Pedido cons, String cPro) {
		return linha(cons, R.id.consultaPedItens, posicao(cons, cPro));
	}

	static String qtd(Consulta_Pedido cons, String cPro) {
		return texto(item(cons, cPro), R.id.listQTD);
	}

	SeparaItemActivity abreItem(Consulta_Pedido cons, String cPro) {
		tocaLinha(cons, R.id.consultaPedItens, posicao(cons, cPro));
		return proxima(cons, SeparaItemActivity.class);
	}

	/** Confere o item pela quantidade digitada e volta à lista. */
	void confere(Consulta_Pedido cons, String cPro, String cQtd) {
		// Asserts that the item screen is closing, so a count the screen refuses or questions
		// fails here and not in a later assertion.
		SeparaItemActivity it = abreItem(cons, cPro);
		escreve(it, R.id.separaitemSEP, cQtd);
		clica(it, R.id.separaitemOK);
		assertTrue(it.isFinishing());
		devolve(cons, it);
	}

	@Test
	public void conferenciaDoLoteAteALiberacaoParaFaturamento() throws Exception {
		loteSeparado(0);
		Consulta_Pedido cons = abrePedido("M");

		assertEquals("3000", texto(cons.findViewById(R.id.consultaPedHeader), R.id.consultaPedCOD));
		assertEquals("12 - Mercado Sul\nLocal Doca 3", texto(cons.findViewById(R.id.consultaPedHeader), R.id.consultaPedCLI));
		assertEquals(3, ((ListView) cons.findViewById(R.id.consultaPedItens)).getCount());
		// The format is separated/conferred: 4 Rice separated, none conferred yet, with a grey
		// check.
		assertEquals("Quantidade 4/0", qtd(cons, "0001.0001"));
		assertEquals(R.drawable.grey_check, imagem(item(cons, "0001.0001"), R.id.listIMG));
		assertEquals("1", local("select count(*) as v from mximacfi where cficodima = '0001.0001'"));

		// Arroz pelo botão Total (o separado), Feijão e Óleo digitados.
		SeparaItemActivity it = abreItem(cons, "0001.0001");
		assertEquals("Vendido: 5", texto(it.findViewById(R.id.frmColetaItem), R.id.separaitemQTD));
		assertEquals("Separado : 4\nConferido : 0", texto(it.findViewById(R.id.frmColetaItem), R.id.separaitemQTS));
		// Total fills the count field with the separated quantity (4), not the 5 requested.
		clica(it, R.id.separaitemTotal);
		assertEquals("4", texto(it.findViewById(R.id.frmColetaItem), R.id.separaitemSEP));
		clica(it, R.id.separaitemOK);
		devolve(cons, it);
		assertEquals("4", Servidor.valor("select cfiqtcipe::int from mxipecfi where cfiproipe = '0001.0001'"));
		// After Rice, the lot shows cficonbse 7, status E and 4 conferred.
		assertEquals("7 E 4", Servidor.valor("select cficonbse || ' ' || cfistcbse || ' ' || cfiqtcbse::int from mxbsecfi"));
		assertEquals("Quantidade 4/4", qtd(cons, "0001.0001"));
		assertEquals(R.drawable.green_check, imagem(item(cons, "0001.0001"), R.id.listIMG));

		confere(cons, "0002.0002", "3");
		confere(cons, "0003.0003", "2");
		// 4 + 3 + 2 = 9, equal to the lot's separated total.
		assertEquals("9", Servidor.valor("select cfiqtcbse::int from mxbsecfi"));
		// The local copy holds the same counts, sorted by product code.
		assertEquals("4 3 2", local("select group_concat(n, ' ') as v from (select cast(cficnfsep as int) as n from mxcnfcfi order by cfiprosep)"));

		// Concluir: confirmação, volumes e liberação.
		clica(cons, R.id.confBtConcluir);
		assertEquals("Confirma a conclusão desta conferência ?", mensagem());
		responde(AlertDialog.BUTTON_POSITIVE);
		// Three volumes are entered; the delivery later shows cfiqtspet 3.
		informa(cons, getVolumes.class, R.id.editVolumes, "3", R.id.volumesConfirmar);
		assertTrue(cons.isFinishing());
		devolve(conf, cons);
		// The order screen's OK result also closes the lot screen above it.
		assertTrue(conf.isFinishing());
		retoma(lista);

		// The lot is closed, with the conference date set to today and 9 conferred.
		assertEquals("C 9", Servidor.valor("select cfistcbse || ' ' || cfiqtcbse::int from mxbsecfi where cfidfcbse = current_date"));
		assertEquals("SepaP Confe 3", Servidor.valor("select cfistapet || ' ' || cfist2pet || ' ' || cfiqtspet::int from mxpetcfi"));
		// Rice, with 4 of 5 separated, gets a different status from Beans and Oil, whose separated
		// quantities equal what was requested.
		assertEquals("SepaP Separ Separ", Servidor.valor("select string_agg(cfistaipe, ' ' order by cfiproipe) from mxipecfi"));
		assertEquals("4 3 2", Servidor.valor("select string_agg(cfiqtcipe::int::text, ' ' order by cfiproipe) from mxipecfi"));
		// Exactly one release movement is written for delivery 300.
		assertEquals("1", Servidor.valor("select count(*) from mxmpecfi where cfipetmpe = 300 and cficplmpe = '5 - Liberado para faturamento'"));
		// With this lot closed, no lot is left to list.
		assertEquals(0, ((ListView) lista.findViewById(R.id.grOS)).getCount());
	}

	@Test
	public void recusasDoServidorEDaQuantidadeItensIndisponiveisEConclusaoComPendentes() throws Exception {
		loteSeparado(0);
		Consulta_Pedido cons = abrePedido("M");

		// O servidor recusa a gravação do item: a transação inteira volta atrás, o erro aparece e a tela fica.
		Servidor.exec("create or replace function recusa_cnf() returns trigger language plpgsql as $$ begin raise exception 'bloqueado'; end $$; "
				+ "create trigger recusa_cnf before update of cfiqtcipe on mxipecfi for each row execute function recusa_cnf()");
		SeparaItemActivity it = abreItem(cons, "0002.0002");
		try {
			escreve(it, R.id.separaitemSEP, "3");
			clica(it, R.id.separaitemOK);
		} finally {
			Servidor.exec("drop trigger recusa_cnf on mxipecfi; drop function recusa_cnf()");
		}
		assertTrue(mensagem().contains("bloqueado"));
		assertFalse(it.isFinishing());
		it.onBackPressed();
		devolve(cons, it);
		// Nothing was kept: cfidicbse is still null (shown as '-') and Beans still has 0
		// conferred.
		assertEquals("- 0", Servidor.valor("select coalesce(cfidicbse::text, '-') || ' ' || cfiqtcipe::int from mxbsecfi, mxipecfi where cfiproipe = '0002.0002'"));
		assertEquals("0", local("select cast(cficnfsep as int) as v from mxcnfcfi where cfiprosep = '0002.0002'"));
		assertEquals("Quantidade 3/0", qtd(cons, "0002.0002"));

		// Contagem em branco: OK não faz nada.
		it = abreItem(cons, "0001.0001");
		escreve(it, R.id.separaitemSEP, "");
		clica(it, R.id.separaitemOK);
		assertFalse(it.isFinishing());
		assertEquals("- 0", Servidor.valor("select coalesce(cfidicbse::text, '-') || ' ' || cfiqtcipe::int from mxbsecfi, mxipecfi where cfiproipe = '0001.0001'"));
		assertEquals("0", local("select cast(cficnfsep as int) as v from mxcnfcfi where cfiprosep = '0001.0001'"));

		// 6 do Arroz passa de 5 pedidos (+10%): pergunta; Cancelar não grava nada.
		escreve(it, R.id.separaitemSEP, "6");
		clica(it, R.id.separaitemOK);
		assertEquals("Quantidade acima do solicitado.", mensagem());
		responde(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(it.isFinishing());
		assertEquals("0", Servidor.valor("select cfiqtcipe::int from mxipecfi where cfiproipe = '0001.0001'"));

		// O Arroz fica indisponível.
		escreve(it, R.id.separaitemSEP, "0");
		clica(it, R.id.separaitemCbIndisponivel);
		assertEquals("Este item está indisponível ?", mensagem());
		responde(AlertDialog.BUTTON_POSITIVE);
		clica(it, R.id.separaitemOK);
		assertTrue(it.isFinishing());
		devolve(cons, it);
		assertEquals("S 0", local("select cfiindsep || ' ' || cast(cficnfsep as int) as v from mxcnfcfi where cfiprosep = '0001.0001'"));
		// cficonbse becomes 7 and the status E even though nothing was conferred.
		assertEquals("7 E 0", Servidor.valor("select cficonbse || ' ' || cfistcbse || ' ' || cfiqtcipe::int from mxbsecfi, mxipecfi where cfiproipe = '0001.0001'"));
		assertEquals(R.drawable.red_check, imagem(item(cons, "0001.0001"), R.id.listIMG));

		// Com Feijão e Óleo pendentes a conclusão é recusada.
		clica(cons, R.id.confBtConcluir);
		assertEquals("Ainda não foram conferidos todos produtos deste pedido.", mensagem());
		assertNull(shadowOf(cons).getNextStartedActivity());

		// Com tudo indisponível a entrega volta a digitada, fora do lote; a movimentação segue a que a entrega já tinha.
		Servidor.exec("insert into mxmpecfi (cficodmpe, cfipetmpe, cficplmpe) values (1, 300, '4 - Pedido em conferência')");
		for (String cPro : new String[]{"0002.0002", "0003.0003"}) {
			it = abreItem(cons, cPro);
			clica(it, R.id.separaitemCbIndisponivel);
			responde(AlertDialog.BUTTON_POSITIVE);
			clica(it, R.id.separaitemOK);
			devolve(cons, it);
		}
		clica(cons, R.id.confBtConcluir);
		responde(AlertDialog.BUTTON_POSITIVE);
		informa(cons, getVolumes.class, R.id.editVolumes, "1", R.id.volumesConfirmar);
		assertTrue(cons.isFinishing());
		// With every item unavailable, the delivery goes back to 'Digit', marked I, with lot 0.
		assertEquals("Digit I 0", Servidor.valor("select cfistapet || ' ' || cfidvgpet || ' ' || cfibsepet from mxpetcfi"));
		assertEquals("Digit Digit Digit", Servidor.valor("select string_agg(cfistaipe, ' ') from mxipecfi"));
		assertEquals("2", Servidor.valor("select string_agg(cficodmpe::text, ' ') from mxmpecfi where cfipetmpe = 300 and cficplmpe = 'Produto indisponível'"));
		// The lot closes with 0 conferred.
		assertEquals("C 0", Servidor.valor("select cfistcbse || ' ' || cfiqtcbse::int from mxbsecfi"));
	}

	@Test
	public void recomecaItemERefazUltimaConferencia() throws Exception {
		// Oil starts with 2 conferred, so the lot's conferred total starts at 2.
		loteSeparado(2);
		Consulta_Pedido cons = abrePedido("M");
		assertEquals("Quantidade 2/2", qtd(cons, "0003.0003"));

		// Arroz conferido em parte: 2 dos 4 separados.
		confere(cons, "0001.0001", "2");
		assertEquals("Quantidade 4/2", qtd(cons, "0001.0001"));
		assertEquals(R.drawable.orange_check, imagem(item(cons, "0001.0001"), R.id.listIMG));
		// 4 Feijões passam de 3 pedidos (+10%): Confirmar grava mesmo assim.
		SeparaItemActivity it = abreItem(cons, "0002.0002");
		escreve(it, R.id.separaitemSEP, "4");
		clica(it, R.id.separaitemOK);
		assertEquals("Quantidade acima do solicitado.", mensagem());
		responde(AlertDialog.BUTTON_POSITIVE);
		devolve(cons, it);
		// 4 > 3 × 1.1 = 3.3, so the screen asks; after confirming, the lot total is 2 (Oil) + 2
		// (Rice) + 4 (Beans) = 8.
		assertEquals("4 8", Servidor.valor("select cfiqtcipe::int || ' ' || cfiqtcbse::int from mxipecfi, mxbsecfi where cfiproipe = '0002.0002'"));

		// Recomeçar o Feijão zera o conferido dele no servidor e no aparelho.
		it = abreItem(cons, "0002.0002");
		clica(it, R.id.separaitemQrCodeReset);
		assertEquals("Deseja reiniciar a conferência deste produto ?", mensagem());
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Separado : 3.0\nConferido : 0", texto(it.findViewById(R.id.frmColetaItem), R.id.separaitemQTS));
		// The reset removes Beans' 4 from the lot: 8 − 4 = 4.
		assertEquals("0 4", Servidor.valor("select cfiqtcipe::int || ' ' || cfiqtcbse::int from mxipecfi, mxbsecfi where cfiproipe = '0002.0002'"));
		it.onBackPressed();
		devolve(cons, it);
		assertEquals("Quantidade 3/0", qtd(cons, "0002.0002"));

		// Refazer a última desfaz o Arroz (o último conferido); o Óleo, de antes, fica.
		clica(cons, R.id.consultaRefazerUltima);
		// Undoing Rice's 2 leaves only the preset 2 of Oil in the lot.
		assertEquals("0 2", Servidor.valor("select cfiqtcipe::int || ' ' || cfiqtcbse::int from mxipecfi, mxbsecfi where cfiproipe = '0001.0001'"));
		assertEquals("0", local("select cast(cficnfsep as int) as v from mxcnfcfi where cfiprosep = '0001.0001'"));
		assertEquals("Quantidade 4/0", qtd(cons, "0001.0001"));
		assertEquals("Quantidade 2/2", qtd(cons, "0003.0003"));
	}

	@Test
	public void leituraQrConfereOSeparadoERecusaAcimaDoColetado() throws Exception {
		loteSeparado(0);
		// Mode "L" makes the item screen show the QR button.
		Consulta_Pedido cons = abrePedido("L");
		SeparaItemActivity it = abreItem(cons, "0002.0002");
		assertEquals(View.VISIBLE, it.findViewById(R.id.separaitemQrCode).getVisibility());

		// A reading is barcode/quantity; 789001 is Rice's barcode, not Beans'.
		le(it, "789001/1");
		assertEquals("Leitura não corresponde a este produto.", mensagem());
		// 5 is more than the 3 Beans separated, so nothing is written and the screen stays open.
		le(it, "789002/5");
		assertEquals("Quantidade acima do coletado.", mensagem());
		assertFalse(it.isFinishing());
		assertEquals("0", Servidor.valor("select cfiqtcipe::int from mxipecfi where cfiproipe = '0002.0002'"));

		// A matching reading within the separated quantity confers the item and closes the screen
		// without pressing OK.
		le(it, "789002/3");
		assertTrue(it.isFinishing());
		devolve(cons, it);
		assertEquals("3 3", Servidor.valor("select cfiqtcipe::int || ' ' || cfiqtcbse::int from mxipecfi, mxbsecfi where cfiproipe = '0002.0002'"));
		assertEquals("3", local("select cast(cficnfsep as int) as v from mxcnfcfi where cfiprosep = '0002.0002'"));
		assertEquals("Quantidade 3/3", qtd(cons, "0002.0002"));
	}

	/** Toca o botão do QR e devolve a leitura, como o leitor faria. */
	static void le(SeparaItemActivity it, String cLeitura) {
		clica(it, R.id.separaitemQrCode);
		// Takes the scanner intent the screen started and answers it with SCAN_RESULT, then runs
		// the main looper so the result handling completes.
		Intent scan = shadowOf(it).getNextStartedActivityForResult().intent;
		shadowOf(it).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", cLeitura));
		Aparelho.roda();
	}

	@Test
	public void entregaCanceladaAvisaERecarregaOPedido() throws Exception {
		loteSeparado(0);
		Consulta_Pedido cons = abrePedido("M");

		// The delivery is cancelled on the server after the local table has already been loaded.
		Servidor.exec("update mxpetcfi set cfistapet = 'Cance'");
		tocaLinha(cons, R.id.consultaPedItens, posicao(cons, "0001.0001"));
		assertEquals("Um pedido de entrega deste item foi cancelado.", mensagem());
		assertNull(shadowOf(cons).getNextStartedActivity());
		// Each local row's cficansep becomes its item's requested quantity: 5, 3 and 2.
		assertEquals("5 3 2", local("select group_concat(n, ' ') as v from (select cast(cficansep as int) as n from mxcnfcfi order by cfiprosep)"));
		assertEquals(3, ((ListView) cons.findViewById(R.id.consultaPedItens)).getCount());

		// Sem entrega que não esteja cancelada, a conclusão fecha o lote sem registro de liberação.
		clica(cons, R.id.confBtConcluir);
		responde(AlertDialog.BUTTON_POSITIVE);
		informa(cons, getVolumes.class, R.id.editVolumes, "1", R.id.volumesConfirmar);
		assertTrue(cons.isFinishing());
		// Even with no active delivery the lot closes, and no movement row is written.
		assertEquals("C", Servidor.valor("select cfistcbse from mxbsecfi"));
		assertEquals("0", Servidor.valor("select count(*) from mxmpecfi"));
	}

	@Test
	public void telaDeVolumesMostraOsVolumesDoPedido() throws Exception {
		loteSeparado(0);
		// Four volumes on the only delivery, order 3000; order 3001 has no delivery, so its screen
		// shows 0.
		Servidor.exec("update mxpetcfi set cfiqtdpet = 4");
		salvaConfiguracao("S", "S", "M");
		abreMenu();
		assertEquals("Volumes: 4", texto(volumes("3000").findViewById(R.id.frmColetaItem), R.id.separaitemQTD));
		SeparaItem_volumes_Activity tela = volumes("3001");
		assertEquals("Volumes: 0", texto(tela.findViewById(R.id.frmColetaItem), R.id.separaitemQTD));

		// Campo vazio: + e − não fazem nada; sem produto lido, OK não confere nada.
		escreve(tela, R.id.separaitemSEP, "");
		// + and − on an empty field leave it empty instead of treating it as 0.
		clica(tela, R.id.separaitemAdd);
		clica(tela, R.id.separaitemSub);
		assertEquals("", texto(tela.findViewById(R.id.frmColetaItem), R.id.separaitemSEP));
		escreve(tela, R.id.separaitemSEP, "2");
		// With no product read, OK neither closes the screen nor writes anything: the sum of
		// cfiqtcipe stays 0.
		clica(tela, R.id.separaitemOK);
		assertFalse(tela.isFinishing());
		assertEquals("0", Servidor.valor("select sum(cfiqtcipe)::int from mxipecfi"));
	}

	static SeparaItem_volumes_Activity volumes(String cPed) {
		// Opens the volumes screen directly with the order number in CODPED, without going through
		// the menu.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SeparaItem_volumes_Activity.class).putExtra("CODPED", cPed);
		// setup runs create, start and resume; roda then runs the work posted to the main thread.
		SeparaItem_volumes_Activity tela = Robolectric.buildActivity(SeparaItem_volumes_Activity.class, it).setup().get();
		Aparelho.roda();
		return tela;
	}
}
