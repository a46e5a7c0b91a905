/*
 * Serializable record built by one constructor call, whose equals and hashCode work on its content
 * rather than on its id.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * 服务中心信息
 */
public class ServiceModel implements Serializable {
	 public  int id;//当前服务ID
	 public  int memberId;// 会员id
	 public String title;// 标题
	 public long date;// 时间
	 public String content;// 内容
	 public String url;// 图片地址
	 public int readType;// 是否阅读过 0未读 1 已读
	 public int type;// 0简单信息 1有图片信息

	 

	/**
	 * Stores every argument as given; no check is made that readType or type stays within its
	 * coded values.
	 */
	public ServiceModel(int id, int memberId, String title, long date, String content,
                        String url, int readType, int type) {
		super();
		this.id = id;
		this.memberId = memberId;
		this.title = title;
		this.date = date;
		this.content = content;
		this.url = url;
		this.readType = readType;
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }
		if (o == null || getClass() != o.getClass()) {
            return false;
        }

		ServiceModel that = (ServiceModel) o;

		// id and type are never compared, so two entries with different ids but the same memberId,
		// title, date, content, url and readType are equal and collapse into one in a HashSet.
		if (memberId != that.memberId || date != that.date || readType != that.readType) {
            return false;
        }
		if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
		if (content != null ? !content.equals(that.content) : that.content != null) {
            return false;
        }
		return url != null ? url.equals(that.url) : that.url == null;

	}

	@Override
	public int hashCode() {
		// Starts from memberId rather than id and mixes the same six fields that equals compares;
		// date is folded from 64 to 32 bits by XOR of its halves.
		int result = memberId;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (int) (date ^ (date >>> 32));
		result = 31 * result + (content != null ? content.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + readType;
		return result;
	}
}
