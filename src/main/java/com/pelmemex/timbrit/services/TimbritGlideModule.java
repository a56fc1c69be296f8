/*
 * Registers the app's Glide module with Glide; it adds no custom options.
 */
package com.pelmemex.timbrit.services;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class TimbritGlideModule extends AppGlideModule {
}
