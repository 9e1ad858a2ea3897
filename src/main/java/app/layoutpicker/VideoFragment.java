/*
 * Lists the readable .mp4 files of the public video directory, newest first, and fills a
 * RecyclerView with thumbnails built on a background thread. onViewCreated collects and sorts the
 * names, creates an empty list and adapter, and starts a ThumbnailLoader; each finished thumbnail
 * goes as a message to the handler, which appends bitmap and name to the adapter and
 * videoNameList. destroyedViews ties each loader and message to the view it was started for, so a
 * newer view ignores work from an older one. getInstance hands out one shared fragment kept in a
 * static field.
 */
package app.layoutpicker;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevan.acapella.R;

import app.ui.AppConfig;
import app.ui.VideoListAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private VideoListAdapter adapter;
    /**
     * Names whose thumbnail has arrived, in arrival order; this is the list the adapter shows, and
     * the handler changes it together with adapter notifications.
     */
    private List<String> videoNameList;
    /**
     * All matching file names in sorted order; the arg1 index of each thumbnail message points
     * into this array.
     */
    private String[] videoNames;
    private TextView emptyView;
    // Counts destroyed views. A loader started for an older view stops, and the handler drops its
    // messages, because their indices refer to that view's list.
    private volatile int destroyedViews;

    private static VideoFragment instance;

    public VideoFragment() {
    }

    /**
     * Creates the fragment on the first call; every later call returns that same instance.
     */
    public static Fragment getInstance() {
        if (null == instance) {
            instance = new VideoFragment();
        }
        return instance;
    }

    //return Video List in particular Folder
    private String[] listVideoFiles(File parentDir) {
        String[] files;
        List<String> fileNames = new ArrayList<String>();
        // A missing directory, or a null from list(), which File returns for a non-directory or an
        // I/O error, yields an empty array rather than null.
        if (parentDir.exists()) {
            files = parentDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File f = new File(dir, name);
                    // Unreadable files are skipped, and the extension test is case-insensitive, so
                    // CLIP.MP4 is accepted.
                    if (!f.canRead()) return false;
                    return name.toLowerCase().endsWith(".mp4");
                }
            });

            if (files != null) {
                for (String file : files) {
                    fileNames.add(file);
                }
            }
        }
        Log.i("VideoFragment", "file count = " + fileNames.size());
        return fileNames.toArray(new String[fileNames.size()]);
    }

    private void sortByModifiedDate(){
        if (videoNames.length > 0){
            // Times are read once per file into a parallel array so each swap moves a name and its
            // time together; File.lastModified gives 0 for a file it cannot read, which sorts it
            // last.
            long[] lastModified = new long[videoNames.length + 1];

            for (int i = 0; i < videoNames.length; i++){
                File f = new File(AppConfig.publicVideoDirectory + "/" + videoNames[i]);
                lastModified[i] = f.lastModified();
            }
            //sorted by last modified date, newest first
            for (int i = 0; i < videoNames.length - 1; i++){
                for (int j = i + 1; j < videoNames.length; j++){
                    // Exchange sort: after pass i, position i holds the newest remaining file.
                    // Times [5, 9, 7] become [9, 5, 7] in pass 0 and [9, 7, 5] in pass 1.
                    if (lastModified[j] > lastModified[i]){
                        long tmpTime = lastModified[i];
                        lastModified[i] = lastModified[j];
                        lastModified[j] = tmpTime;

                        String tmpName = videoNames[i];
                        videoNames[i] = videoNames[j];
                        videoNames[j] = tmpName;
                    }
                }
            }
        }
    }

    public Bitmap createThumbnail(String videoName) {
        // Returns null when no frame can be extracted; otherwise the play icon is painted onto the
        // extracted frame itself, and that same bitmap is returned.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(AppConfig.publicVideoDirectory + "/" + videoName, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

        if (null == bitmap)
            return null;
        Bitmap btnPlay = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_arrow);

        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1, 1);
        canvas.drawBitmap(bitmap, new Matrix(), null);
        // Integer division centres the icon: a 1280-pixel-wide frame with a 96-pixel icon puts its
        // left edge at (1280 - 96) / 2 = 592.
        canvas.drawBitmap(btnPlay, (canvas.getWidth() - btnPlay.getWidth()) / 2, (canvas.getHeight() - btnPlay.getHeight()) / 2, null);
        canvas.save();
        return bitmap;
    }

    /**
     * Runs off the calling thread and posts one message per thumbnail, with arg1 as the index into
     * the videoNames it was made with and arg2 as destroyedViews at that time. Videos without a
     * thumbnail get no row.
     */
    public class ThumbnailLoader implements Runnable {
        /**
         * Captured when the loader is constructed, so a later onViewCreated that replaces
         * videoNames cannot shift the indices this loader sends.
         */
        private final String[] names = videoNames;
        private final int destroyedViewsAtStart = destroyedViews;

        @Override
        public void run() {
            // The count is checked before each video, so the loop stops at the next step once the
            // view it was started for is destroyed.
            for (int i = 0; i < names.length && destroyedViewsAtStart == destroyedViews; i++) {
                //get thumbnail
                try {
                    Bitmap videoBitmap = createThumbnail(names[i]);
                    if (null != videoBitmap) {
                        Message msg = new Message();
                        msg.obj = videoBitmap;
                        msg.what = 101;
                        msg.arg1 = i;
                        msg.arg2 = destroyedViewsAtStart;
                        handler.sendMessage(msg);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * handleMessage runs there.
     */
    private Handler handler = new Handler() {
        //Receives thumbnails created by the loader thread
        public void handleMessage(Message msg) {
            // A message from a loader of an earlier view carries an older count and is dropped,
            // since its arg1 indexes that view's names rather than the current array.
            if (msg.what == 101 && msg.arg2 == destroyedViews) {
                emptyView.setVisibility(View.INVISIBLE);
                Bitmap thumb = (Bitmap) msg.obj;
                //attach thumbnail and title to recyclerview
                adapter.addThumbnail(thumb, videoNames[msg.arg1]);
                videoNameList.add(videoNames[msg.arg1]);
                // Each new row is appended last, so its position is size minus one after the add;
                // the third thumbnail is inserted at position 2.
                adapter.notifyItemInserted(videoNameList.size() - 1);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        recyclerView = view.findViewById(R.id.my_recycler_view);
        emptyView = view.findViewById(R.id.tv_no_video);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Names are rebuilt for every new view and sorted before the loader is created, because
        // the loader snapshots this array when constructed.
        videoNames = listVideoFiles(new File(AppConfig.publicVideoDirectory));
        sortByModifiedDate();
        videoNameList = new ArrayList<>();
        adapter = new VideoListAdapter(videoNameList, AppConfig.publicVideoDirectory, getContext());
        adapter.notifyDataSetChanged();
        new Thread(new ThumbnailLoader()).start();
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Raising the count stops the running loader at its next check and makes the handler drop
        // messages still queued for the old view.
        destroyedViews++;
    }
}
