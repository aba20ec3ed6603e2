/*
 * Edits a note for one screen. onCreate fills the title and text fields from the note being
 * edited, if any, and shows its images for viewing only. The save button calls saveNote, which
 * reads the screen's notes through NoteUtil, adds the note or replaces it, and writes the whole
 * list back before closing.
 */
package com.miralio.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miralio.models.NoteModel;
import com.miralio.preview.R;
import com.miralio.util.NoteUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes a new note, or changes the one given by the "NoteModel" extra (at "NoteModelPosition",
 * with the image paths of "NoteModelImages"), and stores it with the notes of the "screenId"
 * screen. aveNoteView reloads the notes when it comes back.
 */
public class AveAddNoteActivity extends AveActivity {

    /**
     * 0 when the extra is missing; this id picks the list that NoteUtil reads and writes.
     */
    private int screenId;
    private NoteModel noteModel;
    /**
     * -1 when no position is given. It is read only when a note is being edited, as the index of
     * the note it replaces in the screen's list.
     */
    private int notePosition;
    private EditText titleText;
    private EditText noteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_note);
        screenId = getIntent().getIntExtra("screenId", 0);
        noteModel = (NoteModel) getIntent().getSerializableExtra("NoteModel");
        notePosition = getIntent().getIntExtra("NoteModelPosition", -1);
        ArrayList<String> noteImages = getIntent().getStringArrayListExtra("NoteModelImages");

        setToolbarTitle(getResources().getString(noteModel == null ? R.string.note_new : R.string.note_edit));

        titleText = (EditText) findViewById(R.id.add_note_title);
        noteText = (EditText) findViewById(R.id.add_note_text);
        if (noteModel != null) {
            titleText.setText(noteModel.getTitle());
            noteText.setText(noteModel.getText());
        }
        if (noteImages != null) {
            LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.add_note_images);
            imagesLayout.setVisibility(View.VISIBLE);
            // Each path is a local file that Picasso loads into its view; the 8dp top padding
            // spaces the images apart. The images are only shown, and saveNote does not change
            // them.
            for (String path : noteImages) {
                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                imageView.setPadding(0, dipToPixels(8), 0, 0);
                imagesLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Picasso.with(this).load(new File(path)).into(imageView);
            }
        }

        Button saveButton = (Button) findViewById(R.id.add_note_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNote();
            }
        });
    }

    /**
     * Stores the note, new or changed at its position, and closes the editor.
     */
    private void saveNote() {
        // Both fields are trimmed, so surrounding whitespace is not stored; empty strings are
        // still saved as a note.
        String title = titleText.getText().toString().trim();
        String text = noteText.getText().toString().trim();
        ArrayList<NoteModel> notes = NoteUtil.getDb(this, screenId);
        // When the screen has no stored list yet, an empty one is started, so a screen's first
        // note is saved like any other.
        if (notes == null) {
            notes = new ArrayList<NoteModel>();
        }
        if (noteModel == null) {
            notes.add(new NoteModel(title, text));
        } else {
            noteModel.setTitle(title);
            noteModel.setText(text);
            // Only edits set the time here; a new note keeps whatever time the NoteModel
            // constructor gives it.
            noteModel.setDate(System.currentTimeMillis());
            // The list is read again here, so the position must still point at the same note as
            // when the editor was opened.
            notes.set(notePosition, noteModel);
        }
        // Writes the full list back, replacing the notes stored for this screen.
        NoteUtil.updateDb(notes, this, screenId);
        finish();
    }
}
