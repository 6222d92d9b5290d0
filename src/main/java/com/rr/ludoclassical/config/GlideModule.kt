package com.rr.ludoclassical.config

import com.bumptech.glide.module.AppGlideModule

/**
 * Adds no options of its own, so Glide's defaults apply.
 */
class GlideModule : AppGlideModule()
