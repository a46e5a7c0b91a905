/*
 * Serializable message record whose identity is its id alone: equals and hashCode look only at id,
 * while compareTo orders by time. Two messages with the same time therefore compare as 0 yet are
 * unequal.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Message implements Serializable, Comparable {
	public int id;
	public String content;
	public String title;
	public long time;
	public int msgType;
	public String msgContent;
	public String msgAccessory;
	public int payed;
	public Goods goods;
	public int readStatus;
	public int memberId;
	public int memberType;

	public Message(int id, String content, String title, long time, int msgType, String msgContent, String msgAccessory, int payed, Goods goods, int readStatus, int memberId, int memberType) {
		this.id = id;
		this.content = content;
		this.title = title;
		this.time = time;
		this.msgType = msgType;
		this.msgContent = msgContent;
		this.msgAccessory = msgAccessory;
		this.payed = payed;
		this.goods = goods;
		this.readStatus = readStatus;
		this.memberId = memberId;
		this.memberType = memberType;
	}

	/**
	 * hashCode is derived from id as well, so equal messages land in the same bucket of a HashMap
	 * or HashSet.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Message message = (Message) o;

        // Every other field is ignored: a copy with the same id but a new readStatus still counts
        // as equal, so HashSet.add will not replace the stored one without a remove first.
        return id == message.id;

    }

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public int compareTo(Object another) {
		// Orders ascending by time.
		return Long.compare(this.time, ((Message) another).time);
	}

}
