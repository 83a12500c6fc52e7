/*
 * Exposes a local Android SQLite database through JSON-string requests: callers invoke an
 * operation such as selectFetch, insert, update or _delete, read getErrorCode and getErrorText,
 * and after a select call getResultSet, which builds its JSON from state the earlier call left
 * (mResultType, mCursor, mStatement, mFetchCap, mTableName). SQL carries @[name] markers that
 * prepareBindVars rewrites to '?' and maps to bind definitions before sendBindVars or
 * sendQueryBindVars bind the values. Once sync is set up, local writes are recorded in sync_cache
 * and sync_bind, and sync and syncInit exchange JSON with a server through HTTPHandler, feeding
 * replies to the callback interface. Every database call needs a prior logon.
 */
package net.alrato.omnisinterface.DBSQLite;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrato.omnisinterface.HTTPHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request state lives in instance fields that each operation overwrites, so operations on one
 * instance have to run one at a time, and a select's rows must be read with getResultSet before
 * the next request resets mResultType.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DBSQLite {

	private static final short dpFcharacter = 0, dpFnational = 1;
	private static final short dpFsnumber = 32, dpFsinteger = 32;
	private static final short dpFdate = 1;
	/**
	 * dpFDateAndTime is added to a date subtype to mean date plus time: dateStringToDate parses
	 * both parts for any subtype of 1000 or more, only the date part for dpFdate and only the time
	 * part for dpFtime.
	 */
	private static final short dpFDateAndTime = 1000;
	private static final short dpFdateTimeDefaultFormat = 4;
	private static final short dpFtime = 6;
	private static final short dpFloat = 24;
	
	/**
	 * These codes match what Cursor.getType returns for null, integer, float, string and blob
	 * fields, which is how getResultSet and cachePkInsert compare stored types against them.
	 */
	private static final int SQLITE_NULL = 0;
	private static final int SQLITE_INTEGER = 1;
	private static final int SQLITE_FLOAT = 2;
	private static final int SQLITE_TEXT = 3;
	private static final int SQLITE_BLOB = 4;
	
	/**
	 * Set by the select methods and read by getResultSet to decide which result to build; every
	 * request method starts by setting scNoResults, which makes getResultSet return an empty
	 * object.
	 */
	private enum scResultType {
		scNoResults, scSelectFetch, scSelectTables, scSelectColumns,
		scSelectIndexes
	}
	
	/**
	 * Type codes carried in element 1 of each JSON bind definition and in the column definitions
	 * sent back; fftNull is also written to sync_bind for null values so that sync can upload them
	 * as "Null".
	 */
	public class ffttype {
		public static final int fftNull = 0; 
		public static final int fftCharacter = 21;
		public static final int fftBoolean = 22;
		public static final int fftDate = 23;
		public static final int fftSequence = 24;
		public static final int fftNumber = 25;
		public static final int fftInteger = 26;
		public static final int fftPicture = 27;
		public static final int fftBinary = 28;
		public static final int fftList = 29;
		public static final int fftConstant = 35;
		public static final int fftRow = 36;
		public static final int fftObject = 37;
		public static final int fftObjref = 38;
	}

	/**
	 * Set by logon when a sync_tables table already exists and by syncInit once sync is set up;
	 * while false, insert, update and _delete skip all key handling and caching into sync_cache.
	 */
	private boolean mSyncInitialised = false;
	
	private static final int kSyncUpload = 1, kSyncDownload = 2;
	
	/**
	 * Filled by getDataType from a declared SQL type name; precision and scale stay 0 when the
	 * type has no (n) or (n,m) part.
	 */
	public class sColumnInfo {
		int omnisType;
		int omnisSubType;
		int precision;
		int scale;
	}
	
	private String mErrorText = null;
	private int mErrorCode = 0;
	
	/**
	 * mBindIndexes[i] holds the 1-based position of the definition for the i-th '?' of the
	 * rewritten SQL, plus 256 when it comes from the second definition set, and 0 when the name
	 * was not found; mNumBinds is how many entries are valid. Both are rebuilt by prepareBindVars,
	 * by the sync branches of insert, update and _delete, or by cachePkInsert before each use.
	 */
	private int[] mBindIndexes = new int[8];
	private int mNumBinds;
	
	//SQLite
	private SQLiteDatabase mConnection = null;

	/**
	 * mStatement doubles as the "result set open" flag: fetch and getResultSet refuse to continue
	 * when it is null, and it is cleared once the last row has been read or another metadata query
	 * runs.
	 */
	private scResultType mResultType = scResultType.scNoResults;
	private String mStatement = null;
	private String mTableName;
	private String[] mSelectTableNames;
	/**
	 * Maximum number of rows one getResultSet call returns for a fetch; set by selectFetch and
	 * replaced by each fetch call.
	 */
	private long mFetchCap;
	/**
	 * Stays open across getResultSet calls so later fetch calls continue from the current row; it
	 * is closed when the last row is read or when a new selectFetch starts.
	 */
	private Cursor mCursor = null;

	/**
	 * True only while sendSyncRequest hands a server reply to the callback; insert, update and
	 * _delete then base64-decode their SQL, number binds in definition order instead of parsing
	 * @[name] markers, and skip caching so server data is not sent back.
	 */
	private boolean mIsSyncResponse = false;
	/**
	 * String arguments built by sendQueryBindVars for selectFetch, one per '?'; a null entry is
	 * left unbound, which SQLite treats as NULL.
	 */
	private String[] mBindArgs = null;
	/**
	 * The compiled write statement shared by executeInsert, update, _delete and cacheRequest;
	 * sendBindVars binds into it, so it has to be compiled before binding starts.
	 */
	private SQLiteStatement mSqlStatement = null; 

	private String mSyncUrl = null, mSyncUser = null, mSyncPassword = null;
	private JSONObject mExtraSyncParams = null;

	/**
	 * Milliseconds; syncInit replaces it with the request's Timeout times 1000 and passes it to
	 * HTTPHandler when it is not zero.
	 */
	private int mSyncTimeout = 10000; //10 seconds default

	private int mLastDateSubType = 0;
	// Callback instance
	private CallbackInterface mCallbackInterface = null;
	private String mDeviceId;
	private DBInterface mDBinterface;
	private HTTPHandler mHttpHandler;
	/**
	 * Ids of sync_cache statements the server acknowledged through syncResponse during an upload;
	 * syncRemove deletes them from sync_cache and sync_bind and then clears the list.
	 */
	private ArrayList<Long> mIDs = new ArrayList<Long>();
	
	/**
	 * requestThread supplies both the callback and the DBInterface context used to obtain the
	 * HTTPHandler, so it has to be non-null; dbRequestThread may be null, in which case
	 * mDBinterface stays null.
	 */
	public DBSQLite(DBInterface.DBRequestThread requestThread, String deviceId, DBInterface.DBRequestThread dbRequestThread) {
		mDeviceId = deviceId;
		mCallbackInterface = requestThread;	
		// This object shares the DBInterface instance of the supplied request thread
		mDBinterface = null != dbRequestThread ? dbRequestThread.mDBInterface : null;
		mHttpHandler = HTTPHandler.getOrCreateInstance(requestThread.mDBInterface.mContext);
	}

	public String getErrorText() { return mErrorText; }
	public int getErrorCode() { return mErrorCode; }
	
	public void setError(int pErrorCode, String pErrorText) {
		mErrorCode = pErrorCode;
		mErrorText = pErrorText;
	}
	
	/**
	 * Adds context to the error left by the failing call, e.g. "Timeout was reached" becomes
	 * "Timeout was reached: Connection lost during upload", so a prior setError is expected.
	 */
	public void appendError(String pErrorText) { mErrorText += ": "+pErrorText; }
	
	/**
	 * Any SQLiteException is swallowed and mConnection keeps its previous value, so logon detects
	 * failure only by finding mConnection still null afterwards.
	 */
	private void openDatabase(String name) {
		try {
			/* Open (creating if necessary) without localized collators */
			mConnection = SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.CREATE_IF_NECESSARY | 
							                          SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
		}		
	}
	
	/**
	 * Takes the database file path. Missing parent directories are created first because opening
	 * with CREATE_IF_NECESSARY creates the file but not its folders; after opening, the existence
	 * of sync_tables decides whether writes get cached for sync.
	 */
	public void logon(String pArg) {		
		File fileToCheck = new File(pArg); 	
		/* Ensure the path to the local database file exists. */
		if (!fileToCheck.exists()) {
			String absolutePath = fileToCheck.getAbsolutePath(); 
			// The parent directory is everything before the last separator of the absolute path,
			// e.g. a/b/c.db gives a/b, and mkdirs creates every missing level.
			String filePath = absolutePath.substring(0,absolutePath.lastIndexOf(File.separator));
			File newPath = new File(filePath);
			newPath.mkdirs();		
		}

		try {
			/* Open database connection */
			openDatabase(pArg);
		} catch (SQLException se) {
			Log.d("Omnis Chrome Client", "logon exception = "+se.getMessage());
		}
		
		if (null == mConnection) {
			setError(-1, "Failed to logon to local database");
		} else {
			String statement = "pragma table_info(sync_tables)"; 
			Cursor cursor = mConnection.rawQuery(statement, null);			
			if (cursor.moveToFirst()) {
				mSyncInitialised = true;
			}
			cursor.close();
		}
	}
	
	/**
	 * Requires a prior successful logon; afterwards mConnection is null, so most requests report
	 * "Not connected to local database" or return null until logon runs again.
	 */
	public void logoff() {
		/* Close connection to database */
		mConnection.close();
		mConnection = null;
	}
	
	/* Returns the SQL type name for an Android cursor field type. */
	public String getAndroidSqlType(int type) {
		// Used by getResultSet to classify each cell by the type SQLite actually stored rather
		// than the column's declared type; SQLITE_NULL and unknown codes yield null, which
		// getDataType rejects without touching its output.
		switch (type) {
		case SQLITE_NULL:
			return null;
		case SQLITE_INTEGER:
			return "INTEGER";
		case SQLITE_FLOAT:
			return "FLOAT";
		case SQLITE_TEXT:
			return "TEXT";
		case SQLITE_BLOB:
			return "BLOB";
		}
		return null;
	}
	
	/**
	 * Maps a declared SQL type to a type, subtype and precision, case-insensitively. The order of
	 * tests matters: exact names such as TINYINT and SEQUENCE are tried before the substring test
	 * for INT, and CHAR before DATE, so "VARCHAR(10)" becomes fftCharacter with precision 10 and
	 * "DATETIME" becomes fftDate with dpFdate. Anything unmatched is fftBinary. Returns false only
	 * for null arguments, leaving pColInfo as it was.
	 */
	public boolean getDataType(String pType, sColumnInfo pColInfo) {
		if (null == pType || null == pColInfo) {
			return false;
		}
		
		pColInfo.omnisType = ffttype.fftBinary;
		pColInfo.omnisSubType = 0;
		pColInfo.precision = 0;
		pColInfo.scale = 0;
		
		String sqlText = pType.toUpperCase();

		int open = sqlText.indexOf("(");
		int close = sqlText.indexOf(")");
		
		// Precision and scale come from the first bracket pair, split on comma or dot:
		// "DECIMAL(10,2)" gives 10 and 2. Empty brackets are skipped by the open+1 test, and
		// non-numeric text such as "(MAX)" throws and is ignored, keeping 0.
		if (open > -1 && close > -1 && close > open+1) {
			try {
				String precScale = sqlText.substring(open+1, close);
				String[] values = precScale.split("[,.]");
				
				if (null != values[0]) {
					pColInfo.precision = Integer.parseInt(values[0]);
				}
				
				if (values.length > 1 && null != values[1]) {
					pColInfo.scale = Integer.parseInt(values[1]);
				}
			} catch (Exception e) {
			}
		}
		
		// BIT has to match exactly while BOOL is a substring test, so BOOLEAN also maps to
		// fftBoolean.
		if (0 == sqlText.compareTo("BIT")||sqlText.contains("BOOL")) {
			pColInfo.omnisType = ffttype.fftBoolean;
		} else if (sqlText.contains("NCHAR") || sqlText.contains("NATIONAL")) {
			pColInfo.omnisType = ffttype.fftCharacter;
			// A character type without a length gets precision 100000000, which getResultSet then
			// reports as the column length.
			if (pColInfo.precision == 0) {
				pColInfo.precision = 100000000;
			}
		} else if (sqlText.contains("CHAR")) {							
			pColInfo.omnisType = ffttype.fftCharacter;
			if (pColInfo.precision == 0) {
				pColInfo.precision = 100000000;
			}
		} else if (0 == sqlText.compareTo("CLOB")||0 == sqlText.compareTo("TEXT")) {						
			pColInfo.omnisType = ffttype.fftCharacter;
			pColInfo.precision = 100000000;
		} else if (sqlText.contains("DATE"))  {						
			pColInfo.omnisType = ffttype.fftDate;
			pColInfo.omnisSubType = dpFdate;
		} else if (0 == sqlText.compareTo("TIME")) {						
			pColInfo.omnisType = ffttype.fftDate;
			pColInfo.omnisSubType = dpFtime;
		} else if (0 == sqlText.compareTo("TIMESTAMP"))  {
			pColInfo.omnisType = ffttype.fftDate;
			// TIMESTAMP gets 4 + 1000 = 1004: the added 1000 makes dateStringToDate parse date and
			// time, and getResultSet subtracts it again before reporting the subtype.
			pColInfo.omnisSubType = dpFdateTimeDefaultFormat + dpFDateAndTime;
		} else if (0 == sqlText.compareTo("TINYINT")) {				
			pColInfo.omnisType = ffttype.fftInteger;
		} else if (0 == sqlText.compareTo("SEQUENCE")) {				
			pColInfo.omnisType = ffttype.fftSequence;
		} else if (sqlText.contains("INT")) {				
			pColInfo.omnisType = ffttype.fftInteger;
		} else if (sqlText.contains("NUMERIC"))  {
			pColInfo.omnisType = ffttype.fftNumber;
		} else if (sqlText.contains("DEC")) {				
			pColInfo.omnisType = ffttype.fftNumber;
		} else if (sqlText.contains("FLOAT") || 0 == sqlText.compareTo("REAL") || 0 == sqlText.compareTo("DOUBLE")) {				
			pColInfo.omnisType = ffttype.fftNumber;
		} else {							
			pColInfo.omnisType = ffttype.fftBinary;
		}
		
		return true;
	}
	
	/**
	 * Lists user tables from sqlite_master, one single-value row per table under a single
	 * TableName column definition. Returns null when not logged on, and clears mStatement so a
	 * following fetch reports "No result set".
	 */
	public JSONObject getResultSet_tables() throws JSONException {
		if (null == mConnection) {
			return null;
		}
		
		JSONArray valuesArray = new JSONArray();
		
		mStatement = null;
		String statement = "select name,type from sqlite_master where type = 'table'"; 
		Cursor cursor = mConnection.rawQuery(statement, null);

		if ((null != cursor) && (cursor.moveToFirst())) {
			if (cursor.moveToFirst()) {
				do {
  			      // The Cursor is now set to the right position
					JSONArray rowData = new JSONArray();
					rowData.put(cursor.getString(0));
					valuesArray.put(rowData);
				} while (cursor.moveToNext());
			}	
		}
		cursor.close();
		JSONObject obj = new JSONObject();
		JSONArray columnArray = new JSONArray();
		columnArray.put(createJSONColumnDef("TableName", ffttype.fftCharacter, 0, 256));
		obj.put("ColumnNames", columnArray);
		obj.put("Values", valuesArray);
		return obj;
	}
	
	// Create a column definition (ColName, DataType, DataSubType, Length)
	private JSONObject createJSONColumnDef(String colName, int dataType, int dataSubType, int length) {
		// Builds the {ColumnName, DataType, DataSubType, Length} object that the tables and
		// columns results use for each entry of ColumnNames.
		JSONObject obj = new JSONObject();
		try {
			obj.put("ColumnName", colName);
			obj.put("DataType", dataType);
			obj.put("DataSubType", dataSubType);
			obj.put("Length", length);
		} catch (JSONException e) {
			Log.e("OMNIS_INTERFACE", "CreateColumnDef: " + e.getMessage());
		}		
		return obj;
	}
	
	public JSONObject getResultSet_columns() throws JSONException {
		if (null == mConnection) {
			return null;
		}
		
		
		JSONObject obj = new JSONObject();
		JSONArray columnArray = new JSONArray();
		
		columnArray.put(createJSONColumnDef("ColumnName", ffttype.fftCharacter, 0, 256));
		columnArray.put(createJSONColumnDef("SqlType", ffttype.fftCharacter, 0, 256));
		columnArray.put(createJSONColumnDef("Precision", ffttype.fftInteger, 0, 0));
		columnArray.put(createJSONColumnDef("Scale", ffttype.fftInteger, 0, 0));
		columnArray.put(createJSONColumnDef("NotNull", ffttype.fftBoolean, 0, 0));
		columnArray.put(createJSONColumnDef("Default", ffttype.fftCharacter, 0, 256));
		columnArray.put(createJSONColumnDef("PrimaryKey", ffttype.fftInteger, 0, 0));
		
		obj.put("ColumnNames", columnArray);
		
		JSONArray valuesArray = new JSONArray();
		
		mStatement = null;
		String sql = "PRAGMA table_info(" + mTableName + ")";
		Cursor cursor = mConnection.rawQuery(sql, null);

		if (null != cursor) {
			
			if (cursor.moveToFirst()) {
				do {
					JSONArray rowData = new JSONArray();
					// The Cursor is now set to the right position
					String colName = cursor.getString(1);
					rowData.put(colName);  // rowData.put(ColumnName)
					String dataType = cursor.getString(2);
					rowData.put(dataType); // rowData.put(SqlType)
					    //set precision and scale
					int prec = 0;
					int scale = 0;
					// Precision and scale are parsed from the declared type by splitting on
					// brackets and commas: "NUMERIC(10,2)" splits into NUMERIC, 10 and 2, while
					// "VARCHAR(20)" gives precision 20 and scale 0. A type without brackets keeps
					// 0, and a non-numeric part only logs a warning.
					boolean hasBracket = dataType.contains("(");
					if (hasBracket) {
					    String[] bits = dataType.split("[(),]");
					    if (bits.length > 1) {
					        try {
					            prec = Integer.parseInt(bits[1]);
					        }
					        catch (NumberFormatException e) {
					            Log.w("OMNIS_INTERFACE", "Error parsing precision for column: " + colName);
					        }
					    }
					    if (bits.length > 2) {
                            try {
                                scale = Integer.parseInt(bits[2]);
                            }
                            catch (NumberFormatException e) {
                                Log.w("OMNIS_INTERFACE", "Error parsing scale for column: " + colName);
                            }
					    }
					}
					rowData.put(prec);					// Precision
					rowData.put(scale);                 // Scale
					// notnull is sent as 0 or 1 under a column defined as fftBoolean; pk is 0 for
					// columns outside the primary key and otherwise the column's 1-based position
					// within that key.
					int notNull = cursor.getInt(3);
					rowData.put(notNull);  // rowData.put(NotNull)
					rowData.put(cursor.getString(4)); // rowData.put(Default) 
					int primKey = cursor.getInt(5); // rowData.put(PrimaryKey)
					rowData.put(primKey);
					
					valuesArray.put(rowData);
				} while (cursor.moveToNext());
 			}
			cursor.close();
		}
		obj.put("Values", valuesArray);
		return obj;
	}
	
	/**
	 * Builds one index row named PRIMARY from every column whose pk flag is positive, joined with
	 * commas in table_info order (e.g. "id,code"), in the four-value layout of
	 * getResultSet_indexes. A table without a primary key gives an empty array, which the caller
	 * skips.
	 */
	private JSONArray getPrimaryKeyIndex(String tableName) {

	    final String PRIMARY = "PRIMARY";
	    
		JSONArray rowData = new JSONArray();      
	    String statement = "pragma table_info ('" + tableName + "')";
	    Cursor cursor = mConnection.rawQuery(statement, null);
	    if (cursor != null) {
	    	if (cursor.moveToFirst()) { 
	    		ArrayList<String> colNames = new ArrayList<String>();
	    		do {
	    			int pk = cursor.getInt(5);
	    			if (pk > 0) {
	    				colNames.add(cursor.getString(1));
	    			}
	    		} while (cursor.moveToNext());
	    		if (!colNames.isEmpty()) {
	    			String colNamesString = TextUtils.join(",", colNames);
   	    			rowData.put(PRIMARY);  		// rowData.put(IndexName)
   	    			rowData.put(colNamesString);  	// rowData.put(ColumnNames)
   	    			rowData.put(true); 			// rowData.put(PrimaryKey)
   	    			rowData.put(false); 			// rowData.put(Unique)
	    		}
	    	}
	        cursor.close(); 
	    }		    
		
		return rowData;
	}
	
	/**
	 * Lists the indexes of mTableName, set by selectIndexes: the primary-key row first if there is
	 * one, then each sqlite_master index of the table. Unlike the other metadata results,
	 * ColumnNames here holds plain strings rather than column-definition objects.
	 */
	public JSONObject getResultSet_indexes() throws JSONException {
		if (null == mConnection) {
			return null;
		}
		
		JSONObject obj = new JSONObject();
		JSONArray columnArray = new JSONArray();
		columnArray.put("IndexName");
		columnArray.put("ColumnNames");
		columnArray.put("PrimaryKey");
		columnArray.put("Unique");
		obj.put("ColumnNames", columnArray);
		
		JSONArray valuesArray = new JSONArray();
        JSONArray primaryKeyIndex = getPrimaryKeyIndex(mTableName);
        if (primaryKeyIndex.length()>0) {
        	valuesArray.put(primaryKeyIndex);
        }
		
		String statement = "select name, sql from sqlite_master where type = 'index' and tbl_name = ?";
		Cursor cursor = mConnection.rawQuery(statement, new String[] { mTableName });

		if ((null != cursor) && (cursor.moveToFirst())) {
			do {
			      // The Cursor is now set to the right position
				JSONArray rowData = new JSONArray();
				String indname = cursor.getString(0);     // rowData.put(IndexName)
				rowData.put(indname);
				String sqlCol = cursor.getString(1);
				// sqlite_master.sql is null for indexes SQLite creates itself for UNIQUE or
				// PRIMARY KEY constraints, so those rows get empty column names and false flags.
				if (sqlCol != null) {
					String colNames = "";
					if (sqlCol.contains("(")) {
						// Column names are the text inside the first bracket pair: "CREATE UNIQUE
						// INDEX i ON t(a, b)" gives "a, b", and Unique is true because " UNIQUE "
						// appears with a space on each side.
						String[] sqlBits = sqlCol.split("[()]");
					    colNames = sqlBits.length > 1 ? sqlBits[1] : "";
					}
					rowData.put(colNames); 			// rowData.put(ColumnNames)
					rowData.put(false); 			// rowData.put(PrimaryKey)
					rowData.put(sqlCol.contains(" UNIQUE ")); // rowData.put(Unique)				
				} else {						// auto index
					rowData.put("");  			// rowData.put(ColumnNames)
					rowData.put(false); 			// rowData.put(PrimaryKey)
					rowData.put(false); 			// rowData.put(Unique)
				}
				valuesArray.put(rowData);
			} while (cursor.moveToNext());
		}
		cursor.close();
		obj.put("Values", valuesArray);
		return obj;
	}

	// Tries to find any table names included in SQL statement. If any found it checks 
    // to make sure they really exist by looking in the sqlite_master table. 
	private String[] getTableNamesFromSQLStatement(String sqlText) {
		// The lookbehind captures the word directly after FROM and one whitespace character, so
		// "select * from orders o, items i" yields only orders, and names after JOIN are not
		// captured.
		Pattern pattern = Pattern.compile("(?<=\\bFROM\\s)(\\w+)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sqlText);
		ArrayList<String> tables = new ArrayList<String>(); 
		while (matcher.find()) {
			String tableName = matcher.group();
			if (tableName.contains(".")) {
				tableName = tableName.substring(tableName.indexOf(".")+1);
			}
			try {
				// A candidate is kept only if sqlite_master has a table of that name, so words
				// following FROM that are not tables are dropped; each table is added once even
				// when named several times. Query errors are ignored.
				String qry = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
				Cursor cursor = mConnection.rawQuery(qry, null);
				if (cursor != null) {				
					if (cursor.getCount() > 0) {
						cursor.close();
						if (!tables.contains(tableName)) 
							tables.add(tableName);
					}
					cursor.close();
				} 
			}
			catch (Exception e) {}
		}
		return tables.toArray(new String[0]);
	}

	/**
	 * Returns the declared type of colName from the first listed table that has a column of that
	 * name, compared case-insensitively. When none does, the column name itself is returned, so
	 * getDataType classifies by that text: count(*) matches no rule and becomes fftBinary.
	 */
	private String getColumnType(String colName, String[] potentialTableNames) {		
		String colType = null;
		for(String tableName : potentialTableNames) {
			Cursor cursor = mConnection.rawQuery("PRAGMA table_info(" + tableName + ")", null);		
			if (cursor != null) {
				int nameCol = cursor.getColumnIndex("name");
				int typeCol = cursor.getColumnIndex("type");
				colName = colName.toUpperCase();
				while (cursor.moveToNext()) {
					String name = cursor.getString(nameCol);				
					if (name.toUpperCase().equals(colName)) {
						colType = cursor.getString(typeCol);
						break;
					}
				}
				cursor.close();
				if (colType != null) {
					break;
				}
			}
		}
		if (colType == null) {
			colType = colName;
		}
		return colType;
	}

	/**
	 * Builds the JSON for whatever the last select request chose. For a fetch, each column is
	 * typed once from its declared type (colInfoArray), while each cell is read by the type SQLite
	 * stored, so an INTEGER column holding text is sent as text; the declared type decides only
	 * date conversion and the column definitions. Up to mFetchCap rows are returned per call.
	 */
	public JSONObject getResultSet() throws JSONException {
		JSONObject result;
		
		if (mResultType == scResultType.scSelectTables) {
			
			result = getResultSet_tables();
		} else if (mResultType == scResultType.scSelectColumns) {
			result = getResultSet_columns();
		} else if (mResultType == scResultType.scSelectIndexes) {
			result = getResultSet_indexes();
		} else if (mResultType == scResultType.scSelectFetch) {
			if (null == mStatement) {
				return null;
			}
			if (null == mCursor) {
				return null;
			}
			
			int colCount = mCursor.getColumnCount();	/* Number of columns in mCursor */
			if (colCount == 0) {
				return null;	
			}

			// colInfo is scratch space reused for every column and every cell; colInfoArray keeps
			// a separate copy per column because the cell loop overwrites colInfo.
			sColumnInfo colInfoArray[] = new sColumnInfo[colCount];
			sColumnInfo colInfo = new sColumnInfo();
			String colName = null;
			String colNames[] = new String[colCount];

			for (int i = 0; i < colCount; i++) {
				try { 
					colName = mCursor.getColumnName(i);		/* Column name */
				} catch (SQLException e) {
					Log.d("Omnis Chrome Client", "getResultSet SQLException = "+e.getMessage());
					colName = null;
				}

				// Sometimes the colName isn't given so we default to a standard format
				if (colName == null) {
					colName = "col" + (i + 1);
				}

				// Look the column type up in the tables named in the select statement,
				// or in the table given as a prefix of the column name
				String[] potentialTableNames = mSelectTableNames; 
				// A qualified name such as "t.price" is reported as "price" and looked up only in
				// table t instead of the tables found after FROM.
				if (colName.contains(".")) {
					String[] comps = colName.split("\\.");
					colName = comps[comps.length - 1];
                    potentialTableNames = new String[] { comps[comps.length - 2] };
				} 

				colNames[i] = colName;

				String sqlType = getColumnType(colName, potentialTableNames);
				getDataType(sqlType, colInfo);				
				colInfoArray[i] = new sColumnInfo();
				colInfoArray[i].omnisType = colInfo.omnisType;
				colInfoArray[i].omnisSubType = colInfo.omnisSubType;
				colInfoArray[i].precision = colInfo.precision;
			}
			
			JSONObject obj = new JSONObject();
			
			JSONArray valueArray = new JSONArray();

			// numRows counts down from the cap: with FetchCap 2 and five rows, the first call
			// returns rows 1 and 2 and leaves the cursor on row 3 for the next fetch. A cap of 0,
			// or an empty result whose cursor is already after its end, returns no rows.
			long numRows = mFetchCap;
			boolean finished = false;
			while ((numRows--) > 0) {
				if (mCursor.isAfterLast()) {
					break;
				}
				JSONArray valueData = new JSONArray();
				
				for (int i = 0; i < colCount; i++) {
					int sqlType = mCursor.getType(i); // Data type of row
					
					// SQLITE_NULL yields a null type name, which leaves colInfo holding the
					// previous cell's type; the null check that follows handles that case before
					// colInfo is read.
					getDataType(getAndroidSqlType(sqlType), colInfo);										
					
					if (sqlType == SQLITE_NULL) {
						valueData.put(JSONObject.NULL);
					} else if (colInfo.omnisType == ffttype.fftInteger || colInfo.omnisType == ffttype.fftBoolean || colInfo.omnisType == ffttype.fftSequence) {
						
						int value = mCursor.getInt(i);
	    				valueData.put(value);
					} 
					else if (colInfo.omnisType == ffttype.fftNumber) {
						double value = mCursor.getDouble(i);
						valueData.put(value); 	
					} else if (colInfo.omnisType == ffttype.fftCharacter) {
						String value = mCursor.getString(i);
						// TEXT cells in a column declared as a date are parsed with the column's
						// subtype; text with neither '-' nor ':', or text that fails to parse, is
						// sent as "" to mark an invalid date.
						if (colInfoArray[i].omnisType == ffttype.fftDate) {
							JSONObject date = null;
				            try {
								date = dateStringToDate(value, colInfoArray[i].omnisSubType);
				            } catch (Exception ignore) {
								Log.e("OMNIS_INTERFACE", "Unable to parse a date string from local DB");
				            }
				            if (date == null) {
				            	valueData.put(""); //Make it an invalid date		
							}
				            else {
				            	valueData.put(date);
				            }
						} else { 
							valueData.put(value);							
						}
					} else if (colInfo.omnisType == ffttype.fftDate) {
						Log.e("OMNIS_INTERFACE", "DBSQLite: Result set received a DATE object! But does not handle it.");
					} else {
						// BLOB cells, and any stored type not handled above, are sent as base64
						// text without line breaks.
						byte[] b64Value = Base64.encode(mCursor.getBlob(i), Base64.NO_WRAP );
						String sValue = null;
						try {
							sValue = new String(b64Value, "UTF-8");							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						valueData.put(sValue);
					}
				}

				valueArray.put(valueData);
				// Move to next row in result set
				if (!mCursor.moveToNext()) {
					finished = true;
					break;
				}
			}
			
			JSONArray columnArray = new JSONArray();			
			for (int i = 0; i < colCount; i++) {
				JSONArray columnData = new JSONArray();
				columnData.put(colNames[i]);
				columnData.put(colInfoArray[i].omnisType);
				// Handle date and datetime special case
				if ((colInfoArray[i].omnisType == ffttype.fftDate) && (colInfoArray[i].omnisSubType >= dpFDateAndTime)) {
				    // Datetime subtypes carry an added 1000 for parsing; subtracting it sends the
				    // plain subtype, so 1004 is reported as 4. Each definition is [name, type,
				    // subtype, length, 0, 0].
				    colInfoArray[i].omnisSubType -= dpFDateAndTime;
				}
				columnData.put(colInfoArray[i].omnisSubType);
				columnData.put(colInfoArray[i].precision); 	//Length
				columnData.put(0);							//Decplaces
				columnData.put(0); 							//Flags
				columnArray.put(columnData);
			}
			obj.put("ColumnDefs", columnArray);
			obj.put("Values", valueArray);

			// Reaching the last row closes the cursor and clears mStatement, so a later fetch
			// reports "No result set" instead of reading a closed cursor.
			if (finished) {
				mCursor.close();
				mStatement = null;
			}			
			result = obj;
		} else {
			// Reached when the last request was not a select, since every request method resets
			// mResultType to scNoResults first.
			result = new JSONObject();
		}
		
		/* Once the result set has been fetched destroy the bind var array */
		if (null != mBindIndexes) {
			mBindIndexes = null;
		}
		
	    return result;
	}

	/**
	 * Runs SqlText through execSQL with no bind variables and no result set, reporting failure
	 * through setError. Statements run here are never recorded in sync_cache, and mResultType is
	 * reset first so an older select cannot be read afterwards.
	 */
	public void execute(String pParams)	throws JSONException {
		mResultType = scResultType.scNoResults;
		
		if (null == mConnection) {
			return;
		}

		if (null == pParams) {
			return;
		}

		JSONObject obj = new JSONObject(pParams);
		String sql = obj.getString("SqlText");

	    mErrorCode = -1;
		try {
			mConnection.execSQL(sql);
			setError(0, "OK");
		} catch (SQLException e) {
			Log.d("Omnis Chrome Client", "execute SQLException = "+e.getMessage());
			setError(-1, e.getMessage());
		}
	}


	/**
	 * Binds values into mSqlStatement at position i+1, taking definition and value from set 1 for
	 * indexes below 256 and from set 2 otherwise, at index & 0xff. Example: mBindIndexes {1, 258}
	 * binds NewRow[0] and then OldRow[1], because 258 - 1 = 257 and 257 & 0xff = 1. The first
	 * failure stops binding with an error naming the variable, its position and type.
	 */
	private boolean sendBindVars(JSONArray pBindVars1, JSONArray pBindDefs1, JSONArray pBindVars2, JSONArray pBindDefs2) throws JSONException
	{
		if (null == mStatement) {
			setError(-1, "No statement instance");
			return false;
		}
		
		try {
		    String bindName = null;
		    int omnisType = 0;
		    int omnisSubType = 0;
		    mBindArgs = new String[mNumBinds];
            for (int i = 0; i < mNumBinds; i++) {
                bindName = "<UNKNOWN>";
                int bindIndex = mBindIndexes[i]-1; 
                if (bindIndex < 0) {
                    String errStr = "Cannot bind unknown variable ("+(i+1)+")"; 
                    setError(-1,errStr);
                    return false;
                    }
                try {
                    JSONArray bindDef = (bindIndex<256) ? pBindDefs1.getJSONArray(bindIndex) : pBindDefs2.getJSONArray(bindIndex&0xff);
                    bindName = bindDef.getString(0);
                    JSONArray bindVal = (bindIndex<256) ? pBindVars1 : pBindVars2;
                    int bindValEntry = (bindIndex<256) ? bindIndex : bindIndex&0xff;
                    omnisType = bindDef.getInt(1);
                    // Each definition needs at least three elements, name, type and subtype; a
                    // shorter one throws and the whole bind fails.
                    if (bindDef.get(2) != null) {
                        omnisSubType = bindDef.getInt(2);
                    }
                    
                    // isNull is also true for a position past the end of the values array, so a
                    // missing value binds as NULL.
                    if (bindVal.isNull(bindValEntry)) {
                        mSqlStatement.bindNull(i+1);
                    } 
                    else if (omnisType == ffttype.fftInteger || omnisType == ffttype.fftSequence || omnisType == ffttype.fftBoolean) {
                        long value = 0;
                        // A boolean may arrive as true/false or as 1/0, so reading it as a boolean
                        // is tried first and as an integer second; both failing aborts the bind.
                        if (omnisType == ffttype.fftBoolean) {
                            try { // Boolean in JSON can be true|false or 1|0                           
                                boolean val = bindVal.getBoolean(bindValEntry);
                                if (val) {
                                    value = 1;
                                }
                            } catch (JSONException e) {
                                try {
                                	value = bindVal.getInt(bindValEntry);
                                } catch (JSONException e2) {
                                	throw new Exception("DBSQLite sendBindVars unable to read value as Bool or Int. " + e2.getMessage());
                                }
                            }            
                        } else {
                            value = bindVal.getLong(bindValEntry);
                        }
                        mSqlStatement.bindLong(i+1, value);
                    } 
                    else if (omnisType == ffttype.fftNumber) {
                        double value = bindVal.getDouble(bindValEntry);
                        mSqlStatement.bindDouble(i+1, value);
                    } 
                    else if (omnisType == ffttype.fftDate) {
                    	try {
	                    	  JSONObject object = bindVal.getJSONObject(bindValEntry);
	                	      mSqlStatement.bindString(i+1, JSONDateToString(object, omnisSubType));
                    	} catch (Exception e) {
                    		// Date values arrive as an object with dtY, dtM, dtD and time keys; an
                    		// empty string stands for an invalid date and is stored as "", while
                    		// any other unreadable value aborts the bind.
                    		if (bindVal.getString(bindValEntry).equals("")) { // Invalid date is bound as EmptyString
                    			mSqlStatement.bindString(i+1, "");
                    		} else {
                    			throw new Exception(e.getMessage());
                    		}
                    	}
                    } 
                    else if  (omnisType == ffttype.fftCharacter) {
                        String value = bindVal.getString(bindValEntry);
                        // In a sync reply, text values arrive base64-encoded and are decoded as
                        // UTF-8 before binding.
                        if (mIsSyncResponse) {
                        	try {
                                byte[] data = Base64.decode(value, Base64.NO_WRAP );
                                value = new String(data, "UTF-8");
                        	} catch (Exception e) {
                        		throw new Exception("Could not read base64-decoded string. " + e.getMessage());
                        	}
                        } 
                        if (value == null) {
                            mSqlStatement.bindNull(i+1);
                        } else {
                        	mSqlStatement.bindString(i+1, value);
                        }
                    } 
                    // Else assume binary/JSON
                    else {
                        // Any other type, fftBinary included, is expected as base64 text and bound
                        // as a blob.
                        byte[] data = Base64.decode(bindVal.getString(bindValEntry).getBytes(), Base64.NO_WRAP );
                        mSqlStatement.bindBlob(i+1,data);
                    }
                }
                catch (Exception e) {
                    setError(-1, "Failed to bind variable "+
                    		"'" + bindName + "' " +
                    		"(index: " + (i+1) + ", type: " + omnisType + "): " +
                    		e.getMessage());
                    return false;
                }
 
            }
            return true;
		}
		catch (Exception e) {
		    Log.e("OMNIS_INTERFACE", "DBSQLite sendBindVars: " + e.getMessage());
		    e.printStackTrace();
		    return false;
		}
	}
	
	/**
	 * Formats a date object as "yyyy-MM-dd HH:mm:ss.gg", with absent keys as zero, so a value
	 * holding only dtY, dtM and dtD still gets a "00:00:00.00" time part. Other keys are ignored,
	 * but every value has to be an integer or getInt throws. Locale.ENGLISH keeps the digits ASCII
	 * on any device locale.
	 */
	private static String JSONDateToString(JSONObject object, int omnisSubType) throws JSONException {
		int dty = 0, dtm = 0, dtd = 0, dth = 0, dtn = 0, dts = 0, dtg = 0;
	    Iterator<String> iter = object.keys();
	    while (iter.hasNext()) {
	    	String key = iter.next();
	        int value = object.getInt(key);
	        switch (key) {
	        	case "dtY":
	        		dty = value;
	        		break;
	        	case "dtM":
	        		dtm = value;
	        		break;
	        	case "dtD":
	        		dtd = value;
	        		break;
	        	case "dtH":
	        		dth = value;
	        		break;
	        	case "dtN":
	        		dtn = value;
	        		break;
	        	case "dtS":
	        		dts = value;
	        		break;
	        	case "dtG":
	        		dtg = value;
	        		break;
	        }
	    }	
	    return String.format(Locale.ENGLISH,"%04d-%02d-%02d %02d:%02d:%02d.%02d", 
	    		dty, dtm, dtd, dth, dtn, dts, dtg);
	}
	    
	/**
	 * Turns the selectFetch bind values into strings in mBindArgs, since the query cursor binds
	 * strings; positions and sets follow mBindIndexes as in sendBindVars. Integers and numbers
	 * become their decimal text, dates the text of JSONDateToString, and null values and unlisted
	 * types stay null, so selectFetch leaves them unbound.
	 */
	private boolean sendQueryBindVars(JSONArray pBindVars1, JSONArray pBindDefs1, JSONArray pBindVars2, JSONArray pBindDefs2) throws JSONException
	{
		if (null == mStatement) {
			setError(-1, "No statement instance");
			return false;
		}
		int failIndex = 0;
		boolean rtnVal = true;
		int omnisType = 0;
		int omnisSubType = 0;
		mBindArgs = new String[mNumBinds];
		for (int i = 0; i < mNumBinds; i++) {
			int bindIndex = mBindIndexes[i]-1; 

			if (bindIndex < 0) {
				String errStr = "Cannot bind unknown variable ("+(i+1)+")"; 
				setError(-1,errStr);
				return false;
			}

			JSONArray bindDef = (bindIndex<256) ? pBindDefs1.getJSONArray(bindIndex) : pBindDefs2.getJSONArray(bindIndex&0xff);
			JSONArray bindVal = (bindIndex<256) ? pBindVars1 : pBindVars2;
			int bindValEntry = (bindIndex<256) ? bindIndex : bindIndex&0xff;
			
			omnisType = bindDef.getInt(1);
			if (bindDef.get(2) != null) {
				omnisSubType = bindDef.getInt(2);
			}

			if (bindVal.isNull(bindValEntry)) {
				mBindArgs[i] = null; // bound as NULL by selectFetch
			} else if (omnisType == ffttype.fftBoolean && bindVal.get(bindValEntry) instanceof Boolean) {
				// A JSON true or false needs its own branch because getInt would throw on it; a
				// boolean sent as 1 or 0 falls through to the integer branch.
				mBindArgs[i] = bindVal.getBoolean(bindValEntry) ? "1" : "0";
			} else if (omnisType == ffttype.fftInteger || omnisType == ffttype.fftSequence || omnisType == ffttype.fftBoolean) {
				mBindArgs[i] = Integer.toString(bindVal.getInt(bindValEntry));
			} else if (omnisType == ffttype.fftNumber) {
				mBindArgs[i] = Double.toString(bindVal.getDouble(bindValEntry));
			} else if (omnisType == ffttype.fftDate) {
				  JSONObject object = bindVal.getJSONObject(bindValEntry); 	  
				  try {
		    		  mBindArgs[i] = JSONDateToString(object, omnisSubType);
				   } catch (JSONException e) {
					   rtnVal = false;
					   Log.e("OMNIS_INTERFACE", "Unable to parse date object: " + e);
				   }
			   } else if  (omnisType == ffttype.fftCharacter) {
					mBindArgs[i] = bindVal.getString(bindValEntry);
			   }

			// Only a date that cannot be formatted clears rtnVal; failIndex keeps the 1-based
			// position of the first such failure for the error text while the loop goes on
			// converting the rest.
			if (!rtnVal && 0 == failIndex) {
				failIndex = i+1;
			}
		}
		if (failIndex>0) {
			String errStr = "Failed to bind variable "+failIndex+" (type "+omnisType+")"; 
			setError(-1,errStr);
		}
		return rtnVal;
	}

	/**
	 * Parses SqlText, BindVars, BindDefs and FetchCap, rewrites @[name] markers to '?', converts
	 * the values to strings and opens the query with mCursor on its first row; getResultSet then
	 * returns rows in batches of FetchCap. On success mResultType becomes scSelectFetch; on any
	 * failure it stays scNoResults with the error set.
	 */
	public void selectFetch(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		if (null == mConnection) {
			setError(-1, "Not connected to local database");
			return;
		}

		if (null == pParams) {
			setError(-1, "Badly formed selectfetch request (missing Params)");
			return;
		}

		//Get params and bindvars
		JSONObject obj = new JSONObject(pParams);
		JSONArray bindVars = null;
		JSONArray bindDefs = null;

		String sql = obj.getString("SqlText");
		try {
			// obj.get throws for a missing key, so absent BindVars or BindDefs are only logged and
			// stay null.
			if (obj.get("BindVars") != null) {
				bindVars = obj.getJSONArray("BindVars");
			}
		} catch (JSONException e) {
			Log.d("Omnis Chrome Client", "selectFetch JSONException = "+e.getMessage());
		}
		try {
			if (obj.get("BindDefs") != null) {
				bindDefs = obj.getJSONArray("BindDefs");
			}
		} catch (JSONException e) {
			Log.d("Omnis Chrome Client", "selectFetch JSONException = "+e.getMessage());
		}
		// FetchCap is required: getLong throws JSONException to the caller when it is missing.
		mFetchCap = obj.getLong("FetchCap");

		// and process
		char chararr[] = sql.toCharArray();
		// prepareBindVars rewrites chararr in place and pads the shortened tail with '\0', which
		// trim removes because it strips every character up to the space.
		if (!prepareBindVars(chararr, bindDefs, null)) {
			return;
		}
		mStatement = String.valueOf(chararr).trim();

		if (!sendQueryBindVars(bindVars, bindDefs, null, null)) {
			return;
		}

		try {
			if (null != mCursor) { // the previous result, fetched to its end or not
				mCursor.close();
				mCursor = null;
			}
			if (mBindArgs.length > 0) { // there are bind vars; a null one stays unbound, i.e. NULL
				// The cursor factory binds each non-null string at its 1-based position just
				// before the cursor is created, so the query runs with those values and null
				// entries stay NULL.
				mCursor = mConnection.rawQueryWithFactory((db, driver, table, query) -> {
					for (int i = 0; i < mBindArgs.length; i++) {
						if (null != mBindArgs[i]) query.bindString(i+1, mBindArgs[i]);
					}
					return new SQLiteCursor(driver, table, query);
				}, mStatement, null, null);
			} else {
				mCursor = mConnection.rawQuery(mStatement, null);
			}
			
			// Tables named after FROM are kept for getResultSet, which looks up the declared
			// column types in them.
			mSelectTableNames = getTableNamesFromSQLStatement(mStatement);			
			// Leaving the cursor on its first row lets getResultSet read before moving; an empty
			// result leaves it after its end, and getResultSet then returns no rows.
			mCursor.moveToFirst(); 
		} catch (SQLException e) {
			Log.d("Omnis Chrome Client", "selectFetch SQLException = "+e.getMessage());
			setError(-1, e.getMessage());
			return;
		}

		mResultType = scResultType.scSelectFetch;
		setError(0, "OK");
	}

	/**
	 * Continues an earlier selectFetch: stores a new FetchCap and re-selects scSelectFetch so the
	 * next getResultSet returns the following rows of the still-open cursor. Fails while
	 * mStatement is null, i.e. when no select has run or the previous batch reached the last row.
	 */
	public void fetch(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		if (null == pParams) {
			setError(-1, "Missing fetchcap parameter");
			return;
		}
		if (null == mStatement) {
			setError(-1, "No result set");
			return;
		}
		JSONObject obj = new JSONObject(pParams);
		mFetchCap = obj.getLong("FetchCap");
		mResultType = scResultType.scSelectFetch;
		setError(0, "OK");
	}

	/**
	 * Only selects the tables result; the query runs later in getResultSet, and pParams is not
	 * read.
	 */
	public void selectTables(String pParams)
	{
		mResultType = scResultType.scSelectTables;
		setError(0, "OK");
	}

	/**
	 * A missing TableName makes getString throw JSONException to the caller; the table is only
	 * queried when getResultSet runs.
	 */
	public void selectColumns(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		JSONObject obj = new JSONObject(pParams);
		mTableName = obj.getString("TableName");
		if (null == mTableName) {
			setError(-1, "Missing TableName parameter");
			return;
		}
		mResultType = scResultType.scSelectColumns;
		setError(0, "OK");
	}

	/**
	 * Same as selectColumns, but getResultSet then lists the table's indexes.
	 */
	public void selectIndexes(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		JSONObject obj = new JSONObject(pParams);
		mTableName = obj.getString("TableName");
		if (null == mTableName) {
			setError(-1, "Missing TableName parameter");
			return;
		}
		mResultType = scResultType.scSelectIndexes;
		setError(0, "OK");
	}

	/**
	 * Compiles and runs one insert with one row of binds. For local inserts after sync setup it
	 * then finds the target table, and if sync_tables gives that table a key column, writes the
	 * table's keyval into that column of the new row, advances keyval and caches the full row
	 * through cachePkInsert; inserts into tables without a key column are cached as the original
	 * statement.
	 */
	public boolean executeInsert(String pSQLText, JSONArray pBindVars, JSONArray pBindDefs) throws JSONException
	{
		mStatement = pSQLText;
		try {
			mSqlStatement = mConnection.compileStatement(mStatement);
		}
		catch (SQLException e) {
			Log.d("Omnis Chrome Client", "executeInsert 1 SQLException = "+e.getMessage());
			setError(-1, e.getMessage());
			return false;
		}
		
		if (!sendBindVars(pBindVars, pBindDefs, null, null)) {
			mSqlStatement.releaseReference();
			return false;
		}
		
		boolean rtnStatus = true;
		try {
			mSqlStatement.execute();
			mSqlStatement.releaseReference();
			mSqlStatement = null;
			setError(0, "OK");
		} catch (SQLException e) {
			Log.d("Omnis Chrome Client", "executeInsert 2 SQLException = "+e.getMessage());
			mSqlStatement.releaseReference();
			setError(-1, e.getMessage());
			rtnStatus = false;
		}
		
		/* Check for auto-insert keys */
		if (null == pSQLText || !rtnStatus || mIsSyncResponse || !mSyncInitialised) {
			// Failed inserts, inserts from a sync reply (they came from the server) and inserts
			// before sync setup end here without key handling or caching.
			return rtnStatus;
		}

		String sqlBuf;

		/* Get the last row inserted */
		Cursor cursor = mConnection.rawQuery("SELECT last_insert_rowid()", null);
		cursor.moveToFirst();

		// last_insert_rowid gives the rowid of the row just inserted on this connection, which the
		// key update below addresses.
		int newRowId = cursor.getInt(0);
		cursor.close();

		/* Check if the table that was inserted into has an auto-insert system at work on it */
		String[] toks = pSQLText.split("[ .\"(]");

		/* Iterate through the tokens looking for a matching table */
		boolean found = false;
		int tokenCount = -1;		
		while (!found && (++tokenCount < toks.length)) {
			sqlBuf = "pragma table_info(" + toks[tokenCount] + ")";
			try {
				cursor = mConnection.rawQuery(sqlBuf, null);				
				cursor.moveToFirst();
				found = true;
			} catch (SQLException e) {
				Log.d("Omnis Chrome Client", "executeInsert 3 SQLException = "+e.getMessage());
			}
		}
		cursor.close();
		String primCol = null;

		/* Find that this insert table is indeed an auto-insert table */
		cursor = mConnection.rawQuery("select id, name, keyname, keyval from sync_tables", null);
		int tableId = 0, keyVal = 0;
		while (cursor.moveToNext()) {
			String tableName = cursor.getString(1);	/* Table name */
			// The table is matched case-insensitively against sync_tables; keyVal is the key value
			// stored for it, and primCol its key column.
			if (found && tableName.equalsIgnoreCase(toks[tokenCount])) {
				tableId = cursor.getInt(0);
				primCol = cursor.getString(2);
				keyVal = cursor.getInt(3);
				break;
			}
		}

		cursor.close();
		// Without a configured key column the original statement and its binds are cached
		// unchanged.
		if (primCol == null || primCol.length() == 0) {
			cacheRequest(pSQLText, pBindVars, pBindDefs, null, null);
			return rtnStatus;
		}
		boolean passed = true;

		/* Set the primary column definition */
		sqlBuf = "update " + toks[tokenCount] + " set " + primCol + " = " + keyVal 
				+ " where ROWID = " + newRowId;
		// Stamps the table's current keyval into the key column of the row just inserted,
		// addressed by ROWID.
		try {
			mConnection.execSQL(sqlBuf);
		}
		catch (SQLException e) {
			Log.d("Omnis Chrome Client", "executeInsert 4 SQLException = "+e.getMessage());
			passed = false;	
		}

		// The next key adds 1 within the low 22 bits and keeps the high bits: 0x00C00005 becomes
		// 0x00C00006, and a low part of 0x3FFFFF wraps to 0 without carrying into the high bits.
		// The cached insert then copies the whole row, so the server receives the assigned key.
		if (keyVal > 0 && passed) {
			/* Calculate the new sub-key to be used in the next insert */
			int newKey = ((keyVal + 1) & 0x3FFFFF) + (keyVal & 0xffc00000);

			/* Set the new key value */
			sqlBuf = "update sync_tables set keyval=" + newKey + " where id=" + tableId;
			try {
				mConnection.execSQL(sqlBuf);
			}
			catch (SQLException e) {
				Log.d("Omnis Chrome Client", "executeInsert 5 SQLException = "+e.getMessage());
			}
			rtnStatus = cachePkInsert(toks[tokenCount], primCol, keyVal);
		}
		return rtnStatus;
	}

	/**
	 * Runs one executeInsert per row: BindVars may be a single row of values or an array of rows,
	 * told apart by whether its first element is itself an array. Rows run in order and stop at
	 * the first failure; rows already inserted are not undone here.
	 */
	public void insert(String pParams) throws JSONException {
		mResultType = scResultType.scNoResults;
		
		if (null == mConnection) {
			setError(-1, "Not connected to local database");
			return;
		}

		if (null == pParams) {
			setError(-1, "Badly formed insert request (missing Params)");
			return;
		}
		
		JSONObject obj = new JSONObject(pParams);
		String sql = obj.getString("SqlText");	
		char origSql[] = sql.toCharArray();
		// A sync reply carries base64 SQL whose binds are already plain '?' markers in definition
		// order, so the indexes are simply 1..n instead of coming from prepareBindVars.
		if (mIsSyncResponse) {
			byte[] data = Base64.decode(sql, Base64.NO_WRAP);
			try {
				sql = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			origSql = sql.toCharArray();
		}
		JSONArray bindVars = null;
		JSONArray bindDefs = null;
		
		// has is checked first because get throws for a missing key.
		if (obj.has("BindVars") && obj.get("BindVars") != null) {
			bindVars = obj.getJSONArray("BindVars");
		}
		if (obj.has("BindDefs") && obj.get("BindDefs") != null) {
			bindDefs = obj.getJSONArray("BindDefs");
		}
		
		if (mIsSyncResponse) {
			mNumBinds = 0;
			if (null != bindDefs) {
				mNumBinds = bindDefs.length();
			}
			mBindIndexes = new int[mNumBinds];
			for (int i = 0; i < mNumBinds; i++) {
				mBindIndexes[i] = i+1;
			}
		} else if (!prepareBindVars(origSql, bindDefs, null)) {
			return;
		}
		sql = String.valueOf(origSql).trim();
		boolean rtnStatus = true;
		  			
		/* Check if the JSON data contains an array of bind vars */
		JSONArray firstRow = bindVars == null ? null : bindVars.optJSONArray(0);
	    if (null != firstRow) {
	        /* JSON contains a row of bind vars, i.e. an array inside an array */
	        int rowCount = bindVars.length();
	        JSONArray bindRow;
		    int i = 0;     
	        while ((i < rowCount) && rtnStatus) {
	        	bindRow = bindVars.getJSONArray(i);
	        	rtnStatus = executeInsert(sql, bindRow, bindDefs);
	        	i++;
	        }		 		
		} else {			
			rtnStatus = executeInsert(sql, bindVars, bindDefs);
		}
		/* Set error */
		if (!rtnStatus) {
			Log.e("OMNIS_INTERFACE", "DBSQLite: Insert failed. " + getErrorText());
			// Keeps the more specific error set by executeInsert; the generic text is used only
			// when no error code was set.
			if (getErrorCode() == 0) setError(-1, "Insert Failed");
		} else {
			setError(0, "OK");			
		}
	}
	
	/**
	 * Runs an update whose SET values come from NewRow and NewDefs and whose WHERE values come
	 * from OldRow and OldDefs; prepareBindVars sends markers after the word "where " to the second
	 * set. All four keys are required, since getJSONArray throws for a missing one. Successful
	 * local updates after sync setup are cached with both sets for upload.
	 */
	public void update(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		if (null == mConnection) {
			setError(-1, "Not connected to local database");
			return;
		}

		if (null == pParams) {
			setError(-1, "Badly formed update request (missing Params)");
			return;
		}
		
		JSONObject obj = new JSONObject(pParams);
		String sql = obj.getString("SqlText");
		if (mIsSyncResponse) { // sync responses carry base64-encoded SQL
			sql = new String(Base64.decode(sql, Base64.NO_WRAP));
		}
		char[] origSql = sql.toCharArray();


		//Bind vars
		JSONArray newVars = obj.getJSONArray("NewRow");
		if (null == newVars) {
			setError(-1, "No bind variables were supplied");
			return;
		}
		
		JSONArray whereVars = obj.getJSONArray("OldRow"); 		

		
		//Bind defs
		JSONArray newDefs = obj.getJSONArray("NewDefs");		
		JSONArray whereDefs = obj.getJSONArray("OldDefs"); 
		// Sync replies list new-row definitions first and old-row ones after, so the indexes run
		// 1..numNew and then 257..256+numOld: two new and one old give {1, 2, 257}.
		if (mIsSyncResponse) {
			int numNew = 0;
			if (null != newDefs) {
				numNew = newDefs.length();
			}
			int numOld = 0; 
			if (null != whereDefs) {
				numOld = whereDefs.length();
			}
			mNumBinds = numNew + numOld;
			mBindIndexes = new int[mNumBinds];
			int idx = 0;
			for (int i = 1; i <= numNew; i++){
				mBindIndexes[idx++] = i; 
			}
			for (int i = 1; i <= numOld; i++){
				mBindIndexes[idx++] = i+256;
			}
		} else if (!prepareBindVars(origSql, newDefs, whereDefs)) {
			return;
		}
		
		sql = String.valueOf(origSql).trim();
		mStatement = sql;
		try {
			mSqlStatement = mConnection.compileStatement(sql);
		} catch (SQLException e) {
			setError(-1, e.getLocalizedMessage());
			return;
		}

		if (!sendBindVars(newVars, newDefs, whereVars, whereDefs)) {
			return;
		}

		try {
			mSqlStatement.execute();
			mSqlStatement.releaseReference();
			mSqlStatement = null;
			setError(0, "OK");
			if (!mIsSyncResponse && mSyncInitialised) {
				cacheRequest(sql, newVars, newDefs, whereVars, whereDefs);
			}
		} catch (SQLException e) {
			Log.d("Omnis Chrome Client", "update SQLException = "+e.getMessage());
			setError(-1, e.getMessage());
		}
	}

	/**
	 * Runs a delete with optional BindVars and BindDefs, binding, executing and caching like
	 * update but with a single set; missing bind keys are tolerated and stay null.
	 */
	public void _delete(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		if (null == mConnection) {
			setError(-1, "Not connected to local database");
			return;
		}

		if (null == pParams) {
			setError(-1, "Badly formed delete request (missing Params)");
			return;
		}
		
		JSONObject obj = new JSONObject(pParams);
		String sql = obj.getString("SqlText");
		if (mIsSyncResponse) {
			sql = new String(Base64.decode(sql, Base64.NO_WRAP));
		}
		char chararr[] = sql.toCharArray();
		
		JSONArray bindVars = null;
		try {
			bindVars = obj.getJSONArray("BindVars");
		} catch (JSONException e) {}

		JSONArray bindDefs = null;
		try {
			bindDefs = obj.getJSONArray("BindDefs");
		} catch (JSONException e) {}
		
		if (mIsSyncResponse) {
			mNumBinds = 0;
			if (bindDefs != null) {
				mNumBinds = bindDefs.length();
			}
			mBindIndexes = new int[mNumBinds];
			for (int i = 0; i < mNumBinds; i++) {
				mBindIndexes[i] = i+1;
			}
		} else if (!prepareBindVars(chararr, bindDefs, null)) {
			return;
		}
		
		sql = String.valueOf(chararr).trim();
		mStatement = sql;
		
		try {
			mSqlStatement = mConnection.compileStatement(mStatement);
		} catch (Exception e) {
			setError(-1, e.getLocalizedMessage());
			return;
		}


		if (!sendBindVars(bindVars, bindDefs, null, null)) {
			return;
		}

		try {
			mSqlStatement.execute();
			mSqlStatement.releaseReference();
			mSqlStatement = null;
			setError(0, "OK");
			if (!mIsSyncResponse && mSyncInitialised) {
				cacheRequest(sql, bindVars, bindDefs, null, null);
			}
		} catch (SQLException e) {
			Log.d("Omnis Chrome Client", "_delete SQLException = "+e.getMessage());
			setError(-1, e.getMessage());
		}
	}
	
	/**
	 * Parses "yyyy-MM-dd", "HH:mm:ss[.fraction]" or both separated by a space into an object with
	 * dtY, dtM, dtD and dtH, dtN, dtS, dtG keys. The subtype decides which parts are kept: dpFdate
	 * the date, dpFtime the time, 1000 or more both; other subtypes give an empty object. Returns
	 * null when the text has neither '-' nor ':', and throws on malformed parts.
	 */
	private JSONObject dateStringToDate(String str, int omnisSubtype) throws Exception {
		JSONObject date = new JSONObject();
		
		boolean hasDate = str.contains("-");
		boolean hasTime = str.contains(":");
		if (!hasDate && !hasTime) {
			return null;
		}
		
	    // Parse date string if it contains '-' (format: yyyy-MM-dd) 
	    // and time string if it contains ':' (format: HH:mm:ss.SSS)
	    String[] toks = null;
	    String datePart = "";
	    String timePart = "";
	    String[] parts = str.split("[ ]");
	    if (hasDate) {
	    	datePart = parts[0];
	    	// For text with a date, the time, if any, is the part after the first space.
	    	timePart = parts.length > 1 ? parts[1] : null; 
	    } else {
		    timePart = parts[0];
	    }

	    // Dates
	    if (hasDate && (omnisSubtype == dpFdate || omnisSubtype >= dpFDateAndTime)) {
	    	toks = datePart.split("[\\-]");
	    	
	    	if (toks.length > 2) {
	    		date.put("dtY", Integer.valueOf(toks[0]));
		    	date.put("dtM", Integer.valueOf(toks[1]));
			    date.put("dtD", Integer.valueOf(toks[2]));
	    	}
	    	else {
	    		throw new Exception("Invalid date format");
	    	}
	    	
	    }
	    // Times
	    if (hasTime && (omnisSubtype == dpFtime || omnisSubtype >= dpFDateAndTime)) {   
		    // Splitting on ':' and '.' gives hours, minutes, seconds and an optional fraction:
		    // "13:05:09.250" with subtype 6 yields dtH 13, dtN 5, dtS 9 and dtG 250. The fraction
		    // is read as a plain integer, so ".05" and ".5" both give 5.
		    toks = timePart.split("[:.]");
	    	date.put("dtH", Integer.valueOf(toks[0]));
	    	date.put("dtN", Integer.valueOf(toks[1]));
	    	date.put("dtS", Integer.valueOf(toks[2]));
	    	
	    	if (toks.length > 3) {
	    		date.put("dtG", Integer.valueOf(toks[3]));
	    	}
	    }   
		return date;
	}
	
	/**
	 * Re-reads the row whose pPrimCol equals pRowId and caches it as "insert into T values (?, ?,
	 * ...)" with one positional bind per column, so the cached statement carries every column, the
	 * assigned key included. Bind definitions come from table_info types via getDataType, and
	 * mBindIndexes is reset to 1..n to match. Returns false for a zero key, a row that is not
	 * found, or an unparsable date.
	 */
	private boolean cachePkInsert(String pTableName, String pPrimCol, int pRowId) throws JSONException
	{
		boolean rtnStatus = false;
		JSONArray bindVars;
		
		Log.d("Omnis Chrome Client", "cachePkInsert : pTableName = "+pTableName);
		if (null != pTableName && 0 != pRowId) {
			
			String sqlBuf = "pragma table_info(" + pTableName + ")";
			
			JSONArray bindDefs = new JSONArray();
			JSONArray colArray;
			int colCount = 0;
			String insert = "insert into " + pTableName + " values (";

			Cursor cursor = mConnection.rawQuery(sqlBuf, null);
			while (cursor.moveToNext()) {
				if (colCount++ > 0) {
					insert = insert + ", ";
				}
				insert = insert + "?";
				
				String sqlType = cursor.getString(2);
				sColumnInfo colInfo = new sColumnInfo();
				getDataType(sqlType, colInfo);

				colArray = new JSONArray();
				// Each definition is [ordinal, type, subtype, precision, 0, 0]; cacheBindVars
				// reads the type from element 1 and a date's subtype from element 2.
				colArray.put((long)colCount);
				colArray.put((long)colInfo.omnisType);
				colArray.put((long)colInfo.omnisSubType);
				colArray.put((long)colInfo.precision);
				colArray.put(0L);
				colArray.put(0L);

				bindDefs.put(colArray);
			}
			/* Close the cursor */
			cursor.close();

			bindVars = new JSONArray();
			
			insert = insert + ")";

			sqlBuf = "select * from " + pTableName + " where " + pPrimCol + " = " + pRowId;
			cursor = mConnection.rawQuery(sqlBuf, null);

			if (!cursor.moveToNext()) {
				Log.d("Omnis Chrome Client", "cachePkInsert : rawQuery Cursor failed");
			} else {
				mNumBinds = colCount;
				if (null != mBindIndexes) {
					mBindIndexes = null;
				}
				mBindIndexes = new int[mNumBinds];
				for (int i = 0; i < colCount; i++) {
					mBindIndexes[i] = i+1;
					// Values are taken by their stored type; TEXT in a date column becomes a date
					// object parsed with date and time, because cacheBindVars reads date values
					// back as JSON text.
					int type = cursor.getType(i); // Data type of row			
					if (type == SQLITE_NULL) {
						bindVars.put(JSONObject.NULL);
					} else if (type == SQLITE_INTEGER) {
						bindVars.put(cursor.getLong(i));
					} else if (type == SQLITE_FLOAT) {
						bindVars.put(cursor.getDouble(i));
					} else if (type == SQLITE_TEXT) {
						
						String value = cursor.getString(i);
						
						JSONArray bindDef = bindDefs.getJSONArray(i);
						if (bindDef.getInt(1) == ffttype.fftDate) { //value is a date; need to parse it to send it back
							try {
								JSONObject date = dateStringToDate(value, dpFDateAndTime);
				            	if (date == null){
					            	bindVars.put(""); //Make it an invalid date
								}
					            else {
					            	bindVars.put(date);
					            }									
							}
							catch (Exception e) {
								e.printStackTrace();
								Log.e("OMNIS_INTERFACE", "Invalid date string for Date bind var");
								cursor.close();
								return false;
							}
						}
						// Else the value is a string
						else {
							bindVars.put(value);
						}
					} else {
						byte[] b64Blob = Base64.encode(cursor.getBlob(i), Base64.NO_WRAP );
						String sValue = null;
						try {
							sValue = new String(b64Blob, "UTF-8");							
						} catch (UnsupportedEncodingException e) {
							Log.d("Omnis Chrome Client", "cachePkInsert : exception : "+e.getMessage());
						}
						bindVars.put(sValue);
					}
				}
				/* Close the cursor */
				cursor.close();
				rtnStatus = cacheRequest(insert, bindVars, bindDefs, null, null);
			}
		}
		return rtnStatus;
	}

	/**
	 * Writes one sync_bind row (id, ordinal, type, value) per bind of statement pStmtId,
	 * converting each value to text: integers and booleans as decimal, numbers as Double text,
	 * dates reformatted by JSONDateToString, other types as getString gives them, and JSON null as
	 * SQL NULL with type fftNull. Index lookup matches sendBindVars, so mBindIndexes and mNumBinds
	 * must still describe this statement. Row errors are only logged; false comes only from an
	 * unknown bind index.
	 */
	private boolean cacheBindVars(long pStmtId, JSONArray pBindVars1, JSONArray pBindDefs1, JSONArray pBindVars2, JSONArray pBindDefs2) throws JSONException
	{
		Log.d("Omnis Chrome Client", "cacheBindVars - pStmtId = "+pStmtId);
		SQLiteStatement statement = mConnection.compileStatement("insert into sync_bind values(?, ?, ?, ?)");
		if (null == statement) {
			Log.d("Omnis Chrome Client", "cacheBindVars error : statement is null");
			return false;
		}

		String text_val;
		for (int i = 0; i < mNumBinds; i++) {
			int bindIndex = mBindIndexes[i]-1; 
			if (bindIndex < 0) {
				return false;
			}

			JSONArray bindDef = (bindIndex<256) ? pBindDefs1.getJSONArray(bindIndex) : pBindDefs2.getJSONArray(bindIndex&0xff);
			JSONArray bindVal = (bindIndex<256) ? pBindVars1 : pBindVars2;
			int bindValEntry = (bindIndex<256) ? bindIndex : bindIndex&0xff;
			int omnisType = bindDef.getInt(1);
			// getString runs before the null check; for a JSON null it gives text that the next
			// branch replaces with null.
			text_val = bindVal.getString(bindValEntry);
			
			if (bindVal.isNull(bindValEntry)) {
				omnisType = ffttype.fftNull; // emulate local type (SQLite types are different)
				text_val = null;
			} else if (omnisType == ffttype.fftInteger || omnisType == ffttype.fftBoolean || omnisType == ffttype.fftSequence) {
				long value = 0;
				if (omnisType == ffttype.fftBoolean) {
					try { // Boolean in JSON can be true|false or 1|0
						boolean val = bindVal.getBoolean(bindValEntry);
						if (val) {
							value = 1;
						}
					} catch (JSONException e) {
					    Log.d("Omnis Chrome Client", "cacheBindVars exception = "+e.getMessage());
                        try {
                            value = bindVal.getInt(bindValEntry);
                        } catch (JSONException e1) {
                            Log.d("Omnis Chrome Client", "cacheBindVars exception = "+e.getMessage());
                        }
					}
				} else {
					value = bindVal.getLong(bindValEntry);
				}
				text_val = "" + value;
			} else if (omnisType == ffttype.fftNumber) {
				double double_val = bindVal.getDouble(bindValEntry);
				text_val = "" + double_val;
			} else if (omnisType == ffttype.fftDate) {
				try {
					// A date bound as an object reaches here as its JSON text via getString and is
					// parsed back; text that is not a JSON object is stored as "".
					JSONObject object = new JSONObject(text_val);
					int omnisSubType = bindDef.getInt(2);
					text_val = JSONDateToString(object, omnisSubType);
				} catch (JSONException e) {
					Log.e("OMNIS_INTERFACE", "Unable to parse JSON date object: " + e.getLocalizedMessage());
					text_val = "";
				}
			} 

			statement.bindLong(1, pStmtId);
			// The ordinal is the bind's 1-based position in the statement, which sync later uses
			// to order Bind1..BindN.
			statement.bindLong(2, i+1);
			statement.bindLong(3, omnisType);
			if (text_val == null) {
				statement.bindNull(4);
			} else {
				statement.bindString(4, text_val);
			}

			try {
				statement.execute();
			} catch (SQLException e) {
				Log.d("Omnis Chrome Client", "cacheBindVars - execute error = "+e.getMessage());
			}
			statement.clearBindings();
		}
		
		statement.releaseReference();
		return true;
	}	
	
	/**
	 * Records a write for upload when a sync_tables entry with synctype X, U or R has its name
	 * among the tokens of the SQL; otherwise it returns true without caching. Each statement gets
	 * a sync_cache row whose rowid becomes the statement id, and its binds go to sync_bind under
	 * that id; an array of rows produces one sync_cache entry per row.
	 */
	private boolean cacheRequest(String pSQLText, JSONArray pBindVars1, JSONArray pBindDefs1, JSONArray pBindVars2, JSONArray pBindDefs2) {
		Log.d("Omnis Chrome Client", "cacheRequest - pSQLText = "+pSQLText);
		boolean rtnStatus = true;
		if (null == pSQLText) {
			Log.d("Omnis Chrome Client", "cacheRequest pSQLtext is null");
			return false;
		}
		boolean found = false;
		
		/* Check if the SQL statement is cache-worthy */
		Log.d("Omnis Chrome Client", "cacheRequest - perform rawQuery select name, synctype from sync_tables ");
		Cursor cursor = mConnection.rawQuery("select name, synctype from sync_tables", null);
		while (cursor.moveToNext() && !found) {
			String tableName = cursor.getString(0);	/* Table name */
			String syncType = cursor.getString(1);	/* Sync type */
			boolean canUpload = false;
			if (syncType.equalsIgnoreCase("X") || syncType.equalsIgnoreCase("U") || syncType.equalsIgnoreCase("R")) {
				canUpload = true;
			}

			String tempBuf = pSQLText;
			// Tokens are split on space, dot and '(', so "update orders set ..." yields orders,
			// matched case-insensitively against each sync table name.
			String[] tok = tempBuf.split(" |\\.|\\(");
			
			for (int tokCnt = 0; tokCnt < tok.length; tokCnt++) {
				if (tok[tokCnt].equalsIgnoreCase(tableName)) {
					found = true;
					break;
				}
			}
			
			// found is combined with canUpload for each table, so a name match on a table that
			// cannot upload resets found and the scan moves on to the next table.
			found = found & canUpload;
		}
		cursor.close();
		
		if (!found) { 
			Log.d("Omnis Chrome Client", "cacheRequest - !found after rawQuery");
			return true;
		}

		/* A valid sync_request is to be created */
		JSONArray firstRow = pBindVars1 == null ? null : pBindVars1.optJSONArray(0);
	    if (null != firstRow) {
			Log.d("Omnis Chrome Client", "cacheRequest - firstRow != null");
	        /* JSON contains a row of bind vars, i.e. an array inside an array */
	        int rowCount = pBindVars1.length();
	        // mSqlStatement is overwritten here, so the caller must be finished with its own
	        // compiled statement before calling cacheRequest.
	        for (int i = 0; i < rowCount && rtnStatus; i++) {
		        /* Put the stuff in sync_cache */
		        mSqlStatement = mConnection.compileStatement("insert into sync_cache values(NULL, ?)");
		        mSqlStatement.bindString(1, pSQLText);
				mSqlStatement.execute();
				mSqlStatement.releaseReference();
				
		        /* Get the statement id */
				Cursor cursorLast = mConnection.rawQuery("SELECT last_insert_rowid()", null);
				cursorLast.moveToFirst();
				int stmtId = cursorLast.getInt(0);
				cursorLast.close();
				

				JSONArray bindRow;				
				try {
					/* Put the bind vars cache */
					bindRow = pBindVars1.getJSONArray(i);
					rtnStatus = cacheBindVars(stmtId, bindRow, pBindDefs1, null, null);
				} catch (JSONException e) {
					Log.d("Omnis Chrome Client", "cacheRequest exception = "+e.getMessage());
				}
	        }
	    } else {	
			Log.d("Omnis Chrome Client", "cacheRequest - firstRow is null");
	        /* Put the stuff in sync_cache */
	        mSqlStatement = mConnection.compileStatement("insert into sync_cache values(NULL, ?)");
	        mSqlStatement.bindString(1, pSQLText);
			mSqlStatement.execute();
			mSqlStatement.releaseReference();
			
	        /* Get the statement id */
			Cursor cursorLast = mConnection.rawQuery("SELECT last_insert_rowid()", null);
			cursorLast.moveToFirst();
			int stmtId = cursorLast.getInt(0);
			cursorLast.close();			
	        /* Put the bind vars cache */
			
			try {
				rtnStatus = cacheBindVars(stmtId, pBindVars1, pBindDefs1, pBindVars2, pBindDefs2);
			} catch (JSONException e) {
				Log.d("Omnis Chrome Client", "cacheRequest exception = "+e.getMessage());
			}
	    }
		return rtnStatus;
	}

	/**
	 * Handles a server message passed back through the callback: a non-zero Ack is the id of a
	 * sync_cache statement the server accepted and is queued in mIDs for syncRemove. Without Ack,
	 * each object in Data is handed to the callback as a request, and then the next batch is
	 * requested with another Download.
	 */
	public void syncResponse(String pParams) throws JSONException
	{
		JSONObject obj = new JSONObject(pParams);
		try {
			long stmtId = obj.getLong("Ack");
			if (0 != stmtId) {
				mIDs.add(stmtId);
			}
		} catch (JSONException e0) {
			Log.e("OMNIS_INTERFACE", "Sync Respose error reading Ack: " + e0.getMessage());
			try {
				JSONArray requests = obj.getJSONArray("Data");
				int numRequests = requests.length();
				for (int i = 0; i < numRequests; i++) {
					String req = requests.getJSONObject(i).toString();
					mCallbackInterface.callback(req, false);
				}
				sendSyncRequest("Download");
			} catch (JSONException e1){
				Log.e("OMNIS_INTERFACE", "Sync Respose error reading Data: " + e1.getMessage());
			}
		}
	}
	
	/**
	 * Collects one HTTP response: getResponse loops until onFinish sets mFinished, then returns
	 * the body and resets both fields for the next request; onStart clears any earlier body.
	 */
	public static class ResponseHandler extends AsyncHttpResponseHandler 
	{
	    private String mResponse = null;
	    /**
	     * volatile so the loop in getResponse sees the write made by whichever thread runs
	     * onFinish.
	     */
	    private volatile boolean mFinished = false;
		
		@Override
	    public void onSuccess(String response) {
	       	mResponse = response;
	    }
		@Override
		public void onStart() {
	       	mResponse = null;
		}
	    @Override
		public void onFailure(Throwable e, String response) {
	       	mResponse = response;
	       	Log.d("Omnis Chrome Client", "ResponseHandler : onFailure "+response);
	    }
		@Override
	    public void onFinish() {
	           mFinished = true;
	       }
		
		/**
		 * Returns the body from onSuccess or onFailure, which may be null.
		 */
		public String getResponse() { 
			while (!mFinished);
			String response = mResponse;
			mResponse = null;
			mFinished = false;
			return response;
		}
	}
	private static ResponseHandler mResponseHandler = new ResponseHandler();
	
	public boolean sendSyncRequest(String pRequest) {
		return sendSyncRequest(pRequest, null);
	}
	/**
	 * Posts User, Password, HWID and Request, followed by extraData and then mExtraSyncParams,
	 * which win on equal keys. A null reply sets a timeout or transport error, and a reply without
	 * "Request": becomes the error text. Otherwise the reply goes to the callback with
	 * mIsSyncResponse true, so the inserts, updates and deletes it carries take the sync paths,
	 * and the callback's result is returned.
	 */
	public boolean sendSyncRequest(String pRequest, JSONObject extraData) {
		
		boolean rtnStatus = true;

		JSONObject requestObj = new JSONObject();
		try {			
			requestObj.put("User", mSyncUser);
			requestObj.put("Password", mSyncPassword);
			requestObj.put("HWID", mDeviceId );
			requestObj.put("Request", pRequest );
			if (extraData != null) {
				Iterator<String> keys = extraData.keys();			
				while (keys.hasNext()) {
					String key = keys.next();	
					requestObj.put(key, extraData.get(key));
				}
			}
			if (mExtraSyncParams != null) {
				Iterator<String> keys = mExtraSyncParams.keys();			
				while (keys.hasNext()) {
					String key = keys.next();	
					requestObj.put(key, mExtraSyncParams.get(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String response = null;
		// sendPostRequest returns the body or null; the URL is mSyncUrl with a fixed path
		// appended, so syncInit must have stored mSyncUrl first.
		response = mHttpHandler.sendPostRequest((mSyncUrl + "/api/syncserver/syncapi/syncRequest"), requestObj.toString());
		
		if (response == null) {
			String errorText = mHttpHandler.getError();
			if (errorText == null || errorText.length() == 0) {
				setError(-1, "Timeout was reached");
			}
			else {
				setError(-1, errorText);
			}
			mDBinterface.mInTimeout = 100;
			rtnStatus = false;
			return rtnStatus;
		}

		/* Check what type of response has been received. A response can either be a 
		 * response message from the sync server or a sync request that needs to
		 * be handled by the callback interface
		 */
		if (!response.contains("\"Request\":")) {
			// The whole reply text becomes the error text.
			setError(-1, response);
			return false;
		}

		/* Try to call the callbackinterface */
		mIsSyncResponse = true;
		// mIsSyncResponse is set only for the duration of the callback, so requests the caller
		// makes afterwards are treated as local again.
		rtnStatus = mCallbackInterface.callback(response, false);
		mIsSyncResponse = false;
		return rtnStatus;
	}
	
	/**
	 * Deletes every acknowledged id from sync_cache and sync_bind and clears mIDs; sync runs it
	 * after a complete upload so only statements the server acknowledged are removed.
	 */
	private void syncRemove() {
		if (mIDs.size() == 0) return;
		SQLiteStatement statement = mConnection.compileStatement("delete from sync_cache where id = ?");
		if (null != statement) {
			for (int i = 0; i < mIDs.size(); i++) {						
				statement.bindLong(1, mIDs.get(i));
				statement.execute();
			}
			statement.close();
		}

		// remove entry from sync_bind table
		statement = mConnection.compileStatement("delete from sync_bind where id = ?");
		if (null != statement) {
			for (int i = 0; i < mIDs.size(); i++) {
				statement.bindLong(1, mIDs.get(i));
				statement.execute();
			}
			statement.close();
		}
		mIDs.clear();
	}
	
	/**
	 * Stores credentials, URL, timeout and all other parameters as extras, pings the server,
	 * recreates sync_tables, creates sync_cache and sync_bind, and asks the server with SyncTables
	 * for the table list. Each listed table's sqltext is then executed: when that succeeds a
	 * Reload is requested for the table, and when it throws, keyval is raised above the largest
	 * key already used in its range. Finally caching is switched on.
	 */
	public void syncInit(String pParams) throws JSONException
	{
		if (null == mConnection) {
			setError(-1, "Not connected to local database");
			return;
		}

		if (null != mSyncUrl) {
			mSyncUrl = null;
		}
		if (null != mSyncUser) {
			mSyncUser = null;
		}
		if (null != mSyncPassword) {
			mSyncPassword = null;
		}
		JSONObject paramsObj = new JSONObject(pParams);
		
		/* Get 'Extra' sync params */
		mExtraSyncParams = new JSONObject();
		// Every parameter except Username, Password, HostString and Timeout is kept and added to
		// each later sync request.
		JSONArray paramNames = paramsObj.names();
		for (int i = 0; i < paramNames.length(); i++) {
			String paramName = paramNames.getString(i);
			if (paramName.equals("Username") || paramName.equals("Password") ||
				paramName.equals("HostString") || paramName.equals("Timeout")) {
				continue;
			}
			try {
			    mExtraSyncParams.put(paramName, paramsObj.get(paramName));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		mSyncUser = paramsObj.getString("Username");
		mSyncPassword = paramsObj.getString("Password");
		mSyncUrl = paramsObj.getString("HostString");
		// Timeout is given in seconds: 30 becomes 30000 ms, and 0 leaves the HTTPHandler timeout
		// unchanged.
		mSyncTimeout = paramsObj.getInt("Timeout")*1000;
		
		if (null == mSyncUrl) {
			setError(-1, "Missing HostString parameter");
			return;
		}
		if (null == mSyncUser) {
			setError(-1, "Missing Username parameter");
			return;
		}
		if (null == mSyncPassword) {
			setError(-1, "Missing Password parameter");
			return;
		}
		
		if (0 != mSyncTimeout) {
			mHttpHandler.setTimeout(mSyncTimeout);
		}
		if (!sendSyncRequest("Ping")) {
			if (mErrorText.length() == 0) {
				setError(-1, "No connection to synchronization server");
			}
			mDBinterface.mInTimeout = 100;
			return;
		}

		/* Create the sync table */
		try {
			// Dropping sync_tables discards the old table list and keys before the SyncTables
			// request refills it; sync_cache and sync_bind are only created, and their create
			// errors are logged, so pending uploads survive.
			mConnection.execSQL("drop table sync_tables");
		}
		catch (SQLException e) {
			Log.d("Omnis Chrome Client", "syncInit SQLException = "+e.getMessage());
		}

		try {
			mConnection.execSQL("create table sync_tables" +
								"(id integer primary key, name varchar(255), sqltext clob, synctype char(1), keyname varchar(255), keyval unsigned int)");
		} 
		catch (SQLException e) {
			Log.d("Omnis Chrome Client", "syncInit SQLException = "+e.getMessage());
		}

		try {
			mConnection.execSQL("create table sync_cache(id integer primary key, sqltext clob)");
		} 
		catch (SQLException e) {
			Log.d("Omnis Chrome Client", "syncInit SQLException = "+e.getMessage());
		}
		try {
			mConnection.execSQL("create table sync_bind(id integer, ordinal integer, type integer, value clob)");
		} 
		catch (SQLException e) {
			Log.d("Omnis Chrome Client", "syncInit SQLException = "+e.getMessage());
		}

		// The SyncTables reply is handed to the callback; the code below reads sync_tables, so
		// that reply is expected to fill it.
		if (!sendSyncRequest("SyncTables")) {
			appendError("Failed to initialize sync_tables");
			return;
		}
		
		/* Check if tables have to be reloaded */
		int numTables = 0;
		int currTable = 0;
		Cursor cursor = mConnection.rawQuery("select count(*) from sync_tables", null);
		if (cursor.moveToFirst()) {
			numTables = cursor.getInt(0);
		}
		cursor.close();

		/* Create the array of key values */
		int tableIds[] = new int[numTables];
		long keyValues[] = new long[numTables];

		mSqlStatement = mConnection.compileStatement("select id, name, sqltext from sync_tables");
		if (null == mSqlStatement) {
			return;
		}
		mSqlStatement.releaseReference(); // only checked; the reloads below reuse mSqlStatement

		/* Get all tables */
		cursor = mConnection.rawQuery("select id, name, sqltext, keyname, keyval from sync_tables", null);
		while (cursor.moveToNext()) {
			/* Process the table if necessary */
			String sqlText = cursor.getString(2);
			int tableId = cursor.getInt(0);
			try {
				mConnection.execSQL(sqlText);

				/* Reload the table */
				String request = "Reload";
				JSONObject extraData = new JSONObject();
				extraData.put("TableId", tableId);
				sendSyncRequest(request, extraData);				
			} catch (SQLException e) {					
				/* Using auto column ? */				
				long syncKey = cursor.getLong(4);
				/* Get the minimum and maximum values */
				long deviceId = syncKey / (1L << 22);
				// Keys have a high part and a low 22-bit part: a syncKey of 0x00C00010 gives
				// deviceId 3, minKey 0x00C00000 and maxKey 0x01000000, and the query below finds
				// the largest key used in that range.
				long minKey = deviceId * (1L << 22);
				long maxKey = minKey + (1L << 22);

				/* Get the current max key */
				String tblName = cursor.getString(1);
				String keyName = cursor.getString(3);
				
				String sql = "select max(" + keyName + ") from " + tblName 
							+ " WHERE " + keyName + " >= " + minKey + " AND " + keyName + " < " + maxKey;
				
				long currKey = 0;
				
				try{					
					Cursor crsr = mConnection.rawQuery(sql, null);
					if(crsr.moveToFirst())
						currKey = crsr.getLong(0) + 1;
					crsr.close();
				}
				catch (Exception ignore) {						
					currKey = 0;
				}
				
				/* Use new key value if that is bigger */
				long newKey = (currKey > syncKey) ? currKey : syncKey;
				// The larger of max+1 and the stored keyval wins: stored 0x00C00010 with a max of
				// 0x00C00020 gives 0x00C00021, so new inserts skip keys already in the table. An
				// empty table gives max+1 = 1, and a failed query gives 0, both keeping the stored
				// value.
				tableIds[currTable] = cursor.getInt(0);
				keyValues[currTable++] = newKey;
			}			
		}		
		
		cursor.close();
		
		// From here on insert, update and _delete cache local writes.
		mSyncInitialised = true;
	
		// Only tables whose sqltext threw have a computed key, so numTables shrinks to that count
		// before the keyval updates.
		numTables = currTable;
		
		/* Now put the key values in the table */
		for (currTable = 0; currTable < numTables; currTable++) {
			ContentValues vals = new ContentValues();
			vals.put("keyval", keyValues[currTable]);
			mConnection.update("sync_tables", vals, "id = ?", new String[] { String.valueOf(tableIds[currTable]) });
		}
	}
	
	/**
	 * Counts '?' characters outside single- or double-quoted text, flipping the quote state at
	 * each quote character.
	 */
	private int countBinds(char[] pSQLText) {
		boolean inQuote1 = false, inQuote2 = false;
		int bindCount = 0; 

		for (int pos = 0; pos < pSQLText.length; pos++) {
			if (pSQLText[pos] == '\'') {
				inQuote1 = !inQuote1;
			}
			else if (pSQLText[pos] == '\"') {			
				inQuote2 = !inQuote2;
			}
			else if (!inQuote1 && !inQuote2 && pSQLText[pos] == '?')
				{
					bindCount++;
				}
		}		
		return bindCount;
	}
	
	/**
	 * Runs upload, download or both when SyncType is missing or other text. Upload sends each
	 * sync_cache statement as base64 SQL with its sync_bind values as Bind1..BindN and its ID, and
	 * syncRemove then deletes what the server acknowledged. Download sends SyncReset and then
	 * Download, whose replies are executed through the callback.
	 */
	public void sync(String pParams){
		
		if (null == mConnection) {
			setError(-1, "Not connected to local database");
			return;
		}
		
        String syncstr;
		try {
			JSONObject obj = new JSONObject(pParams);
            syncstr = obj.getString("SyncType");
		} catch (JSONException e) {
			syncstr = null;
		}
        
        // Upload and download are bit flags, so the default of both runs the two blocks below in
        // that order.
        int syncType = kSyncDownload | kSyncUpload;
		if (syncstr != null && 0 == syncstr.compareToIgnoreCase("upload")) {
			syncType = kSyncUpload;
		} else if (syncstr != null && 0 == syncstr.compareToIgnoreCase("download")) {
			syncType = kSyncDownload;
		}
        if ((syncType & kSyncUpload) > 0) {
            /* Send and bind all statements cached in the sync_cache table */
            SQLiteStatement statement = mConnection.compileStatement("select * from sync_cache");
            if (null == statement) {
                return;
            }

            Cursor cursor = mConnection.rawQuery("select * from sync_cache", null);
            if (null == cursor) {
                setError(-1, "Failed selection from sync_cache");
                return;
            }

            while (cursor.moveToNext()) {
                int stmtId = cursor.getInt(0);							/* Statement id */
                String sqlText = cursor.getString(1);					/* SQL Text */
                String sql64;
               
                /* Base 64 the SQL text */
                sql64 =  Base64.encodeToString(sqlText.getBytes(), Base64.NO_WRAP );

                /* Prepare sync statement */
                String[] selectionArgs = new String[1];
                selectionArgs[0] = Integer.toString(stmtId);
                // Binds are read in ordinal order, so Bind1 always carries the first '?' of the
                // statement.
                Cursor bindsCursor = mConnection.rawQuery(
                        "select * from sync_bind where id = ? order by ordinal",
                        selectionArgs);

                int bindNumber = 0;
                String request = "Upload";
                JSONObject extraData = new JSONObject();
                try {
				   	   // The SQL text, and later every text or date value, is base64-encoded
				   	   // without line breaks.
				   	   extraData.put("SqlText", sql64);
						while (bindsCursor.moveToNext()) {													
	                        bindNumber++;
	                        // Each value gets a one-letter type prefix: integer 42 becomes "I42",
	                        // text "abc" becomes "T" followed by base64 "YWJj", dates are
	                        // base64-encoded after "D", and a NULL is sent as "Null".
	                        int type = bindsCursor.getInt(2);							// data type
	                        String value = bindsCursor.getString(3);					// data value
	                        
	                        /* Prefix the value with a type marker for the sync server */
	                        if (type == ffttype.fftInteger) {
	                        	value = "I"+value;
	                        } else if (type == ffttype.fftNumber) {
	                        	value = "F"+value;
	                        }  else if( type == ffttype.fftBoolean) {
	                        	value = "B"+value;
	                        } else if( type == ffttype.fftCharacter) {
	                        	value = "T"+Base64.encodeToString(value.getBytes(), Base64.NO_WRAP );
	                        } else if( type == ffttype.fftDate){
	                        	value = "D" + Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
	                        } else if( type == ffttype.fftNull){
	                        	value = "Null";
	                        	
	                        }else {
	                        	value = "X"+value;
	                        }
	                        							
	                        extraData.put("Bind"+bindNumber , value);
							
						}
						extraData.put("ID", stmtId);
                } catch (JSONException e) {
					e.printStackTrace();
				}
						

                /// format of data: 'T' text, 'F' Float or Number, 'I' Integer, 'B' Boolean, 'D' Date, 'X' other. 
                if (!sendSyncRequest(request, extraData)) {
                    /* Something has gone wrong during upload */
                    appendError("Connection lost during upload");
                    // On a failed upload the pending acknowledgements are dropped and nothing is
                    // removed from sync_cache, so every cached statement is sent again on the next
                    // sync.
                    if(mIDs.size()>0)
                    	mIDs.clear();
                    bindsCursor.close();
                    cursor.close();
                    statement.close();
                    /* Return without removing anything from sync_cache */
                    return;
                }
                bindsCursor.close();
            }
            cursor.close();
            statement.close();

            /* Remove the statements that have been acknowledged */
            syncRemove();
        }
		
       // Download runs after upload when both are requested, and a failed SyncReset stops it
       // before anything is downloaded.
       if ((syncType & kSyncDownload) > 0) {
                        
            // first reset the sync state
            if (!sendSyncRequest("SyncReset")) {
                return;
            }
           
            /* Then download the stuff from the sync server */
            if (!sendSyncRequest("Download")) {
                appendError("Connection lost during download");
                return;
            }
        }
		setError(0, "OK");
	}
	
	/** Returns a copy of the array with twice its capacity. */
	private static int [] doubleCapacity(int[] list) {
		// The new array holds the old entries at the front and zeros after them.
		int newList[] = new int[list.length*2];
		System.arraycopy(list, 0, newList, 0, list.length);
		return newList;
	}
	
	/* Replaces @[name] bind markers in the supplied sql with '?' and maps them to the bind definitions */	
	private boolean prepareBindVars(char[] pSqlText, JSONArray pDefs1, JSONArray pDefs2) throws JSONException {
		// Rewrites pSqlText in place: each @[name] becomes '?', other characters are copied, and
		// names are recorded in order. Each name, minus any prefix up to its last dot, is matched
		// against element 0 of a definition; markers after an unquoted "where " use pDefs2, only
		// when pDefs2 is given, and get index j+256. Example: "update t set a=@[r.a] where
		// id=@[o.id]" becomes "update t set a=? where id=?".
		boolean rtnVal = true;
		
		// Splitting on "@[" gives the marker count: "a=@[x] and b=@[y]" splits into three parts,
		// so 2. varNames has room for 256 names.
		mNumBinds = String.valueOf(pSqlText).split("@\\[").length - 1;
		
		String[] varNames = new String[256];
		mBindIndexes = new int[mNumBinds];
		boolean inQuote1 = false, inQuote2 = false;
		boolean inBindVar = false;		
		int whereStart = 256; 
		char[] whereBuffer = new char[6];
		mNumBinds = 0;
		
		// Count and store bind var names discarding string literals
		int dstCount = 0, srcCount = 0, tmpCount = 0;
		char[] srcPtr = pSqlText;
		char[] dstPtr = pSqlText;
		while (srcCount < srcPtr.length) {
            int len = (srcPtr.length-srcCount < 6) ? srcPtr.length-srcCount : 6;
            System.arraycopy(srcPtr, srcCount, whereBuffer, 0, len);
            String whereStr = String.valueOf(whereBuffer).toLowerCase();
			if (srcPtr[srcCount] == '\'') {
				inQuote1 = !inQuote1;
			}
			else if (srcPtr[srcCount] == '\"') {			
				inQuote2 = !inQuote2;
			}
			else if (null != pDefs2 && !inQuote1 && !inQuote2 && 0 == whereStr.compareTo("where ")) {
				// whereStart records how many names came before the unquoted "where ", checked six
				// characters at a time; names from that point on are looked up in the second
				// definition set.
				whereStart = mNumBinds;
			}
			

			if (srcPtr[srcCount]=='@' && srcPtr[srcCount+1] == '[') {
				inBindVar = true;
				dstPtr[dstCount++] = '?';
				srcCount+=2;
				tmpCount = srcCount;
			}
			else {
				if (inBindVar) {
					if (srcPtr[srcCount]==']') {
						inBindVar = false;
						int varLen = srcCount-tmpCount;
						char[] tmpBuffer = new char[varLen];
						System.arraycopy(srcPtr, tmpCount, tmpBuffer, 0, varLen);
						varNames[mNumBinds++] = String.valueOf(tmpBuffer);
					}
				}
				else {
					dstPtr[dstCount++] = srcPtr[srcCount];
				}
				srcCount++;
			}
		}
		// Zero-fill remainder of SQL statement
		while (dstCount < dstPtr.length) {
			// Each marker shrinks to one '?', @[id] from five characters to one, so the tail is
			// padded with '\0' to keep the array length for the caller's trim.
			dstPtr[dstCount++] = '\0';
		}		
		
		// Store bindIndexes
		mBindIndexes = new int[mNumBinds];
		for (int i = 0; i < mNumBinds; i++) {
		    boolean found = false;	  						    
			int offset = varNames[i].lastIndexOf(".");
			String var;
	        if (-1 == offset) {
	        	var = varNames[i];		
	        }
	        else {
	        	var = varNames[i].substring(offset+1);
	        }
		    
			mBindIndexes[i] = 0;			
			// Bind names in @[] can be prefix.parameter_name or simply parameter_name
			if (i >= whereStart) {
				// Definitions are searched from last to first, so a duplicated name resolves to
				// its last definition; j is the 1-based position that becomes the bind index.
				int j = null != pDefs2 ? pDefs2.length() : 0;
			    while (j > 0 && !found) {
					JSONArray thisDef = pDefs2.getJSONArray(j-1);
					String value = thisDef.getString(0);
					if (0 == var.compareTo(value)) {
						mBindIndexes[i] = j+256;
						found = true;
					}
					j--;
				}
			}
			else {
				int j = 0;
				if (null != pDefs1) {
					j = pDefs1.length();
				}
			    while (j > 0 && !found) {
					JSONArray thisDef = pDefs1.getJSONArray(j-1);
					Object defName = thisDef.get(0);
					String value = null;
		    		if (!(defName instanceof Integer)) {
		    			value = thisDef.getString(0);
		    		}
					if (0 == var.compareTo(value)) {
						mBindIndexes[i] = j;
						found = true;
					}
					j--;
				}
			}		
					
			// Only the first unmatched name is reported, with error code 1, and callers stop
			// before binding when false is returned.
			if (!found && rtnVal) {				
				String errText = "Bind variable "+(i+1)+" not found in supplied row data ("+var+")";
				setError(1, errText);
				rtnVal = false;
			}
			
			varNames[i] = null;
		}

	    return rtnVal;
	}
	
}
