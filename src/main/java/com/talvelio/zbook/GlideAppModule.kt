/*
 * Declares an empty subclass of Glide's AppGlideModule that overrides none of its hooks.
 */
package com.talvelio.zbook

import com.bumptech.glide.module.AppGlideModule

class GlideAppModule : AppGlideModule()
