package com.telverel.wifidocutil;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

/**
 * A Vector that can go into a Bundle. Across a parcel its elements travel by Parcel.writeValue,
 * so they must be of a kind a Parcel can hold.
 */
public class Cus_Vector<E> extends Vector<E> implements Parcelable {

	public Cus_Vector() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this);
	}

	public static final Parcelable.Creator<Cus_Vector> CREATOR = new Parcelable.Creator<Cus_Vector>() {
		public Cus_Vector createFromParcel(Parcel in) {
			Cus_Vector vector = new Cus_Vector();
			in.readList(vector, Cus_Vector.class.getClassLoader());
			return vector;
		}

		public Cus_Vector[] newArray(int size) {
			return new Cus_Vector[size];
		}
	};
}
