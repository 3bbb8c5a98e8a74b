/*
 * Keeps a page's section index in LiveData and derives display strings from it: setIndex(3) makes
 * getText's LiveData yield "Hello world from section: 3" once that LiveData has an active
 * observer.
 */
package church.mycalend.app.ui.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

public class PageViewModel extends ViewModel {

    private MutableLiveData<Integer> mIndex = new MutableLiveData<>();
    private LiveData<String> mText = Transformations.map(mIndex, input -> "Hello world from section: " + input);
    private LiveData<String> mUrl = Transformations.map(mIndex, input -> "Hello world from section: " + input);
    private LiveData<String> mTag = Transformations.map(mIndex, input -> "Hello world from section: " + input);

    public void setIndex(int index) {
        mIndex.setValue(index);
    }

    public LiveData<String> getText() {
        return mText;
    }
}
