package separacao.main;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * O início do app: abre a MenuActivity de verdade sob o Robolectric e mostra o que o menu exibe.
 * Roda com o comando de início do README (não faz parte de "mvn test").
 */
@RunWith(RobolectricTestRunner.class)
public class IniciaApp {

	@Test
	public void inicia() throws Exception {
		Aparelho.prepara();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		TextView btSeparar = menu.findViewById(R.id.btMenuColeta), btConfere = menu.findViewById(R.id.btMenuConferencia);

		System.out.println("== " + MenuActivity.cNomeSistema + " " + MenuActivity.cVersaoSistema + " ==");
		System.out.println("[" + btSeparar.getText() + "] " + (btSeparar.isEnabled() ? "habilitado" : "desabilitado"));
		System.out.println("[" + btConfere.getText() + "] " + (btConfere.isEnabled() ? "habilitado" : "desabilitado"));
	}
}
