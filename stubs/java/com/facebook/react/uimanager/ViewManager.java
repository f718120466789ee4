// Stand-in for React Native 0.32 (com.facebook.react.uimanager.ViewManager), which no registry
// serves. No JS engine runs here, so no JS view is ever created and nothing asks a manager for a
// view; the type exists for ReactPackage.createViewManagers.
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Empty body: none of React Native's abstract view manager methods, such as getName, is declared.
 */
public abstract class ViewManager<T extends View, C> {
}
