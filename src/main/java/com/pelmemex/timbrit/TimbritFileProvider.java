/*
 * Subclasses the support-library FileProvider unchanged, giving the app its own provider class.
 */
package com.pelmemex.timbrit;

import android.support.v4.content.FileProvider;

public class TimbritFileProvider extends FileProvider
{
}
