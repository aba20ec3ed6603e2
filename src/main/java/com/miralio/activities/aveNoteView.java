/*
 * Shows the notes saved for one screen as a swipeable list. From it the user can open the editor
 * to add or change a note, delete one note by swiping, or delete several at once in a selection
 * mode. onCreate styles the toolbar and window, then loadUi binds the views and the touch
 * listener, and loadData reads the notes through NoteUtil into a fresh adapter; onResume loads
 * again so changes made in the editor appear. The fields isActionMode and menu are shared by the
 * click handlers: a long press turns selection on, and back, the toolbar arrow, a bulk delete or
 * deselecting the last row turns it off.
 */
package com.miralio.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.miralio.MiraLioApplication;
import com.miralio.adapters.NoteAdapter;
import com.miralio.models.NoteModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.NoteUtil;
import com.miralio.views.SimpleDividerItemDecoration;
import com.nikhilpanju.recyclerviewenhanced.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ActionMode.Callback so that startActionMode hands the selection-mode lifecycle back
 * to this activity.
 */
public class aveNoteView extends AveActivity implements ActionMode.Callback {

    //Note Activity List
    ArrayList<NoteModel> noteModelArrayList;
    /**
     * Replaced on every loadData, so any selection it holds is lost when the list reloads.
     */
    NoteAdapter noteAdapter;
    RecyclerView noteListView;
    FloatingActionButton addNoteFAB;
    RelativeLayout emptyView;
    FrameLayout noteFrameView;
    /**
     * True while rows are being picked for bulk delete; a tap then toggles a row's selection
     * instead of opening the editor.
     */
    private boolean isActionMode;
    /**
     * Non-null only between a successful startActionMode and onDestroyActionMode; the long-press
     * handler starts a mode only while this is null.
     */
    private ActionMode actionMode;
    /**
     * Created once in loadUi, added to the list in onResume and removed in onPause, so it only
     * handles touches while the activity is in the foreground.
     */
    private RecyclerTouchListener onTouchListener;
    /**
     * Starts at 0 and is then overwritten from the "screenId" extra; every NoteUtil call and every
     * editor intent passes it, so notes are stored per screen.
     */
    private int screenId = 0;
    private RelativeLayout note_rel_layout;
    private Toolbar toolbar;
    /**
     * Captured in onCreateOptionsMenu; selection mode inflates the delete item into it and leaving
     * the mode clears it, so delete only shows while selecting.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_note);
        note_rel_layout = (RelativeLayout)findViewById(R.id.note_layout);
        noteModelArrayList = NoteUtil.getDb(this, screenId);
        noteFrameView =(FrameLayout)findViewById(R.id.note_frame);

        // screenModel is not declared here, so it comes from AveActivity; its title feeds the
        // toolbar title and the view tracking below.
        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        screenId = getIntent().getExtras().getInt("screenId");

        toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(MiraLioApplication.getActionBarColor());

        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        // Coloring the status bar needs API 21 or later; the bar background flag is added and the
        // fullscreen and translucent flags are cleared so the color actually shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getStatusBarColor());
        }

        getSupportActionBar().setTitle(getLocalizedTitle(this, screenModel.getTitle()));
        // loadUi must run here because onResume uses noteListView and onTouchListener, which it
        // creates.
        loadUi();

        // Only when online: stage builds get a refresh button, and other builds report the screen
        // view. When banner ads are on, the frame gets a bottom margin of getHeightForDevice(50)
        // so the banner added in onResume does not cover the list.
        if (networkHelper.isConnected()) {
            if (Constants.MiraLio_Stage) {
                setRelativeLayoutRefreshButton(context, note_rel_layout, getIntent(), this);
            } else {
                ScreenDisplayStats(this, getLocalizedTitle(this, screenModel.getTitle()), this.getClass().getSimpleName());

                if (app.getTracker() != null) {
                    app.getTracker().sendView(this.getClass().getSimpleName() + " - " + (getLocalizedTitle(this, screenModel.getTitle())));
                }

                if (MiraLioApplication.getIsBannerAdEnabled()) {
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) noteFrameView.getLayoutParams();
                    relativeParams.setMargins(0, 0, 0, getHeightForDevice(50));
                    noteFrameView.setLayoutParams(relativeParams);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause so the listener is never registered twice across
        // pause and resume cycles.
        noteListView.addOnItemTouchListener(onTouchListener);
        // Reloading here picks up notes that AveAddNoteActivity added or changed before returning.
        loadData();
        if (note_rel_layout != null) {
            addBannerAd(context, note_rel_layout);
        }

    }

    /**
     * This metod load data from DB to list.
     */
    public void loadData(){
        //Get and set note data
        noteModelArrayList = NoteUtil.getDb(this, screenId);
        //Check if there is NULL value in note list
        if(noteModelArrayList==null){
            // A null result becomes an empty list, so the adapter and checkIsEmpty can call size()
            // safely.
            noteModelArrayList= new ArrayList<NoteModel>();
        }
        noteAdapter = new NoteAdapter(this, noteModelArrayList);
        noteListView.setAdapter(noteAdapter);
        checkIsEmpty();
    }

