/*
 * Holds an input field's state as LiveData: text starting as null, an enabled flag starting false
 * and a visible flag starting true.
 */
package ui.state;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class InputViewModel extends AndroidViewModel {
	// An empty text is kept as null
	public MutableLiveData getText() {
		if("".equals(text.getValue()))
			text.setValue(null);
		return text;
	}
	public void setText(String str) {
		if("".equals(str))
			text.setValue(null);
		else
			text.setValue(str);
	}
	private MutableLiveData enabledFlag;
	private MutableLiveData visibleFlag;

	public InputViewModel(Application application) {
		super(application);
		text.setValue(null);
		enabledFlag = new MutableLiveData();
		enabledFlag.setValue(false);
		visibleFlag = new MutableLiveData();
		visibleFlag.setValue(true);
	}

	/**
	 * Initialised before the constructor body runs, so text.setValue in the constructor never sees
	 * a null field.
	 */
	private MutableLiveData text = new MutableLiveData();
}
