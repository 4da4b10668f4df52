/*
 * Turns a Serializable into one line of Base64 text holding its Java serialization, and turns such
 * text back into the object; fromString returns a plain Object that the caller casts.
 */
package br.com.renrabex.taxifonecliente.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable into text that fits in the shared preferences (Base64 of its Java
 * serialization) and back.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toString(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(object);
        } finally {
            // Closing the stream before the buffer is read flushes its block data, so toByteArray
            // holds the whole object.
            out.close();
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object fromString(String text) throws IOException, ClassNotFoundException {
        // NO_WRAP is used on both sides, so the text has no line breaks; text not made by toString
        // makes the decoding or readObject throw.
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
