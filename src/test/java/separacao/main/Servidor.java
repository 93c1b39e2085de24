/*
 * Opens a new PostgreSQL connection on each call, to database cDB at cNIP on port 1988 as user
 * postgres, and uses it to run a statement, read one value or empty the app tables.
 * Try-with-resources closes each connection, so calls share no state.
 */
package separacao.main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** Acesso dos testes ao servidor substituto (stubs/servidor.sh), como o administrador dele. */
public class Servidor {

	/**
	 * salvaConfiguracao stores this same host and database on the device, so the app under test
	 * reaches this server.
	 */
	public static final String cNIP = "127.0.0.1";
	public static final String cDB = "separacao";

	static Connection conecta() throws Exception {
		return new org.postgresql.Driver().connect("jdbc:postgresql://" + cNIP + ":1988/" + cDB + "?user=postgres", null);
	}

	public static void exec(String cSql) throws Exception {
		try (Connection c = conecta(); Statement st = c.createStatement()) {
			st.execute(cSql);
		}
	}

	/** Primeira coluna da primeira linha, como texto (null sem linhas). */
	public static String valor(String cSql) throws Exception {
		try (Connection c = conecta(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(cSql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static void limpa() throws Exception {
		// restart identity also resets the tables' sequences, so every test, which calls this from
		// preparaTeste, starts from the same generated ids.
		exec("truncate mxcfgcfi, mxvarcfi, mxbsecfi, mxpetcfi, mxipecfi, mxliscfi, mxembcfi, mxestcfi, mxlojcfi, mxrepcfi, mxmpecfi, mximacfi, mxcovcfi restart identity");
	}
}
