/*
 * Keeps a set of server and map settings in one shared object: server, company id, user, password,
 * map type and name, and a use flag. Web-page script reaches it through the JavascriptInterface
 * methods. Script calls the setters and then save to persist them. read reloads every stored field
 * from the SharedPreferences given to setPreferences, which must be set first because pref starts
 * as null. map_list lives only in memory, since neither read nor save touches it.
 */
package jp.valvavel.ninow2.Data.Config;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import jp.valvavel.ninow2.Common.Constants;

public class ZnetInfo {
	/* Singleton */
	public static ZnetInfo instance = new ZnetInfo();

	/* サーバー(URL) */
	private String server_name = "";

	private String cid = "";
	private String uid = "";
	private String password = "";
	private String map_type_name = "";
	private int map_type = 0;
	/* 地図を使用するか */
	private int is_use = 0;
		
	/**
	 * Never persisted: it stays null until setMapList is called and is not restored by read.
	 */
	private String map_list;

	/* 設定保存用 */
	private SharedPreferences pref = null;

	/* singleton interface. */
	public static ZnetInfo getInstance() {
		return instance;
	}

	/* singleton constructor */
	private ZnetInfo()
	{
		/* do nothing */
	}

	@JavascriptInterface
	public int read()
	{
		// Only server_name has a non-empty fallback, Constants.ZNET_SERVER_URL. The other strings
		// fall back to "" and the ints to 0.
		server_name = pref.getString("server_name", Constants.ZNET_SERVER_URL);
		// Field names differ from their keys (cid is stored as company_id, uid as user_name), so
		// read and save must keep using the same key strings or stored values stop loading.
		cid = pref.getString("company_id", "");
		uid = pref.getString("user_name", "");
		password = pref.getString("password", "");
		map_type_name = pref.getString("map_type_name", "");
		map_type = pref.getInt("map_type", 0);
		is_use = pref.getInt("is_znet_use", 0);
		return 0;
	}

	@JavascriptInterface
	public int save()
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("server_name", server_name);
		editor.putString("company_id", cid);
		editor.putString("user_name", uid);
		editor.putString("password", password);
		editor.putString("map_type_name", map_type_name);
		editor.putInt("map_type", map_type);
		editor.putInt("is_znet_use", is_use);
		// commit applies all seven keys as one batch and writes synchronously before save returns
		// 0.
		editor.commit();
		return 0;
	}

	@JavascriptInterface
	public String getServerName() {
		return server_name;
	}

	@JavascriptInterface
	public void setServerName(String server_name) {
		this.server_name = server_name;
	}

	@JavascriptInterface
	public String getCid() {
		return cid;
	}

	@JavascriptInterface
	public void setCid(String cid) {
		this.cid = cid;
	}

	@JavascriptInterface
	public String getUid() {
		return uid;
	}

	@JavascriptInterface
	public void setUid(String uid) {
		this.uid = uid;
	}

	@JavascriptInterface
	public String getPassword() {
		return password;
	}

	@JavascriptInterface
	public void setPassword(String password) {
		this.password = password;
	}

	@JavascriptInterface
	public String getMapTypeName() {
		return map_type_name;
	}

	@JavascriptInterface
	public void setMapTypeName(String type_name) {
		this.map_type_name = type_name;
	}

	@JavascriptInterface
	public int getMapType() {
		return map_type;
	}

	@JavascriptInterface
	public void setMapType(int type) {
		this.map_type = type;
	}

	@JavascriptInterface
	public int getIsUse() {
		return is_use;
	}

	@JavascriptInterface
	public void setIsUse(int is_use) {
		this.is_use = is_use;
	}
		
	@JavascriptInterface
	public String getMapList() {
		return map_list;
	}
		
	@JavascriptInterface
	public void setMapList(String map_list) {
		this.map_list = map_list;
	}
	
	public SharedPreferences getPreferences()
	{
		return pref;
	}
	
	public void setPreferences(SharedPreferences v)
	{
		pref = v;
	}
}
