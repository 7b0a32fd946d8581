/*
 * Replaces the fragment in the single container fragmentPlaceholder, with or without a back-stack
 * entry, using a shared transition. The public static fields apply to every later call. Commits
 * allow state loss, so they also run after the activity has saved its state.
 */
package it.drabevan.gogojobo.helpers.generic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import it.drabevan.gogojobo.R;

public class FragmentHelpers {

	/**
	 * Public and mutable; every transaction built here uses whatever value it holds at the time.
	 */
	public static int	trans	= FragmentTransaction.TRANSIT_FRAGMENT_FADE;
	public static int	fragmentPlaceholder = R.id.fragmentPlaceholder;
	
	/**
	 * A null mgr makes this a no-op.
	 */
	public static void changeFragment(FragmentManager mgr, Fragment newFrg, String tag)
	{
		if (mgr != null) {
			FragmentTransaction transaction = mgr.beginTransaction().setTransition(trans);
			if (tag != null)
				transaction.replace(fragmentPlaceholder, newFrg, tag);
			else
				transaction.replace(fragmentPlaceholder, newFrg);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Also pushes the change onto the back stack, so Back restores the previous fragment; a null
	 * mgr does nothing.
	 */
	public static void changeFragmentWithBack(FragmentManager mgr, Fragment newFrg, String tag)
	{
		if (mgr != null) {
			FragmentTransaction transaction = mgr.beginTransaction().setTransition(trans).addToBackStack(null);
			if (tag != null)
				transaction.replace(fragmentPlaceholder, newFrg, tag);
			else
				transaction.replace(fragmentPlaceholder, newFrg);
			transaction.replace(fragmentPlaceholder, newFrg).commitAllowingStateLoss();
		}
	}

	/**
	 * Pops the top entry synchronously, then pushes newFrg, so Back returns to the entry below;
	 * mgr must not be null here.
	 */
	public static void swapCurrentFragment(FragmentManager mgr, Fragment newFrg)
	{
		mgr.popBackStackImmediate();
		changeFragmentWithBack(mgr, newFrg, null);
	}
 
	/**
	 * A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once.
	 */
	public static void clearBackStack(FragmentManager mgr)
            {
            		mgr.popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
}
