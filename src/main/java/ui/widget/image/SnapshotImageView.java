/*
 * A plain ImageView with only the Context constructor, so code can create it but XML inflation
 * cannot.
 */
package ui.widget.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * One door-log snapshot in IntercomSnapshotActivity.
 */
public class SnapshotImageView extends ImageView {

    public SnapshotImageView(Context context) {
        super(context);
    }
}
