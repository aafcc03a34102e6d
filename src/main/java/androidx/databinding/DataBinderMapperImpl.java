package androidx.databinding;

import android.view.View;

import org.valnoria.mobile.about.R;
import org.valnoria.mobile.about.databinding.FragmentFeedbackBinding;

/**
 * Maps the app's binding layouts to their binding classes; DataBindingUtil looks this class up by
 * name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.fragment_feedback) {
      return new FragmentFeedbackBinding(component, view);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
