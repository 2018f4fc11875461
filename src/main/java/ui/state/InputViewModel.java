package ui.state;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class InputViewModel extends AndroidViewModel {
	// An empty text is kept as null
	public MutableLiveData getText() {
		if("".equals(text.getValue()))
			text.o(null);
		return text;
	}
	public void setText(String str) {
		if("".equals(str))
			text.o(null);
		else
			text.o(str);
	}
	private MutableLiveData enabledFlag;
	private MutableLiveData visibleFlag;

	public InputViewModel(Application application) {
		super(application);
		text.o(null);
		enabledFlag = new MutableLiveData();
		enabledFlag.o(false);
		visibleFlag = new MutableLiveData();
		visibleFlag.o(true);
	}

	private MutableLiveData text = new MutableLiveData();
}
