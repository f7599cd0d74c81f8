/*
 * Event screen on the shared main activity: it adds an event list fragment on first creation,
 * marks the events navigation item selected on resume, and treats a tap on that item as a return
 * to the list.
 */
package de.selvavel.mgmt.android.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import res.ViewIds;
import app.events.ui.EventListFragment;
import app.events.ui.MainActivity;

public class EventActivity extends MainActivity
{
  @Override
  public void onClick(View v)
  {
    if (v.getId() == ViewIds.navEvents)
    {
      // Return to this Fragment from the other
      getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      closeDrawer();
      return;
    }
    
    super.onClick(v);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // After a restore the fragment manager brings the list back itself, so adding here would stack
    // a second copy.
    if (savedInstanceState == null)
    {
      getSupportFragmentManager().beginTransaction()
      .add(ViewIds.contentFrame, new EventListFragment(), "evtlist")
      .commit();
    }
  }

  @Override
  protected void onResume()
  {
    findViewById(ViewIds.navEvents).setSelected(true);
    super.onResume();
  }
}
