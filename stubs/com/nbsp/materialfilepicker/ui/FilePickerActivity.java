// Stand-in for MaterialFilePicker's activity (no registry serves it): lists the files under external
// storage whose names match the filter; picking one returns its path as extra "result_file_path".
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {
    public static final String ARG_FILTER = "arg_filter", ARG_SHOW_HIDDEN = "arg_show_hidden", ARG_TITLE = "arg_title";
    public static final String RESULT_FILE_PATH = "result_file_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(ARG_TITLE));
        final List<String> paths = new ArrayList<>();
        // Unlike the real picker, which browses one folder at a time, this stub lists every
        // matching file below external storage in one flat list.
        collect(Environment.getExternalStorageDirectory(), Pattern.compile(getIntent().getStringExtra(ARG_FILTER)),
                getIntent().getBooleanExtra(ARG_SHOW_HIDDEN, false), paths);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, paths.get(position)));
            finish();
        });
        setContentView(list);
    }

    private static void collect(File dir, Pattern filter, boolean showHidden, List<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isHidden() && !showHidden) continue;
            if (file.isDirectory()) collect(file, filter, showHidden, paths);
            else if (filter.matcher(file.getName()).matches()) paths.add(file.getPath());
        }
    }
}
