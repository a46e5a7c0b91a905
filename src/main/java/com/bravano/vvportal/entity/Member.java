/*
 * Serializable member profile carried as public fields, filled in one go by the constructor.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * 会员信息
 */
public class Member implements Serializable {

	 public int id; // 主键	
	 public int type;// 会员类型，备用，和公司类型一致
	 public int gender;// 性别:0未知1男2女
	 public long birthday;// 生日值
	 public double yue;// 余额
	 public String identifier;//标示符
	 public String loginToken;// 登录令牌
	 public String nickname;// 昵称
	 public String account;// 帐号
	 public String mobile;// 手机号
	 public String mail;// 邮箱
	 public String  logoUrl;// 头像url
	 public int  province;// 所在省
	 public int loginStatus;// 0未登录，1已登录
	 public long loginTime;// 本地记录,登录时间
	 
	/**
	 * Takes all fifteen fields in declaration order and assigns each unchanged; no check is made
	 * on gender, loginStatus or the other coded values.
	 */
	public Member(int id, int type, int gender, long birthday, double yue,
			String identifier, String loginToken, String nickname,
			String account, String mobile, String mail, String logoUrl,
			int province, int loginStatus, long loginTime) {
		super();
		this.id = id;
		this.type = type;
		this.gender = gender;
		this.birthday = birthday;
		this.yue = yue;
		this.identifier = identifier;
		this.loginToken = loginToken;
		this.nickname = nickname;
		this.account = account;
		this.mobile = mobile;
		this.mail = mail;
		this.logoUrl = logoUrl;
		this.province = province;
		this.loginStatus = loginStatus;
		this.loginTime = loginTime;
	}
	@Override
	public String toString() {
		// Leaves out yue, identifier, loginToken, logoUrl and province, so the printed form shows
		// only the ten remaining fields; a field must be added here to appear in this text.
		return "Member{" +
				"id=" + id +
				", type=" + type +
				", gender=" + gender +
				", birthday=" + birthday +
				", nickname='" + nickname + '\'' +
				", account='" + account + '\'' +
				", mobile='" + mobile + '\'' +
				", mail='" + mail + '\'' +
				", loginStatus=" + loginStatus +
				", loginTime=" + loginTime +
				'}';
	}
}
