/*
 * Keeps the object in a static map under its key. Only the key goes into the parcel, and the
 * rebuilt Sharable looks the object up again in the same process.
 */
package com.altavel.adsdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/** Carries an object through an intent: the object stays in this process, the parcel holds its key. */
public class Sharable<T> implements Parcelable {

    /**
     * Shared by all instances and guarded by its own lock; a second put with the same key replaces
     * the first object.
     */
    private static final HashMap<String, Object> OBJECTS = new HashMap<>();
    private final String key;

    public Sharable(T obj, String key) {
        this.key = key;
        synchronized (OBJECTS) {
            OBJECTS.put(key, obj);
        }
    }

    private Sharable(String key) {
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    public T obj() {
        synchronized (OBJECTS) {
            // Null when the key is unknown, as in a new process whose map starts empty.
            return (T) OBJECTS.get(key);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
    }

    public static final Creator<Sharable> CREATOR = new Creator<Sharable>() {
        @Override
        public Sharable createFromParcel(Parcel in) {
            return new Sharable(in.readString());
        }

        @Override
        public Sharable[] newArray(int size) {
            return new Sharable[size];
        }
    };
}
