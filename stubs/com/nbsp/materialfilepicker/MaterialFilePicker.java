// Stand-in for MaterialFilePicker (no registry serves it): starts its own FilePickerActivity, which lists
// the files under external storage that match the filter and returns the picked one's path.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

public class MaterialFilePicker {
    private Activity activity;
    private Pattern filter = Pattern.compile(".*");
    private boolean hiddenFiles;
    private String title;
    private int requestCode;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Ignored in this stub.
     */
    public MaterialFilePicker withCloseMenu(boolean closeMenu) {
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean show) {
        hiddenFiles = show;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern pattern) {
        filter = pattern;
        return this;
    }

    /**
     * Ignored here; the stub's picker matches the filter against file names only, never
     * directories.
     */
    public MaterialFilePicker withFilterDirectories(boolean directoriesFilter) {
        return this;
    }

    public MaterialFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_FILTER, filter.pattern());
        intent.putExtra(FilePickerActivity.ARG_SHOW_HIDDEN, hiddenFiles);
        intent.putExtra(FilePickerActivity.ARG_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }
}
