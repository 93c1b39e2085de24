package separacao.main;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

	@Test
	public void primeiroInicioAbreOMenuComOsDoisBotoes() throws Exception {
		Aparelho.prepara();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

		TextView btSeparar = menu.findViewById(R.id.btMenuColeta), btConfere = menu.findViewById(R.id.btMenuConferencia);
		assertEquals(View.VISIBLE, btSeparar.getVisibility());
		assertEquals(View.VISIBLE, btConfere.getVisibility());
		assertTrue(btSeparar.isEnabled() && btConfere.isEnabled());
		assertEquals(0, MenuActivity.dsCFG.getCount());
	}
}
