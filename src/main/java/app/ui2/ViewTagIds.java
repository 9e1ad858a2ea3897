/*
 * Holds the resource id under which setViewTag stores its tag on a view.
 */
package app.ui2;

import com.garnevan.acapella.R;

public final class ViewTagIds {
    public static final int viewTagId = R.id.view_tag_id;
}
