package separacao.main;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Acesso ao servidor PostgreSQL da empresa. Uma conexão é reaproveitada entre as chamadas;
 * jdbcExecSQL a fecha ao terminar, jdbcExecSqlAndNotCloseConn a deixa aberta para o commit ou
 * rollback seguinte.
 */
public class jdbcMaxLib {

	public String cNIP = "";
	public String cDB = "";
	public String cPorta = "5432";
	public String cUsuario = "postgres";
	public String cSenha = "";
	Connection conn = null;

	private Connection getConexao() throws SQLException {
		if (conn == null || conn.isClosed()) {
			Properties props = new Properties();
			props.setProperty("user", cUsuario);
			props.setProperty("password", cSenha);
			props.setProperty("connectTimeout", "5");
			props.setProperty("loginTimeout", "5");
			conn = new org.postgresql.Driver().connect("jdbc:postgresql://" + cNIP + ":" + cPorta + "/" + cDB, props);
		}
		return conn;
	}

	void fechaConexao() {
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) { e.printStackTrace(); }
		conn = null;
	}

	/** Resultado navegável, já na primeira linha quando há linhas; null quando a conexão ou a consulta falha. */
	public ResultSet jdbcExecQuery(String cSql, Object... vParametros) {
		try {
			PreparedStatement st = getConexao().prepareStatement(cSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for (int i = 0; i < vParametros.length; i++)
				st.setObject(i + 1, vParametros[i]);
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Executa um ou mais comandos separados por ';': "<OK>" ou a mensagem do erro. */
	public String jdbcExecSqlAndNotCloseConn(String cSql) {
		try {
			Statement st = getConexao().createStatement();
			st.execute(cSql);
			st.close();
			return "<OK>";
		} catch (Exception e) {
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	public String jdbcExecSQL(String cSql) {
		String cRetorno = jdbcExecSqlAndNotCloseConn(cSql);
		fechaConexao();
		return cRetorno;
	}

	public String jdbcGetString(ResultSet rs, String cCampo) {
		try {
			String cValor = rs.getString(cCampo);
			return cValor == null ? "" : cValor;
		} catch (Exception e) {
			return "";
		}
	}

	public double jdbcGetDouble(ResultSet rs, String cCampo) {
		try {
			return rs.getDouble(cCampo);
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean jdbcIsEmpty(ResultSet rs) {
		try {
			return rs == null || (rs.getRow() == 0 && !rs.isBeforeFirst() && !rs.isAfterLast());
		} catch (SQLException e) {
			return true;
		}
	}

	public boolean jdbcTop(ResultSet rs) {
		try {
			return rs.first();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean jdbcSkip(ResultSet rs) {
		try {
			return rs.next();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean jdbcEof(ResultSet rs) {
		try {
			return jdbcIsEmpty(rs) || rs.isAfterLast();
		} catch (SQLException e) {
			return true;
		}
	}
}
