package com.miralio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miralio.models.NoteModel;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Keeps the notes of each note screen as one Gson list in the "NotePreferences" file, under the
 * key "notes_<screenId>".
 */
public class NoteUtil {

    private static final String PREFERENCES = "NotePreferences";

    private static String key(int screenId) {
        return "notes_" + screenId;
    }

    public static void updateDb(ArrayList<NoteModel> listData, Context context, int screenId) {
        Type type = new TypeToken<ArrayList<NoteModel>>() {}.getType();
        String serializedData = new Gson().toJson(listData, type);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putString(key(screenId), serializedData).apply();
    }

    /**
     * The screen's notes, or null when none were ever stored.
     */
    public static ArrayList<NoteModel> getDb(Context context, int screenId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String serializedData = preferences.getString(key(screenId), null);
        if (serializedData == null) {
            return null;
        }
        Type type = new TypeToken<ArrayList<NoteModel>>() {}.getType();
        return new Gson().fromJson(serializedData, type);
    }

    /**
     * Removes the stored note with the same id as noteModel.
     */
    public static void removeFromList(Context context, NoteModel noteModel, int screenId) {
        ArrayList<NoteModel> list = getDb(context, screenId);
        if (list == null) {
            list = new ArrayList<NoteModel>();
        }
        list.remove(noteModel);
        updateDb(list, context, screenId);
    }
}
