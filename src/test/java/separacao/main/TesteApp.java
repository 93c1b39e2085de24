package separacao.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Base dos testes: aparelho preparado, servidor vazio e os passos de um usuário. */
public abstract class TesteApp {

	public static final int nCodRep = 7;
	ActivityController<MenuActivity> ctlMenu;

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

	/** Abre a próxima tela que a tela dada pediu. */
	<T extends Activity> T proxima(Activity de, Class<T> cClasse) {
		Intent it = shadowOf(de).getNextStartedActivity();
		if (it == null || !it.getComponent().getClassName().equals(cClasse.getName()))
			throw new AssertionError("esperava abrir " + cClasse.getSimpleName() + ", abriu " + it);
		T tela = Robolectric.buildActivity(cClasse, it).setup().get();
		Aparelho.roda();
		return tela;
	}

	static void clica(Activity tela, int nId) {
		tela.findViewById(nId).performClick();
		Aparelho.roda();
	}

	static void escreve(Activity tela, int nId, String cTexto) {
		((TextView) tela.findViewById(nId)).setText(cTexto);
	}

	/** Mensagem do último alerta mostrado (null se nenhum). */
	static String mensagem() {
		AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
		return alerta == null ? null : shadowOf(alerta).getMessage().toString();
	}

	/** Toca o botão do último alerta (AlertDialog.BUTTON_POSITIVE, NEGATIVE ou NEUTRAL). */
	static void responde(int nBotao) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(nBotao).performClick();
		Aparelho.roda();
	}
}
