/*
 * Drives lot separation from the menu to conclusion. A lot is seeded on the server with entrega,
 * item and loteComDoisItens, opened through the confirmation screen, and its items are separated
 * with buttons, typing, box codes and QR reads. After each step the tests check the screens, the
 * server tables mxbsecfi, mxpetcfi, mxipecfi and mxmpecfi, and the local tables mxsepcfi and
 * mxcfgcfi. Conclusion passes through the volume, optional prism and reference screens. Refusals
 * are covered too: incomplete lots, quantities over the margin, cancelled deliveries, a server
 * error and a lost connection.
 */
package separacao.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeparacaoTest extends TesteApp {


	/** Lote 10 do usuário, com a entrega nPet (pedido nPet * 10). */
	static void entrega(int nPet) throws Exception {
		// The delivery code also sets the order number: entrega(100) gives order 1000, which the
		// prism title later shows.
		Servidor.exec("insert into mxpetcfi (cficodpet, cfibsepet, cfipedpet, cfinljpet, cfifanpet) values (" + nPet + ", 10, " + (nPet * 10) + ", 1, 'Mercado')");
	}

	/** Item da entrega; o produto ganha uma linha em mxliscfi (barras cBar, caixa cBaf com nPct, estoque 40) e a embalagem uma em mxembcfi. */
	static void item(int nPet, String cPro, String cDes, String cEmb, int nQtd, String cBar, String cBaf, int nPct) throws Exception {
		// Product and packaging rows are inserted only once. A product shared by two deliveries
		// keeps the barcode, box code, units per box and stock from its first call.
		Servidor.exec("insert into mxipecfi (cfipetipe, cfiproipe, cfidesipe, cfiembipe, cfiqtpipe) values (" + nPet + ", '" + cPro + "', '" + cDes + "', '" + cEmb + "', " + nQtd + ")");
		if (Servidor.valor("select 1 from mxliscfi where cficodlis = '" + cPro + "'") == null)
			Servidor.exec("insert into mxliscfi (cficodlis, cfideslis, cfiemblis, cfibarlis, cfibaflis, cfipctlis, cfiestlis) values ('" + cPro + "', '" + cDes + "', '" + cEmb + "', '" + cBar + "', '" + cBaf + "', " + nPct + ", 40)");
		if (Servidor.valor("select 1 from mxembcfi where cficodemb = '" + cEmb + "'") == null)
			Servidor.exec("insert into mxembcfi (cficodemb, cfindqemb) values ('" + cEmb + "', 0)");
	}

	/** Lote 10 com a entrega 100: Arroz 6 (com imagem, local e caixa de 6) e Feijão 3. */
	static void loteComDoisItens() throws Exception {
		// Lot 10 belongs to the current user with status D. The server-side CFINLJCFG row names
		// store 1.
		Servidor.exec("insert into mxbsecfi (cficodbse, cfinljbse, cfisepbse, cfiqtpbse, cfistabse) values (10, 1, " + nCodRep + ", 8, 'D')");
		Servidor.exec("insert into mxcfgcfi (cficmpcfg, cfivalcfg) values ('CFINLJCFG', '1')");
		entrega(100);
		// Arroz has a box code for 6 units, equal to its ordered 6, so one box read completes it.
		// Feijão has no box code.
		item(100, "0001.0001", "Arroz", "PCT", 6, "789001", "189001", 6);
		item(100, "0002.0001", "Feijao", "CX", 3, "789002", "", 0);
		// Only Arroz gets an image and a location, so Feijão shows the fallback text and picture.
		Servidor.exec("insert into mximacfi (cficodima, cfidirima, cfibinima) values ('0001.0001', 'arroz.png', decode('" + cPNG + "', 'base64'))");
		Servidor.exec("insert into mxestcfi (cfiproest, cfilocest) values ('0001.0001', 'A-01')");
	}

	/** Do menu ao botão Iniciar da confirmação do lote 10 (cSqlLocal: o que o aparelho já tinha). */
	SeparacaoActivity abreSeparacao(String cTip, String... cSqlLocal) throws Exception {
		// The cSqlLocal statements set the device state before the lot opens. Iniciar is clicked
		// on the screen abreLote returns, and the separation screen is then looked up as started
		// from conf.
		clica(abreLote(R.id.btMenuColeta, cTip, cSqlLocal), R.id.confirmaBtIniciar);
		return proxima(conf, SeparacaoActivity.class);
	}

	/** Linha do produto na lista da separação. */
	static View linhaDo(Activity sep, String cPro) {
		ListView lv = sep.findViewById(R.id.grMainItens);
		// populateItems lays out the rows so getChildCount and getChildAt can see them. Rows are
		// matched by product code, and a missing product fails the test.
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texto(lv.getChildAt(i), R.id.listPRO).equals(cPro))
				return lv.getChildAt(i);
		throw new AssertionError("sem a linha de " + cPro);
	}

	SeparaItemActivity abreItem(SeparacaoActivity sep, String cPro) {
		ListView lv = sep.findViewById(R.id.grMainItens);
		View v = linhaDo(sep, cPro);
		// The click position is the row's index among the laid-out children.
		lv.performItemClick(v, lv.indexOfChild(v), 0);
		Aparelho.roda();
		return proxima(sep, SeparaItemActivity.class);
	}


	static String txt(Activity tela, int nId) {
		return ((TextView) tela.findViewById(nId)).getText().toString();
	}

	@Test
	public void separacaoDoLoteDoInicioAConclusao() throws Exception {
		loteComDoisItens();
		// Uma separação do lote 11 estava em andamento: fica guardada e volta no fim.
		SeparacaoActivity sep = abreSeparacao("M", "update mxcfgcfi set cfinoscfg = 11", "insert into mxsepcfi (cfibsepet, cfiprosep) values (11, '0009.0001')");

		// The device had lot 11 open, through cfinoscfg and one mxsepcfi row. Iniciar moves lot 10
		// to E and records movement "3" for delivery 100.
		assertEquals("E", Servidor.valor("select cfistabse from mxbsecfi where cficodbse = 10"));
		assertEquals("3 - Pedido em separação", Servidor.valor("select cficplmpe from mxmpecfi where cfipetmpe = 100 and cfinljmpe = 1"));
		// Only lot 10's two items are in mxsepcfi. Lot 11's row is kept out while lot 10 is open
		// and comes back at conclusion.
		assertEquals("2", local("select count(*) from mxsepcfi"));
		assertEquals("Entrega 100", txt(sep, R.id.coletaLbTitulo));
		assertEquals("Itens separados: 0 / 2", txt(sep, R.id.lbSta2));
		View vArroz = linhaDo(sep, "0001.0001");
		assertEquals("Arroz", texto(vArroz, R.id.listDES));
		assertEquals("A-01", texto(vArroz, R.id.listLOC));
		assertEquals("6", texto(vArroz, R.id.listQTD));
		// Nothing is separated yet, so the count reads 0 and the check icon is grey.
		assertEquals("0/", texto(vArroz, R.id.listSEP));
		assertEquals(R.drawable.grey_check, imagem(vArroz, R.id.listIMG));
		// The image stored in mximacfi is decoded for the row, and the test checks its width of 1.
		assertEquals(1, ((BitmapDrawable) ((ImageView) vArroz.findViewById(R.id.listImgPro)).getDrawable()).getBitmap().getWidth());
		View vFeijao = linhaDo(sep, "0002.0001");
		assertEquals("Não definida", texto(vFeijao, R.id.listLOC));
		assertEquals(R.drawable.indisponivel2, imagem(vFeijao, R.id.listImgPro));

		// Toque longo mostra o estoque do servidor, e o toque que o segue não abre o item.
		ListView lv = sep.findViewById(R.id.grMainItens);
		// A long click followed by a click. The stock of 40 set in item() comes back from the
		// server with three decimals. The check after Concluir that nothing started also shows
		// this click did not open the item.
		lv.getOnItemLongClickListener().onItemLongClick(lv, vFeijao, lv.indexOfChild(vFeijao), 0);
		lv.performItemClick(vFeijao, lv.indexOfChild(vFeijao), 0);
		Aparelho.roda();
		assertEquals("40.000", texto(vFeijao, R.id.listEST));

		// Concluir antes de separar tudo é recusado.
		clica(sep, R.id.coletaBtConcluir);
		// Concluir with 0 of 2 items done shows a refusal and starts nothing.
		assertEquals("Ainda não foram separados todos os produtos deste pedido.", mensagem());
		assertNull(shadowOf(sep).getNextStartedActivity());

		// Arroz pelos botões: +, +, −, Total, Limpar, Total e OK.
		SeparaItemActivity it = abreItem(sep, "0001.0001");
		assertEquals("Vendido: 6", txt(it, R.id.separaitemQTD));
		assertEquals(1, ((BitmapDrawable) ((ImageView) it.findViewById(R.id.separaItemImg)).getDrawable()).getBitmap().getWidth());
		// +1, +1, −1 leaves 1. Total fills in the ordered 6, and Limpar resets the field to 0.
		clica(it, R.id.separaitemAdd);
		clica(it, R.id.separaitemAdd);
		clica(it, R.id.separaitemSub);
		assertEquals("1", txt(it, R.id.separaitemSEP));
		clica(it, R.id.separaitemTotal);
		assertEquals("6", txt(it, R.id.separaitemSEP));
		clica(it, R.id.separaitemLimpar);
		assertEquals("0", txt(it, R.id.separaitemSEP));
		// Só o ponto decimal, ou o campo vazio: OK, − e + não fazem nada.
		escreve(it, R.id.separaitemSEP, ".");
		clica(it, R.id.separaitemOK);
		escreve(it, R.id.separaitemSEP, "");
		clica(it, R.id.separaitemSub);
		clica(it, R.id.separaitemAdd);
		assertEquals("", txt(it, R.id.separaitemSEP));
		// The screen is still open, so OK ignored both "." and the empty field.
		assertFalse(it.isFinishing());
		clica(it, R.id.separaitemTotal);
		assertEquals("Separado: 6", txt(it, R.id.separaitemQTS));
		// Players are collected as they are created, so the sound played on OK can be checked.
		List<ShadowMediaPlayer> sons = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((mp, som) -> sons.add(som));
		clica(it, R.id.separaitemOK);
		assertTrue(it.isFinishing());
		// O som de item completo toca e o player é liberado ao terminar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After two seconds of main-looper time, exactly one player exists and it has been
		// released (END).
		assertEquals(1, sons.size());
		assertEquals(ShadowMediaPlayer.State.END, sons.get(0).getState());
		// Back on the list, the count and icon reflect the saved item: green when the separated
		// quantity equals the ordered one.
		retoma(sep);
		assertEquals("Itens separados: 1 / 2", txt(sep, R.id.lbSta2));
		assertEquals(R.drawable.green_check, imagem(linhaDo(sep, "0001.0001"), R.id.listIMG));

		// Feijão digitado.
		it = abreItem(sep, "0002.0001");
		assertEquals(R.drawable.indisponivel2, imagem(it.findViewById(R.id.frmColetaItem), R.id.separaItemImg));
		escreve(it, R.id.separaitemSEP, "3");
		clica(it, R.id.separaitemOK);
		retoma(sep);
		assertEquals("Itens separados: 2 / 2", txt(sep, R.id.lbSta2));
		// Arroz is stored as 6.0, and the typed Feijão is marked "Digit". The lot total is 9.0,
		// from 6 + 3.
		assertEquals("6.0", Servidor.valor("select cfiqtdipe from mxipecfi where cfiproipe = '0001.0001'"));
		assertEquals("Digit", Servidor.valor("select cfistaipe from mxipecfi where cfiproipe = '0002.0001'"));
		assertEquals("9.0", Servidor.valor("select cfiqtdbse from mxbsecfi"));

		// Concluir: volumes (vazio recusado), referência, e volta à lista.
		clica(sep, R.id.coletaBtConcluir);
		getVolumes vol = proxima(sep, getVolumes.class);
		// An empty field gives a message, and 0 is refused silently because the screen stays open.
		// 3 is then saved on the delivery.
		escreve(vol, R.id.editVolumes, "");
		clica(vol, R.id.volumesConfirmar);
		assertEquals("Informe a quantidade de volumes.", mensagem());
		escreve(vol, R.id.editVolumes, "0");
		clica(vol, R.id.volumesConfirmar);
		assertFalse(vol.isFinishing());
		escreve(vol, R.id.editVolumes, "3");
		clica(vol, R.id.volumesConfirmar);
		assertEquals("3", Servidor.valor("select cfiqtspet from mxpetcfi"));
		devolve(sep, vol);
		// O servidor recusa a conclusão com uma mensagem que tem "ok": nada muda no aparelho.
		Servidor.exec("create or replace function recusa_lote() returns trigger language plpgsql as $$ begin raise exception 'aguardando ok do supervisor'; end $$; "
				+ "create trigger recusa_lote before update on mxbsecfi for each row execute function recusa_lote()");
		// A trigger makes every update of mxbsecfi fail with an error text that contains "ok", and
		// the test expects the app to still treat it as a failure. The finally block drops the
		// trigger so the retry below can update the lot.
		try {
			informa(sep, getReferencia.class, R.id.editReferencia, "Doca 7", R.id.referenciaConfirmar);
		} finally {
			Servidor.exec("drop trigger recusa_lote on mxbsecfi; drop function recusa_lote()");
		}
		assertTrue(mensagem().contains("aguardando ok do supervisor"));
		assertFalse(sep.isFinishing());
		// The failed conclusion left the device untouched: lot 10's two rows and cfinoscfg 10.
		assertEquals("2 10", local("select count(*) || ' ' || (select cfinoscfg from mxcfgcfi) from mxsepcfi"));
		clica(sep, R.id.coletaBtConcluir);
		informa(sep, getVolumes.class, R.id.editVolumes, "3", R.id.volumesConfirmar);
		// The retry starts again from Concluir, with volumes and then the reference.
		getReferencia ref = informa(sep, getReferencia.class, R.id.editReferencia, "Doca 7", R.id.referenciaConfirmar);
		assertEquals("Local de referência", txt(ref, R.id.referenciaTitulo));
		assertTrue(sep.isFinishing());

		// After conclusion the lot is C, the reference is on the delivery, movement "4" has code
		// 2, and the device is back to lot 11's saved row and cfinoscfg.
		assertEquals("C", Servidor.valor("select cfistabse from mxbsecfi"));
		assertEquals("Doca 7", Servidor.valor("select cfirprpet from mxpetcfi"));
		assertEquals("4 - Pedido em conferência", Servidor.valor("select cficplmpe from mxmpecfi where cficodmpe = 2 and cfipetmpe = 100"));
		assertEquals("0009.0001", local("select group_concat(cfiprosep) from mxsepcfi"));
		assertEquals("11", local("select cfinoscfg from mxcfgcfi"));
		// Returning from the separation finishes the confirmation screen. The list reloads with no
		// rows because lot 10 is no longer D.
		devolve(conf, sep);
		assertTrue(conf.isFinishing());
		retoma(lista);
		assertEquals(0, ((ListView) lista.findViewById(R.id.grOS)).getCount());
	}

	@Test
	public void quantidadeAcimaItemIndisponivelERecomeco() throws Exception {
		loteComDoisItens();
		// Delivery 200 adds 2 more Arroz, so 8 are ordered over both deliveries. The margin allows
		// 8 × 1.10 = 8.8, so 9 is over the limit.
		entrega(200);
		item(200, "0001.0001", "Arroz", "PCT", 2, "789001", "189001", 6);
		SeparacaoActivity sep = abreSeparacao("M");

		// Acima do vendido nas duas entregas com a margem (8 * 1,10): Cancelar não grava, Confirmar grava tudo.
		SeparaItemActivity it = abreItem(sep, "0001.0001");
		// Cancel keeps the screen open and writes nothing (0). Confirm saves 9 across both
		// deliveries, the lot total becomes 9.0, and the row turns orange with "9/".
		escreve(it, R.id.separaitemSEP, "9");
		clica(it, R.id.separaitemOK);
		assertEquals("Quantidade acima do solicitado.", mensagem());
		responde(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(it.isFinishing());
		assertEquals("0", Servidor.valor("select cfiqtdipe from mxipecfi where cfiproipe = '0001.0001'"));
		clica(it, R.id.separaitemOK);
		responde(AlertDialog.BUTTON_POSITIVE);
		assertTrue(it.isFinishing());
		assertEquals("9.0 9.0", Servidor.valor("select sum(cfiqtdipe) || ' ' || (select cfiqtdbse from mxbsecfi) from mxipecfi where cfiproipe = '0001.0001'"));
		retoma(sep);
		assertEquals(R.drawable.orange_check, imagem(linhaDo(sep, "0001.0001"), R.id.listIMG));
		assertEquals("9/", texto(linhaDo(sep, "0001.0001"), R.id.listSEP));

		// Recomeçar zera o item no servidor e no aparelho.
		it = abreItem(sep, "0001.0001");
		// Restarting after confirmation zeroes the item on the server (sum 0), the lot total (0.0)
		// and the separated quantity on the device.
		assertEquals("Separado: 9", txt(it, R.id.separaitemQTS));
		clica(it, R.id.separaitemQrCodeReset);
		assertEquals("Deseja reiniciar a separação deste produto ?", mensagem());
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Separado: 0", txt(it, R.id.separaitemQTS));
		assertEquals("0", Servidor.valor("select sum(cfiqtdipe) from mxipecfi where cfiproipe = '0001.0001'"));
		assertEquals("0.0", Servidor.valor("select cfiqtdbse from mxbsecfi"));
		assertEquals(0, Double.valueOf(local("select cfiqtssep from mxsepcfi where cfiprosep = '0001.0001'")), 0);

		// Item indisponível, gravado com zero.
		it = abreItem(sep, "0002.0001");
		// Marking the item unavailable and pressing OK with nothing typed saves zero and status
		// "SepaP", with cfiindsep S on the device. The row turns red and counts as separated (1 of
		// 2), while the reset Arroz does not count.
		clica(it, R.id.separaitemCbIndisponivel);
		assertEquals("Este item está indisponível ?", mensagem());
		responde(AlertDialog.BUTTON_POSITIVE);
		clica(it, R.id.separaitemOK);
		assertTrue(it.isFinishing());
		assertEquals("SepaP", Servidor.valor("select cfistaipe from mxipecfi where cfiproipe = '0002.0001'"));
		assertEquals("S", local("select cfiindsep from mxsepcfi where cfiprosep = '0002.0001'"));
		retoma(sep);
		assertEquals(R.drawable.red_check, imagem(linhaDo(sep, "0002.0001"), R.id.listIMG));
		assertEquals("Itens separados: 1 / 2", txt(sep, R.id.lbSta2));
	}

	@Test
	public void leituraDeCaixaEQrCodeEConclusaoComPrisma() throws Exception {
		loteComDoisItens();
		SeparacaoActivity sep = abreSeparacao("L");
		TextView edBar = sep.findViewById(R.id.edCodigoBarras);

		// Código da caixa digitado na lista: separa as 6 unidades da caixa e fecha o item.
		edBar.setText("189001");
		// DONE on the box code in the list opens the item. The item separates one box of 6 and
		// closes itself because 6 completes the order.
		edBar.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Aparelho.roda();
		SeparaItemActivity it = proxima(sep, SeparaItemActivity.class);
		assertTrue(it.isFinishing());
		assertEquals("6.0", Servidor.valor("select cfiqtdipe from mxipecfi where cfiproipe = '0001.0001'"));
		retoma(sep);
		assertEquals("Itens separados: 1 / 2", txt(sep, R.id.lbSta2));

		// This code matches no item in the lot.
		edBar.setText("000");
		edBar.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Produto não encontrado neste pedido.", mensagem());

		// O código da unidade de um item já completo.
		edBar.setText("789001");
		// The unit code of a completed item still opens it, but only shows a warning and adds
		// nothing.
		edBar.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Aparelho.roda();
		it = proxima(sep, SeparaItemActivity.class);
		assertEquals("Este item já foi coletado na sua totalidade.", mensagem());
		assertEquals("Separado: 6", txt(it, R.id.separaitemQTS));
		assertEquals("6.0", Servidor.valor("select cfiqtdipe from mxipecfi where cfiproipe = '0001.0001'"));

		// QR Code: o leitor devolve "código/quantidade".
		it = abreItem(sep, "0002.0001");
		clica(it, R.id.separaitemQrCode);
		// The read goes through the scanner's CaptureActivity started for a result, and
		// SCAN_RESULT carries "code/quantity".
		Intent iScan = shadowOf(it).getNextStartedActivityForResult().intent;
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity", iScan.getComponent().getClassName());
		// Arroz's code on Feijão is rejected. Reading 2 of 3 keeps the screen open, and 1 more
		// completes 3.0 and closes it.
		shadowOf(it).receiveResult(iScan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "789001/1"));
		Aparelho.roda();
		assertEquals("Leitura não corresponde a este produto.", mensagem());
		shadowOf(it).receiveResult(iScan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "789002/2"));
		Aparelho.roda();
		assertEquals("Separado: 2.0", txt(it, R.id.separaitemQTS));
		assertFalse(it.isFinishing());
		shadowOf(it).receiveResult(iScan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "789002/1"));
		Aparelho.roda();
		assertTrue(it.isFinishing());
		assertEquals("3.0", Servidor.valor("select cfiqtdipe from mxipecfi where cfiproipe = '0002.0001'"));
		retoma(sep);
		assertEquals("Itens separados: 2 / 2", txt(sep, R.id.lbSta2));

		// Com prismas, o prisma do pedido é pedido antes da referência.
		MenuActivity.lUtilizaPrisma = true;
		// lUtilizaPrisma is static, so the finally block resets it for the other tests.
		try {
			clica(sep, R.id.coletaBtConcluir);
			informa(sep, getVolumes.class, R.id.editVolumes, "2", R.id.volumesConfirmar);
			// The prism screen comes between volumes and reference, titled with order 1000
			// (delivery 100 × 10).
			getPrisma pri = informa(sep, getPrisma.class, R.id.editReferencia, "P-3", R.id.referenciaConfirmar);
			assertEquals("Prisma do pedido 1000", txt(pri, R.id.referenciaTitulo));
			// Sem referência nada é concluído; na volta o prisma já está dado.
			informa(sep, getReferencia.class, R.id.editReferencia, "", R.id.referenciaCancelar);
			// Cancelling the reference leaves the lot at E. On the retry the prism is not asked
			// again, only volumes and reference.
			assertFalse(sep.isFinishing());
			assertEquals("E", Servidor.valor("select cfistabse from mxbsecfi"));
			clica(sep, R.id.coletaBtConcluir);
			informa(sep, getVolumes.class, R.id.editVolumes, "2", R.id.volumesConfirmar);
			informa(sep, getReferencia.class, R.id.editReferencia, "Doca 1", R.id.referenciaConfirmar);
		} finally {
			MenuActivity.lUtilizaPrisma = false;
		}
		// The delivery ends with the prism, the reference and 2 volumes, and the lot is C.
		assertEquals("P-3", Servidor.valor("select cfiprspet from mxpetcfi"));
		assertEquals("Doca 1", Servidor.valor("select cfirprpet from mxpetcfi"));
		assertEquals("2", Servidor.valor("select cfiqtspet from mxpetcfi"));
		assertEquals("C", Servidor.valor("select cfistabse from mxbsecfi"));
	}

	@Test
	public void entregaCanceladaAvisaEConcluiOLoteInativo() throws Exception {
		// The lot requests 9, from Arroz 2 + 3 and Feijão 4.
		Servidor.exec("insert into mxbsecfi (cficodbse, cfinljbse, cfisepbse, cfiqtpbse, cfistabse) values (10, 1, " + nCodRep + ", 9, 'D')");
		Servidor.exec("insert into mxcfgcfi (cficmpcfg, cfivalcfg) values ('CFINLJCFG', '1')");
		entrega(100);
		entrega(200);
		// Arroz is in both deliveries, Feijão only in 100, and delivery 100 is cancelled before
		// the lot opens.
		item(100, "0001.0001", "Arroz", "PCT", 2, "789001", "", 0);
		item(200, "0001.0001", "Arroz", "PCT", 3, "789001", "", 0);
		item(100, "0002.0001", "Feijao", "CX", 4, "789002", "", 0);
		Servidor.exec("update mxpetcfi set cfistapet = 'Cance' where cficodpet = 100");
		SeparacaoActivity sep = abreSeparacao("M");
		// Two distinct products give 0 / 2 even though Arroz has two item rows. Both deliveries,
		// the cancelled one included, get movement "3".
		assertEquals("Itens separados: 0 / 2", txt(sep, R.id.lbSta2));
		assertEquals("100 200", Servidor.valor("select string_agg(cfipetmpe::text, ' ' order by cfipetmpe) from mxmpecfi where cficplmpe = '3 - Pedido em separação'"));

		// Feijão só existe na entrega cancelada: aviso e o item não abre.
		ListView lv = sep.findViewById(R.id.grMainItens);
		// Feijão only exists in the cancelled delivery. The tap warns, starts nothing, and records
		// the cancelled 4 in cficansep and in the row's listQtdCan.
		View v = linhaDo(sep, "0002.0001");
		lv.performItemClick(v, lv.indexOfChild(v), 0);
		Aparelho.roda();
		assertEquals("Um pedido de entrega deste item foi cancelado.", mensagem());
		assertNull(shadowOf(sep).getNextStartedActivity());
		assertEquals(4, Double.valueOf(local("select cficansep from mxsepcfi where cfiprosep = '0002.0001'")), 0);
		assertEquals("4", texto(linhaDo(sep, "0002.0001"), R.id.listQtdCan));

		// Arroz abre com a quantidade da entrega que ficou, e grava nela.
		SeparaItemActivity it = abreItem(sep, "0001.0001");
		// Arroz offers only delivery 200's 3. Total and OK write 3.0 there and leave delivery 100
		// at 0.
		assertEquals("Vendido: 3.0", txt(it, R.id.separaitemQTD));
		clica(it, R.id.separaitemTotal);
		clica(it, R.id.separaitemOK);
		assertTrue(it.isFinishing());
		assertEquals("3.0", Servidor.valor("select cfiqtdipe from mxipecfi where cfipetipe = 200"));
		assertEquals("0", Servidor.valor("select cfiqtdipe from mxipecfi where cfipetipe = 100 and cfiproipe = '0001.0001'"));
		retoma(sep);

		// Concluir pergunta pelos cancelados; a outra entrega também é cancelada antes da conclusão.
		Servidor.exec("update mxpetcfi set cfistapet = 'Cance' where cficodpet = 200");
		// Delivery 200 was cancelled after separation. Concluir asks to confirm returning the
		// cancelled items: No starts nothing, and Yes goes on to volumes and reference.
		clica(sep, R.id.coletaBtConcluir);
		assertEquals("Existem itens cancelados que devem ser devolvidos, confirma a conclusão da coleta ?", mensagem());
		responde(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(sep).getNextStartedActivity());
		clica(sep, R.id.coletaBtConcluir);
		responde(AlertDialog.BUTTON_POSITIVE);
		informa(sep, getVolumes.class, R.id.editVolumes, "1", R.id.volumesConfirmar);
		informa(sep, getReferencia.class, R.id.editReferencia, "Doca 2", R.id.referenciaConfirmar);
		assertTrue(sep.isFinishing());
		// With every delivery cancelled the lot ends as I, not C. No delivery gets the reference,
		// and both still get movement "4".
		assertEquals("I", Servidor.valor("select cfistabse from mxbsecfi"));
		assertEquals("0", Servidor.valor("select count(*) from mxpetcfi where cfirprpet <> ''"));
		assertEquals("100 200", Servidor.valor("select string_agg(cfipetmpe::text, ' ' order by cfipetmpe) from mxmpecfi where cficplmpe = '4 - Pedido em conferência'"));
	}

	@Test
	public void servidorForaDoArAoIniciarAvisaELoteSemItensConclui() throws Exception {
		// A lot with zero requested and a delivery with no items.
		Servidor.exec("insert into mxbsecfi (cficodbse, cfinljbse, cfisepbse, cfiqtpbse, cfistabse) values (10, 1, " + nCodRep + ", 0, 'D')");
		entrega(100);
		abreLote(R.id.btMenuColeta, "M");

		// O servidor sai do ar antes de Iniciar: a falha do download aparece.
		MenuActivity.service.conn.close();
		// The connection is closed and cPorta is set to "1", so the download on Iniciar fails. The
		// separation screen still opens and shows the communication message.
		MenuActivity.service.cPorta = "1";
		clica(conf, R.id.confirmaBtIniciar);
		SeparacaoActivity sep = proxima(conf, SeparacaoActivity.class);
		assertEquals("Falha na comunicação com o banco de dados.", mensagem());

		// De volta o servidor, o lote sem itens conclui.
		MenuActivity.service.cPorta = "1988";
		// With cPorta back to "1988" the test expects the service to reach the server again. A lot
		// with no items concludes without the incomplete-items refusal.
		clica(sep, R.id.coletaBtConcluir);
		informa(sep, getVolumes.class, R.id.editVolumes, "1", R.id.volumesConfirmar);
		informa(sep, getReferencia.class, R.id.editReferencia, "Doca 1", R.id.referenciaConfirmar);
		assertTrue(sep.isFinishing());
		assertEquals("C", Servidor.valor("select cfistabse from mxbsecfi"));
	}
}
