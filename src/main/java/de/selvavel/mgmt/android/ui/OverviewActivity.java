/*
 * Overview screen on the shared main activity: it adds an overview fragment on first creation and
 * marks the overview navigation item selected on resume. A tap on that item closes the drawer and
 * pops every back stack entry, which brings the overview back; any other tap goes to the parent
 * handler.
 */
package de.selvavel.mgmt.android.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import res.ViewIds;
import app.events.ui.MainActivity;
import app.events.ui.OverviewFragment;

public class OverviewActivity extends MainActivity
{
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
	public void onClick(View v)
	{
	  if (v.getId() == ViewIds.navOverview)
	  {
	    closeDrawer();
      // Return to this Fragment from the other
      getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    return;
	  }
	  
	  super.onClick(v);
	}
  
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    
    if (savedInstanceState == null)
    {
      getSupportFragmentManager().beginTransaction()
      .add(ViewIds.contentFrame, new OverviewFragment(), "overview")
      .commit();
    }
	}
	
  @Override
  protected void onResume()
  {
    findViewById(ViewIds.navOverview).setSelected(true);
  	super.onResume();
  }
}
