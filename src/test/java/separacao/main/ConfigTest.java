/*
 * Robolectric tests of the configuration screen opened from the menu. Valid input saves a single
 * local mxcfgcfi row and turns the menu buttons on or off; invalid input shows a message and saves
 * nothing. preenche types the server address and database, sets the two checkboxes and the
 * input-mode radio button, then presses OK. The last test uses jdbcMaxLib directly to show that a
 * transaction begun with jdbcExecSqlAndNotCloseConn stays open until a commit or rollback is sent
 * through jdbcExecSQL on the same connection.
 */
package separacao.main;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends TesteApp {

	Config abreConfig(MenuActivity menu) {
		TesteApp.clica(menu, R.id.btMenuGarcom_Config);
		return proxima(menu, Config.class);
	}

	void preenche(Config tela, String cNIP, String cNDB, boolean lCol, boolean lCnf, int nTipo) {
		escreve(tela, R.id.edConfigNIP, cNIP);
		escreve(tela, R.id.edConfigNDB, cNDB);
		((CheckBox) tela.findViewById(R.id.configCbColeta)).setChecked(lCol);
		((CheckBox) tela.findViewById(R.id.configCbConfere)).setChecked(lCnf);
		tela.findViewById(nTipo).performClick();
		clica(tela, R.id.btConfigOk);
	}

	@Test
	public void engrenagemSalvaConfiguracaoEHabilitaOsBotoes() throws Exception {
		// The server needs CFIUCACFG = 'S' for the save to go through; CFIECSCFG and CFIMDSCFG are
		// expected in the local row as 'N' and 'Q'.
		Servidor.exec("insert into mxcfgcfi (cficmpcfg, cfivalcfg) values ('CFIUCACFG','S'), ('CFIECSCFG','N'), ('CFIMDSCFG','Q')");
		MenuActivity menu = abreMenu();

		Config tela = abreConfig(menu);
		preenche(tela, Servidor.cNIP, Servidor.cDB, true, false, R.id.configRbLeitor);
		assertTrue(tela.isFinishing());

		Cursor ds = MenuActivity.csmobile.executeQuery("select * from mxcfgcfi");
		assertEquals(1, ds.getCount());
		assertEquals(Servidor.cNIP, MenuActivity.csmobile.mxGetString(ds, "cfinipcfg"));
		assertEquals("S", MenuActivity.csmobile.mxGetString(ds, "cficolcfg"));
		assertEquals("N", MenuActivity.csmobile.mxGetString(ds, "cficnfcfg"));
		// The reader radio button is saved as 'L'; the "both" radio button, later in this test, as
		// 'A'.
		assertEquals("L", MenuActivity.csmobile.mxGetString(ds, "cfitipcfg"));
		assertEquals("N", MenuActivity.csmobile.mxGetString(ds, "cfiecscfg"));
		assertEquals("Q", MenuActivity.csmobile.mxGetString(ds, "cfimdscfg"));
		assertFalse(MenuActivity.lShowCliente);
		assertTrue(MenuActivity.lConfereQtde);
		// Saving also sets the service port to 1988, the port the direct jdbcMaxLib test below
		// uses.
		assertEquals("1988", MenuActivity.service.cPorta);

		// After a pause and resume, the menu shows the saved checkboxes: collection enabled,
		// conference disabled.
		ctlMenu.pause().resume();
		assertTrue(menu.findViewById(R.id.btMenuColeta).isEnabled());
		assertFalse(menu.findViewById(R.id.btMenuConferencia).isEnabled());

		// A segunda gravação atualiza a mesma linha, e a tela abre com o que foi salvo.
		tela = abreConfig(menu);
		assertTrue(((RadioButton) tela.findViewById(R.id.configRbLeitor)).isChecked());
		preenche(tela, Servidor.cNIP, Servidor.cDB, false, true, R.id.configRbAmbos);
		ds = MenuActivity.csmobile.executeQuery("select * from mxcfgcfi");
		// Still one row: the second save updates the row instead of inserting another.
		assertEquals(1, ds.getCount());
		assertEquals("A", MenuActivity.csmobile.mxGetString(ds, "cfitipcfg"));
		ctlMenu.pause().resume();
		assertFalse(menu.findViewById(R.id.btMenuColeta).isEnabled());
		assertTrue(menu.findViewById(R.id.btMenuConferencia).isEnabled());
	}

	@Test
	public void errosDaConfiguracaoNaoSalvam() throws Exception {
		MenuActivity menu = abreMenu();
		Config tela = abreConfig(menu);

		// The address is checked before the database, and a database name of only a space counts
		// as missing.
		preenche(tela, "", Servidor.cDB, true, true, R.id.configRbManual);
		assertEquals("Endereço IP obrigatório.", mensagem());
		preenche(tela, Servidor.cNIP, " ", true, true, R.id.configRbManual);
		assertEquals("Banco de dados obrigatório.", mensagem());

		// Servidor sem CFIUCACFG = 'S'.
		preenche(tela, Servidor.cNIP, Servidor.cDB, true, true, R.id.configRbManual);
		assertEquals("Sistema não configurado para utilização deste app.", mensagem());
		Servidor.exec("insert into mxcfgcfi (cficmpcfg, cfivalcfg) values ('CFIUCACFG','N')");
		preenche(tela, Servidor.cNIP, Servidor.cDB, true, true, R.id.configRbManual);
		assertEquals("Sistema não configurado para utilização deste app.", mensagem());

		// Endereço onde nenhum servidor responde.
		preenche(tela, "127.0.0.2", Servidor.cDB, true, true, R.id.configRbManual);
		assertEquals("Endereço IP inválido.", mensagem());

		assertFalse(tela.isFinishing());
		// None of the failed attempts left a local row.
		assertEquals(0, MenuActivity.csmobile.executeQuery("select * from mxcfgcfi").getCount());
	}

	@Test
	public void transacaoDoServidorConfirmaOuDesfaz() throws Exception {
		Servidor.exec("insert into mxvarcfi (cfirefvar, cfinomvar, cfivalvar) values ('A','B','1')");
		jdbcMaxLib service = new jdbcMaxLib();
		service.cNIP = Servidor.cNIP;
		service.cDB = Servidor.cDB;
		service.cPorta = "1988";

		// begin and both updates run on the kept connection; another connection still reads 1,
		// because nothing has been committed yet.
		assertEquals("<OK>", service.jdbcExecSqlAndNotCloseConn("begin transaction;update mxvarcfi set cfivalvar = '2';update mxvarcfi set cfitamvar = 5"));
		assertEquals("1", Servidor.valor("select cfivalvar from mxvarcfi"));
		// commit runs on the same cached connection, and jdbcExecSQL then closes it.
		assertEquals("<OK>", service.jdbcExecSQL("commit"));
		assertEquals("2", Servidor.valor("select cfivalvar from mxvarcfi"));

		assertEquals("<OK>", service.jdbcExecSqlAndNotCloseConn("begin transaction;update mxvarcfi set cfivalvar = '3'"));
		// rollback discards the change to 3, so the value stays 2.
		assertEquals("<OK>", service.jdbcExecSQL("rollback"));
		assertEquals("2", Servidor.valor("select cfivalvar from mxvarcfi"));

		// Um comando que falha devolve a mensagem do erro.
		assertTrue(service.jdbcExecSQL("update mxnaoexiste set x = 1").contains("mxnaoexiste"));
	}
}
