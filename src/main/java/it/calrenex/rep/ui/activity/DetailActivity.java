/*
 * Hosts a stack of fragments in R.id.container, each rebuilt from the fragment class name and
 * arguments that composeMainDetailsExtra puts in the launching intent. A MainFragment replaces the
 * container content and resets stackCount to 0; any other fragment is added on the back stack and
 * raises the count. onBackPressed lets a WebPageFragment go back in its own history first, then
 * pops one counted entry, and at zero asks before quitting.
 */
package it.calrenex.rep.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import it.calrenex.rep.R;
import it.calrenex.rep.player.PlayerManager;
import it.calrenex.rep.ui.fragment.CubeFacesChooserFragment;
import it.calrenex.rep.ui.fragment.MainFragment;
import it.calrenex.rep.ui.fragment.WebPageFragment;

import java.util.List;

public class DetailActivity extends BaseMultimediaActivity {

	public static String FRAGMENT_CLASS = "fragment_class";
	public static String FRAGMENT_ARGUMENTS = "fragment_arguments";
	public static String BACKSTACK = "fragment_navigation";
	private static String TAG_CUBEFACE = "fragment_cubeselector";

	Fragment fragment = null;

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Stores the fragment's class name and any arguments so createNewLayout can rebuild an equal
	 * fragment by reflection, which needs a public no-argument constructor.
	 */
	public static Intent composeMainDetailsExtra(Fragment fragment, Intent intent) {
        intent.putExtra(FRAGMENT_CLASS, fragment.getClass().getName());
		if (fragment.getArguments() != null) {
			intent.putExtra(FRAGMENT_ARGUMENTS, fragment.getArguments());
		}
		// With both flags, an existing DetailActivity in the task is brought to the top and
		// receives the intent through onNewIntent instead of a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
    }

    public static Intent composeMainDetailsExtra(Fragment fragment, Context context) {
		return composeMainDetailsExtra(fragment, new Intent(context, DetailActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOrientation();
		setContentView(R.layout.activity_detail);
		// After recreation the fragment manager restores the fragments itself, so only the count
		// is read back; it is -1 if it was never saved.
		if (savedInstanceState == null) {
			createNewLayout();
		} else {
			stackCount = savedInstanceState.getInt("stack_count", -1);
		}

		PlayerManager.getInstance().setup(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("stack_count", stackCount);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent runs first so that createNewLayout reads the new extras rather than the launch
		// ones.
		setIntent(intent);
		createNewLayout();
	}

	private void createNewLayout() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(FRAGMENT_CLASS)) {
				try {
					// Any failure here, such as an unknown class or a missing constructor, is
					// caught below and only logged, leaving the screen unchanged.
					Object obj = Class.forName(extras.getString(FRAGMENT_CLASS)).getConstructor().newInstance();
                    if (obj instanceof Fragment) {
                        Fragment fragment = (Fragment) obj;
                        if (extras.containsKey(FRAGMENT_ARGUMENTS)) {
                            fragment.setArguments(extras.getBundle(FRAGMENT_ARGUMENTS));
                        }
						if(fragment instanceof MainFragment) {
							replaceFragment(fragment);
						}
						else  {
							nextFragment(fragment);
						}
                    }
				} catch (Exception e) {
					Log.d("EXC", e.getMessage());
				}
			}
		}
	}

	protected void setOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Counts the fragments added by nextFragment above the root, and is -1 until the first
     * fragment is shown. Example: a MainFragment sets 0, opening a detail makes 1, and back pops
     * it to 0.
     */
    private Integer stackCount=-1;

	public Integer getStackCount() {return stackCount;}

	private void replaceFragment(Fragment fragment) {
		stackCount=0;
		getSupportFragmentManager().beginTransaction().replace(R.id.container,fragment).commit();
	}

	private void nextFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().add(R.id.container,fragment).addToBackStack(BACKSTACK).commit();
		stackCount++;
	}

	@Override
	public void onBackPressed() {
		Log.d("STACKCOUNT", stackCount + " " + getSupportFragmentManager().getFragments().size());
		// The page on show is the container's top fragment or, on the cube, the current face's tab.
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
		// On a MainFragment the visible page lies one level deeper: the pager's current tab is
		// found by the tag FragmentPagerAdapter gives its pages, and that tab's own container
		// holds the shown fragment.
		if (shown instanceof MainFragment) {
			ViewPager pager = shown.requireView().findViewById(R.id.pager);
			Fragment face = shown.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
			shown = face == null ? null : face.getChildFragmentManager().findFragmentById(R.id.container);
		}
		if (shown instanceof WebPageFragment && ((WebPageFragment) shown).goBackIfPossible()) {
			return;
		}
		if (stackCount > 0) {
			getSupportFragmentManager().popBackStackImmediate();
			stackCount--;
			// Back at the root, fragment is pointed at the last fragment the manager still holds.
			if (stackCount == 0) {
				List<Fragment> fragmentList=getSupportFragmentManager().getFragments();
				fragment = fragmentList.get(fragmentList.size() - 1);
			}
		} else {
			// With no counted fragment left to pop, back asks for confirmation instead of closing;
			// OK ends the task and then the process, while No only dismisses the dialog.
			new AlertDialog.Builder(this,R.style.RitDialogTheme)
					.setTitle(R.string.app_name)
					.setMessage(R.string.exit_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
								finishAndRemoveTask();
							} else {
								finishAffinity();
							}
							System.exit(0);


						}
					})
					.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					}).create().show();
		}
	}

	public void showFacesSelector() {
		FragmentManager fm = getSupportFragmentManager();
		CubeFacesChooserFragment fragment = CubeFacesChooserFragment.Companion.newInstance();
		// The chooser is added without a container and goes on the back stack, but stackCount is
		// not raised for it.
		fm.beginTransaction().add(fragment, TAG_CUBEFACE).addToBackStack(TAG_CUBEFACE).commit();
	}

}
