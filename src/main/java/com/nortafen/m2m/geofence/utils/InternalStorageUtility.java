/*
 * Converts objects to and from Java serialization bytes, either in memory or in named private
 * files in the app's internal storage. Every failure is logged and becomes a null result or a
 * skipped write, so callers test for null instead of catching exceptions. The file methods lock
 * the class, so reads and writes made through them never interleave.
 */
package com.nortafen.m2m.geofence.utils;

import android.content.Context;

import com.nortafen.m2m.internal.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serializable objects in the app's internal files, one file per name.
 */
public class InternalStorageUtility {
    private static final String TAG = "inmarket." + InternalStorageUtility.class.getSimpleName();

    public static byte[] serializeObject(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffered bytes into the array before toByteArray
            // copies it.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Unable to serialize " + object, e);
            return null;
        }
    }

    /**
     * Null when the bytes do not hold a readable object.
     */
    public static Object deserializeObject(byte[] data) {
        try {
            // Null or truncated data, or a class that cannot be loaded, throws here and ends in
            // the null return below.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to deserialize an object", e);
            return null;
        }
    }

    public static synchronized void writeSynchronous(Context context, Object object, String name) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(
                    context.getApplicationContext().openFileOutput(name, Context.MODE_PRIVATE));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to write " + name, e);
        }
    }

    /**
     * Null when nothing was written under the name yet, or it cannot be read.
     */
    public static synchronized Object readSynchronous(Context context, String name) {
        try {
            ObjectInputStream in = new ObjectInputStream(context.getApplicationContext().openFileInput(name));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Unable to read " + name, e);
            return null;
        }
    }
}
