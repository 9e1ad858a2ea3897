/*
 * Stores a ViewTagData on a view under the app's tag id, after rejecting a null view.
 */
package app.ui2;

import android.view.View;

import checks.NullChecks;

public final class ViewExtensionsKt {
    public static final void setViewTag(View view, ViewTagData tag) {
        NullChecks.checkParameterNotNull(view, "<this>");
        view.setTag(ViewTagIds.viewTagId, tag);
    }
}
