package com.dradania.file;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An ArrayList that can go into a Bundle. Across a parcel its elements travel by
 * Parcel.writeValue, so they must be of a kind a Parcel can hold.
 */
public class Cus_ArrayList<E> extends ArrayList<E> implements Parcelable {

	public Cus_ArrayList() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this);
	}

	public static final Parcelable.Creator<Cus_ArrayList> CREATOR = new Parcelable.Creator<Cus_ArrayList>() {
		public Cus_ArrayList createFromParcel(Parcel in) {
			Cus_ArrayList list = new Cus_ArrayList();
			in.readList(list, Cus_ArrayList.class.getClassLoader());
			return list;
		}

		public Cus_ArrayList[] newArray(int size) {
			return new Cus_ArrayList[size];
		}
	};
}
