/*
 * Serializable wrapper around a Series plus the coll and intro values, with equality defined by
 * those three.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class SeriesDetail implements Serializable {

	public int serverStatus;
	public Series series;
	public int coll;
	public String intro;

	/**
	 * Argument order differs from field order: serverStatus comes last here.
	 */
	public SeriesDetail(Series series, int coll, String intro, int serverStatus) {
		this.serverStatus = serverStatus;
		this.series = series;
		this.coll = coll;
		this.intro = intro;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }
		if (o == null || getClass() != o.getClass()) {
            return false;
        }
		SeriesDetail that = (SeriesDetail) o;
		// serverStatus is not compared, so two details that differ only in it are equal; hashCode
		// leaves it out too.
		if (coll != that.coll) {
            return false;
        }
		if (series != null ? !series.equals(that.series) : that.series != null) {
            return false;
        }
		return intro != null ? intro.equals(that.intro) : that.intro == null;

	}

	@Override
	public int hashCode() {
		int result = series != null ? series.hashCode() : 0;
		result = 31 * result + coll;
		result = 31 * result + (intro != null ? intro.hashCode() : 0);
		return result;
	}
}
