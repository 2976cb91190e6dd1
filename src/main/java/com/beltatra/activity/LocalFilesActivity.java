/*
 * Lists the plain files in FileCache's receive directory, sorted by last-modified time with the
 * newest first. onResume calls loadFiles, which replaces the adapter's list and shows the
 * empty-status view when there are none. A tap hands the file's path to FileActivity, and both the
 * title's back button and the back key close the screen through closeWithAnimation.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.utils.FileCache;
import com.beltatra.view.BlankStatusActionView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import vos.hs.R;

/**
 * The files received in chats (the receive directory of FileCache), newest first. A tap opens
 * the file screen for the local file; the list is reread on every return, so deleted files
 * disappear.
 */
public class LocalFilesActivity extends BaseFragmentActivity {
    private ListView listView;
    private BlankStatusActionView statusView;
    /**
     * Created with the field so it exists before onCreate attaches it to the list.
     */
    private FilesAdapter adapter = new FilesAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_files);

        PublicTitleFragment titleFragment = (PublicTitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title);
        titleFragment.setProgressVisible(false);
        titleFragment.setActionVisible(false);
        titleFragment.setTitle(getString(R.string.my_files));
        titleFragment.clickListener = titleListener;

        statusView = (BlankStatusActionView) findViewById(R.id.view_status);
        statusView.setActionButtonVisible(false);
        // Shown only when loadFiles finds no files.
        statusView.setStatusText(getString(R.string.no_local_files));
        listView = (ListView) findViewById(R.id.list_view_files);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LocalFilesActivity.this, FileActivity.class);
                // The position indexes the list installed by the last loadFiles, which is what the
                // ListView shows.
                intent.putExtra(FileActivity.FILE_NAME, adapter.files.get(position).getPath());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return, so the list matches the directory each time.
        loadFiles();
    }

    private void loadFiles() {
        List<File> files = new ArrayList<File>();
        // listFiles returns null when the directory is missing or can't be read, which leaves the
        // list empty.
        File[] list = new File(FileCache.getInstance().getReceiveDir()).listFiles();
        if (list != null) {
            for (File f : list) {
                // Subdirectories are skipped.
                if (f.isFile())
                    files.add(f);
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // rhs comes first, so files modified at 200 and 100 sort as 200 then 100;
                // Long.compare avoids the overflow of subtracting longs.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        // The list is replaced wholesale rather than edited, then the view is told to redraw.
        adapter.files = files;
        adapter.notifyDataSetChanged();
        statusView.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private final class FilesAdapter extends BaseAdapter {
        List<File> files = new ArrayList<File>();

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they don't follow a file across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows are safe because both text views are rewritten on every call.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(LocalFilesActivity.this).inflate(R.layout.list_local_file_item, parent, false);
            File file = files.get(position);
            ((TextView) view.findViewById(R.id.text_file_name)).setText(file.getName());
            ((TextView) view.findViewById(R.id.text_file_info)).setText(
                    Formatter.formatFileSize(LocalFilesActivity.this, file.length()) + "  "
                            + DateFormat.format("yyyy-MM-dd HH:mm", new Date(file.lastModified())));
            return view;
        }
    }

    private void closeWithAnimation() {
        finish();
        // Slides the opposite way to the transition used when FileActivity opens.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private PublicTitleFragment.OnTitleClickListener titleListener = new PublicTitleFragment.OnTitleClickListener() {
        @Override
        public void onBackClick() {
            closeWithAnimation();
        }

        @Override
        public void onActionClick() {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumed here so the back key also uses the closing animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithAnimation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void configureFilter(IntentFilter filter) {
    }

    @Override
    protected void onIntentReceived(Intent intent) {
    }

    @Override
    protected void onDelayedAction() {
    }
}
