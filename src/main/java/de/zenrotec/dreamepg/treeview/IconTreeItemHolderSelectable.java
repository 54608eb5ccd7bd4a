/*
 * Builds checkbox tree rows for picking entries, each item carrying a setting key and a display
 * value. A click on a row's checkbox copies its new state to that node and every descendant, and
 * ticks the checkboxes of descendants whose views already exist. Parent checkboxes are not touched
 * on that path. While a row is built, the entry whose key matches the current movie directory is
 * forced selected and locked, and other disabled entries are shown unchecked and locked.
 */
package de.zenrotec.dreamepg.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;

import java.util.Iterator;

public class IconTreeItemHolderSelectable extends TreeNode.BaseNodeViewHolder<IconTreeItemHolderSelectable.IconTreeItemSelectable> {
	private TextView tvValue;
	private PrintView arrowView;
	private CheckBox checkbox;
	private TreeNode node;
	public IconTreeItemSelectable treeItem;

	public IconTreeItemHolderSelectable(Context context) {
		super(context);
	}

	public static CheckBox getCheckbox(IconTreeItemHolderSelectable instance) {
		return instance.checkbox;
	}

	/**
	 * Depth-first check that every descendant's selection equals expectedState, and the node's own
	 * selection too when includeParent is true. Example: for a parent with children selected and
	 * unselected and expectedState true, it returns false at the second child. A leaf with
	 * includeParent false returns true.
	 */
	private boolean areAllChildrenInState(TreeNode node, boolean expectedState, boolean includeParent) {
		Iterator<TreeNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			TreeNode child = iterator.next();
			if (child.isSelected() != expectedState) {
				return false;
			}

			if (!areAllChildrenInState(child, expectedState, true)) {
				return false;
			}
		}
		if (includeParent && node.isSelected() != expectedState) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the state on every descendant before the node itself. Descendants without a view holder
	 * are only marked, and the cast assumes every child holder is of this class.
	 */
	private void setStateRecursive(TreeNode node, boolean state) {
		for (TreeNode child : node.getChildren()) {
			child.setSelected(state);
			if (child.getViewHolder() != null) {
				((IconTreeItemHolderSelectable) child.getViewHolder()).checkbox.setChecked(state);
			}
			setStateRecursive(child, state);
		}
		node.setSelected(state);
	}

	/**
	 * Pushes state to the node and its whole subtree through setStateRecursive.
	 */
	private void updateChildState(TreeNode node, boolean state) {
		if (areAllChildrenInState(node, !state, true)) {
			setStateRecursive(node, state);
		} else {
			setStateRecursive(node, state);
		}
	}

	/**
	 * Walks up the ancestors while each one has a view holder, ticking a parent's checkbox to
	 * state once all its descendants share that state. It changes only checkboxes, not the
	 * selected flags.
	 */
	private void updateParentState(TreeNode node, boolean state) {
		if (node.getParent() != null && node.getParent().getViewHolder() != null) {
			if (areAllChildrenInState(node.getParent(), state, false)) {
				((IconTreeItemHolderSelectable) node.getParent().getViewHolder()).checkbox.setChecked(state);
			}
			updateParentState(node.getParent(), state);
		}
	}

	/**
	 * Runs after the click has flipped the checkbox, so isChecked already holds the new state. It
	 * relies on node having been set by createNodeView.
	 */
	public void onCheckboxClicked(CheckBox checkbox) {
		boolean state = checkbox.isChecked();
		updateChildState(node, state);
	}

	@Override
	public void toggle(boolean active) {
		arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
	}

	@Override
	public View createNodeView(final TreeNode node, IconTreeItemSelectable value) {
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

		checkbox = view.findViewById(R.id.node_selector);
		// The checkbox starts from the node's selected flag, and the branches below may override
		// it.
		checkbox.setChecked(node.isSelected());

		// The movie directory entry is marked selected on the node as well as in the view. A
		// disabled entry is only shown unchecked, and its node's flag is left as it was.
		if (AppSettings.getInstance().getMovieDir(true).equals(treeItem.settingKey) && isDefaultNodeDisabled()) {
			node.setSelected(true);
			checkbox.setChecked(true);
			checkbox.setEnabled(false);
		} else if (treeItem.disabled) {
			checkbox.setChecked(false);
			checkbox.setEnabled(false);
		} else {
			checkbox.setEnabled(true);
		}

		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCheckboxClicked(IconTreeItemHolderSelectable.getCheckbox(IconTreeItemHolderSelectable.this));
			}
		});
		this.node = node;

		if (node.getLevel() == 1) {
			view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
		}
		return view;
	}

	public int getLayout() {
		return R.layout.tree_item_node_selectable;
	}

	/**
	 * Returns true here, so the movie directory row is locked. Being public and non-final, it can
	 * be overridden by a subclass to leave that row editable.
	 */
	public boolean isDefaultNodeDisabled() {
		return true;
	}

	public static class IconTreeItemSelectable {
		public int iconRes;
		public String value;
		public String settingKey;
		public final boolean disabled;

		/**
		 * settingKey comes from textKey and the shown text from textValue; badge and view are not
		 * kept.
		 */
		public IconTreeItemSelectable(int icon, String textKey, String textValue, int badge, View view, boolean disabled) {
			this.iconRes = icon;
			this.value = textValue;
			this.settingKey = textKey;
			this.disabled = disabled;
		}
	}
}
