/*
 * Manages the app's local SQLite database "separacao.db". The constructor probes the file at a
 * fixed path, and if the probe fails it asks the helper for a writable database, which runs
 * onCreate to build the tables. Callers then run statements through executeSQL or executeSQL_Prep
 * and queries through executeQuery or executeQuery2, all sharing one read-write connection opened
 * on first use. Non-empty result cursors start on their first row, so callers loop with mxEof and
 * read columns through the mxGet getters, which turn absent rows and NULLs into "" or 0.
 */
package separacao.main;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class mxBD extends SQLiteOpenHelper {

	Context context;
	/**
	 * Shared connection opened by the first executeSQL, executeSQL_Prep, executeQuery or
	 * executeQuery2 call and reused by all of them afterwards; it is separate from the connection
	 * the helper manages itself.
	 */
	SQLiteDatabase db  = null;
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "separacao.db";
	/**
	 * checkDB and the shared connection open this absolute path directly, while the helper finds
	 * its file by DB_NAME, so both must resolve to the same file for the queries to see the tables
	 * built in onCreate.
	 */
	private static final String DB_PATH = "/data/data/Separacao.main/databases/"+DB_NAME;
	public static final String cPath = "/data/data/Separacao.main/databases/";

	/**
	 * Column names are written in lowercase, which the getters rely on because they lowercase the
	 * requested key before looking it up.
	 */
	private static final String CREATE_CFG = "CREATE TABLE mxcfgcfi " +
	"(cfirepcfg integer," +
	"cfindbcfg text," +
	"cfinipcfg text," +
	"cficolcfg text," +
	"cfinoscfg integer," +
	"cfinoacfg integer," +
	"cfitipcfg text," +
	"cfinulcfg text," +
	"cfisulcfg text," +
	"cfimdscfg text," +
	"cfiecscfg text," +
	"cficnfcfg text)";

	private static final String CREATE_SEP = "CREATE TABLE mxsepcfi " +
	"(cfipedsep integer," +
	"cfiprosep text," +
	"cfidessep text," +
	"cfiembsep text," +
	"cfilocsep text," +
	"cfibsepet integer," +
	"cfipctsep double," +
	"cfiqpcsep double," +
	"cfiestsep double," +
	"cfibarsep text," +
	"cfibpcsep text," +
	"cfibafsep text," +
	"cfidatsep text," +
	"cfihorsep text," +
	"cfiindsep text," +
	"cficorsep text," +
	"cfiqtdsep Double," +
	"cfipetsep integer," +
	"cfiqtssep Double," +
	"cficnfsep Double," +
	"cficansep Double," +
	"sr_recno  integer," +
	"exibir    integer," +
	"cfiprisep text," +
	"cfiregsep text," +
	"cfindqsep integer)";
	
	private static final String CREATE_CNF = "CREATE TABLE mxcnfcfi " +
	"(cfipedsep integer,"+
	"cfiprosep text,"+
	"cfiprisep text,"+
	"cfirprsep text,"+
	"cfidessep text,"+
	"cfiembsep text,"+
	"cfilocsep text,"+
	"cfibsepet integer,"+
	"cfipctsep double,"+
	"cfiqpcsep double,"+
	"cfiestsep double,"+
	"cfibarsep text,"+
	"cfibpcsep text,"+
	"cfibafsep text,"+
	"cfidatsep text,"+
	"cfihorsep text,"+
	"cficorsep text,"+
	"cfiindsep text,"+
	"cfiqtdsep Double,"+
	"cfipetsep integer,"+
	"cfiqtssep Double,"+
	"cficnfsep Double,"+
	"cficansep Double,"+
	"sr_recno  integer,"+
	"cfinsqsep integer,"+
	"exibir    integer,"+
	"diverge   text,"+
	"cfiregsep text)";	
	
	//Imagens da Aplicacao
	public static final String CREATE_IMA = "CREATE TABLE mximacfi (" +
				"    cficodima text," +
				"    cfidirima text," +
				"    cfibinima blob)";

	
	
	public static final String CREATE_LIS = "CREATE TABLE mxliscfi ("+
				"    cficodlis text,"+
				"    cfideslis text,"+
				"    cfiemblis text)";

	
	public static final String CREATE_IPE = "CREATE TABLE mxipecfi ("+
				"    cfipetipe integer,"+
				"    cfiproipe text,"+
				"    cfidesipe text,"+
				"    cfiembipe text,"+
				"    cfiindipe text,"+
				"    cfiqtcipe Double,"+
				"    cfiqtdipe Double,"+
				"    cfiqtpipe Double,"+
				"    exibir    integer,"+
				"    cfindqipe integer)";


	public static final String CREATE_BSE = "CREATE TABLE mxbsecfi ("+
				"    cficodbse integer,"+
				"    cfinljbse text,"+
				"    cfidatbse text,"+
				"    cfihorbse text,"+
				"    cfisupbse text,"+
				"    sr_recno integer,"+
				"    cfiqtpbse Double,"+
				"    cfiqtdbse Double,"+
				"    cfiqtcbse Double,"+
				"    cfivolbse integer,"+
				"    cfistabse text,"+
				"    cfistcbse text,"+
				"    cfifanbse text,"+
				"    cfirprbse text,"+
				"    cfipetbse integer,"+
				"    cfipedbse integer)";


	

	/**
	 * Constructing the helper does not create the file by itself; the existence check decides
	 * whether criaDB forces creation now.
	 */
	mxBD( Context context ){
		super( context, DB_NAME, null, DB_VERSION );
		this.context = context;
		boolean dbExist = checkDB();

		if (!dbExist) {
			criaDB();
		}
	}

	public void criaDB() {
		try {
			// getWritableDatabase creates the file and calls onCreate when the database is new; a
			// failure is only printed, so the database stays absent.
			this.getWritableDatabase();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public boolean checkDB(){
		try{
			SQLiteDatabase checkDB;
			// The read-only open is only a probe: success means a readable database exists at the
			// path, and any SQLiteException, including a missing file, yields false.
			checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			checkDB.close();
			return true;
		}
		catch(SQLiteException e){ e.printStackTrace();  return false; }

	}
	
	
	public void executeSQL ( String cSql )  {
		if (db == null){
			db = SQLiteDatabase.openDatabase (DB_PATH, null, SQLiteDatabase.OPEN_READWRITE );
		}
		try {
		    // Errors are printed and passed on, so the caller learns that the statement failed.
		    db.execSQL ( cSql );
	    }catch(Exception e){ e.printStackTrace(); throw e; }
	}
	 
	/**
	 * vetor supplies the values for the ? placeholders in order, e.g. "UPDATE mxsepcfi SET
	 * exibir=? WHERE cfipedsep=?" with {1, 42}.
	 */
	public void executeSQL_Prep ( String cSql, Object[] vetor)  {
		if (db == null){
		   db = SQLiteDatabase.openDatabase (DB_PATH, null, SQLiteDatabase.OPEN_READWRITE );
		}
	    try{
	        db.execSQL ( cSql, vetor );
	    }catch(Exception e){ e.printStackTrace(); throw e; }
	}
	 
	/**
	 * Runs raw SQL with no bind arguments; getCount runs the query, and a non-empty result is left
	 * on its first row so the caller can read at once.
	 */
	public Cursor executeQuery( String cSql ){
		if (db == null){
			db = SQLiteDatabase.openDatabase (DB_PATH, null, SQLiteDatabase.OPEN_READWRITE );
		}
		Cursor cQry = this.db.rawQuery(cSql, null);
		if (cQry.getCount() > 0){
			cQry.moveToFirst();
		}
		return cQry;
	}
	 
	 /**
	  * Builds a SELECT from parts: a null vCampos selects all columns, cFiltro is the WHERE text
	  * without the keyword, and cOrderBy is the ORDER BY text.
	  */
	 public Cursor executeQuery2(String cTabela, String[] vCampos, String cOrderBy, String cFiltro) {
			if (db == null) {db = SQLiteDatabase.openDatabase (DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);}
			Cursor cQry = this.db.query(cTabela, vCampos, cFiltro, null, null, null, cOrderBy);
			if (cQry.getCount() > 0) { cQry.moveToFirst();}
		return cQry;
	 }	
	 
	 /**
	  * End test for read loops: an empty cursor counts as finished at once; otherwise it is
	  * finished only after moveToNext passes the last row, e.g. a three-row cursor ends after the
	  * third moveToNext.
	  */
	 public Boolean mxEof ( Cursor cQry ){
			if (cQry.getCount() > 0){	
				if (cQry.isAfterLast() == true){
					return true;
				}else {
					return false;
				}
			}else {
				return true;
			}
	 }
	

	

	/**
	 * Empty, so raising DB_VERSION would run this method and change no tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Dropping first lets these four tables be rebuilt even if they already exist in the file.
		db.execSQL( "DROP TABLE IF EXISTS mxcfgcfi");
		db.execSQL( "DROP TABLE IF EXISTS mxsepcfi");
		db.execSQL( "DROP TABLE IF EXISTS mxcnfcfi");
		db.execSQL( "DROP TABLE IF EXISTS mximacfi");

		
		db.execSQL( CREATE_CFG );	
		db.execSQL( CREATE_SEP );	
		db.execSQL( CREATE_CNF );
		db.execSQL( CREATE_IMA );

	}//fim do onCreate

		
	// An empty cursor, or one moved past its rows, has no current row: the getters read it as ""/0.
	private boolean semLinha(Cursor cQry){
		return cQry.isBeforeFirst() || cQry.isAfterLast();
	}

	public String mxGetString(Cursor cQry, String chave){
		// Lowercasing matches the schema names, so "CFIPEDSEP" reads cfipedsep; a NULL value gives
		// "" rather than null.
		chave = chave.toLowerCase();
		if (semLinha(cQry)) return "";
		String aux = (!cQry.isNull(cQry.getColumnIndex( chave ))) ? cQry.getString( cQry.getColumnIndex( chave )) : "";
		return ((aux == null) ? "" : aux);
	}
	

	/**
	 * A NULL value returns 0, the same as a stored 0, so callers cannot tell the two apart.
	 */
	public int mxGetInteger(Cursor cQry, String chave){
		chave = chave.toLowerCase();
		if (semLinha(cQry)) return 0;
		return (!cQry.isNull(cQry.getColumnIndex( chave ))) ? cQry.getInt( cQry.getColumnIndex( chave )) : 0;
	}

	/**
	 * A NULL value or a missing current row reads as 0.0.
	 */
	public double mxGetDouble(Cursor cQry, String chave){
		chave = chave.toLowerCase();
		if (semLinha(cQry)) return 0;
		return (!cQry.isNull(cQry.getColumnIndex( chave ))) ? cQry.getDouble( cQry.getColumnIndex( chave )) : 0;
	}

	
}//fim classe
