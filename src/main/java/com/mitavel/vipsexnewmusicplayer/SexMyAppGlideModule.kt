/*
 * Marks the app's Glide module so Glide generates the app's API.
 */
package com.mitavel.vipsexnewmusicplayer

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class SexMyAppGlideModule : AppGlideModule()
