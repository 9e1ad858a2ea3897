/*
 * Backs a RecyclerView that lists the video files in one folder; each row shows a thumbnail,
 * duration, name and size, with buttons to play, share, rename and delete. Three lists are kept in
 * step by index. fileNames comes from the caller, while thumbnails and durations grow only through
 * addThumbnail, so the caller adds one thumbnail per file, in the same order, before rows are
 * bound. Deleting removes the same index from all three lists, and renaming replaces only the
 * name. Row buttons carry their data in view tags that the shared click listeners read back.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevan.acapella.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
    /**
     * This is the list object the caller passed in, so deletions and renames made here also change
     * the caller's list.
     */
    private List<String> fileNames;
    /**
     * Indexed like fileNames and filled only by addThumbnail; durations below follows the same
     * rule.
     */
    private List<Bitmap> thumbnails = new ArrayList<>();
    private List<String> durations = new ArrayList<>();
    private String folderPath;
    private Context context;

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tag is the Integer position stored by onBindViewHolder, and deleteVideo uses it
            // to remove that index from all three lists.
            final Integer position = (Integer) v.getTag();

            // The user confirms first: only the positive button reaches deleteVideo, and the
            // negative button just closes the dialog because its listener is null.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog);
            builder.setMessage(R.string.delete_msg);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteVideo(position);
                }
            }).setNegativeButton(R.string.no, null);
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    };

    View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            animateClick(v);

            // The thumbnail tag holds the full path, while the share button's tag holds only the
            // file name.
            String path = v.getTag().toString();

            // The content URI comes from a FileProvider whose authority is the package name plus
            // .provider. getUriForFile throws IllegalArgumentException when the path lies outside
            // that provider's configured roots.
            Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(path));

            // Open the file for viewing only
            Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
            intent.setDataAndType(fileUri, "video/mp4");
            // Without this flag, the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    };

    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String fileName = v.getTag().toString();
            File file = new File(folderPath, fileName);

            // The scan registers the file with the media store. The share intent is started later,
            // from scanCompletedListener, with the URI the scan reports, so a file that no longer
            // exists is never shared.
            if (file.exists()) {
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                        null, scanCompletedListener);
            }
        }
    };

    /**
     * The scanner passes a null uri when scanning fails, and that null goes into the share intent
     * unchanged.
     */
    MediaScannerConnection.OnScanCompletedListener scanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
           shareVideo(uri);
        }
    };

    public VideoListAdapter(List<String> files, String folderPath, Context context) {
        this.fileNames = files;
        this.folderPath = folderPath;
        this.context = context;
    }

    private void shareVideo(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // createChooser shows the app picker on every share instead of a remembered default app.
        context.startActivity(Intent.createChooser(intent, "Share using"));
    }

    private void animateClick(View v) {
        if (v == null) return;

        // The view fades from opaque to transparent over 300 ms, then the single REVERSE repeat
        // fades it back, so it blinks once over 600 ms and ends fully visible.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(300);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);

        v.startAnimation(anim);
    }

    /**
     * Call this once per file, in fileNames order, because thumbnails and durations are read by
     * position. The bitmap is stored as given; only the duration is read from the file.
     */
    public void addThumbnail(Bitmap bitmap, String filename) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The duration stays 0 when setDataSource throws IllegalArgumentException, and the row
        // then shows 00:00.
        int durationMs = 0;
        try {
            retriever.setDataSource(folderPath + "/" + filename);
            durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            try {
                // release runs in finally so the retriever's resources are freed whether or not
                // reading succeeded.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        thumbnails.add(bitmap);
        // This formats whole minutes, then the seconds left over. For example, 125000 ms gives 2
        // minutes and 125 - 120 = 5 seconds, shown as 02:05; a value of 100 minutes or more just
        // widens the first field.
        durations.add(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(durationMs),
                TimeUnit.MILLISECONDS.toSeconds(durationMs) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(durationMs))));
    }

    public void deleteVideo(int position) {
        File file = new File(folderPath + "/" + fileNames.get(position));

        // The lists change only after the file is really deleted, which keeps all three in step
        // with the folder.
        if (file.delete()) {
            Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
            fileNames.remove(position);
            thumbnails.remove(position);
            durations.remove(position);

            // A full refresh rebinds every row, which also rewrites each delete button's position
            // tag after the later items shift down.
            this.notifyDataSetChanged();
        } else {
            Toast.makeText(context, R.string.delete_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        return fileNames.size();
    }

    /**
     * The rename listener captures position, which the annotation lets through lint.
     * notifyDataSetChanged after each delete or rename rebinds every row, so the captured
     * positions are refreshed.
     */
    @Override
    public void onBindViewHolder(VideoViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        View view = holder.rowView;
        String path = folderPath + "/" + fileNames.get(position);

        // setup thumbnails
        ImageView thumbNail = view.findViewById(R.id.thumbnail);
        thumbNail.setImageBitmap(thumbnails.get(position));
        thumbNail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Thumbnail size is a third of AppConfig.screenWidth, so 0 if that was never set.
        thumbNail.getLayoutParams().width = AppConfig.screenWidth / 3;
        thumbNail.getLayoutParams().height = AppConfig.screenWidth / 3;

        thumbNail.setTag(path);
        thumbNail.setOnClickListener(playListener);

        // setup share button
        ImageButton btnShare = view.findViewById(R.id.btn_share);
        btnShare.setTag(fileNames.get(position));
        btnShare.setOnClickListener(shareListener);

        // setup delete button
        ImageButton btnDelete = view.findViewById(R.id.btn_delete);
        btnDelete.setTag(position);
        btnDelete.setOnClickListener(deleteListener);

        // setup edit button
        ImageButton btnEdit = view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click and bound to this row's index.
                new RenameDialog(context, position).show();
            }
        });

        // setup video duration
        TextView durationView = view.findViewById(R.id.tv_duration);
        durationView.setText(context.getResources().getString(R.string.duration) + " "
                + durations.get(position));

        // setup file name
        TextView nameView = view.findViewById(R.id.file_path);
        nameView.setText(fileNames.get(position));

        // setup file size
        File file = new File(path);
        // Bytes become MB in two steps of 1024: 5242880 bytes is 5120 KB, then 5.00 MB. A missing
        // file reports length 0 and shows 0.00 MB.
        float length = file.length() / 1024f; // Size in KB
        length = length / 1024f; // Size in MB
        TextView sizeView = view.findViewById(R.id.tv_size);
        sizeView.setText(context.getResources().getString(R.string.size) + " " + String.format("%.02f", length) + " MB");
    }

    /**
     * Inflating with attachToRoot false lets RecyclerView add the row itself, while the parent
     * still supplies the layout params.
     */
    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate a layout from our xml
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_video, parent, false);

        return new VideoViewHolder(view);
    }

    /**
     * A non-static inner class, so it can change fileNames and call notifyDataSetChanged on the
     * adapter. dismiss is emptied so a rejected name keeps the dialog open, and every intended
     * close goes through super.dismiss.
     */
    private class RenameDialog extends AlertDialog implements DialogInterface.OnClickListener {
        private Context dialogContext;
        private EditText nameField;
        private int position;

        public RenameDialog(Context context, int position) {
            super(context);
            dialogContext = context;
            this.position = position;
        }

        /**
         * Called from onCreate before the buttons are set, so nameField exists by the time onClick
         * reads it.
         */
        protected void initView() {
            View view = View.inflate(dialogContext, R.layout.create_project_name_dialog, null);
            nameField = view.findViewById(R.id.project_name_et);

            // Setup default file name
            String oldName = fileNames.get(position);
            // The extension is cut at the last dot, so my.take.mp4 is offered as my.take.
            String baseName = oldName.substring(0, oldName.lastIndexOf('.'));
            nameField.setText(baseName);

            this.setView(view);
            this.setMessage(dialogContext.getString(R.string.rename));
        }

        public boolean validateName(String name) {
            // The name must consist entirely of one or more letters, digits, underscores,
            // whitespace, hyphens or dots. An empty name, or one containing a slash, fails.
            Pattern pattern = Pattern.compile("([_a-zA-Z0-9\\s\\-\\.])+");
            Matcher matcher = pattern.matcher(name);

            if (!matcher.matches()) {
                // On failure the field is cleared and its hint shows the error, so the user can
                // type again in the still-open dialog.
                nameField.forceLayout();
                nameField.setText("");
                nameField.setHint(dialogContext.getString(R.string.filename_invalid));
            }

            return matcher.matches();
        }

        // Keeps the dialog open after a button; the button handler closes it explicitly
        @Override
        public void dismiss() {
        }

        // Back or a tap outside cancels, which closes the dialog.
        @Override
        public void cancel() {
            super.dismiss();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // super.dismiss calls the AlertDialog version, bypassing the empty override.
                    super.dismiss();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    String name = nameField.getText().toString();

                    if (validateName(name)) {

                        // Rename project
                        String oldFullPath = folderPath + "/" + fileNames.get(position);
                        // The new name always gets .mp4, whatever extension the old file had;
                        // entering take2 gives folder/take2.mp4.
                        String newFullPath = folderPath + "/" + name + ".mp4";
                        File from = new File(oldFullPath);
                        File to = new File(newFullPath);

                        // renameTo would replace a video that has the new name already, so a taken
                        // name fails, and the list changes only with the file.
                        if (!to.exists() && from.renameTo(to)) {
                            fileNames.set(position, name + ".mp4");
                            notifyDataSetChanged();
                            System.out.println("Rename succesful");
                        } else {
                            System.out.println("Rename failed");
                        }

                        // dismiss() is overridden to do nothing, so the parent's
                        // implementation closes the dialog
                        super.dismiss();
                    }
                    // For an invalid name nothing here closes the dialog, so it stays open.
                    break;
            }
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            initView();

            // Both buttons route to this dialog's onClick, which tells them apart by which.
            // setView, setMessage and setButton all run before super.onCreate, where AlertDialog
            // builds its layout from them.
            this.setButton(AlertDialog.BUTTON_POSITIVE, dialogContext.getString(R.string.ok), this);
            this.setButton(AlertDialog.BUTTON_NEGATIVE, dialogContext.getString(R.string.cancel), this);

            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Holds only the row root, so onBindViewHolder looks up each child with findViewById on every
     * bind.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public View rowView;

        public VideoViewHolder(View v) {
            super(v);
            rowView = v;
        }
    }
}
