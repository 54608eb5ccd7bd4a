/*
 * Builds the row view for one tree node, showing the item's text and icon plus an expand arrow
 * that is hidden on leaf nodes. Clicking the arrow or the icon does not expand the node here.
 * Instead it fires a TREE_ARROW_CLICK property change on AppSettings carrying this holder's item,
 * and the listener decides what follows. toggle only swaps the arrow glyph and depends on
 * createNodeView having run first to set arrowView.
 */
package de.zenrotec.dreamepg.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
    private TextView tvValue;
    private PrintView arrowView;
    private TreeNode node;
    private IconTreeItem treeItem;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    /**
     * Static accessor the click listeners use to reach the item stored by createNodeView; it is
     * null before that call.
     */
    public static IconTreeItem getTreeItem(IconTreeItemHolder instance) {
        return instance.treeItem;
    }

    @Override
    public void toggle(boolean active) {
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(getLayout(), null, false);
        tvValue = view.findViewById(R.id.node_value);
        tvValue.setText(value.value);

        PrintView iconView = view.findViewById(R.id.icon);
        iconView.setIconText(context.getResources().getString(value.iconRes));

        arrowView = view.findViewById(R.id.arrow_icon);
        treeItem = value;
        // INVISIBLE rather than GONE keeps the arrow's space, so leaf labels stay aligned with
        // those of expandable siblings.
        if (node.getChildren().size() == 0) {
            arrowView.setVisibility(View.INVISIBLE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
        }

        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.getInstanceWithContext(context).firePropertyChange("TREE_ARROW_CLICK", IconTreeItemHolder.getTreeItem(IconTreeItemHolder.this));

            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.getInstanceWithContext(context).firePropertyChange("TREE_ARROW_CLICK", IconTreeItemHolder.getTreeItem(IconTreeItemHolder.this));

            }
        });

        this.node = node;

        // Nodes at level 1 get their delete button hidden.
        if (node.getLevel() == 1) {
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }
        return view;
    }

    public int getLayout() {
        return R.layout.tree_item_node;
    }

    public static class IconTreeItem {
        public int iconRes;
        public String value;
        public int badge;
        public final boolean disabled;
        public TreeNode node;

        /**
         * Only icon, text, badge and disabled are kept; type and view are not stored, and node is
         * not assigned here.
         */
        public IconTreeItem(int icon, String type, String text, int badge, View view, boolean disabled) {
            this.iconRes = icon;
            this.value = text;
            this.badge = badge;
            this.disabled = disabled;
        }
    }
}
