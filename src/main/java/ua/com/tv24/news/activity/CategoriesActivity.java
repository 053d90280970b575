/*
 * Lets the user reorder news categories by dragging and tick which ones are selected, then saves
 * the choices through the content provider when Back is pressed. onCreate copies every category
 * row, sorted by position, into an in-memory list. The adapter, the checkbox handler and the drag
 * and remove listeners all share that list. Back is refused with a toast unless at least one entry
 * is selected; otherwise each entry's flag and list index are written back by _id.
 */
package ua.com.tv24.news.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;
import com.google.analytics.tracking.android.TrackedListActivity;

import java.util.ArrayList;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.CategoryMetadata;

public class CategoriesActivity extends TrackedListActivity {

	private static final class CategoryBean {
		private Integer id;
		private Integer cmsId;
		/**
		 * Holds 1 for selected and 0 otherwise, matching the stored column.
		 */
		private Integer selected;
		private Integer pos;
		private String name;
		private BitmapDrawable icon;

		public CategoryBean(Integer id, Integer cmsId, Integer selected, Integer pos, String name) {
			this.id = id;
			this.cmsId = cmsId;
			this.selected = selected;
			this.pos = pos;
			this.name = name;
		}

		public Integer getCmsId() {
			return cmsId;
		}

		public void setCmsId(Integer cmsId) {
			this.cmsId = cmsId;
		}

		public Integer getSelected() {
			return selected;
		}

		public void setSelected(Integer selected) {
			this.selected = selected;
		}

		public Integer getPos() {
			return pos;
		}

		public void setPos(Integer pos) {
			this.pos = pos;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public BitmapDrawable getIcon() {
			return icon;
		}

		public void setIcon(BitmapDrawable icon) {
			this.icon = icon;
		}
	}

	private ArrayList<CategoryBean> array;
	private IconicAdapter adapter = null;

	/**
	 * Finds the first entry whose cmsId equals the checkbox tag set in getView and stores 1 or 0.
	 * If no entry matches, nothing changes. Stopping at the first match assumes cmsIds are unique.
	 */
	public void selectClick(View source) {
		Integer cmsId = (Integer) source.getTag();
		boolean checked = ((CheckBox) source).isChecked();
		for (CategoryBean cb : array) {
			if (cb.getCmsId().equals(cmsId)) {
				cb.setSelected(checked ? 1 : 0);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.categories);

		array = new ArrayList<CategoryBean>();
		Cursor c = getContentResolver().query(CategoryMetadata.CONTENT_URI, null, null, null,
				"position asc");

		while (c.moveToNext()) {
			int cmsidInd = c.getColumnIndex("cmsId");
			int selInd = c.getColumnIndex("selected");
			int posInd = c.getColumnIndex("position");
			int nameInd = c.getColumnIndex("name");

			Integer cmsId = c.getInt(cmsidInd);
			Integer sel = c.getInt(selInd);
			Integer pos = c.getInt(posInd);
			String name = c.getString(nameInd);
			CategoryBean cb = new CategoryBean(c.getInt(c.getColumnIndex("_id")),
					cmsId, sel, pos, name);
			array.add(cb);
		}
		// The cursor is closed once all rows are copied, so later edits act only on the list.
		c.close();

		TouchListView tlv = (TouchListView) getListView();

		// The adapter wraps the same list object, so its remove and insert calls reorder array
		// itself, and the save on Back follows the on-screen order.
		adapter = new IconicAdapter();
		setListAdapter(adapter);

		tlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// check if we have at least one element selected
			boolean atLeastOneSelected = false;
			for (CategoryBean cb : array) {
				if (cb.getSelected() == 1) {
					atLeastOneSelected = true;
					break;
				}
			}
			if (!atLeastOneSelected) {
				Toast.makeText(this, getString(R.string.selectAtLeastOne), Toast.LENGTH_LONG).show();
				// Returning false without calling super keeps the activity open.
				return false;
			}
			// if we have 1 or more selected store the categories array to DB via
			// content provider
			int i = 0;
			for (CategoryBean cb : array) {
				ContentValues values = new ContentValues();
				values.put("selected", cb.getSelected());
				values.put("position", i++);
				getContentResolver().update(CategoryMetadata.CONTENT_URI, values, "_id=?",
						new String[] { cb.getId().toString() });
			}
		}

		// Reached after a successful save or for any other key, so Back then proceeds normally.
		return super.onKeyDown(keyCode, event);
	}

	class IconicAdapter extends ArrayAdapter<CategoryBean> {

		IconicAdapter() {
			super(CategoriesActivity.this, R.layout.category_item, array);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// Rows are recycled. Label, checked state and tag are reset on every call so a reused
			// row never shows another entry's values.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.category_item, parent, false);
			}

			TextView label = (TextView) row.findViewById(R.id.label);
			CheckBox selected = (CheckBox) row.findViewById(R.id.selected);

			label.setText(array.get(position).getName());
			selected.setChecked(array.get(position).getSelected() == 1);
			selected.setTag(array.get(position).getCmsId());

			return (row);
		}
	}

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The index to applies to the list after removal. For example, from 0 to 2 on
			// [A,B,C,D] gives [B,C,D] and then [B,C,A,D].
			CategoryBean item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// This removes the entry only from the in-memory list. The save on Back skips it, so
			// its stored row keeps its old values.
			adapter.remove(adapter.getItem(which));
		}
	};
}
