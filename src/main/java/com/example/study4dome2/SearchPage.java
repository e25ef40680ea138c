/*
 * Keyword search over diary entries that arrive by intent as two parallel lists, dates and
 * contents. Every edit of the keyword field reruns search. It rebuilds the found lists from
 * scratch and refreshes threeFragment's adapter bound to them.
 */
package com.example.study4dome2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.study4dome2.utils.Tools;

import java.util.ArrayList;

//在日记里查找关键字
public class SearchPage extends AppCompatActivity implements View.OnClickListener {
    ArrayList<String> dates, contents;
    /**
     * These are the instances bound to the adapter, so search clears and refills them rather than
     * replacing them.
     */
    ArrayList<String> founddates = new ArrayList<>(), foundcontents = new ArrayList<>();
    threeFragment.MyListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_search_page);
        Tools.setOrientation(this, sharedPreferences);
        dates = getIntent().getStringArrayListExtra("dates");
        contents = getIntent().getStringArrayListExtra("contents");

        findViewById(R.id.back).setOnClickListener(this);
        ListView resultlist = findViewById(R.id.resultlist);
        adapter = new threeFragment.MyListAdapter(this, founddates, foundcontents);
        resultlist.setAdapter(adapter);
        EditText keyword = findViewById(R.id.keyword);
        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a key of only spaces counts as empty.
                search(s.toString().trim());
            }
        });
    }

    private void search(String key) {
        founddates.clear();
        foundcontents.clear();
        // An empty key ends the loop at once, so clearing the field empties the results rather
        // than listing every entry. Matching is a case-sensitive substring test: key 数学 keeps each
        // entry containing it, together with the date at the same index.
        for (int i = 0; i < contents.size() && !key.equals(""); i++) {
            if (contents.get(i).contains(key)) {
                founddates.add(dates.get(i));
                foundcontents.add(contents.get(i));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
