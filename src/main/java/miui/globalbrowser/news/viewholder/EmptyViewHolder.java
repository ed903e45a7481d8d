/*
 * A row holder that adds nothing to FlowViewHolder, so it binds no data.
 */
package miui.globalbrowser.news.viewholder;

import android.view.View;

/**
 * The row shown for an item type the feed has no layout for: it binds nothing.
 */
public class EmptyViewHolder extends FlowViewHolder {
    public EmptyViewHolder(View view) {
        super(view);
    }
}
