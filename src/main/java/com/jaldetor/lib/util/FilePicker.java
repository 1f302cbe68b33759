/*
 * Shows a full-screen dialog that browses the file system, starting at the external storage root.
 * Tapping a folder or ".." re-lists that directory in the same dialog. Tapping a file hands it to
 * the listener, if one is set, and dismisses the dialog. populateList rebuilds the whole list and
 * updates currentDir, which resolveFile needs to turn a tapped name back into a File.
 */
package com.jaldetor.lib.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FilePicker {

    private static final String TAG = "FilePicker";
    private static final boolean DEBUG = false;

    private static final String PARENT_DIR = "..";

    private final Context context;
    private Dialog dialog;
    private ListView listView;
    private File currentDir;

    private FileSelectedListener listener;

    /**
     * Matched against the lower-cased file name with endsWith, so it must be lower case. The
     * constructor stores it unchanged, while setExtension lowercases it. A null value lists every
     * file.
     */
    private String extension = null;

    /**********************************************************************************************/

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    /**********************************************************************************************/

    public FilePicker(Context context, String extension) {
        this.context = context;
        this.extension = extension;

        dialog = new Dialog(context);
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // The adapter holds plain names, so the tapped entry is rebuilt against
                // currentDir.
                String fileChosen = (String) listView.getItemAtPosition(which);
                File chosenFile = resolveFile(fileChosen);

                if (chosenFile.isDirectory()) {
                    populateList(chosenFile);
                } else {
                    if (listener != null) {
                        listener.fileSelected(chosenFile);
                    }
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(listView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        populateList(Environment.getExternalStorageDirectory());
    }

    /**********************************************************************************************/

    private File resolveFile(String fileChosen) {
        return (fileChosen.equals(PARENT_DIR) ? currentDir.getParentFile() : new File(currentDir, fileChosen));
    }

    private void populateList(File dir) {
        // currentDir is set even when dir does not exist; in that case the title and list keep
        // showing the previous directory.
        currentDir = dir;
        if (dir.exists()) {
            final File[] folders = dir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    // Unreadable directories pass neither filter, so they are not listed at all.
                    return file.isDirectory() && file.canRead();
                }
            });

            final File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    if (!file.isDirectory()) {
                        if (extension == null) {
                            return true;
                        } else {
                            return file.getName().toLowerCase().endsWith(extension);
                        }
                    } else {
                        return false;
                    }
                }
            });

            int i = 0;
            File parent = dir.getParentFile();
            String[] fileList;

            if (parent == null) {
                // One slot per folder and file, plus one for ".." when a parent exists. For
                // example, a subfolder with 2 folders and 3 matching files gives 6 entries: "..",
                // the folders, then the files. listFiles returns null when the directory can't be
                // read, which counts as zero.
                fileList = new String[(folders != null ? folders.length : 0) + (files != null ? files.length : 0)];
            } else {
                fileList = new String[(folders != null ? folders.length : 0) + (files != null ? files.length + 1 : 1)];
                fileList[i++] = PARENT_DIR;
            }

            if (folders != null) {
                // Sorted with File.compareTo, which orders by path, before the names are copied
                // out.
                Arrays.sort(folders);
                for (File folder : folders) {
                    fileList[i++] = folder.getName();
                }
            }

            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    fileList[i++] = file.getName();
                }
            }

            dialog.setTitle(currentDir.getPath());

            listView.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, fileList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text = (TextView) view;
                    // Keeps each long name to a single line per row.
                    text.setSingleLine(true);

                    return view;
                }
            });
        }
    }

    public void setExtension(String extension) {
        // Takes effect on the next populateList, that is, the next folder tap; the list already
        // shown is not refiltered.
        this.extension = (extension == null) ? null : extension.toLowerCase();
    }

    /**
     * Returns this so the call can be chained between the constructor and showDialog.
     */
    public FilePicker setFileListener(FileSelectedListener fileListener) {
        this.listener = fileListener;

        return this;
    }

    public void showDialog() {
        dialog.show();
    }
}
