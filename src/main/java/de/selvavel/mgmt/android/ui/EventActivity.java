package de.selvavel.mgmt.android.ui;

import android.os.Bundle;
import android.view.View;

import res.ViewIds;
import app.events.ui.EventListFragment;
import app.events.ui.MainActivity;

public class EventActivity extends MainActivity
{
  @Override
  public void onClick(View v)
  {
    // Selecting this screen's own drawer entry is handled here; any other view goes on to
    // MainActivity.
    if (v.getId() == ViewIds.navEvents)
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
      .b(ViewIds.contentFrame, new EventListFragment(), "evtlist")
      .g();
    }
  }

  @Override
  protected void onResume()
  {
    findViewById(ViewIds.navEvents).setSelected(true);
    super.onResume();
  }
}
