/*
 * Stores and reads the app's local session data through the shared BookshelfDatabase: the app and
 * device tokens, one client settings row, timestamps for each API request, and member rows.
 * Writers build ContentValues and call insert, update or delete. Readers query a cursor, copy the
 * first or last matching row, and close the database in a finally block. Login state lives in
 * member_login_status, where 1 marks the logged-in member and 2 marks a logged-out one. Guests are
 * members with member_type 2, and the login and logout methods leave them untouched.
 * getLastLoginMember falls back to a guest when no other member is logged in.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.tool.BookshelfDatabase;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.worker.PrefsWorker;

import java.sql.SQLException;

public final class UserTokenDAO {
	/**
	 * It is volatile so that a thread which sees a non-null instance also sees a fully constructed
	 * object under double-checked locking.
	 */
	private static volatile UserTokenDAO instance = null;
	private UserTokenDAO(){
		
	}
	public static UserTokenDAO getInstance(){
		if(instance == null){
			// The lock is the BookStoreAndSetDAO class object. The second null check inside it
			// stops two threads that both passed the first check from each creating an instance.
			synchronized (BookStoreAndSetDAO.class) {
				if(instance == null){
					instance = new UserTokenDAO();
				}
			}
		}
		return instance;
	}

	public void putAppToken(String appToken, long appCreateTime) throws SQLException {
		ContentValues values = new ContentValues();
		values.put("app_token", appToken);
		values.put("app_create_time", appCreateTime);
		values.put("send_check", 2);
		// Every existing row is deleted before the insert, so after this call the table holds only
		// the token just written, as far as these methods go.
		BookshelfDatabase.getInstance().delete("app", "1 = 1", null);
		BookshelfDatabase.getInstance().insert("app", "app_token", values);
	}

	public void putDeviceToken(String deviceToken, long deviceCreateTime) throws SQLException {
		ContentValues values = new ContentValues();
		values.put("device_token", deviceToken);
		values.put("device_create_time", deviceCreateTime);
		values.put("send_check", 2);
		// It follows the same delete-then-insert pattern as putAppToken, so getDeviceToken returns
		// the newest device token.
		BookshelfDatabase.getInstance().delete("device", "1 = 1", null);
		BookshelfDatabase.getInstance().insert("device", "device_token", values);
	}

	/**
	 * 	获取App Token
	 * @return App Token
	 */
	public String getAppToken() throws SQLException{
		String appToken = null;
		// Only the first row is read. The result is null when the cursor is null or the table is
		// empty. Any read error is rethrown as SQLException after the finally block closes the
		// database.
		Cursor c = BookshelfDatabase.getInstance().query("app",
                new String[]{"app_token"}, null,null, null, null, null);

		try {
			if(c != null){
				if(c.moveToNext()){
					appToken = c.getString(c.getColumnIndex("app_token"));
				}
				c.close();
			}
		} catch (Exception e) {
			throw new SQLException("fail to get app token", e);
		} finally {
			BookshelfDatabase.getInstance().closeDatabase();
		}
		return appToken;
	}

    /**
     * @return device token 返回null则为没有
     */
	public String getDeviceToken() throws SQLException{
		String deviceToken = null;
		// It returns null when no device row exists, which matches the existing comment on the
		// return value. Errors are wrapped in the same way as in getAppToken.
		Cursor c = BookshelfDatabase.getInstance().query("device", new String[]{"device_token"}, null,null, null, null, null);
		
		try {
			if(c != null){
				if(c.moveToNext()){
					deviceToken = c.getString(c.getColumnIndex("device_token"));
				}
				c.close();
			}
		} catch (Exception e) {
			throw new SQLException("fail to get device token", e);
		} finally{
			BookshelfDatabase.getInstance().closeDatabase();
		}
		return deviceToken;
	}

	/**
	 * 	保存客户端配置表的内容
	 * @param c_id_identifier APP_ID标识符
	 * @param appType App的类型
	 * @param c_id APP_ID
	 * @param c_name 公司标识符
	 */
	public void putClientSetting(int appType, String c_id_identifier, int c_id, String c_name, String coinName, String speedUrl, String shareUrl) throws SQLException{
		ContentValues values = new ContentValues();
		values.put("app_type", appType);
		values.put("app_identifier", c_id_identifier);
		values.put("company_id",c_id);
		values.put("company_identifier",c_name);
		values.put("coin_name", coinName);
		values.put("share_url", shareUrl);
		values.put("speed_url", speedUrl);

		// The table is cleared first so that the single row read by getClientSettingAndSetAppInfo
		// is the latest one. The app_type value stored here is not read back by that method.
		BookshelfDatabase.getInstance().delete("client_setting", "1 = 1", null);
		BookshelfDatabase.getInstance().insert("client_setting", "app_type", values);
	}

	/**
	 * 得到客户端配置表的信息 并且取到AppType赋值
	 */
	public void getClientSettingAndSetAppInfo() throws SQLException{
		// The application fields are updated only when a row exists. With an empty table,
		// MyApplication keeps its current values, and app type and scan state are not set either.
		Cursor c = BookshelfDatabase.getInstance().query("client_setting", null, null,null, null, null, null);
		try {
			if(c != null){
				if(c.moveToNext()){
					String appIdentifier = c.getString(c.getColumnIndex("app_identifier"));
					int companyId = c.getInt(c.getColumnIndex("company_id"));
					String companyIdentifier = c.getString(c.getColumnIndex("company_identifier"));
					String coinName = c.getString(c.getColumnIndex("coin_name"));
					String speedUrl = c.getString(c.getColumnIndex("speed_url"));
					String shareUrl = c.getString(c.getColumnIndex("share_url"));

					//从本地得到公司名etc.设置到applicaiton
					MyApplication.instance.setRestOfAppInfoFields(companyId,companyIdentifier,appIdentifier,coinName,speedUrl,shareUrl);
					//从本地得到App类型etc.设置到applicaiton
					int appType = PrefsWorker.getAppType();
					MyApplication.instance.setAppType(appType);

					int scanState = PrefsWorker.getScanShowState();
					MyApplication.instance.setScanShowState(scanState);
				}
				c.close();
			}
		} catch (Exception e) {
			throw new SQLException("fail to get client setting", e);
		} finally {
			BookshelfDatabase.getInstance().closeDatabase();
		}
	}

    /**
     *	获取最近一次Api请求时间
     * @param apiId 请求标识
     * @return 时间戳
     */
	public long getApiTime(int apiId){
		long lastApiTime = 0L;
		// Every matching row is visited and the last one wins. For example, rows with local_time
		// 100 then 200 return 200. The result is 0 when no row matches, and errors are only
		// logged, so this method never throws.
		Cursor c =  BookshelfDatabase.getInstance().query("api_request", null, "api_id = " + apiId, null, null, null, null);
		try {
			if(c != null){
				while (c.moveToNext()) {
					lastApiTime = c.getLong(c.getColumnIndex("local_time"));
				}
				c.close();
			}
		} catch (Exception e) {
			LogTool.error(e);
		} finally{
			BookshelfDatabase.getInstance().closeDatabase();
		}
		return lastApiTime;
	}

    /**
     *	更新接口请求时间戳
     * @param apiId 请求标识
     */
	public void updateApiTime(int apiId) throws SQLException{
		ContentValues values = new ContentValues();
		values.put("local_time", System.currentTimeMillis());
		// This is an update only. If no row exists yet for apiId, nothing is written and
		// getApiTime keeps returning 0.
		BookshelfDatabase.getInstance().update("api_request", values, "api_id = " + apiId, null);
	}

    /**
     * 获取上次登陆的用户，如果不存在，则获取游客
     */
	public Member getLastLoginMember() throws SQLException{
		// It returns null only when there is neither a logged-in non-guest member nor a guest row.
		Member member = getLastMember();
		if(member == null){
			member = getGuestMember();
		}
		return member;
	}

    /**
     * 获取上一个登陆的用户
     */
	private Member getLastMember() throws SQLException{
		Member member = null;
		// The filter skips guests and logged-out members. If several rows match, the first one
		// returned by the cursor is used.
		Cursor c = BookshelfDatabase.getInstance().query("member", null, "member_type <> 2 and member_login_status = 1", null, null, null, null);
		try {
			if(c != null){
				if(c.moveToNext()){
					member = constructMember(c);
				}
				c.close();
			}
		} catch (Exception e) {
			throw new SQLException("fail to get last member", e);
		}finally{
			BookshelfDatabase.getInstance().closeDatabase();
		}
		return member;
	}

    /**
     * 获取游客用户
     */
	public Member getGuestMember() throws SQLException{
		Member member = null;
		Cursor c = BookshelfDatabase.getInstance().query("member", null, "member_type = 2", null, null, null, null);
		try {
			if(c != null){
				// It loops to the end, so when several guest rows exist the last one is returned.
				while (c.moveToNext()) {
					member = constructMember(c);
				}
				c.close();
			}
		} catch (Exception e) {
			throw new SQLException("fail to get guest member", e);
		} finally {
			BookshelfDatabase.getInstance().closeDatabase();
		}
		return member;
	}

    /**
     * 构造用户对象
     */
	private Member constructMember(Cursor c) {
		// The columns are read in the order of the Member constructor's parameters, so adding or
		// reordering fields must change both places together.
		Member member = new Member(
				c.getInt(c.getColumnIndex("member_id")),
				c.getInt(c.getColumnIndex("member_type")),
				c.getInt(c.getColumnIndex("member_gender")),
				c.getLong(c.getColumnIndex("member_birthday")),
				c.getDouble(c.getColumnIndex("member_yue")),
				c.getString(c.getColumnIndex("member_identifier")),
				c.getString(c.getColumnIndex("member_login_token")),
				c.getString(c.getColumnIndex("member_nickname")),
				c.getString(c.getColumnIndex("member_account")),
				c.getString(c.getColumnIndex("member_mobile")),
				c.getString(c.getColumnIndex("member_mail")),
				c.getString(c.getColumnIndex("member_logo_url")),
				c.getInt(c.getColumnIndex("member_province")),
				c.getInt(c.getColumnIndex("member_login_status")),
				c.getLong(c.getColumnIndex("member_login_time")));
		return member;
	}

    /**
     * 保存游客用户
     */
	public void insertGuest(Member guestUser) throws SQLException {
		// Every field is copied as given, including loginStatus. This is a plain insert, so
		// calling it again adds another guest row rather than replacing the first.
		ContentValues values = new ContentValues();

		values.put("member_id", guestUser.id);
		values.put("member_type", guestUser.type);
		values.put("member_gender", guestUser.gender);
		values.put("member_birthday", guestUser.birthday);
		values.put("member_yue", guestUser.yue);
		values.put("member_identifier", guestUser.identifier);
		values.put("member_login_token", guestUser.loginToken);
		values.put("member_nickname", guestUser.nickname);
		values.put("member_account", guestUser.account);
		values.put("member_mobile", guestUser.mobile);
		values.put("member_mail", guestUser.mail);
		values.put("member_logo_url", guestUser.logoUrl);
		values.put("member_province", guestUser.province);
		values.put("member_login_status", guestUser.loginStatus);
		values.put("member_login_time", guestUser.loginTime);

		BookshelfDatabase.getInstance().insert("member", "member_id", values);
	}

    /**
     * 新用户登录,将其他用户置为未登录
     */
	public void updateMemberLogin(Member m) throws SQLException {
		// Other non-guest members are logged out before this member is written. That leaves at
		// most one non-guest member with status 1. For example, with m.id 5 and rows 3 and 5 both
		// logged in, row 3 becomes 2 and row 5 is rewritten with status 1.
		updateOtherMemberLogout(m);
		
		Cursor c = BookshelfDatabase.getInstance().query("member", new String[]{"member_id"},"member_id = " + m.id, null, null, null, null);
		
		try {
			int count = 0;
			if(c != null){
				// The count only decides between insert and update. Zero means the member is new.
				count = c.getCount();
				c.close();
			}
			
			ContentValues values = getLoginMemberValues(m);
			if(count == 0){
                BookshelfDatabase.getInstance().insert("member", "member_id", values);
            }else{
                BookshelfDatabase.getInstance().update("member", values, "member_id = " + m.id, null);
            }
		} catch (Exception e) {
			throw new SQLException("fail to put member", e);
		} finally{
			BookshelfDatabase.getInstance().closeDatabase();
		}
	}

    /**
     * 除当前用户和游客外，其余用户登出
     */
	private void updateOtherMemberLogout(Member m) throws SQLException{
		ContentValues v = new ContentValues();
		v.put("member_login_status", 2);
		// Rows for the current member and all guests are excluded, so a guest row's status is
		// never changed here.
		BookshelfDatabase.getInstance().update("member", v, "member_id <> " + m.id + " and member_type <> 2", null);
	}

    /**
     * 登录用户
     */
	private ContentValues getLoginMemberValues(Member m) {
		ContentValues values = new ContentValues();

		values.put("member_id", m.id);
		values.put("member_type", m.type);
		values.put("member_gender", m.gender);
		values.put("member_birthday", m.birthday);
		values.put("member_yue", m.yue);
		values.put("member_identifier", m.identifier);
		values.put("member_login_token", m.loginToken);
		values.put("member_nickname", m.nickname);
		values.put("member_account", m.account);
		values.put("member_mobile", m.mobile);
		values.put("member_mail", m.mail);
		values.put("member_logo_url", m.logoUrl);
		values.put("member_province", m.province);
		// The status is forced to 1 whatever m.loginStatus holds, so the saved member is always
		// the logged-in one that getLastMember finds.
		values.put("member_login_status", 1);
		values.put("member_login_time", m.loginTime);
		return values;
	}

	/**
	 * It writes only the editable profile fields. Type, account, token, login status and login
	 * time are left as they are.
	 */
	public void updateMemberWhenSaveInfo(Member m) throws SQLException{
		ContentValues values = new ContentValues();
		values.put("member_nickname", m.nickname);
		values.put("member_province", m.province);
		values.put("member_birthday", m.birthday);
		values.put("member_gender", m.gender);
		values.put("member_logo_url", m.logoUrl);
		
		// If no row has this id, the update changes nothing and no error is raised.
		BookshelfDatabase.getInstance().update("member", values, "member_id = " + m.id, null);
	}

	/**
	 * Besides the profile fields, it refreshes contact data, the identifier, the login token and
	 * yue. Type, account, login status and login time are not changed.
	 */
	public void updateMemberWhenGetUserInfo(Member m) throws SQLException{
		ContentValues values = new ContentValues();
		values.put("member_nickname", m.nickname);
		values.put("member_province", m.province);
		values.put("member_birthday", m.birthday);
		values.put("member_gender", m.gender);
		values.put("member_logo_url", m.logoUrl);
		values.put("member_mobile", m.mobile);
		values.put("member_mail", m.mail);
		values.put("member_identifier", m.identifier);
		values.put("member_login_token", m.loginToken);
		values.put("member_yue", m.yue);
		BookshelfDatabase.getInstance().update("member", values, "member_id = " + m.id, null);
	}

	public void logout() throws SQLException{
		ContentValues v = new ContentValues();
		v.put("member_login_status", 2);
		// Every non-guest member becomes status 2, so the next getLastLoginMember returns the
		// guest row.
		BookshelfDatabase.getInstance().update("member", v, "member_type <> 2", null);
	}
}
