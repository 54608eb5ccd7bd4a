/*
 * Builds tree rows for a dialog, with text and icon from the item and an arrow shown only when the
 * node has children. Clicking the arrow or the icon expands or collapses, directly through the
 * tree view, the node held in the item's node field. toggle then updates the arrow glyph to match.
 */
package de.zenrotec.dreamepg.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

import de.zenrotec.tvh.player.R;

public class IconTreeItemHolderDialog extends TreeNode.BaseNodeViewHolder<IconTreeItemHolderDialog.IconTreeItemDialog> {
	private TextView tvValue;
	private PrintView arrowView;
	public IconTreeItemDialog treeItem;

	public IconTreeItemHolderDialog(Context context) {
		super(context);
	}

	@Override
	public void toggle(boolean active) {
		arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
	}

	@Override
	public View createNodeView(final TreeNode node, IconTreeItemDialog value) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(getLayout(), null, false);
		tvValue = view.findViewById(R.id.node_value);
		tvValue.setText(value.value);

		PrintView iconView = view.findViewById(R.id.icon);
		iconView.setIconText(context.getResources().getString(value.iconRes));

		arrowView = view.findViewById(R.id.arrow_icon);
		treeItem = value;

		if (node.getChildren().size() == 0) {
			arrowView.setVisibility(View.INVISIBLE);
		} else {
			arrowView.setVisibility(View.VISIBLE);
		}

		arrowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The node is read from the item, not from createNodeView's parameter, so the
				// item's node field must be set before any click.
				if (treeItem.node.isExpanded()) {
					getTreeView().collapseNode(treeItem.node);
				} else {
					getTreeView().expandNode(treeItem.node);
				}
			}
		});

		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (treeItem.node.isExpanded()) {
					getTreeView().collapseNode(treeItem.node);
				} else {
					getTreeView().expandNode(treeItem.node);
				}
			}
		});


		// Nodes at level 1 get their delete button hidden.
		if (node.getLevel() == 1) {
			view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
		}
		return view;
	}

	public int getLayout() {
		return R.layout.tree_item_node_dialog;
	}

	public static class IconTreeItemDialog {
		public int iconRes;
		public String value;
		public TreeNode node;
		public String label;

		/**
		 * The shown value is the data argument, while text goes to label; for example (icon, "a",
		 * "b", …) displays "b".
		 */
		public IconTreeItemDialog(int icon, String text, String data, int badge, View view, boolean disabled) {
			this.iconRes = icon;
			this.value = data;
			this.label = text;
		}
	}
}
