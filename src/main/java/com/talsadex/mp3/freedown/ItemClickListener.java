package com.talsadex.mp3.freedown;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards list item clicks to MainActivity. target is cast to MainActivity on each click.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
	private final Object target;

	public ItemClickListener(Object target) {
		this.target = target;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((MainActivity)target)._lambda$_com_talsadex_mp3_freedown_MainActivity_5591(parent, view, position, id);
	}
}
