/*
 * Inflates layout capture_video once and looks up each of its views that has an id, so a screen
 * reaches them through typed fields instead of repeated findViewById calls. getRoot gives the view
 * to set as the content.
 */
package com.garnevan.acapella.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.garnevan.acapella.R;

/**
 * The view binding of layout capture_video, written as the view-binding generator writes it: one
 * field per view with an id, named in camelCase.
 */
public final class CaptureVideoBinding {
    /**
     * The inflated layout itself, exposed only through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * bottom, left, right and top are plain Views found by the matching ids.
     */
    @NonNull
    public final View bottom;

    @NonNull
    public final TextView countdownText;

    @NonNull
    public final TextView elapsedText;

    @NonNull
    public final View left;

    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final ImageButton recordButton;

    @NonNull
    public final View right;

    @NonNull
    public final ImageButton switchButton;

    @NonNull
    public final View top;

    private CaptureVideoBinding(@NonNull ConstraintLayout rootView, @NonNull View bottom,
            @NonNull TextView countdownText, @NonNull TextView elapsedText, @NonNull View left,
            @NonNull PreviewView previewView, @NonNull ImageButton recordButton, @NonNull View right,
            @NonNull ImageButton switchButton, @NonNull View top) {
        this.rootView = rootView;
        this.bottom = bottom;
        this.countdownText = countdownText;
        this.elapsedText = elapsedText;
        this.left = left;
        this.previewView = previewView;
        this.recordButton = recordButton;
        this.right = right;
        this.switchButton = switchButton;
        this.top = top;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CaptureVideoBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root is not attached and no parent layout parameters are
        // applied; the caller places it, e.g. with setContentView(getRoot()).
        View root = inflater.inflate(R.layout.capture_video, null, false);
        // The root is cast to ConstraintLayout, so the layout's top-level element must be one, and
        // each id must be present in the layout for the NonNull fields to hold.
        return new CaptureVideoBinding((ConstraintLayout) root, root.findViewById(R.id.bottom),
                root.findViewById(R.id.countdown_text), root.findViewById(R.id.elapsed_text),
                root.findViewById(R.id.left), root.findViewById(R.id.preview_view),
                root.findViewById(R.id.record_button), root.findViewById(R.id.right),
                root.findViewById(R.id.switch_button), root.findViewById(R.id.top));
    }
}
