package separacao.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Base dos testes: aparelho preparado, servidor vazio e os passos de um usuário. */
public abstract class TesteApp {

	public static final int nCodRep = 7;
	/** Uma imagem PNG de 1 x 1 ponto, em base64, para mximacfi. */
	static final String cPNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
	ActivityController<MenuActivity> ctlMenu;
	ListaOS lista;
	Confirma_Os_Coleta conf;
	Map<Activity, ActivityController<?>> telas = new HashMap<>();

	@Before
	public void preparaTeste() throws Exception {
		Aparelho.prepara();
		Servidor.limpa();
		ShadowAlertDialog.reset();
	}

	/** A configuração salva no aparelho, como a tela de configurações a grava. */
	void salvaConfiguracao(String cCol, String cCnf, String cTip) {
		new mxBD(RuntimeEnvironment.getApplication()).executeSQL("insert into mxcfgcfi (cfinipcfg, cfindbcfg, cficolcfg, cficnfcfg, cfinoscfg, cfinoacfg, cfitipcfg) values ('"
				+ Servidor.cNIP + "','" + Servidor.cDB + "','" + cCol + "','" + cCnf + "', 0, 0, '" + cTip + "')");
	}

	/** Abre o menu como o app de login o abre, com o usuário nos extras. */
	MenuActivity abreMenu() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class);
		it.putExtra("nCodRep", nCodRep);
		it.putExtra("cNomRep", "Ana");
		ctlMenu = Robolectric.buildActivity(MenuActivity.class, it).setup();
		return ctlMenu.get();
	}

	/** Do menu (botão nBotao) ao primeiro lote da lista, tocado: a confirmação do lote. */
	Confirma_Os_Coleta abreLote(int nBotao, String cTip, String... cSqlLocal) {
		salvaConfiguracao("S", "S", cTip);
		for (String cSql : cSqlLocal)
			new mxBD(RuntimeEnvironment.getApplication()).executeSQL(cSql);
		MenuActivity menu = abreMenu();
		clica(menu, nBotao);
		lista = proxima(menu, ListaOS.class);
		tocaLinha(lista, R.id.grOS, 0);
		conf = proxima(lista, Confirma_Os_Coleta.class);
		return conf;
	}

	/** Primeira coluna da primeira linha de uma consulta no banco do aparelho (null sem linhas). */
	static String local(String cSql) {
		Cursor ds = MenuActivity.csmobile.executeQuery(cSql);
		return ds.getCount() == 0 ? null : ds.getString(0);
	}

	/** Abre a próxima tela que a tela dada pediu. */
	<T extends Activity> T proxima(Activity de, Class<T> cClasse) {
		Intent it = shadowOf(de).getNextStartedActivity();
		if (it == null || !it.getComponent().getClassName().equals(cClasse.getName()))
			throw new AssertionError("esperava abrir " + cClasse.getSimpleName() + ", abriu " + it);
		ActivityController<T> ctl = Robolectric.buildActivity(cClasse, it).setup();
		telas.put(ctl.get(), ctl);
		Aparelho.roda();
		return ctl.get();
	}

	/** Na tela que o pai abriu, escreve cTexto no campo nCampo, toca o botão nBotao e devolve o resultado ao pai. */
	<T extends Activity> T informa(Activity pai, Class<T> cClasse, int nCampo, String cTexto, int nBotao) {
		T tela = proxima(pai, cClasse);
		escreve(tela, nCampo, cTexto);
		clica(tela, nBotao);
		devolve(pai, tela);
		return tela;
	}

	/** A tela volta ao primeiro plano (onResume), como depois de uma tela que ela abriu fechar. */
	void retoma(Activity tela) {
		telas.get(tela).pause().resume();
		Aparelho.roda();
	}

	/** Entrega à tela de origem o resultado da tela que terminou, como o Android faz. */
	static void devolve(Activity pai, Activity filha) {
		shadowOf(pai).receiveResult(filha.getIntent(), shadowOf(filha).getResultCode(), shadowOf(filha).getResultIntent());
		Aparelho.roda();
	}

	static void clica(Activity tela, int nId) {
		tela.findViewById(nId).performClick();
		Aparelho.roda();
	}

	/** A linha nPos da lista, depois de a lista montar as linhas. */
	static View linha(Activity tela, int nLista, int nPos) {
		ListView lv = tela.findViewById(nLista);
		shadowOf(lv).populateItems();
		return lv.getChildAt(nPos);
	}

	static void tocaLinha(Activity tela, int nLista, int nPos) {
		ListView lv = tela.findViewById(nLista);
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(nPos);
		Aparelho.roda();
	}

	static String texto(View v, int nId) {
		return ((TextView) v.findViewById(nId)).getText().toString();
	}

	/** O recurso de onde veio a imagem mostrada no ImageView nId. */
	static int imagem(View v, int nId) {
		return shadowOf(((ImageView) v.findViewById(nId)).getDrawable()).getCreatedFromResId();
	}

	static void escreve(Activity tela, int nId, String cTexto) {
		((TextView) tela.findViewById(nId)).setText(cTexto);
	}

	/** Mensagem do último alerta mostrado (null se nenhum). */
	static String mensagem() {
		AlertDialog alerta = alerta();
		return alerta == null ? null : shadowOf(alerta).getMessage().toString();
	}

	/** O último alerta mostrado, sem contar as caixas de "Por favor aguarde". */
	static AlertDialog alerta() {
		List<Dialog> lista = ShadowDialog.getShownDialogs();
		for (int i = lista.size() - 1; i >= 0; i--)
			if (lista.get(i) instanceof AlertDialog && !(lista.get(i) instanceof ProgressDialog))
				return (AlertDialog) lista.get(i);
		return null;
	}

	/** Toca o botão do último alerta (AlertDialog.BUTTON_POSITIVE, NEGATIVE ou NEUTRAL). */
	static void responde(int nBotao) {
		AlertDialog alerta = alerta();
		alerta.getButton(nBotao).performClick();
		Aparelho.roda();
	}
}
