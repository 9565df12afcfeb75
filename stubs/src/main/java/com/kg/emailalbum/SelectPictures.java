package com.kg.emailalbum;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the picture picker activity (no registry serves it). It lists the media store's
 * pictures, each with a check box, checked when its content URI came in the "uris" extra. Done
 * answers RESULT_OK with the checked content URIs in the "RESULT_URIS" extra.
 */
public class SelectPictures extends Activity {

    private static final Uri PICTURES = Uri.parse("content://media/external/images/media");

    private final List<CheckBox> boxes = new ArrayList<CheckBox>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Parcelable> selected = new ArrayList<Parcelable>();
        Parcelable[] uris = getIntent().getParcelableArrayExtra("uris");
        if (uris != null) {
            selected.addAll(Arrays.asList(uris));
        }

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDone();
            }
        });
        list.addView(done);

        Cursor cursor = getContentResolver().query(PICTURES, new String[] {"_id", "_display_name"}, null, null, "_id");
        while (cursor.moveToNext()) {
            Uri uri = ContentUris.withAppendedId(PICTURES, cursor.getLong(0));
            CheckBox box = new CheckBox(this);
            box.setText(cursor.getString(1));
            box.setTag(uri);
            box.setChecked(selected.contains(uri));
            boxes.add(box);
            list.addView(box);
        }
        cursor.close();

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private void onDone() {
        List<Parcelable> checked = new ArrayList<Parcelable>();
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                checked.add((Uri) box.getTag());
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("RESULT_URIS", checked.toArray(new Parcelable[0])));
        finish();
    }
}
