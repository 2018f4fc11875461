/*
 * Holds one observable text value for a view, which starts as the empty string rather than null.
 */
package ui.state;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class TextViewModel extends AndroidViewModel {
	private MutableLiveData text = new MutableLiveData();

	public MutableLiveData getText() {
		return text;
	}

	public TextViewModel(Application app) {
		super(app);
		text.setValue("");
	}
}
