package org.valnoria.mobile.about.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.valnoria.mobile.about.R;

/**
 * Binding for fragment_feedback: the layout has no variables, so it only holds its views.
 */
public class FragmentFeedbackBinding extends ViewDataBinding {
  @NonNull
  public final FlexboxLayout attachmentsFlexboxLayout;

  @NonNull
  public final MaterialSpinner feedbackCategorySpinner;

  @NonNull
  public final TextInputEditText feedbackDescriptionEditText;

  @NonNull
  public final TextInputLayout feedbackDescriptionTextInputLayout;

  @NonNull
  public final TextInputEditText feedbackEmailTextInputEditText;

  @NonNull
  public final TextInputLayout feedbackEmailTextInputLayout;

  @NonNull
  public final TextInputEditText feedbackNameTextInputEditText;

  public FragmentFeedbackBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    this.attachmentsFlexboxLayout = root.findViewById(R.id.attachmentsFlexboxLayout);
    this.feedbackCategorySpinner = root.findViewById(R.id.feedbackCategorySpinner);
    this.feedbackDescriptionEditText = root.findViewById(R.id.feedbackDescriptionEditText);
    this.feedbackDescriptionTextInputLayout = root.findViewById(R.id.feedbackDescriptionTextInputLayout);
    this.feedbackEmailTextInputEditText = root.findViewById(R.id.feedbackEmailTextInputEditText);
    this.feedbackEmailTextInputLayout = root.findViewById(R.id.feedbackEmailTextInputLayout);
    this.feedbackNameTextInputEditText = root.findViewById(R.id.feedbackNameTextInputEditText);
    setRootTag(root);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public void invalidateAll() {
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }
}
