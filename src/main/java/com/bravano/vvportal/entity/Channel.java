/*
 * Holds one channel entry as public fields that callers read and write directly, together with the
 * series it lists. equals and hashCode agree on the same ten fields and both leave out
 * pageLineCount and seriesChannelCovers, so two channels that differ only there count as equal.
 * compareTo casts its argument to Channel and sorts by order alone.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Channel implements Serializable, Comparable{
	public int id;
	public int type;
    public int pageLineCount;
	public String name;

	/* 1：原样式、无改版前新增目录
     * 2：分层目录*/
	public int showType;

	public int order;
	public int showInClient;
	public String identifier;
	public String seriesIdStr;

	/* 1：新页，右
     * 2：原页，右
     * 3：原页，下*/
	public int location;
	public ArrayList<Series> seriesList;
    public ArrayList<String> seriesChannelCovers;

	/**
	 * Stores each argument as given; the two lists are kept by reference, so later changes the
	 * caller makes to them show up in this channel.
	 */
	public Channel(int id, int type, int pageLineCount, String name,
                   int showType, int order, int showInClient, String identifier,
				   String seriesIdStr, int location, ArrayList<Series> seriesList,ArrayList<String> seriesChannelCovers) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.showType = showType;
		this.order = order;
		this.showInClient = showInClient;
		this.identifier = identifier;
		this.seriesIdStr = seriesIdStr;
		this.location = location;
		this.seriesList = seriesList;
        this.seriesChannelCovers = seriesChannelCovers;
        this.pageLineCount = pageLineCount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }
		if (o == null || getClass() != o.getClass()) {
            return false;
        }

		Channel channel = (Channel) o;

		if (id != channel.id || type != channel.type || showType != channel.showType || order != channel.order || showInClient != channel.showInClient || location != channel.location) {
            return false;
        }
		if (name != null ? !name.equals(channel.name) : channel.name != null) {
            return false;
        }
		if (identifier != null ? !identifier.equals(channel.identifier) : channel.identifier != null) {
            return false;
        }
		if (seriesIdStr != null ? !seriesIdStr.equals(channel.seriesIdStr) : channel.seriesIdStr != null) {
            return false;
        }
		// ArrayList.equals compares element by element in order, so this relies on Series.equals
		// for each entry.
		return seriesList != null ? seriesList.equals(channel.seriesList) : channel.seriesList == null;

	}

	@Override
	public int hashCode() {
		// Mixes exactly the fields that equals compares, so equal channels hash alike.
		int result = id;
		result = 31 * result + type;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + showType;
		result = 31 * result + order;
		result = 31 * result + showInClient;
		result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
		result = 31 * result + (seriesIdStr != null ? seriesIdStr.hashCode() : 0);
		result = 31 * result + location;
		result = 31 * result + (seriesList != null ? seriesList.hashCode() : 0);
		return result;
	}

	// 按 order 降序排列
	@Override
	public int compareTo(Object another) {
		Channel another1 = (Channel) another;
		// Negating the difference puts the larger order first: order 5 against 3 gives -(5 - 3) =
		// -2, so the 5 sorts ahead.
		return -(this.order - another1.order);
	}
}
