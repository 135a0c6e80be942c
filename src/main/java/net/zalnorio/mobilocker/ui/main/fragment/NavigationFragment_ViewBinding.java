package net.zalnorio.mobilocker.ui.main.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class NavigationFragment_ViewBinding implements Unbinder {
  private NavigationFragment target;

  public NavigationFragment_ViewBinding(NavigationFragment target, View source) {
    this.target = target;

    // This throws when the layout has no nav_list view of type ListView.
    target.listView = Utils.findRequiredViewAsType(source, R.id.nav_list, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    NavigationFragment target = this.target;
    // Bindings can be cleared only once. A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The field is cleared so the fragment does not keep the old list view after unbinding.
    target.listView = null;
  }
}
