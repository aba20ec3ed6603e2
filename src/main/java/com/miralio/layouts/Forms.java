/*
 * Turns a screen's table items into a vertical form of text fields with a Send button at the
 * bottom, and posts the entered values on a background thread. generateForm builds the views and
 * keeps a list of fields and a matching list of keys side by side. The click listener reads both
 * lists by shared index, while localize and getInputType shape each field. The outcome comes back
 * as a toast on the UI thread.
 */
package com.miralio.layouts;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.activities.AveActivity;
import com.miralio.models.ScreenModel;
import com.miralio.models.TableItemsModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ServerUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the fields of a form screen, one per table item, and a Send button that posts them to
 * Constants.FORM_URL.
 */
public class Forms {

    private Context context;
    /**
     * Needed beyond the context for the launching intent, for running the toast on the UI thread
     * and for localizing titles.
     */
    private Activity activity;

    public Forms(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * An EditText per table item, hinted with the item's localized title; the item's subtitle
     * names the kind of input ("email", "phone", "number", "multiline", else plain text). The
     * fields are posted as title = text, with the account and the screen id.
     */
    public View generateForm(ArrayList<TableItemsModel> tableItems, ScreenModel screenModel) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        // 10 dp turned into pixels, e.g. 20 px at density 2.0, rounded to a whole pixel count.
        int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);

        // names and fields grow together, so index i of one always matches index i of the other.
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<EditText> fields = new ArrayList<EditText>();
        for (TableItemsModel item : tableItems) {
            // A null title gives an empty hint and an empty post key.
            String title = item.getTitle() != null ? localize(item.getTitle()) : "";
            EditText field = new EditText(context);
            field.setHint(title);
            field.setInputType(getInputType(item.getSubtitle()));
            // The input type alone does not make a tall box, so multiline fields also get four
            // lines and text starting at the top.
            if ("multiline".equalsIgnoreCase(item.getSubtitle())) {
                field.setMinLines(4);
                field.setGravity(Gravity.TOP | Gravity.START);
            }
            form.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            names.add(title);
            fields.add(field);
        }

        // Read once when the form is built; without a screenId extra the value is "0".
        final String accountScreenId = String.valueOf(activity.getIntent().getIntExtra("screenId", 0));
        Button send = new Button(context);
        send.setText(R.string.form_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filled on the UI thread at click time, before the thread starts, so the texts
                // are read where the views live. Two fields with the same title share one key and
                // the later field's text is kept. A title equal to accountName or accountScreenId
                // replaces that value.
                final Map<String, String> params = new HashMap<String, String>();
                params.put("accountName", MiraLioApplication.getUsername());
                params.put("accountScreenId", accountScreenId);
                for (int i = 0; i < fields.size(); i++) {
                    params.put(names.get(i), fields.get(i).getText().toString());
                }
                // The post runs off the UI thread; each click starts its own thread and its own
                // post.
                new Thread() {
                    @Override
                    public void run() {
                        boolean sent;
                        try {
                            ServerUtilities.post(Constants.FORM_URL, params);
                            sent = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            sent = false;
                        }
                        final int message = sent ? R.string.form_sent : R.string.form_send_failed;
                        // The result is shown back on the UI thread, where the toast is made.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }.start();
            }
        });
        form.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return form;
    }

    /**
     * An unknown kind, null included, falls to plain text with sentence capitals; calling
     * equalsIgnoreCase on the literal keeps null from throwing.
     */
    private int getInputType(String kind) {
        if ("email".equalsIgnoreCase(kind)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if ("phone".equalsIgnoreCase(kind)) {
            return InputType.TYPE_CLASS_PHONE;
        } else if ("number".equalsIgnoreCase(kind)) {
            return InputType.TYPE_CLASS_NUMBER;
        } else if ("multiline".equalsIgnoreCase(kind)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    /**
     * Activities other than AveActivity get the title unchanged.
     */
    private String localize(String text) {
        if (activity instanceof AveActivity) {
            return ((AveActivity) activity).getLocalizedTitle(context, text);
        }
        return text;
    }
}
