/*
 * Stores help articles received as JSON in the shared SQLite database and reads them back as
 * cursors: by folder, by id, all at once, or as a distinct folder list. saveArticles writes a
 * whole batch inside one transaction and notifies observers of CONTENT_URI only after the batch
 * commits. The folder list comes from the articles table itself, so a folder is listed only while
 * at least one of its articles is stored. Returned cursors are not closed here.
 */
package com.ralrolor.mobihelp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDao extends BaseDao{
	/**
	 * folder_name is left out, so cursors from the id and folder queries do not carry it; only
	 * getFolders exposes it.
	 */
	private static final String[] COLUMNS = { "_id", "folder_id", "title", "description"};
	
	public static final Uri CONTENT_URI = Uri.parse("sqlite://com.ralrolor.mobihelp.model/articles");
	/**
	 * Static, so every instance uses the application context of the most recently constructed
	 * ArticleDao.
	 */
	protected static Context appContext;

	public ArticleDao(Context context){
		super(context);
		appContext = context.getApplicationContext();
	}
	
	public Cursor getArticlesInFolder(String folderId){
		return getDatabase().query("articles", COLUMNS, "folder_id=?", new String[]{folderId},  null, null, null);
	}
	
	/**
	 * INSERT OR REPLACE makes an article whose id is already stored overwrite that row, and every
	 * row gets the same folderName. A missing key in any article throws JSONException: the rows
	 * already executed are rolled back and no notification is sent.
	 */
	public void saveArticles(String folderName, JSONArray articles){
		SQLiteStatement stmt = getDatabase().compileStatement(
				"INSERT OR REPLACE INTO articles(_id,folder_id,folder_name,title,description) VALUES (?,?,?,?,?);");
		try {
			getDatabase().beginTransaction();
			JSONObject article;
			for(int i=0; i< articles.length(); i++){
				article = articles.getJSONObject(i);
				stmt.clearBindings();
				stmt.bindString(1, article.getString("id"));
				stmt.bindString(2, article.getString("folder_id"));
				stmt.bindString(3, folderName);
				stmt.bindString(4, article.getString("title"));
				stmt.bindString(5, article.getString("description"));
				stmt.execute();
			}
			getDatabase().setTransactionSuccessful();
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
			return;
		} finally {
			// Whatever was thrown, the transaction is ended here; unless marked successful it is
			// rolled back.
			getDatabase().endTransaction();
			stmt.close();
		}
		// Reached only when the loop finished and the transaction committed.
		appContext.getContentResolver().notifyChange(CONTENT_URI, null);
	}

	public Cursor getArticleById(String articleId){
		return getDatabase().query("articles", COLUMNS, "_id=?", new String[]{articleId},  null, null, null);
	}
	
	/**
	 * Unlike saveArticles, this sends no change notification.
	 */
	public void deleteAll(){
		getDatabase().delete("articles", null, null);
	}

	public Cursor getAllArticles() {
		return getDatabase().query("articles", COLUMNS, null, null,  null, null, null);
	}
	
	public Cursor getFolders() {
		// DISTINCT applies to the (folder_id, folder_name) pair, so one folder_id saved under two
		// names appears twice. The alias gives the result an _id column like the other cursors.
		return getDatabase().rawQuery("SELECT DISTINCT folder_id AS _id, folder_name from articles", null);
	}
}
