/*
 * Checks under Robolectric that a first start leaves the local configuration empty and shows both
 * menu buttons visible and enabled, with the collect button labelled SEPARAÇÃO.
 */
package separacao.main;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InicioTest extends TesteApp {

	@Test
	public void primeiroInicioAbreOMenuComOsDoisBotoes() {
		MenuActivity menu = abreMenu();

		// No configuration row exists yet on a first start.
		assertEquals(0, MenuActivity.dsCFG.getCount());
		for (int nId : new int[]{R.id.btMenuColeta, R.id.btMenuConferencia}) {
			assertEquals(View.VISIBLE, menu.findViewById(nId).getVisibility());
			assertTrue(menu.findViewById(nId).isEnabled());
		}
		assertEquals("SEPARAÇÃO", texto(menu.getWindow().getDecorView(), R.id.btMenuColeta));
	}
}
