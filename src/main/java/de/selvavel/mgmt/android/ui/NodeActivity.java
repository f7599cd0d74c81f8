package de.selvavel.mgmt.android.ui;

import android.os.Bundle;
import android.view.View;

import res.ViewIds;
import app.events.ui.MainActivity;
import app.events.ui.ObjectListFragment;

public class NodeActivity extends MainActivity
{
  @Override
  public void onClick(View v)
  {
    // Selecting this screen's own drawer entry is handled here; any other view goes on to
    // MainActivity.
    if (v.getId() == ViewIds.navObjects)
    {
      // Return to this Fragment from the other
      getSupportFragmentManager().T0(null, 1);
      closeDrawer();
      return;
    }
    
    super.onClick(v);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Fresh start only; after recreation the restored fragment is already present.
    if (savedInstanceState == null)
    {
      getSupportFragmentManager().beginTransaction()
      .b(ViewIds.contentFrame, new ObjectListFragment(), "oblist")
      .g();
    }
  }

  @Override
  protected void onResume()
  {
    findViewById(ViewIds.navObjects).setSelected(true);
    super.onResume();
  }
}
