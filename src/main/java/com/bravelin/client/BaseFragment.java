/*
 * Empty support-library Fragment subclass that adds no members of its own.
 */
package com.bravelin.client;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

}