    /**
     * This method check to list isEmpty for EmptyView
     */
    public void checkIsEmpty(){
        // With zero notes the list is hidden and the empty view is shown, its text tinted with the
        // status bar color; otherwise the reverse. It runs after each load and delete.
        if(noteModelArrayList.size()==0){
            noteListView.setVisibility(View.GONE);
            TextView tv = (TextView)findViewById(R.id.note_empty_text);
            tv.setTextColor(getStatusBarColor());
            emptyView.setVisibility(View.VISIBLE);
        }
        else{
            noteListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }


    /**
     * This method load Note UI
     */
    public void loadUi(){
        noteListView = (RecyclerView)findViewById(R.id.note_list_view);
        addNoteFAB = (FloatingActionButton)findViewById(R.id.fab_add);
        // Tints the add button with the action bar color so it matches the toolbar.
        addNoteFAB.setBackgroundTintList(ColorStateList.valueOf(MiraLioApplication.getActionBarColor()));
        //Note EmptyView
        emptyView = (RelativeLayout)findViewById(R.id.empty_view);
        //OnClick for addFloatingActionButton to AddNoteActivity
        addNoteFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNote();
            }
        });
        //Load noteList from db
        loadData();
        noteListView.setLayoutManager(new LinearLayoutManager(this));
        noteListView.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext(), R.drawable.todo_line));
        // One listener handles row taps, long presses and swipe-to-reveal for the whole list.
        onTouchListener = new RecyclerTouchListener(this,noteListView);
        //SwipeMenu OnClick
        onTouchListener.setIndependentViews(R.id.backgroundView).setSwipeOptionViews(R.id.backgroundView).setClickable(new RecyclerTouchListener.OnRowClickListener() {
            @Override
            public void onRowClicked(final int position) {
                // In selection mode a tap toggles the row. Otherwise the editor receives the note,
                // its position and screenId; images are attached only when the note has at least
                // one path.
                if(isActionMode) myToggleSelection(position);
                else {
                    Intent intent = new Intent(aveNoteView.this, AveAddNoteActivity.class).putExtra("NoteModel", noteModelArrayList.get(position)).putExtra("NoteModelPosition", position);
                    if (noteModelArrayList.get(position).getImagePaths().size() != 0) {
                        intent.putStringArrayListExtra("NoteModelImages", noteModelArrayList.get(position).getImagePaths());
                    }
                    intent.putExtra("screenId", screenId);
                    startActivity(intent);
                }
                }
            @Override
            public void onIndependentViewClicked(int independentViewID, final int position) {
                // Behaves exactly like onRowClicked, so a tap on the revealed background counts as
                // a row tap.
                if(isActionMode) myToggleSelection(position);
                else {
                    Intent intent = new Intent(aveNoteView.this, AveAddNoteActivity.class).putExtra("NoteModel", noteModelArrayList.get(position)).putExtra("NoteModelPosition",position);
                    if (noteModelArrayList.get(position).getImagePaths().size() != 0) {
                        intent.putStringArrayListExtra("NoteModelImages", noteModelArrayList.get(position).getImagePaths());
                    }
                    intent.putExtra("screenId", screenId);
                    startActivity(intent);
                }
            }
        }).setLongClickable(true, new RecyclerTouchListener.OnRowLongClickListener() {
            @Override
            public void onRowLongClicked(int position) {
                // A long press starts selection only when no mode is active; while selecting,
                // further rows are added by tapping.
                if(actionMode==null){
                    // startActionMode calls onCreateActionMode first, which sets isActionMode and
                    // fills the toolbar menu, before the pressed row is toggled.
                    actionMode = startActionMode(aveNoteView.this);
                    myToggleSelection(position);
                }
            }
        }).setSwipeable(R.id.foregroundView, R.id.backgroundView, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
            @Override
            public void onSwipeOptionClicked(int viewID, final int position) {

                // Only the backgroundView option deletes, and only after the user confirms.
                if (viewID == R.id.backgroundView) {
                    new MaterialDialog.Builder(aveNoteView.this)
                            .content(R.string.are_you_sure_delete)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The row leaves the adapter first. The adapter's remaining
                                    // list is then written back whole with updateDb, so storage
                                    // matches what is on screen.
                                    noteAdapter.removeItem(position);
                                    checkIsEmpty();
                                    //Call to update data for List after Delete one item
                                    NoteUtil.updateDb(noteAdapter.getList(), aveNoteView.this.getApplicationContext(), screenId);
                                    Toast.makeText(context, getResources().getString(R.string.note_removed), Toast.LENGTH_LONG).show();
                                }
                            })
                            .show();
                }
                }
         });
    }

    /**
     * This method Add New Note to list
     */
    public void addNote(){
        // A new note gets only screenId, while an edit also passes the note and its position.
        startActivity(new Intent(this, AveAddNoteActivity.class).putExtra("screenId", screenId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the action-mode code can change the toolbar menu outside these callbacks.
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without touching the menu, so it keeps whatever the selection code put in
        // it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the bulk-delete item is handled; any other item returns true with no action.
        switch (item.getItemId()) {
            case R.id.delete_all_selected:
                new MaterialDialog.Builder(this)
                        .content(R.string.delete_selected)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                List<Integer> selectedItemPositions = noteAdapter.getSelectedItems();
                                int currPos;
                                int numOfItemsRemoved = 0;
                                // Walks the selected positions from last to first. With ascending
                                // positions such as [1, 3], removing 3 first keeps index 1
                                // pointing at the right note; removing 1 first would shift the
                                // note at 3 down to 2.
                                for (int i = selectedItemPositions.size()-1; i >= 0;i--) {
                                    currPos = selectedItemPositions.get(i);
                                    // The note is removed from storage while currPos still indexes
                                    // it, before the adapter removes that row.
                                    NoteUtil.removeFromList(aveNoteView.this, noteAdapter.getList().get(currPos), screenId);
                                    noteAdapter.removeItem(currPos);
                                    numOfItemsRemoved ++;
                                }
                                Toast.makeText(aveNoteView.this, getString(R.string.selected_notes_deleted), Toast.LENGTH_SHORT).show();
                                // The empty view is refreshed only when no rows remain.
                                if (noteAdapter.getItemCount() == 0) {
                                    checkIsEmpty();
                                }
                                // Leaves selection mode by hand: clears the selection, the flag
                                // and the menu, turns swiping back on, and makes the toolbar arrow
                                // close the activity again.
                                noteAdapter.clearSelections();
                                isActionMode = false;
                                onTouchListener.setSwipeable(true);
                                menu.clear();
                                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                                // Picks a plural message when more than one note was removed, for
                                // example 3 gives notes_removed; exactly 1 gives note_removed, and
                                // 0 shows only the earlier toast.
                                if (numOfItemsRemoved > 0 ) {
                                    if(numOfItemsRemoved > 1) {
                                        Toast.makeText(context, getResources().getString(R.string.notes_removed), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.note_removed), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        })
                        .show();
                break;

        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Fills the activity's own options menu, not the action-mode menu parameter, so the delete
        // item appears in the toolbar.
        this.menu.clear();
        getMenuInflater().inflate(R.menu.notification_delete_menu, this.menu);
        // While selecting, the toolbar arrow ends selection instead of finishing, then restores
        // the arrow's finishing behavior.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTouchListener.setSwipeable(true);
                isActionMode = false;
                aveNoteView.this.menu.clear();
                noteAdapter.clearSelections();
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        });
        // Swiping is turned off so a swipe cannot reveal single-note delete during selection.
        onTouchListener.setSwipeable(false);
        isActionMode = true;
        // Returning false tells the framework not to start the mode, so startActionMode returns
        // null and actionMode stays null. Selection is then tracked only by isActionMode and the
        // toolbar menu set above.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // No items are handled here, because deletion goes through onOptionsItemSelected.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Undoes what selection changed on the listener and adapter. Clearing actionMode lets the
        // next long press start a new mode.
        onTouchListener.setSwipeable(true);
        this.actionMode = null;
        noteAdapter.clearSelections();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener added in onResume.
        noteListView.removeOnItemTouchListener(onTouchListener);
    }

    /**
     * Toggles one row's selection. When the count drops to zero, selection mode ends: the arrow
     * finishes again, the menu is cleared, the flag is reset and swiping is turned back on.
     */
    private void myToggleSelection(int idx){

        noteAdapter.toggleSelection(idx);
        if(noteAdapter.getSelectedItemCount()==0){
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            menu.clear();
            isActionMode = false;
            onTouchListener.setSwipeable(true);
        }
    }
    @Override
    public void onBackPressed() {
        // Back while selecting clears the flag, menu and selections, turns swiping back on, makes
        // the toolbar arrow close the activity again and keeps it open; otherwise it closes as usual.
        if(isActionMode) {
            isActionMode = false;
            onTouchListener.setSwipeable(true);
            menu.clear();
                noteAdapter.clearSelections();
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }

    }
}
