/*
 * Registers an empty AppGlideModule, so Glide generates its default application setup.
 */
package com.rr.ludoclassical.config

import com.bumptech.glide.module.AppGlideModule

@com.bumptech.glide.annotation.GlideModule
class GlideModule : AppGlideModule()
