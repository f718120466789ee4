/*
 * Lets the line list fragment read the line being shown from its host through this interface,
 * without depending on a concrete activity type.
 */
package com.bravelin.client.fragment;

import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;

/**
 * Implemented by the activity that hosts LineBcListFragment; it supplies the line being shown.
 */
public interface LineDataProvider {

	LineEntity getLine();

	LineCommonEntity getCommonLine();
}
