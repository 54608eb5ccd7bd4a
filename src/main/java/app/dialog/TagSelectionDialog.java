/*
 * Shows a multi-choice list of tags or names and hands the chosen entries back to a caller, or
 * applies tags to recordings itself. The list keeps two index-aligned lists: options holds the
 * short keys and allItems holds the texts shown for them. Selections are tracked in selectedItems
 * (keys) and selectedValues (texts), also kept index-aligned. Setters must run before the dialog
 * is created. On OK, direct mode queues MovieTagsAction tasks through TaskManager; otherwise both
 * selection lists go to listener and saveListener. One optional neutral button offers select-none,
 * the tag editor or a default channel set.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.dialog2.TagEditorDialog;
import app.dialog2.VpsDialog;
import app.enigma2.AppSettings;
import app.task.MovieTagsAction;
import app.task.Task;
import app.task.TaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagSelectionDialog extends DialogFragment {

	/**
	 * Default title; onCreateDialog replaces it when add or delete mode is set.
	 */
	public int titleRes = R.string.selection;

	/**
	 * Passed back unchanged to listener.onItemsChanged so the caller can tell several selections
	 * apart.
	 */
	public int requestId = 0;

	public DreamFragment listener;

	public List<String> options;

	public List<String> selectedItems = new ArrayList<>();

	/**
	 * Display texts, matched by index to options; when left null, onCreateDialog copies options
	 * into it.
	 */
	public List<String> allItems;

	/**
	 * Stays null until onCreateDialog derives it from selectedItems.
	 */
	public List<String> selectedValues = null;

	public AlertDialog dialog;

	public String itemName;

	public String itemId;

	public List<String> targetIds;

	public List<String> targetNames;

	public boolean addMode;

	public boolean deleteMode;

	public boolean showSelectNone = false;

	public VpsDialog saveListener;

	public boolean showDefaultButton;

	public boolean tagEditorEnabled = false;

	public boolean directMode = false;

	public void setDirectMode(boolean directMode) {
		this.directMode = directMode;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setTargetIds(List<String> targetIds) {
		this.targetIds = targetIds;
	}

	public void setTargetNames(List<String> targetNames) {
		this.targetNames = targetNames;
	}

	public void setListener(DreamFragment frag) {
		listener = frag;
	}

	/**
	 * With addLongText, each non-blank selected entry missing from options is appended to options
	 * and allItems, so it appears in the list and stays checked.
	 */
	public void setSelectedItems(List<String> selectedItems, boolean addLongText) {
		this.selectedItems = selectedItems;

		if (addLongText) {
			for (String item : selectedItems) {
				if (options != null) {
					if (!options.contains(item)) {
						if (item.trim().length() > 0) {
							options.add(item);
							if (allItems != null) {
								allItems.add(item);
							}
						}
					}
				}
			}
		}
	}

	public void setAddMode(boolean addMode) {
		this.addMode = addMode;
	}

	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

	public void setTagEditorEnabled(boolean tagEditorEnabled) {
		// Clears showSelectNone so the select-none button does not take the neutral slot from the
		// tag editor, unless it is set again later.
		this.showSelectNone = false;

		this.tagEditorEnabled = tagEditorEnabled;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());

		final String[] l = new String[options.size()];
		final boolean[] state = new boolean[options.size()];

		// allItems must hold at least as many entries as options, or filling the label array runs
		// past its end.
		if (allItems == null) {// No long text version found
			allItems = new ArrayList<>(options);
		}

		// Maps each selected key to the text at the same index. For example, options ["a","b"],
		// allItems ["Alpha","Beta"] and selectedItems ["b","x"] give ["Beta","x"]; keys not in
		// options keep their own text.
		if (selectedValues == null) {
			selectedValues = new ArrayList<>();

			for (String item : selectedItems) {
				String cand = item;
				if (options.contains(item)) {
					cand = allItems.get(options.indexOf(item));
				}
				selectedValues.add(cand);
			}
		}

		int i = 0;

		for (String s : allItems) {
			l[i] = s;
			i++;
		}

		i = 0;
		for (String s : options) {
			state[i] = selectedItems.contains(s);
			i++;
		}

		// Whenever an item is checked or unchecked, selectedItems and selectedValues change
		// together at the same positions, so both stay aligned.
		builder.setMultiChoiceItems(l, state, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item, boolean isChecked) {
				if (isChecked) {
					// The check for an existing entry stops a key from being added twice.
					if (!selectedItems.contains(options.get(item))) {
						selectedItems.add(options.get(item));
						selectedValues.add(allItems.get(item));
					}
				} else {
					// Walks backward so removing an entry does not shift the indices still to be
					// visited. A position is dropped if either its key or its text matches the
					// row.
					for (int i = selectedItems.size() - 1; i >= 0; --i) {
						if (selectedItems.get(i).equals(options.get(item))) {
							selectedItems.remove(i);
							selectedValues.remove(i);
						} else if (selectedValues.get(i).equals(allItems.get(item))) {
							selectedItems.remove(i);
							selectedValues.remove(i);
						}
					}
				}
			}
		});

		// Add mode takes precedence when both modes are set.
		if (addMode) {
			this.titleRes = R.string.menu_movie_tags_add;
		} else if (deleteMode) {
			this.titleRes = R.string.menu_movie_tags_delete;
		}

		builder.setTitle(titleRes)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								final Task.Priority priority = Task.Priority.NORMAL;

								if (directMode) {
									// Direct delete/add tag
									int m = 0;
									// Joins the selected keys with single spaces, so ["news","hd"]
									// becomes "news hd".
									String tags = "";
									for (String tag : selectedItems) {
										if (m > 0) {
											tags = tags + " ";
										}
										tags = tags + tag;
										m++;
									}

									// Queues one task per target, taking the name at the same
									// index from targetNames, which must be at least as long. Only
									// the last task gets true for the flag built from k.
									if (targetIds != null && targetIds.size() > 0) {
										int k = 0;
										for (String curr : targetIds) {
											TaskManager.getInstance(getActivity()).addTask(new MovieTagsAction("Change tags " + k, priority, curr, targetNames.get(k), tags, k == targetIds.size() - 1, true, addMode, deleteMode));
											k++;
										}
									} else {
										// Without targets, a single task is queued for itemName
										// and itemId.
										TaskManager.getInstance(getActivity()).addTask(new MovieTagsAction("Change tags", priority, itemName, itemId, tags, true, false, false, false));
									}
								} else {
									if (listener != null) {
										listener.onItemsChanged(selectedValues, selectedItems, requestId);
									}

									if (saveListener != null) {
										saveListener.saveServices(selectedValues, selectedItems);
									}
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// nothing
							}
						});

		// Only one neutral button is shown: select-none wins, then the tag editor (only outside
		// add and delete mode), then the default button.
		if (showSelectNone) {
			builder.setNeutralButton(R.string.select_none,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							if (listener != null) {
								// Reports empty lists, but leaves this dialog's own selection
								// lists unchanged.
								listener.onItemsChanged(new ArrayList<String>(), new ArrayList<String>(), requestId);
							}

							if (saveListener != null) {
								saveListener.saveServices(new ArrayList<String>(), new ArrayList<String>());
							}
						}
					});
		} else if (tagEditorEnabled && !addMode && !deleteMode) {
			builder.setNeutralButton(R.string.tag_editor_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							TagEditorDialog tagEditor = new TagEditorDialog();
							tagEditor.hostActivity = getActivity();
							// Gives the editor this fragment so it can work on the current
							// selection.
							tagEditor.editTagsFragment = TagSelectionDialog.this;
							tagEditor.show(getFragmentManager(), "fragment_tag_editor");
						}
					});
		} else if (showDefaultButton) {
			builder.setNeutralButton(R.string.vps_default,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (saveListener != null) {
								// Replaces the whole selection, and only when saveListener is set.
								selectedValues.clear();
								selectedItems.clear();

								for (int i = 0; i < allItems.size(); i++) {
									String s = allItems.get(i);
									// Matches upper-cased display texts against a fixed list of
									// prefixes. Because this is a prefix match, a short prefix
									// also accepts any longer name that begins with it.
									boolean cand = s.toUpperCase().startsWith("DAS ERSTE");
									cand = cand || s.toUpperCase().startsWith("ZDF");
									cand = cand || s.toUpperCase().startsWith("ARTE");
									cand = cand || s.toUpperCase().startsWith("BR");
									cand = cand || s.toUpperCase().startsWith("ARD");
									cand = cand || s.toUpperCase().startsWith("3SAT");
									cand = cand || s.toUpperCase().startsWith("HR");
									cand = cand || s.toUpperCase(Locale.ROOT).startsWith("KIKA");
									cand = cand || s.toUpperCase().startsWith("ORF");
									cand = cand || s.toUpperCase().startsWith("SERVUS");
									cand = cand || s.toUpperCase(Locale.ROOT).startsWith("PHOENIX");
									cand = cand || s.toUpperCase().startsWith("RBB");
									cand = cand || s.toUpperCase().startsWith("SRF");
									cand = cand || s.toUpperCase().startsWith("SR");
									cand = cand || s.toUpperCase().startsWith("SWR");
									cand = cand || s.toUpperCase().startsWith("TELE");
									cand = cand || s.toUpperCase().startsWith("WDR");
									cand = cand || s.toUpperCase().startsWith("NDR");
									if (cand) {
										selectedValues.add(allItems.get(i));
										// Stores the key at the same index, so both lists stay
										// aligned.
										selectedItems.add(options.get(i));
									}
								}

								saveListener.saveServices(selectedValues, selectedItems);
							}
						}
					});
		}

		dialog = builder.create();
		return dialog;
	}
}
