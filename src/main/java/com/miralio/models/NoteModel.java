/*
 * Holds a note's title, text, date and image paths, with its identity taken from its id.
 */
package com.miralio.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A note of a note screen. Notes are told apart by their id (creation time in milliseconds).
 */
public class NoteModel implements Serializable {

    private long id;
    private String title;
    private String text;
    private long date;
    private ArrayList<String> imagePaths = new ArrayList<String>();

    public NoteModel() {
        // Two notes made in the same millisecond get the same id and so count as equal.
        this.id = System.currentTimeMillis();
        // The date starts as the creation time; setDate changes only the date, never the id.
        this.date = id;
    }

    public NoteModel(String title, String text) {
        this();
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so a note whose title or text was edited still equals its older
        // copy.
        return o instanceof NoteModel && ((NoteModel) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits: a high half of 1 and a low half of 2 give 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }
}
