/*
 * Copies the required view-type extra from the launching intent onto an AboutActivity, throwing
 * IllegalStateException when the intent or the extra is missing.
 */
package org.valnoria.bom.ui;

import android.content.Intent;

import pocketknife.internal.IntentBinding;

public class AboutActivity$$IntentAdapter<T extends AboutActivity> implements IntentBinding<T> {

  @Override
  public void bindExtras(T target, Intent extras) {
    if (extras == null) {
      throw new IllegalStateException("intent is null");
    }
    if (!extras.hasExtra("EXTRA_VIEW_TYPE")) {
      throw new IllegalStateException("Required Extra with key 'EXTRA_VIEW_TYPE' was not found for 'viewType'."
          + "If this is not required add '@NotRequired' annotation.");
    }
    // A value of another type fails with ClassCastException.
    target.viewType = (org.valnoria.bom.ui.AboutActivity.ViewType) extras.getSerializableExtra("EXTRA_VIEW_TYPE");
  }
}
