package br.com.renrabex.taxifonecliente.activity;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

/**
 * An AppCompat activity that, like ListActivity, shows its list in the view with id
 * android.R.id.list of its content layout.
 */
public class TaxifoneListActivity extends AppCompatActivity {

	private ListView listView;

	/**
	 * Looked up on first use, so it must be called after setContentView.
	 */
	public ListView getListView() {
		if (listView == null) {
			listView = findViewById(android.R.id.list);
		}
		return listView;
	}
}
