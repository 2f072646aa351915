/*
 * PreferenceFragmentCompat subclass whose onCreatePreferences adds nothing, so it shows no
 * preferences of its own.
 */
package com.mivorio.dev844351.app1016293;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	public MivorioPreferencesFragment() {super();}

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
