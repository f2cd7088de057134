/*
 * Declares an empty Glide library module that adds no registrations or options.
 */
package com.talvelio.common

import com.bumptech.glide.module.LibraryGlideModule

class GlideLibraryModule : LibraryGlideModule()
